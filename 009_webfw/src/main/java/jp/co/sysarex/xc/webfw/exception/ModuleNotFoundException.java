/*
 * Checked exception raised when a requested module cannot be found, with the four standard
 * constructor forms.
 */
package jp.co.sysarex.xc.webfw.exception;

/**
 * {@code ModuleNotFoundException} 指定されたモジュールが見つからなかった場合の例外.<br>
 */
public class ModuleNotFoundException extends Exception {

	/** シリアライズキー */
	private static final long serialVersionUID = 1L;

	/**
	 * Leaves both the message and the cause null.
	 */
	public ModuleNotFoundException() {
	}

	/**
	 * @param message
	 */
	public ModuleNotFoundException(String message) {
		super(message);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public ModuleNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param cause
	 */
	public ModuleNotFoundException(Throwable cause) {
		super(cause);
	}

}
