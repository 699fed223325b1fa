/*
 * Warning-level ProtocolException that keeps an error code and a message. getMessage joins them as
 * code:message, and a null code prints as the text null through String.valueOf.
 */
package jp.co.sysarex.process.device.protocol;

public class ProtocolWarnException extends ProtocolException {

	private static final long serialVersionUID = -5150085507961790621L;
	
	private String errorCode = null;
	private String errorMessage = null;

	public ProtocolWarnException(String errorCode, String errorMessage) {
		super(errorMessage, errorMessage);
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	@Override
	public String getMessage() {
		return new StringBuilder(String.valueOf(errorCode))
		.append(":")
		.append(errorMessage)
		.toString(); 
	}

}
