/*
 * Checked exception for data access failures. It gets message-key and argument handling from
 * XCGLangException and also implements ChainException, holding one extra Exception alongside the
 * usual cause.
 */
package jp.co.sysarex.xc.webfw.exception;

/**
 * {@code DataAccessException} データアクセス例外を表す.<br>
 */
public class DataAccessException extends XCGLangException implements ChainException {

    /** serialVersionUID */
    private static final long serialVersionUID = 1L;

    /**
     * Set only through addException. Each call replaces the previous value, so only the last added
     * exception is kept.
     */
    private Exception exception = null;

    public DataAccessException() {
    }

    /**
     * @param message
     */
    public DataAccessException(String message) {
        super(message);
    }

    /**
     * @param message
     * @param cause
     */
    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param cause
     */
    public DataAccessException(Throwable cause) {
        super(cause);
    }

    /**
     * The superclass stores the key and args for getMessage(language) and builds the Throwable
     * message through XCGLang with no language.
     */
    public DataAccessException(String message, String... args) {
        super(message, args);
    }

    public DataAccessException(String message, Throwable cause, String... args) {
        super(message, cause, args);
    }

    /**
     * ChainExceptionの実装.
     */
    public void addException(Exception exception) {
        this.exception = exception;
    }

    /**
     * ChainExceptionの実装.
     */
    public Exception getException() {
        return exception;
    }

    /**
     * 多言語対応対応.
     */
    public String getMessage(String language) {
        return super.getMessage(language);
    }

}
