/*
 * Checked exception carrying an error code and message; the overridden getMessage always shows
 * both parts.
 */
package jp.co.sysarex.process.device.protocol;

/**
 * 機器プロトコル例外(ProtocolFatalException, ProtocolWarnException の基底)
 */
public class ProtocolException extends Exception {

	private static final long serialVersionUID = 4417862290514335186L;
	private String errorCode = null;
	private String errorMessage = null;

	public ProtocolException(String errorCode, String errorMessage) {
		// Throwable stores only the message, but getMessage is overridden, so getLocalizedMessage
		// and toString, which go through getMessage, also show the "code:" prefix.
		super(errorMessage);
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	/**
	 * The code is prefixed to the message, e.g. ("E1", "lost") gives "E1:lost".
	 */
	@Override
	public String getMessage() {
		return this.errorCode+":"+this.errorMessage;
	}
}
