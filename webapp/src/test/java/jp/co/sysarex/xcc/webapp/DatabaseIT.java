/*
 * Runs against the live webapp and two local databases in a fixed order. The @BeforeAll step opens
 * JDBC connections through driver jars named by system properties, creates uniquely named tables
 * and logs in. The ordered tests then upload and mount the drivers, and build a JDBC SELECT device
 * whose data item is kept in the shared deviceUCd and valueUCd fields. Later tests use that item
 * to forward rows into each database and to check an SQL error. The per-class lifecycle keeps
 * those fields and connections alive across tests, and @AfterAll drops the tables even if closing
 * the harness throws.
 */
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
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlunit.html.DomNode;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlSelect;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

import jp.co.sysarex.xcc.webapp.WebappHarness.Page;

/**
 * JDBC drivers uploaded on the JDBC screen (Sys2000) and mounted at restart, a database
 * device (SELECT) shown in the data view, database forwards (upsert by key) into PostgreSQL and
 * MariaDB, and a bad SQL showing the database's error. Peers: PostgreSQL 127.0.0.1:5432 (db test,
 * user postgres) and MariaDB 127.0.0.1:3306 (db test, user root); the tables are made here with
 * unique names and dropped at the end. The driver jars (test dependencies, not on the class path)
 * come from the system properties xcc.jdbc.postgresql / xcc.jdbc.mariadb.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DatabaseIT {

	/**
	 * The same URL serves the test's own connection and is typed into the device and forward
	 * screens, so the webapp and the checks read one database.
	 */
	static final String PG_URL = "jdbc:postgresql://127.0.0.1:5432/test";
	/** the forward quotes column names with '"' for drivers other than MySQL's, so the session reads them as names */
	static final String MARIADB_URL = "jdbc:mariadb://127.0.0.1:3306/test?sessionVariables=sql_mode=ANSI_QUOTES";
	/**
	 * Created in start() for the MariaDB forward; the test's own MariaDB connection uses root with
	 * an empty password instead.
	 */
	static final String MARIADB_USER = "xcc_it";
	static final String MARIADB_PASS = "xcc_it_pw";

	/**
	 * Ten hex characters from a random UUID with its dashes removed. They make the table names and
	 * row texts unique per run, so tables left by an earlier run never collide and page checks
	 * match only this run's rows.
	 */
	final String suffix = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
	final String src = "xcc_it_src_" + suffix;
	final String pgDst = "xcc_it_dst_" + suffix;
	final String mariaDst = "xcc_it_mdst_" + suffix;

	/**
	 * All set in start() and shared by every test through the per-class lifecycle.
	 */
	WebappHarness web;
	Connection pg;
	Connection maria;
	/** the database device and its data item */
	String deviceUCd;
	/**
	 * Set by the second test; the later tests assert it is non-null before using it.
	 */
	String valueUCd;

	@BeforeAll
	void start() throws Exception {
		// Loads the same driver jars that the first test uploads, each through its own class
		// loader (see connect).
		pg = connect("xcc.jdbc.postgresql", "org.postgresql.Driver", PG_URL, "postgres", "");
		// Plain URL without ANSI_QUOTES: the test's own statements quote no names.
		maria = connect("xcc.jdbc.mariadb", "org.mariadb.jdbc.Driver", "jdbc:mariadb://127.0.0.1:3306/test", "root", "");
		exec(pg, "CREATE TABLE " + src + " (id integer PRIMARY KEY, name varchar(40), val numeric(10,2))");
		exec(pg, "INSERT INTO " + src + " VALUES (1, 'alpha-" + suffix + "', 1.50), (2, 'beta-" + suffix + "', 2.25)");
		// Unlike the source and MariaDB tables, this one has an extra jsonb column, doc, which
		// forwardInto fills with a fixed JSON text.
		exec(pg, "CREATE TABLE " + pgDst + " (id integer PRIMARY KEY, name varchar(40), val numeric(10,2), doc jsonb)");
		exec(maria, "CREATE TABLE " + mariaDst + " (id integer PRIMARY KEY, name varchar(40), val decimal(10,2))");
		// the forward screen asks for a password: a user with one for the MariaDB forward
		exec(maria, "CREATE USER IF NOT EXISTS '" + MARIADB_USER + "'@'127.0.0.1' IDENTIFIED BY '" + MARIADB_PASS + "'");
		// Lets the forward's user create its rows in mariaDst.
		exec(maria, "GRANT ALL PRIVILEGES ON test.* TO '" + MARIADB_USER + "'@'127.0.0.1'");
		web = new WebappHarness();
		// Every test starts from a logged-in session on the top screen.
		assertTrue(web.setUpAndLogin().isScreen("top1000"));
	}

	@AfterAll
	void stop() throws Exception {
		// The finally drops the tables and closes both connections even when closing the harness
		// fails.
		try {
			if (web != null) web.close();
		} finally {
			// tryExec swallows errors, so one failed drop never skips the other drop or the
			// closes.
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
		// Takes the first file in the deployed webapp's setupPlugins folder (default target/xcent)
		// as a plug-in jar that the screen must refuse; the folder must hold at least one file.
		File plugin = new File(System.getProperty("xcc.webapp.dir", "target/xcent"), "WEB-INF/setupPlugins").listFiles()[0];
		page = upload(plugin.getName(), Files.readAllBytes(plugin.toPath()));
		assertTrue(page.body.contains("プラグインファイル[" + plugin.getName() + "]は登録できません。"), page.toString());

		// the two driver jars are taken, and run after the restart
		File pgJar = new File(System.getProperty("xcc.jdbc.postgresql"));
		File mariaJar = new File(System.getProperty("xcc.jdbc.mariadb"));
		for (File jar : new File[] { pgJar, mariaJar }) {
			page = upload(jar.getName(), Files.readAllBytes(jar.toPath()));
			// Success means both the completion message and the jar's name in the list.
			assertTrue(page.body.contains("処理が完了しました。") && page.body.contains(jar.getName()), page.toString());
		}
		// a name already there is refused; a driver can be deleted (and uploaded again)
		page = upload(mariaJar.getName(), Files.readAllBytes(mariaJar.toPath()));
		assertTrue(page.body.contains("同一名称のファイル[" + mariaJar.getName() + "]が登録されています。"), page.toString());
		// Lazy .*? with DOTALL crosses lines but stops at the nearest deleteFileCd after this
		// jar's name cell, so it picks this row's hex delete code rather than one from a later
		// row.
		Matcher del = Pattern.compile(Pattern.quote(mariaJar.getName()) + "</td>.*?name=\"deleteFileCd\" value=\"([0-9a-f]+)\"", Pattern.DOTALL).matcher(page.body);
		assertTrue(del.find(), page.toString());
		page = web.post("/app/system_jdbc/", form("commandAction", "delete", "deleteFileCd", del.group(1), "returnKey", ""));
		// The MariaDB jar must be gone from the listing before it is uploaded again.
		assertTrue(page.isScreen("sys2000") && page.body.contains("処理が完了しました。") && !page.body.contains(mariaJar.getName()), page.toString());
		page = upload(mariaJar.getName(), Files.readAllBytes(mariaJar.toPath()));
		assertTrue(page.body.contains("処理が完了しました。") && page.body.contains(mariaJar.getName()), page.toString());
		// The reboot response is ignored; the restart can drop the session, which the next step
		// handles.
		page = web.post("/app/system/", form("commandAction", "reboot"));
		page = web.get("/app/system_jdbc/");
		// A lost session sends the next GET to the login screen, so log in again with the harness
		// password and reload.
		if (page.isScreen("lin1000")) {
			web.post("/app/login/", form("commandAction", "login", "password", WebappHarness.PASSWORD));
			page = web.get("/app/system_jdbc/");
		}
		assertTrue(page.isScreen("sys2000"), page.toString());
		for (File jar : new File[] { pgJar, mariaJar }) {
			// After the restart each driver's row must reach its status cell showing the running
			// state.
			assertTrue(Pattern.compile(Pattern.quote(jar.getName()) + "</td>.*?<td class=\"status\">実行中</td>", Pattern.DOTALL)
					.matcher(page.body).find(), page.toString());
		}
	}

	@Test
	@Order(2)
	void deviceRowsInDataView() throws Exception {
		// add device in the browser: general / database (JDBC), its name typed; connection test, save
		try (Browser browser = new Browser(web)) {
			// Maker, model and protocol choose a JDBC SELECT device; next leads to the
			// device-settings screen dbd1000.
			browser.open("/app/device/add/").select("#makerName", "general").select("#modelCd", "GENERAL_JDBC").select("#protocolCd", "JDBC_SELECT")
					.click("button[value=next]");
			assertEquals("dbd1000", browser.screen(), browser.text());
			String name = "db" + suffix;
			browser.fill("input[name=configName]", name).select("select[data-key=jdbcDriver]", "org.postgresql.Driver")
					.fill("input[data-key=jdbcConnectUrl]", PG_URL).fill("input[data-key=jdbcUserCd]", "postgres").click("button[value=test]");
			// The connection test must succeed and keep the typed name across the round trip.
			assertTrue(browser.text().contains("接続テストに成功しました。") && name.equals(browser.value("input[name=configName]")), browser.text());
			browser.click("button[value=save]");
			assertTrue("dev3000".equals(browser.screen()) && browser.text().contains(name), browser.text());
			// Read from the detail screen after saving; later tests address the device by this
			// code.
			deviceUCd = browser.value("input[name=configUCd]");

			// data item: the rows of the source table (the conditional line has no value and is left out), its name and comment typed
			browser.click("button[value=add]");
			assertEquals("dbd1010", browser.screen(), browser.text());
			browser.fill("input[name=valueName]", "rows").fill("input[name=comment]", "元の表").fill("input[name=cycleTime]", "1000")
					.fill("textarea[data-key=jdbcSql]", "select id, name, val from " + src + "\n*where id >= {:minId}\norder by id")
					.fill("input[data-key=jdbcSqlTimeout]", "5000").select("select[data-key=databaseType]", "1")
					.fill("input[data-key=databaseKeyColumn]", "id").click("button[value=test]");
			// beta- in the result shows that the test query read the whole table.
			assertTrue(browser.text().contains("テストに成功しました。") && browser.text().contains("beta-" + suffix)
					&& "rows".equals(browser.value("input[name=valueName]")) && "元の表".equals(browser.value("input[name=comment]")), browser.text());
			browser.click("button[value=save]");
			assertTrue("dev3000".equals(browser.screen()) && browser.text().contains("rows") && browser.text().contains("元の表"), browser.text());
			// Item code used by the data view and by the forward tests.
			valueUCd = browser.value("input[name=valueUCd]");
			// reopened, the item shows its stored cycle, not the screen's default
			assertEquals("1000", browser.click("button[value=valueEdit]").value("input[name=cycleTime]"), browser.text());
		}

		// start: the rows appear in the data view; a row inserted later arrives too
		Page page = web.post("/app/device/detail/", form("commandAction", "start", "configUCd", deviceUCd));
		assertTrue(page.isScreen("dev3000"), page.toString());
		waitDataView("alpha-" + suffix, "beta-" + suffix);
		// Inserted while the device runs, so its arrival proves the timer keeps re-reading the
		// table.
		exec(pg, "INSERT INTO " + src + " VALUES (3, 'gamma-" + suffix + "', 3.75)");
		waitDataView("gamma-" + suffix);
	}

	@Test
	@Order(3)
	void forwardToPostgresqlInsertsThenUpdates() throws Exception {
		assertNotNull(valueUCd, "the device of the previous test");
		// The password field is filled with "any"; the test's own connection to the same server
		// uses an empty one.
		forwardInto(pg, pgDst, "org.postgresql.Driver", PG_URL, "postgres", "any");
	}

	@Test
	@Order(4)
	void forwardToMariadbInsertsThenUpdates() throws Exception {
		assertNotNull(valueUCd, "the device of the previous test");
		// The ANSI_QUOTES URL and the password-bearing user created in start().
		forwardInto(maria, mariaDst, "org.mariadb.jdbc.Driver", MARIADB_URL, MARIADB_USER, MARIADB_PASS);
	}

	@Test
	@Order(5)
	void badSqlShowsTheDatabaseError() throws Exception {
		assertNotNull(deviceUCd, "the device of the previous test");
		// "add" on the device detail opens a new data-item screen, whose returnKey the next post
		// must echo.
		Page page = web.post("/app/device/detail/", form("commandAction", "add", "configUCd", deviceUCd));
		assertTrue(page.isScreen("dbd1010"), page.toString());
		// Posts the item test directly, with an empty valueUCd as for a new item and the settings
		// built by valueJson.
		page = web.post("/app/device/database/value/", form("commandAction", "test", "returnKey", field(page, "returnKey"),
				"configUCd", deviceUCd, "valueUCd", "", "taskCycleRunType", "timer", "valueName", "bad", "comment", "", "cycleTime", "1000",
				"valueJson", valueJson("select no_such_column from " + src)));
		// The column name and PostgreSQL's "does not exist" text must both appear, so the page
		// passes the database's own message through.
		assertTrue(page.isScreen("dbd1010") && page.body.contains("no_such_column") && page.body.contains("does not exist"), page.toString());
	}

	/**
	 * A database forward bound to the device's data item, set up in the browser: the update key set on
	 * id in the column editor, a missing SQL timeout refused on the screen; the rows are inserted, then a
	 * changed source row updates its row by key.
	 */
	void forwardInto(Connection db, String table, String driver, String url, String user, String pass) throws Exception {
		// Assigned inside the browser block and used after it closes to start and stop the
		// forward.
		String forwardUCd;
		try (Browser browser = new Browser(web)) {
			browser.open("/app/forward/add/").select("#protocolCategory", "database").select("#protocolCd", "FRD_JDBC").click("button[value=next]");
			assertEquals("dbf1000", browser.screen(), browser.text());
			String configName = "frd_" + table;
			// The deviceData option value joins the device and item codes with "|", binding the
			// forward to the item from the second test.
			browser.fill("input[name=configName]", configName).select("#deviceData", deviceUCd + "|" + valueUCd).select("select[data-key=jdbcDriver]", driver)
					.fill("input[data-key=jdbcConnectUrl]", url).fill("input[data-key=jdbcUserCd]", user).fill("input[data-key=jdbcPssword]", pass)
					.fill("input[data-key=connectWaitTimeout]", "3000").click("button[value=test]");
			assertTrue(browser.text().contains("接続テストに成功しました。") && configName.equals(browser.value("input[name=configName]")), browser.text());
			browser.click("button[value=save]");
			assertTrue("frd3000".equals(browser.screen()) && browser.text().contains(configName), browser.text());
			// Code of the saved forward, read from its detail screen.
			forwardUCd = browser.value("input[name=configUCd]");

			// data item: the table check shows the columns and the key
			browser.click("button[value=add]");
			browser.fill("input[name=dataName]", "rows").fill("input[name=comment]", "キーで更新").fill("input[name=cycleTime]", "1000")
					.fill("input[data-key=forwardTableName]", table).click("button[value=tableCheck]");
			// The table check must list the id column, in normalized text of the form "id num
			// key": read as a number and marked as the key.
			assertTrue(browser.page.querySelectorAll("tr.column").stream().anyMatch(r -> r.asNormalizedText().matches("id\\s+num\\s+key")), browser.text());
			// the column editor: the table's columns with the update key; each takes the device's column of its name,
			// the PostgreSQL jsonb column a fixed JSON text (the MariaDB table has no such column)
			browser.click("button[value=columnEdit]");
			assertTrue("frd5000".equals(browser.screen()) && browser.text().contains("更新キー"), browser.text());
			// For each column row, the priKey select becomes "key" only on id and blank elsewhere.
			// doc gets type str, source type 1 and the fixed JSON; every other column takes the
			// device column of the same name.
			for (DomNode row : browser.page.querySelectorAll("#columnTable tr.column")) {
				String cn = ((HtmlInput) row.querySelector(".cn")).getValue();
				((HtmlSelect) row.querySelector(".ext[data-name=priKey]")).setSelectedAttribute("id".equals(cn) ? "key" : "", true);
				if ("doc".equals(cn)) {
					((HtmlSelect) row.querySelector(".typ")).setSelectedAttribute("str", true);
					((HtmlSelect) row.querySelector(".srcTyp")).setSelectedAttribute("1", true);
					((HtmlInput) row.querySelector(".src")).setValue("{\"k\":1}");
				} else {
					((HtmlInput) row.querySelector(".src")).setValue(cn);
				}
			}
			browser.click("button[value=save]");
			// Saving the editor returns to dbf1010 with the mapping JSON holding the key flag and
			// the typed name and comment intact.
			assertTrue("dbf1010".equals(browser.screen()) && "rows".equals(browser.value("input[name=dataName]"))
					&& "キーで更新".equals(browser.value("input[name=comment]")) && browser.value("textarea[data-key=columnMappingJson]").contains("\"priKey\":\"key\""),
					browser.text());
			// the SQL timeout is required
			browser.fill("input[data-key=connectTimeout]", "").click("button[value=save]");
			// The connectTimeout field is the one the screen calls the SQL timeout; left empty,
			// the save stays on dbf1010 with the required message.
			assertTrue("dbf1010".equals(browser.screen()) && browser.text().contains("SQLタイムアウトは必須です。"), browser.text());
			browser.fill("input[data-key=connectTimeout]", "30").click("button[value=save]");
			assertTrue("frd3000".equals(browser.screen()) && browser.text().contains("rows"), browser.text());
		}

		// start: every row of the source arrives; a changed source row is updated by its key
		web.post("/app/forward/database/data/", form("commandAction", "start", "configUCd", forwardUCd, "dataUCd", ""));
		// The expected list is the source read now, three rows because the second test inserted id
		// 3; waitRows polls until the destination matches.
		waitRows(db, table, rows(pg, src));
		if (db == pg) {
			// ->> reads key k of doc as text; all 3 rows must carry the fixed {"k":1}.
			try (Statement st = pg.createStatement(); ResultSet rs = st.executeQuery("SELECT count(*) FROM " + table + " WHERE doc->>'k' = '1'")) {
				assertTrue(rs.next() && rs.getInt(1) == 3, "jsonb column of " + table);
			}
		}
		// Changes id 2 only: val 2.25 becomes 12.25 in the first forward test and 22.25 in the
		// second, and the name carries the table so each test sees a new value. Matching the full
		// list proves an update by key, not an extra row.
		exec(pg, "UPDATE " + src + " SET name = 'changed-" + table + "', val = val + 10 WHERE id = 2");
		waitRows(db, table, rows(pg, src));
		// Stops the forward so it no longer writes once its test is done.
		web.post("/app/forward/database/data/", form("commandAction", "stop", "configUCd", forwardUCd, "dataUCd", ""));
	}

	// ---------------------------------------------------------------- helpers

	static String valueJson(String sql) {
		// Builds the item settings that the dbd1010 form submits, with the SQL escaped by quote
		// and the other values as typed in the second test.
		return "{\"jdbcSql\":" + quote(sql) + ",\"jdbcSqlTimeout\":\"5000\",\"useCarryOver\":\"0\",\"resetCarryOverData\":\"0\","
				+ "\"databaseType\":\"1\",\"databaseKeyColumn\":\"id\",\"databaseSyncType\":\"0\",\"databaseMaxRecord\":\"10000\"}";
	}

	static String quote(String s) {
		// Backslashes are doubled first, so the backslashes added before quotes and newlines are
		// not doubled again: a"b followed by a newline becomes "a\"b\n". Only these three
		// characters are escaped.
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	/**
	 * Re-posts the data view up to 60 times, 1 s apart, returning once the page is dat1000 and
	 * holds every text; otherwise it fails with the last page shown.
	 */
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
		// ORDER BY id fixes the order for list comparison. toPlainString keeps the scale of both
		// numeric(10,2) and decimal(10,2), giving 2|beta-…|2.25 from either database.
		try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery("SELECT id, name, val FROM " + table + " ORDER BY id")) {
			while (rs.next()) rows.add(rs.getInt(1) + "|" + rs.getString(2) + "|" + rs.getBigDecimal(3).toPlainString());
		}
		return rows;
	}

	/**
	 * Polls up to 60 times, 1 s apart; on timeout assertEquals reports the difference against the
	 * last read.
	 */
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
		// A random boundary is unlikely to occur inside the uploaded bytes.
		String boundary = "----xcc" + UUID.randomUUID().toString().replace("-", "");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The two plain fields precede the file part, in the same CRLF-delimited form.
		for (String[] f : new String[][] { { "commandAction", "save" }, { "returnKey", "" } }) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"jdbcFile\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(content);
		// The closing delimiter ends with "--" after the boundary, which ends the multipart body.
		out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		// Sent through the harness's client with a 60 s timeout, which leaves room for large
		// driver jars.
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
		// The child loader's parent is the test class loader; forName with initialize true runs
		// the driver's static setup.
		URLClassLoader loader = new URLClassLoader(new URL[] { Path.of(jar).toUri().toURL() }, DatabaseIT.class.getClassLoader());
		Driver d = (Driver) Class.forName(driverClass, true, loader).getDeclaredConstructor().newInstance();
		Properties p = new Properties();
		p.setProperty("user", user);
		p.setProperty("password", pass);
		// Calling Driver.connect directly skips DriverManager, which only hands out drivers
		// visible to the caller's class loader. By the JDBC contract it returns null for a URL the
		// driver does not accept.
		return d.connect(url, p);
	}

	static void exec(Connection c, String sql) throws Exception {
		try (Statement st = c.createStatement()) {
			st.execute(sql);
		}
	}

	/**
	 * Used only in cleanup.
	 */
	static void tryExec(Connection c, String sql) {
		try {
			exec(c, sql);
		} catch (Exception ex) {
			// left for the next run: the names are unique
		}
	}
}
