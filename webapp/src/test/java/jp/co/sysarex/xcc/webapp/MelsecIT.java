package jp.co.sysarex.xcc.webapp;

import static jp.co.sysarex.xcc.webapp.WebappHarness.form;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import jp.co.sysarex.stubs.melsec.MelsecStub;
import jp.co.sysarex.xcc.webapp.WebappHarness.Page;

/**
 * Issue 10: MELSEC devices (plug-in 006) against the stand-in PLC. For each of the three
 * protocols: add a device, connection test, test-read D100 x 10 words and M0 x 16 bits, save both
 * values, start, and see the values stored in the data view; one device over UDP; a device code
 * the stand-in refuses shows the end code's message.
 */
class MelsecIT {

	/** model, protocol, path folder, config screen, value screen, transport */
	private static final String[][] PROTOCOLS = {
			{ "MELSEC_FX5", "MELSEC_FX5_3E", "fx5", "mel1000", "mel1010", "tcp" },
			{ "MELSEC_MC", "MELSEC_MC_3E", "mc", "mel1100", "mel1110", "udp" },
			{ "MELSEC_Q", "MELSEC_QCPU_3E", "q", "mel1200", "mel1210", "tcp" },
	};

	private static final String WORDS = "[1000,1001,1002,1003,1004,1005,1006,1007,1008,1009]";
	private static final String BITS = "[1,0,1,1,0,0,0,1,0,0,0,0,0,0,0,1]";

	@Test
	void readStartStoreAndRefusedDevice() throws Exception {
		try (MelsecStub plc = new MelsecStub(0); WebappHarness web = new WebappHarness()) {
			plc.setWords("D", 100, 1000, 1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009);
			plc.setBits("M", 0, 1, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1);
			web.setUpAndLogin();
			File deviceDir = web.dataDir().resolve("data/device").toFile();

			for (String[] p : PROTOCOLS) {
				String configPath = "/app/device/melsec/" + p[2] + "_config/";
				String valuePath = "/app/device/melsec/" + p[2] + "_value/";
				String device = "{\"hostName\":\"127.0.0.1\",\"portNo\":\"" + plc.getPort() + "\",\"protocol\":\"" + p[5]
						+ "\",\"localPortNo\":\"0\",\"connectTimeout\":\"3000\",\"connectRetryTm\":\"10000\",\"serviceStartType\":\"\"}";

				// add-device screen leads to the protocol's config screen
				Page page = web.post("/app/device/add/", form("commandAction", "next", "makerName", "mitsubishi", "modelCd", p[0], "protocolCd", p[1]));
				assertTrue(page.isScreen(p[3]), page.toString());
				String returnKey = hidden(page, "returnKey");

				// connection test, then save
				page = web.post(configPath, form("commandAction", "test", "configUCd", "", "modelCd", p[0], "protocolCd", p[1],
						"returnKey", returnKey, "configName", "PLC " + p[2], "valueJson", device));
				assertTrue(page.isScreen(p[3]) && page.body.contains("接続テストに成功しました。"), page.toString());
				Set<String> before = configFiles(deviceDir);
				web.post(configPath, form("commandAction", "save", "configUCd", "", "modelCd", p[0], "protocolCd", p[1],
						"returnKey", returnKey, "configName", "PLC " + p[2], "valueJson", device));
				Set<String> after = configFiles(deviceDir);
				after.removeAll(before);
				assertEquals(1, after.size(), "one device config saved");
				String configUCd = after.iterator().next();

				// value screen: test-read D100 x 10 words and M0 x 16 bits, then save both
				page = web.get(valuePath + "?configUCd=" + configUCd);
				assertTrue(page.isScreen(p[4]), page.toString());
				String words = value("D", "dec", "100", "10");
				String bits = value("M", "dec", "0", "16");
				page = web.post(valuePath, valueForm("test", configUCd, "words", words));
				assertTrue(page.isScreen(p[4]) && page.body.contains(WORDS), page.toString());
				page = web.post(valuePath, valueForm("test", configUCd, "bits", bits));
				assertTrue(page.isScreen(p[4]) && page.body.contains(BITS), page.toString());
				web.post(valuePath, valueForm("save", configUCd, "words", words));
				web.post(valuePath, valueForm("save", configUCd, "bits", bits));

				// a device code the stand-in refuses: the end code's message
				page = web.post(valuePath, valueForm("test", configUCd, "refused", value("LCN", "dec", "0", "1")));
				assertTrue(page.body.contains("C05B") && page.body.contains("デバイス指定エラー"), page.toString());

				// start: the values are read on their cycle and stored
				page = web.post(valuePath, valueForm("start", configUCd, "words", words));
				assertTrue(page.body.contains("稼働中"), page.toString());
				// each value's stored records in the data view (trx folders are made per value at start)
				String[] valueUCds = web.dataDir().resolve("data/database/trx/" + configUCd).toFile().list();
				assertEquals(2, valueUCds == null ? 0 : valueUCds.length, "two values started");
				Set<String> seen = new HashSet<String>();
				for (String valueUCd : valueUCds) {
					seen.add(storedValue(web, valuePath, configUCd, valueUCd));
				}
				assertEquals(new HashSet<String>(Arrays.asList(WORDS, BITS)), seen);

				page = web.post(valuePath, valueForm("stop", configUCd, "words", words));
				assertTrue(page.body.contains("停止中"), page.toString());
			}
		}
	}

	/** polls the data view of one value until it shows one of the read results; returns it */
	private static String storedValue(WebappHarness web, String valuePath, String configUCd, String valueUCd) throws Exception {
		Page page = null;
		for (int i = 0; i < 40; i++) {
			Thread.sleep(1000);
			page = web.post(valuePath, form("commandAction", "dataView", "configUCd", configUCd, "valueUCd", valueUCd, "returnKey", ""));
			assertTrue(page.isScreen("dat1000"), page.toString());
			for (String v : new String[] { WORDS, BITS }) {
				if (page.body.contains(v)) return v;
			}
		}
		throw new AssertionError("no stored value in the data view: " + page);
	}

	private static Set<String> configFiles(File dir) {
		String[] names = dir.list((d, n) -> n.indexOf('.') < 0);
		return new HashSet<String>(Arrays.asList(names == null ? new String[0] : names));
	}

	private static String value(String deviceType, String addrType, String startAddr, String length) {
		return "{\"deviceType\":\"" + deviceType + "\",\"startAddrValueType\":\"" + addrType + "\",\"startAddr\":\"" + startAddr
				+ "\",\"length\":\"" + length + "\",\"useByteOrderConfig\":\"0\",\"valueType\":\"ushort\",\"byteOrder\":\"l\",\"byteSwap\":\"0\""
				+ ",\"subCommand\":\"FFFF\",\"networkNo\":\"0\",\"pcNo\":\"FF\",\"ioNo\":\"03FF\",\"stationNo\":\"0\",\"timer\":\"0\""
				+ ",\"databaseType\":\"1\",\"databaseMaxRecord\":\"0\",\"dataConvertJson\":\"\"}";
	}

	private static java.util.Map<String, String> valueForm(String command, String configUCd, String valueName, String valueJson) {
		return form("commandAction", command, "configUCd", configUCd, "valueUCd", "", "returnKey", "", "taskCycleRunType", "timer",
				"valueName", valueName, "comment", "", "cycleTime", "1000", "valueJson", valueJson);
	}

	private static String hidden(Page page, String name) {
		Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(page.body);
		return m.find() ? m.group(1) : "";
	}
}
