/*
 * On submit, loads the cMatCode widget's local data from the stqry.sqlLoadRecordTaizhang query. It
 * then writes the date range, store code range and audit status from the bus back into their
 * widgets, and a null value becomes an empty string. setValue takes no configuration.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

public class SelectcMatCodeRangePlugin extends SqlPlugin implements SubmitListener {

	@Override
	public void setValue(String name, String value) {

	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus datamsgbus) {
		form.updateWidgetLocalData("cMatCode", this.getDbService().queryForList("stqry.sqlLoadRecordTaizhang", datamsgbus));
		
		// Each value is read twice, once for the null check and once for toString.
		String sdate = datamsgbus.getValue("dDateLower") == null ? "":datamsgbus.getValue("dDateLower").toString(); 
		String edate = datamsgbus.getValue("dDateUpper") == null ? "":datamsgbus.getValue("dDateUpper").toString(); 
		String skuLower = datamsgbus.getValue("cStoreCodeLower") == null ? "":datamsgbus.getValue("cStoreCodeLower").toString();
		String skuUpper = datamsgbus.getValue("cStoreCodeUpper") == null ? "":datamsgbus.getValue("cStoreCodeUpper").toString();
		String auditStatus = datamsgbus.getValue("iAuditStatus") == null ? "":datamsgbus.getValue("iAuditStatus").toString();
		
		
		form.updateWidgetValue("dDateLower", sdate);
		form.updateWidgetValue("dDateUpper", edate);
		form.updateWidgetValue("cStoreCodeLower", skuLower);
		form.updateWidgetValue("cStoreCodeUpper", skuUpper);
		form.updateWidgetValue("iAuditStatus", auditStatus);
		
	}

}
