/*
 * Shows a bill number in the iNumber widget for the flag on the bus. A stored bill gets its own
 * number; a new one gets the next number after the highest stored for that flag.
 */
package com.meltavan.a3.business.miscpay.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * 根据单据id获取单据编号
 */
public class GetNumberPlugin extends SqlPlugin implements SubmitListener {
	public void setValue(String field, String value) {
		// 没有属性的插件类可以不需要覆盖该方法。
	}

	public void doSubmitAction(AbstractForm abstractForm, DataMsgBus defaultBus) {
		String cGUID = defaultBus.getString("cGUID");
		if (cGUID != null && !"".equals(cGUID)) {
			// 已有单据：取库中的单据编号
			Number iNumber = getDbService()
					.getNumberResult(
							"select iNumber from AP_MiscPay m where m.cFlag = ? and m.cGUID = ?",
							new Object[] { defaultBus.getValue("cFlag"),
									defaultBus.getValue("cGUID") });
			abstractForm.updateWidgetValue("iNumber", iNumber.intValue());
		} else {
			int iNumber = 1;
			Number iNumber1 = getDbService().getNumberResult(
					"select max(iNumber) from AP_MiscPay m where m.cFlag = ?",
					new Object[] { defaultBus.getValue("cFlag") });
			// max over no rows yields null, so the first bill of a flag shows 1; if the highest
			// stored is 41 the widget shows 42. The number is only displayed here, nothing is
			// written to the table.
			if (iNumber1 == null || iNumber1.equals("")) {
				abstractForm.updateWidgetValue("iNumber", iNumber);
			} else {
				abstractForm.updateWidgetValue("iNumber", iNumber1.intValue() + 1);
			}
		}
	}
}
