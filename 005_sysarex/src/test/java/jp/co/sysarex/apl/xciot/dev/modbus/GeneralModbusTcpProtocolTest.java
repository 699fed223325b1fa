/*
 * Starts a ModbusTcpSlave on a free port, fills its holding registers, input registers and coils,
 * then connects a GeneralModbusTcpProtocol to it and checks the JSON of each read. Every read
 * builds a fresh DeviceValueConfig, so only the function code, unit, range and byte-order settings
 * change between assertions. reload comes before connect, and close runs in finally before the
 * slave is closed.
 */
package jp.co.sysarex.apl.xciot.dev.modbus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.stubs.modbus.ModbusTcpSlave;

/**
 * Value conversion of the Modbus TCP device: registers read from the stand-in slave as the data
 * item's type, byte order and word swap say; coils as 0/1.
 */
class GeneralModbusTcpProtocolTest {

	@Test
	void readConvertsByTypeAndByteOrder() throws Exception {
		try (ModbusTcpSlave slave = new ModbusTcpSlave(0)) {
			// Unit 1 holding registers 0..4 hold 0x0102 = 258 and 0x0304 = 772, plus 0xFFFE, which
			// is 65534 unsigned or -2 signed. The last two, 0x4148 and 0x0000, form the big-endian
			// float 0x41480000 = 12.5.
			slave.setHoldingRegisters(1, 0, 0x0102, 0x0304, 0xFFFE, 0x4148, 0x0000);
			slave.setInputRegisters(2, 10, 300);
			slave.setCoils(1, 0, true, false, true);

			DeviceConfig config = new DeviceConfig();
			config.setConfig("hostName", "127.0.0.1");
			config.setConfig("portNo", String.valueOf(slave.getPort()));
			GeneralModbusTcpProtocol protocol = new GeneralModbusTcpProtocol();
			protocol.reload(config);
			protocol.connect();
			try {
				// default mode: registers as big-endian unsigned 16 bit, coils as bits
				assertEquals("[258,772,65534]", read(protocol, "03", 1, 0, 3, "0", null, null, null));
				assertEquals("[300]", read(protocol, "04", 2, 10, 1, "0", null, null, null));
				// Reading three coils returns eight flags, one per bit of the returned byte 0x05,
				// lowest bit first.
				assertEquals("[1,0,1,0,0,0,0,0]", read(protocol, "01", 1, 0, 3, "0", null, null, null));
				// type and byte order given
				assertEquals("[258,772,-2]", read(protocol, "03", 1, 0, 3, "1", "short", "b", null));
				// Little-endian swaps each register's two bytes, so 0x0102 reads as 0x0201 = 513
				// and 0x0304 as 0x0403 = 1027.
				assertEquals("[513,1027]", read(protocol, "03", 1, 0, 2, "1", "ushort", "l", null));
				// An int spans two registers: 01 02 03 04 read big-endian gives 0x01020304 =
				// 16909060.
				assertEquals("[16909060]", read(protocol, "03", 1, 0, 2, "1", "int", "b", null));
				// byteSwap "1" swaps the bytes inside each register first, giving 02 01 04 03 =
				// 0x02010403 = 33620995.
				assertEquals("[33620995]", read(protocol, "03", 1, 0, 2, "1", "int", "b", "1"));
				assertEquals("[12.5]", read(protocol, "03", 1, 3, 2, "1", "float", "b", null));
			} finally {
				protocol.close();
			}
		}
	}

	/**
	 * readUnitNum stays 1 and start addresses are decimal. JsonUtils turns the returned array into
	 * the text being compared.
	 */
	private static String read(GeneralModbusTcpProtocol protocol, String functionCode, int unitNo, int startAddr, int length,
			String useByteOrderConfig, String valueType, String byteOrder, String byteSwap) throws Exception {
		DeviceValueConfig vConfig = new DeviceValueConfig();
		vConfig.setConfig("functionCode", functionCode);
		vConfig.setConfig("unitNo", String.valueOf(unitNo));
		vConfig.setConfig("readUnitNum", "1");
		vConfig.setConfig("startAddrValueType", "dec");
		vConfig.setConfig("startAddr", String.valueOf(startAddr));
		vConfig.setConfig("length", String.valueOf(length));
		vConfig.setConfig("useByteOrderConfig", useByteOrderConfig);
		vConfig.setConfig("valueType", valueType);
		vConfig.setConfig("byteOrder", byteOrder);
		vConfig.setConfig("byteSwap", byteSwap);
		return JsonUtils.toJson(protocol.read(vConfig, null));
	}
}
