/*
 * On submit, reads the U3_ST_PricePrecision preference and sends a JavaScript command that sets
 * the fraction digits of the iPrice widget. Form creation and setValue do nothing.
 */
package com.meltavan.a3.business.promrule.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * 从preference获取精度值，并设置在单价上
 * 
 * 
 */
public class SetPriceiPrecisionPlugin extends SqlPlugin implements SubmitListener, FormCreateListener {

	public void setValue(String name, String value) {
	}

	public void doSubmitAction(AbstractForm fm, DataMsgBus bus) {
		String pre = Prefer.get("U3_ST_PricePrecision");
		JsCommand jc = new JsCommand();
		// The preference is inserted into the script as-is, so it must be a valid number literal;
		// "4" yields PT.wid('iPrice').setfraction(4);.
		jc.addCommandSentence("PT.wid('iPrice').setfraction(" + pre + ");");
		fm.sendCommand(jc);
	}

	public void onFormCreate(AbstractForm fm, DataMsgBus bus) {
	}

}
