/*
 * Checked exception that carries an error code and message separately while also joining them into
 * the standard message.
 */
package jp.co.sysarex.apl.xciot.protocol.sysarex;

/**
 * XCデータ通信の例外。エラーコードとメッセージを持つ。
 */
public class XcDataProtocolUtilException extends Exception {

	private static final long serialVersionUID = 6318250193845521094L;
	private String errorCode = null;
	private String errorMessage = null;

	public XcDataProtocolUtilException(String errorCode, String errorMessage) {
		// The message is code + ":" + message, so ("E1", "x") gives "E1:x"; through string
		// concatenation a null part appears as "null".
		super(errorCode + ":" + errorMessage);
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
