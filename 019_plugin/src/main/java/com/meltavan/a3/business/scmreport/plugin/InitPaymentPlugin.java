/*
 * When the form is created, sets the paytype widget to the string form of the
 * A3_SC_SettleManner_arPayment preference. Submit does nothing.
 */
package com.meltavan.a3.business.scmreport.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;

public class InitPaymentPlugin extends SqlPlugin implements FormCreateListener, SubmitListener {

	public void setValue(String arg0, String arg1) {

	}

	public void doSubmitAction(AbstractForm form, DataMsgBus paramDataMsgBus) {

	}

	public void onFormCreate(AbstractForm form, DataMsgBus paramDataMsgBus) {
		// 默认收款方式是否现结
		form.updateWidgetValue("paytype", Prefer.get("A3_SC_SettleManner_arPayment").toString());
	}

}
