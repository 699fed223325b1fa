/*
 * Represents one select-list expression. execute runs its children in order and keeps the last
 * result as the column's value, which toString and getValue expose as text. getName gives the
 * output label from the alias, the column name or the position. hasAggrFunc reports whether any
 * descendant is an aggregate function and caches the answer until addChild changes the children.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

import java.util.Arrays;
import java.util.LinkedList;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlElement;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;

/**
 * Select項目の個別要素を保持するクラス
 *
 */
public class XCSqlSelectExpressionElement extends XCSqlElement {
	/**
	 * Serial
	 */
	private static final long serialVersionUID = 7880784182495485934L;

	/** エイリアス名 */
	private String aliasName = null;
	/** 列名 */
	private String columnName = null;
	/** 集計関数フラグ */
	private Boolean hasAggrFunc = null;
	/** 実行結果値を格納するオブジェクト */
	private Object resultValue = null;
	/** 列No */
	private int columnNo = 0;

	/**
	 * コンストラクタ
	 *
	 * @param columnNo 列No
	 */
	public XCSqlSelectExpressionElement(int columnNo) {
		// Used only by getName as the suffix of the fallback label.
		this.columnNo = columnNo;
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

        for (XCSqlElement child : childs) {
            result = child.execute(params);
        }
		this.resultValue = result;

		return result;
	}

	/**
	 * @return 項目名（エイリアスが設定してあればエイリアス、なければ列名、列名もなければ「column」＋列No）
	 */
	public String getName() {
		if (this.aliasName != null) {
			return this.aliasName;
		}
		if (this.columnName != null) {
			return this.columnName;
		}
		// For example columnNo 3 with no alias and no column name gives "column3".
		return "column" + this.columnNo;
	}

	/**
	 * @return カラム名
	 */
	public String getColumnName() {
		return this.columnName;
	}

	/**
	 * 列名をセットする
	 * @param columnName 列名
	 */
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	/**
	 * @return エイリアス名
	 */
	public String getAliasName() {
		return aliasName;
	}

	/**
	 * エイリアス名をセットする
	 * @param aliasName エイリアス名
	 */
	public void setAliasName(String aliasName) {
		// Strips one pair of enclosing single quotes, so 'total' becomes total; a value quoted on
		// only one side is kept unchanged.
		if (aliasName.indexOf("'") == 0
				&& aliasName.lastIndexOf("'") == (aliasName.length() - 1)) {
			aliasName = aliasName.substring(1, aliasName.length() - 1);
		}
		this.aliasName = aliasName;
	}

	@Override
	public String toString() {
		return this.resultValue == null ? "" : this.resultValue.toString();
	}

	public Object getValue() {
		return this.resultValue == null ? "" : this.resultValue.toString();
	}

	/**
	 * エレメントを追加すると、集計関数の有無状態をリセットする
	 */
	@Override
	public void addChild(XCSqlElement child) {
		super.addChild(child);
		// Clearing the cache forces the next hasAggrFunc call to search the children again.
		hasAggrFunc = null; // エレメント構成が変わったので、フラグリセット
	}

	/**
	 * エレメント内で集計関数の有無
	 * @return trueなら集計関数を使う
	 */
	public boolean hasAggrFunc() {
		if (hasAggrFunc != null) {
			return hasAggrFunc;
		}

		// Breadth-first walk over all descendants: the children of each popped element are
		// appended to the queue before that element is tested.
		LinkedList<XCSqlElement> queue = new LinkedList<XCSqlElement>();
		queue.addAll(Arrays.asList(this.getChild()));
		while (queue.size() > 0) {
			XCSqlElement e = queue.pop();
			queue.addAll(Arrays.asList(e.getChild()));
			if (e instanceof XCSqlFunctionAggrElement) {
				hasAggrFunc = true;
				break;
			}
		}

		// Still null only when the search visited every descendant without finding an aggregate,
		// including when there are no children at all.
		if (hasAggrFunc == null) {
			hasAggrFunc = false;
		}

		return hasAggrFunc;
	}

}
