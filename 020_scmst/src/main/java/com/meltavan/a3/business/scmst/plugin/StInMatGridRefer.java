/*
 * Serves as the material reference of a stock in/out grid. getSingleReferContent loads the chosen
 * material through the named query all_Material_refer and copies its columns into the row. It
 * fills the stock figures, picks the first batch for batch-managed materials, then calls
 * setRowCellAttribute, which decides which batch, date and unit cells stay editable and fills the
 * unit combo. The queued grid commands come back as script text, and an unknown GUID blanks the
 * row's material fields instead. setValue stores the SQL for the reference list in info and
 * getAcSql returns it, so setValue must run first.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.a3.business.retail.fetcher.ColBatchGetFetcher;
import com.meltavan.a3.business.retail.fetcher.ColKCSLGetFetcher;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.fetcher.GridReferGetter;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.u3Common.plugin.MultipleGridReferGetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 出入库单物料编码的参照
 * 
 */
public class StInMatGridRefer extends MultipleGridReferGetter implements ValueInf, GridReferGetter {
	private String grid;
	private String vagsql;
	private SqlInfo info;
	public String getGrid() {
		return grid;
	}
	public void setGrid(String grid) {
		this.grid = grid;
	}
	
	/**
	 * 根据选取的物料GUID把该行变为选取的物料。
	 */
	public String getSingleReferContent(GridCommand gc, DataMsgBus bus, String rowid, String cMatGUID) {
		Map matInfo = null;
		DbSvr dbSvr = (DbSvr) Context.getBean("dbsvr");
		SqlInfo sqlinfo = SqlInfo.createWithId("business_st_stinout.all_Material_refer");

		String sql = sqlinfo.getPureSql();

		// The GUID is bound as a parameter, and only the first result row is used.
		List list = dbSvr.getListResult(sql,new Object[] { cMatGUID });

		if (list != null && (!list.isEmpty())) 
		{
			matInfo = (Map) list.get(0);
			// 设置新物料精度
			gc.setCellAccuracy(rowid, "iQTY",matInfo.get("iPrecision") == null ? "0": matInfo.get("iPrecision").toString());
			// As for iQTY above, a null precision gives 0 decimals.
			gc.setCellAccuracy(rowid, "iUnitQTY", matInfo.get("iPrecision") == null ? "0" : matInfo.get("iPrecision").toString());
			
			// Batch and date cells are cleared first, so values left by the previous material
			// survive only if the query or the batch lookup below refills them.
			gc.setCellValue(rowid, "cBatchGUID", "");
			gc.setCellValue(rowid, "iGuaranteeDays", "");
			gc.setCellValue(rowid, "dOverDate", "");
			// Every returned column is written to the cell of the same name, with null written as
			// empty text.
			for (Object object : matInfo.keySet())
			{
				Object o = matInfo.get(object);
				String value = o == null ? "" :o.toString();
				gc.setCellValue(rowid, object.toString(),value);
			}
			ColKCSLGetFetcher fetcher = new ColKCSLGetFetcher(
					getDbService(),
					bus.get("headcStoreGUID"),
					matInfo.get("cMatGUID"),
					matInfo.get("cBatchGUID"),
					matInfo.get("dOverDate"),
					matInfo.get("iChangeRate"),
					matInfo.get("iPrecision"));
			
		 	// The stock info is text split on $: the first part goes to kucunshuliang and the
		 	// second, if present, to keyongshuliang. For example, 10$8 gives 10 and 8, while 10
		 	// alone leaves the second cell blank.
		 	String[] kcsl = fetcher.getKCSLInfo().split("\\$");

			if(kcsl.length != 0){
				gc.setCellValue(rowid, "kucunshuliang",kcsl[0]);
				gc.setCellValue(rowid, "keyongshuliang",kcsl.length > 1 ? kcsl[1] : "");
			}
			
			// 判断批次标记
			if (CollectionUtil.getBoolean(matInfo, "iBatchFlag", false)) {
				List list2 = (new ColBatchGetFetcher(getDbService(), bus.get("inflag"), bus.get("cStoreGUID"),
						matInfo.get("cMatGUID"))).getBatchInfo();
				// 设置批次信息
				if (list2 != null && !list2.isEmpty()) {
					// 获取第一批次信息。
					Object[] values = ((Map) list2.get(0)).values().toArray();
					
					// Values are read by position from the first batch row: 0 batch, 1 production
					// date, 2 guarantee days, 3 overdue date. This relies on that row's map
					// keeping the query's column order and holding at least four entries. Each
					// value also goes into matInfo so that setRowCellAttribute sees the batch
					// dates.
					gc.setCellValue(rowid, "cBatchGUID", values[0] == null?"":values[0].toString());
					matInfo.put("cBatchGUID", values[0] == null?"":values[0].toString());
					gc.setCellValue(rowid, "dProduction", values[1]==null?"":values[1].toString());
					
					matInfo.put("dProduction", values[1]==null?"":values[1].toString());
					
					gc.setCellValue(rowid, "iGuaranteeDays", values[2] == null?"":values[2].toString());
					matInfo.put("iGuaranteeDays", values[2] == null?"":values[2].toString());
					gc.setCellValue(rowid, "dOverDate", values[3] == null?"":values[3].toString());
					matInfo.put("dOverDate", values[3] == null?"":values[3].toString());
				}
			}
			// 设置行属性 配套要变化的东西。
			setRowCellAttribute(gc, rowid, matInfo, true);
		} else
		{
			// No match: the row's material, unit, quantity and flag fields are blanked in one
			// update, and setRowCellAttribute is not called.
			Map emmap = new HashMap();
			emmap.put("cMatGUID", "");
			emmap.put("cMatCode", "");
			emmap.put("cMatName", "");
			emmap.put("cSpec", "");
			emmap.put("cUnitGUID", "");
			emmap.put("iQTY", "");
			emmap.put("cMUnitGUID", "");
			emmap.put("iUnitQTY", "");
			emmap.put("cMUnitName", "");
			emmap.put("iBatchFlag", "");
			emmap.put("iGuaranteeFlag", "");
			emmap.put("iRateFlag", "");
			emmap.put("iChangeRate", "");
			emmap.put("cGUID", "");
			gc.updateRow(rowid, emmap);
		}
		return gc.getScriptContent();
	}



	/**
	 * 设置单元格属性，即是否可编辑
	 * @param gc
	 * @param rowid
	 * @param matInfo
	 * @param isFirstSelect
	 */
	public static void setRowCellAttribute(GridCommand gc,
			String rowid, Map matInfo, boolean isFirstSelect) {
		// Nothing is done without material data, a grid or a row id.
		if (matInfo == null || matInfo.isEmpty() || gc == null || StringUtils.isEmpty(rowid))
		{
			return;
		}
		boolean ibatchFlag = CollectionUtil.getBoolean(matInfo, "iBatchFlag",
				false);
		boolean iguaranteeFlag = CollectionUtil.getBoolean(matInfo,
				"iGuaranteeFlag", false);
		String dproduction = CollectionUtil.getStringFromMap(matInfo,
				"dProduction");
		String dOverdate = CollectionUtil
				.getStringFromMap(matInfo, "dOverDate");
		String iRateFlag = matInfo.get("iRateFlag") == null ? "0" : matInfo
				.get("iRateFlag").toString();
		String uClass = (String) matInfo.get("uClass");
		String cUnitGUID = (String) matInfo.get("cUnitGUID");
		boolean iIsSubUnit = CollectionUtil.getBoolean(matInfo, "iSubUnit",
				false);
		// On first selection, a material without batch control has its batch and date cells
		// cleared and locked. With batch control the batch cell is editable, and the date cells
		// are cleared and locked unless guarantee control is also on.
		if (isFirstSelect) {
			if (!ibatchFlag) {
				gc.setCellValue(rowid,"cBatchGUID","");
				gc.setCellValue(rowid,"dProduction","");
				gc.setCellValue(rowid,"dOverDate","");
				gc.setCellEditable(rowid, "cBatchGUID",false);
				gc.setCellEditable(rowid, "dOverDate",false);
				gc.setCellEditable(rowid, "dProduction",false);
				gc.setCellEditable(rowid, "iGuaranteeDays",false);
			} else {
				gc.setCellEditable(rowid, "cBatchGUID",true);

				if (!iguaranteeFlag) {
					gc.setCellValue(rowid,"dProduction","");
					gc.setCellValue(rowid,"dOverDate","");
					gc.setCellEditable(rowid, "dProduction",false);
					gc.setCellEditable(rowid, "dOverDate",false);
					gc.setCellEditable(rowid, "iGuaranteeDays",false);
				} else 
				{

					gc.setCellEditable(rowid, "dOverDate",true);
					gc.setCellEditable(rowid, "dProduction",true);
					gc.setCellEditable(rowid, "iGuaranteeDays",true);
				}
			}

		}
		DbSvr dServer = DbSvr.getDbService(null);
		// Offers the active units (iStatus 1) of the material's unit class. An empty result
		// becomes one blank entry, so the combo still gets a list.
		List list = dServer.getListResult("select c.cGUID code,cName name from CM_Unit c where c.cClassGUID= ? and c.iStatus=1",
				new Object[] { uClass });
		
		if (list == null || list.isEmpty() ) 
		{
			list = new ArrayList();
			Map map = new HashMap();
			map.put("code", "");
			map.put("name", "");
			list.add(map);
		}
		gc.setComboxCellValue(rowid,"cUnitGUID",list);
		String cUnitName = dServer.getStringResult("select cName from cm_unit where cGUID = ?",new Object[]{cUnitGUID});
		// The cell value is the unit GUID and name joined by a comma, e.g. U1,Box.
		gc.setCellValue(rowid,"cUnitGUID",cUnitGUID+","+cUnitName);
		if (isFirstSelect) 
		{
			
			// Unit editability follows iRateFlag, where null counts as 0. Flag 1 lets the unit
			// change, 0 locks it, and 2 also unlocks the rate. iUnitQTY stays locked in every
			// branch, and any other flag leaves the cells as they were. A material without
			// sub-units has all three cells locked.
			if (iIsSubUnit) {
				if ("1".equals(iRateFlag)) {
					gc.setCellEditable(rowid, "cUnitGUID",true);
					gc.setCellEditable(rowid, "iUnitQTY",false);
					gc.setCellEditable(rowid, "iChangeRate",false);
					
				} else if ("0".equals(iRateFlag)) {
					gc.setCellEditable(rowid, "cUnitGUID",false);
					gc.setCellEditable(rowid, "iUnitQTY",false);
					gc.setCellEditable(rowid, "iChangeRate",false);
				} else if ("2".equals(iRateFlag)) {
					gc.setCellEditable(rowid, "cUnitGUID",true);
					gc.setCellEditable(rowid, "iUnitQTY",false);
					gc.setCellEditable(rowid, "iChangeRate",true);
				}
			} else {
				gc.setCellEditable(rowid, "cUnitGUID",false);
				gc.setCellEditable(rowid, "iUnitQTY",false);
				gc.setCellEditable(rowid, "iChangeRate",false);
			}
		}
	}
	/**
	 * Keys match case-insensitively: vagsqlid loads a named SQL, vagsql takes the value as SQL
	 * text, and other keys are ignored. The last matching call wins.
	 */
	public void setValue(String key, String value) {
		if("vagsqlid".equalsIgnoreCase(key))
		{
			this.info = SqlInfo.createWithId(value);
		}else if ("vagsql".equalsIgnoreCase(key))
		{
			info = new SqlInfo(value);
		}
	}
	/**
	 * Returns the SQL stored by setValue; info is null until then.
	 */
	public String getAcSql(DataMsgBus bus) {
		return info.getSql();
	}
}
