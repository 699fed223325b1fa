/*
 * Checked exception for tag config validation, carrying an optional error code such as ETM001
 * beside its message.
 */
package jp.co.sysarex.config.tag;

public class TagManagerException extends Exception {

	private static final long serialVersionUID = 308405803841010222L;

	private String code;

	public TagManagerException(String msg) {
		super(msg);
	}

	public TagManagerException(String code, String msg) {
		super(msg);
		this.code = code;
	}
}
