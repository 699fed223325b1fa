/*
 * Turns SQL written with {:NAME} placeholders into JDBC SQL with ? markers and binds values to
 * them. The constructor runs parse once and records, for each ?, its 1-based index and normalized
 * name in statementMaps. setParameters then walks those maps and pulls each value from
 * StatementParameters by name, so a name used twice is bound twice. findNames applies the same
 * pattern for SQLStringBuffer, which renders its lines before parsing.
 */
package jp.co.sysarex.database.dao;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 名前付きパラメータ({:NAME})のSQLをJDBCのSQL(?)に変換する。<br>
 * 例:「UPDATE T SET A={:A} WHERE K=jsonb({:K})」→「UPDATE T SET A=? WHERE K=jsonb(?)」<br>
 * パラメータ名は大文字・小文字を区別しない。<br>
 */
public class StatementParser {

	/** パラメータのパターン */
	private static final Pattern PARAM_PATTERN = Pattern.compile("\\{:\\s*([^{}\\s]+?)\\s*\\}");

	/**
	 * ?の位置とパラメータ名の対応<br>
	 */
	public static class StatementMap {

		/** パラメータ名(大文字) */
		public String name;

		/** ?の位置(1から) */
		public int index;

		StatementMap(String name, int index) {
			this.name = name;
			this.index = index;
		}
	}

	private final String sql;

	private final StatementMap[] statementMaps;

	/**
	 * @param sql SQL
	 * @param params パラメータ(nullも可)
	 */
	public StatementParser(String sql, StatementParameters params) {
		List<StatementMap> maps = new ArrayList<StatementMap>();
		this.sql = parse(sql, maps);
		this.statementMaps = maps.toArray(new StatementMap[0]);
	}

	/**
	 * @param sql SQLバッファ(条件付きの行はパラメータにより含めるか決める)
	 * @param params パラメータ(nullも可)
	 */
	public StatementParser(SQLStringBuffer sql, StatementParameters params) {
		// The buffer is rendered first, so conditional lines whose parameters are missing never
		// produce placeholders.
		this(sql.toString(params), params);
	}

	/**
	 * JDBCのSQL(?に置換済み)を取得する。<br>
	 * @return SQL
	 */
	public String getSql() {
		return sql;
	}

	/**
	 * ?ごとのパラメータ名(出現順)を取得する。<br>
	 * @return パラメータの対応
	 */
	public StatementMap[] getStatementMaps() {
		return statementMaps;
	}

	/**
	 * PreparedStatementにパラメータを設定する。<br>
	 * 値がない、またはNULLのパラメータはNULLを設定する。<br>
	 * @param ps PreparedStatement
	 * @param params パラメータ(nullも可)
	 * @throws SQLException
	 */
	public void setParameters(PreparedStatement ps, StatementParameters params) throws SQLException {
		for (StatementMap map : statementMaps) {
			// A missing name or a null value binds SQL NULL; a null set through setDate keeps
			// Types.DATE, while an unknown name uses Types.NULL.
			StatementParameters.Value v = (params != null) ? params.get(map.name) : null;
			if (v == null || v.value == null) {
				setNull(ps, map.index, (v != null) ? v.sqlType : Types.NULL);
				continue;
			}
			// The declared type, not the runtime class, selects the setter; any type not listed
			// here, VARCHAR included, is bound as the value's toString text.
			switch (v.sqlType) {
			case Types.NUMERIC:
				ps.setBigDecimal(map.index, (BigDecimal) v.value);
				break;
			case Types.DATE:
				// The java.util.Date is rewrapped as java.sql.Date built from its millisecond
				// value.
				ps.setDate(map.index, new java.sql.Date(((Date) v.value).getTime()));
				break;
			case Types.TIME:
				ps.setTime(map.index, (Time) v.value);
				break;
			case Types.TIMESTAMP:
				ps.setTimestamp(map.index, (Timestamp) v.value);
				break;
			default:
				ps.setString(map.index, v.value.toString());
				break;
			}
		}
	}

	/**
	 * NULLを設定する。型の指定がない(Types.NULL)をドライバが受け付けない場合はVARCHARで設定する。<br>
	 */
	private static void setNull(PreparedStatement ps, int index, int sqlType) throws SQLException {
		if (sqlType != Types.NULL) {
			ps.setNull(index, sqlType);
			return;
		}
		// Types.NULL is tried first; if the driver rejects it with SQLException, the same index is
		// retried as VARCHAR.
		try {
			ps.setNull(index, Types.NULL);
		} catch (SQLException ex) {
			ps.setNull(index, Types.VARCHAR);
		}
	}

	/**
	 * SQL中のパラメータ名(大文字、出現順、重複あり)を取得する。<br>
	 * @param sql SQL
	 * @return パラメータ名
	 */
	static List<String> findNames(String sql) {
		List<String> names = new ArrayList<String>();
		if (sql != null) {
			Matcher m = PARAM_PATTERN.matcher(sql);
			while (m.find()) {
				names.add(StatementParameters.normalize(m.group(1)));
			}
		}
		return names;
	}

	/**
	 * {:NAME}を?に置換し、?ごとのパラメータ名を記録する。<br>
	 */
	private static String parse(String sql, List<StatementMap> maps) {
		if (sql == null) {
			return null;
		}
		Matcher m = PARAM_PATTERN.matcher(sql);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// maps.size() + 1 is taken before this add, so the first placeholder gets index 1; the
			// replacement "?" holds no $ or backslash, so appendReplacement inserts it literally.
			maps.add(new StatementMap(StatementParameters.normalize(m.group(1)), maps.size() + 1));
			m.appendReplacement(sb, "?");
		}
		// appendTail copies the text after the last placeholder, so SQL with no placeholders comes
		// back unchanged.
		m.appendTail(sb);
		return sb.toString();
	}

}
