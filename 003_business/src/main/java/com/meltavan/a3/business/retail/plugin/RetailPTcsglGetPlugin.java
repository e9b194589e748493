/*
 * Returns the realvalue stored in pt_csgl for the code passed as the bus value pt_csgl.
 */
package com.meltavan.a3.business.retail.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

/***
 * 根据pt_csgl表中的code得到该表的realvalue
 */
public class RetailPTcsglGetPlugin extends SqlPlugin implements SubmitListener {

	
	
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		// Without a code, no query runs and the form gets no return value.
		if(bus.getValue("pt_csgl")==null){
			return ;
		}
		form.setReturn(this.getDbService().getOneRecorder("select realvalue from pt_csgl where code=?", new Object[]{bus.getValue("pt_csgl")}).get("realvalue"));
	}

	public void setValue(String paramString1, String paramString2) {

	}

}
