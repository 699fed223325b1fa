package jp.co.sysarex.xcc.webapp;

import static jp.co.sysarex.xcc.webapp.Screens.plcDevice;
import static jp.co.sysarex.xcc.webapp.Screens.plcStoredValues;
import static jp.co.sysarex.xcc.webapp.Screens.plcWords;
import static jp.co.sysarex.xcc.webapp.Screens.valueForm;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import jp.co.sysarex.stubs.melsec.MelsecStub;
import jp.co.sysarex.xcc.webapp.WebappHarness.Page;

/**
 * MELSEC devices (plug-in 006) against the stand-in PLC. For each of the three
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

			for (String[] p : PROTOCOLS) {
				String valuePath = "/app/device/melsec/" + p[2] + "_value/";
				String configUCd;
				try (Browser browser = new Browser(web)) {
					// add-device screen, the protocol's config screen: connection test, then save
					configUCd = plcDevice(browser, "mitsubishi", p, plc.getPort());
					// value screen: test-read D100 x 10 words, then save
					plcWords(browser, p[4], "D", "100", "10", WORDS);
				}

				// test-read M0 x 16 bits, then save
				String words = value("D", "dec", "100", "10");
				String bits = value("M", "dec", "0", "16");
				Page page = web.post(valuePath, valueForm("test", configUCd, "bits", bits));
				assertTrue(page.isScreen(p[4]) && page.body.contains(BITS), page.toString());
				web.post(valuePath, valueForm("save", configUCd, "bits", bits));

				// a device code the stand-in refuses: the end code's message
				page = web.post(valuePath, valueForm("test", configUCd, "refused", value("LCN", "dec", "0", "1")));
				assertTrue(page.body.contains("C05B") && page.body.contains("デバイス指定エラー"), page.toString());

				// start: the values are read on their cycle and stored (each value's records in its data view)
				Set<String> seen = plcStoredValues(web, valuePath, configUCd, valueForm("start", configUCd, "words", words), WORDS, BITS);
				assertEquals(new HashSet<String>(Arrays.asList(WORDS, BITS)), seen);

				page = web.post(valuePath, valueForm("stop", configUCd, "words", words));
				assertTrue(page.body.contains("停止中"), page.toString());
			}
		}
	}

	private static String value(String deviceType, String addrType, String startAddr, String length) {
		return "{\"deviceType\":\"" + deviceType + "\",\"startAddrValueType\":\"" + addrType + "\",\"startAddr\":\"" + startAddr
				+ "\",\"length\":\"" + length + "\",\"useByteOrderConfig\":\"0\",\"valueType\":\"ushort\",\"byteOrder\":\"l\",\"byteSwap\":\"0\""
				+ ",\"subCommand\":\"FFFF\",\"networkNo\":\"0\",\"pcNo\":\"FF\",\"ioNo\":\"03FF\",\"stationNo\":\"0\",\"timer\":\"0\""
				+ ",\"databaseType\":\"1\",\"databaseMaxRecord\":\"0\",\"dataConvertJson\":\"\"}";
	}
}
