/*
 * Holds the settings that MqttProtocol.mqttConnect reads to build a Paho client and its connect
 * options: broker URL, client id, credentials, session mode, timing, will message, client
 * certificate, proxy and message callback. The four flag fields (mqttCleanSession, useProxy,
 * useWillMessage, useEncrypt) are strings that mqttConnect compares with "1", so any other value,
 * including null, means off. Numeric fields are Integer so that null can mean unset, and
 * mqttConnect raises null or too-small timing values to its floors. The class only stores values
 * as given, with no validation.
 */
package jp.co.sysarex.protocol.mqtt;

import org.eclipse.paho.client.mqttv3.MqttCallback;

/**
 * Plain holder filled through setters before the instance is passed to mqttConnect, which reads
 * each value once per connect.
 */
public class MqttConfig {
	//接続先 (必須)
	// ex. tcp://hoge.example:1883
	// 　　wss://hoge.example:8883
	private String brokerURL;
	
	//クライアント識別ID (必須)
	//重複しないユニークな文字列を指定(半角英数字23文字以内)
	private String clientId;
	
	//MQTTの認証ID (任意)
	private String mqttUserCd;
	
	//MQTTの認証パスワード (任意)
	private String mqttPssword;
	
	//MQTTセッションの動作を指定 (任意)
	//"1"   : クリーンセッション(接続切断時に購読情報をクリアする)
	//それ以外 : 接続切断時に購読情報をクリアしない
	private String mqttCleanSession;
	
	//プロキシを利用するかどうか (任意)
	// DEFAULT "0" : プロキシを利用しない
	//         "1" : プロキシを利用する
	private String useProxy;
	
	//接続待機タイムアウト(秒) (任意)
	//未指定または3未満の場合は3seconds
	private Integer connectTimeout;
	
	//KeepLive処理間隔(秒) (任意)
	//未指定または10未満の場合は10seconds
	private Integer mqttKeepalive;
	
	//接続リトライ間隔 (任意)
	//DEFAULT 10000ms
	private Integer connectRetryTm;
	
	//LWT(遺言メッセージ)送信有無 (任意)
	//遺言メッセージはクライアントがこの接続において「無言状態」になった場合
	//ブローカーが代わりに送信する。
	//利用する場合は下記の遺言メッセージに関する項目が必須になる
	//DEFAULT "0" : LWTを送信しない
	//        "1" : LWTを送信する
	private String useWillMessage;
	
	//遺言メッセージ送信先 (任意)
	private String willTopic;
	
	//遺言メッセージ内容(バイナリ出力可能) (任意)
	private String willPayload;
	
	//遺言メッセージ送信品質(QOS) (任意)
	private Integer willQos;
	
	//暗号化ファイル情報(JSON文字列) (任意)
	// {"pfxBytes":pfxファイル内容のBASE64変換文字列,"pfxPassword":パスワード}
	private String encryptFileJson;
	
	//プロキシアドレス (任意)
	private String proxyAddr;
	
	//プロキシポート番号 (任意)
	private Integer proxyPortNo;
	
	//プロキシ認証ID (任意)
	private String proxyUserCd;
	
	//プロキシ認証パスワード (任意)
	private String proxyPassword;
	
	//クライアント証明書利用有無 (任意)
	//"1" : 暗号化ファイル情報のクライアント証明書(pfx)を利用する
	private String useEncrypt;
	
	//Callback処理 (必須)
	private MqttCallback callback;

	public String getBrokerURL() {
		return brokerURL;
	}

	public void setBrokerURL(String brokerURL) {
		this.brokerURL = brokerURL;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * mqttConnect treats null and the empty string alike and sets no user name in either case.
	 */
	public String getMqttUserCd() {
		return mqttUserCd;
	}

	public void setMqttUserCd(String mqttUserCd) {
		this.mqttUserCd = mqttUserCd;
	}

	/**
	 * Read only when non-empty; mqttConnect converts it to a char array for the connect options.
	 */
	public String getMqttPssword() {
		return mqttPssword;
	}

	public void setMqttPssword(String mqttPssword) {
		this.mqttPssword = mqttPssword;
	}

	/**
	 * Only the exact string "1" turns on a clean session; null or any other text keeps the
	 * session.
	 */
	public String getMqttCleanSession() {
		return mqttCleanSession;
	}

	public void setMqttCleanSession(String mqttCleanSession) {
		this.mqttCleanSession = mqttCleanSession;
	}

	public String getUseProxy() {
		return useProxy;
	}

	public void setUseProxy(String useProxy) {
		this.useProxy = useProxy;
	}

	/**
	 * Null or values below 3 become 3 seconds in mqttConnect, so 2 gives 3 and 5 stays 5.
	 */
	public Integer getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(Integer connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public Integer getMqttKeepalive() {
		return mqttKeepalive;
	}

	public void setMqttKeepalive(Integer mqttKeepalive) {
		this.mqttKeepalive = mqttKeepalive;
	}

	/**
	 * Milliseconds; mqttConnect raises null or anything under 10000 to 10000, so 5000 becomes
	 * 10000 and 30000 stays.
	 */
	public Integer getConnectRetryTm() {
		return connectRetryTm;
	}

	public void setConnectRetryTm(Integer connectRetryTm) {
		this.connectRetryTm = connectRetryTm;
	}

	public String getUseWillMessage() {
		return useWillMessage;
	}

	public void setUseWillMessage(String useWillMessage) {
		this.useWillMessage = useWillMessage;
	}

	public String getWillTopic() {
		return willTopic;
	}

	public void setWillTopic(String willTopic) {
		this.willTopic = willTopic;
	}

	public String getWillPayload() {
		return willPayload;
	}

	public void setWillPayload(String willPayload) {
		this.willPayload = willPayload;
	}

	/**
	 * Used, together with the topic and payload, only when useWillMessage is "1".
	 */
	public Integer getWillQos() {
		return willQos;
	}

	public void setWillQos(Integer willQos) {
		this.willQos = willQos;
	}

	public String getProxyAddr() {
		return proxyAddr;
	}

	public void setProxyAddr(String proxyAddr) {
		this.proxyAddr = proxyAddr;
	}

	/**
	 * Returns a primitive int by unboxing the stored Integer; mqttConnect calls it only when
	 * useProxy is "1".
	 */
	public int getProxyPortNo() {
		return proxyPortNo;
	}

	public void setProxyPortNo(Integer proxyPortNo) {
		this.proxyPortNo = proxyPortNo;
	}

	public String getProxyUserCd() {
		return proxyUserCd;
	}

	public void setProxyUserCd(String proxyUserCd) {
		this.proxyUserCd = proxyUserCd;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	/**
	 * Read only when useEncrypt is "1" and this string is non-empty; its pfxBytes value is
	 * Base64-decoded and pfxPassword is passed alongside it to build the client certificate.
	 */
	public String getEncryptFileJson() {
		return encryptFileJson;
	}

	public void setEncryptFileJson(String encryptFileJson) {
		this.encryptFileJson = encryptFileJson;
	}

	public String getUseEncrypt() {
		return useEncrypt;
	}

	public void setUseEncrypt(String useEncrypt) {
		this.useEncrypt = useEncrypt;
	}

	public MqttCallback getCallback() {
		return callback;
	}

	/**
	 * Installed on the Paho client before connect, so it receives messages, delivery notices and
	 * connection loss from the first moment.
	 */
	public void setCallback(MqttCallback callback) {
		this.callback = callback;
	}

}
