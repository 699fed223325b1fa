package jp.co.sysarex.process.forward.protocol;

/**
 * <B>[機能]</B> 転送プロトコル例外<BR>
 * <B>[解説]</B><BR>
 */
public class ForwardProtocolWarnException extends ForwardProtocolException {

	private static final long serialVersionUID = -5150085507961790621L;
	private String errorCode = null;
	private String errorMessage = null;

	public ForwardProtocolWarnException(String errorCode, String errorMessage) {
		// The superclass gets the code and the message. getMessage below uses this class's
		// own code.
		super(errorCode, errorMessage);
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	@Override
	public String getMessage() {
		return errorCode + ":" + errorMessage;
	}

}
