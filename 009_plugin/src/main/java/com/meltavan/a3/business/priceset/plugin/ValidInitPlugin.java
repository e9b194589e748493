/*
 * Gathers key/value settings through setValue. On submit, it sends them onto the bus and then runs
 * a wrapped ValidatePlugin. Mounting passes the same object to that validator, so it checks the
 * bus after the settings are added.
 */
package com.meltavan.a3.business.priceset.plugin;

import com.meltavan.platform.core.ExtendPoint;
import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.plugin.ValidatePlugin;

import java.util.HashMap;
import java.util.Map;

/**
 * @功能：初始化校验参数，提交时将 map 中的值送入总线后执行校验
 */

public class ValidInitPlugin extends Plugin implements ExtendPoint, SubmitListener{
	private Map<String,Object> map = new HashMap<String,Object>();
	private ValidatePlugin myvali= new ValidatePlugin();
	public void mountPlugin(Object pojo) {
		myvali.mountPlugin(pojo);
	}

	public void doSubmitAction(AbstractForm paramAbstractForm,
			DataMsgBus paramDataMsgBus) {
		// Must come before validation so the validator sees these values.
		paramDataMsgBus.sendout(map);
		myvali.doSubmitAction(paramAbstractForm, paramDataMsgBus);
	}

	public void setValue(String key, String value) {
		// A repeated key replaces the earlier value.
		map.put(key, value);
	}

}
