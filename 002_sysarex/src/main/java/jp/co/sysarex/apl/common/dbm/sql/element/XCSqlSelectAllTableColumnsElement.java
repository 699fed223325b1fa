/*
 * Represents a table-qualified select-all item (table.*) holding schema, table and alias names.
 * execute runs the children in order and returns the last result. getName combines the names into
 * one label, with the alias taking precedence over the rest.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlElement;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;

/**
 * Select項目のすべて要素を保持するクラス
 *
 */
public class XCSqlSelectAllTableColumnsElement extends XCSqlElement {
	/**
	 * Serial
	 */
	private static final long serialVersionUID = 7880784182495485934L;

	/** テーブルのエイリアス名称 */
	private String aliasName = null;
	/** テーブルの名称 */
	private String tableName = null;
	/** スキーマ名称 */
	private String schemaName = null;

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
		return result;
	}

	/**
	 * @return 項目名称（エイリアス名があればそれを、なければテーブル名、スキーマを全部含み返す）
	 */
	public String getName() {
		// Builds schema.table first, then replaces the whole string with the alias if one is set;
		// for example schema "s" and table "t" give "s.t", adding alias "a" gives "a", and with
		// all three null the result is the empty string.
		String name = "";
		if (schemaName != null) {
			// A schema without a table leaves a trailing dot, e.g. schema "s" alone gives "s.".
			name += schemaName + ".";
		}
		if (tableName != null) {
			name += tableName;
		}
		if (aliasName != null) {
			name = aliasName;
		}
		return name;
	}
	/**
	 * @return column項目で指定されたテーブル名
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * column項目で指定されたテーブル名を格納する
	 * @param tableName column項目で指定されたテーブル名
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * @return column項目で指定されたエイリアス名
	 */
	public String getAliasName() {
		return aliasName;
	}

	/**
	 * column項目で指定されたエイリアス名を格納する
	 * @param aliasName column項目で指定されたエイリアス名
	 */
	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	/**
	 * @return column項目で指定されたスキーマ名
	 */
	public String getSchemaName() {
		return schemaName;
	}

	/**
	 * column項目で指定されたスキーマ名を格納する
	 * @param schemaName column項目で指定されたスキーマ名
	 */
	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}
}
