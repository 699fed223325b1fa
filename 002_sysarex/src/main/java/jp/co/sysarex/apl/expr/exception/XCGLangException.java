/*
 * Checked exception that XCGParseException and XCGExecuteException extend; it keeps an optional
 * array of message arguments next to the standard message and cause.
 */
package jp.co.sysarex.apl.expr.exception;

public class XCGLangException extends Exception {

    private static final long serialVersionUID = 1L;
    private String message = null;
    private String[] args = null;
    
    public XCGLangException() {}
    public XCGLangException(String message, Throwable cause) {
        super(message, cause);
        this.message = message;
    }
    public XCGLangException(String message) {
        super(message);
        this.message = message;
    }
    public XCGLangException(Throwable cause) {
        super(cause);
    }
    /**
     * Java picks the non-varargs constructor when only a message is given, so new
     * XCGLangException("m") leaves args null, while new XCGLangException("m", "a") stores {"a"}.
     */
    public XCGLangException(String message, String... args) {
        super(message);
        this.message = message;
        this.args = args;
    }
    public XCGLangException(String message, Throwable cause, String... args) {
        super(message, cause);
        this.message = message;
        this.args = args;
    }
    /**
     * An overload taking a language code, separate from Throwable.getMessage(); each subclass
     * override in this package delegates here.
     */
    public String getMessage(String language) {
        String msg = null;
        // TODO:ここで国語毎のメッセージを返す
        
        return msg;
    }
    public String[] getArgs() {
        return args;
    }
    
}
