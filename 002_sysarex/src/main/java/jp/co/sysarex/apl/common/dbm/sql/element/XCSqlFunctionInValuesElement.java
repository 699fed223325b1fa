/*
 * Builds one row of an IN value list: each child is evaluated for the current record and stored
 * under column0, column1, … in child order, the same keys XCSqlFunctionInColumnElement uses. This
 * lets XCSqlFunctionInElement's eq pair columns by name. The record is created with the store
 * passed to setDataStore, or with null if none was set.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlDataRecord;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlDataStore;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlElement;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;

/**
 * 項目Element
 */
public class XCSqlFunctionInValuesElement extends XCSqlElement{

	private static final long serialVersionUID = 7880784182495485934L;
	private XCSqlDataStore dataStore = null;


	public XCSqlFunctionInValuesElement() {
	}

	public void setDataStore(XCSqlDataStore dataStore) {
		this.dataStore = dataStore;
	}

	/**
	 * 実行
	 * @param params 入力パラメーター　レコード１件
	 * @return　出力パラメーター　子要素の値を列とするレコード
	 */
	@Override
	public Object execute(XCSqlExecuteParams params) throws Exception{
		XCSqlElement[] childs = this.getChild();
		XCSqlDataRecord record = new XCSqlDataRecord(this.dataStore);
		for(int i = 0; i < childs.length; i++){
			XCSqlElement child = childs[i];
			Object result = child.execute(params);
			record.put(String.format("column%d", i), result);
		}
		return record;
	}

}
