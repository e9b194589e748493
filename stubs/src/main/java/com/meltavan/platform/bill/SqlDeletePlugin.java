// Stand-in for the host platform: a plug-in running delete statements with values from the bus, only what the plug-ins call.
package com.meltavan.platform.bill;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

/** Statements such as "delete AP_APVoucher where cGUID={cGUID}"; {name} takes the bus's value. */
public class SqlDeletePlugin extends SqlPlugin implements SubmitListener {

	// {name} or {name:default}
	private static final Pattern FIELD = Pattern.compile("\\{(\\w+)(?::([^}]*))?\\}");
	// "delete T where ..." (SQL Server's short form) -> "delete from T where ..."
	private static final Pattern SHORT_DELETE = Pattern.compile("(?i)^\\s*delete\\s+(?!from\\s)");

	private final List<String> sqls = new ArrayList<String>();

	/** Adds a statement; they run in the order added. */
	public void addSql(String sql) {
		sqls.add(sql);
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		for (String sql : sqls) {
			Object[] bound = bind(sql, bus::getValue);
			getDbService().update(SHORT_DELETE.matcher((String) bound[0]).replaceFirst("delete from "),
					(Object[]) bound[1]);
		}
	}

	/**
	 * Turns each {name} of the statement into a "?" parameter whose value values gives (the default
	 * after ':' when it gives null); returns { sql, Object[] params }.
	 */
	static Object[] bind(String sql, Function<String, Object> values) {
		Matcher m = FIELD.matcher(sql);
		StringBuffer out = new StringBuffer();
		List<Object> params = new ArrayList<Object>();
		while (m.find()) {
			Object v = values.apply(m.group(1));
			if (v == null && m.group(2) != null) {
				v = unquote(m.group(2));
			}
			params.add(v);
			m.appendReplacement(out, "?");
		}
		m.appendTail(out);
		return new Object[] { out.toString(), params.toArray() };
	}

	private static String unquote(String s) {
		String t = s.trim();
		if (t.length() >= 2 && t.startsWith("'") && t.endsWith("'")) {
			return t.substring(1, t.length() - 1);
		}
		return t;
	}
}
