// Stand-in for the host platform: DateUtil, date helpers, only what the plug-ins call.
package com.meltavan.platform.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Date helpers. Texts are yyyy-MM-dd (dates) and HH:mm:ss (times). */
public class DateUtil {

	// yyyy-M-d or yyyy/M/d, optionally followed by a time; yyyyMMdd; yyyy-M
	private static final Pattern YMD = Pattern.compile("(\\d{4})[-/.](\\d{1,2})[-/.](\\d{1,2})([ T].*)?");
	private static final Pattern COMPACT = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})");
	private static final Pattern YM = Pattern.compile("(\\d{4})[-/.](\\d{1,2})");

	/** The current date and time. */
	public static Date now() {
		return new Date();
	}

	/** Today at 00:00. */
	public static Date today() {
		return startOfDay(new Date());
	}

	/** yyyy-MM-dd; null gives null. */
	public static String date2Str(Date date) {
		return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/** HH:mm:ss; null gives null. */
	public static String time2Str(Date time) {
		return time == null ? null : new SimpleDateFormat("HH:mm:ss").format(time);
	}

	/**
	 * The date a text names: yyyy-MM-dd (a time after it is ignored), yyyy/MM/dd, yyyyMMdd, or
	 * yyyy-MM (the first of the month). Null or blank text gives null; any other text throws
	 * IllegalArgumentException.
	 */
	public static java.sql.Date str2Date(String text) {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		String s = text.trim();
		Matcher m = YMD.matcher(s);
		if (m.matches()) {
			return date(m.group(1), m.group(2), m.group(3), text);
		}
		m = COMPACT.matcher(s);
		if (m.matches()) {
			return date(m.group(1), m.group(2), m.group(3), text);
		}
		m = YM.matcher(s);
		if (m.matches()) {
			return date(m.group(1), m.group(2), "1", text);
		}
		throw new IllegalArgumentException("not a date: " + text);
	}

	/** The day before (same time of day). */
	public static Date preDay(Date date) {
		return addDays(date, -1);
	}

	/** The day after (same time of day). */
	public static Date nextDay(Date date) {
		return addDays(date, 1);
	}

	/** The first day of the date's month, at 00:00. */
	public static Date firstDayOfMonth(Date date) {
		if (date == null) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(startOfDay(date));
		c.set(Calendar.DAY_OF_MONTH, 1);
		return c.getTime();
	}

	/** The last day of the date's month, at 00:00. */
	public static Date lastDayOfMonth(Date date) {
		if (date == null) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(startOfDay(date));
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		return c.getTime();
	}

	/** True when the first date's day is after the second's (days compared, times ignored); false if either is null. */
	public static boolean is1After2(Date first, Date second) {
		if (first == null || second == null) {
			return false;
		}
		return startOfDay(first).after(startOfDay(second));
	}

	/** True when both dates fall on the same day; false if either is null. */
	public static boolean isSameDay(Date first, Date second) {
		if (first == null || second == null) {
			return false;
		}
		return startOfDay(first).equals(startOfDay(second));
	}

	// ---- helpers ----

	private static java.sql.Date date(String y, String m, String d, String text) {
		int year = Integer.parseInt(y);
		int month = Integer.parseInt(m);
		int day = Integer.parseInt(d);
		Calendar c = Calendar.getInstance();
		c.setLenient(false);
		c.clear();
		c.set(year, month - 1, day);
		try {
			return new java.sql.Date(c.getTimeInMillis());
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("not a date: " + text);
		}
	}

	private static Date addDays(Date date, int days) {
		if (date == null) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTime();
	}

	private static Date startOfDay(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return new Date(c.getTimeInMillis());
	}
}
