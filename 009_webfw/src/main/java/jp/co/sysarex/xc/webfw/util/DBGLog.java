package jp.co.sysarex.xc.webfw.util;

/**
 * デバッグログ（いずれのメソッドも何も出力しない）
 *
 */
public class DBGLog {
	/**
	 * ログ出力（処理なし）
	 *
	 * @param classname			クラス名
	 * @param method			メソッド名
	 * @param fmt				フォーマット
	 * @param args				パラメータ列
	 */
	public static void log(String classname, String method, String fmt, String... args) {
		// Every method in this class returns at once and writes nothing. Callers still build their
		// arguments before the call.
		return;
	}

	/**
	 * ログ出力（処理なし）
	 *
	 * @param msg				デバッグ情報
	 */
	public static void log(String msg) {
		return;
	}

	/**
	 * インフォ情報出力（処理なし）
	 *
	 * @param classname			クラス名
	 * @param method			メソッド名
	 * @param fmt				フォーマット
	 * @param args				パラメータ列
	 */
	public static void info(String classname, String method, String fmt, String... args) {
		return;
	}
	/**
	 * インフォ情報出力（処理なし）
	 *
	 * @param msg				メッセージ
	 */
	public static void info(String msg) {
		return;
	}

	/**
	 * ワーニング情報出力（処理なし）
	 *
	 * @param classname			クラス名
	 * @param method			メソッド名
	 * @param fmt				フォーマット
	 * @param args				パラメータ列
	 */
	public static void warn(String classname, String method, String fmt, String... args) {
		return;
	}
	/**
	 * ワーニング情報出力（処理なし）
	 *
	 * @param msg				メッセージ
	 */
	public static void warn(String msg) {
		return;
	}

	/**
	 * エラー情報出力（処理なし）
	 *
	 * @param classname			クラス名
	 * @param method			メソッド名
	 * @param fmt				フォーマット
	 * @param args				パラメータ列
	 */
	public static void error(String classname, String method, String fmt, String... args) {
		return;
	}
	/**
	 * エラー情報出力（処理なし）
	 *
	 * @param msg				エラーメッセージ
	 */
	public static void error(String msg) {
		return;
	}
	/**
	 * エラー情報出力（処理なし）
	 *
	 * @param ex			エラーオブジェクト
	 */
	public static void error(Exception ex) {
		// An Exception argument binds to this overload rather than the Throwable one, and both do
		// nothing.
		return;
	}
	/**
	 * エラー情報出力（処理なし）
	 *
	 * @param ex			エラーオブジェクト
	 */
	public static void error(Throwable ex) {
		return;
	}

	/**
	 * 致命的エラー情報出力（処理なし）
	 *
	 * @param msg				エラーメッセージ
	 */
	public static void fatal(String msg) {
		return;
	}
	/**
	 * 致命的エラー情報出力（処理なし）
	 *
	 * @param ex			エラーオブジェクト
	 */
	public static void fatal(Exception ex) {
		return;
	}
	/**
	 * 致命的エラー情報出力（処理なし）
	 *
	 * @param ex			エラーオブジェクト
	 */
	public static void fatal(Throwable ex) {
		return;
	}

	/**
	 * フレームワーク内部動作ログ出力（処理なし）
	 *
	 * @param classname			クラス名
	 * @param method			メソッド名
	 * @param fmt				フォーマット
	 */
	public static void fwlog(String classname, String method, String fmt) {
		// The fw variants other than fwinfo take no parameter list, so fmt must already hold the
		// final text.
		return;
	}

	/**
	 * フレームワーク内部動作ログ出力（処理なし）
	 *
	 * @param classname			クラス名
	 * @param method			メソッド名
	 * @param fmt				フォーマット
	 */
	public static void fwinfo(String classname, String method, String fmt) {
		return;
	}

	/**
	 * フレームワーク内部動作ログ出力（処理なし）
	 *
	 * @param classname			クラス名
	 * @param method			メソッド名
	 * @param fmt				フォーマット
	 * @param args				パラメータ列
	 */
	public static void fwinfo(String classname, String method, String fmt, String... args) {
		return;
	}

	/**
	 * フレームワーク内部動作ログ出力（処理なし）
	 *
	 * @param classname			クラス名
	 * @param method			メソッド名
	 * @param fmt				フォーマット
	 */
	public static void fwwarn(String classname, String method, String fmt) {
		return;
	}

	/**
	 * フレームワーク内部動作ログ出力（処理なし）
	 *
	 * @param classname			クラス名
	 * @param method			メソッド名
	 * @param fmt				フォーマット
	 */
	public static void fwerror(String classname, String method, String fmt) {
		return;
	}

	/**
	 * フレームワーク内部動作ログ出力（処理なし）
	 *
	 * @param classname			クラス名
	 * @param method			メソッド名
	 * @param fmt				フォーマット
	 */
	public static void fwfatal(String classname, String method, String fmt) {
		return;
	}

	/**
	 * フレームワーク内部動作ログ出力（処理なし）
	 *
	 * @param classname			クラス名
	 * @param method			メソッド名
	 * @param ex				エラーオブジェクト
	 */
	public static void fwerror(String classname, String method, Exception ex) {
		return;
	}
}
