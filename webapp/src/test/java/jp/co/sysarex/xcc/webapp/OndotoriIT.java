package jp.co.sysarex.xcc.webapp;

import static jp.co.sysarex.xcc.webapp.Screens.count;
import static jp.co.sysarex.xcc.webapp.Screens.field;
import static jp.co.sysarex.xcc.webapp.Screens.waitFor;
import static jp.co.sysarex.xcc.webapp.WebappHarness.form;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

import jp.co.sysarex.stubs.ondotori.tr7nw.TR7nwLogger;
import jp.co.sysarex.stubs.ondotori.webstorage.WebStorageServer;
import jp.co.sysarex.xcc.webapp.WebappHarness.Page;

/**
 * T&amp;D loggers (plug-in 001) against the stand-ins: a TR-7nw logger's two channels read
 * as temperatures into the data view (the newest databaseMaxRecord kept); a WebStorage device stores the API's records and on the
 * next cycle only the newer ones; a wrong API key shows the API's error message; the RTR-500 push
 * endpoint answers 200 with JSON without a login.
 */
class OndotoriIT {

	private static final String API_KEY = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHI";
	private static final String SERIAL = "52C10001";

	@Test
	void tr7nwChannelsAsTemperatures() throws Exception {
		// The logger id is written with the same hex digits as the remoteSerial and serial strings
		// checked below.
		try (TR7nwLogger logger = new TR7nwLogger(TR7nwLogger.PORT, 0x5F000001L); WebappHarness web = new WebappHarness()) {
			// The view shows these two channels with two decimals, as 23.50 and -4.20.
			logger.setChannels(23.5, -4.2);
			web.setUpAndLogin();
			Page page = web.post("/app/device/add/", form("commandAction", "next", "makerName", "tandd", "modelCd", "TANDD_TR7NW", "protocolCd", "ONDOTORI_TR7NW"));
			assertTrue(page.isScreen("ond2000"), page.toString());
			String device = "{\"configName\":\"tr7nw1\",\"hostName\":\"127.0.0.1\",\"connectRetryTm\":\"10000\",\"serviceStartType\":\"\"}";
			// An empty configUCd makes this a new device; returnKey is carried over from the page
			// just shown.
			Map<String, String> f = form("commandAction", "test", "returnKey", field(page, "returnKey"), "configUCd", "", "modelCd", "TANDD_TR7NW",
					"protocolCd", "ONDOTORI_TR7NW", "configName", "tr7nw1", "valueJson", device);
			page = web.post("/app/device/ondotori/tr7nw_config/", f);
			assertTrue(page.body.contains("id=\"testSuccess\""), page.toString());
			// The same map is posted again, so what gets saved is exactly what passed the test.
			f.put("commandAction", "save");
			page = web.post("/app/device/ondotori/tr7nw_config/", f);
			assertTrue(page.isScreen("dev3000"), page.toString());
			String configUCd = field(page, "configUCd");

			// data item: test read of both channels, save, start; the temperatures in the data view
			page = web.post("/app/device/detail/", form("commandAction", "add", "configUCd", configUCd, "returnKey", field(page, "returnKey")));
			assertTrue(page.isScreen("ond2010"), page.toString());
			// databaseMaxRecord 3 caps the stored records at the newest three.
			String value = "{\"valueName\":\"temps\",\"cycleTime\":\"1000\",\"remoteSerial\":\"5F000001\",\"databaseType\":\"1\",\"databaseMaxRecord\":\"3\",\"dataConvertJson\":\"\"}";
			Map<String, String> v = form("commandAction", "test", "configUCd", configUCd, "valueUCd", "", "returnKey", field(page, "returnKey"),
					"valueName", "temps", "comment", "", "cycleTime", "1000", "taskCycleRunType", "timer", "valueJson", value);
			page = web.post("/app/device/ondotori/tr7nw_value/", v);
			assertTrue(page.body.contains("&quot;ch1&quot;:23.50,&quot;ch2&quot;:-4.20"), page.toString());
			v.put("commandAction", "save");
			page = web.post("/app/device/ondotori/tr7nw_value/", v);
			assertTrue(page.isScreen("dev3000"), page.toString());
			String valueUCd = field(page, "valueUCd");
			page = web.post("/app/device/detail/", form("commandAction", "start", "configUCd", configUCd));
			assertTrue(page.body.contains("status-run"), page.toString());
			page = waitFor(web, "/app/data/view/dat1000?configUCd=" + configUCd + "&valueUCd=" + valueUCd, p -> count(p) >= 1);
			assertTrue(page.body.contains("&quot;serial&quot;:&quot;5F000001&quot;,&quot;ch1&quot;:23.50,&quot;ch2&quot;:-4.20}"), page.toString());
			// New channel values, so a later record can be told apart from the first one.
			logger.setChannels(25.1, 0);
			waitFor(web, "/app/data/view/dat1000?configUCd=" + configUCd + "&valueUCd=" + valueUCd + "&pager.visibleCount=1000", p -> p.body.contains("&quot;ch1&quot;:25.10,&quot;ch2&quot;:0.00}"));
			// the newest 3 reads are kept (databaseMaxRecord)
			waitFor(web, "/app/data/view/dat1000?configUCd=" + configUCd + "&valueUCd=" + valueUCd, p -> count(p) == 3);
			// Three seconds are about three more 1000 ms cycles; the count staying at 3 shows that
			// old records are dropped, not just that the count passed through 3.
			Thread.sleep(3000);
			assertEquals(3, count(web.get("/app/data/view/dat1000?configUCd=" + configUCd + "&valueUCd=" + valueUCd)));
			web.post("/app/device/detail/", form("commandAction", "stop", "configUCd", configUCd));
		}
	}

	@Test
	void webStorageStoresOnlyNewerRecords() throws Exception {
		try (WebStorageServer api = new WebStorageServer(0, API_KEY, "user1", "pass1"); WebappHarness web = new WebappHarness()) {
			WebStorageServer.Device logger = api.device(SERIAL, "TR-72nw", "room").channel("温度", "°C").channel("湿度", "%");
			// Times are in seconds since the epoch; 101 and 102 are the record ids.
			logger.addRecord(1700000000L, 101, "21.3", "40");
			logger.addRecord(1700000600L, 102, "21.8", "41");
			web.setUpAndLogin();
			String configUCd = addWebStorageDevice(web, api, API_KEY);

			Page page = web.post("/app/device/detail/", form("commandAction", "add", "configUCd", configUCd, "returnKey", ""));
			assertTrue(page.isScreen("ond1010"), page.toString());
			String value = "{\"valueName\":\"room\",\"cycleTime\":\"1000\",\"deviceModelType\":\"1\",\"baseSerial\":\"\",\"remoteSerial\":\"" + SERIAL
					+ "\",\"databaseType\":\"1\",\"databaseSyncType\":\"2\",\"databaseMaxRecord\":\"\",\"dataConvertJson\":\"\"}";
			Map<String, String> v = form("commandAction", "test", "configUCd", configUCd, "valueUCd", "", "returnKey", field(page, "returnKey"),
					"valueName", "room", "comment", "", "cycleTime", "1000", "taskCycleRunType", "timer", "valueJson", value);
			page = web.post("/app/device/ondotori/ws_value/", v);
			// The test read shows the newest record, id 102, with its channel name.
			assertTrue(page.body.contains("&quot;dataid&quot;:102") && page.body.contains("&quot;chName1&quot;:&quot;温度&quot;"), page.toString());
			v.put("commandAction", "save");
			page = web.post("/app/device/ondotori/ws_value/", v);
			assertTrue(page.isScreen("dev3000"), page.toString());
			String valueUCd = field(page, "valueUCd");
			page = web.post("/app/device/detail/", form("commandAction", "start", "configUCd", configUCd));
			assertTrue(page.body.contains("status-run"), page.toString());
			String view = "/app/data/view/dat1000?configUCd=" + configUCd + "&valueUCd=" + valueUCd;
			page = waitFor(web, view, p -> count(p) == 2);
			assertTrue(page.body.contains("&quot;dataid&quot;:101") && page.body.contains("&quot;ch1&quot;:21.8,&quot;chName1&quot;:&quot;温度&quot;"), page.toString());
			String map = "/app/device/value_map/?configUCd=" + configUCd + "&valueUCd=" + valueUCd;
			// The stored sync state: the highest id and its time in milliseconds, 1700000600 s ×
			// 1000 = 1700000600000.
			waitFor(web, map, p -> p.body.contains("\"maxId\":102") && p.body.contains("\"maxTime\":1700000600000"));

			// next cycle: only the newer record is stored (the API now also reports an old one differently)
			logger.clearRecords().addRecord(1700000000L, 101, "21.3", "40").addRecord(1700000600L, 102, "99.9", "41")
					.addRecord(1700001200L, 103, "22.4", "42");
			page = waitFor(web, view, p -> count(p) == 3);
			assertTrue(page.body.contains("&quot;ch1&quot;:22.4,") && page.body.contains("&quot;ch1&quot;:21.8,") && !page.body.contains("99.9"), page.toString());
			// maxId moves to 103 once the new record is stored.
			waitFor(web, map, p -> p.body.contains("\"maxId\":103"));
			web.post("/app/device/detail/", form("commandAction", "stop", "configUCd", configUCd));
		}
	}

	@Test
	void webStorageWrongApiKeyShowsApiMessage() throws Exception {
		try (WebStorageServer api = new WebStorageServer(0, API_KEY, "user1", "pass1"); WebappHarness web = new WebappHarness()) {
			web.setUpAndLogin();
			Page page = web.post("/app/device/add/", form("commandAction", "next", "makerName", "tandd", "modelCd", "TANDD_WEBSTORAGE", "protocolCd", "ONDOTORI_WEBSTORAGE"));
			assertTrue(page.isScreen("ond1000"), page.toString());
			page = web.post("/app/device/ondotori/ws_config/", deviceForm("test", field(page, "returnKey"), api, API_KEY.replace('a', 'x')));
			assertTrue(page.isScreen("ond1000") && page.body.contains(WebStorageServer.MSG_API_KEY) && !page.body.contains("id=\"testSuccess\""), page.toString());
		}
	}

	@Test
	void rtr500PushAnswersJson() throws Exception {
		try (WebappHarness web = new WebappHarness()) {
			web.setUpAndLogin();
			// a base unit has no session: a client without the browser's cookies
			HttpRequest req = HttpRequest.newBuilder(web.uri("/app/device/ondotori/rtr500/"))
					.header("Content-Type", "application/json")
					.header("X-Tandd-API-Version", "1.0")
					.header("X-Tandd-BaseUnit-Serial", "58A10001")
					.header("X-Tandd-Request-Type", "data")
					.POST(HttpRequest.BodyPublishers.ofString("{\"base\":{\"serial\":\"58A10001\"},\"data\":[]}", StandardCharsets.UTF_8))
					.build();
			// A fresh HttpClient carries none of the harness's cookies, so the call has no login
			// session.
			HttpResponse<String> res = HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString());
			assertEquals(200, res.statusCode(), res.body());
			// orElse("") makes a missing Content-Type fail the assertion instead of throwing.
			assertTrue(res.headers().firstValue("Content-Type").orElse("").startsWith("application/json"), res.headers().toString());
		}
	}

	/** adds and saves a WebStorage device pointed at the stand-in; returns its configUCd */
	private static String addWebStorageDevice(WebappHarness web, WebStorageServer api, String apiKey) throws Exception {
		Page page = web.post("/app/device/add/", form("commandAction", "next", "makerName", "tandd", "modelCd", "TANDD_WEBSTORAGE", "protocolCd", "ONDOTORI_WEBSTORAGE"));
		assertTrue(page.isScreen("ond1000"), page.toString());
		String returnKey = field(page, "returnKey");
		// Test then save with the same returnKey and form, so the stored device is the one that
		// passed the test.
		page = web.post("/app/device/ondotori/ws_config/", deviceForm("test", returnKey, api, apiKey));
		assertTrue(page.body.contains("id=\"testSuccess\""), page.toString());
		page = web.post("/app/device/ondotori/ws_config/", deviceForm("save", returnKey, api, apiKey));
		assertTrue(page.isScreen("dev3000"), page.toString());
		return field(page, "configUCd");
	}

	private static Map<String, String> deviceForm(String action, String returnKey, WebStorageServer api, String apiKey) {
		String valueJson = "{\"configName\":\"ws1\",\"serverUrl\":\"" + api.getUrl() + "\",\"apiKey\":\"" + apiKey
				+ "\",\"userCd\":\"user1\",\"password\":\"pass1\",\"connectTimeout\":\"3000\",\"connectRetryTm\":\"10000\",\"useProxy\":\"\",\"serviceStartType\":\"\"}";
		return form("commandAction", action, "returnKey", returnKey, "configUCd", "", "modelCd", "TANDD_WEBSTORAGE",
				"protocolCd", "ONDOTORI_WEBSTORAGE", "configName", "ws1", "valueJson", valueJson);
	}
}
