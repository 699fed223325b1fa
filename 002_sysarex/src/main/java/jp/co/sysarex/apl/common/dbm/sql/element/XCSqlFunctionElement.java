/*
 * Turns a parsed function call into a value for one record: checkParams checks the argument count
 * of the parsed expression list for the function type, and execute evaluates every child element
 * against the current record and converts the result according to opType. Number-producing
 * functions return BigDecimal, while str and dateFmt return strings and toExcelDate returns
 * whatever SerialUtil gives back. Dates travel as epoch milliseconds, so the date-part, format and
 * Excel functions take numbers, and dateParse and toXccDate produce them. A null input passes
 * through as null for every type except INT, which rejects it, and STR, which yields an empty
 * string.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlDateUtils;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlElement;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlException;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;
import jp.co.sysarex.xc.webfw.util.SerialUtil;

import net.sf.jsqlparser.expression.operators.relational.ExpressionList;

/**
 * 関数Element
 */
public class XCSqlFunctionElement extends XCSqlElement{

	private static final long serialVersionUID = 7880784182495485934L;

	/** 関数種別 */
	protected EnumXCSqlFunctionType opType = null;

	/** 関数名 */
	private  String name = null;

	/**
	 * コンストラクタ
	 */
	public XCSqlFunctionElement(EnumXCSqlFunctionType opType,String name, boolean isDistinct) {
		this.opType = opType;
		this.name = name;
	}

	/**
	 * opTypeを取得する<br>
	 *
	 * @return opType
	 */
	public EnumXCSqlFunctionType getOpType() {
	    return this.opType;
	}

	/**
	 * パラメータ仕様チェック
	 * @param parameters パラメータ情報
	 */
	public void checkParams(ExpressionList parameters)throws UnsupportedOperationException {
		// The null list is rejected first because every branch below reads getExpressions().
		if(parameters==null){
			throw new UnsupportedOperationException("関数["+name+"]のパラメータは必須です。");
		}

		if(this.opType==EnumXCSqlFunctionType.OP_INT){
			if(parameters.getExpressions().size()!=1){
				throw new UnsupportedOperationException("関数["+name+"]はint(項目名or数値)形式で記載してください。");
			}
			return;
		}
		if(this.opType==EnumXCSqlFunctionType.OP_NUM){
			if(parameters.getExpressions().size()!=1){
				throw new UnsupportedOperationException("関数["+name+"]はnum(項目名or文字)形式で記載してください。");
			}
			return;
		}
		if(this.opType==EnumXCSqlFunctionType.OP_STR){
			if(parameters.getExpressions().size()!=1){
				throw new UnsupportedOperationException("関数["+name+"]はstr(項目名or数値)形式で記載してください。");
			}
			return;
		}

		if(this.opType==EnumXCSqlFunctionType.OP_DATE_YEAR
				|| this.opType==EnumXCSqlFunctionType.OP_DATE_MONTH
				|| this.opType==EnumXCSqlFunctionType.OP_DATE_DAY
				|| this.opType==EnumXCSqlFunctionType.OP_DATE_HOUR
				|| this.opType==EnumXCSqlFunctionType.OP_DATE_HOURE
				|| this.opType==EnumXCSqlFunctionType.OP_DATE_MIN
				|| this.opType==EnumXCSqlFunctionType.OP_DATE_SECOND){
			if(parameters.getExpressions().size()!=1){
				throw new UnsupportedOperationException("関数["+name+"]は"+name+"(項目名orエポックミリ秒)形式で記載してください。");
			}
			return;
		}
		if(this.opType==EnumXCSqlFunctionType.OP_DATE_FMT){
			if(parameters.getExpressions().size()!=1){
				throw new UnsupportedOperationException("関数["+name+"]はdateFmt(項目名orエポックミリ秒)形式で記載してください。");
			}
			return;
		}
		if(this.opType==EnumXCSqlFunctionType.OP_DATE_PARSE){
			if(parameters.getExpressions().size()!=1){
				throw new UnsupportedOperationException("関数["+name+"]はdateFmt(項目名orエポックミリ秒)形式で記載してください。");
			}
			return;
		}
		// dateFloor takes the value and a unit, plus an optional third argument that execute
		// passes to XCSqlDateUtils.dateRound as its second parameter.
		if(this.opType==EnumXCSqlFunctionType.OP_DATE_FLOOR){
			if(parameters.getExpressions().size()!=2 && parameters.getExpressions().size()!=3){
				throw new UnsupportedOperationException("関数["+name+"]はdateFloor(項目名orエポックミリ秒,切り捨て単位)形式で記載してください。");
			}
			return;
		}
		if(this.opType==EnumXCSqlFunctionType.OP_DATE_TOEXCEL){
			if(parameters.getExpressions().size()!=1){
				throw new UnsupportedOperationException("関数["+name+"]はtoExcelDate(項目名orエポックミリ秒)形式で記載してください。");
			}
			return;
		}
		if(this.opType==EnumXCSqlFunctionType.OP_DATE_TOXCC){
			if(parameters.getExpressions().size()!=1){
				throw new UnsupportedOperationException("関数["+name+"]はtoXccDate(項目名　or　Excel日付シリアル値)形式で記載してください。");
			}
			return;
		}
	}


	/**
	 * 実行
	 * @param params 入力パラメーター　レコード１件
	 * @return　出力パラメーター　該当列１つ
	 */
	@Override
	public Object execute(XCSqlExecuteParams params)throws Exception {
		// Every child is evaluated in order. The results array keeps all values for dateFloor,
		// while result ends up holding the last child's value, which is the sole argument for
		// every other function type. With no children, result stays null.
		XCSqlElement[] childs = this.getChild();
		Object result = null;
		Object[] results = new Object[childs.length];
		for(int i = 0; i < childs.length; i++){
			XCSqlElement child = childs[i];
			result = child.execute(params);
			results[i] = result;
		}

		if(opType==EnumXCSqlFunctionType.OP_INT){
			if(result instanceof Number){
				BigDecimal v = numberToBigDecimal((Number)result);
				// RoundingMode.DOWN truncates toward zero, so 2.7 becomes 2 and -2.7 becomes -2
				// rather than -3.
				result = v.setScale(0, RoundingMode.DOWN);
			}else if(result instanceof String){
				try{
					// A String such as "12.9" is parsed and truncated to 12; text BigDecimal
					// cannot parse, like "abc", is reported as an XCSqlException.
					BigDecimal v = new BigDecimal((String)result);
					result = v.setScale(0, RoundingMode.DOWN);
				}catch(Exception ex){
					throw new XCSqlException("値["+result+"::"+getCls(result)+"]はINT関数で変換できません。");
				}
			}else{
				throw new XCSqlException("値["+result+"::"+getCls(result)+"]はINT関数に未対応の形式です。");
			}
		}else if(opType==EnumXCSqlFunctionType.OP_NUM){
			// Numbers and numeric strings become BigDecimal without rounding; null is left as
			// null.
			if(result instanceof Number){
				BigDecimal v = numberToBigDecimal((Number)result);
				result = v;
			}else if(result instanceof String){
				try{
					BigDecimal v = new BigDecimal((String)result);
					result = v;
				}catch(Exception ex){
					throw new XCSqlException("値["+result+"::"+getCls(result)+"]はINT関数で変換できません。");
				}
			}else if(result==null){
			}else{
				throw new XCSqlException("値["+result+"::"+getCls(result)+"]はNUM関数に未対応の形式です。");
			}
		}else if(opType==EnumXCSqlFunctionType.OP_STR){
			if(result instanceof Number){
				// Each number uses its own toString, so a BigDecimal keeps its scale and 1.50
				// stays "1.50"; Strings pass through unchanged.
				result = ((Number)result).toString();
			}else if(result instanceof String){
			}else if(result==null){
				result = "";
			}else{
				throw new XCSqlException("値["+result+"::"+getCls(result)+"]はSTR関数に未対応の形式です。");
			}
		}else if(opType==EnumXCSqlFunctionType.OP_DATE_YEAR
				|| opType==EnumXCSqlFunctionType.OP_DATE_MONTH
				|| opType==EnumXCSqlFunctionType.OP_DATE_DAY
				|| opType==EnumXCSqlFunctionType.OP_DATE_HOURE
				|| opType==EnumXCSqlFunctionType.OP_DATE_HOUR
				|| opType==EnumXCSqlFunctionType.OP_DATE_MIN
				|| opType==EnumXCSqlFunctionType.OP_DATE_SECOND){
			if(result instanceof Number){
				BigDecimal v = numberToBigDecimal((Number)result);
				// Calendar.getInstance uses the JVM default time zone, so the same epoch value can
				// give different parts on servers set to different zones.
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date(v.longValue()));
				if(opType==EnumXCSqlFunctionType.OP_DATE_YEAR){
					result = new BigDecimal(calendar.get(Calendar.YEAR)+"");
				}
				if(opType==EnumXCSqlFunctionType.OP_DATE_MONTH){
					// Calendar.MONTH is zero-based, so March reads 2 and is returned as 3.
					result = new BigDecimal((calendar.get(Calendar.MONTH)+1)+"");
				}
				if(opType==EnumXCSqlFunctionType.OP_DATE_DAY){
					result = new BigDecimal(calendar.get(Calendar.DAY_OF_MONTH)+"");
				}
				// HOURE and HOUR both return the 24-hour HOUR_OF_DAY, e.g. 13 for 1 pm.
				if(opType==EnumXCSqlFunctionType.OP_DATE_HOURE
						||opType==EnumXCSqlFunctionType.OP_DATE_HOUR){
					result = new BigDecimal(calendar.get(Calendar.HOUR_OF_DAY)+"");
				}
				if(opType==EnumXCSqlFunctionType.OP_DATE_MIN){
					result = new BigDecimal(calendar.get(Calendar.MINUTE)+"");
				}
				if(opType==EnumXCSqlFunctionType.OP_DATE_SECOND){
					result = new BigDecimal(calendar.get(Calendar.SECOND)+"");
				}
			}else if(result==null){
			}else{
				throw new XCSqlException("値["+result+"::"+getCls(result)+"]は"+opType.getFuncName()+"関数に未対応の形式です。");
			}
		}else if(opType==EnumXCSqlFunctionType.OP_DATE_FMT){
			if(result instanceof Number){
				BigDecimal v = numberToBigDecimal((Number)result);
				Date value = new Date(v.longValue());
				// The pattern uses HH (0-23) and drops milliseconds, so a value 500 ms past a
				// whole second formats the same as that second.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				result = sdf.format(value);
			}else if(result==null){
			}else{
				throw new XCSqlException("値["+result+"::"+getCls(result)+"]は"+opType.getFuncName()+"関数に未対応の形式です。");
			}
		}else if(opType==EnumXCSqlFunctionType.OP_DATE_PARSE){
			if(result instanceof String){
				String strValue = (String)result;
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				// Parsing uses the same pattern and default time zone as dateFmt and returns epoch
				// milliseconds at second precision. A string that does not match throws
				// ParseException out of execute.
				Date date = sdf.parse(strValue);
				result = new BigDecimal(date.getTime()+"");
			}else if(result==null){
			}else{
				throw new XCSqlException("値["+result+"::"+getCls(result)+"]は"+opType.getFuncName()+"関数に未対応の形式です。");
			}
		}else if(opType==EnumXCSqlFunctionType.OP_DATE_FLOOR){
			// Unlike the other types, dateFloor reads its first argument from results[0] rather
			// than from the last child's value.
			result = results[0];
			if(result instanceof Number){
				BigDecimal v = numberToBigDecimal((Number)result);
				// With two arguments, dateRound's middle parameter is null; with three, the third
				// argument fills it and the second stays the unit. Only the first argument is
				// type-checked, so a non-number unit fails the cast with ClassCastException. Any
				// other count leaves the input number unchanged.
				if(results.length==2){
					BigDecimal v1 = numberToBigDecimal((Number)results[1]);
					result = new BigDecimal(XCSqlDateUtils.dateRound(v.longValue(), null, v1.longValue())+"");
				}else if(results.length==3){
					BigDecimal v1 = numberToBigDecimal((Number)results[1]);
					BigDecimal v2 = numberToBigDecimal((Number)results[2]);
					result = new BigDecimal(XCSqlDateUtils.dateRound(v.longValue(), v2.longValue(), v1.longValue())+"");
				}
			}else if(result==null){
			}else{
				throw new XCSqlException("値["+result+"::"+getCls(result)+"]は"+opType.getFuncName()+"関数に未対応の形式です。");
			}
		}else if(opType==EnumXCSqlFunctionType.OP_DATE_TOEXCEL){
			if(result instanceof Number){
				BigDecimal v = numberToBigDecimal((Number)result);
				BigDecimal DATE_EPOCH_MAX = new BigDecimal(32503647600000L); // 3000/01/01 00:00:00 JST to EpochTime(ms)
				// compareTo(v)<1 holds when v is greater than or equal to the limit, so the limit
				// itself is rejected; smaller values, negatives included, go to SerialUtil.
				if(DATE_EPOCH_MAX.compareTo(v)<1){
					throw new XCSqlException("値["+result+"::"+getCls(result)+"]は32503647600000(3000/01/01 00:00:00)以下の範囲でご利用下さい。");
				}
				result = SerialUtil.dateTimeToSerial(new Date(v.longValue()));
			}else if(result==null){
			}else{
				throw new XCSqlException("値["+result+"::"+getCls(result)+"]はtoExcelDate関数に未対応の形式です。");
			}
		}else if(opType==EnumXCSqlFunctionType.OP_DATE_TOXCC){
			if(result instanceof Number){
				BigDecimal v = numberToBigDecimal((Number)result);
				BigDecimal DATE_SERIAL_MAX = new BigDecimal("401769.000000"); // 3000/01/01 00:00:00 JST
				BigDecimal DATE_SERIAL_MIN = new BigDecimal("0.000000");
				// Accepted serials run from 0 inclusive to 401769 exclusive: 401769.0 fails the
				// first test and -0.5 fails the second.
				if(DATE_SERIAL_MAX.compareTo(v)<1){
					throw new XCSqlException("値["+result+"::"+getCls(result)+"]は401769.0(3000/01/01 00:00:00)以下の範囲でご利用下さい。");
				}else if(DATE_SERIAL_MIN.compareTo(v)>0){
					throw new XCSqlException("値["+result+"::"+getCls(result)+"]は0以上の範囲でご利用下さい。");
				}
				// The serial becomes a Date through SerialUtil and is returned as epoch
				// milliseconds in a BigDecimal, the form the other date functions take as input.
				Date date = SerialUtil.serialToDateTime(v);
				result = new BigDecimal(date.getTime()+"");
			}else if(result==null){
			}else{
				throw new XCSqlException("値["+result+"::"+getCls(result)+"]はtoXccDate関数に未対応の形式です。");
			}
		}
		return result;
	}


	/**
	 * 文字列に変換
	 */
	public String toString(){
		// Returns the function name given to the constructor, the same text used in the error
		// messages.
		return this.name;
	}

}
