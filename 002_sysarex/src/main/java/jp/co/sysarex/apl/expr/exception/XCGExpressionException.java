/*
 * Extends java.text.ParseException instead of XCGLangException, so it carries only a message and
 * an error offset, without arguments.
 */
package jp.co.sysarex.apl.expr.exception;

import java.text.ParseException;

/**
 * 式/分析失敗時の例外
 */
public class XCGExpressionException extends ParseException {
    
    private static final long serialVersionUID = -3601160809983230968L;

    public XCGExpressionException(String message, int errorOffset) {
        super(message, errorOffset);
    }

}
