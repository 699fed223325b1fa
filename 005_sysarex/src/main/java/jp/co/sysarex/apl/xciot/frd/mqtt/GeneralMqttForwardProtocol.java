/*
 * Publishes forwarded data files to an MQTT broker and also serves as the MQTT client's callback.
 * connect() builds an MqttConfig from the forward settings and opens an MqttProtocol client,
 * registering this object as its callback. forward() reads each pending file for one data setting,
 * turns each record into a text or JSON payload, and publishes it to the configured topic,
 * optionally only when the payload changed. cacheMap and isConnectionLost are shared by forward(),
 * close() and the connectionLost callback; close() resets both, so a reconnect starts with an
 * empty change cache and no lost flag.
 */
package jp.co.sysarex.apl.xciot.frd.mqtt;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.attribute.FileTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLException;

import jp.co.sysarex.apl.common.utils.XCFileUtils;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardDataConfig;
import jp.co.sysarex.process.forward.ForwardProcessData;
import jp.co.sysarex.process.forward.ForwardProcessRecord;
import jp.co.sysarex.process.forward.protocol.AbstractForwardProtocol;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolCommand;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolException;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolFatalException;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolReadParams;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolWarnException;
import jp.co.sysarex.protocol.mqtt.MqttConfig;
import jp.co.sysarex.protocol.mqtt.MqttProtocol;

import org.apache.catalina.tribes.util.Arrays;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;

/**
 * 汎用MQTTフォワードプロトコルクラス
 * 
 */
public class GeneralMqttForwardProtocol extends AbstractForwardProtocol implements MqttCallback{

	/** フォワード設定 */
	private ForwardConfig forwardConfig = null;
	/** MQTT通信クライアント */
	private MqttProtocol mqttProtocol = null;
	
	/**
	 * Last published payload per data setting, keyed by getDataUCd(). It is written only after a
	 * successful publish and is read by the change-only send condition.
	 */
	private Map<String, byte[]> cacheMap = new HashMap<String, byte[]>();
	/**
	 * Set by connectionLost() on the client's thread and cleared only by close(). While it is set,
	 * every forward() call fails as fatal.
	 */
	private boolean isConnectionLost = false;
	
	/**
	 * Broker URL is read from the "brokerUrl" setting, the same key that connect() passes to the
	 * client.
	 */
	public String getUrl(ForwardConfig forwardConfig) {
		String brokerUrl = forwardConfig.getStrConfig("brokerUrl");
		return brokerUrl;
	}
	
	/**
	 * Uses the MQTT topic name as the display title of a data setting.
	 */
	public String getForwardDataTitle(ForwardDataConfig dataConfig) {
		String folderName = dataConfig.getStrConfig("mqttTopicName");
		return folderName;
	}
	
	@Override
	public int getConnectRetryTm() {
		// Clamps the retry interval to at least 10000 ms. For example, 5000 or a missing value
		// gives 10000, while 30000 is kept as is.
		Integer connectRetryTime = forwardConfig.getIntConfig("connectRetryTm");
		if(connectRetryTime == null || connectRetryTime.intValue() < 10000) {
			connectRetryTime = 10000;
		}
		return connectRetryTime.intValue();
	}
	
	@Override
	public int getCycleTm() {
		// Starts at 1000 ms and takes the minimum with half of each data setting's cycle time,
		// then floors the result at 20. For example, cycles of 600 and 3000 give min(1000, 300,
		// 1500) = 300; a cycle of 30 gives 15, which is raised to 20. With no data settings the
		// result stays 1000.
		int cycleTm = 1000;
		
		Iterator<String> ite = forwardConfig.getForwardDataMap().keySet().iterator();
		while(ite.hasNext()) {
			String key = ite.next();
			ForwardDataConfig topicConfig = forwardConfig.getForwardDataConfig(key);
			int tm = topicConfig.getCycleTime();
			cycleTm = Math.min(cycleTm, tm/2);
		}
		if(cycleTm <= 20) {
			cycleTm = 20;
		}

		return cycleTm;
	}
	
	public void reload(ForwardConfig forwardConfig) throws ForwardProtocolException {
		// Only swaps the settings reference. An existing connection keeps the options it was
		// opened with until connect() runs again.
		this.forwardConfig = forwardConfig;
	}
	
	@Override
	public void connect() throws ForwardProtocolException {
		String configName = forwardConfig.getConfigName();
		
		String brokerURL = forwardConfig.getStrConfig("brokerUrl");
		String clientId = forwardConfig.getStrConfig("clientId");
		String mqttUserCd = forwardConfig.getStrConfig("mqttUserCd");
		String mqttPssword = forwardConfig.getStrConfig("mqttPssword");
		String mqttCleanSession = forwardConfig.getStrConfig("mqttCleanSession");
		String useProxy = forwardConfig.getStrConfig("useProxy");
		Integer mqttConnectTimeout = forwardConfig.getIntConfig("connectTimeout");
		Integer mqttKeepalive = forwardConfig.getIntConfig("mqttKeepalive");
		Integer mqttConnectRetryTime = forwardConfig.getIntConfig("connectRetryTm");
		String useWillMessage = forwardConfig.getStrConfig("useWillMessage");
		String willTopic = forwardConfig.getStrConfig("willTopic");
		String willPayload = forwardConfig.getStrConfig("willPayload");
		Integer willQos = forwardConfig.getIntConfig("willQos", 0);

		String useEncrypt = forwardConfig.getStrConfig("useEncrypt");
		String encryptFileJson = forwardConfig.getStrConfig("encryptFileJson");

		String proxyAddr = forwardConfig.getStrConfig("proxyAddr");
		Integer proxyPortNo = forwardConfig.getIntConfig("proxyPortNo");
		String proxyUserCd = forwardConfig.getStrConfig("proxyUserCd");
		String proxyPassword = forwardConfig.getStrConfig("proxyPassword");
		
		MqttConfig config = new MqttConfig();
		config.setBrokerURL(brokerURL);
		config.setClientId(clientId);
		config.setMqttUserCd(mqttUserCd);
		config.setMqttPssword(mqttPssword);
		config.setMqttCleanSession(mqttCleanSession);
		config.setUseProxy(useProxy);
		config.setConnectTimeout(mqttConnectTimeout);
		config.setMqttKeepalive(mqttKeepalive);
		// The retry interval given to the client is always 10000 ms, regardless of connectRetryTm.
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
		
		// Registers this object so the client reports connection loss through connectionLost().
		config.setCallback(this);
		
		try {
			mqttProtocol = new MqttProtocol();
			
			mqttProtocol.mqttConnect(config);

		} catch(MqttSecurityException e) {

			// Each failure path closes first, so a half-built client is released and the cache and
			// lost flag are reset before the exception leaves. The MqttSecurityException catch
			// must stay before the MqttException catch, because it is a subclass.
			this.close();
			throw new ForwardProtocolFatalException("MQTTF_E0102","MQTTサーバーとの接続に失敗しました。(" + configName + ")");
			
		} catch(MqttException e) {

			this.close();
			e.printStackTrace();
			
			// An SSL failure arrives wrapped as the cause of an MqttException, and it gets its own
			// fatal code.
			Throwable thr = e.getCause();
			if(thr instanceof SSLException) {
				throw new ForwardProtocolFatalException("MQTTF_E0101","MQTTサーバーとの接続でSSLセキュリティ警告が発生しました。 (" + configName + ")");
			}
			
			throw new ForwardProtocolFatalException("MQTTF_E0100","MQTTサーバーとの接続に失敗しました。(" + configName + ")");
			
		} catch (Exception ex) {
			
			this.close();
			
			throw new ForwardProtocolException("MQTTF-E0001","接続できません。(" + ex.getMessage() + ")");
		}
		
	}
	
	@Override
	public void close() {

		if(mqttProtocol != null) {
			try {
				mqttProtocol.mqttClose();
			}catch(Exception e) {	}
		}
		mqttProtocol = null;

		cacheMap.clear();
		isConnectionLost = false;
	}

	@Override
	public boolean isConnect() {
		if(mqttProtocol == null) {
			return false;
		}
		if(!mqttProtocol.isConnect()) {
			return false;
		}
		
		return true;
	}

	@Override
	public Object forward(ForwardDataConfig dataConfig, ForwardProtocolReadParams params)
			throws ForwardProtocolException {

		Object result = null;
		
		try {

			// The lost flag is checked before any file is read, so no publish is attempted on a
			// dropped connection.
			if(this.isConnectionLost) {
				throw new ForwardProtocolFatalException("MQTTF_E0103", "MQTTサーバーとの接続が喪失しました。");
			}

			File[] files = super.getTrxFile(forwardConfig, dataConfig);

			ObjectMapper mapper = new ObjectMapper();
			
			String type = dataConfig.getStrConfig("mqttTopicDataType");
			String topicName = dataConfig.getStrConfig("mqttTopicName");
			Integer topicQos = dataConfig.getIntConfig("mqttTopicQos");
			
			Integer forwardCondition = dataConfig.getIntConfig("forwardCondition");
			// QoS and the send condition are required: a missing one is reported as a send warning
			if(topicQos == null || forwardCondition == null) {
				throw new ForwardProtocolWarnException("MQTTF-E0202", "QoSまたは送信条件が設定されていません。(" + dataConfig.getDataName() + ")");
			}
			// Defaults to 0 when the setting is absent, which means empty text is still sent.
			int forwardBlankCondition = dataConfig.getIntConfig("forwardBlankCondition", 0);

			for(int i = 0; i < files.length; i++) {

				File file = files[i];

				ForwardProcessData processData = super.getForwardProcessData(file, dataConfig);
				
				Iterator<ForwardProcessRecord> recordite = processData.iterator();
				while(recordite.hasNext()) {
					ForwardProcessRecord record = recordite.next();
					
					// The cache is read again for every record, so with the change-only condition
					// each record is compared with the last one actually sent, including earlier
					// records in the same batch.
					byte[] lastSendData = cacheMap.get(dataConfig.getDataUCd());
					
					byte[] sendData = null;
					// Only the "text" and "json" types produce a payload. Any other type leaves
					// sendData null, so the record is skipped.
					if("text".equals(type)) {
						Object text = record.get("TEXT");
						if(text != null) {
							// 1 の場合は空文字を送信しない
							if(forwardBlankCondition != 1 || !"".equals(text)) {
								sendData = text.toString().getBytes(StandardCharsets.UTF_8);
							}
						}
					}else if("json".equals(type)) {
						// A JSON payload is the Jackson serialization of the whole record.
						sendData = mapper.writeValueAsBytes(record);
					}

				    if(sendData != null) {
				    	
						boolean isSend = false;
						
						// 1 の場合は前回送信値から変化したときのみ送信
						if(forwardCondition != 1) {
							isSend = true;
						}else {
							if(forwardCondition == 1
								&& (! Arrays.equals(sendData, lastSendData) )) {
								isSend = true;
							}
						}

						if(isSend) {
							// The cache is updated only after publish returns. If publish throws,
							// the previous payload stays cached.
							mqttProtocol.publish(topicName, topicQos, sendData);
							cacheMap.put(dataConfig.getDataUCd(), sendData);
						}
				    }
				}

			}

			// Files are deleted only after every record of every file has been handled, and not
			// when params carries isTest=true. Any exception thrown earlier leaves all the files
			// in place.
			if(params == null
					|| !(params.get("isTest") instanceof Boolean)
					|| !((Boolean)params.get("isTest")).booleanValue()) {

				for(File file : files) {
					XCFileUtils.delete(null, file);
				}
			}
			
			// A successful forward returns an empty ordered map.
			Map jsonMap = new LinkedHashMap();
			result = jsonMap;
			
		}catch(ForwardProtocolWarnException wex) {
			
			throw wex;

		}catch(ForwardProtocolFatalException fex) {
			
			throw fex;
			
		}catch(Exception ex) {
			
			// An ExecutionException is reported as fatal. Every other unexpected exception,
			// including a JSON write failure, is reported as a warning.
			if(ex instanceof ExecutionException) {
				
				throw new ForwardProtocolFatalException("MQTTF-E0200", "メッセージを送信できません。(" + dataConfig.getDataName() + "):" + ex.getMessage());
				
			}else {
				
				throw new ForwardProtocolWarnException("MQTTF-E0201", "メッセージを送信できません。(" + dataConfig.getDataName() + "):" + ex.getMessage());
			}
		}

		return result;
	}
	
	@Override
	public void executeCommand(ForwardProtocolCommand command) throws Exception {
		Object result = null;
		
		// Only the "test" command does work. It forwards the data setting passed as the command's
		// value, using the command's params, which can carry isTest to keep the files. Any other
		// command gets a null result.
		if("test".equals(command.getCommand())) {
		
			ForwardDataConfig topicConfig = (ForwardDataConfig)command.getParamValue();
			result = forward(topicConfig, command.getParams());
		}
		
		command.setResult(result);
	}
	

	public static Date toDate(FileTime fileTime) {
	    if (fileTime == null) {
	        return null;
	    }
	    // Converts a file timestamp to a Date at millisecond precision, passing null through.
	    return new Date(fileTime.toMillis());
	}
	@Override
	public void connectionLost(Throwable cause) {
		//送信エラーとして処理する。
		this.isConnectionLost = true;
	}
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	//	送信完了時に呼ばれる(処理なし)
	}
	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
	//	受信時に呼ばれる(処理なし)
	}
	
}
