/*
 * Drives the web application end to end over HTTP, with a ModbusTcpSlave and an XcDataServer
 * opened on free ports as its peers. Each test opens its peers and a WebappHarness in
 * try-with-resources and logs in. It then posts forms screen by screen, carrying each response's
 * returnKey into the next post and reading configUCd, valueUCd or dataUCd codes from the pages to
 * address later requests. Background reads and forwards are observed by polling with
 * Screens.waitFor and waitUntil. The private helpers build form maps and valueJson texts, pull
 * form fields and embedded settings JSON out of page HTML, and count inbox files.
 */
package jp.co.sysarex.xcc.webapp;

import static jp.co.sysarex.xcc.webapp.Screens.count;
import static jp.co.sysarex.xcc.webapp.Screens.field;
import static jp.co.sysarex.xcc.webapp.Screens.waitFor;
import static jp.co.sysarex.xcc.webapp.Screens.waitUntil;
import static jp.co.sysarex.xcc.webapp.WebappHarness.form;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.htmlunit.html.DomNode;
import org.htmlunit.html.HtmlInput;
import org.junit.jupiter.api.Test;

import jp.co.sysarex.stubs.modbus.ModbusTcpSlave;
import jp.co.sysarex.stubs.xcdata.XcDataServer;
import jp.co.sysarex.xcc.webapp.WebappHarness.Page;

/**
 * The core's built-in protocols through their screens. An XC data device reads a report's
 * entries from the stand-in XC data server, stores them and shows them in the data view (a wrong
 * company code or server URL ends in the connection test's error); an XC data forward bound to a
 * Modbus device's data item sends its records to the stand-in; an XCC_DATA device selects another
 * device's stored values by its search settings and stores the result; a data-process forward empties
 * its inbox.
 */
class XcDataIT {

	/**
	 * The company code the XcDataServer is built with; forms carrying another code (C999 or empty)
	 * are expected to fail the connection test or be refused on save.
	 */
	private static final String COMPANY = "C001";

	@Test
	void xcDataDeviceStoresAndShowsTheServersEntries() throws Exception {
		// Port 0 lets the server take a free port, and getUrl() supplies the matching server URL
		// to the forms; user1/pass1 are the credentials it accepts, so the test with password
		// "wrong" gets an error.
		try (XcDataServer xc = new XcDataServer(0, COMPANY, "user1", "pass1"); WebappHarness web = new WebappHarness()) {
			// Report R001 declares three fields with their types, and the one entry added next
			// fills them; its photo field names PHOTO1, the binary registered on the line after.
			xc.addReport("R001", Map.of("Sheet1!temp", "NUMERIC", "Sheet1!memo", "TEXTBOX", "Sheet1!photo", "PHOTOBOX"));
			xc.addAction("R001", Map.of("Sheet1!temp", 215, "Sheet1!memo", "first", "Sheet1!photo", "PHOTO1"));
			xc.addBinary("PHOTO1", "photo1.png", "image/png", png());
			assertTrue(web.setUpAndLogin().isScreen("top1000"));

			// The device add path: "add" on the list opens dev2000 with a returnKey, and "next"
			// with maker, model and protocol opens the protocol's own config screen, here xcd1000.
			Page page = web.post("/app/device/list/", form("commandAction", "add"));
			page = web.post("/app/device/add/", form("commandAction", "next", "returnKey", field(page, "returnKey"),
					"makerName", "xcc", "modelCd", "XCINO_DATA", "protocolCd", "XCINO_DATA"));
			assertTrue(page.isScreen("xcd1000"), page.toString());
			// This one key is reused for every test and save post on the config screen, including
			// after refused or failed posts.
			String returnKey = field(page, "returnKey");
			// a wrong company code or server URL: the connection test's error
			page = web.post("/app/device/xcino/config/", deviceForm("test", returnKey, xc.getUrl(), "C999", "pass1"));
			assertTrue(page.isScreen("xcd1000") && page.body.contains("id=\"testError\""), page.toString());
			// A path appended to the right server URL is enough to make the connection test fail.
			page = web.post("/app/device/xcino/config/", deviceForm("test", returnKey, xc.getUrl() + "nosuch/", COMPANY, "pass1"));
			assertTrue(page.body.contains("id=\"testError\""), page.toString());
			page = web.post("/app/device/xcino/config/", deviceForm("test", returnKey, xc.getUrl(), COMPANY, "wrong"));
			// Only the wrong password is checked for the code XCGV3-E0001 in the page as well as
			// the error marker.
			assertTrue(page.body.contains("id=\"testError\"") && page.body.contains("XCGV3-E0001"), page.toString());
			// a missing company code is refused on save
			page = web.post("/app/device/xcino/config/", deviceForm("save", returnKey, xc.getUrl(), "", "pass1"));
			assertTrue(page.isScreen("xcd1000") && page.body.contains("会社コードは必須です。"), page.toString());
			page = web.post("/app/device/xcino/config/", deviceForm("test", returnKey, xc.getUrl(), COMPANY, "pass1"));
			assertTrue(page.body.contains("id=\"testSuccess\""), page.toString());
			page = web.post("/app/device/xcino/config/", deviceForm("save", returnKey, xc.getUrl(), COMPANY, "pass1"));
			// A successful save leaves the config screen for the device detail dev3000, showing
			// the name xc1; its configUCd addresses the device from here on.
			assertTrue(page.isScreen("dev3000") && page.body.contains("xc1"), page.toString());
			String configUCd = field(page, "configUCd");

			// data item: the report's fields from the server offered in the column editor, a test read, save
			page = web.post("/app/device/detail/", form("commandAction", "add", "configUCd", configUCd, "returnKey", field(page, "returnKey")));
			assertTrue(page.isScreen("xcd1010"), page.toString());
			String valueReturnKey = field(page, "returnKey");
			// columnEdit1 opens the column editor dev4000, which lists the report's fields as
			// fetched from the server, such as Sheet1!memo; the same valueReturnKey still works
			// for the test and save posts that follow.
			page = web.post("/app/device/xcino/value/", valueForm("columnEdit1", configUCd, valueReturnKey));
			assertTrue(page.isScreen("dev4000") && page.body.contains("Sheet1!memo"), page.toString());
			page = web.post("/app/device/xcino/value/", valueForm("test", configUCd, valueReturnKey));
			// The test read shows the entry from the server, so "first" from the entry added above
			// must appear in the result block.
			assertTrue(page.body.contains("<pre id=\"testResult\">") && page.body.contains("first"), page.toString());
			page = web.post("/app/device/xcino/value/", valueForm("save", configUCd, valueReturnKey));
			assertTrue(page.isScreen("dev3000") && page.body.contains("report1"), page.toString());
			String valueUCd = field(page, "valueUCd");

			// start: the entries are stored and shown in the data view; a new entry follows
			page = web.post("/app/device/detail/", form("commandAction", "start", "configUCd", configUCd));
			assertTrue(page.body.contains("status-run"), page.toString());
			// A page size of 1000 keeps all stored rows on one page, so the checks below can see
			// older and newer entries together.
			String view = "/app/data/view/dat1000?configUCd=" + configUCd + "&valueUCd=" + valueUCd + "&pager.visibleCount=1000";
			page = waitFor(web, view, p -> p.body.contains("first") && p.body.contains("215"));
			// the entry's photo, converted to PNG, is kept in the XC data folder
			assertTrue(Files.isRegularFile(web.dataDir().resolve("data/xcdata/photo1_png.jpg")));
			// A second entry without a photo; waiting for both memos shows the new one is stored
			// next to the first, not in its place.
			xc.addAction("R001", Map.of("Sheet1!temp", 216, "Sheet1!memo", "second"));
			page = waitFor(web, view, p -> p.body.contains("second") && p.body.contains("first"));
			page = web.post("/app/device/detail/", form("commandAction", "stop", "configUCd", configUCd));
			assertTrue(page.body.contains("status-stop"), page.toString());
		}
	}

	@Test
	void xcDataForwardSendsModbusRecords() throws Exception {
		// Both peers are needed: the Modbus device produces the records, the XcDataServer receives
		// them.
		try (ModbusTcpSlave slave = new ModbusTcpSlave(0); XcDataServer xc = new XcDataServer(0, COMPANY, "user1", "pass1");
				WebappHarness web = new WebappHarness()) {
			slave.setHoldingRegisters(1, 0, 100, 200);
			// The report's numeric fields are named r0 and r1, like the columns of the Modbus data
			// item, which lets the column editor below map each field to the column of the same
			// name.
			xc.addReport("R002", Map.of("r0", "NUMERIC", "r1", "NUMERIC"));
			assertTrue(web.setUpAndLogin().isScreen("top1000"));
			String[] device = modbusDevice(web, slave);

			// The forward add is posted directly with "next" and a protocol code, opening the
			// forward's config screen xcf1000.
			Page page = web.post("/app/forward/add/", form("commandAction", "next", "protocolCategory", "xcc", "protocolCd", "FRD_XCINO_DATA"));
			assertTrue(page.isScreen("xcf1000"), page.toString());
			// a wrong company code: the connection test's error
			page = web.post("/app/forward/xcino/config/", forwardForm("test", field(page, "returnKey"), xc.getUrl(), "C999"));
			assertTrue(page.isScreen("xcf1000") && page.body.contains("接続テストに失敗しました。"), page.toString());
			page = web.post("/app/forward/xcino/config/", forwardForm("test", field(page, "returnKey"), xc.getUrl(), COMPANY));
			assertTrue(page.body.contains("接続テストに成功しました。"), page.toString());
			// selectData opens the chooser frd4000; selectDevice with the Modbus codes returns to
			// xcf1000, which then shows "modbus1 / registers".
			page = web.post("/app/forward/xcino/config/", forwardForm("selectData", field(page, "returnKey"), xc.getUrl(), COMPANY));
			assertTrue(page.isScreen("frd4000"), page.toString());
			page = web.post("/app/forward/selectvalue/", form("commandAction", "selectDevice", "configUCd", device[0],
					"valueUCd", device[1], "returnKey", field(page, "returnKey")));
			assertTrue(page.isScreen("xcf1000") && page.body.contains("modbus1 / registers"), page.toString());
			// forwardForm carries no device binding, so the codes chosen on the chooser are put
			// into the save form by hand.
			Map<String, String> save = forwardForm("save", field(page, "returnKey"), xc.getUrl(), COMPANY);
			save.put("deviceConfigUCd", device[0]);
			save.put("deviceValueUCd", device[1]);
			page = web.post("/app/forward/xcino/config/", save);
			assertTrue(page.isScreen("frd3000") && page.body.contains("XC1"), page.toString());
			String configUCd = field(page, "configUCd");

			// its data item in the browser: report R002; the column editor offers the report's fields with their
			// tags, the registers r0 and r1 are the sources of its numeric fields
			try (Browser browser = new Browser(web)) {
				browser.open("/app/forward/detail/?configUCd=" + configUCd).click("button[value=add]");
				browser.fill("input[name=dataName]", "D1").fill("input[name=comment]", "レジスタ").fill("input[data-key=reportCd]", "R002")
						.click("button[value=columnEdit]");
				assertTrue("frd5000".equals(browser.screen()) && browser.text().contains("タグ"), browser.text());
				Map<String, String> tags = new HashMap<String, String>();
				// For each column row, its name and tagType are collected, and columns starting
				// with "r" get their own name as source, mapping r0 to r0 and r1 to r1.
				for (DomNode row : browser.page.querySelectorAll("#columnTable tr.column")) {
					String cn = ((HtmlInput) row.querySelector(".cn")).getValue();
					tags.put(cn, ((HtmlInput) row.querySelector(".ext[data-name=tagType]")).getValue());
					if (cn.startsWith("r")) ((HtmlInput) row.querySelector(".src")).setValue(cn);
				}
				// Only the r0 and r1 entries are compared, so the check holds whatever other rows
				// the editor lists.
				assertEquals(Map.of("r0", "NUMERIC", "r1", "NUMERIC"), Map.of("r0", tags.get("r0"), "r1", tags.get("r1")), tags.toString());
				browser.click("button[value=save]");
				// back on xcf1010: the name and comment as typed, the tag column shows the tags
				assertTrue("xcf1010".equals(browser.screen()) && "D1".equals(browser.value("input[name=dataName]"))
						&& "レジスタ".equals(browser.value("input[name=comment]")), browser.text());
				// A row's normalized text is expected to read name, type, tag and source in order,
				// e.g. "r0 num NUMERIC r0".
				assertTrue(browser.page.querySelectorAll("tr.column").stream().anyMatch(r -> r.asNormalizedText().matches("r0\\s+num\\s+NUMERIC\\s+r0")),
						browser.text());
				browser.click("button[value=save]");
				assertTrue("frd3000".equals(browser.screen()) && browser.text().contains("D1"), browser.text());
			}

			// start: the records arrive at the server as entries of report R002
			page = web.post("/app/forward/detail/", form("commandAction", "start", "configUCd", configUCd, "returnKey", field(page, "returnKey")));
			assertTrue(page.isScreen("frd3000"), page.toString());
			// each field with the report's tag type
			waitUntil(() -> xc.forwarded().toString().contains("value=100, fieldType=NUMERIC") && xc.forwarded().toString().contains("value=200, fieldType=NUMERIC"),
					xc::forwarded);
			// The server must also have received an actionForward request for report R002.
			assertTrue(xc.requests().stream().anyMatch(r -> "actionForward".equals(r.get("type")) && "R002".equals(r.get("reportCd"))));
			// The forward is stopped from the list screen, then the Modbus device from its detail
			// screen; the responses are not checked.
			web.post("/app/forward/list/", form("commandAction", "stop", "configUCd", configUCd));
			web.post("/app/device/detail/", form("commandAction", "stop", "configUCd", device[0]));
		}
	}

	@Test
	void xccDataDeviceSelectsStoredValues() throws Exception {
		try (ModbusTcpSlave slave = new ModbusTcpSlave(0); WebappHarness web = new WebappHarness()) {
			slave.setHoldingRegisters(1, 0, 100, 200);
			assertTrue(web.setUpAndLogin().isScreen("top1000"));
			String[] device = modbusDevice(web, slave);
			// The Modbus device must have stored at least one row before the XCC_DATA device is
			// set up, since both previews below expect the stored r1 value 200.
			waitFor(web, "/app/data/view/dat1000?configUCd=" + device[0] + "&valueUCd=" + device[1], p -> count(p) >= 1);

			Page page = web.post("/app/device/list/", form("commandAction", "add"));
			page = web.post("/app/device/add/", form("commandAction", "next", "returnKey", field(page, "returnKey"),
					"makerName", "xcc", "modelCd", "XCC_DATA", "protocolCd", "XCC_DATA"));
			assertTrue(page.isScreen("xcd2000"), page.toString());
			// The XCC_DATA config needs only a name; its valueJson carries nothing else.
			page = web.post("/app/device/xcc/config/", form("commandAction", "save", "returnKey", field(page, "returnKey"), "configUCd", "",
					"modelCd", "XCC_DATA", "protocolCd", "XCC_DATA", "configName", "xcc1", "valueJson", "{\"configName\":\"xcc1\"}"));
			assertTrue(page.isScreen("dev3000"), page.toString());
			String configUCd = field(page, "configUCd");
			String detailReturnKey = field(page, "returnKey");

			// data item: the search settings made on the settings screens (register r1 of the Modbus device's stored
			// records as column reg1, the key)
			page = web.post("/app/device/detail/", form("commandAction", "add", "configUCd", configUCd, "returnKey", detailReturnKey));
			assertTrue(page.isScreen("xcd2010"), page.toString());
			String valueReturnKey = field(page, "returnKey");
			// databaseEdit leaves the data item screen for the search settings screen xcd2020,
			// carrying the item's name and cycle.
			page = web.post("/app/device/xcc/value/", form("commandAction", "databaseEdit", "configUCd", configUCd, "valueUCd", "",
					"returnKey", valueReturnKey, "valueName", "sel1", "comment", "", "cycleTime", "1000", "taskCycleRunType", "timer",
					"valueJson", "{\"valueName\":\"sel1\",\"cycleTime\":\"1000\"}"));
			assertTrue(page.isScreen("xcd2020"), page.toString());
			// a save before any data source is chosen says that it failed
			Page failed = web.post("/app/device/xcc/data_edit/", formOf(page, "save"));
			assertTrue(failed.isScreen("xcd2020") && failed.body.contains("設定の保存に失敗しました。"), failed.toString());
			// a data source: the device and data item chosen from the list, a column, saved as m
			page = web.post("/app/device/xcc/data_edit/", formOf(page, "dataConfig"));
			assertTrue(page.isScreen("xcd2030"), page.toString());
			page = web.post("/app/device/xcc/data_cnf/", formOf(page, "selectDataSource"));
			assertTrue(page.isScreen("xcd2040") && page.body.contains("<td>modbus1</td><td>registers</td>"), page.toString());
			page = web.post("/app/device/xcc/data_select/", form("commandAction", "select", "returnKey", field(page, "returnKey"),
					"configUCd", device[0], "valueUCd", device[1]));
			assertTrue(page.isScreen("xcd2030") && page.body.contains(device[1]), page.toString());
			// the data source's columns tried on its preview (JSON)
			Page preview = web.post("/app/device/xcc/data_cnf_api/", form("jsonString", "{\"configUCd\":\"" + device[0] + "\",\"valueUCd\":\""
					+ device[1] + "\",\"dataLimitType\":\"1\",\"dataConfigName\":\"m\",\"columnConfig\":[{\"name\":\"r1\",\"cn\":\"v['r1']\"}],"
					+ "\"whereConfig\":[],\"splitConfig\":[]}"));
			assertTrue(preview.body.contains("\"success\":\"1\"") && preview.body.contains("\"r1\":200"), preview.toString());
			// A round trip to the column chooser xcd2050 and back without choosing; the save below
			// supplies the column config itself.
			page = web.post("/app/device/xcc/data_cnf/", formOf(page, "selectColumn"));
			assertTrue(page.isScreen("xcd2050"), page.toString());
			page = web.post("/app/device/xcc/select_column/", formOf(page, "back"));
			assertTrue(page.isScreen("xcd2030"), page.toString());
			// Saving the data source under the name m returns to xcd2020, which lists it as m /
			// modbus1 / registers.
			page = web.post("/app/device/xcc/data_cnf/", formOf(page, "save", "dataConfigName", "m", "selectDataLimitType", "1",
					"columnConfigJson", "[{\"name\":\"r1\",\"cn\":\"v['r1']\"}]", "whereConfigJson", "[]", "splitConfigJson", "[]"));
			assertTrue(page.isScreen("xcd2020") && page.body.contains("<td>m</td><td>modbus1</td><td>registers</td>"), page.toString());
			// the result columns: m's r1 picked from the data sources' columns, as reg1
			page = web.post("/app/device/xcc/data_edit/", formOf(page, "selectColumn"));
			assertTrue(page.isScreen("xcd2060") && page.body.contains("r1"), page.toString());
			page = web.post("/app/device/xcc/select_dbcol/", formOf(page, "back"));
			assertTrue(page.isScreen("xcd2020"), page.toString());
			page = web.post("/app/device/xcc/data_edit/", formOf(page, "save", "columnConfigJson",
					"[{\"name\":\"reg1\",\"cn\":\"m.r1\",\"ctp\":\"column\",\"priKey\":\"1\"}]", "whereConfigJson", "[]", "joinConfigJson", "[]"));
			assertTrue(page.isScreen("xcd2010"), page.toString());
			// The data item screen shows its settings as embedded JSON; dataConfigJson and
			// dataConvertJson are read back as strings to build the item's valueJson.
			Map<String, Object> settings = configJson(page);
			String dataConfig = (String) settings.get("dataConfigJson");
			String convert = (String) settings.get("dataConvertJson");
			assertTrue(dataConfig != null && dataConfig.contains("m.r1") && convert != null && convert.contains("reg1"), settings.toString());

			// the search tried on the preview (JSON) of the search settings screen
			page = web.post("/app/device/xcc/data_edit_api/", form("jsonString", "{\"requestCate\":\"PREVIEW\",\"dataConfig\":" + dataConfig + "}"));
			assertTrue(page.body.contains("\"success\":\"1\"") && page.body.contains("\"reg1\":200"), page.toString());

			// quote embeds both JSON texts as string values; reg1 is the key column, so a new
			// register value gives a new stored row rather than replacing the old one.
			String valueJson = "{\"valueName\":\"sel1\",\"cycleTime\":\"1000\",\"dataConfigJson\":" + quote(dataConfig) + ",\"dataConvertJson\":" + quote(convert)
					+ ",\"databaseKeyColumn\":\"reg1\",\"databaseType\":\"1\",\"databaseSyncType\":\"0\"}";
			Map<String, String> value = form("commandAction", "test", "configUCd", configUCd, "valueUCd", "", "returnKey", valueReturnKey,
					"valueName", "sel1", "comment", "", "cycleTime", "1000", "taskCycleRunType", "timer", "valueJson", valueJson);
			page = web.post("/app/device/xcc/value/", value);
			// The test result is HTML-escaped in the page, so its quotes appear as &quot;.
			assertTrue(page.isScreen("xcd2010") && page.body.contains("&quot;reg1&quot;:200"), page.toString());
			// The same form map is reused, with only the command changed, so test and save send
			// identical settings.
			value.put("commandAction", "save");
			page = web.post("/app/device/xcc/value/", value);
			assertTrue(page.isScreen("dev3000") && page.body.contains("sel1"), page.toString());
			String valueUCd = field(page, "valueUCd");

			page = web.post("/app/device/detail/", form("commandAction", "start", "configUCd", configUCd));
			assertTrue(page.body.contains("status-run"), page.toString());
			String view = "/app/data/view/dat1000?configUCd=" + configUCd + "&valueUCd=" + valueUCd + "&pager.visibleCount=1000";
			waitFor(web, view, p -> p.body.contains("200") && count(p) >= 1);
			// a new register value is selected and stored under its own key
			slave.setHoldingRegisters(1, 0, 111, 222);
			waitFor(web, view, p -> p.body.contains("222") && p.body.contains("200"));
			web.post("/app/device/detail/", form("commandAction", "stop", "configUCd", configUCd));
			web.post("/app/device/detail/", form("commandAction", "stop", "configUCd", device[0]));
		}
	}

	@Test
	void dataProcessForwardEmptiesItsInbox() throws Exception {
		try (ModbusTcpSlave slave = new ModbusTcpSlave(0); WebappHarness web = new WebappHarness()) {
			slave.setHoldingRegisters(1, 0, 100, 200);
			assertTrue(web.setUpAndLogin().isScreen("top1000"));
			String[] device = modbusDevice(web, slave);

			// The data-process forward's add opens xcm2000; its save binds the Modbus data item
			// directly through deviceConfigUCd and deviceValueUCd.
			Page page = web.post("/app/forward/add/", form("commandAction", "next", "protocolCategory", "xcc", "protocolCd", "FRD_DATA_PROCESS"));
			assertTrue(page.isScreen("xcm2000"), page.toString());
			page = web.post("/app/forward/dataproc/config/", form("commandAction", "save", "returnKey", field(page, "returnKey"),
					"protocolCd", "FRD_DATA_PROCESS", "configName", "DP1", "deviceConfigUCd", device[0], "deviceValueUCd", device[1],
					"valueJson", "{\"testUrl\":\"local\",\"connectWaitTimeout\":\"3000\"}"));
			assertTrue(page.isScreen("frd3000") && page.body.contains("DP1"), page.toString());
			String configUCd = field(page, "configUCd");
			page = web.post("/app/forward/detail/", form("commandAction", "add", "configUCd", configUCd, "returnKey", field(page, "returnKey")));
			assertTrue(page.isScreen("xcm2010"), page.toString());
			// One mapping column r0 of type num, with r0 of the device's records as its source.
			String columns = "[{\"cn\":\"r0\",\"typ\":\"num\",\"src\":\"r0\",\"srcTyp\":\"0\",\"rv\":\"0\"}]";
			page = web.post("/app/forward/dataproc/data/", form("commandAction", "save", "configUCd", configUCd, "dataUCd", "",
					"returnKey", field(page, "returnKey"), "dataName", "D1", "comment", "", "cycleTime", "500",
					"dataJson", "{\"columnMappingJson\":" + quote(columns) + "}"));
			assertTrue(page.isScreen("frd3000") && page.body.contains("D1"), page.toString());
			String dataUCd = field(page, "dataUCd");

			// the inbox fills while the forward is stopped, and is emptied (all but the newest file) once it runs
			Path inbox = web.dataDir().resolve("data/trx/forward").resolve(configUCd).resolve(dataUCd);
			// The bound device keeps producing records every cycle, so at least three files gather
			// in the inbox while the forward is still stopped.
			waitUntil(() -> jsonFiles(inbox) >= 3, () -> jsonFiles(inbox));
			page = web.post("/app/forward/detail/", form("commandAction", "start", "configUCd", configUCd, "returnKey", field(page, "returnKey")));
			assertTrue(page.isScreen("frd3000"), page.toString());
			waitUntil(() -> jsonFiles(inbox) <= 1, () -> jsonFiles(inbox));
			web.post("/app/forward/list/", form("commandAction", "stop", "configUCd", configUCd));
			web.post("/app/device/detail/", form("commandAction", "stop", "configUCd", device[0]));
		}
	}

	/** a Modbus device at the stand-in with a started data item of two registers as columns r0, r1; returns its configUCd, valueUCd */
	private static String[] modbusDevice(WebappHarness web, ModbusTcpSlave slave) throws Exception {
		// Screens.modbusDevice creates the Modbus device at the slave and returns the detail page,
		// from which configUCd is read.
		Page page = Screens.modbusDevice(web, slave);
		String deviceUCd = field(page, "configUCd");
		// One record per read: r0 from the first register and r1 from the second, with r0 as
		// primary key; registers 100 and 200 give the record {r0: 100, r1: 200}.
		String convert = "{\"columns\":[{\"name\":\"r0\",\"type\":\"num\",\"priKey\":true},{\"name\":\"r1\",\"type\":\"num\"}],"
				+ "\"records\":[{\"r0\":{\"fn\":\"$[0]\"},\"r1\":{\"fn\":\"$[1]\"}}]}";
		page = Screens.modbusValue(web, page, deviceUCd, "registers", "500", "0", "1", convert);
		// The valueUCd is read from the page Screens.modbusValue returns.
		String valueUCd = field(page, "valueUCd");
		// The device is started without checking the response; callers wait on stored rows or
		// inbox files.
		web.post("/app/device/detail/", form("commandAction", "start", "configUCd", deviceUCd));
		return new String[] { deviceUCd, valueUCd };
	}

	/**
	 * User code user1 is fixed to match the server; company code and password vary, so one form
	 * builder serves both the failing and passing tests.
	 */
	private static Map<String, String> deviceForm(String action, String returnKey, String url, String companyCd, String password) {
		String valueJson = "{\"configName\":\"xc1\",\"serverUrl\":\"" + url + "\",\"companyCd\":\"" + companyCd
				+ "\",\"userCd\":\"user1\",\"password\":\"" + password + "\",\"connectRetryTm\":\"10000\"}";
		return form("commandAction", action, "returnKey", returnKey, "configUCd", "", "modelCd", "XCINO_DATA",
				"protocolCd", "XCINO_DATA", "configName", "xc1", "valueJson", valueJson);
	}

	/**
	 * The data item reads report R001 every 1000 ms; the same settings serve the column editor,
	 * test and save posts.
	 */
	private static Map<String, String> valueForm(String action, String configUCd, String returnKey) {
		String valueJson = "{\"valueName\":\"report1\",\"cycleTime\":\"1000\",\"reportCd\":\"R001\",\"requestBinaryData\":\"1\","
				+ "\"databaseType\":\"0\",\"databaseLogBufferNum\":\"1\",\"dataConvertJson\":\"\",\"databaseKeyColumn\":\"\"}";
		return form("commandAction", action, "configUCd", configUCd, "valueUCd", "", "returnKey", returnKey,
				"valueName", "report1", "comment", "", "cycleTime", "1000", "taskCycleRunType", "timer", "valueJson", valueJson);
	}

	/**
	 * The forward's credentials are fixed; only the company code varies between the failing and
	 * passing connection tests.
	 */
	private static Map<String, String> forwardForm(String action, String returnKey, String url, String companyCd) {
		String valueJson = "{\"serverUrl\":\"" + url + "\",\"companyCd\":\"" + companyCd
				+ "\",\"userCd\":\"user1\",\"password\":\"pass1\",\"connectWaitTimeout\":\"10000\"}";
		return form("commandAction", action, "returnKey", returnKey, "protocolCd", "FRD_XCINO_DATA", "configName", "XC1", "valueJson", valueJson);
	}

	/** a 2x2 PNG image */
	private static byte[] png() throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// A blank 2x2 RGB image encoded as PNG, served by the server as the entry's photo.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2, 2, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** a JSON string literal of s */
	private static String quote(String s) {
		// Backslashes are doubled before quotes are escaped; the other order would double the
		// backslashes added for quotes. Example: a"b\ becomes "a\"b\\".
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static long jsonFiles(Path dir) {
		// A folder that does not exist yet, or cannot be listed, counts as zero files, so
		// waitUntil keeps polling.
		if (!Files.isDirectory(dir)) return 0;
		try (Stream<Path> files = Files.list(dir)) {
			return files.filter(f -> f.toString().endsWith(".json")).count();
		} catch (java.io.IOException e) {
			return 0;
		}
	}

	/** the page's first form as a browser posts it (hidden inputs and text areas), with this command and changes */
	private static Map<String, String> formOf(Page page, String action, String... changes) {
		// Insertion order follows the page, so the form posts its fields in page order.
		Map<String, String> form = new java.util.LinkedHashMap<>();
		// Groups 1 and 2 match a hidden input written with type first and value right after name;
		// groups 3 and 4 match a textarea whose text has no "<".
		Matcher m = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\">|<textarea name=\"([^\"]+)\"[^>]*>([^<]*)</textarea>").matcher(page.body);
		while (m.find()) {
			String name = m.group(1) != null ? m.group(1) : m.group(3);
			String value = m.group(1) != null ? m.group(2) : m.group(4);
			// putIfAbsent keeps the first occurrence of a name, so the page's first form wins over
			// later ones. &amp; is undone last, so "&amp;quot;" becomes "&quot;" and not a quote.
			form.putIfAbsent(name, value.replace("&quot;", "\"").replace("&#039;", "'").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
		}
		// The command and the changes are set after parsing, so they override page values; changes
		// go in name, value pairs and an unpaired last name is ignored.
		form.put("commandAction", action);
		for (int i = 0; i + 1 < changes.length; i += 2) {
			form.put(changes[i], changes[i + 1]);
		}
		return form;
	}

	/** the settings a screen shows (its configJson, written as a script string literal) */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> configJson(Page page) throws Exception {
		// (.*) is greedy but cannot cross a line, so it captures up to the last "\"));" on the
		// line where JSON.parse(" first appears.
		Matcher m = Pattern.compile("JSON\\.parse\\(\"(.*)\"\\)\\);").matcher(page.body);
		assertTrue(m.find(), page.toString());
		String s = m.group(1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				switch (n) {
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'u': sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
				default: sb.append(n);
				}
			} else {
				sb.append(c);
			}
		}
		// Jackson reads the unescaped text into a Map of JSON values; the callers expect the
		// settings they read to be strings.
		return new com.fasterxml.jackson.databind.ObjectMapper().readValue(sb.toString(), Map.class);
	}

	static boolean matches(Page page, String regex) {
		// True when the pattern is found anywhere in the page body, not only when it matches all
		// of it.
		Matcher m = Pattern.compile(regex).matcher(page.body);
		return m.find();
	}
}
