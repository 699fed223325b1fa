/*
 * Represents a whole SQL statement as a sequence of child elements. execute runs every child in
 * order and returns the result of the last one, or null when there are no children.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlElement;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;

/**
 * SQL文を意味する専用クラス
 *
 */
public class XCSqlStatementElement extends XCSqlElement {
	/**
	 * Serial
	 */
	private static final long serialVersionUID = 7880784182495485934L;

	/**
	 * SQL文の実行
	 *
	 * @param params 実行パラメータ
	 * @exception Exception
	 */
	@Override
	public Object execute(XCSqlExecuteParams params) throws Exception {
		Object result = null;
        XCSqlElement[] childs = this.getChild();

        for (XCSqlElement child : childs) {
            result = child.execute(params);
        }
		return result;
	}

}
