/*
 * Checked exception for task failures that also implements ChainException, holding one extra
 * Exception besides the cause.
 */
package jp.co.sysarex.xc.webfw.exception;

/**
 * {@code TaskExecuteException} タスク処理を実行している際に発生する例外クラス.<br>
 */
public class TaskExecuteException extends Exception implements ChainException {

	/** シリアライズキー */
	private static final long serialVersionUID = 1L;

	/**
	 * Null until the first addException call, and overwritten by each later call.
	 */
	private Exception exception = null;

	public TaskExecuteException() {

	}

	public TaskExecuteException(String message) {
		super(message);
	}

	public TaskExecuteException(Throwable cause) {
		super(cause);
	}

	public TaskExecuteException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * ChainExceptionの実装.
	 */
	public void addException(Exception exception) {
		this.exception = exception;
	}

	/**
	 * ChainExceptionの実装.
	 */
	public Exception getException() {
		return exception;
	}

}
