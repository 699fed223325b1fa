/*
 * Builds ASCII read-request frames for a controller protocol and decodes the replies into string
 * values. The first constructor assembles a bit or word read request and appends a checksum and a
 * CR terminator. The second constructor builds a short follow-up request that asks for the next
 * reply packet. The readOnePacket methods read one CR-terminated frame over TCP or UDP and hand
 * it, with the request that caused it, to the parsing constructor. That constructor uses the
 * request's unit, device code and length to split the payload and sets hasNextPacket when the
 * caller should send a follow-up.
 */
package jp.co.sysarex.protocol.panasonic;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.TimeUnit;

import jp.co.sysarex.process.device.protocol.ProtocolFatalException;
import jp.co.sysarex.process.device.protocol.ProtocolWarnException;

public class Mewtocol7 {

	/**
	 * A 256-entry lookup table, indexed by one byte in calcCRC16Citt.
	 */
	private static final int[] CCITT_TABLE_R = {
		0x0000, 0x1189, 0x2312, 0x329b, 0x4624, 0x57ad, 0x6536, 0x74bf,
		0x8c48, 0x9dc1, 0xaf5a, 0xbed3, 0xca6c, 0xdbe5, 0xe97e, 0xf8f7,
		0x1081, 0x0108, 0x3393, 0x221a, 0x56a5, 0x472c, 0x75b7, 0x643e,
		0x9cc9, 0x8d40, 0xbfdb, 0xae52, 0xdaed, 0xcb64, 0xf9ff, 0xe876,
		0x2102, 0x308b, 0x0210, 0x1399, 0x6726, 0x76af, 0x4434, 0x55bd,
		0xad4a, 0xbcc3, 0x8e58, 0x9fd1, 0xeb6e, 0xfae7, 0xc87c, 0xd9f5,
		0x3183, 0x200a, 0x1291, 0x0318, 0x77a7, 0x662e, 0x54b5, 0x453c,
		0xbdcb, 0xac42, 0x9ed9, 0x8f50, 0xfbef, 0xea66, 0xd8fd, 0xc974,
		0x4204, 0x538d, 0x6116, 0x709f, 0x0420, 0x15a9, 0x2732, 0x36bb,
		0xce4c, 0xdfc5, 0xed5e, 0xfcd7, 0x8868, 0x99e1, 0xab7a, 0xbaf3,
		0x5285, 0x430c, 0x7197, 0x601e, 0x14a1, 0x0528, 0x37b3, 0x263a,
		0xdecd, 0xcf44, 0xfddf, 0xec56, 0x98e9, 0x8960, 0xbbfb, 0xaa72,
		0x6306, 0x728f, 0x4014, 0x519d, 0x2522, 0x34ab, 0x0630, 0x17b9,
		0xef4e, 0xfec7, 0xcc5c, 0xddd5, 0xa96a, 0xb8e3, 0x8a78, 0x9bf1,
		0x7387, 0x620e, 0x5095, 0x411c, 0x35a3, 0x242a, 0x16b1, 0x0738,
		0xffcf, 0xee46, 0xdcdd, 0xcd54, 0xb9eb, 0xa862, 0x9af9, 0x8b70,
		0x8408, 0x9581, 0xa71a, 0xb693, 0xc22c, 0xd3a5, 0xe13e, 0xf0b7,
		0x0840, 0x19c9, 0x2b52, 0x3adb, 0x4e64, 0x5fed, 0x6d76, 0x7cff,
		0x9489, 0x8500, 0xb79b, 0xa612, 0xd2ad, 0xc324, 0xf1bf, 0xe036,
		0x18c1, 0x0948, 0x3bd3, 0x2a5a, 0x5ee5, 0x4f6c, 0x7df7, 0x6c7e,
		0xa50a, 0xb483, 0x8618, 0x9791, 0xe32e, 0xf2a7, 0xc03c, 0xd1b5,
		0x2942, 0x38cb, 0x0a50, 0x1bd9, 0x6f66, 0x7eef, 0x4c74, 0x5dfd,
		0xb58b, 0xa402, 0x9699, 0x8710, 0xf3af, 0xe226, 0xd0bd, 0xc134,
		0x39c3, 0x284a, 0x1ad1, 0x0b58, 0x7fe7, 0x6e6e, 0x5cf5, 0x4d7c,
		0xc60c, 0xd785, 0xe51e, 0xf497, 0x8028, 0x91a1, 0xa33a, 0xb2b3,
		0x4a44, 0x5bcd, 0x6956, 0x78df, 0x0c60, 0x1de9, 0x2f72, 0x3efb,
		0xd68d, 0xc704, 0xf59f, 0xe416, 0x90a9, 0x8120, 0xb3bb, 0xa232,
		0x5ac5, 0x4b4c, 0x79d7, 0x685e, 0x1ce1, 0x0d68, 0x3ff3, 0x2e7a,
		0xe70e, 0xf687, 0xc41c, 0xd595, 0xa12a, 0xb0a3, 0x8238, 0x93b1,
		0x6b46, 0x7acf, 0x4854, 0x59dd, 0x2d62, 0x3ceb, 0x0e70, 0x1ff9,
		0xf78f, 0xe606, 0xd49d, 0xc514, 0xb1ab, 0xa022, 0x92b9, 0x8330,
		0x7bc7, 0x6a4e, 0x58d5, 0x495c, 0x3de3, 0x2c6a, 0x1ef1, 0x0f78
	};
	
	/**
	 * Device-type codes written into the request; valueOf2 scans all constants for a matching code
	 * and returns null when none matches.
	 */
	public static enum EnumMewtocol7DeviceType {
		DEV_GLOBAL("G"),
		DEV_UNIT("U"),
		DEV_LOCAL("L")
		;

		private String code = null;
		
		private EnumMewtocol7DeviceType(String code) {
			this.code = code;
		}
		
		public String getCode() {
			return code;
		}
		
		public static EnumMewtocol7DeviceType valueOf2(String code) {
			for (int i=0; i<values().length; i++) {
				EnumMewtocol7DeviceType type = values()[i];
				if (type.code.equals(code)) {
					return type;
				}
			}
			return null;
		}
	}
	
	/**
	 * Unit codes; apart from auto ("0"), each code is the value width in bytes, which the reply
	 * parser maps to a hex-character width.
	 */
	public static enum EnumMewtocol7DeviceUnit {
		//auto,byte,word,dword,ddwordの5種類の単位を指定することができる。
		DATA_AUTO("0"),
		DATA_BYTE("1"),
		DATA_WORD("2"),
		DATA_DWORD("4"),
		DATA_DDWORD("8")
		;

		private String code = null;
		
		private EnumMewtocol7DeviceUnit(String code) {
			this.code = code;
		}
		
		public String getCode() {
			return code;
		}
		
		public static EnumMewtocol7DeviceUnit valueOf2(String code) {
			for (int i=0; i<values().length; i++) {
				EnumMewtocol7DeviceUnit type = values()[i];
				if (type.code.equals(code)) {
					return type;
				}
			}
			return null;
		}
	}

	/**
	 * Table-driven checksum: it starts at 0xFFFF, and for each byte it shifts right by 8 and XORs
	 * with the table entry chosen by the low byte of (value XOR data byte). The mask 0xff keeps
	 * the index in 0..255 even though Java bytes are signed.
	 */
	private static int calcCRC16Citt(byte[] data)
	{
	    int value = 0xFFFF;
	 
	    for (int i = 0; i < data.length; i++) {
	        value = (value >>> 8) ^ (CCITT_TABLE_R[(value ^ data[i]) & 0xff]);
	    }
	    // Returns 0..65535; callers print it as a high byte then a low byte, two hex digits each,
	    // so 0x1A2B becomes "1A2B".
	    return ((short)value) & 0xFFFF;
	}
	
	/**
	 * One instance is either an outgoing request (first two constructors) or a parsed reply
	 * (byte-array constructor); a reply must be parsed against the request object that produced
	 * it.
	 */
	public static class Mewtocol7Command {
		protected String header = ">";
		protected String sendTarget = "@EEE";
		protected String frameNo = "00";//00-FF
		/**
		 * The unreduced frame counter, so a follow-up request can add 1 before it is reduced to
		 * two hex digits again.
		 */
		protected int nFrameNo = 0;
		protected String cmdType = "#";
		protected String cmdCode = "00";
		protected String cmd = "MMRD";
		protected String readType = "D";//Bit ReadはC、Word ReadはD
		protected String deviceType = "G";//Global GはG、Unit Relay UはU、Local LはL
		protected String dataUnit = "0";//auto,byte,word,dword,ddwordの5種類の単位を指定することができる。
		protected String dataCode = "DT";
		protected String slotNo = "00";
		protected String pbNo = "000";//Local Lを指定した場合に、ローカル変数のプログラムブロック番号を000-999の
									//範囲で指定する。
		protected String startNo = "000000";
		protected String dataNum = "0000000";
		/**
		 * Complete request text, including checksum and CR, returned by getBytes.
		 */
		protected String sendPacket = null;
		/**
		 * Marks a follow-up request; the parser then reads the payload from offset 7 instead of
		 * 14.
		 */
		protected boolean isNextPacket = false;
		protected boolean hasNextPacket = false;
		protected String[] values = null;
		/**
		 * Requested item count; the bit-reply parser uses it to trim the decoded bits.
		 */
		protected int dataLength = 0;
		
		/**
		 * Chooses a bit read ("C") or a word read ("D") from device.isDataDevice(); the two paths
		 * lay out the frame differently.
		 */
		public Mewtocol7Command(int frameNo, EnumMewtocol7DeviceType deviceType, EnumMewtocol7DeviceUnit dataUnit, EnumMewtocol7Device device, int slotNo, int pbNo, String startNo, int dataNum)
		   throws Exception {
			
			this.nFrameNo = frameNo;
			// Only the low 8 bits of the frame number are sent, e.g. 300 % 256 = 44 gives "2C".
			this.frameNo = String.format("%02X", frameNo % 256);
			this.deviceType = deviceType.getCode();
			this.dataUnit = dataUnit.getCode();
			this.dataCode = device.getCode();
			this.slotNo = String.format("%02d", slotNo);
			this.pbNo = String.format("%03d", pbNo);
			this.dataLength = dataNum;
			
			int i = 0;
			String text = "";
			// Bit read: the frame carries a three-digit count followed by one full address entry
			// per bit (type, slot or block, device code, address).
			if (!device.isDataDevice()) {
				//Bit Read
				if (dataNum < 0 || dataNum > 64) {
					throw new ProtocolWarnException("MEWT7-E0104", "指定のビットデバイス[" + device.getDeviceCd()  + "]の取得範囲は1-64です。");
				}
				this.readType = "C";
				this.dataNum = String.format("%03d", dataNum);
				
				text += header;
				text += sendTarget;
				text += this.frameNo;
				text += cmdType;
				text += cmdCode;
				text += cmd;
				text += readType;
				text += this.dataNum;
				for (i=0; i<dataNum; i++) {
					text += this.deviceType;
					// A slot number is added for slot devices; otherwise a block number is added
					// only for the local type, and nothing is added for other types.
					if (device.useSlot()) {
						text += this.slotNo;
					} else {
						if (deviceType == EnumMewtocol7DeviceType.DEV_LOCAL) {
							text += this.pbNo;
							if (!device.useLocal()) {
								throw new ProtocolWarnException("MEWT7-E0103", "指定のデバイス[" + device.getDeviceCd()  + "]ではローカル変数は利用できません。");
							}
						}
					}
					
					text += this.dataCode;

					// T, E and C addresses are decimal: the start plus i, padded to seven digits,
					// e.g. "15" with i=2 gives "0000017".
					if (device == EnumMewtocol7Device.DEV_T || device == EnumMewtocol7Device.DEV_E || device == EnumMewtocol7Device.DEV_C) {
						//10進数
						try {
							text += String.format("%07d", Integer.parseInt(startNo, 10) + i);
						} catch (Exception e) {
							throw new ProtocolWarnException("MEWT7-E0103", "指定の開始アドレス[" + startNo  + "]に無効な文字が入力されています。:" + e.getMessage());
						}
						if (i==0) {
							this.startNo = String.format("%07d", Integer.parseInt(startNo, 10));
						}
					} else {
						//16進数
						int baseNo = 0;
						int bitNo = 0;
						if (startNo.length() > 1) {
							String strBaseNo = startNo.substring(0, startNo.length() - 1);
							try {
								baseNo = Integer.parseInt(strBaseNo, 10);
							} catch (Exception e) {
								throw new ProtocolWarnException("MEWT7-E0103", "指定の開始アドレス[" + startNo  + "]に無効な文字が入力されています。:" + e.getMessage());
							}
						}
						String strBitNo = startNo.substring(startNo.length()-1, startNo.length());
						
						try {
							bitNo = Integer.parseInt(strBitNo, 16);
						} catch (Exception e) {
							throw new ProtocolWarnException("MEWT7-E0103", "指定の開始アドレス[" + startNo  + "]に無効な文字が入力されています。:" + e.getMessage());
						}
						
						// Carries bit overflow into the word number, e.g. "10E" with i=3: bitNo
						// 14+3=17, so word 10+1 gives "000011" and bit 17%16 gives "1".
						text += String.format("%06d", baseNo + (bitNo+i)/16);
						text += String.format("%01X", (bitNo+i) % 16);
						// The start field is recorded once, from the first entry, so a follow-up
						// request can copy it.
						if (i==0) {
							this.startNo = String.format("%06d", baseNo + (bitNo+i)/16);
							this.startNo += String.format("%01X", (bitNo+i) % 16);
						}
					}
				}
				
				// The checksum covers everything from the header up to the last address, encoded
				// with the platform default charset.
				byte[] bytes = text.getBytes();
				int ccitt = calcCRC16Citt(bytes);
				sendPacket = text;
				sendPacket += String.format("%02X", (ccitt & 0xff00) >> 8);
				sendPacket += String.format("%02X", ccitt & 0xff);
				sendPacket += "\r";
				
			} else {
				//Word Read
				
				if (dataNum < 0 || dataNum > 4000) {
					throw new ProtocolWarnException("MEWT7-E0105", "指定のデータデバイス[" + device.getDeviceCd()  + "]の取得範囲は1-1000です。");
				}
				this.readType = "D";
				this.dataNum = String.format("%07d", dataNum);

				try {
					// IDX and UM start addresses are parsed as hex, the others as decimal; both
					// are sent as six decimal digits, e.g. "1F" gives "000031" and "100" gives
					// "000100".
					if (device == EnumMewtocol7Device.DEV_IDX || device == EnumMewtocol7Device.DEV_UM) {
						this.startNo = String.format("%06d", Integer.parseInt(startNo, 16));
					} else {
						this.startNo = String.format("%06d", Integer.parseInt(startNo, 10));
					}
				} catch (Exception e) {
					throw new ProtocolWarnException("MEWT7-E0103", "指定の開始アドレス[" + startNo  + "]に無効な文字が入力されています。:" + e.getMessage());
				}

				text += header;
				text += sendTarget;
				text += this.frameNo;
				text += cmdType;
				text += cmdCode;
				text += cmd;
				text += readType;
				// Unlike the bit path, the word path sends a single address with the unit code,
				// followed by a seven-digit count.
				text += this.deviceType;
				text += this.dataUnit;
				if (device.useSlot()) {
					text += this.slotNo;
				} else {
					if (deviceType == EnumMewtocol7DeviceType.DEV_LOCAL) {
						text += this.pbNo;
						if (!device.useLocal()) {
							throw new ProtocolWarnException("MEWT7-E0103", "指定のデバイス[" + device.getDeviceCd()  + "]ではローカル変数は利用できません。");
						}
					}
				}
				
				text += this.dataCode;
				text += this.startNo;
				text += this.dataNum;
				
				byte[] bytes = text.getBytes();
				int ccitt = calcCRC16Citt(bytes);
				sendPacket = text;
				sendPacket += String.format("%02X", (ccitt & 0xff00) >> 8);
				sendPacket += String.format("%02X", ccitt & 0xff);
				sendPacket += "\r";
			}
		}
		
		/**
		 * Follow-up request: only the header, target and next frame number, then the checksum, '&'
		 * and CR. Frame 255 wraps to "00". The device fields are copied so that this object can
		 * serve as the request when parsing the next reply.
		 */
		public Mewtocol7Command(Mewtocol7Command requestCommand, boolean isNextPacket) {
			this.nFrameNo = requestCommand.nFrameNo + 1;
			this.frameNo = String.format("%02X", nFrameNo % 256);
			this.deviceType = requestCommand.deviceType;
			this.dataUnit = requestCommand.dataUnit;
			this.dataCode = requestCommand.dataCode;
			this.slotNo = requestCommand.slotNo;
			this.pbNo = requestCommand.pbNo;
			this.startNo = requestCommand.startNo;
			this.dataNum = requestCommand.dataNum;
			this.isNextPacket = isNextPacket;
			
			String text = "";
			text += header;
			text += sendTarget;
			text += frameNo;
			
			byte[] bytes = text.getBytes();
			int ccitt = calcCRC16Citt(bytes);
			sendPacket = text;
			sendPacket += String.format("%02X", (ccitt & 0xff00) >> 8);
			sendPacket += String.format("%02X", ccitt & 0xff);
			sendPacket += "&";
			sendPacket += "\r";
		}
		
		/**
		 * The bytes arrive without the CR, because the readers strip it. Character 7 is the reply
		 * type; '!' marks an error reply with a two-hex-digit code at 14-15 and a position field
		 * at 16-19.
		 */
		public Mewtocol7Command(byte[] bytes, Mewtocol7Command requestCommand) throws Exception {
			String sendPacket = new String(bytes);
			String dataLine = null;
			
			if (requestCommand.isNextPacket) {
				//次パケット受信処理
				String cmdType = sendPacket.substring(7, 8);
				if ("!".equals(cmdType)) {
					String errorCode = sendPacket.substring(14, 16);
					String posCode = sendPacket.substring(16, 20);
					// A known error code yields its messages; otherwise the raw code and position
					// are reported.
					MewtocolEnumErrorCode e = MewtocolEnumErrorCode.valueOf(Short.valueOf(errorCode, 16).shortValue());
					
					if (e != null) {
						throw new ProtocolWarnException("MEWT7-E0107", "接続先がエラー[" + errorCode + "]を返しました。:" +  e.getErrorMsg1() + ":" + e.getErrorMsg2());
					} else {
						throw new ProtocolWarnException("MEWT7-E0106", "接続先がエラー[" + errorCode + "]を返しました。:POS(" + posCode + ")");
					}
				}

				// A trailing '&' means more packets follow. The payload ends before the last four
				// characters, and before the '&' as well when it is present.
				cmdType = sendPacket.substring(sendPacket.length()-1, sendPacket.length());
				if ("&".equals(cmdType)) {
					this.hasNextPacket = true;
				}
				int endPos = sendPacket.length() - 4;
				if (this.hasNextPacket) {
					endPos = endPos - 1;
				}
				dataLine = sendPacket.substring(7, endPos);
			} else {
				String cmdType = sendPacket.substring(7, 8);
				if ("!".equals(cmdType)) {
					String errorCode = sendPacket.substring(14, 16);
					String posCode = sendPacket.substring(16, 20);
					MewtocolEnumErrorCode e = MewtocolEnumErrorCode.valueOf(Short.valueOf(errorCode, 16).shortValue());
					
					if (e != null) {
						throw new ProtocolWarnException("MEWT7-E0107", "接続先がエラー[" + errorCode + "]を返しました。:" +  e.getErrorMsg1() + ":" + e.getErrorMsg2());
					} else {
						throw new ProtocolWarnException("MEWT7-E0106", "接続先がエラー[" + errorCode + "]を返しました。:POS(" + posCode + ")");
					}
				}
				String cmdType2 = sendPacket.substring(sendPacket.length()-1, sendPacket.length());
				if ("&".equals(cmdType2)) {
					this.hasNextPacket = true;
				}
				int endPos = sendPacket.length() - 4;
				if (this.hasNextPacket) {
					endPos = endPos - 1;
				}
				// The payload of a first reply starts at 14, e.g. a 30-character reply without '&'
				// yields characters 14 to 25.
				dataLine = sendPacket.substring(14, endPos);
			}

			// Decoding depends on the request's unit and device code, not on the reply.
			EnumMewtocol7DeviceUnit unit = EnumMewtocol7DeviceUnit.valueOf2(requestCommand.dataUnit);
			EnumMewtocol7Device dev = EnumMewtocol7Device.valueOf2(requestCommand.dataCode);
			
			int byteWidth = 1;
			// Word devices use the device bit length divided by 8 as the width, unless the unit
			// names an explicit width; auto keeps the device width.
			if (dev.isDataDevice()) {
				//workデバイス
				byteWidth = dev.getBitLength() / 8;
				if (unit == EnumMewtocol7DeviceUnit.DATA_BYTE) {
					byteWidth = 1;
				} else if (unit == EnumMewtocol7DeviceUnit.DATA_WORD) {
					byteWidth = 2;
				} else if (unit == EnumMewtocol7DeviceUnit.DATA_DWORD) {
					byteWidth = 4;
				} else if (unit == EnumMewtocol7DeviceUnit.DATA_DDWORD) {
					byteWidth = 8;
				}
				
				// Each value is byteWidth*2 hex characters and a trailing partial group is
				// dropped, e.g. width 2 and "00120034" give "0012" and "0034".
				int valueNum = dataLine.length() / (byteWidth * 2);
				
				this.values = new String[valueNum];
				
				for (int i=0; i<valueNum; i++) {
					this.values[i] = dataLine.substring(i*byteWidth*2, i*byteWidth*2 + byteWidth*2);
				}
			} else {
				//bitデバイス
				int valueNum = dataLine.length() / (byteWidth * 2);
				String[] byteValues = new String[valueNum * 8];
				for (int i=0; i<valueNum; i++) {
					String byteValue = dataLine.substring(i*byteWidth*2, i*byteWidth*2 + byteWidth*2);
					int values[] = new int[8];
					int byteValueInt = Integer.parseInt(byteValue, 16);
					for (int j=0; j<8; j++) {
						int andValue = byteValueInt & ((int)Math.pow(2, j));
						if (andValue != 0) {
							values[j] = 1;
						} else {
							values[j] = 0;
						}
						byteValues[i*8+j] = String.format("%01d", values[j]);
					}
				}
				// The result is trimmed to the requested count; if the reply holds fewer bits, the
				// remaining entries stay null.
				this.values = new String[requestCommand.dataLength];
				for (int i=0; i<requestCommand.dataLength && i<byteValues.length; i++) {
					this.values[i] = byteValues[i];
				}
			}
		}
		
		public byte[] getBytes() {
			return this.sendPacket.getBytes();
		}

		public String[] getValues() {
			return this.values;
		}
		
		public boolean hasNextPacket() {
			return this.hasNextPacket;
		}
		
		/**
		 * Reads one byte per call so that no byte after the CR is consumed from the stream. Each
		 * read waits up to timeOutMSec, and the loop also checks an overall deadline.
		 */
		public static byte[] readOnePacketBytes(AsynchronousSocketChannel socket, int timeOutMSec) throws Exception {
			byte[] b = null;
			ByteArrayOutputStream recvBuffer = new ByteArrayOutputStream(); 

			long overTime = System.currentTimeMillis() + timeOutMSec;

			while (true) {
				if (overTime < System.currentTimeMillis()) {
					throw new ProtocolFatalException("MEWT7-E0001", "通信中にタイムアウトが発生しました。");
				}
				
				ByteBuffer socketOneBuffer = ByteBuffer.allocateDirect(1);
				int recvLen = socket.read(socketOneBuffer).get(timeOutMSec, TimeUnit.MILLISECONDS);
				// A read result of -1 means the peer closed the stream.
				if (recvLen == -1) {
					throw new ProtocolFatalException("MEWT7-E0002", "通信中にソケットが閉じられました。");
				}
				byte value = socketOneBuffer.get(0);
				//0x0dを受信したら読み込み終了
				if (value == 0x0d) {
					//読み込み完了
					b = recvBuffer.toByteArray();
				} else {
					recvBuffer.write(value);
				}
				
				if (b != null) {
					break;
				}
			}
			
			return b;
		}

		/**
		 * Sets a receive timeout on the channel's socket, so receive throws once it expires. A
		 * frame may span several datagrams; bytes after the first CR in a datagram are discarded.
		 */
		public static byte[] readOnePacketBytes(DatagramChannel udpSocket, int timeOutMSec) throws Exception {
			byte[] b = null;
			
			DatagramSocket socket = udpSocket.socket();
			socket.setSoTimeout(timeOutMSec);
			
			ByteArrayOutputStream recvBuffer = new ByteArrayOutputStream(); 

			long overTime = System.currentTimeMillis() + timeOutMSec;

			while (true) {
				if (overTime < System.currentTimeMillis()) {
					throw new ProtocolFatalException("MEWT7-E0001", "通信中にタイムアウトが発生しました。");
				}
				
				byte[] recvBytes = new byte[8192];
				DatagramPacket packet = new DatagramPacket(recvBytes, recvBytes.length);
				socket.receive(packet);
				if (packet.getLength() == -1) {
					throw new ProtocolFatalException("MEWT7-E0002", "通信中にソケットが閉じられました。");
				}
				int length = packet.getLength();
				for (int i=0; i<length; i++) {
					byte value = recvBytes[i];
					//0x0dを受信したら読み込み終了
					if (value == 0x0d) {
						//読み込み完了
						b = recvBuffer.toByteArray();
						if (b != null) {
							break;
						}
					} else {
						recvBuffer.write(value);
					}
				}
				
				if (b != null) {
					break;
				}
			}
			
			return b;
		}
		
		/**
		 * Reads one frame and parses it against the given request; for a follow-up reply, pass the
		 * follow-up request so that the offset-7 layout is used.
		 */
		public static Mewtocol7Command readOnePacket(AsynchronousSocketChannel socket, Mewtocol7Command requestCommand, int timeOutMSec) throws Exception {
			byte[] packetBytes = readOnePacketBytes(socket, timeOutMSec);
			Mewtocol7Command recvCmd = new Mewtocol7Command(packetBytes, requestCommand);
			return recvCmd;
		}

		public static Mewtocol7Command readOnePacket(DatagramChannel socket, Mewtocol7Command requestCommand, int timeOutMSec) throws Exception {
			byte[] packetBytes = readOnePacketBytes(socket, timeOutMSec);
			Mewtocol7Command recvCmd = new Mewtocol7Command(packetBytes, requestCommand);
			return recvCmd;
		}
	}
}
