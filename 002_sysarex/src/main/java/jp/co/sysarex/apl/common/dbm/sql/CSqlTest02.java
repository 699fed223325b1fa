/*
 * Test driver that builds an in-memory table of ten records, registers it under the name
 * テスト001.DATA2 with XCSqlConfigManager, and runs filter queries against it through the engine's
 * parse, visit and execute chain. Each chkVal entry is stored twice per record: as the BigDecimal
 * column val and as the string value inside the map column v. For each check value two queries
 * run, one filtering on v['value'] and one on val. The two copies in every returned row are
 * compared as doubles, and the verdict (OK, WORNING or NG) is appended with the SQL and rows to
 * ./tmplog/test_No4_6.csv, followed by a final select of all rows.
 */
package jp.co.sysarex.apl.common.dbm.sql;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.LinkedHashMap;

import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlStatementElement;
import jp.co.sysarex.apl.common.dbm.sql.visitor.XCSqlStatementVisitor;

import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.StatementVisitor;

public class CSqlTest02 {

	public static void main(String[] args) {
		XCSqlConfigManager cnfMng = XCSqlConfigManager.getInstance();
		cnfMng.init("C:/Java/");

		subtest3();

	}

	/**
	 * ログファイル作成処理 CSV
	 * logWriteOutCsv(テスト名,テストコード内容出力)
	 * @param testNoName
	 * @param record
	 */
	public static void logWriteOutCsv( String testNoName,String record)
	{

		try
		{
			// FileWriter opens in append mode, so output of repeated runs accumulates in the same
			// file; if ./tmplog does not exist the IOException is printed and the line is lost.
			File file = new File("./tmplog/"+testNoName + ".csv");
			FileWriter filewriter = new FileWriter(file, true);
			filewriter.write(record + "\n");
			filewriter.flush();
			filewriter.close();
		}
		catch (IOException e)
		{
			System.out.println(e);
		}
	}

	public static void subtest3() {

		//"C:/Java/"に環境を設定しています 変えれます
		XCSqlConfigManager cnfMng = XCSqlConfigManager.getInstance();
		cnfMng.init("C:/Java/");

		//SQL内容設定 -> sql[no]として設定されます
		String sql[ ] = null;
		// SNo is never incremented, so every query is written to and read from sql[0].
		int SNo=0; //sql No
		int SNoMax=1000; //Max保管SQL数

		sql = new String[SNoMax];

		//計算結果の格納用（未使用）
		double valval[ ] = null;
		valval = new double[SNoMax];


//ここから 　テスト対象の値
		//=== チェック値を読み込んでいく test_No4_6
		int chkMaxCnt = 10;
		String chkVal[ ] = null;
		chkVal = new String[chkMaxCnt];

				chkVal[0] = "1";
				chkVal[1] = "001";
				chkVal[2] = "-1";
				chkVal[3] = "-001";
				chkVal[4] = "100000";
				chkVal[5] = "-100000";
				chkVal[6] = "1.1";
				chkVal[7] = "-1.1";
				chkVal[8] = "28.2";
				chkVal[9] = "-28.2";

		//===  ログ出力、テストのANSのログ
				String testNoName="test_No4_6";


			// Lowering SNoMax to chkMaxCnt after the arrays were sized with 1000 makes the record
			// loop create exactly ten rows, one per check value.
			SNoMax = chkMaxCnt;


//==========================================================
 			//データを作成する
 			System.out.println(" データ作成");
 			XCSqlDataStore ds = new XCSqlDataStore();

 			{
 				for( int i=0;i<SNoMax;i++)
 				{
 					LinkedHashMap<String,Object> v = new LinkedHashMap<String,Object>();
 					// Names run from ITEM000 to ITEM009, since %03d pads the index to three
 					// digits.
 					v.put("name",("ITEM" + String.format("%03d",i)));
 					System.out.println("value=" +  chkVal[i]);
 					v.put("value", chkVal[i] );

 					XCSqlDataRecord r = new XCSqlDataRecord(ds);
 					r.put("id", new BigDecimal(i) );
 					if(i!=10)
 					{
 						// BigDecimal keeps only the number, so "001" and "1" both give 1 in val,
 						// while v['value'] keeps the original strings.
 						r.put("val", new BigDecimal( chkVal[i]) );
 					}else
 					{
 						r.put("val", null );
 					}

 					r.put("v", v );
 					r.put("null", null );

 					ds.add(r);
 				}
 			}

 			//DataStoreを設定します
 			cnfMng.setDataStore( "テスト001.DATA2", ds);


		//========================================== sql作成
 			for(int l=0; l<=1; l++) {
			for( int k=0;k < chkMaxCnt;k++)
			{
				System.out.println("SQL作成");
				sql[SNo] =  "select distinct * from  テスト001.DATA2 ";
				String whstr = chkVal[k]; //テスト対象を抽出
	 			// l=0 quotes the check value and compares it with the string kept in v['value'],
	 			// and l=1 puts it unquoted against the numeric val column, so each check value is
	 			// tested both ways.
	 			if(l==0)
	 			{// 構造体指定
	 				sql[SNo] =  sql[SNo] + " where  '" +  whstr +   "' <= v['value'] ";
	 			}else
	 			{//  val指定
	 				// Under numeric ordering, check value -1.1 keeps rows whose val is at least
	 				// -1.1, which is eight of the ten, all except -100000 and -28.2.
	 				sql[SNo] =  sql[SNo] + "where   " +  whstr +   " <= val ";
	 			}


	 			System.out.println("-------------- SQL -----------------------------");
	 			logWriteOutCsv( testNoName,"-------------- SQL -----------------------------");
	 			logWriteOutCsv( testNoName,sql[SNo]);
	 			System.out.println(sql[SNo]);
	 			System.out.println("-------------------------------------------");

				System.out.println("SQL 実行");
    			  // dtcnt counts the rows this query returns, and a count of 0 logs NG Not Hit.
    			  int dtcnt=0;

                  try {

                	  //========================= element処理を組み込み
                  	     //パーサー部分
                          try(Reader reader = new StringReader(sql[SNo])) {
                              Statement statement = (new CCJSqlParserManager()).parse(reader);

                              XCSqlStatementElement element = new XCSqlStatementElement();
                              StatementVisitor visitor = new XCSqlStatementVisitor(element);
                              statement.accept(visitor);

                              // The params are built without a progress callback.
                              XCSqlExecuteParams params = new XCSqlExecuteParams();
                              Object result = element.execute(params);

                              if (result instanceof XCSqlDataStore) {
                              	XCSqlDataStore dataStore = (XCSqlDataStore)result;

                              	System.out.println("-------------------------------------------");
                            	logWriteOutCsv( testNoName,"-------------------------------------------");

                              	while(dataStore.hasNext()) {
                              		XCSqlDataRecord record = dataStore.next();

                              		System.out.println(record);
                                  	logWriteOutCsv( testNoName,record.toString());
                                  	double retval=0.0; //値
                                  	double retans=0.0; //期待結果
                                  	// The text of val is parsed back to a double and compared with
                                  	// the string copy in v; for "-001" both sides become -1.0 and
                                  	// the row is OK.
                                  	retval = Double.parseDouble(record.get("val").toString()) ;

                                  	LinkedHashMap<String, Object> v =(LinkedHashMap<String, Object>) record.get("v");
                                  	 retans= Double.parseDouble((String)v.get("value"));
                                  	  if( retval== retans)
                                  	  {
                                  		logWriteOutCsv( testNoName,"OK");
                                  		System.out.println("OK");
                                  	  }else
                                  	  {
                                  		 // When the doubles differ but agree after rounding to
                                  		 // four decimals, the row is logged as WORNING with both
                                  		 // rounded values; any larger difference is NG.
                                  		 if(
                                  				 String.format("%.4f", retval).equals( String.format("%.4f",retans))
                                  				 )
                                  		 {
                                  			logWriteOutCsv( testNoName,"WORNING ["
                                  						+ String.format("%.4f", retval) + "]<>["
                                  						+ String.format("%.4f", retans) );
                                  			System.out.println("WORNING");
                                  		 }else
                                  		 {
	                                  		logWriteOutCsv( testNoName,"NG");
	                                  		System.out.println("NG");
                                  		 }

                                  	  }

                                  	  dtcnt++ ;
                              	}
                              	 if( dtcnt <1 )
                                   {
                                		logWriteOutCsv( testNoName,"NG Not Hit");
                                   }
                              }

                          }

    		        }catch (Exception ex) {
    		            ex.printStackTrace();
    		        }
    		 } //逐次for用end

 			}

		//===============================================================================全部表示
			String sqlall="";
			// The closing select applies no filter, so the log ends with the full table to set
			// against the hits above.
			sqlall ="select * from テスト001.DATA2";
			System.out.println("-------------- 以下全部 -----------------------------");
			logWriteOutCsv( testNoName,"-------------- 以下全部 -----------------------------");
			logWriteOutCsv( testNoName,sqlall);


	                  try {


	                  	     //パーサー部分
	                          try(Reader reader = new StringReader(sqlall)) {
	                              Statement statement = (new CCJSqlParserManager()).parse(reader);

	                              XCSqlStatementElement element = new XCSqlStatementElement();
	                              StatementVisitor visitor = new XCSqlStatementVisitor(element);
	                              statement.accept(visitor);

	                              XCSqlExecuteParams params = new XCSqlExecuteParams();
	                              Object result = element.execute(params);

	                              if (result instanceof XCSqlDataStore) {
	                              	XCSqlDataStore dataStore = (XCSqlDataStore)result;

	                              	System.out.println("-------------------------------------------");
	                            	logWriteOutCsv( testNoName,"-------------------------------------------");

	                              	while(dataStore.hasNext()) {
	                              		XCSqlDataRecord record = dataStore.next();

	                              		System.out.println(record);
	                                  	logWriteOutCsv( testNoName,record.toString());
	                              	}

	                              }

	                          }

		        }catch (Exception ex) {
		            ex.printStackTrace();
		        }



	}

}
