/*
 * On the getCtrlStore action, returns the iCtrlStoreQTY of the storehouse named by cStoreGUID as
 * an int. An id that is empty, null or the text "null" sets no return value.
 */
package com.meltavan.a3.business.retail.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

public class CtrlStoreGetPlugin extends SqlPlugin implements SubmitListener {

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		if (bus.isAction("getCtrlStore")) {
			String strGuid = bus.getString("cStoreGUID");
			if (strGuid != null && !"".equals(strGuid) && !"null".equals(strGuid)) {
				// intValue drops any fractional part of the stored quantity.
				form.setReturn(getDbService().getNumberResult("select iCtrlStoreQTY from CM_Storehouse where cGUID = ?", new Object[]{strGuid}).intValue());
			}
		}
	}

	@Override
	public void setValue(String key, String value) {}

}
