/*
 * On form submit, runs the named query selectDeptByEmp with the message bus as its parameters and
 * writes the returned cDeptGUID into the form's department widget.
 */
package com.meltavan.a3.business.scmadj.costadjustbill.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.Map;

/**
 * <p>
 * 调整出 / 入库单根据职员自动更新部门
 * 
 */

public class UpdateDeptPlugin extends SqlPlugin implements SubmitListener {
	
	@Override
	public void setValue(String key, String value) {
	}
 
	@Override
	public void doSubmitAction(AbstractForm self, DataMsgBus msgBus) {
		 Map map = getDbService().queryFirstRow(
		 "business_iaadj_costAdjust.selectDeptByEmp", msgBus);
		 // When no row comes back, the department widget keeps its current value.
		 if (map != null){
		 self.updateWidgetValue("cDeptGUID", map.get("cDeptGUID"));
		 }
		 
	}
}
