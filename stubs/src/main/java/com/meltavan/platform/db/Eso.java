// Stand-in for the host platform: Eso, an executable SQL with its `?` parameters, only what the plug-ins call.
package com.meltavan.platform.db;

/**
 * One statement ready to run: SQL text with `?` placeholders and the values for them in order,
 * optionally with their java.sql.Types.
 */
public class Eso {

	private final String sql;
	private final Object[] params;
	private final int[] types;

	public Eso(String sql, Object[] params) {
		this(sql, params, null);
	}

	Eso(String sql, Object[] params, int[] types) {
		this.sql = sql;
		this.params = params == null ? new Object[0] : params;
		this.types = types;
	}

	public String getSql() {
		return sql;
	}

	public Object[] getParams() {
		return params;
	}

	// the SQL types of the parameters, or null when not given
	int[] getTypes() {
		return types;
	}

	@Override
	public String toString() {
		return sql + " " + java.util.Arrays.toString(params);
	}
}
