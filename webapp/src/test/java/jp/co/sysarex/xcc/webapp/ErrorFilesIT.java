/*
 * Drives one harness through the data-save error path end to end. The saved settings (keep failed
 * data, delete after 3 days) make a broken file in a data item's save queue produce an error file.
 * That file is then listed, downloaded as tar.gz and deleted, using the device:value:file key.
 * Finally a second error file aged 5 days is removed by the periodic cleanup, which also trims the
 * stock day folders. The save and the cleanup run in the background, so each step polls the page
 * or the file system before asserting.
 */
package jp.co.sysarex.xcc.webapp;

import static jp.co.sysarex.xcc.webapp.WebappHarness.form;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Map;

import org.junit.jupiter.api.Test;

import jp.co.sysarex.xcc.webapp.ExportImportIT.Browser;
import jp.co.sysarex.xcc.webapp.WebappHarness.Page;

/**
 * Save the data-save error settings, make a data save fail, see its error file listed,
 * download it and delete it; an error file older than the kept days is removed by the cleanup on
 * its next minute.
 */
class ErrorFilesIT {

	@Test
	void dataSaveErrorFilesListedDownloadedDeletedAndCleanedUp() throws Exception {
		// try-with-resources closes the harness even when an assertion fails.
		try (WebappHarness web = new WebappHarness()) {
			web.setUpAndLogin();
			Browser b = new Browser(web);

			// data-save error settings: keep the failed data as error files, delete them after 3 days
			Page page = b.get("/app/setting_datasave/");
			assertTrue(page.isScreen("sys7000"), page.toString());
			// The keep type is a plain form field while the skip flag and kept days travel inside
			// valueJson; the reload below checks that both were stored.
			page = b.post("/app/setting_datasave/", form("commandAction", "save", "saveErrorKeepType", "1",
					"valueJson", "{\"saveErrorSkipFlg\":\"1\",\"saveErrorKeepDays\":\"3\"}"));
			assertTrue(page.isScreen("sys7000") && page.body.contains("設定を保存しました。"), page.toString());
			page = b.get("/app/setting_datasave/");
			assertTrue(page.body.contains("name=\"saveErrorSkipFlg\" value=\"1\" checked")
					&& page.body.contains("name=\"saveErrorKeepDays\" id=\"saveErrorKeepDays\" min=\"0\" value=\"3\""), page.toString());

			// a device with a data item; a broken data file in its save queue makes the data save fail
			String device = b.addXcDataDevice("機器E");
			String value = b.addXcDataValue(device, "データE");
			// The save queue of this item: data/database/trx/<device>/<value>.
			Path trx = web.dataDir().resolve("data/database/trx").resolve(device).resolve(value);
			Files.write(trx.resolve("1000.json"), "[{\"typ\":\"A\",broken".getBytes(StandardCharsets.UTF_8));

			// the error file is listed (reached from the settings screen)
			page = b.post("/app/setting_datasave/", form("commandAction", "errorList"));
			// Reloads the error list up to 40 times, 500 ms apart (about 20 s), while the
			// background save fails and writes the error file.
			for (int i = 0; i < 40 && !page.body.contains(">1000.json<"); i++) {
				Thread.sleep(500);
				page = b.get("/app/error_list/");
			}
			assertTrue(page.isScreen("sys8000") && page.body.contains(">1000.json<") && page.body.contains("機器E"), page.toString());
			// The device:value:file key is the row's selection value and is what export and delete
			// receive.
			String key = device + ":" + value + ":1000.json";
			assertTrue(page.body.contains("value=\"" + key + "\""), page.toString());

			// download the chosen file as an archive
			String chosen = "{\"deviceSaveErrorSelectUCd\":\"" + key + "\"}";
			byte[] archive = b.download("/app/error_list/", form("commandAction", "export", "valueJson", chosen));
			Map<String, byte[]> entries = ExportImportIT.untarGz(archive);
			String entry = device + "/" + value + "/1000.json";
			assertTrue(entries.containsKey(entry), entries.keySet().toString());
			// The archived entry holds the broken bytes unchanged.
			assertEquals("[{\"typ\":\"A\",broken", new String(entries.get(entry), StandardCharsets.UTF_8));

			// delete it
			page = b.post("/app/error_list/", form("commandAction", "delete", "valueJson", chosen));
			assertTrue(page.isScreen("sys8000") && page.body.contains("[1000.json]の削除に成功しました。"), page.toString());
			assertFalse(page.body.contains(">1000.json<"), page.toString());

			// another failed save; its error file made 5 days old is removed by the cleanup within a minute
			Files.write(trx.resolve("2000.json"), "broken".getBytes(StandardCharsets.UTF_8));
			Path error = web.dataDir().resolve("error/database").resolve(device).resolve(value).resolve("2000.json");
			for (int i = 0; i < 40 && !Files.exists(error); i++) {
				Thread.sleep(500);
			}
			assertTrue(Files.exists(error), error.toString());
			// Sets the file's time 5 days back, past the 3 kept days, so the next cleanup pass
			// removes it.
			Files.setLastModifiedTime(error, FileTime.fromMillis(System.currentTimeMillis() - 5L * 24 * 3600 * 1000));
			// the same pass keeps only the two newest day folders of the data-save stock
			Path stock = web.dataDir().resolve("data/database/stock");
			// Four folders created out of order; after the pass only the two with the largest
			// names may remain.
			for (String day : new String[] { "1765843200000", "1765584000000", "1765756800000", "1765670400000" }) {
				Files.createDirectories(stock.resolve(day).resolve(device));
			}
			// Waits up to 75 s, longer than the minute within which the cleanup runs.
			for (int i = 0; i < 75 && Files.exists(error); i++) {
				Thread.sleep(1000);
			}
			assertFalse(Files.exists(error), "not cleaned up: " + error);
			String[] days = stock.toFile().list();
			// File.list returns no fixed order, so the names are sorted before comparison.
			java.util.Arrays.sort(days);
			assertEquals("[1765756800000, 1765843200000]", java.util.Arrays.toString(days));
			page = b.get("/app/error_list/");
			// Both error files are gone, so the list shows its empty message.
			assertTrue(page.body.contains("エラーファイルはありません。"), page.toString());
		}
	}
}
