/*
 * Runs the configured SQL with the submitted data and copies each column of its first row into the
 * form widget of the same name; setValue must store "Custsqlid" before any submit.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

//该插件执行配置的SQL取出首行数据，并将各列的值回填到同名控件中。

public class UpdateCustNoPlugin extends SqlPlugin implements SubmitListener{
	private String Custsqlid;
	
	public void setValue(String key, String value) {
		if ("Custsqlid".equalsIgnoreCase(key)) {
			this.Custsqlid = value;
		}
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus db) {
		Map<String,Object> custMap=getDbService().queryFirstRow(Custsqlid, db);
		
		// With no row or an empty row, the form is left unchanged.
		if(custMap!=null && !custMap.isEmpty()){
			Set<String> st =custMap.keySet();
			Iterator<String> it=st.iterator();
			while(it.hasNext()){
				String key=it.next();
				form.updateWidgetValue(key, custMap.get(key), db);
			}
		}
		return;
	}	
}
