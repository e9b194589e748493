package com.meltavan.a3.business.sa.util.fetcher;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * Fetch the changeRate for material in different units.
 */
public class UnitChangeRateFecher extends SqlPlugin implements SubmitListener{

	public void setValue(String name, String value) {
		
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus dataMsgBus) {
		String unitChangeRate = "";
		//if material GUID is empty, return without a result
		if("".equals(dataMsgBus.getString("cMatGUID"))){
			return;
		}
		//get a unit GUID for a material if it has multiple units
		dataMsgBus.send("cUnitGUID", dataMsgBus.getString("cUnitGUID").split(",")[0]);
		// The rate is returned as the query gives it, possibly null.
		unitChangeRate = getDbService().queryForString("business_a3scm_sautil.get_ChangeRate", dataMsgBus);
		//return this changerate
		form.setReturn(unitChangeRate);
	}

}
