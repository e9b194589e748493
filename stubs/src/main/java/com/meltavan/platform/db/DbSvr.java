// Stand-in for the host platform: DbSvr, the database service over one H2 connection, only what the plug-ins call.
package com.meltavan.platform.db;

import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.SQLExceptionTranslator;

import com.meltavan.platform.util.NoCaseProxyMap;
import com.meltavan.platform.view.DataMsgBus;

/**
 * Runs SQL on the process's one connection (H2 in SQL Server mode), opened by connect and ended
 * by the host with commit or rollback. Rows come back as NoCaseProxyMap.
 *
 * A string given as SQL is a named SQL id when it has no whitespace and a dot in it (see
 * SqlInfo), else SQL text. Parameters: one DataMsgBus or Map binds `:name` / `{name}` by name;
 * anything else (an Object[] or varargs) binds the placeholders in order.
 */
public class DbSvr {

	// the sequence table BusinessKey keeps its numbers in; made at connect so no DDL runs inside a call
	static final String KEY_TABLE_DDL = "create table if not exists PT_KeySeq (cName varchar(200) primary key, iValue bigint not null)";

	private static Connection connection;
	private static SingleConnectionDataSource dataSource;
	private static JdbcTemplate jdbcTemplate;
	private static final DbSvr INSTANCE = new DbSvr();

	// ---- host side ----

	/** Opens the connection (auto-commit off), closing a previous one. */
	public static synchronized void connect(String jdbcUrl) {
		close();
		try {
			Connection c = DriverManager.getConnection(jdbcUrl);
			c.setAutoCommit(false);
			try (Statement st = c.createStatement()) {
				st.execute(KEY_TABLE_DDL);
			}
			// the database's own procedures and functions (DbProcedures)
			DbProcedures.create(c);
			c.commit();
			connection = translating(c);
			// a DataSource handing out this connection and ignoring close()
			dataSource = new SingleConnectionDataSource(connection, true);
			jdbcTemplate = new JdbcTemplate(dataSource);
			// H2's numeric overflow (22003, or 22001 on a number) goes up with SQL Server's code for it, 8115
			final SQLExceptionTranslator std = jdbcTemplate.getExceptionTranslator();
			jdbcTemplate.setExceptionTranslator((task, sql, e) -> std.translate(task, sql, e.getErrorCode() == 22003
					|| e.getErrorCode() == 22001 && NUMBER_TOO_LONG.matcher(e.getMessage()).find() ? new SQLException(e.getMessage(), e.getSQLState(), 8115) : e));
		} catch (SQLException e) {
			throw new IllegalStateException("cannot open " + jdbcUrl + ": " + e.getMessage(), e);
		}
	}

	/** Closes the connection, if open (uncommitted work is rolled back). */
	public static synchronized void close() {
		if (connection != null) {
			try {
				if (!connection.isClosed()) {
					connection.rollback();
					connection.close();
				}
			} catch (SQLException e) {
				// closing anyway
			}
		}
		connection = null;
		dataSource = null;
		jdbcTemplate = null;
	}

	public static Connection getConnection() {
		if (connection == null) {
			throw new IllegalStateException("no database: DbSvr.connect was not called");
		}
		return connection;
	}

	public static void commit() {
		try {
			getConnection().commit();
		} catch (SQLException e) {
			throw new IllegalStateException("commit failed: " + e.getMessage(), e);
		}
	}

	public static void rollback() {
		try {
			getConnection().rollback();
		} catch (SQLException e) {
			throw new IllegalStateException("rollback failed: " + e.getMessage(), e);
		}
	}

	/** Runs an SQL script (statements separated by ';') on the connection. */
	public static void runScript(Reader script) {
		try {
			org.h2.tools.RunScript.execute(getConnection(), script);
		} catch (SQLException e) {
			throw new IllegalStateException("script failed: " + e.getMessage(), e);
		}
	}

	// ---- what the plug-ins call ----

	/** The service; every name gives the same one over the one connection. */
	public static DbSvr getDbService(String name) {
		return INSTANCE;
	}

	public JdbcTemplate getJdbcTemplate() {
		getConnection();
		return jdbcTemplate;
	}

	/** The data source of the connection; its connections also take procedure calls with named parameters (DbProcedures). */
	public DataSource getDataSource() {
		getConnection();
		return DbProcedures.namedCalls(dataSource);
	}

	public Connection getCurrentConnection() {
		return getConnection();
	}

	// by id (or SQL text), bound to a bus, a map or values in order

	public List queryForList(String id, Object... args) {
		return query(bindArgs(id, args));
	}

	public Map queryFirstRow(String id, Object... args) {
		return first(query(bindArgs(id, args)));
	}

	public String queryForString(String id, Object... args) {
		return asString(firstValue(query(bindArgs(id, args))));
	}

	public Number queryForNumber(String id, Object... args) {
		return asNumber(firstValue(query(bindArgs(id, args))));
	}

	public boolean isExist(String id, Object... args) {
		return !query(bindArgs(id, args)).isEmpty();
	}

	/** Runs a statement; the rows it changed. */
	public int execute(String id, Object... args) {
		return run(bindArgs(id, args));
	}

	// SQL text with values in order

	public List getListResult(String sql, Object... args) {
		return queryForList(sql, args);
	}

	public Map getOneRecorder(String sql, Object... args) {
		return queryFirstRow(sql, args);
	}

	public String getStringResult(String sql, Object... args) {
		return queryForString(sql, args);
	}

	/** The first column of the first row, as the number the database gave; null when none. */
	@SuppressWarnings("unchecked")
	public <T extends Number> T getNumberResult(String sql, Object... args) {
		return (T) queryForNumber(sql, args);
	}

	public boolean isHasResult(String sql, Object... args) {
		return isExist(sql, args);
	}

	public int update(String sql, Object... args) {
		return execute(sql, args);
	}

	// bound statements

	public int execute(Eso eso) {
		return run(eso);
	}

	public List executeQuery(Eso eso) {
		return query(eso);
	}

	public String exeEsoForString(Eso eso) {
		return asString(firstValue(query(eso)));
	}

	/** Runs every Eso of the list in order; the rows changed in all. */
	public int executeAllEso(List esos) {
		int n = 0;
		if (esos != null) {
			for (Object o : esos) {
				n += run((Eso) o);
			}
		}
		return n;
	}

	public int batchExecute(List<Eso> esos) {
		return executeAllEso(esos);
	}

	/** One page of the rows: page and size from the bus control info; leaves a Page there. */
	public List executeQueryByPage(Eso eso, DataMsgBus bus) {
		return page(query(eso), bus);
	}

	public List queryForListByPage(String id, DataMsgBus bus) {
		return page(query(bindArgs(id, new Object[] { bus })), bus);
	}

	// tables

	/** Inserts one row; columns separated by ',' or ';'. */
	public int insertRow(String table, String columns, Object[] values) {
		Crud crud = new Crud(table);
		crud.define(columns, values);
		return run(crud.getInsertEso(false));
	}

	/** Deletes the rows matching all the columns (separated by ',' or ';'). */
	public int deleteRow(String table, String columns, Object[] values) {
		Crud crud = new Crud(table);
		crud.defineCondition(columns, values);
		return run(crud.getDeleteEso());
	}

	/** The row of table whose column equals value, or null. */
	public Map load(String table, String column, Object value) {
		return first(query(new Eso("select * from " + table + " where " + column + " = ?", new Object[] { value })));
	}

	/** The query with a row lock (the rows read are locked until the transaction ends). */
	public String addLock(String sql) {
		return sql + " for update";
	}

	// ---- running ----

	private static Eso bindArgs(String idOrSql, Object[] args) {
		String text = SqlInfo.sqlText(idOrSql);
		if (args != null && args.length == 1 && (args[0] instanceof DataMsgBus || args[0] instanceof Map)) {
			return SqlInfo.bind(text, args[0]);
		}
		return SqlInfo.bind(text, args == null ? new Object[0] : args);
	}

	private List<Map> query(final Eso eso) {
		List<Map> rows = getJdbcTemplate().query(eso.getSql(), setter(eso), new RowMapper<Map>() {
			public Map mapRow(ResultSet rs, int rowNum) throws SQLException {
				return row(rs);
			}
		});
		return new ArrayList<Map>(rows);
	}

	private int run(final Eso eso) {
		Integer n = getJdbcTemplate().execute(eso.getSql(), new PreparedStatementCallback<Integer>() {
			public Integer doInPreparedStatement(PreparedStatement ps) throws SQLException {
				setter(eso).setValues(ps);
				boolean hasRows = ps.execute();
				return hasRows ? 0 : Math.max(ps.getUpdateCount(), 0);
			}
		});
		return n == null ? 0 : n.intValue();
	}

	// SQL Server's CONVERT(char(n), x, 120) (style 120/20/23: yyyy-mm-dd...) is H2's CONVERT(char(n), x), whose text is the same
	private static final java.util.regex.Pattern CONVERT_STYLE = java.util.regex.Pattern.compile(
			"(?i)\\bconvert\\s*\\(\\s*((?:n?var)?char\\s*\\(\\s*\\d+\\s*\\))\\s*,\\s*([\\w.]+)\\s*,\\s*(?:120|20|23)\\s*\\)");

	// SQL Server's "select distinct top n" is H2's "select top n distinct"
	private static final java.util.regex.Pattern DISTINCT_TOP = java.util.regex.Pattern.compile("(?i)\\bdistinct\\s+top\\s+(\\d+)\\b");

	// SQL Server's isnull(x, 1) has the type of x; H2 takes the higher type, so the number is given as text, the lowest
	private static final java.util.regex.Pattern ISNULL_NUMBER = java.util.regex.Pattern.compile(
			"(?i)\\bisnull\\s*\\(((?:[^(),]|\\([^()]*\\))+),\\s*(-?\\d+(?:\\.\\d+)?)\\s*\\)");

	// a one-column derived table (no grouping) that is all a select reads: SQL Server lets it read the outer query's row,
	// H2 does not, so the select reads the column's expression from the derived table's own tables
	private static final java.util.regex.Pattern ONE_COLUMN_DERIVED = java.util.regex.Pattern.compile(
			"(?is)select\\s+((?:(?!\\b(?:select|from)\\b)[^;])+?)\\s+from\\s*\\(\\s*select\\s+(?!(?:distinct|top)\\b)((?:(?!\\b(?:select|from)\\b)[^;])+?)"
					+ "\\s+as\\s+(\\w+)\\s+from\\s+((?:(?!\\b(?:group|having|union)\\b)[^()])+?)\\)\\s*(\\w+)(?=\\s*\\))");

	// the host database's tempdb is the schema dbo; SQL Server's file group of a new table (ON [PRIMARY]) is dropped
	private static final java.util.regex.Pattern TEMPDB = java.util.regex.Pattern.compile("(?i)\\btempdb\\.(?=dbo\\.)|(?<=\\))\\s*on\\s*\\[primary\\]");

	// the message of H2's 22001 on a number: Value too long for column "iCurQuan DECIMAL(21, 6)"
	private static final java.util.regex.Pattern NUMBER_TOO_LONG = java.util.regex.Pattern.compile("\"(\\w+ )?(DECIMAL|NUMERIC)\\(");

	// SQL Server's DDL: [dbo].[T] is the account database's table T (tempdb's is tempdb.dbo.T); COLLATE, (NON)CLUSTERED and
	// an index's WITH (option = value, ...) are dropped
	private static final java.util.regex.Pattern DBO_TABLE = java.util.regex.Pattern.compile("(?i)(?<!\\.)\\[dbo\\]\\.(?=\\[)");
	private static final java.util.regex.Pattern DDL_OPTIONS = java.util.regex.Pattern.compile(
			"(?i)\\s+collate\\s+\\w+|\\b(non)?clustered\\b|\\bwith\\s*\\((\\s*\\w+\\s*=\\s*\\w+\\s*,?)+\\)");
	private static final java.util.regex.Pattern CREATE_TABLE = java.util.regex.Pattern.compile("(?is)\\s*create\\s+table\\s+\\[?(\\w+)\\]?\\s*\\(.*");

	// the CREATE TABLE statements of schema.sql by table name, read once
	private static Map<String, String> schemaTables;

	// a CREATE TABLE of a table that schema.sql defines makes it as schema.sql does (its plain column types)
	private static synchronized String schemaTable(String sql) {
		java.util.regex.Matcher m = CREATE_TABLE.matcher(sql);
		if (!m.matches()) {
			return sql;
		}
		if (schemaTables == null) {
			schemaTables = new java.util.TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			java.io.InputStream in = DbSvr.class.getResourceAsStream("/schema.sql");
			String script = in == null ? "" : new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
			for (String st : script.replaceAll("(?m)^\\s*--.*$", "").split(";")) {
				java.util.regex.Matcher t = CREATE_TABLE.matcher(st);
				if (t.matches()) {
					schemaTables.put(t.group(1), st.trim());
				}
			}
		}
		String made = schemaTables.get(m.group(1));
		return made == null ? sql : made;
	}

	private static String h2(String sql) {
		boolean exec = sql.matches("(?is)\\s*exec(ute)?\\s.*");
		if (!exec) {
			sql = DBO_TABLE.matcher(sql).replaceAll("");
		}
		if (sql.matches("(?is)\\s*(create|alter)\\s.*")) {
			sql = schemaTable(DDL_OPTIONS.matcher(sql).replaceAll(""));
		}
		sql = DISTINCT_TOP.matcher(CONVERT_STYLE.matcher(sql).replaceAll("convert($1, $2)")).replaceAll("top $1 distinct");
		sql = TEMPDB.matcher(ISNULL_NUMBER.matcher(sql).replaceAll("isnull($1, '$2')")).replaceAll("");
		java.util.regex.Matcher m = ONE_COLUMN_DERIVED.matcher(sql);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String outer = m.group(1).replaceAll("(?i)\\b" + m.group(5) + "\\." + m.group(3) + "\\b", java.util.regex.Matcher.quoteReplacement("(" + m.group(2) + ")"));
			m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement("select " + outer + " from " + m.group(4)));
		}
		sql = m.appendTail(sb).toString();
		// SQL Server's EXEC p @name = v, ... is H2's EXEC p v, ... (the values in the order the procedure takes them)
		return exec ? sql.replaceAll("@\\w+\\s*=\\s*", "") : sql;
	}

	// the connection, each statement it prepares in H2's form
	private static Connection translating(final Connection c) {
		return (Connection) Proxy.newProxyInstance(DbSvr.class.getClassLoader(), new Class<?>[] { Connection.class }, (p, m, a) -> {
			if (m.getName().startsWith("prepare") && a[0] instanceof String) {
				a[0] = h2((String) a[0]);
			}
			try {
				return m.invoke(c, a);
			} catch (InvocationTargetException e) {
				throw e.getTargetException();
			}
		});
	}

	private static PreparedStatementSetter setter(final Eso eso) {
		return new PreparedStatementSetter() {
			public void setValues(PreparedStatement ps) throws SQLException {
				setParams(ps, eso.getParams(), eso.getTypes());
			}
		};
	}

	// binds values; a blank string for a number or date parameter is bound as NULL
	static void setParams(PreparedStatement ps, Object[] params, int[] types) throws SQLException {
		if (params == null || params.length == 0) {
			return;
		}
		ParameterMetaData md = null;
		try {
			md = ps.getParameterMetaData();
		} catch (SQLException e) {
			// types stay unknown
		}
		for (int i = 0; i < params.length; i++) {
			Object v = plain(params[i]);
			int type = types != null && i < types.length ? types[i] : Types.OTHER;
			int target = type;
			if (target == Types.OTHER && md != null) {
				try {
					target = md.getParameterType(i + 1);
				} catch (SQLException e) {
					target = Types.OTHER;
				}
			}
			if (v instanceof String && ((String) v).trim().isEmpty() && !isText(target)) {
				v = null;
			}
			if (v == null) {
				ps.setNull(i + 1, target == Types.OTHER ? Types.NULL : target);
			} else if (type != Types.OTHER) {
				ps.setObject(i + 1, v, type);
			} else {
				ps.setObject(i + 1, v);
			}
		}
	}

	// a value JDBC takes as it is
	private static Object plain(Object v) {
		if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean
				|| v instanceof java.sql.Date || v instanceof java.sql.Time || v instanceof Timestamp
				|| v instanceof byte[] || v instanceof java.time.temporal.Temporal) {
			return v;
		}
		if (v instanceof java.util.Date) {
			return new Timestamp(((java.util.Date) v).getTime());
		}
		return v.toString();
	}

	private static boolean isText(int type) {
		switch (type) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
		case Types.OTHER:
		case Types.NULL:
		case Types.JAVA_OBJECT:
			return true;
		default:
			return false;
		}
	}

	// one row under its column labels; small integers as Short
	static NoCaseProxyMap row(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		NoCaseProxyMap row = new NoCaseProxyMap();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			String label = JdbcUtils.lookupColumnName(md, i);
			Object v;
			int t = md.getColumnType(i);
			if (t == Types.SMALLINT || t == Types.TINYINT) {
				short s = rs.getShort(i);
				v = rs.wasNull() ? null : Short.valueOf(s);
			} else {
				v = JdbcUtils.getResultSetValue(rs, i);
			}
			row.put(label, v);
		}
		return row;
	}

	private static Map first(List<Map> rows) {
		return rows.isEmpty() ? null : rows.get(0);
	}

	private static Object firstValue(List<Map> rows) {
		if (rows.isEmpty() || rows.get(0).isEmpty()) {
			return null;
		}
		return rows.get(0).values().iterator().next();
	}

	private static String asString(Object v) {
		return v == null ? null : v.toString();
	}

	private static Number asNumber(Object v) {
		if (v == null || v instanceof Number) {
			return (Number) v;
		}
		if (v instanceof Boolean) {
			return Integer.valueOf(((Boolean) v).booleanValue() ? 1 : 0);
		}
		String s = v.toString().trim();
		return s.isEmpty() ? null : new java.math.BigDecimal(s);
	}

	// cuts one page out of the rows and records it on the bus
	private static List<Map> page(List<Map> rows, DataMsgBus bus) {
		int size = toInt(bus.getControlInfo(Page.PAGE_SIZE), 0);
		int current = Math.max(toInt(bus.getControlInfo(Page.CURRENT_PAGE), 1), 1);
		Page page = new Page(current, size, rows.size());
		if (size > 0 && current > page.getTotalPage() && page.getTotalPage() > 0) {
			current = page.getTotalPage();
			page = new Page(current, size, rows.size());
		}
		bus.setControlInfo(Page.SIGN, page);
		if (size <= 0) {
			return rows;
		}
		int from = Math.min((current - 1) * size, rows.size());
		int to = Math.min(from + size, rows.size());
		return new ArrayList<Map>(rows.subList(from, to));
	}

	private static int toInt(Object v, int def) {
		if (v == null) {
			return def;
		}
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		try {
			return Integer.parseInt(v.toString().trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
