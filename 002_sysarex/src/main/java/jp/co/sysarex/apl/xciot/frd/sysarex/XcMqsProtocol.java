/*
 * Forwards data through an HTTP-based message service. connect logs in, then runs a name fetch
 * that must succeed, optionally forcing an update, and then opens a WebSocket event notifier.
 * forward is then called each cycle: it renews an expired WebSocket or token and fetches pending
 * messages for one data config. The login info, the notifier and the disableNotify flag are shared
 * between connect, forward and close, and disableNotify is published through setExtMap whenever
 * the notifier is reopened. reload must run first, since every other method reads forwardConfig.
 */
package jp.co.sysarex.apl.xciot.frd.sysarex;

import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import jp.co.sysarex.apl.common.cert.ClientCertificate;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardDataConfig;
import jp.co.sysarex.process.forward.protocol.AbstractForwardProtocol;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolCommand;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolException;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolFatalException;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolReadParams;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolWarnException;
import jp.co.sysarex.protocol.http.HttpClientFatalException;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

public class XcMqsProtocol extends AbstractForwardProtocol {
	/**
	 * Set only by reload and null until then, so getConnectRetryTm, getCycleTm, connect and
	 * forward all depend on reload having run.
	 */
	private ForwardConfig forwardConfig = null;
	private boolean isConnect = false;
	/**
	 * True when the WebSocket notifier could not be opened; forwarding carries on without it and
	 * the flag is handed to the framework through setExtMap.
	 */
	private boolean disableNotify = false;
	private XcMqsEventNotifyWebSocket eventNotify = null;
	/**
	 * Token from the last login; cleared on close or any connect failure, and renewed in forward
	 * when missing or when the token check fails.
	 */
	private XcMqsHttpUtils.XcMqsLoginInfo loginInfo = null;
	
	public static final String XCMQS_URL_DEFAULT = "https://broker01.example/mqs/";


	@Override
	public String getUrl(ForwardConfig forwardConfig) {
		//接続先URLを返却する
		String brokerUrl = (String)forwardConfig.getConfig("xcmqsUrl");
		// Any failure while decoding the certificate is swallowed, so the plain URL is returned
		// unchanged.
		try {
			String	encryptFileJson = forwardConfig.getStrConfig("encryptFileJson");
			if(encryptFileJson != null) {
				//認証ファイルが存在する場合は、証明書の会社情報を表示する
				Map<String, Object> encryptFileJsonMap = JsonUtils.toMap(encryptFileJson);
				// The config value is JSON holding Base64 PFX bytes and their password.
				String	strPfxBytes = (String)encryptFileJsonMap.get("pfxBytes");
				String	pfxPassword = (String)encryptFileJsonMap.get("pfxPassword");
				byte [] pfxBytes = Base64.decodeBase64(strPfxBytes);
				ClientCertificate	clientCert = new ClientCertificate(pfxBytes, pfxPassword);
				X509Certificate x509Cert = clientCert.getClientCertificate();
				String companyCd = null;
				X500Name x500name = new JcaX509CertificateHolder(x509Cert).getSubject();
				RDN[] rdbs1 = x500name.getRDNs(BCStyle.UID);
				RDN[] rdbs2 = x500name.getRDNs(BCStyle.CN);
				if(rdbs1.length == 1){
					companyCd = IETFUtils.valueToString(rdbs1[0].getFirst().getValue()); //企業コード
				}
				// CN is read after UID, so when both appear exactly once the CN value replaces the
				// UID value; if neither does, the suffix reads "(null)".
				if(rdbs2.length == 1){
					companyCd = IETFUtils.valueToString(rdbs2[0].getFirst().getValue()); //企業名
				}
				brokerUrl = brokerUrl + " (" + companyCd + ")";
			}
		} catch (Exception e) {
		}
		return brokerUrl;
	}

	
	@Override
	public String getForwardDataTitle(ForwardDataConfig topicConfig) {
		String deviceType = topicConfig.getDataName();
		return deviceType;
	}
	

	@Override
	public int getConnectRetryTm() {
		//再接続周期時間(ms)を返却する
		Integer	mqttReconnectWaitTimeout = forwardConfig.getIntConfig("xcmqsReconnectWaitTimeout");
		// An unset value or one below 3000 ms is raised to 3000, so 1000 becomes 3000 while 5000
		// is kept.
		if(mqttReconnectWaitTimeout == null || mqttReconnectWaitTimeout < 3000){
			mqttReconnectWaitTimeout = 3000;
		}
		return mqttReconnectWaitTimeout;
	}

	
	@Override
	public int getCycleTm() {
		//処理周期時間(ms)を返却する
		int  cycleTm = 1000;
		for(String key: forwardConfig.getForwardDataMap().keySet()){
			ForwardDataConfig	topicConfig = forwardConfig.getForwardDataConfig(key);
			int tm = topicConfig.getCycleTime();
			// Half of the shortest data cycle, capped at 1000 ms: cycles of 5000 and 300 give
			// min(1000, 2500, 150) = 150.
			cycleTm = Math.min(cycleTm, tm/2);
		}
		// Floor of 20 ms: a 30 ms cycle gives 15 and is raised to 20, and with no data configs the
		// result stays 1000.
		if(cycleTm <= 20){
			cycleTm = 20;
		}
		return cycleTm;
	}
	

	@Override
	public void reload(ForwardConfig forwardConfig) throws ForwardProtocolException {
		this.forwardConfig = forwardConfig;
	}


	@Override
	public void connect() throws ForwardProtocolException {
		try{
			// Cleared up front so a failure anywhere below leaves the protocol reported as
			// disconnected; a null login returns without an exception and also leaves it false.
			isConnect = false;
			loginInfo = XcMqsHttpUtils.xcmqsConnect(forwardConfig);
			if(loginInfo != null){
				String	valueNameForceUpdate = forwardConfig.getStrConfig("valueNameForceUpdate");
				boolean	isForce = false;
				// Only the exact string "1" forces the name update; any other value or null does
				// not.
				if("1".equals(valueNameForceUpdate)){
					isForce = true;
				}
				// The first fetch, with no data config, must succeed, otherwise connect fails with
				// NAME ERROR.
				if(!XcMqsHttpUtils.xcmqsGetMessage(forwardConfig, null, this, loginInfo, isForce, true)){
					throw new ForwardProtocolException("", "NAME ERROR"); 
				}
				// Notifier problems are not fatal: any exception here, including a failed isError
				// check, closes the notifier and sets disableNotify instead of failing connect.
				try{
					disableNotify = false;
					if(eventNotify != null){
						// Closes a notifier left from an earlier connect before a new one is
						// created.
						eventNotify.close();
					}
					eventNotify = new XcMqsEventNotifyWebSocket(forwardConfig);
					if(eventNotify.isError()){
						throw new Exception("ERROR");
					}
				}catch(Exception ex){
					disableNotify = true;
					if(eventNotify != null){
						try{
							eventNotify.close();
						}catch(Exception ex2){}
					}
				}
				setExtMap("disableNotify", disableNotify);
				isConnect = true;
			}
		}catch(HttpClientFatalException ex){
			isConnect = false;
			loginInfo = null;
			throw new ForwardProtocolException("XMQ-0020", "通信でエラーが発生しました。:" + ex.getMessage());
		}catch(ForwardProtocolException ex){
			isConnect = false;
			loginInfo = null;
			throw ex;
		}catch(Exception ex){
			ex.printStackTrace();
			isConnect = false;
			loginInfo = null;
			throw new ForwardProtocolException("XMQ-0000", ex.getMessage());
		}
	}


	@Override
	public void close() throws ForwardProtocolException {
		isConnect = false;
		loginInfo = null;
		if(eventNotify != null){
			eventNotify.close();
			eventNotify = null;
		}
	}


	@Override
	public boolean isConnect() throws ForwardProtocolException {
		return isConnect;
	}
	

	@Override
	public Object forward(ForwardDataConfig dataConfig, ForwardProtocolReadParams params) throws ForwardProtocolException {
		Object result = null;
		try{
			//WS接続を確認
			if(eventNotify != null && eventNotify.checkWebSocketExpire()){
				try{
					disableNotify = false;
					if(eventNotify != null){
						eventNotify.close();
					}
					eventNotify.connect(forwardConfig);
					if(eventNotify.isError()){
						throw new Exception("ERROR");
					}
				}catch(Exception ex){
					disableNotify = true;
					if(eventNotify != null){
						try{
							eventNotify.close();
						}catch(Exception ex2){}
					}
				}
				setExtMap("disableNotify", disableNotify);
			}
			//取得処理
			LinkedHashMap<String, Object> jsonMap = new LinkedHashMap<>();
			// Logs in again when there is no token or checkTokenExpire(loginInfo, 15000) returns
			// false; a null login makes this cycle's result ERROR rather than throwing.
			if(loginInfo == null ||!XcMqsHttpUtils.checkTokenExpire(loginInfo, 15000)){
				//トークンが切れている場合は再接続
				loginInfo = XcMqsHttpUtils.xcmqsConnect(forwardConfig);
			}
			if(loginInfo != null){
				// The result is a map with a single "result" key holding "OK" or "ERROR".
				if(XcMqsHttpUtils.xcmqsGetMessage(forwardConfig, dataConfig, this, loginInfo, false, false)){
					jsonMap.put("result", "OK");
				}else{
					jsonMap.put("result", "ERROR");
				}
			}else{
				jsonMap.put("result", "ERROR");
			}
			result = jsonMap;
		}catch(Exception ex){
			// Execution, HTTP fatal and protocol exceptions become fatal exceptions with codes
			// XMQ-200, XMQ-220 and XMQ-230, and anything else becomes warning XMQ-201; every
			// message names the data config.
			if(ex instanceof ExecutionException){
				throw new ForwardProtocolFatalException("XMQ-200", "データが取得できません。(" + dataConfig.getDataName() + "):" + ex.getMessage());
			}
			if(ex instanceof HttpClientFatalException){
				throw new ForwardProtocolFatalException("XMQ-220", "データが取得できません。通信でエラーが発生しました。(" + dataConfig.getDataName() + "):" + ex.getMessage());
			}
			if(ex instanceof ForwardProtocolException){
				throw new ForwardProtocolFatalException("XMQ-230", "データが取得できません。(" + dataConfig.getDataName() + "):" + ex.getMessage());
			}
			throw new ForwardProtocolWarnException("XMQ-201", "データが取得できません。(" + dataConfig.getDataName() + "):" + ex.getMessage());
		}
		return result;
	}


	@Override
	public void executeCommand(ForwardProtocolCommand command) throws Exception {
		Object result = null;
		// Only the "test" command runs a forward, using the config passed as its parameter; any
		// other command gets a null result.
		if("test".equals(command.getCommand())){
			ForwardDataConfig	topicConfig = (ForwardDataConfig)command.getParamValue();
			result = forward(topicConfig, command.getParams());
		}
		command.setResult(result);
	}

}
