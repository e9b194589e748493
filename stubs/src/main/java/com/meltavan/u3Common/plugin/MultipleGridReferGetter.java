// Stand-in for the host platform: MultipleGridReferGetter, base of the grid look-ups that fill one or more rows, only what the plug-ins call.
package com.meltavan.u3Common.plugin;

import java.util.List;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.fetcher.GridReferGetter;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;

/**
 * Base of the grid look-ups: the user types or picks a code in a grid cell and the look-up fills
 * that row. A subclass fills one row (getSingleReferContent); the host calls getReferContent,
 * which hands it each row picked.
 */
public abstract class MultipleGridReferGetter implements ValueInf, GridReferGetter {

	/** Takes a property of the form definition (sqlid, promptid, ...). */
	public abstract void setValue(String name, String value);

	/**
	 * Fills row rowid of the grid from the code (or value) picked for it, through the command;
	 * returns the command's script, or null when nothing was found.
	 */
	public abstract String getSingleReferContent(GridCommand command, DataMsgBus bus, String rowid, String code);

	/** The query that lists the candidates while the user types. */
	public abstract String getAcSql(DataMsgBus bus);

	/** The candidate query without a bus (as getAcSql with an empty bus). */
	public String getAcSql() {
		return getAcSql(new DataMsgBus());
	}

	/**
	 * Called by the host: fills the rows picked. The bus names them either as one row, "rowid"
	 * and its value "code", or as several, the lists "rowids" and "codes" (same length). Returns
	 * the last script given (the command gathers all rows' operations), or null.
	 */
	public String getReferContent(GridCommand command, DataMsgBus bus) {
		Object rowids = bus.getValue("rowids");
		Object codes = bus.getValue("codes");
		String script = null;
		if (rowids instanceof List && codes instanceof List) {
			List<?> r = (List<?>) rowids;
			List<?> c = (List<?>) codes;
			for (int i = 0; i < r.size() && i < c.size(); i++) {
				String s = getSingleReferContent(command, bus, text(r.get(i)), text(c.get(i)));
				if (s != null) {
					script = s;
				}
			}
			return script;
		}
		return getSingleReferContent(command, bus, bus.getString("rowid"), bus.getString("code"));
	}

	/** The database service. */
	public DbSvr getDbService() {
		return DbSvr.getDbService(null);
	}

	private static String text(Object o) {
		return o == null ? null : o.toString();
	}
}
