/*
 * Converts between java.util.Date or java.sql.Time values and decimal day serials. In these
 * serials 1900/01/01 is 1, serial 60 stands for a 1900/02/29 that never existed, and the fraction
 * is the time of day as a share of 24 hours. The to-serial methods count whole days with
 * leapYearCount and the month tables, then add one from serial 60 on. The from-serial methods walk
 * the same tables forward from 1900 and rebuild a string for SimpleDateFormat. Calendar fields are
 * read in the JVM default time zone.
 */
package jp.co.sysarex.xc.webfw.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Time;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.co.sysarex.xc.webfw.log.XCWebFwLog;

public class SerialUtil {
	
	/**
	 * Demo only: converts 2014/02/28 to its serial and back, and 10:16:11 to a time serial,
	 * discarding every result.
	 */
	public static void main(String[] args) {
		String value = "2014/02/28";
		BigDecimal dateSerial = null;
		Date d = SerialUtil.parseDateValid(value);
		if (d != null) {
			dateSerial = SerialUtil.dateToSerial(d);
		}
		SerialUtil.serialToDate(dateSerial);
		SerialUtil.timeToSerial(Time.valueOf("10:16:11"));
	}
	
	/**
	 * Days in a year, indexed by isLeapYear (0 common, 1 leap).
	 */
	private static int[] __ydays = {365, 366};
	private static int[] __noUruu = { 0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
	private static int[] __uruu = { 0, 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
	/**
	 * Month lengths indexed as [isLeapYear(y)][month]; slot 0 is padding so months 1 to 12 index
	 * directly.
	 */
	private static int[][] __mdays = { __noUruu, __uruu };
	
	// 1ミリ秒分のシリアル値
	private static double milliSecondSerial = 1.15740740740741e-08d;
	
	/**
	 * Uses only the fraction of the serial, so 41698.5 and 0.5 both give 12:00:00.
	 */
	public static Time serialToTime(BigDecimal serial) {
		if (serial == null) {
			return null;
		}
		// The pattern allows up to 24 fraction digits, so the part after the dot can be split off
		// as text; a whole serial has no dot and yields 00:00:00.
		DecimalFormat df = new DecimalFormat("######################.########################");
		String st = df.format(serial);
		float n = 0;
		if (st.indexOf(".") >= 0) {
			String[] ans = st.split("\\.");
			n = Float.parseFloat("0." + ans[1]);
		}
		// Fraction times 86400 seconds, rounded to the nearest second: 0.75 gives 64800 s, then h
		// 18, m 0, s 0.
		int sec = Math.round(86400 * n);
		int h = sec / 60 / 60;
		int m = (sec % 3600) / 60;
		int s = (sec % 3600) % 60;
		String strH = Integer.toString(h);
		String strM = Integer.toString(m);
		String strS = Integer.toString(s);
		// Prefixing "00" and keeping the last two characters zero-pads each field (7 becomes
		// "007", then "07"), as Time.valueOf needs hh:mm:ss.
		strH = "00" + strH;
		strM = "00" + strM;
		strS = "00" + strS;
		strH = strH.substring(strH.length() - 2, strH.length());
		strM = strM.substring(strM.length() - 2, strM.length());
		strS = strS.substring(strS.length() - 2, strS.length());
		String timeValue = strH + ":" + strM + ":" + strS;
		Time time = Time.valueOf(timeValue);
		return time;
	}
	
	public static BigDecimal timeToSerial(Time time) {
		return timeToSerial(time, 11);
	}

	public static BigDecimal timeToSerial(Time time, int scale) {
		if (time == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time.getTime());
		int h = cal.get(Calendar.HOUR_OF_DAY);
		int m = cal.get(Calendar.MINUTE);
		int s = cal.get(Calendar.SECOND);
		// hours/24 + minutes/1440 + seconds/86400, milliseconds ignored: 10:16:11 is 36971/86400,
		// which scale 11 rounds half-up to 0.42790509259.
		double serialVal = (h / 24d) + ((m / 60d) / 24d) + ((s / 3600d) / 24d);
		BigDecimal decimal = new BigDecimal(serialVal);
		decimal = decimal.setScale(scale, RoundingMode.HALF_UP);
		return decimal;
	}

	/**
	 * Only the clock fields are read, so the date part of the value plays no role; an argument
	 * whose static type is Time binds to the Time overload instead.
	 */
	public static BigDecimal timeToSerial(Date time) {
		return timeToSerial(time, 11);
	}
	
	public static BigDecimal timeToSerial(Date time, int scale) {
		if (time == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time.getTime());
		int h = cal.get(Calendar.HOUR_OF_DAY);
		int m = cal.get(Calendar.MINUTE);
		int s = cal.get(Calendar.SECOND);
		double serialVal = (h / 24d) + ((m / 60d) / 24d) + ((s / 3600d) / 24d);
		BigDecimal decimal = new BigDecimal(serialVal);
		decimal = decimal.setScale(scale, RoundingMode.HALF_UP);
		return decimal;
	}

	public static BigDecimal timeMillisToSerial(Time time) {
		return timeMillisToSerial(time, 11);
	}
	
	public static BigDecimal timeMillisToSerial(Time time, int scale) {
		if (time == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time.getTime());
		int h = cal.get(Calendar.HOUR_OF_DAY);
		int m = cal.get(Calendar.MINUTE);
		int s = cal.get(Calendar.SECOND);
		int ss = cal.get(Calendar.MILLISECOND);
		// Milliseconds add ms/86,400,000 of a day on top of the timeToSerial sum.
		double serialVal = (h / 24d) + ((m / 60d) / 24d) + ((s / 3600d) / 24d) + ((ss / 3600d) / 24d / 1000d);
		BigDecimal decimal = new BigDecimal(serialVal);
		decimal = decimal.setScale(scale, RoundingMode.HALF_UP);
		return decimal;
	}
	
	/**
	 * Serials 59 and 60 both give 1900/02/28, and the result is always at midnight.
	 */
	public static Date serialToDate(BigDecimal serial) {
		if (serial == null) {
			return null;
		}
		double x = serial.doubleValue();
		int y = 1900, m = 1, d = 0;
		// 存在しない1900/02/29の分を補正する
		if (x >= 60) {
			x -= 1;
		}
		// Subtracts whole years while the remainder exceeds that year's length; with < a remainder
		// equal to 365 or 366 stays as the year's last day. For 41698 the correction leaves 41697,
		// years 1900 to 2013 remove 41638, and 59 remains in 2014.
		while (__ydays[isLeapYear(y)] < x) {
			x -= __ydays[isLeapYear(y)];
			y++;
		}
		// 59 minus January's 31 leaves 28, which does not exceed February's 28, so the result is
		// 2014/02/28.
		while (__mdays[isLeapYear(y)][m] < x) {
			x -= __mdays[isLeapYear(y)][m];
			m++;
		}
		// The compound assignment casts the double remainder to int, dropping any fraction.
		d += x;
		String strY = Integer.toString(y);
		String strM = Integer.toString(m);
		String strD = Integer.toString(d);
		strY = "0000" + strY;
		strM = "00" + strM;
		strD = "00" + strD;
		strY = strY.substring(strY.length() - 4, strY.length());
		strM = strM.substring(strM.length() - 2, strM.length());
		strD = strD.substring(strD.length() - 2, strD.length());
		String ymd = strY + "/" + strM + "/" + strD;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		Date date = null;
		try {
			date = sdf.parse(ymd);
		} catch (Exception e) {
			XCWebFwLog.error(e);
		}
		return date;
	}

	/**
	 * Inverse of serialToDate: days in whole years since 1900, plus the earlier months of this
	 * year, plus the day of month, plus one from 1900/03/01 on.
	 */
	public static BigDecimal dateToSerial(Date date) {
		if (date == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int y = cal.get(Calendar.YEAR);
		int m = cal.get(Calendar.MONTH) + 1;
		int d = cal.get(Calendar.DAY_OF_MONTH);
		// Leap years from 1900 to y-1: for 2014, 488 - 460 = 28.
		double uruu = (double) leapYearCount(y - 1) - (double) leapYearCount(1899);
		// For 2014: 365*86 + 366*28 = 41638; January's 31 and day 28 give 41697, and the
		// correction makes 41698.
		double total = (__ydays[0] * (double) (y - 1900 - uruu)) + (__ydays[1] * uruu);
		for (int i = 1; i < m; i++) {
			total += __mdays[isLeapYear(y)][i];
		}
		total += d;
		// 存在しない1900/02/29の分を加算する
		if (total >= 60) {
			total += 1;
		}
		return new BigDecimal(total);
	}

	public static Date serialToDateTime(BigDecimal serial) {
		if (serial == null) {
			return null;
		}
		double x = serial.doubleValue();
		int y = 1900, m = 1, d = 0;
		if (x >= 60) {
			x -= 1;
		}
		while (__ydays[isLeapYear(y)] < x) {
			x -= __ydays[isLeapYear(y)];
			y++;
		}
		while (__mdays[isLeapYear(y)][m] < x) {
			x -= __mdays[isLeapYear(y)][m];
			m++;
		}
		// A fractional remainder can step past the day's own month. For 41698.5, February's 28 <
		// 28.5, so m becomes 3 and d becomes 0. SimpleDateFormat is lenient by default, so
		// "2014/03/00 12:00:00" still parses to 2014/02/28 12:00:00.
		d += x;
		
		String strY = Integer.toString(y);
		String strM = Integer.toString(m);
		String strD = Integer.toString(d);
		strY = "0000" + strY;
		strM = "00" + strM;
		strD = "00" + strD;
		strY = strY.substring(strY.length() - 4, strY.length());
		strM = strM.substring(strM.length() - 2, strM.length());
		strD = strD.substring(strD.length() - 2, strD.length());
		
		DecimalFormat df = new DecimalFormat("######################.########################");
		String st = df.format(serial);
		float n = 0;
		if (st.indexOf(".") >= 0) {
			String[] ans = st.split("\\.");
			n = Float.parseFloat("0." + ans[1]);
		}
		int sec = Math.round(86400 * n);
		int h = sec / 60 / 60;
		int mi = (sec % 3600) / 60;
		int s = (sec % 3600) % 60;
		String strH = Integer.toString(h);
		String strMI = Integer.toString(mi);
		String strS = Integer.toString(s);
		strH = "00" + strH;
		strMI = "00" + strMI;
		strS = "00" + strS;
		strH = strH.substring(strH.length() - 2, strH.length());
		strMI = strMI.substring(strMI.length() - 2, strMI.length());
		strS = strS.substring(strS.length() - 2, strS.length());
		
		String ymdhms = strY + "/" + strM + "/" + strD + " " + strH + ":" + strMI + ":" + strS;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date date = null;
		try {
			date = sdf.parse(ymdhms);
		} catch (Exception e) {
			XCWebFwLog.error(e);
		}
		return date;
	}
	
	public static BigDecimal dateTimeToSerial(Date dateTime) {
		return dateTimeToSerial(dateTime, 11);
	}
	
	/**
	 * Adds the day count, computed as in dateToSerial, to the time fraction, computed as in
	 * timeToSerial; both doubles are summed as BigDecimal before rounding to scale.
	 */
	public static BigDecimal dateTimeToSerial(Date dateTime, int scale) {
		if (dateTime == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dateTime.getTime());
		int y = cal.get(Calendar.YEAR);
		int m = cal.get(Calendar.MONTH) + 1;
		int d = cal.get(Calendar.DAY_OF_MONTH);
		double uruu = (double) leapYearCount(y - 1) - (double) leapYearCount(1899);
		double dblYMD = (__ydays[0] * (double) (y - 1900 - uruu)) + (__ydays[1] * uruu);
		for (int i = 1; i < m; i++) {
			dblYMD += __mdays[isLeapYear(y)][i];
		}
		dblYMD += d;
		if (dblYMD >= 60) {
			dblYMD += 1;
		}
		int h = cal.get(Calendar.HOUR_OF_DAY);
		int mi = cal.get(Calendar.MINUTE);
		int s = cal.get(Calendar.SECOND);
		double dblHMS = (h / 24d) + ((mi / 60d) / 24d) + ((s / 3600d) / 24d);
		
		BigDecimal bdDateTime = new BigDecimal(dblYMD).add(new BigDecimal(dblHMS));
		bdDateTime = bdDateTime.setScale(scale, RoundingMode.HALF_UP);
		return bdDateTime;
	}
	
	public static BigDecimal dateTimeMillisToSerial(Date dateTime) {
		return dateTimeMillisToSerial(dateTime, 15, RoundingMode.HALF_UP);
	}
	
	/**
	 * Like dateTimeToSerial but includes milliseconds and snaps to whole milliseconds before the
	 * caller's scale and rounding mode (default 15, HALF_UP).
	 */
	public static BigDecimal dateTimeMillisToSerial(Date dateTime, int scale, RoundingMode mode) {
		if (dateTime == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dateTime.getTime());
		int y = cal.get(Calendar.YEAR);
		int m = cal.get(Calendar.MONTH) + 1;
		int d = cal.get(Calendar.DAY_OF_MONTH);
		double uruu = (double) leapYearCount(y - 1) - (double) leapYearCount(1899);
		double dblYMD = (__ydays[0] * (double) (y - 1900 - uruu)) + (__ydays[1] * uruu);
		for (int i = 1; i < m; i++) {
			dblYMD += __mdays[isLeapYear(y)][i];
		}
		dblYMD += d;
		if (dblYMD >= 60) {
			dblYMD += 1;
		}
		int h = cal.get(Calendar.HOUR_OF_DAY);
		int mi = cal.get(Calendar.MINUTE);
		int s = cal.get(Calendar.SECOND);
		int ss = cal.get(Calendar.MILLISECOND);
		double dblHMS = (h / 24d) + ((mi / 60d) / 24d) + ((s / 3600d) / 24d) + ((ss / 3600d) / 24d / 1000d);
		
		// ミリ秒単位に丸める
		BigDecimal bdDateTime = new BigDecimal(dblYMD + dblHMS);
		// Dividing by milliSecondSerial (one millisecond as a day fraction, 1/86,400,000 rounded)
		// and rounding to scale 0 gives an integer millisecond count, removing drift from the
		// double sum.
		bdDateTime = bdDateTime.divide(BigDecimal.valueOf(SerialUtil.milliSecondSerial), 0, RoundingMode.HALF_UP);
		// Multiplying back puts the serial on that millisecond grid before the final setScale.
		bdDateTime = bdDateTime.multiply(BigDecimal.valueOf(SerialUtil.milliSecondSerial));
		bdDateTime = bdDateTime.setScale(scale, mode);
		return bdDateTime;
	}

	/**
	 * Leap years from year 1 through y under the Gregorian rules; int division already floors for
	 * non-negative y, e.g. 2013 gives 503 - 20 + 5 = 488.
	 */
	private static int leapYearCount (int y) {
		return (int) (Math.floor(y / 4) - Math.floor(y / 100) + Math.floor(y / 400));
	}

	/**
	 * Returns 1 or 0 so it can index __ydays and __mdays; 1900 gives 0, 2000 gives 1.
	 */
	private static int isLeapYear(int y) {
		return ((y % 4 == 0 && y % 100 != 0) || y % 400 == 0) ? 1 : 0;
	}

	/**
	 * Returns the Date only if formatting it again reproduces the input exactly, otherwise null; a
	 * null input also gives null.
	 */
	public static Date parseDateValid(String value) {
		if (value == null) {
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		Date date = null;
		try {
			date = sdf.parse(value);
		} catch (ParseException e) {
			XCWebFwLog.error(e);
		}
		// The lenient parse turns 2014/02/30 into 2014/03/02 and accepts 2014/2/28 or trailing
		// text; the round-trip comparison rejects all three.
		if (date != null) {
			String value2 = sdf.format(date);
			if (value.equals(value2)) {
				return date;
			}
		}
		return null;
	}
}
