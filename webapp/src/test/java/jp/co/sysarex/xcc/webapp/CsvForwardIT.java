package jp.co.sysarex.xcc.webapp;

import static jp.co.sysarex.xcc.webapp.WebappHarness.form;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import jp.co.sysarex.xcc.webapp.WebappHarness.Page;

/**
 * Issue 7: a CSV file forward added from the forward screens, its data item with a folder, a
 * column mapping and a formula column.
 */
class CsvForwardIT {

	/** the value of the first input named name on the page (HTML entities of quotes undone) */
	static String field(Page page, String name) {
		Matcher m = Pattern.compile("name=\"" + Pattern.quote(name) + "\"[^>]*?value=\"([^\"]*)\"").matcher(page.body);
		if (!m.find()) {
			throw new AssertionError("no field " + name + " on\n" + page);
		}
		return m.group(1).replace("&quot;", "\"").replace("&#039;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	@Test
	void csvForward() throws Exception {
		try (WebappHarness web = new WebappHarness()) {
			Path out = Files.createTempDirectory("xcc-csv-");
			Page page = web.setUpAndLogin();
			assertTrue(page.isScreen("top1000"), page.toString());

			// add forward: CSV file output -> its server screen
			page = web.post("/app/forward/add/", form("commandAction", "next", "protocolCategory", "file", "protocolCd", "FRD_CSV_FILE"));
			assertTrue(page.isScreen("csv1000"), page.toString());
			String valueJson = "{\"fileTarget\":\"local\",\"connectWaitTimeout\":\"3000\"}";
			page = web.post("/app/forward/csv/config/", form("commandAction", "test", "returnKey", field(page, "returnKey"),
					"protocolCd", "FRD_CSV_FILE", "configName", "CSV1", "valueJson", valueJson));
			assertTrue(page.isScreen("csv1000") && page.body.contains("接続テストに成功しました。"), page.toString());
			page = web.post("/app/forward/csv/config/", form("commandAction", "save", "returnKey", field(page, "returnKey"),
					"protocolCd", "FRD_CSV_FILE", "configName", "CSV1", "serviceStartType", "", "valueJson", valueJson));
			assertTrue(page.isScreen("frd3000") && page.body.contains("CSV1"), page.toString());
			String configUCd = field(page, "configUCd");

			// a data item: a folder whose parent does not exist is refused
			page = web.post("/app/forward/detail/", form("commandAction", "add", "configUCd", configUCd, "returnKey", field(page, "returnKey")));
			assertTrue(page.isScreen("csv1010"), page.toString());
			String dataJson = "{\"folderName\":\"" + out.resolve("no/such").toString() + "\",\"fileNameType\":\"datetime\",\"fileExt\":\"csv\",\"csvHeader\":\"1\",\"csvCharEncode\":\"UTF-8\",\"csvFormatType\":\"RFC4180\"}";
			page = web.post("/app/forward/csv/data/", form("commandAction", "save", "configUCd", configUCd, "dataUCd", "",
					"returnKey", field(page, "returnKey"), "dataName", "D1", "cycleTime", "1000", "dataJson", dataJson));
			assertTrue(page.isScreen("csv1010") && page.body.contains("指定された出力フォルダの親フォルダが存在しません。")
					&& page.body.contains("項目の選択は必須です。"), page.toString());

			// the column mapping screen
			page = web.post("/app/forward/csv/data/", form("commandAction", "columnEdit", "configUCd", configUCd, "dataUCd", "",
					"returnKey", field(page, "returnKey"), "dataName", "D1", "cycleTime", "1000", "dataJson", field(page, "dataJson")));
			assertTrue(page.isScreen("frd5000"), page.toString());
			String columnMapJson = "[{\"id\":\"c1\",\"cn\":\"site\",\"typ\":\"str\",\"srcTyp\":\"1\",\"src\":\"U1\",\"srcFldTyp\":\"\",\"rv\":\"0\"}]";
			page = web.post("/app/forward/column/", form("commandAction", "save", "returnKey", field(page, "returnKey"),
					"configUCd", configUCd, "columnMapJson", columnMapJson));
			assertTrue(page.isScreen("csv1010") && page.body.contains("<td>site</td>"), page.toString());
			dataJson = field(page, "dataJson").replace(out.resolve("no/such").toString(), out.resolve("csv").toString());
			page = web.post("/app/forward/csv/data/", form("commandAction", "save", "configUCd", configUCd, "dataUCd", "",
					"returnKey", field(page, "returnKey"), "dataName", "D1", "cycleTime", "1000", "dataJson", dataJson));
			assertTrue(page.isScreen("frd3000") && page.body.contains("D1"), page.toString());

			// a data item of a forward that does not exist: the screen's message on the error page
			page = web.get("/app/forward/csv/data/?configUCd=nosuch&dataUCd=nosuch");
			assertTrue(page.isScreen("commonerror") && page.body.contains("id=\"viewException\""), page.toString());

			// the list: stop and delete
			page = web.get("/app/forward/list/");
			assertTrue(page.isScreen("frd1000") && page.body.contains("CSV1"), page.toString());
			page = web.post("/app/forward/list/", form("commandAction", "delete", "configUCd", configUCd, "returnKey", ""));
			assertTrue(page.isScreen("frd1000") && !page.body.contains("CSV1"), page.toString());
		}
	}
}
