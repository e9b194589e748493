/*
 * On submit, looks up one string with the configured SQL, using the submit bus as parameters, and
 * writes it to the form's cDeptGUID widget.
 */
package com.meltavan.a3.business.scmarap.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

public class GetDepartmentPlugin extends SqlPlugin implements SubmitListener {

	private String sqlid = null;

	public void setValue(String attName, String value) {
		if("sqlid".equalsIgnoreCase(attName))
			sqlid = value;
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus transfer) {	
		form.updateWidgetValue("cDeptGUID", getDbService().queryForString(sqlid, transfer));		
	}

}
