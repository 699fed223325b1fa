/*
 * Marks a fatal protocol error with a code; getMessage joins code and message with a colon, e.g.
 * code F1 and message lost give "F1:lost".
 */
package jp.co.sysarex.process.device.protocol;

public class ProtocolFatalException extends ProtocolException {
	private static final long serialVersionUID = -5150085507961790621L;
	private String errorCode = null;
	private String errorMessage = null;
	public ProtocolFatalException(String errorCode, String errorMessage) {
		super(errorMessage, errorMessage);
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}
	@Override
	public String getMessage() {
		return this.errorCode+":"+this.errorMessage;
	}
}
