// Stand-in for the host platform: number formats of printed columns, only what the plug-ins call.
package com.meltavan.platform.print.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.MathUtil;

/**
 * format maps a column to a number pattern ("#,##0.00"); accuracy maps a column to its decimals:
 * a number, a setting holding the number ("U3_ST_AMTPrecision") or a column of the row holding it
 * ("iPrecision").
 */
public class PrintFormat {

	/** The patterns of the columns whose decimals do not depend on the row. */
	public static Map<String, String> getStaticFormat(Map<?, ?> format, Map<?, ?> accuracy) {
		Map<String, String> out = new HashMap<String, String>();
		if (accuracy == null) {
			return out;
		}
		for (Map.Entry<?, ?> e : accuracy.entrySet()) {
			String col = String.valueOf(e.getKey());
			Integer scale = fixedScale(e.getValue());
			if (scale != null) {
				out.put(col, pattern(format == null ? null : format.get(col), scale));
			}
		}
		return out;
	}

	/** Writes the row's numbers of the formatted columns as text in their pattern. */
	@SuppressWarnings("unchecked")
	public static void handlerRow(Map row, Map<?, ?> format, Map<?, ?> accuracy, Map<?, ?> staticFormat) {
		if (row == null) {
			return;
		}
		Map<String, String> patterns = new HashMap<String, String>();
		if (format != null) {
			for (Map.Entry<?, ?> e : format.entrySet()) {
				patterns.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
			}
		}
		if (accuracy != null) {
			for (Map.Entry<?, ?> e : accuracy.entrySet()) {
				String col = String.valueOf(e.getKey());
				Object fixed = staticFormat == null ? null : staticFormat.get(col);
				if (fixed != null) {
					patterns.put(col, fixed.toString());
				} else {
					// The decimals are in a column of the row.
					BigDecimal scale = MathUtil.toBigDecimalOrNull(row.get(String.valueOf(e.getValue())));
					if (scale != null) {
						patterns.put(col, pattern(format == null ? null : format.get(col), scale.intValue()));
					}
				}
			}
		}
		for (Map.Entry<String, String> p : patterns.entrySet()) {
			if (!row.containsKey(p.getKey())) {
				continue;
			}
			BigDecimal v = MathUtil.toBigDecimalOrNull(row.get(p.getKey()));
			if (v != null) {
				DecimalFormat df = new DecimalFormat(p.getValue());
				df.setRoundingMode(RoundingMode.HALF_UP);
				row.put(p.getKey(), df.format(v));
			}
		}
	}

	// The decimals an accuracy value gives by itself (a number or a setting), else null.
	private static Integer fixedScale(Object acc) {
		if (acc == null) {
			return null;
		}
		BigDecimal n = MathUtil.toBigDecimalOrNull(acc);
		if (n == null) {
			n = MathUtil.toBigDecimalOrNull(Prefer.get(acc.toString()));
		}
		return n == null ? null : Integer.valueOf(n.intValue());
	}

	// The base pattern's integer part with scale decimals.
	private static String pattern(Object base, int scale) {
		String p = base == null ? "#,##0" : base.toString();
		int dot = p.indexOf('.');
		StringBuilder sb = new StringBuilder(dot < 0 ? p : p.substring(0, dot));
		for (int i = 0; i < scale; i++) {
			sb.append(i == 0 ? ".0" : "0");
		}
		return sb.toString();
	}
}
