// Stand-in for the host platform: AbsManualDynamicGridPlugin, base of the report grids whose query a subclass writes, only what the plug-ins call.
package com.meltavan.u3.business.ia.iareport.plugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.CsUtil;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.Column;
import com.meltavan.platform.view.basicWidget.grid.Grid;

/**
 * Base of a report grid: the subclass writes the query (getSqlInfo) and may add columns
 * (getGrid), computed columns (getFormula), precisions (getAccuracy), display formats
 * (getFormat) and total columns (getHjCols).
 * <p>
 * The form opens: doFormCreate, then the grid is built (no rows). The page submits:
 * doFormSubmit, then the grid is built, formats and total columns are set on its columns, and the
 * rows are read: the query of getSqlInfo (through the mounted query plug-ins), the formulas
 * computed on each row, the numbers rounded to their precision. Grid and rows go on the form.
 * Properties (besides the base's): accuracy ("col:precisionColumnOrSetting;..."), format
 * ("col:pattern;..."), hjCol ("col,col"), formula ("col=expression;...").
 */
public abstract class AbsManualDynamicGridPlugin extends AbstractDynamicGridPlugin {

	private Map<String, String> accuracy;
	private Map<String, String> format;
	private String[] hjCols = new String[0];
	private String formula;

	/** The form opens (before the grid is built). */
	public abstract void doFormCreate(AbstractForm form, DataMsgBus bus);

	/** The page submits (before the grid and rows are built). */
	public abstract void doFormSubmit(AbstractForm form, DataMsgBus bus);

	/** The query of the rows. */
	public abstract SqlInfo getSqlInfo(AbstractForm form, DataMsgBus bus);

	public void setValue(String name, String value) {
		super.setValue(name, value);
		if ("accuracy".equalsIgnoreCase(name)) {
			accuracy = CsUtil.buildAttributeMap(value);
		} else if ("format".equalsIgnoreCase(name)) {
			format = CsUtil.buildAttributeMap(value);
		} else if ("hjCol".equalsIgnoreCase(name) || "hjCols".equalsIgnoreCase(name)) {
			hjCols = CsUtil.splitString(value);
		} else if ("formula".equalsIgnoreCase(name)) {
			formula = value;
		}
	}

	/** Column -> precision: a number, a column of the row holding it (e.g. iPrecision) or a setting key. Default: the accuracy property. */
	public Map<String, String> getAccuracy(AbstractForm form, DataMsgBus bus) {
		return accuracy == null ? null : new HashMap<String, String>(accuracy);
	}

	/** Column -> display pattern. Default: the format property. */
	public Map<String, String> getFormat(AbstractForm form, DataMsgBus bus) {
		return format == null ? null : new HashMap<String, String>(format);
	}

	/** The columns the grid totals. Default: the hjCol property. */
	public String[] getHjCols(DataMsgBus bus) {
		return hjCols.clone();
	}

	/** Computed columns, "col=expression;...", with + - * / ( ) over the row's columns. Default: the formula property. */
	public String getFormula(DataMsgBus bus) {
		return formula;
	}

	@Override
	public void onFormCreate(AbstractForm form, DataMsgBus bus) {
		doFormCreate(form, bus);
		show(form, bus, false);
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		doFormSubmit(form, bus);
		show(form, bus, true);
	}

	/** The grid of getGrid; with rows, its columns get their format and total flag. */
	@Override
	protected Grid buildGrid(AbstractForm form, DataMsgBus bus, boolean withRows) {
		Grid grid = getGrid(form, bus);
		if (!withRows || grid == null || grid.getHeader() == null) {
			return grid;
		}
		Map<String, String> formats = getFormat(form, bus);
		String[] totals = getHjCols(bus);
		List<String> totalList = totals == null ? null : Arrays.asList(totals);
		for (Column col : grid.getHeader().getHeadRows()) {
			if (formats != null && formats.get(col.getName()) != null) {
				col.setFormat(formats.get(col.getName()));
			}
			if (totalList != null && totalList.contains(col.getName())) {
				col.setHj("true");
			}
		}
		return grid;
	}

	/** The rows of getSqlInfo, with the formulas computed and the numbers rounded to their precision. */
	@Override
	public List getDataList(AbstractForm form, DataMsgBus bus) {
		SqlInfo info = getSqlInfo(form, bus);
		if (info == null) {
			return null;
		}
		List rows = query(info, bus);
		if (rows == null) {
			return null;
		}
		Map<String, String> formulas = CsUtil.buildAttributeMap(getFormula(bus));
		Map<String, String> precisions = getAccuracy(form, bus);
		// a precision is a column when some row has it, else a setting (read once)
		Set<String> columns = new HashSet<String>();
		for (Object o : rows) {
			for (Object k : ((Map) o).keySet()) {
				columns.add(String.valueOf(k).toLowerCase());
			}
		}
		Map<String, Object> settings = new HashMap<String, Object>();
		if (precisions != null) {
			for (String acc : precisions.values()) {
				if (acc != null && !columns.contains(acc.toLowerCase()) && !settings.containsKey(acc)) {
					// a number is the precision itself (e.g. "2")
					settings.put(acc, acc.trim().matches("\\d+") ? acc.trim() : Prefer.get(acc));
				}
			}
		}
		for (Object o : rows) {
			Map row = (Map) o;
			for (Map.Entry<String, String> f : formulas.entrySet()) {
				row.put(f.getKey(), compute(f.getValue(), row));
			}
			if (precisions != null) {
				for (Map.Entry<String, String> p : precisions.entrySet()) {
					String acc = p.getValue();
					Object scale = acc == null ? null : settings.containsKey(acc) ? settings.get(acc) : CollectionUtil.getValue(row, acc);
					round(row, p.getKey(), scale);
				}
			}
		}
		return rows;
	}

	// the expression's value over numbers and the row's columns; null when it cannot be computed (e.g. divided by 0)
	private static BigDecimal compute(String expression, Map row) {
		String text = expression.trim().startsWith("=") ? expression.trim().substring(1) : expression;
		try {
			return MathUtil.eval(text, word -> {
				if (word.chars().allMatch(c -> Character.isDigit(c) || c == '.')) {
					return new BigDecimal(word);
				}
				if (Character.isDigit(word.charAt(0)) || word.indexOf('.') >= 0) {
					throw new IllegalArgumentException("not a number or column: " + word);
				}
				return MathUtil.getBigDecimal(CollectionUtil.getValue(row, word));
			});
		} catch (ArithmeticException | IllegalArgumentException e) {
			return null;
		}
	}

	// rounds the row's number in col to scale decimals (nothing when either is missing)
	private static void round(Map row, String col, Object scale) {
		Object v = CollectionUtil.getValue(row, col);
		if (v == null || "".equals(v.toString().trim()) || scale == null || "".equals(scale.toString().trim())) {
			return;
		}
		try {
			BigDecimal n = MathUtil.toBigDecimal(v);
			row.put(keyOf(row, col), n.setScale(MathUtil.toBigDecimal(scale).intValue(), RoundingMode.HALF_UP));
		} catch (NumberFormatException e) {
			// not a number: left as it is
		}
	}

	// the row's key spelled as the row has it, else name
	private static Object keyOf(Map row, String name) {
		for (Object k : row.keySet()) {
			if (k != null && k.toString().equalsIgnoreCase(name)) {
				return k;
			}
		}
		return name;
	}
}
