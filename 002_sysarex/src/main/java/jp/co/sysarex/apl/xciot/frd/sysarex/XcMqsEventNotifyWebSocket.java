/*
 * Keeps a client-certificate WebSocket open to a notification server and turns incoming text
 * events into immediate-forward requests for one forward configuration. The constructor reads
 * tuning values, loads the certificate, takes the company code from its subject and calls connect,
 * which builds the URL and client and blocks until the listener reports open or failure. The inner
 * listener shares state with the outer object through its status flags and the expiry time.
 * Callers poll isError and checkWebSocketExpire, call updateWebSocketExpire to extend the
 * deadline, and call close before reconnecting.
 */
package jp.co.sysarex.apl.xciot.frd.sysarex;

import com.burgstaller.okhttp.DispatchingAuthenticator;
import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import jp.co.sysarex.apl.common.cert.ClientCertificate;
import jp.co.sysarex.apl.common.dbm.XCDataCommandProcessor;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.process.AccessLogManager;
import jp.co.sysarex.process.EnumLogEventType;
import jp.co.sysarex.process.EnumLogResultType;
import jp.co.sysarex.process.forward.ForwardProcessManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

public class XcMqsEventNotifyWebSocket {

	private ForwardConfig forwardConfig = null;

	private String configUCd = null;

	private String serverUrl = null;

	private String companyCd = null;

	/**
	 * Listener for one connection attempt; connect creates a new instance each time, so its flags
	 * describe only the current session.
	 */
	public class XcMqsEventNotifyWebSocketEvent extends WebSocketListener {
		/**
		 * Taken from the outer sessionCount at construction and used only to tag access-log
		 * entries.
		 */
		public long sessionId = 0;
		public boolean isError = false;
		public boolean isComplete = false;
		public boolean isClose = false;
		/**
		 * Message handling is off until connect sets this and off again once close clears it, so
		 * late frames are dropped.
		 */
		public boolean isProcess = false;

		public boolean isComplete() {
			return isComplete;
		}

		protected XcMqsEventNotifyWebSocketEvent() {
			sessionId = sessionCount;
			sessionCount++;
		}

		public void resetStatus() {
			this.isError = false;
			this.isComplete = false;
		}

		/**
		 * Marks the attempt complete so the polling loop in connect stops waiting, after
		 * announcing the company code to the server.
		 */
		@Override
		public void onOpen(WebSocket webSocket, Response response) {
			AccessLogManager.addLog(
					EnumLogEventType.TYPE_XCWS,
					EnumLogResultType.SUCCESS,
					forwardConfig,
					"接続:" + sessionId);
			webSocket.send("WS Connect:" + companyCd);
			isComplete = true;
		}

		@Override
		public void onMessage(WebSocket webSocket, String text) {
			// Flagged-off or empty text is ignored without touching the expiry time.
			if (isProcess == false) {
				return;
			}
			if (text == null || text.length() == 0) {
				return;
			}
			try {
				immediateNotify(text);
			} catch (Exception ex) {
				// Any failure, such as unparsable JSON or a field of the wrong type, sets the
				// expiry to now so checkWebSocketExpire reports it at once, and closes with normal
				// code 1000.
				webSocketExpire = System.currentTimeMillis();
				webSocket.close(1000, "");
			}
		}

		@Override
		public void onMessage(WebSocket webSocket, ByteString bytes) {
		}

		@Override
		public void onClosing(WebSocket webSocket, int code, String reason) {
			// isClose is what the wait loop in close watches for; setting the expiry to now lets
			// the poller treat the socket as expired.
			isClose = true;
			AccessLogManager.addLog(
					EnumLogEventType.TYPE_XCWS,
					EnumLogResultType.SUCCESS,
					forwardConfig,
					"切断:" + sessionId);
			webSocket.close(1000, null);
			webSocketExpire = System.currentTimeMillis();
		}

		@Override
		public void onFailure(WebSocket webSocket, Throwable t, Response response) {
			AccessLogManager.addLog(
					EnumLogEventType.TYPE_XCWS,
					EnumLogResultType.ERROR_WORN,
					forwardConfig,
					"異常発生:" + sessionId + ":" + t.getMessage());
			// Both flags are set, so connect stops waiting and isError reports the failure.
			isError = true;
			isComplete = true;
		}

		/* 即時通知 */
		private void immediateNotify(String text) throws Exception {
			// Reads fields c, d and v; a message for another company returns before any lookup.
			Map<String, Object> jsonMap = JsonUtils.toMap(text);
			String cd = (String)jsonMap.get("c");
			String deviceCd = (String)jsonMap.get("d");
			String valueCd = (String)jsonMap.get("v");

			if (companyCd.equals(cd) == false) {
				return;
			}
			// 即時通知対象のレコードに該当するか確認。
			XCDataCommandProcessor proc = XCDataCommandProcessor.getInstance();
			boolean isTarget = false;
			// Matches only when both the device configuration code and the value code equal the
			// message's d and v; records without a value configuration are skipped.
			XCDataCommandProcessor.TargetRecord[] recordList = proc.getTargetRecordList();
			if (recordList != null) {
				for (XCDataCommandProcessor.TargetRecord record : recordList) {
					DeviceValueConfig valueConfig = record.getDeviceValueConfig();
					if (valueConfig != null) {
						String deviceUCd = record.getConfigUCd();
						String valueUCd = valueConfig.getValueUCd();
						if (deviceUCd.equals(deviceCd) && valueUCd.equals(valueCd)) {
							isTarget = true;
							break;
						}
					}
				}
			}
			if (isTarget == false) {
				return;
			}
			ForwardProcessManager frdProcMng = ForwardProcessManager.getInstance();
			// No request is made when the manager holds no count for this configuration. With the
			// default threshold 3, a count of 2 triggers setImmediate and a count of 3 or more
			// does not.
			Long val = frdProcMng.getImmediate(configUCd);
			if (val != null) {
				if (val >= wsThresholdImmediateCount) {
					// 閾値以上のため即時通知を設定しない
				} else {
					frdProcMng.setImmediate(configUCd);
				}
			}

		}
	}

	/**
	 * Absolute time in milliseconds after which the poller treats the connection as due for
	 * renewal; events set it to now to force that.
	 */
	public long webSocketExpire = System.currentTimeMillis();

	private OkHttpClient client = null;

	private WebSocket webSocket = null;

	private XcMqsEventNotifyWebSocketEvent webSocketEvent = new XcMqsEventNotifyWebSocketEvent();

	/**
	 * Counter that each new listener reads for its sessionId and then increments.
	 */
	public long sessionCount = 0;


	/**
	 * コンストラクタ。<br>
	 * 通信設定情報に設定された情報に基づき各種項目の初期化を行います。<br>
	 *
	 * @param forwardConfig 通信設定情報。
	 * @throws Exception コンストラクタエラー。
	 */
	public XcMqsEventNotifyWebSocket(ForwardConfig forwardConfig) throws Exception {
		// Each value falls back to its default when unset, for example 180000 ms for the
		// connection lifetime.
		XCAppManager appMng = XCAppManager.getInstance();
		connectExpire = appMng.getIntAppConfig("xciot.forward.xcc.wsConnectExpire", 180000);
		wsThresholdImmediateCount = appMng.getIntAppConfig("xciot.forward.xcc.wsThresholdImmediateCount", 3);
		wsReadTimeout = appMng.getIntAppConfig("xciot.forward.xcc.wsReadTimeout", 30000);
		wsPingInterval = appMng.getIntAppConfig("xciot.forward.xcc.wsPingInterval", 10000);
		this.configUCd = forwardConfig.getConfigUCd();
		this.forwardConfig = forwardConfig;
		// 初期化
		String encryptFileJson = this.forwardConfig.getStrConfig("encryptFileJson");
		if (encryptFileJson == null || encryptFileJson.length() == 0) {
			throw new Exception("証明書が指定されていません。");
		}
		Map<String, Object> encryptFileJsonMap = JsonUtils.toMap(encryptFileJson);
		String strPfxBytes = (String)encryptFileJsonMap.get("pfxBytes");
		String pfxPassword = (String)encryptFileJsonMap.get("pfxPassword");
		byte[] pfxBytes = Base64.decodeBase64(strPfxBytes);
		clientCert = new ClientCertificate(pfxBytes, pfxPassword);
		X509Certificate x509Cert = clientCert.getClientCertificate();
		companyCd = null;
		X500Name x500name = new JcaX509CertificateHolder(x509Cert).getSubject();
		RDN[] uidRdns = x500name.getRDNs(BCStyle.UID);
		RDN[] cnRdns = x500name.getRDNs(BCStyle.CN);
		// A single UID sets the company code, but a single CN then overwrites it, so CN wins when
		// both occur once; zero or several of either are ignored.
		if (uidRdns.length == 1) {
			companyCd = IETFUtils.valueToString(uidRdns[0].getFirst().getValue());
		}
		if (cnRdns.length == 1) {
			companyCd = IETFUtils.valueToString(cnRdns[0].getFirst().getValue());
		}
		if (companyCd == null || companyCd.length() == 0) {
			throw new Exception("XC-Connectで利用できない証明書が指定されています。");
		}
		// 接続
		connect(forwardConfig);
	}


	/**
	 * WebSocket接続。<br>
	 * @param forwardConfig 通信設定情報。
	 * @throws Exception WebSocket接続エラー。
	 */
	@SuppressWarnings("resource")
	public void connect(ForwardConfig forwardConfig) throws Exception {
		AccessLogManager.addLog(
				EnumLogEventType.TYPE_XCWS,
				EnumLogResultType.SUCCESS,
				forwardConfig,
				"接続開始");
		try {
			// The deadline is set before connecting and set again after the wait, so connect time
			// does not shorten the lifetime.
			webSocketExpire = System.currentTimeMillis() + connectExpire;
			Integer xcmqsConnectTimeout = this.forwardConfig.getIntConfig("xcmqsConnectTimeout", 10 * 1000);
			String xcmqsUrl = this.forwardConfig.getStrConfig("xcmqsUrl");
			URI uri = new URI(xcmqsUrl);
			String scheme = uri.getScheme();
			// A URI without a host falls back to a fixed default host.
			String host = uri.getHost() == null ? "mqs01.gateway.example" : uri.getHost();
			String path = uri.getPath();
			int portNo = uri.getPort();
			// A missing port becomes 80 for http or 443 for https; other schemes keep -1.
			if (uri.getPort() == -1) {
				if ("http".equalsIgnoreCase(scheme) ) {
					portNo = 80;
				}
				if ("https".equalsIgnoreCase(scheme) ) {
					portNo = 443;
				}
			}
			boolean isSecure = "https".equalsIgnoreCase(scheme);
			this.serverUrl = (isSecure ? "wss" : "ws") + "://" + host + ":" + portNo + path;
			if (serverUrl.endsWith("/") == false) {
				serverUrl = serverUrl + "/";
			}
			serverUrl = serverUrl + "ws/" + companyCd + "/notify";
			Request request = new Request.Builder()
					.url(serverUrl)
					.build();
			OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
			clientBuilder.connectTimeout(xcmqsConnectTimeout, TimeUnit.MILLISECONDS);
			clientBuilder.readTimeout(wsReadTimeout, TimeUnit.MILLISECONDS);
			clientBuilder.pingInterval(wsPingInterval, TimeUnit.MILLISECONDS);
			// Plain ws connections skip this block and send no client certificate.
			if (isSecure) {
				// サーバ証明書は既定のトラストストアで検証する
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory use the JVM default trust store; the first
				// X509 manager found is used for both the context and the client.
				tmf.init((KeyStore) null);
				X509TrustManager tm = null;
				for (TrustManager trustManager : tmf.getTrustManagers()) {
					if (trustManager instanceof X509TrustManager) {
						tm = (X509TrustManager) trustManager;
						break;
					}
				}
				SSLContext sslContext = SSLContext.getInstance("TLS");
				// Key managers from the client certificate provide the identity for mutual TLS.
				sslContext.init(clientCert.getKeyManagers(), new X509TrustManager[] { tm }, new SecureRandom());
				SSLParameters sslParams = new SSLParameters();
				sslParams.setEndpointIdentificationAlgorithm("HTTPS");
				sslParams.setProtocols(new String[] {"TLSv1.2", "TLSv1.3"});
				clientBuilder.sslSocketFactory(sslContext.getSocketFactory(), tm);
			}
			// プロキシ設定。
			String useProxy = forwardConfig.getStrConfig("useProxy");
			// Only the exact string "1" enables the proxy.
			if ("1".equals(useProxy)) {
				String proxyAddr = forwardConfig.getStrConfig("proxyAddr");
				int proxyPortNo = forwardConfig.getIntConfig("proxyPortNo");
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyAddr, proxyPortNo));
				clientBuilder.proxy(proxy);
				String proxyUserCd = forwardConfig.getStrConfig("proxyUserCd");
				String proxyPassword = forwardConfig.getStrConfig("proxyPassword");
				// Credentials are added only with a non-empty user code; the dispatcher picks
				// digest or basic based on the scheme in the proxy's challenge.
				if (proxyUserCd != null && proxyUserCd.length() != 0) {
					Credentials credentials = new Credentials(proxyUserCd, proxyPassword);
					BasicAuthenticator basicAuthenticator = new BasicAuthenticator(credentials);
					DigestAuthenticator digestAuthenticator = new DigestAuthenticator(credentials);
					DispatchingAuthenticator authenticator = new DispatchingAuthenticator.Builder()
							.with("digest", digestAuthenticator)
							.with("basic", basicAuthenticator)
							.build();
					clientBuilder.proxyAuthenticator(authenticator);
				}
			}
			client = clientBuilder.build();
			// A fresh listener gets a new sessionId and cleared flags; isProcess is set before the
			// socket is created so the first messages are handled.
			this.webSocketEvent = new XcMqsEventNotifyWebSocketEvent();
			this.webSocketEvent.isProcess = true;
			this.webSocket = client.newWebSocket(request, this.webSocketEvent);
			client.dispatcher().executorService().shutdown();
			client.connectionPool().evictAll();
			// Polls every 50 ms up to the connect timeout; isComplete becomes true on either open
			// or failure.
			long timeout = System.currentTimeMillis() + xcmqsConnectTimeout;
			while(timeout >= System.currentTimeMillis() && this.webSocketEvent.isComplete() == false ) {
				Thread.sleep(50);
			}
			// WebSocket切断用の時間更新
			webSocketExpire = System.currentTimeMillis() + connectExpire;
			if (this.webSocketEvent.isComplete() == false) {
				AccessLogManager.addLog(
						EnumLogEventType.TYPE_XCWS,
						EnumLogResultType.ERROR_WORN,
						forwardConfig,
						"接続タイムアウト:" + this.webSocketEvent.sessionId);
			}
			// errCnt counts consecutive failed attempts; a timeout, a reported failure or an
			// exception adds one and a clean open resets it to zero.
			if (this.webSocketEvent.isComplete() == false || this.webSocketEvent.isError == true) {
				errCnt.incrementAndGet();
			} else {
				errCnt.set(0);
			}
		} catch(Exception ex) {
			errCnt.incrementAndGet();
			AccessLogManager.addLog(
					EnumLogEventType.TYPE_XCWS,
					EnumLogResultType.ERROR_WORN,
					forwardConfig,
					"接続時に異常発生:" + ex.getMessage());
			// The exception is rethrown after counting and logging, so the caller decides whether
			// to retry.
			throw ex;
		}
	}


	/**
	 * エラー状態判定。<br>
	 *
	 * @return 異常発生または未接続の場合はtrue。
	 */
	public boolean isError() {
		// Also true while an attempt is still pending, because an incomplete listener is treated
		// as not connected.
		if (this.webSocketEvent.isError == true) {
			return true;
		}
		if (this.webSocketEvent.isComplete() == false) {
			return true;
		}
		return false;
	}

	public boolean checkWebSocketExpire() {
		// Returns true only once the current time has passed webSocketExpire.
		if (this.webSocketExpire >= System.currentTimeMillis()) {
			return false;
		}
		return true;
	}

	public void updateWebSocketExpire() {
		// Moves the deadline one full lifetime ahead of the current time, 3 minutes by default.
		this.webSocketExpire = System.currentTimeMillis() + connectExpire;
	}

	/**
	 * 切断。<br>
	 */
	public void close() {
		AccessLogManager.addLog(
				EnumLogEventType.TYPE_XCWS,
				EnumLogResultType.SUCCESS,
				forwardConfig,
				"切断開始:" + ((this.webSocketEvent != null) ? this.webSocketEvent.sessionId : null));
		// 処理停止。
		try {
			// Stopping message handling first keeps frames that arrive during shutdown from
			// triggering notifications.
			if (this.webSocketEvent != null) {
				this.webSocketEvent.isProcess = false;
			}
		} catch (Exception e) {
		}
		try {
			// Errors are swallowed so shutdown continues even when the socket was never created.
			this.webSocket.close(1000, "close");
		} catch (Exception ex) {
		}
		try {
			// Waiting only happens when the socket had opened or failed; the loop ends on close,
			// error or after 60 seconds, calling cancel every 10 seconds to force a stop.
			if (this.webSocketEvent != null && this.webSocketEvent.isComplete == true) {
				long timeout1 = System.currentTimeMillis() + (10 * 1000);
				long timeout2 = System.currentTimeMillis() + (60 * 1000);
				while(timeout2 >= System.currentTimeMillis() && (this.webSocketEvent.isClose == false && this.webSocketEvent.isError == false) ) {
					if (timeout1 <= System.currentTimeMillis()) {
						try {
							this.webSocket.cancel();
						} catch (Exception ex) {
						}
						timeout1 = System.currentTimeMillis() + (10 * 1000);
					}
					Thread.sleep(50);
				}
			}
		} catch (Exception ex) {
		}
		// Clearing both references means a new connect call must build a new client and socket.
		this.webSocket = null;
		this.client = null;
	}

	// WebSocket接続切断時間(ms。defult:3分)。
	private int connectExpire = 3 * 60 * 1000;

	// 即時通知の閾値。
	private int wsThresholdImmediateCount = 3;

	// 接続エラー回数。
	private AtomicLong errCnt = new AtomicLong(0);

	// クライアント認証用証明書
	private ClientCertificate clientCert = null;

	/**
	 * Read timeout and ping interval in milliseconds; the constructor overwrites both from
	 * application config.
	 */
	private int wsReadTimeout = 30 * 1000;
	private int wsPingInterval = 10 * 1000;

}
