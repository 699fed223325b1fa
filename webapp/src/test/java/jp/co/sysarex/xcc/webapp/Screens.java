/*
 * Helpers shared by the webapp tests: reading form fields and counters from a Page, polling with
 * time limits, building the posted forms, and adding PLC and Modbus devices and data items either
 * by direct posts or through a Browser. The device helpers return what the next step needs, a
 * configUCd or the detail Page, and take the returnKey of each page from the page before it. Each
 * helper posts in the order the screens expect, so a later step fails if an earlier one did not
 * land on the asserted screen.
 */
package jp.co.sysarex.xcc.webapp;

import static jp.co.sysarex.xcc.webapp.WebappHarness.form;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.sysarex.stubs.modbus.ModbusTcpSlave;
import jp.co.sysarex.xcc.webapp.WebappHarness.Page;

/**
 * What the job tests do on the screens alike: read an input's value from a page, poll a page or
 * the data view, list the config folders, and set up a Modbus device at the stand-in slave.
 */
final class Screens {

	/** the data convert of a Modbus data item: the first two registers as columns r0, r1 */
	static final String TWO_REGISTERS = "{\"columns\":[{\"name\":\"r0\",\"type\":\"num\"},{\"name\":\"r1\",\"type\":\"num\"}],"
			+ "\"records\":[{\"r0\":{\"fn\":\"$[0]\"},\"r1\":{\"fn\":\"$[1]\"}}]}";

	/**
	 * A static holder; it is never instantiated.
	 */
	private Screens() {
	}

	/** the value of the first input named name on the page, or a textarea's text (HTML entities undone) */
	static String field(Page page, String name) {
		// The name attribute must come before value inside the same tag, since [^>]*? cannot cross
		// the end of the tag; a tag that has value before name is not found.
		Matcher m = Pattern.compile("name=\"" + Pattern.quote(name) + "\"[^>]*?value=\"([^\"]*)\"").matcher(page.body);
		if (!m.find()) {
			// When no input matches, the text of a textarea with that name is used instead. If
			// neither is found, an AssertionError quotes the whole page.
			m = Pattern.compile("<textarea name=\"" + Pattern.quote(name) + "\"[^>]*>([^<]*)</textarea>").matcher(page.body);
			if (!m.find()) {
				throw new AssertionError("no field " + name + " on\n" + page);
			}
		}
		// &amp; is undone last, so "&amp;quot;" becomes the text "&quot;" and not a quote
		// character.
		return m.group(1).replace("&quot;", "\"").replace("&#039;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	/** record count shown by the data view */
	static int count(Page page) {
		Matcher m = Pattern.compile("<span id=\"recordCount\">(\\d+)</span>").matcher(page.body);
		// -1 means no counter is on the page, so a check such as count(p) >= 2 stays false until
		// the data view shows it.
		return m.find() ? Integer.parseInt(m.group(1)) : -1;
	}

	/** polls a page until it fulfils the condition (30 s) */
	static Page waitFor(WebappHarness web, String path, Predicate<Page> condition) throws Exception {
		Page page = null;
		// The page is fetched once per loop, every 500 ms, for up to 30 s. The last page fetched
		// is included in the failure message.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(500)) {
			page = web.get(path);
			if (condition.test(page)) return page;
		}
		// page is null only if the loop never ran, which fails here instead of printing null.
		assertNotNull(page);
		throw new AssertionError("timed out waiting on " + path + "\n" + page);
	}

	/** waits (60 s) until the condition holds; the failure shows what state says */
	static void waitUntil(BooleanSupplier condition, Supplier<Object> state) throws Exception {
		// Polls every 500 ms for up to 60 s. The state supplier runs only once the time is up, to
		// build the message.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(500)) {
			if (condition.getAsBoolean()) return;
		}
		throw new AssertionError("timed out: " + state.get());
	}

	/**
	 * polls the data view of one value (from its value screen) until it shows one of the values;
	 * returns that one
	 */
	static String storedValue(WebappHarness web, String valuePath, String configUCd, String valueUCd, String... values) throws Exception {
		Page page = null;
		// Up to 40 attempts, each one starting with a 1 s pause, so the first check already waits
		// a second for the first cycle to store a record.
		for (int i = 0; i < 40; i++) {
			Thread.sleep(1000);
			page = web.post(valuePath, form("commandAction", "dataView", "configUCd", configUCd, "valueUCd", valueUCd, "returnKey", ""));
			assertTrue(page.isScreen("dat1000"), page.toString());
			for (String v : values) {
				// The values are tried in the order given, so when the page contains several of
				// them, the earliest in the array is returned.
				if (page.body.contains(v)) return v;
			}
		}
		throw new AssertionError("no stored value in the data view: " + page);
	}

	/** a PLC data item's form as its value screen posts it (read on a timer of 1 s) */
	static Map<String, String> valueForm(String command, String configUCd, String valueName, String valueJson) {
		// cycleTime 1000 together with taskCycleRunType timer makes the item read once a second.
		return form("commandAction", command, "configUCd", configUCd, "valueUCd", "", "returnKey", "", "taskCycleRunType", "timer",
				"valueName", valueName, "comment", "", "cycleTime", "1000", "valueJson", valueJson);
	}

	/** a PLC device's form as its config screen posts it; protocol: model, protocol, path folder (named "PLC folder") */
	static Map<String, String> plcDeviceForm(String command, String[] protocol, String returnKey, String deviceJson) {
		// The array is indexed as model, protocol and folder, and the config name becomes "PLC "
		// plus the folder, for example "PLC q".
		return form("commandAction", command, "configUCd", "", "modelCd", protocol[0], "protocolCd", protocol[1],
				"returnKey", returnKey, "configName", "PLC " + protocol[2], "valueJson", deviceJson);
	}

	/**
	 * adds a PLC device in the browser as a user does (maker, model, protocol; its name typed), connection
	 * test, save; returns the saved device's configUCd, the browser on its detail screen.
	 * p: model, protocol, path folder (named "PLC folder"), config screen, value screen, transport
	 */
	static String plcDevice(Browser browser, String maker, String[] p, int port) throws Exception {
		// p[3] must be the config screen that the next button opens, and p[5] is chosen in the
		// protocol select.
		browser.open("/app/device/add/").select("#makerName", maker).select("#modelCd", p[0]).select("#protocolCd", p[1]).click("button[value=next]");
		assertEquals(p[3], browser.screen(), browser.text());
		String name = "PLC " + p[2];
		browser.fill("input[name=configName]", name).fill("input[name=hostName]", "127.0.0.1").fill("input[name=portNo]", String.valueOf(port))
				.select("select[name=protocol]", p[5]).click("button[value=test]");
		// The connection test must succeed and keep the typed name in the form, so the save below
		// posts it.
		assertTrue(browser.text().contains("接続テストに成功しました。") && name.equals(browser.value("input[name=configName]")), browser.text());
		browser.click("button[value=save]");
		assertTrue("dev3000".equals(browser.screen()) && browser.text().contains(name), browser.text());
		return browser.value("input[name=configUCd]");
	}

	/**
	 * adds the data item "words" from the device's detail screen in the browser: name and comment typed,
	 * read test (shows expected, the typed name and comment kept), save: the detail lists both
	 */
	static void plcWords(Browser browser, String screen, String deviceType, String startAddr, String length, String expected) throws Exception {
		browser.click("button[value=add]");
		assertEquals(screen, browser.screen(), browser.text());
		// The comment is the length followed by the Japanese for "words", for example "4ワード" for a
		// length of 4; the detail screen is then checked for that text.
		String comment = length + "ワード";
		browser.fill("input[name=valueName]", "words").fill("input[name=comment]", comment).select("select[name=deviceType]", deviceType)
				.fill("input[name=startAddr]", startAddr).fill("input[name=length]", length).click("button[value=test]");
		// expected must appear in the read test result. The name and comment must survive the test
		// post, or the save would store empty fields.
		assertTrue(browser.text().contains(expected) && "words".equals(browser.value("input[name=valueName]"))
				&& comment.equals(browser.value("input[name=comment]")), browser.text());
		browser.click("button[value=save]");
		assertTrue("dev3000".equals(browser.screen()) && browser.text().contains("words") && browser.text().contains(comment), browser.text());
	}

	/**
	 * starts a PLC device from its value screen: the values are read on their cycle and stored; returns
	 * what each value's data view shows of the values (trx folders are made per value at start)
	 */
	static Set<String> plcStoredValues(WebappHarness web, String valuePath, String configUCd, Map<String, String> startForm, String... values)
			throws Exception {
		// The start form must be posted to the value screen, which answers with the in-operation
		// label.
		Page page = web.post(valuePath, startForm);
		assertTrue(page.body.contains("稼働中"), page.toString());
		// Every started value has a folder under trx/configUCd named after its valueUCd. When that
		// folder is missing, list returns null, and the count is taken as 0 so the assertion below
		// fails first.
		String[] valueUCds = web.dataDir().resolve("data/database/trx/" + configUCd).toFile().list();
		assertEquals(values.length, valueUCds == null ? 0 : valueUCds.length, values.length + " values started");
		Set<String> seen = new HashSet<String>();
		for (String valueUCd : valueUCds) {
			// Values are collected into a set, so two items that show the same string count only
			// once.
			seen.add(storedValue(web, valuePath, configUCd, valueUCd, values));
		}
		return seen;
	}

	/** adds the Modbus TCP device "modbus1" at the stand-in slave from the device list; returns its detail screen (dev3000) */
	static Page modbusDevice(WebappHarness web, ModbusTcpSlave slave) throws Exception {
		// The device list's add command is posted first to obtain the returnKey that the add
		// screen needs.
		Page page = web.post("/app/device/list/", form("commandAction", "add"));
		page = web.post("/app/device/add/", form("commandAction", "next", "returnKey", field(page, "returnKey"),
				"makerName", "general", "modelCd", "GENERAL_MODBUS_TCP", "protocolCd", "MODBUS_TCP"));
		assertTrue(page.isScreen("mod1000"), page.toString());
		// The slave's actual port goes into the device JSON. The retry time of 10000 is passed
		// through unchanged.
		String deviceJson = "{\"configName\":\"modbus1\",\"hostName\":\"127.0.0.1\",\"portNo\":\"" + slave.getPort()
				+ "\",\"connectRetryTm\":\"10000\"}";
		page = web.post("/app/device/modbus/config/", form("commandAction", "save", "returnKey", field(page, "returnKey"),
				"configUCd", "", "modelCd", "GENERAL_MODBUS_TCP", "protocolCd", "MODBUS_TCP", "configName", "modbus1",
				"valueJson", deviceJson));
		assertTrue(page.isScreen("dev3000"), page.toString());
		return page;
	}

	/**
	 * adds a Modbus holding-register data item (two registers from addr, converted by convert) from
	 * the device's detail screen; returns the detail screen
	 */
	static Page modbusValue(WebappHarness web, Page page, String deviceUCd, String name, String cycle, String addr, String dbType,
			String convert) throws Exception {
		page = web.post("/app/device/detail/", form("commandAction", "add", "configUCd", deviceUCd, "returnKey", field(page, "returnKey")));
		assertTrue(page.isScreen("mod1010"), page.toString());
		// Function code 03 reads holding registers; two registers are read from the decimal
		// address addr.
		String valueJson = "{\"valueName\":\"" + name + "\",\"cycleTime\":\"" + cycle + "\",\"functionCode\":\"03\",\"unitNo\":\"1\","
				+ "\"readUnitNum\":\"1\",\"startAddrValueType\":\"dec\",\"startAddr\":\"" + addr + "\",\"length\":\"2\","
				+ "\"useByteOrderConfig\":\"0\",\"valueType\":\"ushort\",\"byteOrder\":\"b\",\"sendByteOrder\":\"b\","
				+ "\"databaseType\":\"" + dbType + "\",\"databaseMaxRecord\":\"\",\"dataConvertJson\":\""
				+ convert.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
		page = web.post("/app/device/modbus/value/", form("commandAction", "save", "configUCd", deviceUCd, "valueUCd", "",
				"returnKey", field(page, "returnKey"), "valueName", name, "comment", "", "cycleTime", cycle,
				"taskCycleRunType", "timer", "valueJson", valueJson));
		assertTrue(page.isScreen("dev3000"), page.toString());
		return page;
	}
}
