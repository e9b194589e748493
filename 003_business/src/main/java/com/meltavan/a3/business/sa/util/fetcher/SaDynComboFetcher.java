/*
 * Supplies combo-box options from the query named by the sqlid key, run with parameters taken from
 * the data bus.
 */
package com.meltavan.a3.business.sa.util.fetcher;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.fetcher.SelectOptionGetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SaDynComboFetcher extends SqlPlugin implements ValueInf,
		SelectOptionGetter {
	/**
	 * Null until setValue receives sqlid, which getOptions needs.
	 */
	private SqlInfo si;

	public void setValue(String key, String value) {
		if (key.equals("sqlid")) {
			si = this.createSqlWithId(value);
		}
	}

	public List<Map> getOptions(DataMsgBus dataBus) {
		List<Map> list = this.getDbService().executeQuery(si.getEso(dataBus));

		// A null or empty result becomes one option with empty code and name, so the combo always
		// gets at least one entry.
		if (list == null || list.isEmpty()) {
			list = new ArrayList<Map>();
			Map mp = new HashMap();
			mp.put("code", "");
			mp.put("name", "");
			list.add(mp);
		}
		return list;
	}

}
