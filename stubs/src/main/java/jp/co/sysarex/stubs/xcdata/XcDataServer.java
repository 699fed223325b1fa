/*
 * Stand-in: the XC data server that the core's XC data protocols talk to (002 XcDataProtocol device,
 * XcDataForwardProtocol FRD_XCINO_DATA forward, XcDataProtocolUtil), on 127.0.0.1 with the JDK HTTP
 * server. One company; every request is an HTTP POST of the form field jsonString (a JSON object)
 * to /app/<companyCd>/xciot/iot1000 (the configs' serverUrl is http://127.0.0.1:PORT/); any other
 * path, e.g. another company code, is answered 404. The "type" of the JSON selects the answer:
 *   auth                {companyCd,userCd,password} -> {status:"OK",userUCd,authKey} (wrong user or password: {status:"ERR-AUTH"})
 *   report              {reportCd,...}              -> {status:"OK",version:1000,reports:{field:{name,tag:fieldType,typ:"N"|"D"|"S"}}}
 *   action              {reportCd,id|entryDate,...} -> {status:"OK",version:1000,actions:[the report's actions with an id above id],reports,node:{nodeUCd}}
 *   binary              {fieldKey}                  -> {status:"OK",version:1000,fileName,value:"data:<mime>;base64,..."}
 *   actionForward       {reportCd,dataConfigUCd,trxJson} -> {status:"OK",version:1000,stateCd:"COMPLETE",taskCd,trxCd,progress:100}
 *   actionForwardStatus {taskCd,trxCd}              -> {status:"OK",version:1000,stateCd:"COMPLETE",taskCd,progress:100}
 * A report code never added gives {status:"ERR-REPORT",version:1000}; setStatus forces one status
 * (e.g. ERR-NUM-OF-EXEC, ERR-DISABLED) on every answer. Every request received is kept (requests()),
 * and the trxJson of each actionForward too (forwarded()).
 *
 * Command line:
 *   java -cp xcc-stubs.jar:jackson-databind.jar:jackson-core.jar:jackson-annotations.jar jp.co.sysarex.stubs.xcdata.XcDataServer PORT COMPANY USER PASSWORD [REPORT...]
 *   REPORT = REPORTCD:FIELD=VALUE,FIELD=VALUE...  adds the report (a numeric VALUE makes a NUMERIC field, else TEXTBOX) and one action with these values
 *   e.g. XcDataServer 8480 C001 user1 pass1 R001:temp=21.5,memo=ok
 * From a test:
 *   try (XcDataServer xc = new XcDataServer(0, "C001", "user1", "pass1")) {   // 0: a free port, see getUrl()
 *       xc.addReport("R001", Map.of("temp", "NUMERIC"));
 *       xc.addAction("R001", Map.of("temp", 21.5));
 *       ...
 *   }
 */
package jp.co.sysarex.stubs.xcdata;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class XcDataServer implements AutoCloseable {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final HttpServer server;
	private final String companyCd;
	private final String userCd;
	private final String password;
	private final String authKey = UUID.randomUUID().toString();
	/** reportCd -> {field: {fieldType}} */
	private final Map<String, Map<String, Object>> reports = new LinkedHashMap<>();
	/** reportCd -> actions */
	private final Map<String, List<Map<String, Object>>> actions = new LinkedHashMap<>();
	/** fieldKey -> binary answer */
	private final Map<String, Map<String, Object>> binaries = new LinkedHashMap<>();
	private final List<Map<String, Object>> requests = new ArrayList<>();
	private final List<Map<String, Object>> forwarded = new ArrayList<>();
	private long nextId = 1;
	private String status = null;

	/** starts listening on 127.0.0.1:port (0 = a free port) */
	public XcDataServer(int port, String companyCd, String userCd, String password) throws IOException {
		this.companyCd = companyCd;
		this.userCd = userCd;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** the serverUrl of the configs (ends with "/") */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	/** adds (or replaces) a report: field name -> fieldType (TEXTBOX, NUMERIC, CALENDAR, TIME, TIMER, PHOTOBOX) */
	public synchronized void addReport(String reportCd, Map<String, String> fieldTypes) {
		Map<String, Object> fields = new LinkedHashMap<>();
		fieldTypes.forEach((name, type) -> fields.put(name, Map.of("fieldType", type)));
		reports.put(reportCd, fields);
		actions.putIfAbsent(reportCd, new ArrayList<>());
	}

	/** adds an action (one entry of a report) with these field values; returns its id */
	public synchronized long addAction(String reportCd, Map<String, Object> values) {
		long id = nextId++;
		Map<String, Object> action = new LinkedHashMap<>();
		action.put("id", id);
		action.put("trxCd", "TRX" + id);
		action.put("enable", 1);
		action.put("reportCd", reportCd);
		action.put("reportUCd", reportUCd(reportCd));
		action.put("entryTimestamp", System.currentTimeMillis());
		action.put("actionCd", "A" + id);
		action.put("title", reportCd + "-" + id);
		action.putAll(values);
		actions.computeIfAbsent(reportCd, k -> new ArrayList<>()).add(action);
		return id;
	}

	/** the answer to a binary request for this field key */
	public synchronized void addBinary(String fieldKey, String fileName, String mimeType, byte[] bytes) {
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("status", "OK");
		answer.put("version", 1000);
		answer.put("fileName", fileName);
		answer.put("length", bytes.length);
		answer.put("value", "data:" + mimeType + ";base64," + java.util.Base64.getEncoder().encodeToString(bytes));
		binaries.put(fieldKey, answer);
	}

	/** a status given to every answer from now on (null: normal answers) */
	public synchronized void setStatus(String status) {
		this.status = status;
	}

	/** every request received (the parsed jsonString) */
	public synchronized List<Map<String, Object>> requests() {
		return new ArrayList<>(requests);
	}

	/** the trxJson of every actionForward received */
	public synchronized List<Map<String, Object>> forwarded() {
		return new ArrayList<>(forwarded);
	}

	private static String reportUCd(String reportCd) {
		return "RU-" + reportCd;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (!"POST".equals(ex.getRequestMethod()) || !("/app/" + companyCd + "/xciot/iot1000").equals(path)) {
				send(ex, 404, "{\"status\":\"NOT-FOUND\"}");
				return;
			}
			String json = formField(readAll(ex.getRequestBody()), "jsonString");
			@SuppressWarnings("unchecked")
			Map<String, Object> req = json == null ? new LinkedHashMap<>() : MAPPER.readValue(json, Map.class);
			send(ex, 200, MAPPER.writeValueAsString(answer(req)));
		} catch (Exception e) {
			send(ex, 500, "{\"status\":\"ERROR\"}");
		}
	}

	@SuppressWarnings("unchecked")
	private synchronized Map<String, Object> answer(Map<String, Object> req) {
		requests.add(req);
		Map<String, Object> res = new LinkedHashMap<>();
		if (status != null) {
			res.put("status", status);
			res.put("version", 1000);
			return res;
		}
		String type = String.valueOf(req.get("type"));
		if ("auth".equals(type)) {
			if (userCd.equals(req.get("userCd")) && password.equals(req.get("password"))) {
				res.put("status", "OK");
				res.put("userUCd", "U-" + userCd);
				res.put("authKey", authKey);
			} else {
				res.put("status", "ERR-AUTH");
			}
			return res;
		}
		res.put("version", 1000);
		if (!authKey.equals(req.get("authKey"))) {
			res.put("status", "ERR-ACL");
			return res;
		}
		String reportCd = (String) req.get("reportCd");
		switch (type) {
		case "report":
		case "action":
			if (!reports.containsKey(reportCd)) {
				res.put("status", "ERR-REPORT");
				return res;
			}
			res.put("status", "OK");
			if ("report".equals(type)) {
				// the report's definition: each field with its tag and data type (N number, D date/time, S text)
				Map<String, Object> fields = new LinkedHashMap<>();
				reports.get(reportCd).forEach((name, f) -> {
					String tag = (String) ((Map<String, Object>) f).get("fieldType");
					String typ = "NUMERIC".equals(tag) ? "N" : ("CALENDAR".equals(tag) || "TIME".equals(tag) || "MINUTE".equals(tag) ? "D" : "S");
					fields.put(name, Map.of("name", name, "tag", tag, "typ", typ));
				});
				res.put("reports", fields);
			} else {
				res.put("reports", Map.of(reportUCd(reportCd), reports.get(reportCd)));
				long after = req.get("id") instanceof Number ? ((Number) req.get("id")).longValue() : 0;
				List<Map<String, Object>> list = new ArrayList<>();
				for (Map<String, Object> action : actions.get(reportCd)) {
					if (((Number) action.get("id")).longValue() > after) {
						list.add(action);
					}
				}
				res.put("actions", list);
				res.put("node", Map.of("nodeUCd", "N-" + reportCd));
			}
			return res;
		case "binary":
			Map<String, Object> bin = binaries.get(String.valueOf(req.get("fieldKey")));
			if (bin == null) {
				res.put("status", "ERR-DB");
				return res;
			}
			return bin;
		case "actionForward":
			if (!reports.containsKey(reportCd)) {
				res.put("status", "ERR-REPORT");
				return res;
			}
			forwarded.add((Map<String, Object>) req.get("trxJson"));
			res.put("status", "OK");
			res.put("stateCd", "COMPLETE");
			res.put("taskCd", "TASK" + forwarded.size());
			res.put("trxCd", "FTRX" + forwarded.size());
			res.put("progress", 100);
			return res;
		case "actionForwardStatus":
			res.put("status", "OK");
			res.put("stateCd", "COMPLETE");
			res.put("taskCd", req.get("taskCd"));
			res.put("progress", 100);
			return res;
		default:
			res.put("status", "ERR-REQUEST");
			return res;
		}
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	/** the value of one field of an application/x-www-form-urlencoded body */
	private static String formField(String body, String name) {
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && name.equals(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8))) {
				return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("usage: XcDataServer PORT COMPANY USER PASSWORD [REPORTCD:FIELD=VALUE,...]...");
			System.exit(2);
		}
		XcDataServer xc = new XcDataServer(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		for (int i = 4; i < args.length; i++) {
			String[] rep = args[i].split(":", 2);
			Map<String, String> types = new LinkedHashMap<>();
			Map<String, Object> values = new LinkedHashMap<>();
			for (String kv : rep.length > 1 ? rep[1].split(",") : new String[0]) {
				String[] p = kv.split("=", 2);
				String v = p.length > 1 ? p[1] : "";
				boolean num = v.matches("-?\\d+(\\.\\d+)?");
				types.put(p[0], num ? "NUMERIC" : "TEXTBOX");
				values.put(p[0], num ? (Object) new java.math.BigDecimal(v) : v);
			}
			xc.addReport(rep[0], types);
			xc.addAction(rep[0], values);
		}
		System.out.println("XC data server on " + xc.getUrl() + " company " + args[1]);
	}
}
