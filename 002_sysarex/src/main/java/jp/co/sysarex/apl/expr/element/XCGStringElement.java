/*
 * Holds the script text of a string literal and, when run, returns the characters found inside its
 * quotes. run scans value for an opening single or double quote and hands off to _parseString,
 * which copies characters up to the matching quote and returns that quote's index, so the scan
 * resumes just after it.
 */
package jp.co.sysarex.apl.expr.element;

/**
 * 文字列要素：クォートで囲まれた部分を文字列として展開します。
 */
public class XCGStringElement extends XCGElement {
    
    private static final long serialVersionUID = -7178656364823398355L;
    /**
     * Raw literal text with its quotes, which toScriptString returns unchanged; run needs it
     * non-null, since toCharArray would throw NullPointerException.
     */
    public String value = null;

    public XCGStringElement() {
    }
    
    public XCGStringElement(String value) {
        this.value = value;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[S:"+ value + "]");
        return sb.toString();
    }

    @Override
    public String toScriptString() {
        StringBuilder sb = new StringBuilder();
        sb.append(value);
        return sb.toString();
    }
    
    @Override
    public Object run(XCGStmtParam param) throws Exception {
        StringBuilder sb = new StringBuilder();
        char[] chs = value.toCharArray();
        // Characters outside quotes are dropped and separate quoted parts are joined; for example
        // a"b"c'd' gives bd.
        for(int i = 0; i < chs.length; i++) {
            char c = chs[i];
            int nextI = i + 1;
            if(nextI >= chs.length) {
                // 次の文字が存在しない時にはそのまま処理を進める
                continue;
            }
            if(c != '"' && c != '\'') {
                continue;
            }
            // クォートの開始位置から閉じクォートまでを解析する
            i = _parseString(sb, chs, nextI, c);
        }
        return sb.toString();
    }
    
    /**
     * Copies from index up to the closing quot and returns its index; a doubled quote inside
     * counts as one literal quote, so 'it''s' yields it's. The other quote kind is copied as an
     * ordinary character. An unclosed literal is copied to the end, and chs.length is returned,
     * which ends the caller's loop.
     */
    private int _parseString(StringBuilder sb, char[] chs, int index, char quot) {
        for(int i = index; i < chs.length; i++) {
            char c = chs[i];
            if(c == quot) {
                int nextI = i + 1;
                if(nextI >= chs.length) return i;
                char nextCh = chs[nextI];
                if(nextCh != quot) return i;
                // 次もクォートだった時スキップして継続
                sb.append(c);
                i = nextI;
                continue;
            }
            sb.append(c);
        }
        return chs.length;
    }

}
