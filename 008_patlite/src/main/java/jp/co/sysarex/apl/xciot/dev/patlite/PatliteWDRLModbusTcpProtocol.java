/*
 * Reads status from devices over Modbus TCP and turns each reply into records for the data store.
 * reload supplies the DeviceConfig that connect and the timing getters read, so it must run first.
 * connect opens one asynchronous socket on a single-thread channel group, read polls consecutive
 * unit numbers over that socket, and close tears both down. read parses a fixed 90-byte register
 * block per unit into a record map. getWriteObject turns the converted result into insert records
 * keyed by time and IEEE address, matching the indexes set in getStoreConfigObject, and
 * getBlockWriteObject adds a delete record when a record limit is configured.
 */
package jp.co.sysarex.apl.xciot.dev.patlite;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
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
import jp.co.sysarex.protocol.modbus.ModbusConfig;
import jp.co.sysarex.protocol.modbus.ModbusFunction;
import jp.co.sysarex.protocol.modbus.ModbusFunctionRead;
import jp.co.sysarex.protocol.modbus.ModbusFunctionReadHoldingRegister;
import jp.co.sysarex.protocol.modbus.ModbusRequestMessage;
import jp.co.sysarex.xc.webfw.util.SerialUtil;

public class PatliteWDRLModbusTcpProtocol extends AbstractProtocol {
	// ----------------------------------------------------
	// variable
	protected DeviceConfig deviceConfig = null;

	/**
	 * hostName, portNo and connectTimeout are filled by connect; connectTimeout also bounds each
	 * reply wait in read.
	 */
	protected String hostName = null;
	protected int portNo = 0;
	protected int connectTimeout = 1000;
	protected AsynchronousSocketChannel socket = null;

	/**
	 * Single-thread channel group that runs the socket's asynchronous I/O.
	 */
	protected AsynchronousChannelGroup threadGroup = null;
	/**
	 * Shared by every instance of this class; each new thread is named with an increasing counter,
	 * e.g. the second thread created is PatWDRL-TcpTH[2].
	 */
	private static ThreadFactory processThreadFactory = new ThreadFactory() {
		private ThreadFactory defaultFactory = Executors.defaultThreadFactory();
		private Long threadNo = 0L;

		@Override
		public Thread newThread(Runnable run) {
			Thread thread = defaultFactory.newThread(run);
			synchronized (threadNo) {
				threadNo = threadNo + 1;
			}
			thread.setName(new StringBuilder().append("PatWDRL-TcpTH[").append(threadNo).append("]")
					.toString());
			return (thread);
		}
	};

	// ----------------------------------------------------
	// abstract method implements

	/**
	 * DeviceValueConfigからデバイスのモデルタイプを取得します<br>
	 * <br>
	 * 
	 * @param vConfig
	 *          デバイス設定
	 * @return デバイスのモデルタイプ
	 */
	public String getDevice(DeviceValueConfig vConfig) {
		String deviceModelType = (String) vConfig.getConfig("deviceModelType");
		return (deviceModelType);
	}

	/**
	 * DeviceConfigからデバイスのURLを取得します<br>
	 * <br>
	 * 
	 * @param deviceConfig
	 *          デバイス設定
	 * @return デバイスのコネクションURL
	 */
	public String getUrl(DeviceConfig deviceConfig) {
		String hostName = deviceConfig.getStrConfig("hostName");
		return (hostName);
	}

	/**
	 * 接続できなかった時の再接続周期を取得します<br>
	 * <br>
	 * 
	 * @return 再接続周期(ミリ秒)
	 */
	public int getConnectRetryTm() {
		// 10,000 ms is used when connectRetryTm is not configured.
		Integer connectRetryTime = deviceConfig.getIntConfig("connectRetryTm");
		if (connectRetryTime == null) {
			connectRetryTime = 10_000;
		}
		return (connectRetryTime);
	}

	/**
	 * 操作サイクル周期を取得します<br>
	 * <br>
	 * 
	 * @return 操作サイクル(ミリ秒)
	 */
	public int getCycleTm() {
		int cycleTm = 30_000;
		for (String key : deviceConfig.getDeviceValueMap().keySet()) {
			DeviceValueConfig vConfig = deviceConfig.getDeviceValueConfig(key);
			int tm = vConfig.getCycleTime();
			cycleTm = Math.min(cycleTm, tm / 2);
		}
		if (cycleTm <= 30_000) {
			cycleTm = 30_000;
		}
		return (cycleTm);
	}

	/**
	 * デバイス設定の変更通知を行います<br>
	 * <br>
	 * 
	 * @param deviceConfig
	 *          デバイス設定
	 */
	public void reload(DeviceConfig deviceConfig) throws ProtocolException {
		// Only stores the config; a changed host, port or timeout takes effect at the next
		// connect.
		this.deviceConfig = deviceConfig;
	}

	/**
	 * デバイスへの接続を行います<br>
	 * <br>
	 */
	public void connect() throws ProtocolException {
		try {
			this.hostName = deviceConfig.getStrConfig("hostName");
			// Port 502 and a 1000 ms timeout are used when these keys are absent.
			this.portNo = deviceConfig.getIntConfig("portNo", 502);
			this.connectTimeout = deviceConfig.getIntConfig("connectTimeout", 1000);

			// The group is created only when null, so a reconnect after a failed attempt reuses
			// it; close nulls it, so the connect after a close builds a new one.
			if (threadGroup == null) {
				threadGroup = AsynchronousChannelGroup.withFixedThreadPool(1, processThreadFactory);
			}

			socket = AsynchronousSocketChannel.open(threadGroup);
			// The connect future is waited on for at most connectTimeout ms; a timeout, a refusal
			// or an unresolved host all land in the catch below.
			socket.connect(new InetSocketAddress(hostName, portNo)).get(connectTimeout,
					TimeUnit.MILLISECONDS);
		} catch (Exception ex) {
			// A partly opened socket is closed and the field nulled, so isConnect reports false;
			// the fatal error carries host:port and the cause message.
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception ignore) {
				}
			}
			socket = null;
			throw new ProtocolFatalException("PMDBS-E0001",
					new StringBuilder().append("接続できません。(").append(this.hostName).append(":")
							.append(this.portNo)
							.append("):").append(ex.getMessage()).toString());
		}
	}

	/**
	 * デバイスへの切断を行います<br>
	 * <br>
	 */
	public void close() throws ProtocolException {
		if (this.socket != null) {
			try {
				this.socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.socket = null;

		// Orderly shutdown is waited on for up to 60 s, then a forced shutdown for another 60 s,
		// so close can block for up to two minutes.
		if (this.threadGroup != null) {
			try {
				this.threadGroup.shutdown();
				if (!this.threadGroup.awaitTermination(60, TimeUnit.SECONDS)) {
					this.threadGroup.shutdownNow();
					if (!this.threadGroup.awaitTermination(60, TimeUnit.SECONDS)) {
						XCWebLog.info("EXECUTER did not terminate");
					}
				}
			} catch (Exception ie) {
				try {
					this.threadGroup.shutdownNow();
				} catch (Exception ignore) {
				}
				// Restores the interrupt flag, e.g. when awaitTermination was interrupted, after
				// forcing the group down.
				Thread.currentThread().interrupt();
			}
			this.threadGroup = null;
		}
	}

	/**
	 * デバイスとの接続状態を確認します<br>
	 * <br>
	 * 
	 * @return 接続済みの場合はtrue
	 */
	public boolean isConnect() throws ProtocolException {
		// Only local socket state is checked; no traffic is sent to the device.
		if (this.socket == null) {
			return (false);
		}

		if (!this.socket.isOpen()) {
			return (false);
		}
		return (true);
	}

	/**
	 * デバイスからデータを取得します<br>
	 * 開始ユニット番号から順に、最大30台分の保持レジスタを読み取ります<br>
	 * <br>
	 * 
	 * @param vConfig
	 *          デバイス設定
	 * @param params
	 *          パラメータ
	 * @return デバイスから取得したデータ
	 */
	public Object read(DeviceValueConfig vConfig, ProtocolReadParams params) throws ProtocolException {
		Object result = null;
		try {
			// Request params override the configured unitNo and length; length is then clamped to
			// 0..30, e.g. 45 reads 30 units and -1 reads none.
			int startUnitNo = vConfig.getIntConfig("unitNo");
			int length = vConfig.getIntConfig("length");
			if (params != null) {
				startUnitNo = params.getInt("startUnitNo", startUnitNo);
				length = params.getInt("length", length);
			}
			if (length < 0) {
				length = 0;
			}
			if (length >= 30) {
				length = 30;
			}

			ArrayList<Object> array = new ArrayList<Object>();
			// Taken once, so every record from one read shares the same time value, while
			// insert_timestamp is computed per record.
			long tm = System.currentTimeMillis();

			for (int i = 0; i < length; i++) {
				int unitNo = startUnitNo + i;
				ModbusConfig config = new ModbusConfig();
				// 45 registers from address 0 are 90 bytes, exactly what the parse below consumes:
				// 8 + 7×2 + 4 + 2 + 2 + 60.
				ModbusFunction function = new ModbusFunctionReadHoldingRegister((short) 0, (short) 45); // 0x2D
				// Only the low 8 bits of the unit number are sent, e.g. unit 257 goes out as 1.
				ModbusRequestMessage message = new ModbusRequestMessage((byte) (unitNo & 0xFF), function);
				// Units are polled one at a time on the same socket: each request is written and
				// its reply read before the next unit, each reply waiting at most connectTimeout
				// ms.
				message.writeSocket(socket, config);
				ModbusRequestMessage message2 = ModbusRequestMessage.readSocket(socket,
						config, this.connectTimeout);
				ModbusFunction func = message2.getFunction();
				// A reply that is not a read result adds no record, so the list can hold fewer
				// entries than length.
				if (func instanceof ModbusFunctionRead) {
					ModbusFunctionRead modFuncRead = (ModbusFunctionRead) func;
					byte[] bytes = modFuncRead.getResultByteList();

					ByteBuffer buffer = ByteBuffer.wrap(bytes);

					String ieee = "";
					// The 8 address bytes become 16 uppercase hex digits, e.g. byte 0x0A adds
					// "0A".
					for (int k = 0; k < 8; k++) {
						int n = (int) (buffer.get() & 0xff);
						ieee = ieee + String.format("%02X", n);
					}
					// ByteBuffer reads big-endian by default and getShort is signed, so a register
					// of 0xFFFF yields -1.
					int red = buffer.getShort();
					int yellow = buffer.getShort();
					int green = buffer.getShort();
					int blue = buffer.getShort();
					int white = buffer.getShort();
					int buzz = buffer.getShort();
					int wdt = buffer.getShort();
					// The count spans two registers (4 bytes).
					int count = buffer.getInt();
					int out = buffer.getShort();
					short serialNum = buffer.getShort();

					byte[] bufferByte = new byte[60];
					buffer.get(bufferByte);
					// The trailing 60 bytes are decoded with the platform default charset and then
					// passed through XCStringUtils.convertString.
					String str = new String(bufferByte);
					BigDecimal timeValue = SerialUtil.dateTimeMillisToSerial(new Date());

					LinkedHashMap<String, Object> record = new LinkedHashMap<String, Object>();
					record.put("time", tm);
					record.put("insert_timestamp", timeValue);
					record.put("ieee_address", ieee);
					record.put("red_information", red);
					record.put("amber_information", yellow);
					record.put("green_information", green);
					record.put("blue_information", blue);
					record.put("white_information", white);
					record.put("buzzer_information", buzz);
					record.put("wdt_monitoring_information", wdt);
					record.put("count_val", count);
					record.put("external_input_information", out);
					record.put("serial_number", serialNum);
					if ((record.get("rs_232c_data") != null && bufferByte[0] != 0)
							|| record.get("rs_232c_data") == null) {
						record.put("rs_232c_data", XCStringUtils.convertString(str));					
					}
					array.add(record);
				}
			}
			// Declares each record key with its column type, num or str, and hands it with the
			// records to defaultConvertRecord to build the result.
			AbstractProtocol.ColumnsMap fields = new AbstractProtocol.ColumnsMap();
			fields.put("time", "num");
			fields.put("insert_timestamp", "num");
			fields.put("ieee_address", "str");
			fields.put("red_information", "num");
			fields.put("amber_information", "num");
			fields.put("green_information", "num");
			fields.put("blue_information", "num");
			fields.put("white_information", "num");
			fields.put("buzzer_information", "num");
			fields.put("wdt_monitoring_information", "num");
			fields.put("count_val", "num");
			fields.put("external_input_information", "num");
			fields.put("serial_number", "num");
			fields.put("rs_232c_data", "str");

			result = defaultConvertRecord(vConfig, array, fields, null);
		} catch (ProtocolException ex) {
			// Protocol errors, including fatal ones, pass through unchanged.
			throw ex;
		} catch (Exception ex) {
			// An ExecutionException becomes a fatal error (E0200); anything else, e.g. a
			// BufferUnderflowException from a reply shorter than 90 bytes, becomes a warning
			// (E0201).
			if (ex instanceof ExecutionException) {
				throw new ProtocolFatalException("PMDBS-E0200",
						new StringBuilder().append("データが取得できません。(").append(vConfig.getValueName())
								.append("):").append(ex.getMessage()).toString());
			}
			throw new ProtocolWarnException("PMDBS-E0201",
					new StringBuilder().append("データが取得できません。(").append(vConfig.getValueName()).append("):")
							.append(ex.getMessage()).toString());
		}
		return (result);
	}

	/**
	 * デバイスから取得できるデータタイプを取得します<br>
	 * <br>
	 * 
	 * @param vConfig
	 *          デバイス設定
	 * @param params
	 *          パラメータ
	 * @return データタイプ
	 */
	public EnumDataType getDataType(DeviceValueConfig vConfig, ProtocolReadParams params)
			throws Exception {
		return (EnumDataType.TYPE_RECORD);
	}

	/**
	 * データの後処理を行う<br>
	 * ロガーへの書き込みの前処理でデータの修正を行う場合に使用<br>
	 * <br>
	 * 
	 * @param vConfig
	 *          デバイス設定
	 * @param params
	 *          パラメータ
	 * @param result
	 *          デバイスから取得したデータ
	 */
	public void readComplete(DeviceValueConfig vConfig, ProtocolReadParams params, Object result)
			throws ProtocolException {
	}

	/**
	 * command処理を行う<br>
	 * 通常Action処理から使用<br>
	 * <br>
	 * 
	 * @param command
	 *          コマンド(param=DeviceValueConfig,params=ProtocolReadParams)
	 */
	@SuppressWarnings("unchecked")
	public void executeCommand(ProtocolCommand command) throws Exception {
		Object result = null;
		// Only the test command reads; any other command stores a null result.
		if ("test".equals(command.getCommand())) {
			DeviceValueConfig vConfig = (DeviceValueConfig) command.getParamValue();
			result = this.read(vConfig, command.getParams());
		}
		command.setResult(result);
	}

	/**
	 * データベース初期化処理でのインデックス設定を実装<br>
	 * <br>
	 * 
	 * @param vConfig
	 *          デバイス設定
	 * @param config
	 *          データベース設定オブジェクト参照
	 * @return データベース設定オブジェクト
	 */
	public XCDataJsonStore.XCDataJsonStoreConfig getStoreConfigObject(DeviceValueConfig vConfig,
			XCDataJsonStore.XCDataJsonStoreConfig config) throws Exception {
		// These field names match the key values "t" and "ieee" set in getWriteObject and
		// getBlockWriteObject.
		config.setIndexFieldName("idx02", "t"); // 時刻用インデックス設定
		config.setIndexFieldName("idx03", "ieee"); // IEEEアドレス用インデックス設定
		return (config);
	}

	/**
	 * 定周期処理での削除処理を実装<br>
	 * 最大数を超えた分を削除<br>
	 * <br>
	 * 
	 * @param vConfig
	 *          デバイス設定
	 * @param result
	 *          デバイスから取得したデータ
	 * @return 処理結果オブジェクト配列
	 */
	public ValueBaseRecord[] getBlockWriteObject(DeviceValueConfig vConfig, Object result)
			throws Exception {
		Long databaseMaxRecord = vConfig.getLongConfig("databaseMaxRecord");
		// A null or non-positive limit returns null; otherwise one delete record is built on "t"
		// with the limit, keyed by the current time in milliseconds and given the highest int
		// priority.
		if (databaseMaxRecord != null && databaseMaxRecord > 0) {
			long timestamp = System.currentTimeMillis();
			ValueBaseRecord resultRecord = new ValueDeleteRecord("t", databaseMaxRecord);
			resultRecord.setKeyValue("t", BigDecimal.valueOf(timestamp));
			resultRecord.setPriority(Integer.MAX_VALUE);
			return (new ValueBaseRecord[] { resultRecord });
		}
		return (null);
	}

	/**
	 * デバイスから取得したデータをデータベースへの書き込み用オブジェクトへ変換します。<br>
	 * 
	 * @param vConfig
	 *          デバイス設定
	 * @param result
	 *          デバイスから取得したデータ
	 * @param params
	 *          パラメータ
	 * @return 処理結果オブジェクト配列
	 */
	@SuppressWarnings("unchecked")
	public ValueBaseRecord[] getWriteObject(DeviceValueConfig vConfig, Object result,
			ProtocolReadParams params) throws Exception {
		if (result == null) {
			return (null);
		}
		ArrayList<ValueBaseRecord> resultArray = new ArrayList<ValueBaseRecord>();
		// Expects a map holding a records list; a non-map result gives an empty array rather than
		// null.
		if (result instanceof Map) {
			LinkedHashMap<String, Object> map = (LinkedHashMap<String, Object>) result;
			List<Map<String, Object>> array = (List<Map<String, Object>>) map.get("records");
			for (Map<String, Object> value : array) {
				// time is unboxed from the Long that read stored; each insert key is the IEEE
				// address followed by the time.
				long time = (long) value.get("time");
				String ieeeAddress = (String) value.get("ieee_address");
				ValueBaseRecord record = new ValueInsertRecord(
						new Object[] { ieeeAddress, BigDecimal.valueOf(time) }, value);
				record.setKeyValue("t", BigDecimal.valueOf(time));
				record.setKeyValue("ieee", ieeeAddress);
				resultArray.add(record);
			}
		}
		return (resultArray.toArray(new ValueBaseRecord[0]));
	}

}
