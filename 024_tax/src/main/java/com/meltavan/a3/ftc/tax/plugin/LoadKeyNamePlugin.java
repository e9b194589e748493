/*
 * Shows the authorization state in the keyName widget, taken from the A3_FTC_Tax_UserInfo row of
 * PT_Csgl. It shows realvalue when that is non-empty; otherwise it shows 未授权 for an empty
 * notelabel and 已授权 for any other.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;
import java.util.Map;

public class LoadKeyNamePlugin extends SqlPlugin implements SubmitListener {
	
	@Override
	public void doSubmitAction(AbstractForm af, DataMsgBus dmb) {
		List<Map> list = getDbService().getListResult("select notelabel, realvalue from PT_Csgl where code = ?", new Object[]{"A3_FTC_Tax_UserInfo"});
		// Assumes the row exists; an empty result makes get(0) throw.
		String name = CollectionUtil.getStringFromMap(list.get(0), "notelabel");
		String realName = CollectionUtil.getStringFromMap(list.get(0), "realvalue");
		if(realName != null && !"".equals(realName)){
			af.updateWidgetValue("keyName", realName);
		}else{
			if("".equals(name)){
				af.updateWidgetValue("keyName", "未授权");
			}else{
				af.updateWidgetValue("keyName", "已授权");
			}
		}
	}
	@Override
	public void setValue(String key, String value) {}
	
}
