/*
 * When the getUserInfo action is submitted, runs the query configured as usersqlid with the
 * request bus as its parameters. It then copies each column of the first result row into the form
 * widget of the same name.
 */
package com.meltavan.a3.common.exuser.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 得到点击用户的信息
 *
 */
public class UserInfoPlugin extends SqlPlugin implements SubmitListener{
	
	/**
	 * This value can only be set through setValue under the name usersqlid, in any letter case.
	 */
	private String usersqlid;
	
	public void setValue(String name, String value){
		if("usersqlid".equalsIgnoreCase(name)){
			this.usersqlid = value;
		}
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
 		if (bus.isAction("getUserInfo")) {
			String sqlid = this.usersqlid;
			Map userInfo = this.getDbService().queryFirstRow(sqlid, bus);
			// If the query finds no row, or an empty one, the form is left unchanged.
			if (userInfo != null && !userInfo.isEmpty()) {
				Set keys = userInfo.keySet();
				Iterator iter = keys.iterator();
				while (iter.hasNext()) {
					String key = iter.next().toString();
					Object val = userInfo.get(key);
					form.updateWidgetValue(key, val, bus);
				}
			}
 		}
	}
}
