/*
 * Refills the cost or amount cells of each grid row from its saved stock record line, picking the
 * columns by bill type, and pushes the result to the form as script. The rows and the bill type
 * come from the bus, and one GridCommand collects the cell settings for the whole grid.
 */
package com.meltavan.a3.business.retail.fetcher;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;

import java.util.List;
import java.util.Map;

/**
 * desc ：取商品成本信息
 */
public class ColGetCostInfoFetcher {
	
	private DbSvr db;
	
	private AbstractForm form;
	
	private DataMsgBus bus;

	public ColGetCostInfoFetcher(DbSvr db, AbstractForm form,DataMsgBus bus) {
		super();
		this.db = db;
		this.form = form;
		this.bus = bus;
	}
	
	@SuppressWarnings("rawtypes")
	public String getCostInfo() {
		String cBillType = bus.getString("cBillType");
		List gridOldList = bus.getList("list");
		GridCommand cmd = new GridCommand("list");
		if (gridOldList != null){
			for (Object row : gridOldList) {
				Map line = (Map) row;
				// GRID_ROWID addresses the grid row, while cGUID keys the saved record line, so
				// rows that were never saved are skipped.
				String id = CollectionUtil.getStringFromMap(line, "GRID_ROWID");
				String cGUID = (String)line.get("cGUID");
				if("025".equals(cBillType) || "026".equals(cBillType)){//025销售出库单 026零售单时的成本取值
					if(cGUID != null && !"".equals(cGUID)){
						List list = db.getListResult("select iUnitCost, iCost from ST_StkRecordLine where cGUID = ?", new Object[]{cGUID});
						// When a saved line has no stock record, both cells are blanked rather
						// than keeping stale values.
						if(list.size() != 0){
							cmd.setCellValue(id, "iUnitCost", CollectionUtil.getStringFromMap((Map)list.get(0), "iUnitCost"));
							cmd.setCellValue(id, "iCost", CollectionUtil.getStringFromMap((Map)list.get(0), "iCost"));
						}else{
							cmd.setCellValue(id, "iUnitCost", "");
							cmd.setCellValue(id, "iCost", "");
						}
					}
				}else if("030".equals(cBillType) || "040".equals(cBillType) || "050".equals(cBillType)){//030 零售退货单 040 零售换货单 050零售礼品单时的成本取值
					if(cGUID != null && !"".equals(cGUID)){
						List list = db.getListResult("select iUnitPrice, iAMT from ST_StkRecordLine where cGUID = ?", new Object[]{cGUID});
						if(list.size() != 0){
							cmd.setCellValue(id, "iUnitPrice", CollectionUtil.getStringFromMap((Map)list.get(0), "iUnitPrice"));
							cmd.setCellValue(id, "iAMT", CollectionUtil.getStringFromMap((Map)list.get(0), "iAMT"));
						}else{
							cmd.setCellValue(id, "iUnitPrice", "");
							cmd.setCellValue(id, "iAMT", "");
						}
					}
				}
				
				// The script is taken from the shared command after each row, so each run carries
				// the settings of every row handled so far.
				String scrip = cmd.getScriptContent();
				form.executeJs(scrip);
			}
		}
		// The method always returns null, because its effect is the script run through
		// form.executeJs.
		return null;
	}

}
