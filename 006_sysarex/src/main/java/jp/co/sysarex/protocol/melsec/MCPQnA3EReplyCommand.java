/*
 * Wraps raw bytes in a reply command and decodes the data of its response. The request side writes
 * the command, subcommand, data length and bytes, either as little-endian binary or as hex text.
 * The response side keeps the data, converting hex text to bytes in ASCII mode.
 */
package jp.co.sysarex.protocol.melsec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * リプライ
 */
public class MCPQnA3EReplyCommand extends MCPQnA3ECommand {
	private short command = 0x0619;
	private short subCommand = 0x0000;
	/**
	 * Only the request constructor sets this, and getBytes reads its length, so getBytes needs an
	 * instance built that way.
	 */
	private byte[] replyBytes = null;
	private byte[] commandBytes = {};
	/**
	 * コンストラクタ
	 */
	public MCPQnA3EReplyCommand(byte[] replyBytes) {
		this.subCommand = 0x0000;
		this.replyBytes = replyBytes;
	}
	/**
	 * レスポンス用コンストラクタ
	 */
	public  MCPQnA3EReplyCommand(boolean isBinary, MCPQnA3ECommand requestCommand, byte[] commandBytes) {
		super(isBinary, requestCommand ,commandBytes);
		this.commandBytes = commandBytes;
		// ASCIIの場合は16進文字列をバイト列に変換
		if (!isBinary) {
			ByteBuffer buf = ByteBuffer.wrap(commandBytes);
			// Each byte comes from two hex characters, so an odd trailing character is dropped.
			byte[] bytes = new byte[this.commandBytes.length / 2];
			for (int i = 0; i < bytes.length; i++) {
				byte[] buf1 = new byte[2];
				buf.get(buf1);
				String s = new String(buf1);
				bytes[i] = (byte) Integer.parseInt(s, 16);
			}
			this.commandBytes = bytes;
			ByteBuffer buf2 = ByteBuffer.wrap(bytes);
			buf2.order(ByteOrder.BIG_ENDIAN);
			// The first two decoded bytes hold a big-endian character count; it is halved to a
			// byte count and rewritten little-endian to match the binary layout, so 00 0A gives
			// 10, then 5, stored as 05 00.
			int length = buf2.getShort();
			length /= 2;
			this.commandBytes[0] = (byte) ((length & 0x00FF) >> 0);
			this.commandBytes[1] = (byte) ((length & 0xFF00) >> 8);
		}
	}
	/**
	 * コマンドの取得
	 * @return
	 */
	@Override
	public short getCommand() {
		return this.command;
	}
	/**
	 * byteデータの取得
	 * @return MCプロトコル電文のbinary文字列
	 */
	@Override
	public byte[] getBytes(boolean isBinary, boolean isXYHexDisp) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int length = this.replyBytes.length;
		if (!isBinary) {
    		StringBuilder sb = new StringBuilder();
            sb.append(String.format("%04X", this.command));
            sb.append(String.format("%04X", this.subCommand));
    		// In ASCII mode the length is the character count, two per byte.
    		sb.append(String.format("%04X", length * 2));
            for (int i = 0; i < replyBytes.length; i++) {
    			sb.append(String.format("%02X", replyBytes[i] & 0xFF));
    		}
            String v = sb.toString();
            byte[] values = v.getBytes();
        	baos.write(values);
		} else {
	    	baos.write((byte) (( this.command & 0x00FF) >> 0));
	    	baos.write((byte) (( this.command & 0xFF00) >> 8));
	    	baos.write((byte) (( this.subCommand & 0x00FF) >> 0));
	    	baos.write((byte) (( this.subCommand & 0xFF00) >> 8));
	    	baos.write((byte) (( length & 0x00FF) >> 0));
	    	baos.write((byte) (( length & 0xFF00) >> 8));
	    	for (int i = 0; i < this.replyBytes.length; i++) {
	    		baos.write(replyBytes[i]);	
	    	}
		}
		return baos.toByteArray();
	}
}
