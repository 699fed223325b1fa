/*
 * XCGLangException that adds an integer error offset and its own copy of the message arguments.
 */
package jp.co.sysarex.apl.expr.exception;

public class XCGParseException extends XCGLangException {
    
    private static final long serialVersionUID = -6307859574003623589L;
    private int errorOffset;
    /**
     * Separate from the parent's private field; it stays null when the two-argument constructor is
     * used.
     */
    private String[] args = null;

    public XCGParseException(String message, int errorOffset) {
        // Uses the single-message parent constructor, so the parent's args also stays null.
        super(message);
        this.errorOffset = errorOffset;
    }

    public XCGParseException(String message, int errorOffset, String... args) {
        super(message, args);
        this.args = args;
        this.errorOffset = errorOffset;
    }

    @Override
    public String getMessage(String language) {
        return super.getMessage(language);
    }

    public int getErrorOffset() {
        return errorOffset;
    }

    @Override
    public String[] getArgs() {
        return args;
    }

}
