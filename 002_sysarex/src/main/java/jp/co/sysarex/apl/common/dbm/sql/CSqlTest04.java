/*
 * Runs tests of an SQL engine against in-memory data. Each test fills an XCSqlDataStore with
 * XCSqlDataRecord rows, several holding a nested LinkedHashMap under key "v", and registers it
 * with the XCSqlConfigManager singleton as "テスト001.DATA2". Query text then passes through
 * JSqlParser into a Statement and then through XCSqlStatementVisitor, which fills an
 * XCSqlStatementElement. That element is executed, and any XCSqlDataStore result is walked with
 * hasNext and next. Result rows and header lines are printed and also appended through
 * logWriteOutCsv to a CSV file named after the test. Every test calls init and registers its own
 * store before querying, and main runs subtest_02 alone.
 */
package jp.co.sysarex.apl.common.dbm.sql;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Random;

import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlStatementElement;
import jp.co.sysarex.apl.common.dbm.sql.visitor.XCSqlStatementVisitor;

import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.StatementVisitor;

/**
 * Holds no fields and every member is static, so the tests share state only through the
 * XCSqlConfigManager singleton and the CSV files under ./tmplog.
 */
public class CSqlTest04 {
	
	/**
	 * Calls init before subtest_02, which calls init again on the same instance with the same
	 * directory; the closing message prints once subtest_02 returns normally.
	 */
	public static void main( String[] args ) {
		
		XCSqlConfigManager cnfMng = XCSqlConfigManager.getInstance();
		cnfMng.init( "C:/Java/"  );
		
		subtest_02();
		
		System.out.println("終了" );
		
	}
	
	/************************************************************************
	 *  Outログファイル出力
	 * 
	*************************************************************************/
	public static void logWriteOutCsv( String testNoName, String record ) {
		
		// Opens ./tmplog/<testNoName>.csv in append mode on every call, so output from repeated
		// runs and from all tests sharing a name, such as "test_N", piles up in one file. The
		// record is written as-is with no quoting, so commas inside record.toString() act as field
		// separators. If ./tmplog does not exist the FileWriter constructor throws, the exception
		// is printed, and the line is dropped without the caller knowing.
		try {
			File file = new File("./tmplog/"+testNoName+".csv");
			FileWriter filewriter = new FileWriter(file,true);
		
			// The terminator is always "\n" whatever the platform, and FileWriter uses the
			// platform default charset, which decides how the Japanese header text is encoded.
			filewriter.write(record + "\n");
		
			filewriter.flush();
			filewriter.close();

		} catch (IOException e) {
			System.out.println(e);

		}
		
		return;
	}

	/************************************************************************
	 * 値テスト1
	 * 
	*************************************************************************/
	public static void subtest() {
		
		// Builds ten rows from signed decimal strings that include leading zeros ("001", "-001")
		// and fractions. Each value is stored inside v both as the String s_value and as the
		// BigDecimal n_value. The test then orders by v['s_value'], the String copy, and finally
		// dumps the whole table for comparison.
		XCSqlConfigManager cnfMng = XCSqlConfigManager.getInstance();
		cnfMng.init( "C:/Java/"  );
		
		String[] sqlVal = null;
		int sNo = 0;
		int sNoMax = 1000;
		sqlVal = new String[sNoMax];

		
		double[] valVal = null;
		valVal = new double[sNoMax];

		int chkMaxCnt = 10;
		String[] chkVal = null;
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
		
		// テストNo 
		String testNoName = "test_No4_6";
		
		// Replaces the 1000 set above, so exactly one row is built per entry of chkVal.
		sNoMax = chkMaxCnt;	// 全件テスト
		
		System.out.println( " データ作成" );
		XCSqlDataStore ds = new XCSqlDataStore();
		for ( int i=0; i < sNoMax ; i ++ ) {
			
			LinkedHashMap<String,Object> v = new LinkedHashMap<String,Object>();
			// %03d zero-pads the index, giving ITEM000 through ITEM009, names that sort the same
			// as text and as numbers.
			v.put( "name" , "ITEM" + String.format("%03d", i) );
			System.out.println( "value=" + chkVal[i] );
			v.put( "s_value" , chkVal[i] );
			// new BigDecimal parses the text: "001" and "-001" become 1 and -1 with scale 0, while
			// "1.1" keeps scale 1, so a row's String and numeric copies differ in spelling but not
			// in value.
			v.put( "n_value" , new BigDecimal(chkVal[i]) );
			
			// The record is created against ds and fully filled before ds.add hands it to the
			// store.
			XCSqlDataRecord r = new XCSqlDataRecord(ds);
			// id mirrors the loop index as a BigDecimal, giving each row a distinct key from 0 to
			// 9.
			r.put( "id", new BigDecimal( i ) );
			if ( i != 10 ) {
				r.put( "val", new BigDecimal( chkVal[i] ) );
			} else {
				r.put( "val", null );
			}
			r.put( "v", v );
			// A key literally named "null" is stored with a null value, so every row carries a
			// column of that name with nothing in it.
			r.put( "null", null );
			
			ds.add( r );
			
		}
		
		// Both queries below read this store: the first through the table-function form
		// xcc('テスト001','DATA2') and the second by the dotted table name.
		cnfMng.setDataStore( "テスト001.DATA2" , ds );
		
		String sql = "";
			// SQL作成
			sql = "";
			sql = "select * from xcc('テスト001','DATA2') as tbl order by v['s_value'] ";
		
			System.out.println( "-------------- SQL -----------------------------" );
			logWriteOutCsv( testNoName, "-------------- SQL -----------------------------" );
			
			logWriteOutCsv(  testNoName, sql );
			System.out.println( sql );
			System.out.println( "-------------------------------------------" );
		
			// SQL実行
			System.out.println( "SQL 実行" );

			int dtcnt = 0;
			// try-with-resources closes the reader. A parse failure or an engine exception is
			// printed by the catch, and the method then goes on to the full-table dump.
			try ( Reader reader = new StringReader( sql ) ) {
	            Statement statement = new CCJSqlParserManager().parse( reader );
	
	            XCSqlStatementElement element = new XCSqlStatementElement();
	            // The visitor receives element and walks the parse tree before execute is called
	            // on that same element, so accept must come first.
	            StatementVisitor visitor = new XCSqlStatementVisitor(element);    // Visitor生成
	            statement.accept( visitor );
	            XCSqlExecuteParams params = new XCSqlExecuteParams();
	            Object result = element.execute(params);				// SQL実行
	            // 結果
	            if ( result instanceof XCSqlDataStore ) {
	            	
	            	// Only an XCSqlDataStore result is printed; any other result type falls
	            	// through with no output and no log entry.
	            	XCSqlDataStore dataStore = (XCSqlDataStore)result;
	                // データストアから結果を取得
	            	System.out.println( "-------------------------------------------" );
	            	logWriteOutCsv( testNoName, "-------------------------------------------" );
	            	// Rows are consumed through the store's own cursor, using hasNext and then
	            	// next.
	            	while ( dataStore.hasNext() ) {
	            		XCSqlDataRecord record = dataStore.next();
	                    System.out.println( record );
	                    logWriteOutCsv( testNoName, record.toString() );
	                }
	            }
	        } catch ( Exception e ) {
	        	e.printStackTrace();
	        }			
		
			
		
			String sqlAll = "";
			// Selects every row of the registered store, so the log shows the input next to the
			// query result.
			sqlAll = "select * from テスト001.DATA2";
			System.out.println( "-------------- 以下全部 -----------------------------" );
			logWriteOutCsv( testNoName, "-------------- 以下全部 -----------------------------" );
			logWriteOutCsv(  testNoName, sqlAll );
			
			try ( Reader reader = new StringReader( sqlAll ) ) {
	            Statement statement = new CCJSqlParserManager().parse( reader );
	
	            XCSqlStatementElement element = new XCSqlStatementElement();
	            StatementVisitor visitor = new XCSqlStatementVisitor(element);    // Visitor生成
	            statement.accept( visitor );
	            XCSqlExecuteParams params = new XCSqlExecuteParams();
	            Object result = element.execute(params);				// SQL実行
	            // 結果
	            if ( result instanceof XCSqlDataStore ) {
	            	
	            	XCSqlDataStore dataStore = (XCSqlDataStore)result;
	                // データストアから結果を取得
	            	System.out.println( "-------------------------------------------" );
	            	logWriteOutCsv( testNoName, "-------------------------------------------" );
	            	while ( dataStore.hasNext() ) {
	            		XCSqlDataRecord record = dataStore.next();
	                    System.out.println( record );
	                    logWriteOutCsv( testNoName, record.toString() );
	                }
	            }
	        } catch ( Exception e ) {
	        	e.printStackTrace();
	        }
			
			
	}
	

	/************************************************************************
	 * NULLテスト1
	 * 
	*************************************************************************/
	public static void subtestNull() {
		
		// Builds four rows in which only row 1 has any value: v["s_value"] is the text "'1'" and
		// the top-level s_val is the Integer 1. Every other s_value, s_val, n_value and n_val is
		// null. The query counts v['s_value'] grouped by its own alias, which puts nulls through
		// both counting and grouping.
		XCSqlConfigManager cnfMng = XCSqlConfigManager.getInstance();
		cnfMng.init( "C:/Java/"  );
		
		String[] sqlVal = null;
		int sNo = 0;
		int sNoMax = 1000;
		sqlVal = new String[sNoMax];

		String wn = null;
				
		// テストNo 
		String testNoName = "test_N";
		
		System.out.println( " データ作成" );
		XCSqlDataStore ds = new XCSqlDataStore();
		for ( int i=0; i < 4 ; i ++ ) {
			
			// bval is never assigned, so every n_value and n_val stored below is null.
			BigDecimal bval = null;
			
			LinkedHashMap<String,Object> v = new LinkedHashMap<String,Object>();
			v.put( "name" , "ITEM" + String.format("%03d", i) );
			switch( i ) {
			case 0:
				// Each branch puts s_value before n_value. A LinkedHashMap keeps a key's first
				// insertion position when the key is overwritten, so row 1 still lists name,
				// s_value, n_value in that order.
				v.put( "s_value" , null );
				v.put( "n_value" , bval );
				break;
			case 1:
				v.put( "s_value" , null );
				// The concatenation wraps the digit in single quotes, so for i = 1 the stored text
				// is '1', quote characters included.
				v.put( "s_value" , "'"+ i + "'"  );
				v.put( "n_value" , bval );
				break;
			default:
				v.put( "s_value" , null );
				v.put( "n_value" , bval );
				break;
			}
						
			XCSqlDataRecord r = new XCSqlDataRecord(ds);
			r.put( "id", new BigDecimal( i ) );
			switch( i ) {
			case 0:
				r.put( "s_val" , null );
				r.put( "n_val" , bval );
				break;
			case 1:
				// Autoboxing stores an Integer here, unlike the BigDecimal used for id, so this
				// row mixes numeric types.
				r.put( "s_val" , i  );
				r.put( "n_val" , bval );
				break;
			default:
				r.put( "s_val" , null );
				r.put( "n_val" , bval );
				break;
			}
			r.put( "v", v );
			
			ds.add( r );
			
		}
		
		cnfMng.setDataStore( "テスト001.DATA2" , ds );
		
		System.out.println( " SQL作成" );
		String sql = "";
		// SQL作成
		sql = "";
		// Groups by the select alias aa1 but orders by the raw map access, so alias resolution in
		// GROUP BY is part of what runs.
		sql = "select count(v['s_value']), v['s_value'] as aa1 from xcc('テスト001','DATA2') as tbl group by aa1 order by v['s_value'] ";
	
		System.out.println( "-------------- SQL -----------------------------" );
		logWriteOutCsv( testNoName, "-------------- SQL -----------------------------" );
		
		logWriteOutCsv(  testNoName, sql );
		System.out.println( sql );
		System.out.println( "-------------------------------------------" );
	
		// SQL実行
		System.out.println( "SQL 実行" );

		int dtcnt = 0;
		try ( Reader reader = new StringReader( sql ) ) {
            Statement statement = new CCJSqlParserManager().parse( reader );

            XCSqlStatementElement element = new XCSqlStatementElement();
            StatementVisitor visitor = new XCSqlStatementVisitor(element);    // Visitor生成
            statement.accept(visitor);
                        
            XCSqlExecuteParams params = new XCSqlExecuteParams();
            Object result = element.execute(params);				// SQL実行

            // 結果
            if ( result instanceof XCSqlDataStore ) {
            	XCSqlDataStore dataStore = (XCSqlDataStore)result;
                // データストアから結果を取得
            	System.out.println( "---- 結果 ---------------------------------------" );
            	logWriteOutCsv( testNoName, "---- 結果 ---------------------------------------" );
            	while ( dataStore.hasNext() ) {
            		XCSqlDataRecord record = dataStore.next();
                    System.out.println( record );
                    logWriteOutCsv( testNoName, record.toString() );
                }
            }
        } catch ( Exception e ) {
        	e.printStackTrace();
        }
		
		
		String sqlAll = "";
		sqlAll = "select * from テスト001.DATA2";
		System.out.println( "-------------- 以下全部 -----------------------------" );
		logWriteOutCsv( testNoName, "-------------- 以下全部 -----------------------------" );
		logWriteOutCsv(  testNoName, sqlAll );
			
		try ( Reader reader = new StringReader( sqlAll ) ) {
            Statement statement = new CCJSqlParserManager().parse( reader );

            XCSqlStatementElement element = new XCSqlStatementElement();
            StatementVisitor visitor = new XCSqlStatementVisitor(element);    // Visitor生成
            statement.accept( visitor );
            XCSqlExecuteParams params = new XCSqlExecuteParams();
            Object result = element.execute(params);				// SQL実行
            // 結果
            if ( result instanceof XCSqlDataStore ) {
            	XCSqlDataStore dataStore = (XCSqlDataStore)result;
                // データストアから結果を取得
            	System.out.println( "-------------------------------------------" );
            	logWriteOutCsv( testNoName, "-------------------------------------------" );
            	while ( dataStore.hasNext() ) {
            		XCSqlDataRecord record = dataStore.next();
                    System.out.println( record );
                    logWriteOutCsv( testNoName, record.toString() );
                }
            }
        } catch ( Exception e ) {
        	e.printStackTrace();
        }
			
	}
	
	/************************************************************************
	 * 値テスト1
	 * 
	*************************************************************************/
	public static void subtest1() {
		
		// Builds eleven rows, the last holding nulls, then runs 22 filtered queries. For l = 0 the
		// literal chkVal[k] is compared with v['n_value'], and for l = 1 with the top-level val; k
		// = 10 turns into an IS NOT NULL test instead. Each returned row is checked by comparing
		// val with its parsed s_value and n_value.
		XCSqlConfigManager cnfMng = XCSqlConfigManager.getInstance();
		cnfMng.init( "C:/Java/"  );
		
		String[] sqlVal = null;
		int sNo = 0;
		int sNoMax = 1000;
		sqlVal = new String[sNoMax];

		
		double[] valVal = null;
		valVal = new double[sNoMax];

		int chkMaxCnt = 11;
		String[] chkVal = null;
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
		// Index 10 holds null. The branches on i != 10 and k != 10 keep that entry away from new
		// BigDecimal, which throws NullPointerException on null.
		chkVal[10] = null;		// NULL

		// テストNo 
		String testNoName = "test_No6_4";
		
		sNoMax = chkMaxCnt;	// 全件テスト
		
		System.out.println( " データ作成" );
		XCSqlDataStore ds = new XCSqlDataStore();
		for ( int i=0; i < sNoMax ; i ++ ) {
			
			LinkedHashMap<String,Object> v = new LinkedHashMap<String,Object>();
			v.put( "name" , "ITEM" + String.format("%03d", i) );
			System.out.println( "value=" + chkVal[i] );
			
			// For row 10 both keys are put with null, so the keys exist in v but have no value.
			if ( i!= 10 ) {
				v.put( "s_value" , chkVal[i] );
				v.put( "n_value" , new BigDecimal(chkVal[i]) );
			} else {
				v.put( "s_value" ,  chkVal[i] );
				v.put( "n_value" ,  null );		// NULLセット
			}
		
			// Row i gets i extra columns col0 to col(i-1); row 3, for example, gets col0, col1 and
			// col2, so rows differ in width.
			for ( int j=0; j < i ; j ++ ) {
				v.put( "col" + j , new BigDecimal(j) );
			}
			
			XCSqlDataRecord r = new XCSqlDataRecord(ds);
			r.put( "id", new BigDecimal( i ) );
			if ( i != 10 ) {
				r.put( "val", new BigDecimal( chkVal[i] ) );
			} else {
				r.put( "val", null );
			}
			r.put( "v", v );
			r.put( "null", null );
			
			ds.add( r );
			
		}
		
		cnfMng.setDataStore( "テスト001.DATA2" , ds );
		
		String sql = "";
		String whstr = "";
		// l chooses the column being filtered and k the literal, so 2 × 11 gives 22 queries, each
		// logged under its own header.
		for ( int l=0; l <= 1 ; l ++ ) {
			for ( int k=0; k < chkMaxCnt ; k ++ ) {
			
				// SQL作成
				System.out.println( "SQL作成" );
				sql = "";
				sql = "select distinct * from  テスト001.DATA2 ";
				// The literal is pasted into the SQL text unquoted, so it parses as a number: k =
				// 2 yields "where   -1 < v['n_value'] ".
				whstr = chkVal[k];
				
				if ( l==0 ) {
					if ( k != 10 ) {
						sql += " where   " + whstr + " < v['n_value'] ";
					} else {
						sql += " where  v['n_value'] is not null";		// NULLチェック
					}
				} else {
					if ( k != 10 ) {
						// No space precedes "where" here; the trailing space after DATA2 in the
						// base string keeps the tokens apart.
						sql += "where   " + whstr + " < val  ";
					} else {
						sql += "where  val  is not null ";		// NULLチェック
					}
					
				}
			
				System.out.println( "-------------- SQL -----------------------------" );
				logWriteOutCsv( testNoName, "-------------- SQL -----------------------------" );
				
				logWriteOutCsv(  testNoName, sql );
				System.out.println( sql );
				System.out.println( "-------------------------------------------" );
			
				// SQL実行
				System.out.println( "SQL 実行" );
	
				// Restarts at zero for every query, so the no-hit check below applies to that
				// query alone.
				int dtcnt = 0;
				try ( Reader reader = new StringReader( sql ) ) {
		            Statement statement = new CCJSqlParserManager().parse( reader );
		
		            XCSqlStatementElement element = new XCSqlStatementElement();
		            StatementVisitor visitor = new XCSqlStatementVisitor(element);    // Visitor生成
		            statement.accept( visitor );
		            XCSqlExecuteParams params = new XCSqlExecuteParams();
		            Object result = element.execute(params);				// SQL実行
		            // 結果
		            if ( result instanceof XCSqlDataStore ) {
		            	XCSqlDataStore dataStore = (XCSqlDataStore)result;
		                // データストアから結果を取得
		            	System.out.println( "-------------------------------------------" );
		            	logWriteOutCsv( testNoName, "-------------------------------------------" );
		            	while ( dataStore.hasNext() ) {
		            		XCSqlDataRecord  record = dataStore.next();
		                    System.out.println( record );
		                    logWriteOutCsv( testNoName, record.toString() );
		                    
		                    // チェック
		                    double retval;
		                    double retans_s;
		                    double retans_n;
		                    retval = 0;
		                    retans_s = 0;
		                    retans_n = 0;
		                    
		                    // val is null only for the row built from index 10, so such a row is
		                    // logged as "OK  Null" without any parsing.
		                    if ( record.get( "val" ) != null ) {
		                    	retval = Double.parseDouble( record.get( "val" ).toString() );
		                    	
			                    @SuppressWarnings("unchecked")
			                    LinkedHashMap<String,Object> v = (LinkedHashMap<String,Object>) record.get( "v" );
					            // s_value is cast to String and parsed, so "001" reads as 1.0 and
					            // "-28.2" as -28.2; n_value is parsed from its BigDecimal
					            // toString.
					            retans_s = Double.parseDouble( (String) v.get("s_value" ) );
					            retans_n = Double.parseDouble( v.get("n_value" ).toString() );
					            
					            // Checks run in order. If n_value and s_value disagree, the row is
					            // NG with both values logged. If val equals s_value, the row is
					            // OK. If they are equal only after both are rounded to four
					            // decimals with %.4f, the row is WORNING. Anything else is NG. For
					            // the row built from "28.2", all three parse to 28.2 and the row
					            // is OK.
					            if ( ( retans_n != retans_s ) ) {
			                    	logWriteOutCsv( testNoName, "NG" + "      n_value=" + retans_n + "   s_value=" + retans_s );
			                    	System.out.println( "NG" + "      n_value=" + retans_n + "   s_value=" + retans_s );
					            } else if ( ( retval == retans_s ) ) {
			                    	logWriteOutCsv( testNoName, "OK" );
			                    	System.out.println( "OK" );
								} else if ( ( String.format("%.4f", retval ) ).equals( String.format("%.4f", retans_s ) ) ) {
									logWriteOutCsv( testNoName, "WORNING"   + " [" + String.format("%.4f", retval ) + "]<>[" + String.format("%.4f", retans_s ) );
			                    	System.out.println( "WORNING" );
								} else {
									logWriteOutCsv( testNoName, "NG" );
			                    	System.out.println( "NG" );
								}
		                    } else {
		                    	logWriteOutCsv( testNoName, "OK  Null" );
                            	System.out.println( "OK null" );
		                    }
		                    
		                    dtcnt++;			// カウントアップ
		                }
		            	
		            	// With no rows returned, an extra "NG Not Hit" line is logged. For
		            	// example, k = 4 asks for values above 100000 while the largest stored
		            	// value is exactly 100000, so by its data that query matches nothing.
		            	if ( dtcnt < 1 ) {
		            		logWriteOutCsv( testNoName, "NG Not Hit" );
		            	}
		            }
		        } catch ( Exception e ) {
		        	e.printStackTrace();
		        }			
		
			}
		}		
		
	
		String sqlAll = "";
		// Dumps every row once all 22 filtered queries have run.
		sqlAll = "select * from テスト001.DATA2";
		System.out.println( "-------------- 以下全部 -----------------------------" );
		logWriteOutCsv( testNoName, "-------------- 以下全部 -----------------------------" );
		logWriteOutCsv(  testNoName, sqlAll );
		
		try ( Reader reader = new StringReader( sqlAll ) ) {
            Statement statement = new CCJSqlParserManager().parse( reader );

            XCSqlStatementElement element = new XCSqlStatementElement();
            StatementVisitor visitor = new XCSqlStatementVisitor(element);    // Visitor生成
            statement.accept( visitor );
            XCSqlExecuteParams params = new XCSqlExecuteParams();
            Object result = element.execute(params);				// SQL実行
            // 結果
            if ( result instanceof XCSqlDataStore ) {
            	XCSqlDataStore dataStore = (XCSqlDataStore)result;
                // データストアから結果を取得
            	System.out.println( "-------------------------------------------" );
            	logWriteOutCsv( testNoName, "-------------------------------------------" );
            	while ( dataStore.hasNext() ) {
            		XCSqlDataRecord record = dataStore.next();
                    System.out.println( record );
                    logWriteOutCsv( testNoName, record.toString() );
                }
            }
        } catch ( Exception e ) {
        	e.printStackTrace();
        }
				
	}
	
	/************************************************************************
	 * 値テスト 取得件数テスト
	 * 
	*************************************************************************/
	public static void subtest2() {
		
		// Builds 110 rows: ten passes over the same eleven values, using ±40000 in place of
		// ±100000. Each row also gets extra columns that depend partly on the pass number and
		// partly on a random generator. The text in sql is then run twice, and each run logs the
		// rows returned together with a row count.
		XCSqlConfigManager cnfMng = XCSqlConfigManager.getInstance();
		cnfMng.init( "C:/Java/"  );
		
		String[] sqlVal = null;
		int sNo = 0;
		int sNoMax = 1000;
		sqlVal = new String[sNoMax];

		
		double[] valVal = null;
		valVal = new double[sNoMax];

		int chkMaxCnt = 11;
		String[] chkVal = null;
		chkVal = new String[chkMaxCnt];
		chkVal[0] = "1";
		chkVal[1] = "001";
		chkVal[2] = "-1";
		chkVal[3] = "-001";
		chkVal[4] = "40000";
		chkVal[5] = "-40000";
		chkVal[6] = "1.1";
		chkVal[7] = "-1.1";
		chkVal[8] = "28.2";
		chkVal[9] = "-28.2";
		chkVal[10] = null;		// NULL

		// テストNo 
		String testNoName = "test2_No1_1";
		
		sNoMax = chkMaxCnt;	// 全件テスト
		
		System.out.println( " データ作成" );
		XCSqlDataStore ds = new XCSqlDataStore();
		// cnt keeps counting across both loops, so ids run from 0 to 109 without repeats; the row
		// for pass k and value i gets id k × 11 + i.
		long cnt = 0;
		for ( int k=0; k < 10 ; k ++ ) {
			for ( int i=0; i < sNoMax ; i ++ ) {
				LinkedHashMap<String,Object> v = new LinkedHashMap<String,Object>();
				
				v.put( "name" , "ITEM" + String.format("%03d", i) );
				
				if ( i!= 10 ) {
					v.put( "s_value" , chkVal[i] );
					v.put( "n_value" , new BigDecimal(chkVal[i]) );
				} else {
					v.put( "s_value" ,  chkVal[i] );
					v.put( "n_value" ,  null );		// NULLセット
				}
			
				//ランダム数字代入用
				Random rand = new Random();
						
				// Inside v, dum is j + k and com is k, so both vary by pass; for example, pass k =
				// 2 with j = 1 gives dum1 = 3 and com1 = 2.
				for ( int j=0; j < i ; j ++ ) {
					v.put( "col" + j , new BigDecimal(j) );
					v.put( "dum" + j , new BigDecimal(j + k) );
					v.put( "com" + j , new BigDecimal(k) );
					v.put( "rand" + j , new BigDecimal(rand.nextInt(10)));
				}

				XCSqlDataRecord r = new XCSqlDataRecord(ds);
				r.put( "id", new BigDecimal( cnt ) );
				if ( i != 10 ) {
					r.put( "val", new BigDecimal( chkVal[i] ) );
				} else {
					r.put( "val", null );
				}
				// s_val keeps the raw text, which is null for index 10.
				r.put( "s_val", chkVal[i] );
				// The top-level dum is just j, so in one row v['dum1'] and dum1 can differ (3
				// against 1 in the example above); the top-level rand values are drawn separately
				// from those in v.
				for ( int j=0; j < i ; j ++ ) {
					r.put( "col" + j , new BigDecimal(j) );
					r.put( "dum" + j , new BigDecimal(j) );
					r.put( "rand" + j , new BigDecimal(rand.nextInt(10)));
				}
				r.put( "v", v );
				r.put( "null", null );
				
				ds.add( r );
				cnt++;
			}
		}
		cnfMng.setDataStore( "テスト001.DATA2" , ds );
		
		// DATA 取得
		String sql = "";
		long listcount = 0L;
		for ( int k=0; k < 2 ; k ++ ) {
		
			// SQL作成
			System.out.println( "SQL作成" );
			sql = "";
	
			System.out.println( "-------------- SQL -----------------------------" );
			logWriteOutCsv( testNoName, "-------------- SQL -----------------------------" );
			
			logWriteOutCsv(  testNoName, sql );
			System.out.println( sql );
			System.out.println( "-------------------------------------------" );
			
			// SQL実行
			System.out.println( "SQL 実行" );

			int dtcnt = 0;
			try ( Reader reader = new StringReader( sql ) ) {
	            Statement statement = new CCJSqlParserManager().parse( reader );
	
	            XCSqlStatementElement element = new XCSqlStatementElement();
	            StatementVisitor visitor = new XCSqlStatementVisitor(element);    // Visitor生成
	            statement.accept( visitor );
	            XCSqlExecuteParams params = new XCSqlExecuteParams();
	            Object result = element.execute(params);				// SQL実行
	            // 結果
	            if ( result instanceof XCSqlDataStore ) {
	            	XCSqlDataStore dataStore = (XCSqlDataStore)result;
	                // データストアから結果を取得
	            	System.out.println( "-------------------------------------------" );
	            	logWriteOutCsv( testNoName, "-------------------------------------------" );
	            	while ( dataStore.hasNext() ) {
	            		XCSqlDataRecord  record = dataStore.next();
	                    System.out.println( record );
	                    logWriteOutCsv( testNoName, record.toString() );
	                    
	                    // Counts every row the loop visits, for the hit check and the
	                    // processed-count line.
	                    dtcnt++;			// カウントアップ
	                }
	            	
	            	if ( dtcnt < 1 ) {
	            		logWriteOutCsv( testNoName, "NG Not Hit" );
	            	}
            		// Printed only when the result is a store; other result types print nothing.
            		System.out.println( "処理件数=" + dtcnt );
	            }
	        } catch ( Exception e ) {
	        	e.printStackTrace();
	        }
			
		}
		
		String sqlAll = "";
		
	}

	/************************************************************************
	 * コンフィグマネージャーテスト1
	 * 
	*************************************************************************/
	public static void subtest_00() {
		
		// Builds four rows whose keys are SQL keywords (select, from, where, in, like, and, or),
		// all set to null both inside v and at the top level. It then runs DISTINCT * ordered by
		// v['s_value'], a key that no row contains.
		XCSqlConfigManager cnfMng = XCSqlConfigManager.getInstance();
		cnfMng.init( "C:/Java/"  );
		
		String[] sqlVal = null;
		int sNo = 0;
		int sNoMax = 1000;
		sqlVal = new String[sNoMax];
		
		String wn = null;
				
		// テストNo 
		String testNoName = "test_N";
		
		System.out.println( " データ作成" );
		XCSqlDataStore ds = new XCSqlDataStore();
		int chkMaxCnt = 7;
		String[] chkVal = null;
		int chkcount = 0;
		
		chkVal = new String[chkMaxCnt];
		// The post-increment fills indexes 0 to 6. The number of assignments must match chkMaxCnt
		// (7), or the next assignment throws ArrayIndexOutOfBoundsException.
		chkVal[chkcount++] = "select";
		chkVal[chkcount++] = "from";
		chkVal[chkcount++] = "where";
		chkVal[chkcount++] = "in";
		chkVal[chkcount++] = "like";
		chkVal[chkcount++] = "and";
		chkVal[chkcount++] = "or";
		
		for ( int i=0; i < 4 ; i ++ ) {
			
			BigDecimal bval = null;
			
			LinkedHashMap<String,Object> v = new LinkedHashMap<String,Object>();
			v.put( "name" , "ITEM" + String.format("%03d", i) );
			
			// Every row gets the same seven keyword keys with null values, so rows differ only in
			// name inside v and in id.
			for ( int j=0; j < chkMaxCnt ; j ++ ) {
				v.put( chkVal[j] , null );
			}
			
						
			XCSqlDataRecord r = new XCSqlDataRecord(ds);
			r.put( "id", new BigDecimal( i ) );
			for ( int j=0; j < chkMaxCnt ; j ++ ) {
				r.put( chkVal[j] , null );
			}
			r.put( "v", v );
			
			ds.add( r );
			
		}
		
		cnfMng.setDataStore( "テスト001.DATA2" , ds );
		
		System.out.println( " SQL作成" );
		String sql = "";
		// SQL作成
		sql = "select distinct * from xcc('テスト001','DATA2') as tbl order by v['s_value'] ";
	
		System.out.println( "-------------- SQL -----------------------------" );
		logWriteOutCsv( testNoName, "-------------- SQL -----------------------------" );
		
		logWriteOutCsv(  testNoName, sql );
		System.out.println( sql );
		System.out.println( "-------------------------------------------" );
	
		// SQL実行
		System.out.println( "SQL 実行" );

		int dtcnt = 0;
		try ( Reader reader = new StringReader( sql ) ) {
            Statement statement = new CCJSqlParserManager().parse( reader );

            XCSqlStatementElement element = new XCSqlStatementElement();
            StatementVisitor visitor = new XCSqlStatementVisitor(element);    // Visitor生成
            statement.accept(visitor);
                        
            XCSqlExecuteParams params = new XCSqlExecuteParams();
            Object result = element.execute(params);				// SQL実行

            // 結果
            if ( result instanceof XCSqlDataStore ) {
            	XCSqlDataStore dataStore = (XCSqlDataStore)result;
                // データストアから結果を取得
            	System.out.println( "---- 結果 ---------------------------------------" );
            	logWriteOutCsv( testNoName, "---- 結果 ---------------------------------------" );
            	while ( dataStore.hasNext() ) {
            		XCSqlDataRecord record = dataStore.next();
                    System.out.println( record );
                    logWriteOutCsv( testNoName, record.toString() );
                }
            }
        } catch ( Exception e ) {
        	e.printStackTrace();
        }
		
		
		String sqlAll = "";
		sqlAll = "select * from テスト001.DATA2";
		System.out.println( "-------------- 以下全部 -----------------------------" );
		logWriteOutCsv( testNoName, "-------------- 以下全部 -----------------------------" );
		logWriteOutCsv(  testNoName, sqlAll );
			
		try ( Reader reader = new StringReader( sqlAll ) ) {
            Statement statement = new CCJSqlParserManager().parse( reader );

            XCSqlStatementElement element = new XCSqlStatementElement();
            StatementVisitor visitor = new XCSqlStatementVisitor(element);    // Visitor生成
            statement.accept( visitor );
            XCSqlExecuteParams params = new XCSqlExecuteParams();
            Object result = element.execute(params);				// SQL実行
            // 結果
            if ( result instanceof XCSqlDataStore ) {
            	XCSqlDataStore dataStore = (XCSqlDataStore)result;
                // データストアから結果を取得
            	System.out.println( "-------------------------------------------" );
            	logWriteOutCsv( testNoName, "-------------------------------------------" );
            	while ( dataStore.hasNext() ) {
            		XCSqlDataRecord record = dataStore.next();
                    System.out.println( record );
                    logWriteOutCsv( testNoName, record.toString() );
                }
            }
        } catch ( Exception e ) {
        	e.printStackTrace();
        }
			
	}

	/************************************************************************
	 * コンフィグマネージャーテスト2
	 *   同じカラムへの代入経路チェック
	 * 
	*************************************************************************/
	public static void subtest_01() {
		
		// Builds four rows in which v holds val0 to val3 and the record holds value0 to value3,
		// each the Integer 0 to 3. It then groups by the alias of v['name'] while ordering by
		// v['s_value'], a key absent from every row.
		XCSqlConfigManager cnfMng = XCSqlConfigManager.getInstance();
		cnfMng.init( "C:/Java/"  );
		
		String[] sqlVal = null;
		int sNo = 0;
		int sNoMax = 1000;
		sqlVal = new String[sNoMax];
		
		String wn = null;
				
		// テストNo 
		String testNoName = "test_N";
				
		System.out.println( " データ作成" );
		XCSqlDataStore ds = new XCSqlDataStore();
		int chkMaxCnt = 4;
		String[] chkVal = null;
		int chkcount = 0;
		
		chkVal = new String[chkMaxCnt];
		
		
		for ( int i=0; i < 4 ; i ++ ) {
			
			BigDecimal bval = null;
			
			LinkedHashMap<String,Object> v = new LinkedHashMap<String,Object>();
			v.put( "name" , "ITEM" + String.format("%03d", i) );
			
			for ( int j=0; j < chkMaxCnt ; j ++ ) {
				// j autoboxes to Integer, so these columns are Integer rather than BigDecimal.
				v.put( "val" + j , j );
			}
			
			XCSqlDataRecord r = new XCSqlDataRecord(ds);
			r.put( "id", new BigDecimal( i ) );
			for ( int j=0; j < chkMaxCnt ; j ++ ) {
				r.put( "value" + j , j );
			}
			r.put( "v", v );
			
			ds.add( r );
			
		}
		
		cnfMng.setDataStore( "テスト001.DATA2" , ds );
		
		System.out.println( " SQL作成" );
		String sql = "";
		// SQL作成
		sql = "select  v['name'] as aa1 from xcc('テスト001','DATA2') as tbl group by aa1 order by v['s_value'] ";
	
		System.out.println( "-------------- SQL -----------------------------" );
		logWriteOutCsv( testNoName, "-------------- SQL -----------------------------" );
		
		logWriteOutCsv(  testNoName, sql );
		System.out.println( sql );
		System.out.println( "-------------------------------------------" );
	
		// SQL実行
		System.out.println( "SQL 実行" );

		int dtcnt = 0;
		try ( Reader reader = new StringReader( sql ) ) {
            Statement statement = new CCJSqlParserManager().parse( reader );

            XCSqlStatementElement element = new XCSqlStatementElement();
            StatementVisitor visitor = new XCSqlStatementVisitor(element);    // Visitor生成
            statement.accept(visitor);
                        
            XCSqlExecuteParams params = new XCSqlExecuteParams();
            Object result = element.execute(params);				// SQL実行

            // 結果
            if ( result instanceof XCSqlDataStore ) {
            	XCSqlDataStore dataStore = (XCSqlDataStore)result;
                // データストアから結果を取得
            	System.out.println( "---- 結果 ---------------------------------------" );
            	logWriteOutCsv( testNoName, "---- 結果 ---------------------------------------" );
            	while ( dataStore.hasNext() ) {
            		XCSqlDataRecord record = dataStore.next();
                    System.out.println( record );
                    logWriteOutCsv( testNoName, record.toString() );
                }
            }
        } catch ( Exception e ) {
        	e.printStackTrace();
        }
		
		
		String sqlAll = "";
		sqlAll = "select * from テスト001.DATA2";
		System.out.println( "-------------- 以下全部 -----------------------------" );
		logWriteOutCsv( testNoName, "-------------- 以下全部 -----------------------------" );
		logWriteOutCsv(  testNoName, sqlAll );
			
		try ( Reader reader = new StringReader( sqlAll ) ) {
            Statement statement = new CCJSqlParserManager().parse( reader );

            XCSqlStatementElement element = new XCSqlStatementElement();
            StatementVisitor visitor = new XCSqlStatementVisitor(element);    // Visitor生成
            statement.accept( visitor );
            XCSqlExecuteParams params = new XCSqlExecuteParams();
            Object result = element.execute(params);				// SQL実行
            // 結果
            if ( result instanceof XCSqlDataStore ) {
            	XCSqlDataStore dataStore = (XCSqlDataStore)result;
                // データストアから結果を取得
            	System.out.println( "-------------------------------------------" );
            	logWriteOutCsv( testNoName, "-------------------------------------------" );
            	while ( dataStore.hasNext() ) {
            		XCSqlDataRecord record = dataStore.next();
                    System.out.println( record );
                    logWriteOutCsv( testNoName, record.toString() );
                }
            }
        } catch ( Exception e ) {
        	e.printStackTrace();
        }
			
	}

	/************************************************************************
	 * コンフィグマネージャーテスト3
	 * 
	*************************************************************************/
	public static void subtest_02() {
		
		// Generates 3,500,000 random rows while keeping a running count, a double sum, a
		// BigDecimal sum, a maximum and a minimum. It then runs one aggregate query over both the
		// nested v['val'] and the top-level value. Each returned aggregate is compared with the
		// running figures, and the log gets OK or the first stage that disagrees. Progress and
		// elapsed time are printed every million rows.
		XCSqlConfigManager cnfMng = XCSqlConfigManager.getInstance();
		cnfMng.init( "C:/Java/"  );
		
		String[] sqlVal = null;
		int sNo = 0;
		int sNoMax = 1000;
		sqlVal = new String[sNoMax];
		
		// テストNo 
		String testNoName = "test_N";
				
		System.out.println( " データ作成" );
		XCSqlDataStore ds = new XCSqlDataStore();
		int chkMaxCnt = 4;
		String[] chkVal = null;
		int chkcount = 0;
		
		chkVal = new String[chkMaxCnt];
		
		// start1Time marks the start of generation for the total time; start2time marks the
		// previous progress report for the lap time.
		long start1Time = System.nanoTime();
		long start2time = System.nanoTime();
		String wn = null;
		
		double wcSum = 0; 
		double wcCnt = 0;
		double wcMax = Double.MIN_VALUE;
		double wcMin = Double.MAX_VALUE;
		double setval;
		BigDecimal setval2;
		// Holds the exact total in BigDecimal beside the double total, so the engine's sum can be
		// checked against additions free of double rounding.
		BigDecimal wcSum2 = new BigDecimal("0.0"); 
		
		for ( long i=0; i < 3500000 ; i ++ ) {
			
			// A new Random is created per row, so the values differ on every run and cannot be
			// reproduced.
			Random rand = new Random();
			// Two nextInt(200000) draws give an integer from -199999 to 199999. The nextDouble
			// fraction is rounded to 8 decimals by format and then reparsed. For example, 150000 -
			// 30000 + 0.12345678 gives 120000.12345678.
			setval = rand.nextInt(200000) - rand.nextInt(200000) + Double.parseDouble( String.format("%.8f", rand.nextDouble() ));		
			// new BigDecimal(double) takes the exact binary value, so its decimal expansion is
			// usually far longer than the eight digits shown. The same conversion fills v['val']
			// and value, so all three hold the identical number.
			setval2 = new BigDecimal(setval);
			
			LinkedHashMap<String,Object> v = new LinkedHashMap<String,Object>();
			
			v.put( "name" , "ITEM" + String.format("%010d", i) );
			v.put( "val", new BigDecimal( setval ));
			
			XCSqlDataRecord r = new XCSqlDataRecord(ds);
			// id is a zero-padded String such as "0000000042", unlike the BigDecimal ids in the
			// other tests.
			r.put( "id", String.format("%010d", i ) );
			r.put( "value", new BigDecimal( setval ) );
			r.put( "v", v );
			
			ds.add( r );
			
			// These running figures are the reference answers for the count, sum, max and min
			// returned by the query.
			wcSum += setval;
			wcSum2 = wcSum2.add(setval2);
			wcCnt++;
			if ( wcMax < setval ) {
				wcMax = setval;
			}
			if ( wcMin > setval ) {
				wcMin = setval;
			}
			
			// 途中出力
			if ( (i % 1000000) == 0 ) {
	            long endTime = System.nanoTime();
	           
	            // Divides nanoseconds by 1000*1000*1000, which fits in int, to get whole seconds;
	            // result1 is the total and result2 the lap, so 125 s in total prints as 2分5秒.
	            long result1 = (endTime - start1Time) / (1000*1000*1000);
	            long result2 = (endTime - start2time) / (1000*1000*1000);
	            long result3 = result1 / 60;
	            long result4 = result1 % 60;
	            // Moves the lap start so the next report measures only the following million rows.
	            start2time = endTime;
	            Date ndate = new Date();
	            System.out.println( "i=" + i + "  " + ndate + "【"+ result3 +"分" + result4 + "秒】(" + result2 + ")" );
			}
			
		}
		
		cnfMng.setDataStore( "テスト001.DATA2" , ds );
		
		String wMsgout = "";
		// wcCnt is a double, so the count prints with a decimal point, as in 3500000.0; the
		// average is the double sum divided by that count.
		wMsgout = "count[" + wcCnt +"]" + "sum[" + wcSum +"]" + "max[" + wcMax +"]" + "min[" + wcMin +"]" + "avg[" + (double)(wcSum / wcCnt) + "]";
		logWriteOutCsv( testNoName, wMsgout );						
		System.out.println( wMsgout );
		
		System.out.println( " SQL作成" );
		String sql = "";
		// SQL作成
		sql += " select  1.0/3.0,";
		// Each aggregate appears twice: once over the nested v['val'] (aliases ending in 2) and
		// once over the top-level value (aliases ending in 1). The list also has a constant
		// 1.0/3.0, and max(...) + 0 applies arithmetic to an aggregate. There is no GROUP BY, so
		// standard SQL returns one row.
		sql += "   count(v['val']) as outcount2, sum(v['val']) as outsum2 , max(v['val']) + 0 as outmax2 , min(v['val']) as outmin2  "; 
		sql += "  , count(value) as outcount1,    sum(value) as outsum1 , max(value) as outmax1 , min(value) as outmin1";
		sql += "                         from xcc('テスト001','DATA2') as tbl ";
	
		System.out.println( "-------------- SQL -----------------------------" );
		logWriteOutCsv( testNoName, "-------------- SQL -----------------------------" );
		
		logWriteOutCsv(  testNoName, sql );
		System.out.println( sql );
		System.out.println( "-------------------------------------------" );
	
		// SQL実行
		System.out.println( "SQL 実行" );

		int dtcnt = 0;
		// Any failure in parsing, executing or reading the aliases below is printed by the catch,
		// which also skips the processed-count lines.
		try ( Reader reader = new StringReader( sql ) ) {
            Statement statement = new CCJSqlParserManager().parse( reader );

            XCSqlStatementElement element = new XCSqlStatementElement();
            StatementVisitor visitor = new XCSqlStatementVisitor(element);    // Visitor生成
            statement.accept(visitor);
                        
            XCSqlExecuteParams params = new XCSqlExecuteParams();
            Object result = element.execute(params);				// SQL実行

            // 結果
            if ( result instanceof XCSqlDataStore ) {
            	XCSqlDataStore dataStore = (XCSqlDataStore)result;
                // データストアから結果を取得
            	System.out.println( "---- 結果 ---------------------------------------" );
            	logWriteOutCsv( testNoName, "---- 結果 ---------------------------------------" );
            	while ( dataStore.hasNext() ) {
            		XCSqlDataRecord record = dataStore.next();
                    System.out.println( record );
                    logWriteOutCsv( testNoName, record.toString() );
                    
            		// チェック 
            		System.out.println( "---- チェック ----" );
            		logWriteOutCsv( testNoName, "---- チェック ----" );
            		
                    double retCount1;
                    double retCount2;
                    double retSum1;
                    double retSum2;
                    double retMax1;
                    double retMax2;
                    double retMin1;
                    double retMin2;
                    
                    retCount1 = 0;
                    retCount2 = 0;
                    retSum1 = 0;
                    retSum2 = 0;
                    retSum1 = 0;
                    retSum2 = 0;
                    retMax1 = 0;
                    retMax2 = 0;
                    retMin1 = 0;
                    retMin2 = 0;
                    
                    @SuppressWarnings("unchecked")
                    LinkedHashMap<String,Object> v = (LinkedHashMap<String,Object>) record.get( "v" );
            		// Each alias is read back and parsed from its toString; a missing alias yields
            		// null, and the resulting NullPointerException is caught below.
            		retCount1 = Double.parseDouble( record.get( "outcount1" ).toString()  );
        		 	retCount2 = Double.parseDouble( record.get( "outcount2" ).toString()  );
        		 	retSum1 = Double.parseDouble( record.get( "outsum1" ).toString()  );
        		 	retSum2 = Double.parseDouble( record.get( "outsum2" ).toString()  );
        		 	retSum1 = Double.parseDouble( record.get( "outsum1" ).toString()  );
        		 	retSum2 = Double.parseDouble( record.get( "outsum2" ).toString()  );
        		 	retMax1 = Double.parseDouble( record.get( "outmax1" ).toString()  );
        		 	retMax2 = Double.parseDouble( record.get( "outmax2" ).toString()  );
        		 	retMin1 = Double.parseDouble( record.get( "outmin1" ).toString()  );
        		 	retMin2 = Double.parseDouble( record.get( "outmin2" ).toString()  );
        		 	
        		 	// Converts the exact BigDecimal total to the nearest double through its string
        		 	// form; the first sum stage compares against this value for equality.
        		 	double wcSum3 = Double.parseDouble( wcSum2.toString() );
        		 	
        		 	String wcCnt1 = String.format("%.6f", wcCnt );;
        		 	String retCount11 = String.format("%.6f", retCount1 );;
        		 	String retCount21 = String.format("%.6f", retCount2 );;
        		 	String wcSum1 = String.format("%.6f", wcSum );;
        		 	String retSum11 = String.format("%.6f", retSum1 );;
        		 	String retSum21 = String.format("%.6f", retSum2 );;
        		 	String wcMax1 = String.format("%.6f", wcMax );;
        		 	String retMax11 = String.format("%.6f", retMax1 );;
        		 	String retMax21 = String.format("%.6f", retMax2 );;
        		 	String wcMin1 = String.format("%.6f", wcMin );;
        		 	String retMin11 = String.format("%.6f", retMin1 );;
        		 	String retMin21 = String.format("%.6f", retMin2 );;
        		 	
        		 	// Stages run in order and stop at the first failure. Both counts must equal
        		 	// wcCnt, and both sums must equal wcSum3 exactly. Next, both sums scaled by
        		 	// 1000000 and cast to int must match wcSum scaled the same way. Then both
        		 	// maxima and both minima must equal the running values. "OK OK" is logged only
        		 	// if every stage passes.
        		 	if ((retCount1 == wcCnt) && (retCount2 == wcCnt)) {
						// カウント チェックOK	
        		 		
        		 		// Sum チェック
        		 		if ((retSum1 == wcSum3) && (retSum2 == wcSum3)) {
            		 		// 小数点以下6桁まで比較	
        		 			if ((int)(retSum1 * 1000000) == (int)(wcSum * 1000000)) {
			            		if ((int)(retSum2 * 1000000) == (int)(wcSum * 1000000)) {
 
			    		 			// Max チェック
			    		 			if ((retMax1 == wcMax) && (retMax2 == wcMax)) {
				    		 			// Min チェック
				    		 			if ((retMin1 == wcMin) && (retMin2 == wcMin)) {
				    						wMsgout = "OK" + " OK";
				    						logWriteOutCsv( testNoName, wMsgout );						
				    						System.out.println( wMsgout );
				    						
				    		 			} else {
				    		 				// Min NG
				    		 				wMsgout = "Min " + " NG  ★★★★★ wcMin[" + wcMin + "]retMin1[" + retMin1 + "]retMin2[" + retMin2 + "]";
				    						logWriteOutCsv( testNoName, wMsgout );						
				    						System.out.println( wMsgout );
				    		 			}
			            		 	
			    		 			} else {
			    		 				// Max NG
			    		 				wMsgout = "Max " + " NG  ★★★★★ wcMax[" + wcMax + "]retMax1[" + retMax1 + "]retMax2[" + retMax2 + "]";
				    					logWriteOutCsv( testNoName, wMsgout );						
			    						System.out.println( wMsgout );						
			    		 				
			    		 			}
			        		 		} else {
			        		 			wMsgout = "Sum Pt2" + " NG  ★★★★★ wcCnt[" + wcSum + "]retSum1[" + retSum1 + "]retSum2[" + retSum2 + "]" + wcSum2;
			    						logWriteOutCsv( testNoName, wMsgout );
			    						System.out.println( wMsgout );
			        		 		}
        		 		
        		 			} else {
			        		 			wMsgout = "Sum Pt2" + " NG  ★★★★★ wcCnt[" + wcSum + "]retSum1[" + retSum1 + "]retSum2[" + retSum2 + "]" + wcSum2;
			    						logWriteOutCsv( testNoName, wMsgout );
			    						System.out.println( wMsgout );
        		 			}	
						} else {
                    		// "Sum Pt1" marks a sum that differs from the exact total; the
                    		// trailing wcSum2 prints that BigDecimal total in full.
                    		wMsgout = "Sum Pt1" + " NG  ★★★★★ wcSum3[" + wcSum3+ "]retSum1[" + retSum1 + "]retSum2[" + retSum2 + "]" + wcSum2;		
		    				logWriteOutCsv( testNoName, wMsgout );
		    				System.out.println( wMsgout );
                    	}
                    } else {
                		// Reached when either engine count differs from the generated row count;
                		// both engine counts and the expected count are logged.
                		wMsgout = "Count "  + " NG  ★★★★★ wcCnt[" + wcCnt + "]retCount1[" + retCount1 + "]retCount2[" + retCount2 + "]" ;
	    				logWriteOutCsv( testNoName, wMsgout );
	    				System.out.println( wMsgout );
                		
                	}
                    
                    dtcnt++;			// カウントアップ
                }
            }
            // Written inside the try after the loop, so it records how many result rows were
            // checked; a non-store result or an empty store logs 0.
            System.out.println( "処理件数：" + dtcnt );
            logWriteOutCsv( testNoName, "処理件数：" + dtcnt );
        } catch ( Exception e ) {
        	e.printStackTrace();
        }
		
		
		String sqlAll = "";
		sqlAll = "select * from テスト001.DATA2";
		System.out.println( "-------------- 以下全部 -----------------------------" );
		logWriteOutCsv( testNoName, "-------------- 以下全部 -----------------------------" );
		logWriteOutCsv(  testNoName, sqlAll );
				
	}


}
