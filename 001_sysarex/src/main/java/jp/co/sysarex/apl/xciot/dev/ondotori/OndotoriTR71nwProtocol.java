/*
 * Polls a networked logger over TCP for the current values of its two channels. connect reads the
 * host from the device configuration and checks that it can be reached. Each read then opens its
 * own short-lived socket, sends a read-current command frame addressed by the remote serial, and
 * turns the two raw channel values into one record. getWriteObject turns the "records" list of
 * that result into insert records keyed by time, and getBlockWriteObject can add a delete that
 * trims the store. reload must run before any method that uses deviceConfig, and connect must run
 * before read, because connect fills hostName, portNo and threadGroup.
 */
package jp.co.sysarex.apl.xciot.dev.ondotori;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import jp.co.sysarex.apl.common.dbm.XCDataJsonStore;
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
import jp.co.sysarex.protocol.tandd.TR7nwCommand;
import jp.co.sysarex.protocol.tandd.TR7nwCommandFrame;
import jp.co.sysarex.protocol.tandd.TR7nwReadCurrentCommand;

public class OndotoriTR71nwProtocol extends AbstractProtocol {
	
	/**
	 * Set only by reload and null until then, so getCycleTm, getConnectRetryTm and connect fail
	 * before the first reload.
	 */
	private DeviceConfig deviceConfig = null;
	/**
	 * Holds only the outcome of the last connect probe; no socket stays open between calls.
	 */
	private boolean isConnect = false;
	protected String hostName = null;
	protected int portNo = 0;
	protected AsynchronousChannelGroup threadGroup = null;
	
	/**
	 * プロセススレッド用のスレッドファクトリ
	 */
	private static ThreadFactory processThreadFactory = new ThreadFactory() {
	    private ThreadFactory defaultFactory = Executors.defaultThreadFactory();
	    // Counter shared by every thread this factory creates, so the first thread is named
	    // TR71nw-TcpTH[1] and the second TR71nw-TcpTH[2].
	    private Long threadNo = 0L;
	    public Thread newThread(Runnable r) {
	        Thread thread = defaultFactory.newThread(r);
	        synchronized (threadNo) {
	            threadNo++;
	        }
	        thread.setName("TR71nw-TcpTH["+threadNo+"]");
	        return thread;
	    }
	};
	
	public String getDevice(DeviceValueConfig vConfig) {
		String serial = (String)vConfig.getConfig("remoteSerial");
		return serial;
	}
	
	public String getUrl(DeviceConfig deviceConfig) {
		String host = deviceConfig.getStrConfig("hostName");
		return host;
	}

	/**
	 * デバイス接続リトライ間隔を取得します。
	 * @return 接続リトライ間隔
	 */
	public int getConnectRetryTm() {
		// Falls back to 10000 ms when the setting is absent.
		Integer tm = deviceConfig.getIntConfig("connectRetryTm");
		if(tm == null) {
			tm = 10000;
		}
		return tm;
	}
	
	public int getCycleTm() {
		// The loop keeps the smaller of the running value and half of each value's cycle time, and
		// the floor below raises anything at or under 30000 back to 30000; since the start is
		// 30000, the result is 30000 in every case, e.g. a 20000 ms cycle gives 10000, which
		// becomes 30000.
		int cycleTm = 30000;
		for(String key : deviceConfig.getDeviceValueMap().keySet()) {
			DeviceValueConfig vConfig = deviceConfig.getDeviceValueConfig(key);
			int tm = vConfig.getCycleTime();
			cycleTm = Math.min(cycleTm, tm/2);
		}
		if(cycleTm <= 30000) {
			cycleTm = 30000;
		}
		return cycleTm;
	}
	
	public void reload(DeviceConfig deviceConfig) throws ProtocolException {
		this.deviceConfig = deviceConfig;
	}
	
	public void connect() throws ProtocolException {
		try {
			hostName = deviceConfig.getStrConfig("hostName");
			// The port is fixed and not read from the configuration.
			portNo = 57172;
			// The single-thread group is created once and then reused by later connects and by
			// every read.
			if(threadGroup == null) {
				threadGroup = AsynchronousChannelGroup.withFixedThreadPool(1, processThreadFactory);
			}
			// サーバに接続
			try(AsynchronousSocketChannel socket = AsynchronousSocketChannel.open(threadGroup)) {
				// The socket exists only for this probe; try-with-resources closes it once the
				// connect completes within 3 seconds, and a timeout or refusal leaves isConnect
				// false.
				socket.connect(new InetSocketAddress(hostName, portNo)).get(3000, TimeUnit.MILLISECONDS);
			} catch(Exception ex) {
				throw ex;
			}
			isConnect = true;
		} catch(Exception ex) {
			// Any failure, including an unresolved host, is reported under the same code with host
			// and port.
			throw new ProtocolException("E-TR71nw-001","接続できません。("+hostName+":"+portNo+")");
		}
	}
	
	public void close() throws ProtocolException {
		// Only clears the flag, because read opens and closes its own socket.
		isConnect = false;
	}
	
	public boolean isConnect() throws ProtocolException {
		return isConnect;
	}
	
	public EnumDataType getDataType(DeviceValueConfig vConfig, ProtocolReadParams params) throws Exception {
		return EnumDataType.TYPE_RECORD;
	}
	
	public Object read(DeviceValueConfig vConfig,ProtocolReadParams params) throws ProtocolException {
		@SuppressWarnings("unused")
		int testMode = vConfig.getIntConfig("columnTestMode", 0);
		Object result = null;
		String remoteSerial = vConfig.getStrConfig("remoteSerial");
		try(AsynchronousSocketChannel socket = AsynchronousSocketChannel.open(threadGroup)) {
			socket.connect(new InetSocketAddress(hostName, portNo)).get(3000, TimeUnit.MILLISECONDS);
			// The serial is hexadecimal text; a non-hex value throws NumberFormatException, which
			// ends up as warning E-TR71nw-201.
			long serialValue = Long.valueOf(remoteSerial,16);
			TR7nwCommand cmd1 = new TR7nwReadCurrentCommand();
			TR7nwCommandFrame frame1 = new TR7nwCommandFrame(serialValue,cmd1);
			frame1.writeSocket(socket);
			TR7nwCommandFrame resultFrame = frame1.readSocket(socket);
			TR7nwReadCurrentCommand resCmd = (TR7nwReadCurrentCommand)resultFrame.getCommand();
			int v1 = resCmd.getValue1();
			int v2 = resCmd.getValue2();
			// 生値 = (測定値 + 100) * 10
			BigDecimal ch1 = new BigDecimal((double)v1/10.0 - 100.0);
			BigDecimal ch2 = new BigDecimal((double)v2/10.0 - 100.0);
			// Rounding to two places strips the binary fraction noise that the double constructor
			// carries, so 25.3 is stored exactly as 25.30.
			ch1 = ch1.setScale(2,RoundingMode.HALF_UP);
			ch2 = ch2.setScale(2,RoundingMode.HALF_UP);
			ArrayList<Object> array = new ArrayList<>();
			LinkedHashMap<String,Object> record = new LinkedHashMap<>();
			record.put("time", System.currentTimeMillis());
			record.put("serial", remoteSerial);
			record.put("ch1", ch1);
			record.put("ch2", ch2);
			array.add(record);
			// time and serial are added with putKey and the channels with put, each tagged num or
			// str for defaultConvertRecord.
			ColumnsMap fields = new ColumnsMap();
			fields.putKey("time", "num");
			fields.putKey("serial", "str");
			fields.put("ch1", "num");
			fields.put("ch2", "num");
			result = defaultConvertRecord(vConfig,array,fields,null);
		} catch(ProtocolException ex) {
			throw ex;
		} catch(Exception ex) {
			// A failed connect future surfaces as ExecutionException and is treated as fatal; a
			// TimeoutException from get, a bad serial or an unexpected response command type is
			// only a warning.
			if(ex instanceof ExecutionException) {
				throw new ProtocolFatalException("E-TR71nw-200","データが取得できません。("+vConfig.getValueName()+"):"+ex.getMessage());
			} else {
				throw new ProtocolWarnException("E-TR71nw-201","データが取得できません。("+vConfig.getValueName()+"):"+ex.getMessage());
			}
		}
		return result;
	}
	
	public void readComplete(DeviceValueConfig vConfig,ProtocolReadParams params,Object result) throws ProtocolException {
	}
	
	/**
	 * コマンドを実行します。
	 * @param command コマンド
	 */
	public void executeCommand(ProtocolCommand command) throws Exception {
		Object result = null;
		// Only the "test" command reads, using the DeviceValueConfig carried as the parameter
		// value; any other command gets a null result.
		if("test".equals(command.getCommand())) {
			DeviceValueConfig vConfig = (DeviceValueConfig)command.getParamValue();
			result = read(vConfig,command.getParams());
		}
		command.setResult(result);
	}
	
	/**
	 * XCDataJsonStoreの設定を提供するオブジェクトを取得します。
	 * @param vConfig プロトコル設定
	 * @param config XCDataJsonStoreの設定
	 * @return XCDataJsonStoreの設定を提供するオブジェクト
	 */
	public XCDataJsonStore.XCDataJsonStoreConfig getStoreConfigObject(DeviceValueConfig vConfig,XCDataJsonStore.XCDataJsonStoreConfig config) throws Exception {
		// Index idx02 is bound to field t, the timestamp that getWriteObject and
		// getBlockWriteObject set on their records.
		config.setIndexFieldName("idx02", "t");
		return config;
	}
	
	/**
	 * 一括書き込みオブジェクトを取得します。
	 * @param vConfig プロトコル設定
	 * @param result データオブジェクト
	 * @return 一括書き込みオブジェクト
	 */
	public ValueBaseRecord[] getBlockWriteObject(DeviceValueConfig vConfig,Object result) throws Exception {
		Long databaseMaxRecord = vConfig.getLongConfig("databaseMaxRecord");
		// A missing or non-positive limit produces no delete record.
		if(databaseMaxRecord != null && databaseMaxRecord > 0) {
			long timestamp = System.currentTimeMillis();
			// One delete record on t carries the limit, is stamped with the current time, and gets
			// the largest int priority.
			ValueBaseRecord resultRecord = new ValueDeleteRecord("t",databaseMaxRecord);
			resultRecord.setKeyValue("t", BigDecimal.valueOf(timestamp));
			resultRecord.setPriority(Integer.MAX_VALUE);
			return new ValueBaseRecord[]{resultRecord};
		} else {
			return null;
		}
	}
	
	/**
	 * 書き込みオブジェクトを取得します。
	 * @param vConfig プロトコル設定
	 * @param result データオブジェクト
	 * @return 書き込みオブジェクト
	 */
	@SuppressWarnings("unchecked")
	public ValueBaseRecord[] getWriteObject(DeviceValueConfig vConfig,Object result,ProtocolReadParams params) throws Exception {
		// A null result gives null, and a non-Map result gives an empty array.
		if(result == null) {
			return null;
		}
		ArrayList<ValueBaseRecord> resultArray = new ArrayList<>();
		if(result instanceof Map) {
			LinkedHashMap<String,Object> map = (LinkedHashMap<String,Object>)result;
			List<Map<String,Object>> recordArray = (List<Map<String,Object>>)map.get("records");
			BigDecimal timestamp = new BigDecimal(System.currentTimeMillis());
			// Keys are timestamp * 1000 + index, so records from one call stay distinct: at 5000
			// ms, three records get keys 5000000, 5000001 and 5000002, all with t = 5000.
			for(int i=0;i<recordArray.size();i++) {
				BigDecimal key = timestamp.multiply(BigDecimal.valueOf(1000)).add(BigDecimal.valueOf(i));
				ValueBaseRecord resultRecord = new ValueInsertRecord(key,recordArray.get(i));
				resultRecord.setKeyValue("t", timestamp);
				resultArray.add(resultRecord);
			}
		}
		return resultArray.toArray(new ValueBaseRecord[] {});
	}
}
