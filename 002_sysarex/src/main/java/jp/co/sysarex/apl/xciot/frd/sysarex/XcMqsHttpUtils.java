/*
 * Authenticates against a message-queue server and exchanges JSON messages with it by HTTP POST,
 * using a client certificate from configuration both for the TLS key manager and for signing.
 * xcmqsConnect has to run first, because it returns the XcMqsLoginInfo whose company code, token,
 * CA certificate and client certificate every later call uses for its URL, envelope and checks.
 * Signed requests wrap a JSON payload "d" with a version "v", a type "t", the token "a" and a
 * signature "s" made with the client private key, and signed replies are verified with the CA
 * public key. xcmqsGetMessage pulls queued messages and hands each one to the task manager, and
 * xcmqsResponseMessage sends each result back, split into chunks when large.
 */
package jp.co.sysarex.apl.xciot.frd.sysarex;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.sysarex.apl.common.cert.ClientCertificate;
import jp.co.sysarex.apl.common.dbm.XCDataCommandProcessor;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.apl.common.utils.CryptoUtils;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardDataConfig;
import jp.co.sysarex.process.forward.ForwardProcessManager;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolException;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolFatalException;
import jp.co.sysarex.protocol.http.HttpClient;
import jp.co.sysarex.protocol.http.HttpClientParams;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * The methods are static and keep no fields, so the only state carried between calls is the
 * XcMqsLoginInfo that xcmqsConnect returns and the caller passes back in.
 */
public class XcMqsHttpUtils {
	// [x-cternal]MQSログイン情報クラス
	public static class XcMqsLoginInfo {
		/**
		 * Taken from the client certificate subject: the CN when the subject has exactly one,
		 * otherwise the UID when it has exactly one, otherwise null. It is the path segment in
		 * app/<companyCd>/ of every server URL.
		 */
		public String  companyCd     = null; // 顧客コード
		/**
		 * Returned as "a" by the auth response and sent unchanged as "a" by later requests;
		 * checkTokenExpire reads its second colon-separated part as an expiry time in epoch
		 * milliseconds.
		 */
		public String  xcmqsAuthToken = null;// [x-cternal]MQS接続認可トークン認証
		/**
		 * CA certificate delivered by the auth response; its public key verifies every "d"/"s"
		 * pair the server signs.
		 */
		public X509Certificate caCert = null;// CA公開鍵証明書
		/**
		 * Supplies the private key that signs request payloads and the key manager factory set on
		 * each HTTP request.
		 */
		public ClientCertificate clientCert = null;// [x-cternal]MQS接続用クライアント証明書
		/**
		 * In this file it is built only by xcmqsConnect, after both the issuer check and the token
		 * signature check have passed.
		 */
		public XcMqsLoginInfo(String companyCd, X509Certificate caCert, ClientCertificate clientCert, String xcmqsAuthToken) {
			this.companyCd = companyCd;
			this.caCert = caCert;
			this.clientCert = clientCert;
			this.xcmqsAuthToken = xcmqsAuthToken;
		}
	}

	/**
	 * トークン期限判定
	 * @param loginInfo
	 * @param beforeTime
	 * @return
	 */
	public static boolean checkTokenExpire(XcMqsLoginInfo loginInfo, int beforeTime) {
		// Returns true only while the token stays valid for at least beforeTime more milliseconds;
		// a null loginInfo counts as expired, so the caller reconnects.
		if( loginInfo == null )				return false;
		String[] authTokens = loginInfo.xcmqsAuthToken.split(":");
		// Example: token "abc:500000" with beforeTime 60000 gives expire 440000, so from clock
		// value 440000 on the token is reported expired, 60000 ms before its real end.
		long expire = Long.parseLong(authTokens[1]) - beforeTime;
		if( expire <= System.currentTimeMillis())	return false;
		return true;
	}

	/**
	 * [x-cternal]MQS認証を行う（CA証明書を取得し、ログイン情報を生成して返す）
	 * @param forwardConfig
	 * @return 認証情報
	 * @throws Exception
	 */
	public static XcMqsLoginInfo xcmqsConnect(ForwardConfig forwardConfig) throws Exception {
		// One value serves as both the connect timeout and the response timeout, 10000 ms unless
		// it is configured.
		Integer xcmqsConnectTimeout = forwardConfig.getIntConfig("xcmqsConnectTimeout", 10000);
		/*
		 * [x-cternal]MQS電子証明書（クライアント証明書）を読み込む
		 */
		String encryptFileJson  = forwardConfig.getStrConfig("encryptFileJson");
		// encryptFileJson is a JSON object holding the Base64 certificate file as "pfxBytes" and
		// its "pfxPassword"; together they open the client certificate and its private key.
		Map<String, Object>encryptFileJsonMap = JsonUtils.toMap(encryptFileJson);
		String strPfxBytes = (String) encryptFileJsonMap.get("pfxBytes");
		String pfxPassword = (String) encryptFileJsonMap.get("pfxPassword");
		byte[] pfxBytes = Base64.decodeBase64(strPfxBytes);
		ClientCertificate clientCert = new ClientCertificate(pfxBytes, pfxPassword);
		X509Certificate		x509Cert = clientCert.getClientCertificate(); 
		//CompanyCD、[x-cternal]MQS接続ログイン用ユーザCD抽出
		String companyCd = null;
		X500Name x500name = new JcaX509CertificateHolder(x509Cert).getSubject();
		// cnRdn receives the UID entries and uidRdn the CN entries; because the CN assignment runs
		// second, a single CN overrides a single UID.
		RDN cnRdn[] = x500name.getRDNs(BCStyle.UID);
		RDN uidRdn[] = x500name.getRDNs(BCStyle.CN);
		if(cnRdn.length == 1){
			companyCd = IETFUtils.valueToString(cnRdn[0].getFirst().getValue());
		}
		if(uidRdn.length == 1){
			companyCd = IETFUtils.valueToString(uidRdn[0].getFirst().getValue());
		}
		
		/*
		 * [x-cternal]MQS接続サーバにリクエストを送信する。
		 */
		String xcmqsUrl 	= forwardConfig.getStrConfig("xcmqsUrl");
		// xcmqsUrl is concatenated as it is, so it has to end with a slash: "X/" with company
		// "C01" gives "X/app/C01/auth".
		String serverUrl 	= xcmqsUrl + "app/" + companyCd + "/auth";
		HttpClientParams httpParams = new HttpClientParams();
		httpParams.setRequestUrl(serverUrl);
		httpParams.setConnectTimeout(xcmqsConnectTimeout);
		httpParams.setResponseTimeout(xcmqsConnectTimeout);
		//プロキシ設定
		String useProxy = forwardConfig.getStrConfig("useProxy");
		// Proxy settings apply only when useProxy is exactly "1". Here the credentials are set
		// only for a non-empty user code, while the other requests in this class set them for any
		// non-null user code.
		if("1".equals(useProxy)){
			String proxyAddr		= forwardConfig.getStrConfig("proxyAddr");
			int	   proxyPortNo		= forwardConfig.getIntConfig("proxyPortNo");
			String proxyUserCd		= forwardConfig.getStrConfig("proxyUserCd");
			String proxyPassword	= forwardConfig.getStrConfig("proxyPassword");
			httpParams.setUseProxy(true); //プロキシ利用する。
			httpParams.setProxyHostName(proxyAddr); //プロキシのURLを設定する。
			httpParams.setProxyPortNo(proxyPortNo); //プロキシのポートを設定する。
			if(proxyUserCd != null && proxyUserCd.length() != 0){
				httpParams.setProxyUserName(proxyUserCd); // プロキシ認証ユーザー名
				httpParams.setProxyPassword(proxyPassword);  //プロキシのパスワード
			}
		}
			
		// SSL接続用のキーマネージャーを設定
		httpParams.setKeyManagerFactory(clientCert.getKeyManagerFactory());
		// HTTPメソッドPOSTでリクエスト送信
		httpParams.setMethod("POST");
		//[x-cternal]Web範囲内で接続認証を行うためのパラメータを作成
		HashMap<String, Object> dataMap = new HashMap<>();
		// Auth payload: c is the company code, d the Base64 DER of the client certificate, and u a
		// random UUID that makes each request unique.
		dataMap.put("c", companyCd);
		dataMap.put("d", Base64.encodeBase64String(x509Cert.getEncoded()));
		dataMap.put("u", UUID.randomUUID().toString()); //同じメッセージを把握するユニークID
		String  dataJson = JsonUtils.toJson(dataMap);
		// The signature covers the exact JSON text placed in "d", so that string must reach the
		// server byte for byte as signed.
		String dataJsonSign = CryptoUtils.sign(dataJson, clientCert.getPrivateKey());
		HashMap<String, Object> requestMap = new HashMap<>();
		requestMap.put("v", 1000); //プロトコルバージョン番号 【1.0.0】 => 1000
		requestMap.put("t", "auth");
		requestMap.put("d", dataJson);
		requestMap.put("s", dataJsonSign);
		// The "auth" envelope carries no token field, since no token exists yet.
		httpParams.addEntryJson("jsonString", requestMap);
		//認証要求を行う。
		byte[] bytes = HttpClient.requestMethod(httpParams);
		// An empty or missing body gives null instead of an exception, so callers must treat null
		// as a failed connect.
		if( bytes == null || bytes.length <= 0)	return null;
		String strJson = new String(bytes, "UTF-8");
		Map<String, Object> map = JsonUtils.toMap(strJson);

		// The warning check runs before any other field is read, so a maintenance reply raises
		// ForwardProtocolFatalException even if it also carries "er".
		resultWarningCheck(map); //レスポンスで警告ステータスが返ってきていた場合はここで例外が発生する。
		
		String caDer= (String)map.get("ca");
		String authToken	=(String)map.get("a");
		String sign	=(String)map.get("s");
		Boolean error =(Boolean)map.get("er");
		String errorCode =(String)map.get("ec");

		// Known server codes map to fixed messages; any other code, a null one included, is thrown
		// with a generic message.
		if(error != null && error == true){

			HashMap<String, String> errormap = new HashMap<>();
			errormap.put("ER-000","JSONフォーマット異常");
			errormap.put("ER-001","JSON文字列長異常(3MB over)");
			errormap.put("ER-004","データ署名異常");
			errormap.put("ER-005","証明書フォーマット異常");
			errormap.put("ER-006","証明書異常(CA認可以外)");
			errormap.put("ER-007","証明書有効期限切れ");
			errormap.put("ER-010","認証データ異常");
			errormap.put("ER-998","予期せぬエラー");
			errormap.put("ER-999","応答不能");
			if( errormap.get(errorCode)!=null ){
				throw new ForwardProtocolException(errorCode,errormap.get(errorCode));
			}else{
				throw new ForwardProtocolException(errorCode, "接続時に通信サーバー側がエラーを返しました。");
			}		
		}
		//レスポンスで返された証明書をX509形式に変換
		byte[] bytes2 = Base64.decodeBase64(caDer);
		CertificateFactory fácotry = CertificateFactory.getInstance("X.509");
		X509Certificate caCert = null;
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes2)) {
            caCert = (X509Certificate) fácotry.generateCertificate(bais);
        }catch (Exception e) {
            throw e;
        }
        // CA証明書がクライアント証明書の発行元であることを確認する。
        try {
            // Confirms that the returned CA signed the client certificate; any verification
            // failure is reported as ER-006.
            x509Cert.verify(caCert.getPublicKey());
        } catch (GeneralSecurityException e) {
            throw new ForwardProtocolException("ER-006", "証明書異常(CA認可以外)");
        }
        //署名検証を行う。
        boolean ret = CryptoUtils.verify(authToken, sign, caCert.getPublicKey());
        if( ret == false )                          throw new ForwardProtocolException("ER-998", "データ署名異常(CA署名以外)");
        // 取得したCA証明書とクライアント証明書をログイン情報として返す。
        XcMqsLoginInfo loginInfo = new XcMqsLoginInfo(companyCd, caCert, clientCert, authToken);
        return loginInfo;
				
	}
	
	/**
	 * [x-cternal]MQSメッセージを取得する<br>
	 * 対象データ項目の一覧を送信してメッセージ一覧を取得し、
	 * 1件ずつタスクを生成してタスク管理へ登録する。
	 * @param forwardConfig
	 * @param dataConfig
	 * @param protocol
	 * @param loginInfo
	 * @param isForce
	 * @param isTest
	 * @return メッセージを取得した場合true
	 * @throws Exception
	 */
	public static boolean xcmqsGetMessage(ForwardConfig forwardConfig,
										  ForwardDataConfig dataConfig,
										  XcMqsProtocol protocol,
										  XcMqsLoginInfo loginInfo,
										  boolean isForce,
										  boolean isTest) throws Exception {
		/*
		 * データ項目情報設定
		 */
		XCDataCommandProcessor proc = XCDataCommandProcessor.getInstance();

		// Each target record becomes one reqList entry with device name and id and data name and
		// id; a null record list sends an empty reqList.
		XCDataCommandProcessor.TargetRecord[] recordList = proc.getTargetRecordList();
		ObjectMapper mapper = new ObjectMapper();
		HashMap<String, Object> reqJsonMap = new HashMap<>();
		ArrayList<HashMap<String, Object>> array = new ArrayList<>();
		if(recordList != null){
			HashMap<String,String> dataCheckMap = new HashMap<String,String>();
			for(XCDataCommandProcessor.TargetRecord record : recordList){
				String deviceUCd 	= record.getConfigUCd();
				String deviceName 	= record.getConfigName();
				String valueUCd 	= record.getValueUCd();
				String valueName 	= record.getValueName();
				HashMap<String, Object>devMap = new HashMap<>();
				
				devMap.put("dev",   	deviceName);
				devMap.put("devid", 	deviceUCd);
				devMap.put("dat", 		valueName);
				devMap.put("datid", 	valueUCd);
				array.add(devMap);
			}
			dataCheckMap.clear();
			dataCheckMap = null;
		}	
		

		String appUCd = null;
		// The application UUID is read from the file named by xciot.path.uuid and decoded with the
		// platform default charset. Any failure, including an unset path or a missing file, leaves
		// appUCd null, and the exception below is then raised.
		try {
			XCAppManager appMng = XCAppManager.getInstance();
	        String strAppFile = appMng.getAppConfig("xciot.path.uuid");
			File appFile = new File(strAppFile);
			if(appFile.exists()){
				byte[] bytes = FileUtils.readFileToByteArray(appFile);
				appUCd = new String(bytes);
			}
		}catch(Exception e){}

		if(appUCd == null)	throw new Exception("UUIDファイルが設定されていません。");
		reqJsonMap.put("uuid", appUCd);
		// appName is the local host name, or "UnknownHost" when that name cannot be resolved.
		reqJsonMap.put("appName", getHostName());
		reqJsonMap.put("reqList", array); //対応するデータ項目
		// isForce and isTest are added only when true, so otherwise the server sees them absent
		// rather than false.
		if(isForce)	 reqJsonMap.put("isForce", true); // シミュレータから強制的にデータ取得依頼をする場合
		if(isTest)	 reqJsonMap.put("isTest", true);  // 接続テストを行う場合
		String requestJsonString = mapper.writeValueAsString(reqJsonMap);
		String requestJsonSign = CryptoUtils.sign(requestJsonString, loginInfo.clientCert.getPrivateKey());
		/*
		 * リクエストデータを作成する。
		 */
		HashMap<String, Object> requestMap = new HashMap<>();
		requestMap.put("v", 1000); //プロトコルバージョン番号 【1.0.0】 => 1000
		requestMap.put("t", "req");
		// The "req" envelope carries the token from xcmqsConnect and the signature over the exact
		// text in "d".
		requestMap.put("a", loginInfo.xcmqsAuthToken);
		requestMap.put("d", requestJsonString);
		requestMap.put("s", requestJsonSign);		
		
		/*
		 * キューの取得
		 */
		String xcmqsUrl = forwardConfig.getStrConfig("xcmqsUrl");
		String serverUrl = xcmqsUrl + "app/" + loginInfo.companyCd + "/request";
		HttpClientParams httpParams = new HttpClientParams();
		httpParams.setRequestUrl(serverUrl);
		//プロキシ設定
		String useProxy = forwardConfig.getStrConfig("useProxy");
		if("1".equals(useProxy)){
			String proxyAddr		= forwardConfig.getStrConfig("proxyAddr");
			int	   proxyPortNo		= forwardConfig.getIntConfig("proxyPortNo");
			String proxyUserCd		= forwardConfig.getStrConfig("proxyUserCd");
			String proxyPassword	= forwardConfig.getStrConfig("proxyPassword");
			httpParams.setUseProxy(true); //プロキシ利用する。
			httpParams.setProxyHostName(proxyAddr); //プロキシのURLを設定する。
			httpParams.setProxyPortNo(proxyPortNo); //プロキシのポートを設定する。
			if(proxyUserCd != null){
				httpParams.setProxyUserName(proxyUserCd); // プロキシ認証ユーザー名
				httpParams.setProxyPassword(proxyPassword);  //プロキシのパスワード
			}
		}

		httpParams.setKeyManagerFactory(loginInfo.clientCert.getKeyManagerFactory()); // SSL接続用のキーマネージャーを設定
		httpParams.setMethod("POST"); // HTTPメソッドPOSTでリクエスト送信
		httpParams.addEntryJson("jsonString", requestMap);
		byte[] bytes = HttpClient.requestMethod(httpParams);
		// An empty body means nothing was fetched, so it returns false, as the no-data error codes
		// do.
		if( bytes == null || bytes.length <= 0)	return false;
		String strJson = new String(bytes, "UTF-8");
		Map<String, Object> map = JsonUtils.toMap(strJson);
		resultWarningCheck(map); //レスポンスで警告ステータスが返ってきていた場合はここで例外が発生する。
		Boolean error 	 =(Boolean)map.get("er");
		String  errorCode=(String) map.get("ec");
		// "er" is compared as a Boolean, so an absent or false value falls through to the success
		// path.
		if(error != null && error == true){
			/**
			 *  これらのエラーコードの場合は取得なしとして終了する。
			 */
			if ( "EA-007".equals(errorCode) || "ER-008".equals(errorCode) ){
				return false;
			}
			/**
			 *  タグ名が重複しています。
			 */
			if ( "ER-010".equals(errorCode) ){
				
				// An ER-010 reply still carries a signed "d" whose msgList marks each clashing
				// item with "er" true.
				String strData 	 =(String)map.get("d");
				String strSign 	 =(String)map.get("s");
				// The duplicate flag is set before the signature check, so it stays true even if
				// verification then fails.
				if(protocol!=null) protocol.setExtMap( "duplicateError" , true );
				
				//署名検証を行う。
				boolean ret = CryptoUtils.verify(strData, strSign, loginInfo.caCert.getPublicKey());
				if( ret == false )
					throw new Exception("");
				// d値を取得
				Map<String, Object> dataJsonMap = JsonUtils.toMap(strData);
				// msgListを取得
				List<Object> messageList = (List<Object>) dataJsonMap.get("msgList");
				
				StringBuilder sb=new StringBuilder();
				
				// Only entries marked "er" are listed: two flagged items give
				// "[devA.temp][devB.hum]" followed by the fixed explanation.
				for( int i=0; i < messageList.size(); i++ ){
					Map<String, Object> message = (Map<String, Object>) messageList.get(i);
					String deviceName  =(String)message.get("dev");
					String valueName   =(String)message.get("dat");
					Boolean valueError =(Boolean)message.get("er");
					if ( valueError!=null && valueError ){
						sb.append( "[" + deviceName + "." + valueName + "]");
					}
				}
				sb.append("と同じ名称が既に存在します。");
				sb.append("上書きを行う場合は転送設定画面の[接続テスト]にて通信サーバーの設定を上書きしてください。");
				throw new ForwardProtocolException("XMQ-0010", sb.toString() );
			}
			
			/**
			 * その他のエラーコードが返ってきた場合は例外とする。
			 */
			else {
				// Any other code is reported as XMQ-0010 with the server's code embedded in the
				// message.
				StringBuilder sb = new StringBuilder();
				sb.append("通信サーバーがエラー["+errorCode+"]を返しました。");
				throw new ForwardProtocolException("XMQ-0010", sb.toString() );
			}
		}
		
		// Reset on each successful reply, so an earlier duplicate state does not stay on the
		// protocol.
		if(protocol!=null) protocol.setExtMap( "duplicateError" , false );
		
		String strData 	 =(String)map.get("d");
		String strSign 	 =(String)map.get("s");
		//署名検証を行う。
		boolean ret = CryptoUtils.verify(strData, strSign, loginInfo.caCert.getPublicKey());
		if( ret == false )
			throw new Exception("");
		XCMqsTaskManager tskMng = XCMqsTaskManager.getInstance();
		// d値を取得
		Map<String, Object> dataJsonMap = JsonUtils.toMap(strData);
		// msgListを取得
		List<Object> messageList = (List<Object>) dataJsonMap.get("msgList");
		// Each message carries a device id, a data id, a message id and its request body in "msg".
		// These are the same three ids that xcmqsResponseMessage later sends back as devid, datid
		// and msgid.
		for( int i=0; i < messageList.size(); i++ ){
			Map<String, Object> message = (Map<String, Object>) messageList.get(i);
			String deviceUCd	  =(String)message.get("devid");
			String deviceDataUCd = (String)message.get("datid");
			String messageUCd    = (String)message.get("msgid");
			String strRequestParams = (String)message.get("msg");
			// 一件ずつタスク(処理)を生成してタスク管理（キュー）へ登録する。
			try{
				XcMqsTask process = new XcMqsTask(loginInfo, forwardConfig, dataConfig, deviceUCd, deviceDataUCd, messageUCd, strRequestParams);
				tskMng.executeTask(process);
			}catch(Exception ex){
				// If creating or submitting a task fails, the loop stops: later messages are not
				// submitted, and the error is raised as fatal with the data name.
				throw new ForwardProtocolFatalException("XMQ-240", "キューを取得しましたが実行ができませんでした。("+dataConfig.getDataName()+"):"+ex.getMessage());
			}
		}
		// 残データが存在する場合は直ぐに転送を再開する
		if(messageList.size() != 0 && tskMng.hasIdle()) {
			ForwardProcessManager frdProcMng = ForwardProcessManager.getInstance();
			frdProcMng.setImmediate( forwardConfig.getConfigUCd() );
		}
		// Also returns true when msgList is empty, once the reply has been verified.
		return true; // キューを取得した
	}
	/**
	 * ホスト名を取得
	 * @return
	 */
	private static String getHostName() {
        try {
            // If resolution fails, the stack trace is printed and the fixed fallback name is
            // returned.
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "UnknownHost";
    }
	

	/**
	 * [x-cternal]MQSレスポンスメッセージを通信サーバーに返信する
	 * @param forwardConfig
	 * @param loginInfo
	 * @throws Exception
	 */
	public static boolean xcmqsResponseMessage(ForwardConfig forwardConfig,
											XcMqsLoginInfo loginInfo,
											String deviceUCd,
											String deviceDataUCd,
											String messageUCd, 
											Object statusValue,
											Object resultValue) throws Exception {
		ObjectMapper mapper = new ObjectMapper();

		/*
		 * [x-cternal]MQS接続サーバにリクエストを送信する。
		 */
		String  xcmqsUrl = forwardConfig.getStrConfig("xcmqsUrl");
		String serverUrl = xcmqsUrl + "app/" + loginInfo.companyCd + "/response";
		HashMap<String, Object> reqJsonMap = new HashMap<>();
		// xccid is a new random id for each reply, and devid, datid and msgid identify the message
		// being answered.
		reqJsonMap.put("xccid", UUID.randomUUID().toString()); 
		reqJsonMap.put("devid", deviceUCd); 
		reqJsonMap.put("datid", deviceDataUCd); 
		reqJsonMap.put("msgid", messageUCd); 
		// sts and msg are each serialized to JSON text first, so inside "d" they appear as
		// strings: statusValue 1 becomes "1". A null value leaves the key out.
		if(statusValue != null)
			reqJsonMap.put("sts",   mapper.writeValueAsString(statusValue));
		if(resultValue != null)
			reqJsonMap.put("msg",   mapper.writeValueAsString(resultValue));

		String requestJsonString = mapper.writeValueAsString(reqJsonMap);
		String requestJsonSign = CryptoUtils.sign(requestJsonString, loginInfo.clientCert.getPrivateKey());
		HttpClientParams httpParams = new HttpClientParams();
		httpParams.setRequestUrl(serverUrl);
		//プロキシ設定
		String useProxy = forwardConfig.getStrConfig("useProxy");
		if("1".equals(useProxy)){
			String proxyAddr		= forwardConfig.getStrConfig("proxyAddr");
			int	   proxyPortNo		= forwardConfig.getIntConfig("proxyPortNo");
			String proxyUserCd		= forwardConfig.getStrConfig("proxyUserCd");
			String proxyPassword	= forwardConfig.getStrConfig("proxyPassword");
			httpParams.setUseProxy(true); //プロキシ利用する。
			httpParams.setProxyHostName(proxyAddr); //プロキシのURLを設定する。
			httpParams.setProxyPortNo(proxyPortNo); //プロキシのポートを設定する。
			if(proxyUserCd != null){
				httpParams.setProxyUserName(proxyUserCd); // プロキシ認証ユーザー名
				httpParams.setProxyPassword(proxyPassword);  //プロキシのパスワード
			}
				
		}		
		// Only the response timeout is set here; the connect timeout keeps the HttpClientParams
		// default.
		httpParams.setResponseTimeout(30000); //メッセージは30秒で返答来なかったらエラー


		// SSL接続用のキーマネージャーを設定
		httpParams.setKeyManagerFactory(loginInfo.clientCert.getKeyManagerFactory());
		// HTTPメソッドPOSTでリクエスト送信
		httpParams.setMethod("POST");
		/*
		 * リクエストデータを作成する。
		 */
		HashMap<String, Object> requestMap = new HashMap<>();
		requestMap.put("v", 1000); //プロトコルバージョン番号 【1.0.0】 => 1000
		requestMap.put("t", "res");
		requestMap.put("a", loginInfo.xcmqsAuthToken);
		requestMap.put("d", requestJsonString);
		requestMap.put("s", requestJsonSign);

		XCAppManager appMng = XCAppManager.getInstance();
		// 50000 = 50kb
		int splitLength=50000;
		// The chunk size defaults to 50000 and can be overridden by
		// xcmqs.transmission.split.length. A non-numeric value is ignored and the default kept,
		// while zero or a negative value turns splitting off in splitByLength.
		try {
			String strSplitLength = appMng.getAppConfig("xcmqs.transmission.split.length");
			if(strSplitLength != null && !"".equals(strSplitLength)) {
				splitLength = Integer.parseInt(strSplitLength);
			}
		}catch(Exception e) {}

        
        // The whole envelope, signature included, is serialized once and then split, so "s"
        // travels inside the chunks rather than once for each chunk.
        String requestJson=mapper.writeValueAsString(requestMap);
        
		List<String>  splitJson = splitByLength(requestJson , splitLength );

		// 分割がない場合
        if( splitJson.size()==1 ){
        	// requestJson is already JSON text, so it is added as a plain entry rather than
        	// serialized again.
        	httpParams.addEntry("jsonString", requestJson);
        	byte[] bytes = HttpClient.requestMethod(httpParams);
        	if( bytes == null || bytes.length <= 0)	return false;
        	String strJson = new String(bytes, "UTF-8");
        	Map<String, Object> map = JsonUtils.toMap(strJson);
        	resultWarningCheck(map); //レスポンスで警告ステータスが返ってきていた場合はここで例外が発生する。

        	// Any "er" key, even false, makes this return false before the signature check.
        	if(  map.get("er") != null ) {
        		return false;
        	}

        	String strData 	 =(String)map.get("d");
        	String strSign 	 =(String)map.get("s");
        	//署名検証を行う。
        	boolean ret = CryptoUtils.verify(strData, strSign, loginInfo.caCert.getPublicKey());
        	if( ret == false )
        		throw new Exception("");
        	JsonUtils.toMap(strData);
        	return true;
        }else {
    		// レスポンスが分割される場合
        	int i = 0;
        	// i is the 0-based chunk index and advances only when the server confirms a chunk. A
        	// missing body, a "d" without "w", or "w" false makes the same chunk go out again.
        	while( i<splitJson.size() ){
        		String requestJsonSplit= splitJson.get(i);
        		/*
        		 * 分割データを送信する。
        		 */
        		HashMap<String, Object> requestSplitMap = new HashMap<>();
        		requestSplitMap.put("v", 1000); //プロトコルバージョン番号 【1.0.0】 => 1000
        		requestSplitMap.put("t", "res-split");
        		requestSplitMap.put("a", loginInfo.xcmqsAuthToken);
        		requestSplitMap.put("devid", deviceUCd); 
        		requestSplitMap.put("datid", deviceDataUCd); 
        		requestSplitMap.put("msgid", messageUCd); 

        		requestSplitMap.put("d", requestJsonSplit);
        		// Sent 1-based with "l" as the total: three chunks go out as i=1, 2 and 3, and eof
        		// is true only on i=3.
        		requestSplitMap.put("i", i+1); //分割インデックス
        		requestSplitMap.put("l", splitJson.size()); //分割数
        		requestSplitMap.put("eof", (i+1) == splitJson.size()); // i+1 == eof で最後のデータとして認識してください
            	httpParams.addEntryJson("jsonString", requestSplitMap);
            	byte[] bytes = HttpClient.requestMethod(httpParams);
            	if( bytes != null && bytes.length > 0){
            		String strJson = new String(bytes, "UTF-8");
            		Map<String, Object> map = JsonUtils.toMap(strJson);
            		resultWarningCheck(map); //レスポンスで警告ステータスが返ってきていた場合はここで例外が発生する。
            		// An "er" key on any chunk reply drops the rest of the transfer and returns
            		// false.
            		if(  map.get("er") != null ) return false;
            		String strData 	 =(String)map.get("d");
            		String strSign 	 =(String)map.get("s");
            		//署名検証を行う。
            		boolean ret = CryptoUtils.verify(strData, strSign, loginInfo.caCert.getPublicKey());
            		if( ret == false )
            			throw new Exception("");
            		Map<String, Object> dataJsonMap = JsonUtils.toMap(strData);
            		try{
            			// A missing "w" makes the unboxing throw; the exception is caught and
            			// handled like false.
            			boolean isWrite = (boolean)dataJsonMap.get("w");
            			if(isWrite) {
            				i++;
            			}
            		}catch(Exception e){
            			//書き込みが確認できない場合は同じ分割データを再送する。
            		}
            	}
        		// A 100 ms pause follows every attempt, whether the index advanced or the chunk
        		// will be sent again.
        		Thread.sleep(100);
        	}
        	// Reached only after every chunk has been confirmed.
        	return true;
        }
	}
	/**
	 * [x-cternal]MQSキューリスト要求
	 * @param forwardConfig
	 * @param loginInfo
	 * @throws Exception
	 */
	public static Map<String, Object> xcmqsRequestQueueList(ForwardConfig forwardConfig,XcMqsLoginInfo loginInfo) throws Exception {
		@SuppressWarnings("unused")
		ObjectMapper mapper = new ObjectMapper();

		// The UUID is read as in xcmqsGetMessage; an unset or unreadable file raises an exception.
		String appUCd = null;
		try {
			XCAppManager appMng = XCAppManager.getInstance();
	        String strAppFile = appMng.getAppConfig("xciot.path.uuid");
			File appFile = new File(strAppFile);
			if(appFile.exists()){
				byte[] bytes = FileUtils.readFileToByteArray(appFile);
				appUCd = new String(bytes);
			}
		}catch(Exception e){}
	
		if(appUCd == null)	throw new Exception("UUIDファイルが設定されていません。");

		/*
		 * リクエストデータを作成する。
		 */
		HashMap<String, Object> requestMap = new HashMap<>();
		requestMap.put("v", 1000); //プロトコルバージョン番号 【1.0.0】 => 1000
		// The "qlist" request goes to the api endpoint with the company code, UUID and token in
		// the envelope itself, without a "d" payload or a signature.
		requestMap.put("t", "qlist");
		requestMap.put("c", loginInfo.companyCd);
		requestMap.put("uuid", appUCd); 
		requestMap.put("a", loginInfo.xcmqsAuthToken);

		// キューリストの取得
		String xcmqsUrl = forwardConfig.getStrConfig("xcmqsUrl");
		String serverUrl = xcmqsUrl + "app/" + loginInfo.companyCd + "/api";
		HttpClientParams httpParams = new HttpClientParams();
		httpParams.setRequestUrl(serverUrl);
		//プロキシ設定
		String useProxy = forwardConfig.getStrConfig("useProxy");
		if("1".equals(useProxy)){
			String proxyAddr		= forwardConfig.getStrConfig("proxyAddr");
			int	   proxyPortNo		= forwardConfig.getIntConfig("proxyPortNo");
			String proxyUserCd		= forwardConfig.getStrConfig("proxyUserCd");
			String proxyPassword	= forwardConfig.getStrConfig("proxyPassword");
			httpParams.setUseProxy(true); //プロキシ利用する。
			httpParams.setProxyHostName(proxyAddr); //プロキシのURLを設定する。
			httpParams.setProxyPortNo(proxyPortNo); //プロキシのポートを設定する。
			if(proxyUserCd != null){
				httpParams.setProxyUserName(proxyUserCd); // プロキシ認証ユーザー名
				httpParams.setProxyPassword(proxyPassword);  //プロキシのパスワード
			}
		}		
		
		httpParams.setKeyManagerFactory(loginInfo.clientCert.getKeyManagerFactory());  // SSL接続用のキーマネージャーを設定
		httpParams.setMethod("POST");  // HTTPメソッドPOSTでリクエスト送信
		httpParams.addEntryJson("jsonString", requestMap);
		byte[] bytes = HttpClient.requestMethod(httpParams);
		// Returns null for an empty body or any "er" key; otherwise it returns the parsed reply
		// map as it is, without the warning check.
		if( bytes == null || bytes.length <= 0)	return null;
		String strJson = new String(bytes, "UTF-8");
		Map<String, Object> map = JsonUtils.toMap(strJson);
		if( map.get("er")!=null ) return null;
		return map;
	}
	
	/**
	 * [x-cternal]MQSキュークリア要求
	 * @param forwardConfig
	 * @param loginInfo
	 * @throws Exception
	 */
	public static Map<String, Object> xcmqsRequestQueueClear(ForwardConfig forwardConfig,XcMqsLoginInfo loginInfo) throws Exception {
		@SuppressWarnings("unused")
		ObjectMapper mapper = new ObjectMapper();
		String appUCd = null;
		try {
			XCAppManager appMng = XCAppManager.getInstance();
	        String strAppFile = appMng.getAppConfig("xciot.path.uuid");
			File appFile = new File(strAppFile);
			if(appFile.exists()){
				byte[] bytes = FileUtils.readFileToByteArray(appFile);
				appUCd = new String(bytes);
			}
		}catch(Exception e){}

		if(appUCd == null)	throw new Exception("UUIDファイルが設定されていません。");

		/*
		 * リクエストデータを作成する。
		 */
		HashMap<String, Object> requestMap = new HashMap<>();
		requestMap.put("v", 1000); //プロトコルバージョン番号 【1.0.0】 => 1000
		// Built like the queue list request but with type "clear"; the reply is handled the same
		// way.
		requestMap.put("t", "clear");
		requestMap.put("c", loginInfo.companyCd);
		requestMap.put("uuid", appUCd); 
		requestMap.put("a", loginInfo.xcmqsAuthToken);

		// キューのクリア
		String xcmqsUrl = forwardConfig.getStrConfig("xcmqsUrl");
		String serverUrl = xcmqsUrl + "app/" + loginInfo.companyCd + "/api";
		HttpClientParams httpParams = new HttpClientParams();
		httpParams.setRequestUrl(serverUrl);
		//プロキシ設定
		String useProxy = forwardConfig.getStrConfig("useProxy");
		if("1".equals(useProxy)){
			String proxyAddr		= forwardConfig.getStrConfig("proxyAddr");
			int	   proxyPortNo		= forwardConfig.getIntConfig("proxyPortNo");
			String proxyUserCd		= forwardConfig.getStrConfig("proxyUserCd");
			String proxyPassword	= forwardConfig.getStrConfig("proxyPassword");
			httpParams.setUseProxy(true); //プロキシ利用する。
			httpParams.setProxyHostName(proxyAddr); //プロキシのURLを設定する。
			httpParams.setProxyPortNo(proxyPortNo); //プロキシのポートを設定する。
			if(proxyUserCd != null){
				httpParams.setProxyUserName(proxyUserCd); // プロキシ認証ユーザー名
				httpParams.setProxyPassword(proxyPassword);  //プロキシのパスワード
			}
		}		
		
		httpParams.setKeyManagerFactory(loginInfo.clientCert.getKeyManagerFactory());  // SSL接続用のキーマネージャーを設定
		httpParams.setMethod("POST");  // HTTPメソッドPOSTでリクエスト送信
		httpParams.addEntryJson("jsonString", requestMap);
		byte[] bytes = HttpClient.requestMethod(httpParams);
		if( bytes == null || bytes.length <= 0)	return null;
		String strJson = new String(bytes, "UTF-8");
		Map<String, Object> map = JsonUtils.toMap(strJson);
		if( map.get("er")!=null ) return null;
		return map;
	}
	
	/**
	* [x-cternal]MQSリクエストの応答メッセージを送信後、
	* 通信サーバーからレスポンスで警告（メンテナンスなど）が返ってきていた場合に<br>
	* XC-MQSプロトコルフォーマット例外を発生させる。
	* <br>
	* @param map
	* @throws Exception
	*/
	public static void resultWarningCheck(Map<String, Object> map) throws Exception{

		// Only "t" equal to "wrn" raises; every other type passes. The map must not be null.
		String responseType = (String) map.get("t");
		if("wrn".equals(responseType)) {
			throw new ForwardProtocolFatalException("XCM-99X", "通信サーバーがメンテナンス中です。しばらく時間を空けてアクセスをお願いします。");
		}
	}
	
	/**
	 * 指定した文字数で区切られたリストを返却する
	 * @param str
	 * @param length
	 * @return
	 * @throws Exception
	 */
	private static List<String> splitByLength(String str, int length) throws Exception {
        // A length of zero or less turns splitting off and returns the whole string as a single
        // element.
        if (length <= 0) {
            return new ArrayList<>(List.of(str));
        }
        // The chunk count is based on the URL-encoded UTF-8 length, but the chunks are cut from
        // the raw string, so the encoded chunks stay at or under length only on average.
        String urlStr = URLEncoder.encode(str
                , StandardCharsets.UTF_8.toString());
        // Example: 120000 raw characters that encode to 150000, with length 50000, give div 3 and
        // spLen 40000, so chunks start at 0, 40000 and 80000.
        int div = (int)Math.ceil(
                (double)StringUtils.length(urlStr) / (double)(length));

        // An empty string gives div 0, which is raised to 1; the loop below then never runs and
        // the list is empty.
        if (div <= 0) {
            div = 1;
        }

        // Integer division can leave a remainder that becomes an extra short chunk: 100001
        // characters with div 3 give spLen 33333 and four chunks, the last holding 2 characters.
        int spLen = StringUtils.length(str) / div;
        List<String> strs = new ArrayList<>();
        for (int i = 0; i < StringUtils.length(str); i = i+spLen) {
            strs.add(StringUtils.substring(str, i, i + spLen));
        }
        return strs;
    }
}
