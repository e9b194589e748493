// Stand-in for the host platform: DbUtil, inserting and deleting rows by field names, only what the plug-ins call.
package com.meltavan.a6.ftc.tr.util;

import java.util.Map;
import java.util.regex.Pattern;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.CollectionUtil;

/** Inserts and deletes rows of a table, the values taken by field name from a map. */
public class DbUtil {

	private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");

	/** insert into table (fields) values (the map's values of the fields; a missing one is null). */
	public static void insert(String table, String[] fields, Map values) {
		check(table, fields);
		StringBuilder cols = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		Object[] params = new Object[fields.length];
		for (int i = 0; i < fields.length; i++) {
			cols.append(i == 0 ? "" : ", ").append(fields[i]);
			marks.append(i == 0 ? "?" : ", ?");
			params[i] = CollectionUtil.getValue(values, fields[i]);
		}
		DbSvr.getDbService(null).update("insert into " + table + " (" + cols + ") values (" + marks + ")", params);
	}

	/** delete from table where each key field equals the map's value of it. */
	public static void delete(String table, String[] keyFields, Map values) {
		check(table, keyFields);
		if (keyFields.length == 0) {
			throw new IllegalArgumentException("no key fields to delete rows of " + table + " by");
		}
		StringBuilder where = new StringBuilder();
		Object[] params = new Object[keyFields.length];
		for (int i = 0; i < keyFields.length; i++) {
			where.append(i == 0 ? "" : " and ").append(keyFields[i]).append(" = ?");
			params[i] = CollectionUtil.getValue(values, keyFields[i]);
		}
		DbSvr.getDbService(null).update("delete from " + table + " where " + where, params);
	}

	private static void check(String table, String[] fields) {
		if (table == null || !NAME.matcher(table).matches() || fields == null) {
			throw new IllegalArgumentException("not a table name: " + table);
		}
		for (String f : fields) {
			if (f == null || !NAME.matcher(f).matches()) {
				throw new IllegalArgumentException("not a field name: " + f);
			}
		}
	}
}
