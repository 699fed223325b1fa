package jp.co.sysarex.xcc.webapp;

import static jp.co.sysarex.xcc.webapp.Screens.count;
import static jp.co.sysarex.xcc.webapp.Screens.field;
import static jp.co.sysarex.xcc.webapp.Screens.waitFor;
import static jp.co.sysarex.xcc.webapp.WebappHarness.form;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jp.co.sysarex.xcc.webapp.WebappHarness.Page;

/**
 * SNMP device (GET / walk) and SNMP forward (SET) of plug-in 005 against Debian's snmpd,
 * started by scripts/snmpd.sh (udp 127.0.0.1:16161, scripts/snmpd.conf) when it does not answer.
 * A v2c device (a wrong community ends in the test's error) and a v3 authPriv device read sysName.0
 * and sysUpTime.0 into the data view, the OIDs picked from the walked tree; an SNMP forward bound to
 * the device's data item sets sysLocation.0 to the read sysName, read back with snmpget.
 */
class SnmpIT {

	/**
	 * All tests and the snmp command lines use this agent address.
	 */
	static final String AGENT = "127.0.0.1:16161";
	/**
	 * sysName.0 in the standard system group; its value, xcc-snmpd, is what the reads and the
	 * forward are checked for.
	 */
	static final String SYS_NAME = "1.3.6.1.2.1.1.5.0";
	static final String SYS_UPTIME = "1.3.6.1.2.1.1.3.0";
	static final String SYS_LOCATION = "1.3.6.1.2.1.1.6.0";

	@BeforeAll
	static void startSnmpd() throws Exception {
		// The probe uses 0 retries and a 1 s timeout, so an absent agent costs about one second.
		// Finding xcc-snmpd in the output means the agent is already running.
		if (snmp("snmpget", "-v2c", "-c", "xccread", "-r", "0", "-t", "1", AGENT, SYS_NAME).contains("xcc-snmpd")) {
			return;
		}
		// The script is resolved from the working directory's parent, so the tests must run with
		// the webapp module as their working directory.
		File script = new File(System.getProperty("user.dir")).toPath().resolve("../scripts/snmpd.sh").normalize().toFile();
		Process p = new ProcessBuilder(script.getPath(), "start").redirectErrorStream(true).start();
		// All output is read before waitFor, so a full pipe cannot block the script; a non-zero
		// exit fails with that output.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), "scripts/snmpd.sh start: " + out);
	}

	@Test
	void v2cDeviceReadsIntoDataView() throws Exception {
		try (WebappHarness web = new WebappHarness()) {
			assertTrue(web.setUpAndLogin().isScreen("top1000"));
			Page page = addDevice(web);
			String returnKey = field(page, "returnKey");
			// an empty host and port are refused; a wrong community ends in the test's error
			page = web.post("/app/device/snmp/config/", deviceForm("save", returnKey, deviceJson("", "", "2c", "xccread")));
			// Both empty host and empty port are reported together on the same config screen.
			assertTrue(page.isScreen("snp1000") && page.body.contains("ホスト名は必須入力です。")
					&& page.body.contains("ポート番号は必須入力です。"), page.toString());
			page = web.post("/app/device/snmp/config/", deviceForm("test", returnKey, deviceJson("127.0.0.1", "16161", "2c", "wrong")));
			assertTrue(page.isScreen("snp1000") && page.body.contains("接続テストに失敗しました：E-SNMP1-001:接続できません。(127.0.0.1:16161)"), page.toString());
			String[] device = readAndView(web, returnKey, deviceJson("127.0.0.1", "16161", "2c", "xccread"));
			// the OID picker while the device runs: the walk goes through the running device
			Page tree = web.post("/app/device/snmp/select_oid/", form("commandAction", "browseOid", "configUCd", device[0]));
			assertTrue(tree.body.contains("\"oid\":\"" + SYS_UPTIME + "\""), tree.toString());
		}
	}

	@Test
	void v3AuthPrivDeviceReadsIntoDataView() throws Exception {
		try (WebappHarness web = new WebappHarness()) {
			assertTrue(web.setUpAndLogin().isScreen("top1000"));
			Page page = addDevice(web);
			// Each replace needs the exact empty field text from deviceJson. If that JSON changes,
			// a replace finds nothing and the device is saved without the v3 credentials.
			String json = deviceJson("127.0.0.1", "16161", "3", "").replace("\"snmpUserName\":\"\"", "\"snmpUserName\":\"xccuser\"")
					.replace("\"snmpPassword\":\"\"", "\"snmpPassword\":\"xccauthpass\"")
					.replace("\"snmpEncryptPassword\":\"\"", "\"snmpEncryptPassword\":\"xccprivpass\"");
			readAndView(web, field(page, "returnKey"), json);
		}
	}

	@Test
	void forwardSetsSysLocationToRecordValue() throws Exception {
		// A fresh random location is set first, so the later read of sysLocation.0 cannot match a
		// value left over from an earlier run.
		String before = unique();
		// snmpset echoes the value it set, which confirms that the write community works before
		// the webapp is involved.
		assertTrue(snmp("snmpset", "-v2c", "-c", "xccwrite", AGENT, SYS_LOCATION, "s", before).contains(before));
		try (WebappHarness web = new WebappHarness()) {
			assertTrue(web.setUpAndLogin().isScreen("top1000"));
			Page page = addDevice(web);
			String[] device = readAndView(web, field(page, "returnKey"), deviceJson("127.0.0.1", "16161", "2c", "xccread"));

			// the forward: SNMP(SET) at the agent's write community, bound to the device's data item
			page = web.post("/app/forward/add/", form("commandAction", "next", "protocolCategory", "general", "protocolCd", "FRD_SNMP_SET"));
			assertTrue(page.isScreen("snf1000"), page.toString());
			String returnKey = field(page, "returnKey");
			// The name is changed from snmp1 to set1 so that the JSON agrees with the configName
			// that serverForm posts.
			String serverJson = deviceJson("127.0.0.1", "16161", "2c", "xccwrite").replace("\"configName\":\"snmp1\"", "\"configName\":\"set1\"");
			page = web.post("/app/forward/snmp/config/", serverForm("test", returnKey, serverJson));
			assertTrue(page.isScreen("snf1000") && page.body.contains("id=\"testSuccess\""), page.toString());
			page = web.post("/app/forward/snmp/config/", serverForm("selectData", returnKey, serverJson));
			assertTrue(page.isScreen("frd4000"), page.toString());
			// The device's data item is chosen on the select screen, which then returns to snf1000
			// showing "snmp1 / system".
			page = web.post("/app/forward/selectvalue/", form("commandAction", "selectDevice", "configUCd", device[0],
					"valueUCd", device[1], "returnKey", field(page, "returnKey")));
			assertTrue(page.isScreen("snf1000") && page.body.contains("snmp1 / system"), page.toString());
			Map<String, String> save = serverForm("save", returnKey, serverJson);
			// The save form carries the chosen device's configUCd and valueUCd, which bind the
			// forward to that data item.
			save.put("deviceConfigUCd", device[0]);
			save.put("deviceValueUCd", device[1]);
			page = web.post("/app/forward/snmp/config/", save);
			assertTrue(page.isScreen("frd3000") && page.body.contains("set1"), page.toString());
			String configUCd = field(page, "configUCd");

			// its data item: sysLocation.0 picked from the agent's tree, its value from the device's sysName
			page = web.post("/app/forward/detail/", form("commandAction", "add", "configUCd", configUCd, "returnKey", field(page, "returnKey")));
			assertTrue(page.isScreen("snf1010"), page.toString());
			String dataReturnKey = field(page, "returnKey");
			Map<String, String> select = dataForm("select", configUCd, dataReturnKey, dataJson(""));
			// Index 0 picks which row of the data item receives the OID selected next.
			select.put("selectIndex", "0");
			page = web.post("/app/forward/snmp/data/", select);
			assertTrue(page.isScreen("snf1020"), page.toString());
			Page tree = web.post("/app/forward/snmp/select_oid/", form("commandAction", "browseOid", "configUCd", configUCd));
			// The walk of the agent must show sysLocation.0 still holding the value set before the
			// forward ran.
			assertTrue(tree.body.contains("\"oid\":\"" + SYS_LOCATION + "\"") && tree.body.contains("\"value\":\"" + before + "\""), tree.toString());
			page = web.post("/app/forward/snmp/select_oid/", form("commandAction", "select", "configUCd", configUCd,
					"returnKey", field(page, "returnKey"), "selectIndex", "0", "selectOId", SYS_LOCATION));
			assertTrue(page.isScreen("snf1010") && page.body.contains("id=\"selectOId\" data-index=\"0\" value=\"" + SYS_LOCATION + "\""), page.toString());
			page = web.post("/app/forward/snmp/data/", dataForm("columnEdit", configUCd, dataReturnKey, dataJson(SYS_LOCATION)));
			assertTrue(page.isScreen("frd5000") && page.body.contains("value=\"location\""), page.toString());
			// The forward column location, of type str, is filled from the device's sysName field.
			String columnMapJson = "[{\"id\":\"c1\",\"cn\":\"location\",\"typ\":\"str\",\"srcTyp\":\"0\",\"src\":\"sysName\",\"srcFldTyp\":\"\",\"rv\":\"0\"}]";
			page = web.post("/app/forward/column/", form("commandAction", "save", "returnKey", field(page, "returnKey"),
					"configUCd", configUCd, "columnMapJson", columnMapJson));
			assertTrue(page.isScreen("snf1010") && page.body.contains("<td>location</td><td>str</td><td>sysName</td>"), page.toString());
			// The dataJson that the column screen rendered is reused, so the test and the save
			// post the column mapping saved just before.
			String dataJson = field(page, "dataJson");
			page = web.post("/app/forward/snmp/data/", dataForm("test", configUCd, dataReturnKey, dataJson));
			assertTrue(page.isScreen("snf1010") && page.body.contains("id=\"testSuccess\""), page.toString());
			page = web.post("/app/forward/snmp/data/", dataForm("save", configUCd, dataReturnKey, dataJson));
			assertTrue(page.isScreen("frd3000") && page.body.contains("location"), page.toString());
			// in the browser, its cycle changed and saved: reopened, the item shows it, not the screen's default
			try (Browser browser = new Browser(web)) {
				// The cycle time 1200 differs from the 1000 that the screen would default to, so
				// reopening the item shows whether the saved value was kept.
				browser.open("/app/forward/detail/?configUCd=" + configUCd).click("button[value=valueEdit]").fill("input[name=cycleTime]", "1200")
						.click("button[value=save]");
				assertEquals("frd3000", browser.screen(), browser.text());
				assertEquals("1200", browser.click("button[value=valueEdit]").value("input[name=cycleTime]"), browser.text());
			}

			// started: sysLocation.0 becomes the record's sysName, read back with snmpget
			web.post("/app/forward/detail/", form("commandAction", "start", "configUCd", configUCd));
			String value = "";
			// value starts empty, so snmpget runs at least once. The loop ends early when the
			// agent returns the quoted sysName, since -Oqv prints only the value, with string
			// values in quotes.
			for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && !value.equals("\"xcc-snmpd\""); Thread.sleep(500)) {
				value = snmp("snmpget", "-v2c", "-c", "xccread", "-Oqv", AGENT, SYS_LOCATION).trim();
			}
			assertEquals("\"xcc-snmpd\"", value);
			web.post("/app/forward/detail/", form("commandAction", "stop", "configUCd", configUCd));

			// a SET that the agent refuses (sysName.0 is fixed in its config) puts the forward in error
			try (Browser browser = new Browser(web)) {
				browser.open("/app/forward/detail/?configUCd=" + configUCd).click("button[value=valueEdit]")
						.fill("input[data-key=dataOId0]", "1.3.6.1.2.1.1.5.0").click("button[value=save]");
				assertEquals("frd3000", browser.screen(), browser.text());
			}
			web.post("/app/forward/detail/", form("commandAction", "start", "configUCd", configUCd));
			// The detail screen is fetched every 500 ms for up to 60 s, until it shows the
			// Japanese word for "error".
			for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && !page.body.contains("エラー"); Thread.sleep(500)) {
				page = web.get("/app/forward/detail/?configUCd=" + configUCd);
			}
			assertTrue(page.isScreen("frd3000") && page.body.contains("エラー"), page.toString());
			web.post("/app/forward/detail/", form("commandAction", "stop", "configUCd", configUCd));
			// The device started in readAndView is stopped as well before the harness closes.
			web.post("/app/device/detail/", form("commandAction", "stop", "configUCd", device[0]));
		}
	}

	static Map<String, String> serverForm(String action, String returnKey, String valueJson) {
		return form("commandAction", action, "returnKey", returnKey, "configUCd", "", "protocolCd", "FRD_SNMP_SET",
				"configName", "set1", "valueJson", valueJson);
	}

	/** the forward data item: sysLocation (text) at the given OID, the other rows empty */
	static String dataJson(String oid) {
		// dataNum 1 with ten name, OID and type triplets; an empty oid leaves row 0 without an
		// OID, as the select step needs.
		StringBuilder json = new StringBuilder("{\"forwardCondition\":\"0\",\"dataNum\":\"1\",\"dataName0\":\"location\",\"dataOId0\":\"" + oid
				+ "\",\"dataType0\":\"str\"");
		for (int i = 1; i < 10; i++) {
			// Rows 1 to 9 get empty names and OIDs but the type str, so all ten rows are always
			// present in the JSON.
			json.append(",\"dataName" + i + "\":\"\",\"dataOId" + i + "\":\"\",\"dataType" + i + "\":\"str\"");
		}
		return json.append("}").toString();
	}

	static Map<String, String> dataForm(String action, String configUCd, String returnKey, String dataJson) {
		// The data item is named D1 and reads on a 1000 ms cycle; an empty dataUCd makes the save
		// create a new item.
		return form("commandAction", action, "configUCd", configUCd, "dataUCd", "", "returnKey", returnKey,
				"dataName", "D1", "comment", "", "cycleTime", "1000", "dataJson", dataJson);
	}

	/** device list -> add -> the SNMP config screen */
	private static Page addDevice(WebappHarness web) throws Exception {
		// Posting add to the device list first supplies the returnKey that the add screen
		// requires.
		Page page = web.post("/app/device/list/", form("commandAction", "add"));
		page = web.post("/app/device/add/", form("commandAction", "next", "returnKey", field(page, "returnKey"),
				"makerName", "general", "modelCd", "GENERAL_SNMP", "protocolCd", "SNMP_GET"));
		assertTrue(page.isScreen("snp1000"), page.toString());
		return page;
	}

	/**
	 * connection test and save of the device; a data item whose first OID is picked from the walked
	 * tree, test read, save, start: sysName and sysUpTime in the data view. Returns configUCd, valueUCd.
	 */
	static String[] readAndView(WebappHarness web, String returnKey, String deviceJson) throws Exception {
		Page page = web.post("/app/device/snmp/config/", deviceForm("test", returnKey, deviceJson));
		// Only the testSuccess marker is checked here; the screen id is not.
		assertTrue(page.body.contains("id=\"testSuccess\""), page.toString());
		page = web.post("/app/device/snmp/config/", deviceForm("save", returnKey, deviceJson));
		assertTrue(page.isScreen("dev3000") && page.body.contains("snmp1"), page.toString());
		String configUCd = field(page, "configUCd");

		page = web.post("/app/device/detail/", form("commandAction", "add", "configUCd", configUCd, "returnKey", field(page, "returnKey")));
		assertTrue(page.isScreen("snp1010"), page.toString());
		String valueReturnKey = field(page, "returnKey");
		// the OID picker: the agent's tree as JSON, sysName.0 picked for the first row
		Map<String, String> select = valueForm("select", configUCd, valueReturnKey, "", "");
		select.put("selectIndex", "0");
		page = web.post("/app/device/snmp/value/", select);
		assertTrue(page.isScreen("snp1020") && page.body.contains("127.0.0.1"), page.toString());
		Page tree = web.post("/app/device/snmp/select_oid/", form("commandAction", "browseOid", "configUCd", configUCd));
		// The tree must be a JSON array that holds the system subtree node, sysName.0 and its
		// value, so both branches and leaves are present.
		assertTrue(tree.body.startsWith("[") && tree.body.contains("\"oid\":\"" + SYS_NAME + "\"") && tree.body.contains("\"value\":\"xcc-snmpd\"")
				&& tree.body.contains("\"oid\":\"1.3.6.1.2.1.1\""), tree.toString());
		page = web.post("/app/device/snmp/select_oid/", form("commandAction", "select", "configUCd", configUCd,
				"returnKey", field(page, "returnKey"), "selectIndex", "0", "selectOId", SYS_NAME));
		assertTrue(page.isScreen("snp1010") && page.body.contains("id=\"selectOId\" data-index=\"0\" value=\"" + SYS_NAME + "\""), page.toString());

		// test read, save, start: the values stored and shown in the data view
		page = web.post("/app/device/snmp/value/", valueForm("test", configUCd, valueReturnKey, SYS_NAME, SYS_UPTIME));
		// The test read shows the result HTML-escaped, which is why &quot; is searched for.
		assertTrue(page.isScreen("snp1010") && page.body.contains("&quot;sysName&quot;:&quot;xcc-snmpd&quot;"), page.toString());
		page = web.post("/app/device/snmp/value/", valueForm("save", configUCd, valueReturnKey, SYS_NAME, SYS_UPTIME));
		// The detail screen lists the item's fields as "sysName, sysUpTime", in row order.
		assertTrue(page.isScreen("dev3000") && page.body.contains("sysName, sysUpTime"), page.toString());
		String valueUCd = field(page, "valueUCd");
		page = web.post("/app/device/detail/", form("commandAction", "start", "configUCd", configUCd));
		assertTrue(page.body.contains("status-run"), page.toString());
		page = waitFor(web, "/app/data/view/dat1000?configUCd=" + configUCd + "&valueUCd=" + valueUCd,
				p -> count(p) >= 2);
		// The record's JSON must hold sysName first, then sysUpTime, in row order.
		assertTrue(page.body.contains("&quot;sysName&quot;:&quot;xcc-snmpd&quot;,&quot;sysUpTime&quot;:"), page.toString());
		return new String[] { configUCd, valueUCd };
	}

	static String deviceJson(String host, String port, String version, String community) {
		// The v3 fields are always present, with authPriv, SHA1 and AES fixed and the user and
		// passwords empty; v3 callers fill them by string replacement.
		return "{\"configName\":\"snmp1\",\"hostName\":\"" + host + "\",\"portNo\":\"" + port + "\",\"snmpVersion\":\"" + version
				+ "\",\"communityName\":\"" + community + "\",\"snmpUserName\":\"\",\"snmpSecurityType\":\"authPriv\",\"snmpAuthType\":\"SHA1\","
				+ "\"snmpPassword\":\"\",\"snmpEncryptType\":\"AES\",\"snmpEncryptPassword\":\"\",\"connectTimeout\":\"1000\",\"localPortNo\":\"0\","
				+ "\"maxRepetitions\":\"10\",\"connectRetryTm\":\"10000\",\"serviceStartType\":\"\"}";
	}

	static Map<String, String> deviceForm(String action, String returnKey, String valueJson) {
		// The config name snmp1 must agree with the name inside deviceJson, which the save checks
		// for on the detail screen.
		return form("commandAction", action, "returnKey", returnKey, "configUCd", "", "modelCd", "GENERAL_SNMP",
				"protocolCd", "SNMP_GET", "configName", "snmp1", "valueJson", valueJson);
	}

	/** the data item's form: sysName (text) and sysUpTime (number) at the given OIDs, the other rows empty */
	static Map<String, String> valueForm(String action, String configUCd, String returnKey, String nameOid, String upTimeOid) {
		StringBuilder json = new StringBuilder("{\"valueName\":\"system\",\"comment\":\"\",\"cycleTime\":\"1000\",\"dataNum\":\"2\"");
		// Only the first two rows are filled: sysName as str and sysUpTime as num. Rows 2 to 9 are
		// written empty with type str.
		String[][] rows = { { "sysName", nameOid, "str" }, { "sysUpTime", upTimeOid, "num" } };
		for (int i = 0; i < 10; i++) {
			String[] row = i < rows.length ? rows[i] : new String[] { "", "", "str" };
			json.append(",\"dataName" + i + "\":\"" + row[0] + "\",\"dataOId" + i + "\":\"" + row[1] + "\",\"dataType" + i + "\":\"" + row[2] + "\"");
		}
		// databaseType 1 with an empty maximum record count and no data convert is posted
		// unchanged for every action.
		json.append(",\"databaseType\":\"1\",\"databaseMaxRecord\":\"\",\"dataConvertJson\":\"\"}");
		return form("commandAction", action, "configUCd", configUCd, "valueUCd", "", "returnKey", returnKey, "valueName", "system",
				"comment", "", "cycleTime", "1000", "taskCycleRunType", "timer", "valueJson", json.toString());
	}

	/** runs a net-snmp command line tool (numeric OIDs, no MIB files), returns its output */
	static String snmp(String... command) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(command));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		// With no MIB directory and an empty MIB list, the tools load no MIBs and print OIDs
		// numerically, as the checks expect.
		pb.environment().put("MIBDIRS", "/nonexistent");
		pb.environment().put("MIBS", "");
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The exit code is ignored; callers decide from the output whether the command worked.
		p.waitFor();
		return out;
	}

	/** a value nobody else writes */
	static String unique() {
		// The result is "loc-" plus the first eight characters of a random UUID, for example
		// loc-3f2a9c1b.
		return "loc-" + UUID.randomUUID().toString().substring(0, 8);
	}
}
