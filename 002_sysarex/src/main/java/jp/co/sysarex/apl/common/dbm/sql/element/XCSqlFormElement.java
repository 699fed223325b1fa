/*
 * Represents a FROM clause as a container of children: execute does nothing and returns null, and
 * getTableList returns only the table elements among the children, in their stored order.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

import java.util.ArrayList;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlElement;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;

/**
 * FROM句ELEMENT
 *
 *
 */
public class XCSqlFormElement extends XCSqlElement {

	/** UID */
	private static final long serialVersionUID = 7880784182495485934L;

	/**
	 * 当該Elementの処理を実行する
	 * @throws Exception
	 */
	public Object execute(XCSqlExecuteParams params) throws Exception {

		return null;
	}

	/**
	 * 登録されているテーブル一覧を返す
	 *
	 * @return テーブル一覧
	 */
	public XCSqlTableElement[] getTableList() {

		XCSqlElement[] childs = this.getChild();

		ArrayList<XCSqlTableElement> array = new ArrayList<XCSqlTableElement>();

		for(XCSqlElement e:childs){
			if(e instanceof XCSqlTableElement){
				array.add((XCSqlTableElement)e);
			}
		}

		// Returns an empty array when no child is a table; the zero-length array only supplies the
		// element type.
		return array.toArray(new XCSqlTableElement[0]);
	}
}
