/*
 * Drives the webapp through adding, testing, running and stopping a PATLITE WDR-L device against a
 * Modbus TCP slave that holds two units written by PatliteWdrlUnit. Each post returns a Page, and
 * the returnKey, configUCd and valueUCd read from one page by Screens.field feed the next post, so
 * the steps must run in this order. deviceForm and valueForm build the posted forms. waitFor polls
 * the data view until the running device has stored the expected records.
 */
package jp.co.sysarex.xcc.webapp;

import static jp.co.sysarex.xcc.webapp.Screens.field;
import static jp.co.sysarex.xcc.webapp.Screens.waitFor;
import static jp.co.sysarex.xcc.webapp.WebappHarness.form;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import jp.co.sysarex.stubs.modbus.ModbusTcpSlave;
import jp.co.sysarex.stubs.modbus.PatliteWdrlUnit;
import jp.co.sysarex.xcc.webapp.WebappHarness.Page;

/**
 * A PATLITE WDR-L receiver (plug-in 008) pointed at the Modbus stand-in with two units:
 * a missing host is refused, test read, start, each unit's decoded values in the data view, a
 * unit's change stored, stop.
 */
class PatliteIT {

	@Test
	void addTestStartStoreView() throws Exception {
		// Both the slave and the harness are closed when the try block ends, including when an
		// assertion fails.
		try (ModbusTcpSlave slave = new ModbusTcpSlave(0); WebappHarness web = new WebappHarness()) {
			PatliteWdrlUnit unit1 = new PatliteWdrlUnit();
			unit1.ieeeAddress = "0013A20041B2C3D4";
			unit1.red = 1;
			// 70000 is above 65535, the largest value one unsigned 16-bit register can hold.
			unit1.count = 70000;
			// The unit's fields go into the slave under unit number 1 before the device is added,
			// so the later test read already finds them.
			unit1.writeTo(slave, 1);
			PatliteWdrlUnit unit2 = new PatliteWdrlUnit();
			unit2.ieeeAddress = "0013A20041B2C3D5";
			unit2.green = 2;
			unit2.writeTo(slave, 2);
			// The slave is created with port 0 and its real port is read back here, so every form
			// posts the port the slave actually listens on.
			String port = String.valueOf(slave.getPort());
			assertTrue(web.setUpAndLogin().isScreen("top1000"));

			Page page = web.post("/app/device/add/", form("commandAction", "next",
					"makerName", "patlite", "modelCd", "PATLITE_WDR_L", "protocolCd", "PATLITE_WDRL_MODBUS"));
			assertTrue(page.isScreen("pat2000"), page.toString());
			// The returnKey of the config screen must come back with each post to that screen.
			String returnKey = field(page, "returnKey");
			// An empty host is refused: the response stays on pat2000 and shows the required-host
			// message.
			page = web.post("/app/device/patlite/config/", deviceForm("save", returnKey, "", port));
			assertTrue(page.isScreen("pat2000") && page.body.contains("ホスト名(IPアドレス)は必須入力です。"), page.toString());
			page = web.post("/app/device/patlite/config/", deviceForm("save", returnKey, "127.0.0.1", port));
			assertTrue(page.isScreen("dev3000") && page.body.contains("wdrl1"), page.toString());
			// configUCd identifies the saved device in every later post and in the data view URL.
			String configUCd = field(page, "configUCd");

			page = web.post("/app/device/detail/", form("commandAction", "add", "configUCd", configUCd, "returnKey", field(page, "returnKey")));
			assertTrue(page.isScreen("pat2010"), page.toString());
			// One returnKey serves both the test and the save of the data item.
			String valueReturnKey = field(page, "returnKey");
			page = web.post("/app/device/patlite/value/", valueForm("test", configUCd, valueReturnKey));
			// The page embeds the read JSON HTML-escaped, so quotes appear as &quot; and the
			// checks search for that escaped form.
			assertTrue(page.isScreen("pat2010") && page.body.contains("&quot;ieee_address&quot;:&quot;0013A20041B2C3D4&quot;,&quot;red_information&quot;:1")
					&& page.body.contains("&quot;ieee_address&quot;:&quot;0013A20041B2C3D5&quot;"), page.toString());
			page = web.post("/app/device/patlite/value/", valueForm("save", configUCd, valueReturnKey));
			assertTrue(page.isScreen("dev3000"), page.toString());
			String valueUCd = field(page, "valueUCd");

			page = web.post("/app/device/detail/", form("commandAction", "start", "configUCd", configUCd));
			assertTrue(page.body.contains("status-run"), page.toString());
			// pager.visibleCount=1000 lets one page of the data view hold up to 1000 records, so
			// records of both units show on the page that waitFor polls.
			String view = "/app/data/view/dat1000?configUCd=" + configUCd + "&valueUCd=" + valueUCd + "&pager.visibleCount=1000";
			page = waitFor(web, view, p -> p.body.contains("0013A20041B2C3D4") && p.body.contains("0013A20041B2C3D5"));

			// unit 1 turns amber on: the change is stored
			unit1.amber = 1;
			// Rewriting unit 1 with amber set changes what the running device reads on its next
			// cycle.
			unit1.writeTo(slave, 1);
			page = waitFor(web, view, p -> p.body.contains("&quot;amber_information&quot;:1"));

			page = web.post("/app/device/detail/", form("commandAction", "stop", "configUCd", configUCd));
			assertTrue(page.body.contains("status-stop"), page.toString());
		}
	}

	private static Map<String, String> deviceForm(String action, String returnKey, String host, String port) {
		// host and port are inserted into valueJson without escaping, so they must not contain a
		// quote; the name wdrl1 is what the detail screen is later checked for.
		String valueJson = "{\"configName\":\"wdrl1\",\"hostName\":\"" + host + "\",\"portNo\":\"" + port
				+ "\",\"connectTimeout\":\"1000\",\"connectRetryTm\":\"10000\",\"serviceStartType\":\"\"}";
		return form("commandAction", action, "returnKey", returnKey, "configUCd", "", "modelCd", "PATLITE_WDR_L",
				"protocolCd", "PATLITE_WDRL_MODBUS", "configName", "wdrl1", "valueJson", valueJson);
	}

	private static Map<String, String> valueForm(String action, String configUCd, String returnKey) {
		// The data item reads every 500 ms from unitNo 1 with length 2, which spans the two units
		// written to the slave; the test read checks that both IEEE addresses appear.
		String valueJson = "{\"valueName\":\"units\",\"cycleTime\":\"500\",\"deviceModelType\":\"WDR-L\",\"unitNo\":\"1\","
				+ "\"length\":\"2\",\"databaseType\":\"1\",\"databaseMaxRecord\":\"\",\"dataConvertJson\":\"\"}";
		return form("commandAction", action, "configUCd", configUCd, "valueUCd", "", "returnKey", returnKey,
				"valueName", "units", "comment", "", "cycleTime", "500", "taskCycleRunType", "timer", "valueJson", valueJson);
	}
}
