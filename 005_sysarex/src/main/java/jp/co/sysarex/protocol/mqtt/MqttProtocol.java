/*
 * Wraps one Paho MqttClient per instance: mqttConnect builds the client and its options from an
 * MqttConfig, publish and subscribe act on that client, and mqttClose tears it down. The client,
 * its in-memory persistence and the connect options are instance state shared by these methods,
 * and mqttConnect, mqttClose, isConnect, publish and subscribe are synchronized on the instance so
 * a reconnect cannot interleave with a publish. mqttConnect must run before publish or subscribe,
 * and after mqttClose the client and persistence stay null until the next mqttConnect. main and
 * test2 run many concurrent loops, each of which connects, subscribes for ten seconds and closes.
 */
package jp.co.sysarex.protocol.mqtt;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;

import jp.co.sysarex.apl.common.cert.ClientCertificate;
import jp.co.sysarex.common.util.JsonUtils;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
	MQTTプロトコル
	Paho MQTT V3 を利用。
 */
public class MqttProtocol {
	/**
	 * Protocol name given to SSLContext.getInstance on every connect.
	 */
	private final static String SSL_CONTEXT_INSTANCE = "TLS";
	
	/**
	 * Replaced by each mqttConnect; mqttClose sets the client and persistence back to null but
	 * leaves connOpts.
	 */
	private MemoryPersistence persistence = null;
	private MqttClient mqttClient = null;
	private MqttConnectOptions connOpts  = null;
	
	/**
	 * Each pass builds a fresh instance with a random UUID client id, so the concurrent loops
	 * never share an id at the broker; any exception is printed and the loop starts over at once.
	 */
	public static void test2() {
		while (true) {
			try {
				MqttProtocol p = new MqttProtocol();
				MqttConfig config = new MqttConfig();
				config.setBrokerURL("tcp://mqtt-broker.example:1883");
				config.setClientId(UUID.randomUUID().toString());
				config.setMqttUserCd("YOUR_MQTT_USER");
				config.setMqttPssword("YOUR_MQTT_PASSWORD");
				config.setMqttCleanSession("1");
				config.setCallback(new MqttCallback() {
					@Override
					public void messageArrived(String arg0, MqttMessage arg1) throws Exception {
						System.out.println(Thread.currentThread().getId() + "::" + new String(arg1.getPayload(), "UTF-8"));				
					}
				
					@Override
					public void deliveryComplete(IMqttDeliveryToken arg0) {
					}
				
					@Override
					public void connectionLost(Throwable arg0) {
						// Runs on a Paho thread, and because mqttClose is synchronized it waits
						// for any call in progress on this instance.
						p.mqttClose();
					}
				});
				
				p.mqttConnect(config);
				p.subscribe("TEST", 0);
				Thread.sleep(10_000);
				p.mqttClose();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Connects with a kept session and no callback, subscribes, then sleeps forever to keep the
	 * client alive.
	 */
	public void test() throws Exception {
		mqttClient = new MqttClient("tcp://mqtt-broker.example:1883", UUID.randomUUID().toString(), persistence);
		connOpts = new MqttConnectOptions();
		
		connOpts.setCleanSession(false);
		connOpts.setUserName("YOUR_MQTT_USER");
		connOpts.setPassword("YOUR_MQTT_PASSWORD".toCharArray());
		mqttClient.connect(connOpts);
		
		subscribe("TEST", 0);
		
		long i = 0;
		while (true) {
			Thread.sleep(1000);
		}
	}
	
	/**
	 * Submits 16 test2 loops to a pool of 20 threads, so all run at once, then runs a 17th on the
	 * main thread.
	 */
	public static void main(String[] args) throws Exception {
		new MqttProtocol();
		ExecutorService th = Executors.newFixedThreadPool(20);
		th.execute(()-> test2());
		th.execute(()-> test2());
		th.execute(()-> test2());
		th.execute(()-> test2());
		th.execute(()-> test2());
		
		th.execute(()-> test2());
		th.execute(()-> test2());
		th.execute(()-> test2());
		th.execute(()-> test2());
		th.execute(()-> test2());
		
		th.execute(()-> test2());
		th.execute(()-> test2());
		th.execute(()-> test2());
		th.execute(()-> test2());
		th.execute(()-> test2());
		
		th.execute(()-> test2());
		test2();
	}
	
	/**
		MQTT接続
		
		@param config    接続設定
		@throws MqttSecurityException
		@throws MqttException
		@throws URISyntaxException
		@throws UnsupportedEncodingException
		@throws Exception
	 */
	public synchronized void mqttConnect(MqttConfig config) throws MqttSecurityException, MqttException, URISyntaxException, UnsupportedEncodingException, Exception {
		String broker = config.getBrokerURL();
		String clientId = config.getClientId();
		
		// An earlier client is disconnected and closed first, so calling mqttConnect twice
		// replaces the client instead of leaving the old one open.
		if (mqttClient != null) {
			if (mqttClient.isConnected()) {
				mqttClient.disconnect();
			}
			mqttClient.close();
			mqttClient = null;
		}
		
		// Parsed only to read the scheme for the TLS decision; a malformed URL throws here, after
		// the old client is already closed.
		final URI brokerUri = new URI(broker);
		
		String mqttUserCd     = config.getMqttUserCd();
		String mqttPssword    = config.getMqttPssword();
		String mqttCleanSession    = config.getMqttCleanSession();
		String useProxy  = config.getUseProxy();
		Integer mqttConnectTimeout = config.getConnectTimeout();
		Integer mqttKeepalive      = config.getMqttKeepalive();
		
		if (mqttConnectTimeout == null || mqttConnectTimeout < 3) mqttConnectTimeout = 3;
		if (mqttKeepalive == null || mqttKeepalive < 10) mqttKeepalive = 10;

		Integer mqttReconnectWaitTimeout = config.getConnectRetryTm();
		// Used as Paho's maximum delay between automatic reconnect attempts.
		if (mqttReconnectWaitTimeout == null || mqttReconnectWaitTimeout < 10000) mqttReconnectWaitTimeout = 10000;
		
		String useWillMessage    = config.getUseWillMessage();
		String willTopic  = config.getWillTopic();
		String willPayload = config.getWillPayload();
		// Null becomes an empty array, so the will message always has a byte payload.
		byte[] willPayloadBytes = (willPayload != null)? willPayload.getBytes("UTF-8"): new byte[] {};
		Integer willQos = config.getWillQos();
		
		//暗号化の場合,指定の暗号(pfx)ファイルを利用される
		String encryptFileJson  = config.getEncryptFileJson();
		ClientCertificate clientCert = null;
		String useEncrypt    = config.getUseEncrypt();
		// Without both the flag and a non-empty JSON string, clientCert stays null and the SSL
		// context gets no explicit key managers.
		if ("1".equals(useEncrypt) && encryptFileJson != null && encryptFileJson.length() != 0) {
			Map<String, Object> encryptFileJsonMap = JsonUtils.toMap(encryptFileJson);
			String strPfxBytes = (String) encryptFileJsonMap.get("pfxBytes");
			String pfxPassword = (String) encryptFileJsonMap.get("pfxPassword");
			byte[] pfxBytes = Base64.decodeBase64(strPfxBytes);
			clientCert = new ClientCertificate(pfxBytes, pfxPassword);
		}
		
		// A new persistence is made per connect, so in-flight state from a previous client is
		// never carried over.
		persistence = new MemoryPersistence();
		mqttClient = new MqttClient(broker, clientId, persistence);

		connOpts = new MqttConnectOptions();
		connOpts.setCleanSession(false);
		
		if ("1".equals(mqttCleanSession)) {
			connOpts.setCleanSession(true);
		}
		
		//アクセスユーザー名,パスワード
		if (mqttUserCd != null && mqttUserCd.length() != 0) {
			connOpts.setUserName(mqttUserCd);
		}
		if (mqttPssword != null && mqttPssword.length() != 0) {
			connOpts.setPassword(mqttPssword.toCharArray());
		}
		
		//自動再接続機能ON
		connOpts.setAutomaticReconnect(true);
		
		//接続タイムアウト(秒)
		connOpts.setConnectionTimeout(mqttConnectTimeout);
		//キープアライブ時間間隔(要するにping時間間隔)(秒)
		connOpts.setKeepAliveInterval(mqttKeepalive);
		//再接続の待ち時間(ミリ秒)
		connOpts.setMaxReconnectDelay(mqttReconnectWaitTimeout);
		
		//遺言メッセージ(LWT)
		//遺言(LWT)とは接続したクライアントが突然切断して復活しなかった場合、
		//接続設定時に登録した内容を自動的にbrokerがpublishすることである。
		//つまりこれにより切断したことを接続者以外が通知を受け取る処理となる。
		if ("1".equals(useWillMessage)) {
			// The will message is not retained, and topic and QoS are passed exactly as
			// configured.
			connOpts.setWill(willTopic, willPayloadBytes, willQos, false);
		}
		
		final KeyManager[] keyManagers;
		if (clientCert != null) keyManagers = clientCert.getKeyManagers();
		else                    keyManagers = null;
		
		//サーバ証明書はデフォルトのトラストストアで検証する
		final SSLContext sslContext = SSLContext.getInstance(SSL_CONTEXT_INSTANCE);
		sslContext.init(keyManagers, null, new  SecureRandom());
		final SSLParameters sslParameters = sslContext.getDefaultSSLParameters();
		sslParameters.setProtocols(new  String[] { "TLSv1.2", "TLSv1.3" });
		final SSLSocketFactory sslFactory = sslContext.getSocketFactory();

		//----- SSL接続 ---------------------------------------------					
		boolean isSecure = false;
		//SSL接続対象かどうか
		if ("wss".equals(brokerUri.getScheme()) || "ssl".equals(brokerUri.getScheme())) {
			isSecure = true;
		}
		
		if (isSecure == true) {
			connOpts.setSocketFactory(sslFactory);
		}
		//----- プロキシ接続 ---------------------------------------------------------
		if ("1".equals(useProxy)) {
			final String proxyAddr = config.getProxyAddr(); //プロキシサーバアドレス
			final int proxyPortNo = config.getProxyPortNo(); //プロキシサーバポート
			final String proxyUserCd = config.getProxyUserCd(); //プロキシサーバ接続認証(ユーザID)
			final String proxyPssword = config.getProxyPassword(); //プロキシサーバ接続認証(パスワード)
			AuthHandler authHandler = null;		
			// An auth handler is made when either value is set; with both null, the proxy factory
			// receives null.
			if (proxyUserCd != null || proxyPssword != null) {
				authHandler = new AuthHandler(proxyUserCd, proxyPssword);
			}
			
			//プロキシ
			SocketFactory factory = null;
			if (isSecure == true) {
				factory = new ProxySSLSocketFactory(sslFactory, proxyAddr, proxyPortNo, authHandler);
			} else {
				//利用するプロトコルに対応したソケット取得
				SocketFactory socketFactory = SocketFactory.getDefault(); 
				factory = new ProxySocketFactory(socketFactory, proxyAddr, proxyPortNo, authHandler);
			}
			connOpts.setSocketFactory(factory);
		}
		
		//コールバック設定 
		mqttClient.setCallback(config.getCallback());
		
		//接続
		System.out.println("Connecting to broker: " + broker);
		// Blocks until the broker accepts or the timeout ends; on failure the exception propagates
		// but mqttClient still holds the new client, so mqttClose can release it.
		mqttClient.connect(connOpts);
		System.out.println("Connected");
	}
	
	/**
		接続切断
	 */
	public synchronized void mqttClose() {
		// Each step has its own try so a failure in one, such as disconnecting an already dropped
		// client, still lets the rest run.
		try {
			mqttClient.disconnect();
		} catch (Exception e) {
		}
		try {
			mqttClient.close(true);
		} catch (Exception e2) {
		}
		try {
			persistence.close();
		} catch (Exception e4) {
		}
		System.out.println("mqtt connection close.");
		mqttClient = null;
		persistence = null;
	}
	
	/**
	 * Reports only that a client object exists, not that the broker link is up; during automatic
	 * reconnect it still returns true.
	 */
	public synchronized boolean isConnect() {
		if (mqttClient == null) return false;
		return true;
	}
	
	/**
		MQTTメッセージpublish
		
		@param topicName 送信先topic
		@param topicQos Quality of Service
		@param data      送信するデータ
		@throws MqttPersistenceException
		@throws MqttException
	 */
	public synchronized void publish(String topicName, int topicQos, byte[] data) throws MqttPersistenceException, MqttException {
		// The payload is sent as given; Paho rejects QoS values outside 0 to 2.
		MqttMessage message = new MqttMessage(data);
		message.setQos(topicQos);
		mqttClient.publish(topicName, message);
	}
	
	/**
		サブスクライブ
		
		@param topicName Topic名
		@param topicQos  QoS
		@throws MqttException
	 */
	public synchronized void subscribe(String topicName, int topicQos) throws MqttException {
		// Messages for this topic arrive through the callback set in mqttConnect.
		mqttClient.subscribe(topicName, topicQos);
	}
}
