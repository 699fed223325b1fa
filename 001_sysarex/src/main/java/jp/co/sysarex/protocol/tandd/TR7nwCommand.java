/*
 * Encodes a device command as start byte 0x01, command, sub-command, a two-byte little-endian
 * payload length, the payload and a two-byte little-endian checksum; subclasses supply the codes
 * and parse replies.
 */
package jp.co.sysarex.protocol.tandd;

import java.io.ByteArrayOutputStream;

public class TR7nwCommand {

	private byte soh = (byte)0x01;
	private byte cmd = (byte)0x00;
	private byte subCmd = (byte)0x00;
	private byte[] dataBytes = new byte[0];


	/**
	 * Stores nothing, so the fields keep 0x00, 0x00 and an empty payload.
	 */
	public TR7nwCommand( byte[] dataBytes ){



	}

	public TR7nwCommand( byte cmd , byte subCmd , byte[] dataBytes ){

		this.cmd = cmd;
		this.subCmd = subCmd;
		this.dataBytes = dataBytes;

	}



	/**
	 * バイト配列に変換
	 * @return
	 * @throws Exception
	 */
	public byte[] getBytes() throws Exception {

		// 出力用バイト配列
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// チェックサム
		int sum = 0;

		// ペイロード
		int len = this.dataBytes.length;

		baos.write( soh );
		baos.write( cmd );
		baos.write( subCmd );

		baos.write( (byte)(( len & 0x00FF )>>0) );
		baos.write( (byte)(( len & 0xFF00 )>>8) );

		baos.write( this.dataBytes );

		byte[] bytes = baos.toByteArray();

		// The checksum is the unsigned sum of every byte written so far: for command 0x33 with
		// four zero data bytes, 0x01+0x33+0x04 = 0x38, appended as 38 00.
		for( int i=0; i<bytes.length; i++ ){

			sum += (bytes[i] & 0x00FF);

		}

		baos.write( (byte)(( sum & 0x00FF )>>0 ));
		baos.write( (byte)(( sum & 0xFF00 )>>8 ));

		return baos.toByteArray();

	}

}
