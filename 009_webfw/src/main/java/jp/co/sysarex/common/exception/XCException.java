/*
 * Exception that carries an XCErrorCode plus optional message parameters. Every constructor builds
 * its text through toMessage, so the code appears in getMessage, while the parameters are kept
 * apart for later message building.
 */
package jp.co.sysarex.common.exception;

/**
 * 共通例外クラス<br>
 * エラーコードとメッセージの埋め込みパラメータを保持する。<br>
 */
public class XCException extends Exception {

	/** シリアライズキー */
	private static final long serialVersionUID = 1L;

	/**
	 * 共通エラーコード<br>
	 */
	public static enum XCEnumError implements XCErrorCode {

		/** 一般エラー */
		ERR_GERNAL("E-GENERAL");

		private final String errorCd;

		private XCEnumError(String errorCd) {
			this.errorCd = errorCd;
		}

		@Override
		public String getErrorCd() {
			return this.errorCd;
		}
	}

	/** エラーコード */
	protected XCErrorCode errorCode;

	/** メッセージの埋め込みパラメータ */
	private String[] messageArgs;

	public XCException(XCErrorCode errorCode) {
		// With no message, the exception text is the code alone, such as "E-GENERAL", or null when
		// there is no code.
		super(toMessage(errorCode, null));
		this.errorCode = errorCode;
	}

	public XCException(XCErrorCode errorCode, Throwable cause) {
		super(toMessage(errorCode, null), cause);
		this.errorCode = errorCode;
	}

	public XCException(XCErrorCode errorCode, String message) {
		super(toMessage(errorCode, message));
		this.errorCode = errorCode;
	}

	public XCException(XCErrorCode errorCode, String message, String... args) {
		super(toMessage(errorCode, message));
		this.errorCode = errorCode;
		// The varargs array is stored as passed, not copied.
		this.messageArgs = args;
	}

	public XCException(XCErrorCode errorCode, Throwable cause, String message, Object... args) {
		super(toMessage(errorCode, message), cause);
		this.errorCode = errorCode;
		// A null array leaves messageArgs null. Each element goes through String.valueOf, so a
		// null element becomes "null".
		if (args != null) {
			this.messageArgs = new String[args.length];
			for (int i = 0; i < args.length; i++) {
				this.messageArgs[i] = String.valueOf(args[i]);
			}
		}
	}

	/**
	 * エラーコードを取得する。<br>
	 * @return エラーコード
	 */
	public XCErrorCode getErrorCode() {
		return this.errorCode;
	}

	/**
	 * エラーコード文字列を取得する。<br>
	 * @return エラーコード文字列 エラーコード未設定の場合はnull
	 */
	public String getErrorCd() {
		return (this.errorCode != null) ? this.errorCode.getErrorCd() : null;
	}

	/**
	 * メッセージの埋め込みパラメータを設定する。<br>
	 * @param messageArgs 埋め込みパラメータ
	 */
	public void setMessageArgs(String[] messageArgs) {
		this.messageArgs = messageArgs;
	}

	/**
	 * メッセージの埋め込みパラメータを取得する。<br>
	 * @return 埋め込みパラメータ
	 */
	public String[] getMessageArgs() {
		return this.messageArgs;
	}

	/**
	 * 例外メッセージ「[エラーコード] メッセージ」を作成する。<br>
	 */
	private static String toMessage(XCErrorCode errorCode, String message) {
		String cd = (errorCode != null) ? errorCode.getErrorCd() : null;
		if (message == null) {
			return cd;
		}
		// For example, code E-GENERAL with message "x" gives "[E-GENERAL] x"; without a code, the
		// message stands alone.
		return (cd != null) ? "[" + cd + "] " + message : message;
	}

}
