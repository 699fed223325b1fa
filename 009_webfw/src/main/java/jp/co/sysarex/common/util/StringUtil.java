/*
 * Static string helpers: an escaper for text placed inside script string literals, a digit check,
 * an array joiner, strict multi-format date parsing, Base64 wrappers over Commons Codec, a UTF-8
 * file append, a trailing-zero trimmer based on BigDecimal, and a regex metacharacter escaper.
 * Most methods return null for null input instead of throwing. The exceptions are join, which
 * returns an empty string, and isNumberCharOnly, which returns false. toDate delegates to
 * parseStrict with the pattern list held in DATE_PATTERNS.
 */
package jp.co.sysarex.common.util;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;

/**
 * 文字列ユーティリティ<br>
 * jp.co.sysarex.xc.webfw.util.StringUtilはこのクラスを継承する。<br>
 */
public class StringUtil {

	/** toDateで試す日付形式(順に試す) */
	private static final String[] DATE_PATTERNS = {
		"yyyy/MM/dd",
		"yyyy/MM/dd HH:mm:ss",
		"yyyy-MM-dd",
		"yyyy-MM-dd HH:mm:ss",
	};

	/** escapeRegexでエスケープする文字 */
	private static final String REGEX_META_CHARS = "\\^$.|?*+()[]{}";

	protected StringUtil() {
	}

	/**
	 * JavaScriptの文字列リテラル・scriptブロック内に埋め込める形にエスケープする。<br>
	 * 引用符は付加しない。<br>
	 * @param value 文字列
	 * @return エスケープした文字列 nullの場合はnull
	 */
	public static String toScriptString(String value) {
		if (value == null) {
			return null;
		}
		// Capacity is the input length plus 16 because escaping only ever grows the text.
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			case '\'':
				sb.append("\\'");
				break;
			case '"':
				sb.append("\\\"");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '<':
			case '>':
			case '&':
			case '/':
			case '\u2028':
			case '\u2029':
				sb.append(String.format("\\u%04x", (int) c));
				break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * 数字(0-9)のみで構成されているか判定する(符号は不可)。<br>
	 * @param value 文字列
	 * @return 1文字以上の数字のみの場合はtrue
	 */
	public static boolean isNumberCharOnly(String value) {
		if (value == null || value.length() == 0) {
			return false;
		}
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Only ASCII 0-9 pass, so "-1", "1.0", " 1" and full-width digits all return false.
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}

	/**
	 * 配列の指定位置以降の要素を区切り文字で連結する。<br>
	 * 例:join({"a","b","c"}, ".", 1) → "b.c"<br>
	 * @param array 配列
	 * @param separator 区切り文字
	 * @param start 開始位置
	 * @return 連結した文字列
	 */
	public static String join(String[] array, String separator, int start) {
		StringBuilder sb = new StringBuilder();
		if (array == null) {
			return sb.toString();
		}
		// A negative start is clamped to 0 and a start at or past the length yields an empty
		// string; the separator goes only between elements, and a null element appends as "null".
		int from = Math.max(start, 0);
		for (int i = from; i < array.length; i++) {
			if (i > from) {
				sb.append(separator);
			}
			sb.append(array[i]);
		}
		return sb.toString();
	}

	/**
	 * 文字列を日付に変換する(厳密)。<br>
	 * yyyy/MM/dd、yyyy/MM/dd HH:mm:ss、yyyy-MM-dd、yyyy-MM-dd HH:mm:ssの順に試す。<br>
	 * @param value 文字列
	 * @return 日付 変換できない場合はnull
	 */
	public static Date toDate(String value) {
		return parseStrict(value, DATE_PATTERNS);
	}

	/**
	 * いずれかの形式で文字列全体を厳密に解析する。<br>
	 * @param value 文字列
	 * @param patterns 日付形式
	 * @return 日付 解析できない場合はnull
	 */
	static Date parseStrict(String value, String... patterns) {
		if (value == null) {
			return null;
		}
		String text = value.trim();
		if (text.length() == 0) {
			return null;
		}
		for (String pattern : patterns) {
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			// Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
			// them into the next year.
			sdf.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date date = sdf.parse(text, pos);
			// Parsing with a ParsePosition stops at the first unparsed character without failing,
			// so the index check rejects trailing text; this is also why a date with a time fails
			// the date-only pattern and is picked up by the pattern with time. A new
			// SimpleDateFormat is made per pattern because the class keeps parsing state.
			if (date != null && pos.getIndex() == text.length()) {
				return date;
			}
		}
		return null;
	}

	/**
	 * Base64にエンコードする。<br>
	 * @param data バイト配列
	 * @return Base64文字列 nullの場合はnull
	 */
	public static String encodeBase64(byte[] data) {
		if (data == null) {
			return null;
		}
		return Base64.encodeBase64String(data);
	}

	/**
	 * Base64をデコードする(改行は無視する)。<br>
	 * @param value Base64文字列
	 * @return バイト配列 nullの場合はnull
	 */
	public static byte[] decodeBase64(String value) {
		if (value == null) {
			return null;
		}
		return Base64.decodeBase64(value);
	}

	/**
	 * ファイルの末尾に文字列(UTF-8)を追記する。親フォルダがなければ作成する。<br>
	 * @param file ファイル
	 * @param text 文字列
	 * @throws IOException
	 */
	public static void appendFile(File file, String text) throws IOException {
		// The final true selects append mode; Commons IO creates missing parent directories and
		// encodes the text as UTF-8.
		FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8, true);
	}

	/**
	 * 数値文字列の末尾の0を除く(指数表記にはしない)。<br>
	 * 例:1.500 → 1.5、100 → 100<br>
	 * @param value 数値文字列
	 * @return 変換した文字列 数値でない場合はそのまま
	 */
	public static String stripTrailingZeros(String value) {
		if (value == null) {
			return null;
		}
		try {
			// The input is trimmed before parsing, but when it is not a number the untrimmed
			// original is returned as is.
			BigDecimal b = new BigDecimal(value.trim()).stripTrailingZeros();
			// Stripping zeros from a whole number gives a negative scale (100 becomes 1E+2), which
			// is reset to 0 so toPlainString prints 100; 1.500 keeps scale 1 and prints 1.5.
			if (b.scale() < 0) {
				b = b.setScale(0);
			}
			return b.toPlainString();
		} catch (NumberFormatException ex) {
			return value;
		}
	}

	/**
	 * 正規表現の特殊文字(\ ^ $ . | ? * + ( ) [ ] { })をエスケープする。<br>
	 * @param value 文字列
	 * @return エスケープした文字列 nullの場合はnull
	 */
	public static String escapeRegex(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length() + 8);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Each character found in REGEX_META_CHARS gets a backslash in front, so "a.b" becomes
			// "a\.b" and can be joined with other regex text.
			if (REGEX_META_CHARS.indexOf(c) != -1) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

}
