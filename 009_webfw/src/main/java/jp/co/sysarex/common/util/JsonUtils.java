/*
 * Converts between JSON text and Java maps, lists and objects using three Jackson ObjectMapper
 * instances that are configured once in the static block. Parsing always uses the plain mapper.
 * Writing uses one of three mappers: the plain one, one that escapes HTML- and script-sensitive
 * characters, or one that also drops null values. All writes go through write, so Jackson's
 * checked JsonProcessingException reaches callers as IllegalArgumentException.
 * HtmlCharacterEscapes supplies the escape table that the two escaping mappers share through their
 * factories.
 */
package jp.co.sysarex.common.util;

import java.util.ArrayList;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.SerializableString;
import com.fasterxml.jackson.core.io.CharacterEscapes;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON変換ユーティリティ(Jackson)<br>
 * チェック例外は投げない。変換に失敗した場合はIllegalArgumentExceptionを投げる。<br>
 * 数値はInteger/Long/Double、オブジェクトはLinkedHashMap、配列はArrayListになる。<br>
 */
public class JsonUtils {

	/** 通常の変換 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** HTML・JavaScriptに埋め込める変換 */
	private static final ObjectMapper ESCAPE_MAPPER = new ObjectMapper();

	/** HTML・JavaScriptに埋め込める変換(nullの項目を除く) */
	private static final ObjectMapper ESCAPE_NON_NULL_MAPPER = new ObjectMapper();

	static {
		// Escapes are attached to each mapper's JsonFactory, so they must be set here before any
		// call writes through these mappers; the plain MAPPER gets none and keeps ordinary JSON
		// escaping.
		ESCAPE_MAPPER.getFactory().setCharacterEscapes(new HtmlCharacterEscapes());
		ESCAPE_NON_NULL_MAPPER.getFactory().setCharacterEscapes(new HtmlCharacterEscapes());
		// Both the serialization inclusion and the default property inclusion are set to NON_NULL,
		// so null bean properties and null map values are dropped, and {"a":1,"b":null} is written
		// as {"a":1}.
		ESCAPE_NON_NULL_MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		ESCAPE_NON_NULL_MAPPER.setDefaultPropertyInclusion(
				JsonInclude.Value.construct(JsonInclude.Include.NON_NULL, JsonInclude.Include.NON_NULL));
	}

	protected JsonUtils() {
	}

	/**
	 * JSONオブジェクトの文字列をMapに変換する。<br>
	 * @param json JSON文字列
	 * @return Map(LinkedHashMap) null、空文字、nullリテラルの場合はnull
	 * @throws IllegalArgumentException JSONとして不正な場合
	 */
	public static Map<String, Object> toMap(String json) {
		// Null, empty or whitespace-only input returns null before reaching Jackson; the JSON
		// literal null also yields null because Jackson maps it to null.
		if (json == null || json.trim().length() == 0) {
			return null;
		}
		try {
			// The anonymous TypeReference keeps the generic type so Jackson builds a
			// LinkedHashMap; a top-level JSON array here fails and is rethrown as
			// IllegalArgumentException.
			return MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {});
		} catch (JsonProcessingException ex) {
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
	}

	/**
	 * JSON配列の文字列をArrayListに変換する。<br>
	 * @param json JSON文字列
	 * @return ArrayList null、空文字、nullリテラルの場合はnull
	 * @throws IllegalArgumentException JSONとして不正な場合
	 */
	public static ArrayList<Object> toArray(String json) {
		if (json == null || json.trim().length() == 0) {
			return null;
		}
		try {
			return MAPPER.readValue(json, new TypeReference<ArrayList<Object>>() {});
		} catch (JsonProcessingException ex) {
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
	}

	/**
	 * オブジェクトをJSON文字列に変換する。<br>
	 * @param value オブジェクト(Map、List、POJOなど)
	 * @return JSON文字列
	 */
	public static String toJson(Object value) {
		return write(MAPPER, value);
	}

	/**
	 * オブジェクトをHTML・JavaScriptに埋め込めるJSON文字列に変換する。<br>
	 * 文字列中の &lt; &gt; &amp; ' " U+2028 U+2029 を \\uXXXX にする。<br>
	 * @param value オブジェクト
	 * @return JSON文字列
	 */
	public static String toJsonCustomEscape(Object value) {
		return write(ESCAPE_MAPPER, value);
	}

	/**
	 * toJsonCustomEscapeと同じ。ただし値がnullの項目は出力しない。<br>
	 * @param value オブジェクト
	 * @return JSON文字列
	 */
	public static String toJsonCustomEscapeOrExceptNull(Object value) {
		return write(ESCAPE_NON_NULL_MAPPER, value);
	}

	/**
	 * Shared by all three toJson variants; the mapper passed in decides escaping and null
	 * handling, and any serialization failure becomes an unchecked IllegalArgumentException that
	 * keeps the original cause.
	 */
	private static String write(ObjectMapper mapper, Object value) {
		try {
			return mapper.writeValueAsString(value);
		} catch (JsonProcessingException ex) {
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
	}

	/**
	 * HTML・JavaScriptで意味を持つ文字を \\uXXXX にするエスケープ定義<br>
	 */
	private static class HtmlCharacterEscapes extends CharacterEscapes {

		private static final long serialVersionUID = 1L;

		private final int[] asciiEscapes;

		HtmlCharacterEscapes() {
			int[] esc = CharacterEscapes.standardAsciiEscapesForJSON();
			esc['<'] = CharacterEscapes.ESCAPE_STANDARD;
			esc['>'] = CharacterEscapes.ESCAPE_STANDARD;
			esc['&'] = CharacterEscapes.ESCAPE_STANDARD;
			esc['\''] = CharacterEscapes.ESCAPE_STANDARD;
			esc['"'] = CharacterEscapes.ESCAPE_STANDARD;
			this.asciiEscapes = esc;
		}

		@Override
		public int[] getEscapeCodesForAscii() {
			return asciiEscapes;
		}

		@Override
		public SerializableString getEscapeSequence(int ch) {
			// U+2028、U+2029はJavaScriptの改行になるため \\uXXXX にする
			if (ch == 0x2028 || ch == 0x2029) {
				return new com.fasterxml.jackson.core.io.SerializedString(String.format("\\u%04x", ch));
			}
			return null;
		}
	}

}
