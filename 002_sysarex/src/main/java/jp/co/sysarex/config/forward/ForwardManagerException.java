/*
 * Checked exception carrying a message and an optional error code, such as EFM001 through EFM004
 * from config-name validation.
 */
package jp.co.sysarex.config.forward;

public class ForwardManagerException extends Exception {
	private static final long serialVersionUID = 308405803841010222L;
	private String code;
	
	public ForwardManagerException(String msg) {
		super(msg);
	}

	public ForwardManagerException(String code, String msg) {
		super(msg);
		this.code = code;
	}
}
