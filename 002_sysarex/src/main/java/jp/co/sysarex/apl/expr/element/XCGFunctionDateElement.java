/*
 * Evaluates one named date or time function inside an expression tree. run picks a branch by
 * matching funcName, evaluates the child elements held in the inherited array, converts their
 * results with _toNumber or _toString, and returns a BigDecimal. Branches without Epoch in the
 * name work on serial values through ExcelCalendar, while the Epoch branches work on millisecond
 * values through java.util.Calendar and SimpleDateFormat. now, today and epochnow share one
 * snapshot stored in the statement's XCGFunctionCacheParam when one is present, so calls that
 * share that cache object agree. Failures inside a branch surface as XCGExecuteException with a
 * message naming the function, and an unmatched name yields null.
 */
package jp.co.sysarex.apl.expr.element;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.co.sysarex.apl.expr.exception.XCGExecuteException;

/**
 * 日付関数要素
 */
public class XCGFunctionDateElement extends XCGFunctionElement {
	private static final long serialVersionUID = 4190155045739728747L;

	/**
	 * 関数名
	 */
	public String funcName = null;

	/**
	 * 構築
	 */
	public XCGFunctionDateElement() {

	}

	/**
	 * 構築
	 * @param funcName 関数名
	 */
	public XCGFunctionDateElement(String funcName) {
		// The name is compared with case-sensitive equals against the literals in run, so any
		// spelling that matches none of them makes run return null rather than fail.
		this.funcName = funcName;
	}

	/**
	 * Debug form name{arg,arg} built from each child's toString; with no children it yields
	 * name{}, and a null funcName is appended as the text null.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append( funcName );
		sb.append("{");
		for (int i = 0;i<array.size(); i++) {
			XCGElement e = array.get( i );
			if (i != 0) {
				sb.append(",");
			}
			sb.append(e);
		}
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Script form name(arg,arg), built from each child's toScriptString, e.g. a one-argument
	 * CXYear becomes CXYear(...).
	 */
	@Override
	public String toScriptString() {
		StringBuilder sb = new StringBuilder();
		sb.append(funcName);
		sb.append("(");
		for (int i=0; i< array.size(); i++) {
			XCGElement e = array.get(i);
			if ( i!=0 ) {
				sb.append(",");
			}
			// XCGEnvElement arguments are wrapped as {ref:...} so the script text marks them as
			// references; every other element is emitted as its own script string.
			if ( e instanceof XCGEnvElement ) {
				sb.append( "{ref:" );
				sb.append( e.toScriptString() );
				sb.append( "}" );
			} else {
				sb.append( e.toScriptString() );
			}
		}
		sb.append(")");
		return sb.toString();
	}

	@Override
	public Object run(XCGStmtParam param) throws Exception {
		try {
			// Expects three arguments read as year, month and day; with fewer than three, get
			// throws, and the generic catch below turns that into the date error.
			if ( "CXDate".equals( funcName ) ) {
				try {
					XCGElement e1 = array.get( 0 );
					XCGElement e2 = array.get( 1 );
					XCGElement e3 = array.get( 2 );
					Object res1 = e1.run( param );
					Object res2 = e2.run( param );
					Object res3 = e3.run( param );
					BigDecimal v1 = _toNumber( res1, false, true, true, false );
					BigDecimal v2 = _toNumber( res2, false, true, true, false );
					BigDecimal v3 = _toNumber( res3, false, true, true, false );
					// intValue drops any fraction toward zero, e.g. 3.9 becomes 3, before the
					// values reach ExcelCalendar with zero time fields.
					ExcelCalendar cal = ExcelCalendar.newInstance(
							v1.intValue(),v2.intValue(),v3.intValue(),
							0,0,0,0 );
					// A null calendar is treated as rejected input and reported with this
					// function's own message.
					if ( cal == null ) {
						throw new XCGExecuteException(
								"date\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
					}
					return new BigDecimal( cal.getDateSerial() );
				} catch( XCGExecuteException ex ) {
					// Rethrown unchanged so a message raised inside the branch is not replaced by
					// the generic wrapper below; the same pattern repeats in each branch.
					throw ex;
				} catch( Exception ex ) {
					throw new XCGExecuteException(
							"date\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
				}
			} else
			if ( "CXTime".equals( funcName ) ) {
				try {
					XCGElement e1 = array.get( 0 );
					XCGElement e2 = array.get( 1 );
					XCGElement e3 = array.get( 2 );
					Object res1 = e1.run( param );
					Object res2 = e2.run( param );
					Object res3 = e3.run( param );
					BigDecimal v1 = _toNumber( res1, false, true, true, false );
					BigDecimal v2 = _toNumber( res2, false, true, true, false );
					BigDecimal v3 = _toNumber( res3, false, true, true, false );
					ExcelCalendar cal = ExcelCalendar.newInstance(
							1900,1,1,
							v1.intValue(),v2.intValue(),v3.intValue(),0 );
					if ( cal == null ) {
						throw new XCGExecuteException(
								"time\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
					}
					// setScale with DOWN truncates rather than rounds beyond 15 decimal places and
					// also pads shorter fractions, e.g. 0.5 becomes 0.500000000000000.
					return new BigDecimal( cal.getTimeSerial() ).setScale( 15, RoundingMode.DOWN );
				} catch( XCGExecuteException ex ) {
					throw ex;
				} catch( Exception ex ) {
					throw new XCGExecuteException(
							"time\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
				}
			} else
			if ( "CXDateValue".equals( funcName ) ) {
				try {
					XCGElement e1 = array.get( 0 );
					Object res1 = e1.run( param );
					String v1 = _toString( res1 );
					ExcelCalendar cal = ExcelCalendar.newInstance( v1 );
					if ( cal == null ) {
						throw new XCGExecuteException(
								"datevalue\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
					}
					return new BigDecimal( cal.getDateSerial() );
				} catch( XCGExecuteException ex ) {
					throw ex;
				} catch( Exception ex ) {
					throw new XCGExecuteException(
							"datevalue\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
				}
			} else
			if ( "CXTimeValue".equals( funcName ) ) {
				try {
					XCGElement e1 = array.get( 0 );
					Object res1 = e1.run( param );
					String v1 = _toString( res1 );
					ExcelCalendar cal = ExcelCalendar.newInstance( v1 );
					if ( cal == null ) {
						throw new XCGExecuteException(
								"timevalue\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
					}
					return new BigDecimal( cal.getTimeSerial() ).setScale( 15, RoundingMode.DOWN );
				} catch( XCGExecuteException ex ) {
					throw ex;
				} catch( Exception ex ) {
					throw new XCGExecuteException(
							"timevalue\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
				}
			} else
			if ( "CXYear".equals( funcName ) ) {
				try {
					XCGElement e1 = array.get( 0 );
					Object res1 = e1.run( param );
					ExcelCalendar cal = getExcelCalendar( res1 );
					if ( cal == null ) {
						throw new XCGExecuteException(
								"year\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
					}
					return new BigDecimal( cal.getYear() );
				} catch( XCGExecuteException ex ) {
					throw ex;
				} catch( Exception ex ) {
					throw new XCGExecuteException(
							"year\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
				}
			} else
			if ( "CXMonth".equals( funcName ) ) {
				try {
					XCGElement e1 = array.get( 0 );
					Object res1 = e1.run( param );
					ExcelCalendar cal = getExcelCalendar( res1 );
					if ( cal == null ) {
						throw new XCGExecuteException(
								"month\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
					}
					return new BigDecimal( cal.getMonth() );
				} catch( XCGExecuteException ex ) {
					throw ex;
				} catch( Exception ex ) {
					throw new XCGExecuteException(
							"month\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
				}
			} else
			if ( "CXDay".equals( funcName ) ) {
				try {
					XCGElement e1 = array.get( 0 );
					Object res1 = e1.run( param );
					ExcelCalendar cal = getExcelCalendar( res1 );
					if ( cal == null ) {
						throw new XCGExecuteException(
								"day\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
					}
					return new BigDecimal( cal.getDay() );
				} catch( XCGExecuteException ex ) {
					throw ex;
				} catch( Exception ex ) {
					throw new XCGExecuteException(
							"day\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
				}
			} else
			if ( "CXHour".equals( funcName ) ) {
				try {
					XCGElement e1 = array.get( 0 );
					Object res1 = e1.run( param );
					ExcelCalendar cal = getExcelCalendar( res1 );
					if ( cal == null ) {
						throw new XCGExecuteException(
								"hour\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
					}
					return new BigDecimal( cal.getHour() );
				} catch( XCGExecuteException ex ) {
					throw ex;
				} catch( Exception ex ) {
					throw new XCGExecuteException(
							"hour\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
				}
			} else
			if ( "CXMinute".equals( funcName ) ) {
				try {
					XCGElement e1 = array.get( 0 );
					Object res1 = e1.run( param );
					ExcelCalendar cal = getExcelCalendar( res1 );
					if ( cal == null ) {
						throw new XCGExecuteException(
								"minute\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
					}
					return new BigDecimal( cal.getMinute() );
				} catch( XCGExecuteException ex ) {
					throw ex;
				} catch( Exception ex ) {
					throw new XCGExecuteException(
							"minute\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
				}
			} else
			if ( "CXSecond".equals( funcName ) ) {
				try {
					XCGElement e1 = array.get( 0 );
					Object res1 = e1.run( param );
					ExcelCalendar cal = getExcelCalendar( res1 );
					if ( cal == null ) {
						throw new XCGExecuteException(
								"second\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
					}
					return new BigDecimal( cal.getSecond() );
				} catch( XCGExecuteException ex ) {
					throw ex;
				} catch( Exception ex ) {
					throw new XCGExecuteException(
							"second\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
				}
			} else
			if ( "CXNow".equals( funcName ) ) {
				// With a cache, every call sharing that cache object returns the same stored
				// instant; without one, each call reads the clock again.
				try {
					BigDecimal result = null;
					XCGFunctionCacheParam cacheParam = param.getFunctionCache();
					if ( cacheParam != null ) {
						nowFuncsCache( cacheParam );
						result = cacheParam.getNow();
						return result;
					} else {
						// キャッシュがない場合は都度計算する
						result = nowFunc(Calendar.getInstance());
						return result;
					}
				} catch( Exception ex ) {
					throw new XCGExecuteException(
							"now\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
				}
			} else
			if ( "CXToday".equals( funcName ) ) {
				try {
					BigDecimal result = null;
					XCGFunctionCacheParam cacheParam = param.getFunctionCache();
					if ( cacheParam != null ) {
						// The cached today is the truncated cached now, whereas the uncached path
						// asks ExcelCalendar for the current date serial separately.
						nowFuncsCache( cacheParam );
						result = cacheParam.getToday();
						return result;
					} else {
						// キャッシュがない場合は都度計算する
						result = new BigDecimal( ExcelCalendar.newInstance().getDateSerial() );
						return result;
					}
				} catch( Exception ex ) {
					throw new XCGExecuteException(
							"today\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
				}
			} else
			if ( "CXWeekDay".equals( funcName ) ) {
				// Unlike the other serial branches, cal is not checked for null here; a null
				// calendar throws on getWeek and is wrapped by the generic catch.
				try {
					XCGElement e1 = array.get( 0 );
					Object res1 = e1.run( param );
					ExcelCalendar cal = getExcelCalendar( res1 );
					int type = 1;
					// The optional second argument selects the numbering scheme and defaults to 1
					// when absent.
					if ( array.size()>=2 ) {
						XCGElement e2 = array.get( 1 );
						Object res2 = e2.run( param );
						type = _toNumber( res2, false, true, true, false ).intValue();
					}

					// getWeek() minus one is used as the column index into the seven-entry rows
					// below; a value outside 0..6 throws and becomes the weekday error.
					int weekNum = cal.getWeek();
					weekNum = weekNum-1;
					// weekNum=0 -> 1:日曜日
					//           -> 2:月曜日
					//           -> 3:火曜日
					//           -> 4:水曜日
					//           -> 5:木曜日
					//           -> 6:金曜日
					//           -> 7:土曜日
					//
					// type=1  weekNum=0 -> 結果:1
					//                   -> 結果:2
					//                   -> 結果:3
					//                   -> 結果:4
					//                   -> 結果:5
					//                   -> 結果:6
					//                   -> 結果:7

					int[][] weekMap = new int[18][];
					// Rows are indexed by type, and only types 1, 2, 3 and 11 to 17 have rows.
					// Example: type 2 with weekNum 0 gives 7 and with weekNum 1 gives 1, while
					// type 1 returns weekNum plus one.
					weekMap[1] = new int [] {1,2,3,4,5,6,7};
					weekMap[2] = new int [] {7,1,2,3,4,5,6};
					weekMap[3] = new int [] {6,0,1,2,3,4,5};
					weekMap[11] = new int [] {7,1,2,3,4,5,6};
					weekMap[12] = new int [] {6,7,1,2,3,4,5};
					weekMap[13] = new int [] {5,6,7,1,2,3,4};
					weekMap[14] = new int [] {4,5,6,7,1,2,3};
					weekMap[15] = new int [] {3,4,5,6,7,1,2};
					weekMap[16] = new int [] {2,3,4,5,6,7,1};
					weekMap[17] = new int [] {1,2,3,4,5,6,7};

					// Types outside 0..17, or ones whose row is null such as 4 or 10, fall through
					// to the error below.
					if ( type >=0 && type<weekMap.length) {
						if ( weekMap[type]!=null ) {
							BigDecimal result = new BigDecimal( weekMap[type][weekNum] );
							return result;
						}
					}

					throw new XCGExecuteException(
							"weekday\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
				} catch( XCGExecuteException ex ) {
					throw ex;
				} catch( Exception ex ) {
					throw new XCGExecuteException(
							"weekday\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
				}
			} else
			if ( "CXEpochDate".equals( funcName ) ) {
				try {
					XCGElement e1 = array.get( 0 );
					XCGElement e2 = array.get( 1 );
					XCGElement e3 = array.get( 2 );
					Object res1 = e1.run( param );
					Object res2 = e2.run( param );
					Object res3 = e3.run( param );
					BigDecimal v1 = _toNumber( res1, false, true, true, false );
					BigDecimal v2 = _toNumber( res2, false, true, true, false );
					BigDecimal v3 = _toNumber( res3, false, true, true, false );
					Calendar cal = Calendar.getInstance();
					// clear resets every field, including milliseconds, so the time of day is zero
					// rather than the current time.
					cal.clear();
					// Calendar months are zero-based, hence minus one; the default lenient
					// calendar rolls over out-of-range input, e.g. day 0 gives the last day of the
					// previous month.
					cal.set(v1.intValue(), v2.intValue()-1, v3.intValue());
					return new BigDecimal( cal.getTimeInMillis() );
				} catch( XCGExecuteException ex ) {
					throw ex;
				} catch( Exception ex ) {
					throw new XCGExecuteException(
							"epochdate\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
				}
			} else
			if ( "CXEpochTime".equals( funcName ) ) {
				try {
					XCGElement e1 = array.get( 0 );
					XCGElement e2 = array.get( 1 );
					XCGElement e3 = array.get( 2 );
					Object res1 = e1.run( param );
					Object res2 = e2.run( param );
					Object res3 = e3.run( param );
					BigDecimal v1 = _toNumber( res1, false, true, true, false );
					BigDecimal v2 = _toNumber( res2, false, true, true, false );
					BigDecimal v3 = _toNumber( res3, false, true, true, false );
					Calendar cal = Calendar.getInstance();
					cal.clear();
					// ↓時間を取得する場合は日付を固定とする(1970/1/1)
					cal.set( 1970,0,1,v1.intValue(), v2.intValue(), v3.intValue() );
					return new BigDecimal( cal.getTimeInMillis() );
				} catch( XCGExecuteException ex ) {
					throw ex;
				} catch( Exception ex ) {
					throw new XCGExecuteException(
							"epochtime\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
				}
			} else
			if ( "CXEpochDateValue".equals( funcName ) ) {
				try {
					XCGElement e1 = array.get( 0 );
					Object res1 = e1.run( param );
					String v1 = _toString( res1 );
					// The pattern is applied in the default time zone, and the result is
					// milliseconds since the epoch.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
					return new BigDecimal( sdf.parse( v1 ).getTime() );
				} catch( XCGExecuteException ex ) {
					throw ex;
				} catch( Exception ex ) {
					throw new XCGExecuteException(
							"epochdatevalue\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
				}
			} else
			if ( "CXEpochTimeValue".equals( funcName ) ) {
				try {
					XCGElement e1 = array.get( 0 );
					Object res1 = e1.run( param );
					String v1 = _toString( res1 );
					// Parsing only a time leaves the date at the formatter's base day, so the
					// result lines up with the epochtime branch in the same zone.
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
					return new BigDecimal( sdf.parse( v1 ).getTime() );
				} catch( XCGExecuteException ex ) {
					throw ex;
				} catch( Exception ex ) {
					throw new XCGExecuteException(
							"epochtimevalue\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
				}
			} else
			if ( "CXEpochYear".equals( funcName ) ) {
				// The epoch field branches take one millisecond argument through getCalendar and
				// read one field in the default time zone.
				try {
					XCGElement e1 = array.get( 0 );
					Object res1 = e1.run( param );
					Calendar cal = getCalendar( res1 );
					if ( cal == null ) {
						throw new XCGExecuteException(
								"epochyear\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
					}
					return new BigDecimal( cal.get(Calendar.YEAR) );
				} catch( XCGExecuteException ex ) {
					throw ex;
				} catch( Exception ex ) {
					throw new XCGExecuteException(
							"epochyear\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
				}
			} else
			if ( "CXEpochMonth".equals( funcName ) ) {
				try {
					XCGElement e1 = array.get( 0 );
					Object res1 = e1.run( param );
					Calendar cal = getCalendar( res1 );
					if ( cal == null ) {
						throw new XCGExecuteException(
								"month\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
					}
					// Calendar.MONTH is zero-based, so one is added to return 1 to 12.
					return new BigDecimal( cal.get(Calendar.MONTH)+1 );
				} catch( XCGExecuteException ex ) {
					throw ex;
				} catch( Exception ex ) {
					throw new XCGExecuteException(
							"epochmonth\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
				}
			} else
			if ( "CXEpochDay".equals( funcName ) ) {
				try {
					XCGElement e1 = array.get( 0 );
					Object res1 = e1.run( param );
					Calendar cal = getCalendar( res1 );
					if ( cal == null ) {
						throw new XCGExecuteException(
								"epochday\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
					}
					return new BigDecimal( cal.get(Calendar.DAY_OF_MONTH) );
				} catch( XCGExecuteException ex ) {
					throw ex;
				} catch( Exception ex ) {
					throw new XCGExecuteException(
							"epochday\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
				}
			} else
			if ( "CXEpochHour".equals( funcName ) ) {
				try {
					XCGElement e1 = array.get( 0 );
					Object res1 = e1.run( param );
					Calendar cal = getCalendar( res1 );
					if ( cal == null ) {
						throw new XCGExecuteException(
								"epochhour\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
					}
					return new BigDecimal( cal.get(Calendar.HOUR_OF_DAY) );
				} catch( XCGExecuteException ex ) {
					throw ex;
				} catch( Exception ex ) {
					throw new XCGExecuteException(
							"epochhour\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
				}
			} else
			if ( "CXEpochMinute".equals( funcName ) ) {
				try {
					XCGElement e1 = array.get( 0 );
					Object res1 = e1.run( param );
					Calendar cal = getCalendar( res1 );
					if ( cal == null ) {
						throw new XCGExecuteException(
								"epochminute\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
					}
					return new BigDecimal( cal.get(Calendar.MINUTE) );
				} catch( XCGExecuteException ex ) {
					throw ex;
				} catch( Exception ex ) {
					throw new XCGExecuteException(
							"epochminute\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
				}
			} else
			if ( "CXEpochSecond".equals( funcName ) ) {
				try {
					XCGElement e1 = array.get( 0 );
					Object res1 = e1.run( param );
					Calendar cal = getCalendar( res1 );
					if ( cal == null ) {
						throw new XCGExecuteException(
								"epochsecond\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
					}
					return new BigDecimal( cal.get(Calendar.SECOND) );
				} catch( XCGExecuteException ex ) {
					throw ex;
				} catch( Exception ex ) {
					throw new XCGExecuteException(
							"epochsecond\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
				}
			} else
			if ( "CXEpochNow".equals( funcName ) ) {
				// Same caching rule as now, but the stored value is the raw millisecond count.
				try {
					BigDecimal result = null;
					XCGFunctionCacheParam cacheParam = param.getFunctionCache();
					if ( cacheParam != null ) {
						nowFuncsCache( cacheParam );
						result = cacheParam.getEpochNow();
					} else {
						// キャッシュがない場合は都度計算する
						result = epochNowFunc( Calendar.getInstance() );
					}
					return result;
				} catch( Exception ex ) {
					throw new XCGExecuteException(
							"epochnow\u95a2\u6570\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002" );
				}
			}
			// Reached only when funcName matches no branch; no error is raised for an unknown
			// name.
			return null;
		} catch( Exception ex ) {
			throw ex;
		}
	}

	/**
	 * now,today,epochnowキャッシュを確認し、
	 * 未生成の場合は生成します。
	 * @param functionCache 関数キャッシュパラメータ
	 */
	private static void nowFuncsCache(XCGFunctionCacheParam functionCache) {
		// Fills all three cached values at most once per cache object; the flag is set only after
		// every value is stored.
		if ( functionCache!=null ) {
			if (!functionCache.isNowsCache()) {
				// One Calendar instance feeds epochnow, now and today, so all three describe the
				// same instant.
				Calendar cal = Calendar.getInstance();
				functionCache.setEpochNow(epochNowFunc(cal));
				BigDecimal now = nowFunc(cal);
				functionCache.setNow( now );
				// today is now with its fraction truncated, e.g. 45000.75 becomes 45000.
				functionCache.setToday( now.setScale( 0, RoundingMode.DOWN ) );
				functionCache.setNowsCache(true);
			}
		}
	}

	/**
	 * now
	 * @param cal カレンダー
	 * @return now
	 */
	private static BigDecimal nowFunc(Calendar cal) {
		// Rounds the serial to 15 decimal places with HALF_UP, then strips trailing zeros, e.g.
		// 45000.500000000000000 becomes 45000.5.
		BigDecimal res = new BigDecimal( ExcelCalendar.newInstance( cal ).getDateTimeSerial() )
				.setScale( 15, RoundingMode.HALF_UP );
		res = res.stripTrailingZeros();
		return res;
	}

	/**
	 * epochnow
	 * @param cal カレンダー
	 * @return epochnow
	 */
	private static BigDecimal epochNowFunc(Calendar cal) {
		// stripTrailingZeros keeps the value but can give a negative scale, e.g. 1500 becomes
		// 1.5E+3 in BigDecimal's own string form.
		BigDecimal res = new BigDecimal( cal.getTimeInMillis() );
		res = res.stripTrailingZeros();
		return res;
	}

	/**
	 * シリアル値からExcelCalendarを取得
	 * @param v 入力
	 * @return ExcelCalendar
	 */
	private static ExcelCalendar getExcelCalendar( Object v ) {
		// The number passes through doubleValue, so digits beyond double precision are lost before
		// ExcelCalendar sees them.
		BigDecimal value = _toNumber( v, false, true, true, false );
		ExcelCalendar cal = ExcelCalendar.newInstance( value.doubleValue() );
		return cal;
	}

	/**
	 * エポック値からCalendarを取得
	 * @param v 入力
	 * @return Calendar
	 */
	private static Calendar getCalendar( Object v ) {
		BigDecimal value = _toNumber( v, false, true, true, false );
		Calendar cal = Calendar.getInstance();
		// longValue drops any fraction, e.g. 1500.9 becomes 1500 milliseconds; fields are then
		// read in the default time zone.
		cal.setTimeInMillis( value.longValue() );
		return cal;
	}

}
