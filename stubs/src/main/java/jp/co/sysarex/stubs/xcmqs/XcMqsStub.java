/*
 * Stand-in: the XC message service ("通信サーバー") that the forward protocol xc_message_service
 * (002 XcMqsProtocol, XcMqsHttpUtils, XcMqsEventNotifyWebSocket) talks to. An embedded Tomcat on
 * 127.0.0.1 serving HTTPS with client certificates required, context /mqs:
 *   POST /mqs/app/<company>/auth|request|response|api  form field jsonString (signed JSON, see below)
 *   websocket /mqs/ws/<company>/notify                   pushes {"c":company,"d":devid,"v":datid}
 * A throw-away CA is made at start (BouncyCastle): it issues the server certificate (IP 127.0.0.1),
 * the client PFX (subject CN=<company>) the forward config carries, and signs the replies.
 * Requests are queued by the test (or stdin); /request hands them out, /response keeps the answers
 * (pieces of a split answer are joined, their number kept).
 * Message forms (all signatures SHA256withRSA, Base64, over the UTF-8 text of "d"):
 *   auth     {"v":1000,"t":"auth","d":"{\"c\",\"d\":b64 client cert DER,\"u\"}","s":sign(client key)}
 *            -> {"ca":b64 CA DER,"a":"<id>:<expiry ms>:<company>","s":sign_CA(a)} | {"er":true,"ec":"ER-0xx"}
 *   req      {"v":1000,"t":"req","a":token,"d":"{\"uuid\",\"appName\",\"reqList\":[{dev,devid,dat,datid}],\"isTest\"?}","s"}
 *            -> {"t":"req","d":"{\"msgList\":[{devid,datid,msgid,msg}]}","s":sign_CA(d)} (none handed out on isTest)
 *   res      {"v":1000,"t":"res","a","d":"{\"xccid\",\"devid\",\"datid\",\"msgid\",\"sts\"?,\"msg\"?}","s"} -> {"t":"res","d":"{\"w\":true}","s"}
 *   res-split {"t":"res-split","a","devid","datid","msgid","d":slice of the whole res JSON,"i","l","eof"} -> same reply per piece
 *   api      {"v":1000,"t":"qlist"|"clear","c","uuid","a"} -> {"t":"qlist","list":[{msgid,devid,datid,msg}]} | {"t":"clear","cnt":n}
 *
 * Command line (from the project root, after a build):
 *   mvn -B -q -pl stubs dependency:build-classpath -Dmdep.outputFile=/tmp/stubs.cp
 *   java -cp stubs/target/classes:$(cat /tmp/stubs.cp) jp.co.sysarex.stubs.xcmqs.XcMqsStub PORT COMPANY OUTDIR
 *   writes OUTDIR/client.pfx, OUTDIR/client.pfx.b64, OUTDIR/truststore.p12 (CA, password "changeit");
 *   the webapp must trust the CA: -Djavax.net.ssl.trustStore=OUTDIR/truststore.p12
 *   -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12.
 *   stdin lines "DEVID DATID MSGJSON" queue a request (e.g. 1234 5678 {"params":{}}); answers are printed.
 * From a test:
 *   try (XcMqsStub mqs = new XcMqsStub(0, "company1")) {   // 0: a free port, see getUrl()
 *       mqs.writeTrustStore(path); ... String msgId = mqs.addRequest(devid, datid, "{\"params\":{}}");
 *       String answer = mqs.waitAnswer(msgId, 60000);
 *   }
 */
package jp.co.sysarex.stubs.xcmqs;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpointConfig;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.tomcat.websocket.server.WsSci;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.fasterxml.jackson.databind.ObjectMapper;

public class XcMqsStub implements AutoCloseable {

	/** password of the client PFX, the server key store and the trust store */
	public static final String PASSWORD = "changeit";

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final String companyCd;
	private final KeyPair caKeys;
	private final X509Certificate caCert;
	private final byte[] clientPfx;
	private final Tomcat tomcat;
	private final Path baseDir;
	private final int port;
	private final AtomicLong serial = new AtomicLong(10);
	/** how long a token lasts (ms) */
	private volatile long tokenLife = 60 * 60 * 1000L;

	/** token -> client certificate it was issued for */
	private final Map<String, X509Certificate> tokens = new HashMap<String, X509Certificate>();
	/** requests not yet handed out */
	private final List<Map<String, Object>> queue = new ArrayList<Map<String, Object>>();
	/** msgid -> the answer (the "msg" JSON text) */
	private final Map<String, String> answers = new LinkedHashMap<String, String>();
	/** msgid -> the progress statuses (the "sts" JSON texts) */
	private final Map<String, List<String>> statuses = new HashMap<String, List<String>>();
	/** msgid -> pieces received of a split answer */
	private final Map<String, StringBuilder> splitBuffers = new HashMap<String, StringBuilder>();
	private final Map<String, Integer> pieceCounts = new HashMap<String, Integer>();
	/** the last reqList the gateway sent (its devices' data items) */
	private volatile List<Object> lastReqList = new ArrayList<Object>();
	private final AtomicLong authCount = new AtomicLong();
	private final Set<Session> sessions = new CopyOnWriteArraySet<Session>();

	/** starts the service on 127.0.0.1:port (0 = a free port) for the company code */
	public XcMqsStub(int port, String companyCd) throws Exception {
		this.companyCd = companyCd;
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		caKeys = kpg.generateKeyPair();
		X500Name caName = new X500Name("CN=XC MQS stand-in CA");
		JcaX509v3CertificateBuilder ca = builder(caName, caName, caKeys.getPublic());
		ca.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		ca.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
		caCert = sign(ca);

		// the server's certificate (127.0.0.1 / localhost)
		KeyPair serverKeys = kpg.generateKeyPair();
		JcaX509v3CertificateBuilder srv = builder(caName, new X500Name("CN=127.0.0.1"), serverKeys.getPublic());
		srv.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
				new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost") }));
		srv.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
		X509Certificate serverCert = sign(srv);
		KeyStore serverStore = KeyStore.getInstance("PKCS12");
		serverStore.load(null, null);
		serverStore.setKeyEntry("server", serverKeys.getPrivate(), PASSWORD.toCharArray(), new X509Certificate[] { serverCert, caCert });

		// the client PFX the forward config carries (subject CN = company code)
		KeyPair clientKeys = kpg.generateKeyPair();
		JcaX509v3CertificateBuilder cli = builder(caName, new X500Name("CN=" + companyCd), clientKeys.getPublic());
		cli.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
		X509Certificate clientCert = sign(cli);
		KeyStore clientStore = KeyStore.getInstance("PKCS12");
		clientStore.load(null, null);
		clientStore.setKeyEntry("client", clientKeys.getPrivate(), PASSWORD.toCharArray(), new X509Certificate[] { clientCert, caCert });
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		clientStore.store(bout, PASSWORD.toCharArray());
		clientPfx = bout.toByteArray();

		baseDir = Files.createTempDirectory("xcmqs-stub-");
		tomcat = new Tomcat();
		tomcat.setBaseDir(baseDir.toString());
		Connector connector = new Connector();
		connector.setPort(port);
		connector.setProperty("address", "127.0.0.1");
		connector.setScheme("https");
		connector.setSecure(true);
		connector.setProperty("SSLEnabled", "true");
		SSLHostConfig ssl = new SSLHostConfig();
		ssl.setCertificateVerification("required");
		ssl.setTrustStore(trustStore());
		SSLHostConfigCertificate cert = new SSLHostConfigCertificate(ssl, SSLHostConfigCertificate.Type.RSA);
		cert.setCertificateKeystore(serverStore);
		cert.setCertificateKeystorePassword(PASSWORD);
		cert.setCertificateKeyAlias("server");
		ssl.addCertificate(cert);
		connector.addSslHostConfig(ssl);
		tomcat.setConnector(connector);

		Context ctx = tomcat.addContext("/mqs", Files.createDirectories(baseDir.resolve("docs")).toString());
		Tomcat.addServlet(ctx, "app", new AppServlet());
		ctx.addServletMappingDecoded("/app/*", "app");
		// a default servlet, so that /ws/... requests reach the websocket filter
		Tomcat.addServlet(ctx, "default", new HttpServlet() {
			private static final long serialVersionUID = 1L;
		});
		ctx.addServletMappingDecoded("/", "default");
		ctx.addServletContainerInitializer(new WsSci(), null);
		ctx.addServletContainerInitializer((classes, servletContext) -> {
			ServerContainer container = (ServerContainer) servletContext.getAttribute(ServerContainer.class.getName());
			try {
				container.addEndpoint(ServerEndpointConfig.Builder.create(NotifyEndpoint.class, "/ws/{company}/notify")
						.configurator(new ServerEndpointConfig.Configurator() {
							@Override
							public <T> T getEndpointInstance(Class<T> clazz) {
								return clazz.cast(new NotifyEndpoint());
							}
						}).build());
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		}, null);
		tomcat.start();
		this.port = connector.getLocalPort();
	}

	private JcaX509v3CertificateBuilder builder(X500Name issuer, X500Name subject, PublicKey key) {
		long now = System.currentTimeMillis();
		return new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serial.incrementAndGet()), new Date(now - 3600000L),
				new Date(now + 365L * 24 * 3600000L), subject, key);
	}

	private X509Certificate sign(JcaX509v3CertificateBuilder b) throws Exception {
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
	}

	/** a PKCS12 store holding the CA certificate as trusted */
	public KeyStore trustStore() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setCertificateEntry("xcmqs-ca", caCert);
		return ks;
	}

	/** writes the CA trust store (PKCS12, password PASSWORD) for -Djavax.net.ssl.trustStore */
	public void writeTrustStore(Path file) throws Exception {
		try (OutputStream out = Files.newOutputStream(file)) {
			trustStore().store(out, PASSWORD.toCharArray());
		}
	}

	/** https://127.0.0.1:port/mqs/ (the forward's xcmqsUrl) */
	public String getUrl() {
		return "https://127.0.0.1:" + port + "/mqs/";
	}

	public int getPort() {
		return port;
	}

	public String getCompanyCd() {
		return companyCd;
	}

	/** the client PFX (password PASSWORD) */
	public byte[] getClientPfx() {
		return clientPfx.clone();
	}

	/** the forward config's encryptFileJson: {"pfxBytes":b64,"pfxPassword":PASSWORD} */
	public String getEncryptFileJson() throws Exception {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("pfxBytes", Base64.getEncoder().encodeToString(clientPfx));
		map.put("pfxPassword", PASSWORD);
		return MAPPER.writeValueAsString(map);
	}

	/** how long tokens given from now on last (ms) */
	public void setTokenLife(long ms) {
		tokenLife = ms;
	}

	/** number of successful authentications */
	public long getAuthCount() {
		return authCount.get();
	}

	/** number of websocket sessions open now */
	public int getSessionCount() {
		return sessions.size();
	}

	/** the data items the gateway last listed in a request ({dev,devid,dat,datid}) */
	public List<Object> getLastReqList() {
		return lastReqList;
	}

	/** queues a request (msg = JSON text, e.g. {"params":{}}); notifies the websocket sessions; returns its msgid */
	public String addRequest(String devid, String datid, String msg) {
		String msgId = UUID.randomUUID().toString();
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("devid", devid);
		m.put("datid", datid);
		m.put("msgid", msgId);
		m.put("msg", msg);
		synchronized (this) {
			queue.add(m);
		}
		Map<String, Object> notify = new LinkedHashMap<String, Object>();
		notify.put("c", companyCd);
		notify.put("d", devid);
		notify.put("v", datid);
		for (Session s : sessions) {
			try {
				String text = MAPPER.writeValueAsString(notify);
				synchronized (s) {
					s.getBasicRemote().sendText(text);
				}
			} catch (Exception ex) {
				sessions.remove(s);
			}
		}
		return msgId;
	}

	/** the answer (the "msg" JSON text) of a request, or null */
	public synchronized String getAnswer(String msgId) {
		return answers.get(msgId);
	}

	/** waits up to timeoutMs for the answer of a request; null if none came */
	public String waitAnswer(String msgId, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (this) {
			while (answers.get(msgId) == null) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				wait(left);
			}
			return answers.get(msgId);
		}
	}

	/** number of pieces the answer came in (1 when not split, 0 before it came) */
	public synchronized int getPieceCount(String msgId) {
		Integer n = pieceCounts.get(msgId);
		return n == null ? 0 : n;
	}

	/** the progress statuses posted for a request */
	public synchronized List<String> getStatuses(String msgId) {
		List<String> list = statuses.get(msgId);
		return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
	}

	/** number of requests still queued */
	public synchronized int getQueueSize() {
		return queue.size();
	}

	@Override
	public void close() throws Exception {
		try {
			tomcat.stop();
			tomcat.destroy();
		} finally {
			try (java.util.stream.Stream<Path> walk = Files.walk(baseDir)) {
				walk.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			} catch (IOException ex) {
				// left in the temp folder
			}
		}
	}

	// ---------------------------------------------------------------- signing

	static String signText(String text, PrivateKey key) throws Exception {
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(key);
		s.update(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(s.sign());
	}

	static boolean verifyText(String text, String b64Sign, PublicKey key) {
		try {
			Signature s = Signature.getInstance("SHA256withRSA");
			s.initVerify(key);
			s.update(text.getBytes(StandardCharsets.UTF_8));
			return s.verify(Base64.getDecoder().decode(b64Sign));
		} catch (Exception ex) {
			return false;
		}
	}

	private Map<String, Object> error(String code) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("er", true);
		map.put("ec", code);
		return map;
	}

	/** {"t":type,"d":json(data),"s":sign_CA(d)} */
	private Map<String, Object> signedReply(String type, Object data) throws Exception {
		String d = MAPPER.writeValueAsString(data);
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("t", type);
		map.put("d", d);
		map.put("s", signText(d, caKeys.getPrivate()));
		return map;
	}

	/** the certificate the token was given for, or null when unknown or expired */
	private synchronized X509Certificate tokenCert(Object token) {
		if (!(token instanceof String)) {
			return null;
		}
		String[] parts = ((String) token).split(":");
		if (parts.length < 2 || Long.parseLong(parts[1]) < System.currentTimeMillis()) {
			return null;
		}
		return tokens.get(token);
	}

	// ---------------------------------------------------------------- handlers

	private Map<String, Object> auth(String company, Map<String, Object> req) throws Exception {
		String d = (String) req.get("d");
		String s = (String) req.get("s");
		if (!"auth".equals(req.get("t")) || d == null || s == null) {
			return error("ER-000");
		}
		Map<String, Object> data = toMap(d);
		X509Certificate cert;
		try {
			cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode((String) data.get("d"))));
		} catch (Exception ex) {
			return error("ER-005");
		}
		try {
			cert.verify(caCert.getPublicKey());
		} catch (Exception ex) {
			return error("ER-006");
		}
		if (!verifyText(d, s, cert.getPublicKey())) {
			return error("ER-004");
		}
		if (!companyCd.equals(company) || !companyCd.equals(data.get("c"))) {
			return error("ER-010");
		}
		String token = UUID.randomUUID() + ":" + (System.currentTimeMillis() + tokenLife) + ":" + companyCd;
		synchronized (this) {
			tokens.put(token, cert);
		}
		authCount.incrementAndGet();
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("ca", Base64.getEncoder().encodeToString(caCert.getEncoded()));
		map.put("a", token);
		map.put("s", signText(token, caKeys.getPrivate()));
		return map;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> request(Map<String, Object> req) throws Exception {
		X509Certificate cert = tokenCert(req.get("a"));
		if (cert == null) {
			return error("ER-010");
		}
		String d = (String) req.get("d");
		if (!"req".equals(req.get("t")) || d == null || !verifyText(d, (String) req.get("s"), cert.getPublicKey())) {
			return error("ER-004");
		}
		Map<String, Object> data = toMap(d);
		Object reqList = data.get("reqList");
		if (reqList instanceof List) {
			lastReqList = (List<Object>) reqList;
		}
		List<Map<String, Object>> msgList = new ArrayList<Map<String, Object>>();
		// a connection test hands out nothing
		if (!Boolean.TRUE.equals(data.get("isTest"))) {
			synchronized (this) {
				msgList.addAll(queue);
				queue.clear();
			}
		}
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("msgList", msgList);
		return signedReply("req", out);
	}

	private Map<String, Object> response(Map<String, Object> req, int pieces) throws Exception {
		X509Certificate cert = tokenCert(req.get("a"));
		if (cert == null) {
			return error("ER-010");
		}
		String d = (String) req.get("d");
		if (d == null || !verifyText(d, (String) req.get("s"), cert.getPublicKey())) {
			return error("ER-004");
		}
		Map<String, Object> data = toMap(d);
		String msgId = (String) data.get("msgid");
		synchronized (this) {
			if (data.get("sts") != null) {
				statuses.computeIfAbsent(msgId, k -> new ArrayList<String>()).add((String) data.get("sts"));
			}
			if (data.get("msg") != null) {
				answers.put(msgId, (String) data.get("msg"));
				pieceCounts.put(msgId, pieces);
				notifyAll();
				System.out.println("answer " + msgId + " (" + pieces + " piece(s)): " + data.get("msg"));
			}
		}
		return signedReply("res", java.util.Collections.singletonMap("w", true));
	}

	private Map<String, Object> responseSplit(Map<String, Object> req) throws Exception {
		if (tokenCert(req.get("a")) == null) {
			return error("ER-010");
		}
		String msgId = (String) req.get("msgid");
		int i = ((Number) req.get("i")).intValue();
		String whole = null;
		synchronized (this) {
			StringBuilder sb = splitBuffers.computeIfAbsent(msgId, k -> new StringBuilder());
			Integer got = pieceCounts.get(msgId + "#");
			int have = got == null ? 0 : got;
			// a piece sent again (its reply lost) is not added twice
			if (i == have + 1) {
				sb.append((String) req.get("d"));
				pieceCounts.put(msgId + "#", i);
			}
			if (Boolean.TRUE.equals(req.get("eof")) && i == ((Number) req.get("l")).intValue()) {
				whole = sb.toString();
				splitBuffers.remove(msgId);
				pieceCounts.remove(msgId + "#");
			}
		}
		if (whole != null) {
			Map<String, Object> res = response(toMap(whole), i);
			if (res.get("er") != null) {
				return res;
			}
		}
		return signedReply("res", java.util.Collections.singletonMap("w", true));
	}

	private Map<String, Object> api(Map<String, Object> req) throws Exception {
		if (tokenCert(req.get("a")) == null) {
			return error("ER-010");
		}
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("t", req.get("t"));
		synchronized (this) {
			if ("qlist".equals(req.get("t"))) {
				out.put("list", new ArrayList<Map<String, Object>>(queue));
			} else if ("clear".equals(req.get("t"))) {
				out.put("cnt", queue.size());
				queue.clear();
			} else {
				return error("ER-000");
			}
		}
		return out;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> toMap(String json) throws IOException {
		return MAPPER.readValue(json, Map.class);
	}

	/** POST /mqs/app/<company>/<auth|request|response|api>, form field jsonString */
	private class AppServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
			request.setCharacterEncoding("UTF-8");
			String[] path = String.valueOf(request.getPathInfo()).split("/");
			Map<String, Object> reply;
			try {
				String json = request.getParameter("jsonString");
				if (path.length != 3 || json == null) {
					response.sendError(404);
					return;
				}
				Map<String, Object> req = toMap(json);
				if (!companyCd.equals(path[1]) && !"auth".equals(path[2])) {
					reply = error("ER-010");
				} else if ("auth".equals(path[2])) {
					reply = auth(path[1], req);
				} else if ("request".equals(path[2])) {
					reply = request(req);
				} else if ("response".equals(path[2])) {
					reply = "res-split".equals(req.get("t")) ? responseSplit(req) : response(req, 1);
				} else if ("api".equals(path[2])) {
					reply = api(req);
				} else {
					response.sendError(404);
					return;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				reply = error("ER-998");
			}
			response.setContentType("application/json; charset=UTF-8");
			response.getOutputStream().write(MAPPER.writeValueAsBytes(reply));
		}
	}

	/** /mqs/ws/<company>/notify: kept open; requests queued are announced to it */
	public class NotifyEndpoint extends Endpoint {
		@Override
		public void onOpen(Session session, EndpointConfig config) {
			if (!companyCd.equals(session.getPathParameters().get("company"))) {
				try {
					session.close(new CloseReason(CloseReason.CloseCodes.VIOLATED_POLICY, "unknown company"));
				} catch (IOException ex) {
				}
				return;
			}
			session.addMessageHandler(String.class, text -> {
				// "WS Connect:<company>" from the gateway: nothing to answer
			});
			sessions.add(session);
		}

		@Override
		public void onClose(Session session, CloseReason closeReason) {
			sessions.remove(session);
		}

		@Override
		public void onError(Session session, Throwable thr) {
			sessions.remove(session);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: XcMqsStub PORT COMPANY OUTDIR   (then stdin lines: DEVID DATID MSGJSON)");
			System.exit(2);
		}
		XcMqsStub stub = new XcMqsStub(Integer.parseInt(args[0]), args[1]);
		Path out = Files.createDirectories(Paths.get(args[2]));
		Files.write(out.resolve("client.pfx"), stub.getClientPfx());
		Files.write(out.resolve("client.pfx.b64"), Base64.getEncoder().encode(stub.getClientPfx()));
		stub.writeTrustStore(out.resolve("truststore.p12"));
		System.out.println("XC message service stand-in at " + stub.getUrl() + " (company " + stub.getCompanyCd() + ")");
		System.out.println("client PFX " + out.resolve("client.pfx") + " password " + PASSWORD + ", CA trust store " + out.resolve("truststore.p12"));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			String[] p = line.trim().split("\\s+", 3);
			if (p.length == 3) {
				System.out.println("queued " + stub.addRequest(p[0], p[1], p[2]));
			}
		}
		Thread.currentThread().join();
	}
}
