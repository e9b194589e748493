/*
 * On submit, runs the statement historyTXReport.insertReport with the request values, but only
 * when TX_PubTemplate has no row with cguid 11.04, so later submits do nothing once that row
 * exists.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;
import java.util.Map;

public class InsertReportPlugin extends SqlPlugin implements SubmitListener {

	public InsertReportPlugin() {
	}

	public void setValue(String key, String value) {
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		// The query takes no parameters, which is why null is passed to getEso.
		SqlInfo sqlInfo = createSql("select * from TX_PubTemplate where cguid='11.04'");
		List<Map<String, Object>> templates = getDbService().executeQuery(
				sqlInfo.getEso(null));
		if (templates == null || templates.isEmpty()) {
			SqlInfo insertReportSqlInfo = this
					.createSqlWithId("historyTXReport.insertReport");
			insertReportSqlInfo.getEso(null);
			getDbService().execute("historyTXReport.insertReport", bus);
		}
	}
}
