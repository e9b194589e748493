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
		Eso eso = SqlInfo.bind(sql, values);
		// A decimal value is bound with its own type, as the host's driver does: H2 would type a
		// bare ? from the column beside it, and (iCost + ?) / (iCurQuan + ?) would lose its scale.
		Object[] params = eso.getParams();
		StringBuilder out = new StringBuilder();
		int k = 0;
		boolean quoted = false;
		for (char c : eso.getSql().toCharArray()) {
			quoted = c == '\'' ? !quoted : quoted;
			if (c == '?' && !quoted && k < params.length && params[k++] instanceof java.math.BigDecimal) {
				out.append("cast(? as decimal(38,").append(Math.max(((java.math.BigDecimal) params[k - 1]).scale(), 0)).append("))");
			} else {
				out.append(c);
			}
		}
		return new Eso(out.toString(), params);
	}
}
