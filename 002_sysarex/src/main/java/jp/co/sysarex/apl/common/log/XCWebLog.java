package jp.co.sysarex.apl.common.log;

import jp.co.sysarex.common.log.XCEnumLogLevel;
import jp.co.sysarex.common.log.XCLog;
import jp.co.sysarex.common.log.XCLogCategory;

/**
 * アプリ共通ログクラス
 *
 */
public class XCWebLog{

	/**
	 * Every entry written through this class is logged under the web category.
	 */
	private static XCLogCategory cate = XCEnumWebLog.LOG_WEB;

	// ロググループを設定する
	public static void setLogGroup(String groupName) {
		XCLog.setLogGroup(groupName);
	}

	/**
	 * ログを出力する(シンプル版)DEBUG
	 * @param fmt フォーマット文字列
	 */
	public static void debug(String fmt) {
		// Caller class, method name and line number are looked up here. The lookup depth assumes
		// this method is called directly from user code.
		debug(getParentClassName(),getParentMethodNameLineNo(), fmt);
	}

	/**
	 * ログを出力する(シンプル版)INFO
	 * @param fmt フォーマット文字列
	 */
	public static void info(String fmt) {
		// INFO records only the method name, while DEBUG and ERROR add the line number.
		info(getParentClassName(),getParentMethodName(), fmt);
	}

	/**
	 * ログを出力する(Exception版)
	 * @param ex 例外
	 */
	public static void error(Exception ex) {
		error(getParentClassName(),getParentMethodNameLineNo(), ex);
	}

	/**
	 * With three String arguments, Java picks this overload over the varargs one. Simple calls
	 * therefore pass an empty argument array.
	 */
	public static void debug(String classname,String method,String fmt) {
    	XCLog.writelog(cate, XCEnumLogLevel.LV_DEBUG, classname, method, fmt, new String[] {});
    }

	public static void info(String classname,String method,String fmt) {
		XCLog.writelog(cate, XCEnumLogLevel.LV_INFO, classname, method, fmt, new String[] {});
	}

	/**
	 * Only the exception is passed to XCLog; classname and method do not reach the log call.
	 */
	public static void error(String classname,String method,Exception ex) {
		XCLog.writelog(cate, XCEnumLogLevel.LV_ERROR, ex);
	}


	/**
	 * ログを出力する(DEBUG)
	 * @param classname クラス名
	 * @param method メソッド名
	 * @param fmt メッセージ(フォーマット文字列)
	 * @param args 可変パラメータ
	 */
	public static void debug(String classname,String method,String fmt,Object ... args) {
		XCLog.writelog(cate, XCEnumLogLevel.LV_DEBUG, classname, method, fmt, args);
	}

	/**
	 * ログを出力する(INFO)
	 * @param classname クラス名
	 * @param method メソッド名
	 * @param fmt メッセージ(フォーマット文字列)
	 * @param args 可変パラメータ
	 */
	public static void info(String classname,String method,String fmt,Object ... args) {
		XCLog.writelog(cate, XCEnumLogLevel.LV_INFO, classname, method, fmt,args);
	}

	/**
	 * ログを出力する(WARN)
	 * @param classname クラス名
	 * @param method メソッド名
	 * @param fmt メッセージ(フォーマット文字列)
	 * @param args 可変パラメータ
	 */
	public static void warn(String classname,String method,String fmt,Object ... args) {
		XCLog.writelog(cate, XCEnumLogLevel.LV_WARN, classname, method, fmt, args);
	}

	/**
	 * ログを出力する(ERROR)
	 * @param classname クラス名
	 * @param method メソッド名
	 * @param fmt メッセージ(フォーマット文字列)
	 * @param args 可変パラメータ
	 */
	public static void error(String classname,String method,String fmt,Object ... args) {
		XCLog.writelog(cate, XCEnumLogLevel.LV_ERROR, classname, method, fmt,args);
	}

	/**
	 * ログを出力する(FATAL)
	 * @param classname クラス名
	 * @param method メソッド名
	 * @param fmt メッセージ(フォーマット文字列)
	 * @param args 可変パラメータ
	 */
	public static void fatal(String classname,String method,String fmt,Object ... args) {
		XCLog.writelog(cate, XCEnumLogLevel.LV_FATAL, classname, method, fmt,args);
	}

	//呼び出し元クラス名を取得する
	private static String getParentClassName() {
		// Stack index 3 skips getStackTrace, this helper and the public one-argument logger to
		// reach its caller. Adding any wrapper layer in between shifts the result.
		return Thread.currentThread().getStackTrace()[3].getClassName();
	}

	//呼び出し元メソッド名を取得する
	private static String getParentMethodName() {
		StringBuffer sb = new StringBuffer();
		sb.append(Thread.currentThread().getStackTrace()[3].getMethodName());
		return sb.toString();
	}
	//呼び出し元メソッド名と行番号を取得する
	private static String getParentMethodNameLineNo() {
		StringBuffer sb = new StringBuffer();
		sb.append(Thread.currentThread().getStackTrace()[3].getMethodName());
		sb.append("(");
		sb.append(Thread.currentThread().getStackTrace()[3].getLineNumber());
		sb.append(")");
		return sb.toString();
	}

	//自クラス名を取得する
	public static String getClassName() {
		// Index 2 skips getStackTrace and this method, so the result is the class that calls it
		// directly.
		return Thread.currentThread().getStackTrace()[2].getClassName();
	}
	//自メソッド名を取得する
	public static String getMethodName() {
		StringBuffer sb = new StringBuffer();
		sb.append(Thread.currentThread().getStackTrace()[2].getMethodName());
		return sb.toString();
	}

	//自メソッド名と行番号を取得する
	public static String getMethodNameLineNo() {
		StringBuffer sb = new StringBuffer();
		sb.append(Thread.currentThread().getStackTrace()[2].getMethodName());
		sb.append(":");
		sb.append(Thread.currentThread().getStackTrace()[2].getLineNumber());
		return sb.toString();
	}
}
