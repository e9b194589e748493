// Stand-in for the host platform: Crud, builds the INSERT, UPDATE and DELETE of one table, only what the plug-ins call.
package com.meltavan.platform.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.meltavan.platform.util.CsUtil;

/**
 * Collects columns with values (define, defineValue) and condition columns with values
 * (defineCondition) for one table, and gives the statements as Eso. Column lists are strings
 * separated by ';' or ',' ("cGUID;cName;"), or arrays; the optional int[] are java.sql.Types.
 */
public class Crud {

	private final String table;
	private final List<Column> values = new ArrayList<Column>();
	private final List<Column> conditions = new ArrayList<Column>();

	// one column with its value and, when known, its SQL type
	private static final class Column {
		final String name;
		final Object value;
		final Integer type;

		Column(String name, Object value, Integer type) {
			this.name = name;
			this.value = value;
			this.type = type;
		}
	}

	public Crud(String table) {
		this.table = table;
	}

	public void define(String columns, Object[] vals) {
		add(values, CsUtil.splitString(columns), vals, null);
	}

	public void define(String[] columns, Object[] vals, int[] types) {
		add(values, columns, vals, types);
	}

	/** Every entry of the map becomes a column with its value. */
	public void defineValue(Map map) {
		if (map == null) {
			return;
		}
		for (Object o : map.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			if (e.getKey() != null) {
				values.add(new Column(e.getKey().toString(), e.getValue(), null));
			}
		}
	}

	public void defineCondition(String columns, Object[] vals) {
		add(conditions, CsUtil.splitString(columns), vals, null);
	}

	public void defineCondition(String[] columns, Object[] vals) {
		add(conditions, columns, vals, null);
	}

	public void defineCondition(String[] columns, Object[] vals, int[] types) {
		add(conditions, columns, vals, types);
	}

	/** insert into table (columns) values (?, ...), leaving out null values. */
	public Eso getInsertEso() {
		return getInsertEso(true);
	}

	/** insert into table (columns) values (?, ...); skipNull leaves out columns whose value is null. */
	public Eso getInsertEso(boolean skipNull) {
		StringBuilder cols = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<Column> used = new ArrayList<Column>();
		for (Column c : values) {
			if (skipNull && c.value == null) {
				continue;
			}
			if (!used.isEmpty()) {
				cols.append(", ");
				marks.append(", ");
			}
			cols.append(c.name);
			marks.append('?');
			used.add(c);
		}
		if (used.isEmpty()) {
			throw new IllegalStateException("insert into " + table + ": no column defined");
		}
		return eso("insert into " + table + " (" + cols + ") values (" + marks + ")", used);
	}

	/** update table set column = ?, ... where condition = ? and ... */
	public Eso getUpdateEso() {
		if (values.isEmpty()) {
			throw new IllegalStateException("update " + table + ": no column defined");
		}
		StringBuilder sql = new StringBuilder("update ").append(table).append(" set ");
		List<Column> used = new ArrayList<Column>();
		for (Column c : values) {
			if (!used.isEmpty()) {
				sql.append(", ");
			}
			sql.append(c.name).append(" = ?");
			used.add(c);
		}
		where(sql, used);
		return eso(sql.toString(), used);
	}

	/** delete from table where condition = ? and ... */
	public Eso getDeleteEso() {
		StringBuilder sql = new StringBuilder("delete from ").append(table);
		List<Column> used = new ArrayList<Column>();
		where(sql, used);
		return eso(sql.toString(), used);
	}

	// a null condition value matches with "is null"
	private void where(StringBuilder sql, List<Column> used) {
		boolean first = true;
		for (Column c : conditions) {
			sql.append(first ? " where " : " and ");
			first = false;
			if (c.value == null) {
				sql.append(c.name).append(" is null");
			} else {
				sql.append(c.name).append(" = ?");
				used.add(c);
			}
		}
	}

	private static Eso eso(String sql, List<Column> used) {
		Object[] params = new Object[used.size()];
		int[] types = null;
		for (int i = 0; i < params.length; i++) {
			Column c = used.get(i);
			params[i] = c.value;
			if (c.type != null) {
				if (types == null) {
					types = new int[params.length];
					java.util.Arrays.fill(types, java.sql.Types.OTHER);
				}
				types[i] = c.type.intValue();
			}
		}
		return new Eso(sql, params, types);
	}

	// columns[i] takes vals[i] (and types[i]); blank names are skipped
	private void add(List<Column> into, String[] columns, Object[] vals, int[] types) {
		if (columns == null) {
			return;
		}
		for (int i = 0; i < columns.length; i++) {
			String col = columns[i];
			if (col == null || col.trim().isEmpty()) {
				continue;
			}
			if (vals == null || i >= vals.length) {
				throw new IllegalArgumentException(table + ": no value for column " + col.trim());
			}
			Integer type = types != null && i < types.length ? Integer.valueOf(types[i]) : null;
			into.add(new Column(col.trim(), vals[i], type));
		}
	}
}
