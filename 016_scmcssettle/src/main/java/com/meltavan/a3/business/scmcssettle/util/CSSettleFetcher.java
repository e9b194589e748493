/*
 * Copies the first row of the query whose SQL id arrives on the bus as "sqlID" into the form,
 * using each column name as the widget id. If no row comes back, the form is left unchanged.
 */
package com.meltavan.a3.business.scmcssettle.util;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.Map;

public class CSSettleFetcher extends SqlPlugin implements SubmitListener {

	private DbSvr db= null;
	
	/**
	 * The database service is taken once at construction and reused by every submit.
	 */
	public CSSettleFetcher() {
		if (null==db) {
			db = this.getDbService();
		}
	}

	@Override
	public void setValue(String key, String value) {

	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		Map map = db.queryFirstRow(bus.getString("sqlID"), bus);
		if (null==map) {
			return;
		}
		for (Object s : map.keySet()) {
			String key = s.toString();
			form.updateWidgetValue(key, map.get(key));
		}

	}

}
