/*
 * Drives the webapp end to end through HTTP form posts in a single test, against a Modbus TCP
 * slave stub and a message-service stub that it starts itself. System properties are set before
 * the harness opens so the webapp reads them at startup, and they are cleared in the finally block
 * so they don't reach other tests. Generated identifiers are pulled out of each returned page (by
 * field, by regex and by valueUCd) and fed into later posts, so the steps must run in the order
 * written. The stubs record what the webapp sends and answers, and the assertions read it back.
 */
package jp.co.sysarex.xcc.webapp;

import static jp.co.sysarex.xcc.webapp.Screens.field;
import static jp.co.sysarex.xcc.webapp.Screens.waitUntil;
import static jp.co.sysarex.xcc.webapp.WebappHarness.form;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import jp.co.sysarex.stubs.modbus.ModbusTcpSlave;
import jp.co.sysarex.stubs.xcmqs.XcMqsStub;
import jp.co.sysarex.xcc.webapp.WebappHarness.Page;

/**
 * The message-service forward (xc_message_service) at the stand-in service. Set up on its
 * screens (the address offered from the setting xcmqs.url.default, the connection test, the data
 * item), started: it connects (token, websocket) and lists the device's data items; a device-read
 * request queued at the service is answered with the Modbus stand-in's current registers, an SQL
 * request over the stored records with its rows in pieces, a request for an unknown device with its
 * error; the queue screen lists and clears what waits; with the on-premises flag file the forward
 * refuses to start.
 */
class XcMqsIT {

	/**
	 * Every property the test sets must be listed here, or the finally block leaves it set for
	 * later tests in the same JVM.
	 */
	private static final String[] PROPS = { "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType",
			"xcmqs.url.default", "xcmqs.transmission.split.length" };

	@Test
	void messageServiceForward() throws Exception {
		// Created before the try-with-resources so the finally block can delete it even when a
		// stub fails to start.
		Path trust = Files.createTempFile("xcmqs-trust-", ".p12");
		try (ModbusTcpSlave slave = new ModbusTcpSlave(0); XcMqsStub mqs = new XcMqsStub(0, "company1")) {
			// the webapp trusts the stand-in's CA; the service address is the setting's; answers over 1000 characters are split
			mqs.writeTrustStore(trust);
			// These are set before the harness below is opened, so the webapp sees the stub's
			// trust store, address and split length.
			System.setProperty("javax.net.ssl.trustStore", trust.toString());
			System.setProperty("javax.net.ssl.trustStorePassword", XcMqsStub.PASSWORD);
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
			System.setProperty("xcmqs.url.default", mqs.getUrl());
			System.setProperty("xcmqs.transmission.split.length", "1000");
			// The values at 0 are what the SQL rows must later show as r0 and r1; the values at 10
			// are overwritten before the device read, so a matching answer shows a fresh read.
			slave.setHoldingRegisters(1, 0, 100, 200);
			slave.setHoldingRegisters(1, 10, 321, 654);
			try (WebappHarness web = new WebappHarness()) {
				assertTrue(web.setUpAndLogin().isScreen("top1000"));

				// a Modbus device: "registers" polled and stored, "ondemand" (cycle 0) read only when asked
				Page page = Screens.modbusDevice(web, slave);
				// Generated identifiers are read back from the screens because the test cannot
				// know them in advance.
				String deviceUCd = field(page, "configUCd");
				page = Screens.modbusValue(web, page, deviceUCd, "registers", "500", "0", "1", Screens.TWO_REGISTERS);
				page = Screens.modbusValue(web, page, deviceUCd, "ondemand", "0", "10", "2", Screens.TWO_REGISTERS);
				String registers = valueUCd(page, "registers");
				String onDemand = valueUCd(page, "ondemand");
				// Started so the polled item stores records that the SQL request can later select.
				web.post("/app/device/detail/", form("commandAction", "start", "configUCd", deviceUCd));

				// the forward: the address offered is the setting's; connection test; saved
				page = web.post("/app/forward/add/", form("commandAction", "next", "protocolCategory", "xcc", "protocolCd", "xc_message_service"));
				assertTrue(page.isScreen("xcm1000") && page.body.contains(mqs.getUrl()), page.toString());
				String forwardJson = new ObjectMapper().writeValueAsString(Map.of("xcmqsUrl", mqs.getUrl(), "xcmqsConnectTimeout", "10000",
						"xcmqsReconnectWaitTimeout", "3000", "encryptFileJson", mqs.getEncryptFileJson()));
				// The test posts the JSON built above. The save then posts the valueJson the
				// screen echoes back, so it covers what the screen round-trips.
				page = web.post("/app/forward/xc_mqs/config/", form("commandAction", "test", "returnKey", field(page, "returnKey"),
						"protocolCd", "xc_message_service", "configName", "MQS1", "valueJson", forwardJson));
				assertTrue(page.isScreen("xcm1000") && page.body.contains("接続テストに成功しました。") && page.body.contains("CN=company1"), page.toString());
				page = web.post("/app/forward/xc_mqs/config/", form("commandAction", "save", "returnKey", field(page, "returnKey"),
						"protocolCd", "xc_message_service", "configName", "MQS1", "valueJson", field(page, "valueJson")));
				assertTrue(page.isScreen("frd3000") && page.body.contains("MQS1"), page.toString());
				String configUCd = field(page, "configUCd");
				// its data item: pulled every 30 s (and when the websocket tells of a request)
				Matcher m = Pattern.compile("data-ucd=\"([^\"]+)\"").matcher(page.body);
				assertTrue(m.find(), page.toString());
				page = web.post("/app/forward/detail/", form("commandAction", "valueEdit", "configUCd", configUCd, "dataUCd", m.group(1),
						"returnKey", field(page, "returnKey")));
				assertTrue(page.isScreen("xcm1010"), page.toString());
				page = web.post("/app/forward/xc_mqs/data/", form("commandAction", "save", "configUCd", configUCd, "dataUCd", m.group(1),
						"returnKey", field(page, "returnKey"), "dataName", "D1", "comment", "", "cycleTime", "30000", "dataJson", "{}"));
				assertTrue(page.isScreen("frd3000") && page.body.contains("D1"), page.toString());

				// started: token, websocket, and the device's data items listed to the service
				page = web.post("/app/forward/detail/", form("commandAction", "start", "configUCd", configUCd, "returnKey", field(page, "returnKey")));
				assertTrue(page.isScreen("frd3000"), page.toString());
				// Polls until exactly one websocket session exists and the stub's last list names
				// the polled item; the second supplier gives the failure text.
				waitUntil(() -> mqs.getSessionCount() == 1 && mqs.getLastReqList().toString().contains(registers), () -> "websocket and reqList");

				// a device read: the stand-in's current registers
				slave.setHoldingRegisters(1, 10, 333, 444);
				// (pulled on the websocket's notice: the data item's own cycle is 30 s)
				String msgId = mqs.addRequest(deviceUCd, onDemand, "{\"params\":{}}");
				String answer = mqs.waitAnswer(msgId, 20000);
				assertNotNull(answer, "no answer to the device read within 20 s");
				assertTrue(answer.contains("\"sc\":true") && answer.contains("333") && answer.contains("444"), answer);

				// SQL over the stored records: its rows, in pieces
				Thread.sleep(8000);
				msgId = mqs.addRequest(deviceUCd, registers, "{\"params\":{\"sql\":\"select * from xcc('modbus1','registers')\"}}");
				answer = mqs.waitAnswer(msgId, 60000);
				assertNotNull(answer, "no answer to the SQL request");
				assertTrue(answer.contains("\"sc\":true") && answer.contains("\"r0\":100") && answer.contains("\"r1\":200"), answer);
				// With the split length set to 1000, the SQL answer must reach the stub in more
				// than one piece.
				assertTrue(mqs.getPieceCount(msgId) > 1, "pieces: " + mqs.getPieceCount(msgId));

				// an unknown device: its error
				msgId = mqs.addRequest("nosuch", "nosuch", "{\"params\":{}}");
				answer = mqs.waitAnswer(msgId, 60000);
				assertNotNull(answer, "no answer for the unknown device");
				assertTrue(answer.contains("\"er\":true") && answer.contains("\"sc\":false") && answer.contains("\"em\""), answer);

				// the queue screen (forward stopped): what waits, then cleared
				page = web.post("/app/forward/detail/", form("commandAction", "stop", "configUCd", configUCd, "returnKey", field(page, "returnKey")));
				mqs.addRequest(deviceUCd, onDemand, "{\"params\":{}}");
				page = web.post("/app/forward/detail/", form("commandAction", "xcmqsView", "configUCd", configUCd, "returnKey", field(page, "returnKey")));
				assertTrue(page.isScreen("xcm1020") && page.body.contains("<span id=\"companyCd\">company1</span>")
						&& page.body.contains("<span id=\"queueCount\">1</span>"), page.toString());
				// Sends back the cmdId the queue screen issued along with its returnKey.
				page = web.post("/app/forward/xc_mqs/queue_ctrl/", form("commandAction", "clear", "configUCd", configUCd,
						"returnKey", field(page, "returnKey"), "cmdId", field(page, "cmdId")));
				assertTrue(page.body.contains("キューの初期化を実行しました。") && page.body.contains("<span id=\"queueCount\">0</span>"), page.toString());
				// Clearing on the screen must empty the stub's own queue as well.
				assertEquals(0, mqs.getQueueSize());

				// on-premises: the forward is not started, with its message
				Files.createDirectories(web.dataDir().resolve("system"));
				Files.createFile(web.dataDir().resolve("system/onpremises.flg"));
				web.post("/app/system/", form("commandAction", "reboot"));
				web.post("/app/login/", form("commandAction", "login", "password", WebappHarness.PASSWORD));
				page = web.post("/app/forward/detail/", form("commandAction", "start", "configUCd", configUCd));
				assertTrue(page.isScreen("frd3000") && page.body.contains("この転送設定は現在起動できません。")
						&& !page.body.contains("<td id=\"status\">実行中"), page.toString());
			}
		} finally {
			// Runs whether or not the test failed, so no trust store or service address remains in
			// the JVM.
			for (String p : PROPS) {
				System.clearProperty(p);
			}
			Files.deleteIfExists(trust);
		}
	}

	/** the valueUCd of the data item named name on the device screen */
	private static String valueUCd(Page page, String name) {
		// Matches a row whose id is "val-" plus the identifier, followed by a first cell holding
		// exactly the name; Pattern.quote makes the name match literally. For example, <tr
		// id="val-abc"> followed by <td>registers</td> gives "abc" for "registers".
		Matcher m = Pattern.compile("<tr id=\"val-([^\"]+)\">\\s*<td>" + Pattern.quote(name) + "</td>").matcher(page.body);
		assertTrue(m.find(), page.toString());
		return m.group(1);
	}
}
