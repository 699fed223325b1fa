/*
 * Extracts one CR/LF-terminated packet from a receive ByteBuffer that is in write mode. getCommand
 * finds the end of the first run of CR/LF bytes. It then removes everything up to that point from
 * the buffer and returns it without CR or LF. If no terminator has arrived, it returns null and
 * leaves the buffer as it was. main feeds it a request and then a reply.
 */
package jp.co.sysarex.protocol.panasonic;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class panasonic {
	
	/**
	 * コマンドの入ったバッファ行より、パケットを構築する
	 * @param read
	 * @return
	 */
	public static byte[] getCommand( ByteBuffer read ){

		byte[] result = null;
		
		int ppos = read.position();
		
		int commandStartIndex = - 1; //CR/LFが見つかった位置
		
		// Only the first CR/LF and the bytes directly after it extend the end index: "00\r\n\r\n"
		// marks index 5.
		for ( int i = 0 ; i < ppos ; i ++ ) {
			byte val = read.get( i );
			if ( ( commandStartIndex == -1 && ( val == 0x0d || val == 0x0a ) ) ||
			     ( commandStartIndex == i -1 && ( val == 0x0d || val == 0x0a ) )  ){
				commandStartIndex = i;
			}
			
		}
		
		if ( commandStartIndex != -1 ) {
			//コマンドの末尾までがバッファ内に存在している
			read.flip();           // pos(0), limit(pos)
			byte[] temp = new byte[ commandStartIndex + 1 ]; //コマンド全行
			read.get( temp );
			read.compact();
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			for ( int i = 0 ; i < temp.length ; i ++ ) {
				if ( ( temp[i] == 0x0d || temp[i] == 0x0a )  ) {
					continue;
				}
				else {
					baos.write( temp[i] );
				}
			}
			
			result = baos.toByteArray();
			
		}
		
		return result;

	}
	

	public static void main(String[] args) {
		try {
			
			String request = "%01#RCSX00"; //接点読み出し
			byte[] bwrite = request.getBytes();
			
			String response = "00\r\n\r\n";
			byte[] bread = response.getBytes();
			
			//パリティの計算
			int parity = 0; //00H
			for( int i = 0 ; i < bwrite.length ; i ++ ) {
				parity = parity ^ bwrite[i];
			}
			
			ByteBuffer read = ByteBuffer.allocateDirect( 100 );
			read.put( bwrite );
			// With no CR/LF yet this returns null and keeps the 10 request bytes; the next call
			// returns "%01#RCSX0000".
			getCommand( read );
			
			read.put( bread );
			byte[] result = getCommand( read );
			String retStr = new String( result );
			
			String hostName = "192.168.100.180";
			int portNo = 8004;
			
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
		
	}
	
}
