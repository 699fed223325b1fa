/*
 * Pairs the text before a string's first period with everything after it, or null when there is no
 * period.
 */
package jp.co.sysarex.apl.expr.element;

// "."で分割した文字列の前半部分と後半部分を保持するクラス
class SplitResult{
    SplitResult(String before,String after){
        this.before = before;
        this.after = after;
    }
    String before;
    String after;
}
