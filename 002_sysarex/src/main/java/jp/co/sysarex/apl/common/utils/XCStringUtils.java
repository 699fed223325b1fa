/*
 * Strips every NUL character from a string, e.g. "a\0b" becomes "ab"; null is returned as is.
 */
package jp.co.sysarex.apl.common.utils;

public class XCStringUtils {

	/**
	 * 文字列内に\0文字が含まれる場合はその文字を削除.
	 *
	 * @param value 変換前の文字列
	 * @return 変換文字列
	 */
	public static String convertString(String value) {

		if(value == null) return value;
		try {
			String ret = value.replace("\0", "");
			return ret;
		} catch (Exception ex) {
			return value;
		}
	}
}
