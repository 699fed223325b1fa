/*
 * Checked exception that carries an error code beside the message. The superclass gets only the
 * message, while getMessage returns code:message; for example E01 and bad give E01:bad.
 */
package jp.co.sysarex.process.forward.protocol;

/**
 * <B>[機能]</B> 転送プロトコル例外<BR>
 * <B>[解説]</B><BR>
 */
public class ForwardProtocolException extends Exception {

	private static final long serialVersionUID = -5150085507961790621L;
	private String errorCode = null;
	private String errorMessage = null;


	public ForwardProtocolException(String errorCode, String errorMessage) {
		super(errorMessage);
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	@Override
	public String getMessage() {
		return errorCode + ":" + errorMessage;
	}

	public String getErrorCode() {
		return errorCode;
	}


}
