/*
 * Holds the accepted date, time and date-time patterns and hands each list to
 * StringUtil.parseStrict, which does the parsing; the three methods differ only in the list they
 * pass.
 */
package jp.co.sysarex.common.util;

import java.util.Date;

/**
 * 日付文字列の解析ユーティリティ<br>
 * いずれも厳密(setLenient(false))に文字列全体を解析し、解析できない場合はnullを返す。<br>
 */
public class DateUtil {

	/** 日付の形式 */
	private static final String[] DATE_PATTERNS = {
		"yyyy/MM/dd",
		"yyyy-MM-dd",
		"yyyyMMdd",
	};

	/** 時刻の形式 */
	private static final String[] TIME_PATTERNS = {
		"HH:mm:ss.SSS",
		"HH:mm:ss",
		"HH:mm",
	};

	/** 日時の形式(日付のみも可) */
	private static final String[] DATETIME_PATTERNS = {
		"yyyy/MM/dd HH:mm:ss.SSS",
		"yyyy/MM/dd HH:mm:ss",
		"yyyy-MM-dd HH:mm:ss.SSS",
		"yyyy-MM-dd HH:mm:ss",
		"yyyy-MM-dd'T'HH:mm:ss.SSS",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy/MM/dd HH:mm",
		"yyyy-MM-dd HH:mm",
		"yyyy/MM/dd",
		"yyyy-MM-dd",
	};

	/**
	 * Protected, so the class can be extended while no instances are created from here.
	 */
	protected DateUtil() {
	}

	/**
	 * 日付文字列(yyyy/MM/dd、yyyy-MM-dd、yyyyMMdd)を解析する。<br>
	 * @param value 文字列
	 * @return 日付 解析できない場合はnull
	 */
	public static Date parseStrDate(String value) {
		return StringUtil.parseStrict(value, DATE_PATTERNS);
	}

	/**
	 * 時刻文字列(HH:mm:ss.SSS、HH:mm:ss、HH:mm)を解析する。<br>
	 * @param value 文字列
	 * @return 時刻(1970/01/01の日時) 解析できない場合はnull
	 */
	public static Date parseStrTime(String value) {
		return StringUtil.parseStrict(value, TIME_PATTERNS);
	}

	/**
	 * 日時文字列を解析する。<br>
	 * @param value 文字列
	 * @return 日時 解析できない場合はnull
	 */
	public static Date parseStrDateTime(String value) {
		// The date-time list also holds the two date-only forms, so a date without a time is
		// accepted here as well.
		return StringUtil.parseStrict(value, DATETIME_PATTERNS);
	}

}
