package jp.co.sysarex.xc.webfw.exception;

import jp.co.sysarex.xc.webfw.util.XCGLang;

/**
 * {@code XCGLangException} 多言語対応の例外クラス.<br>
 */
public class XCGLangException extends Exception {

	/** シリアライズキー */
	private static final long serialVersionUID = 1L;

	/** 多言語対応を実行するためのメッセージキー */
	private String message = null;

	/** メッセージパラメータ */
	private String[] args = null;

	/**
	 * コンストラクタ
	 */
	public XCGLangException() {
		super();
	}

	/**
	 * コンストラクタ
	 *
	 * @param message
	 * @param cause
	 */
	public XCGLangException(String message, Throwable cause) {
		super(message, cause);
		this.message = message;
	}

	/**
	 * コンストラクタ
	 *
	 * @param message
	 */
	public XCGLangException(String message) {
		super(message);
		this.message = message;
	}

	/**
	 * コンストラクタ
	 *
	 * @param cause
	 */
	public XCGLangException(Throwable cause) {
		super(cause);
	}

	/**
	 * コンストラクタ
	 *
	 * @param message
	 * @param args
	 */
	public XCGLangException(String message, String... args) {
		// The superclass message is resolved with a null language, while getMessage() still
		// returns the raw key stored below.
		super(getMessage(message, args));
		this.message = message;
		this.args = args;
	}

	/**
	 * コンストラクタ
	 *
	 * @param message
	 * @param cause
	 * @param args
	 */
	public XCGLangException(String message, Throwable cause, String... args) {
		// Unlike the constructor without a cause, this one passes the key to the superclass
		// unresolved.
		super(message, cause);
		this.message = message;
		this.args = args;
	}

	/**
	 * メッセージを取得する.<br>
	 * 多言語の対応をふくんだメッセージを出力する.
	 *
	 * @param message
	 * @param args
	 * @return メッセージ
	 */
	public static String getMessage(String message, String... args) {

		String msg = null;
		msg = XCGLang.get( null, message, args);
		return msg;
	}

	/**
	 * 言語対応のメッセージを出力する.<br>
	 *
	 * @param language
	 * @return 多言語対応を実行したメッセージ
	 */
	public String getMessage(String language) {

		String msg = null;
		// Both the key and the arguments are null when the cause-only or no-argument constructor
		// was used.
		msg = XCGLang.get( language, message, args);
		return msg;
	}

	/**
	 * 例外メッセージを表示する.<br>
	 *
	 * @return エラーメッセージキー
	 */
	public String getMessage() {
		// Returns the stored key when there is one; with the cause-only constructor it falls back
		// to Throwable's message.
		if (message != null) {
			return message;
		} else {
			return super.getMessage();
		}
	}

	/**
	 * メッセージ引数を出力.
	 * @return the args
	 */
	public String[] getArgs() {
		return args;

	}


}
