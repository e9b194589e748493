// Stand-in for the host platform: a list-query hook that adds a total row, only what the plug-ins call.
package com.meltavan.platform.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.util.NoCaseProxyMap;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.DataMsgBus;

/**
 * Adds one row at the end of the result: the sum of each "sum" column and the largest value of
 * each "max" column over all rows (sum rows already there not counted), with GRID_COLUMNNUM "合计"
 * (total). Column lists are given by setValue("sum" / "max", names separated by "," or ";").
 */
public class AddQuerySumRowPlugin extends Plugin implements IDoResult {

	/** The label of the total row. */
	public static final String SUM_LABEL = "合计";

	private final List<String> sumColumns = new ArrayList<String>();
	private final List<String> maxColumns = new ArrayList<String>();

	// Whether the page totals while the user edits (true) or once per query (false).
	private boolean realtime = true;

	@Override
	public void setValue(String name, String value) {
		if ("sum".equalsIgnoreCase(name)) {
			split(value, sumColumns);
		} else if ("max".equalsIgnoreCase(name)) {
			split(value, maxColumns);
		}
	}

	public void setRealtime(boolean realtime) {
		this.realtime = realtime;
	}

	@SuppressWarnings("unchecked")
	public List<Map> doResult(DataMsgBus bus, SqlInfo sqlInfo, List<Map> result) {
		if (result == null) {
			return null;
		}
		NoCaseProxyMap total = new NoCaseProxyMap();
		for (String col : sumColumns) {
			BigDecimal sum = BigDecimal.ZERO;
			for (Map row : result) {
				BigDecimal v = labelled(row) ? null : MathUtil.toBigDecimalOrNull(row.get(col));
				if (v != null) {
					sum = sum.add(v);
				}
			}
			total.put(col, sum);
		}
		for (String col : maxColumns) {
			BigDecimal max = null;
			for (Map row : result) {
				BigDecimal v = labelled(row) ? null : MathUtil.toBigDecimalOrNull(row.get(col));
				if (v != null && (max == null || v.compareTo(max) > 0)) {
					max = v;
				}
			}
			total.put(col, max);
		}
		total.put("GRID_COLUMNNUM", SUM_LABEL);
		result.add(total);
		return result;
	}

	private static void split(String value, List<String> into) {
		into.clear();
		into.addAll(StringUtil.getList(value));
	}

	// A sum row already in the result (its GRID_COLUMNNUM is a label such as 小计, not a row number): not counted.
	private static boolean labelled(Map row) {
		return row.get("GRID_COLUMNNUM") != null && MathUtil.toBigDecimalOrNull(row.get("GRID_COLUMNNUM")) == null;
	}
}
