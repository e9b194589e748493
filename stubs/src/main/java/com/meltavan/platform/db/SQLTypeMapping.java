// Stand-in for the host platform: SQLTypeMapping, values of named fields with their column types, only what the plug-ins call.
package com.meltavan.platform.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.meltavan.platform.view.DataMsgBus;

/**
 * Gives, for a list of fields of a table, their values (from a map or a bus) and the SQL types of
 * the columns, as { Object[] values, int[] types } for Crud.define / defineCondition.
 */
public class SQLTypeMapping {

	public static Object[] defineParams(TableInfo table, String[] fields, Map values) {
		return define(table, fields, values);
	}

	public static Object[] defineParams(String table, String[] fields, DataMsgBus bus, DbSvr db) {
		return define(TableInfo.getTableInfo(table, db), fields, bus);
	}

	/** One { values, types } per row of the list (each row a Map). */
	public static List batchDefine(String table, String[] fields, List rows, DbSvr db) {
		TableInfo info = TableInfo.getTableInfo(table, db);
		List<Object[]> out = new ArrayList<Object[]>();
		if (rows != null) {
			for (Object row : rows) {
				out.add(define(info, fields, row));
			}
		}
		return out;
	}

	private static Object[] define(TableInfo table, String[] fields, Object source) {
		int n = fields == null ? 0 : fields.length;
		Object[] values = new Object[n];
		int[] types = new int[n];
		for (int i = 0; i < n; i++) {
			String f = fields[i] == null ? "" : fields[i].trim();
			values[i] = SqlInfo.lookup(source, f);
			types[i] = table.getColumnType(f);
		}
		return new Object[] { values, types };
	}
}
