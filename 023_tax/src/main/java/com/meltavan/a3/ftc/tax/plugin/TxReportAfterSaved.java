/*
 * After a save, returns the report's cGUID and cReportName to the form, but only when the bus
 * carries a cCreator value.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.HashMap;
import java.util.Map;

public class TxReportAfterSaved implements SubmitListener {
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		if (bus.getValue("cCreator") != null) {
			Map<String, String> result = new HashMap<String, String>();
			// Both values are cast to String, so a non-string value throws ClassCastException.
			result.put("cGUID", (String) bus.getValue("cGUID"));
			result.put("cReportName", (String) bus.getValue("cReportName"));
			form.setReturn(result);
		}
	}
}
