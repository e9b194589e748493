/*
 * Formats values for output as yyyy-MM-dd dates or as numbers with a fixed count of decimals, and
 * compares numbers within a tolerance set by a format. A format is "date", one of "curr", "price"
 * or "qty" (decimal count read from preferences by getScale), or a plain digit count. doFormat
 * converts the value with toBigDecimalStrict, may blank out zero through compare, then prints with
 * a NumberFormat; any exception makes it return the value's toString instead.
 */
package com.meltavan.a3.business.priceset.util;

import com.meltavan.platform.preference.Prefer;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

public class OutputFormatPlugin {
	// 格式定义数据包含：date yyyy-MM-dd; qty 数量小数位数；curr 金额小数位数（不使用多币制）； price 单价小数位数；数字数据位数（如：2）
	public static String doFormat(Object pObj, String format,
			boolean useGroupSeparator, boolean replaceZero) {
		String oResult = null;
		if (pObj == null) {
			return null;
		}
		if (format == null || format.length() <= 0) {
			return null;
		}
		try {
			// 日期类型数据
			if (format.equalsIgnoreCase("date")) {
				SimpleDateFormat t = new SimpleDateFormat("yyyy-MM-dd");
				// A string longer than ten characters keeps only its first ten, the yyyy-MM-dd
				// part; other objects go to SimpleDateFormat, and a non-date there throws into the
				// catch.
				if (pObj.getClass().getName().equals("java.lang.String")
						&& ((String) pObj).length() > 10) {
					oResult = ((String) pObj).substring(0, 10);
				} else {
					oResult = t.format(pObj.getClass().cast(pObj));
				}
			} else {
				BigDecimal d = toBigDecimalStrict(pObj);
				// 值为"0"，是否按空输出
				if (replaceZero && compare(pObj, Integer.valueOf(0), format)==0) {
					return oResult;
				}
				NumberFormat f = NumberFormat.getInstance();
				f.setGroupingUsed(useGroupSeparator);
				// Equal minimum and maximum fix the decimals, so with three decimals 5 prints as
				// "5.000".
				f.setMinimumFractionDigits(getScale(format));
				f.setMaximumFractionDigits(getScale(format));
				oResult = f.format(d);
			}
		} catch (Exception e) {
			oResult = pObj.toString();
		}
		return oResult;
	}

	/**
	 * Returns -1, 0 or 1, with null ordered before any value.
	 */
	public static int compare(Object x, Object y, String format) {
		if (x == null && y != null)
			return -1;
		if (x != null && y == null)
			return 1;
		if (x == null && y == null)
			return 0;
		// An empty format compares the values exactly.
		if (format == null || format.length() <= 0)
			return toBigDecimal(x).compareTo(toBigDecimal(y));
		BigDecimal xBigDecimal = toBigDecimal(x);
		BigDecimal yBigDecimal = toBigDecimal(y);
		int scale = Math.max(xBigDecimal.scale(), yBigDecimal.scale());
		xBigDecimal.setScale(scale);
		yBigDecimal.setScale(scale);

		BigDecimal z = toBigDecimal(x).subtract(toBigDecimal(y));
		int s = getScale(format);
		// For s = 2 the tolerance a is 0.01: 1.005 against 1 gives z = 0.005, which is below a, so
		// 0; 1.02 gives 1. A negative scale compares exactly.
		if (s >= 0) {
			// 差值小于 10^-s 视为相等
			BigDecimal a = new BigDecimal(0.1).pow(s).setScale(s,
					BigDecimal.ROUND_DOWN);
			if (z.abs().compareTo(a) < 0)
				return 0;
			if (z.compareTo(a.negate()) <= 0)
				return -1;
			return 1;
		} else {
			return z.compareTo(BigDecimal.ZERO);
		}

	}

	/**
	 * Types are matched by exact class name; null or a failed conversion leaves zero.
	 */
	public static BigDecimal toBigDecimal(Object obj) {
		BigDecimal oResult = new BigDecimal(0);
		try {
			if (obj.getClass().getName().equals("java.lang.String")) {
				oResult = new BigDecimal((String) obj);
			} else if (obj.getClass().getName().equals("java.lang.Double")) {
				oResult = new BigDecimal((Double) obj);
			} else if (obj.getClass().getName().equals("java.lang.Integer")) {
				oResult = new BigDecimal((Integer) obj);
			} else if (obj.getClass().getName().equals("java.lang.Long")) {
				oResult = new BigDecimal((Long) obj);
			} else {
				oResult = (BigDecimal) obj;
			}
		} catch (Exception ex) {
		}
		return oResult;
	}

	/**
	 * Unlike toBigDecimal, failures throw, so doFormat falls back to toString.
	 */
	private static BigDecimal toBigDecimalStrict(Object obj) {
		if (obj instanceof String) {
			return new BigDecimal((String) obj);
		} else if (obj instanceof Double) {
			return new BigDecimal((Double) obj);
		} else if (obj instanceof Integer || obj instanceof Long) {
			return new BigDecimal(((Number) obj).longValue());
		}
		return (BigDecimal) obj;
	}

	/**
	 * A blank format gives -1; text that is neither a keyword nor an integer throws
	 * NumberFormatException.
	 */
	public static int getScale(String fmt) {
		int oResult = -1;
		String tmp = fmt.trim();
		if (tmp.length() == 0)
			return oResult;
		if (tmp.equalsIgnoreCase("curr")) {
			oResult = Integer.parseInt(Prefer
					.get("GL_Param_CurrDecLen"));
		} else if (tmp.equalsIgnoreCase("price")) {
			 oResult = Integer.parseInt(Prefer.get("GL_Param_PriceDecLen"));
		} else if (tmp.equalsIgnoreCase("qty")) {
			 oResult = Integer.parseInt(Prefer.get("GL_Param_QtyDecLen"));
		} else {
			oResult = Integer.parseInt(tmp);
		}
		return oResult;
	}
}
