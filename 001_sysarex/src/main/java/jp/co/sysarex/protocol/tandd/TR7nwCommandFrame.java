/*
 * Wraps an encoded command in a frame that starts with a four-byte little-endian serial number and
 * a two-byte little-endian length, sends it over an asynchronous socket and reads one reply.
 * readSocket gathers bytes until the length in the reply header has arrived, then hands them to
 * the parsing constructor, which picks a response class by the command byte.
 */
package jp.co.sysarex.protocol.tandd;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.concurrent.TimeUnit;

public class TR7nwCommandFrame {

	private byte[] serialNo = new byte[4];					// シリアルNo
	private byte[] commandBytes = new byte[0];				// コマンドデータ

	private TR7nwCommand command = null;

	/**
	 * 解析したコマンドを取得
	 * @return コマンド
	 */
	public TR7nwCommand getCommand() {
		return command;
	}


	/**
	 * バイト配列に変換
	 * @return
	 * @throws Exception
	 */
	public byte[] getBytes(){
		return this.commandBytes;
	}


	/**
	 * 1フレーム分のコマンドを作成します。
	 * @param serialNo
	 * @param command
	 * @throws Exception
	 */
	public TR7nwCommandFrame( long serialNo , TR7nwCommand command ) throws Exception {

		// 出力用バイト配列
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();

	    // シリアル番号を4バイトのバイト配列に変換
		this.serialNo[0] = (byte)(( serialNo & 0x000000FF ) >> 0 );
		this.serialNo[1] = (byte)(( serialNo & 0x0000FF00 ) >> 8 );
		this.serialNo[2] = (byte)(( serialNo & 0x00FF0000 ) >> 16 );
		this.serialNo[3] = (byte)(( serialNo & 0xFF000000 ) >> 24 );

		// コマンドの設定
		this.command = command;

		// コマンドデータ(バイト配列)を取得
		byte[] bytes = command.getBytes();

		// ペイロードのバイト数を取得
		int len = bytes.length;

		// コマンドデータの作成
		baos.write( this.serialNo );
		// The length counts the whole encoded command, checksum included; for the commands with
		// four data bytes it is 11, written 0B 00.
		baos.write( (byte)(( len & 0x00FF )>>0) );
		baos.write( (byte)(( len & 0xFF00 )>>8) );
		baos.write( bytes );

		this.commandBytes = baos.toByteArray();

	}


	/**
	 * レスポンスデータからインスタンスを生成する。
	 * @param bytes
	 * @throws Exception
	 */
	public TR7nwCommandFrame( byte[] bytes , TR7nwCommand requestCommand ) throws Exception {

		// SOHがおかしければエラー
		if( bytes[0] != (byte)0x01 ){
			throw new Exception();
		}

		// コマンド、サブコマンドを取得
		byte cmd = bytes[1];
		byte ansCd = bytes[2];
		int length = ((bytes[3] & 0x00FF ) << 0 ) | (( bytes[4] & 0x00FF ) << 8 );


		// A command byte other than 0x33, 0x35, 0x40 or 0x41 leaves command null, so getCommand
		// returns null.
		if( cmd == (byte) 0x33 ){
			this.command = new TR7nwReadCurrentCommand( bytes );
		}else if( cmd == (byte) 0x35 ){
			this.command = new TR7nwReadModelCodeCommand( bytes );
		}else if( cmd == (byte) 0x40 ){
			this.command = new TR7nwReadRecordListCommand( bytes );
		}else if( cmd == (byte) 0x41 ){
			this.command = new TR7nwReadRecordDataCommand2( bytes );
		}

	}

	public void writeSocket( AsynchronousSocketChannel socket )throws Exception{

		// A frame longer than 2048 bytes makes put throw BufferOverflowException.
		ByteBuffer  buffer = ByteBuffer.allocate( 2048 );
		buffer.order( ByteOrder.LITTLE_ENDIAN );	// エンディアンを設定


		buffer.put( this.getBytes() );

	    buffer.flip();

	    socket.write( buffer ).get();

	}

	public TR7nwCommandFrame readSocket( AsynchronousSocketChannel socket ) throws Exception {

		ByteBuffer socketBuffer = ByteBuffer.allocateDirect( 9216 );			// ソケット読み込み用
		socketBuffer.order( ByteOrder.LITTLE_ENDIAN );	// エンディアンを設定


		while( true ){

			// ソケットから読み込み(受信が完了するまで)
			int recvLen = socket.read( socketBuffer ).get( 3000 , TimeUnit.MILLISECONDS );

			// 切断されていればエラー
			if( recvLen == -1 ){
				throw new Exception();
			}

			int responseLength = getResponseLength( socketBuffer );

			// 受信バッファに収まらない長さであればエラー
			if( responseLength > socketBuffer.capacity() ){
				throw new Exception();
			}

			// 最後まで読み込みが済んでいればループ終了
			if( socketBuffer.position() >= responseLength ){
				break;
			}

		}

		int length = getResponseLength( socketBuffer );

		// flip sets the limit to the received count and rewinds, so only the first length bytes
		// are copied and any extra bytes received are dropped with the buffer.
		socketBuffer.flip();

		byte[] bytes = new byte[length];

		socketBuffer.get( bytes );

		return new TR7nwCommandFrame( bytes , this.command );


	}





	/**
	 * Returns 5 until the five-byte header has arrived, then the header's length field plus 5; if
	 * bytes 3 and 4 are 40 00 it returns 69. getShort follows the buffer's byte order, so callers
	 * must set little-endian first.
	 */
	public static int getResponseLength( ByteBuffer buf ){
		// 受信済みバイト数が5未満の場合、5を返す
		int needed = 5 - buf.position();

		if( needed > 0 ){
			return 5;
		}
		// 必要な最大バイト数を計算
		short packetLength = buf.getShort( 3 );

		return ( packetLength & 0xFFFF ) + 5;

	}


}
