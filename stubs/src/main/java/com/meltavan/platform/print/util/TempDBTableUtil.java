// Stand-in for the host platform: a store for print lines too many to keep in the session, only what the plug-ins call.
package com.meltavan.platform.print.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The host keeps such lines in a temporary table; the stand-in (one process) keeps them in memory by name. */
public class TempDBTableUtil {

	private static final Map<String, List<Map>> TABLES = new HashMap<String, List<Map>>();

	/**
	 * Stores the rows under the table name; columns limits them to those columns (null: all); replace
	 * starts the table anew, else the rows are added.
	 */
	public void persistRsdata(List<Map> rows, List<String> columns, String tableName, boolean replace) {
		List<Map> copy = new ArrayList<Map>();
		for (Map row : rows) {
			copy.add(pick(row, columns));
		}
		synchronized (TABLES) {
			List<Map> table = replace ? null : TABLES.get(tableName);
			if (table == null) {
				table = new ArrayList<Map>();
				TABLES.put(tableName, table);
			}
			table.addAll(copy);
		}
	}

	/** count rows of the table from row start (from 0); columns limits them (null: all). */
	public List<Map> queryTempData(String tableName, List<String> columns, int start, int count) {
		List<Map> out = new ArrayList<Map>();
		synchronized (TABLES) {
			List<Map> table = TABLES.get(tableName);
			if (table == null) {
				return out;
			}
			for (int i = Math.max(0, start); i < table.size() && i < start + count; i++) {
				out.add(pick(table.get(i), columns));
			}
		}
		return out;
	}

	/** Drops the table. */
	public void clearTempTable(String tableName) {
		synchronized (TABLES) {
			TABLES.remove(tableName);
		}
	}

	// The row itself, or a copy with only the named columns.
	private static Map pick(Map row, List<String> columns) {
		if (columns == null) {
			return row;
		}
		Map<Object, Object> kept = new LinkedHashMap<Object, Object>();
		for (Object k : row.keySet()) {
			if (columns.contains(String.valueOf(k))) {
				kept.put(k, row.get(k));
			}
		}
		return kept;
	}
}
