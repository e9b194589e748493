/*
 * Keeps a form's supplier and supplier tax number in step on submit. The item value picks the
 * direction: either cRegCode is looked up in CM_Supplier from the supplier key, or the supplier
 * key is looked up from the tax number. The result is written into the other widget.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * 根据供应商查询纳税人识别号、根据纳税人识别号查询供应商
 */
public class UpdateSupTaxNoAndSupGUIDPlugin extends SqlPlugin implements SubmitListener {

	/**
	 * No properties are read; the plugin takes no configuration.
	 */
	public void setValue(String name, String value) {
	}

	public void doSubmitAction(AbstractForm inForm, DataMsgBus inData) {
		try {
			DbSvr db = getDbService();
			
			String item = inData.getString("item");
			if (item.equals("sup")) {
				String cSupGUID = inData.getString("cSupGUID");
				if (cSupGUID != null) {
					String str = "select top 1 cRegCode from CM_Supplier where cGUID=?";
					String result = db.getStringResult(str, new Object[]{cSupGUID});
					inForm.updateWidgetValue("cSupTaxNo", result, inData);
				}
			} else if (item.equals("taxno")) {
				String cSupTaxNo = inData.getString("cSupTaxNo");
				if (cSupTaxNo != null) {
					// If several suppliers share a registration code, top 1 without ORDER BY
					// returns one of them, and which one is not fixed.
					String str = "select top 1 cguid from CM_Supplier where cRegCode=?";
					String result = db.getStringResult(str, new Object[]{cSupTaxNo});
					inForm.updateWidgetValue("cSupGUID", result);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}

}
