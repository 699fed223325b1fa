/*
 * Runs QnA3EBaseProtocol and its two subclasses against a MelsecStub, started fresh on a free port
 * for each test with D words, M bits and two X bits preloaded. device() reloads and connects a
 * protocol over tcp or udp, value() builds a data item from key/value pairs, and read() prints the
 * returned array. Each test closes its protocol in finally, and the stub is closed after every
 * test.
 */
package jp.co.sysarex.apl.xciot.dev.melsec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.process.device.protocol.ProtocolException;
import jp.co.sysarex.stubs.melsec.MelsecStub;

/**
 * QnA3EBaseProtocol against the stand-in PLC: start addresses oct / dec / hex, byte order and
 * swap, bit unpacking, UDP, and a refused device code.
 */
class QnA3EBaseProtocolTest {

	private MelsecStub plc;

	@BeforeEach
	void start() throws Exception {
		plc = new MelsecStub(0);
		// D100..D102 hold 0x1234 = 4660, 0x5678 = 22136 and 0xFFFF.
		plc.setWords("D", 100, 0x1234, 0x5678, 0xFFFF);
		// This sets 17 points, M0..M16. M16 lies just past the 16-point read below.
		plc.setBits("M", 0, 1, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1);
		// X 0x1F and 0x20 are set, and 0x21 stays 0.
		plc.setBits("X", 0x1F, 1, 1);
	}

	@AfterEach
	void stop() throws Exception {
		plc.close();
	}

	private DeviceConfig device(QnA3EBaseProtocol p, String protocol) throws Exception {
		DeviceConfig cfg = new DeviceConfig();
		cfg.setConfig("hostName", "127.0.0.1");
		cfg.setConfig("portNo", String.valueOf(plc.getPort()));
		cfg.setConfig("protocol", protocol);
		p.reload(cfg);
		p.connect();
		return cfg;
	}

	private static DeviceValueConfig value(String... kv) {
		DeviceValueConfig v = new DeviceValueConfig();
		v.setValueName("v");
		// Keys and values are taken two at a time, so a trailing key without a value is ignored.
		for (int i = 0; i + 1 < kv.length; i += 2) v.setConfig(kv[i], kv[i + 1]);
		return v;
	}

	private static String read(QnA3EBaseProtocol p, DeviceValueConfig v) throws Exception {
		// The cast requires an Object[], and Arrays.toString prints it as "[a, b]" with spaces.
		return Arrays.toString((Object[]) p.read(v, null));
	}

	@Test
	void startAddressOctDecHex() throws Exception {
		QnA3EBaseProtocol p = new QnA3EBaseProtocol();
		device(p, "tcp");
		try {
			String expected = "[4660, 22136]";
			// Decimal 100, octal 144 (64 + 32 + 4) and hex 64 all name D100.
			assertEquals(expected, read(p, value("deviceType", "D", "startAddrValueType", "dec", "startAddr", "100", "length", "2")));
			assertEquals(expected, read(p, value("deviceType", "D", "startAddrValueType", "oct", "startAddr", "144", "length", "2")));
			assertEquals(expected, read(p, value("deviceType", "D", "startAddrValueType", "hex", "startAddr", "64", "length", "2")));
			// Hex 1F and octal 37 both name point 31, so X31 and X32 read 1 and X33 reads 0.
			assertEquals("[1, 1, 0]", read(p, value("deviceType", "X", "startAddrValueType", "hex", "startAddr", "1F", "length", "3")));
			assertEquals("[1, 1, 0]", read(p, value("deviceType", "X", "startAddrValueType", "oct", "startAddr", "37", "length", "3")));
			// 19 is not an octal number because of the digit 9, so the read fails with
			// ProtocolException.
			assertThrows(ProtocolException.class, () -> p.read(value("deviceType", "D", "startAddrValueType", "oct", "startAddr", "19", "length", "1"), null));
		} finally {
			p.close();
		}
	}

	@Test
	void byteOrderAndSwap() throws Exception {
		QnA3EBaseProtocol p = new QnA3EBaseProtocol();
		device(p, "tcp");
		try {
			String[] base = { "deviceType", "D", "startAddrValueType", "dec", "startAddr", "100", "length", "2",
					"useByteOrderConfig", "1", "valueType", "uint" };
			// wire bytes 34 12 78 56
			assertEquals("[" + 0x56781234L + "]", read(p, value(concat(base, "byteOrder", "l", "byteSwap", "0"))));
			assertEquals("[" + 0x34127856L + "]", read(p, value(concat(base, "byteOrder", "b", "byteSwap", "0"))));
			assertEquals("[" + 0x78563412L + "]", read(p, value(concat(base, "byteOrder", "l", "byteSwap", "1"))));
			assertEquals("[" + 0x12345678L + "]", read(p, value(concat(base, "byteOrder", "b", "byteSwap", "1"))));
			// signed and unsigned words
			assertEquals("[-1]", read(p, value("deviceType", "D", "startAddrValueType", "dec", "startAddr", "102", "length", "1",
					"useByteOrderConfig", "1", "valueType", "short", "byteOrder", "l")));
			assertEquals("[65535]", read(p, value("deviceType", "D", "startAddrValueType", "dec", "startAddr", "102", "length", "1")));
		} finally {
			p.close();
		}
	}

	@Test
	void bitsOverUdpAndRefusedDevice() throws Exception {
		// The base class and both subclasses must give the same bits and the same device error
		// over UDP. Each one gets its own connect and close.
		for (QnA3EBaseProtocol p : new QnA3EBaseProtocol[] { new QnA3EBaseProtocol(), new QCpuQnA3EProtocol(), new Fx5QnA3EProtocol() }) {
			device(p, "udp");
			try {
				assertTrue(p.isConnect());
				// Each M point comes back as one value in address order, and a 3-point read stops
				// at M2.
				assertEquals("[1, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1]",
						read(p, value("deviceType", "M", "startAddrValueType", "dec", "startAddr", "0", "length", "16")));
				assertEquals("[1, 0, 1]", read(p, value("deviceType", "M", "startAddrValueType", "dec", "startAddr", "0", "length", "3")));
				// The stub refuses device type LCN with end code C05B. The protocol's exception
				// message carries both the code and its text.
				ProtocolException ex = assertThrows(ProtocolException.class,
						() -> p.read(value("deviceType", "LCN", "startAddrValueType", "dec", "startAddr", "0", "length", "1"), null));
				assertTrue(ex.getMessage().contains("C05B") && ex.getMessage().contains("デバイス指定エラー"), ex.getMessage());
			} finally {
				p.close();
			}
		}
	}

	/**
	 * Appends b to a copy of a, so base stays unchanged across the four reads.
	 */
	private static String[] concat(String[] a, String... b) {
		String[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
