package jp.co.sysarex.xc.webfw.exception;

import jp.co.sysarex.xc.webfw.util.XCGLang;

/**
 * {@code XCGLangRuntimeException} 報告された例外を特定するためのRuntimeExceptionクラス.<br>
 * <br>
 * 以下の情報を保持する。<br>
 * <br>
 * <ol>
 *  <li>message : Exceptionメッセージ出力時のパラメータ</li>
 *  <li>args    : 多言語トレース時のパラメータ</li>
 * </ol>
 */
public class XCGLangRuntimeException extends RuntimeException {

	/** シリアライズキー */
	private static final long serialVersionUID = 1L;

	/** 多言語対応を実行するためのメッセージキー */
	private String message = null;

	/** メッセージパラメータ */
	private String[] args = null;

	/**
	 * コンストラクタ.<br>
	 */
	public XCGLangRuntimeException() {
		super();
	}

	/**
	 * コンストラクタ.<br>
	 *
	 * @param message エラーの原因
	 * @param cause 原因例外
	 */
	public XCGLangRuntimeException(String message, Throwable cause) {
		super(message, cause);
		this.message = message;
	}

	/**
	 * コンストラクタ.<br>
	 *
	 * @param message エラーの原因
	 */
	public XCGLangRuntimeException(String message) {
		super(message);
		this.message = message;
	}

	/**
	 * コンストラクタ.<br>
	 *
	 * @param cause 原因例外
	 */
	public XCGLangRuntimeException(Throwable cause) {
		super(cause);
	}

	/**
	 * コンストラクタ.<br>
	 *
	 * @param message エラーの原因
	 * @param args メッセージパラメータ
	 */
	public XCGLangRuntimeException(String message, String... args) {
		// Unlike XCGLangException, this passes the key to the superclass unresolved, so
		// getMessage() returns the key as given.
		super(message);
		this.message = message;
		this.args = args;
	}

	/**
	 * コンストラクタ.<br>
	 *
	 * @param message エラーの原因
	 * @param cause 原因例外
	 * @param args メッセージパラメータ
	 */
	public XCGLangRuntimeException(String message, Throwable cause, String... args) {
		super(message, cause);
		this.message = message;
		this.args = args;
	}

	/**
	 * 言語対応のメッセージを出力する.<br>
	 *
	 * @param language
	 * @return 多言語対応を実行したメッセージ
	 */
	public String getMessage(String language) {

		String msg = null;
		// With the cause-only or no-argument constructors, both the key and the arguments passed
		// here are null.
		msg = XCGLang.get( language, message, args);
		return msg;
	}
}
