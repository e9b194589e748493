/*
 * Formats and range-checks numbers by category ("curr", "price", "qty") and formats dates.
 * getScale supplies the decimal places, reading curr and price from preferences. toBigDecimal
 * converts inputs, and compare compares two values within a tolerance derived from that precision.
 * doFormat and doFormatWithZero produce grouped strings, while getFmBigDec and its wrappers return
 * BigDecimal values checked against MAXDBVALID_STRING and throw CodeException when over it. Other
 * conversion failures are swallowed and become null or the input's toString.
 */
package com.meltavan.a3.ftc.tax.util;

import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;

/**
 * output format plug in of decimal class data
 */
public class OutputFormatPlugin {

	// BigDecimal类型数据截位后的位数
	public static int BIGDECIMAL_SCALE = 6;

	// BigDecimal类型数据可承载的最大数字串
	public static int MAXVALID_NUMBER = 1000000000;
	/**
	 * Upper bound for absolute values; the getFm methods compare against it with compare and throw
	 * CodeException when it is exceeded.
	 */
	public static String MAXDBVALID_STRING = "999999999999.99";

	/**
	 * 将数字类型数据按参数type对应的位数进行格式化
	 * 
	 * @param type
	 *            : curr,price,qty
	 */

	public static String doFormat(Object d, String type) {

		String ret = null;
		if (d == null || type == null || type.length() <= 0) {
			return ret;
		}
		try {
			// A case-sensitive substring test against the list; "date" is handled in the next
			// branch, and any other type returns null.
			if ("curr,price,qty".indexOf(type) >= 0) {
				BigDecimal bd;
				bd = toBigDecimal(d);
				// A value equal to zero within the type's tolerance returns null, so zero prints
				// as blank; doFormatWithZero omits this check.
				if (compare(d, 0, type) == 0) {
					return ret;
				}
				int decPrecision = getScale(type);
				// Rounded HALF_UP to the preference precision. With precision 2, 1234.565 becomes
				// 1234.57 and is printed with the default locale's grouping, e.g. "1,234.57".
				bd = bd.setScale(decPrecision, RoundingMode.HALF_UP);
				// format the output data(add a ',' form the input value)
				java.text.NumberFormat _formatter = java.text.NumberFormat
						.getInstance();
				_formatter.setGroupingUsed(true); // add the ',' into the first
													// format;
				_formatter.setMinimumFractionDigits(decPrecision);
				_formatter.setMaximumFractionDigits(decPrecision);
				ret = _formatter.format(bd);
			} else if (type.equalsIgnoreCase("date")) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				// Strings longer than 10 characters keep only their first 10, the yyyy-MM-dd part.
				// Anything else goes to SimpleDateFormat, which throws for non-dates; the catch
				// then returns toString.
				if (d.getClass().getName().equals("java.lang.String")
						&& ((String) d).length() > 10) {
					ret = ((String) d).substring(0, 10);
				} else {
					ret = format.format((Object) d.getClass().cast(d));
				}
			}
		} catch (Exception e) {
			ret = d.toString();
		}
		return ret;
	}

	/**
	 * 将数字类型数据按参数type对应的位数进行格式化
	 * 
	 * @param type
	 *            : curr,price,qty
	 */
	public static BigDecimal getFmBigDec(Object d, String type) {
		BigDecimal ret = null;
		if (d == null || type == null || type.length() <= 0) {
			return ret;
		}
		try {
			if ("curr,price,qty".indexOf(type) < 0) {
				return ret;
			}

			BigDecimal bd;
			bd = toBigDecimal(d);
			// Near-zero values within tolerance return BigDecimal.ZERO rather than a rounded
			// value.
			if (compare(d, 0, type) == 0) {
				return BigDecimal.ZERO;
			}
			// 得到系统偏好规定的保留小数点
			int decPrecision = getScale(type);

			// Rounded first to the preference precision, then rescaled to BIGDECIMAL_SCALE places.
			// With curr precision 2, 3.14159 gives 3.14 and then 3.140000.
			bd = bd.setScale(decPrecision, RoundingMode.HALF_UP);
			ret = bd.setScale(BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
			// The amount limit applies to every accepted type other than price and qty.
			if (!"price".equals(type) && !"qty".equals(type)
					&& compare(ret.abs(), MAXDBVALID_STRING, "curr") > 0) {
				throw new CodeException(
						"business_a3scm_ia_util.tooBigNumber",
						new String[] {"金额" });
			}
			if ("price".equals(type)
					&& compare(ret.abs(), MAXDBVALID_STRING, "price") > 0) {
				throw new CodeException(
						"business_a3scm_ia_util.tooBigNumber",
						new String[] {"单价" });
			}
			if ("qty".equals(type)
					&& compare(ret.abs(), MAXDBVALID_STRING, "qty") > 0) {
				throw new CodeException(
						"business_a3scm_ia_util.tooBigNumber",
						new String[] {"数量" });
			}
		} catch (Exception e) {
			// Only CodeException escapes; any other failure returns null.
			if (e instanceof CodeException) {
				CodeException ce = (CodeException) e;
				throw ce;
			}
			return null;
		}
		return ret;
	}

	/**
	 * 将数字类型数据按参数decPrecision对应的位数进行格式化
	 */
	public static String getFmStringWithScale(Object d, int decPrecision) {
		String ret = null;
		BigDecimal bd = null;
		if (d == null || decPrecision < 0) {
			return ret;
		}
		try {
			bd = toBigDecimal(d);
			bd = bd.setScale(decPrecision, RoundingMode.HALF_UP);

			// format the output data(add a ',' form the input value)
			java.text.NumberFormat _formatter = java.text.NumberFormat
					.getInstance(java.util.Locale.US);
			_formatter.setGroupingUsed(true); // add the ',' into the first
												// format;
			_formatter.setMinimumFractionDigits(decPrecision);
			_formatter.setMaximumFractionDigits(decPrecision);
			ret = _formatter.format(bd);
			ret = ret.replace(",", "");
			bd = new BigDecimal(ret).setScale(BIGDECIMAL_SCALE,
					RoundingMode.HALF_UP);

			// The same value is tested against the limit under each type's tolerance in turn, and
			// the first check that is exceeded throws.
			if (compare(bd.abs(), MAXDBVALID_STRING, "curr") > 0) {
				throw new CodeException(
						"business_a3scm_ia_util.tooBigNumber",
						new String[] {"金额" });
			}
			if (compare(bd.abs(), MAXDBVALID_STRING, "price") > 0) {
				throw new CodeException(
						"business_a3scm_ia_util.tooBigNumber",
						new String[] {"单价" });
			}
			if (compare(bd.abs(), MAXDBVALID_STRING, "qty") > 0) {
				throw new CodeException(
						"business_a3scm_ia_util.tooBigNumber",
						new String[] {"数量" });
			}
		} catch (Exception e) {
			if (e instanceof CodeException) {
				CodeException ce = (CodeException) e;
				throw ce;
			}
			ret = null;
		}
		return ret;
	}

	/**
	 * 格式化金额数据
	 */
	public static BigDecimal getFmBdAMT(Object d) {

		return getFmBigDec(d, "curr");
	}

	/**
	 * 格式化单价数据
	 */
	public static BigDecimal getFmBdPrice(Object d) {

		return getFmBigDec(d, "price");
	}

	/**
	 * 格式化数量数据
	 */
	public static BigDecimal getFmBdQTY(Object d) {

		return getFmBigDec(d, "qty");
	}

	/**
	 * 将数字类型数据按参数type对应的位数进行格式化
	 * 
	 * @param type
	 *            : curr,price,qty
	 */
	public static String doFormatWithZero(Object d, String type) {

		String ret = null;
		if (d == null || type == null || type.length() <= 0) {
			return ret;
		}

		try {
			// Same path as doFormat but with no zero check, so zero prints with its decimals, e.g.
			// "0.00" at precision 2.
			if ("curr,price,qty".indexOf(type) >= 0) {
				BigDecimal bd;
				bd = toBigDecimal(d);

				int decPrecision = getScale(type);
				bd = bd.setScale(decPrecision, RoundingMode.HALF_UP);
				// format the output data(add a ',' form the input value)
				java.text.NumberFormat _formatter = java.text.NumberFormat
						.getInstance();
				_formatter.setGroupingUsed(true); // add the ',' into the first
													// format;
				_formatter.setMinimumFractionDigits(decPrecision);
				_formatter.setMaximumFractionDigits(decPrecision);
				ret = _formatter.format(bd);
			} else if (type.equalsIgnoreCase("date")) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				if (d.getClass().getName().equals("java.lang.String")
						&& ((String) d).length() > 10) {
					ret = ((String) d).substring(0, 10);
				} else {
					ret = format.format((Object) d.getClass().cast(d));
				}
			}
		} catch (Exception e) {
			ret = d.toString();
		}

		return ret;

	}

	/**
	 * 比较两个数的大小
	 * 
	 * @return : o1>o2 = 1; o1<o2 = -1; o1 = o2 = 0;
	 */
	public static int compare(Object o1, Object o2, String type) {
		int decPrecision = 1;
		// A null sorts below any value, and two nulls are equal.
		if (o1 == null && o2 != null) {
			return -1;
		}
		if (o1 != null && o2 == null) {
			return 1;
		}
		if (o1 == null && o2 == null) {
			return 0;
		}
		if (type == null || type.length() <= 0) {
			// When no type is given, two non-null values always compare as 1.
			return decPrecision;
		}
		// 统一位数
		BigDecimal toBeCom1 = toBigDecimal(o1);
		BigDecimal toBeCom2 = toBigDecimal(o2);
		// 将两个数的精度变为一致
		int capacity = Math.max(toBeCom1.scale(), toBeCom2.scale());
		toBeCom1.setScale(capacity);
		toBeCom2.setScale(capacity);

		// 两个数的差值
		BigDecimal diff = toBigDecimal(o1).subtract(toBigDecimal(o2));

		// 比较该差值是否大于或小于或等于最小值
		// 得到系统偏好规定的数据精度
		int decPrecision2 = getScale(type);

		if (decPrecision2 >= 0) {
			// Tolerance is 0.1 raised to the precision and truncated to that many places. At
			// precision 2 it is 0.01: a difference of 0.005 gives 0, and 1.02 against 1.00 gives
			// 1.
			BigDecimal bdCompare = new BigDecimal(0.1).pow(decPrecision2)
					.setScale(decPrecision2, RoundingMode.DOWN);
			// 根据下面的逻辑，bdCompare的舍入模式应该是ROUND_UP或是ROUND_DOWN

			if (diff.abs().compareTo(bdCompare) < 0) {
				return 0;
			}
			if (diff.compareTo(bdCompare.negate()) <= 0) {
				return -1;
			}
			return 1;
		} else {
			// A negative precision (an unrecognised type) falls back to an exact sign comparison.
			return diff.compareTo(BigDecimal.ZERO);
		}
	}

	/**
	 * 将对象转换为BigDecimal，无法转换时返回0
	 * 
	 * @param oldObj 待转换对象
	 */
	public static BigDecimal toBigDecimal(Object oldObj) {

		BigDecimal newBigDecimal;
		// Zero at scale 6 is returned whenever conversion fails.
		newBigDecimal = new BigDecimal(0).setScale(BIGDECIMAL_SCALE,
				RoundingMode.HALF_UP);
		try {

			// The match is on exact class name, so only String, Double, Integer and Long are
			// converted. Any other type is cast to BigDecimal, and a failed cast or a null input
			// falls to the catch and yields zero.
			if (oldObj.getClass().getName().equals("java.lang.String")) {
				newBigDecimal = new BigDecimal((String) oldObj);
			} else if (oldObj.getClass().getName().equals("java.lang.Double")) {
				newBigDecimal = BigDecimal.valueOf(((Double) oldObj).doubleValue());
			} else if (oldObj.getClass().getName().equals("java.lang.Integer")) {
				newBigDecimal = new BigDecimal(((Integer) oldObj).intValue());
			} else if (oldObj.getClass().getName().equals("java.lang.Long")) {
				newBigDecimal = new BigDecimal(((Long) oldObj).longValue());
			} else {
				newBigDecimal = (BigDecimal) oldObj;
			}
		} catch (Exception e) {
			newBigDecimal = new BigDecimal(0).setScale(BIGDECIMAL_SCALE);
		}

		return newBigDecimal;

	}

	/**
	 * 根据类型，从参数设置中获取位数
	 * 
	 * @param type 类型：curr,price,qty
	 */
	public static int getScale(String type) {
		int key = -1;
		// curr and price precision come from preferences, and a non-numeric setting throws
		// NumberFormatException to the caller. qty is fixed at 6, and any other type gives -1.
		if (type.equalsIgnoreCase("curr")) {
			key = Integer.parseInt(Prefer.get("U3_ST_AMTPrecision"));
		} else if (type.equalsIgnoreCase("price")) {
			key = Integer.parseInt(Prefer.get("U3_ST_PricePrecision"));
		} else if (type.equalsIgnoreCase("qty")) {
			key = BIGDECIMAL_SCALE;
		}
		return key;
	}

	/**
	 * 取得参数
	 */
	public static String getPreferValue(String keyVal) {
		String preferValue = null;
		try {
			// Any failure while reading the preference yields null, the same as a missing value.
			preferValue = Prefer.get(keyVal);
		} catch (Exception e) {
			return null;
		}
		return preferValue;
	}

}
