/*
 * Builds 3E binary frames straight from MCPQnA3EWordReadCommand and MCPQnA3EReplyCommand and
 * compares their bytes. It then parses little-endian reply buffers into a frame tied to the
 * request command and checks the data that command holds afterwards. Every reply is parsed against
 * a request, and for the same constructor a D request keeps raw bytes while an M request gets one
 * value per bit. Error end codes must raise ProtocolFatalException carrying the code in brackets
 * and its text.
 */
package jp.co.sysarex.protocol.melsec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

import jp.co.sysarex.process.device.protocol.ProtocolFatalException;

/**
 * 3E frame (binary): batch-read request bytes, reply parsing (words, bits), error end codes.
 */
class MCPQnA3EFrameTest {

	private static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
		return b;
	}

	/**
	 * Reply buffers are little-endian because every multi-byte field in these frames is low byte
	 * first, e.g. end code C05B arrives as 5B C0.
	 */
	private static ByteBuffer reply(int... v) {
		ByteBuffer buf = ByteBuffer.wrap(bytes(v));
		buf.order(ByteOrder.LITTLE_ENDIAN);
		return buf;
	}

	@Test
	void wordReadRequestD100x10() throws Exception {
		// Length 12 = timer 2 + command 2 + sub-command 2 + address 3 + device code 1 + points 2.
		// Address 100 = 0x64, written as 64 00 00.
		MCPQnA3EWordReadCommand cmd = new MCPQnA3EWordReadCommand(MCPEnumQnA3EDeviceType.DEV_D, 100, (short) 10);
		MCPQnA3EFrame frame = new MCPQnA3EFrame(true, false, cmd);
		// subheader, network 0, PC FF, I/O 03FF, station 0, length 12, timer 0010,
		// command 0401, sub-command 0000 (word), address 100, device code A8, 10 points
		assertArrayEquals(bytes(0x50, 0x00, 0x00, 0xFF, 0xFF, 0x03, 0x00, 0x0C, 0x00, 0x10, 0x00,
				0x01, 0x04, 0x00, 0x00, 0x64, 0x00, 0x00, 0xA8, 0x0A, 0x00), frame.getBytes());
	}

	@Test
	void bitDeviceReadsInBitUnitsAndAddressUsesThreeBytes() throws Exception {
		// 0x012345 goes out low byte first as 45 23 01. M uses device code 90 and sub-command
		// 0001, so 16 counts bit points (0x10).
		MCPQnA3EWordReadCommand cmd = new MCPQnA3EWordReadCommand(MCPEnumQnA3EDeviceType.DEV_M, 0x012345, (short) 16);
		MCPQnA3EFrame frame = new MCPQnA3EFrame(true, false, cmd);
		// Network 1 goes to byte 2 and station 2 to byte 6. Timer 4 replaces the default 0x0010 at
		// bytes 9–10.
		frame.setNetworkNo((byte) 1);
		frame.setStationNo((byte) 2);
		frame.setTimer((short) 4);
		assertArrayEquals(bytes(0x50, 0x00, 0x01, 0xFF, 0xFF, 0x03, 0x02, 0x0C, 0x00, 0x04, 0x00,
				0x01, 0x04, 0x01, 0x00, 0x45, 0x23, 0x01, 0x90, 0x10, 0x00), frame.getBytes());
	}

	@Test
	void wordReplyKeepsDataBytes() throws Exception {
		MCPQnA3EWordReadCommand req = new MCPQnA3EWordReadCommand(MCPEnumQnA3EDeviceType.DEV_D, 100, (short) 2);
		// This is response subheader D0 00 with length 6 = end code (2) + four data bytes. End
		// code 0000 is followed by the data, which stays as raw bytes.
		ByteBuffer buf = reply(0xD0, 0x00, 0x00, 0xFF, 0xFF, 0x03, 0x00, 0x06, 0x00, 0x00, 0x00, 0x34, 0x12, 0x78, 0x56);
		MCPQnA3EFrame resp = new MCPQnA3EFrame(true, false, req, buf);
		assertArrayEquals(bytes(0x34, 0x12, 0x78, 0x56), ((MCPQnA3EWordReadCommand) resp.getCommand()).getByteList());
	}

	@Test
	void bitReplyUnpacksTwoPointsPerByteUpperNibbleFirst() throws Exception {
		MCPQnA3EWordReadCommand req = new MCPQnA3EWordReadCommand(MCPEnumQnA3EDeviceType.DEV_M, 0, (short) 6);
		// Six bit points are packed two per byte, upper nibble first: 0x10 gives 1,0, then 0x01
		// gives 0,1, and 0x11 gives 1,1.
		ByteBuffer buf = reply(0xD0, 0x00, 0x00, 0xFF, 0xFF, 0x03, 0x00, 0x05, 0x00, 0x00, 0x00, 0x10, 0x01, 0x11);
		MCPQnA3EFrame resp = new MCPQnA3EFrame(true, false, req, buf);
		assertArrayEquals(bytes(1, 0, 0, 1, 1, 1), ((MCPQnA3EWordReadCommand) resp.getCommand()).getByteList());
	}

	@Test
	void errorEndCodeGivesItsMessage() {
		MCPQnA3EWordReadCommand req = new MCPQnA3EWordReadCommand(MCPEnumQnA3EDeviceType.DEV_D, 0, (short) 1);
		// Length 11 = end code 5B C0 plus nine bytes of error information. Those bytes give
		// network 0, PC FF, I/O 03FF, station 0, command 0401 and sub-command 0000.
		ProtocolFatalException ex = assertThrows(ProtocolFatalException.class, () -> new MCPQnA3EFrame(true, false, req,
				reply(0xD0, 0x00, 0x00, 0xFF, 0xFF, 0x03, 0x00, 0x0B, 0x00, 0x5B, 0xC0, 0x00, 0xFF, 0xFF, 0x03, 0x00, 0x01, 0x04, 0x00, 0x00)));
		assertTrue(ex.getMessage().contains("[C05B]") && ex.getMessage().contains("デバイス指定エラー"), ex.getMessage());
		// an end code not in the table
		ex = assertThrows(ProtocolFatalException.class, () -> new MCPQnA3EFrame(true, false, req,
				reply(0xD0, 0x00, 0x00, 0xFF, 0xFF, 0x03, 0x00, 0x02, 0x00, 0x34, 0x12)));
		assertTrue(ex.getMessage().contains("[1234]") && ex.getMessage().contains("不明なエラー"), ex.getMessage());
		// 0xC056 exceeds the short range, so the cast turns it negative. valueOf still maps it to
		// its constant.
		assertEquals(MCPEnumQnA3EErrorCode.ERR_C056, MCPEnumQnA3EErrorCode.valueOf((short) 0xC056));
	}

	@Test
	void loopbackRequestAndReply() throws Exception {
		// Loopback command 0619 with sub-command 0000, then count 3 and the data ABC. Length 0x0B
		// = timer 2 + command 2 + sub-command 2 + count 2 + 3 data bytes.
		MCPQnA3EFrame frame = new MCPQnA3EFrame(true, false, new MCPQnA3EReplyCommand(new byte[] { 'A', 'B', 'C' }));
		assertArrayEquals(bytes(0x50, 0x00, 0x00, 0xFF, 0xFF, 0x03, 0x00, 0x0B, 0x00, 0x10, 0x00,
				0x19, 0x06, 0x00, 0x00, 0x03, 0x00, 'A', 'B', 'C'), frame.getBytes());
		// The reply echoes the count and data. Parsed against the loopback request, it keeps its
		// command as an MCPQnA3EReplyCommand.
		MCPQnA3EFrame resp = new MCPQnA3EFrame(true, false, frame.getCommand(),
				reply(0xD0, 0x00, 0x00, 0xFF, 0xFF, 0x03, 0x00, 0x07, 0x00, 0x00, 0x00, 0x03, 0x00, 'A', 'B', 'C'));
		assertTrue(resp.getCommand() instanceof MCPQnA3EReplyCommand);
	}
}
