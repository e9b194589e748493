/*
 * Fills form widgets from one database row. The submitted action (getSupInfo, getEmpInfo or
 * getEmpMobile) picks which query id, set through setValue, is run. Each column of the first row
 * updates the widget of the same name, so column aliases must match widget names.
 */
package com.meltavan.a3.business.pu.csesettle.util.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.Iterator;
import java.util.Map;

/**
 * 根据供应商或员工查询信息并更新界面控件的值
 */
public class GetSupInfoPlugin extends SqlPlugin implements SubmitListener {
	private JsCommand updatelistjs = new JsCommand(); //更新列表数据
	private String Supsqlid;
	private String Empsqlid;
	private String EmpMobilesqlid;

	public void setValue(String attName, String attVal) {
		if ("Empsqlid".equalsIgnoreCase(attName)) {
			Empsqlid = attVal;
		} else if ("Supsqlid".equalsIgnoreCase(attName)) {
			Supsqlid = attVal;
		} else if ("EmpMobilesqlid".equalsIgnoreCase(attName)) {
			EmpMobilesqlid = attVal;
		}
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus bs) {
		Map m = null;
		String sdl = "";
		// Only the supplier action replaces updatelistjs with a fresh command; the other actions
		// send the instance already held in the field.
		if(bs.isAction("getSupInfo")){ //根据供应商获取供应商信息
			updatelistjs = new JsCommand();
			sdl = Supsqlid;

		} else if (bs.isAction("getEmpInfo")) { //根据员工获取信息
			sdl = Empsqlid;

		} else if (bs.isAction("getEmpMobile")) {
			sdl = EmpMobilesqlid;
		}
		
		if (updatelistjs != null) {
			form.sendCommand(updatelistjs);
		}
		
		m = getDbService().queryFirstRow(sdl, bs);
		
		if (m != null && !m.isEmpty()) {
			Iterator iter = m.keySet().iterator();
			while (iter.hasNext()) {
				Object fieldOBj = iter.next();
				form.updateWidgetValue((String) (fieldOBj), m.get(fieldOBj), bs);
			}
		} 
	}
}
