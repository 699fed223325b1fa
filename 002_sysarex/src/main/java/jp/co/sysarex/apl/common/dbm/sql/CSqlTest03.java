/*
 * Exercises an SQL engine layered over a JSON record store. It writes generated rows, runs SELECT
 * text through the engine, and prints, logs or cross-checks the rows that come back. A typical
 * scenario binds a schema-qualified table name to a data file and opens the store with an index
 * configuration. It then clears the store, writes rows, commits and closes. Next it parses SQL
 * with JSqlParser, lets XCSqlStatementVisitor fill an XCSqlStatementElement tree, executes that
 * tree and walks the resulting XCSqlDataStore. Static log and timing helpers are shared across
 * scenarios and by AThread workers, which run writer and reader scenarios at the same time against
 * one table.
 */
package jp.co.sysarex.apl.common.dbm.sql;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Random;
import java.util.UUID;

import jp.co.sysarex.apl.cmd.XCDatabaseFileSystem;
import jp.co.sysarex.apl.common.dbm.XCDataJsonStore;
import jp.co.sysarex.apl.common.dbm.XCDataJsonStore.XCDataJsonStoreConfig;
import jp.co.sysarex.apl.common.dbm.XCDataStoreManager;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlStatementElement;
import jp.co.sysarex.apl.common.dbm.sql.visitor.XCSqlStatementVisitor;
import jp.co.sysarex.common.XCAppManager;

import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.StatementVisitor;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CSqlTest03 {

	/**
	 * Switches file logging off when false, and the log helpers then return early. logWriteOutCsv
	 * still echoes to standard output first. It is a boxed Boolean compared with ==, which unboxes
	 * it, so a null here would make every log call throw NullPointerException. Being static, it is
	 * shared by every thread.
	 */
	static Boolean csvOutFlag = true;
	/**
	 * Base name for the default log. The helpers prefix "../TempLog/" and always append ".csv", so
	 * the default file resolves to ../TempLog/logfile12.csv.csv relative to the working directory.
	 */
	static String csvFileName = "logfile12.csv";


	/**
	 * 該当メソッドを呼び出すとファイルを作成しなおし日時ログを追記する（既定のファイル）
	 *
	 */
	static public void logWriteOutCsv_Clear(){
		// Delegates with csvFileName, so it truncates the same file that the single-argument
		// logWriteOutCsv appends to.
		logWriteOutCsv_Clear(csvFileName);
	}
	/**
	 * 該当メソッドを呼び出すとファイルを作成しなおし日時ログを追記する（渡された名前のファイル）
	 *
	 */
	static public void logWriteOutCsv_Clear(String testNoName){
		// Returns before touching the file when logging is off, so an existing log keeps its old
		// contents.
		if(csvOutFlag == false)return;
		try{
			Date ndate = new Date();
			// The path is relative to the process working directory and always gets ".csv"
			// appended, so a name like logFile1.txt becomes logFile1.txt.csv. FileWriter does not
			// create the TempLog directory. If it is missing, the IOException below is printed and
			// the method returns normally.
			File file = new File("../TempLog/" + testNoName + ".csv");
			// append=false truncates any existing file, so the file then starts with this marker
			// carrying Date.toString() of the current time.
			FileWriter filewriter = new FileWriter(file, false);
			filewriter.write("開始【" + ndate + "】" + "\n");
			filewriter.flush();
			filewriter.close();
		}catch(IOException e){
			// Failures are printed and swallowed, so a logging problem never aborts the calling
			// scenario.
			System.out.println(e);
		}
    }


    /**
     * 該当メソッドを呼び出すとファイルに文字列を追記する（既定のファイル）
     *
     * @param record :ログ文字列
     */
    static public void logWriteOutCsv(String record){
    	// The AThread workers, the make and select helpers and printExectime all log through this
    	// overload, so their lines interleave in the one default file.
    	logWriteOutCsv(csvFileName, record);
    }
    /**
     * 該当メソッドを呼び出すとファイルに文字列を追記する（渡された名前のファイル）
     *
     * @param record :ログ文字列
     */
    static public void logWriteOutCsv(String testNoName, String record){
    	// The record is echoed to standard output before the flag check, so console output
    	// continues even when file logging is disabled.
    	System.out.println(record);
		if(csvOutFlag == false)return;
		try{
			File file = new File("../TempLog/" + testNoName + ".csv");
			// append=true keeps earlier lines. Each call opens the file, writes one line ending in
			// a newline and closes it, so nothing stays buffered between calls and earlier lines
			// are already on disk if the process stops mid-run.
			FileWriter filewriter = new FileWriter(file, true);
			filewriter.write(record+ "\n");
			filewriter.flush();
			filewriter.close();
		}catch(IOException e){
			System.out.println(e);
		}
    }

    /**
     * Logs elapsed time and returns the current System.nanoTime() so the caller can store it as
     * the next lap start. nanotime is the fixed start of a measurement and nanotime2 the previous
     * lap. Both differences are cut to whole seconds by three divisions by 1000. Example: 125.7 s
     * since nanotime and 3.2 s since nanotime2 log as 2分5秒 followed by (3). Callers assign the
     * return value back to nanotime2, which makes the bracketed figure a per-lap time.
     */
    public static long printExectime(long nanotime,long nanotime2) {
		long lap = System.nanoTime();
		long lapTime = (lap - nanotime) / 1000 / 1000 / 1000;
		long lapTime2 = (lap - nanotime2) / 1000 / 1000 / 1000;
		long lapTime3 = lapTime / 60;
		long lapTime4 = lapTime % 60;
		Date ndate = new Date();
		logWriteOutCsv(ndate  + "【" + lapTime3 + "分" + lapTime4 + "秒】(" + lapTime2+ ")");
		return lap;
	}

	/**
	 * Runs setup in a fixed order before any scenario. It registers BouncyCastle as a JCA security
	 * provider and initialises XCAppManager with the canonical path of ./WebContent under the
	 * working directory. It then initialises the SQL configuration manager with a fixed directory,
	 * and initialises XCDataStoreManager. Only subexect_Thread_Test2 is invoked from here.
	 */
	public static void main(String[] args) throws Exception {

		File rootPath = new File("./WebContent");
		Security.addProvider(new BouncyCastleProvider());
		// getCanonicalPath can throw IOException, which main propagates rather than handles.
		XCAppManager.init(rootPath.getCanonicalPath(), "xcmqs");

		XCSqlConfigManager cnfMng = XCSqlConfigManager.getInstance();
		cnfMng.init("C:/Java/");
		System.out.println("メイン開始");
		XCDataStoreManager.init();
		// subexect_Thread_Test2 starts worker threads and returns after its own sleeps, so メイン終了
		// can print while workers are still running. The JVM stays up until they finish because
		// threads created from main are non-daemon.
		subexect_Thread_Test2();
		System.out.println("メイン終了");
	}

	/**
	 * Probes how queries treat columns whose value type changes from row to row. Ten rows keyed 0
	 * to 9 are written. In them, no1 alternates between BigDecimal and String, and dat1 and dat2
	 * are numeric, textual or absent depending on i. The query then filters on dat1 and prints
	 * each returned record.
	 */
	public static void subexect_E006() throws Exception{

		File dbmFile = new File("C:/Java/aaaaa.dat");
		// Binds the table name that the SQL below refers to to this data file. The store object is
		// closed before the query runs, so the query text reaches the data only by that name.
		XCDatabaseFileSystem.setDebugDBFile("設定X.DATA_X", dbmFile);
		XCDataJsonStore dataStore = new XCDataJsonStore(dbmFile, false);

		// コンフィグ
		XCDataJsonStoreConfig config = new XCDataJsonStoreConfig();
		// Maps an index slot name to the record field it covers. Fields not listed here, such as
		// dat1 in this scenario, get no slot.
		config.setIndexFieldName("idx01","k");
		config.setIndexFieldName("idx02","id");
		config.setIndexFieldName("idx03","no");
		config.setIndexFieldName("idx11","no1");
		config.setIndexFieldName("idx12","dat2");

		// Every scenario here that writes rows follows the same order: open, init, removeAll,
		// writes, commit, close.
		dataStore.open(config, 0);
		dataStore.init(config);
		dataStore.removeAll(config);

		for (int i=0;i <  10; i++) {
			LinkedHashMap<String, Object> v = new LinkedHashMap<>();
			// The nested map v is stored as a single field of the record. v1 to v4 hold i times 1
			// to 4 in ID000 form, so i=7 gives ID007, ID014, ID021 and ID028.
			v.put("v1", "ID" + String.format("%03d", i*1));
			v.put("v2", "ID" + String.format("%03d", i*2));
			v.put("v3", "ID" + String.format("%03d", i*3));
			v.put("v4", "ID" + String.format("%03d", i*4));
			//データ用キー作成
			BigDecimal key = new BigDecimal(i);
			LinkedHashMap<String, Object> record = new LinkedHashMap<>();

			// k holds the same BigDecimal that writeData receives as its key, so the store key is
			// also present as a field of the record.
			record.put("k"   , key);
			record.put("id"  , "ID" + String.format("%03d", i*1));
			record.put("no"  , new BigDecimal(i));
			// Even i store no1 as a BigDecimal and odd i as its decimal String, so i=4 gives the
			// number 4 and i=5 the text "5".
			if (i  % 2 == 0) {
				record.put("no1"  , new BigDecimal(i));
			}else {
				record.put("no1"  , String.format("%1d", i));
			}

			// Multiples of 3 take this branch even when they are also even, so i=0, 3, 6 and 9 get
			// numbers, i=2, 4 and 8 get Strings, and i=1, 5 and 7 get neither field. new
			// BigDecimal(i / 10.0) keeps the double's binary expansion, so i=3 yields
			// 0.299999999999999988897769753748434595763683319091796875 rather than 0.3.
			if (i  % 3 == 0) {
				record.put("dat1"  , new BigDecimal(i));
				record.put("dat2"  , new BigDecimal(i / 10.0));
			} else if (i  % 2 == 0) {
				record.put("dat1"  , String.format("%1d", i));
				record.put("dat2"  , String.format("%1.1f", i / 10.0));
			}

			record.put("v"   , v);

			//１行分のデータを書き込む
			dataStore.writeData(key, record);
		}

		dataStore.commit();
		dataStore.close();

		String sql = null;
		sql = "select *  from 設定X.DATA_X as tbl ";
		// The second assignment replaces the first, so the executed query selects id, no1 and dat2
		// where dat1 equals the number 1.
		sql = "select id,no1,dat2  from 設定X.DATA_X as tbl where  dat1 = 1  ";

		System.out.println(sql);

		try {
			// Parsing happens inside this try, so malformed SQL raises a parser exception that the
			// outer catch prints, and the method still prints 終了 afterwards.
			try (Reader reader = new StringReader(sql)) {

				// SQLの構文解析
				Statement statement = new  CCJSqlParserManager().parse(reader);

				// SQL文の要素オブジェクトツリーを作成
				XCSqlStatementElement element = new XCSqlStatementElement();

				// JSQLParserのStatmentVisitorを作成
				StatementVisitor visitor = new XCSqlStatementVisitor(element);

				// ビジターで要素オブジェクトツリーを構築
				statement.accept(visitor);

				// SQLの実行
				XCSqlExecuteParams params = new XCSqlExecuteParams();
				// execute returns a plain Object. Only an XCSqlDataStore result is iterated, and
				// any other result type is dropped without output.
				Object result = element.execute(params);

				if (result instanceof XCSqlDataStore) {

					XCSqlDataStore dataStore2 = (XCSqlDataStore)result;

					System.out.println("-------------------------------------------");

					// Records are pulled one at a time with hasNext and next and printed through
					// their toString.
					while (dataStore2.hasNext()) {
						XCSqlDataRecord record = dataStore2.next();
						System.out.println(record);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("終了");

	}


	/**
	 * Counts the rows already held for 設定01.DATA_01 in xccdata.dat. The store is opened,
	 * initialised, committed and closed with no removeAll and no writes, so nothing is added or
	 * cleared. cnt counts result rows, not table rows, so an ungrouped count normally shows one
	 * record.
	 */
	public static void subexect() throws Exception{

		XCSqlConfigManager cnfMng = XCSqlConfigManager.getInstance();
		cnfMng.init("C:/Java/");

		System.out.println("1");

		//行データ用ファイル
		File dbmFile = new File("C:/temp/xccdata.dat");
        XCDatabaseFileSystem.setDebugDBFile("設定01.DATA_01",dbmFile);

		XCDataJsonStore dataStore = new XCDataJsonStore(dbmFile, false);

		// コンフィグ
		XCDataJsonStoreConfig config = new XCDataJsonStoreConfig();
		config.setIndexFieldName("idx01","k");
		config.setIndexFieldName("idx02","id");
		config.setIndexFieldName("idx03","no");
		config.setIndexFieldName("idx05","value1");
		config.setIndexFieldName("idx06","bval1");
		config.setIndexFieldName("idx07","sval1");
		System.out.println("3");
		dataStore.open(config, 0);
		dataStore.init(config);

		dataStore.commit();
		dataStore.close();

		System.out.println("10");

		// Both timers start together, so the first printExectime call logs the same number of
		// seconds twice.
		long nanotime  = System.nanoTime();
		long nanotime2  = System.nanoTime();
		String sql1 = "select count(id) from 設定01.DATA_01 as tbl ";
		System.out.println("sql1:" + sql1);
		long cnt = 0 ;
		try {
			try (Reader reader = new StringReader(sql1)) {

				Statement statement = new  CCJSqlParserManager().parse(reader);

				// Main処理
				XCSqlStatementElement element = new XCSqlStatementElement();
				StatementVisitor visitor = new XCSqlStatementVisitor(element);
				statement.accept(visitor);

				XCSqlExecuteParams params = new XCSqlExecuteParams();
				Object result = element.execute(params);

				if (result instanceof XCSqlDataStore) {
					XCSqlDataStore dataStore3 = (XCSqlDataStore)result;

					System.out.println("-- 集約 結果-----------------------------------------");
					while (dataStore3.hasNext()) {

						XCSqlDataRecord record = dataStore3.next();
						System.out.println(record);
						cnt++;
					}
					// Runs only for an XCSqlDataStore result and only after the loop, so the
					// logged time covers parsing, execution and full iteration.
					nanotime2 = printExectime(nanotime, nanotime2);

				}

				System.out.println("処理件数：" + cnt );

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * Writes 100 rows to 設定01.DATA_02 whose field k is a random UUID, while the key passed to
	 * writeData stays BigDecimal i. It then runs a filtered, ordered, paged query that names the
	 * table through the xcc('設定01','DATA_02') form rather than a dotted name. Odd rows carry no3,
	 * no4, value1, bval1 and sval1 and even rows lack them, which gives the IS NOT NULL filter
	 * rows to exclude.
	 */
	public static void subexect_KeyUUID() throws Exception{

		XCSqlConfigManager cnfMng = XCSqlConfigManager.getInstance();
		cnfMng.init("C:/Java/");

		//行データ用ファイル
		File dbmFile = new File("C:/temp/xccdata2.dat");
        XCDatabaseFileSystem.setDebugDBFile("設定01.DATA_02",dbmFile);

		XCDataJsonStore dataStore = new XCDataJsonStore(dbmFile, false);

		// コンフィグ
		XCDataJsonStoreConfig config = new XCDataJsonStoreConfig();
		config.setIndexFieldName("idx01","k");
		config.setIndexFieldName("idx03","no");
		config.setIndexFieldName("idx04","no1");
		config.setIndexFieldName("idx05","no2");
		config.setIndexFieldName("idx06","no3");
		config.setIndexFieldName("idx07","no4");
		config.setIndexFieldName("idx11","value1");
		config.setIndexFieldName("idx12","bval1");
		config.setIndexFieldName("idx13","sval1");
		System.out.println("3");
		dataStore.open(config, 0);
		dataStore.init(config);
		dataStore.removeAll(config);

		int debugcnt = 0;
		for (int i=0;i <  100; i++) {
			Random rand = new Random();
			// This is the difference of two draws in 0 to 199999, plus a fraction rounded to 8
			// places through String.format and parsed back, so it lies between -199999 and 200000.
			// Example: 150000 - 30000 + 0.12345678 = 120000.12345678. parseDouble accepts only a
			// dot separator, so the default locale must format decimals with a dot or
			// NumberFormatException is thrown.
			double  setval = rand.nextInt(200000) - rand.nextInt(200000) + Double.parseDouble( String.format("%.8f", rand.nextDouble()));

			BigDecimal vval = new BigDecimal(setval);
			LinkedHashMap<String, Object> v = new LinkedHashMap<>();
			v.put("v", "ID" + String.format("%03d", i));
			v.put("no", new BigDecimal(i));
			v.put("bval", new BigDecimal(i));
			v.put("sval", String.format("%01d", i));
			v.put("value", new BigDecimal(setval));
			// i divisible by 6 passes both blocks, and the second writes the same bval1 and sval1
			// again. So v for i=6 holds value1, bval1, sval1, no1=0 and no2=3.
			if( i % 3 == 0){
				v.put("value1", new BigDecimal(setval));
				v.put("bval1", new BigDecimal(i));
				v.put("sval1", String.format("%01d", i));
			}
			if( i % 2 == 0){
				v.put("no1", new BigDecimal(i/10));
				v.put("no2", new BigDecimal(i/2));
				v.put("bval1", new BigDecimal(i));
				v.put("sval1", String.format("%01d", i));
			}

			//データ用キー作成
			BigDecimal key = new BigDecimal(i);
			LinkedHashMap<String, Object> record = new LinkedHashMap<>();

			// k is a fresh random UUID, so its value differs on every run while writeData still
			// keys the row by i.
			record.put("k"   , UUID.randomUUID());
			record.put("id"  , "ID" + String.format("%03d", i));
			// no counts down from 100 to 1. no1 = i/10 (0 to 9) and no2 = i/2 (0 to 49) use
			// integer division, so i=23 gives no=77, no1=2 and no2=11.
			record.put("no"  , new BigDecimal(100-i));
			record.put("no1"  , new BigDecimal(i/10));
			record.put("no2"  , new BigDecimal(i/2));
			record.put("bval"  , new BigDecimal(i));
			record.put("sval"  , String.format("%01d", i));
			record.put("value" , new BigDecimal(setval));
			if (i  % 2 == 1) {
				// (100 - i)/5 truncates, so i=33 gives 67/5 = 13, and i=35 gives 65/5 = 13 as
				// well.
				record.put("no3"  , new BigDecimal((100-i)/5));
				record.put("no4"  , new BigDecimal(100-i));
				record.put("value1" , new BigDecimal(setval));
				record.put("bval1" , new BigDecimal(i));
				record.put("sval1" , String.format("%01d", i));
			}
			record.put("v"   , v);

			//１行分のデータを書き込む
			dataStore.writeData(key, record);
		}

		dataStore.commit();

		dataStore.close();
		System.out.println("10");

		long nanotime  = System.nanoTime();
		long nanotime2  = System.nanoTime();

		String sql1 = "";
		// no2 > 10 needs i >= 22, and no3 exists only for odd i, so the filtered rows are odd i
		// from 23 up with no2 = 11, 12, 13 and so on in that order. Skipping five and taking two
		// leaves i=33 and i=35, that is no 67 and 65, each with oder1 13, when offset and limit
		// apply after ordering as in standard SQL.
		sql1 = "select tbl.no , tbl.no3 as oder1   from xcc('設定01','DATA_02') as tbl where no2 > 10 and no3 is not null order by no2  offset 5 limit 2  ";
		System.out.println("sql1:" + sql1);
		long cnt = 0 ;
		try {
			try (Reader reader = new StringReader(sql1)) {

				Statement statement = new  CCJSqlParserManager().parse(reader);

				// Main処理
				XCSqlStatementElement element = new XCSqlStatementElement();
				StatementVisitor visitor = new XCSqlStatementVisitor(element);
				statement.accept(visitor);

				XCSqlExecuteParams params = new XCSqlExecuteParams();
				Object result = element.execute(params);

				if (result instanceof XCSqlDataStore) {
					XCSqlDataStore dataStore3 = (XCSqlDataStore)result;

					System.out.println("-- 集約 結果-----------------------------------------");
					while (dataStore3.hasNext()) {

						XCSqlDataRecord record = dataStore3.next();
						System.out.println(record);
						cnt++;
					}
					nanotime2 = printExectime(nanotime, nanotime2);

				}

				System.out.println("処理件数：" + cnt );

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sorts the existing rows of 設定01.DATA_01 in xccdata3.dat on two keys and limits the output.
	 * No rows are written here, so the result depends entirely on what an earlier run left in the
	 * file.
	 */
	public static void subtestOrderby() throws Exception{

		XCSqlConfigManager cnfMng = XCSqlConfigManager.getInstance();
		cnfMng.init("C:/Java/");

        // Truncates the default log, which here receives only the printExectime line.
        logWriteOutCsv_Clear();

		File dbmFile = new File("C:/temp/xccdata3.dat");
        XCDatabaseFileSystem.setDebugDBFile("設定01.DATA_01",dbmFile);

		XCDataJsonStore dataStore = new XCDataJsonStore(dbmFile, false);

		// コンフィグ
		XCDataJsonStoreConfig config = new XCDataJsonStoreConfig();
		config.setIndexFieldName("idx01","k");
		config.setIndexFieldName("idx02","id");
		config.setIndexFieldName("idx03","no");
		config.setIndexFieldName("idx05","value1");
		config.setIndexFieldName("idx06","bval1");
		config.setIndexFieldName("idx07","sval1");
		config.setIndexFieldName("idx09","no1");
		System.out.println("3");
		dataStore.open(config, 0);
		dataStore.init(config);

		dataStore.commit();
		dataStore.close();

		System.out.println("10");
		long nanotime  = System.nanoTime();
		long nanotime2  = System.nanoTime();

		String sql = "";

		sql = "select k,id,no,no1,no2,sval from 設定01.DATA_01 as tbl order by no2,sval limit 10  ";
		// The final assignment wins and gives the limit as the expression 10 +1 rather than a
		// literal.
		sql = "select k,id,no,no1,no2,sval from 設定01.DATA_01 as tbl order by no2,sval limit 10 +1 ";

		System.out.println("sql1:" + sql);
		long cnt = 0 ;
		try {
			try (Reader reader = new StringReader(sql)) {

				Statement statement = new  CCJSqlParserManager().parse(reader);

				// Main処理
				XCSqlStatementElement element = new XCSqlStatementElement();
				StatementVisitor visitor = new XCSqlStatementVisitor(element);
				statement.accept(visitor);

				XCSqlExecuteParams params = new XCSqlExecuteParams();
				Object result = element.execute(params);

				if (result instanceof XCSqlDataStore) {
					XCSqlDataStore dataStore3 = (XCSqlDataStore)result;

					System.out.println("-- 集約 結果-----------------------------------------");
					while (dataStore3.hasNext()) {

						XCSqlDataRecord record = dataStore3.next();

						System.out.println(record);

						cnt++;
					}
					nanotime2 = printExectime(nanotime, nanotime2);
				}

				System.out.println("処理件数：" + cnt );

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("終了");
	}


	/**
	 * Verifies the engine's ungrouped aggregates against values recomputed in Java. It refills
	 * 設定01.DATA_01 with 100 rows and runs one query for count, max, min and sum over value, value1
	 * and the nested v['value1']. It then reads every row with select *, accumulates the same
	 * figures and prints ★★ERROR★★ lines on any mismatch. Finally a column listing ordered by k is
	 * appended to ../TempLog/test_N.csv.
	 */
	public static void subtest() throws Exception{

		XCSqlConfigManager.getInstance();

		//行データ用ファイル
		File dbmFile = new File("C:/temp/xccdata2.dat");
		boolean debugListPrint = true;
		String testNoName = "test_N";
        long nanotime  = System.nanoTime();
        long nanotime2  = System.nanoTime();

		// Set to true so the table is cleared and refilled. With false, the rows already in
		// xccdata2.dat would be verified instead.
		Boolean makeDataFlg = true;
        XCDatabaseFileSystem.setDebugDBFile("設定01.DATA_01",dbmFile);

		XCDataJsonStore dataStore = new XCDataJsonStore(dbmFile, false);

		// コンフィグ
		XCDataJsonStoreConfig config = new XCDataJsonStoreConfig();
		config.setIndexFieldName("idx01","k");
		config.setIndexFieldName("idx02","id");
		config.setIndexFieldName("idx03","no");
		config.setIndexFieldName("idx05","value1");
		config.setIndexFieldName("idx06","bval1");
		config.setIndexFieldName("idx07","sval1");
		dataStore.open(config, 0);
		dataStore.init(config);

		if (makeDataFlg) {
			dataStore.removeAll(config);
			int debugcnt = 0;
			for (int i = 0; i < 100; i++) {
				Random rand = new Random();
				double  setval = rand.nextInt(200000) - rand.nextInt(200000)
									+ Double.parseDouble( String.format("%.8f", rand.nextDouble()));

				BigDecimal vval = new BigDecimal(setval);
				LinkedHashMap<String, Object> v = new LinkedHashMap<>();
				v.put("v", "ID" + String.format("%03d", i));
				v.put("no", new BigDecimal(i));
				v.put("bval", new BigDecimal(i));
				v.put("sval", String.format("%01d", i));
				v.put("value", new BigDecimal(setval));
				// ３の倍数のときだけ value1, bval1, sval1 を設定
				if( i % 3 == 0){
					v.put("value1", new BigDecimal(setval));
					v.put("bval1", new BigDecimal(i));
					v.put("sval1", String.format("%01d", i));
				}

				//データ用キー作成
				BigDecimal key = new BigDecimal(i);
				LinkedHashMap<String, Object> record = new LinkedHashMap<>();

				record.put("k"   , key);
				record.put("id"  , "ID" + String.format("%03d", i));
				record.put("no"  , new BigDecimal(i));
				record.put("bval"  , new BigDecimal(i));
				record.put("sval"  , String.format("%01d", i));
				record.put("value" , new BigDecimal(setval));
				// Top-level value1, bval1 and sval1 exist only for odd i (50 rows). Inside v they
				// exist only for multiples of 3 (34 rows: 0, 3, …, 99), so the two value1
				// aggregates cover different row sets.
				if (i  % 2 == 1) {
					record.put("value1" , new BigDecimal(setval));
					record.put("bval1" , new BigDecimal(i));
					record.put("sval1" , String.format("%01d", i));
				}
				record.put("v"   , v);

				//１行分のデータを書き込む
				dataStore.writeData(key, record);
				// With 100 rows this holds only for i=0, so one progress line is printed.
				if (i % 1000000 == 0 ) {
					System.out.print("i=" + i + "  debugcnt=" +  ++debugcnt + "   ");
					nanotime2 = printExectime(nanotime, nanotime2);
				}
			}
		}
		dataStore.commit();

		dataStore.close();

		nanotime  = System.nanoTime();
		nanotime2  = System.nanoTime();

		String sql1 = null;
		String sql2 = null;
		String sql3 = null;
		String wWhere = "";
		String wOrder = "";
		String wGroup = "";

		wWhere = " where ( ( 100 < no ) and  (   no < 105 ) ) and ( id > 'ID102')  ";
		// The filter assigned just above is replaced by an empty string, so every query in this
		// scenario covers all 100 rows.
		wWhere = "";
		wOrder = "";
		 wGroup = "group by ";


		 // Each aggregate gets an alias so the result loop can read it by name. v['value1']
		 // addresses a key inside the nested map v.
		 sql1 = "select count(id) as dcnt , max(value) as dmax ,  min(value) as dmin , sum(value) as dsum , count(value1) as dcnt1 , max(value1) as dmax1 ,  min(value1) as dmin1 , sum(value1) as dsum1 ";
		 sql1 += "  , max(v['value1']) as dmax2 ,  min(v['value1']) as dmin2 , sum(v['value1']) as dsum2";
		 sql1 += " from 設定01.DATA_01 "+ wWhere +" "+wWhere+" "+wOrder;

		sql2 = "select * from 設定01.DATA_01 as tbl "+ wWhere +" "+wOrder;
		sql3 = "select k,id,no,bval,sval,bval1,sval1,v['no'] as vno ,v['bval'] as vbval,v['sval'] as vsval,v['bval1'] as vbval1,v['sval1'] as vsval1 from 設定01.DATA_01 as tbl "+ wWhere +" order by k";

		debugListPrint = false;

		double retCount = 0;
		double retCount1 = 0;
		double retCount2 = 0;
		double comCount1 = 0;

		// The recomputed (com*) and reported (ret*) holders start at ±999999999999, far outside
		// the ±200000 range of value, so the first row seen replaces the max and min seeds. Sums
		// start at 0.0.
		BigDecimal retMax = new BigDecimal("-999999999999");
		BigDecimal comMax = new BigDecimal("-999999999999");
		BigDecimal retMax1 = new BigDecimal("-999999999999");
		BigDecimal comMax1 = new BigDecimal("-999999999999");
		BigDecimal retMax2 = new BigDecimal("-999999999999");
		BigDecimal comMax2 = new BigDecimal("-999999999999");

		BigDecimal retMin = new BigDecimal("999999999999");
		BigDecimal comMin = new BigDecimal("999999999999");
		BigDecimal retMin1 = new BigDecimal("999999999999");
		BigDecimal comMin1 = new BigDecimal("999999999999");
		BigDecimal retMin2 = new BigDecimal("999999999999");
		BigDecimal comMin2 = new BigDecimal("999999999999");

		BigDecimal retSum = new BigDecimal("0.0");
		BigDecimal comSum = new BigDecimal("0.0");
		BigDecimal retSum1 = new BigDecimal("0.0");
		BigDecimal comSum1 = new BigDecimal("0.0");
		BigDecimal retSum2 = new BigDecimal("0.0");
		BigDecimal comSum2 = new BigDecimal("0.0");

		System.out.println("retMin=" +retMin );

        nanotime  = System.nanoTime();
        nanotime2  = System.nanoTime();
		System.out.println("sql1:" + sql1);
		try {
			// 集計
			try (Reader reader = new StringReader(sql1)) {

				Statement statement = new  CCJSqlParserManager().parse(reader);
				// Main処理
				XCSqlStatementElement element = new XCSqlStatementElement();
				StatementVisitor visitor = new XCSqlStatementVisitor(element);
				statement.accept(visitor);

				XCSqlExecuteParams params = new XCSqlExecuteParams();
				Object result = element.execute(params);
				if (result instanceof XCSqlDataStore) {
					XCSqlDataStore dataStore2 = (XCSqlDataStore)result;

					System.out.println("-- 集約 結果-----------------------------------------");
					while (dataStore2.hasNext()) {

						XCSqlDataRecord record = dataStore2.next();
						System.out.println(record);
						// Counts go through toString and Double.parseDouble, so the check works
						// whatever numeric type the engine returns for count. In the data written
						// above, 100 rows have id and 50 have value1.
						retCount = Double.parseDouble(record.get("dcnt").toString());
						retCount1 = Double.parseDouble(record.get("dcnt1").toString());
						// Max, min and sum are cast straight to BigDecimal, so any other returned
						// type raises ClassCastException, which ends the loop and is printed by
						// the catch. If more than one record arrives, the last one's values are
						// kept.
						retMax = (BigDecimal)record.get("dmax");
						retMin = (BigDecimal)record.get("dmin");
						retSum = (BigDecimal)record.get("dsum");
						retMax1 = (BigDecimal)record.get("dmax1");
						retMin1 = (BigDecimal)record.get("dmin1");
						retSum1 = (BigDecimal)record.get("dsum1");
						retMax2 = (BigDecimal)record.get("dmax2");
						retMin2 = (BigDecimal)record.get("dmin2");
						retSum2 = (BigDecimal)record.get("dsum2");
					}
					nanotime2 = printExectime(nanotime, nanotime2);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// These stay true until a non-null top-level or nested value1 is seen. They gate the
		// value1 comparisons below, so seeds are never compared with aggregates when no such value
		// exists.
		Boolean isval1Null1 = true;
		Boolean isval1Null2 = true;
		System.out.println("sql2:" + sql2);
		try {
			try (Reader reader = new StringReader(sql2)) {

				Statement statement = new  CCJSqlParserManager().parse(reader);
				// Main処理
				XCSqlStatementElement element = new XCSqlStatementElement();
				StatementVisitor visitor = new XCSqlStatementVisitor(element);
				statement.accept(visitor);

				XCSqlExecuteParams params = new XCSqlExecuteParams();
				Object result = element.execute(params);

				if (result instanceof XCSqlDataStore) {
					XCSqlDataStore dataStore2 = (XCSqlDataStore)result;
					BigDecimal getwk;

					System.out.println("-- 個別 結果-----------------------------------------");
					while (dataStore2.hasNext()) {
						XCSqlDataRecord record = dataStore2.next();
						retCount2++;
						// value is used without a null check because every row written above has
						// it. A row lacking it would throw NullPointerException at compareTo.
						getwk = (BigDecimal)record.get("value");
						if (getwk.compareTo(comMax) > 0) {
							comMax = getwk;
						}
						if (getwk.compareTo(comMin) < 0)	comMin = getwk;
						comSum = comSum.add(getwk);

						// value1 is optional, so nulls are skipped and comCount1 counts only
						// present values, matching what count(value1) reports.
						getwk = (BigDecimal)record.get("value1");
						if (getwk != null) {
							isval1Null1 = false;
							comCount1++;
							if (getwk.compareTo(comMax1) > 0) comMax1 = getwk;
							if (getwk.compareTo(comMin1) < 0)	comMin1 = getwk;
							comSum1 = comSum1.add(getwk);
						}

						// The nested v field is cast back to LinkedHashMap. If the engine returns
						// it as any other class, ClassCastException ends the loop.
						LinkedHashMap<String, Object> v = (LinkedHashMap<String, Object>) record.get("v");
						getwk = (BigDecimal)v.get("value1");
						if (getwk != null) {
							isval1Null2 = false;
							if (getwk.compareTo(comMax2) > 0) comMax2 = getwk;
							if (getwk.compareTo(comMin2) < 0)	comMin2 = getwk;
							comSum2 = comSum2.add(getwk);
						}

					}
					nanotime2 = printExectime(nanotime, nanotime2);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Compares the aggregate count with the rows seen by select *, and count(value1) with the
		// non-null value1 count. Doubles are compared with !=, which is exact for whole counts
		// such as 100 and 50.
		if (retCount != retCount2 || retCount1 != comCount1) {
			String oMsg = "★★ERROR★★出力件数が違います。 retCount[" +retCount +"]retCount1["+retCount1 +"]retCount2["+retCount2+"]";
			System.out.println(oMsg);
		}

		// compareTo ignores scale, so a reported 12.50 and a recomputed 12.5 count as equal, which
		// BigDecimal.equals would not.
		if (retMax.compareTo(comMax)  != 0) System.out.println("★★ERROR★★最大値が違います。 retMax[" +retMax +"]comNax["+comMax +"]");
		if (retMin.compareTo(comMin)  != 0) System.out.println("★★ERROR★★最小値が違います。 retMim[" +retMin +"]comMin["+comMin +"]");
		if (retSum.compareTo(comSum)  != 0) System.out.println("★★ERROR★★合計値が違います。 retSum[" +retSum +"]comSum["+comSum +"]");

		// Runs only when at least one top-level value1 was seen, since otherwise the com*1 holders
		// still contain their seeds.
		if (isval1Null1 == false) {
			if (retMax1.compareTo(comMax1)  != 0) System.out.println("★★ERROR★★最大値が違います。 retMax1[" +retMax1 +"]comNax1["+comMax1 +"]");
			if (retMin1.compareTo(comMin1)  != 0) System.out.println("★★ERROR★★最小値が違います。 retMim1[" +retMin1 +"]comMin1["+comMin1 +"]");
			if (retSum1.compareTo(comSum1)  != 0) System.out.println("★★ERROR★★合計値が違います。 retSum1[" +retSum1 +"]comSum1["+comSum1 +"]");
		}
		if (isval1Null2 == false) {
			if (retMax2.compareTo(comMax2)  != 0) System.out.println("★★ERROR★★最大値が違います。 retMax2[" +retMax2 +"]comNax2["+comMax2 +"]");
			if (retMin2.compareTo(comMin2)  != 0) System.out.println("★★ERROR★★最小値が違います。 retMim2[" +retMin2 +"]comMin2["+comMin2 +"]");
			if (retSum2.compareTo(comSum2)  != 0) System.out.println("★★ERROR★★合計値が違います。 retSum2[" +retSum2 +"]comSum2["+comSum2 +"]");
		}
		System.out.println("----------------------------------------------");
		// intValue truncates toward zero, so a max of 199998.73 prints as 199998 and a min of
		// -199998.73 as -199998.
		String oMsg = "END  retCount[" +retCount +"]comMax["+comMax.intValue() +"]comMin["+comMin.intValue() +"]comSum["+comSum.intValue() +"]";
			oMsg += "comMax1["+comMax1.intValue() +"]comMin1["+comMin1.intValue() +"]comSum1["+comSum1.intValue() +"]";
			oMsg += "comMax2["+comMax2.intValue() +"]comMin2["+comMin2.intValue() +"]comSum2["+comSum2.intValue() +"]";
		System.out.println(oMsg);


		long cnt = 0 ;
		System.out.println("sql1:" + sql3);
		try {
			try (Reader reader = new StringReader(sql3)) {

				Statement statement = new  CCJSqlParserManager().parse(reader);
				// Main処理
				XCSqlStatementElement element = new XCSqlStatementElement();
				StatementVisitor visitor = new XCSqlStatementVisitor(element);
				statement.accept(visitor);

				XCSqlExecuteParams params = new XCSqlExecuteParams();
				Object result = element.execute(params);
				if (result instanceof XCSqlDataStore) {
					XCSqlDataStore dataStore2 = (XCSqlDataStore)result;

					System.out.println("-- 集約 結果-----------------------------------------");
					while (dataStore2.hasNext()) {

						XCSqlDataRecord record = dataStore2.next();
						if( debugListPrint == true) System.out.println(record);
						// Each listing row is appended to ../TempLog/test_N.csv. That file is
						// never truncated in this scenario, so successive runs accumulate.
						logWriteOutCsv(testNoName, record.toString() );
						cnt++;
					}
					nanotime2 = printExectime(nanotime, nanotime2);
				}

				System.out.println("処理件数：" + cnt );
				logWriteOutCsv(testNoName, "処理件数：" + cnt );

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The full-table dump below runs only when isAllList is set to true.
		boolean isAllList = false;
		if( isAllList == true ) {
			String sqlAll = "";
			sqlAll = "select * from テス設定01.DATA_01";
			System.out.println("-------------- 以下全部 -----------------------------");
			logWriteOutCsv(testNoName, "-------------- 以下全部 -----------------------------");
			logWriteOutCsv(testNoName, sqlAll  );
			cnt = 0 ;
			try {
				try (Reader reader = new StringReader(sqlAll)) {

					Statement statement = new  CCJSqlParserManager().parse(reader);
					// Main処理
					XCSqlStatementElement element = new XCSqlStatementElement();
					StatementVisitor visitor = new XCSqlStatementVisitor(element);
					statement.accept(visitor);

					XCSqlExecuteParams params = new XCSqlExecuteParams();
					Object result = element.execute(params);

					if (result instanceof XCSqlDataStore) {
						XCSqlDataStore dataStore3 = (XCSqlDataStore)result;

						System.out.println("-------------------------------------------");
						logWriteOutCsv(testNoName, "-------------------------------------------");
						while (dataStore3.hasNext()) {
							dataStore3.next();
							cnt++;
						}
					}
					System.out.println("処理件数：" + cnt );
					logWriteOutCsv(testNoName, "処理件数：" + cnt );

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		System.out.println("終了");

	}

	/**
	 * Verifies grouped aggregates the way subtest verifies ungrouped ones. After writing 100 rows
	 * to 設定01.DATA_01 in xccdata4.dat, it runs a GROUP BY no1 query filtered on sval1 and stores
	 * each returned group at the next array index. It then walks a select * in the same order,
	 * starting a new index whenever no1 changes, and compares both sets index by index. Results
	 * are logged to test_N2, which is truncated at the start.
	 */
	public static void subtestGroupBy() throws Exception{

		XCSqlConfigManager.getInstance();

		//行データ用ファイル
		File dbmFile = new File("C:/temp/xccdata4.dat");
		boolean debugListPrint = false;
		String testNoName = "test_N2";
        long nanotime  = System.nanoTime();
        long nanotime2  = System.nanoTime();

        logWriteOutCsv_Clear(testNoName);

		Boolean makeDataFlg = true;
        XCDatabaseFileSystem.setDebugDBFile("設定01.DATA_01",dbmFile);

		XCDataJsonStore dataStore = new XCDataJsonStore(dbmFile, false);

		// コンフィグ
		XCDataJsonStoreConfig config = new XCDataJsonStoreConfig();
		config.setIndexFieldName("idx01","k");
		config.setIndexFieldName("idx02","id");
		config.setIndexFieldName("idx03","no");
		config.setIndexFieldName("idx05","value1");
		config.setIndexFieldName("idx06","bval1");
		config.setIndexFieldName("idx07","sval1");
		config.setIndexFieldName("idx08","no1");
		config.setIndexFieldName("idx09","no2");
		dataStore.open(config, 0);
		dataStore.init(config);

		if (makeDataFlg) {
			dataStore.removeAll(config);
			int debugcnt = 0;
			for (int i = 0; i < 100; i++) {
				Random rand = new Random();
				double  setval = rand.nextInt(200000) - rand.nextInt(200000)
									+ Double.parseDouble( String.format("%.8f", rand.nextDouble()));

				BigDecimal vval = new BigDecimal(setval);
				LinkedHashMap<String, Object> v = new LinkedHashMap<>();
				v.put("v", "ID" + String.format("%03d", i));
				v.put("no", new BigDecimal(i));
				v.put("bval", new BigDecimal(i));
				v.put("sval", String.format("%01d", i));
				v.put("value", new BigDecimal(setval));
				// ３の倍数のときだけ value1, bval1, sval1 を設定
				if( i % 3 == 0){
					v.put("value1", new BigDecimal(setval));
					v.put("bval1", new BigDecimal(i));
					v.put("sval1", String.format("%01d", i));
				}

				//データ用キー作成
				BigDecimal key = new BigDecimal(i);
				LinkedHashMap<String, Object> record = new LinkedHashMap<>();

				record.put("k"   , key);
				record.put("id"  , "ID" + String.format("%03d", i));
				record.put("no"  , new BigDecimal(i));
				// no1 = i/10 groups rows in tens from 0 to 9. no2 = (100 - i)/10 runs from 10 at
				// i=0 down to 1.
				record.put("no1"   , new BigDecimal(i/10));
				record.put("no2"   , new BigDecimal((100-i)/10));
				record.put("bval"  , new BigDecimal(i));
				record.put("sval"  , String.format("%01d", i));
				record.put("value" , new BigDecimal(setval));
				if (i  % 2 == 1) {
					record.put("value1" , new BigDecimal(setval));
					record.put("bval1" , new BigDecimal(i));
					// Only odd i get sval1, and it embeds a newline between the two kana runs, so
					// only these 50 rows can match the LIKE filter below. no4 is the String form
					// of (100 - i)/10.
					record.put("sval1" , String.format("%01d", i)+"あいう\nかきく" );
					record.put("no3" , new BigDecimal(i/10));
					record.put("no4" , String.format("%01d", (100-i)/10 ));
				}
				record.put("v"   , v);

				//１行分のデータを書き込む
				dataStore.writeData(key, record);
				if (i % 1000000 == 0 ) {
					System.out.print("i=" + i + "  debugcnt=" +  ++debugcnt + "   ");
					nanotime2 = printExectime(nanotime, nanotime2);
				}
			}
		}
		dataStore.commit();

		dataStore.close();

		nanotime  = System.nanoTime();
		nanotime2  = System.nanoTime();

		String sql1 = null;
		String sql2 = null;
		String sql3 = null;
		String wCol1 = "";
		String wWhere = "";
		String wOrderby = "";
		String wGroup = "";
		String wLimit = "";


		wCol1 = "no1";
		// The Java escape puts a real newline character inside the SQL literal, so the pattern
		// targets sval1 values containing a line break. With the data above, those are the 50
		// odd-i rows, five per no1 value.
		wWhere = " where sval1 like '%\n%' ";
		wGroup = "group by " + wCol1;
		// Both queries sort on no1 descending, so the k-th aggregate record and the k-th run of
		// equal no1 in sql2 describe the same group. Index 0 is no1=9 (odd i from 91 to 99) and
		// index 9 is no1=0 (odd i from 1 to 9). Changing one ORDER BY without the other misaligns
		// every comparison.
		wOrderby = "order by " + wCol1 + " desc ";

		sql1 = "select " + wCol1
				+ ", count(id) as dcnt , max(value) as dmax ,  min(value) as dmin , sum(value) as dsum , count(value1) as dcnt1 , max(value1) as dmax1 ,  min(value1) as dmin1 , sum(value1) as dsum1 ";
		sql1 += "  , max(v['value1']) as dmax2 ,  min(v['value1']) as dmin2 , sum(v['value1']) as dsum2";
		sql1 += " from 設定01.DATA_01 ";
		sql1 += wWhere + " " + wGroup + " " + wOrderby + " " + "   ";

		sql2 = "select * from 設定01.DATA_01 as tbl "+ wWhere +" "+wOrderby;
		sql3 = "select k,id,no,bval,sval,bval1,sval1,v['no'] as vno ,v['bval'] as vbval,v['sval'] as vsval,v['bval1'] as vbval1,v['sval1'] as vsval1 from 設定01.DATA_01 as tbl "+ wWhere +" order by k";

		debugListPrint = false;

		double retCount[];
		double retCount1[];
		double retCount2[];

		BigDecimal retMax[];
		BigDecimal comMax[];
		BigDecimal retMax1[];
		BigDecimal comMax1[];
		BigDecimal retMax2[];
		BigDecimal comMax2[];
		BigDecimal retMin[];
		BigDecimal comMin[];
		BigDecimal retMin1[];
		BigDecimal comMin1[];
		BigDecimal retMin2[];
		BigDecimal comMin2[];

		BigDecimal retSum[];
		BigDecimal comSum[];
		BigDecimal retSum1[];
		BigDecimal comSum1[];
		BigDecimal retSum2[];
		BigDecimal comSum2[];

		// The arrays are sized 1000, but only indices 0 to 99 are seeded below. The per-group
		// loops touch indices up to grNo, so more than 100 groups would reach null slots and
		// throw. This data produces at most 10 groups.
		retCount = new double[1000];
		retCount1 = new double[1000];
		retCount2 = new double[1000];

		retMax = new BigDecimal[1000];
		comMax = new BigDecimal[1000];
		retMax1 = new BigDecimal[1000];
		comMax1 = new BigDecimal[1000];
		retMax2 = new BigDecimal[1000];
		comMax2 = new BigDecimal[1000];

		retMin = new BigDecimal[1000];
		comMin = new BigDecimal[1000];
		retMin1 = new BigDecimal[1000];
		comMin1 = new BigDecimal[1000];
		retMin2 = new BigDecimal[1000];
		comMin2 = new BigDecimal[1000];

		retSum = new BigDecimal[1000];
		comSum = new BigDecimal[1000];
		retSum1 = new BigDecimal[1000];
		comSum1 = new BigDecimal[1000];
		retSum2 = new BigDecimal[1000];
		comSum2 = new BigDecimal[1000];

		for(int i = 0; i < 100; i++){
			retMax[i] = new BigDecimal("-999999999999");
			comMax[i] = new BigDecimal("-999999999999");
			retMax1[i] = new BigDecimal("-999999999999");
			comMax1[i] = new BigDecimal("-999999999999");
			retMax2[i] = new BigDecimal("-999999999999");
			comMax2[i] = new BigDecimal("-999999999999");

			retMin[i] = new BigDecimal("999999999999");
			comMin[i] = new BigDecimal("999999999999");
			retMin1[i] = new BigDecimal("999999999999");
			comMin1[i] = new BigDecimal("999999999999");
			retMin2[i] = new BigDecimal("999999999999");
			comMin2[i] = new BigDecimal("999999999999");

			retSum[i] = new BigDecimal("0.0");
			comSum[i] = new BigDecimal("0.0");
			retSum1[i] = new BigDecimal("0.0");
			comSum1[i] = new BigDecimal("0.0");
			retSum2[i] = new BigDecimal("0.0");
			comSum2[i] = new BigDecimal("0.0");
		}

		System.out.println("retMin=" +retMin );

        nanotime  = System.nanoTime();
        nanotime2  = System.nanoTime();

		logWriteOutCsv(testNoName, "----------------------------------------------");
		logWriteOutCsv(testNoName, "---- 集約 ------------------------------------------");
		logWriteOutCsv(testNoName, "----------------------------------------------");

		int     getcount = 0;

		logWriteOutCsv(testNoName, "sql1:" + sql1);
		try {
			// 集計
			try (Reader reader = new StringReader(sql1)) {

				Statement statement = new  CCJSqlParserManager().parse(reader);
				// Main処理
				XCSqlStatementElement element = new XCSqlStatementElement();
				StatementVisitor visitor = new XCSqlStatementVisitor(element);
				statement.accept(visitor);

				XCSqlExecuteParams params = new XCSqlExecuteParams();
				Object result = element.execute(params);
				if (result instanceof XCSqlDataStore) {
					XCSqlDataStore dataStore2 = (XCSqlDataStore)result;

					logWriteOutCsv(testNoName, "-- 集約 結果-----------------------------------------");
					while (dataStore2.hasNext()) {

						XCSqlDataRecord record = dataStore2.next();
						logWriteOutCsv(testNoName, record.toString());
						// getcount advances once per aggregate record, so the arrays are filled in
						// the order the engine returns groups.
						retCount[getcount] = Double.parseDouble(record.get("dcnt").toString());
						retCount1[getcount] = Double.parseDouble(record.get("dcnt1").toString());
						retMax[getcount] = (BigDecimal)record.get("dmax");
						retMin[getcount] = (BigDecimal)record.get("dmin");
						retSum[getcount] = (BigDecimal)record.get("dsum");
						retMax1[getcount] = (BigDecimal)record.get("dmax1");
						retMin1[getcount] = (BigDecimal)record.get("dmin1");
						retSum1[getcount] = (BigDecimal)record.get("dsum1");
						retMax2[getcount] = (BigDecimal)record.get("dmax2");
						retMin2[getcount] = (BigDecimal)record.get("dmin2");
						retSum2[getcount] = (BigDecimal)record.get("dsum2");
						getcount++;
					}
					nanotime2 = printExectime(nanotime, nanotime2);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		logWriteOutCsv(testNoName, "----------------------------------------------");
		logWriteOutCsv(testNoName, "---- 個別 ------------------------------------------");
		logWriteOutCsv(testNoName, "----------------------------------------------");

		Boolean isval1Null1 = true;
		Boolean isval1Null2 = true;
		// grNo starts at -1 and old_Value at zero, so the first row opens group 0 only when its
		// no1 differs from zero. Here the first row has no1=9: grNo becomes 0 and old_Value 9. The
		// following no1=9 rows keep that index, the first no1=8 row moves it to 1, and it ends at
		// 9 after the no1=0 run.
		int grNo = -1;
		BigDecimal old_Value =  new BigDecimal(0);
		BigDecimal retvalueK = null;
		logWriteOutCsv(testNoName, "sql2:" + sql2);
		try {
			try (Reader reader = new StringReader(sql2)) {

				Statement statement = new  CCJSqlParserManager().parse(reader);
				// Main処理
				XCSqlStatementElement element = new XCSqlStatementElement();
				StatementVisitor visitor = new XCSqlStatementVisitor(element);
				statement.accept(visitor);

				XCSqlExecuteParams params = new XCSqlExecuteParams();
				Object result = element.execute(params);

				if (result instanceof XCSqlDataStore) {
					XCSqlDataStore dataStore2 = (XCSqlDataStore)result;
					BigDecimal getwk;

					logWriteOutCsv(testNoName, "-- 個別 結果 START -----------------------------------------");
					while (dataStore2.hasNext()) {
						XCSqlDataRecord record = dataStore2.next();
						logWriteOutCsv(testNoName, " record.get(" + wCol1 + ") =" + record.get(wCol1) );

						retvalueK = null;
						if (record.get(wCol1) != null) {
							// The key goes through toString into a new BigDecimal, so numeric and
							// String keys such as 5 and "5" compare equal. Non-numeric text throws
							// NumberFormatException, which ends the loop through the outer catch.
							retvalueK = new BigDecimal(record.get(wCol1).toString());
						}

						logWriteOutCsv(testNoName, "GETDATA grNo="+grNo+ "  old_Value=" + old_Value +  "   retvalueK=" + retvalueK );

						// グループ化項目の値が変わったらグループ番号を進める
						if (old_Value != null || retvalueK != null ) {
							// A change is counted when exactly one of the old and new keys is
							// null, or when both are non-null and differ numerically. Two
							// consecutive nulls fail the outer test and stay in the same group.
							if (old_Value == null || retvalueK == null) {
								logWriteOutCsv(testNoName, "CHG grNo="+grNo+ "  old_Value=" + old_Value +  "   retvalueK=" + retvalueK );
								old_Value = retvalueK;
								grNo++;
							}else if (old_Value.compareTo(retvalueK) != 0) {
								logWriteOutCsv(testNoName, "CHG grNo="+grNo+ "  old_Value=" + old_Value +  "   retvalueK=" + retvalueK );
								old_Value = retvalueK;
								grNo++;
							}
						}

						// Rows seen before any change, while grNo is still -1, are skipped rather
						// than indexing the arrays with -1.
						if( grNo < 0 ) {
							continue;
						}
						retCount2[grNo]++;
						getwk = (BigDecimal)record.get("value");
						if (getwk.compareTo(comMax[grNo]) > 0) {
							comMax[grNo] = getwk;
							System.out.println("grNo=" + grNo + "  + =" +  getwk);
						}
						if (getwk.compareTo(comMin[grNo]) < 0)	comMin[grNo] = getwk;
						comSum[grNo] = comSum[grNo].add(getwk);

						getwk = (BigDecimal)record.get("value1");
						if (getwk != null) {
							isval1Null1 = false;
							if (getwk.compareTo(comMax1[grNo]) > 0) comMax1[grNo] = getwk;
							if (getwk.compareTo(comMin1[grNo]) < 0)	comMin1[grNo] = getwk;
							comSum1[grNo] = comSum1[grNo].add(getwk);
						}

						LinkedHashMap<String, Object> v = (LinkedHashMap<String, Object>) record.get("v");
						getwk = (BigDecimal)v.get("value1");
						if (getwk != null) {
							isval1Null2 = false;
							if (getwk.compareTo(comMax2[grNo]) > 0) comMax2[grNo] = getwk;
							if (getwk.compareTo(comMin2[grNo]) < 0)	comMin2[grNo] = getwk;
							comSum2[grNo] = comSum2[grNo].add(getwk);
						}

						logWriteOutCsv(testNoName, record.toString() );
					}
					nanotime2 = printExectime(nanotime, nanotime2);
					logWriteOutCsv(testNoName, "-- 個別 結果 END  grNo=" + grNo +" -----------------------------------------");
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Checks groups 0 through grNo inclusive, grNo being the last index assigned while reading
		// sql2. If the aggregate query returned fewer groups, the ret* slots past getcount still
		// hold their seeds or zero and are reported as mismatches.
		for(int i=0;i<=grNo;i++){
			logWriteOutCsv(testNoName, "CHECK grno="+grNo );
			// All three counts must agree here: count(id), count(value1) and the recomputed row
			// count. The filter keeps only rows that have value1, so each group gives 5, 5 and 5.
			if (retCount[i] != retCount1[i] || retCount1[i] != retCount2[i]) {
				String oMsg = "★★ERROR★★出力件数が違います。 retCount[" +retCount[i] +"]retCount1["+retCount1[i] +"]retCount2["+retCount2[i]+"]";
				logWriteOutCsv(testNoName, oMsg);
				System.out.println(oMsg);
			}
			if (retMax[i].compareTo(comMax[i])  != 0){
				String oMsg = "★★ERROR★★最大値が違います。 retMax[" +retMax[i] +"]comNax["+comMax[i] +"]";
				logWriteOutCsv(testNoName, oMsg);
				System.out.println(oMsg);
			}
			if (retMin[i].compareTo(comMin[i])  != 0){
				String oMsg = "★★ERROR★★最小値が違います。 retMim[" +retMin[i] +"]comMin["+comMin[i] +"]";
				logWriteOutCsv(testNoName, oMsg);
				System.out.println(oMsg);
			}
			if (retSum[i].compareTo(comSum[i])  != 0){
				String oMsg = "★★ERROR★★合計値が違います。 retSum[" +retSum[i] +"]comSum["+comSum[i] +"]";
				logWriteOutCsv(testNoName, oMsg);
				System.out.println(oMsg);
			}
			// A null reported max is flagged whenever the recomputed slot is non-null. Below index
			// 100 that slot always holds at least its seed, so a group with no value1 at all is
			// reported.
			if (retMax1[i] != null) {
				if (retMax1[i].compareTo(comMax1[i]) != 0) {
					String oMsg = "★★ERROR★★最大値が違います。 retMax1[" + retMax1[i] + "]comNax1[" + comMax1[i] + "]";
					logWriteOutCsv(testNoName, oMsg);
					System.out.println(oMsg);
				}
			}else if (comMax1[i] != null) {
				String oMsg = "★★ERROR★★最大値が違います。 retMax1[" +retMax1[i] +"]comNax1["+comMax1[i] +"]";
				logWriteOutCsv(testNoName, oMsg);
				System.out.println(oMsg);
			}
			if (retMin1[i] != null) {
				if (retMin1[i].compareTo(comMin1[i]) != 0) {
					String oMsg = "★★ERROR★★最小値が違います。 retMim1[" + retMin1[i] + "]comMin1[" + comMin1[i] + "]";
					logWriteOutCsv(testNoName, oMsg);
					System.out.println(oMsg);
				}
			}else if (comMin1[i] != null) {
				String oMsg = "★★ERROR★★最小値が違います。 retMim1[" +retMin1[i] +"]comMin1["+comMin1[i] +"]";
				logWriteOutCsv(testNoName, oMsg);
				System.out.println(oMsg);
			}
			if (retSum1[i] != null) {
				if (retSum1[i].compareTo(comSum1[i]) != 0) {
					String oMsg = "★★ERROR★★合計値が違います。 retSum1[" + retSum1[i] + "]comSum1[" + comSum1[i] + "]";
					logWriteOutCsv(testNoName, oMsg);
					System.out.println(oMsg);
				}
			}else if (comSum1[i] != null) {
				String oMsg = "★★ERROR★★合計値が違います。 retSum1[" +retSum1[i] +"]comSum1["+comSum1[i] +"]";
				logWriteOutCsv(testNoName, oMsg);
				System.out.println(oMsg);
			}
			// Nested v.value1 exists only for multiples of 3. Among the odd rows kept by the
			// filter these are 3, 9, 15 and so on, every six, so each no1 band of ten has at least
			// one (3 and 9 for no1=0, 93 and 99 for no1=9).
			if (retMax2[i] != null) {
				if (retMax2[i].compareTo(comMax2[i]) != 0) {
					String oMsg = "★★ERROR★★最大値が違います。 retMax2[" + retMax2[i] + "]comNax2[" + comMax2[i] + "]";
					logWriteOutCsv(testNoName, oMsg);
					System.out.println(oMsg);
				}
			}else if (comMax2[i] != null) {
				String oMsg = "★★ERROR★★最大値が違います。 retMax2[" +retMax2[i] +"]comNax2["+comMax2[i] +"]";
				logWriteOutCsv(testNoName, oMsg);
				System.out.println(oMsg);
			}
			if (retMin2[i] != null) {
				if (retMin2[i].compareTo(comMin2[i]) != 0) {
					String oMsg = "★★ERROR★★最小値が違います。 retMim2[" + retMin2[i] + "]comMin2[" + comMin2[i] + "]";
					logWriteOutCsv(testNoName, oMsg);
					System.out.println(oMsg);
				}
			}else if (comMin2[i] != null) {
				String oMsg = "★★ERROR★★最小値が違います。 retMim2[" +retMin2[i] +"]comMin2["+comMin2[i] +"]";
				logWriteOutCsv(testNoName, oMsg);
				System.out.println(oMsg);
			}
			if (retSum2[i] != null) {
				if (retSum2[i].compareTo(comSum2[i]) != 0) {
					String oMsg = "★★ERROR★★合計値が違います。 retSum2[" + retSum2[i] + "]comSum2[" + comSum2[i] + "]";
					logWriteOutCsv(testNoName, oMsg);
					System.out.println(oMsg);
				}
			}else if (comSum2[i] != null) {
				String oMsg = "★★ERROR★★合計値が違います。 retSum2[" +retSum2[i] +"]comSum2["+comSum2[i] +"]";
				logWriteOutCsv(testNoName, oMsg);
				System.out.println(oMsg);
			}
			logWriteOutCsv(testNoName, "----------------------------------------------");
			String oMsg = "END  i=" + i + " retCount[" +retCount[i] +"]comMax["+comMax[i].intValue() +"]comMin["+comMin[i].intValue() +"]comSum["+comSum[i].intValue() +"]";
				oMsg += "comMax1["+comMax1[i].intValue() +"]comMin1["+comMin1[i].intValue() +"]comSum1["+comSum1[i].intValue() +"]";
				oMsg += "comMax2["+comMax2[i].intValue() +"]comMin2["+comMin2[i].intValue() +"]comSum2["+comSum2[i].intValue() +"]";
			logWriteOutCsv(testNoName, oMsg);
			System.out.println(oMsg);
		}

		logWriteOutCsv(testNoName, "----------------------------------------------");
		logWriteOutCsv(testNoName, "---- 集約 ------------------------------------------");
		logWriteOutCsv(testNoName, "----------------------------------------------");

		logWriteOutCsv(testNoName, "sql3:" + sql3);
		// getcount is reused as a plain row counter for the listing queries once its role as
		// aggregate index is over.
		getcount = 0;
		try {
			try (Reader reader = new StringReader(sql3)) {

				Statement statement = new  CCJSqlParserManager().parse(reader);
				// Main処理
				XCSqlStatementElement element = new XCSqlStatementElement();
				StatementVisitor visitor = new XCSqlStatementVisitor(element);
				statement.accept(visitor);

				XCSqlExecuteParams params = new XCSqlExecuteParams();
				Object result = element.execute(params);
				if (result instanceof XCSqlDataStore) {
					XCSqlDataStore dataStore2 = (XCSqlDataStore)result;

					logWriteOutCsv(testNoName, "---集約 結果-------------------------------------------");
					while (dataStore2.hasNext()) {

						XCSqlDataRecord record = dataStore2.next();
						if( debugListPrint == true) System.out.println(record);
						logWriteOutCsv(testNoName, record.toString() );
						getcount++;
					}
					nanotime2 = printExectime(nanotime, nanotime2);
				}

				logWriteOutCsv(testNoName, "処理件数：" + getcount );

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The full-table dump runs here, logging every row of 設定01.DATA_01 without the sval1
		// filter.
		boolean isAllList = true;
		if( isAllList == true ) {
			String sqlAll = "";
			sqlAll = "select * from 設定01.DATA_01";
			logWriteOutCsv(testNoName, "-------------- 以下全部 -----------------------------");
			logWriteOutCsv(testNoName, sqlAll  );
			getcount = 0 ;
			try {
				try (Reader reader = new StringReader(sqlAll)) {

					Statement statement = new  CCJSqlParserManager().parse(reader);
					// Main処理
					XCSqlStatementElement element = new XCSqlStatementElement();
					StatementVisitor visitor = new XCSqlStatementVisitor(element);
					statement.accept(visitor);

					XCSqlExecuteParams params = new XCSqlExecuteParams();
					Object result = element.execute(params);

					if (result instanceof XCSqlDataStore) {
						XCSqlDataStore dataStore3 = (XCSqlDataStore)result;

						System.out.println("-------------------------------------------");
						logWriteOutCsv(testNoName, "-------------------------------------------");
						while (dataStore3.hasNext()) {
							XCSqlDataRecord record = dataStore3.next();
							logWriteOutCsv(testNoName, record.toString() );
							getcount++;
						}
					}
					System.out.println("処理件数：" + getcount );
					logWriteOutCsv(testNoName, "処理件数：" + getcount );

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		System.out.println("終了");

	}

	/**
	 * Rebuilds the UUID-key data set of subexect_KeyUUID, with the table name held in a variable,
	 * and logs to ../TempLog/logFile1.txt.csv. The query that runs is the last assignment, which
	 * selects no next to the expression no+1 for every row.
	 */
	public static void subexect_KeyUUID_tblName() throws Exception{

		XCSqlConfigManager cnfMng = XCSqlConfigManager.getInstance();
		cnfMng.init("C:/Java/");

		String logFileName = "logFile1.txt";

		//行データ用ファイル
		String tblName = "設定01.DATA_02";
		// Truncates the scenario log before any data work, so the file holds only this run.
		logWriteOutCsv_Clear(logFileName);
		File dbmFile = new File("C:/temp/xccdata2.dat");

        XCDatabaseFileSystem.setDebugDBFile(tblName,dbmFile);

		XCDataJsonStore dataStore = new XCDataJsonStore(dbmFile, false);

		// コンフィグ
		XCDataJsonStoreConfig config = new XCDataJsonStoreConfig();
		config.setIndexFieldName("idx01","k");
		config.setIndexFieldName("idx03","no");
		config.setIndexFieldName("idx04","no1");
		config.setIndexFieldName("idx05","no2");
		config.setIndexFieldName("idx06","no3");
		config.setIndexFieldName("idx07","no4");
		config.setIndexFieldName("idx11","value1");
		config.setIndexFieldName("idx12","bval1");
		config.setIndexFieldName("idx13","sval1");
		System.out.println("3");
		dataStore.open(config, 0);
		dataStore.init(config);
		dataStore.removeAll(config);

		int debugcnt = 0;
		for (int i=0;i <  100; i++) {
			Random rand = new Random();
			double  setval = rand.nextInt(200000) - rand.nextInt(200000) + Double.parseDouble( String.format("%.8f", rand.nextDouble()));

			BigDecimal vval = new BigDecimal(setval);
			LinkedHashMap<String, Object> v = new LinkedHashMap<>();
			v.put("v", "ID" + String.format("%03d", i));
			v.put("no", new BigDecimal(i));
			v.put("bval", new BigDecimal(i));
			v.put("sval", String.format("%01d", i));
			v.put("value", new BigDecimal(setval));
			if( i % 3 == 0){
				v.put("value1", new BigDecimal(setval));
				v.put("bval1", new BigDecimal(i));
				v.put("sval1", String.format("%01d", i));
			}
			if( i % 2 == 0){
				v.put("no1", new BigDecimal(i/10));
				v.put("no2", new BigDecimal(i/2));
				v.put("bval1", new BigDecimal(i));
				v.put("sval1", String.format("%01d", i));
			}

			//データ用キー作成
			BigDecimal key = new BigDecimal(i);
			LinkedHashMap<String, Object> record = new LinkedHashMap<>();

			record.put("k"   , UUID.randomUUID());
			record.put("id"  , "ID" + String.format("%03d", i));
			record.put("no"  , new BigDecimal(100-i));
			record.put("no1"  , new BigDecimal(i/10));
			record.put("no2"  , new BigDecimal(i/2));
			record.put("bval"  , new BigDecimal(i));
			record.put("sval"  , String.format("%01d", i));
			record.put("value" , new BigDecimal(setval));
			if (i  % 2 == 1) {
				record.put("no3"  , new BigDecimal((100-i)/5));
				record.put("no4"  , new BigDecimal(100-i));
				record.put("value1" , new BigDecimal(setval));
				record.put("bval1" , new BigDecimal(i));
				record.put("sval1" , String.format("%01d", i));
			}
			record.put("v"   , v);

			//１行分のデータを書き込む
			dataStore.writeData(key, record);
		}

		dataStore.commit();

		dataStore.close();
		System.out.println("10");

		long nanotime  = System.nanoTime();
		long nanotime2  = System.nanoTime();

		String sql1 = "";
		sql1 = "select no, v['no'] ,sum(v['no']) as oder1   from xcc('設定01','DATA_02') as tbl group by no,v['no']  order by  v['no']  offset 0 limit 100 ";
		sql1 = "select no, v['no'] ,sum(v['no']) as oder1   from xcc('設定01','DATA_02') as tbl group by no,v['no']  order by  v['no'] desc offset 99 limit 100 ";
		sql1 = "select distinct no, v['no']   from xcc('設定01','DATA_02') as tbl  order by  v['no'] desc offset 0 limit 100 ";
		// Only this last assignment reaches the parser. With no = 100 - i, a row such as i=23
		// pairs 77 with 78.
		sql1 = "select no,no+1  from xcc('設定01','DATA_02') as tbl ";

		System.out.println("sql1:" + sql1);
		long cnt = 0 ;
		try {
			try (Reader reader = new StringReader(sql1)) {

				Statement statement = new  CCJSqlParserManager().parse(reader);

				// Main処理
				XCSqlStatementElement element = new XCSqlStatementElement();
				StatementVisitor visitor = new XCSqlStatementVisitor(element);
				statement.accept(visitor);

				XCSqlExecuteParams params = new XCSqlExecuteParams();
				Object result = element.execute(params);

				if (result instanceof XCSqlDataStore) {
					XCSqlDataStore dataStore2 = (XCSqlDataStore)result;

					System.out.println("-- 集約 結果-----------------------------------------");
					while (dataStore2.hasNext()) {

						XCSqlDataRecord record = dataStore2.next();
						System.out.println(record);
						cnt++;
					}
					nanotime2 = printExectime(nanotime, nanotime2);

				}

				System.out.println("処理件数：" + cnt );

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("終了");
		logWriteOutCsv(logFileName, "終了");
	}

	/**
	 * Writes 1000 rows to 設定01.DATA_03 in which no1, dat1 and dat2 switch between BigDecimal and
	 * String by row. It then groups and sorts over dat1 and appends each result record to
	 * ../TempLog/logFile2.txt.csv. dat1 and dat2 are given index slots in this scenario.
	 */
	public static void subexect_KeyUUID_datachg() throws Exception{

		XCSqlConfigManager cnfMng = XCSqlConfigManager.getInstance();
		cnfMng.init("C:/Java/");

		//行データ用ファイル
		String tblName = "設定01.DATA_03";
		String logFileName = "logFile2.txt";
		logWriteOutCsv_Clear(logFileName);
		File dbmFile = new File("C:/temp/xccdata2.dat");

        XCDatabaseFileSystem.setDebugDBFile(tblName,dbmFile);

		XCDataJsonStore dataStore = new XCDataJsonStore(dbmFile, false);

		// コンフィグ
		XCDataJsonStoreConfig config = new XCDataJsonStoreConfig();
		config.setIndexFieldName("idx01","k");
		config.setIndexFieldName("idx03","no");
		config.setIndexFieldName("idx04","no1");
		config.setIndexFieldName("idx05","no2");
		config.setIndexFieldName("idx06","no3");
		config.setIndexFieldName("idx07","no4");
		config.setIndexFieldName("idx11","value1");
		config.setIndexFieldName("idx12","bval1");
		config.setIndexFieldName("idx13","sval1");
		config.setIndexFieldName("idx21","dat1");
		config.setIndexFieldName("idx22","dat2");
		System.out.println("3");
		dataStore.open(config, 0);
		dataStore.init(config);
		dataStore.removeAll(config);

		int debugcnt = 0;
		for (int i=0;i <  1000; i++) {
			Random rand = new Random();
			double  setval = rand.nextInt(200000) - rand.nextInt(200000) + Double.parseDouble( String.format("%.8f", rand.nextDouble()));

			BigDecimal vval = new BigDecimal(setval);
			LinkedHashMap<String, Object> v = new LinkedHashMap<>();
			v.put("v", "ID" + String.format("%03d", i));
			v.put("no", new BigDecimal(i));
			// Even i store v's no1 as BigDecimal(i/10) and odd i as its String, so i=14 gives the
			// number 1 and i=15 the text "1".
			if (i  % 2 == 0) {
				v.put("no1", new BigDecimal(i/10));
			}else {
				v.put("no1", String.format("%01d", i/10));
			}
			v.put("bval", new BigDecimal(i));
			v.put("sval", String.format("%01d", i));
			v.put("value", new BigDecimal(setval));
			// Unlike the top-level field, v's textual dat2 uses the integer i/10, so i=4 gives "0"
			// here and "0.4" at the top level.
			if( i % 3 == 0){
				v.put("dat1", new BigDecimal(i));
				v.put("dat2", new BigDecimal(i/10.0));
			}else if( i % 2 == 0) {
				v.put("dat1", String.format("%1d", i));
				v.put("dat2", String.format("%1d", i/10 ));
			}

			//データ用キー作成
			BigDecimal key = new BigDecimal(i);
			LinkedHashMap<String, Object> record = new LinkedHashMap<>();

			record.put("k"   , UUID.randomUUID());
			record.put("id"  , "ID" + String.format("%03d", i));
			// no counts down from 1000 at i=0 to 1 at i=999.
			record.put("no"  , new BigDecimal(1000-i));
			if (i  % 2 == 0) {
				record.put("no1", new BigDecimal(i/10));
			}else {
				record.put("no1", String.format("%1d", i/10));
			}
			record.put("no2"  , new BigDecimal(i/2));
			record.put("bval"  , new BigDecimal(i));
			record.put("sval"  , String.format("%01d", i));
			record.put("value" , new BigDecimal(setval));
			// Multiples of 3 store numbers, so i=9 gives dat1 9 and dat2 the binary expansion of
			// 0.9. Other even i store text, dat1 with a ".0" suffix, so i=4 gives "4.0" and "0.4".
			// Odd non-multiples of 3 such as 5 get neither field.
			if( i % 3 == 0){
				record.put("dat1", new BigDecimal(i));
				record.put("dat2", new BigDecimal(i/10.0));
			}else if( i % 2 == 0) {
				record.put("dat1", String.format("%1d", i) + ".0");
				record.put("dat2", String.format("%1.1f", i / 10.0));
			}
			record.put("v"   , v);

			//１行分のデータを書き込む
			dataStore.writeData(key, record);
		}

		dataStore.commit();

		dataStore.close();
		System.out.println("10");

		long nanotime  = System.nanoTime();
		long nanotime2  = System.nanoTime();

		String sql1 = "";
		sql1 = "select v['no1'] , count(no), max(no) from 設定01.DATA_03 as tbl "
				+ "group by  v['no1'] order by no ";
		sql1 = "select id,no,no1 from 設定01.DATA_03 as tbl "
				+ "order by id desc "
				+ "offset 0 limit 100";
		sql1 = "select v['bval'], id,no,no1 from 設定01.DATA_03 as tbl "
				+ "order by v['bval'] desc "
				+ "offset 0 limit 100";
		sql1 = "select v['bval'], id,no,no1 from 設定01.DATA_03 as tbl "
				+ "order by v['bval'] asc "
				+ "offset 0 limit 100";
		sql1 = "select v['bval'], id,no,no1 from 設定01.DATA_03 as tbl "
				+ "order by v['bval'] "
				+ "offset 3 limit 100";
		sql1 = "select distinct  v['bval'], id,no,no1 from 設定01.DATA_03 as tbl "
				+ "order by v['bval'] desc "
				+ "offset 3 limit 100";
		sql1 = "select id,dat2  from 設定01.DATA_03 as tbl where no1 = '1' "
				+ "group by id,dat2   "
				+ "order by no1 "
				+ "offset 0 limit 100 ";
		// The final assignment groups and sorts on dat1 descending. Across 1000 rows, dat1 is
		// numeric in 334 rows, text in 333 and absent in 333, and the limit caps the output at 100
		// records.
		sql1 = "select dat1  from 設定01.DATA_03 as tbl "
				+ "group by dat1  "
				+ "order by dat1 desc "
				+ "offset 0 limit 100 ";

		System.out.println("sql1:" + sql1);
		long cnt = 0 ;
		try {
			try (Reader reader = new StringReader(sql1)) {

				Statement statement = new  CCJSqlParserManager().parse(reader);

				// Main処理
				XCSqlStatementElement element = new XCSqlStatementElement();
				StatementVisitor visitor = new XCSqlStatementVisitor(element);
				statement.accept(visitor);

				XCSqlExecuteParams params = new XCSqlExecuteParams();
				Object result = element.execute(params);

				if (result instanceof XCSqlDataStore) {
					XCSqlDataStore dataStore2 = (XCSqlDataStore)result;

					System.out.println("-- 集約 結果-----------------------------------------");
					while (dataStore2.hasNext()) {

						XCSqlDataRecord record = dataStore2.next();
						System.out.println(record);
						logWriteOutCsv(logFileName, record.toString() );
						cnt++;
					}
					nanotime2 = printExectime(nanotime, nanotime2);

				}

				System.out.println("処理件数：" + cnt );

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("終了");
		logWriteOutCsv(logFileName, "終了");
	}

	/**
	 * Writes 1000 rows to 設定01.DATA_04 whose tim and timNI hold the same epoch-millisecond instant
	 * as BigDecimal, with only tim named in the index config. It then runs a date-function query
	 * and appends the records to ../TempLog/logFile4.txt.csv.
	 */
	public static void subexect_KeyUUID_dateType() throws Exception{

		XCSqlConfigManager cnfMng = XCSqlConfigManager.getInstance();
		cnfMng.init("C:/Java/");

		//行データ用ファイル
		String tblName = "設定01.DATA_04";
		String logFileName = "logFile4.txt";
		logWriteOutCsv_Clear(logFileName);
		File dbmFile = new File("C:/temp/xccdata2.dat");

        XCDatabaseFileSystem.setDebugDBFile(tblName,dbmFile);

		XCDataJsonStore dataStore = new XCDataJsonStore(dbmFile, false);

		// コンフィグ
		XCDataJsonStoreConfig config = new XCDataJsonStoreConfig();
		config.setIndexFieldName("idx01","k");
		config.setIndexFieldName("idx03","no");
		config.setIndexFieldName("idx04","no1");
		config.setIndexFieldName("idx05","no2");
		config.setIndexFieldName("idx06","no3");
		config.setIndexFieldName("idx07","no4");
		config.setIndexFieldName("idx11","value1");
		config.setIndexFieldName("idx12","bval1");
		config.setIndexFieldName("idx13","sval1");
		config.setIndexFieldName("idx21","dat1");
		config.setIndexFieldName("idx22","dat2");
		config.setIndexFieldName("idx31","tim");
		System.out.println("3");
		dataStore.open(config, 0);
		dataStore.init(config);
		dataStore.removeAll(config);

		int debugcnt = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date sdate = new Date(0);
		// SimpleDateFormat parses in the default time zone, so the stored epoch values differ
		// between machines set to different zones.
		sdate = sdf.parse("2022/07/08 18:00:00");

		for (int i=0;i <  1000; i++) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(sdate);
			// Adding i/2 months, minutes and seconds makes pairs of rows share an instant. i=0 and
			// 1 get the start itself, and i=2 and 3 are one month, one minute and one second
			// later, giving 500 distinct instants across 1000 rows.
			calendar.add(Calendar.MONTH, i/2);
			calendar.add(Calendar.MINUTE, i/2);
			calendar.add(Calendar.SECOND, i/2);
			Date wkdate = calendar.getTime();

			Random rand = new Random();
			double  setval = rand.nextInt(200000) - rand.nextInt(200000) + Double.parseDouble( String.format("%.8f", rand.nextDouble()));

			BigDecimal vval = new BigDecimal(setval);
			LinkedHashMap<String, Object> v = new LinkedHashMap<>();
			v.put("v", "ID" + String.format("%03d", i));
			v.put("no", new BigDecimal(i));
			// getTime yields milliseconds since the epoch, and wrapping it in BigDecimal stores
			// the instant as an exact integer.
			v.put("tim", new BigDecimal(wkdate.getTime()));
			v.put("timNI", new BigDecimal(wkdate.getTime()));

			//データ用キー作成
			BigDecimal key = new BigDecimal(i);
			LinkedHashMap<String, Object> record = new LinkedHashMap<>();

			record.put("k"   , UUID.randomUUID());
			record.put("id"  , "ID" + String.format("%03d", i));
			record.put("no"  , new BigDecimal(i));
			record.put("tim", new BigDecimal(wkdate.getTime()));
			record.put("timNI", new BigDecimal(wkdate.getTime()));
			record.put("v"   , v);

			//１行分のデータを書き込む
			dataStore.writeData(key, record);
		}

		dataStore.commit();

		dataStore.close();
		System.out.println("10");

		long nanotime  = System.nanoTime();
		long nanotime2  = System.nanoTime();

		String sql1 = "";
		sql1 = "select * from 設定01.DATA_04 as tbl ";
		sql1 = "select  dateYear(tim) as yy ,dateMonth(tim) as mm, dateDay(tim)  as dd , dateHoure(tim) as hh from xcc('設定01','DATA_04') as tbl order by yy  ,mm ,dd , hh";
		sql1 = "select  dateFmt(tim),dateYear(tim) as yy ,dateMonth(tim) as mm, dateDay(tim)  as dd , dateHoure(tim) as hh ,dateMin(tim) as m1,dateSecond(tim) as ss ";
		sql1 += "from xcc('設定01','DATA_04') as tbl order by yy  ,mm ,dd , hh ,m1, ss";
		sql1 = "select dateFmt(tim), dateFmt(dateFloor(tim,5))";
		sql1 += "from xcc('設定01','DATA_04') as tbl order by yy  ,mm ,dd , hh ,m1, ss";
		sql1 = "select dateFmt(tim), dateFmt(dateFloor(tim,30)), dateFmt(dateFloor(tim,30,3000))";
		sql1 += "from xcc('設定01','DATA_04') as tbl order by yy  ,mm ,dd , hh ,m1, ss";
		sql1 = "select dateFmt(tim), dateFmt(dateFloor(tim,30)), dateFmt(dateFloor(tim,30,3000))";
		sql1 += "from xcc('設定01','DATA_04') as tbl order by yy  ,mm ,dd , hh ,m1, ss";
		sql1 = "select dateFmt(tim) from xcc('設定01','DATA_04') as tbl where   dateYear(tim) < 2023 ";

		Calendar calendar2 = Calendar.getInstance();
		Date serchdate = sdf.parse("2023/07/08 18:00:00");
		calendar2.setTime(serchdate);
		long serchdate1 = calendar2.getTime().getTime();

		serchdate = sdf.parse("2022/10/08 18:10:00");
		calendar2.setTime(serchdate);
		long serchdate2 = calendar2.getTime().getTime();
		String wCol = "tim";
		wCol = "timNI";
		String sOffsetLimit = "";
		String wOrderBy = "";
		wOrderBy = "desc";

		sql1 = "select dateFmt(tim) from xcc('設定01','DATA_04') as tbl where dateFmt(tim)  ='2025/12/08 18:41:41' group by  dateFmt(tim) order by tim offset 0 limit 2";
		// The last assignment wins. It filters and groups on the formatted tim text, orders by the
		// raw tim value and returns at most 101 records.
		sql1 = "select dateFmt(tim) from xcc('設定01','DATA_04') as tbl where dateFmt(tim)  > '2025/12/08 18:41:41' group by  dateFmt(tim) order by tim offset 0 limit 101";

		System.out.println("sql1:" + sql1);
		long cnt = 0 ;
		try {
			try (Reader reader = new StringReader(sql1)) {

				Statement statement = new  CCJSqlParserManager().parse(reader);

				// Main処理
				XCSqlStatementElement element = new XCSqlStatementElement();
				StatementVisitor visitor = new XCSqlStatementVisitor(element);
				statement.accept(visitor);

				XCSqlExecuteParams params = new XCSqlExecuteParams();
				Object result = element.execute(params);

				if (result instanceof XCSqlDataStore) {
					XCSqlDataStore dataStore2 = (XCSqlDataStore)result;

					System.out.println("-- 集約 結果-----------------------------------------");
					while (dataStore2.hasNext()) {

						XCSqlDataRecord record = dataStore2.next();
						logWriteOutCsv(logFileName, record.toString() );
						cnt++;
					}
					nanotime2 = printExectime(nanotime, nanotime2);

				}

				System.out.println("処理件数：" + cnt );

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("終了");
		logWriteOutCsv(logFileName, "終了");
	}


	/**
	 * Writer for AThread mode 1. It refills 設定01.DATA_11 in xccdata3.dat with 100 rows and sleeps
	 * 300 ms after each write, keeping the store open for roughly 30 seconds. Readers started by
	 * the thread scenarios run during that window. commit is reached only after every row is
	 * written, and progress lines go to the shared default log.
	 */
	public static void subtestMakeData() throws Exception{

		XCSqlConfigManager.getInstance();

		//行データ用ファイル
		File dbmFile = new File("C:/temp/xccdata3.dat");

		logWriteOutCsv("データ作成開始");
		String testNoName = "test_N";
        long nanotime  = System.nanoTime();
        long nanotime2  = System.nanoTime();
		Boolean makeDataFlg = true;
        XCDatabaseFileSystem.setDebugDBFile("設定01.DATA_11",dbmFile);

		XCDataJsonStore dataStore = new XCDataJsonStore(dbmFile, false);

		// コンフィグ
		XCDataJsonStoreConfig config = new XCDataJsonStoreConfig();
		config.setIndexFieldName("idx01","k");
		config.setIndexFieldName("idx02","id");
		config.setIndexFieldName("idx03","no");
		config.setIndexFieldName("idx05","value1");
		config.setIndexFieldName("idx06","bval1");
		config.setIndexFieldName("idx07","sval1");
		dataStore.open(config, 30000);
		dataStore.init(config);
		logWriteOutCsv("データ作成ファイルオープン");

			dataStore.removeAll(config);
			int debugcnt = 0;
			for (int i = 0; i < 100; i++) {
				Random rand = new Random();
				double  setval = rand.nextInt(200000) - rand.nextInt(200000)
									+ Double.parseDouble( String.format("%.8f", rand.nextDouble()));

				BigDecimal vval = new BigDecimal(setval);
				LinkedHashMap<String, Object> v = new LinkedHashMap<>();
				v.put("v", "ID" + String.format("%03d", i));
				v.put("no", new BigDecimal(i));
				v.put("bval", new BigDecimal(i));
				v.put("sval", String.format("%01d", i));
				v.put("value", new BigDecimal(setval));
				// ３の倍数のときだけ value1, bval1, sval1 を設定
				if( i % 3 == 0){
					v.put("value1", new BigDecimal(setval));
					v.put("bval1", new BigDecimal(i));
					v.put("sval1", String.format("%01d", i));
				}

				//データ用キー作成
				BigDecimal key = new BigDecimal(i);
				LinkedHashMap<String, Object> record = new LinkedHashMap<>();

				record.put("k"   , key);
				record.put("id"  , "ID" + String.format("%03d", i));
				record.put("no"  , new BigDecimal(i));
				record.put("no1"   , new BigDecimal(i/10));
				record.put("no2"   , new BigDecimal((100-i)/10));
				record.put("bval"  , new BigDecimal(i));
				record.put("sval"  , String.format("%01d", i));
				record.put("value" , new BigDecimal(setval));
				if (i  % 2 == 1) {
					record.put("value1" , new BigDecimal(setval));
					record.put("bval1" , new BigDecimal(i));
					record.put("sval1" , String.format("%01d", i));
				}
				record.put("v"   , v);

				//１行分のデータを書き込む
				dataStore.writeData(key, record);
				if (i % 1000000 == 0 ) {
					System.out.print("i=" + i + "  debugcnt=" +  ++debugcnt + "   ");
					nanotime2 = printExectime(nanotime, nanotime2);
				}
				// 300 ms times 100 rows adds about 30 s before commit, which is what stretches the
				// write window.
				Thread.sleep(300);
			}
		dataStore.commit();

		dataStore.close();

		// Logs the total time since the method began, including all the sleeps.
		nanotime2 = printExectime(nanotime, nanotime2);
		logWriteOutCsv("データ作成終了");

	}

	/**
	 * Reader for AThread mode 2. It runs one ordered, limited select * on 設定01.DATA_11, bound to
	 * xccdata3.dat just before, and appends each record and the timings to the default log.
	 */
	public static void subexect_selectData() throws Exception{

		XCSqlConfigManager cnfMng = XCSqlConfigManager.getInstance();
		cnfMng.init("C:/Java/");

		//行データ用ファイル
		File dbmFile = new File("C:/temp/xccdata3.dat");
        XCDatabaseFileSystem.setDebugDBFile("設定01.DATA_11",dbmFile);

		XCDataJsonStore dataStore = new XCDataJsonStore(dbmFile, false);

		// コンフィグ
		XCDataJsonStoreConfig config = new XCDataJsonStoreConfig();
		config.setIndexFieldName("idx01","k");
		config.setIndexFieldName("idx03","no");
		config.setIndexFieldName("idx04","no1");
		config.setIndexFieldName("idx05","no2");
		config.setIndexFieldName("idx06","no3");
		config.setIndexFieldName("idx07","no4");

		long nanotime  = System.nanoTime();
		long nanotime2  = System.nanoTime();

		String sql1 = "";
		sql1 = "select * from 設定01.DATA_11 as tbl order by no limit 2 ";

		System.out.println("sql1:" + sql1);
		long cnt = 0 ;
		try {
			try (Reader reader = new StringReader(sql1)) {

				Statement statement = new  CCJSqlParserManager().parse(reader);

				// Main処理
				XCSqlStatementElement element = new XCSqlStatementElement();
				StatementVisitor visitor = new XCSqlStatementVisitor(element);
				statement.accept(visitor);

				XCSqlExecuteParams params = new XCSqlExecuteParams();
				Object result = element.execute(params);

				if (result instanceof XCSqlDataStore) {
					XCSqlDataStore dataStore2 = (XCSqlDataStore)result;

					System.out.println("-- 集約 結果-----------------------------------------");
					while (dataStore2.hasNext()) {

						XCSqlDataRecord record = dataStore2.next();
						System.out.println(record);
						logWriteOutCsv( record.toString() );
						cnt++;
					}
					nanotime2 = printExectime(nanotime, nanotime2);

				}

				System.out.println("処理件数：" + cnt );
				// Timing is logged again after the count and also inside the catch, so a failed
				// query still records how long it ran before failing.
				nanotime2 = printExectime(nanotime, nanotime2);

			}
		} catch (Exception e) {
			e.printStackTrace();
		nanotime2 = printExectime(nanotime, nanotime2);
		}
		System.out.println("終了");
		logWriteOutCsv("終了");
	}

	/**
	 * Staggers two writers and three readers of 設定01.DATA_11. w01 starts first, w02 and r01 10 s
	 * later, r02 10 s after that, and r03 only after a further 110 s. Both writers run
	 * subtestMakeData, so each clears the table and writes the same 100 rows. The method returns
	 * without joining the threads.
	 */
	static public void subexect_Thread_Test() throws Exception{
		XCSqlConfigManager.getInstance();

		AThread w01 = new AThread("write①", 1);
		AThread w02 = new AThread("write②", 1);
		AThread r01 = new AThread("read① ", 2);
		AThread r02 = new AThread("read② ", 2);
		AThread r03 = new AThread("read③ ", 2);

		w01.start();
		Thread.sleep(10000);
		w02.start();
		r01.start();
		Thread.sleep(10000);
		r02.start();
		Thread.sleep(20000);
		Thread.sleep(90000);
		r03.start();
	}
	/**
	 * Worker thread that runs one scenario chosen by its numeric mode, bracketing it with start
	 * and end lines in the default log that carry its label. Modes 1, 3 and 5 write using
	 * subtestMakeData, subtestMakeData2(1) and subtestMakeData2(2). Modes 2 and 4 read using
	 * subexect_selectData and subexect_selectData2. Any other value does nothing.
	 */
	public static class AThread extends Thread {
		/**
		 * Computed once when the class loads, as the text before the first @ in the runtime MXBean
		 * name.
		 */
		static final String PID = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
		/**
		 * This label is separate from the Thread's own name, which keeps its default Thread-N
		 * form. Only the log lines carry the label.
		 */
		private String name = null;
		private Integer execlFlg = 0;
		public AThread(String name,Integer ExecFlg) {
			this.name = name;
			this.execlFlg = ExecFlg;
		}
		@Override
		public void run() {
			try {
				// The Integer is unboxed for comparison with the int literal, so values compare by
				// number. A null mode would throw NullPointerException, which the catch below
				// prints.
				if (execlFlg == 1) {
					logWriteOutCsv(name  +"スレッド開始（書き込み開始）");
					subtestMakeData();
					logWriteOutCsv(name  +"スレッド終了（書き込み終了）");
				} else if (execlFlg == 2) {
					logWriteOutCsv(name  +"スレッド開始（読込開始）");
					subexect_selectData();
					logWriteOutCsv(name  +"スレッド終了（読込終了）");
				}else if (execlFlg == 3) {
					logWriteOutCsv(name  +"スレッド開始（書き込み開始）waite 無し");
					subtestMakeData2(1);
					logWriteOutCsv(name  +"スレッド終了（書き込み終了）");
				} else if (execlFlg == 4) {
					logWriteOutCsv(name  +"スレッド開始（読込開始）");
					subexect_selectData2();
					logWriteOutCsv(name  +"スレッド終了（読込終了）");
				} else if (execlFlg == 5) {
					logWriteOutCsv(name  +"スレッド開始（書き込み開始）waite 無し");
					subtestMakeData2(2);
					logWriteOutCsv(name  +"スレッド終了（書き込み終了）");
				}
			} catch (Exception e) {
				// An exception from the scenario is printed and ends the thread, so its closing
				// log line is not written.
				e.printStackTrace();
			}
		}
	}


	/**
	 * Runs at most one role per process, chosen by args[0]. 1 starts writer w01 at once. 5 and 6
	 * start w02 after 10 s and 60 s. 2, 3 and 4 start a reader after 10 s, 20 s and 40 s, and 7
	 * starts r04 after 90 s. With no arguments or any other number, nothing starts. A non-numeric
	 * argument throws NumberFormatException out of the method.
	 */
	static public void subexect_Thread_batch(String[] args) throws Exception{
		XCSqlConfigManager.getInstance();

		AThread w01 = new AThread("write①", 1);
		AThread w02 = new AThread("write②", 1);
		AThread r01 = new AThread("read① ", 2);
		AThread r02 = new AThread("read② ", 2);
		AThread r03 = new AThread("read③ ", 2);
		AThread r04 = new AThread("read④ ", 2);


		if (args.length > 0) {
		if (Integer.parseInt(args[0]) == 1) {
			System.out.println("書き込みスレッド①" );
			w01.start();
		}else if (Integer.parseInt(args[0]) == 2) {
			System.out.println("読込スレッド①" );
				Thread.sleep(10000);
				r01.start();
		}else if (Integer.parseInt(args[0]) == 3) {
			System.out.println("読込スレッド②" );
			Thread.sleep(20000);
			r02.start();
		}else if (Integer.parseInt(args[0]) == 4) {
			System.out.println("読込スレッド③" );
			Thread.sleep(40000);
			r03.start();
		}else if (Integer.parseInt(args[0]) == 5) {
			System.out.println("書き込みスレッド②"      );
			Thread.sleep(10000);
			w02.start();
		}else if (Integer.parseInt(args[0]) == 6) {
			System.out.println("書き込みスレッド② 60秒待ち"     );
			Thread.sleep(60000);
			w02.start();
		}else if (Integer.parseInt(args[0]) == 7) {
			System.out.println("読込スレッド③ 90秒待ち" );
			Thread.sleep(90000);
			r04.start();
		}
		}

	}

	/**
	 * Writer for AThread modes 3 and 5. It refills 設定01.DATA_12, which shares xccdata3.dat with
	 * 設定01.DATA_11, with 1000 rows and no pauses. execFlg 1 writes no ascending and adds timNI,
	 * while any other value writes no descending and omits timNI, so rows from the two writers can
	 * be told apart.
	 */
	public static void subtestMakeData2(Integer execFlg) throws Exception{

		XCSqlConfigManager.getInstance();

		//行データ用ファイル
		File dbmFile = new File("C:/temp/xccdata3.dat");

		logWriteOutCsv("データ作成開始");
		String testNoName = "test_N";
        long nanotime  = System.nanoTime();
        long nanotime2  = System.nanoTime();
		Boolean makeDataFlg = true;
        XCDatabaseFileSystem.setDebugDBFile("設定01.DATA_12",dbmFile);

		XCDataJsonStore dataStore = new XCDataJsonStore(dbmFile, false);

		// コンフィグ
		XCDataJsonStoreConfig config = new XCDataJsonStoreConfig();
		config.setIndexFieldName("idx01","k");
		config.setIndexFieldName("idx02","id");
		config.setIndexFieldName("idx03","no");
		config.setIndexFieldName("idx05","value1");
		config.setIndexFieldName("idx06","bval1");
		config.setIndexFieldName("idx07","sval1");
		dataStore.open(config, 30000);
		dataStore.init(config);
		logWriteOutCsv("データ作成ファイルオープン");

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date sdate = new Date(0);
		sdate = sdf.parse("2020/01/01 00:00:00");

			dataStore.removeAll(config);
			int debugcnt = 0;
			for (int i = 0; i < 1000; i++) {
				//データ用キー作成
				BigDecimal key = new BigDecimal(i);
				LinkedHashMap<String, Object> record = new LinkedHashMap<>();

				record.put("k"   , key);
				record.put("id"  , "ID" + String.format("%03d", i));
				// execFlg が 1 のときは昇順、それ以外は降順の no を設定
				if (execFlg == 1) {
					record.put("no"  , new BigDecimal( i));
				} else {
					record.put("no"  , new BigDecimal( 1000-i));
				}
				// no1 = i/100 splits the rows into ten bands of 100, numbered 0 to 9. no2 = (100 -
				// i)/10 truncates toward zero, so it is 10 at i=0, 0 at i=100, -1 at i=111 and -89
				// at i=999.
				record.put("no1"   , new BigDecimal(i/100));
				record.put("no2"   , new BigDecimal((100-i)/10));

				Calendar calendar = Calendar.getInstance();
				calendar.setTime(sdate);
				// wkdate1 is read before the additions, so tim is the same start instant in every
				// row. Only wkdate2, read after adding i/2 months, minutes and seconds, varies.
				// Calendar.getTime returns a new Date each time, so the later adds leave wkdate1
				// unchanged.
				Date wkdate1 = calendar.getTime();
				calendar.add(Calendar.MONTH, i/2);
				calendar.add(Calendar.MINUTE, i/2);
				calendar.add(Calendar.SECOND, i/2);
				Date wkdate2 = calendar.getTime();

				Random rand = new Random();
				double  setval = rand.nextInt(200000) - rand.nextInt(200000)
									+ Double.parseDouble( String.format("%.8f", rand.nextDouble()));

				BigDecimal vval = new BigDecimal(setval);
				LinkedHashMap<String, Object> v = new LinkedHashMap<>();
				v.put("v", "ID" + String.format("%03d", i));
				v.put("no", new BigDecimal(i));
				v.put("bval", new BigDecimal(i));
				v.put("sval", String.format("%01d", i));
				v.put("value", new BigDecimal(setval));
				// ３の倍数のときだけ value1, bval1, sval1 を設定
				if( i % 3 == 0){
					v.put("value1", new BigDecimal(setval));
					v.put("bval1", new BigDecimal(i));
					v.put("sval1", String.format("%01d", i));
				}

				v.put("tim", new BigDecimal(wkdate1.getTime()));
				// timNI は execFlg が 1 のときだけ設定する
				if (execFlg == 1) {
					v.put("timNI", new BigDecimal(wkdate2.getTime()));
				}

				record.put("bval"  , new BigDecimal(i));
				record.put("sval"  , String.format("%01d", i));
				record.put("value" , new BigDecimal(setval));
				record.put("tim", new BigDecimal(wkdate1.getTime()));
				// timNI は execFlg が 1 のときだけ設定する
				if (execFlg == 1) {
					record.put("timNI", new BigDecimal(wkdate2.getTime()));
				}

				if (i  % 2 == 1) {
					record.put("value1" , new BigDecimal(setval));
					record.put("bval1" , new BigDecimal(i));
					record.put("sval1" , String.format("%01d", i));
				}
				record.put("v"   , v);

				//１行分のデータを書き込む
				dataStore.writeData(key, record);
				// With 1000 rows only i=0 satisfies this, so a single progress line is printed.
				if (i % 1000000 == 0 ) {
					System.out.print("i=" + i + "  debugcnt=" +  ++debugcnt + "   ");
					nanotime2 = printExectime(nanotime, nanotime2);
				}
			}
		dataStore.commit();

		dataStore.close();

		nanotime2 = printExectime(nanotime, nanotime2);
		logWriteOutCsv("データ作成終了");

	}

	/**
	 * The scenario main runs, with every worker using 設定01.DATA_12. Writer w01 starts in mode 5
	 * (descending no, no timNI), and reader r01 starts 1 s later. Writer w02 starts in mode 3
	 * (ascending no, with timNI) 2 s after that, followed by readers r02 and r03 at 1 s intervals.
	 * 呼び出し終了 is logged after a fixed 10 s wait, about 15 s from the start, without joining, so
	 * workers may still be running when it appears.
	 */
	static public void subexect_Thread_Test2() throws Exception{
		XCSqlConfigManager.getInstance();
		// Truncates the default log first, so every worker's lines from this run follow a single
		// fresh start marker.
		logWriteOutCsv_Clear();
		logWriteOutCsv("呼び出し開始");

        AThread w01 = new AThread("write①", 5);
        AThread w02 = new AThread("write②", 3);
        AThread r01 = new AThread("read① ", 4);
        AThread r02 = new AThread("read② ", 4);
        AThread r03 = new AThread("read③ ", 4);

        w01.start();
        Thread.sleep( 1000);
        r01.start();
        Thread.sleep( 2000);
        w02.start();
        Thread.sleep( 1000);
        r02.start();
        Thread.sleep( 1000);
        r03.start();
		Thread.sleep( 10000);
		logWriteOutCsv("呼び出し終了");
	}
	/**
	 * Reader for AThread mode 4. It runs one query against 設定01.DATA_12 and appends the records,
	 * the record count and the elapsed times to the default log. The query that runs is the last
	 * assignment: a DISTINCT grouped sum of no per no1 band.
	 */
	public static void subexect_selectData2() throws Exception{

		XCSqlConfigManager cnfMng = XCSqlConfigManager.getInstance();
		cnfMng.init("C:/Java/");

		//行データ用ファイル
		File dbmFile = new File("C:/temp/xccdata3.dat");
        XCDatabaseFileSystem.setDebugDBFile("設定01.DATA_12",dbmFile);

		XCDataJsonStore dataStore = new XCDataJsonStore(dbmFile, false);

		// コンフィグ
		XCDataJsonStoreConfig config = new XCDataJsonStoreConfig();
		logWriteOutCsv("データ読込ファイルオープン");
		config.setIndexFieldName("idx01","k");
		config.setIndexFieldName("idx03","no");
		config.setIndexFieldName("idx04","no1");
		config.setIndexFieldName("idx05","no2");
		config.setIndexFieldName("idx06","no3");
		config.setIndexFieldName("idx07","no4");
		config.setIndexFieldName("idx11","tim");

		long nanotime  = System.nanoTime();
		long nanotime2  = System.nanoTime();

		String sql1 = "";

		sql1 = "select no1 , sum(no1) from 設定01.DATA_12 as tbl group by no1 order by id limit 2 ";
		sql1 = "select dateFmt(tim) , dateFmt(max(timNI)),count(tim),count(timNI) from 設定01.DATA_12 as tbl   where dateFmt(timNI)  > '2020/12/08 18:41:41'  group by datefmt(tim) order by tim limit 2 ";
		sql1 = "select dateFmt(tim) , dateFmt(max(timNI)),count(tim),count(timNI) from 設定01.DATA_12 as tbl   where dateFmt(tim)  <= '2020/01/01 00:00:00'  group by datefmt(tim) order by tim limit 10 ";
		sql1 = "select distinct no,sum(no)  from xcc('設定01','DATA_12') as tbl  where no > 1 and no < 10 group by no  order by no ";
		// With 1000 rows, no1 = i/100 gives ten groups of 100. Rows from mode 3 (no = i) sum to
		// 10000k + 4950 for band k, for example 4950 for band 0. Rows from mode 5 (no = 1000 - i)
		// sum to 95050 - 10000k, for example 95050 for band 0. Which figures appear depends on
		// which writer's rows the store holds when the query runs.
		sql1 = "select distinct no1,sum(no)  from xcc('設定01','DATA_12') as tbl group by no1 order by no  ";

		logWriteOutCsv("sql1:" + sql1);
		long cnt = 0 ;
		try {
			try (Reader reader = new StringReader(sql1)) {

				Statement statement = new  CCJSqlParserManager().parse(reader);

				// Main処理
				XCSqlStatementElement element = new XCSqlStatementElement();
				StatementVisitor visitor = new XCSqlStatementVisitor(element);
				statement.accept(visitor);

				XCSqlExecuteParams params = new XCSqlExecuteParams();
				Object result = element.execute(params);

				if (result instanceof XCSqlDataStore) {
					XCSqlDataStore dataStore2 = (XCSqlDataStore)result;

					System.out.println("-- 集約 結果-----------------------------------------");
					while (dataStore2.hasNext()) {

						XCSqlDataRecord record = dataStore2.next();
						logWriteOutCsv(record.toString() );
						cnt++;
					}
					nanotime2 = printExectime(nanotime, nanotime2);

				}

				logWriteOutCsv("処理件数：" + cnt );
				System.out.println();
				nanotime2 = printExectime(nanotime, nanotime2);

			}
		} catch (Exception e) {
			e.printStackTrace();
			nanotime2 = printExectime(nanotime, nanotime2);
		}
		System.out.println("終了");
		logWriteOutCsv("終了");
	}

}
