/*
 * On submit, runs the named query findInAdjustBillData with the whole bus as its parameters. When
 * rows come back they replace the "list" widget's contents; otherwise a fixed message is shown.
 */
package com.meltavan.a3.business.scmadj.costadjustbill.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;
import java.util.Map;

/**
 * 入库调整单自动带出当前仓库中结存数量为0、结存金额不为0的物品
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class InAdjustBillAutoEditPlugin extends SqlPlugin implements SubmitListener{

	@Override
	public void setValue(String name, String value) {
		//do nothing
	}
	
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus data) {
		List<Map> list = (List<Map>)getDbService().queryForList("business_iaadj_costAdjust.findInAdjustBillData", data);
		
		// A null result is treated like an empty one, and in that case the grid is left unchanged.
		if(list == null || list.isEmpty()){
			form.sendMessage("\u5f53\u524d\u4ed3\u5e93\u4e2d\uff0c\u6ca1\u6709\u627e\u5230\u7ed3\u5b58\u6570\u91cf\u4e3a0\uff0c\u7ed3\u5b58\u91d1\u989d\u4e0d\u4e3a0\u7684\u7269\u54c1\u3002\u5982\u9700\u8c03\u6574\u6210\u672c\uff0c\u8bf7\u624b\u5de5\u8f93\u5165\u3002");
		}else{
			form.updateWidgetValue("list", list);
		}
	}

}
