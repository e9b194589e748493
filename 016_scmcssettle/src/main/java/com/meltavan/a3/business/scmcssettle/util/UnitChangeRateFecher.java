/*
 * Returns to the form the unit conversion rate for a material, looked up by the get_ChangeRate
 * query.
 */
package com.meltavan.a3.business.scmcssettle.util;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

public class UnitChangeRateFecher extends SqlPlugin implements SubmitListener {

	@Override
	public void setValue(String key, String value) {

	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {

		String ret = "";
		String cMatGUID = bus.getString("cMatGUID");
		// Without a material, nothing is returned to the form.
		if (null == cMatGUID || "".equals(cMatGUID)) {
			return;
		}

		String cUnitGUID = bus.getString("cUnitGUID");
		if (null != cUnitGUID) {
			// Only the first GUID of a comma-separated value is used. Example: "U1,U2" puts "U1"
			// back on the bus for the query.
			cUnitGUID = cUnitGUID.split(",")[0];
		}
		bus.send("cUnitGUID", cUnitGUID);

		Object v = this.getDbService().queryForString(
				"business_a3scm_cssettle_mssql.get_ChangeRate", bus);
		form.setReturn(v);
	}

}
