/*
 * Repairs text whose bytes were decoded as ISO-8859-1 by turning it back into those bytes and
 * decoding them with the chosen charset; getEncoding checks that charset once, when the instance
 * is created.
 */
package jp.co.sysarex.xc.webfw.util;

import java.io.UnsupportedEncodingException;

import jp.co.sysarex.xc.webfw.log.XCWebFwLog;

/**
 * iso-8859-1 として読まれた文字列を指定エンコーディングで読み直す。
 *
 */
public class EncodingUtil {

	private final String encoding;
	
	//指定エンコーディングがサポートされているか確認して生成する
	public static EncodingUtil getEncoding(String enc) {
		try {
			// Decoding an empty array throws for an unknown charset name, which becomes an
			// IllegalArgumentException.
			new String(new byte[0], enc);
			return new EncodingUtil(enc);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	private EncodingUtil(String enc) {
		this.encoding = enc;
	}

	public String getString(String s) {
		if(s == null) return null;
		try {
			return new String(getRawBytes(s), encoding);
		} catch (UnsupportedEncodingException e) {
			XCWebFwLog.error(e);
			throw new IllegalStateException(e.getMessage());
		}
	}
	
	public static byte[] getRawBytes(String s) {
		if(s == null) return null;
		try {
			return s.getBytes("iso-8859-1");
		} catch (UnsupportedEncodingException e) {
			XCWebFwLog.error(e);
			throw new IllegalStateException(e.getMessage());
		}
	}
}
