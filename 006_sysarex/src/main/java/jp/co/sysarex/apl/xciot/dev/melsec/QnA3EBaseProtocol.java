/*
 * Reads PLC device memory over the QnA-compatible 3E frame protocol, on TCP or UDP, and turns the
 * replies into records to store. reload must run first, since connect, read and the timing getters
 * all read the stored DeviceConfig. connect opens a TCP channel on a one-thread channel group, or
 * binds a UDP channel and proves the peer answers. read builds a word-read frame, sends it on
 * whichever socket is open, and decodes the reply bytes by value type. getWriteObject and
 * getBlockWriteObject turn a result into insert or delete records, and close releases the socket
 * and the thread group.
 */
package jp.co.sysarex.apl.xciot.dev.melsec;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import jp.co.sysarex.apl.common.dbm.XCDataJsonStore;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.common.utils.XCStringUtils;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.process.ValueBaseRecord;
import jp.co.sysarex.process.ValueDeleteRecord;
import jp.co.sysarex.process.ValueInsertRecord;
import jp.co.sysarex.process.device.EnumDataType;
import jp.co.sysarex.process.device.protocol.AbstractProtocol;
import jp.co.sysarex.process.device.protocol.ProtocolCommand;
import jp.co.sysarex.process.device.protocol.ProtocolException;
import jp.co.sysarex.process.device.protocol.ProtocolFatalException;
import jp.co.sysarex.process.device.protocol.ProtocolReadParams;
import jp.co.sysarex.process.device.protocol.ProtocolWarnException;
import jp.co.sysarex.protocol.ArrayUtils;
import jp.co.sysarex.protocol.melsec.MCPEnumQnA3EDeviceType;
import jp.co.sysarex.protocol.melsec.MCPQnA3EFrame;
import jp.co.sysarex.protocol.melsec.MCPQnA3EReplyCommand;
import jp.co.sysarex.protocol.melsec.MCPQnA3EWordReadCommand;

public class QnA3EBaseProtocol extends AbstractProtocol {

	/**
	 * Set only by reload; every method that reads settings dereferences it, so calling them before
	 * reload fails.
	 */
	protected DeviceConfig deviceConfig = null;

	protected AsynchronousSocketChannel socket = null;
	protected DatagramChannel udpSocket = null;

	/**
	 * Chosen in connect from the "protocol" setting; it decides which of the two sockets read,
	 * isConnect and close use.
	 */
	protected boolean isUdpSocket = false;

	protected String hostName = null;
	protected int portNo = 0;
	protected int localPortNo = 0;

	/**
	 * Created once by connect and reused across reconnects until close shuts it down and nulls it.
	 */
	protected AsynchronousChannelGroup threadGroup = null;

	//スレッドファクトリ
	private static ThreadFactory processThreadFactory = new ThreadFactory() {
  		 private ThreadFactory defaultFactory = Executors.defaultThreadFactory();
  		 private Long threadNo = 0L;
  		 @Override
  		 public Thread newThread(Runnable run) {
		    //シングルトンでデフォルトのファクトリーを使用する。
			Thread thread = defaultFactory.newThread(run);
  		 	synchronized (threadNo) {
  		 		threadNo = threadNo + 1;
  		 	}
		    thread.setName("QnA3E-TcpTH[" + threadNo + "]");
		    return thread;
  		 }
	};

	public QnA3EBaseProtocol() {
	}

	public String getDevice(DeviceValueConfig vConfig) {
		/* デバイスポイント単位での設定 */
		String deviceType = (String)vConfig.getConfig("deviceType");
		String startAddr = (String)vConfig.getConfig("startAddr");
		String length = (String)vConfig.getConfig("length");
		// Joins type, start address and length, e.g. "D", "100" and "10" give "D100-10".
		return deviceType + startAddr + "-" + length;
	}

	public String getUrl(DeviceConfig deviceConfig) {
		String hostName = deviceConfig.getStrConfig("hostName");
		return hostName;
	}

	public int getConnectRetryTm() {
		//コネクション・リトライ時間
		Integer connectRetryTime = deviceConfig.getIntConfig("connectRetryTm");
		//最低10000mS
		if(connectRetryTime==null || connectRetryTime < 10000) connectRetryTime = 10000;
		return connectRetryTime;
	}

	public int getCycleTm() {
    	//リードサイクルタイム設定
        int cycleTm = 1000;
        for(String key : deviceConfig.getDeviceValueMap().keySet()) {
        	DeviceValueConfig vConfig = deviceConfig.getDeviceValueConfig(key);
        	// 最小のサイクルタイムを設定(1/2)
        	int tm = vConfig.getCycleTime();
        	// Half of each value's cycle time is compared against the running minimum, starting at
        	// 1000; e.g. cycle times 500 and 3000 give min(1000,250)=250 and then
        	// min(250,1500)=250.
        	cycleTm = Math.min(cycleTm, tm / 2);
        }
        // The floor of 20 also covers fast values, e.g. a 30 ms cycle halves to 15 and is raised
        // to 20.
        if(cycleTm<=20) cycleTm = 20;
        return cycleTm;
	}

	public void reload(DeviceConfig deviceConfig) throws ProtocolException {
		this.deviceConfig = deviceConfig;
	}

  	@Override
	public void connect() throws ProtocolException {

  		hostName = deviceConfig.getStrConfig("hostName");
  		portNo = deviceConfig.getIntConfig("portNo");
  		localPortNo = deviceConfig.getIntConfig("localPortNo", 0);

		int connectTimeout = deviceConfig.getIntConfig("connectTimeout", 3000);

		try {
			String protocol = deviceConfig.getStrConfig("protocol");
			isUdpSocket = "udp".equals(protocol);

			// Kept when it already exists, so a reconnect after a failure reuses the same single
			// worker thread.
			if(threadGroup==null) {
				// 単一Socketのため、1スレッドのスレッドグループで処理する。
				threadGroup = AsynchronousChannelGroup.withFixedThreadPool(1, processThreadFactory);
			}

	  		if(!isUdpSocket) {
		    	// 通信用のソケットオープン
		    	socket = AsynchronousSocketChannel.open(this.threadGroup);
				// リモート側のポートに接続要求
				socket.connect(new InetSocketAddress(hostName, portNo)).get(connectTimeout, TimeUnit.MILLISECONDS);
	  		}else {
	  			//UDP接続
	  			// 通信用のソケットオープン
        		udpSocket = DatagramChannel.open();
        		udpSocket.setOption(StandardSocketOptions.SO_REUSEADDR, true);
        		// A localPortNo of 0, the default, lets the system pick an ephemeral port.
        		udpSocket.bind(new InetSocketAddress(localPortNo));
        		try {
        			//UDP接続はコネクションレスなので、接続テストを実行する
        			udpConnectTest();
        		}catch(Exception ex) {
        			//ソケットクローズ
        			udpSocket.disconnect();
        			udpSocket.close();
        			// Rethrown after closing; a ProtocolException from the test passes through
        			// unchanged, while other errors are wrapped as E0000 below.
        			throw ex;
        		}
	  		}

		}catch(ProtocolException ex) {
			// Protocol errors are kept as they are, so callers still see codes such as E0104 from
			// the UDP test.
			throw ex;

		}catch(Exception ex) {
			//ソケットクローズ
			if(socket!=null) {
				try { socket.close(); } catch(Exception ex2) { ; }
			}
			if(udpSocket!=null) {
				try { udpSocket.disconnect(); } catch(Exception ex2) { ; }
			}
			if(udpSocket!=null) {
				try { udpSocket.close(); } catch(Exception ex2) { ; }
			}
			//ソケット開放
			socket = null;
			// Both fields are nulled so that isConnect reports false after a failed attempt.
			udpSocket = null;
			//異常を上位に返す
			throw new ProtocolException("QNA3E-E0000","接続で異常が発生しました。(" + hostName + ":" + portNo + ")");
		}
	}

	@Override
	public void close() throws ProtocolException {

		if(!isUdpSocket) {
			if(socket!=null) {
			  	try {
			  		socket.close();
		  		}catch(IOException e) {
		  			e.printStackTrace();
			  	}
		  	}
			socket = null;
		}else {
			if(udpSocket!=null) {
			  	try {
			  		udpSocket.disconnect();
			  		udpSocket.close();
		  		}catch(IOException e) {
		  			e.printStackTrace();
			  	}
		  	}
			udpSocket = null;
		}

		//スレッドをシャットダウンさせる。
		if(threadGroup!=null) {
			//スレッドプールグループをシャットダウン
		    try {
		    	//新たにタスクは受け付けないが、実行中のタスクは完了する。
		    	threadGroup.shutdown();
		    	//実行中のタスクの終了を待機(60s)
	    		if(threadGroup.awaitTermination(60, TimeUnit.SECONDS)==false) {
			    	//タイムアウトが発生
	    			threadGroup.shutdownNow();           // Cancel currently executing tasks
			    	//タスクの終了を待機(60s)
					if(threadGroup.awaitTermination(60, TimeUnit.SECONDS)==false) {
						XCWebLog.info("EXECUTER did not terminate");
					}
		    	}
		    } catch (Exception ie) {
			   	//割り込み等が発生
		    	try { threadGroup.shutdownNow(); } catch(Exception ex) { ; } // ignore/reset
		    	// Preserve interrupt status
		    	Thread.currentThread().interrupt();
		    }
		    // Nulled so the next connect builds a fresh group; a group that has been shut down
		    // cannot open channels.
		    threadGroup = null;
		}
	}

	@Override
	public boolean isConnect() throws ProtocolException {

		// Only the local channel state is checked; no traffic is sent, so a peer that went away
		// unnoticed still counts as connected.
		if(!isUdpSocket) {
			//通信ソケットの有無をチェック
			if(socket==null) return false;
			//通信ソケットがオープン状態かをチェック
			if(socket.isOpen()==false) return false;

		}else {
			//通信ソケットの有無をチェック
			if(udpSocket==null) return false;
			//通信ソケットがオープン状態かをチェック
			if(udpSocket.isOpen()==false) return false;
		}
		return true;
	}

	@Override
	public Object read(DeviceValueConfig vConfig, ProtocolReadParams params) throws ProtocolException {

		Object result = null;

		try {
			int connectTimeout = deviceConfig.getIntConfig("connectTimeout", 3000);

			String device = vConfig.getStrConfig("deviceType");
			String startAddrValueType = vConfig.getStrConfig("startAddrValueType");
			String startAddr = vConfig.getStrConfig("startAddr");
			int length = vConfig.getIntConfig("length");
			String valueType = vConfig.getStrConfig("valueType");
			String strSubCommand = vConfig.getStrConfig("subCommand", "FFFF");
			// Settings are hex strings, e.g. "FFFF" parses to 0xFFFF, which below means "keep the
			// command's default subcommand".
			int subCmd = Integer.parseInt(strSubCommand,16);
			String strNetworkNo = vConfig.getStrConfig("networkNo","0");
			String strPcNo = vConfig.getStrConfig("pcNo","FF");
			String strIoNo = vConfig.getStrConfig("ioNo","03FF");
			String strStationNo = vConfig.getStrConfig("stationNo","0");
			String strTimer = vConfig.getStrConfig("timer","0");

			String useByteOrderConfig = vConfig.getStrConfig("useByteOrderConfig","0");
			String strByteOrder = vConfig.getStrConfig("byteOrder");
			String strByteSwap = vConfig.getStrConfig("byteSwap");

			int columnTestMode = vConfig.getIntConfig("columnTestMode", 0);

			// Routing fields are parsed as hex with their defaults, e.g. pcNo "FF" is 255 and ioNo
			// "03FF" is 1023, then narrowed to byte or short for the frame.
			int networkNo = Integer.parseInt(strNetworkNo,16);
			int pcNo = Integer.parseInt(strPcNo,16);
			int ioNo = Integer.parseInt(strIoNo,16);
			int stationNo = Integer.parseInt(strStationNo,16);
			int timer = Integer.parseInt(strTimer,16);

			/* デバイス番号はMCPEnumQnA3EDeviceTypeから取得する */
			MCPEnumQnA3EDeviceType deviceType = MCPEnumQnA3EDeviceType.toEnum(device);
			if(deviceType==null) throw new ProtocolWarnException("QNA3E-E0103","指定のデバイス[" + device + "]が正しくありません。");

			// getStartAddr supplies the address only when startAddrValueType is none of oct, dec
			// or hex; otherwise one of the parses below overwrites it, e.g. "17" as oct gives 15
			// and as hex gives 23.
			int addr = getStartAddr(device,startAddr);
			try {
				/* 数値変換 */
				if("oct".equals(startAddrValueType)) addr = Integer.parseInt(startAddr,8);
				if("dec".equals(startAddrValueType)) addr = Integer.parseInt(startAddr,10);
				if("hex".equals(startAddrValueType)) addr = Integer.parseInt(startAddr,16);

			}catch(Exception ex) {
				throw new ProtocolWarnException("QNA3E-E0108","指定の開始アドレス[" + startAddr + "]に無効な文字が入力されています。");
			}

			// length is cast to short, so it is the point count sent in the request.
			MCPQnA3EWordReadCommand wrc = new MCPQnA3EWordReadCommand(deviceType,addr,(short)length);

			/* サブコマンドが指定(最大値以外)の場合 */
			if(subCmd!=0xFFFF) {
				//サブコマンドを設定する、未設定の場合デフォルトのサブコマンドとなる。
				wrc.setSubCommand((short)subCmd);
			}

			MCPQnA3EFrame frame = new MCPQnA3EFrame(true,false,wrc);
			frame.setNetworkNo((byte)networkNo);
			frame.setPcNo((byte)pcNo);
			frame.setIoNo((short)ioNo);
			frame.setStationNo((byte)stationNo);
			frame.setTimer((byte)timer);

			MCPQnA3EFrame responseFrame = null;
			// The same connectTimeout also bounds the wait for the reply.
			if(!isUdpSocket) responseFrame = frame.writeSocket(socket, connectTimeout);
			else responseFrame = frame.writeUdpSocket(hostName,portNo,connectTimeout,udpSocket);
			MCPQnA3EWordReadCommand cmd = (MCPQnA3EWordReadCommand)responseFrame.getCommand();

			byte[] bytes = cmd.getByteList();

			//Little Endian
			ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;
			//バイトスワップ(既定は無効)
			boolean isSwap = false;

			// Only the exact strings "1" and "b" switch swapping and big-endian on; any other
			// value or a missing one keeps the defaults.
			if("1".equals(strByteSwap)) isSwap = true;
			if("b".equals(strByteOrder)) byteOrder = ByteOrder.BIG_ENDIAN;

			//バイトオーダー指定のオプション設定が未設定の場合のデバイスデフォルト値を設定する
			if("0".equals(useByteOrderConfig)) {
				byteOrder = ByteOrder.LITTLE_ENDIAN;
				if(deviceType.isBitDevice()) valueType = "bit";
				else if(deviceType.isWordDevice()) valueType = "ushort";
				else if(deviceType.isDWordDevice()) valueType = "uint";
			}

			if("bit".equals(valueType)) {
				Boolean[] boolList = ArrayUtils.getBoolList2(bytes, byteOrder, isSwap);
				ArrayList<Short> array = new ArrayList<Short>();
				// Only the first length flags are kept, since the reply bytes can carry more bits
				// than requested; each becomes a Short 1 or 0.
				for(int i = 0; i < length; i++){
					array.add(boolList[i]==true?(short)1:(short)0);
				}
				result = array.toArray(new Short[0]);

			}else if("byte".equals(valueType)) {
				result = ArrayUtils.getByteList(bytes, byteOrder, isSwap);

			}else if("short".equals(valueType)) {
				result = ArrayUtils.getShortList(bytes, byteOrder, isSwap);

			}else if("int".equals(valueType)) {
				result = ArrayUtils.getIntList(bytes, byteOrder, isSwap);

			}else if("long".equals(valueType)) {
				result = ArrayUtils.getLongList(bytes, byteOrder, isSwap);

			}else if("ubyte".equals(valueType)) {
				result = ArrayUtils.getUByteList(bytes, byteOrder, isSwap);

			}else if("ushort".equals(valueType)) {
				result = ArrayUtils.getUShortList(bytes, byteOrder, isSwap);

			}else if("uint".equals(valueType)) {
				result = ArrayUtils.getUIntList(bytes, byteOrder, isSwap);

			}else if("ulong".equals(valueType)) {
				result = ArrayUtils.getULongList(bytes, byteOrder, isSwap);

			}else if("float".equals(valueType)) {
				result = ArrayUtils.getFloatList(bytes, byteOrder, isSwap);

			}else if("double".equals(valueType)) {
				result = ArrayUtils.getDoubleList(bytes, byteOrder, isSwap);

			}else if("string_sjis".equals(valueType)) {
				//バイト配列を指定文字コードで文字列に変換する。
				String value = new String(bytes,"SJIS");
				//文字列を変換する。
				result = XCStringUtils.convertString(value);

			}else if("string_utf8".equals(valueType)) {
				//バイト配列を指定文字コードで文字列に変換する。
				String value = new String(bytes,"UTF-8");
				//文字列を変換する。
				result = XCStringUtils.convertString(value);

			}else if("string_sjis_byte_reverse".equals(valueType)) {

				//バイト配列(byte)
				Byte[] byteList = ArrayUtils.getByteList(bytes, byteOrder, isSwap);
				byte[] byteArray = new byte[byteList.length];
				// Unboxes the Byte[] from getByteList into a primitive array for the String
				// constructor.
				for(int i = 0; i < byteList.length; i++) {
					byteArray[i] = byteList[i];
				}
				//バイト配列を指定文字コードで文字列に変換する。
				String value = new String(byteArray,"SJIS");
				//文字列を変換する。
				result = XCStringUtils.convertString(value);

			}else if("string_utf8_byte_reverse".equals(valueType)) {
				//バイト配列(byte)
				Byte[] byteList = ArrayUtils.getByteList(bytes, byteOrder, isSwap);
				byte[] byteArray = new byte[byteList.length];
				for(int i = 0; i < byteList.length; i++) {
					byteArray[i] = byteList[i];
				}
				//バイト配列を指定文字コードで文字列に変換する。
				String value = new String(byteArray,"UTF-8");
				//文字列を変換する。
				result = XCStringUtils.convertString(value);
			}

			// The decoded value is wrapped in a one-element list before defaultConvertRecord; an
			// unmatched valueType leaves it null.
			ArrayList<Object> array = new ArrayList<Object>();
			array.add(result);

			result = this.defaultConvertRecord(vConfig,array,null,null);

			return result;

		}catch(ProtocolException ex) {
			throw ex;

		}catch(Exception ex) {
			// An ExecutionException is reported as fatal, E0101; any other failure is a warning,
			// E0102.
			if(ex instanceof ExecutionException) {
				throw new ProtocolFatalException("QNA3E-E0101","データが取得できません。(" +
						vConfig.getValueName() + "):" + ex.getMessage());
			}
			throw new ProtocolWarnException("QNA3E-E0102","データが取得できません。(" +
					vConfig.getValueName() + "):" + ex.getMessage());
		}
	}

	@Override
	public EnumDataType getDataType(DeviceValueConfig vConfig, ProtocolReadParams params) throws Exception {
		String dataConvertJson = vConfig.getStrConfig("dataConvertJson");
		// FREE versus RECORD follows the same dataConvertJson test that getWriteObject uses to
		// pick its result shape.
		if(dataConvertJson==null || dataConvertJson.length()==0) {
			return EnumDataType.TYPE_FREE;
		}
		return EnumDataType.TYPE_RECORD;
	}

	@Override
	public void executeCommand(ProtocolCommand command) throws Exception {
		Object result = null;
		// Only "test" triggers a read; any other command sets a null result.
		if("test".equals(command.getCommand())) {
			DeviceValueConfig vConfig = (DeviceValueConfig)command.getParamValue();
			result = read(vConfig,command.getParams());
		}
		command.setResult(result);
	}

	protected boolean udpConnectTest() throws Exception {
		int connectTimeout = deviceConfig.getIntConfig("connectTimeout", 3000);

		// Sends a fixed five-byte reply request; a null response frame means no answer and becomes
		// fatal error E0104.
		MCPQnA3EReplyCommand reply = new MCPQnA3EReplyCommand(new byte[] {'A','B','C','D','E'});
		MCPQnA3EFrame replyFrame = new MCPQnA3EFrame(true,false,reply);
		MCPQnA3EFrame responseFrame = replyFrame.writeUdpSocket(hostName,portNo,connectTimeout,udpSocket);
		if(responseFrame==null) {
			throw new ProtocolFatalException("QNA3E-E0104","接続先から応答がありません。");
		}
		return true;
	}

	protected int getStartAddr(String device,String start) {
		int addr = 0;
		return addr;
	}
	/**
	 * Indexes idx02 on column t, the millisecond timestamp that getWriteObject writes into every
	 * record.
	 */
	public XCDataJsonStore.XCDataJsonStoreConfig getStoreConfigObject(DeviceValueConfig vConfig,XCDataJsonStore.XCDataJsonStoreConfig config) throws Exception {
		//idx02にタイムスタンプカラム(t)を設定する。
		config.setIndexFieldName("idx02","t");
		return config;
	}

	@Override
	public ValueBaseRecord[] getWriteObject(DeviceValueConfig vConfig, Object result, ProtocolReadParams params) throws Exception {
		// A null result yields no records at all, not an empty array.
		if(result==null) return null;
		String dataConvertJson = vConfig.getStrConfig("dataConvertJson");
		if(dataConvertJson==null || dataConvertJson.length()==0) {
			long timestamp = System.currentTimeMillis();
			BigDecimal bigTimestamp = new BigDecimal(timestamp);
			// The key is milliseconds times 1000, e.g. 1234 ms gives key 1234000, and t keeps the
			// plain 1234.
			BigDecimal key = bigTimestamp.multiply(BigDecimal.valueOf(1000)); //ミリ秒を1000倍
			ValueBaseRecord resultRecord = new ValueInsertRecord(key,result);
			//タイムスタンプを保存するカラムはt=(ミリ秒)とする。
			resultRecord.setKeyValue("t", BigDecimal.valueOf(timestamp));
			return new ValueBaseRecord[] { resultRecord };
		}
		@SuppressWarnings("unchecked")
		Map<String,Object> map = (Map<String,Object>)result;
		@SuppressWarnings("unchecked")
		LinkedHashMap<String,Column> convColumnMap = (LinkedHashMap<String,Column>)map.get("columns");
		@SuppressWarnings("unchecked")
		ArrayList<Object> resultArray = (ArrayList<Object>)map.get("records");

		BigDecimal timestamp = new BigDecimal(System.currentTimeMillis());
		ArrayList<ValueBaseRecord> array = new ArrayList<ValueBaseRecord>();
		for(int i = 0; i < resultArray.size(); i++) {
			// All records share one timestamp and get i added to the scaled key, e.g. at 1234 ms
			// three records get keys 1234000, 1234001 and 1234002.
			BigDecimal key = timestamp.multiply(BigDecimal.valueOf(1000)).add(BigDecimal.valueOf(i)); //ミリ秒を1000倍+連番
			ValueBaseRecord resultRecord = new ValueInsertRecord(key,resultArray.get(i));
			//タイムスタンプを保存するカラムはt=(ミリ秒)とする。
			resultRecord.setKeyValue("t", timestamp);
			array.add(resultRecord);
		}
		return array.toArray(new ValueBaseRecord[0]);
	}

	public ValueBaseRecord[] getBlockWriteObject(DeviceValueConfig vConfig, Object result) throws Exception {
		Long databaseMaxRecord = vConfig.getLongConfig("databaseMaxRecord");
		// A delete record is returned only for a positive databaseMaxRecord; a missing value, 0 or
		// a negative one returns null.
		if(databaseMaxRecord!=null && databaseMaxRecord > 0) {
			long timestamp = System.currentTimeMillis();
			ValueBaseRecord resultRecord = new ValueDeleteRecord("t",databaseMaxRecord);
			//タイムスタンプを保存するカラムはt=(ミリ秒)とする。
			resultRecord.setKeyValue("t", BigDecimal.valueOf(timestamp));
			// The priority is the largest int, set together with the timestamp in column t.
			resultRecord.setPriority(Integer.MAX_VALUE); //最大値
			return new ValueBaseRecord[] { resultRecord };
		}
		return null;
	}

	/**
	 * バッファの配列にバイトオーダーを設定したバッファを作成し、その配列を返す。
	 * @param buffer
	 * @param byteOrder
	 * @return
	 */
	private byte[] convertEndian(ByteBuffer buffer,ByteOrder byteOrder) {
		//元のバイト配列
		byte[] originalArray = buffer.array();
		//元のバイト配列をBufferでラップ
		ByteBuffer newBuffer = ByteBuffer.wrap(originalArray);
		//バイトオーダーの設定（配列の内容は変わらない）
		newBuffer.order(byteOrder);
		//バイト配列を返す。
    	return newBuffer.array();
	}

}
