package jp.co.sysarex.xcc.webapp;

import static jp.co.sysarex.xcc.webapp.Screens.field;
import static jp.co.sysarex.xcc.webapp.WebappHarness.form;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Base64;
import java.util.HexFormat;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import jp.co.sysarex.xcc.webapp.WebappHarness.Page;

/**
 * The system screens. Password change, syslog settings (a UDP and a TCP listener on
 * loopback stand in for the syslog server), reboot, plug-in upload / delete / reset, the status
 * screen and its refresh, client certificate creation and the /ws status websocket.
 */
class SystemIT {

	/** the password set by the password change */
	private static final String NEW_PASSWORD = "password9";

	@Test
	void statusAndWebSocket() throws Exception {
		try (WebappHarness web = new WebappHarness()) {
			web.setUpAndLogin();

			// the status screen from the system screen shows this machine's figures
			Page page = web.post("/app/system/", form("commandAction", "openStatus"));
			assertTrue(page.isScreen("sys4000"), page.toString());
			assertTrue(page.body.toLowerCase().contains(System.getProperty("os.name").toLowerCase()), page.toString());
			assertTrue(Pattern.compile("id=\"memoryText\">\\d+MB / \\d+MB<").matcher(page.body).find(), page.toString());
			assertTrue(Pattern.compile("id=\"diskText\">[\\d.]+GB / [\\d.]+GB<").matcher(page.body).find(), page.toString());
			assertTrue(page.body.contains("時間"), page.toString());

			// the refresh answers the figures as JSON
			page = web.post("/app/system_status/sys4001", form());
			assertTrue(page.body.contains("\"isError\":false"), page.toString());
			assertTrue(Pattern.compile("\"memoryText\":\"\\d+MB / \\d+MB\"").matcher(page.body).find(), page.toString());
			assertTrue(Pattern.compile("\"diskText\":\"[\\d.]+GB / [\\d.]+GB\"").matcher(page.body).find(), page.toString());
			assertTrue(Pattern.compile("\"osCpuText\":\"(\\d+%|測定不能)\"").matcher(page.body).find(), page.toString());

			// a websocket client on /ws receives the status messages ({"dev":{..},"frd":{..}})
			BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
			URI wsUri = URI.create(web.uri("/ws").toString().replaceFirst("^http", "ws"));
			WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder()
					.buildAsync(wsUri, new WebSocket.Listener() {
						private final StringBuilder sb = new StringBuilder();

						@Override
						public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
							sb.append(data);
							if (last) {
								messages.add(sb.toString());
								sb.setLength(0);
							}
							webSocket.request(1);
							return null;
						}
					}).get(10, TimeUnit.SECONDS);
			try {
				for (int i = 0; i < 3; i++) {
					String msg = messages.poll(10, TimeUnit.SECONDS);
					assertNotNull(msg, "no status message on /ws");
					assertTrue(msg.contains("\"dev\":{") && msg.contains("\"frd\":{"), msg);
				}
			} finally {
				ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS);
			}
		}
	}

	@Test
	void certificateFromSystemScreen() throws Exception {
		try (WebappHarness web = new WebappHarness()) {
			web.setUpAndLogin();

			Page page = web.post("/app/system/", form("commandAction", "createCert"));
			assertTrue(page.isScreen("cer1000"), page.toString());
			String returnKey = field(page, "returnKey");

			// a missing field is refused with its message
			page = web.post("/app/cert/", form("commandAction", "save", "returnKey", returnKey, "parentCategory", "system",
					"valueJson", certJson("")));
			assertTrue(page.isScreen("cer1000") && page.body.contains("パスワードは必須です。"), page.toString());
			assertFalse(page.body.contains("id=\"pfxFile\""), page.toString());

			page = web.post("/app/cert/", form("commandAction", "save", "returnKey", returnKey, "parentCategory", "system",
					"valueJson", certJson("certpass1")));
			assertTrue(page.isScreen("cer1000"), page.toString());
			Matcher m = Pattern.compile("id=\"pfxFile\" download=\"[^\"]+\\.pfx\" href=\"data:application/x-pkcs12;base64,([^\"]+)\"").matcher(page.body);
			assertTrue(m.find(), page.toString());
			byte[] pfx = Base64.getDecoder().decode(m.group(1));

			// the PKCS#12 opens with its password and holds the subject given
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(new ByteArrayInputStream(pfx), "certpass1".toCharArray());
			assertTrue(ks.isKeyEntry("client1"));
			assertNotNull(ks.getKey("client1", "certpass1".toCharArray()));
			X509Certificate cert = (X509Certificate) ks.getCertificate("client1");
			String subject = cert.getSubjectX500Principal().getName();
			assertTrue(subject.contains("CN=gateway-01") && subject.contains("O=Example Works") && subject.contains("C=JP"), subject);

			// from the MQTT device screen (general plug-in): the certificate screen hands the result back to it
			if (Files.exists(web.dataDir().resolve("system/plugins/plugin-005-general.jar"))) {
				page = web.post("/app/device/mqtt/config/", form("commandAction", "createCert", "modelCd", "GENERAL_MQTT",
						"protocolCd", "MQTT_SUBSCRIBE", "valueJson", "{\"brokerUrl\":\"tcp://127.0.0.1:1883\"}"));
				assertTrue(page.isScreen("cer1000") && field(page, "parentCategory").equals("device"), page.toString());
				page = web.post("/app/cert/", form("commandAction", "save", "returnKey", field(page, "returnKey"),
						"parentCategory", "device", "valueJson", certJson("certpass2")));
				assertEquals(WebappHarness.CONTEXT + "/app/device/mqtt/config/", page.uri.getPath(), page.toString());
				// the MQTT screen now carries the PKCS#12 (in its settings JSON): it opens with its password
				String settings = page.body.replace("\\u0022", "\"").replace("\\u002f", "/").replace("\\", "");
				m = Pattern.compile("\"pfxBytes\":\"([A-Za-z0-9+/=]+)\"").matcher(settings);
				assertTrue(m.find(), page.toString());
				ks = KeyStore.getInstance("PKCS12");
				ks.load(new ByteArrayInputStream(Base64.getDecoder().decode(m.group(1))), "certpass2".toCharArray());
				assertTrue(ks.isKeyEntry("client1"));
			}
		}
	}

	@Test
	void passwordChange() throws Exception {
		try (WebappHarness web = new WebappHarness()) {
			web.setUpAndLogin();

			Page page = web.get("/app/system/");
			assertTrue(page.isScreen("sys1000"), page.toString());

			// mismatch and too short are refused with the message, the password stays
			page = web.post("/app/system/", form("commandAction", "passSave", "valueJson", passJson("password8", "password7"),
					"systemConfigJson", "{\"useAdvanced3\":\"0\"}"));
			assertTrue(page.isScreen("sys1000") && page.body.contains("パスワードが不一致です。"), page.toString());
			page = web.post("/app/system/", form("commandAction", "passSave", "valueJson", passJson("short", "short"),
					"systemConfigJson", "{\"useAdvanced3\":\"0\"}"));
			assertTrue(page.isScreen("sys1000") && page.body.contains("パスワードは8文字以上で入力をしてください。"), page.toString());
			web.get("/app/logout/");
			page = web.post("/app/login/", form("commandAction", "login", "password", "short"));
			assertTrue(page.isScreen("lin1000"), page.toString());
			page = web.post("/app/login/", form("commandAction", "login", "password", WebappHarness.PASSWORD));
			assertTrue(page.isScreen("top1000"), page.toString());

			// a good change: the old password no longer logs in, the new one does
			page = web.post("/app/system/", form("commandAction", "passSave", "valueJson", passJson(NEW_PASSWORD, NEW_PASSWORD),
					"systemConfigJson", "{\"useAdvanced3\":\"0\"}"));
			assertTrue(page.isScreen("sys1000") && page.body.contains("パスワードを変更しました。"), page.toString());
			web.get("/app/logout/");
			page = web.post("/app/login/", form("commandAction", "login", "password", WebappHarness.PASSWORD));
			assertTrue(page.body.contains("パスワードが違います。"), page.toString());
			page = web.post("/app/login/", form("commandAction", "login", "password", NEW_PASSWORD));
			assertTrue(page.isScreen("top1000"), page.toString());
		}
	}

	@Test
	void syslogPluginsAndReboot() throws Exception {
		try (WebappHarness web = new WebappHarness();
				SyslogListener syslog = new SyslogListener()) {
			web.setUpAndLogin();
			Path jars = Files.createTempDirectory("xcc-plugin-jars-");

			// syslog over UDP: the settings are saved, and an access-log record arrives as text
			Page page = web.post("/app/system/", form("commandAction", "passSave", "valueJson", "{}",
					"systemConfigJson", syslogJson("udp", syslog.udpPort())));
			assertTrue(page.isScreen("sys1000") && page.body.contains("Syslogの設定を保存しました。"), page.toString());
			syslog.await("udp", "RELOAD SETTINGS");
			// stopping a device on the device list makes the data store reload its settings (an access-log record)
			web.post("/app/device/list/", form("commandAction", "stop", "configUCd", UUID.randomUUID().toString()));
			syslog.await("udp", "TYPE_DBM SUCCESS SYSAREX XC-Connect --- 機器設定情報の更新");

			// syslog over TCP, kept for after the reboot
			page = web.post("/app/system/", form("commandAction", "passSave", "valueJson", "{}",
					"systemConfigJson", syslogJson("tcp", syslog.tcpPort())));
			assertTrue(page.isScreen("sys1000") && page.body.contains("Syslogの設定を保存しました。"), page.toString());
			syslog.await("tcp", "RELOAD SETTINGS");

			// plug-in upload: a jar without xcplugin.json and a jar with a taken pluginCd are refused
			Uploader up = new Uploader(web);
			page = up.upload(pluginJar(jars.resolve("noplugin.jar"), null));
			assertTrue(page.isScreen("sys3000") && page.body.contains("ファイル[noplugin.jar]にプラグインの定義されていません。"), page.toString());
			page = up.upload(pluginJar(jars.resolve("systemit.jar"), "SYSTEMIT_V1"));
			assertTrue(page.isScreen("sys3000") && page.body.contains("処理が完了しました。"), page.toString());
			assertTrue(row(page, "systemit.jar").contains("再起動待ち"), page.toString());
			page = up.upload(pluginJar(jars.resolve("systemit2.jar"), "SYSTEMIT_V1"));
			assertTrue(page.isScreen("sys3000") && page.body.contains("ファイル[systemit2.jar]のプラグインは既に登録されています。"), page.toString());
			assertFalse(page.body.contains("<td>systemit2.jar</td>"), page.toString());

			// reboot: the context reloads, the login comes back
			syslog.clear();
			page = web.post("/app/system/", form("commandAction", "reboot"));
			assertTrue(page.isScreen("lin1000"), page.toString());
			// syslog is on again after the restart: the data store's first settings read arrives over TCP
			syslog.await("tcp", "機器設定情報の更新");
			page = web.post("/app/login/", form("commandAction", "login", "password", WebappHarness.PASSWORD));
			assertTrue(page.isScreen("top1000"), page.toString());

			// the uploaded plug-in is loaded after the reboot
			page = web.get("/app/system_plugin/");
			assertTrue(page.isScreen("sys3000"), page.toString());
			String row = row(page, "systemit.jar");
			assertTrue(row.contains("SystemIT plug-in") && row.contains("実行中"), page.toString());

			// delete it: the file goes, the plug-in runs on (without a delete button) until the next reboot
			page = web.post("/app/system_plugin/", form("commandAction", "delete", "deleteFileCd", md5("systemit.jar")));
			assertTrue(page.isScreen("sys3000") && page.body.contains("処理が完了しました。"), page.toString());
			assertFalse(row(page, "systemit.jar").contains("deleteFileCd"), page.toString());
			assertFalse(Files.exists(web.dataDir().resolve("system/plugins/systemit.jar")));

			// reset: a shipped plug-in that was deleted comes back
			String[] shipped = web.dataDir().resolve("system/plugins").toFile().list();
			if (shipped != null && shipped.length > 0) {
				String name = shipped[0];
				page = web.post("/app/system_plugin/", form("commandAction", "delete", "deleteFileCd", md5(name)));
				assertFalse(Files.exists(web.dataDir().resolve("system/plugins/" + name)), page.toString());
				page = web.post("/app/system_plugin/", form("commandAction", "reset"));
				assertTrue(page.isScreen("sys3000") && page.body.contains("<td>" + name + "</td>"), page.toString());
				assertTrue(Files.exists(web.dataDir().resolve("system/plugins/" + name)));
			}

			// after the next reboot the deleted plug-in is gone
			page = web.post("/app/system/", form("commandAction", "reboot"));
			assertTrue(page.isScreen("lin1000"), page.toString());
			web.post("/app/login/", form("commandAction", "login", "password", WebappHarness.PASSWORD));
			page = web.get("/app/system_plugin/");
			assertTrue(page.isScreen("sys3000") && !page.body.contains("<td>systemit.jar</td>"), page.toString());
		}
	}

	// ---- helpers ----

	private static String passJson(String p1, String p2) {
		return "{\"useAdvanced1\":\"1\",\"password1\":\"" + p1 + "\",\"password2\":\"" + p2 + "\",\"useAdvanced2\":\"0\"}";
	}

	private static String syslogJson(String protocol, int port) {
		return "{\"useAdvanced3\":\"1\",\"syslogHostName\":\"127.0.0.1\",\"syslogPortNo\":\"" + port + "\","
				+ "\"syslogProtocol\":\"" + protocol + "\",\"syslogMessageFormat\":\"RFC_3164\","
				+ "\"syslogMyHostName\":\"gateway\",\"syslogMyAppName\":\"xcc\",\"syslogUseSSL\":\"0\",\"encryptFileJson\":\"\"}";
	}

	private static String certJson(String password) {
		return "{\"organization\":\"Example Works\",\"organizationUnit\":\"IoT\",\"countryCode\":\"JP\",\"stateName\":\"Osaka\","
				+ "\"commonName\":\"gateway-01\",\"applicationUri\":\"urn:example:gateway-01\",\"userId\":\"gw01\","
				+ "\"expire\":\"2\",\"rsaKeyBit\":\"2048\",\"keyAlias\":\"client1\",\"exportPassword\":\"" + password + "\","
				+ "\"encryptFileJson\":\"\"}";
	}

	/** the table row of the plug-in list that shows the file */
	private static String row(Page page, String fileName) {
		int i = page.body.indexOf("<td>" + fileName + "</td>");
		assertTrue(i >= 0, page.toString());
		int start = page.body.lastIndexOf("<tr>", i);
		int end = page.body.indexOf("</tr>", i);
		return page.body.substring(start, end);
	}

	private static String md5(String s) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
	}

	/** a jar with one class-less entry; with xcplugin.json (no services) when pluginCd is given */
	private static Path pluginJar(Path file, String pluginCd) throws Exception {
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(file))) {
			out.putNextEntry(new JarEntry("readme.txt"));
			out.write("test".getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
			if (pluginCd != null) {
				out.putNextEntry(new JarEntry("xcplugin.json"));
				out.write(("{\"pluginVersion\":1000,\"pluginCd\":\"" + pluginCd + "\",\"version\":1000,\"priority\":2000,"
						+ "\"title\":\"SystemIT plug-in\",\"services\":[]}").getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return file;
	}

	/** posts the plug-in upload form (multipart) with its own logged-in client */
	private static class Uploader {
		private final WebappHarness web;
		private final HttpClient client = HttpClient.newBuilder()
				.cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL))
				.followRedirects(HttpClient.Redirect.NORMAL).build();

		Uploader(WebappHarness web) throws Exception {
			this.web = web;
			HttpResponse<String> res = client.send(HttpRequest.newBuilder(web.uri("/app/login/"))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString("commandAction=login&password=" + WebappHarness.PASSWORD)).build(),
					HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			assertTrue(res.body().contains("<body id=\"top1000\">"), res.body());
		}

		Page upload(Path jar) throws Exception {
			String boundary = "----SystemIT" + UUID.randomUUID();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"commandAction\"\r\n\r\nsave\r\n")
					.getBytes(StandardCharsets.UTF_8));
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"pluginFile\"; filename=\""
					+ jar.getFileName() + "\"\r\nContent-Type: application/java-archive\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(Files.readAllBytes(jar));
			body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			HttpResponse<String> res = client.send(HttpRequest.newBuilder(web.uri("/app/system_plugin/"))
					.timeout(Duration.ofSeconds(60))
					.header("Content-Type", "multipart/form-data; boundary=" + boundary)
					.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
					HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			return new WebappHarness.Page(res.uri(), res.statusCode(), res.body());
		}
	}

	/** stand-in syslog server: a UDP and a TCP listener on loopback collecting the messages received */
	private static class SyslogListener implements AutoCloseable {
		private final DatagramSocket udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		private final ServerSocket tcp = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

		SyslogListener() throws Exception {
			Thread u = new Thread(() -> {
				byte[] buf = new byte[65536];
				while (!udp.isClosed()) {
					try {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						udp.receive(p);
						received.add("udp " + new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
					} catch (Exception e) {
						// closed
					}
				}
			}, "syslog-udp");
			u.setDaemon(true);
			u.start();
			Thread t = new Thread(() -> {
				while (!tcp.isClosed()) {
					try {
						Socket s = tcp.accept();
						Thread r = new Thread(() -> {
							try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
								String line;
								while ((line = in.readLine()) != null) {
									received.add("tcp " + line);
								}
							} catch (Exception e) {
								// connection closed
							}
						}, "syslog-tcp-conn");
						r.setDaemon(true);
						r.start();
					} catch (Exception e) {
						// closed
					}
				}
			}, "syslog-tcp");
			t.setDaemon(true);
			t.start();
		}

		int udpPort() {
			return udp.getLocalPort();
		}

		int tcpPort() {
			return tcp.getLocalPort();
		}

		void clear() {
			received.clear();
		}

		/** waits up to 30 s for a message over the protocol that contains the text */
		void await(String protocol, String text) throws Exception {
			long end = System.currentTimeMillis() + 30000;
			StringBuilder seen = new StringBuilder();
			while (System.currentTimeMillis() < end) {
				String msg = received.poll(500, TimeUnit.MILLISECONDS);
				if (msg == null) {
					continue;
				}
				seen.append(msg).append('\n');
				if (msg.startsWith(protocol + " ") && msg.contains(text)) {
					return;
				}
			}
			assertEquals(protocol + " ... " + text, seen.toString(), "syslog message not received");
		}

		@Override
		public void close() throws Exception {
			udp.close();
			tcp.close();
		}
	}
}
