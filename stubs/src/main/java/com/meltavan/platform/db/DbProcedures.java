// Stand-in for the host platform: the stored procedures and functions of the host's database, only what the plug-ins call.
package com.meltavan.platform.db;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

/**
 * H2 runs them as Java functions (made by DbSvr.connect). The plug-ins call a procedure through JDBC
 * with named parameters and one output parameter ({call p(?,?,?,?)}, setString("name", v),
 * registerOutParameter("flag", type), getInt("flag")), which H2's driver does not take: on the
 * connections of DbSvr.getDataSource() such a call runs the function of that name with the inputs in
 * the order they were set, and its result is the output parameter.
 */
public class DbProcedures {

	private static final Pattern CALL = Pattern.compile("\\{\\s*call\\s+([\\w.]+)\\s*\\(.*\\)\\s*\\}",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** Makes the functions in the database of the connection. */
	static void create(Connection c) throws SQLException {
		String cls = DbProcedures.class.getName();
		try (Statement st = c.createStatement()) {
			st.execute("create schema if not exists dbo");
			st.execute("create alias if not exists dbo.f_SA_getRetailGather for \"" + cls + ".f_SA_getRetailGather\"");
			st.execute("create alias if not exists dbo.f_common_getExUserInfo for \"" + cls + ".f_common_getExUserInfo\"");
			st.execute("create alias if not exists dbo.f_getRelationValue for \"" + cls + ".f_getRelationValue\"");
			st.execute("create alias if not exists p_Corelation_isHaveRelation for \"" + cls + ".p_Corelation_isHaveRelation\"");
			st.execute("create alias if not exists DecryptByKey for \"" + cls + ".DecryptByKey\"");
			st.execute("create alias if not exists dbo.p_clear_temptables for \"" + cls + ".p_clear_temptables\"");
			// SQL Server's catalog of the account database's indexes; a table's object_id is its name here
			st.execute("create schema if not exists sys");
			st.execute("create or replace view sys.indexes as select INDEX_NAME as name, TABLE_NAME as object_id"
					+ " from INFORMATION_SCHEMA.INDEXES where TABLE_SCHEMA = 'PUBLIC'");
			st.execute("create alias if not exists object_name for \"" + cls + ".object_name\"");
		}
	}

	/** SQL Server's DecryptByKey: the stand-in keeps encrypted columns plain, so the value comes back as text. */
	public static String DecryptByKey(String value) {
		return value;
	}

	/** SQL Server's object_name: the name of the table of an object_id of sys.indexes, which is that name here. */
	public static String object_name(String objectId) {
		return objectId;
	}

	/** Of the values a relation row keeps joined by ';' (iExeValue), the one at index (from 0); null when none. */
	public static BigDecimal f_getRelationValue(String exeValue, int index) {
		String[] v = exeValue == null ? new String[0] : exeValue.split(";");
		return index < 0 || index >= v.length || v[index].trim().isEmpty() ? null : new BigDecimal(v[index].trim());
	}

	/**
	 * 1 when the source line already has a relation of the create type (a CO_RelationDetail row whose
	 * target line is still in the target line table), else 0.
	 */
	public static int p_Corelation_isHaveRelation(Connection c, String createType, String sLineId, String dLineTable)
			throws SQLException {
		String sql = "select 1 from CO_RelationDetail d where d.cCreateType = ? and d.cSLineID = ?";
		if (dLineTable != null && dLineTable.matches("\\w+")) {
			sql += " and exists (select 1 from " + dLineTable + " t where t.cGUID = d.cDLineID)";
		}
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			ps.setString(1, createType);
			ps.setString(2, sLineId);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? 1 : 0;
			}
		}
	}

	/**
	 * The query of the retail summary: the retail bills (ST_StkRecord, types 025 and 026) with the columns the report
	 * reads, and per CA_SettleMode row a column r&lt;cGUID&gt; summing the bill's pay lines (ST_StkRecordPayLine) of that mode.
	 */
	public static String f_SA_getRetailGather(Connection c) throws SQLException {
		StringBuilder sql = new StringBuilder("select s.cGUID, s.cBillCode, s.cBillType, s.dDate, s.cCustGUID, s.cDeptGUID, s.cEmpGUID,"
				+ " s.cStoreGUID, s.iAuditStatus");
		for (String id : ids(c, "select cGUID from CA_SettleMode")) {
			sql.append(", (select sum(p.iAMT) from ST_StkRecordPayLine p where p.cHeadGUID = s.cGUID and p.cSettleTypeGUID = '")
					.append(id.replace("'", "''")).append("') as [r").append(id.replace("]", "]]")).append(']');
		}
		return sql.append(" from ST_StkRecord s where s.cBillType in ('025', '026')").toString();
	}

	/**
	 * The query of the users' external accounts: a row per user (pl_user) and per Co_ExSys row a column r&lt;cGUID&gt;
	 * holding the user's linked external user of that system (Co_UserRela, Co_ExUser) as [code]name.
	 */
	public static String f_common_getExUserInfo(Connection c) throws SQLException {
		StringBuilder sql = new StringBuilder("select u.cPKID as cUserGUID, u.cDESCP as cUserName");
		for (String id : ids(c, "select cGUID from Co_ExSys")) {
			sql.append(", (select min('[' + e.cCode + ']' + e.cName) from Co_UserRela r join Co_ExUser e on e.cGUID = r.cExUserGUID")
					.append(" where r.cUserGUID = u.cPKID and e.cExSysGUID = '").append(id.replace("'", "''")).append("') as [r")
					.append(id.replace("]", "]]")).append(']');
		}
		return sql.append(" from pl_user u order by u.cPKID").toString();
	}

	// the first column of the rows of a query
	private static List<String> ids(Connection c, String sql) throws SQLException {
		List<String> ids = new ArrayList<String>();
		try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				ids.add(rs.getString(1));
			}
		}
		return ids;
	}

	/**
	 * Drops the work tables of schema dbo (the host's tempdb) named preTbname and a key made before the day crdate
	 * (yyyy-MM-dd); the key is SimpleKey's, milliseconds times 10000.
	 */
	public static void p_clear_temptables(Connection c, String preTbname, String crdate) throws SQLException {
		long before = java.sql.Date.valueOf(crdate).getTime() * 10000L;
		List<String> old = new ArrayList<String>();
		try (ResultSet rs = c.getMetaData().getTables(null, "dbo", preTbname + "%", null)) {
			while (rs.next()) {
				String key = rs.getString("TABLE_NAME").substring(preTbname.length());
				if (key.matches("\\d{1,18}") && Long.parseLong(key) < before) {
					old.add(rs.getString("TABLE_NAME"));
				}
			}
		}
		try (Statement st = c.createStatement()) {
			for (String t : old) {
				st.execute("drop table dbo.\"" + t + "\"");
			}
		}
	}

	/** The data source with connections that take calls with named parameters. */
	static DataSource namedCalls(final DataSource ds) {
		return (DataSource) proxy(DataSource.class, (m, a) -> {
			Object r = m.invoke(ds, a);
			return r instanceof Connection ? connection((Connection) r) : r;
		});
	}

	private static Connection connection(final Connection c) {
		return (Connection) proxy(Connection.class, (m, a) -> {
			if ("prepareCall".equals(m.getName()) && a.length == 1 && CALL.matcher(((String) a[0]).trim()).matches()) {
				Matcher mt = CALL.matcher(((String) a[0]).trim());
				mt.matches();
				return call(c, mt.group(1));
			}
			return m.invoke(c, a);
		});
	}

	// a call of the function name: inputs set by name in order, one output parameter read by name
	private static CallableStatement call(final Connection c, final String name) {
		final List<Object> in = new ArrayList<Object>();
		final Object[] out = new Object[1];
		return (CallableStatement) proxy(CallableStatement.class, (m, a) -> {
			String n = m.getName();
			if (n.startsWith("set") && a != null && a.length == 2 && a[0] instanceof String) {
				in.add(a[1]);
			} else if ("execute".equals(n) && (a == null || a.length == 0)) {
				StringBuilder sql = new StringBuilder("call ").append(name).append('(');
				for (int i = 0; i < in.size(); i++) {
					sql.append(i == 0 ? "?" : ", ?");
				}
				try (PreparedStatement ps = c.prepareStatement(sql.append(')').toString())) {
					for (int i = 0; i < in.size(); i++) {
						ps.setObject(i + 1, in.get(i));
					}
					try (ResultSet rs = ps.executeQuery()) {
						out[0] = rs.next() ? rs.getObject(1) : null;
					}
				}
				return Boolean.FALSE;
			} else if (n.startsWith("get") && a != null && a.length == 1 && a[0] instanceof String) {
				if (m.getReturnType() == int.class) {
					return out[0] == null ? 0 : ((Number) out[0]).intValue();
				}
				return m.getReturnType() == String.class && out[0] != null ? out[0].toString() : out[0];
			} else if (!"registerOutParameter".equals(n) && !"close".equals(n)) {
				throw new SQLException("not supported on a named call: " + n);
			}
			return null;
		});
	}

	private interface Handler {
		Object invoke(Method m, Object[] a) throws Exception;
	}

	private static Object proxy(Class<?> type, final Handler h) {
		return Proxy.newProxyInstance(DbProcedures.class.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			try {
				return h.invoke(m, a == null ? new Object[0] : a);
			} catch (InvocationTargetException e) {
				throw e.getTargetException();
			}
		});
	}
}
