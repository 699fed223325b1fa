/*
 * Requests two current readings with command 0x33 and four zero data bytes, and parses the reply
 * into two unsigned 16-bit values.
 */
package jp.co.sysarex.protocol.tandd;

public class TR7nwReadCurrentCommand extends TR7nwCommand {

	private int value1 = 0;
	private int value2 = 0;

	/**
	 * リクエストデータを作成する。
	 */
	public TR7nwReadCurrentCommand(){
		super( (byte)0x33 , (byte)0x00 , new byte[4] );
	}

	/**
	 * レスポンスデータから値を解析
	 * @param dataBytes
	 * @throws Exception
	 */
	public TR7nwReadCurrentCommand( byte[] dataBytes ) throws Exception {

		super( dataBytes );

		// Both values are little-endian from bytes 5 to 8, after the header; the bytes E8 03 give
		// 1000.
		int value1 = (( dataBytes[5] & 0x00FF ) << 0 ) | (( dataBytes[6] & 0x00FF ) << 8 );
		int value2 = (( dataBytes[7] & 0x00FF ) << 0 ) | (( dataBytes[8] & 0x00FF ) << 8 );

		this.value1 = value1;
		this.value2 = value2;

	}

	public int getValue1(){
		return this.value1;
	}

	public int getValue2(){
		return this.value2;
	}


}
