/*
 * Database exception type that carries an XCErrorCode from the nested enum; both constructors pass
 * the code, cause, message and format arguments straight to XCException. ERR_DB_GENERAL returns
 * the code string "E-DB-GENERAL" from getErrorCd.
 */
package jp.co.sysarex.database.exception;

import jp.co.sysarex.common.exception.XCErrorCode;
import jp.co.sysarex.common.exception.XCException;

/**
 * データベース関連の例外<br>
 */
public class XCDBException extends XCException {

	/** シリアライズキー */
	private static final long serialVersionUID = 1L;

	/**
	 * データベース関連のエラーコード<br>
	 */
	public static enum XCEnumDBError implements XCErrorCode {

		/** データベース一般エラー */
		ERR_DB_GENERAL("E-DB-GENERAL");

		private final String errorCd;

		private XCEnumDBError(String errorCd) {
			this.errorCd = errorCd;
		}

		@Override
		public String getErrorCd() {
			return this.errorCd;
		}
	}

	public XCDBException(XCEnumDBError errorCode) {
		super(errorCode);
	}

	public XCDBException(XCEnumDBError errorCode, Throwable cause, String message, Object... args) {
		super(errorCode, cause, message, args);
	}

}
