/*
 * Runs the message service client against an HTTP server on the loopback address whose replies
 * each test sets. Certificates are made once for the class: two CAs and a client certificate
 * issued by the first. The auth test records whether the request was signed by the certificate it
 * carries, then swaps the server's reply to make three connects: one good, one with the token
 * signed by the wrong key and one with the wrong CA. The split test records every post and checks
 * that the numbered pieces join back into one request that the client key has signed.
 */
package jp.co.sysarex.apl.xciot.frd.sysarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import jp.co.sysarex.apl.common.cert.ClientCertificate;
import jp.co.sysarex.apl.common.cert.CreateClientCert;
import jp.co.sysarex.apl.common.utils.CryptoUtils;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolException;

/**
 * The message service exchange of XcMqsHttpUtils against a local HTTP peer: the signed auth request
 * and the checks of the reply (the CA must have issued the client certificate, the token must be
 * signed by that CA), and a long answer posted in pieces that join to the signed answer.
 */
class XcMqsHttpUtilsTest {

	/**
	 * One mapper is shared by the server thread and the tests, both to decode requests and to
	 * encode replies.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();
	/**
	 * ca and otherCa are made with null as the third argument of createCert, and client with ca,
	 * so only ca is the client's issuer.
	 */
	private static ClientCertificate ca;
	private static ClientCertificate otherCa;
	private static ClientCertificate client;

	@BeforeAll
	static void certificates() throws Exception {
		// The provider is registered once for the class, before any certificate is made or loaded.
		Security.addProvider(new BouncyCastleProvider());
		ca = load(CreateClientCert.createCert("ca1", "pass", null));
		otherCa = load(CreateClientCert.createCert("ca2", "pass", null));
		client = load(CreateClientCert.createCert("company1", "pass", ca));
	}

	private static ClientCertificate load(Map<String, byte[]> made) throws Exception {
		// The "pfx" entry of the map from createCert is read back with the same password it was
		// made with.
		return new ClientCertificate(made.get("pfx"), "pass");
	}

	/** a peer on 127.0.0.1 answering POST /mqs/app/... with handler(jsonString map) */
	private static HttpServer peer(Function<Map<String, Object>, Object> handler) throws Exception {
		// Port 0 lets the system choose a free port, and config reads the real one back through
		// getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/mqs/app/", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// The body is form encoded, so everything after "jsonString=" is taken and URL-decoded
			// as UTF-8 to get the JSON request.
			String json = URLDecoder.decode(body.substring(body.indexOf("jsonString=") + "jsonString=".length()), StandardCharsets.UTF_8);
			byte[] reply;
			try {
				@SuppressWarnings("unchecked")
				Map<String, Object> req = MAPPER.readValue(json, Map.class);
				reply = MAPPER.writeValueAsBytes(handler.apply(req));
			} catch (Exception e) {
				// A handler failure still gets status 200, with the exception text as a non-JSON
				// body, so the client sees a bad reply and not an HTTP error.
				reply = e.toString().getBytes(StandardCharsets.UTF_8);
			}
			ex.sendResponseHeaders(200, reply.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		return server;
	}

	private static ForwardConfig config(HttpServer server) throws Exception {
		ForwardConfig config = new ForwardConfig();
		// The server only serves paths below /mqs/app/, so requests built on this base URL must
		// land there.
		config.setConfig("xcmqsUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/mqs/");
		Map<String, Object> enc = new LinkedHashMap<String, Object>();
		// The client's key store is stored again, base64 encoded and put in encryptFileJson, and
		// this is the identity the client signs with.
		enc.put("pfxBytes", Base64.encodeBase64String(pfxOf(client)));
		enc.put("pfxPassword", "pass");
		config.setConfig("encryptFileJson", MAPPER.writeValueAsString(enc));
		return config;
	}

	private static byte[] pfxOf(ClientCertificate cert) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		cert.getKeyStore().store(out, "pass".toCharArray());
		return out.toByteArray();
	}

	/** the auth reply: the CA certificate given and the token signed with signer */
	private static Map<String, Object> authReply(ClientCertificate caGiven, PrivateKey signer, String token) {
		try {
			Map<String, Object> reply = new LinkedHashMap<String, Object>();
			reply.put("ca", Base64.encodeBase64String(caGiven.getClientCertificate().getEncoded()));
			reply.put("a", token);
			reply.put("s", CryptoUtils.sign(token, signer));
			return reply;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void authIsSignedAndTakesOnlyTheIssuingCaAndItsSignature() throws Exception {
		// The token carries an expiry 600000 ms, or ten minutes, after now, which is why
		// checkTokenExpire with 15000 is expected to return true.
		String token = "t1:" + (System.currentTimeMillis() + 600000) + ":company1";
		List<Boolean> signatureOk = new ArrayList<Boolean>();
		// The one-element array lets the test swap the reply between connects while the server
		// keeps running, since the lambda can only capture an effectively final variable.
		Object[] reply = new Object[1];
		HttpServer server = peer(req -> {
			try {
				// the request's d is signed with the key of the certificate it carries
				@SuppressWarnings("unchecked")
				Map<String, Object> d = MAPPER.readValue((String) req.get("d"), Map.class);
				// The request's "d" is itself a JSON string. Its own "d" holds the base64 DER
				// client certificate and its "c" holds the company code.
				X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
						.generateCertificate(new ByteArrayInputStream(Base64.decodeBase64((String) d.get("d"))));
				signatureOk.add("auth".equals(req.get("t")) && "company1".equals(d.get("c"))
						&& CryptoUtils.verify((String) req.get("d"), (String) req.get("s"), cert.getPublicKey()));
			} catch (Exception e) {
				// A parse failure is recorded as false instead of escaping, so the failure shows
				// up in the assertion on signatureOk.
				signatureOk.add(false);
			}
			return reply[0];
		});
		try {
			ForwardConfig config = config(server);
			reply[0] = authReply(ca, ca.getPrivateKey(), token);
			XcMqsHttpUtils.XcMqsLoginInfo login = XcMqsHttpUtils.xcmqsConnect(config);
			assertNotNull(login);
			assertEquals("company1", login.companyCd);
			assertEquals(token, login.xcmqsAuthToken);
			// Only the first, good connect is checked for the request signature, and the later
			// connects reuse the same handler.
			assertTrue(signatureOk.get(0));
			assertTrue(XcMqsHttpUtils.checkTokenExpire(login, 15000));

			// the token signed by another key
			reply[0] = authReply(ca, otherCa.getPrivateKey(), token);
			// The "ca" sent is still ca, so the issuer check passes and the token signature made
			// by otherCa's key gives ER-998.
			ForwardProtocolException ex = assertThrows(ForwardProtocolException.class, () -> XcMqsHttpUtils.xcmqsConnect(config));
			assertEquals("ER-998", ex.getErrorCode());
			// a CA that did not issue the client certificate
			reply[0] = authReply(otherCa, otherCa.getPrivateKey(), token);
			// Now both the CA and its signature come from otherCa, so the signature agrees with
			// the CA that was sent, but that CA did not issue the client certificate, which gives
			// ER-006.
			ex = assertThrows(ForwardProtocolException.class, () -> XcMqsHttpUtils.xcmqsConnect(config));
			assertEquals("ER-006", ex.getErrorCode());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void longAnswerGoesInPiecesThatJoinToTheSignedAnswer() throws Exception {
		// Every post is kept in the order it arrives, so a piece's position in the list can be
		// checked against its "i".
		List<Map<String, Object>> posts = new ArrayList<Map<String, Object>>();
		HttpServer server = peer(req -> {
			posts.add(req);
			try {
				String d = "{\"w\":true}";
				Map<String, Object> reply = new LinkedHashMap<String, Object>();
				reply.put("t", "res");
				reply.put("d", d);
				// Every piece gets the same "res" reply, signed with the ca key.
				reply.put("s", CryptoUtils.sign(d, ca.getPrivateKey()));
				return reply;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		try {
			ForwardConfig config = config(server);
			// The login is built directly instead of through xcmqsConnect, so no auth request is
			// posted and posts holds only the answer.
			XcMqsHttpUtils.XcMqsLoginInfo login = new XcMqsHttpUtils.XcMqsLoginInfo("company1", ca.getClientCertificate(), client,
					"t1:" + (System.currentTimeMillis() + 600000) + ":company1");
			// 3000 rows: well over the 50000 characters of one piece
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			// Each row is at least 21 characters of JSON ({"no":0,"name":"値0"}), so 3000 rows make
			// more than 63000 characters, which is more than one piece of 50000.
			for (int i = 0; i < 3000; i++) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("no", i);
				row.put("name", "値" + i);
				rows.add(row);
			}
			Map<String, Object> result = new LinkedHashMap<String, Object>();
			result.put("r", rows);
			result.put("sc", true);
			assertTrue(XcMqsHttpUtils.xcmqsResponseMessage(config, login, "dev1", "dat1", "msg1", null, result));

			int l = posts.size();
			assertTrue(l > 1, "pieces: " + l);
			StringBuilder whole = new StringBuilder();
			for (int i = 0; i < l; i++) {
				Map<String, Object> piece = posts.get(i);
				assertEquals("res-split", piece.get("t"));
				assertEquals("msg1", piece.get("msgid"));
				assertEquals(i + 1, piece.get("i"));
				assertEquals(l, piece.get("l"));
				// The pieces are numbered from 1 up to l, and eof is true only on the last one.
				assertEquals(i == l - 1, piece.get("eof"));
				assertTrue(((String) piece.get("d")).length() <= 50000);
				whole.append((String) piece.get("d"));
			}
			// joined: the whole answer request, its d signed by the client key, its msg the result
			@SuppressWarnings("unchecked")
			Map<String, Object> joined = MAPPER.readValue(whole.toString(), Map.class);
			assertEquals("res", joined.get("t"));
			// The joined request is signed with the client's key, not with the ca key that signs
			// the replies.
			assertTrue(CryptoUtils.verify((String) joined.get("d"), (String) joined.get("s"), client.getPublicKey()));
			@SuppressWarnings("unchecked")
			Map<String, Object> d = MAPPER.readValue((String) joined.get("d"), Map.class);
			assertEquals("msg1", d.get("msgid"));
			// Comparing as JSON trees ignores key order and formatting in the nested "msg" string.
			assertEquals(MAPPER.readTree(MAPPER.writeValueAsString(result)), MAPPER.readTree((String) d.get("msg")));

			// a short answer: one request, not split
			posts.clear();
			assertTrue(XcMqsHttpUtils.xcmqsResponseMessage(config, login, "dev1", "dat1", "msg2", null, Map.of("sc", true)));
			assertEquals(1, posts.size());
			assertEquals("res", posts.get(0).get("t"));
		} finally {
			server.stop(0);
		}
	}
}
