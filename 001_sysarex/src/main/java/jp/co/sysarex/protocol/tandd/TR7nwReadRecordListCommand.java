/*
 * Requests the recording status with command 0x40 and parses the reply payload at fixed
 * little-endian offsets, keeping six of the values in a map that getRecordMap returns as the same
 * instance.
 */
package jp.co.sysarex.protocol.tandd;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class TR7nwReadRecordListCommand extends TR7nwCommand {

	private HashMap<String,Object> recordStatusMap = new HashMap<String,Object>();

	public HashMap<String,Object> getRecordMap(){
		return this.recordStatusMap;
	}

	/**
	 * リクエストデータを作成する。
	 */
	public TR7nwReadRecordListCommand(){
		super( (byte)0x40 , (byte)0x00 , new byte[4] );
	}


	public TR7nwReadRecordListCommand( byte[] dataBytes ) throws Exception {

		super( dataBytes );

		if( dataBytes[2] != (byte)0x06 ){
			throw new Exception();
		}

		int length = ((dataBytes[3] & 0x00FF ) << 0 ) | (( dataBytes[4] & 0x00FF ) << 8 );


		// ステータス
		byte[] bytes = new byte[ dataBytes.length - 5 ];
		for( int i=0; i<bytes.length; i++ ){
			bytes[i] = dataBytes[i+5];
		}

		//レスポンスからのデータの抜き取り作業
		ByteBuffer buf = ByteBuffer.wrap( bytes );
		buf.order( ByteOrder.LITTLE_ENDIAN );						// エンディアンを設定

		//サンプリング周期、最後のレコードのレコード番号、最初の計測日時
		int priod = buf.getShort(0);
		int lastRecNo = buf.getInt( 10 );
		long unixUTC = buf.getLong( 19 );

		byte bit1 = buf.get(32);
		byte bit2 = buf.get(33);

		int recSiteTH = buf.getShort(34);
		int recSiteTL = buf.getShort(36);
		int recVoltage = buf.getShort(38);
		int recAbUTC = buf.getShort(40);

		byte month = buf.get( 42 );
		byte day = buf.get( 43 );
		long recordTm = buf.getInt( 44 );

		int recvMaxLength = buf.getShort( 58 );
		int recvLength = buf.getShort( 60 );			// 取得したいデータ数
		int modelCd = buf.getShort( 62 );

		// Values are boxed, the shorts and the int as Integer and unixUTC as Long; the other
		// fields read above are not kept.
		recordStatusMap.put( "priod" , priod );
		recordStatusMap.put( "lastRecNo" , lastRecNo );
		recordStatusMap.put( "unixUTC" , unixUTC );
		recordStatusMap.put( "recvMaxLength" , recvMaxLength );
		recordStatusMap.put( "recvLength" , recvLength );
		recordStatusMap.put( "modelCd" , modelCd );

	}

}
