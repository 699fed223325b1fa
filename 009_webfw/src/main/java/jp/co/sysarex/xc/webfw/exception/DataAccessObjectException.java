/*
 * Subtype of DataAccessException that adds no state. Each constructor forwards to the matching
 * DataAccessException constructor, so message keys, args and the chained exception behave the
 * same.
 */
package jp.co.sysarex.xc.webfw.exception;

/**
 * {@code DataAccessObjectException} データアクセス例外を表す.<br>
 */
public class DataAccessObjectException extends DataAccessException {


	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	public DataAccessObjectException() {
	}

	/**
	 * @param message
	 */
	public DataAccessObjectException(String message) {
		super(message);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public DataAccessObjectException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param cause
	 */
	public DataAccessObjectException(Throwable cause) {
		super(cause);
	}

	public DataAccessObjectException(String message, String... args) {
		super(message, args);
	}

	public DataAccessObjectException(String message, Throwable cause, String... args) {
		super(message, cause, args);
	}

	/**
	 * 多言語対応対応.
	 */
	public String getMessage(String language) {
		// Delegates unchanged, resolving the stored key and args for the given language.
		return super.getMessage(language);
	}

}
