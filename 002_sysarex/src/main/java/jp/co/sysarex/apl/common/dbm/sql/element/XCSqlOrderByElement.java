/*
 * Holds the ORDER BY clause as a list of child elements. execute runs every child in order and
 * returns the last child's result. getOrderItemList picks out just the XCSqlOrderByItemElement
 * children, keeping their original order.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

import java.util.ArrayList;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlElement;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;

/**
 * order byの処理を保持するクラス
 *
 */
public class XCSqlOrderByElement extends XCSqlElement {
	/**
	 * Serial
	 */
	private static final long serialVersionUID = 7880784182495485934L;


	/**
	 * 実行モジュール
	 *
	 * @param params 実行パラメータ
	 * @exception Exception
	 */
	@Override
	public Object execute(XCSqlExecuteParams params) throws Exception {
		Object result = null;
        XCSqlElement[] childs = this.getChild();

        // With no children the loop is skipped and null is returned.
        for (XCSqlElement child : childs) {
            result = child.execute(params);
        }
		return result;
	}

	/**
	 * order by項目の一覧を返す
	 * @return order by項目の一覧
	 * @throws Exception
	 */
	public XCSqlOrderByItemElement[] getOrderItemList() throws Exception {
		ArrayList<XCSqlOrderByItemElement> array = new ArrayList<XCSqlOrderByItemElement>();
		XCSqlElement[] childs = this.getChild();
		for (XCSqlElement child : childs) {
			// Children of other types are skipped, so the returned array can be shorter than the
			// child list, or empty.
			if (child instanceof XCSqlOrderByItemElement) {
				array.add((XCSqlOrderByItemElement) child);
			}
		}

		return array.toArray(new XCSqlOrderByItemElement[0]);
	}

}
