/*
 * On submit, reloads the list widget from the configured SQL, with the submit bus as parameters.
 */
package com.meltavan.a3.business.scmarap.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

public class ReQuerryPlugin extends SqlPlugin implements
		SubmitListener {

	private String sqlid = null;

	public void setValue(String attName, String value) {
		if ("sqlid".equalsIgnoreCase(attName))
			sqlid = value;
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus transfer) {	
		// For the AP and AR detail forms only, sysDate is sent on the bus as null before the query
		// runs.
		if(form.getId().equalsIgnoreCase("business_a3scm_payment_apDetail_form")||
				form.getId().equalsIgnoreCase("business_a3scm_payment_arDetail_form"))
		{
			transfer.send("sysDate",null);
		}
		form.updateWidgetValue("list", getDbService().queryForList(sqlid, transfer),
				transfer);
	}

}
