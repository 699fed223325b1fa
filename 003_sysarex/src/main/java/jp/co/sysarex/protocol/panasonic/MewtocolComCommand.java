/*
 * Builds MEWTOCOL request frames as ASCII text, sends them over TCP or UDP channels, reads replies
 * up to a carriage return and turns each reply into a response object of the same command type as
 * the request. A subclass's send constructor fixes the unit number, command code and argument
 * string. getBytes wraps these into a frame, writeSocket sends it, and readSocket reads one frame
 * with readOnePacketBytes and hands it to recvCommand. recvCommand either raises a protocol
 * exception on an error reply or calls the matching subclass's receive constructor, and those
 * constructors share the hasNextPacket flag, set when a frame ends in '&'. getAddr and getAddr2
 * are static helpers that offset a device address string by a count.
 */
package jp.co.sysarex.protocol.panasonic;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jp.co.sysarex.process.device.protocol.ProtocolException;
import jp.co.sysarex.process.device.protocol.ProtocolFatalException;
import jp.co.sysarex.process.device.protocol.ProtocolWarnException;

/**
 * MEWTOCOLコマンドの基底クラス<br>
 * サブクラスはgetValuesで読み出したデバイスの値を返す<br>
 *
 */
public abstract class MewtocolComCommand {
	/** 局番 **/
	protected int unitNo = 0;
	/** コマンド **/
	protected String commandCd = null;
	/** コマンド引数文字列 **/
	private String commandValue = null;
	/**
	 * 次の電文が続くかどうか
	 */
	private boolean hasNextPacket = false;
	/**
	 * 値デバイスから値を取り出す
	 * @return
	 */
	public abstract Short[] getValues();

	/**
	 * コンストラクタ(送信用)
	 *
	 * @param unitNo 局番
	 * @param commandCd コマンド
	 */
	public MewtocolComCommand(int unitNo, String commandCd) {
		this.unitNo = unitNo;
		this.commandCd = commandCd;
	};

	/**
	 * コンストラクタ(受信用)<br>
	 * 電文バイト配列とリクエストコマンドを指定する<br>
	 *
	 * @param commandBytes
	 * @param requestCommand
	 */
	public MewtocolComCommand(byte[] commandBytes, MewtocolComCommand requestCommand) throws Exception {
		// readOnePacketBytes returns the frame without its CR, so a last byte of '&' marks a reply
		// that continues in a further frame; an empty array throws ArrayIndexOutOfBoundsException
		// here.
		if (commandBytes[commandBytes.length - 1] == '&') {
			this.hasNextPacket = true;
		}
	};

	/**
	 * 次の電文が続く場合trueを返すメソッド
	 *
	 * @return 次の電文が続く場合はtrueを、そうでない場合はfalseを返す
	 */
	public boolean hasNextPacket() {
		return this.hasNextPacket;
	}
	
	/**
	 * The frame is decoded as text with the platform charset and its fourth character is checked:
	 * '!' marks an error reply whose next two characters are a hex error code. Otherwise the
	 * runtime type of the request picks the subclass that parses the frame. Any other request
	 * type, such as the continuation request, yields null, and frames shorter than four characters
	 * throw ArrayIndexOutOfBoundsException.
	 */
	public static MewtocolComCommand recvCommand(byte[] commandBytes, MewtocolComCommand requestCommand) throws Exception {

        String commandValue = new String(commandBytes);
        char[] chars = commandValue.toCharArray();
        
        if (chars[3] == '!') {
        	char[] errorBytes = new char[2];
        	errorBytes[0] = chars[4];
        	errorBytes[1] = chars[5];

        	String errHex = new String(errorBytes);
        	// For example the characters "42" give err 0x42 (66), which takes the warning branch
        	// below; non-hex characters throw NumberFormatException.
        	short err = (short) (Integer.parseInt(errHex, 16) & 0xFFFF);
        	MewtocolEnumErrorCode errorCd = MewtocolEnumErrorCode.valueOf(err);
        	
        	// エラーコード0x43の場合はFatal、それ以外はWarnとする
        	
        	if (err == 0x43) {
        		throw new ProtocolFatalException(
        			"EMWC-E0107",
    	    		"接続先がエラー[" + errorCd.getErrorCode() + "]を返しました。:" + 
    	    		"(" + errorCd.getErrorMsg1() + ")" + errorCd.getErrorMsg2());
        	} else {
        		throw new ProtocolWarnException(
        			"EMWC-E0106",
    	    		"接続先がエラー[" + errorCd.getErrorCode() + "]を返しました。:" + 
    	    		"(" + errorCd.getErrorMsg1() + ")" + errorCd.getErrorMsg2());
        	}
        }

        // Stays null when none of the instanceof branches below matches.
        MewtocolComCommand result = null;

        // 送信コマンドからmewtocolコマンド情報を生成して返す
        if (requestCommand instanceof MewtocolComRDCommand) {
        	result = new MewtocolComRDCommand(commandBytes, requestCommand);
        }
        else if (requestCommand instanceof MewtocolComRCCCommand) {
        	result = new MewtocolComRCCCommand(commandBytes, requestCommand);
        }
        else if (requestCommand instanceof MewtocolComRSCommand) {
        	result = new MewtocolComRSCommand(commandBytes, requestCommand);
        }
        else if (requestCommand instanceof MewtocolComRKCommand) {
        	result = new MewtocolComRKCommand(commandBytes, requestCommand);
        }
        else if (requestCommand instanceof MewtocolComRTCommand) {
        	result = new MewtocolComRTCommand(commandBytes, requestCommand);
        }
        return result;
	}
	/**
	 * コマンド引数文字列をセットする
	 * @param commandValue コマンド引数文字列
	 */
	protected void setCommandValue(String commandValue) {
		this.commandValue = commandValue;
	}

	/**
	 * コマンドをバイト配列に変換する
	 * @return コマンドバイト配列
	 */
	public byte[] getBytes() {

		// The frame is '<', the two-digit unit number, then '$' for an abort command or '#' when a
		// command code is set, then the code and its argument, then '**', an '&' when there is no
		// command code, and CR. For example RK with unit 1, start 0 and end 3 gives
		// "<01#RK00000003**\r", and a continuation request for unit 5 gives "<05**&\r".
		StringBuilder sb = new StringBuilder();

		// ヘッダ
		sb.append("<");

		// 局番
		sb.append(String.format("%02d", this.unitNo));

    	if (this instanceof MewtocolComAbortCommand) {
    		sb.append("$");
    	}
    	else {
			// コマンド起動子
    		if (this.commandCd != null) {
    			sb.append("#");
    		}
		}

		// コマンドがnullでない場合はコマンドと引数を連結
		if (this.commandCd != null) {
			sb.append(this.commandCd);
			sb.append(this.commandValue);
		}

        String temp = sb.toString();
        byte[] bytes = temp.getBytes();
        int bcc = 0;
        for (int i=0; i<bytes.length; i++) {
            bcc ^= bytes[i];
        }

        sb.append("**");

        if (this.commandCd == null) {
        	// 続く応答電文の要求が送信の場合
        	sb.append("&");
        }
    	sb.append("\r");

        String value = sb.toString();

		byte[] sendBytes = value.getBytes();

		return sendBytes;
	}

	/**
	 * TCP通信にてコマンドを送信する
	 * @param socket ソケットチャネル
	 * @param connectTimeout コネクションタイムアウト値
	 * @throws Exception
	 */
	public void writeSocket(AsynchronousSocketChannel socket, int connectTimeout) throws Exception {
		// Nonblocking-Write
		ByteBuffer buffer = ByteBuffer.allocate(1024);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		// put throws BufferOverflowException if the frame is longer than the 1024-byte buffer;
		// flip then limits the write to the frame's bytes.
		buffer.put(getBytes());
		buffer.flip();
		// Blocks until the write completes or connectTimeout milliseconds pass, at which point
		// Future.get throws TimeoutException.
		socket.write(buffer).get(connectTimeout, TimeUnit.MILLISECONDS);
	}

	/**
	 * UDP通信にてコマンドを送信する
	 * @param udpSocket ソケットチャネル
	 * @param hostName ホスト名またはIPアドレス
	 * @param portNo ポート番号
	 * @param connectTimeout コネクションタイムアウト値
	 * @throws Exception
	 */
	public void writeSocket(DatagramChannel udpSocket, String hostName, int portNo, int connectTimeout) throws Exception {
		// Nonblocking-Write
		ByteBuffer buffer = ByteBuffer.allocate(1024);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		buffer.put(getBytes());
		buffer.flip();
		// The destination address is built and resolved on each call, and the frame goes out as
		// one datagram.
		udpSocket.send(buffer, new InetSocketAddress(hostName, portNo));
	}

	/**
	 * コマンドの応答電文が１パケットで構成されている場合のみ利用する<br>
	 * TCP通信にて応答を受け取る<br>
	 *
	 * @param socket ソケットチャネル
	 * @param connectTimeout コネクションタイムアウト値
	 * @return コマンドオブジェクト
	 * @throws Exception
	 */
	public MewtocolComCommand readSocket(AsynchronousSocketChannel socket, int connectTimeout) throws Exception {
		return readSocket(socket, this, connectTimeout);
	}

	/**
	 * コマンドの応答電文が１パケットで構成されている場合のみ利用する<br>
	 * TCP通信にて応答を受け取る<br>
	 *
	 * @param socket ソケットチャネル
	 * @param cmd リクエスト電文コマンド
	 * @param connectTimeout コネクションタイムアウト値
	 * @return コマンドオブジェクト
	 * @throws Exception
	 */
	public MewtocolComCommand readSocket(AsynchronousSocketChannel socket, MewtocolComCommand cmd, int connectTimeout) throws Exception {
		// Reads up to, but not including, the next CR, then parses the bytes against cmd, which
		// decides the subclass and whether the frame is treated as a continuation.
		byte[] packetBytes = readOnePacketBytes(socket, connectTimeout);
		return recvCommand(packetBytes, cmd);
	}

    /**
     * TCP通信にて１パケット分の電文を受信する
     *
     * @param socket ソケットチャネル
     * @param timeout タイムアウト[ミリ秒]
     * @return 電文バイト配列
     * @throws Exception 異常時例外
     */
	public static byte[] readOnePacketBytes(AsynchronousSocketChannel socket, int timeout) throws Exception {

	    // Stays null until a CR arrives; that null is the loop's condition for continuing.
	    byte[] commandBytes = null;
	    
        // 受信バッファ
        ByteArrayOutputStream recvBuffer = new ByteArrayOutputStream();

        // 指定時間経過まで
        long expire = System.currentTimeMillis() + timeout;

        // Each pass reads exactly one byte, so no byte after the CR is taken from the channel and
        // the following frame stays there for the next call. The deadline is checked only between
        // bytes, and each read may wait the full timeout by itself, so one call can last up to
        // about twice the timeout.
        do {

        	// タイムアウトが経過した場合は例外を投げる
            if (expire < System.currentTimeMillis()) {
                throw new ProtocolFatalException(
                	"MEWT0-E0001",
                	"通信中にタイムアウトが発生しました。");
            }

            // 受信処理
            ByteBuffer socketOneBuffer = ByteBuffer.allocateDirect(1);
            Future<Integer> future = socket.read(socketOneBuffer);
        	// A read that times out makes Future.get throw TimeoutException, which leaves this
        	// method as is rather than as a ProtocolFatalException.
        	int recvLen = future.get(timeout, TimeUnit.MILLISECONDS);

            // 受信バイト数が-1の場合はSocketがクローズされているので例外
            if (recvLen == -1) {
            	throw new ProtocolFatalException(
            		"MEWT0-E0002",
            		"通信中にソケットが閉じられました。");
            }

            // マイウト電文の取得
            byte value = socketOneBuffer.get(0);

            // CRで電文終了
            if (value == 13) {
            	// The CR itself is never stored. A CR with nothing before it yields an empty
            	// array, which still ends the loop because it is not null.
            	commandBytes = recvBuffer.toByteArray();
            }
            else {
                // バッファに受信バイトを追加
                recvBuffer.write(value);
            }

        } while (commandBytes == null);
	    
		return commandBytes;
	}

	/**
	 * コマンドの応答電文が１パケットで構成されている場合のみ利用する<br>
	 * UDP通信にて応答を受け取る<br>
	 * @param udpSocket ソケットチャネル
	 * @param connectTimeout コネクションタイムアウト値
	 * @return コマンドオブジェクト
	 * @throws Exception
	 */
	public MewtocolComCommand readSocket(DatagramChannel udpSocket, int connectTimeout) throws Exception {
		return readSocket(udpSocket, this, connectTimeout);
	}

	/**
	 * コマンドの応答電文が１パケットで構成されている場合のみ利用する<br>
	 * UDP通信にて応答を受け取る
	 * @param udpSocket ソケットチャネル
	 * @param cmd リクエスト電文コマンド
	 * @param connectTimeout コネクションタイムアウト値
	 * @return コマンドオブジェクト
	 * @throws Exception
	 */
	public MewtocolComCommand readSocket(DatagramChannel udpSocket, MewtocolComCommand cmd, int connectTimeout) throws Exception {
		byte[] packetBytes = readOnePacketBytes(udpSocket, connectTimeout);
		return recvCommand(packetBytes, cmd);
	}

    /**
     * UDP通信にて１パケット分の電文を受信する
     *
     * @param udpSocket ソケットチャネル
     * @param timeout タイムアウト[ミリ秒]
     * @return 電文バイト配列
     * @throws Exception 異常時例外
     */
	public static byte[] readOnePacketBytes(DatagramChannel udpSocket, int timeout) throws Exception {
	    byte[] commandBytes = null;
	    
	    try {

	    	// The socket timeout bounds each receive, and a SocketTimeoutException is mapped to
	    	// the same fatal timeout error as the deadline check.
	    	DatagramSocket socket = udpSocket.socket();
		    socket.setSoTimeout(timeout);
		    
		    // 受信バッファ
		    ByteArrayOutputStream recvBuffer = new ByteArrayOutputStream();

		    // 指定時間経過まで
		    long expire = System.currentTimeMillis() + timeout;

		    do {

		    	// タイムアウトが経過した場合は例外を投げる
		        if (expire < System.currentTimeMillis()) {
		            throw new ProtocolFatalException(
		            	"MEWT0-E0001",
		            	"通信中にタイムアウトが発生しました。");
		        }

				// 受信処理
		        byte[] data = new byte[4096];
		    	DatagramPacket packet = new DatagramPacket(data, data.length);
		        // Each datagram goes into a fresh 4096-byte array, and receive truncates any
		        // longer datagram.
		        socket.receive(packet);

				// 受信バイト数が-1の場合はSocketがクローズされているので例外
				if (packet.getLength() == -1) {
					throw new ProtocolFatalException(
						"MEWT0-E0002",
						"通信中にソケットが閉じられました。");
					}
		        
		        // Bytes are appended until the first CR, and bytes after it in the same datagram
		        // are dropped; a datagram without a CR leaves the frame open so the next datagram
		        // continues it.
		        int len = packet.getLength();
		        for (int i = 0; i < len; i++) {
		        	// マイウト電文の取得
		        
		        	byte value = data[i];

		        	// CRで電文終了
		        	if (value == 13) {
		        		commandBytes = recvBuffer.toByteArray();
		        		// toByteArray returns an array even when nothing was buffered, so the loop
		        		// breaks at the first CR.
		        		if (commandBytes != null) {
		        			break;
		        		}
		        	}
		        	else {
		        		// バッファに受信バイトを追加
		        		recvBuffer.write(value);
		        	}
		        }

		    } while (commandBytes == null);
	    } catch (SocketTimeoutException e) {
            throw new ProtocolFatalException(
	            	"MEWT0-E0001",
	            	"通信中にタイムアウトが発生しました。");
	    } catch (ProtocolException e) {
	    	// Only SocketTimeoutException is translated; ProtocolException and every other
	    	// exception propagate unchanged.
	    	throw e;
	    } catch (Exception e) {
	    	throw e;
	    }
	    
		return commandBytes;
	}

	/**
	 * 先頭アドレスから指定デバイス数進めたアドレス文字列を求める<br>
	 * 16進デバイスの場合はワード番号と16進のビット番号で表す<br>
	 *
	 * @param device 論理デバイスタイプ
	 * @param startAddr 先頭デバイス番号文字列(16進数の場合16進文字列を指定)
	 * @param length 指定デバイス数
	 * @return 物理デバイス番号
	 */
	public static String getAddr(MewtocolEnumFP0HDeviceType device, String startAddr, int length) throws Exception {
		// When getValueType1 is 16, the last character of startAddr is a hex bit number and the
		// rest is a decimal word number, and adding length to the bit carries into the word. For
		// example "12F" with length 3 gives word 12 + (15+3)/16 = 13 and bit 18 % 16 = 2, so
		// "0132". Otherwise startAddr is decimal and the sum is printed with four digits, or five
		// for function type "RD": "100" plus 5 gives "0105" or "00105".
		String result = null;
		try {
			String fmt = "%04d";
			if ("RD".equals(device.getFuncType())) {
				fmt = "%05d";
			}
			if (device.getValueType1() == 16) {
				int baseNo = 0;
				int bitNo = 0;
				
				// A one-character address is a bit number alone with word 0; an empty address
				// makes substring throw, which is reported as the unexpected-error warning.
				if (startAddr.length() > 1) {
					String strBaseNo = startAddr.substring(0, startAddr.length() - 1);
					baseNo = Integer.parseInt(strBaseNo, 10);
				}
				String strBitNo = startAddr.substring(startAddr.length() - 1, startAddr.length());
				bitNo = Integer.parseInt(strBitNo, 16);
				result = 
						String.format("%03d", (baseNo + ((bitNo + length) / 16))) + 
						String.format("%01X", ((bitNo + length) % 16));
			}
			else {
				int baseNo = 0;
				baseNo = Integer.parseInt(startAddr, 10);
				result = String.format(fmt, (baseNo + length));
			}
		}
		catch (NumberFormatException e) {
			throw new ProtocolWarnException(
				"MEWT7-E0108",
				"指定のアドレス[" + startAddr + "]に無効な文字が入力されています。:" + e.getMessage());
		}
		catch (Exception e) {
			throw new ProtocolWarnException(
				"MEWT7-E0109",
				"指定のアドレス[" + startAddr + "]の変換で予期せぬエラーが発生しました。:" + e.getMessage());
		}
		return result;
	}

	/**
	 * 先頭アドレスから指定デバイス数進めたアドレス文字列を求める<br>
	 * RCCコマンドのビットデバイスで16進の場合はワード番号のみを返す<br>
	 *
	 * @param device 論理デバイスタイプ
	 * @param startAddr 先頭デバイス番号文字列(16進数の場合16進文字列を指定)
	 * @param length 指定デバイス数
	 * @return 物理デバイス番号
	 */
	public static String getAddr2(MewtocolEnumFP0HDeviceType device, String startAddr, int length) throws Exception {
		// Only an RCC bit device with getValueType1 16 is read as word plus hex bit, and then only
		// the carried word number is returned, with four digits: "12F" with length 3 gives "0013".
		// Every other device adds length to a decimal address and uses five digits for "RD", four
		// otherwise.
		String result = null;
		try {
			String fmt = "%04d";
			if ("RD".equals(device.getFuncType())) {
				fmt = "%05d";
			}
			// RCCコマンドのbit読みの場合は、アドレス管理が異なるのでこの変換をする
			if ("RCC".equals(device.getFuncType()) && device.isBitDevice()) {
				if (device.getValueType1() == 16) {
					int baseNo = 0;
					int bitNo = 0;
					
					if (startAddr.length() > 1) {
						String strBaseNo = startAddr.substring(0, startAddr.length() - 1);
						baseNo = Integer.parseInt(strBaseNo, 10);
					}
					String strBitNo = startAddr.substring(startAddr.length() - 1, startAddr.length());
					bitNo = Integer.parseInt(strBitNo, 16);
					result = 
							String.format("%04d", (baseNo + ((bitNo + length) / 16)));
				}
				else {
					int baseNo = 0;
					baseNo = Integer.parseInt(startAddr, 10);
					result = String.format(fmt, (baseNo + length));
				}
			}

			// それ以外のAddressへの変換はそのまま
			else {
				int baseNo = 0;
				baseNo = Integer.parseInt(startAddr, 10);
				result = String.format(fmt, (baseNo + length));
			}

		}
		catch (NumberFormatException e) {
			throw new ProtocolWarnException(
				"MEWT7-E0108",
				"指定のアドレス[" + startAddr + "]に無効な文字が入力されています。:" + e.getMessage());
		}
		catch (Exception e) {
			throw new ProtocolWarnException(
				"MEWT7-E0109",
				"指定のアドレス[" + startAddr + "]の変換で予期せぬエラーが発生しました。:" + e.getMessage());
		}
		return result;
	}
}
