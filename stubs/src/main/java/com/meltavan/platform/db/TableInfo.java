// Stand-in for the host platform: TableInfo, the columns of a table and their SQL types, only what the plug-ins call.
package com.meltavan.platform.db;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** The columns of one table, read from the database's metadata (names ignore case). */
public class TableInfo {

	// lower-case column name -> java.sql.Types
	private final Map<String, Integer> types = new LinkedHashMap<String, Integer>();

	private TableInfo() {
	}

	public static TableInfo getTableInfo(String table, DbSvr db) {
		TableInfo info = new TableInfo();
		String name = bare(table);
		try {
			DatabaseMetaData md = (db == null ? DbSvr.getDbService(null) : db).getCurrentConnection().getMetaData();
			// the name as written first; else any table of that name in another case
			try (ResultSet rs = md.getColumns(null, null, name, null)) {
				info.read(rs, null);
			}
			if (info.types.isEmpty()) {
				try (ResultSet rs = md.getColumns(null, null, null, null)) {
					info.read(rs, name);
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException("cannot read the columns of " + table + ": " + e.getMessage(), e);
		}
		if (info.types.isEmpty()) {
			throw new IllegalArgumentException("no such table: " + table);
		}
		return info;
	}

	private void read(ResultSet rs, String onlyTable) throws SQLException {
		while (rs.next()) {
			if (onlyTable != null && !onlyTable.equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
				continue;
			}
			String col = rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT);
			if (!types.containsKey(col)) {
				types.put(col, Integer.valueOf(rs.getInt("DATA_TYPE")));
			}
		}
	}

	// "[dbo].[T]" -> "T"
	private static String bare(String table) {
		String t = table.trim();
		int dot = t.lastIndexOf('.');
		if (dot >= 0) {
			t = t.substring(dot + 1);
		}
		return t.replace("[", "").replace("]", "").replace("\"", "");
	}

	/** The java.sql.Types of the column, or Types.VARCHAR when the table has no such column. */
	public int getColumnType(String column) {
		Integer t = column == null ? null : types.get(column.trim().toLowerCase(Locale.ROOT));
		return t == null ? Types.VARCHAR : t.intValue();
	}
}
