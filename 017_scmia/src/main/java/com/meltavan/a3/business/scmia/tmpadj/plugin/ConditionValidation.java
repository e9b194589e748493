/*
 * Guards the submit: when the cost-accounting setting in PT_csgl already reads "ApartStore",
 * ignoring case, it sets the form's return to "n" and tells the user this tool only serves the
 * switch to that mode.
 */
package com.meltavan.a3.business.scmia.tmpadj.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

public class ConditionValidation extends Plugin implements SubmitListener {

	@Override
	public void setValue(String key, String value) {
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus msg) {
		DbSvr db = DbSvr.getDbService(null);
		String realValue = db.getStringResult("select realvalue from PT_csgl where code='A3_IA_CostAccType'");
		if(realValue.equalsIgnoreCase("ApartStore")){
			form.setReturn("n");
			form.sendMessage("目前系统的成本核算方式为分仓核算，请确认。本工具适用于由总仓核算方式转换为分仓核算方式时使用。");

		}
	}
}
