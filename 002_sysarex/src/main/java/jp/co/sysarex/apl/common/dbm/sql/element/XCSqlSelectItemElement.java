/*
 * Represents the select list and its DISTINCT flag, with the individual column items as children.
 * execute runs them in order and returns the last result. Three getters each filter the children
 * by one concrete class (plain expressions, select-all, and table-qualified select-all) and keep
 * child order. hasAggrFunction asks each plain expression column whether it contains an aggregate
 * function.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

import java.util.ArrayList;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlElement;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;

/**
 * Selectの項目を保持するクラス
 *
 */
public class XCSqlSelectItemElement extends XCSqlElement {
	/**
	 * Serial
	 */
	private static final long serialVersionUID = 7880784182495485934L;

	/** 重複排除（DISTINCT）フラグ */
	private boolean isDistinct = false;

	/**
	 * コンストラクター
	 *
	 * @param isDistinct 重複排除（DISTINCT）フラグ
	 */
	public XCSqlSelectItemElement(boolean isDistinct) {
		this.isDistinct = isDistinct;
	}

	/**
	 * @return 重複排除（DISTINCT）フラグ
	 */
	public boolean isDistinct() {
		return this.isDistinct;
	}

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

		// An empty select list returns null.
		for (XCSqlElement child : childs) {
			result = child.execute(params);
		}

		return result;
	}

	/**
	 * @return 列定義一覧
	 * @throws Exception
	 */
	public XCSqlSelectExpressionElement[] getColumnList() throws Exception {
		ArrayList<XCSqlSelectExpressionElement> array = new ArrayList<XCSqlSelectExpressionElement>();
		XCSqlElement[] childs = this.getChild();
		for (XCSqlElement child : childs) {
			// Children of other classes, including both select-all kinds, are left out of this
			// list.
			if (child instanceof XCSqlSelectExpressionElement) {
				array.add((XCSqlSelectExpressionElement) child);
			}
		}
		return array.toArray(new XCSqlSelectExpressionElement[0]);
	}

	/**
	 * @return 「*」を使った列定義一覧
	 * @throws Exception
	 */
	public XCSqlSelectAllColumnsElement[] getAllColumnList() throws Exception {
		ArrayList<XCSqlSelectAllColumnsElement> array = new ArrayList<XCSqlSelectAllColumnsElement>();
		XCSqlElement[] childs = this.getChild();
		for (XCSqlElement child : childs) {
			if (child instanceof XCSqlSelectAllColumnsElement) {
				array.add((XCSqlSelectAllColumnsElement) child);
			}
		}
		return array.toArray(new XCSqlSelectAllColumnsElement[0]);
	}

	/**
	 * @return 「テーブル名.*」を使った列定義一覧
	 * @throws Exception
	 */
	public XCSqlSelectAllTableColumnsElement[] getAllTableColumnList()
			throws Exception {
		ArrayList<XCSqlSelectAllTableColumnsElement> array = new ArrayList<XCSqlSelectAllTableColumnsElement>();
		XCSqlElement[] childs = this.getChild();
		for (XCSqlElement child : childs) {
			if (child instanceof XCSqlSelectAllTableColumnsElement) {
				array.add((XCSqlSelectAllTableColumnsElement) child);
			}
		}
		return array.toArray(new XCSqlSelectAllTableColumnsElement[0]);
	}

	/**
	 * @return 集計関数の有無
	 * @throws Exception
	 */
	public boolean hasAggrFunction() throws Exception {
		// Only expression columns are checked, so select-all items never count as aggregates here.
		// The loop stops at the first column whose answer is true.
		XCSqlSelectExpressionElement[] columnItemList = this.getColumnList();
		for (XCSqlSelectExpressionElement column : columnItemList) {
			if (column.hasAggrFunc()) {
				return true;
			}
		}
		return false;
	}
}
