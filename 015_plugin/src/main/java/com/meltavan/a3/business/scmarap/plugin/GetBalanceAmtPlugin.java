/*
 * Fills the cPayBalance widget on submit with a single number read by the configured SQL,
 * formatted as an amount.
 */
package com.meltavan.a3.business.scmarap.plugin;

import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

public class GetBalanceAmtPlugin extends SqlPlugin implements SubmitListener {

	private String sqlid = null;

	public void setValue(String attName, String value) {
		if("sqlid".equalsIgnoreCase(attName))
			sqlid = value;
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus transfer) {
		// The query takes the submit bus as its parameters, and its numeric result goes through
		// the amount formatter before it is shown.
		form.updateWidgetValue("cPayBalance", OutputFormatPlugin.getFmBdAMT(getDbService().queryForNumber(sqlid, transfer)));
	}

}
