// Stand-in for the host platform: Urud, a written update whose {name} placeholders take values in order, only what the plug-ins call.
package com.meltavan.platform.db;

/**
 * An update statement written out, e.g. "update T set a = a + {a} where cGUID = {cGUID}". Each
 * placeholder ({name}, :name or ?) takes the next of the values given, in the order they occur.
 */
public class Urud {

	private final String sql;
	private Object[] values = new Object[0];

	public Urud(String sql) {
		this.sql = sql;
	}

	public void defineWithSqlDefinition(Object[] values) {
		this.values = values == null ? new Object[0] : values;
	}

	public Eso getUpdateEso() {
		return SqlInfo.bind(sql, values);
	}
}
