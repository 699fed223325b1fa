/*
 * Checked exception with an optional message, outside the XCGLangException hierarchy, so it has no
 * offset or arguments.
 */
package jp.co.sysarex.apl.expr.exception;

public class XCGSecurityException extends java.lang.Exception {

    private static final long serialVersionUID = -6525499899206913855L;

    public XCGSecurityException() {
        super();
    }

    public XCGSecurityException(String msg) {
        super(msg);
    }

}
