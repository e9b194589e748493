// Stand-in for the host platform: reads and writes of the tables whose columns the product keeps encrypted, only what the plug-ins call.
package com.meltavan.platform.a3.util;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.DataMsgBus;

/**
 * The stand-in keeps every column plain: no key is opened and values are written and read as
 * they are. SQL that itself calls DecryptByKey gets the value back as text (DbProcedures).
 */
public class EncryptUtil {

	/** Opens the database's encryption key; the stand-in has none to open. */
	public static void init(DbSvr db) {
	}

	/** Before a query over encrypted columns (opens the key); nothing to do here. */
	public static void beforeQuery(DbSvr db) {
	}

	/** After such a query (closes the key); nothing to do here. */
	public static void afterQuery(DbSvr db) {
	}

	/** Runs one statement. */
	public static void execute(DbSvr db, Eso eso) {
		db.execute(eso);
	}

	/** Runs statements in order: Eso objects or SQL texts (as getInsertEsos makes them). */
	public static void execute(DbSvr db, List<?> statements) {
		if (statements == null) {
			return;
		}
		for (Object s : statements) {
			if (s instanceof Eso) {
				db.execute((Eso) s);
			} else if (s != null) {
				db.update(s.toString());
			}
		}
	}

	/**
	 * Rows of named SQL ("namespace.name") or SQL text; params is the bus (":name" parameters), an
	 * Object[] ("?" parameters) or null.
	 */
	@SuppressWarnings("rawtypes")
	public static List query(DbSvr db, String sqlOrId, Object params) {
		if (params instanceof DataMsgBus) {
			SqlInfo info = isSqlId(sqlOrId) ? SqlInfo.createWithId(sqlOrId) : SqlInfo.createWithSql(sqlOrId);
			return db.executeQuery(info.getEso((DataMsgBus) params));
		}
		if (params != null && !(params instanceof Object[])) {
			throw new IllegalArgumentException("query parameters must be a DataMsgBus or an Object[]");
		}
		Object[] args = params == null ? new Object[0] : (Object[]) params;
		String sql = isSqlId(sqlOrId) ? SqlInfo.createWithId(sqlOrId).getSql() : sqlOrId;
		return db.getListResult(sql, args);
	}

	/** Rows of a statement. */
	@SuppressWarnings("rawtypes")
	public static List query(DbSvr db, Eso eso) {
		return db.executeQuery(eso);
	}

	/** Rows of SQL text with "?" parameters. */
	@SuppressWarnings("rawtypes")
	public static List queryByObj(DbSvr db, String sql, Object[] params) {
		return db.getListResult(sql, params == null ? new Object[0] : params);
	}

	/** One page of a statement's rows, the page the bus asks for. */
	@SuppressWarnings("rawtypes")
	public static List queryByPage(DbSvr db, Eso eso, DataMsgBus bus) {
		return db.executeQueryByPage(eso, bus);
	}

	/** One page of a query's rows, the page the bus asks for. */
	@SuppressWarnings("rawtypes")
	public static List getListWithPage(DbSvr db, DataMsgBus bus, SqlInfo info) {
		return db.executeQueryByPage(info.getEso(bus), bus);
	}

	/** Whether named SQL finds a row. */
	public static boolean isExist(DbSvr db, String sqlId, DataMsgBus bus) {
		return db.isExist(sqlId, bus);
	}

	/** An insert of the row's values into the table's columns (keys that are no column are left out). */
	public static Eso getInsertEso(DbSvr db, String table, Map<?, ?> row) {
		List<String> cols = new ArrayList<String>();
		List<Object> vals = new ArrayList<Object>();
		pickColumns(table, row, row.keySet(), cols, vals);
		return new Eso(insertSql(table, cols, placeholders(cols.size())), vals.toArray());
	}

	/** The inserts of several rows as SQL texts (values written as literals); execute runs them. */
	public static List<String> getInsertEsos(DbSvr db, String table, List<? extends Map> rows, String promptInfo) {
		List<String> sqls = new ArrayList<String>();
		if (rows == null) {
			return sqls;
		}
		for (Map<?, ?> row : rows) {
			List<String> cols = new ArrayList<String>();
			List<Object> vals = new ArrayList<Object>();
			pickColumns(table, row, row.keySet(), cols, vals);
			StringBuilder values = new StringBuilder();
			for (Object v : vals) {
				values.append(values.length() == 0 ? "" : ", ").append(literal(v));
			}
			sqls.add(insertSql(table, cols, values.toString()));
		}
		return sqls;
	}

	/** An update of the table's columns the row has, on the rows the where text selects. */
	public static Eso getUpdateEso(DbSvr db, String table, Map<?, ?> row, String where) {
		List<String> cols = new ArrayList<String>();
		List<Object> vals = new ArrayList<Object>();
		pickColumns(table, row, row.keySet(), cols, vals);
		return new Eso(updateSql(table, cols, where), vals.toArray());
	}

	/**
	 * Sets the named columns (names, then otherNames) to the values' entries on the rows the where
	 * text selects.
	 */
	public static void update(DbSvr db, String table, String[] names, String[] otherNames, Map<?, ?> values,
			String where) {
		List<Object> keys = new ArrayList<Object>();
		for (String n : names) {
			keys.add(n);
		}
		for (String n : otherNames) {
			keys.add(n);
		}
		List<String> cols = new ArrayList<String>();
		List<Object> vals = new ArrayList<Object>();
		for (Object k : keys) {
			cols.add(k.toString());
			vals.add(get(values, k.toString()));
		}
		if (cols.isEmpty()) {
			return;
		}
		db.update(updateSql(table, cols, where), vals.toArray());
	}

	/** Inserts head rows into mainTable and the rows of each head's "list" into lineTable. */
	public static void betchSave(DbSvr db, List<?> heads, String mainTable, String lineTable) {
		for (Object h : heads) {
			Map<?, ?> head = (Map<?, ?>) h;
			execute(db, getInsertEso(db, mainTable, head));
			Object lines = get(head, "list");
			if (lines instanceof Collection) {
				for (Object line : (Collection<?>) lines) {
					execute(db, getInsertEso(db, lineTable, (Map<?, ?>) line));
				}
			}
		}
	}

	// "namespace.name" (no blanks, a dot) is named SQL; anything else is SQL text.
	private static boolean isSqlId(String s) {
		return s.indexOf('.') > 0 && !s.trim().matches("(?s).*\\s.*");
	}

	// Collects the keys that are columns of the table (ignoring case) with their values.
	private static void pickColumns(String table, Map<?, ?> row, Collection<?> keys, List<String> cols,
			List<Object> vals) {
		Set<String> tableCols = columnsOf(table);
		for (Object k : keys) {
			if (k != null && tableCols.contains(k.toString())) {
				cols.add(k.toString());
				vals.add(row.get(k));
			}
		}
	}

	// The table's column names, compared ignoring case.
	private static Set<String> columnsOf(String table) {
		Set<String> cols = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		try (Statement st = DbSvr.getConnection().createStatement();
				ResultSet rs = st.executeQuery("select * from " + table + " where 1 = 0")) {
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				cols.add(md.getColumnLabel(i));
			}
		} catch (SQLException e) {
			throw new IllegalStateException("cannot read the columns of " + table + ": " + e.getMessage(), e);
		}
		return cols;
	}

	// A map value by key, ignoring case.
	private static Object get(Map<?, ?> map, String key) {
		if (map.containsKey(key)) {
			return map.get(key);
		}
		for (Map.Entry<?, ?> e : map.entrySet()) {
			if (e.getKey() != null && e.getKey().toString().equalsIgnoreCase(key)) {
				return e.getValue();
			}
		}
		return null;
	}

	private static String insertSql(String table, List<String> cols, String values) {
		return "insert into " + table + " (" + String.join(", ", cols) + ") values (" + values + ")";
	}

	private static String updateSql(String table, List<String> cols, String where) {
		StringBuilder set = new StringBuilder();
		for (String c : cols) {
			set.append(set.length() == 0 ? "" : ", ").append(c).append(" = ?");
		}
		return "update " + table + " set " + set + (where == null || where.trim().isEmpty() ? "" : " where " + where);
	}

	private static String placeholders(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(i == 0 ? "?" : ", ?");
		}
		return sb.toString();
	}

	// A value written into SQL text.
	private static String literal(Object v) {
		if (v == null) {
			return "NULL";
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		if (v instanceof Number) {
			return v.toString();
		}
		if (v instanceof Boolean) {
			return ((Boolean) v) ? "1" : "0";
		}
		if (v instanceof Date) {
			return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
		}
		return "'" + v.toString().replace("'", "''") + "'";
	}
}
