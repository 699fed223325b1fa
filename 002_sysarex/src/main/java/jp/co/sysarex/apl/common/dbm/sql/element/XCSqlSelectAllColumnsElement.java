/*
 * Represents a select-all column item that runs its children in order, keeps the last result as
 * its value, and carries optional column and alias names set by callers. toString and getValue
 * both expose that stored value as text, giving an empty string until execute has produced a
 * non-null result.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlElement;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;

/**
 * Selectのオールカラム要素を保持するクラス
 *
 */
public class XCSqlSelectAllColumnsElement extends XCSqlElement {
	/**
	 * Serial
	 */
	private static final long serialVersionUID = 7880784182495485934L;

	/** エイリアス名 */
	private String aliasName = null;
	/** 列名 */
	private String columnName = null;
	/** 実行結果値を格納するオブジェクト */
	private Object resultValue = null;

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
		// Stored so toString and getValue can return it after execution; each execute call
		// overwrites it.
		this.resultValue = result;

		return result;
	}

	/**
	 * @return 列名
	 */
	public String getColumnName() {
		return columnName;
	}

	/**
	 * 列名を設定する
	 * @param columnName 列名
	 */
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	/**
	 * @return 列に設定されたエイリアス名
	 */
	public String getAliasName() {
		return this.aliasName;
	}

	/**
	 * 列のエイリアス名を設定する
	 * @param aliasName 列のエイリアス名
	 */
	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	@Override
	public String toString() {
		return this.resultValue == null ? "" : this.resultValue.toString();
	}

	/**
	 * @return 列の実行結果値
	 */
	public Object getValue() {
		// Returns the text form rather than the object itself, e.g. an Integer 5 comes back as the
		// String "5", and null becomes "".
		return this.resultValue == null ? "" : this.resultValue.toString();
	}
}
