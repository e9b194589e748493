/*
 * Submit handler for unchecking a cost adjustment bill. A cGUID with no IA_Adjust row is rejected
 * with a CodeException; otherwise the GUID goes to IaAccount.doAdjAssisCheck and its result
 * becomes the form's return value.
 */
package com.meltavan.a3.business.scmadj.costadjustbill.plugin;

import com.meltavan.a3.business.scmia.process.IaAccount;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.Map;

/**
 * 调整单反审核提交按钮插件
 * 
 */
public class CheckBillUncheckPlugin extends SqlPlugin implements SubmitListener {
	
	/**
	 * Parameters are ignored.
	 */
	public void setValue(String name, String value) {
	}
	
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		//检查调整单是否存在
		Map map = this.getDbService().getOneRecorder("select * from IA_Adjust where cGUID=?", new Object[]{bus.getValue("cGUID")});
		if (map == null || map.isEmpty()) {
			throw new CodeException("business_iaadj_costadjust.dnotdelete", new String[] {});
		}
		// The account object works through this plugin's database service.
		IaAccount account = new IaAccount(this.getDbService());
		form.setReturn(account.doAdjAssisCheck(bus.getString("cGUID")));
	}
	
}
