/*
 * XCGParseException subclass that forwards its message, error offset and optional arguments, keeps
 * its own copy of the offset for getErrorOffset, and has getMessage(String) delegate upward.
 */
package jp.co.sysarex.apl.expr.exception;

/**
 * <pre>
 *  スクリプトのデータ解析時に発生するエラーを処理します。
 * 
 * </pre>
 */
public class XCGFunctionNotDefineException extends XCGParseException {
    
    private static final long serialVersionUID = -7748957432291446957L;
    /**
     * Both constructors set this to the value also passed to the superclass, so the two offsets
     * agree.
     */
    private int errorOffset = 0;

    public XCGFunctionNotDefineException(String message, int errorOffset) {
        super(message, errorOffset);
        this.errorOffset = errorOffset;
    }
    
    public XCGFunctionNotDefineException(String message, int errorOffset, String... args) {
        super(message, errorOffset, args);
        this.errorOffset = errorOffset;
    }
    
    @Override
    public String getMessage(String language) {
        return super.getMessage(language);
    }
    
    @Override
    public int getErrorOffset() {
        return errorOffset;
    }

}
