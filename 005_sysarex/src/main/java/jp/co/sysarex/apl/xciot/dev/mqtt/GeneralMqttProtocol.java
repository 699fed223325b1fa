/*
 * Connects this device type to an MQTT broker and turns the messages it receives into stored
 * records. connect builds an MqttConfig from the device settings and registers this object as the
 * client callback, so messageArrived copies each incoming message into a bounded queue for every
 * value subscribed to that topic. read subscribes a value on its first call, drains that value's
 * queue (waiting up to five seconds when read params are given), decodes each payload as JSON or
 * as a typed binary array, and passes the list to defaultConvertRecord. getWriteObject turns
 * results into insert records keyed by millisecond timestamp times 1000 plus a sequence number,
 * and getBlockWriteObject can add one delete record that caps stored rows. connectionLost only
 * sets a flag, which the next read raises as a fatal error; close resets the subscriptions and
 * that flag so connect can run again.
 */
package jp.co.sysarex.apl.xciot.dev.mqtt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.deser.std.NumberDeserializers;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLException;

import jp.co.sysarex.apl.common.dbm.XCDataJsonStore;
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
import jp.co.sysarex.protocol.mqtt.MqttConfig;
import jp.co.sysarex.protocol.mqtt.MqttProtocol;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;

public class GeneralMqttProtocol extends AbstractProtocol implements MqttCallback {
	
	
	protected DeviceConfig deviceConfig = null;
	
	protected MqttProtocol mqttProtocol = null;
	
	/**
	 * Per-value message queues keyed by valueUCd, created in subscribe; read always subscribes
	 * before it calls getMessageList, so the queue exists when it is read.
	 */
	private HashMap<String, MqttMessageQueue>	messageMap = new HashMap<String, MqttMessageQueue>();
	
	/**
	 * Maps a topic name to the valueUCd list that receives its messages; several values may share
	 * one topic, and each gets every message in messageArrived.
	 */
	private HashMap<String, ArrayList<String>>	valueUCdMap = new HashMap<String, ArrayList<String>>();
	
	/**
	 * Maps valueUCd to its subscribed topic; an entry marks the value as already subscribed, and
	 * close clears the map so the next connection subscribes again.
	 */
	private HashMap<String, String> subscribeMap = new HashMap<String, String>();
	
	/**
	 * Set by connectionLost on the client's callback thread and reset only by close; read checks
	 * it before touching any queue.
	 */
	private boolean isConnectionLost = false;
	
	/**
	 * Bounded buffer between the MQTT callback thread, which calls add, and the reading thread,
	 * which calls pop; both are guarded by one lock and signalled through its condition.
	 */
	private class MqttMessageQueue {
		
		private ArrayList<MqttMessage>	messageArray = new ArrayList<MqttMessage>();
		/**
		 * Maximum number of messages kept; for example, with 100 the 101st arrival removes the
		 * oldest, element 0.
		 */
		private int msgBufferLength = 0;
		
		private ReentrantLock	lockObject = new ReentrantLock();
		private Condition condition = lockObject.newCondition();
		
		public MqttMessageQueue(int msgBufferLength) {
			this.msgBufferLength = msgBufferLength;
		}
		
		public void add(MqttMessage message) {
			try {
				lockObject.lock();
				
				messageArray.add(message);
				//溢れてたら削除
				if (messageArray.size() > msgBufferLength) {
					// Only one element is dropped per add, which is enough because the size was at
					// most msgBufferLength before this add.
					messageArray.remove(0);
				}
				// Wakes a reader waiting in pop so it returns before its 200 ms wait slice ends.
				condition.signal();
				
			} finally {
				lockObject.unlock();
			}
		}
		
		/**
		 * リストのデータをすべて読み込む タイムアウトの場合は例外
		 * 
		 * @param timeout
		 * @return
		 * @throws Exception
		 */
		public MqttMessage[] pop(int timeout) throws Exception {
			MqttMessage[] list = new MqttMessage[] {};
			try {
				lockObject.lock();
				// The deadline is computed once; with timeout -1 the loop is skipped, so the call
				// returns whatever is buffered, possibly an empty array.
				long expire = System.currentTimeMillis() + timeout;
				while (timeout != -1 && messageArray.size() == 0) {
					if (expire <= System.currentTimeMillis()) {
						throw new TimeoutException("タイムアウトしました。");
					}
					// Waits in 200 ms slices and rechecks the deadline, so with 5000 ms and no
					// arrivals the TimeoutException comes after about 5000 to 5200 ms.
					condition.await(200, TimeUnit.MILLISECONDS);
				}
				// Drains all buffered messages at once, so each message is returned by exactly one
				// pop for this value.
				list = messageArray.toArray(new MqttMessage[] {});
				messageArray.clear();
				
			} catch (Exception ex) {
				throw ex;
			} finally {
				lockObject.unlock();
			}
			return list;
		}
	}
	
	
	/**
	 * MQTTは可変のため、設定ファイルからデバイスを抜き出す
	 * 
	 * @param vConfig
	 * @return
	 */
	public String getDevice(DeviceValueConfig  vConfig) {
		String mqttTopicName = (String)vConfig.getConfig("mqttTopicName");
		return mqttTopicName;
	}
	
	/**
	 * 設定ファイルからホストのURLを取り出す
	 * 
	 * @param deviceConfig
	 * @return
	 */
	public String getUrl(DeviceConfig deviceConfig) {
		String brokerUrl = deviceConfig.getStrConfig("brokerUrl");
		return brokerUrl;
	}
	
	/**
	 * 設定ファイルから接続のリトライタイミングを取り出す
	 * 取得できない、または10秒未満の場合は10秒とする
	 * 
	 * @return
	 */
	public int getConnectRetryTm() {
		Integer connectRetryTime = deviceConfig.getIntConfig("connectRetryTm");
		// Example: a configured 5000 becomes 10000, a missing value becomes 10000, and 15000 is
		// kept.
		if (connectRetryTime == null || connectRetryTime < 10000) {
			connectRetryTime = 10000;
		}
		return connectRetryTime;
	}
	
	
	/**
	 * 設定ファイルより最小のサイクル時間を返す
	 * ただし、20ミリ秒を最小単位とする
	 * 
	 * @return
	 */
	public int getCycleTm() {
		int cycleTm = 1000; //基準サイクル1秒
		for (String key1 : deviceConfig.getDeviceValueMap().keySet()) {
			DeviceValueConfig vConfig = deviceConfig.getDeviceValueConfig(key1);
			int tm = vConfig.getCycleTime();
			// Example: cycle times of 1000 and 300 ms give min(1000, 500, 150) = 150 ms; with no
			// values the result stays 1000.
			cycleTm = Math.min(cycleTm, tm/2); //指定サンプリング周期の半分をスレッド動作時間とする
		}
		//20ミリ秒を最小単位とする
		if (cycleTm <= 20 ) {
			// Results of 20 or below are raised to 20 ms, including zero or negative ones.
			cycleTm = 20;
		}
		return cycleTm;
	}
	
	
	
	
	/**
	 * コンフィグ設定
	 * 
	 * @param deviceConfig
	 * @throws ProtocolException
	 */
	public void reload(DeviceConfig deviceConfig) throws ProtocolException {
		// Only stores the configuration; an open connection keeps its settings until close and
		// connect run again.
		this.deviceConfig = deviceConfig;
		
	}
	
	
	public void connect() throws ProtocolException {
		String configName = deviceConfig.getConfigName();
		String brokerURL = deviceConfig.getStrConfig("brokerUrl");
		String clientId = deviceConfig.getStrConfig("clientId");
		String mqttUserCd = deviceConfig.getStrConfig("mqttUserCd");
		String mqttPssword = deviceConfig.getStrConfig("mqttPssword");
		String mqttCleanSession = deviceConfig.getStrConfig("mqttCleanSession");
		String useProxy = deviceConfig.getStrConfig("useProxy");
		Integer mqttConnectTimeout = deviceConfig.getIntConfig("connectTimeout");
		Integer mqttKeepalive = deviceConfig.getIntConfig("mqttKeepalive");
		Integer connectRetryTime = deviceConfig.getIntConfig("connectRetryTm");
		String useWillMessage  = deviceConfig.getStrConfig("useWillMessage");
		String willTopic = deviceConfig.getStrConfig("willTopic");
		String willPayload = deviceConfig.getStrConfig("willPayload");
		Integer willQos = deviceConfig.getIntConfig("willQos", 0);
		String useEncrypt = deviceConfig.getStrConfig("useEncrypt");
		String encryptFileJson = deviceConfig.getStrConfig("encryptFileJson");
		String proxyAddr = deviceConfig.getStrConfig("proxyAddr");
		Integer proxyPortNo = deviceConfig.getIntConfig("proxyPortNo");
		String proxyUserCd = deviceConfig.getStrConfig("proxyUserCd");
		String proxyPassword = deviceConfig.getStrConfig("proxyPassword");
		
		MqttConfig config = new MqttConfig();
		config.setBrokerURL(brokerURL);
		config.setClientId(clientId);
		config.setMqttUserCd(mqttUserCd);
		config.setMqttPssword(mqttPssword);
		config.setMqttCleanSession(mqttCleanSession);
		config.setUseProxy(useProxy);
		config.setConnectTimeout(mqttConnectTimeout);
		config.setMqttKeepalive(mqttKeepalive);
		
		//10秒は固定にしておく
		config.setConnectRetryTm(10000);
		config.setUseWillMessage(useWillMessage);
		config.setWillTopic(willTopic);
		config.setWillPayload(willPayload);
		config.setWillQos(willQos);
		config.setProxyAddr(proxyAddr);
		config.setProxyPortNo(proxyPortNo);
		config.setProxyUserCd(proxyUserCd);
		config.setProxyPassword(proxyPassword);
		config.setUseEncrypt(useEncrypt);
		config.setEncryptFileJson(encryptFileJson);
		config.setCallback(this);
		
		try {
			// A new client is created on every connect; each failure path calls close to discard
			// it and reset subscription state before rethrowing.
			mqttProtocol = new MqttProtocol();
			mqttProtocol.mqttConnect(config);
			
		} catch (MqttSecurityException e) {
			this.close();
			throw new ProtocolFatalException("MQTTP_E0102", "MQTTサーバーとの接続に失敗しました。(" + configName + ")");
		} catch (MqttException e) {
			this.close();
			e.printStackTrace();
			Throwable cause = e.getCause();
			// An SSLException as the cause gets its own fatal code, so TLS problems are reported
			// separately from other connection failures.
			if (cause instanceof SSLException) {
				throw new ProtocolFatalException("MQTTP_E0101", "MQTTサーバーとの接続でSSLセキュリティ警告が発生しました。 (" + configName + ")");
			}
			else {
				throw new ProtocolFatalException("MQTTP_E0100", "MQTTサーバーとの接続に失敗しました。(" + configName + ")");
			}
		} catch (Exception ex) {
			this.close();
			// Any other exception becomes a non-fatal ProtocolException that names the broker URL.
			throw new ProtocolException("MQTTP-E0001", "接続できません。(" + brokerURL + ")");
			
		}
	}
	
	
	/**
	 * クローズ
	 * @throws ProtocolException
	 */
	public void close() throws ProtocolException {
		if (mqttProtocol != null) {
			// Errors while closing are ignored, so the fields below are reset even when the client
			// fails to close.
			try {
				mqttProtocol.mqttClose();
			} catch (Exception ex) {
				//握りつぶし
			}
		}
		
		// After this, subscribe treats every value as new: its queue is replaced, dropping
		// buffered messages, and its topic list entry is reused.
		subscribeMap.clear();
		mqttProtocol = null;
		isConnectionLost = false;
	}
	
	
	
	/**
	 * Returns false when there is no client, such as before connect or after close, and when the
	 * client reports it is disconnected.
	 */
	public boolean isConnect()  throws ProtocolException {
		
		if (mqttProtocol == null) {
			return false;
		}
		
		if (mqttProtocol.isConnect() == false) {
			return false;
		}
		
		return true;
	}
	
	
	
	
	/**
	 * 定周期の読み込み
	 * 
	 * @param vConfig
	 * @param params
	 * @return
	 * @throws ProtocolException 
	 */
	public Object read(DeviceValueConfig vConfig, ProtocolReadParams params) throws ProtocolException {
		
		Object resultMap = null;

		try {
			// A lost connection surfaces here as a fatal error on the next read, because
			// connectionLost only sets the flag.
			if (isConnectionLost) {
				throw new ProtocolFatalException("MQTTP_E0103", "MQTTサーバーとの接続が喪失しました。");
			}
			
			//JSONマッピング
			ObjectMapper mapper = new ObjectMapper();
			SimpleModule module = new SimpleModule();
			// Maps the Number type to BigDecimalDeserializer, so numbers bound as Number are read
			// as BigDecimal rather than as int or double.
			module.addDeserializer(Number.class, new NumberDeserializers.BigDecimalDeserializer() {
				private static final long serialVersionUID = 7928507881364343061L;
			});
			mapper.registerModule(module);
			
			ObjectReader objectReader = mapper.readerFor(Object.class);
			
			// useByteOrderConfig defaults to "0", which ignores byteOrder and forces little-endian
			// below; mqttTopicDataType defaults to bin.
			String useByteOrderConfig = vConfig.getStrConfig("useByteOrderConfig", "0");
			String strByteOrder = vConfig.getStrConfig("byteOrder");
			String strByteSwap = vConfig.getStrConfig("byteSwap");
			String valueType = vConfig.getStrConfig("valueType");
			String mqttTopicDataType = vConfig.getStrConfig("mqttTopicDataType", "bin");
			
			// MQTT Subscribeの登録
			this.subscribe(vConfig);
			
			int timeout = -1; //ブロックなし
			// When params are present, as executeCommand passes them, read waits up to 5000 ms for
			// at least one message; with null params it returns at once with whatever is queued.
			if (params != null) {
				timeout = 5000; //5秒待つ
			}
			//MQTTデータを読み込む(timeout指定時はデータが届くまで待つ)
			MqttMessage[] messageList = getMessageList(vConfig.getValueUCd(), timeout);
			
			ArrayList<Object> array = new ArrayList<Object>();
			// Each queued message becomes one element of the list, so several messages in one read
			// give several entries.
			for (int i=0; i<messageList.length; i++) {
				MqttMessage msg = messageList[i];
				byte[] bytes = msg.getPayload();
				
				//JSONの場合は、パースして返却する
				if ("json".equals(mqttTopicDataType)) {
					try {
						//JSONパースして配列に追加する
						Object value = objectReader.readValue(bytes);
						array.add(value);
						
					} catch(Exception ex) {
						// One payload that cannot be parsed fails the whole read as a warning; the
						// batch has already been drained from the queue and is not returned.
						throw new ProtocolWarnException("MQTTP-E0204", "データがJSON変換できません。(" + vConfig.getValueName() + "):" + ex.getMessage());
					}
					
				}
				else { //Binary形式
					
					System.out.println("bytes:" + i + ":" + bytes.length);
					
					//エンディアン設定
					java.nio.ByteOrder byteOrder = java.nio.ByteOrder.LITTLE_ENDIAN;
					boolean isSwap = false;
					if ("1".equals(strByteSwap)) {
						isSwap = true;
					}
					if ("b".equals(strByteOrder)) {
						byteOrder = java.nio.ByteOrder.BIG_ENDIAN;
					}
					// Example: byteOrder "b" with useByteOrderConfig "1" gives big-endian, but
					// with useByteOrderConfig "0" the order is little-endian whatever byteOrder
					// says; byteSwap "1" sets the swap flag independently.
					if ("0".equals(useByteOrderConfig)) {
						//バイトオーダー設定を使わない場合はリトルエンディアン固定
						byteOrder = java.nio.ByteOrder.LITTLE_ENDIAN;
					}
					
					//リストデータに格納する
					Object result=null;
					if ("bit".equals(valueType)) {
						Boolean[] bits = ArrayUtils.getBoolList2(bytes, byteOrder, isSwap);
						ArrayList<Short> bitArray = new ArrayList<Short>();
						for (int x=0; x<bits.length; x++) {
							// Bits are stored as Short 1 or 0, so they stay numeric rather than
							// Boolean.
							bitArray.add(bits[x] ? (short)1 : (short)0);
						}
						result = bitArray.toArray(new Short[]{});
						
					}
					else if ("byte".equals(valueType)) {
						result = ArrayUtils.getByteList(bytes, byteOrder, isSwap);
					}
					else if ("short".equals(valueType)) {
						result = ArrayUtils.getShortList(bytes, byteOrder, isSwap);
					}
					else if ("int".equals(valueType)) {
						result = ArrayUtils.getIntList(bytes, byteOrder, isSwap);
					}
					else if ("long".equals(valueType)) {
						result = ArrayUtils.getLongList(bytes, byteOrder, isSwap);
					}
					else if ("ubyte".equals(valueType)) {
						result = ArrayUtils.getUByteList(bytes, byteOrder, isSwap);
					}
					else if ("ushort".equals(valueType)) {
						result = ArrayUtils.getUShortList(bytes, byteOrder, isSwap);
					}
					else if ("uint".equals(valueType)) {
						result = ArrayUtils.getUIntList(bytes, byteOrder, isSwap);
					}
					else if ("ulong".equals(valueType)) {
						result = ArrayUtils.getULongList(bytes, byteOrder, isSwap);
					}
					else if ("float".equals(valueType)) {
						result = ArrayUtils.getFloatList(bytes, byteOrder, isSwap);
					}
					else if ("double".equals(valueType)) {
						result = ArrayUtils.getDoubleList(bytes, byteOrder, isSwap);
					}
					else if ("string_sjis".equals(valueType)) {
						String value = new String(bytes, "SJIS");
						result = XCStringUtils.convertString(value);
					}
					else if ("string_utf8".equals(valueType)) {
						String value = new String(bytes, "UTF-8");
						result = XCStringUtils.convertString(value);
					}
					// A valueType that matches no branch leaves result null, and that null is
					// still added.
					array.add(result);
				}
				
			}
			
			
			resultMap = defaultConvertRecord(vConfig, array, null, true, null);
			
			
		} catch (java.util.concurrent.TimeoutException ex) {
			throw new ProtocolWarnException("MQTTP-E0203", "データが取得できません。データ待ちでタイムアウトしました。(" + vConfig.getValueName() + "):" + ex.getMessage());
			
		} catch (ProtocolWarnException ex) {
			throw ex;
			
		} catch (ProtocolFatalException ex) {
			throw ex;
			
		} catch (Exception ex) {
			// ExecutionException is treated as fatal; every other unexpected exception, including
			// an unsupported charset name, becomes a warning.
			if (ex instanceof java.util.concurrent.ExecutionException) {
				throw new ProtocolFatalException("MQTTP-E0200", "データが取得できません。(" + vConfig.getValueName() + "):" + ex.getMessage());
			}
			else {
				throw new ProtocolWarnException("MQTTP-E0201", "データが取得できません。(" + vConfig.getValueName() + "):" + ex.getMessage());
			}
		}
		
		return resultMap;
	}
	
	
	/**
	 * Synchronized so concurrent reads cannot register the same value twice; each valueUCd is set
	 * up once per connection.
	 */
	private synchronized void subscribe(DeviceValueConfig vConfig) throws MqttException {
		
		String valueUCd = vConfig.getValueUCd();
		
		if (subscribeMap.get(valueUCd) != null) {
			return;
		}
		
		String topicName = vConfig.getStrConfig("mqttTopicName");
		// QoS defaults to 2 and the buffer to 100 messages when these settings are not configured.
		int topicQos = vConfig.getIntConfig("mqttTopicQos", 2);
		int msgBufferLength = vConfig.getIntConfig("mqttRecvMessageBuffer", 100);
		
		//MQTTメッセージのバッファキューを作成する
		messageMap.put(valueUCd, new MqttMessageQueue(msgBufferLength));
		
		ArrayList<String> array = valueUCdMap.get(topicName);
		if (array == null) {
			array = new ArrayList<String>();
			valueUCdMap.put(topicName, array);
		}
		// The contains check keeps a value from being listed twice under a topic after a
		// reconnect, which would queue each message twice.
		if (!array.contains(valueUCd)) {
			array.add(valueUCd);
		}

		subscribeMap.put(valueUCd, topicName);
		// The maps are filled before the broker subscription, so a message delivered right after
		// subscribing already finds its queue.
		mqttProtocol.subscribe(topicName, topicQos);
	}
	
	
	
	/**
	 * MQTT切断リスナ
	 * @param cause
	 */
	@Override
	public void connectionLost(Throwable cause) {
		isConnectionLost = true;
	}
	
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		
	}
	
	/**
	 * Looks up values by the exact incoming topic name, ignores topics with no registered values,
	 * and adds the same MqttMessage object to the queue of each value.
	 */
	@Override
	public void messageArrived(String topicName, MqttMessage message) throws Exception {
		
		ArrayList<String> array = valueUCdMap.get(topicName);
		if (array == null) {
			return;
		}
		
		for (String valueUCd : array) {
			MqttMessageQueue msgQueue = messageMap.get(valueUCd);
			if (msgQueue != null) {
				msgQueue.add(message);
			}
		}
		
	}

	
	
	
	/**
	 * キューのメッセージをすべて取り出す
	 * timeout=-1は待たずに現在のデータを返す(存在しない場合は空)
	 * 
	 * @param valueUCd
	 * @param timeout
	 * @return
	 * @throws Exception
	 */
	public MqttMessage[] getMessageList(String valueUCd, int timeout) throws Exception {
		MqttMessageQueue msgQueue = messageMap.get(valueUCd);
		return msgQueue.pop(timeout);
	}

	
	
	/**
	 * 返却データ型取得
	 * 
	 * @param vConfig
	 * @param params
	 * @return
	 * @throws Exception
	 */
	public EnumDataType getDataType(DeviceValueConfig vConfig, ProtocolReadParams params) throws Exception {
		
		// A non-empty dataConvertJson marks the value as record type; getWriteObject uses the same
		// test to choose its Map branch.
		String dataConvertJson = vConfig.getStrConfig("dataConvertJson");
		
		//レコードタイプ
		if (dataConvertJson != null && dataConvertJson.length() != 0) {
			return EnumDataType.TYPE_RECORD;
		}
		
		//それ以外
		return EnumDataType.TYPE_FREE;
	}
	
	
	
	
	
	/*** 以下、プロトコル別設定 ***/
	
	
	
	
	public void executeCommand(ProtocolCommand command) throws Exception {
		
		Object result = null;
		
		// Only the "test" command is handled, by reading the value with the command's params; any
		// other command gets a null result.
		if ("test".equals(command.getCommand())) {
			DeviceValueConfig vConfig = (DeviceValueConfig)command.getParamValue();
			result = this.read(vConfig, command.getParams());
		}
		
		command.setResult(result);
	}
	
	
	
	
	/**
	 * 開始アドレス算出
	 * 
	 * @param device アドレスタイプ
	 * @param start 指定アドレス
	 * @return 　開始アドレス
	 */
	protected int getStartAddr(String device, String start) {
		int startAddr = 0;
		return startAddr;
	}
	
	
	
	
	//****** 関数群 ******
	
	/**
	 * 書き込みストアコンフィグ・フィールド順設定
	 * @param vConfig
	 * @param config
	 * @return
	 */
	public XCDataJsonStore.XCDataJsonStoreConfig getStoreConfigObject(DeviceValueConfig  vConfig, XCDataJsonStore.XCDataJsonStoreConfig config) throws Exception {
		// Registers t, the timestamp key that getWriteObject sets on every record, as index field
		// idx02.
		config.setIndexFieldName("idx02", "t");
		return config;
	}
	
	
	/**
	 * 書き込みレコードへの変換
	 * 
	 * @throws Exception 
	 * 
	 */
	public ValueBaseRecord[] getWriteObject(DeviceValueConfig  vConfig, Object result, ProtocolReadParams params) throws Exception {
		
		if (result == null) {
			// Null input yields null rather than an empty array.
			return null;
		}
		
		//**************************************************************************
		//１秒以下の速度の場合はミリ秒のKeyが近似して重複することがあるため
		//** BigDecimal **で連番を付加したKeyを使用する
		//**************************************************************************
		
		String dataConvertJson = vConfig.getStrConfig("dataConvertJson");
		if (dataConvertJson == null || dataConvertJson.length() == 0) {
			
			// This branch expects result to be an ArrayList holding one value per record.
			ArrayList<ValueBaseRecord> array = new ArrayList<ValueBaseRecord>();
			@SuppressWarnings("unchecked")
			ArrayList<Object> resultArray = (ArrayList<Object>)result;
			// keyNum carries across elements and across new timestamps, and is reset only when it
			// reaches 1000; example: at time 5 ms with keyNum 3 the key is 5003.
			int keyNum = 0;
			for (int i=0; i<resultArray.size(); i++) {
				
				//同一ミリ秒内の連番が満杯になれば次のミリ秒まで待ち合わせする
				BigDecimal timestamp = new BigDecimal(System.currentTimeMillis());
				BigDecimal key = null;
				
				while (true) {
					key =  timestamp.multiply(BigDecimal.valueOf(1000)).add(BigDecimal.valueOf(keyNum));
					
					// keyNum is incremented before the check, so offsets 0 to 998 are used; at
					// 1000 the loop sleeps 1 ms, takes a fresh timestamp and restarts at offset 0.
					if (++keyNum < 1000) {
						//レコードをつくる
						ValueBaseRecord resultRecord = new ValueInsertRecord(key, resultArray.get(i));
						resultRecord.setKeyValue("t", timestamp); 
						array.add(resultRecord);
						break;
						
					} else { //未来の時間まで待つ
						Thread.sleep(1);
						timestamp = new BigDecimal(System.currentTimeMillis());
						keyNum = 0;
					}
				}
			}
			
			return array.toArray(new ValueBaseRecord[]{});
		}
		

		//**************************************************************************
		//JSON変換値からRecord列を取得する
		//**************************************************************************
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>)result;
		@SuppressWarnings("unchecked")
		LinkedHashMap<String, Column> convColumnMap = (LinkedHashMap<String, Column>)map.get("columns");
		@SuppressWarnings("unchecked")
		ArrayList<Object> resultArray = (ArrayList<Object>)map.get("records");

		
		// One timestamp serves the whole batch, and record i gets the key timestamp*1000+i.
		BigDecimal timestamp = new BigDecimal(System.currentTimeMillis());
		
		ArrayList<ValueBaseRecord> array = new ArrayList<ValueBaseRecord>();
		for (int i=0; i<resultArray.size(); i++) {
			
			BigDecimal key =  timestamp.multiply(BigDecimal.valueOf(1000)).add(BigDecimal.valueOf(i));
			
			//レコードをつくる
			ValueBaseRecord resultRecord = new ValueInsertRecord(key, resultArray.get(i));
			resultRecord.setKeyValue("t", timestamp); //タイムスタンプは基本項目のため追加する
			array.add(resultRecord);
		}
		
		return array.toArray(new ValueBaseRecord[]{});
	}
	
	
	
	/**
	 * 一括書き込みメソッド
	 * databaseMaxRecordが指定されていれば削除レコードを返す
	 * 
	 * @return
	 */
	public ValueBaseRecord[] getBlockWriteObject(DeviceValueConfig  vConfig, Object result) throws Exception {
		
		// A positive databaseMaxRecord yields a single delete record on key t that carries the
		// limit; zero, negative or missing values return null.
		Long databaseMaxRecord = vConfig.getLongConfig("databaseMaxRecord");
		if (databaseMaxRecord != null && databaseMaxRecord > 0) {
			long timestamp = System.currentTimeMillis();
			//レコードをつくる
			ValueBaseRecord resultRecord = new ValueDeleteRecord("t", databaseMaxRecord);
			resultRecord.setKeyValue("t", BigDecimal.valueOf(timestamp));
			resultRecord.setPriority(Integer.MAX_VALUE);
			return new ValueBaseRecord[] {resultRecord};
		}
		
		//該当なければ返さない
		return null;
	}
	
	
}
