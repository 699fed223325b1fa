/*
 * Runs one end-to-end scenario against a WebappHarness and a ModbusTcpSlave on a free port. It
 * posts the forms each screen would send and carries the returnKey read from every reply into the
 * next post. The screen id and body text of each reply are checked. The device and its data item
 * come from the Screens helpers. The forward, its data item and its column map are then built step
 * by step. After the forward starts, waitForLines polls the output folder for the expected CSV
 * rows. The temp folder is removed in finally, after both resources have closed.
 */
package jp.co.sysarex.xcc.webapp;

import static jp.co.sysarex.xcc.webapp.Screens.field;
import static jp.co.sysarex.xcc.webapp.WebappHarness.form;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import jp.co.sysarex.stubs.modbus.ModbusTcpSlave;
import jp.co.sysarex.xcc.webapp.WebappHarness.Page;

/**
 * A CSV file forward of a Modbus device's data item, set up on the forward screens: the
 * forward (bound to the device's data item), its data item (a folder whose parent does not exist
 * is refused), the column mapping with a formula column tried on the sample row, then both
 * started and the CSV lines read; new register values give new lines; the forward saved with auto
 * start runs again after a reload; stop, name update, delete refused while running, force delete. A plug-in
 * forward screen's own error message reaches the error page.
 */
class CsvForwardIT {

	@Test
	void csvForwardOfModbusDevice() throws Exception {
		Path out = Files.createTempDirectory("xcc-csv-");
		try (ModbusTcpSlave slave = new ModbusTcpSlave(0); WebappHarness web = new WebappHarness()) {
			// The values 100 and 200 set here come back as r0 and r1 in the CSV line, next to
			// their sum 300 from the formula column.
			slave.setHoldingRegisters(1, 0, 100, 200);
			assertTrue(web.setUpAndLogin().isScreen("top1000"));

			// a Modbus device at the stand-in with a data item of two registers as columns r0, r1
			Page page = Screens.modbusDevice(web, slave);
			String deviceUCd = field(page, "configUCd");
			page = Screens.modbusValue(web, page, deviceUCd, "registers", "500", "0", "1", Screens.TWO_REGISTERS);
			String valueUCd = field(page, "valueUCd");
			// The device is started before the forward exists, so its values are being read once
			// the forward runs. It is stopped again before the forward is stopped in the list
			// section.
			web.post("/app/device/detail/", form("commandAction", "start", "configUCd", deviceUCd));

			// add forward: CSV file output, connection test, bound to the device's data item
			page = web.post("/app/forward/add/", form("commandAction", "next", "protocolCategory", "file", "protocolCd", "FRD_CSV_FILE"));
			assertTrue(page.isScreen("csv1000"), page.toString());
			// A local file target with a 3000 ms connect wait. The same JSON goes with both the
			// test and the selectData posts, since each post rebuilds the screen from the form.
			String forwardJson = "{\"fileTarget\":\"local\",\"connectWaitTimeout\":\"3000\"}";
			page = web.post("/app/forward/csv/config/", form("commandAction", "test", "returnKey", field(page, "returnKey"),
					"protocolCd", "FRD_CSV_FILE", "configName", "CSV1", "valueJson", forwardJson));
			assertTrue(page.isScreen("csv1000") && page.body.contains("接続テストに成功しました。"), page.toString());
			// selectData opens the frd4000 picker. Its selectDevice post returns to csv1000 with
			// the chosen device and data item shown as "modbus1 / registers".
			page = web.post("/app/forward/csv/config/", form("commandAction", "selectData", "returnKey", field(page, "returnKey"),
					"protocolCd", "FRD_CSV_FILE", "configName", "CSV1", "valueJson", forwardJson));
			assertTrue(page.isScreen("frd4000") && page.body.contains("value=\"selectDevice\""), page.toString());
			page = web.post("/app/forward/selectvalue/", form("commandAction", "selectDevice", "configUCd", deviceUCd,
					"valueUCd", valueUCd, "returnKey", field(page, "returnKey")));
			assertTrue(page.isScreen("csv1000") && page.body.contains("modbus1 / registers"), page.toString());
			// valueJson is read back from the page because it now holds the chosen data item.
			// serviceStartType "1" is the auto start that the reload check further down relies on.
			page = web.post("/app/forward/csv/config/", form("commandAction", "save", "returnKey", field(page, "returnKey"),
					"protocolCd", "FRD_CSV_FILE", "configName", "CSV1", "serviceStartType", "1", "deviceConfigUCd", deviceUCd, "deviceValueUCd", valueUCd,
					"valueJson", field(page, "valueJson")));
			assertTrue(page.isScreen("frd3000") && page.body.contains("CSV1"), page.toString());
			// The forward's configUCd from the detail screen keys every later post for its data
			// item, its columns and the list actions.
			String configUCd = field(page, "configUCd");
			// a data item of a forward that does not exist: the screen's message on the error page
			Page error = web.get("/app/forward/csv/data/?configUCd=nosuch&dataUCd=nosuch");
			assertTrue(error.isScreen("commonerror") && error.body.contains("id=\"viewException\""), error.toString());

			// its data item: a folder whose parent does not exist is refused
			page = web.post("/app/forward/detail/", form("commandAction", "add", "configUCd", configUCd, "returnKey", field(page, "returnKey")));
			assertTrue(page.isScreen("csv1010"), page.toString());
			// out/no/such has a parent "no" that was never created, so the save below must come
			// back to csv1010 with the refusal.
			String dataJson = "{\"folderName\":\"" + out.resolve("no/such") + "\",\"fileNameType\":\"datetime\",\"fileExt\":\"csv\","
					+ "\"csvHeader\":\"1\",\"csvCharEncode\":\"UTF-8\",\"csvFormatType\":\"RFC4180\"}";
			page = web.post("/app/forward/csv/data/", dataForm("save", configUCd, field(page, "returnKey"), dataJson));
			assertTrue(page.isScreen("csv1010") && page.body.contains("指定された出力フォルダの親フォルダが存在しません。"), page.toString());

			// column mapping: the device's columns are offered; r0, r1 and a formula column
			page = web.post("/app/forward/csv/data/", dataForm("columnEdit", configUCd, field(page, "returnKey"), field(page, "dataJson")));
			assertTrue(page.isScreen("frd5000") && page.body.contains("data-fn=\"r0\"") && page.body.contains("data-fn=\"r1\""), page.toString());
			// c1 and c2 take the device columns r0 and r1 (srcTyp "0"). c3 has srcTyp "2" and no
			// src, and gets its value from the formula set up next.
			String columnMapJson = "[" + column("c1", "reg0", "num", "0", "r0") + "," + column("c2", "reg1", "num", "0", "r1") + ","
					+ column("c3", "total", "num", "2", "") + "]";
			page = web.post("/app/forward/column/", form("commandAction", "expr", "returnKey", field(page, "returnKey"),
					"configUCd", configUCd, "columnMapJson", columnMapJson, "columnId", "c3"));
			assertTrue(page.isScreen("fml1000"), page.toString());
			// a bad formula shows its error, a good one its result on the sample row
			page = web.post("/app/formula/edit/", fmlForm(page, "exec", "{r0}+"));
			assertTrue(page.isScreen("fml1000") && page.body.contains("実行時にエラーが発生しました。"), page.toString());
			page = web.post("/app/formula/edit/", fmlForm(page, "exec", "{r0}+{r1}"));
			assertTrue(page.body.contains("<span id=\"execResult\">300</span>"), page.toString());
			// Saving returns to frd5000 with the formula in c3. The column save after it returns
			// to csv1010, where the total column is listed.
			page = web.post("/app/formula/edit/", fmlForm(page, "save", "{r0}+{r1}"));
			assertTrue(page.isScreen("frd5000") && page.body.contains("value=\"{r0}+{r1}\""), page.toString());
			page = web.post("/app/forward/column/", form("commandAction", "save", "returnKey", field(page, "returnKey"),
					"configUCd", configUCd, "columnMapJson", field(page, "columnMapJson")));
			assertTrue(page.isScreen("csv1010") && page.body.contains("<td>total</td>"), page.toString());
			// the folder from the folder picker
			String dataReturnKey = field(page, "returnKey");
			page = web.post("/app/forward/csv/data/", dataForm("selectFile", configUCd, dataReturnKey, field(page, "dataJson")));
			assertTrue(page.isScreen("csv1020"), page.toString());
			// The csv folder is made under out, so browsing out lists it as "csv/" and selecting
			// it fills the folder field.
			Path csv = Files.createDirectory(out.resolve("csv"));
			page = web.post("/app/forward/csv/select_file/", form("commandAction", "browse", "configUCd", configUCd,
					"returnKey", field(page, "returnKey"), "parentReturnKey", field(page, "parentReturnKey"), "selectFileName", out.toString()));
			assertTrue(page.isScreen("csv1020") && page.body.contains("<td>csv/</td>"), page.toString());
			page = web.post("/app/forward/csv/select_file/", form("commandAction", "select", "configUCd", configUCd,
					"returnKey", field(page, "returnKey"), "parentReturnKey", field(page, "parentReturnKey"), "selectFileName", csv.toString()));
			assertTrue(page.isScreen("csv1010") && page.body.contains("value=\"" + csv + "\""), page.toString());
			page = web.post("/app/forward/csv/data/", dataForm("save", configUCd, field(page, "returnKey"), field(page, "dataJson")));
			assertTrue(page.isScreen("frd3000") && page.body.contains("D1"), page.toString());

			// start the forward: CSV lines with the registers and the formula's result
			page = web.post("/app/forward/detail/", form("commandAction", "start", "configUCd", configUCd, "returnKey", field(page, "returnKey")));
			assertTrue(page.isScreen("frd3000"), page.toString());
			// The header row is expected as quoted column names. The data row 100,200,300 also
			// proves that the formula ran on live values.
			List<String> lines = waitForLines(csv, l -> l.contains("100,200,300"));
			assertTrue(lines.contains("\"reg0\",\"reg1\",\"total\""), lines.toString());
			// new register values give new lines
			slave.setHoldingRegisters(1, 0, 111, 222);
			waitForLines(csv, l -> l.contains("111,222,333"));

			// saved with auto start: running again after the webapp reloads (system screen "reboot")
			web.post("/app/system/", form("commandAction", "reboot"));
			web.post("/app/login/", form("commandAction", "login", "password", WebappHarness.PASSWORD));
			page = web.get("/app/forward/list/");
			assertTrue(Pattern.compile("<td class=\"name\">CSV1</td>(?s:.)*?<td class=\"status\">実行中").matcher(page.body).find(), page.toString());

			// the list: a running forward is not deleted; stop, name update, start again, force delete
			page = web.post("/app/forward/list/", form("commandAction", "delete", "configUCd", configUCd));
			assertTrue(page.body.contains("[CSV1]は実行中のため削除できません。"), page.toString());
			web.post("/app/device/detail/", form("commandAction", "stop", "configUCd", deviceUCd));
			page = web.post("/app/forward/list/", form("commandAction", "stop", "configUCd", configUCd));
			assertTrue(page.isScreen("frd1000") && page.body.contains("<td class=\"status\">停止"), page.toString());
			page = web.post("/app/forward/list/", form("commandAction", "xcUpdateName", "configUCd", configUCd));
			assertTrue(page.body.contains("isSuccess"), page.toString());
			// The forward is started again, so forceDelete is shown removing a running forward.
			// The list must then no longer show CSV1.
			page = web.post("/app/forward/list/", form("commandAction", "start", "configUCd", configUCd));
			assertTrue(page.body.contains("<td class=\"status\">実行中"), page.toString());
			page = web.post("/app/forward/list/", form("commandAction", "forceDelete", "configUCd", configUCd));
			assertTrue(page.isScreen("frd1000") && !page.body.contains("CSV1"), page.toString());
		} finally {
			// reverseOrder visits files before the folders that hold them, so each folder is empty
			// by the time it is deleted.
			try (Stream<Path> walk = Files.walk(out)) {
				walk.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(java.io.File::delete);
			}
		}
	}

	/**
	 * An empty dataUCd stands for a data item not yet saved. The name D1 is what frd3000 shows
	 * after the save, and each save reads at a cycle of 1000.
	 */
	private static Map<String, String> dataForm(String action, String configUCd, String returnKey, String dataJson) {
		return form("commandAction", action, "configUCd", configUCd, "dataUCd", "", "returnKey", returnKey,
				"dataName", "D1", "comment", "", "cycleTime", "1000", "dataJson", dataJson);
	}

	/**
	 * Builds one column-map entry as JSON text: the id, the column name, the type, the source type
	 * and source field, with srcFldTyp empty and rv "0".
	 */
	private static String column(String id, String cn, String typ, String srcTyp, String src) {
		return "{\"id\":\"" + id + "\",\"cn\":\"" + cn + "\",\"typ\":\"" + typ + "\",\"srcTyp\":\"" + srcTyp
				+ "\",\"src\":\"" + src + "\",\"srcFldTyp\":\"\",\"rv\":\"0\"}";
	}

	/** the formula screen's form as posted by its buttons */
	private static Map<String, String> fmlForm(Page page, String action, String expr) {
		// columnId and resultJson are carried from the current formula page, so that each exec or
		// save acts on the column that opened it.
		return form("commandAction", action, "returnKey", field(page, "returnKey"), "columnId", field(page, "columnId"),
				"resultJson", field(page, "resultJson"), "execExpr", expr);
	}

	/** the lines of every CSV file in the folder, once one of them fulfils the condition (60 s) */
	static List<String> waitForLines(Path folder, Predicate<String> condition) throws Exception {
		// Every 500 ms for up to 60 s, all .csv files in the folder are reread in name order. The
		// list is cleared each pass, so what is returned or reported is one pass's snapshot. A
		// folder that is not there yet counts as no lines.
		List<String> lines = new ArrayList<String>();
		// The sleep sits in the update part of the loop, so it runs only after a pass that found
		// no matching line.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(500)) {
			lines.clear();
			if (Files.isDirectory(folder)) {
				try (Stream<Path> files = Files.list(folder)) {
					for (Path f : (Iterable<Path>) files.sorted()::iterator) {
						if (f.toString().endsWith(".csv")) {
							lines.addAll(Files.readAllLines(f, StandardCharsets.UTF_8));
						}
					}
				}
			}
			if (lines.stream().anyMatch(condition)) {
				return lines;
			}
		}
		// Reached after 60 s with no matching line; the message carries the lines of the last
		// pass.
		throw new AssertionError("no such CSV line in " + folder + ": " + lines);
	}
}
