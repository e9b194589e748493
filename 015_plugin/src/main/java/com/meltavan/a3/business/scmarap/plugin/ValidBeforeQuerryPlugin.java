/*
 * Sets a true or false return on the form before a query, based on the settlement-manner
 * preference and iSumFlag.
 */
package com.meltavan.a3.business.scmarap.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

public class ValidBeforeQuerryPlugin extends SqlPlugin implements SubmitListener {

	public void setValue(String attName, String value) {

	}

	public void doSubmitAction(AbstractForm form, DataMsgBus transfer) {

		String cSubSysCode = transfer.getString("cSubSysCode");
		String key = "";
		if (cSubSysCode.equalsIgnoreCase("AP")) {
			key = "A3_SC_SettleManner_apPayment";
		} else {
			key = "A3_SC_SettleManner_arPayment";
		}
		String paytype = Prefer.get(key).toString();
		// With no iSumFlag, no return is set. Otherwise the result is false only when the
		// preference is 1 and iSumFlag is 0, and true for every other pair.
		if (transfer.get("iSumFlag") != null) {
			if (paytype.equalsIgnoreCase("1")
					&& transfer.getString("iSumFlag").equalsIgnoreCase("0"))
				form.setReturn("false");
			else
				form.setReturn("true");
		}

	}

}
