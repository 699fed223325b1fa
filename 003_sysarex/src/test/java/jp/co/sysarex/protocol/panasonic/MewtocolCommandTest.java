/*
 * Checks the bytes the MEWTOCOL-COM and MEWTOCOL7 command classes build, and how they parse reply
 * frames. The helpers build expected frames from ASCII text and work out the same check codes the
 * device uses: an XOR byte for COM and a CRC-16 for MEWTOCOL7. A reply is parsed against the
 * command it answers, and a following frame is parsed against the previous reply. Error replies
 * are expected to become warning or fatal exceptions.
 */
package jp.co.sysarex.protocol.panasonic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import jp.co.sysarex.process.device.protocol.ProtocolFatalException;
import jp.co.sysarex.process.device.protocol.ProtocolWarnException;
import jp.co.sysarex.protocol.panasonic.Mewtocol7.EnumMewtocol7DeviceType;
import jp.co.sysarex.protocol.panasonic.Mewtocol7.EnumMewtocol7DeviceUnit;
import jp.co.sysarex.protocol.panasonic.Mewtocol7.Mewtocol7Command;

/**
 * MEWTOCOL-COM and MEWTOCOL7 commands: request encoding, check codes, reply parsing (values,
 * error replies, multi-frame replies).
 */
class MewtocolCommandTest {

	private static String text(byte[] b) {
		return new String(b, StandardCharsets.US_ASCII);
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	/** block check code: XOR of all characters, 2 hex digits */
	private static String bcc(String s) {
		int x = 0;
		// Every character is XORed in turn, so for example a frame of just "<0" gives 0x3C ^ 0x30
		// = 0x0C, printed as "0C".
		for (byte b : bytes(s)) x ^= b;
		return String.format("%02X", x);
	}

	/** CRC-16 (polynomial 0x1021 reflected, start 0xFFFF, no final XOR), high byte first */
	private static String crc(String s) {
		int crc = 0xFFFF;
		for (byte b : bytes(s)) {
			crc ^= (b & 0xFF);
			// Each bit is shifted out from the low end, and 0x8408 is 0x1021 with its bits in
			// reverse order, which is what makes the CRC reflected.
			for (int k = 0; k < 8; k++) crc = ((crc & 1) != 0) ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
		}
		return String.format("%04X", crc);
	}

	@Test
	void comRequests() throws Exception {
		// RD takes start and end addresses of 5 digits each (00100 to 00109), RCC takes 4 digits
		// each (0012 to 0013), and the requests carry "**" where a check code would go.
		assertEquals("<01#RDD0010000109**\r", text(new MewtocolComRDCommand(1, MewtocolEnumFP0HDeviceType.DEV_DT, 100, 109).getBytes()));
		assertEquals("<01#RDL0000000003**\r", text(new MewtocolComRDCommand(1, MewtocolEnumFP0HDeviceType.DEV_LD, 0, 3).getBytes()));
		assertEquals("<01#RCCX00120013**\r", text(new MewtocolComRCCCommand(1, MewtocolEnumFP0HDeviceType.DEV_X, 12, 13).getBytes()));
		assertEquals("<01#RS00000003**\r", text(new MewtocolComRSCommand(1, 0, 3).getBytes()));
		assertEquals("<01#RK00100011**\r", text(new MewtocolComRKCommand(1, 10, 11).getBytes()));
		MewtocolComCommand rt = new MewtocolComRTCommand(1);
		assertEquals("<01#RT**\r", text(rt.getBytes()));
		// The next-frame request is built from the command it continues. An RD command for a
		// contact device such as X is refused in its constructor.
		assertEquals("<01**&\r", text(new MewtocolComNextDataCommand(rt).getBytes()));
		// a device of another command is refused
		assertThrows(MewtocolResultException.class, () -> new MewtocolComRDCommand(1, MewtocolEnumFP0HDeviceType.DEV_X, 0, 1));
	}

	@Test
	void comReplyValuesLowByteFirst() throws Exception {
		MewtocolComCommand req = new MewtocolComRDCommand(1, MewtocolEnumFP0HDeviceType.DEV_DT, 100, 101);
		// Words come low byte first, so "3412" gives 0x1234, and "FFFF" as a Short is -1.
		String reply = "<01$RD3412FFFF";
		MewtocolComCommand res = MewtocolComCommand.recvCommand(bytes(reply + bcc(reply)), req);
		assertFalse(res.hasNextPacket());
		assertArrayEquals(new Short[] { 0x1234, -1 }, res.getValues());
	}

	@Test
	void comErrorReply() throws Exception {
		MewtocolComCommand req = new MewtocolComRCCCommand(1, MewtocolEnumFP0HDeviceType.DEV_WR, 0, 1);
		ProtocolWarnException warn = assertThrows(ProtocolWarnException.class,
				() -> MewtocolComCommand.recvCommand(bytes("<01!61" + bcc("<01!61")), req));
		// Error 61 is only a warning with a data error message, while procedure error 43 below
		// throws a fatal exception.
		assertTrue(warn.getMessage().contains("データエラー"), warn.getMessage());
		// procedure error 43 is fatal
		assertThrows(ProtocolFatalException.class, () -> MewtocolComCommand.recvCommand(bytes("<01!43" + bcc("<01!43")), req));
	}

	@Test
	void comMultiFrameReply() throws Exception {
		MewtocolComCommand req = new MewtocolComRDCommand(1, MewtocolEnumFP0HDeviceType.DEV_DT, 0, 2);
		String first = "<01$RD34127856";
		// A "&" after the BCC marks that more frames follow, which is why hasNextPacket is true.
		MewtocolComCommand res1 = MewtocolComCommand.recvCommand(bytes(first + bcc(first) + "&"), req);
		assertTrue(res1.hasNextPacket());
		assertArrayEquals(new Short[] { 0x1234, 0x5678 }, res1.getValues());
		// a following frame is read against the previous reply: "<01" + data + BCC
		String second = "<01BC0A";
		// The second frame has only "<01", the data and the BCC, and "BC0A" gives 0x0ABC when read
		// low byte first.
		MewtocolComCommand res2 = MewtocolComCommand.recvCommand(bytes(second + bcc(second)), res1);
		assertFalse(res2.hasNextPacket());
		assertArrayEquals(new Short[] { 0x0ABC }, res2.getValues());
	}

	@Test
	void mewtocol7RequestsAndCrc() throws Exception {
		Mewtocol7Command words = new Mewtocol7Command(0, EnumMewtocol7DeviceType.DEV_GLOBAL, EnumMewtocol7DeviceUnit.DATA_AUTO,
				EnumMewtocol7Device.DEV_DT, 0, 1, "100", 10);
		String w = ">@EEE00#00MMRDDG0DT0001000000010";
		// The CRC covers everything before it and is followed by a carriage return.
		assertEquals(w + crc(w) + "\r", text(words.getBytes()));
		Mewtocol7Command bits = new Mewtocol7Command(0, EnumMewtocol7DeviceType.DEV_GLOBAL, EnumMewtocol7DeviceUnit.DATA_AUTO,
				EnumMewtocol7Device.DEV_R, 0, 1, "12F", 2);
		// Contact requests carry a start and an end address, and 12F plus 2 contacts ends at 12F +
		// 1 = 130 in hex.
		String b = ">@EEE00#00MMRDC002GR0000012FGR00000130";
		assertEquals(b + crc(b) + "\r", text(bits.getBytes()));
		Mewtocol7Command next = new Mewtocol7Command(words, true);
		// The next-frame request changes 00 to 01 and ends in "&" after its CRC. Asking for 65
		// contacts is refused, since one request allows 64.
		assertEquals(">@EEE01" + crc(">@EEE01") + "&\r", text(next.getBytes()));
		// contacts are limited to 64 a request
		assertThrows(ProtocolWarnException.class, () -> new Mewtocol7Command(0, EnumMewtocol7DeviceType.DEV_GLOBAL,
				EnumMewtocol7DeviceUnit.DATA_AUTO, EnumMewtocol7Device.DEV_R, 0, 1, "0", 65));
	}

	@Test
	void mewtocol7Replies() throws Exception {
		Mewtocol7Command words = new Mewtocol7Command(0, EnumMewtocol7DeviceType.DEV_GLOBAL, EnumMewtocol7DeviceUnit.DATA_AUTO,
				EnumMewtocol7Device.DEV_DT, 0, 1, "100", 3);
		String r1 = ">@EEE00$00MMRD34127856";
		Mewtocol7Command res1 = new Mewtocol7Command(bytes(r1 + crc(r1) + "&"), words);
		assertTrue(res1.hasNextPacket());
		// Unlike COM, MEWTOCOL7 values come back as the raw hex text of each word, without
		// swapping bytes.
		assertArrayEquals(new String[] { "3412", "7856" }, res1.getValues());
		Mewtocol7Command next = new Mewtocol7Command(words, true);
		String r2 = ">@EEE01BC0A";
		Mewtocol7Command res2 = new Mewtocol7Command(bytes(r2 + crc(r2)), next);
		assertFalse(res2.hasNextPacket());
		assertArrayEquals(new String[] { "BC0A" }, res2.getValues());

		// contacts: 8 a byte, least significant first
		Mewtocol7Command bits = new Mewtocol7Command(0, EnumMewtocol7DeviceType.DEV_GLOBAL, EnumMewtocol7DeviceUnit.DATA_AUTO,
				EnumMewtocol7Device.DEV_X, 0, 1, "0", 10);
		// "0D02" is 0x0D = 00001101 and 0x02 = 00000010. Reading least significant bit first gives
		// 1,0,1,1,0,0,0,0 and then 0,1 for the ten contacts.
		String rb = ">@EEE00$00MMRD0D02";
		assertArrayEquals(new String[] { "1", "0", "1", "1", "0", "0", "0", "0", "0", "1" },
				new Mewtocol7Command(bytes(rb + crc(rb)), bits).getValues());

		// error reply: code and position
		String re = ">@EEE00!00MMRD610000";
		// After "!" the reply carries the error code 61 and then the position 0000, and the
		// message shows the code in brackets.
		ProtocolWarnException warn = assertThrows(ProtocolWarnException.class, () -> new Mewtocol7Command(bytes(re + crc(re)), words));
		assertTrue(warn.getMessage().contains("[61]") && warn.getMessage().contains("データエラー"), warn.getMessage());
	}
}
