package jp.co.sysarex.xc.webfw.exception;

/**
 * {@code CommandNotFountException} コマンド呼び出し時に、指定したPathに対応するコマンドが見つからなかった場合の例外.<br>
 */
public class CommandNotFountException  extends ModuleNotFoundException {

	/** シリアライズキー */
	private static final long serialVersionUID = 1L;

	/**
	 * Subclass of ModuleNotFoundException, so handlers that catch that type also catch this one.
	 */
	public CommandNotFountException() {
	}

	/**
	 * @param message
	 */
	public CommandNotFountException(String message) {
		super(message);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public CommandNotFountException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param cause
	 */
	public CommandNotFountException(Throwable cause) {
		super(cause);
	}

}
