/*
 * Command-line harness that starts the application managers, loads the device and forward models,
 * prepares the database file system and then runs one SQL query through the project's engine,
 * printing each result record. The query text is parsed with JSqlParser, and an
 * XCSqlStatementVisitor fills an XCSqlStatementElement. execute then runs it with
 * XCSqlExecuteParams that carry a progress callback printing store opening and scan progress.
 * ma2in is a second entry point that only points XCSqlConfigManager at a directory and calls
 * XCSqlParser.parser().
 */
package jp.co.sysarex.apl.common.dbm.sql;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.security.Security;

import jp.co.sysarex.apl.cmd.XCConnectManager;
import jp.co.sysarex.apl.cmd.XCDatabaseFileSystem;
import jp.co.sysarex.apl.common.dbm.XCDataStoreManager;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlStatementElement;
import jp.co.sysarex.apl.common.dbm.sql.visitor.XCSqlStatementVisitor;
import jp.co.sysarex.apl.xciot.dev.sysarex.XCSysarexDeviceModel;
import jp.co.sysarex.apl.xciot.frd.sysarex.XCSysarexForwardModel;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.config.device.ModelManager;
import jp.co.sysarex.config.forward.ForwardModelManager;
import jp.co.sysarex.process.device.DeviceProcessManager;
import jp.co.sysarex.process.forward.ForwardProcessManager;

import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.StatementVisitor;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CSqlTest01 {

	public static void main(String[] args) throws Exception {

		System.out.println("init");

		//プロジェクトフォルダーを設定
		File file = new File("./WebContent");

		Security.addProvider(new BouncyCastleProvider());

		// XCAppManager is set up first with the canonical path of ./WebContent, and
		// XCDataStoreManager reads its config when a store is closed, so it has to exist before
		// any query runs.
		XCAppManager.init(file.getCanonicalPath(), "xcmqs");
		XCConnectManager.init();
		XCDataStoreManager.init();
		DeviceProcessManager.init();
		ForwardProcessManager.init();

        //デバイス/転送モデルを読み込みます
        ModelManager modelMng = ModelManager.getInstance();
        ForwardModelManager forwardModelMng = ForwardModelManager.getInstance();
        // A failure while loading either model set is ignored and the run goes on without it.
        try {
        	modelMng.loadProps(new XCSysarexDeviceModel().getProps());
        	forwardModelMng.loadProps(new XCSysarexForwardModel().getProps());

        } catch(Exception ex) {}

		XCDatabaseFileSystem.init(false);

		// sql is reassigned many times; only the last value, the Sheet1.入力 query, reaches the
		// parser.
		String sql = "";

		//シンプルなテスト
		sql = "select k from xcc('設定001','DATA_D1000') as tbl where k>=1651623338307 order by k ";
		sql = "select k from xcc('設定001','DATA_D1000') as tbl where t>=1651627360217 and t<=1651627360355 order by k ";
		sql = "select k from xcc('設定001','DATA_R2000') as tbl where t>=1651627360217 and 1651627360355>=t order by k desc limit 10";
		sql = "select k,v as v1,v as v2 from xcc('設定001','DATA_R2000') as tbl order by k limit 1";
		sql = "SELECT k AS 'KEY', v['Sheet1.区分'] AS '区分', v['Sheet1.担当'] AS '担当', v['Sheet1.日付'] AS '日付', v['Sheet1.数量01'] AS '数量01', v['Sheet1.数量02'] AS '数量02', v['Sheet1.数量03'] AS '数量03' FROM xcc('設定002', 'R220326_091640_04') WHERE v['Sheet1.区分'] = A order by k limit 100";

		sql = "select v['項目01'] as 'あいうえお漢字' from xcc('設定001','DATA_R1000') as tbl order by 'あいうえお漢字'";
		sql = "select t as 'AAAA' from xcc('設定001','DATA_R1000') as tbl order by 'AAAA' desc";

		//グループ化処理
		sql = "select InT(t/3600) as aaa,v['項目02'],v['項目03'] from xcc('設定001','DATA_R1000') tbl1 group by int(t/3600),v['項目02']";

		//シングルクオートの分解テスト
		sql = "select v['Sheet1.入力'],t from xcc('機器設定04','機器データ01') tbl1 order by t desc limit 1 ";

        //パーサー部分
        try(Reader reader = new StringReader(sql)) {
            Statement statement = (new CCJSqlParserManager()).parse(reader);

            XCSqlStatementElement element = new XCSqlStatementElement();
            StatementVisitor visitor = new XCSqlStatementVisitor(element);
            // Visiting the parsed statement fills element, which then holds the executable form of
            // the query.
            statement.accept(visitor);

            // Only openStoreWait, openStore and the two scan callbacks print; initStore and
            // closeStore do nothing here.
            XCSqlExecuteProgressInterface prg = new XCSqlExecuteProgressInterface() {

				@Override
				public void openStoreWait() {
					System.out.println("openStoreWait");
				}

				@Override
				public void initStore() {
				}

				@Override
				public void openStore() {
					System.out.println("openStore");
				}

				@Override
				public void indexScanProgress(long rowNo, long indexSize) {
					System.out.println("indexScanProgress:" + rowNo + "/" + indexSize);
				}

				@Override
				public void tableScanProgress(long rowNo, long tableSize) {
					System.out.println("tableScanProgress:" + rowNo + "/" + tableSize);
				}

				@Override
				public void closeStore() {
				}

            };


            XCSqlExecuteParams params = new XCSqlExecuteParams(prg);
            Object result = element.execute(params);

            // Only an XCSqlDataStore result is printed, and any other result is passed over
            // without output.
            if (result instanceof XCSqlDataStore) {
            	XCSqlDataStore dataStore = (XCSqlDataStore)result;

            	System.out.println("-------------------------------------------");
            	while(dataStore.hasNext()) {
            		XCSqlDataRecord record = dataStore.next();

            		System.out.println(record);
            	}
            }

		} catch(Exception ex) {
			ex.printStackTrace();
		}

		System.out.println("FIN.");

		// Ends the JVM with status 0 even when the query failed, since the catch above only prints
		// the trace.
		System.exit(0);

	}

	public static void ma2in(String[] args) {

		XCSqlConfigManager cnfMng = XCSqlConfigManager.getInstance();
		cnfMng.init("C:/mnt/xcc/data/database/");

		XCSqlParser.parser();

	}


}
