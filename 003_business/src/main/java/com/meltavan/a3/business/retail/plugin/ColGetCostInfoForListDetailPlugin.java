/*
 * Handles the getCostInfoForListDetail action. It reads the unit cost and cost for one listDetail
 * grid row from ST_StkRecordLine by the row's line id, then sends the cell updates to the page as
 * script.
 */
package com.meltavan.a3.business.retail.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;
import java.util.Map;

public class ColGetCostInfoForListDetailPlugin  extends SqlPlugin implements SubmitListener {
	
	public void setValue(String key, String value) {}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		if (bus.isAction("getCostInfoForListDetail")) {
			String strGuid = bus.getString("cGUID");
			String rowId = bus.getString("rowid");
			GridCommand gc = new GridCommand("listDetail");
			if (strGuid != null && !"".equals(strGuid)) {
				List<Map> list = getDbService().getListResult("select iUnitCost, iCost from ST_StkRecordLine where cGUID = ?", new Object[]{strGuid});
				// When no line matches, both cells are cleared; when several match, only the first
				// row is used.
				if (list.size() == 0) {
					gc.setCellValue(rowId, "iUnitCost", "");
					gc.setCellValue(rowId, "iCost", "");
				} else {
					gc.setCellValue(rowId, "iUnitCost", CollectionUtil.getStringFromMap(list.get(0), "iUnitCost"));
					gc.setCellValue(rowId, "iCost", CollectionUtil.getStringFromMap(list.get(0), "iCost"));
				}
			}
			// This also runs when cGUID is empty, in which case the command carries no cell
			// changes.
			form.executeJs(gc.getScriptContent());
		}
		
	}
	
}
