/*
 * Evaluates IN or NOT IN for one record. The first child must yield an XCSqlDataRecord holding the
 * tested values, and the second must yield an XCSqlDataStore of candidate rows. The store is
 * scanned until a row equal to the record is found. Equality is checked column by column in eq, so
 * both sides need the same key set, which the column0, column1… naming of the tuple elements
 * provides. Children beyond the second are ignored.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

import java.math.BigDecimal;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlDataRecord;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlDataStore;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlElement;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlException;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;

/**
 * 項目Element
 */
public class XCSqlFunctionInElement extends XCSqlElement{

	private static final long serialVersionUID = 7880784182495485934L;
	private String name = null;
	/** NOT IN の場合 true */
	private boolean isNot = false;

	public XCSqlFunctionInElement(String name, boolean isNot) {
		this.name = name;
		this.isNot = isNot;
	}

	/**
	 * 実行
	 * @param params 入力パラメーター　レコード１件
	 * @return　出力パラメーター　IN判定結果
	 */
	@Override
	public Object execute(XCSqlExecuteParams params) throws Exception{
		XCSqlElement[] childs = this.getChild();
		if(childs.length<2){
			throw new XCSqlException("IN句の構成が異常です。");
		}
		XCSqlElement p1 = childs[0];
		XCSqlElement p2 = childs[1];
		Object v1 = p1.execute(params);
		Object v2 = p2.execute(params);
		if(v1 instanceof XCSqlDataRecord && v2 instanceof XCSqlDataStore){
			XCSqlDataRecord r1 = (XCSqlDataRecord)v1;
			XCSqlDataStore ds = (XCSqlDataStore)v2;
			// reset() precedes the hasNext/next loop on every call, because the same store is
			// scanned again for each record this element is evaluated against.
			ds.reset();
			while(ds.hasNext()){
				XCSqlDataRecord r2 = ds.next();
				boolean check = eq(r1,r2);
				if(check){
					// Stops at the first matching row. isNot inverts the result for NOT IN.
					return !this.isNot;
				}
			}
			// Reached when no row matched, including an empty store: IN gives false and NOT IN
			// gives true.
			return this.isNot;
		}else{
			throw new XCSqlException("IN命令異常：型不一致:"+name);
		}
	}

	/**
	 * Records of different size, or with a key that r2 lacks, never match. For each key, string
	 * pairs compare with equals, and number and date pairs use BigDecimal compareTo, so 1.0 equals
	 * 1.00. Boolean pairs use compareTo, and any other type pair throws.
	 */
	private static boolean eq(XCSqlDataRecord r1,XCSqlDataRecord r2)throws Exception {
		if(r1.size()!=r2.size()){
			return false;
		}
		// 値がnullの項目は直前の判定結果を引き継ぐ
		boolean result = false;
		for (String key : r1.keySet()) {
			if(r2.containsKey(key)==false){
				return false;
			}
			Object v1 = r1.get(key);
			Object v2 = r2.get(key);
			Object[] values = convertObject(v1, v2);
			if(isString(v1, v2)){
				if(values[0]!=null && values[0]!=null){
					result = values[0].equals(values[1]);
				}
			}else if(isNumber(v1, v2) || isDate(v1, v2)){
				// The cast relies on convertObject having produced BigDecimal for number and date
				// pairs.
				BigDecimal d1 = (BigDecimal)values[0];
				BigDecimal d2 = (BigDecimal)values[1];
				if(d1!=null && d2!=null){
					result = d1.compareTo(d2)==0;
				}
			}else if(isBoolean(v1, v2)){
				Boolean b1 = (Boolean)values[0];
				Boolean b2 = (Boolean)values[1];
				if(b1!=null && b2!=null){
					result = b1.compareTo(b2)==0;
				}
			}else{
				throw new XCSqlException("IN演算で未対応の型["+getCls(v1)+"="+getCls(v2)+"]です。");
			}
			// A skipped comparison keeps the earlier verdict, so a skip on the first key visited
			// leaves false and ends the check at once.
			if(result==false){
				return false;
			}
		}

		// 項目が1つも無い場合はfalse
		return result;
	}

	/**
	 * 文字列に変換
	 */
	public String toString(){
		return this.name;
	}

}
