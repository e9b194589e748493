// Stand-in for the host platform: a plug-in saving a bill's head and lines by field names, only what the plug-ins call.
package com.meltavan.platform.bill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * Head: the main update fields are written from the bus to the row of the table with the bus's
 * main key values (inserted when there is none; nothing when no update fields are named).
 * Lines: the rows of the bus list are written to the line table: a row whose key is among the keys
 * the match statement finds is updated, other rows are inserted; found keys no row carries are
 * removed with the delete statement. In the statements {name} takes a value: in the match
 * statement from the bus, in the delete statement from the removed line.
 */
public class NameMappingUpdatePlugin extends SqlPlugin implements SubmitListener {

	private String table;
	private String[] mainKeyFields = new String[0];
	private String[] mainUpdateFields = new String[0];
	private String listTable;
	private String[] listKeyFields = new String[0];
	private String[] listUpdateFields = new String[0];
	private String list;
	private String deleteSql;
	private String matchSql;

	public void setTable(String table) {
		this.table = table;
	}

	public void setMainKeyFields(String[] fields) {
		this.mainKeyFields = fields;
	}

	public void setMainUpdateFields(String[] fields) {
		this.mainUpdateFields = fields;
	}

	public void setListTable(String listTable) {
		this.listTable = listTable;
	}

	public void setListKeyFields(String[] fields) {
		this.listKeyFields = fields;
	}

	public void setListUpdateFields(String[] fields) {
		this.listUpdateFields = fields;
	}

	/** The bus key of the lines (a list of maps). */
	public void setList(String busKey) {
		this.list = busKey;
	}

	public void setDeleteSql(String deleteSql) {
		this.deleteSql = deleteSql;
	}

	public void setMatchSql(String matchSql) {
		this.matchSql = matchSql;
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		DbSvr db = getDbService();
		if (table != null && mainUpdateFields.length > 0) {
			saveMain(db, bus);
		}
		if (listTable != null && list != null) {
			saveLines(db, bus);
		}
	}

	/** The same save; the host's call is one transaction either way. */
	public void doSubmitInTransaction(AbstractForm form, DataMsgBus bus) {
		doSubmitAction(form, bus);
	}

	private void saveMain(DbSvr db, DataMsgBus bus) {
		Object[] keys = new Object[mainKeyFields.length];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = bus.getValue(mainKeyFields[i]);
		}
		Object[] values = new Object[mainUpdateFields.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = bus.getValue(mainUpdateFields[i]);
		}
		write(db, table, mainKeyFields, keys, mainUpdateFields, values, exists(db, table, mainKeyFields, keys));
	}

	private void saveLines(DbSvr db, DataMsgBus bus) {
		Object rowsValue = bus.getValue(list);
		List<?> rows = rowsValue instanceof List ? (List<?>) rowsValue : new ArrayList<Object>();
		String keyField = listKeyFields.length > 0 ? listKeyFields[0] : "cGUID";

		// The keys already saved.
		Set<String> saved = null;
		if (matchSql != null) {
			saved = new HashSet<String>();
			Object[] bound = SqlDeletePlugin.bind(matchSql, bus::getValue);
			for (Object r : db.getListResult((String) bound[0], (Object[]) bound[1])) {
				Object k = value((Map<?, ?>) r, keyField);
				if (k == null && !((Map<?, ?>) r).isEmpty()) {
					k = ((Map<?, ?>) r).values().iterator().next();
				}
				if (k != null) {
					saved.add(k.toString());
				}
			}
		}

		Set<String> kept = new HashSet<String>();
		for (Object o : rows) {
			Map<?, ?> row = (Map<?, ?>) o;
			Object[] keys = new Object[listKeyFields.length];
			for (int i = 0; i < keys.length; i++) {
				keys[i] = value(row, listKeyFields[i]);
			}
			Object[] values = new Object[listUpdateFields.length];
			for (int i = 0; i < values.length; i++) {
				values[i] = value(row, listUpdateFields[i]);
			}
			Object key = value(row, keyField);
			if (key != null) {
				kept.add(key.toString());
			}
			boolean old = saved != null ? key != null && saved.contains(key.toString())
					: exists(db, listTable, listKeyFields, keys);
			write(db, listTable, listKeyFields, keys, listUpdateFields, values, old);
		}

		// Saved lines the list no longer has.
		if (saved != null) {
			for (String k : saved) {
				if (kept.contains(k)) {
					continue;
				}
				if (deleteSql != null) {
					Object[] bound = SqlDeletePlugin.bind(deleteSql, name -> name.equalsIgnoreCase(keyField) ? k : null);
					db.update((String) bound[0], (Object[]) bound[1]);
				} else {
					db.update("delete from " + listTable + " where " + keyField + " = ?", new Object[] { k });
				}
			}
		}
	}

	// Whether the table has a row with those key values.
	private static boolean exists(DbSvr db, String table, String[] keyFields, Object[] keys) {
		if (keyFields.length == 0) {
			return false;
		}
		for (Object k : keys) {
			if (k == null) {
				return false;
			}
		}
		return !db.getListResult("select 1 from " + table + " where " + where(keyFields), keys).isEmpty();
	}

	// Updates the row with those keys, or inserts keys and values.
	private static void write(DbSvr db, String table, String[] keyFields, Object[] keys, String[] fields,
			Object[] values, boolean update) {
		List<Object> params = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder();
		if (update) {
			if (fields.length == 0) {
				return;
			}
			sql.append("update ").append(table).append(" set ");
			for (int i = 0; i < fields.length; i++) {
				sql.append(i == 0 ? "" : ", ").append(fields[i]).append(" = ?");
				params.add(values[i]);
			}
			sql.append(" where ").append(where(keyFields));
			for (Object k : keys) {
				params.add(k);
			}
		} else {
			List<String> cols = new ArrayList<String>();
			for (int i = 0; i < keyFields.length; i++) {
				cols.add(keyFields[i]);
				params.add(keys[i]);
			}
			for (int i = 0; i < fields.length; i++) {
				if (!containsIgnoreCase(cols, fields[i])) {
					cols.add(fields[i]);
					params.add(values[i]);
				}
			}
			StringBuilder marks = new StringBuilder();
			for (int i = 0; i < cols.size(); i++) {
				marks.append(i == 0 ? "?" : ", ?");
			}
			sql.append("insert into ").append(table).append(" (").append(String.join(", ", cols)).append(") values (")
					.append(marks).append(")");
		}
		db.update(sql.toString(), params.toArray());
	}

	private static String where(String[] keyFields) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < keyFields.length; i++) {
			sb.append(i == 0 ? "" : " and ").append(keyFields[i]).append(" = ?");
		}
		return sb.toString();
	}

	private static boolean containsIgnoreCase(List<String> names, String name) {
		for (String n : names) {
			if (n.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	// A row's value by field name, ignoring case.
	private static Object value(Map<?, ?> row, String field) {
		if (row.containsKey(field)) {
			return row.get(field);
		}
		for (Map.Entry<?, ?> e : row.entrySet()) {
			if (e.getKey() != null && e.getKey().toString().equalsIgnoreCase(field)) {
				return e.getValue();
			}
		}
		return null;
	}
}
