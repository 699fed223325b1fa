/*
 * Checked exception that ActionFilter.doExecute may throw. It holds only a message and/or a cause,
 * through the four standard Exception constructors.
 */
package jp.co.sysarex.xc.webfw.exception;

/**
 * {@code FilterExecuteException} フィルタ処理を実行している際に発生する例外クラス.<br>
 */
public class FilterExecuteException extends Exception {

	/** シリアライズキー */
	private static final long serialVersionUID = 1L;

	public FilterExecuteException() {

	}

	public FilterExecuteException(String message) {
		super(message);
	}

	public FilterExecuteException(Throwable cause) {
		super(cause);
	}

	public FilterExecuteException(String message, Throwable cause) {
		super(message, cause);
	}

}
