/*
 * Checked exception for failures while a command runs. Besides the usual message and cause, it
 * holds one extra exception through the ChainException methods.
 */
package jp.co.sysarex.xc.webfw.exception;

/**
 * {@code CommandExecuteException} コマンド実行中に発生する例外クラス.<br>
 */
public class CommandExecuteException extends Exception implements ChainException {

	/** シリアライズキー */
	private static final long serialVersionUID = 1L;

	/**
	 * addExceptionで渡された最後の例外.
	 */
	private Exception exception = null;

	/**
	 * Leaves both the message and the cause null.
	 */
	public CommandExecuteException() {

	}

	public CommandExecuteException(String message) {
		super(message);
	}

	public CommandExecuteException(Throwable cause) {
		super(cause);
	}

	public CommandExecuteException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * ChainExceptionの実装.
	 */
	public void addException(Exception exception) {
		// Each call overwrites the stored exception, so only one extra exception is ever kept. A
		// null clears it.
		this.exception = exception;
	}

	/**
	 * ChainExceptionの実装.
	 */
	public Exception getException() {
		return exception;
	}

}
