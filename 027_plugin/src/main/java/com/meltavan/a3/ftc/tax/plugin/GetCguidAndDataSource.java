/*
 * On the "getCguid" action, loads the invoice key row through EncryptUtil and hands the first
 * row's column values back to the form as a string array; with no rows or any other action the
 * form receives null.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.platform.a3.util.EncryptUtil;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;
import java.util.Map;

public class GetCguidAndDataSource extends SqlPlugin implements SubmitListener {

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus dataObj) {

		List list = null;

		if (dataObj.isAction("getCguid")) {
			// 获取输出发票表主键返回;
			list = EncryptUtil.query(getDbService(),
					"ftc_a3tax_report_outputVATInvStatistics.getCguid", dataObj);
		}

		if (null != list && list.size() > 0) {
			// Array order follows the row map's iteration order, and null column values stay null
			// rather than becoming "null".
			Object[] objs = ((Map) list.get(0)).values().toArray();
			String[] values = new String[objs.length];
			for (int i = 0; i < values.length; i++) {
				values[i] = objs[i] == null ? null : objs[i].toString();
			}
			form.setReturn(values);
		} else {
			form.setReturn(null);
		}
	}

	@Override
	public void setValue(String property, String value) {

	}
}
