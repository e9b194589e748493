/*
 * Runs the SQL configured as Custsqlid, using the submit bus as parameters. Each column of the
 * first row is copied into the form widget of the same name. If no row is returned, the form is
 * left unchanged.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.Map;
import java.util.Set;

/**
 * 更新外部流水号插件
 *
 */
public class OutPutUpdateCustNoPlugin extends SqlPlugin implements SubmitListener {
	/**
	 * Set through setValue under the key Custsqlid, matched case-insensitively.
	 */
	private String Custsqlid;
	@SuppressWarnings("unchecked")
	@Override
	public void doSubmitAction(AbstractForm source, DataMsgBus paramDataMsgBus) {
		Map m = getDbService().queryFirstRow(this.Custsqlid, paramDataMsgBus);
		
		if(m != null && !m.isEmpty()){
			Set<String> set = m.keySet();
			for(String key:set){
				source.updateWidgetValue(key, m.get(key), paramDataMsgBus);
			}
			
		}
	}

	@Override
	public void setValue(String key, String value) {
		if ("Custsqlid".equalsIgnoreCase(key))
			this.Custsqlid = value;
	}

	
}
