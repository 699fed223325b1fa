/*
 * Wraps a command's bytes in a 3E frame header, sends it over TCP or UDP, and parses the reply
 * into a new frame. A frame can be built as binary, with little-endian fields, or as ASCII hex
 * text. The send methods call getBytes, which asks the command for its body and writes the header
 * in front of it. They then read into one buffer until getResponseLength reports that the reply is
 * complete. The response constructor checks the end code and the length. It then builds a response
 * command, passing the sending frame's command as the request. Header fields set through the
 * setters are read only by getBytes.
 */
package jp.co.sysarex.protocol.melsec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.TimeUnit;

import jp.co.sysarex.process.device.protocol.ProtocolFatalException;

/**
 * QnA3Eフレーム
 */
public class MCPQnA3EFrame {
	/**
	 * Upper bound in bytes for an encoded request; both send methods check the getBytes() output
	 * against it and throw before writing anything larger.
	 */
	public static final int SEND_MAX_PACKET_SIZE = 1920;
	/** サブヘッダ */
	private byte[] controlCode = { 0x50, 0x00 };
	/** ネットワーク番号 */
	private byte networkNo = 0x00;
	/** PC番号 */
	private byte pcNo = (byte) 0xFF;
	/** 自局I/O番号 */
	private short ioNo = (short) 0x03FF;
	/** 自局局番 */
	private byte stationNo = 0x00;
	/** 要求データ長 */
	private short length = 0x0000;
	/** 監視タイマ */
	private short timer = 0x0010;
	/** 終了コード */
	private short endCode = 0x0000;
	/** コマンド */
	private MCPQnA3ECommand command = null;
	/** 2進/ASCII */
	private boolean isBinary = true;
	/** XY16進表示 */
	private boolean isXYHexDisp = true;
	/**
	 * コンストラクタ
	 */
	public MCPQnA3EFrame(boolean isBinary, boolean isXYHexDisp, MCPQnA3ECommand command) {
		this.isBinary = isBinary;
		this.isXYHexDisp = isXYHexDisp;
		this.command = command;
	}
	/**
	 * レスポンス用コンストラクタ
	 */
	public MCPQnA3EFrame(boolean isBinary, boolean isXYHexDisp, MCPQnA3ECommand requestCommand, ByteBuffer buf) throws Exception {
		this.isBinary = isBinary;
		this.isXYHexDisp = isXYHexDisp;
		// The binary path reads multi-byte fields in buf's byte order, so the caller must set
		// little-endian first, as both send methods do.
		if (isBinary) {
			// 受信用
			buf.get(this.controlCode);
			this.networkNo = buf.get();
			this.pcNo = buf.get();
			this.ioNo = buf.getShort();
			this.stationNo = buf.get();
			this.length = buf.getShort();
			this.endCode = buf.getShort();
			// A nonzero end code is looked up in MCPEnumQnA3EErrorCode and thrown before the
			// length is checked, so an error reply never reaches the data parsing.
			if (this.endCode != 0) {
				MCPEnumQnA3EErrorCode error = MCPEnumQnA3EErrorCode.valueOf(this.endCode);
				throw new ProtocolFatalException("QNA3E-E0107" , "接続先がエラー[" + String.format("%X", this.endCode) + "]を返しました。:" + error.getErrorMsg1() + ":" + error.getErrorMsg2());
			}
			// The length field counts the 2-byte end code plus the data, so a length of 12 means
			// 10 data bytes; a length below 2, or more data than remains in buf, is rejected.
			if (this.length < 2 || this.length - 2 > buf.remaining()) {
				throw new ProtocolException("応答データ長が不正です。[" + this.length + "]");
			}
			byte[] commandBytes = new byte[this.length - 2];
			buf.get(commandBytes);
			// The response class is chosen by the request's command code, not by anything in the
			// reply; any other code leaves command null.
			if (requestCommand.getCommand() == 0x0401) {
				this.command = new MCPQnA3EWordReadCommand(this.isBinary, requestCommand ,commandBytes);
			} else if (requestCommand.getCommand() == 0x041C) {
				this.command = new MCPQnA3ELabelReadRandomCommand(this.isBinary, requestCommand ,commandBytes);
			} else if (requestCommand.getCommand() == 0x041A) {
				this.command = new MCPQnA3EArrayLabelReadCommand(this.isBinary, requestCommand ,commandBytes);
			} else if (requestCommand.getCommand() == 0x0619) {
				this.command = new MCPQnA3EReplyCommand(this.isBinary, requestCommand ,commandBytes);
			}
		} else {
			// 受信用
			byte[] controlCode = new byte[4];
			byte[] networkNo = new byte[2];
			byte[] pcNo = new byte[2];
			byte[] ioNo = new byte[4];
			byte[] stationNo = new byte[2];
			byte[] length = new byte[4];
			byte[] endCode = new byte[4];
			buf.get(controlCode);
			buf.get(networkNo);
			buf.get(pcNo);
			buf.get(ioNo);
			buf.get(stationNo);
			buf.get(length);
			buf.get(endCode);
			String strNetworkNo = new String(networkNo);
			String strPcNo = new String(pcNo);
			String strIoNo = new String(ioNo);
			String strStationNo = new String(stationNo);
			String strLength = new String(length);
			String strEndCode = new String(endCode);
			// Fields are parsed as hex and then narrowed, so "FF" gives 255 and is stored as the
			// byte 0xFF.
			this.networkNo = (byte) Integer.parseInt(strNetworkNo, 16);
			this.pcNo = (byte) Integer.parseInt(strPcNo, 16);
			this.ioNo = (short) Integer.parseInt(strIoNo, 16);
			this.stationNo = (byte) Integer.parseInt(strStationNo, 16);
			this.length = (short) Integer.parseInt(strLength, 16);
			this.endCode = (short) Integer.parseInt(strEndCode, 16);
			if (this.endCode != 0) {
				MCPEnumQnA3EErrorCode error = MCPEnumQnA3EErrorCode.valueOf(this.endCode);
				// In ASCII mode the error is thrown as a plain Exception that carries the two
				// messages but not the code.
				throw new Exception(error.getErrorMsg1() + ":" + error.getErrorMsg2());
			}
			// Here the length counts the 4 end-code characters plus the data characters.
			if (this.length < 4 || this.length - 4 > buf.remaining()) {
				throw new ProtocolException("応答データ長が不正です。[" + this.length + "]");
			}
			byte[] commandBytes = new byte[this.length - 4];
			buf.get(commandBytes);
			// ASCII replies build a command only for these two request codes.
			if (requestCommand.getCommand() == 0x0401) {
				this.command = new MCPQnA3EWordReadCommand(this.isBinary, requestCommand ,commandBytes);
			} else if (requestCommand.getCommand() == 0x0619) {
				this.command = new MCPQnA3EReplyCommand(this.isBinary, requestCommand ,commandBytes);
			}
		}
	}
	/**
	 * 送信
	 * @param socket
	 * @param timeout
	 * @return
	 * @throws Exception 
	 */
	public MCPQnA3EFrame writeSocket(AsynchronousSocketChannel socket, int timeout) throws Exception {
		// 送信
		byte[] bytes = getBytes();
		if (bytes != null && bytes.length > SEND_MAX_PACKET_SIZE) {
			throw new ProtocolFatalException("QNA3E-E0110" , "送信データサイズが[" + SEND_MAX_PACKET_SIZE + "B]を超えました。点数及び名称を削減してください。");
		}
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		socket.write(buffer).get();
		// 受信
		ByteBuffer socketBuffer = ByteBuffer.allocateDirect(9 * 1024);
		socketBuffer.order(ByteOrder.LITTLE_ENDIAN);
		// Each read also waits at most timeout ms, so either the deadline passing between reads or
		// a read timing out ends the call with an exception.
		long expire = System.currentTimeMillis() + timeout;
		do {
			if (expire <= System.currentTimeMillis()) {
				throw new ProtocolFatalException("QNA3E-E0001" , "通信中にタイムアウトが発生しました。");
			}
			int recvLen = socket.read(socketBuffer).get(timeout, TimeUnit.MILLISECONDS);
			if (recvLen == -1) {
				throw new ProtocolFatalException("QNA3E-E0002" , "通信中にソケットが閉じられました。");
			}
		}while (socketBuffer.position() < getResponseLength(this.isBinary, socketBuffer));
		// flip sets the limit to the bytes received and rewinds to 0, so the constructor parses
		// from the first header byte.
		socketBuffer.flip();
		MCPQnA3EFrame resp = new MCPQnA3EFrame(this.isBinary, this.isXYHexDisp, this.command, socketBuffer);
		return resp;
	}
	/**
	 * UDP送信
	 * @param hostName
	 * @param portNo
	 * @param timeout
	 * @param udpSocket
	 * @return
	 * @throws Exception
	 */
	public MCPQnA3EFrame writeUdpSocket(String hostName, int portNo, int timeout, DatagramChannel udpSocket) throws Exception {
		// 送信
		byte[] bytes = getBytes();
		if (bytes != null && bytes.length > SEND_MAX_PACKET_SIZE) {
			throw new ProtocolFatalException("QNA3E-E0110" , "送信データサイズが[" + SEND_MAX_PACKET_SIZE + "B]を超えました。点数及び名称を削減してください。");
		}
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		udpSocket.send(buffer, new InetSocketAddress(hostName, portNo));
		long expire = System.currentTimeMillis() + timeout;
		// 受信
		ByteBuffer socketBuffer = ByteBuffer.allocateDirect(9 * 1024);
		DatagramSocket socket = udpSocket.socket();
		do {
			if (expire <= System.currentTimeMillis()) {
				throw new ProtocolFatalException("QNA3E-E0001" , "通信中にタイムアウトが発生しました。");
			}
			socketBuffer.order(ByteOrder.LITTLE_ENDIAN);
			// setSoTimeout makes receive throw SocketTimeoutException if no datagram arrives
			// within timeout ms.
			socket.setSoTimeout(timeout);
			byte[] data = new byte[8 * 1024];
			DatagramPacket packet = new DatagramPacket(data, data.length);
			socket.receive(packet);
			// Only the received length is copied, so a reply split over several datagrams is
			// joined in arrival order.
			socketBuffer.put(data, 0 , packet.getLength());
        }while (socketBuffer.position() < getResponseLength(this.isBinary, socketBuffer));
		socketBuffer.flip();
		MCPQnA3EFrame resp = new MCPQnA3EFrame(this.isBinary, this.isXYHexDisp, this.command, socketBuffer);
		return resp;
	}
	/**
	 * レスポンス電文サイズの取得
	 * @param isBinary
	 * @param buf
	 * @return
	 */
	public static int getResponseLength(boolean isBinary, ByteBuffer buf) {
		// Returns the header size until the header is present, then the total reply size; in the
		// normal path it reads with absolute gets, so the position, which counts the bytes
		// received, does not move.
		if (isBinary) {
			// 受信用
			int needed = 9 - buf.position();
			// Until 9 bytes have arrived, 9 is returned so the caller keeps reading.
			if (needed > 0) {
				return 9;
			}
			byte[] controlCode = new byte[2];
			controlCode[0] = buf.get(0);
			controlCode[1] = buf.get(1);
			// For any control code other than 0xD0 0x00, the value returned is below the bytes
			// already held, which ends the caller's loop.
			if (controlCode[0] == (byte) 0xD0 && controlCode[1] == 0x00) {
				// Unsigned little-endian length at offset 7. Bytes 0x0C 0x00 give 12, so 21 is
				// returned.
				int packetLength = buf.getShort(7) & 0xFFFF;
				return 9 + packetLength;
			} else {
				buf.get(); // 1バイト飛ばす
				return 8;
			}
		} else {
			// 受信用
			int needed = 18 - buf.position();
			if (needed > 0) {
				return 18;
			}
			// サブヘッダ(先頭4文字)
			byte[] controlCode = new byte[4];
			for (int i = 0; i < controlCode.length; i++) {
				controlCode[i] = buf.get(i);
			}
			if (controlCode[0] == 'D' &&
				controlCode[1] == '0' &&
				controlCode[2] == '0' &&
				controlCode[3] == '0') {
				// 応答データ長(14文字目から4文字)
				byte[] length = new byte[4];
				for (int i = 0; i < length.length; i++) {
					length[i] = buf.get(14 + i);
				}
				String strLength = new String(length);
				// Example: the length characters "0018" parse to 24, giving 42 characters in all.
				return 18 + Integer.parseInt(strLength, 16);
			} else {
				buf.get(); // 1バイト飛ばす
				return 18;
			}
		}
	}
	/**
	 * 電文の取得
	 */
	public byte[] getBytes() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] bytes = this.command.getBytes(isBinary, isXYHexDisp);
        if (isBinary) {
        	// The length is recomputed from the command bytes on every call, so the setters never
        	// touch it; the 2 added bytes are the timer, which is written after the length and
        	// counted in it.
        	this.length = (short) (bytes.length + 2);
        	baos.write(this.controlCode);
        	baos.write(this.networkNo);
        	baos.write(this.pcNo);
        	// Multi-byte fields go out low byte first, so ioNo 0x03FF is written as FF 03.
        	baos.write((byte) (( this.ioNo & 0x00FF) >> 0));
        	baos.write((byte) (( this.ioNo & 0xFF00) >> 8));
        	baos.write(this.stationNo);
        	baos.write((byte) (( this.length & 0x00FF) >> 0));
        	baos.write((byte) (( this.length & 0xFF00) >> 8));
        	baos.write((byte) (( this.timer & 0x00FF) >> 0));
        	baos.write((byte) (( this.timer & 0xFF00) >> 8));
        	baos.write(bytes);
        } else {
        	// Here 4 is the width of the timer text.
        	this.length = (short) (bytes.length + 4);
    		// リクエストデータを構築
    		StringBuilder sb = new StringBuilder();
            // The ASCII subheader is always the text 5000, whatever controlCode holds.
            sb.append(String.format("%04X", ((short)0x5000)));
    		// %02X on a byte prints its unsigned value, so pcNo 0xFF becomes "FF".
    		sb.append(String.format("%02X", this.networkNo));
    		sb.append(String.format("%02X", this.pcNo));
    		sb.append(String.format("%04X", this.ioNo));
    		sb.append(String.format("%02X", this.stationNo));
    		sb.append(String.format("%04X", this.length));
    		sb.append(String.format("%04X", this.timer));
    		String v = sb.toString();
    		byte[] values = v.getBytes();
        	baos.write(values);
        	baos.write(bytes);
        }
        return baos.toByteArray();
	}
	public MCPQnA3ECommand getCommand() {
		return this.command;
	}
	public void setNetworkNo(byte networkNo) {
		this.networkNo = networkNo;
	}
	public void setPcNo(byte pcNo) {
		this.pcNo = pcNo;
	}
	public void setIoNo(short ioNo) {
		this.ioNo = ioNo;
	}
	public void setStationNo(byte stationNo) {
		this.stationNo = stationNo;
	}
	public void setTimer(short timer) {
		this.timer = timer;
	}
}
