/*
 * Resolves a barcode to a material row by running the SQL id named in the request's "matsqlid",
 * with the request itself as parameters. The first result row goes back to the form with every
 * value turned into a string, nulls kept as null. A blank barcode or an empty result returns "0"
 * instead.
 */
package com.meltavan.a3.business.scm.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BarcodeInputDealPlugin extends SqlPlugin implements ValueInf, SubmitListener {

	@Override
	public void setValue(String key, String value) {
		
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		String cbarcode = bus.getString("cbarcode")==null?"": bus.getString("cbarcode"); //条形码
		List<Map> mat = null;
		Map row = null;
		if (!"".equals(cbarcode)) {
			mat = this.getDbService().queryForList(bus.getString("matsqlid"), bus);
		}
		if(mat!=null && !mat.isEmpty()){
			row = mat.get(0);
		}
		
		if( row!= null){ // 单行情况
			Map resultMap = new HashMap();
			for(Object str : row.keySet()){
				resultMap.put(str,(row.get(str)==null ? null : row.get(str).toString()));
			}
			form.setReturn(resultMap);
		} else {
			form.setReturn("0");
		}
	}

}
