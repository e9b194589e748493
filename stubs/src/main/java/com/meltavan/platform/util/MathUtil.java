// Stand-in for the host platform: MathUtil, number helpers, only what the plug-ins call.
package com.meltavan.platform.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.function.Function;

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

	/** The value as a BigDecimal; null when it is null, blank or not a number. */
	public static BigDecimal toBigDecimalOrNull(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		try {
			String s = value.toString().trim().replace(",", "");
			return s.isEmpty() ? null : new BigDecimal(s);
		} catch (NumberFormatException e) {
			return null;
		}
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

	/**
	 * Arithmetic: + - * / ( ), unary minus, blanks between. Each word (a run of letters, digits, "_"
	 * and ".", numbers included) is read by the given function. A null operand, or a division by 0,
	 * gives null; a malformed expression throws IllegalArgumentException.
	 */
	public static BigDecimal eval(String expression, Function<String, BigDecimal> words) {
		Expr e = new Expr(expression, words);
		BigDecimal v = e.sum();
		e.skip();
		if (e.pos < e.s.length()) {
			throw new IllegalArgumentException("unexpected '" + e.s.charAt(e.pos) + "' in " + expression);
		}
		return v;
	}

	private static final class Expr {

		private final String s;
		private final Function<String, BigDecimal> words;
		private int pos;

		private Expr(String s, Function<String, BigDecimal> words) {
			this.s = s;
			this.words = words;
		}

		private BigDecimal sum() {
			BigDecimal v = product();
			while (true) {
				skip();
				if (eat('+')) {
					BigDecimal r = product();
					v = v == null || r == null ? null : v.add(r);
				} else if (eat('-')) {
					BigDecimal r = product();
					v = v == null || r == null ? null : v.subtract(r);
				} else {
					return v;
				}
			}
		}

		private BigDecimal product() {
			BigDecimal v = unary();
			while (true) {
				skip();
				if (eat('*')) {
					BigDecimal r = unary();
					v = v == null || r == null ? null : v.multiply(r);
				} else if (eat('/')) {
					BigDecimal r = unary();
					v = v == null || r == null || r.signum() == 0 ? null : v.divide(r, MathContext.DECIMAL64);
				} else {
					return v;
				}
			}
		}

		private BigDecimal unary() {
			skip();
			if (eat('-')) {
				BigDecimal v = unary();
				return v == null ? null : v.negate();
			}
			if (eat('+')) {
				return unary();
			}
			if (eat('(')) {
				BigDecimal v = sum();
				skip();
				if (!eat(')')) {
					throw new IllegalArgumentException("missing ) in " + s);
				}
				return v;
			}
			int start = pos;
			while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_' || s.charAt(pos) == '.')) {
				pos++;
			}
			if (start == pos) {
				throw new IllegalArgumentException("a number or name expected in " + s);
			}
			return words.apply(s.substring(start, pos));
		}

		private boolean eat(char c) {
			if (pos < s.length() && s.charAt(pos) == c) {
				pos++;
				return true;
			}
			return false;
		}

		private void skip() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
				pos++;
			}
		}
	}
}
