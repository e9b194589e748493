/*
 * Loads the grid data through a paged query and enables or disables the New, Delete and Save
 * buttons from the grid's format settings. The buttons are disabled only when format rows exist
 * and none of them is marked visible. getGrid supplies the cloned grid widget under the configured
 * grid name.
 */
package com.meltavan.a3.business.scm_makvou.acctset.plugin;

import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.Grid;
import com.meltavan.u3.business.ia.iareport.plugin.AbstractDynamicGridPlugin;

import java.util.List;
import java.util.Map;

/**
* 功能描述 ：对照科目的载入插件
*/
public class IaOppAcctSetFormLoadPlugin extends AbstractDynamicGridPlugin{

	/* (non-Javadoc)
	 * 重新定义sqlId
	 * @see com.meltavan.u3.business.ia.iareport.plugin.AbstractDynamicGridPlugin#getDataList(com.meltavan.platform.view.AbstractForm, com.meltavan.platform.view.DataMsgBus)
	 */
	@Override
	public List getDataList(AbstractForm form, DataMsgBus dmb) {
		List dataList = this.getDbService().queryForListByPage("business_a3scm_makVou_oppAcctSet.getAllOppAcctSet", dmb); // 返回需要的数据
		List fmtLst = super.getFormatList();
		int resAcctOptProcNum = 0;
		// 统计可见列数，无格式设置时视为可用
		if (fmtLst != null &&  !fmtLst.isEmpty()) {
			int len = fmtLst.size();
			for (int i = 0; i < len; i++) {
				Map map = (Map)fmtLst.get(i);
				// Only an iVisible value parsing to 1 counts; a non-numeric value makes parseInt
				// throw.
				if (map.get("iVisible") != null && Integer.parseInt(map.get("iVisible").toString())==1) {
					resAcctOptProcNum++;
				}
			}
		}else{
 			// With no format rows the count is forced to 1, so the buttons stay enabled.
 			resAcctOptProcNum = 1;
 		}
		// Zero visible columns disables all three buttons; any other count re-enables them.
		if (resAcctOptProcNum == 0) {
			form.disableWidget("btnNew",true);
			form.disableWidget("btnDel",true);
			form.disableWidget("btnSave",true);
		} else {
			form.disableWidget("btnNew",false);
			form.disableWidget("btnDel",false);
			form.disableWidget("btnSave",false);
		}
		return dataList; 
	}

	@Override
	public Grid getGrid(AbstractForm form, DataMsgBus dmb) {
		Object oriGrid = form.getClonedWidget(this.getGridName()); 			
		return (Grid) oriGrid;
	}

	 

}
