// Stand-in for the host platform: Report, a report sheet with cell formulas, only what the plug-ins call.
package com.meltavan.u3.finance.re;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import com.meltavan.platform.util.MathUtil;

/**
 * A report sheet: cells by id, each with data and maybe a formula ("=..."). compile() sorts the
 * formulas: one that calls a function (e.g. =QM("1001")) is a data (SQL) formula the host fills
 * from the books; one of arithmetic only (+ - * / ( ), numbers, cell ids) is a CALC formula,
 * computed here over the cells. It also records which cells each formula reads.
 */
public class Report {

	private final Map<String, Cell> cells = new LinkedHashMap<String, Cell>();
	private final Map<String, String> labels = new LinkedHashMap<String, String>();
	private final Map<String, FormulaUnit> programeFormula = new LinkedHashMap<String, FormulaUnit>();
	private final Map<String, FormulaUnit> sqlFormula = new LinkedHashMap<String, FormulaUnit>();

	private Report() {
	}

	/**
	 * The report of a sheet as the page sends it. cells: cell id -> the cell, either a map (data
	 * under "data", "value" or "cData"; formula under "formula" or "cFormula") or a value (text
	 * starting with "=" is a formula, anything else data). labels: the sheets' labels (kept).
	 * params: the report's query parameters (not needed to read the sheet).
	 */
	public static Report buildFromSheet(Map cells, Map labels, Map params) {
		Report r = new Report();
		if (labels != null) {
			for (Object k : labels.keySet()) {
				r.labels.put(String.valueOf(k), labels.get(k) == null ? null : labels.get(k).toString());
			}
		}
		if (cells == null) {
			return r;
		}
		for (Object k : cells.keySet()) {
			String id = String.valueOf(k);
			Object v = cells.get(k);
			Object data = v;
			String formula = null;
			if (v instanceof Map) {
				Map m = (Map) v;
				data = first(m, "data", "value", "cData");
				Object f = first(m, "formula", "cFormula");
				formula = f == null || f.toString().trim().isEmpty() ? null : f.toString().trim();
			} else if (v instanceof String && ((String) v).trim().startsWith("=")) {
				data = null;
				formula = ((String) v).trim();
			}
			r.cells.put(id, new Cell(id, data, formula));
		}
		return r;
	}

	/** The cells by id. */
	public Map<String, Cell> getCells() {
		return cells;
	}

	/** After compile: the CALC formulas by cell id. */
	public Map<String, FormulaUnit> getProgrameformula() {
		return programeFormula;
	}

	/** After compile: the data (SQL) formulas by cell id. */
	public Map<String, FormulaUnit> getSqlformula() {
		return sqlFormula;
	}

	/** Sorts the formulas, records the cells they read, and computes the CALC formulas (a value that cannot be computed is null). */
	public void compile() {
		programeFormula.clear();
		sqlFormula.clear();
		for (Cell c : cells.values()) {
			c.getDCells().clear();
			c.getBdCells().clear();
		}
		for (Cell c : cells.values()) {
			if (c.getOFormula() == null) {
				continue;
			}
			String text = c.getOFormula().startsWith("=") ? c.getOFormula().substring(1) : c.getOFormula();
			List<String> functions = new ArrayList<String>();
			StringBuilder compiled = new StringBuilder();
			scan(text, compiled, functions, c.getDCells());
			c.setBFormula(compiled.toString());
			for (String read : c.getDCells()) {
				cells.get(read).getBdCells().add(c.getId());
			}
			if (functions.isEmpty()) {
				programeFormula.put(c.getId(), new FormulaUnit("CALC", compiled.toString()));
			} else {
				sqlFormula.put(c.getId(), new FormulaUnit(functions.get(0).toUpperCase(), compiled.toString()));
			}
		}
		Map<String, BigDecimal> done = new HashMap<String, BigDecimal>();
		Set<String> busy = new HashSet<String>();
		for (String id : programeFormula.keySet()) {
			valueOf(id, done, busy);
		}
	}

	// the cell's number; a CALC formula is computed first (once)
	private BigDecimal valueOf(String id, Map<String, BigDecimal> done, Set<String> busy) {
		Cell c = cells.get(id);
		if (c == null) {
			throw new IllegalArgumentException("no cell " + id);
		}
		FormulaUnit f = programeFormula.get(id);
		if (f == null) {
			return MathUtil.getBigDecimal(c.getData());
		}
		if (done.containsKey(id)) {
			return done.get(id);
		}
		if (!busy.add(id)) {
			throw new IllegalArgumentException("circular formula at " + id);
		}
		BigDecimal v;
		try {
			v = MathUtil.eval(f.getText(), word -> {
				if (Character.isDigit(word.charAt(0)) || word.charAt(0) == '.') {
					try {
						return new BigDecimal(word);
					} catch (NumberFormatException e) {
						// a cell id starting with a digit
					}
				}
				return valueOf(word, done, busy);
			});
		} catch (ArithmeticException | IllegalArgumentException e) {
			v = null;
		}
		busy.remove(id);
		done.put(id, v);
		c.setData(v);
		return v;
	}

	// copies the formula without spaces (quoted text kept), noting the functions called and the cells read
	private void scan(String text, StringBuilder out, List<String> functions, Set<String> reads) {
		int i = 0;
		while (i < text.length()) {
			char ch = text.charAt(i);
			if (ch == '"' || ch == '\'') {
				int end = text.indexOf(ch, i + 1);
				end = end < 0 ? text.length() : end + 1;
				out.append(text, i, end);
				i = end;
			} else if (Character.isLetterOrDigit(ch) || ch == '_') {
				int start = i;
				while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_' || text.charAt(i) == '.')) {
					i++;
				}
				String word = text.substring(start, i);
				int next = i;
				while (next < text.length() && Character.isWhitespace(text.charAt(next))) {
					next++;
				}
				if (next < text.length() && text.charAt(next) == '(' && !Character.isDigit(word.charAt(0))) {
					functions.add(word);
				} else if (cells.containsKey(word)) {
					reads.add(word);
				}
				out.append(word);
			} else if (Character.isWhitespace(ch)) {
				i++;
			} else {
				out.append(ch);
				i++;
			}
		}
	}

	private static Object first(Map m, String... keys) {
		for (String k : keys) {
			for (Object key : m.keySet()) {
				if (key != null && key.toString().equalsIgnoreCase(k) && m.get(key) != null) {
					return m.get(key);
				}
			}
		}
		return null;
	}
}
