/*
 * When the form is created, reloads the U3_ST_AMTPrecision preference so a changed setting
 * applies, and stores its value in the page bus as iPrecision.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;

/**
 * 扩展出项表单创建插件
 *
 */
public class OutPutFormCreatePlugin implements FormCreateListener {

	@Override
	public void onFormCreate(final AbstractForm af, final DataMsgBus dmb) {
		String hidden = "U3_ST_AMTPrecision";
		Prefer.reLoad(hidden);
		String price = Prefer.get(hidden);
		af.storeIntoPageBus("iPrecision", price);
	}
}
