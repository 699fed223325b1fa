package jp.co.sysarex.xcc.webapp;

import static jp.co.sysarex.xcc.webapp.WebappHarness.form;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import jp.co.sysarex.stubs.modbus.ModbusTcpSlave;
import jp.co.sysarex.xcc.webapp.WebappHarness.Page;

/**
 * Tag settings over the stored data of a device data item (select data source, columns,
 * where condition, preview, save, list, copy, delete) and the log view with its filters.
 */
class TagIT {

	/** a data item that turns the three registers into records {name: reg0..reg2, value: register} */
	static final String DATA_CONVERT = "{\"columns\":[{\"name\":\"name\",\"type\":\"str\"},{\"name\":\"value\",\"type\":\"num\"}],"
			+ "\"records\":[{\"name\":{\"fv\":\"reg0\"},\"value\":{\"fn\":\"$[0]\"}},{\"name\":{\"fv\":\"reg1\"},\"value\":{\"fn\":\"$[1]\"}},"
			+ "{\"name\":{\"fv\":\"reg2\"},\"value\":{\"fn\":\"$[2]\"}}]}";

	@Test
	void tagOnStoredValues() throws Exception {
		try (ModbusTcpSlave slave = new ModbusTcpSlave(0); WebappHarness web = new WebappHarness()) {
			slave.setHoldingRegisters(1, 0, 100, 200, 300);
			assertTrue(web.setUpAndLogin().isScreen("top1000"));
			String[] ucd = startDevice(web, slave.getPort());

			Page page = web.get("/app/tag/edit/list/");
			assertTrue(page.isScreen("tag1000") && page.body.contains("タグ設定はありません。"), page.toString());

			// add: the editor opens with a free default name; choose the data source
			page = web.post("/app/tag/edit/list/", form("commandAction", "add"));
			assertTrue(page.isScreen("tag2000") && page.body.contains("value=\"タグ設定01\""), page.toString());
			page = web.post("/app/tag/edit/main/", fields(page, "tagForm", "commandAction", "selectDataSource"));
			assertTrue(page.isScreen("tag2010") && page.body.contains("data-config=\"" + ucd[0] + "\" data-value=\"" + ucd[1] + "\""), page.toString());
			// the list sorts by a header: ascending, then descending
			page = web.post("/app/tag/edit/select_datasource/", fields(page, "listForm", "sortColumnName", "valueName"));
			assertTrue(page.isScreen("tag2010") && page.body.contains("[▲1]") && page.body.contains("data-value=\"" + ucd[1] + "\""), page.toString());
			page = web.post("/app/tag/edit/select_datasource/", fields(page, "listForm", "sortColumnName", "valueName"));
			assertTrue(page.body.contains("[▼1]") && page.body.contains("1件"), page.toString());
			page = web.post("/app/tag/edit/select_datasource/", fields(page, "select0"));
			assertTrue(page.isScreen("tag2000") && page.body.contains("機器: modbus1 / 機器データ: registers") && page.body.contains("蓄積データ"), page.toString());
			// the sample shows the stored records (the store is written a few seconds after the reads)
			for (long end = System.currentTimeMillis() + 30000; count(page.body, "<tr><td>") < 3 && System.currentTimeMillis() < end; Thread.sleep(1000)) {
				page = web.post("/app/tag/edit/main/", fields(page, "tagForm", "commandAction", "updateDataSource"));
			}
			assertTrue(count(page.body, "<tr><td>") >= 3 && page.body.contains("reg1"), page.toString());

			// columns v['name'] and v['value'], and a where condition on v['value'], chosen on the column screen
			page = chooseColumn(web, page, "selectColumn", "v['name']", "名前");
			page = chooseColumn(web, page, "selectColumn", "v['value']", "値");
			page = chooseColumn(web, page, "selectWhereColumn", "v['value']", "値");
			Map<String, String> f = fields(page, "tagForm");
			assertTrue(f.get("columnConfigJson").contains("\"cn\":\"v['name']\"") && f.get("columnConfigJson").contains("\"cn\":\"v['value']\""), f.toString());
			assertTrue(f.get("whereConfigJson").contains("\"wcn\":\"v['value']\""), f.toString());

			// preview: rows matching the stored values; a condition matching nothing gives none; an SQL error its message
			HttpClient json = login(web);
			String where200 = f.get("whereConfigJson").replace("\"test\":\"\"", "\"test\":\"200\"");
			String res = preview(web, json, ucd, f, f.get("columnConfigJson"), where200);
			assertTrue(res.contains("\"success\":\"1\"") && res.contains("\"reg1\"") && !res.contains("\"reg0\"") && !res.contains("\"reg2\""), res);
			res = preview(web, json, ucd, f, f.get("columnConfigJson"), where200.replace("\"200\"", "\"1000\""));
			assertTrue(res.contains("\"success\":\"1\"") && res.contains("\"result\":[]"), res);
			res = preview(web, json, ucd, f, f.get("columnConfigJson").replace("v['value']", "v['value'"), where200);
			assertTrue(res.contains("\"error\":\"1\"") && res.contains("解析でエラーが発生しました。"), res);

			// temporary save: stays in the editor, now with the setting's code; then save: listed with its data source
			f.put("whereConfigJson", where200);
			f.put("tagConfigName", "レジスタ");
			f.put("commandAction", "temp_save");
			page = web.post("/app/tag/edit/main/", f);
			assertTrue(page.isScreen("tag2000") && page.body.contains("id=\"saved\"") && value(page, "tagConfigUCd").length() > 0, page.toString());
			page = web.post("/app/tag/edit/main/", fields(page, "tagForm", "commandAction", "save"));
			assertTrue(page.isScreen("tag1000") && page.body.contains("<td class=\"name\">レジスタ</td>")
					&& page.body.contains("<td>modbus1</td>") && page.body.contains("<td>registers</td>") && page.body.contains("設定済み"), page.toString());
			String tag = attr(page, "data-ucd");

			// copy under an existing name is refused; under a new name it is listed too
			page = web.post("/app/tag/edit/list/", form("commandAction", "copy", "configUCd", tag, "newConfigName", "レジスタ"));
			assertTrue(page.body.contains("同一名称[レジスタ]が存在します。") && count(page.body, "class=\"tag\"") == 1, page.toString());
			page = web.post("/app/tag/edit/list/", form("commandAction", "copy", "configUCd", tag, "newConfigName", "レジスタ2"));
			assertTrue(page.body.contains("<td class=\"name\">レジスタ2</td>") && !page.body.contains("class=\"errors\""), page.toString());
			assertEquals(2, count(page.body, "class=\"tag\""));

			// edit opens the saved setting with its condition; delete removes it from the list
			page = web.post("/app/tag/edit/list/", form("commandAction", "edit", "configUCd", tag));
			assertTrue(page.isScreen("tag2000") && page.body.contains("value=\"レジスタ\"") && fields(page, "tagForm").get("whereConfigJson").equals(where200), page.toString());
			// a save whose file cannot be written (a folder stands in its place) says so
			Path tagFile = web.dataDir().resolve("data/tag/" + tag);
			Files.delete(tagFile);
			Files.createDirectory(tagFile);
			Page failed = web.post("/app/tag/edit/main/", fields(page, "tagForm", "commandAction", "save"));
			assertTrue(failed.isScreen("tag2000") && failed.body.contains("設定の保存に失敗しました。"), failed.toString());
			Files.delete(tagFile);
			page = web.post("/app/tag/edit/list/", form("commandAction", "delete", "configUCd", tag));
			assertEquals(1, count(page.body, "class=\"tag\""), page.toString());
			assertFalse(page.body.contains("data-ucd=\"" + tag + "\""));
		}
	}

	@Test
	void logFilters() throws Exception {
		try (ModbusTcpSlave slave = new ModbusTcpSlave(0); WebappHarness web = new WebappHarness()) {
			slave.setHoldingRegisters(1, 0, 100, 200, 300);
			assertTrue(web.setUpAndLogin().isScreen("top1000"));
			startDevice(web, slave.getPort());

			// the successful reads of the data item are access entries
			Page page = null;
			for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(1000)) {
				page = web.post("/app/log/", form("displayNum", "-1", "filterResult", "0", "filterEvent", "3"));
				if (count(page.body, "class=\"log\"") >= 2) break;
			}
			assertTrue(page.isScreen("log1000") && count(page.body, "class=\"log\"") >= 2, page.toString());
			assertEquals(count(page.body, "class=\"log\""), count(page.body, "data-event=\"TYPE_ACCESS\" data-result=\"SUCCESS\""), page.toString());
			assertTrue(page.body.contains("<td>registers</td>") && page.body.contains("<td>modbus1</td>"), page.toString());
			// the default view leaves access entries out; no failed access
			page = web.get("/app/log/");
			assertTrue(page.isScreen("log1000") && !page.body.contains("data-event=\"TYPE_ACCESS\""), page.toString());
			page = web.post("/app/log/", form("displayNum", "-1", "filterResult", "2", "filterEvent", "3"));
			assertEquals(0, count(page.body, "class=\"log\""), page.toString());
			// two entries a page
			page = web.post("/app/log/", form("displayNum", "2", "filterResult", "0", "filterEvent", "3"));
			assertEquals(2, count(page.body, "class=\"log\""), page.toString());

			// the slave goes away: failures show under the warning / error filters, and only those
			slave.close();
			for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; Thread.sleep(1000)) {
				page = web.post("/app/log/", form("displayNum", "-1", "filterResult", "1", "filterEvent", "-1"));
				if (count(page.body, "class=\"log\"") > 0) break;
				page = web.post("/app/log/", form("displayNum", "-1", "filterResult", "2", "filterEvent", "-1"));
				if (count(page.body, "class=\"log\"") > 0) break;
			}
			int n = count(page.body, "class=\"log\"");
			assertTrue(n > 0, page.toString());
			assertEquals(n, count(page.body, "data-result=\"ERROR_WORN\"") + count(page.body, "data-result=\"ERROR_FATAL\""), page.toString());
			assertTrue(count(page.body, "data-result=\"ERROR_WORN\"") == 0 || count(page.body, "data-result=\"ERROR_FATAL\"") == 0, page.toString());
		}
	}

	/** a Modbus TCP device on the stand-in with a data item of three holding registers, started: {configUCd, valueUCd} */
	static String[] startDevice(WebappHarness web, int port) throws Exception {
		Page page = web.post("/app/device/list/", form("commandAction", "add"));
		page = web.post("/app/device/add/", form("commandAction", "next", "returnKey", value(page, "returnKey"),
				"makerName", "general", "modelCd", "GENERAL_MODBUS_TCP", "protocolCd", "MODBUS_TCP"));
		String valueJson = "{\"configName\":\"modbus1\",\"hostName\":\"127.0.0.1\",\"portNo\":\"" + port
				+ "\",\"connectRetryTm\":\"1000\",\"serviceStartType\":\"0\"}";
		page = web.post("/app/device/modbus/config/", form("commandAction", "save", "returnKey", value(page, "returnKey"), "configUCd", "",
				"modelCd", "GENERAL_MODBUS_TCP", "protocolCd", "MODBUS_TCP", "configName", "modbus1", "serviceStartType", "0", "valueJson", valueJson));
		assertTrue(page.isScreen("dev3000"), page.toString());
		String configUCd = value(page, "configUCd");

		page = web.post("/app/device/detail/", form("commandAction", "add", "configUCd", configUCd, "returnKey", value(page, "returnKey")));
		valueJson = "{\"valueName\":\"registers\",\"cycleTime\":\"500\",\"functionCode\":\"03\",\"unitNo\":\"1\","
				+ "\"readUnitNum\":\"1\",\"startAddrValueType\":\"dec\",\"startAddr\":\"0\",\"length\":\"3\","
				+ "\"useByteOrderConfig\":\"0\",\"valueType\":\"ushort\",\"byteOrder\":\"b\",\"sendByteOrder\":\"b\","
				+ "\"databaseType\":\"1\",\"databaseMaxRecord\":\"\",\"dataConvertJson\":\"" + DATA_CONVERT.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
		page = web.post("/app/device/modbus/value/", form("commandAction", "save", "configUCd", configUCd, "valueUCd", "", "returnKey", value(page, "returnKey"),
				"valueName", "registers", "comment", "", "cycleTime", "500", "taskCycleRunType", "timer", "valueJson", valueJson));
		assertTrue(page.isScreen("dev3000") && page.body.contains("registers"), page.toString());
		String valueUCd = value(page, "valueUCd");

		page = web.post("/app/device/detail/", form("commandAction", "start", "configUCd", configUCd));
		assertTrue(page.body.contains("status-run"), page.toString());
		return new String[] { configUCd, valueUCd };
	}

	/** from the editor to the column screen and back with the column cn chosen under a display name */
	static Page chooseColumn(WebappHarness web, Page page, String command, String cn, String dispName) throws Exception {
		page = web.post("/app/tag/edit/main/", fields(page, "tagForm", "commandAction", command));
		assertTrue(page.isScreen("tag2020"), page.toString());
		Matcher m = Pattern.compile("data-cn=\"" + Pattern.quote(cn.replace("'", "&#039;")) + "\">.*?id=\"(col\\d+)\"", Pattern.DOTALL).matcher(page.body);
		assertTrue(m.find(), cn + "\n" + page);
		page = web.post("/app/tag/edit/select_column/", fields(page, m.group(1), "selectColumnDispName", dispName, "commandAction", "select"));
		assertTrue(page.isScreen("tag2000") && page.body.contains("id=\"added\""), page.toString());
		return page;
	}

	/** posts the editor's settings as JSON to the preview (tag2001), as the editor's script does */
	static String preview(WebappHarness web, HttpClient client, String[] ucd, Map<String, String> f, String columns, String where) throws Exception {
		String body = "{\"configUCd\":\"" + ucd[0] + "\",\"valueUCd\":\"" + ucd[1] + "\",\"dataLimitType\":\"" + f.get("selectDataLimitType")
				+ "\",\"sampleData\":\"" + f.get("sampleData") + "\",\"columnConfig\":" + columns + ",\"whereConfig\":" + where
				+ ",\"splitConfig\":[],\"editJson\":\"\"}";
		HttpRequest req = HttpRequest.newBuilder(web.uri("/app/tag/edit/main/tag2001")).timeout(Duration.ofSeconds(60))
				.header("Content-Type", "application/json; charset=UTF-8")
				.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build();
		HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		assertEquals(200, res.statusCode(), res.body());
		return res.body();
	}

	/** a second browser, logged in, for the editor's JSON requests */
	static HttpClient login(WebappHarness web) throws Exception {
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL))
				.followRedirects(HttpClient.Redirect.NORMAL).connectTimeout(Duration.ofSeconds(10)).build();
		HttpRequest req = HttpRequest.newBuilder(web.uri("/app/login/")).timeout(Duration.ofSeconds(60))
				.header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
				.POST(HttpRequest.BodyPublishers.ofString("commandAction=login&password=" + WebappHarness.PASSWORD)).build();
		HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		assertTrue(res.body().contains("<body id=\"top1000\">"), res.body());
		return client;
	}

	/** value of the first input with this name */
	static String value(Page page, String name) {
		Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(page.body);
		assertTrue(m.find(), name + "\n" + page);
		return unescape(m.group(1));
	}

	/** the fields of a form, with some set or added: fields(page, id, name, value, ...) */
	static Map<String, String> fields(Page page, String formId, String... nameValues) {
		Map<String, String> map = fields(page, formId);
		map.putAll(form(nameValues));
		return map;
	}

	/** the fields a form posts: hidden/text inputs and textareas inside the form with this id */
	static Map<String, String> fields(Page page, String formId) {
		int start = page.body.indexOf("id=\"" + formId + "\"");
		assertTrue(start >= 0, page.toString());
		String html = page.body.substring(start, page.body.indexOf("</form>", start));
		Map<String, String> map = new LinkedHashMap<String, String>();
		Matcher m = Pattern.compile("<input type=\"(?:hidden|text)\" name=\"([^\"]*)\"[^>]*? value=\"([^\"]*)\"").matcher(html);
		while (m.find()) {
			map.put(m.group(1), unescape(m.group(2)));
		}
		m = Pattern.compile("<textarea name=\"([^\"]*)\"[^>]*>(.*?)</textarea>", Pattern.DOTALL).matcher(html);
		while (m.find()) {
			map.put(m.group(1), unescape(m.group(2)));
		}
		return map;
	}

	/** the first value of an attribute in the page */
	static String attr(Page page, String name) {
		Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(page.body);
		assertTrue(m.find(), page.toString());
		return unescape(m.group(1));
	}

	static int count(String text, String part) {
		int n = 0;
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
			n++;
		}
		return n;
	}

	static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#039;", "'").replace("&amp;", "&");
	}
}
