/*
 * Checked exception for validation failures. Besides the usual message and cause, it holds one
 * extra exception through the ChainException methods.
 */
package jp.co.sysarex.xc.webfw.exception;

/**
 * {@code ValidateException} バリデーション処理中に発生する例外クラス.<br>
 */
public class ValidateException extends Exception implements ChainException {

	/** シリアライズキー */
	private static final long serialVersionUID = 1L;

	/**
	 * addExceptionで渡された最後の例外.
	 */
	private Exception exception = null;

	/**
	 * Leaves both the message and the cause null.
	 */
	public ValidateException() {

	}

	public ValidateException(String message) {
		super(message);
	}

	public ValidateException(Throwable cause) {
		super(cause);
	}

	public ValidateException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * ChainExceptionの実装.
	 */
	public void addException(Exception exception) {
		// Each call replaces the stored exception, so earlier ones are lost. Passing null clears
		// it.
		this.exception = exception;
	}

	/**
	 * ChainExceptionの実装.
	 */
	public Exception getException() {
		return exception;
	}

}
