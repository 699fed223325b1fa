/*
 * Collects SQL text line by line, marks some lines as conditional, and renders them against a
 * StatementParameters set. toString and getParam both filter lines through isUsed, so the rendered
 * SQL and the parameter-name list agree on which lines are included. StatementParser takes the
 * rendered string. Lines are joined with no separator, so each added line must carry its own
 * spacing.
 */
package jp.co.sysarex.database.dao;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * 行単位のSQLバッファ<br>
 * add:常に使用する行。addIf:行中の全パラメータ({:NAME})に値(NULL以外)がある場合だけ使用する行。<br>
 */
public class SQLStringBuffer {

	/**
	 * SQLの行<br>
	 */
	static class Line {

		/** 行の文字列 */
		final String text;

		/** 条件付きの行か */
		final boolean conditional;

		Line(String text, boolean conditional) {
			this.text = text;
			this.conditional = conditional;
		}
	}

	private final ArrayList<Line> lines = new ArrayList<Line>();

	/**
	 * 常に使用する行を追加する。<br>
	 * @param line 行
	 */
	public void add(String line) {
		lines.add(new Line(line, false));
	}

	/**
	 * 条件付きの行を追加する。行中の全パラメータに値(NULL以外)がある場合だけSQLに含める。<br>
	 * @param line 行
	 */
	public void addIf(String line) {
		lines.add(new Line(line, true));
	}

	/**
	 * SQL中のパラメータ名(重複なし、出現順)を取得する。<br>
	 * 条件付きの行は、パラメータにより使用される行だけを対象とする。<br>
	 * @param params パラメータ(nullも可)
	 * @return パラメータ名(大文字)
	 */
	public String[] getParam(StatementParameters params) {
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		for (Line line : lines) {
			if (isUsed(line, params)) {
				// The LinkedHashSet keeps the order of first appearance and drops repeats, so {:A}
				// used on two lines is listed once.
				names.addAll(StatementParser.findNames(line.text));
			}
		}
		return names.toArray(new String[0]);
	}

	/**
	 * パラメータにより使用される行を連結したSQLを取得する。<br>
	 * @param params パラメータ(nullも可)
	 * @return SQL
	 */
	String toString(StatementParameters params) {
		StringBuilder sb = new StringBuilder();
		for (Line line : lines) {
			if (isUsed(line, params)) {
				sb.append(line.text);
			}
		}
		return sb.toString();
	}

	/**
	 * A conditional line is dropped if any of its names is unset or set to null; a conditional
	 * line with no parameters is always kept. For example, "AND B={:B}" is left out when params is
	 * null or B was set through setNull.
	 */
	private static boolean isUsed(Line line, StatementParameters params) {
		if (!line.conditional) {
			return true;
		}
		for (String name : StatementParser.findNames(line.text)) {
			StatementParameters.Value v = (params != null) ? params.get(name) : null;
			if (v == null || v.value == null) {
				return false;
			}
		}
		return true;
	}

}
