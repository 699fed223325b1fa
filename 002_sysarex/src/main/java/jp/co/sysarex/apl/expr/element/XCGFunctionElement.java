/*
 * Provides the base element for a named function call, which renders the call with its argument
 * list, plus static helpers that function implementations share. _toGeneral turns text, numbers
 * and Boolean values into a Boolean, BigDecimal or string. _ifFuncExpr turns a criterion such as
 * ">=10" or "a*c" into an IfFunctionExpr, whose search method is then called once for each
 * candidate value. ExcelCalendar converts between date/time text, separate fields and day serials
 * counted from 1899-12-30, where serial 60 stands for 1900/2/29.
 */
package jp.co.sysarex.apl.expr.element;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.sysarex.apl.expr.exception.XCGLangException;
import jp.co.sysarex.common.util.StringUtil;

/**
 * 関数要素(XCGElementオブジェクトからの派生)
 * @see XCGElement
 */
public class XCGFunctionElement extends XCGElement {
	/**
	 * シリアルバージョンUUID
	 */
	private static final long serialVersionUID = 4190155045739728747L;

	/** 関数名 */
	public String funcName=null;


	/**
	 * コンストラクタ
	 */
	public XCGFunctionElement(){
		super();
	}
	/**
	 * コンストラクタ
	 * @param funcName 関数名
	 */
	public XCGFunctionElement(String funcName) {
		super();
		this.funcName = funcName;
	}

	/* (非 Javadoc)
	 * @see jp.co.sysarex.apl.expr.element.XCGElement#toString()
	 */
	@Override
	public String toString() {
		// Builds funcName{a,b} from each argument's toString, with commas only between arguments.
		StringBuilder sb = new StringBuilder();
		sb.append(funcName);
		sb.append("{");
		for(int i=0;i<array.size();i++) {
			XCGElement e = array.get(i);
			if(i!=0) {
				sb.append(",");
			}
			sb.append(e);
		}
		sb.append("}");

		return sb.toString();
	}
	/* (非 Javadoc)
	 * @see jp.co.sysarex.apl.expr.element.XCGElement#toScriptString()
	 */
	@Override
	public String toScriptString() {
		// Builds the script form funcName(a,b) from each argument's toScriptString.
		StringBuilder sb = new StringBuilder();
		sb.append(funcName);
		sb.append("(");
		for(int i=0;i<array.size();i++) {
			XCGElement e = array.get(i);
			if(i!=0) {
				sb.append(",");
			}
			// Environment elements are wrapped as {ref:...} so the script text marks them as
			// references rather than plain values.
			if(e instanceof XCGEnvElement) {
				sb.append("{ref:");
				sb.append(e.toScriptString());
				sb.append("}");
			}else {
				sb.append(e.toScriptString());
			}
		}
		sb.append(")");

		return sb.toString();
	}
	/* (非 Javadoc)
	 * @see jp.co.sysarex.apl.expr.element.XCGElement#run(XCGStmtParam)
	 */
	@Override
	public Object run(XCGStmtParam param) throws Exception {
		return null;
	}

	/**
	 * "TRUE" and "FALSE" in any letter case become Boolean values. Other text becomes a BigDecimal
	 * when _toNumber returns one, and otherwise stays text. Values that are neither text, number
	 * nor Boolean give null.
	 */
	protected static Object _toGeneral(Object v) {
		if(v instanceof String) {
			String s = (String)v;
			if("TRUE".equalsIgnoreCase(s)) {
				return true;
			}else if("FALSE".equalsIgnoreCase(s)) {
				return false;
			}else {
				BigDecimal num = _toNumber(s);
				if(num!=null) {
					return num;
				}else {
					return s;
				}
			}
		}else if(_isNumber(v)) {
			return _toNumber(v);
		}else if(v instanceof Boolean) {
			return v;
		}else {
			return null;
		}
	}

	/**
	 * True only for the four ordering operators; "=", "<>", "regex" and anything else give false.
	 */
	protected static boolean _checkLG(String condition) {
		switch(condition) {
		case "<":
		case ">":
		case "<=":
		case ">=":
			return true;
		default:
			return false;

		}
	}

	/**
	 * A null criterion means "equals empty text". Text criteria have their operator prefix split
	 * off, and the rest is normalised by _toGeneral, so ">=10" can yield condition ">=" with a
	 * numeric value.
	 */
	protected static IfFunctionExpr _ifFuncExpr(Object v) throws Exception{
		String condition=null;
		Object value=null;
		if(v==null) {
			value="";
			condition="=";
		}else if(v instanceof String) {
			String s = (String)v;
			// Two-character operators are tested first; otherwise "<=5" would be read as "<" with
			// the value "=5".
			if(s.startsWith("<=") || s.startsWith(">=") || s.startsWith("<>")) {
				condition=s.substring(0, 2);
				s = s.substring(2);
			}else if(s.startsWith("=") || s.startsWith(">") || s.startsWith("<")) {
				condition=s.substring(0, 1);
				s = s.substring(1);
			}else if(s.contains("*") || s.contains("?")) { // 正規表現（簡略表記）
				condition="regex";
			}else {
				condition="=";
			}
			// For the regex case s still holds the whole criterion, wildcards included.
			value = _toGeneral(s);
		}else if(_isNumber(v)) {
			value = _toNumber(v);
			condition="=";
		}else if(v instanceof Boolean) {
			value = (Boolean)v;
			condition="=";
		}
		// If v was of any other type, condition and value are still null here and the constructor
		// throws XCGLangException.
		IfFunctionExpr result = new IfFunctionExpr(condition,value);
		return result;
	}

	/**
	 * Holds one date-time as separate fields plus a weekday. Instances come only from the
	 * newInstance factories, which return null for input outside the accepted range.
	 */
	protected static class ExcelCalendar {
		private int year;
		private int month;
		private int day;
		private int hour;
		private int minute;
		private int second;
		private int milliSecond;
		/**
		 * Weekday in Calendar.DAY_OF_WEEK numbering, 1 for Sunday to 7 for Saturday, as toString's
		 * mapping shows.
		 */
		private int week;


		private ExcelCalendar(){}

		protected static ExcelCalendar newInstance(){
			return newInstance(Calendar.getInstance());
		}
		/**
		 * Calendar months are zero-based, so one is added; a result of 13 is folded back to 1.
		 */
		protected static ExcelCalendar newInstance(Calendar car){
			ExcelCalendar instance = new ExcelCalendar();
			int month = car.get(Calendar.MONTH) + 1;
			if(month >= 13){
				month = 1;
			}
			instance.setDateTime(car.get(Calendar.YEAR),
								month,
								car.get(Calendar.DATE),
								car.get(Calendar.HOUR_OF_DAY),
								car.get(Calendar.MINUTE),
								car.get(Calendar.SECOND),
								car.get(Calendar.MILLISECOND)
							);

			return instance;
		}
		protected static ExcelCalendar newInstance(int year, int month, int day, int hour, int minute, int second, int milliSecond){
			// Years up to 1899 are refused, so every instance built from fields lies in 1900 or
			// later.
			if(year <= 1899){
				return null;
			}
			ExcelCalendar instance = new ExcelCalendar();
			instance.setDateTime(year, month, day, hour, minute, second, milliSecond);
			return instance;
		}
		protected static ExcelCalendar newInstance(BigDecimal serial){
			return newInstance(serial, 0);
		}
		protected static ExcelCalendar newInstance(BigDecimal serial,int milliSecondRoundingScale){
			// Only the whole-day part is range-checked: it must lie between 0 and 2958465
			// inclusive, or null is returned.
			long whole = serial.longValue();
			if((whole >= 0L) && (whole < 2958466L)){
				ExcelCalendar instance = new ExcelCalendar();
				instance.setSerial(serial,milliSecondRoundingScale);
				return instance;
			}else{
				return null;
			}
		}
		protected static ExcelCalendar newInstance(double serial){
			return newInstance(BigDecimal.valueOf(serial));
		}
		protected static ExcelCalendar newInstance(String value) {
			if(value==""){
				return null;
			}
			// Normalises the text before tokenising. Runs of ideographic or ASCII spaces become
			// one space, full-width and ASCII hyphens become "/", full-width colons and periods
			// become ASCII, and letters are lowercased. As a result, "2020-1-2" is parsed as a
			// slash date.
			value = _toOBNS(value.trim().replaceAll("[\u3000 ]+", " ").replaceAll("－", "-").replaceAll("-", "/").replaceAll("：", ":").replaceAll("[．。]", ".").toLowerCase());

			_TokenArray tokenArr = new _TokenArray(value);

			String nameOf = null;
			// -1 marks a field the text has not supplied yet; the end-of-input step fills the
			// defaults.
			int year = -1;
			int month = -1;
			int day = -1;
			int hour = -1;
			int minute = -1;
			int second = -1;
			int millisecond = -1;
			// Mode flags record which notations have been seen, so that incompatible mixes are
			// rejected. For example, a second date part after isDateMode is set returns null, and
			// a slash date after an era marker is refused.
			boolean isJpMode = false;
			boolean isEngMode = false;
			boolean isEraMode = false;
			boolean isTimeMode = false;
			boolean isDateMode = false;
			boolean isEraStart = false;

			while(true) {
				String val = tokenArr.getNextToken();
				// No tokens remain, so the collected fields are validated, carried over and
				// defaulted.
				if(val==null) {
					// Index 0 is padding so a month number indexes directly; the row is chosen by
					// _isLeapYear, 1 for leap years.
					int commonYearDays[] = {             0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
					int     leapYearDays[] = {             0, 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
					int mdays[][] = {commonYearDays, leapYearDays};

					if(year==-1 && month==-1 && day==-1 && hour==-1 && minute==-1 && second==-1 && millisecond==-1) {
						return null;
					}
					// An era marker with no year number after it leaves isEraStart set, and the
					// text is rejected.
					if(isEraStart) {
						return null;
					}else if((year==1900 && month==2 && day==29) || // 1900/2/29は一応セーフ(Excelの1900/2/29対応)
						((year==-1 || year>=1900) &&
						(month==-1 || (month>=1 && month<=12)) &&
						(day==-1 || (month!=-1 && mdays[_isLeapYear(year)][month]>=day && day>0)))) {
						// 桁あふれの繰り上げは1段階のみ許容する
						boolean isUpperDT = false;
						// Counts how many time fields exceed their range; at most one may
						// overflow, and none in Japanese notation.
						int errFlgCnt = 0;
						if(second!=-1 && second>=60) {
							errFlgCnt++;
						}
						if(minute!=-1 && minute>=60) {
							errFlgCnt++;
						}
						if(hour!=-1 && hour>=24) {
							errFlgCnt++;
						}
						if(errFlgCnt>=2 || (errFlgCnt>=1 && isJpMode)) { // 年月日形式の時は実際にはErr時，ExcelではＯＫとする様だ
							return null;
						}
						// Seconds are carried into minutes, so "10:20:75" becomes 10:21:15; values
						// of 10000 or more are refused.
						if(second!=-1 && second>=60) {
							if(second>=10000) {
								return null;
							}else {
								isUpperDT = true;
							}
							while(second>=60) {
								second-=60;
								minute++;
							}
						}
						// Minutes may carry only if seconds did not, so only one level of carry
						// happens; for example, "10:75" becomes 11:15.
						if(minute!=-1 && minute>=60) {
							if(minute>=10000 || isUpperDT) {
								return null;
							}else {
								isUpperDT = true;
							}
							while(minute>=60) {
								minute-=60;
								hour++;
							}
						}
						// Each 24 hours adds a day. With no date given, the first pass sets
						// 1900/1/1: "25:00" gives 1900/1/1 01:00, and "48:00" gives 1900/1/2
						// 00:00.
						if(hour!=-1 && hour>=24) {
							if(hour>=10000 || isUpperDT) {
								return null;
							}
							while(hour>=24) {
								hour-=24;
								if(year==-1) {
									year=1900;
									month=1;
									day=1;
								}else {
									day++;
									// Stepping from 1900/2/28 lands on 29 and is kept as 1900/2/29
									// without rolling into March.
									if(year!=1900 || month!=2 || day!=29) {
										if(mdays[_isLeapYear(year)][month]< day) {
											month++;
											day=1;
											if(month>=13) {
												month=1;
												year++;
											}
										}
									}
								}
							}
						}
						// Missing fields default to year 1900, month 1, day 0 and a zero time, so
						// a time-only string yields the date 1900/1/0.
						if(year==-1) {
							year  = 1900;
						}
						if(month==-1){
							month=1;
						}
						if(day==-1) {
							day=0;
						}
						if(hour==-1) {
							hour = 0;
						}
						if(minute==-1) {
							minute = 0;
						}
						if(second==-1) {
							second = 0;
						}
						if(millisecond==-1) {
							millisecond = 0;
						}
						if(year==1899 && month==12 && day==31) {
							year=1900;
							month=1;
							day=0;
						}
						if(year<1900) {
							return null;
						}else {
							return newInstance(year,month,day,hour,minute,second,millisecond);
						}
					}else {
						return null;
					}
				}else {
					// A token is treated as a number, or as an English month when it has at least
					// three letters and prefixes a month name, such as "mar" giving 3.
					int valNum = __Number(val);

					boolean isEngMonth = false;
					if(valNum==-1 && val.length()>=3) {
						valNum = toMonth(val);
						isEngMonth = true;
					}

					if(valNum!=-1) {
						String valNext = tokenArr.getNextToken();

						// After an era marker the number is an era year and is shifted to the
						// Gregorian year; for example, 平成 5 becomes 1993 (5 + 1988). Era years are
						// refused once a time has been read.
						if("r".equals(nameOf)) {
							if(isTimeMode) {
								return null;
							}else {
								valNum += 2018;
								isEraStart = false;
							}
						}else if("h".equals(nameOf)) {
							if(isTimeMode) {
								return null;
							}else {
								valNum += 1988;
								isEraStart = false;
							}
						}else if("s".equals(nameOf)) {
							if(isTimeMode) {
								return null;
							}else {
								valNum += 1925;
								isEraStart = false;
							}
						}else if("t".equals(nameOf)) {
							if(isTimeMode) {
								return null;
							}else {
								valNum += 1911;
								isEraStart = false;
							}
						}else if("m".equals(nameOf)) {
							if(isTimeMode || valNum<=32) {
								return null;
							}else {
								// 明治は33年以降のみ受け付ける
								valNum += 1867;
								isEraStart = false;
							}
						}

						// Slash date. Three parts are read as year/month/day, or
						// day/month-name/year when the middle part is not an integer; two parts
						// use the current year. For example, "2/mar" gives March 2 and "mar/2"
						// gives month 3, day 2.
						if("/".equals(valNext)) {
							if(!isEraMode && !isJpMode && !isDateMode) {
								isEngMode = true;
								isDateMode = true;
								String secondToken = tokenArr.getNextToken();
								// Peeks at the next token without consuming it, to tell a two-part
								// date from a three-part date.
								String nextToken1 = tokenArr.getNextToken(true);
								// A leading month name followed by two slashes, such as
								// "mar/2/2020", is refused.
								if(isEngMonth && "/".equals(nextToken1)){
									return null;
								}
								try {
									Integer.parseInt(secondToken);
									isEngMonth = false;
								}catch(Exception e){
									isEngMonth = true;
								}

								if("/".equals(nextToken1)) {
									tokenArr.getNextToken();
									String thirdToken = tokenArr.getNextToken();
									if(isEngMonth) {
										if(secondToken.length() < 3){
											return null;
										}
										year = __Number(thirdToken);
										month = toMonth(secondToken);
										day = valNum;
									}else {
										year = valNum;
										month = __Number(secondToken);
										day = __Number(thirdToken);
									}
								}else if(isEngMonth){
									if(secondToken==null || secondToken.length() < 3){
										return null;
									}
									year = Calendar.getInstance().get(Calendar.YEAR);
									month = toMonth(secondToken);
									day = valNum;
								}else {
									year = Calendar.getInstance().get(Calendar.YEAR);
									month = valNum;
									day = __Number(secondToken);
								}
								// Years below 100 are read as 2000 onward, so "20/1/2" becomes
								// 2020/1/2.
								if(year<100) {
									year+=2000;
								}
							}else {
								return null;
							}
						}else if("年".equals(valNext)) {
							if(!isEngMode && !isDateMode) {
								isJpMode = true;
								isDateMode = true;
								String monthToken = tokenArr.getNextToken();
								String monthMark  = tokenArr.getNextToken();
								String dayToken   = tokenArr.getNextToken();
								String dayMark    = tokenArr.getNextToken();
								if("月".equals(monthMark) && "日".equals(dayMark)) {
									year  = valNum;
									month = __Number(monthToken);
									day   = __Number(dayToken);
								}else {
									return null;
								}
							}else {
								return null;
							}
						}else if("月".equals(valNext)) {
							if(!isEngMode && !isEraMode && !isDateMode) {
								isJpMode = true;
								isDateMode = true;
								year = Calendar.getInstance().get(Calendar.YEAR);
								month = valNum;
								String dayToken   = tokenArr.getNextToken();
								String dayMark    = tokenArr.getNextToken();
								if("日".equals(dayMark)) {
									day   = __Number(dayToken);
								}else {
									return null;
								}
							}else {
								return null;
							}
						}else if(".".equals(valNext)) {
							if(!isJpMode && !isDateMode) {
								isEngMode = true;
								isDateMode = true;
								String secondToken = tokenArr.getNextToken();
								String thirdToken  = tokenArr.getNextToken();
								String fourthToken = tokenArr.getNextToken();
								if(".".equals(thirdToken)) {
									year  = valNum;
									month = __Number(secondToken);
									day   = __Number(fourthToken);
								}else {
									return null;
								}
							}else {
								return null;
							}
						}else if(":".equals(valNext)) {
							if(!isJpMode && !isEraMode && !isTimeMode) {
								isEngMode = true;
								isTimeMode = true;
								String secondToken = tokenArr.getNextToken();
								String nextToken1 = tokenArr.getNextToken(true);

								if(":".equals(nextToken1)) {
									String thirdToken = tokenArr.getNextToken();
									String fourthToken = tokenArr.getNextToken();
									if(":".equals(thirdToken)) {
										hour = valNum;
										minute = __Number(secondToken);
										second = __Number(fourthToken);
										if(".".equals(tokenArr.getNextToken(true))) {
											tokenArr.getNextToken();
											String msToken = tokenArr.getNextToken();
											if(msToken==null || __Number(msToken)==-1) {
												return null;
											}
											// The fraction is padded and cut to three digits, so
											// ".5" gives 500 ms and ".12345" gives 123 ms.
											millisecond = __Number((msToken + "00").substring(0,3));
										}
									}else {
										return null;
									}
								}else {
									hour = valNum;
									minute = __Number(secondToken);
									second = 0;
								}
								// The space token is peeked without skipping, so am/pm counts only
								// when exactly one space separates it from the time.
								String spaceToken = tokenArr.getNextToken(true,true);
								String ampmToken = tokenArr.getNextToken(true);
								// Hours up to 12 are accepted. 12 is first reset to 0, so "1:30
								// pm" gives 13:30, "12:10 pm" gives 12:10 and "12:10 am" gives
								// 0:10.
								if("pm".equals(ampmToken)) {
									if(hour<13 && " ".equals(spaceToken)) {
										if(hour==12) {
											hour=0;
										}
										tokenArr.getNextToken();
										hour+=12;
									}else {
										return null;
									}
								}else if("am".equals(ampmToken)) {
									if(hour<13 && " ".equals(spaceToken)) {
										if(hour==12) {
											hour=0;
										}
										tokenArr.getNextToken();
									}else {
										return null;
									}
								}
								if(millisecond==-1) {
									millisecond=0;
								}
							}else {
								return null;
							}
						}else if("時".equals(valNext)) {
							// Japanese time with 時 and 分, and optionally 秒; it is allowed only as
							// the first part, before any date or era.
							if(!isEngMode && !isEraMode && !isTimeMode && !isDateMode) {
								isJpMode = true;
								isTimeMode = true;
								String secondToken = tokenArr.getNextToken();
								String thirdToken = tokenArr.getNextToken();

								// Peeks two tokens ahead to see whether a seconds part with 秒
								// follows the minutes.
								if("秒".equals(tokenArr.getNextToken(true,false,2))) {
									String fourthToken = tokenArr.getNextToken();
									String fifthToken = tokenArr.getNextToken();
									if("分".equals(thirdToken) && "秒".equals(fifthToken)) {
										hour = valNum;
										minute = __Number(secondToken);
										second = __Number(fourthToken);
										millisecond = 0;
									}else {
										return null;
									}
								}else {
									if("分".equals(thirdToken)) {
										hour = valNum;
										minute = __Number(secondToken);
										second = 0;
										millisecond = 0;
									}else {
										return null;
									}
								}
							}else {
								return null;
							}
						}else {
							return null;
						}
					}else if("令和".equals(val)) {
						isEraMode = true;
						isJpMode = true;
						isEraStart=true;
						nameOf = "r";
					}else if("平成".equals(val)) {
						isEraMode = true;
						isJpMode = true;
						isEraStart=true;
						nameOf = "h";
					}else if("昭和".equals(val)) {
						isEraMode = true;
						isJpMode = true;
						isEraStart=true;
						nameOf = "s";
					}else if("大正".equals(val)) {
						isEraMode = true;
						isJpMode = true;
						isEraStart=true;
						nameOf = "t";
					}else if("明治".equals(val)) {
						isEraMode = true;
						isJpMode = true;
						isEraStart=true;
						nameOf = "m";
					}else if("r".equals(val)) {
						isEraMode = true;
						isEngMode = true;
						isEraStart=true;
						nameOf = "r";
					}else if("h".equals(val)) {
						isEraMode = true;
						isEngMode = true;
						isEraStart=true;
						nameOf = "h";
					}else if("s".equals(val)) {
						isEraMode = true;
						isEngMode = true;
						isEraStart=true;
						nameOf = "s";
					}else if("t".equals(val)) {
						isEraMode = true;
						isEngMode = true;
						isEraStart=true;
						nameOf = "t";
					}else if("m".equals(val)) {
						isEraMode = true;
						isEngMode = true;
						isEraStart=true;
						nameOf = "m";
					}else {
						return null;
					}
				}
			}
		}

		/**
		 * Stores the fields as given, without range checks, and derives the weekday from a lenient
		 * Calendar, so day 0 falls on the last day of the previous month.
		 */
		public void setDateTime(int year,int month,int day,int hour,int minute,int second,int milliSecond){
			this.year=year;
			this.month=month;
			this.day=day;
			this.hour=hour;
			this.minute=minute;
			this.second=second;
			this.milliSecond=milliSecond;

			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR,year);
			cal.set(Calendar.MONTH,month-1);
			cal.set(Calendar.DAY_OF_MONTH,day);
			week = cal.get(Calendar.DAY_OF_WEEK);

			// For dates up to February 1900 the weekday is moved back one, wrapping Sunday (1) to
			// Saturday (7). This keeps weekdays consistent with a count that includes 1900/2/29.
			if((year <= 1900) && (month < 3))
			{
				this.week--;
				if(this.week <= 0){
					this.week = 7;
				}
			}
		}

		/**
		 * Converts a day serial to fields. The days are turned into milliseconds, rounded to whole
		 * milliseconds and then to milliSecondRoundingScale, so a scale of -3 rounds to whole
		 * seconds. The result is added to the local-time millis of 1899-12-30 00:00.
		 */
		@SuppressWarnings("cast")
		private void setSerial(BigDecimal serial,int milliSecondRoundingScale) {
			BigDecimal dec = serial;
			long checkDate = serial.longValue();

			Calendar cal = Calendar.getInstance();

			// Serial 60 is reported as 1900/2/29, and the time and weekday are taken from the
			// computed instant.
			if (checkDate == (long) 60) {
				long javaSerial = dec.multiply(new BigDecimal(24l * 3600l * 1000l))
						.setScale(0, RoundingMode.HALF_UP)
						.setScale(milliSecondRoundingScale, RoundingMode.HALF_UP)
						.longValue() - getDefaultStartSerial();
				cal.setTime(new Date(javaSerial));
				year = 1900;
				month = 2;
				day = 29;
			} else if (checkDate == (long) 0) {
				long javaSerial = dec.multiply(new BigDecimal(24l * 3600l * 1000l))
						.setScale(0, RoundingMode.HALF_UP)
						.setScale(milliSecondRoundingScale, RoundingMode.HALF_UP)
						.longValue() - getDefaultStartSerial();
				cal.setTime(new Date(javaSerial));
				year = 1900;
				month = 1;
				day = 0;
			} else {
				// Serials below 60 get one extra day because serial 60 is the inserted day. Serial
				// 1 becomes 1899-12-30 plus 2 days, which is 1900/1/1, while serial 61 becomes
				// plus 61 days, which is 1900/3/1.
				if (checkDate < (long) 60) {
					dec = dec.add(BigDecimal.ONE);
				}
				long javaSerial = dec.multiply(new BigDecimal(24l * 3600l * 1000l))
						.setScale(0, RoundingMode.HALF_UP)
						.setScale(milliSecondRoundingScale, RoundingMode.HALF_UP)
						.longValue() - getDefaultStartSerial();
				cal.setTime(new Date(javaSerial));

				year = cal.get(Calendar.YEAR);
				month = cal.get(Calendar.MONTH) + 1;
				day = cal.get(Calendar.DATE);
			}

			week         = cal.get(Calendar.DAY_OF_WEEK);
			hour         = cal.get(Calendar.HOUR_OF_DAY);
			minute       = cal.get(Calendar.MINUTE);
			second       = cal.get(Calendar.SECOND);
			milliSecond  = cal.get(Calendar.MILLISECOND);
		}

		/**
		 * Adds the hour, minute, second and millisecond fractions of a day, each truncated to 30
		 * places, then rounds to 15 places; for example, 06:00 gives 0.25 and 12:00 gives 0.5.
		 */
		public double getTimeSerial(){
			BigDecimal result = BigDecimal.ZERO;
			double time = result
							.add(new BigDecimal(hour).divide(new BigDecimal(24), 30, BigDecimal.ROUND_DOWN))
							.add(new BigDecimal(minute).divide(new BigDecimal(24*60), 30, BigDecimal.ROUND_DOWN))
							.add(new BigDecimal(second).divide(new BigDecimal(24*60*60), 30, BigDecimal.ROUND_DOWN))
							.add(new BigDecimal(milliSecond).divide(new BigDecimal(24*60*60*1000), 30, BigDecimal.ROUND_DOWN))
							.setScale(15, BigDecimal.ROUND_HALF_UP) // NOTE Excelの最大有効桁数は15桁とする(真値とは異なる計算値に合わせる為）
							.doubleValue();
			return time;
		}
		/**
		 * Counts whole days from 1899-12-30 by dividing the millisecond difference by one day and
		 * truncating, which drops any time-of-day remainder. Results of 60 or below lose one. So
		 * 1900/1/1 gives 1, 1900/1/0 gives 0 and 1900/3/1 gives 61.
		 */
		public long getDateSerial(){
			if(year==1900 && month==2 && day==29){
				return 60L;
			}else{
				BigDecimal d = new BigDecimal(24L * 3600L * 1000L);
				Calendar car= Calendar.getInstance();
				car.set(Calendar.YEAR, year);
				car.set(Calendar.MONTH, month-1);
				car.set(Calendar.DAY_OF_MONTH, day);
				long result =  new BigDecimal(car.getTime().getTime() + getDefaultStartSerial())
						.divide(d, 1, BigDecimal.ROUND_DOWN)
						.longValue();

				if(result <= 60L){
					result -= 1;
				}
				return result;
			}
		}
	    /**
	     * Returns the negated local-time millis of 1899-12-30 00:00:00.000, so adding it to a Java
	     * instant gives milliseconds since that base.
	     */
	    private long getDefaultStartSerial(){
	    	Calendar car = Calendar.getInstance();
	    	car.set(1899, 11, 30, 0, 0, 0);
	    	car.set(Calendar.MILLISECOND, 0);
	    	return -car.getTimeInMillis();
	    }
		/**
		 * Whole-day serial plus the day fraction; for example, 1900/1/1 12:00 gives 1.5.
		 */
		public double getDateTimeSerial(){
			return getDateSerial() + getTimeSerial();
		}
		public int getYear(){
			return this.year;
		}
		public int getMonth(){
			return this.month;
		}
		public int getDay(){
			return this.day;
		}
		public int getHour(){
			return this.hour;
		}
		public int getMinute(){
			return this.minute;
		}
		public int getSecond(){
			return this.second;
		}
		public int getMilliSecond(){
			return this.milliSecond;
		}
		public int getWeek(){
			return this.week;
		}

		/**
		 * Formats as year/month/day h:m:s.ms followed by the Japanese weekday name, without zero
		 * padding.
		 */
		@Override
		public String toString(){
			String w = null;
			switch(week){
				case 1 : w = "日"; break;
				case 2 : w = "月"; break;
				case 3 : w = "火"; break;
				case 4 : w = "水"; break;
				case 5 : w = "木"; break;
				case 6 : w = "金"; break;
				case 7 : w = "土"; break;
			}
			return year + "/" + month  + "/" + day + " " + hour + ":" + minute + ":" + second + "." + milliSecond + " " + w + "曜日";
		}
		/**
		 * Splits text into tokens and keeps a read cursor, so the parser can consume or peek
		 * tokens in order.
		 */
		private static class _TokenArray extends ArrayList<String>{
			/**
			 * Compatibility
			 */
			private static final long serialVersionUID = -1173419211876559067L;
			int index = 0;
			_TokenArray(String value){
				// Tokens are digit runs, a single slash, runs of spaces, or runs of any other
				// characters; for example, "10:30pm" gives "10", ":", "30", "pm".
				Pattern p = Pattern.compile(
						"\\d+|/| +|[^\\d/ ]+"
					);
				Matcher m = p.matcher(value);
				while(m.find()){
					add(m.group());
				}
			}
			/**
			 * Moves past num tokens, treating 0 as 1 and skipping single-space tokens unless
			 * isUnSpaceSkip is set, and returns the last token reached. isUnUpdate leaves the
			 * cursor unchanged, which makes the call a peek. If nothing is left at the start, the
			 * result is null.
			 */
			public String getNextToken(boolean isUnUpdate,boolean isUnSpaceSkip,int num) {
				int idx = this.index;
				String val = null;
				if(num==0) {
					num = 1;
				}
				for(int i=0;i<num;i++) {
					while(idx<this.size()) {
						val = this.get(idx++);
						if(!isUnSpaceSkip && " ".equals(val)) {
							continue;
						}
						break;
					}
				}
				if(!isUnUpdate) {
					this.index = idx;
				}
				return val;
			}
			public String getNextToken() {
				return getNextToken(false,false,1);
			}
			public String getNextToken(boolean isUnUpdate) {
				return getNextToken(isUnUpdate,false,1);
			}
			public String getNextToken(boolean isUnUpdate,boolean isUnSpaceSkip) {
				return getNextToken(isUnUpdate,isUnSpaceSkip,1);
			}
		}
		/**
		 * Returns the first month whose English name starts with s, so "mar" gives 3 and "jun"
		 * gives 6; -1 means no match.
		 */
		public static int toMonth(String s){
			int mNum = -1;
			String[] checkString = {"january","february","march","april","may","june","july","august","september","october","november","december"};
			for(int i=0; i < checkString.length; i++){
				if(checkString[i].indexOf(s)==0){
					mNum = i+1;
					break;
				}
			}
			return mNum;
		}
	   /**
	    * Any text that is not an integer, null included, gives -1, which the parser reads as "not
	    * a number".
	    */
	   private static Integer __Number(String s){
	   		try{
	   			return Integer.parseInt(s);
	   		}catch(Exception e){
	   			return -1;
	   		}
	   }
	   /**
	    * Gregorian leap-year rule, giving 1 or 0 so it can index the month-length table directly.
	    */
	   private static int _isLeapYear(int y) {
	   	  return (((y%4)==0 && (y%100)!=0) || (y%400)==0)? 1:0;
	   }
	}

	/**
	 * One parsed criterion: a comparison operator, or "regex", together with the value to compare
	 * against. Text values are stored uppercased so that matching ignores letter case.
	 */
	protected static class IfFunctionExpr{
		private String condition;
		private Object value;
		protected IfFunctionExpr(String condition, Object value) throws XCGLangException {
			if(condition==null || value==null) {
				throw new XCGLangException("exception.xcgfunctionelement.code001");
			}
			this.condition=condition;
			// Wildcard criteria are compiled into an anchored Java regex. "*" becomes ".*" and "?"
			// becomes ".", while "~*", "~?" and "~~" stand for a literal star, question mark and
			// tilde. Other runs pass through StringUtil.escapeRegex.
			if(condition.equals("regex")) {
				// Escape pairs come first in the alternation so "~*" is not split into "~" and
				// "*".
				Pattern p = Pattern.compile("~\\*|~\\?|~~|\\*|\\?|[^\\*\\?~]+");
				Matcher m = p.matcher(((String)value).toUpperCase().replaceAll("", ""));
				StringBuilder programRegex = new StringBuilder();
				while(m.find()) {
					String s = m.group();
					switch(s){
						case "*":
							programRegex.append(".*");
							break;
						case "?":
							programRegex.append(".");
							break;
						case "~~":
							programRegex.append("~");
							break;
						case "~*":
							programRegex.append("\\*");
							break;
						case "~?":
							programRegex.append("\\?");
							break;
						default:
							programRegex.append(StringUtil.escapeRegex(s));
							break;
					}
				}
				this.value = "^" + programRegex + "$";
			}else {
				if(value instanceof String) {
					value = ((String)value).toUpperCase();
				}
				this.value = value;
			}
		}

		/**
		 * 条件に一致するか判定する
		 */
		public boolean search(Object v1) {
			// Text criteria compare the uppercased candidate lexicographically by UTF-16 code
			// units, and regex uses a whole-string match.
			if(value instanceof String) {
				String s1 = _toString(v1).toUpperCase();
				String s2 = (String)value;
				if(s1!=null) {
					switch(condition) {
						case "=":
							return s1.equals(s2);
						case "<>":
							return !s1.equals(s2);
						case "<":
							if(s1.compareTo(s2)<0) {
								return true;
							}else {
								return false;
							}
						case "<=":
							if(s1.compareTo(s2)<=0) {
								return true;
							}else {
								return false;
							}
						case ">":
							if(s1.compareTo(s2)>0) {
								return true;
							}else {
								return false;
							}
						case ">=":
							if(s1.compareTo(s2)>=0) {
								return true;
							}else {
								return false;
							}
						case "regex":
							return s1.matches(s2);
					}
				}
			}else if(value instanceof BigDecimal) {
				// Numeric criteria convert the candidate through _toNumber and compare by value,
				// so 1.0 equals 1.
				BigDecimal n1 = _toNumber(v1,false,true,true,false);
				BigDecimal n2 = _toNumber(value);
				if(n1!=null) {
					switch(condition) {
						case "=":
							if(n1.compareTo(n2)==0) {
								return true;
							}else {
								return false;
							}
						case "<>":
							if(n1.compareTo(n2)!=0) {
								return true;
							}else {
								return false;
							}
						case "<":
							if(n1.compareTo(n2)<0) {
								return true;
							}else {
								return false;
							}
						case "<=":
							if(n1.compareTo(n2)<=0) {
								return true;
							}else {
								return false;
							}
						case ">":
							if(n1.compareTo(n2)>0) {
								return true;
							}else {
								return false;
							}
						case ">=":
							if(n1.compareTo(n2)>=0) {
								return true;
							}else {
								return false;
							}
					}
				}
			}else if(value instanceof Boolean) {
				// Boolean criteria use Boolean ordering, in which false sorts before true.
				Boolean b1 = _toBoolean(v1,false,true,false,true);
				Boolean b2 = (Boolean)value;
				if(b1!=null) {
					switch(condition) {
					case "=":
						if(b1.compareTo(b2)==0) {
							return true;
						}else {
							return false;
						}
					case "<>":
						if(b1.compareTo(b2)!=0) {
							return true;
						}else {
							return false;
						}
					case "<":
						if(b1.compareTo(b2)<0) {
							return true;
						}else {
							return false;
						}
					case "<=":
						if(b1.compareTo(b2)<=0) {
							return true;
						}else {
							return false;
						}
					case ">":
						if(b1.compareTo(b2)>0) {
							return true;
						}else {
							return false;
						}
					case ">=":
						if(b1.compareTo(b2)>=0) {
							return true;
						}else {
							return false;
						}
					}
				}
			}
			// When the candidate could not be converted to the criterion's type, only "<>"
			// matches; for example, "<>5" accepts a text candidate.
			if("<>".equals(condition)) {
				return true;
			}
			return false;
		}
		public String getCondition() {
			return condition;
		}
		public Object getValue() {
			return value;
		}
	}
}
