/*
 * Polls a PLC for register or contact values with MEWTOCOL7 command frames over TCP or UDP, then
 * turns the collected 16-bit words into typed arrays and database records. reload must run first
 * because every setting is read from deviceConfig, which starts out null. connect opens the
 * channel and sends a probe read, following continuation packets until none remain. read uses the
 * same send-then-collect loop and converts the bytes by valueType. getWriteObject and
 * getBlockWriteObject turn a result into insert records, or into a delete record that caps the row
 * count, both keyed by the timestamp field "t".
 */
package jp.co.sysarex.apl.xciot.dev.panasonic;

import java.io.ByteArrayOutputStream;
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

import jp.co.sysarex.apl.common.dbm.XCDataJsonStore.XCDataJsonStoreConfig;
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
import jp.co.sysarex.protocol.panasonic.EnumMewtocol7Device;
import jp.co.sysarex.protocol.panasonic.Mewtocol7.EnumMewtocol7DeviceType;
import jp.co.sysarex.protocol.panasonic.Mewtocol7.EnumMewtocol7DeviceUnit;
import jp.co.sysarex.protocol.panasonic.Mewtocol7.Mewtocol7Command;

/**
 * PanasonicFP７（MEWTOCOL7プロトコル）のプロトコルクラス
 * 
 *
 */
public class FP7Mewtocol7Protocol extends AbstractProtocol {

	/** コンフィグクラス */
	protected DeviceConfig deviceConfig = null;

	/** コネクション */
	protected AsynchronousSocketChannel socket = null;
	/**
	 * isUdpSocket selects which of the two channels connect, read, close and isConnect use;
	 * connect sets it each time, true only when the "protocol" setting equals "udp".
	 */
	protected DatagramChannel udpSocket = null;
	protected boolean isUdpSocket = false;

	/** ホスト名 */
	protected String hostName = null;

	/** ポート番号 */
	protected int portNo = 0;

	/** ローカルポート番号 */
	protected int localPortNo = 0;

	/** スレッドグループ */
	protected AsynchronousChannelGroup threadGroup = null;

	/**
	 * スレッドファクトリ
	 */
	private static ThreadFactory processThreadFactory = new ThreadFactory() {
		// The factory is static, so every instance shares it and its counter; each thread gets the
		// default factory's settings plus a counting name, e.g. the third thread created is named
		// FP7-TcpTH[3].
		private ThreadFactory defaultFactory = Executors.defaultThreadFactory();
		private Long threadNo = 0L;

		@Override
		public Thread newThread(Runnable run) {
			Thread thread = defaultFactory.newThread(run);
			synchronized (threadNo) {
				threadNo++;
			}
			thread.setName(new StringBuilder("FP7-TcpTH[").append(threadNo)
					.append("]").toString());

			return thread;
		}
	};

	/**
	 * デバイス名を取得する。
	 * 
	 * @param vConfig 　デバイスバリューコンフィグ
	 * @return　デバイス名
	 */
	public String getDevice(DeviceValueConfig vConfig) {
		// Builds a label of deviceType, startAddr, "-" and length, e.g. "DT", "100" and "10" give
		// "DT100-10"; a missing part shows up as the text "null".
		String deviceType = (String) vConfig.getConfig("deviceType");
		String startAddr = (String) vConfig.getConfig("startAddr");
		String length = (String) vConfig.getConfig("length");
		return new StringBuilder(String.valueOf(deviceType)).append(startAddr).append("-")
				.append(length).toString();
	}

	/**
	 * URLを取得する。
	 * 
	 * @param deviceConfig　デバイスコンフィグ
	 * @return　URL
	 */
	public String getUrl(DeviceConfig deviceConfig) {
		// Only the host name is returned, with no port or scheme.
		String hostName = (String) deviceConfig.getStrConfig("hostName");
		return hostName;
	}

	/**
	 * 接続リトライ時間を返す。
	 * 
	 * @return リトライ時間
	 */
	public int getConnectRetryTm() {
		// A missing value or one under 10000 ms is raised to 10000, e.g. 3000 becomes 10000 while
		// 15000 is kept.
		Integer connectRetryTime = (Integer) deviceConfig
				.getIntConfig("connectRetryTm");
		if (connectRetryTime == null || connectRetryTime < 10000) {
			connectRetryTime = 10000;
		}

		return connectRetryTime;
	}

	/**
	 * 繰り返し周期時間取得。
	 * 
	 * @return 周期時間
	 */
	public int getCycleTm() {
		// The result is half the shortest value cycle time, capped at 1000 and floored at 20; e.g.
		// cycle times 3000 and 500 give min(1000, 1500, 250) = 250, a 30 gives 15 and is raised to
		// 20, and an empty map gives 1000.
		int cycleTm = 1000;
		Map<String, DeviceValueConfig> vConfigMap = deviceConfig
				.getDeviceValueMap();
		for (String key : vConfigMap.keySet()) {
			DeviceValueConfig vConfig = deviceConfig.getDeviceValueConfig(key);
			int tm = vConfig.getCycleTime();
			cycleTm = Math.min(cycleTm, tm / 2);
		}
		if (cycleTm <= 20) {
			cycleTm = 20;
		}
		return cycleTm;
	}

	/**
	 * コンフィグを再設定する。
	 */
	public void reload(DeviceConfig deviceConfig) throws ProtocolException {
		// Only the config is stored; host, port and protocol take effect at the next connect.
		this.deviceConfig = deviceConfig;
	}

	/**
	 * 接続時に呼び出される
	 */
	public void connect() throws ProtocolException {
		// Connection settings are re-read on every connect; localPortNo 0 lets the OS pick an
		// ephemeral port for UDP, and connectTimeout defaults to 5000 ms.
		this.hostName = deviceConfig.getStrConfig("hostName");
		this.portNo = deviceConfig.getIntConfig("portNo");
		this.localPortNo = deviceConfig.getIntConfig("localPortNo", 0);
		int connectTimeout = deviceConfig.getIntConfig("connectTimeout", 5000);
		String protocol = deviceConfig.getStrConfig("protocol");
		this.isUdpSocket = "udp".equals(protocol);

		try {
			// The group is created once and reused across reconnects until close shuts it down;
			// its single thread services the asynchronous socket completions.
			if (this.threadGroup == null) {
				this.threadGroup = AsynchronousChannelGroup
						.withFixedThreadPool(1,
								FP7Mewtocol7Protocol.processThreadFactory);
			}

			if (!this.isUdpSocket) {
				// The connect future is awaited for at most connectTimeout ms; a timeout falls
				// into the generic catch and is reported as MEWT7-E0000.
				this.socket = AsynchronousSocketChannel.open(this.threadGroup);
				// 接続処理
				this.socket.connect(new InetSocketAddress(this.hostName, this.portNo)).get(connectTimeout,
						TimeUnit.MILLISECONDS);

				// The probe reads 8 units of the SR device from address "0"; getting a valid reply
				// shows the PLC answers the protocol, not just that the port accepts connections.
				Mewtocol7Command cmd = new Mewtocol7Command(0,
						EnumMewtocol7DeviceType.DEV_GLOBAL,
						EnumMewtocol7DeviceUnit.DATA_AUTO,
						EnumMewtocol7Device.DEV_SR, 0, 0, "0", 8);
				ByteBuffer buffer = ByteBuffer.wrap(cmd.getBytes());

				// get() blocks until the write future completes, so the reply read below cannot
				// start before the request has been sent.
				this.socket.write(buffer).get();

				// 接続チェック用
				long expire = System.currentTimeMillis() + connectTimeout;
				// The deadline is checked only before each packet read, and each readOnePacket
				// call is itself given connectTimeout.
				while (true) {
					if (expire < System.currentTimeMillis()) {
						throw new ProtocolException("MEWT7-E0001",
								new StringBuilder("接続でタイムアウトが発生しました。(")
										.append(hostName).append(":")
										.append(portNo).append(")").toString());
					}
					Mewtocol7Command packet = Mewtocol7Command.readOnePacket(
							this.socket, cmd, connectTimeout);

					// The loop ends when the reply reports no further part; otherwise a
					// continuation command derived from the previous one is sent.
					if (!packet.hasNextPacket()) {
						break;
					}

					cmd = new Mewtocol7Command(cmd, true);

					// The little-endian order affects only typed puts, not put(byte[]), so the
					// command bytes go out unchanged; flip limits the buffer to the bytes actually
					// written.
					ByteBuffer buffer2 = ByteBuffer.allocate(2048);
					buffer2.order(ByteOrder.LITTLE_ENDIAN);
					buffer2.put(cmd.getBytes());
					buffer2.flip();
					this.socket.write(buffer2).get();
				}
			} else {
				// データグラムソケット作成
				this.udpSocket = DatagramChannel.open();
				// SO_REUSEADDR allows the same local port to be bound again soon after a previous
				// channel on it was closed.
				this.udpSocket.setOption(StandardSocketOptions.SO_REUSEADDR,
						true);
				// The channel binds on the wildcard address; no connect is made, so each send
				// names the PLC address explicitly.
				this.udpSocket.bind(new InetSocketAddress(this.localPortNo));
				try {
					Mewtocol7Command cmd = new Mewtocol7Command(0,
							EnumMewtocol7DeviceType.DEV_GLOBAL,
							EnumMewtocol7DeviceUnit.DATA_AUTO,
							EnumMewtocol7Device.DEV_SR, 0, 0, "0", 8);
					ByteBuffer buffer = ByteBuffer.wrap(cmd.getBytes());

					// UDP has no handshake, so this probe reply is the only sign that the PLC is
					// reachable.
					this.udpSocket.send(buffer, new InetSocketAddress(
							this.hostName, this.portNo));
					// 応答受信
					// 接続チェック用
					long expire = System.currentTimeMillis() + connectTimeout;
					while (true) {
						if (expire < System.currentTimeMillis()) {
							// A UDP timeout is raised as ProtocolFatalException, while the TCP
							// path raises a plain ProtocolException.
							throw new ProtocolFatalException("MEWT7-E0001",
									new StringBuilder("接続でタイムアウトが発生しました。(")
											.append(hostName).append(":")
											.append(portNo).append(")")
											.toString());
						}
						Mewtocol7Command packet = Mewtocol7Command
								.readOnePacket(this.udpSocket, cmd,
										connectTimeout);

						if (!packet.hasNextPacket()) {
							break;
						}

						cmd = new Mewtocol7Command(cmd, true);

						ByteBuffer buffer2 = ByteBuffer.allocate(2048);
						buffer2.order(ByteOrder.LITTLE_ENDIAN);
						buffer2.put(cmd.getBytes());
						buffer2.flip();

						this.udpSocket.send(buffer2, new InetSocketAddress(
								this.hostName, this.portNo));
					}
				} catch (Exception ex) {
					// The channel is closed before rethrowing; the outer handlers then close it
					// again and null the field.
					udpSocket.disconnect();
					udpSocket.close();
					throw ex;
				}
			}

		} catch (ProtocolException ex) {
			// Both channels are closed and nulled so isConnect reports false afterwards; the
			// thread group is kept for the next attempt, and the ProtocolException is rethrown
			// unchanged.
			if (this.socket != null) {
				try {
					this.socket.close();
				} catch (Exception e) {
				}
			}
			if (this.udpSocket != null) {
				try {
					this.udpSocket.close();
				} catch (Exception e) {
				}
			}
			this.socket = null;
			this.udpSocket = null;
			throw ex;
		} catch (Exception ex) {
			// Any other failure (timeout, I/O error, interruption) is wrapped as MEWT7-E0000,
			// whose message carries only host and port.
			if (this.socket != null) {
				try {
					this.socket.close();
				} catch (Exception e) {
				}
			}
			if (this.udpSocket != null) {
				try {
					this.udpSocket.close();
				} catch (Exception e) {
				}
			}
			this.socket = null;
			this.udpSocket = null;

			throw new ProtocolException("MEWT7-E0000",
					new StringBuilder("接続で異常が発生しました。(").append(hostName)
							.append(":").append(portNo).append(")").toString());
		}
	}

	/**
	 * プロトコルを開放する。
	 */
	public void close() throws ProtocolException {
		// Only the channel that matches the protocol chosen at the last connect is closed.
		if (!this.isUdpSocket) {
			// コネクションをクローズ
			if (this.socket != null) {
				try {
					this.socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			this.socket = null;
		} else {
			if (this.udpSocket != null) {
				try {
					this.udpSocket.disconnect();
					this.udpSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			this.udpSocket = null;
		}

		// スレッドグループの二重close対策
		if (this.threadGroup != null) {
			// The group is given 60 s to finish, then forced with shutdownNow and given another 60
			// s, so close can block for up to two minutes; clearing the field lets the next
			// connect build a fresh group.
			this.threadGroup.shutdown();
			try {
				if (!this.threadGroup.awaitTermination(60, TimeUnit.SECONDS)) {
					threadGroup.shutdownNow();
					if (!this.threadGroup.awaitTermination(60,
							TimeUnit.SECONDS)) {
						XCWebLog.info("EXECUTER did not terminate");
					}
				}
			} catch (Exception ie) {
				// When the wait is interrupted the group is forced down and the interrupt flag is
				// set again, so callers can still see the interruption.
				try {
					threadGroup.shutdownNow();
				} catch (Exception e) {
				}

				// (Re-)Cancel if current thread also interrupted
				Thread.currentThread().interrupt();
			}
			this.threadGroup = null;
		}

	}

	/**
	 * プロトコルのコネクション状況を取得する。
	 */
	public boolean isConnect() throws ProtocolException {
		// Only checks that the channel exists and is open; nothing is sent, so a PLC that stops
		// responding is noticed only when a read fails.
		if (!this.isUdpSocket) {
			if (this.socket == null) {
				return false;
			}
			if (!this.socket.isOpen()) {
				return false;
			}
		} else {
			if (this.udpSocket == null) {
				return false;
			}
			if (!this.udpSocket.isOpen()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * データの読み込みを行う。
	 * 
	 * @param vConfig
	 *            デバイスバリューコンフィグ
	 * @param params
	 *            読み込みパラメータ
	 */
	public Object read(DeviceValueConfig vConfig, ProtocolReadParams params)
			throws ProtocolException {
		Object result = null;

		// connectTimeout also serves as the wait for each reply packet.
		int connectTimeout = deviceConfig.getIntConfig("connectTimeout", 5000);
		try {
			String strTargetDevice = vConfig.getStrConfig("targetDevice");
			String strDeviceType = vConfig.getStrConfig("deviceType");
			String startAddrValueType = vConfig
					.getStrConfig("startAddrValueType");
			String startAddr = vConfig.getStrConfig("startAddr");
			// pbNo defaults to 1 and length to 0.
			int pbNo = vConfig.getIntConfig("pbNo", 1);

			int length = vConfig.getIntConfig("length", 0);
			// リトルｴﾝﾃﾞｨｱﾝと決め打ちだが、事前にセットするべきか・・
			String valueType = vConfig.getStrConfig("valueType");
			String useByteOrderConfig = vConfig
					.getStrConfig("useByteOrderConfig");
			String strByteOrder = vConfig.getStrConfig("byteOrder");
			String strByteSwap = vConfig.getStrConfig("byteSwap");
			int columnTestMode = vConfig.getIntConfig("columnTestMode", 0);

			// Lengths over 1000 are rejected before any I/O as a warning, e.g. 1001.
			if (length > 1000) {
				throw new ProtocolWarnException(
						"MEWT7-E0100",
						new StringBuilder("データが取得できません。(")
								.append(vConfig.getValueName())
								.append("):取得データ長は最大[")
								.append(1000)
								.append("]までです。")
								.toString());
			}

			EnumMewtocol7DeviceType devideType = EnumMewtocol7DeviceType
					.valueOf2(strTargetDevice);

			EnumMewtocol7Device device = EnumMewtocol7Device
					.valueOf2(strDeviceType);

			// A device that uses a slot always forces DEV_UNIT, overriding the targetDevice
			// setting.
			if (device.useSlot()) {
				devideType = EnumMewtocol7DeviceType.DEV_UNIT;
			}

			Mewtocol7Command cmd = new Mewtocol7Command(0, devideType,
					EnumMewtocol7DeviceUnit.DATA_AUTO, device, 0, pbNo,
					startAddr, length);

			byte[] req = cmd.getBytes();

			// The socket field must be set by a successful connect; otherwise the null dereference
			// is caught below and reported as warning MEWT7-E0102.
			ByteBuffer buffer = ByteBuffer.wrap(cmd.getBytes());
			if (!this.isUdpSocket) {
				this.socket.write(buffer).get();
			} else {
				this.udpSocket.send(buffer, new InetSocketAddress(
						this.hostName, this.portNo));
			}
			int len = 0;
			 ByteArrayOutputStream baos = new ByteArrayOutputStream();
			 
			// Gathers every part of a multi-packet reply into one byte stream, asking for the next
			// part after each packet that reports more.
			while (true ) {
				Mewtocol7Command packet = null;
				if (!this.isUdpSocket) {
					packet = Mewtocol7Command.readOnePacket(this.socket, cmd,
							connectTimeout);
				} else {
					packet = Mewtocol7Command.readOnePacket(this.udpSocket,
							cmd, connectTimeout);
				}
				String[] values = packet.getValues();
				for (int i = 0; i < values.length; i ++) {
					// Each value is a hex word, e.g. "1234" gives v=0x1234, b1=0x34, b2=0x12; data
					// devices store 12 34 and contact devices store 34 12, and bits above 16 are
					// dropped.
					int v = Integer.parseInt(values[i], 16);
					// 各値を上位バイト、下位バイトの順に書き込む。(接点の0/1は値なので下位バイトから)
					byte b1 = (byte) (((v & 0xff) >> 0));
					byte b2 = (byte) ((v & 0xff00) >> 8);
					if (device.isDataDevice()) {
						baos.write(b2);
						baos.write(b1);
					} else {
						baos.write(b1);
						baos.write(b2);
					}
				}
				len += packet.getValues().length;
				
				if (!packet.hasNextPacket()) {
					break;
				}

				// The continuation command is derived from the previous command rather than built
				// anew from the config.
				cmd = new Mewtocol7Command(cmd, true);
				ByteBuffer buffer2 = ByteBuffer.wrap(cmd.getBytes());
				if (!this.isUdpSocket) {
					this.socket.write(buffer2).get();
				} else {
					this.udpSocket.send(buffer2, new InetSocketAddress(
							this.hostName, this.portNo));
				}
			}

			baos.flush();
			byte[] bytes = baos.toByteArray();
			baos.close();
			boolean isSwap = false;
			// Byte swapping is on only when byteSwap is "1".
			if ("1".equals(strByteSwap)) {
				isSwap = true;
			}

			ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;
			if ("b".equals(strByteOrder)) {
				byteOrder = ByteOrder.BIG_ENDIAN;
			}
			// Unless useByteOrderConfig is "1", byteOrder and valueType are replaced by
			// little-endian "ushort"; isSwap still applies.
			if (!"1".equals(useByteOrderConfig)) {
				byteOrder = ByteOrder.LITTLE_ENDIAN;
				valueType = "ushort";
			}
			

			// Bits are always unpacked little-endian, ignoring byteOrder, and each is stored as
			// Short 1 or 0.
			if ("bit".equals(valueType)) {
				Boolean[] ss = ArrayUtils.getBoolBitsList(bytes,
						ByteOrder.LITTLE_ENDIAN, isSwap);
				Short[] r = new Short[ss.length];
				for (int i = 0; i < ss.length; i ++) {
					r[i] = (ss[i]) ? (short)1 :(short)0;
				}
				result = r;
			} else if ("byte".equals(valueType)) {
				result = ArrayUtils.getByteList(bytes, byteOrder);
			} else if ("short".equals(valueType)) {
				result = ArrayUtils.getShortList(bytes, byteOrder, isSwap);
			} else if ("int".equals(valueType)) {
				result = ArrayUtils.getIntList(bytes, byteOrder, isSwap);
			} else if ("long".equals(valueType)) {
				result = ArrayUtils.getLongList(bytes, byteOrder, isSwap);
			} else if ("ubyte".equals(valueType)) {
				result = ArrayUtils.getUByteList(bytes, byteOrder);
			} else if ("ushort".equals(valueType)) {
				result = ArrayUtils.getUShortList(bytes, byteOrder, isSwap);
			} else if ("uint".equals(valueType)) {
				result = ArrayUtils.getUIntList(bytes, byteOrder, isSwap);
			} else if ("ulong".equals(valueType)) {
				result = ArrayUtils.getULongList(bytes, byteOrder, isSwap);
			} else if ("float".equals(valueType)) {
				result = ArrayUtils.getFloatList(bytes, byteOrder, isSwap);
			} else if ("double".equals(valueType)) {
				result = ArrayUtils.getDoubleList(bytes, byteOrder, isSwap);
			} else if ("string_sjis".equals(valueType)) {
				// The bytes are decoded with the Shift_JIS charset and then passed through
				// XCStringUtils.convertString.
				byte[] bytes2 = ArrayUtils.getByteArray(bytes, isSwap, 2);
				result =  XCStringUtils.convertString(new String(bytes2, "SJIS"));
			} else if ("string_utf8".equals(valueType)) {
				byte[] bytes2 = ArrayUtils.getByteArray(bytes, isSwap, 2);
				result =  XCStringUtils.convertString(new String(bytes2, "UTF-8"));
			}
			// An unrecognized valueType leaves result null, which is still wrapped; the
			// one-element list goes through the inherited defaultConvertRecord, whose return value
			// becomes the final result.
			ArrayList<Object> array = new ArrayList<Object>();
			array.add(result);
			result = this.defaultConvertRecord(vConfig, array, null, null);

		} catch (ProtocolException ex) {
			throw ex;
		} catch (Exception ex) {
			// An ExecutionException from a write future becomes fatal MEWT7-E0101, and any other
			// failure becomes warning MEWT7-E0102; protocol exceptions raised inside the try pass
			// through unchanged.
			if (ex instanceof ExecutionException) {
				throw new ProtocolFatalException("MEWT7-E0101",
						new StringBuilder("データが取得できません。(")
								.append(vConfig.getValueName()).append("):")
								.append(ex.getMessage()).toString());
			}
			throw new ProtocolWarnException("MEWT7-E0102",
					new StringBuilder("データが取得できません。(")
							.append(vConfig.getValueName()).append("):")
							.append(ex.getMessage()).toString());
		}

		return result;
	}

	/**
	 * データ変換種類を返す。
	 * 
	 * @return EnumDataType
	 */
	public EnumDataType getDataType(DeviceValueConfig vConfig,
			ProtocolReadParams params) throws Exception {
		// A non-empty dataConvertJson selects record output, the same test getWriteObject uses to
		// pick its map branch.
		String dataConvertJson = vConfig.getStrConfig("dataConvertJson");
		if (dataConvertJson != null && dataConvertJson.length() != 0) {
			return EnumDataType.TYPE_RECORD;
		}
		return EnumDataType.TYPE_FREE;
	}

	/**
	 * コマンドを実行する。
	 * 
	 * @param command
	 *            プロトコルコマンド
	 * @throws Exception
	 */
	public void executeCommand(ProtocolCommand command) throws Exception {
		Object result = null;
		// Only the "test" command performs a read; any other command gets a null result.
		if ("test".equals(command.getCommand())) {
			DeviceValueConfig vConfig = (DeviceValueConfig) command
					.getParamValue();
			result = read(vConfig, command.getParams());
		}

		command.setResult(result);
	}

	/**
	 * 開始アドレスを取得する。
	 * 
	 * @param device
	 *            デバイス種類
	 * @param start
	 *            アドレス
	 * @return int 開始アドレス
	 */
	protected int getStartAddr(String device, String start) {

		int startAddr = 0;

		return startAddr;
	}

	/**
	 * ストア用コンフィグオブジェクトを取得する。
	 * 
	 * @param vConfig
	 *            DeviceValueConfig
	 * @param config
	 *            XCDataJsonStoreConfig
	 * @return XCDataJsonStoreConfig
	 */
	public XCDataJsonStoreConfig getStoreConfigObject(
			DeviceValueConfig vConfig, XCDataJsonStoreConfig config)
			throws Exception {

		// Indexes idx02 on field "t", the timestamp that getWriteObject stores in each record.
		config.setIndexFieldName("idx02", "t");
		return config;
	}

	/**
	 * 値書き込み用オブジェクトを返す。 結果セットはリスト構造
	 * 
	 * @param vConfig
	 *            DeviceValueConfig
	 * @param result
	 *            実行結果
	 * @return 書き込みレコード配列
	 */
	public ValueBaseRecord[] getWriteObject(DeviceValueConfig vConfig,
			Object result, ProtocolReadParams params) throws Exception {
		// A null result produces no records.
		if (result == null) {
			return null;
		}
		ValueBaseRecord resultRecord = null;
		String dataConvertJson = vConfig.getStrConfig("dataConvertJson");
		if (dataConvertJson == null || dataConvertJson.length() == 0) {

			// The key is milliseconds times 1000, e.g. 5000 ms gives 5000000, while "t" holds the
			// raw milliseconds.
			long timestamp = System.currentTimeMillis();
			BigDecimal bigTimestamp = new BigDecimal(timestamp);

			BigDecimal key = bigTimestamp.multiply(BigDecimal.valueOf(1000));
			resultRecord = new ValueInsertRecord(key, result);

			resultRecord.setKeyValue("t", BigDecimal.valueOf(timestamp));
			return new ValueBaseRecord[] { resultRecord };
		} else {
			// In this branch the result is expected to be a map holding "records"; each record's
			// key is the timestamp times 1000 plus its index, e.g. index 2 at 5000 ms gives
			// 5000002.
			Map<String, Object> map = (Map<String, Object>) result;
			LinkedHashMap<String, Column> convColumnMap = (LinkedHashMap<String, Column>) map
					.get("columns");
			ArrayList<Object> resultArray = (ArrayList<Object>) map
					.get("records");
			BigDecimal timestamp = new BigDecimal(System.currentTimeMillis());
			// key設定
			ArrayList<ValueBaseRecord> array = new ArrayList<ValueBaseRecord>();

			for (int i = 0; i < resultArray.size(); i++) {
				BigDecimal key = timestamp.multiply(BigDecimal.valueOf(1000))
						.add(BigDecimal.valueOf(i));
				resultRecord = new ValueInsertRecord(key, resultArray.get(i));
				resultRecord.setKeyValue("t", timestamp);

				array.add(resultRecord);
			}
			return array.toArray(new ValueBaseRecord[0]);
		}
	}

	/**
	 * 一括書き込み用オブジェクトを返す。
	 * 
	 * @param vConfig
	 *            DeviceValueConfig
	 * @param result
	 *            実行結果
	 * @return 削除レコード配列。最大件数が未設定の場合はnull
	 */
	public ValueBaseRecord[] getBlockWriteObject(DeviceValueConfig vConfig,
			Object result) throws Exception {

		// 最大削除
		ValueBaseRecord resultRecord = null;
		// A delete record is produced only for a positive databaseMaxRecord, and it is given the
		// highest int priority; otherwise null is returned.
		Long databaseMaxRecord = vConfig.getLongConfig("databaseMaxRecord");
		if (databaseMaxRecord != null && databaseMaxRecord > 0) {

			long timestamp = System.currentTimeMillis();
			resultRecord = new ValueDeleteRecord("t", databaseMaxRecord);
			resultRecord.setKeyValue("t", BigDecimal.valueOf(timestamp));
			resultRecord.setPriority(Integer.MAX_VALUE);
			return new ValueBaseRecord[] { resultRecord };
		}

		return null;
	}
}
