/*
 * XCGParseException subclass that passes its message, error offset and optional arguments upward,
 * and keeps its own copy of the offset for getErrorOffset.
 */
package jp.co.sysarex.apl.expr.exception;

/**
 * <pre>
 *  スクリプトのデータ解析時に発生するエラーを処理します。
 * 
 * </pre>
 */
public class XCGEnvException extends XCGParseException {
    
    private static final long serialVersionUID = -3601160809983230968L;
    /**
     * Set to the same value the superclass receives, so both offsets agree.
     */
    private int errorOffset = 0;

    public XCGEnvException(String message, int errorOffset) {
        super(message, errorOffset);
        this.errorOffset = errorOffset;
    }
    
    public XCGEnvException(String message, int errorOffset, String... args) {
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
