/*
 * Before a new payment document opens, clears the guid widget when no paid value is present. It
 * then returns the AP or AR settlement-manner preference to the caller through the form.
 */
package com.meltavan.a3.business.scmarap.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

public class ValidBeforeNewPlugin extends SqlPlugin implements SubmitListener {

	private String sqlid = null;

	public void setValue(String attName, String value) {
		if("sqlid".equalsIgnoreCase(attName))
			sqlid = value;
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus transfer) {
		// The guid is cleared both when the paid key is missing and when the key is present with a
		// null string value.
		if (!transfer.containsKey("paid")
				|| (transfer.containsKey("paid") && null == transfer
						.getString("paid"))) {
			form.updateWidgetValue("guid", null);
		}
		String cSubSysCode = transfer.getString("cSubSysCode");
		String key = "";
		if (cSubSysCode.equalsIgnoreCase("AP")) {
			key = "A3_SC_SettleManner_apPayment";
		} else {
			key = "A3_SC_SettleManner_arPayment";
		}
		String paytype = Prefer.get(key).toString();
		form.setReturn(paytype);
	}

}
