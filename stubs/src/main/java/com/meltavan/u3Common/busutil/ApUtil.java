// Stand-in for the host platform: ApUtil, shared bill helpers (amounts, rows, periods), only what the plug-ins call.
package com.meltavan.u3Common.busutil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.util.NoCaseProxyMap;

/** Helpers the bills share: null-safe amount arithmetic, reading one row, the start period of a module. */
public class ApUtil {

	private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");

	/** The first value unless it is null (or blank text), else the second. */
	public static Object NVL(Object value, Object other) {
		if (value == null || (value instanceof String && ((String) value).trim().isEmpty())) {
			return other;
		}
		return value;
	}

	/** A value as it is; of a list or array (as some session values are) its first item. */
	public static Object getValue(Object value) {
		if (value instanceof Object[]) {
			Object[] a = (Object[]) value;
			return a.length == 0 ? null : a[0];
		}
		if (value instanceof Collection) {
			Collection<?> c = (Collection<?>) value;
			return c.isEmpty() ? null : c.iterator().next();
		}
		return value;
	}

	/** The value as a BigDecimal; null, blank or non-numeric gives 0. */
	public static BigDecimal getBigDecimal(Object value) {
		return MathUtil.getBigDecimal(value);
	}

	/** The value as a number (a BigDecimal); null, blank or non-numeric gives 0. */
	public static BigDecimal getNumber(Object value) {
		return MathUtil.getBigDecimal(value);
	}

	/** a + b, a missing value counting 0. */
	public static BigDecimal bigPlug(Object a, Object b) {
		return getBigDecimal(a).add(getBigDecimal(b));
	}

	/** a - b, a missing value counting 0. */
	public static BigDecimal bigSub(Object a, Object b) {
		return getBigDecimal(a).subtract(getBigDecimal(b));
	}

	/** a * b, a missing value counting 0. */
	public static BigDecimal bigMulti(Object a, Object b) {
		return getBigDecimal(a).multiply(getBigDecimal(b));
	}

	/** a / b to 16 significant digits; 0 when b is 0 or missing. */
	public static BigDecimal bigDiv(Object a, Object b) {
		BigDecimal divisor = getBigDecimal(b);
		if (divisor.signum() == 0) {
			return BigDecimal.ZERO;
		}
		BigDecimal q = getBigDecimal(a).divide(divisor, MathContext.DECIMAL64);
		// no exponent in the text of the result
		return q.scale() < 0 ? q.setScale(0) : q;
	}

	/**
	 * The row of table whose column equals value (select * ... where column = ?), the first if
	 * several; an empty map when there is none.
	 */
	public static Map loadMain(String table, String column, Object value) {
		if (table == null || column == null || !NAME.matcher(table).matches() || !NAME.matcher(column).matches()) {
			throw new IllegalArgumentException("not a table or column name: " + table + "." + column);
		}
		List rows = DbSvr.getDbService(null).getListResult("select * from " + table + " where " + column + " = ?",
				new Object[] { value });
		if (rows == null || rows.isEmpty()) {
			return new NoCaseProxyMap();
		}
		return (Map) rows.get(0);
	}

	/**
	 * The start period of a module (e.g. "SC"): its year and month in CO_SysInit, the dates of
	 * that period in GL_Period (the calendar month when GL_Period has no such period). The map
	 * holds "begin" and "end" (java.sql.Date), "iYear" and "iMonth". A module without a
	 * CO_SysInit row throws CodeException "u3common.initPeriodNotSet".
	 */
	public static Map<String, Object> getInitPeriodDate(String module) {
		DbSvr db = DbSvr.getDbService(null);
		List init = db.getListResult("select iYear, iMonth from CO_SysInit where cSubSysCode = ?", new Object[] { module });
		Map row = init == null || init.isEmpty() ? null : (Map) init.get(0);
		if (row == null || row.get("iYear") == null || row.get("iMonth") == null) {
			throw new CodeException("u3common.initPeriodNotSet", new String[] { module });
		}
		int year = MathUtil.getInt(row.get("iYear"));
		int month = MathUtil.getInt(row.get("iMonth"));
		Date begin = null;
		Date end = null;
		List period = db.getListResult("select dBeginDate, dEndDate from GL_Period where iYear = ? and iMonth = ? and iLeaf = 1",
				new Object[] { year, month });
		if (period != null && !period.isEmpty()) {
			Map p = (Map) period.get(0);
			begin = toDate(p.get("dBeginDate"));
			end = toDate(p.get("dEndDate"));
		}
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, 1);
		if (begin == null) {
			begin = c.getTime();
		}
		if (end == null) {
			c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
			end = c.getTime();
		}
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("begin", new java.sql.Date(begin.getTime()));
		result.put("end", new java.sql.Date(end.getTime()));
		result.put("iYear", year);
		result.put("iMonth", month);
		return result;
	}

	// a date column's value as a Date (null stays null)
	private static Date toDate(Object value) {
		if (value == null || value instanceof Date) {
			return (Date) value;
		}
		return DateUtil.str2Date(value.toString());
	}

	/** The id of the native (home) currency: GL_Currency where iNative = 1; null when none is set. */
	public static String getNative() {
		return DbSvr.getDbService(null).getStringResult("select cGUID from GL_Currency where iNative = ?", new Object[] { 1 });
	}
}
