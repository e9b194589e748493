/*
 * Returns to the form the realvalue column of the pt_csgl row whose code equals the bus's pt_csgl
 * value; without that value nothing is returned.
 */
package com.meltavan.a3.business.pu.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

public class PTcsglGetPlugin extends SqlPlugin implements SubmitListener {

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		if(bus.getValue("pt_csgl")==null){
			return ;
		}
		Object   value=  this.getDbService().getOneRecorder("select realvalue from pt_csgl where code=?", new Object[]{bus.getValue("pt_csgl")}).get("realvalue");
		form.setReturn(value);
		
	}

	@Override
	public void setValue(String name, String value) {
		
	}

}
