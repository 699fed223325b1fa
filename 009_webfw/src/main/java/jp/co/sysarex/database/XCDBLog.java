/*
 * Writes database errors to the "db" log category through XCLog, with the category code defined
 * once in a private enum. error writes two records: a summary line carrying the class and method
 * names, then the exception itself.
 */
package jp.co.sysarex.database;

import jp.co.sysarex.common.log.XCEnumLogLevel;
import jp.co.sysarex.common.log.XCLog;
import jp.co.sysarex.common.log.XCLogCategory;

/**
 * データベース関連のログ出力クラス(ロガー名:db)<br>
 */
public class XCDBLog {

	/**
	 * ログカテゴリ<br>
	 */
	private enum XCEnumDBLog implements XCLogCategory {

		/** LOG_DB 固定値 */
		LOG_DB("db");

		private final String value;

		private XCEnumDBLog(String value) {
			this.value = value;
		}

		@Override
		public String getCategoryCd() {
			return this.value;
		}
	}

	/**
	 * 例外のエラーログを出力する。<br>
	 * @param classname 対象のクラス名(識別子)
	 * @param method 対象のメソッド名
	 * @param ex 例外
	 */
	public static void error(String classname, String method, Exception ex) {
		// String.valueOf gives the exception's toString text, or "null" when ex is null.
		XCLog.writelog(XCEnumDBLog.LOG_DB, XCEnumLogLevel.LV_ERROR, classname, method, String.valueOf(ex));
		XCLog.writelog(XCEnumDBLog.LOG_DB, XCEnumLogLevel.LV_ERROR, ex);
	}

}
