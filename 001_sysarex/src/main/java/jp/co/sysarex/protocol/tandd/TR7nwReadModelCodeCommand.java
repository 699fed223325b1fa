/*
 * Requests the model code with command 0x35 and decodes the reply into a model name and two
 * channel unit labels, which are printed to standard output and not stored.
 */
package jp.co.sysarex.protocol.tandd;

public class TR7nwReadModelCodeCommand extends TR7nwCommand {

	/**
	 * リクエストデータを作成する。
	 */
	public TR7nwReadModelCodeCommand(){
		super( (byte)0x35 , (byte)0x00 , new byte[4] );
	}


	public TR7nwReadModelCodeCommand( byte[] dataBytes ) throws Exception {

		super( dataBytes );

		// A reply with an answer code other than 0x06 is rejected.
		if( dataBytes[2] != (byte)0x06 ){
			throw new Exception();
		}

		int modelCd = (( dataBytes[5] & 0x00FF ) << 0 ) | (( dataBytes[6] & 0x00FF ) << 8 );

		byte ch1Type = dataBytes[7];
		byte ch2Type = dataBytes[8];

		// A code or channel type outside the listed ones leaves the matching string empty.
		String model = "";
		String ch1 = "";
		String ch2 = "";

		if( modelCd == 1176 ){
			model = "TR-71nw";
		}else if( modelCd == 1177 ){
			model = "TR-72nw";
		}else if( modelCd == 2055 ){
			model = "TR-75nw";
		}

		if( ch1Type == 0x0D ){
			ch1 = "温度(C)";
		}else if( ch1Type == 0x0E ){
			ch1 = "温度(F)";
		}

		if( ch2Type == 0x0D ){
			ch2 = "温度(C)";
		}else if( ch2Type == 0x0E ){
			ch2 = "温度(F)";
		}else if( ch2Type == (byte)0xD0 ){
			ch2 = "湿度(%)";
		}

		System.out.println( model );
		System.out.println( ch1 );
		System.out.println( ch2 );




	}




}
