/*
 * Checks the byte layouts of TR7nwCommandFrame and TR7nwCommand against arrays built by hand. It
 * covers the request frame for a current-value read, the 16-bit byte-sum checksum over a 300-byte
 * payload, the parsing of a reply into a TR7nwReadCurrentCommand, and the length getResponseLength
 * reports as a reply fills a buffer.
 */
package jp.co.sysarex.protocol.tandd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

/**
 * The TR-7nw current-value request frame (serial, length, command, checksum) and the parsing of
 * its reply.
 */
class TR7nwCommandFrameTest {

	private static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		// The (byte) cast keeps the low 8 bits, so values such as 0xB2 can be written as plain
		// ints in the tables.
		for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
		return b;
	}

	@Test
	void currentValueRequestFrame() throws Exception {
		TR7nwCommandFrame frame = new TR7nwCommandFrame(0x5F00A1B2L, new TR7nwReadCurrentCommand());
		// serial low byte first, command length 11, SOH 33 00, data length 4, 4 zero bytes, byte sum 0x38
		assertArrayEquals(bytes(0xB2, 0xA1, 0x00, 0x5F, 0x0B, 0x00, 0x01, 0x33, 0x00, 0x04, 0x00, 0, 0, 0, 0, 0x38, 0x00), frame.getBytes());
	}

	@Test
	void checksumIsByteSumLowFirst() throws Exception {
		// A 300-byte payload needs both bytes of the length field and makes the byte sum exceed 16
		// bits, so the test covers both of these cases.
		byte[] data = new byte[300];
		java.util.Arrays.fill(data, (byte) 0xFF);
		byte[] cmd = new TR7nwCommand((byte) 0x41, (byte) 0x02, data).getBytes();
		// 01 + 41 + 02 + 2C + 01 (length 300, low first) + 300 x FF = 0x12B45 -> low 16 bits 2B45, low first
		assertEquals(5 + 300 + 2, cmd.length);
		assertEquals(0x2C, cmd[3] & 0xFF);
		assertEquals(0x01, cmd[4] & 0xFF);
		assertEquals(0x45, cmd[cmd.length - 2] & 0xFF);
		assertEquals(0x2B, cmd[cmd.length - 1] & 0xFF);
	}

	@Test
	void currentValueReplyParsed() throws Exception {
		// 23.5 °C -> 1235 (04D3), -4.2 °C -> 958 (03BE)
		byte[] reply = bytes(0x01, 0x33, 0x06, 0x04, 0x00, 0xD3, 0x04, 0xBE, 0x03);
		// The bytes are given to the constructor with a null second argument and are parsed as a
		// reply; getCommand then returns the parsed command.
		TR7nwCommandFrame frame = new TR7nwCommandFrame(reply, null);
		TR7nwReadCurrentCommand cmd = (TR7nwReadCurrentCommand) frame.getCommand();
		assertEquals(1235, cmd.getValue1());
		assertEquals(958, cmd.getValue2());
		// a reply not starting with SOH is refused
		assertThrows(Exception.class, () -> new TR7nwCommandFrame(bytes(0x02, 0x33, 0x06, 0x00, 0x00), null));
	}

	@Test
	void replyLengthFromHeader() {
		// The buffer is little-endian like the frame fields and larger than any reply used here.
		ByteBuffer buf = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
		buf.put(bytes(0x01, 0x33));
		assertEquals(5, TR7nwCommandFrame.getResponseLength(buf));
		buf.put(bytes(0x06, 0x04, 0x00));
		// Once the two length bytes are in, the reported length grows to 5 + 4 = 9, the size of
		// the reply in currentValueReplyParsed.
		assertEquals(9, TR7nwCommandFrame.getResponseLength(buf));
		// Position 5 is below 9, which tells a reader that more bytes are still due.
		assertTrue(buf.position() < TR7nwCommandFrame.getResponseLength(buf));
	}
}
