package jp.co.sysarex.xcc.webapp;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;

/**
 * Starts the built, unpacked webapp (target/xcent) in embedded Tomcat 9 on 127.0.0.1 (free port),
 * as context /xcent, privileged, with a temporary data folder (system property xc.path.top),
 * and drives it over HTTP like a browser: cookies kept, redirects followed, forms posted.
 */
public class WebappHarness implements AutoCloseable {

	/** context path of the webapp */
	public static final String CONTEXT = "/xcent";
	/** the password setUpAndLogin sets */
	public static final String PASSWORD = "password1";

	/**
	 * Temp root that holds everything the harness writes; close deletes it recursively.
	 */
	private final Path workDir;
	private final Path dataDir;
	private final Tomcat tomcat;
	/**
	 * Only known after tomcat.start(), because the connector is created with port 0.
	 */
	private final int port;
	/**
	 * Shared by every request, so the session cookie set at login is sent with all later calls.
	 */
	private final HttpClient client;

	/** A page as the browser ends up on it: final URI, status and body. */
	public static class Page {
		public final URI uri;
		public final int status;
		public final String body;

		Page(URI uri, int status, String body) {
			this.uri = uri;
			this.status = status;
			this.body = body;
		}

		/** the screen id written as the body id of each JSP (e.g. lin1000) */
		public boolean isScreen(String id) {
			// A plain substring test on the raw HTML. It matches only when the body tag is written
			// with exactly this quoting and no other attributes.
			return body.contains("<body id=\"" + id + "\">");
		}

		@Override
		public String toString() {
			return status + " " + uri + "\n" + body;
		}
	}

	public WebappHarness() throws Exception {
		// The property xcc.webapp.dir overrides the location. The relative default resolves
		// against the JVM's working directory.
		File webappDir = new File(System.getProperty("xcc.webapp.dir", "target/xcent")).getAbsoluteFile();
		// Fails early with the folder's path instead of letting Tomcat deploy a context that has
		// no web.xml.
		if (!new File(webappDir, "WEB-INF/web.xml").isFile()) {
			throw new IllegalStateException("webapp not built: " + webappDir);
		}
		workDir = Files.createTempDirectory("xcc-it-");
		dataDir = Files.createDirectories(workDir.resolve("data"));
		// the data folder of the webapp (overrides xc.path.top in WEB-INF/application.properties)
		System.setProperty("xc.path.top", dataDir.toString());

		tomcat = new Tomcat();
		// Tomcat's base dir and appBase both sit inside workDir, so the container writes nothing
		// outside the temp folder.
		tomcat.setBaseDir(Files.createDirectories(workDir.resolve("tomcat")).toString());
		tomcat.getHost().setAppBase(Files.createDirectories(workDir.resolve("tomcat/webapps")).toString());
		Connector connector = new Connector();
		// Port 0 lets the OS choose a free port, so repeated or parallel runs do not collide. The
		// address keeps the connector off external interfaces.
		connector.setPort(0);
		connector.setProperty("address", "127.0.0.1");
		tomcat.setConnector(connector);

		// The cast on the next line relies on addWebapp returning a StandardContext. Privileged
		// gives the webapp access to container-internal classes.
		Context ctx = tomcat.addWebapp(CONTEXT, webappDir.getPath());
		((StandardContext) ctx).setPrivileged(true);
		tomcat.start();
		// Read after start, since the real port exists only once the connector has bound.
		port = connector.getLocalPort();

		// A null store gives the manager its in-memory default. ACCEPT_ALL keeps every cookie,
		// including the session cookie for 127.0.0.1.
		CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		// a TLS context of its own, not the JVM's default: the webapp's first TLS use (e.g. the MQTT
		// connection test after first-time setup) is then not preceded by one of the test's
		SSLContext tls = SSLContext.getInstance("TLS");
		// Null key managers, trust managers and random make init fall back to the JSSE defaults.
		tls.init(null, null, null);
		// Redirect.NORMAL follows redirects except from HTTPS to HTTP, so a post that answers with
		// a redirect returns the final page and its URI.
		client = HttpClient.newBuilder()
				.sslContext(tls)
				.sslParameters(new SSLParameters())
				.cookieHandler(cookies)
				.followRedirects(HttpClient.Redirect.NORMAL)
				.connectTimeout(Duration.ofSeconds(10))
				.build();
	}

	/** the data folder given to the webapp */
	public Path dataDir() {
		return dataDir;
	}

	/** the browser's client (its cookies hold the session), for requests the harness does not build, e.g. multipart uploads */
	public HttpClient client() {
		return client;
	}

	/** http://127.0.0.1:port/xcent + path */
	public URI uri(String path) {
		return URI.create("http://127.0.0.1:" + port + CONTEXT + path);
	}

	public Page get(String path) throws IOException, InterruptedException {
		// Each request may take up to 60 s. Connecting is bounded separately by the client's 10 s
		// connect timeout.
		HttpRequest req = HttpRequest.newBuilder(uri(path)).timeout(Duration.ofSeconds(60)).GET().build();
		return send(req);
	}

	/** posts an url-encoded form (UTF-8) */
	public Page post(String path, Map<String, String> form) throws IOException, InterruptedException {
		// Pairs are joined in the map's iteration order. URLEncoder turns spaces into + and
		// non-ASCII characters into UTF-8 percent escapes, so a=1 and b="x y" give a=1&b=x+y. A
		// null key or value throws NullPointerException.
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : form.entrySet()) {
			if (sb.length() > 0) sb.append('&');
			sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8));
			sb.append('=');
			sb.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
		}
		HttpRequest req = HttpRequest.newBuilder(uri(path)).timeout(Duration.ofSeconds(60))
				.header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
				.POST(HttpRequest.BodyPublishers.ofString(sb.toString(), StandardCharsets.UTF_8))
				.build();
		return send(req);
	}

	/** first-time setup with PASSWORD (plug-ins installed, context reloaded), then login: returns the top menu */
	public Page setUpAndLogin() throws IOException, InterruptedException {
		// The setup response is not checked. Login must follow setup, because the password exists
		// only once setup has saved it.
		post("/app/setup/", form("commandAction", "save", "pass1", PASSWORD, "pass2", PASSWORD, "keyword", "keyword"));
		return post("/app/login/", form("commandAction", "login", "password", PASSWORD));
	}

	/** form fields as name/value pairs: form("a", "1", "b", "2") */
	public static Map<String, String> form(String... nameValues) {
		// LinkedHashMap keeps the fields in argument order for the request body. A trailing
		// unpaired name is dropped and a repeated name keeps its last value, e.g. form("a", "1",
		// "b") gives {a=1}.
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			map.put(nameValues[i], nameValues[i + 1]);
		}
		return map;
	}

	private Page send(HttpRequest req) throws IOException, InterruptedException {
		// The body is decoded as UTF-8 whatever charset the response declares. res.uri() is the
		// URI after any redirects.
		HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		return new Page(res.uri(), res.statusCode(), res.body());
	}

	@Override
	public void close() throws Exception {
		// The finally block clears the property and deletes the files even when stop or destroy
		// throws.
		try {
			tomcat.stop();
			tomcat.destroy();
		} finally {
			System.clearProperty("xc.path.top");
			try (Stream<Path> walk = Files.walk(workDir)) {
				// Reverse order visits children before their parents, so each directory is already
				// empty when its turn comes. A failed File.delete is ignored.
				walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			} catch (IOException e) {
				// a file still held open is left behind in the temp folder
			}
		}
	}
}
