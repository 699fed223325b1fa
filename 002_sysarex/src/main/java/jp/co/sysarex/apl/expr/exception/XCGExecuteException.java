/*
 * Exception with a message and optional message arguments but no error offset; both overrides only
 * delegate, so it behaves like XCGLangException.
 */
package jp.co.sysarex.apl.expr.exception;

public class XCGExecuteException extends XCGLangException {
    
    private static final long serialVersionUID = -3601160809983230968L;

    public XCGExecuteException(String message) {
        super(message);
    }
    
    public XCGExecuteException(String message, String... args) {
        super(message, args);
    }
    
    @Override
    public String getMessage(String language) {
        return super.getMessage(language);
    }
    
    @Override
    public String[] getArgs() {
        return super.getArgs();
    }

}
