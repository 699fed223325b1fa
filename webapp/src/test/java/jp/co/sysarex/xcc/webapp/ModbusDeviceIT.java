package jp.co.sysarex.xcc.webapp;

import static jp.co.sysarex.xcc.webapp.Screens.count;
import static jp.co.sysarex.xcc.webapp.Screens.field;
import static jp.co.sysarex.xcc.webapp.Screens.waitFor;
import static jp.co.sysarex.xcc.webapp.WebappHarness.form;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import jp.co.sysarex.stubs.modbus.ModbusTcpSlave;
import jp.co.sysarex.xcc.webapp.WebappHarness.Page;

/**
 * A Modbus TCP device pointed at the stand-in slave, through the screens: add (an empty host
 * or port is refused), connection test, data item test read of holding registers, save, start, the
 * values stored and paged in the data view, new register values arriving, stop; auto-start after a
 * context reload; copy and delete.
 */
class ModbusDeviceIT {

	@Test
	void addTestStartStoreViewStopCopyDelete() throws Exception {
		try (ModbusTcpSlave slave = new ModbusTcpSlave(0); WebappHarness web = new WebappHarness()) {
			slave.setHoldingRegisters(1, 0, 100, 200, 300);
			String port = String.valueOf(slave.getPort());
			assertTrue(web.setUpAndLogin().isScreen("top1000"));

			// device list -> add -> Modbus TCP config screen
			Page page = web.post("/app/device/list/", form("commandAction", "add"));
			assertTrue(page.isScreen("dev2000"), page.toString());
			page = web.post("/app/device/add/", form("commandAction", "next", "returnKey", field(page, "returnKey"),
					"makerName", "general", "modelCd", "GENERAL_MODBUS_TCP", "protocolCd", "MODBUS_TCP"));
			assertTrue(page.isScreen("mod1000"), page.toString());
			String returnKey = field(page, "returnKey");

			// an empty host and port are refused
			page = web.post("/app/device/modbus/config/", deviceForm("save", returnKey, "", ""));
			assertTrue(page.isScreen("mod1000") && page.body.contains("ホスト名は必須入力です。")
					&& page.body.contains("ポート番号は必須入力です。"), page.toString());
			// connection test, then save: on to the device detail
			page = web.post("/app/device/modbus/config/", deviceForm("test", returnKey, "127.0.0.1", port));
			assertTrue(page.body.contains("id=\"testSuccess\""), page.toString());
			page = web.post("/app/device/modbus/config/", deviceForm("save", returnKey, "127.0.0.1", port));
			assertTrue(page.isScreen("dev3000") && page.body.contains("modbus1"), page.toString());
			String configUCd = field(page, "configUCd");

			// data item: test read of three holding registers shows the slave's values, then save
			page = web.post("/app/device/detail/", form("commandAction", "add", "configUCd", configUCd, "returnKey", field(page, "returnKey")));
			assertTrue(page.isScreen("mod1010"), page.toString());
			String valueReturnKey = field(page, "returnKey");
			page = web.post("/app/device/modbus/value/", valueForm("test", configUCd, valueReturnKey));
			assertTrue(page.isScreen("mod1010") && page.body.contains("<pre id=\"testResult\">[100,200,300]</pre>"), page.toString());
			page = web.post("/app/device/modbus/value/", valueForm("save", configUCd, valueReturnKey));
			assertTrue(page.isScreen("dev3000") && page.body.contains("registers"), page.toString());
			String valueUCd = field(page, "valueUCd");
			// the value-map API (JSON) of the data item
			page = web.get("/app/device/value_map/?configUCd=" + configUCd + "&valueUCd=" + valueUCd);
			assertTrue(page.body.startsWith("{") && page.body.contains("\"success\":true"), page.toString());
			// a data item code the device does not have: the error alone
			page = web.get("/app/device/value_map/?configUCd=" + configUCd + "&valueUCd=none");
			assertTrue(page.body.contains("\"isError\":true") && !page.body.contains("success"), page.toString());

			// start: the values are stored and shown in the data view, two rows a page
			page = web.post("/app/device/detail/", form("commandAction", "start", "configUCd", configUCd));
			assertTrue(page.body.contains("status-run"), page.toString());
			String view = "/app/data/view/dat1000?configUCd=" + configUCd + "&valueUCd=" + valueUCd;
			page = waitFor(web, view + "&pager.visibleCount=2", p -> count(p) >= 3);
			assertTrue(page.body.contains("<td>[100,200,300]</td>"), page.toString());
			assertEquals(2, rows(page), page.toString());
			assertTrue(page.body.contains("pager.pageNo=1"), page.toString());

			// new register values arrive
			slave.setHoldingRegisters(1, 0, 111, 222, 333);
			page = waitFor(web, view + "&pager.visibleCount=1000", p -> p.body.contains("<td>[111,222,333]</td>"));

			// stop
			page = web.post("/app/device/detail/", form("commandAction", "stop", "configUCd", configUCd));
			assertTrue(page.body.contains("status-stop"), page.toString());

			// the data item screen leads to the column editor and back, and to the data view (dat1001)
			page = web.post("/app/device/detail/", form("commandAction", "valueEdit", "configUCd", configUCd, "valueUCd", valueUCd));
			assertTrue(page.isScreen("mod1010"), page.toString());
			java.util.Map<String, String> edit = valueForm("columnEdit2", configUCd, field(page, "returnKey"));
			edit.put("valueUCd", valueUCd);
			page = web.post("/app/device/modbus/value/", edit);
			assertTrue(page.isScreen("dev4000") && page.body.contains("[111,222,333]"), page.toString());
			page = web.post("/app/device/col_edit/", form("commandAction", "saveJson", "configUCd", configUCd, "valueUCd", valueUCd,
					"returnKey", field(page, "returnKey"), "valueJson", "{}", "dataConvertJson", ""));
			assertTrue(page.isScreen("mod1010") && page.body.contains("dataConvertJson"), page.toString());
			edit.put("commandAction", "dataView");
			page = web.post("/app/device/modbus/value/", edit);
			assertTrue(page.isScreen("dat1000") && page.body.contains("[111,222,333]"), page.toString());

			// saved with auto-start: running again after the webapp reloads (system screen "reboot")
			web.post("/app/system/", form("commandAction", "reboot"));
			web.post("/app/login/", form("commandAction", "login", "password", WebappHarness.PASSWORD));
			page = web.get("/app/device/list/");
			assertTrue(page.body.contains("<tr id=\"dev-" + configUCd + "\" class=\"status-run\">"), page.toString());
			page = web.post("/app/device/list/", form("commandAction", "stop", "configUCd", configUCd));
			assertTrue(page.body.contains("<tr id=\"dev-" + configUCd + "\" class=\"status-stop\">"), page.toString());

			// copy, then delete the copy and the original
			page = web.post("/app/device/list/", form("commandAction", "copy", "configUCd", configUCd, "newConfigName", "modbus2"));
			assertTrue(page.isScreen("dev1000") && page.body.contains("<td>modbus2</td>"), page.toString());
			Matcher m = Pattern.compile("<tr id=\"dev-([^\"]+)\"[^>]*>\\s*<td>modbus2</td>").matcher(page.body);
			assertTrue(m.find(), page.toString());
			page = web.post("/app/device/list/", form("commandAction", "delete", "configUCd", m.group(1)));
			assertFalse(page.body.contains("<td>modbus2</td>"), page.toString());
			page = web.post("/app/device/list/", form("commandAction", "delete", "configUCd", configUCd));
			assertTrue(page.isScreen("dev1000") && !page.body.contains("<td>modbus1</td>"), page.toString());
		}
	}

	private static java.util.Map<String, String> deviceForm(String action, String returnKey, String host, String port) {
		String valueJson = "{\"configName\":\"modbus1\",\"hostName\":\"" + host + "\",\"portNo\":\"" + port
				+ "\",\"connectRetryTm\":\"10000\",\"serviceStartType\":\"1\"}";
		return form("commandAction", action, "returnKey", returnKey, "configUCd", "", "modelCd", "GENERAL_MODBUS_TCP",
				"protocolCd", "MODBUS_TCP", "configName", "modbus1", "serviceStartType", "1", "valueJson", valueJson);
	}

	private static java.util.Map<String, String> valueForm(String action, String configUCd, String returnKey) {
		String valueJson = "{\"valueName\":\"registers\",\"cycleTime\":\"500\",\"functionCode\":\"03\",\"unitNo\":\"1\","
				+ "\"readUnitNum\":\"1\",\"startAddrValueType\":\"dec\",\"startAddr\":\"0\",\"length\":\"3\","
				+ "\"useByteOrderConfig\":\"0\",\"valueType\":\"ushort\",\"byteOrder\":\"b\",\"sendByteOrder\":\"b\","
				+ "\"databaseType\":\"1\",\"databaseMaxRecord\":\"\",\"dataConvertJson\":\"\"}";
		return form("commandAction", action, "configUCd", configUCd, "valueUCd", "", "returnKey", returnKey,
				"valueName", "registers", "comment", "", "cycleTime", "500", "taskCycleRunType", "timer", "valueJson", valueJson);
	}

	/** data rows shown by the data view */
	static int rows(Page page) {
		Matcher m = Pattern.compile("<tr><td>\\d+</td>").matcher(page.body);
		int n = 0;
		while (m.find()) n++;
		return n;
	}
}
