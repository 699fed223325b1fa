/*
 * Requests record data with command 0x41, sub-command 0x06 and four zero data bytes; the reply
 * constructor only prints the answer byte and the signed length, and nothing fills the map, so
 * getRecordMap returns it empty.
 */
package jp.co.sysarex.protocol.tandd;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class TR7nwReadRecordDataCommand2 extends TR7nwCommand {
	private HashMap<String,Object> recordStatusMap = new HashMap<String,Object>();

	public HashMap<String,Object> getRecordMap(){
		return this.recordStatusMap;
	}

	/**
	 * リクエストデータを作成する。
	 */
	public TR7nwReadRecordDataCommand2(){
		super( (byte)0x41 , (byte)0x06 , new byte[4] );
	}

	public TR7nwReadRecordDataCommand2( byte[] dataBytes ) throws Exception {

		super( dataBytes );

		//レスポンスからのデータの抜き取り作業
		ByteBuffer buf = ByteBuffer.wrap( dataBytes );
		buf.order( ByteOrder.LITTLE_ENDIAN );						// エンディアンを設定


		int blockNo = (int)( buf.get( 2 ) & 0x000000FF);
		int length = buf.getShort( 3 );

		System.out.println( blockNo + ":" +  length);
	}


}
