/*
 * Rebuilds each grid row whose barcodeid matches the submitted barcode. doSubmitAction picks those
 * rows out of the "list" data, and getSingleLineContent builds one script per row; all the scripts
 * go to the form in one JsCommand. For each row, getSingleLineContent merges material data from
 * the database into the row map. It then drives a GridCommand on grid "list" to set precision,
 * editability, the unit combo, the batch, stock quantities and prices. The row map changes as it
 * goes, so later steps such as the stock lookup read values that earlier steps wrote. Prices
 * follow the A3_SC_PriceWay_stktrans preference, which is reloaded for every row.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.a3.business.retail.fetcher.ColBatchGetFetcher;
import com.meltavan.a3.business.retail.fetcher.ColKCSLGetFetcher;
import com.meltavan.a3.business.scmia.process.CostUtil;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.metadata.service.MetaGridReferUtil;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.busutil.ApUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateGridLinePlugin extends SqlPlugin implements SubmitListener {

	@Override
	public void setValue(String key, String value) {

	}

	@SuppressWarnings("unchecked")
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		DbSvr dbSvr = this.getDbService();
		List<Map> lines = (List)bus.getList("list");
		String barcodeid = bus.getString("barcodeid");
		// A null or empty list returns before any command is built, so the form gets nothing.
		if(lines == null || lines.isEmpty())return;
		JsCommand jsc=new JsCommand();
		for(Map line : lines){
			// A row with no barcodeid compares as the empty string, and the match ignores case.
			String barstr = line.get("barcodeid") == null ?"":line.get("barcodeid").toString();
			if(!barcodeid.equalsIgnoreCase(barstr))continue;
			// Every matching row is rebuilt, not only the first, and each one adds its own script
			// sentence.
			jsc.addCommandSentence(getSingleLineContent(bus, line, dbSvr));
		}
		form.sendCommand(jsc);
	}
	
	@SuppressWarnings("unchecked")
	public String getSingleLineContent(DataMsgBus bus, Map line, DbSvr dbSvr) {
		GridCommand gridCommand = new GridCommand("list");
		// The quantity is read before the material merge below, so the amounts use the row's
		// submitted iQTY even if the merge overwrites that key.
		BigDecimal qty = MathUtil.toBigDecimal(line.get("iQTY"));
		
		String rowGUID = CollectionUtil.getStringFromMap(line, "GRID_ROWID");
		//填入物料基本信息
		Object ownRate = line.get("iChangeRate");
		// putAll overwrites any row key that the query also returns. The later checks on
		// iPrecision, iGuaranteeFlag, iSubUnit, iBatchFlag and cAUnitGUID read the merged values.
		line.putAll(getDbService().queryFirstRow(
				"business_a3scm_sautil.getMaterialInfo",
				new DataMsgBus().send("cGUID",
						line.get("cMatGUID"))));
		// The row keeps its own unit's rate (the material info gives the main unit's).
		if (ownRate != null) line.put("iChangeRate", ownRate);
	
		MetaGridReferUtil refUtil = new MetaGridReferUtil(gridCommand, bus,
				"grid", true);
		refUtil.setReferedMeta(rowGUID, line);
		
		// Only two keys do anything here, and each touches its own cells, so the key order does
		// not matter.
		for (Object col : line.keySet()) {
			if ("iPrecision".equals(col)) {
				// A null precision is sent as "0", and the same precision goes to all four
				// quantity columns.
				gridCommand.setCellAccuracy(rowGUID, "iQTY", line.get(col)==null?"0":line.get(col).toString());
				gridCommand.setCellAccuracy(rowGUID, "iUnitQTY", line.get(col)==null?"0":line.get(col).toString());
				gridCommand.setCellAccuracy(rowGUID, "kucunshuliang", line.get(col)==null?"0":line.get(col).toString());
				gridCommand.setCellAccuracy(rowGUID, "keyongshuliang", line.get(col)==null?"0":line.get(col).toString());
			}else if("iGuaranteeFlag".equals(col)){
				// Only the exact value "0" locks the three shelf-life columns; any other value
				// unlocks them.
				if ("0".equalsIgnoreCase(line.get(col).toString())) {
					gridCommand.setCellEditable(rowGUID, "dOverDate", false);
					gridCommand.setCellEditable(rowGUID, "dProduction", false);
					gridCommand.setCellEditable(rowGUID, "iGuaranteeDays", false);				
				}
				else {
					gridCommand.setCellEditable(rowGUID, "dOverDate", true);
					gridCommand.setCellEditable(rowGUID, "dProduction", true);
					gridCommand.setCellEditable(rowGUID, "iGuaranteeDays", true);							
				}
			}
		}
		
		String firstGuid = (String)line.get("cAUnitGUID");
		
		String unitListSQL = "select c.cGUID code," + "cUnitName name from CM_MatUnitRate c where c.cmatguid= ? ";
		
		List unitList = dbSvr.getListResult(unitListSQL,new Object[]{line.get("cMatGUID")});
		
		// If the material has no unit rates, the combo gets one blank option rather than an empty
		// list.
		if(unitList == null || unitList.isEmpty()){
			unitList = new ArrayList();
			Map unitMap = new HashMap();
			unitMap.put("code", "");
			unitMap.put("name", "");
			unitList.add(unitMap);
		}
		
		gridCommand.setComboxCellValue(rowGUID, "cAUnitGUID", unitList);
		// The cell value is "guid,name", with the name taken from cm_unit for the row's
		// cAUnitGUID.
		gridCommand.setCellValue(rowGUID, "cAUnitGUID",firstGuid+ 
				","+ DbSvr.getDbService(null).getStringResult(
				"select cName from cm_unit where cGUID = ?", new Object[] {firstGuid }));
		
		
		// A missing iSubUnit counts as "0" and locks the unit, rate and unit-quantity cells.
		String iSubUnit= (line.get("iSubUnit")==null?"0":line.get("iSubUnit").toString());
		if ("0".equals(iSubUnit)) {
			gridCommand.setCellEditable(rowGUID, "cUnitGUID", false);
			gridCommand.setCellEditable(rowGUID, "iChangeRate", false);
			gridCommand.setCellEditable(rowGUID, "iUnitQTY", false);
		}
		else {
			gridCommand.setCellEditable(rowGUID, "cUnitGUID", true);
			gridCommand.setCellEditable(rowGUID, "iUnitQTY", true);
		}
	
		// A missing iBatchFlag counts as "0", which clears the batch cell and locks it.
		String iBatchFlag= (line.get("iBatchFlag") == null ? "0":line.get("iBatchFlag").toString());
		if ("0".equals(iBatchFlag)){
			gridCommand.setCellEditable(rowGUID, "cBatchGUID", false);
			gridCommand.setCellValue(rowGUID, "cBatchGUID", "");
		}
		else{
			gridCommand.setCellEditable(rowGUID, "cBatchGUID", true);
		}
		// Only flag "1" auto-fills a batch; other non-zero flags leave the batch editable and
		// empty.
		if("1".equals(iBatchFlag)){//获取当前物料的批次信息
			ColBatchGetFetcher cbgf = new ColBatchGetFetcher(getDbService(), bus.get("inflag"), bus.get("headcStoreGUID"),line.get("cMatGUID"));
			List<Map<String, Object>> row = cbgf.getBatchInfo();
			if(row!=null){
				// The first batch row is read by position: 0 is the batch, 1 the production date,
				// 2 the guarantee days and 3 the expiry date. Each value goes both to the grid and
				// to the line map, so the stock lookup below sees the chosen batch.
				Object[] rows = row.get(0).values().toArray();
				gridCommand.setCellValue(rowGUID, "cBatchGUID", rows[0]==null?	"":rows[0].toString());
				line.put("cBatchGUID", rows[0]==null?	"":rows[0].toString());
				gridCommand.setCellValue(rowGUID, "dProduction", rows[1]==null?	"":rows[1].toString());
				line.put("dProduction", rows[1]==null?	"":rows[1].toString());
				gridCommand.setCellValue(rowGUID, "iGuaranteeDays", rows[2]==null?	"":rows[2].toString());
				line.put("iGuaranteeDays", rows[2]==null?	"":rows[2].toString());
				gridCommand.setCellValue(rowGUID, "dOverDate",rows[3]==null?	"":rows[3].toString());
				line.put("dOverDate", rows[3]==null?	"":rows[3].toString());
			}
		}
		//初始化库存数量和可用数量
		ColKCSLGetFetcher cbgf = new ColKCSLGetFetcher(getDbService(), bus.get("cStoreGUID"), 
				line.get("cMatGUID"),line.get("cBatchGUID"),line.get("dOverDate"),
				line.get("iChangeRate"),line.get("iPrecision"));
		// The result has the form "stock$available", and the $ is escaped because split takes a
		// regex. For example, "10$8" gives 10 and 8, while "10" alone leaves the available cell
		// blank.
		String strs = cbgf.getKCSLInfo();
		String[] values = strs.split("\\$");
		if(values.length!=0){
			gridCommand.setCellValue(rowGUID, "kucunshuliang", values[0]);
			gridCommand.setCellValue(rowGUID, "keyongshuliang", values.length > 1 ? values[1] : "");
		}
		
		// The preference is reloaded first so that get returns the latest stored setting.
		Prefer.reLoad("A3_SC_PriceWay_stktrans");
		String priceWay = Prefer.get("A3_SC_PriceWay_stktrans");
		String iInUnitPrice = "";
		Map materialMap = ApUtil.loadMain("CM_Material", "cGUID", line.get("cMatGUID"));
		// 判断优先级设置
		if (StringUtil.isNotBlank(priceWay)) {
			// Setting "1" takes the material's reference price. Setting "2" asks CostUtil for a
			// cost price using the store, the material's iCalWay, iRSFlag 0 and the row quantity.
			// Any other setting leaves the price empty.
			if ("1".equals(priceWay)) {
				iInUnitPrice = StringUtil.isBlank(CollectionUtil.getStringFromMap(materialMap, "iRefPrice")) ? "" : 
						CollectionUtil.getStringFromMap(materialMap, "iRefPrice");
			} else if ("2".equals(priceWay)) {
				Map<String, Object> paramsMap = new HashMap<String, Object>();
				paramsMap.put("cMatGUID", line.get("cMatGUID"));
				paramsMap.put("cStoreGUID", bus.getString("cStoreGUID"));
				paramsMap.put("iCalWay", Integer.parseInt(CollectionUtil.getStringFromMap(materialMap, "iCalWay")));
				paramsMap.put("iRSFlag", 0);
				paramsMap.put("iInQTY", ApUtil.getNumber(line.get("iQTY")));
				iInUnitPrice = CostUtil.getPrice(paramsMap) == null ? "" : CostUtil.getPrice(paramsMap).toString();
			}
		}
		
		// Price and amount cells are written only when a price was found and it is not the text
		// "0". Otherwise those cells keep their current values.
		if(iInUnitPrice !="" && !iInUnitPrice.equals("0")){
			double prices = Double.valueOf(iInUnitPrice);
			gridCommand.setCellValue(rowGUID, "iOutUnitPrice", iInUnitPrice);
			gridCommand.setCellValue(rowGUID, "iInUnitPrice", iInUnitPrice);
			// The amount is price × quantity. For example, price 2.5 and qty 3.7 gives 9.25.
			gridCommand.setCellValue(rowGUID, "iOutAMT", String.valueOf(prices*qty.doubleValue()));
			gridCommand.setCellValue(rowGUID, "iInAMT", String.valueOf(prices*qty.doubleValue()));
			String change = line.get("iChangeRate") == null ? null : line.get("iChangeRate").toString();
			double changeRate = 0;
			// If iChangeRate is missing or holds the text "null", the rate is 0, so the auxiliary
			// unit prices become 0.
			if(!(change==null || change.equalsIgnoreCase("null"))){
				changeRate = Double.valueOf(change);
			}
			// The auxiliary-unit price is the main price times the row's own rate. For example,
			// 2.5 × 12 gives 30.
			gridCommand.setCellValue(rowGUID, "iAOutUnitPrice", String.valueOf(prices*changeRate));
			gridCommand.setCellValue(rowGUID, "iAInUnitPrice", String.valueOf(prices*changeRate));
		}
		
		// Returns only this row's script; doSubmitAction appends it to the shared JsCommand.
		return gridCommand.getScriptContent();
	}

}
