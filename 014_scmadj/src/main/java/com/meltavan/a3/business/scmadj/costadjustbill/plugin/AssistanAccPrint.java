/*
 * Prints the assistant ledger. The named ledger query is filtered by RightBeforeSearchPlugin and
 * run with the bus values. Its in and out quantity fields are then reformatted with the precision
 * of the material whose GUID the bus holds in cMatGUID. When the query returns no rows, null is
 * returned rather than an empty list.
 */
package com.meltavan.a3.business.scmadj.costadjustbill.plugin;

import com.meltavan.a3.business.scm.util.plugin.RightBeforeSearchPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.print.AbstractTablePrintPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 辅助分账本打印
 * 
 */
public class AssistanAccPrint extends AbstractTablePrintPlugin {

	public List<Map> orgData(AbstractForm form, DataMsgBus bus) {
		SqlInfo si = createSqlWithId("business_a3scm_iaReport_assistantAcc.getAssistantLedger");
		RightBeforeSearchPlugin beforeQuery = new RightBeforeSearchPlugin();
		si = beforeQuery.doBeforeQuery(si, bus);
		List r = DbSvr.getDbService(null).executeQuery(si.getEso(bus));
		List result = null;
		//数量精度显示
		if(r != null && !r.isEmpty()) {
			CommonPlugin pCommon = new CommonPlugin();
			HashMap backMap = pCommon.getMatPrecision();
			List fieldList = new ArrayList();
			fieldList.add("iInQTY");
			fieldList.add("iOutQTY");
			// Type 1 makes every row, summary rows included, use the bus material's precision
			// instead of the row's own cMatGUID.
			result = pCommon.addQtyPrecision(backMap, r, fieldList, 1, bus.getValue("cMatGUID").toString());
		}
		return result;
	}

}
