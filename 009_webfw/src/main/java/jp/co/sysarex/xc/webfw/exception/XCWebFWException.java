/*
 * XCException subtype whose constructors pass an error code, either an XCErrorCode or an
 * XCDBException database error, to XCException, then assign it again to the inherited errorCode
 * field.
 */
package jp.co.sysarex.xc.webfw.exception;

import jp.co.sysarex.common.exception.XCErrorCode;
import jp.co.sysarex.common.exception.XCException;
import jp.co.sysarex.database.exception.XCDBException;

/**
 * {@code XCWebFWException} 多言語表示を実装した例外.<br>
 */
public class XCWebFWException extends XCException {

	/** シリアライズキー */
	private static final long serialVersionUID = -4179116463295782784L;


	public XCWebFWException(XCErrorCode errorCode) {
		super(errorCode);
		this.errorCode = errorCode;
	}

	public XCWebFWException(XCErrorCode errorCode, Throwable cause) {
		super(errorCode, cause);
		this.errorCode = errorCode;
	}

	public XCWebFWException(XCErrorCode errorCode, String message) {
		super(errorCode, message);
		this.errorCode = errorCode;
	}

	public XCWebFWException(XCErrorCode errorCode, String message, String... args) {
		super(errorCode, message, args);
		this.errorCode = errorCode;
	}

	/**
	 * This overload takes the database error enum plus a cause, a message and Object args, and
	 * stores that enum in errorCode.
	 */
	public XCWebFWException(XCDBException.XCEnumDBError errorCode, Throwable ex, String message, Object... args) {
		super(errorCode, ex, message, args);
		this.errorCode = errorCode;
	}


}
