/*
 * Builds the "RT" request, which carries no parameters, and parses its response into 16-bit values
 * for getValues. The parent constructor runs first. The framing length is then chosen from the
 * request's hasNextPacket() flag, and every four received characters become one value.
 */
package jp.co.sysarex.protocol.panasonic;

import java.util.ArrayList;

/**
 * 状態受信リクエスト(RT)コマンド
	タイマー接点、カウンタ接点の状態を一括して読み出します。
 */

public class MewtocolComRTCommand extends MewtocolComCommand {

	private Short[] values = null;

	/**
	 * コンストラクタ
	 * @param stationNo
	 */
	public MewtocolComRTCommand( int stationNo ) {
		super( stationNo , "RT");
		// An empty value is set rather than leaving it unset, so the request has no parameter
		// field.
		super.setCommandValue( "" );
	}
	/**
	 * コンストラクタ
	 * @param rcvCommand
	 * @param reqCommand
	 * @throws Exception
	 */
	public MewtocolComRTCommand( byte[] rcvCommand , MewtocolComCommand reqCommand ) throws Exception {
		super( rcvCommand , reqCommand );
		
		//答えはMB長さなので、パケットを跨った時には２つのパケットを加えないとビットフラグとして利用できない
		byte[] targetData  = null;
		// With a following packet, 5 framing bytes are dropped starting after offset 3. Otherwise
		// 8 are dropped after offset 6. Input shorter than that throws NegativeArraySizeException.
		if( reqCommand.hasNextPacket() ) {
			//マルチパケットでデータが２つ、小文字でくる（パケット数を＋２する）
			// ％識別子 + 電文種別＋文字数 + ファイナル = 5
			targetData = new byte[ rcvCommand.length - 5];
			for ( int i = 0 ; i < targetData.length ; i ++ ) {
				targetData[i] = rcvCommand[3 + i];
			}
		}
		else {
			// ％識別子 + 電文種別＋文字数 + ファイナル = 8
			targetData = new byte[ rcvCommand.length - 8];
			for ( int i = 0 ; i < targetData.length ; i ++ ) {
				targetData[i] = rcvCommand[6 + i];
			}
		}
		//targetDataから２バイトデータを取り出して、Mewtocolのデバイス値に戻す
		ArrayList<Short> array = new ArrayList<>();
		for ( int i = 0 ; i < targetData.length / 4 ; i ++ ) { //ワードデバイスには２byte(4byte)のBCDが返ってくる(MEWTOCOL-COMに関してはBCDではない)
			byte[] convValue = new byte[4];
			// Pairs are swapped: received "CDAB" is parsed as "ABCD" = 0xABCD, which shortValue
			// turns into -21555.
			convValue[0] = targetData[ i * 4 + 2 ];
			convValue[1] = targetData[ i * 4 + 3 ];
			convValue[2] = targetData[ i * 4 + 0 ];
			convValue[3] = targetData[ i * 4 + 1 ];
			
			String strValue = new String(convValue);
			// Any character outside 0-9/A-F/a-f makes parseInt throw, and the constructor fails.
			Integer value = Integer.parseInt( strValue , 16 );
			array.add( value.shortValue() );
		}
		
		this.values = array.toArray( new Short[0] );
	}

	/**
	 * データ値
	 */
	@Override
	public Short[] getValues() {
		return values;
	}

}
