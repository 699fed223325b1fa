package jp.co.sysarex.xcc.webapp;

import static jp.co.sysarex.xcc.webapp.Screens.field;
import static jp.co.sysarex.xcc.webapp.WebappHarness.form;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

import jp.co.sysarex.xcc.webapp.WebappHarness.Page;

/**
 * Issue 13: JDBC drivers uploaded on the JDBC screen (Sys2000) and mounted at restart, a database
 * device (SELECT) shown in the data view, database forwards (upsert by key) into PostgreSQL and
 * MariaDB, and a bad SQL showing the database's error. Peers: PostgreSQL 127.0.0.1:5432 (db test,
 * user postgres) and MariaDB 127.0.0.1:3306 (db test, user root); the tables are made here with
 * unique names and dropped at the end. The driver jars (test dependencies, not on the class path)
 * come from the system properties xcc.jdbc.postgresql / xcc.jdbc.mariadb.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DatabaseIT {

	static final String PG_URL = "jdbc:postgresql://127.0.0.1:5432/test";
	/** the forward quotes column names with '"' for drivers other than MySQL's, so the session reads them as names */
	static final String MARIADB_URL = "jdbc:mariadb://127.0.0.1:3306/test?sessionVariables=sql_mode=ANSI_QUOTES";
	static final String MARIADB_USER = "xcc_it";
	static final String MARIADB_PASS = "xcc_it_pw";

	final String suffix = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
	final String src = "xcc_it_src_" + suffix;
	final String pgDst = "xcc_it_dst_" + suffix;
	final String mariaDst = "xcc_it_mdst_" + suffix;

	WebappHarness web;
	Connection pg;
	Connection maria;
	/** the database device and its data item */
	String deviceUCd;
	String valueUCd;

	@BeforeAll
	void start() throws Exception {
		pg = connect("xcc.jdbc.postgresql", "org.postgresql.Driver", PG_URL, "postgres", "");
		maria = connect("xcc.jdbc.mariadb", "org.mariadb.jdbc.Driver", "jdbc:mariadb://127.0.0.1:3306/test", "root", "");
		exec(pg, "CREATE TABLE " + src + " (id integer PRIMARY KEY, name varchar(40), val numeric(10,2))");
		exec(pg, "INSERT INTO " + src + " VALUES (1, 'alpha-" + suffix + "', 1.50), (2, 'beta-" + suffix + "', 2.25)");
		exec(pg, "CREATE TABLE " + pgDst + " (id integer PRIMARY KEY, name varchar(40), val numeric(10,2), doc jsonb)");
		exec(maria, "CREATE TABLE " + mariaDst + " (id integer PRIMARY KEY, name varchar(40), val decimal(10,2))");
		// the forward screen asks for a password: a user with one for the MariaDB forward
		exec(maria, "CREATE USER IF NOT EXISTS '" + MARIADB_USER + "'@'127.0.0.1' IDENTIFIED BY '" + MARIADB_PASS + "'");
		exec(maria, "GRANT ALL PRIVILEGES ON test.* TO '" + MARIADB_USER + "'@'127.0.0.1'");
		web = new WebappHarness();
		assertTrue(web.setUpAndLogin().isScreen("top1000"));
	}

	@AfterAll
	void stop() throws Exception {
		try {
			if (web != null) web.close();
		} finally {
			for (String t : new String[] { src, pgDst }) tryExec(pg, "DROP TABLE IF EXISTS " + t);
			tryExec(maria, "DROP TABLE IF EXISTS " + mariaDst);
			pg.close();
			maria.close();
		}
	}

	@Test
	@Order(1)
	void uploadDriversAndRestart() throws Exception {
		Page page = web.get("/app/system_jdbc/");
		assertTrue(page.isScreen("sys2000"), page.toString());

		// a file that is no jar, and a plug-in jar, are refused
		page = upload("notes.txt", "no jar".getBytes(StandardCharsets.UTF_8));
		assertTrue(page.body.contains("ファイル[notes.txt]が登録できませんでした。"), page.toString());
		File plugin = new File(System.getProperty("xcc.webapp.dir", "target/xcent"), "WEB-INF/setupPlugins").listFiles()[0];
		page = upload(plugin.getName(), Files.readAllBytes(plugin.toPath()));
		assertTrue(page.body.contains("プラグインファイル[" + plugin.getName() + "]は登録できません。"), page.toString());

		// the two driver jars are taken, and run after the restart
		File pgJar = new File(System.getProperty("xcc.jdbc.postgresql"));
		File mariaJar = new File(System.getProperty("xcc.jdbc.mariadb"));
		for (File jar : new File[] { pgJar, mariaJar }) {
			page = upload(jar.getName(), Files.readAllBytes(jar.toPath()));
			assertTrue(page.body.contains("処理が完了しました。") && page.body.contains(jar.getName()), page.toString());
		}
		// a name already there is refused; a driver can be deleted (and uploaded again)
		page = upload(mariaJar.getName(), Files.readAllBytes(mariaJar.toPath()));
		assertTrue(page.body.contains("同一名称のファイル[" + mariaJar.getName() + "]が登録されています。"), page.toString());
		Matcher del = Pattern.compile(Pattern.quote(mariaJar.getName()) + "</td>.*?name=\"deleteFileCd\" value=\"([0-9a-f]+)\"", Pattern.DOTALL).matcher(page.body);
		assertTrue(del.find(), page.toString());
		page = web.post("/app/system_jdbc/", form("commandAction", "delete", "deleteFileCd", del.group(1), "returnKey", ""));
		assertTrue(page.isScreen("sys2000") && page.body.contains("処理が完了しました。") && !page.body.contains(mariaJar.getName()), page.toString());
		page = upload(mariaJar.getName(), Files.readAllBytes(mariaJar.toPath()));
		assertTrue(page.body.contains("処理が完了しました。") && page.body.contains(mariaJar.getName()), page.toString());
		page = web.post("/app/system/", form("commandAction", "reboot"));
		page = web.get("/app/system_jdbc/");
		if (page.isScreen("lin1000")) {
			web.post("/app/login/", form("commandAction", "login", "password", WebappHarness.PASSWORD));
			page = web.get("/app/system_jdbc/");
		}
		assertTrue(page.isScreen("sys2000"), page.toString());
		for (File jar : new File[] { pgJar, mariaJar }) {
			assertTrue(Pattern.compile(Pattern.quote(jar.getName()) + "</td>.*?<td class=\"status\">実行中</td>", Pattern.DOTALL)
					.matcher(page.body).find(), page.toString());
		}
	}

	@Test
	@Order(2)
	void deviceRowsInDataView() throws Exception {
		// add device: general / database (JDBC)
		Page page = web.post("/app/device/add/", form("commandAction", "next", "makerName", "general", "modelCd", "GENERAL_JDBC", "protocolCd", "JDBC_SELECT"));
		assertTrue(page.isScreen("dbd1000") && page.body.contains("org.postgresql.Driver"), page.toString());
		String returnKey = field(page, "returnKey");
		String deviceJson = "{\"jdbcDriver\":\"org.postgresql.Driver\",\"jdbcConnectUrl\":\"" + PG_URL + "\",\"jdbcUserCd\":\"postgres\",\"jdbcPssword\":\"\",\"connectRetryTm\":\"10000\"}";
		Map<String, String> device = form("returnKey", returnKey, "configUCd", "", "modelCd", "GENERAL_JDBC", "protocolCd", "JDBC_SELECT",
				"configName", "db" + suffix, "valueJson", deviceJson);
		device.put("commandAction", "test");
		page = web.post("/app/device/database/config/", device);
		assertTrue(page.isScreen("dbd1000") && page.body.contains("接続テストに成功しました。"), page.toString());
		device.put("commandAction", "save");
		page = web.post("/app/device/database/config/", device);
		assertTrue(page.isScreen("dev3000"), page.toString());
		deviceUCd = field(page, "configUCd");

		// data item: the rows of the source table (the conditional line has no value and is left out)
		page = web.post("/app/device/detail/", form("commandAction", "add", "configUCd", deviceUCd));
		assertTrue(page.isScreen("dbd1010"), page.toString());
		Map<String, String> value = form("returnKey", field(page, "returnKey"), "configUCd", deviceUCd, "valueUCd", "",
				"taskCycleRunType", "timer", "valueName", "rows", "comment", "", "cycleTime", "1000",
				"valueJson", valueJson("select id, name, val from " + src + "\n*where id >= {:minId}\norder by id"));
		value.put("commandAction", "test");
		page = web.post("/app/device/database/value/", value);
		assertTrue(page.isScreen("dbd1010") && page.body.contains("テストに成功しました。") && page.body.contains("beta-" + suffix), page.toString());
		value.put("commandAction", "save");
		page = web.post("/app/device/database/value/", value);
		assertTrue(page.isScreen("dev3000"), page.toString());
		valueUCd = field(page, "valueUCd");

		// start: the rows appear in the data view; a row inserted later arrives too
		page = web.post("/app/device/detail/", form("commandAction", "start", "configUCd", deviceUCd));
		assertTrue(page.isScreen("dev3000"), page.toString());
		waitDataView("alpha-" + suffix, "beta-" + suffix);
		exec(pg, "INSERT INTO " + src + " VALUES (3, 'gamma-" + suffix + "', 3.75)");
		waitDataView("gamma-" + suffix);
	}

	@Test
	@Order(3)
	void forwardToPostgresqlInsertsThenUpdates() throws Exception {
		assertNotNull(valueUCd, "the device of the previous test");
		forwardInto(pg, pgDst, "org.postgresql.Driver", PG_URL, "postgres", "any");
	}

	@Test
	@Order(4)
	void forwardToMariadbInsertsThenUpdates() throws Exception {
		assertNotNull(valueUCd, "the device of the previous test");
		forwardInto(maria, mariaDst, "org.mariadb.jdbc.Driver", MARIADB_URL, MARIADB_USER, MARIADB_PASS);
	}

	@Test
	@Order(5)
	void badSqlShowsTheDatabaseError() throws Exception {
		assertNotNull(deviceUCd, "the device of the previous test");
		Page page = web.post("/app/device/detail/", form("commandAction", "add", "configUCd", deviceUCd));
		assertTrue(page.isScreen("dbd1010"), page.toString());
		page = web.post("/app/device/database/value/", form("commandAction", "test", "returnKey", field(page, "returnKey"),
				"configUCd", deviceUCd, "valueUCd", "", "taskCycleRunType", "timer", "valueName", "bad", "comment", "", "cycleTime", "1000",
				"valueJson", valueJson("select no_such_column from " + src)));
		assertTrue(page.isScreen("dbd1010") && page.body.contains("no_such_column") && page.body.contains("does not exist"), page.toString());
	}

	/**
	 * A database forward bound to the device's data item: a missing SQL timeout is refused on the
	 * screen; the rows are inserted, then a changed source row updates its row by key.
	 */
	void forwardInto(Connection db, String table, String driver, String url, String user, String pass) throws Exception {
		Page page = web.post("/app/forward/add/", form("commandAction", "next", "protocolCategory", "database", "protocolCd", "FRD_JDBC"));
		assertTrue(page.isScreen("dbf1000") && page.body.contains(deviceUCd + "|" + valueUCd), page.toString());
		String configName = "frd_" + table;
		Map<String, String> server = form("returnKey", field(page, "returnKey"), "configUCd", "", "protocolCd", "FRD_JDBC", "configName", configName,
				"valueJson", "{\"deviceConfigUCd\":\"" + deviceUCd + "\",\"deviceValueUCd\":\"" + valueUCd + "\",\"jdbcDriver\":\"" + driver
						+ "\",\"jdbcConnectUrl\":\"" + url + "\",\"jdbcUserCd\":\"" + user + "\",\"jdbcPssword\":\"" + pass + "\",\"connectWaitTimeout\":\"3000\"}");
		server.put("commandAction", "test");
		page = web.post("/app/forward/database/config/", server);
		assertTrue(page.isScreen("dbf1000") && page.body.contains("接続テストに成功しました。"), page.toString());
		Set<String> before = forwardFiles();
		server.put("commandAction", "save");
		web.post("/app/forward/database/config/", server);
		Set<String> added = forwardFiles();
		added.removeAll(before);
		assertEquals(1, added.size(), added.toString());
		String forwardUCd = added.iterator().next();

		// data item: the table check shows the columns and the key
		page = web.post("/app/forward/detail/", form("commandAction", "add", "configUCd", forwardUCd));
		assertTrue(page.isScreen("dbf1010"), page.toString());
		String returnKey = field(page, "returnKey");
		String mapping = "[{\"cn\":\"id\",\"typ\":\"num\",\"src\":\"id\",\"srcTyp\":\"0\",\"priKey\":\"key\",\"delKey\":\"\"},"
				+ "{\"cn\":\"name\",\"typ\":\"str\",\"src\":\"name\",\"srcTyp\":\"0\",\"priKey\":\"\",\"delKey\":\"\"},"
				+ "{\"cn\":\"val\",\"typ\":\"num\",\"src\":\"val\",\"srcTyp\":\"0\",\"priKey\":\"\",\"delKey\":\"\"},"
				// a fixed JSON text for a PostgreSQL jsonb column (the MariaDB table has no such column: left out there)
				+ "{\"cn\":\"doc\",\"typ\":\"str\",\"src\":\"{\\\"k\\\":1}\",\"srcTyp\":\"1\",\"priKey\":\"\",\"delKey\":\"\"}]";
		Map<String, String> data = form("returnKey", returnKey, "configUCd", forwardUCd, "dataUCd", "", "optionsJson", "",
				"dataName", "rows", "comment", "", "cycleTime", "1000",
				"dataJson", dataJson(table, mapping, null));
		data.put("commandAction", "tableCheck");
		page = web.post("/app/forward/database/data/", data);
		assertTrue(page.isScreen("dbf1010") && page.body.contains("<td>id</td><td>num</td><td>key</td>") && page.body.contains("<td>name</td><td>str</td>"), page.toString());
		// the SQL timeout is required
		data.put("commandAction", "save");
		data.put("dataJson", dataJson(table, mapping, ""));
		page = web.post("/app/forward/database/data/", data);
		assertTrue(page.isScreen("dbf1010") && page.body.contains("SQLタイムアウトは必須です。"), page.toString());
		data.put("dataJson", dataJson(table, mapping, "30"));
		web.post("/app/forward/database/data/", data);

		// start: every row of the source arrives; a changed source row is updated by its key
		page = web.post("/app/forward/database/data/", form("commandAction", "start", "configUCd", forwardUCd, "dataUCd", ""));
		waitRows(db, table, rows(pg, src));
		if (db == pg) {
			try (Statement st = pg.createStatement(); ResultSet rs = st.executeQuery("SELECT count(*) FROM " + table + " WHERE doc->>'k' = '1'")) {
				assertTrue(rs.next() && rs.getInt(1) == 3, "jsonb column of " + table);
			}
		}
		exec(pg, "UPDATE " + src + " SET name = 'changed-" + table + "', val = val + 10 WHERE id = 2");
		waitRows(db, table, rows(pg, src));
		web.post("/app/forward/database/data/", form("commandAction", "stop", "configUCd", forwardUCd, "dataUCd", ""));
	}

	// ---------------------------------------------------------------- helpers

	static String valueJson(String sql) {
		return "{\"jdbcSql\":" + quote(sql) + ",\"jdbcSqlTimeout\":\"5000\",\"useCarryOver\":\"0\",\"resetCarryOverData\":\"0\","
				+ "\"databaseType\":\"1\",\"databaseKeyColumn\":\"id\",\"databaseSyncType\":\"0\",\"databaseMaxRecord\":\"10000\"}";
	}

	static String dataJson(String table, String mapping, String connectTimeout) {
		return "{\"forwardTableName\":\"" + table + "\",\"forwardTableSchema\":\"\",\"schemaQuoteChar\":\"98\",\"connectType\":\"upsert\","
				+ (connectTimeout == null ? "" : "\"connectTimeout\":\"" + connectTimeout + "\",")
				+ "\"columnMappingJson\":" + quote(mapping) + "}";
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	Set<String> forwardFiles() {
		String[] names = web.dataDir().resolve("data/forward").toFile().list();
		Set<String> set = new HashSet<String>();
		for (String n : names == null ? new String[0] : names) {
			if (n.matches("[A-Za-z0-9_-]+")) set.add(n);
		}
		return set;
	}

	void waitDataView(String... texts) throws Exception {
		Page page = null;
		for (int i = 0; i < 60; i++) {
			page = web.post("/app/device/database/value/", form("commandAction", "dataView", "configUCd", deviceUCd, "valueUCd", valueUCd));
			final String body = page.body;
			if (page.isScreen("dat1000") && Arrays.stream(texts).allMatch(body::contains)) return;
			Thread.sleep(1000);
		}
		throw new AssertionError("not in the data view: " + Arrays.toString(texts) + "\n" + page);
	}

	/** the rows of the table as id|name|val */
	static List<String> rows(Connection db, String table) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery("SELECT id, name, val FROM " + table + " ORDER BY id")) {
			while (rs.next()) rows.add(rs.getInt(1) + "|" + rs.getString(2) + "|" + rs.getBigDecimal(3).toPlainString());
		}
		return rows;
	}

	static void waitRows(Connection db, String table, List<String> expected) throws Exception {
		List<String> rows = null;
		for (int i = 0; i < 60; i++) {
			rows = rows(db, table);
			if (rows.equals(expected)) return;
			Thread.sleep(1000);
		}
		assertEquals(expected, rows, table);
	}

	/** posts the JDBC screen's upload form (multipart/form-data) with the file as jdbcFile */
	Page upload(String fileName, byte[] content) throws Exception {
		String boundary = "----xcc" + UUID.randomUUID().toString().replace("-", "");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String[] f : new String[][] { { "commandAction", "save" }, { "returnKey", "" } }) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"jdbcFile\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(content);
		out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpRequest req = HttpRequest.newBuilder(web.uri("/app/system_jdbc/")).timeout(Duration.ofSeconds(60))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(out.toByteArray())).build();
		HttpResponse<String> res = web.client().send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		return new Page(res.uri(), res.statusCode(), res.body());
	}

	/** a connection through the driver jar given by the system property (the drivers are not on the test class path) */
	static Connection connect(String jarProperty, String driverClass, String url, String user, String pass) throws Exception {
		String jar = System.getProperty(jarProperty);
		assertNotNull(jar, jarProperty);
		URLClassLoader loader = new URLClassLoader(new URL[] { Path.of(jar).toUri().toURL() }, DatabaseIT.class.getClassLoader());
		Driver d = (Driver) Class.forName(driverClass, true, loader).getDeclaredConstructor().newInstance();
		Properties p = new Properties();
		p.setProperty("user", user);
		p.setProperty("password", pass);
		return d.connect(url, p);
	}

	static void exec(Connection c, String sql) throws Exception {
		try (Statement st = c.createStatement()) {
			st.execute(sql);
		}
	}

	static void tryExec(Connection c, String sql) {
		try {
			exec(c, sql);
		} catch (Exception ex) {
			// left for the next run: the names are unique
		}
	}
}
