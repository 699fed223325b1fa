package jp.co.sysarex.xc.webfw.log;

import jp.co.sysarex.common.log.XCEnumLogLevel;
import jp.co.sysarex.common.log.XCLog;

/**
 * 共通基盤ログ出力用クラス<br>
 */
public class XCWebFwLog {
	
	/**
	 * デバッグログの出力<br>
	 * 出力を行った情報をログに出力する。<br>
	 * @param classname 対象のクラス名
	 * @param method 対象のメソッド名
	 * @param fmt 出力を行った情報
	 */
	public static void log(String classname,String method, String fmt) {
		// Every method in this class writes under the LOG_WEBFW category; only the level differs.
		XCLog.writelog(XCEnumWebFwLog.LOG_WEBFW, XCEnumLogLevel.LV_DEBUG,classname,method,fmt);
	}

	/**
	 * 情報ログの出力<br>
	 * 出力を行った情報をログに出力する。<br>
	 * @param classname 対象のクラス名
	 * @param method 対象のメソッド名
	 * @param fmt 出力を行った情報
	 */
	public static void info(String classname,String method, String fmt) {
		// A call with no embedding arguments binds to this overload rather than the varargs one,
		// because Java prefers a non-varargs match.
		XCLog.writelog(XCEnumWebFwLog.LOG_WEBFW, XCEnumLogLevel.LV_INFO,classname,method,fmt);
	}
	
	/**
	 * 情報ログの出力<br>
	 * 出力を行った情報をログに出力する。<br>
	 * @param classname 対象のクラス名
	 * @param method 対象のメソッド名
	 * @param fmt 出力を行った情報
	 * @param args 埋め込みパラメータ
	 */
	public static void info(String classname,String method, String fmt,String... args) {
		XCLog.writelog(XCEnumWebFwLog.LOG_WEBFW, XCEnumLogLevel.LV_INFO,classname,method,fmt,args);
	}

	/**
	 * 警告ログの出力<br>
	 * 出力を行った情報をログに出力する。<br>
	 * @param classname 対象のクラス名
	 * @param method 対象のメソッド名
	 * @param fmt 出力を行った情報
	 */
	public static void warn(String classname,String method, String fmt) {
		XCLog.writelog(XCEnumWebFwLog.LOG_WEBFW, XCEnumLogLevel.LV_WARN,classname,method,fmt);
	}

	/**
	 * エラーログの出力<br>
	 * 出力を行った情報をログに出力する。<br>
	 * @param classname 対象のクラス名
	 * @param method 対象のメソッド名
	 * @param fmt 出力を行った情報
	 */
	public static void error(String classname,String method, String fmt) {
		XCLog.writelog(XCEnumWebFwLog.LOG_WEBFW, XCEnumLogLevel.LV_ERROR,classname,method,fmt);
	}

	/**
	 * FATALログの出力<br>
	 * 出力を行った情報をログに出力する。<br>
	 * @param classname 対象のクラス名
	 * @param method 対象のメソッド名
	 * @param fmt 出力を行った情報
	 */
	public static void fatal(String classname,String method, String fmt) {
		XCLog.writelog(XCEnumWebFwLog.LOG_WEBFW, XCEnumLogLevel.LV_FATAL,classname,method,fmt);
	}

	/**
	 * Exceptionのエラーログの出力<br>
	 * 出力を行った情報をログに出力する。<br>
	 * @param ex Exceptionオブジェクト
	 */
	public static void error(Exception ex) {
		// An Exception argument resolves here, since this is more specific than error(Throwable).
		XCLog.writelog(XCEnumWebFwLog.LOG_WEBFW, XCEnumLogLevel.LV_ERROR,ex);
	}
	
	/**
	 * Throwableのエラーログの出力<br>
	 * 何も出力しない。<br>
	 * @param th Throwableオブジェクト
	 */
	public static void error(Throwable th) {
		// 何もしない
	}

	/**
	 * グループ名を設定<br>
	 * @param groupName
	 */
	public static void setLogGroup(String groupName) {
		// Delegates to XCLog, so the group applies to all categories, not just LOG_WEBFW.
		XCLog.setLogGroup(groupName);
	}


}
