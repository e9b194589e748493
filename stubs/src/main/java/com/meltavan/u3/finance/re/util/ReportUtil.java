// Stand-in for the host platform: ReportUtil, report periods and labels, only what the plug-ins call.
package com.meltavan.u3.finance.re.util;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.util.MathUtil;

/**
 * Report helpers: the dates of accounting periods (GL_Period rows with iLeaf = 1; without such a
 * row, the calendar month) and the text of a sheet's labels.
 */
public class ReportUtil {

	/** The labels as one text, "key:label;key:label" in their order; null or none gives "". */
	public static String getSheetAndLabel(Map labels) {
		if (labels == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Object k : labels.keySet()) {
			if (sb.length() > 0) {
				sb.append(';');
			}
			sb.append(k).append(':').append(labels.get(k) == null ? "" : labels.get(k));
		}
		return sb.toString();
	}

	/** The first day (yyyy-MM-dd) of period (month) of year. */
	public static String getPeriodFirstDay(String year, String period) {
		return DateUtil.date2Str(periodDate(year, period, "dBeginDate"));
	}

	/** The last day (yyyy-MM-dd) of period (month) of year. */
	public static String getPeriodLastDay(String year, String period) {
		return DateUtil.date2Str(periodDate(year, period, "dEndDate"));
	}

	/** The period (month number, as text) the date (yyyy-MM-dd) falls in; null for no date. */
	public static String getPeriodFromDate(String date) {
		java.sql.Date d = DateUtil.str2Date(date);
		if (d == null) {
			return null;
		}
		List rows = DbSvr.getDbService(null).getListResult(
				"select iMonth from GL_Period where iLeaf = 1 and ? between dBeginDate and dEndDate", new Object[] { d });
		if (rows != null && !rows.isEmpty() && ((Map) rows.get(0)).get("iMonth") != null) {
			return String.valueOf(MathUtil.getInt(((Map) rows.get(0)).get("iMonth")));
		}
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return String.valueOf(c.get(Calendar.MONTH) + 1);
	}

	// the period's begin or end date from GL_Period, else from the calendar month
	private static Date periodDate(String year, String period, String column) {
		int y = MathUtil.getInt(year);
		int m = MathUtil.getInt(period);
		List rows = DbSvr.getDbService(null).getListResult(
				"select dBeginDate, dEndDate from GL_Period where iYear = ? and iMonth = ? and iLeaf = 1", new Object[] { y, m });
		if (rows != null && !rows.isEmpty()) {
			Object v = ((Map) rows.get(0)).get(column);
			if (v instanceof Date) {
				return (Date) v;
			}
			if (v != null) {
				return DateUtil.str2Date(v.toString());
			}
		}
		if (m < 1 || m > 12) {
			throw new IllegalArgumentException("no period " + period + " in " + year);
		}
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, m - 1, 1);
		if ("dEndDate".equals(column)) {
			c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		}
		return c.getTime();
	}
}
