/*
 * Starts a Modbus TCP slave stub, fills two units through PatliteWdrlUnit and reads them back
 * through PatliteWDRLModbusTcpProtocol, checking every decoded field. The values sit at the edges
 * of each register type: negative status words, one above 15 bits, a count beyond 16 bits and an
 * empty text.
 */
package jp.co.sysarex.apl.xciot.dev.patlite;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.stubs.modbus.ModbusTcpSlave;
import jp.co.sysarex.stubs.modbus.PatliteWdrlUnit;

/**
 * Register decoding of the WDR-L receiver: each unit's 45 holding registers become one record
 * (IEEE address in hex, signed 16-bit status words, 32-bit count, text without NULs).
 */
class PatliteWDRLModbusTcpProtocolTest {

	@Test
	@SuppressWarnings("unchecked")
	void readDecodesEachUnit() throws Exception {
		// try-with-resources closes the slave. Its port is read back with getPort and passed as
		// portNo rather than fixed in the test.
		try (ModbusTcpSlave slave = new ModbusTcpSlave(0)) {
			PatliteWdrlUnit unit = new PatliteWdrlUnit();
			unit.ieeeAddress = "0013A20041B2C3D4";
			unit.red = 1;
			unit.amber = 0;
			unit.green = 2;
			unit.blue = -1;
			unit.buzzer = 3;
			// 0x8001 is 32769 unsigned; read as a signed 16-bit word it is -32767, as asserted
			// below.
			unit.wdt = 0x8001;
			// 70000 exceeds 65535, so it only comes back intact if the count spans two registers.
			unit.count = 70000;
			unit.externalInput = 5;
			unit.serialNumber = 1234;
			unit.text = "HELLO";
			unit.writeTo(slave, 3);
			// The same unit object is reused for unit 4, so only the address and the text differ
			// from unit 3.
			unit.ieeeAddress = "00000000000000FF";
			unit.text = "";
			unit.writeTo(slave, 4);

			DeviceConfig config = new DeviceConfig();
			config.setConfig("hostName", "127.0.0.1");
			config.setConfig("portNo", String.valueOf(slave.getPort()));
			PatliteWDRLModbusTcpProtocol protocol = new PatliteWDRLModbusTcpProtocol();
			protocol.reload(config);
			protocol.connect();
			try {
				DeviceValueConfig vConfig = new DeviceValueConfig();
				vConfig.setConfig("unitNo", "3");
				// unitNo 3 with length 2 asks for units 3 and 4, which is why two records are
				// expected.
				vConfig.setConfig("length", "2");
				Map<String, Object> result = (Map<String, Object>) protocol.read(vConfig, null);
				List<Map<String, Object>> records = (List<Map<String, Object>>) result.get("records");
				assertEquals(2, records.size());
				Map<String, Object> r = records.get(0);
				assertEquals("0013A20041B2C3D4", r.get("ieee_address"));
				assertEquals(1, r.get("red_information"));
				assertEquals(0, r.get("amber_information"));
				assertEquals(2, r.get("green_information"));
				assertEquals(-1, r.get("blue_information"));
				// white was never set on the unit, so its default of 0 is expected.
				assertEquals(0, r.get("white_information"));
				assertEquals(3, r.get("buzzer_information"));
				assertEquals(-32767, r.get("wdt_monitoring_information"));
				assertEquals(70000, r.get("count_val"));
				assertEquals(5, r.get("external_input_information"));
				assertEquals((short) 1234, r.get("serial_number"));
				assertEquals("HELLO", r.get("rs_232c_data"));
				assertEquals("00000000000000FF", records.get(1).get("ieee_address"));
				assertEquals("", records.get(1).get("rs_232c_data"));
			} finally {
				protocol.close();
			}
		}
	}
}
