/*
 * Fills one grid row when a material code is chosen in a reference cell. setValue stores the
 * configured SQL, and getSingleReferContent runs it with the code and copies the first result row
 * into cells of the same names. It then prices the row, decides which batch, shelf-life, unit and
 * rate cells may be edited, and returns the accumulated script. getAcSql returns the second
 * configured SQL.
 */
package com.meltavan.a3.business.assembly.fetcher;

import com.meltavan.a3.business.assembly.plugin.AssemblyPriceWayPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.fetcher.GridReferGetter;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.u3Common.busutil.ApUtil;
import com.meltavan.u3Common.plugin.MultipleGridReferGetter;

import java.util.List;
import java.util.Map;

public class AssemblyGridRefer extends MultipleGridReferGetter implements ValueInf, GridReferGetter{

	/**
	 * 参照Sql
	 */
	private SqlInfo referSqlinfo;
	/**
	 * 参照sql语句
	 */
	private String vagsql;
	/**
	 * 参照sql语句
	 */
	private SqlInfo info;
	
	public String getSingleReferContent(GridCommand command, DataMsgBus dataMsgBus,
			String rowId, String code) {
		DbSvr dbSvr = (DbSvr) Context.getBean("dbsvr");
		// The code is bound as the only parameter, so the reference SQL must have exactly one
		// placeholder.
		List ql = dbSvr.getListResult(referSqlinfo.getPureSql(), new Object[]{code});
		// Store cells are blanked before the result is applied, so a code with no match still
		// clears a store left from an earlier material; a store column in the result overwrites
		// these blanks.
		command.setCellValue(rowId, "cStoreGUID", ""); //设置单元格值
		command.setCellValue(rowId, "cStoreName", "");
		command.setCellValue(rowId, "isOrNotCtrlStore", "");
		if(ql != null && !ql.isEmpty()) {
			Map ls = (Map) ql.get(0);
			// Each column of the first row goes to the same-named cell, with null written as an
			// empty string; further rows are ignored.
			for(Object key : ls.keySet()){
				Object 	value = ls.get(key);
				String str = (value == null)?"":value.toString();
				command.setCellValue(rowId, key.toString(), str); //设置单元格值
				if("iPrecision".equals(key)) {
					command.setCellAccuracy(rowId, "iQTY", ls.get(key)==null?"0":ls.get(key).toString());
					command.setCellAccuracy(rowId, "iUnitQTY", ls.get(key)==null?"0":ls.get(key).toString());
				} 
			}
			//辅单位报价
			String billType = dataMsgBus.getString("cBillType");
			// The price depends on this code and the bill type on the bus. iMUnitPrice is written
			// even when the price is blank, but iUnitPrice only when it is not, built from the
			// price and iChangeRate via ApUtil.bigMulti.
			String price = new AssemblyPriceWayPlugin(dbSvr, code, billType).getPrice();
			if(StringUtil.isNotBlank(price)) {
				command.setCellValue(rowId, "iUnitPrice", 
						ApUtil.bigMulti(price, CollectionUtil.getBigDecimal(ls, "iChangeRate")).toString());
			}
			command.setCellValue(rowId, "iMUnitPrice", price);
			
			boolean batchFlag = CollectionUtil.getBoolean(ls, "iBatchFlag", false);
			boolean guaranteeFlag = CollectionUtil.getBoolean(ls, "iGuaranteeFlag", false);
			int rateFlag = CollectionUtil.getBigDecimal(ls, "iRateFlag").intValue();
			String guid =(String) ls.get("cMatGUID");
			
			if(!batchFlag){ //如果物料没开启启用批次管理
				command.setCellValue(rowId, "cBatchGUID", "");
				command.setCellEditable(rowId, "cBatchGUID", false);
				command.setCellValue(rowId, "dOverDate", "");
				command.setCellEditable(rowId, "dOverDate", false);
				command.setCellValue(rowId, "dProduction", "");
				command.setCellEditable(rowId, "dProduction", false);
				command.setCellEditable(rowId, "iGuaranteeDays", false);
			} else { //如果物料管理开启了批次管理
				command.setCellValue(rowId, "cBatchGUID", "");
				command.setCellEditable(rowId, "cBatchGUID", true);
				command.setCellValue(rowId, "dOverDate", "");
				command.setCellEditable(rowId, "dOverDate", true);
				command.setCellValue(rowId, "dProduction", "");
				command.setCellEditable(rowId, "dProduction", true);
				command.setCellEditable(rowId, "iGuaranteeDays", true);
			}
			String isfu = ls.get("iSubUnit") == null?"0":ls.get("iSubUnit").toString(); //是否启用辅单位
			if("0".equals(isfu)) {
				command.setCellEditable(rowId, "cUnitGUID", false);
				command.setCellEditable(rowId, "iChangeRate", false);
			} else {
				command.setCellEditable(rowId, "cUnitGUID", true);
			}
			// This runs after the batch branch and writes the same three date cells again, so the
			// shelf-life flag decides them last: a batch-managed material without shelf life still
			// ends up with them locked.
			if(!guaranteeFlag){ //如果物料保质期没开启
				command.setCellValue(rowId, "dOverDate", "");
				command.setCellEditable(rowId, "dOverDate", false);
				command.setCellValue(rowId, "dProduction", "");
				command.setCellEditable(rowId, "dProduction", false);
				command.setCellEditable(rowId, "iGuaranteeDays", false);
			} else { //如果物料保质期开启
				command.setCellValue(rowId, "dOverDate", "");
				command.setCellEditable(rowId, "dOverDate", true);
				command.setCellValue(rowId, "dProduction", "");
				command.setCellEditable(rowId, "dProduction", true);
				command.setCellEditable(rowId, "iGuaranteeDays", true);
			}
			// This comes after the sub-unit branch, so the rate cell ends up editable only when
			// iRateFlag is 2: a value of 2 unlocks it even with iSubUnit "0", while 1 locks it.
			if(rateFlag!=2) { //如果换算率是固定换算
				command.setCellEditable(rowId, "iChangeRate", false);
			} else { //如果换算率是浮动换算
				command.setCellEditable(rowId, "iChangeRate", true);
			}
			
			// The bus row id is compared as the string "1", so every other row, including a
			// missing id, gets the loose-part type.
			if (!("1".equals(dataMsgBus.getString("rowid")))){// 非第一行时标记为散件
				command.setCellValue(rowId, "type", "散件"); //设置单元格值
			}
		}
		return command.getScriptContent();
	}

	@Override
	public void setValue(String name, String value) {
		// Keys match ignoring case, and a later call under either key of a pair replaces the
		// earlier SqlInfo.
		if("sql".equalsIgnoreCase(name)){
			referSqlinfo = new SqlInfo(value);
		} else if("sqlid".equalsIgnoreCase(name)) {
			referSqlinfo = SqlInfo.createWithId(value);
		} else if("vagsqlid".equalsIgnoreCase(name)) {
			info = SqlInfo.createWithId(value);
		} else if("vagsql".equalsIgnoreCase(name)) {
			info = new SqlInfo(value);
		}
	}

	public String getAcSql(DataMsgBus bus) {
		return info.getSql();
	}
}
