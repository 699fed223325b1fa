/*
 * Builds an in-memory table of 100 generated records and registers it with the SQL config
 * singleton. It then parses one SQL string with JSqlParser, turns the result into an element tree
 * through XCSqlStatementVisitor, executes that tree and prints every record of a data-store
 * result. The application, connection, store and process managers are initialised first, in a
 * fixed sequence, and the config root path is set before any query runs. A parse failure is
 * reported with the token, line and column where parsing stopped.
 */
package jp.co.sysarex.apl.common.dbm.sql;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.UUID;

import jp.co.sysarex.apl.cmd.XCConnectManager;
import jp.co.sysarex.apl.cmd.XCDatabaseFileSystem;
import jp.co.sysarex.apl.common.dbm.XCDataStoreManager;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlStatementElement;
import jp.co.sysarex.apl.common.dbm.sql.visitor.XCSqlStatementVisitor;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.config.device.ModelManager;
import jp.co.sysarex.config.forward.ForwardModelManager;
import jp.co.sysarex.process.device.DeviceProcessManager;
import jp.co.sysarex.process.forward.ForwardProcessManager;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.parser.ParseException;
import net.sf.jsqlparser.parser.Token;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.StatementVisitor;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CSqlTest05 {

	public static void main(String[] args) throws Exception {
		System.out.println("init");
		File file = new File("./WebContent");

		Security.addProvider(new BouncyCastleProvider());
		XCAppManager.init(file.getCanonicalPath(), "xcmqs");
		XCConnectManager.init();
		XCDataStoreManager.init();
		DeviceProcessManager.init();
		ForwardProcessManager.init();
		ModelManager.getInstance();
		ForwardModelManager.getInstance();

		XCSqlConfigManager cnfMng = XCSqlConfigManager.getInstance();
		cnfMng.init("C:/Java/");

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		new Date(0);
		Date start = sdf.parse("2022/07/28 14:00:00");

		XCDatabaseFileSystem.init(false);
		XCSqlDataStore ds3 = new XCSqlDataStore();
		// Each pass builds a record whose timestamp is the start time plus 13 seconds per index.
		// For i=5 that gives start+65 s, name ITEM005, value V005, grp V001 (5/3) and grp2 V002
		// (5/2), and bug holds the BigDecimal 5. Even indexes store bug as a String such as "4",
		// so that column mixes types.
		for(int i=0;i<100;i++) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(start);
			calendar.add(Calendar.SECOND, (int)i*13);
			Date date = calendar.getTime();

			LinkedHashMap<String,Object> v = new LinkedHashMap<String, Object>();
			v.put("t",new BigDecimal(date.getTime()));
			v.put("name","ITEM"+String.format("%03d",i));
			v.put("value","V"+String.format("%03d",i));
			v.put("grp","V"+String.format("%03d",i/3));
			v.put("grp2","V"+String.format("%03d",i/2));
			v.put("uid", UUID.randomUUID().toString());
			v.put("bug", i%2 == 0 ? ""+i : new BigDecimal(i));
			// Passing ds3 draws the record's unique key from that store's counter, so the records
			// get keys 1 to 100 in insertion order.
			XCSqlDataRecord r = new XCSqlDataRecord(ds3);
			r.put("id",new BigDecimal(i));
			r.put("v",v);
			r.put("null", null);
			ds3.add(r);
		}
		// The name has the schema.table form that XCSqlConfigManager.getDataStore looks up when
		// the execute params carry no overwrite entry.
		cnfMng.setDataStore("テスト001.DATA1", ds3);
		String sql = "";
		sql = "select dateYear(v['t']),dateMonth(v['t']),dateDay(v['t']) "
			+ "from xcc('テスト001','DATA1') as tbl";
		sql = "select dateHoure(v['t']),dateMin(v['t']),dateSecond(v['t']) "
			+ "from xcc('テスト001','DATA1') as tbl";
		sql = "select dateFmt(v['t']),dateFmt(dateFloor(v['t'],30)) "
			+ "from xcc('テスト001','DATA1') as tbl";

		try (Reader reader = new StringReader(sql)) {
			Statement statement = new CCJSqlParserManager().parse(reader);

			XCSqlStatementElement element = new XCSqlStatementElement();
			// The visitor fills element as it walks the parsed statement, so accept must run
			// before element.execute.
			StatementVisitor visitor = new XCSqlStatementVisitor(element);

			statement.accept(visitor);

			// The callbacks only print progress to the console; closeStore and initStore do
			// nothing.
			XCSqlExecuteProgressInterface prg = new XCSqlExecuteProgressInterface() {
				@Override public void tableScanProgress(long rowNo, long tableSize) {
					System.out.println("tableScanProgress:"+rowNo+"/"+tableSize);
				}
				@Override public void indexScanProgress(long rowNo, long tableSize) {
					System.out.println("indexScanProgress:"+rowNo+"/"+tableSize);
				}
				@Override public void openStoreWait() {
					System.out.println("openStoreWait");
				}
				@Override public void openStore() {
					System.out.println("openStore");
				}
				@Override public void closeStore() {
				}
				@Override public void initStore() {
				}
			};
			XCSqlExecuteParams params = new XCSqlExecuteParams(prg);

			Object result = element.execute(params);
			// Only a data-store result is printed, by walking its shared cursor; any other result
			// type is ignored.
			if(result instanceof XCSqlDataStore) {
				XCSqlDataStore dataStore = (XCSqlDataStore)result;
				System.out.println("-------------------------------------------");
				while(dataStore.hasNext()) {
					XCSqlDataRecord record = dataStore.next();
					System.out.println(record);
				}
			}
		}catch (JSQLParserException e) {
			// The parser's cause is cast to ParseException. currentToken is the last token
			// consumed, so its successor is the token where parsing failed and supplies the
			// reported text, line and column. These stay empty and 0 when there is no successor.
			ParseException exception = (ParseException)e.getCause();
			Token currentToken = exception.currentToken;
			if(currentToken != null) {
				String tokenText = "";
				int lineNo=0;
				int columnNo=0;
				if(currentToken.next != null) {
					tokenText = currentToken.next.image;
					lineNo = currentToken.next.beginLine;
					columnNo = currentToken.next.beginColumn;
				}
				System.out.println("SQL ERROR:SQL["+"文字:\""+tokenText+"\" 行:"+lineNo+" 列:"+columnNo+"]付近の解析でエラーが発生しました。");
			}else {
				System.out.println("SQL ERROR:SQLの解析でエラーが発生しました。");
			}
		}
		System.out.println("FIN.");
		System.exit(0);
	}

	/**
	 * Sets a different database root on the shared config singleton, then calls the parser's
	 * static entry point.
	 */
	public static void ma2in(String[] args) {
		XCSqlConfigManager cnfMng = XCSqlConfigManager.getInstance();
		cnfMng.init("C:/mnt/xcc/data/database/");

		XCSqlParser.parser();
	}
}
