/*
 * Writes framework logs through log4j2, choosing the logger by category code. Both writelog
 * methods do nothing while isShutdown is set or when the category or level is null, and they
 * swallow any exception raised while logging.
 */
package jp.co.sysarex.common.log;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

/**
 * ログ出力クラス(log4j2)<br>
 * ロガー名はログカテゴリコード(web_fw、web、db)。<br>
 * ロググループはThreadContextの「logGroup」に設定する(パターンでは%X{logGroup})。<br>
 */
public class XCLog {

	/** ThreadContextのロググループのキー */
	public static final String LOG_GROUP_KEY = "logGroup";

	/**
	 * シャットダウン中フラグ<br>
	 * trueの場合はログを出力しない(コンテキストのリロード中に旧クラスローダからlog4j2を使わないため)。<br>
	 */
	public static volatile boolean isShutdown = false;

	/**
	 * ロググループを設定する(Log4J:ThreadContext)。<br>
	 * @param groupName グループ名 nullの場合は解除
	 */
	public static void setLogGroup(String groupName) {
		if (groupName == null) {
			ThreadContext.remove(LOG_GROUP_KEY);
		} else {
			ThreadContext.put(LOG_GROUP_KEY, groupName);
		}
	}

	/**
	 * ログを出力する。<br>
	 * メッセージは「[クラス名#メソッド名] メッセージ」。メッセージ中の{0}、{1}…は引数で置き換える。<br>
	 * @param category ログカテゴリ
	 * @param level ログレベル
	 * @param classname クラス名
	 * @param method メソッド名
	 * @param fmt メッセージ
	 * @param args 埋め込みパラメータ
	 */
	public static void writelog(XCLogCategory category, XCEnumLogLevel level, String classname, String method, String fmt, Object... args) {
		if (isShutdown || category == null || level == null) {
			return;
		}
		try {
			Logger logger = LogManager.getLogger(category.getCategoryCd());
			Level lv = level.getLevel();
			// The level check comes before the message is built, so disabled levels cost no string
			// work.
			if (!logger.isEnabled(lv)) {
				return;
			}
			StringBuilder sb = new StringBuilder();
			sb.append("[").append(classname).append("#").append(method).append("] ");
			sb.append(format(fmt, args));
			logger.log(lv, sb.toString());
		} catch (Exception ex) {
			// ログ出力の失敗で処理を止めない
		}
	}

	/**
	 * 例外をログに出力する(スタックトレース付き)。<br>
	 * @param category ログカテゴリ
	 * @param level ログレベル
	 * @param ex 例外
	 */
	public static void writelog(XCLogCategory category, XCEnumLogLevel level, Throwable ex) {
		if (isShutdown || category == null || level == null) {
			return;
		}
		try {
			Logger logger = LogManager.getLogger(category.getCategoryCd());
			// The throwable is passed as the third argument so log4j2 prints its stack trace; a
			// null exception logs the text "null".
			String msg = (ex != null) ? ex.toString() : "null";
			logger.log(level.getLevel(), msg, ex);
		} catch (Exception e) {
			// ログ出力の失敗で処理を止めない
		}
	}

	/**
	 * {0}、{1}…を引数の文字列で置き換える。<br>
	 */
	private static String format(String fmt, Object... args) {
		// Placeholders are replaced in index order on the growing string, so an argument
		// containing "{1}" is itself replaced by the next argument. A null fmt becomes "null".
		String result = String.valueOf(fmt);
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				result = result.replace("{" + i + "}", String.valueOf(args[i]));
			}
		}
		return result;
	}

}
