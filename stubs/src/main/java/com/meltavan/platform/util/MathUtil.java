// Stand-in for the host platform: MathUtil, number helpers, only what the plug-ins call.
package com.meltavan.platform.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Number helpers over values as they come from rows and the bus (numbers or texts). */
public class MathUtil {

	/** The value as a BigDecimal; null, blank or non-numeric text gives 0. */
	public static BigDecimal getBigDecimal(Object value) {
		try {
			return toBigDecimal(value);
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}

	/** The value as a BigDecimal; null or blank gives 0, non-numeric text throws NumberFormatException. */
	public static BigDecimal toBigDecimal(Object value) {
		if (value == null) {
			return BigDecimal.ZERO;
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
			return BigDecimal.valueOf(((Number) value).longValue());
		}
		if (value instanceof Number) {
			return new BigDecimal(value.toString());
		}
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String s = value.toString().trim().replace(",", "");
		if (s.isEmpty()) {
			return BigDecimal.ZERO;
		}
		return new BigDecimal(s);
	}

	/** The value as an int (fraction cut off); null, blank or non-numeric text gives 0. */
	public static int getInt(Object value) {
		return getBigDecimal(value).intValue();
	}

	/** The value as a number (a BigDecimal); null, blank or non-numeric text gives 0. */
	public static Number getNumber(Object value) {
		return getBigDecimal(value);
	}

	/** The value rounded half up to the given decimals. */
	public static double round(double value, int scale) {
		return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).doubleValue();
	}

	/** The value without exponent and trailing zeros, e.g. 12.50 gives "12.5"; null gives "0". */
	public static String toPlainString(Object value) {
		BigDecimal b = getBigDecimal(value);
		if (b.signum() == 0) {
			return "0";
		}
		return b.stripTrailingZeros().toPlainString();
	}
}
