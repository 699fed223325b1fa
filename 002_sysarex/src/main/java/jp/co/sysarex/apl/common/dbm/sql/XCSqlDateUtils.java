/*
 * Snaps epoch-millisecond timestamps onto fixed-length intervals of seconds counted from a start
 * time.
 */
package jp.co.sysarex.apl.common.dbm.sql;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

public class XCSqlDateUtils {

	private static long baseTime = 1640962800000l;

	/**
	 * The local-time seconds between start and dtm are cut to a multiple of priod by integer
	 * division, then added back to start. With priod 30 and dtm 65 s after start the result is
	 * start+60 s, while 65 s before start gives start-60 s because the division truncates toward
	 * zero. A priod of 0 throws ArithmeticException.
	 */
	public static long dateRound(long dtm, Long paramStartTm, long priod) {

		Long startTm = paramStartTm;
		if(startTm == null) {
			startTm = baseTime;
		}

		LocalDateTime dateTime1 = toLocalDateTime(new Date((dtm)));
		LocalDateTime dateTime2 = toLocalDateTime(new Date((startTm)));

		Duration duration = Duration.between(dateTime2, dateTime1);
		long seconds = duration.toSeconds();

		long value = seconds / priod * priod;

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(startTm));
		calendar.add(Calendar.SECOND, (int)value);
		Date date = calendar.getTime();

		return date.getTime();
	}

	public static LocalDateTime toLocalDateTime(Date date) {
		Instant instant = date.toInstant();
		return LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
	}
}
