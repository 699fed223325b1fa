package jp.co.sysarex.stubs.ondotori.webstorage;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in T&amp;D WebStorage API server (test use only, 127.0.0.1, plain HTTP): answers the
 * requests the 001 plug-in's OndotoriWebStorageProtocol sends, from devices and records the test
 * (device / Device.addRecord) or the command line sets. Point the device config's server URL at
 * {@link #getUrl()}.
 * <ul>
 * <li>requests: POST with {@code Content-Type: application/json}, {@code X-HTTP-Method-Override: GET}
 * and the body {@code {"api-key","login-id","login-pass","remote-serial"?,"base-serial"?}} to
 * {@code /v1/devices/current} (all devices, no records), {@code /v1/devices/latest-data}
 * (remote-serial) and {@code /v1/devices/latest-data-rtr500} (base-serial and remote-serial).</li>
 * <li>reply 200: {@code {"serial","model","name","channel":[{"name","unit"}],"data":[{"unixtime":"<s>",
 * "data-id":"<id>","ch1":"<value>",...}]}} (all numbers as strings, records oldest first);
 * {@code /current} gives {@code {"devices":[{"serial","model","name","base-serial"?,"channel":[...]}]}}.</li>
 * <li>errors: {@code {"error":{"code":<int>,"message":<text>}}} with HTTP 401 for a wrong api-key
 * ({@link #MSG_API_KEY}) or login, 404 for an unknown device or path, 400 for a bad request.</li>
 * </ul>
 * Command line: {@code java -cp xcc-stubs.jar:jackson-*.jar jp.co.sysarex.stubs.ondotori.webstorage.WebStorageServer
 * [port=8093] [api-key] [login-id] [login-pass] [serial,unixtime,ch1,ch2 ...]}
 */
public class WebStorageServer implements Closeable {

	/** message of the error reply to a wrong api-key */
	public static final String MSG_API_KEY = "Invalid API key.";
	/** message of the error reply to a wrong login-id / login-pass */
	public static final String MSG_LOGIN = "Invalid login ID or password.";

	/** a logger known to the server, with its records */
	public static class Device {
		final String serial;
		final String model;
		final String name;
		volatile String baseSerial;
		final List<String[]> channels = new ArrayList<String[]>();
		final List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();

		Device(String serial, String model, String name) {
			this.serial = serial;
			this.model = model;
			this.name = name;
		}

		/** adds a channel (name, unit) */
		public Device channel(String name, String unit) {
			synchronized (this) {
				channels.add(new String[] { name, unit });
			}
			return this;
		}

		/** the base unit (RTR-500) the logger reports through */
		public Device baseSerial(String baseSerial) {
			this.baseSerial = baseSerial;
			return this;
		}

		/** adds a record: time (epoch seconds), data id and one value per channel */
		public Device addRecord(long unixtime, long dataId, String... values) {
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			r.put("unixtime", String.valueOf(unixtime));
			r.put("data-id", String.valueOf(dataId));
			for (int i = 0; i < values.length; i++) {
				r.put("ch" + (i + 1), values[i]);
			}
			synchronized (this) {
				records.add(r);
			}
			return this;
		}

		/** removes all records */
		public synchronized Device clearRecords() {
			records.clear();
			return this;
		}

		synchronized Map<String, Object> toJson(boolean withData) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("serial", serial);
			m.put("model", model);
			m.put("name", name);
			if (baseSerial != null) m.put("base-serial", baseSerial);
			List<Map<String, Object>> ch = new ArrayList<Map<String, Object>>();
			for (String[] c : channels) {
				Map<String, Object> cm = new LinkedHashMap<String, Object>();
				cm.put("name", c[0]);
				cm.put("unit", c[1]);
				ch.add(cm);
			}
			m.put("channel", ch);
			if (withData) m.put("data", new ArrayList<Map<String, Object>>(records));
			return m;
		}
	}

	private final ObjectMapper mapper = new ObjectMapper();
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "webstorage-stub");
		t.setDaemon(true);
		return t;
	});
	private final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	private final String apiKey;
	private final String loginId;
	private final String loginPass;

	/** listens on 127.0.0.1:port (0 = any free port) and accepts these credentials */
	public WebStorageServer(int port, String apiKey, String loginId, String loginPass) throws IOException {
		this.apiKey = apiKey;
		this.loginId = loginId;
		this.loginPass = loginPass;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** the server URL for the device config (http://127.0.0.1:port) */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	/** the device with this serial (made on first use) */
	public Device device(String serial, String model, String name) {
		synchronized (devices) {
			return devices.computeIfAbsent(serial, s -> new Device(serial, model, name));
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, Object> body;
			try (InputStream in = ex.getRequestBody()) {
				byte[] bytes = in.readAllBytes();
				if (!"POST".equals(ex.getRequestMethod()) || !"GET".equalsIgnoreCase(ex.getRequestHeaders().getFirst("X-HTTP-Method-Override"))
						|| ex.getRequestHeaders().getFirst("Content-Type") == null
						|| !ex.getRequestHeaders().getFirst("Content-Type").startsWith("application/json")) {
					error(ex, 400, "Bad request.");
					return;
				}
				@SuppressWarnings("unchecked")
				Map<String, Object> parsed = mapper.readValue(bytes, Map.class);
				body = parsed;
			} catch (IOException e) {
				error(ex, 400, "Bad request.");
				return;
			}
			if (!apiKey.equals(body.get("api-key"))) {
				error(ex, 401, MSG_API_KEY);
				return;
			}
			if (!loginId.equals(body.get("login-id")) || !loginPass.equals(body.get("login-pass"))) {
				error(ex, 401, MSG_LOGIN);
				return;
			}
			if ("/v1/devices/current".equals(path)) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				synchronized (devices) {
					for (Device d : devices.values()) list.add(d.toJson(false));
				}
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("devices", list);
				reply(ex, 200, m);
				return;
			}
			boolean rtr500 = "/v1/devices/latest-data-rtr500".equals(path);
			if (!rtr500 && !"/v1/devices/latest-data".equals(path)) {
				error(ex, 404, "Not found.");
				return;
			}
			Device d;
			synchronized (devices) {
				d = devices.get(String.valueOf(body.get("remote-serial")));
			}
			if (d == null || (rtr500 && (d.baseSerial == null || !d.baseSerial.equals(body.get("base-serial"))))) {
				error(ex, 404, "Device not found.");
				return;
			}
			reply(ex, 200, d.toJson(true));
		} finally {
			ex.close();
		}
	}

	private void error(HttpExchange ex, int status, String message) throws IOException {
		Map<String, Object> e = new LinkedHashMap<String, Object>();
		e.put("code", status);
		e.put("message", message);
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("error", e);
		reply(ex, status, m);
	}

	private void reply(HttpExchange ex, int status, Object json) throws IOException {
		byte[] bytes = mapper.writeValueAsString(json).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	@Override
	public void close() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** args: [port] [api-key] [login-id] [login-pass] [serial,unixtime,ch1,ch2 ...] (records of TR-72nw loggers with channels 温度 / 湿度) */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8093;
		String key = args.length > 1 ? args[1] : "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHI";
		String id = args.length > 2 ? args[2] : "tdstub";
		String pass = args.length > 3 ? args[3] : "password";
		WebStorageServer s = new WebStorageServer(port, key, id, pass);
		long dataId = 1;
		for (int i = 4; i < args.length; i++) {
			String[] f = args[i].split(",");
			Device d = s.device(f[0], "TR-72nw", "logger " + f[0]);
			if (d.channels.isEmpty()) d.channel("温度", "°C").channel("湿度", "%");
			d.addRecord(Long.parseLong(f[1]), dataId++, java.util.Arrays.copyOfRange(f, 2, f.length));
		}
		System.out.println("WebStorage API stand-in listening on " + s.getUrl() + " (api-key " + key + ", login " + id + " / " + pass + ")");
		Thread.currentThread().join();
	}
}
