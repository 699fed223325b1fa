/*
 * Runs the XC data client against a loopback server that answers every request with a fixed status
 * and body and keeps the last request it saw. The login test checks the path, the content type and
 * the form-encoded UTF-8 JSON that arrive at the server. The error test checks how status strings
 * are mapped to error codes, both by calling the static check directly and through a login or
 * report call.
 */
package jp.co.sysarex.apl.xciot.protocol.sysarex;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.device.DeviceConfig;

/**
 * XcDataProtocolUtil: the login request as the XC data server receives it (form field jsonString,
 * UTF-8 JSON, path app/<companyCd>/xciot/iot1000), and the error codes of its answers.
 */
class XcDataProtocolUtilTest {

	/** a loopback server answering every request with status code and body; keeps the last request */
	private static final class Server implements AutoCloseable {
		final HttpServer http;
		/**
		 * The server thread writes these fields while handling a request, and the test reads them
		 * only after the client call has returned.
		 */
		String path, contentType, body;

		Server(int code, String answer) throws Exception {
			http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			// The context "/" matches every path, so a request to any path gets the same answer
			// and is recorded.
			http.createContext("/", ex -> {
				path = ex.getRequestURI().getPath();
				contentType = ex.getRequestHeaders().getFirst("Content-Type");
				body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(code, bytes.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(bytes);
				}
			});
			http.start();
		}

		String url() {
			// The URL ends in "/", and the recorded path /app/C1/xciot/iot1000 is what the client
			// adds to it using the companyCd C1.
			return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		}

		@Override
		public void close() {
			http.stop(0);
		}
	}

	private static XcDataProtocolUtil util(String url, String userCd) {
		DeviceConfig config = new DeviceConfig();
		config.setConfig("serverUrl", url);
		config.setConfig("companyCd", "C1");
		config.setConfig("userCd", userCd);
		config.setConfig("password", "pw");
		return new XcDataProtocolUtil(config);
	}

	@Test
	void loginIsPostedAsFormFieldJsonStringInUtf8() throws Exception {
		try (Server server = new Server(200, "{\"status\":\"OK\",\"userUCd\":\"U1\",\"authKey\":\"K1\"}")) {
			// The non-ASCII user code checks that UTF-8 survives the trip through form encoding.
			XcDataProtocolUtil.XcAuthInfo info = util(server.url(), "利用者1").getXcAuthInfo();
			assertTrue(info.isAuth());
			assertEquals("K1", info.getAuthKey());
			assertEquals("U1", info.getUserUCd());
			assertEquals("/app/C1/xciot/iot1000", server.path);
			assertTrue(server.contentType.startsWith("application/x-www-form-urlencoded"), server.contentType);
			assertTrue(server.body.startsWith("jsonString="), server.body);
			Map<String, Object> sent = JsonUtils.toMap(URLDecoder.decode(server.body.substring("jsonString=".length()), StandardCharsets.UTF_8));
			// Map.of equality requires exactly these four keys and values, with nothing extra in
			// the request.
			assertEquals(Map.of("type", "auth", "companyCd", "C1", "userCd", "利用者1", "password", "pw"), sent);
		}
	}

	@Test
	void errorCodes() throws Exception {
		assertEquals("XCGV3-E0211", assertThrows(XcDataProtocolUtilException.class,
				() -> XcDataProtocolUtil.checkXCOptionErrCdThrow(Map.of("status", "ERR-NUM-OF-EXEC"))).getErrorCode());
		assertEquals("XCGV3-E0212", assertThrows(XcDataProtocolUtilException.class,
				() -> XcDataProtocolUtil.checkXCOptionErrCdThrow(Map.of("status", "ERR-EXEC-INTERVAL"))).getErrorCode());
		assertEquals("XCGV3-E0210", assertThrows(XcDataProtocolUtilException.class,
				() -> XcDataProtocolUtil.checkXCOptionErrCdThrow(Map.of("status", "ERR-DISABLED"))).getErrorCode());
		// ERR-REPORT is not mapped to any error, so the check returns without throwing.
		assertDoesNotThrow(() -> XcDataProtocolUtil.checkXCOptionErrCdThrow(Map.of("status", "ERR-REPORT")));
		// a refused login names the user; a disabled server gives its own code before the login is read
		try (Server server = new Server(200, "{\"status\":\"ERR-AUTH\"}")) {
			XcDataProtocolUtilException ex = assertThrows(XcDataProtocolUtilException.class, () -> util(server.url(), "u1").getXcAuthInfo());
			assertEquals("XCGV3-E0001", ex.getErrorCode());
			// A refused login gives XCGV3-E0001, and its message carries the user code in
			// parentheses.
			assertTrue(ex.getErrorMessage().contains("(u1)"), ex.getErrorMessage());
		}
		try (Server server = new Server(200, "{\"status\":\"ERR-DISABLED\"}")) {
			assertEquals("XCGV3-E0210", assertThrows(XcDataProtocolUtilException.class, () -> util(server.url(), "u1").getXcAuthInfo()).getErrorCode());
		}
		// an unknown company code (404 at the server) keeps the HTTP client's code
		try (Server server = new Server(404, "")) {
			// The same 404 gives EHTP_404 on login but XCGV3-E0001 on getReport, so the code
			// depends on which call made the request.
			assertEquals("EHTP_404", assertThrows(XcDataProtocolUtilException.class, () -> util(server.url(), "u1").getXcAuthInfo()).getErrorCode());
			assertEquals("XCGV3-E0001", assertThrows(XcDataProtocolUtilException.class,
					() -> util(server.url(), "u1").getReport("R1", "U1", "K1")).getErrorCode());
		}
	}
}
