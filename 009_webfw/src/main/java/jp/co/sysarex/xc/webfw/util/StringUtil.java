package jp.co.sysarex.xc.webfw.util;

/**
 * webfwから参照する名前. 実装は {@link jp.co.sysarex.common.util.StringUtil}.<br>
 */
public class StringUtil extends jp.co.sysarex.common.util.StringUtil {
}
