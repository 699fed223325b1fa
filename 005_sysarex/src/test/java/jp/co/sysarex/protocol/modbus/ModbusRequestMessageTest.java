/*
 * Checks ModbusRequestMessage in both directions with a default ModbusConfig. It builds request
 * bytes from a unit and a read function, and parses reply bytes back into a function whose result
 * bytes can be read. An error reply must raise an exception.
 */
package jp.co.sysarex.protocol.modbus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/**
 * Modbus TCP frames: a read request is encoded as MBAP header + PDU, a read reply is decoded into
 * its function and data bytes, an exception reply throws with its message.
 */
class ModbusRequestMessageTest {

	@Test
	void encodeRequestDecodeReply() throws Exception {
		ModbusConfig config = new ModbusConfig();

		// read holding registers 0x0010.. x3 of unit 1: tid 0x4567, pid 0, length 6, unit, fc, addr, qty
		byte[] request = new ModbusRequestMessage((byte) 1, new ModbusFunctionReadHoldingRegister((short) 0x10, (short) 3)).getBytes(config);
		// Length 6 = unit (1) + function (1) + address (2) + quantity (2).
		assertArrayEquals(bytes(0x45, 0x67, 0, 0, 0, 6, 1, 3, 0, 0x10, 0, 3), request);
		// 40000 = 0x9C40, sent big-endian as 9C 40. As a short it wraps to -25536, but its two
		// bytes are unchanged.
		byte[] coils = new ModbusRequestMessage((byte) 2, new ModbusFunctionReadCoil((short) 40000, (short) 8)).getBytes(config);
		assertArrayEquals(bytes(0x45, 0x67, 0, 0, 0, 6, 2, 1, 0x9C, 0x40, 0, 8), coils);

		// reply: tid, pid, length 9, unit 1, fc 3, byte count 6, data
		ModbusRequestMessage reply = new ModbusRequestMessage(ByteBuffer.wrap(bytes(0x45, 0x67, 0, 0, 0, 9, 1, 3, 6, 0, 100, 0, 200, 1, 0x2C)), config);
		assertTrue(reply.getFunction() instanceof ModbusFunctionReadHoldingRegister);
		assertArrayEquals(bytes(0, 100, 0, 200, 1, 0x2C), ((ModbusFunctionRead) reply.getFunction()).getResultByteList());

		// exception reply 0x83 / 02
		Exception ex = assertThrows(Exception.class,
				() -> new ModbusRequestMessage(ByteBuffer.wrap(bytes(0x45, 0x67, 0, 0, 0, 3, 1, 0x83, 2)), config));
		assertEquals("アドレス異常", ex.getMessage());
	}

	/**
	 * The ints let literals above 127 be written and then truncated to bytes.
	 */
	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
		return b;
	}
}
