/*
 * Holds named SQL parameter values with their java.sql.Types code, keyed by normalized uppercase
 * name in insertion order. Every typed setter goes through put, which normalizes the name, so
 * setString("id", ...) and get("ID") reach the same entry. SQLStringBuffer and StatementParser
 * read values only through get.
 */
package jp.co.sysarex.database.dao;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * SQLの名前付きパラメータ({:NAME})の値<br>
 * 名前は大文字で保持する(大文字・小文字を区別しない)。値とJDBCの型を保持する。<br>
 */
public class StatementParameters {

	/**
	 * パラメータの値とJDBCの型<br>
	 */
	public static class Value {

		/** 値 */
		public final Object value;

		/** JDBCの型(java.sql.Types) */
		public final int sqlType;

		Value(Object value, int sqlType) {
			this.value = value;
			this.sqlType = sqlType;
		}
	}

	private final LinkedHashMap<String, Value> params = new LinkedHashMap<String, Value>();

	/**
	 * パラメータ名を正規化する(大文字)。<br>
	 * @param name パラメータ名
	 * @return 正規化した名前
	 */
	public static String normalize(String name) {
		// Locale.ROOT keeps uppercasing the same under any default locale, where Turkish for
		// example would map 'i' differently; surrounding spaces are trimmed, and null stays null.
		return (name != null) ? name.trim().toUpperCase(Locale.ROOT) : null;
	}

	private void put(String name, Object value, int sqlType) {
		// Setting the same name again replaces the earlier value and type; a null value keeps its
		// declared type, which StatementParser uses when it binds NULL.
		params.put(normalize(name), new Value(value, sqlType));
	}

	public void setString(String name, String value) {
		put(name, value, Types.VARCHAR);
	}

	public void setBigDecimal(String name, BigDecimal value) {
		put(name, value, Types.NUMERIC);
	}

	public void setDate(String name, Date value) {
		put(name, value, Types.DATE);
	}

	public void setTime(String name, Time value) {
		put(name, value, Types.TIME);
	}

	public void setTimestamp(String name, Timestamp value) {
		put(name, value, Types.TIMESTAMP);
	}

	/**
	 * 値をNULL(型の指定なし)に設定する。<br>
	 * @param name パラメータ名
	 */
	public void setNull(String name) {
		// Types.NULL marks a null with no type; StatementParser falls back to VARCHAR if the
		// driver refuses it.
		put(name, null, Types.NULL);
	}

	/**
	 * パラメータを取得する。<br>
	 * @param name パラメータ名
	 * @return 値と型 設定されていない場合はnull
	 */
	public Value get(String name) {
		return params.get(normalize(name));
	}

}
