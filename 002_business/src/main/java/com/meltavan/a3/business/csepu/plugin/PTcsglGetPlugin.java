/*
 * Returns to the form the realvalue stored in pt_csgl for the code sent as pt_csgl; without that
 * value it returns and sets nothing.
 */
package com.meltavan.a3.business.csepu.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

public class PTcsglGetPlugin extends SqlPlugin implements SubmitListener{
 
	
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		if(bus.getValue("pt_csgl")==null)return;
	Object realvalue=getDbService().getOneRecorder("select realvalue from pt_csgl where code=?", new Object[]{bus.getValue("pt_csgl")}).get("realvalue");
	 
	  
		form.setReturn(realvalue);
	}

 
	/**
	 * Takes no configuration.
	 */
	public void setValue(String key, String value) {
 
		
	}
}
