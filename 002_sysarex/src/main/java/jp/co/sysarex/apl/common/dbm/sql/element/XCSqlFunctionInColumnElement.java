/*
 * Builds the left-hand tuple of an IN test: each child is evaluated for the current record and
 * stored in a new record under column0, column1, … in child order. Key names matter because the IN
 * comparison pairs columns by key.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlDataRecord;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlElement;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;

/**
 * 項目Element
 */
public class XCSqlFunctionInColumnElement extends XCSqlElement{

	private static final long serialVersionUID = 7880784182495485934L;

	/**
	 * 実行
	 * @param params 入力パラメーター　レコード１件
	 * @return　出力パラメーター　子要素の値を列とするレコード
	 */
	@Override
	public Object execute(XCSqlExecuteParams params) throws Exception{
		XCSqlElement[] childs = this.getChild();
		XCSqlDataRecord record = new XCSqlDataRecord();
		for(int i = 0; i < childs.length; i++){
			XCSqlElement child = childs[i];
			Object result = child.execute(params);
			record.put(String.format("column%d", i), result);
		}
		return record;
	}

}
