/*
 * Builds and parses the "RS" command. The request constructor packs the start and end numbers into
 * the command value. The response constructor cuts the frame header and trailer off the received
 * bytes. It then decodes each four-character group into a 16-bit value, which getValues returns.
 * Which header size applies depends on reqCommand.hasNextPacket().
 */
package jp.co.sysarex.protocol.panasonic;

import java.util.ArrayList;

public class MewtocolComRSCommand extends MewtocolComCommand {

	private String strStartNo = null;
	private String strEndNo = null;
	private Short[] values = null;
	
	/**
	 * コンストラクタ
	 * @param stationNo
	 * @param startNo
	 * @param endNo
	 */
	public MewtocolComRSCommand( int stationNo , int startNo , int endNo ) {
		super( stationNo , "RS");

		// %04d zero-pads, so startNo 5 and endNo 12 give "0005" + "0012" = "00050012"; a number
		// above 9999 produces more than four digits.
		strStartNo = String.format("%04d", startNo );
		strEndNo = String.format("%04d", endNo);
		super.setCommandValue( strStartNo + strEndNo );
	}
	/**
	 * コンストラクタ
	 * @param rcvCommand
	 * @param reqCommand
	 * @throws Exception
	 */
	public MewtocolComRSCommand( byte[] rcvCommand , MewtocolComCommand reqCommand ) throws Exception {
		super( rcvCommand , reqCommand );
		
		//答えはMB長さなので、パケットを跨った時には２つのパケットを加えないとビットフラグとして利用できない
		byte[] targetData  = null;
		// A follow-on packet has data from offset 3 with 5 framing bytes; otherwise data starts at
		// offset 6 with 8. A received array shorter than the framing gives a negative length and
		// throws.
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
		// Integer division skips trailing bytes that don't fill a group of four.
		for ( int i = 0 ; i < targetData.length / 4 ; i ++ ) { //ワードデバイスには２byte(4byte)のBCDが返ってくる(MEWTOCOL-COMに関してはBCDではない)
			byte[] convValue = new byte[4];
			// The two character pairs swap before parsing, so "3412" becomes "1234", which is
			// 0x1234 = 4660.
			convValue[0] = targetData[ i * 4 + 2 ];
			convValue[1] = targetData[ i * 4 + 3 ];
			convValue[2] = targetData[ i * 4 + 0 ];
			convValue[3] = targetData[ i * 4 + 1 ];
			
			String strValue = new String(convValue);
			// Non-hex characters throw NumberFormatException; shortValue keeps the low 16 bits, so
			// "FFFF" becomes -1.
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
