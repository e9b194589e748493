/*
 * Prints the general ledger. The ledger query is filtered by RightBeforeSearchPlugin and run, then
 * a sum row for the six quantity and amount fields listed in field is appended.
 * AddQuerySumRowPlugin then processes the same list with those fields.
 */
package com.meltavan.a3.business.scmadj.costadjustbill.plugin;

import com.meltavan.a3.business.scm.util.plugin.RightBeforeSearchPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.print.AbstractTablePrintPlugin;
import com.meltavan.platform.query.AddQuerySumRowPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

import java.util.List;
import java.util.Map;

/**
 * 总账打印
 * 
 */
public class GeneralAccPrint extends AbstractTablePrintPlugin {

	public List<Map> orgData(AbstractForm form, DataMsgBus bus) {
		SqlInfo si = createSqlWithId("business_a3scm_iaReport_generalAcc.getGeneralLedger");
		RightBeforeSearchPlugin beforeQuery = new RightBeforeSearchPlugin();
		si = beforeQuery.doBeforeQuery(si, bus);
		List r = DbSvr.getDbService(null).executeQuery(si.getEso(bus));
		
		String field = "iInQTY;iInAMT;iOutQTY;iOutAMT;iQTY;iAMT";
		Map m =IaReportGeneralAccPlugin.AddSumRow(field, r);
		m.put("iPrecision", IaReportGeneralAccPlugin.getiPrecision(r));
		r.add(m);
		
		AddQuerySumRowPlugin sumRows = new AddQuerySumRowPlugin();
		sumRows.setValue("sum", field);
		sumRows.doResult(bus, si, r);
		
		// The query runs a second time, so the precision set on whatever row is last in r after
		// doResult is taken from the raw ledger rows only, without any appended sum rows.
		List result = getDbService().executeQuery(si.getEso(bus));
		Map m2 = (Map)r.get(r.size() - 1);
		m2.put("iPrecision", IaReportGeneralAccPlugin.getiPrecision(result));
		
		return r;
	}

}
