/*
 * Runs both PLC protocol classes against a stub PLC, over TCP and then over UDP. A fresh stub is
 * started before each test and filled with known words and bits, and the expected text for the
 * first 30 words is built from it. Each read goes through reload, connect and read, and the result
 * array is compared as Arrays.toString text. A read that runs past the top of the address range is
 * expected to fail with a data error.
 */
package jp.co.sysarex.apl.xciot.dev.panasonic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.process.device.protocol.AbstractProtocol;
import jp.co.sysarex.process.device.protocol.ProtocolException;
import jp.co.sysarex.stubs.panasonic.PanasonicStub;

/**
 * FP0HMewtocolProtocol and FP7Mewtocol7Protocol against the stand-in PLC: a block of data
 * registers (over several reply frames), contacts, UDP, and an address out of range.
 */
class PanasonicProtocolTest {

	private PanasonicStub plc;
	/**
	 * This is the Arrays.toString form of DT100 to DT129, that is "[1000, 1001, ..., 1029]".
	 */
	private String words30;

	@BeforeEach
	void start() throws Exception {
		// The stub is created with port 0, and connect reads the port it actually uses through
		// getPort.
		plc = new PanasonicStub(0);
		// DT100 to DT249 hold 1000 to 1149, so DT(100+i) holds 1000+i.
		int[] v = new int[150];
		for (int i = 0; i < v.length; i++) v[i] = 1000 + i;
		plc.setWords("DT", 100, v);
		// DT300 holds 0x1234 and DT301 holds 0xFFFF, which a short read gives back as 4660 and -1.
		plc.setWords("DT", 300, 0x1234, 0xFFFF);
		// Bit 12*16+10 = 202 is bit 10 (hex A) of word 12, so the read at X "12A" below returns
		// these ten bits in order.
		plc.setBits("WX", 12 * 16 + 10, 1, 0, 1, 1, 0, 0, 0, 1, 0, 1);
		plc.setBits("T", 35, 1, 1, 0, 1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 30; i++) sb.append(i == 0 ? "" : ", ").append(1000 + i);
		words30 = "[" + sb + "]";
	}

	@AfterEach
	void stop() throws Exception {
		plc.close();
	}

	private void connect(AbstractProtocol p, String protocol) throws Exception {
		DeviceConfig cfg = new DeviceConfig();
		cfg.setConfig("hostName", "127.0.0.1");
		cfg.setConfig("portNo", String.valueOf(plc.getPort()));
		cfg.setConfig("protocol", protocol);
		// The configuration must be loaded by reload before connect opens the link.
		p.reload(cfg);
		p.connect();
	}

	private static DeviceValueConfig value(String... kv) {
		DeviceValueConfig v = new DeviceValueConfig();
		v.setValueName("v");
		// Keys and values are taken in pairs, and a trailing key without a value is ignored
		// because of the i + 1 < length test.
		for (int i = 0; i + 1 < kv.length; i += 2) v.setConfig(kv[i], kv[i + 1]);
		return v;
	}

	private static String read(AbstractProtocol p, DeviceValueConfig v) throws Exception {
		return Arrays.toString((Object[]) p.read(v, null));
	}

	@Test
	void fp0hRegistersContactsAndOutOfRange() throws Exception {
		// A new protocol object is made for each transport and is always closed in finally, even
		// when an assertion fails.
		for (String transport : new String[] { "tcp", "udp" }) {
			FP0HMewtocolProtocol p = new FP0HMewtocolProtocol();
			connect(p, transport);
			try {
				assertTrue(p.isConnect());
				// 30 words come in two frames
				assertEquals(words30, read(p, value("deviceType", "DT", "startAddr", "100", "length", "30")));
				assertEquals("[4660, -1]", read(p, value("deviceType", "DT", "startAddr", "300", "length", "2",
						"useByteOrderConfig", "1", "valueType", "short", "byteOrder", "l")));
				assertEquals("[1, 0, 1, 1, 0, 0, 0, 1, 0, 1]", read(p, value("deviceType", "X", "startAddr", "12A", "length", "10")));
				assertEquals("[1, 1, 0, 1]", read(p, value("deviceType", "T", "startAddr", "35", "length", "4")));
				// Start 65530 with length 10 runs to 65539, past 65535, and the stub answers with
				// a data error.
				ProtocolException ex = assertThrows(ProtocolException.class,
						() -> p.read(value("deviceType", "DT", "startAddr", "65530", "length", "10"), null));
				assertTrue(ex.getMessage().contains("データエラー"), ex.getMessage());
			} finally {
				p.close();
			}
		}
	}

	@Test
	void fp7RegistersContactsAndOutOfRange() throws Exception {
		for (String transport : new String[] { "tcp", "udp" }) {
			FP7Mewtocol7Protocol p = new FP7Mewtocol7Protocol();
			connect(p, transport);
			try {
				assertTrue(p.isConnect());
				// 150 words come in two frames
				String all = read(p, value("targetDevice", "G", "deviceType", "DT", "startAddr", "100", "length", "150"));
				// Only the edges of the 150 words are checked: the first 30 are followed by 1030,
				// and the last word, DT249, holds 1149.
				assertTrue(all.startsWith(words30.substring(0, words30.length() - 1) + ", 1030,") && all.endsWith(", 1149]"), all);
				// The FP7 protocol names its devices "X0" and "T0" with targetDevice G, where FP0H
				// uses "X" and "T".
				assertEquals("[1, 0, 1, 1, 0, 0, 0, 1, 0, 1]", read(p, value("targetDevice", "G", "deviceType", "X0", "startAddr", "12A", "length", "10")));
				assertEquals("[1, 1, 0, 1]", read(p, value("targetDevice", "G", "deviceType", "T0", "startAddr", "35", "length", "4")));
				ProtocolException ex = assertThrows(ProtocolException.class,
						() -> p.read(value("targetDevice", "G", "deviceType", "DT", "startAddr", "65530", "length", "10"), null));
				assertTrue(ex.getMessage().contains("データエラー"), ex.getMessage());
			} finally {
				p.close();
			}
		}
	}
}
