package jp.co.sysarex.xcc.webapp;

import static jp.co.sysarex.xcc.webapp.Screens.field;
import static jp.co.sysarex.xcc.webapp.Screens.plcDevice;
import static jp.co.sysarex.xcc.webapp.Screens.plcDeviceForm;
import static jp.co.sysarex.xcc.webapp.Screens.plcStoredValues;
import static jp.co.sysarex.xcc.webapp.Screens.plcWords;
import static jp.co.sysarex.xcc.webapp.Screens.valueForm;
import static jp.co.sysarex.xcc.webapp.WebappHarness.form;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import jp.co.sysarex.stubs.panasonic.PanasonicStub;
import jp.co.sysarex.xcc.webapp.WebappHarness.Page;

/**
 * Panasonic FP devices (plug-in 003) against the stand-in PLC. For FP0H (MEWTOCOL-COM,
 * TCP) and FP7 (MEWTOCOL7, UDP): add a device (host name required), connection test, test-read a
 * block of 30 data registers (a multi-frame reply) and 10 contacts, save both, start, and see the
 * values stored in the data view; an address out of range shows the PLC's error message.
 */
class PanasonicIT {

	/** model, protocol, path folder, config screen, value screen, transport, contact device */
	private static final String[][] PROTOCOLS = {
			{ "PANA_FP0H", "PANA_FP0H_MEWTOCOL", "fp0h", "pna1000", "pna1010", "tcp", "X" },
			{ "PANA_FP7", "PANA_FP7_MEWTOCOL7", "fp7", "pna2000", "pna2010", "udp", "X0" },
	};

	private static final String WORDS;
	static {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < 30; i++) sb.append(i == 0 ? "" : ",").append(1000 + i);
		WORDS = sb.append("]").toString();
	}
	/**
	 * The ten contact values, in the same order as those passed to setBits.
	 */
	private static final String BITS = "[1,0,1,1,0,0,0,1,0,1]";

	@Test
	void readStartStoreAndOutOfRange() throws Exception {
		try (PanasonicStub plc = new PanasonicStub(0); WebappHarness web = new WebappHarness()) {
			int[] registers = new int[30];
			for (int i = 0; i < registers.length; i++) registers[i] = 1000 + i;
			// DT100 to DT129 hold 1000 to 1029.
			plc.setWords("DT", 100, registers);
			// 12 * 16 + 10 = 202 is word 12, bit 10 (hex A), the start address 12A that the
			// contacts are later read from.
			plc.setBits("WX", 12 * 16 + 10, 1, 0, 1, 1, 0, 0, 0, 1, 0, 1);
			// replies of more than 24 (MEWTOCOL-COM) / 20 (MEWTOCOL7) words come in several frames
			plc.fp7WordsPerFrame = 20;
			web.setUpAndLogin();

			for (String[] p : PROTOCOLS) {
				String configPath = "/app/device/panasonic/" + p[2] + "_config/";
				String valuePath = "/app/device/panasonic/" + p[2] + "_value/";
				String device = "{\"hostName\":\"127.0.0.1\",\"portNo\":\"" + plc.getPort() + "\",\"protocol\":\"" + p[5]
						+ "\",\"localPortNo\":\"0\",\"connectTimeout\":\"5000\",\"connectRetryTm\":\"10000\",\"serviceStartType\":\"\"}";

				// add-device screen leads to the protocol's config screen
				Page page = web.post("/app/device/add/", form("commandAction", "next", "makerName", "panasonic", "modelCd", p[0], "protocolCd", p[1]));
				assertTrue(page.isScreen(p[3]), page.toString());
				String returnKey = field(page, "returnKey");

				// the host name is required
				page = web.post(configPath, plcDeviceForm("save", p, returnKey, device.replace("127.0.0.1", "")));
				assertTrue(page.isScreen(p[3]) && page.body.contains("ホスト名は必須入力です。"), page.toString());

				String configUCd;
				try (Browser browser = new Browser(web)) {
					// the config screen: connection test, then save
					configUCd = plcDevice(browser, "panasonic", p, plc.getPort());
					// value screen (its title names the model): test-read DT100 x 30 words, then save
					plcWords(browser, p[4], "DT", "100", "30", WORDS);
					browser.open(valuePath + "?configUCd=" + configUCd);
					// The value screen's heading must start with the maker and the model folder in
					// upper case.
					assertTrue(browser.find("h1").asNormalizedText().startsWith("Panasonic " + p[2].toUpperCase() + " "), browser.text());
				}

				// test-read 10 contacts from 12A, then save
				String words = value("DT", "100", "30");
				String bits = value(p[6], "12A", "10");
				page = web.post(valuePath, valueForm("test", configUCd, "bits", bits));
				assertTrue(page.isScreen(p[4]) && page.body.contains(BITS), page.toString());
				web.post(valuePath, valueForm("save", configUCd, "bits", bits));

				// an address out of range: the PLC's error message
				page = web.post(valuePath, valueForm("test", configUCd, "range", value("DT", "65530", "10")));
				assertTrue(page.body.contains("データエラー"), page.toString());

				// start: the values are read on their cycle and stored (each value's records in its data view)
				Set<String> seen = plcStoredValues(web, valuePath, configUCd, valueForm("start", configUCd, "words", words), WORDS, BITS);
				assertEquals(new HashSet<String>(Arrays.asList(WORDS, BITS)), seen);

				page = web.post(valuePath, valueForm("stop", configUCd, "words", words));
				assertTrue(page.body.contains("停止中"), page.toString());
			}
		}
	}

	/**
	 * ushort values in little-endian order with no swap; databaseMaxRecord 0 and an empty
	 * conversion.
	 */
	private static String value(String deviceType, String startAddr, String length) {
		return "{\"targetDevice\":\"G\",\"pbNo\":\"1\",\"deviceType\":\"" + deviceType + "\",\"startAddr\":\"" + startAddr
				+ "\",\"length\":\"" + length + "\",\"useByteOrderConfig\":\"0\",\"valueType\":\"ushort\",\"byteOrder\":\"l\",\"byteSwap\":\"0\""
				+ ",\"databaseType\":\"1\",\"databaseMaxRecord\":\"0\",\"dataConvertJson\":\"\"}";
	}
}
