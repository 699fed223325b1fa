/*
 * Polls a Modbus TCP device over an asynchronous socket and turns the returned coil or register
 * bytes into typed value arrays and storage records. connect opens the socket on a one-thread
 * channel group, and close tears down both the socket and the group. read sends one request per
 * unit number and decodes each reply by the configured value type. connect, getConnectRetryTm and
 * getCycleTm dereference the configuration set by reload, so reload must run first. getWriteObject
 * and getBlockWriteObject wrap results in timestamp-keyed insert records and an optional
 * size-limit delete record.
 */
package jp.co.sysarex.apl.xciot.dev.modbus;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import jp.co.sysarex.apl.common.dbm.XCDataJsonStore;
import jp.co.sysarex.apl.common.log.XCWebLog;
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
import jp.co.sysarex.protocol.modbus.ModbusConfig;
import jp.co.sysarex.protocol.modbus.ModbusFunction;
import jp.co.sysarex.protocol.modbus.ModbusFunctionRead;
import jp.co.sysarex.protocol.modbus.ModbusFunctionReadCoil;
import jp.co.sysarex.protocol.modbus.ModbusFunctionReadHoldingRegister;
import jp.co.sysarex.protocol.modbus.ModbusFunctionReaddInputRegister;
import jp.co.sysarex.protocol.modbus.ModbusFunctionReaddInputStatus;
import jp.co.sysarex.protocol.modbus.ModbusRequestMessage;

public class GeneralModbusTcpProtocol extends AbstractProtocol {

	/**
	 * Set only by reload and null until then.
	 */
	protected DeviceConfig deviceConfig = null;
	/**
	 * Holds the open channel from connect until close. It is null while disconnected, which
	 * isConnect reports as not connected.
	 */
	protected AsynchronousSocketChannel socket = null;
	protected String hostName = null;
	protected int portNo = 0;
	/**
	 * Created lazily by connect and reused across reconnects until close shuts it down and clears
	 * it.
	 */
	protected AsynchronousChannelGroup threadGroup = null;

	/**
	 * Names each pool thread with a counter shared by every instance of this class, so the third
	 * thread created anywhere is named Mod-TcpTH[3].
	 */
	private static ThreadFactory processThreadFactory = new ThreadFactory() {
		private ThreadFactory defaultFactory = Executors.defaultThreadFactory();
		private Long threadNo = 0L;
		@Override
		public Thread newThread(Runnable run) {
			Thread thread = defaultFactory.newThread(run);
			synchronized (threadNo) {
				threadNo += 1;
			}
			thread.setName("Mod-TcpTH["+threadNo+"]");
			return thread;
		}
	};


	/**
	 * Builds a display label from functionCode, startAddr and length. For example, function "03",
	 * start "100" and length "10" give "(03) 保持レジスタ 100-10". An unrecognised code leaves the
	 * prefix empty.
	 */
	@Override
	public String getDevice(DeviceValueConfig vConfig) {
		String functionCode = (String)vConfig.getConfig("functionCode");
		String deviceType = "";
		if ("01".equals(functionCode)) { deviceType = "(01) コイル "; }
		if ("02".equals(functionCode)) { deviceType = "(02) 入力 "; }
		if ("03".equals(functionCode)) { deviceType = "(03) 保持レジスタ "; }
		if ("04".equals(functionCode)) { deviceType = "(04) 入力レジスタ "; }
		String startAddr = (String)vConfig.getConfig("startAddr");
		String length = (String)vConfig.getConfig("length");
		return deviceType + startAddr + "-" + length;
	}

	@Override
	public String getUrl(DeviceConfig deviceConfig) {
		String hostName = deviceConfig.getStrConfig("hostName");
		return hostName;
	}

	/**
	 * Returns the reconnect interval in milliseconds with a floor of 10000, so a missing value and
	 * a value of 5000 both give 10000.
	 */
	@Override
	public int getConnectRetryTm() {
		Integer connectRetryTime = deviceConfig.getIntConfig("connectRetryTm");
		if (connectRetryTime == null || connectRetryTime<10000) { connectRetryTime = 10000; }
		return connectRetryTime;
	}

	/**
	 * Returns half of the shortest value cycle time, capped at 1000 and floored at 20. For cycle
	 * times 400 and 3000 it gives min(1000, 200, 1500) = 200. With no values configured it stays
	 * at 1000.
	 */
	@Override
	public int getCycleTm() {
		int cycleTm = 1000;
		for(String key : deviceConfig.getDeviceValueMap().keySet()) {
			DeviceValueConfig vConfig = deviceConfig.getDeviceValueConfig(key);
			int tm = vConfig.getCycleTime();
			cycleTm = Math.min(cycleTm, tm/2);
		}
		if (cycleTm <= 20) { cycleTm = 20; }
		return cycleTm;
	}

	@Override
	public void reload(DeviceConfig deviceConfig) throws ProtocolException {
		this.deviceConfig = deviceConfig;
	}

	/**
	 * Any failure, including a connect that takes longer than 3 seconds, closes the socket and
	 * channel group and is reported as ProtocolException E-MC-001 with the host and port.
	 */
	@Override
	public void connect() throws ProtocolException {
		hostName = deviceConfig.getStrConfig("hostName");
		portNo = deviceConfig.getIntConfig("portNo");
		deviceConfig.getStrConfig("protocol");
		try {
			if (threadGroup == null) {
				threadGroup = AsynchronousChannelGroup.withFixedThreadPool(1, processThreadFactory);
			}
			socket = AsynchronousSocketChannel.open(threadGroup);
			// The timed get blocks the caller until the connection completes, so read can use the
			// socket as soon as connect returns.
			socket.connect(new InetSocketAddress(hostName, portNo)).get(3000, TimeUnit.MILLISECONDS);
		} catch (Exception ex) {
			// close also shuts down the thread group, so the next connect creates a fresh one.
			try { close(); } catch(Exception e) {}
			socket = null;
			throw new ProtocolException("E-MC-001", "接続できません。("+ hostName + ":" + portNo +")");
		}
	}

	/**
	 * Each step checks for null first, so calling close on an already closed instance does nothing
	 * further.
	 */
	@Override
	public void close() throws ProtocolException {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		socket = null;
		// Shuts the pool down gracefully and waits up to 60 seconds, then forces shutdown and
		// waits another 60 seconds before logging. An interruption or other exception forces
		// shutdown and restores the thread's interrupt flag.
		if (threadGroup != null) {
			threadGroup.shutdown();
			try {
				if (!threadGroup.awaitTermination(60, TimeUnit.SECONDS)) {
					threadGroup.shutdownNow();
					if (!threadGroup.awaitTermination(60, TimeUnit.SECONDS)) {
						XCWebLog.info("EXECUTER did not terminate");
					}
				}
			} catch (Exception ie) {
				try { threadGroup.shutdownNow(); } catch(Exception e) {}
				Thread.currentThread().interrupt();
			}
			threadGroup = null;
		}
	}

	@Override
	public boolean isConnect() throws ProtocolException {
		// True only while a socket exists and its channel reports open.
		if (socket==null) { return false; }
		if (!socket.isOpen()) { return false; }
		return true;
	}

	/**
	 * Polls readUnitNum consecutive unit ids starting at unitNo. For each one it sends a single
	 * read request for length items from startAddr and waits up to 3000 ms for the reply. The
	 * decoded arrays are collected and passed to defaultConvertRecord. ProtocolException
	 * propagates unchanged, ExecutionException becomes fatal EMC-200, and any other exception
	 * becomes warning EMC-201.
	 */
	@Override
	public Object read(DeviceValueConfig vConfig, ProtocolReadParams params) throws ProtocolException {
		Object resultMap = null;
		try {
			String valueType = vConfig.getStrConfig("valueType");
			String useByteOrderConfig = vConfig.getStrConfig("useByteOrderConfig", "0");
			String strByteOrder = vConfig.getStrConfig("byteOrder");
			String strByteSwap = vConfig.getStrConfig("byteSwap");
			int startUnitNo = vConfig.getIntConfig("unitNo");
			int readUnitNum = vConfig.getIntConfig("readUnitNum");
			String strStartAddrValueType = vConfig.getStrConfig("startAddrValueType");
			String strStartAddr = vConfig.getStrConfig("startAddr");
			String functionCode = vConfig.getStrConfig("functionCode");
			String sendByteOrder = vConfig.getStrConfig("sendByteOrder", "b");	//"b":ビックエンディアン "l":リトルエンディアン

			//コイル数を取得する
			var length = vConfig.getIntConfig("length", 0);
			// The start address is parsed in the base named by startAddrValueType, so "20" gives
			// 16 as oct and 32 as hex. Any other type leaves the address at 0.
			int startAddr = 0;
			if("oct".equals(strStartAddrValueType)) {
				startAddr = Integer.parseInt(strStartAddr, 8);
			}else if("dec".equals(strStartAddrValueType)) {
				startAddr = Integer.parseInt(strStartAddr, 10);
			}else if("hex".equals(strStartAddrValueType)) {
				startAddr = Integer.parseInt(strStartAddr, 16);
			}

			ArrayList<Object> array = new ArrayList<Object>();
			// With unitNo 1 and readUnitNum 3, units 1, 2 and 3 are polled in turn with the same
			// address range.
			for (int i=0; i<readUnitNum; i++) {
				int unitNo = startUnitNo + i;
				//送信時のバイトオーダーを設定する
				var config = new ModbusConfig();
				if ("b".equals(sendByteOrder)) { config.byteOrderHead = ByteOrder.BIG_ENDIAN; }
				if ("l".equals(sendByteOrder)) { config.byteOrderHead = ByteOrder.LITTLE_ENDIAN; }
				//コマンド送信
				ModbusFunction function = null;
				if ("01".equals(functionCode)) {
					// Address and length keep only their low 16 bits, the width of the Modbus
					// fields, so 65537 is sent as 1.
					function = new ModbusFunctionReadCoil((short)(startAddr&0x0000ffff), (short)(length&0x0000ffff));
				} else if ("02".equals(functionCode)) {
					function = new ModbusFunctionReaddInputStatus((short)(startAddr&0x0000ffff), (short)(length&0x0000ffff));
				} else if ("03".equals(functionCode)) {
					function = new ModbusFunctionReadHoldingRegister((short)(startAddr&0x0000ffff), (short)(length&0x0000ffff));
				} else if ("04".equals(functionCode)) {
					function = new ModbusFunctionReaddInputRegister((short)(startAddr&0x0000ffff), (short)(length&0x0000ffff));
				}
				// The unit id keeps only its low 8 bits, so 257 is sent as 1.
				ModbusRequestMessage message = new ModbusRequestMessage((byte)(unitNo&0x000000ff), function);
				message.writeSocket(socket, config);
				//データの取得
				message = ModbusRequestMessage.readSocket(socket, config, 3000);
				//受信処理
				var func = message.getFunction();
				Object result = null;
				// Replies whose function is not a read leave the result null, and null results are
				// not added to the array.
				if (func instanceof ModbusFunctionRead) {
					var modFuncRead = (ModbusFunctionRead) func;
					var bytes = modFuncRead.getResultByteList();
					// Decoding defaults to little-endian with no swap. byteOrder "b" selects
					// big-endian and byteSwap "1" enables swapping.
					ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;
					boolean isByteSwap = false;
					if("1".equals(strByteSwap)) { isByteSwap = true; }
					if("b".equals(strByteOrder)) { byteOrder = ByteOrder.BIG_ENDIAN; }
					// With useByteOrderConfig at "0" (the default), the configured valueType and
					// byteOrder are ignored. 01/02 read as bits, 03/04 as big-endian ushort (the
					// Modbus register byte order), and the byteSwap setting still applies.
					if ("0".equals(useByteOrderConfig)) {
						byteOrder = ByteOrder.BIG_ENDIAN;	//Modbusのレジスタはビッグエンディアンで読む
						if ("01".equals(functionCode)) { valueType = "bit"; }	//コイル
						else if ("02".equals(functionCode)) { valueType = "bit"; }	//入力
						else if ("03".equals(functionCode)) { valueType = "ushort"; }	//保持レジスタ
						else if ("04".equals(functionCode)) { valueType = "ushort"; }	//入力レジスタ
					}
					if ("bit".equals(valueType)) {
						// Bits are always unpacked little-endian, whatever byteOrder says, and
						// each bit becomes Short 1 or 0.
						var ss = ArrayUtils.getBoolBitsList(bytes, ByteOrder.LITTLE_ENDIAN, isByteSwap);
						var r = new Short[ss.length];
						for (int j=0; j<ss.length; j++) { r[j] = ss[j] ? (short)1 : (short)0; } //真偽値を0/1に変換
						result = r;
					} else if ("byte".equals(valueType)) {
						result = ArrayUtils.getByteList(bytes, byteOrder);
					} else if ("short".equals(valueType)) {
						result = ArrayUtils.getShortList(bytes, byteOrder, isByteSwap);
					} else if ("int".equals(valueType)) {
						result = ArrayUtils.getIntList(bytes, byteOrder, isByteSwap);
					} else if ("long".equals(valueType)) {
						result = ArrayUtils.getLongList(bytes, byteOrder, isByteSwap);
					} else if ("ubyte".equals(valueType)) {
						result = ArrayUtils.getUByteList(bytes, byteOrder);
					} else if ("ushort".equals(valueType)) {
						result = ArrayUtils.getUShortList(bytes, byteOrder, isByteSwap);
					} else if ("uint".equals(valueType)) {
						result = ArrayUtils.getUIntList(bytes, byteOrder, isByteSwap);
					} else if ("ulong".equals(valueType)) {
						result = ArrayUtils.getULongList(bytes, byteOrder, isByteSwap);
					} else if ("float".equals(valueType)) {
						result = ArrayUtils.getFloatList(bytes, byteOrder, isByteSwap);
					} else if ("double".equals(valueType)) {
						result = ArrayUtils.getDoubleList(bytes, byteOrder, isByteSwap);
					} else if ("string_sjis".equals(valueType)) {
						// String types build a byte array with getByteArray, passing the swap
						// flag, then decode it as Shift_JIS or UTF-8 respectively.
						var bytes2 = ArrayUtils.getByteArray(bytes, isByteSwap, 4);
						result = new String(bytes2, "SJIS");
					} else if ("string_utf8".equals(valueType)) {
						var bytes2 = ArrayUtils.getByteArray(bytes, isByteSwap, 4);
						result = new String(bytes2, "UTF-8");
					}
				}
				if (result != null) {
					array.add(result);
				}
			}
			// The array holds one element per unit that produced a result, in unit order.
			resultMap = defaultConvertRecord(vConfig, array, null, null);
		}catch(ProtocolException ex) {
			throw ex;
		}catch(Exception ex) {
			if (ex instanceof ExecutionException) {
				throw new ProtocolFatalException("EMC-200", "データが取得できません。("+ vConfig.getValueName() +"):" + ex.getMessage());
			} else {
				throw new ProtocolWarnException("EMC-201", "データが取得できません。("+ vConfig.getValueName() +"):" + ex.getMessage());
			}
		}
		return resultMap;
	}

	@Override
	public EnumDataType getDataType(DeviceValueConfig vConfig, ProtocolReadParams params) throws Exception {
		// A non-empty dataConvertJson marks the value as record-typed. getWriteObject then expects
		// a map with "columns" and "records".
		String dataConvertJson = vConfig.getStrConfig("dataConvertJson");
		if (dataConvertJson != null && dataConvertJson.length() != 0) {
			return EnumDataType.TYPE_RECORD;
		}
		return EnumDataType.TYPE_FREE;
	}

	@Override
	public void executeCommand(ProtocolCommand command) throws Exception {
		Object result = null;
		// Only the "test" command performs a read. Any other command sets a null result.
		if ("test".equals(command.getCommand())) {
			DeviceValueConfig vConfig = (DeviceValueConfig)command.getParamValue();
			result = read(vConfig, command.getParams());
		}
		command.setResult(result);
	}

	protected int getStartAddr(String device, String start) {
		return 0;
	}


	@Override
	public XCDataJsonStore.XCDataJsonStoreConfig getStoreConfigObject(DeviceValueConfig vConfig, XCDataJsonStore.XCDataJsonStoreConfig config) throws Exception {
		// Indexes field t, which the write methods fill with the read timestamp, under the name
		// idx02.
		config.setIndexFieldName("idx02", "t");
		return config;
	}

	@SuppressWarnings("unchecked")
	@Override
	public ValueBaseRecord[] getWriteObject(DeviceValueConfig vConfig, Object result, ProtocolReadParams params) throws Exception {
		// Record keys are the millisecond timestamp times 1000 plus the row index, so rows from
		// one read stay unique and ordered. At timestamp 5000 ms, row 2 gets key 5000002.
		if (result == null) { return null; }
		String dataConvertJson = vConfig.getStrConfig("dataConvertJson");
		// With dataConvertJson set, each entry of the map's "records" list becomes one insert
		// record. Otherwise the whole result becomes a single record keyed timestamp × 1000.
		if (dataConvertJson != null && dataConvertJson.length() != 0) {
			var map = (Map<String, Object>)result;
			var convColumnMap = (LinkedHashMap<String, Column>) map.get("columns");
			var resultArray = (ArrayList<Object>) map.get("records");
			var timestamp = new BigDecimal(System.currentTimeMillis());
			var array = new ArrayList<ValueBaseRecord>();
			for(int i=0; i<resultArray.size(); i++) {
				BigDecimal key = timestamp.multiply(BigDecimal.valueOf(1000)).add(BigDecimal.valueOf(i));
				ValueBaseRecord resultRecord = new ValueInsertRecord(key, resultArray.get(i));
				resultRecord.setKeyValue("t", timestamp);
				array.add(resultRecord);
			}
			return array.toArray(new ValueBaseRecord[0]);
		} else {
			var timestamp = System.currentTimeMillis();
			var bigTimestamp = new BigDecimal(timestamp);
			BigDecimal key = bigTimestamp.multiply(BigDecimal.valueOf(1000));
			ValueBaseRecord resultRecord = new ValueInsertRecord(key, result);
			resultRecord.setKeyValue("t", BigDecimal.valueOf(timestamp));
			return new ValueBaseRecord[] { resultRecord };
		}
	}

	@Override
	public ValueBaseRecord[] getBlockWriteObject(DeviceValueConfig vConfig, Object result) throws Exception {
		// A positive databaseMaxRecord yields one delete record on field t that carries the limit
		// and the current time at the highest priority. A missing or non-positive value yields
		// null.
		Long databaseMaxRecord = vConfig.getLongConfig("databaseMaxRecord");
		if (databaseMaxRecord != null && databaseMaxRecord > 0) {
			long timestamp = System.currentTimeMillis();
			ValueBaseRecord resultRecord = new ValueDeleteRecord("t", databaseMaxRecord);
			resultRecord.setKeyValue("t", BigDecimal.valueOf(timestamp));
			resultRecord.setPriority(Integer.MAX_VALUE);
			return new ValueBaseRecord[] { resultRecord };
		}
		return null;
	}
}
