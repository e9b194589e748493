/*
 * Fills one grid row when a reference code is picked, reading the row id and the code from the
 * bus. The reference query runs with that code, and each column of the first result row is copied
 * into the cell of the same name. Precision is applied to seven quantity cells, and iSubUnit locks
 * or opens the unit cell. Batch and shelf-life cells are cleared and made editable or not by the
 * row's flags. dDate becomes the day before the SC initial period begins. setValue must have set
 * the reference query beforehand.
 */
package com.meltavan.a3.business.scmst.fetcher;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.fetcher.GridReferGetter;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.u3Common.busutil.ApUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class StCheckGridRefer implements ValueInf, GridReferGetter	 {
	private SqlInfo referSqlinfo;
	private String vagsql;
	private SqlInfo info;
	
	/**
	 * The caller must put rowid and code on the bus before this runs. The command's script is
	 * returned whether or not a row matches.
	 */
	public String getReferContent(GridCommand command, DataMsgBus bus) {
		String rowid =bus.getString("rowid");
		String code=bus.getString("code");
		DbSvr dbSvr =(DbSvr) Context.getBean("dbsvr");
		// code is the single positional parameter of the reference SQL.
		List<Map> list = dbSvr.getListResult(referSqlinfo.getPureSql(),new Object[]{code});
		
		if(list!=null&&!list.isEmpty()){
			Map valueMap = list.get(0);
			for (Object object : valueMap.keySet()) {
				Object value = valueMap.get(object);
				String vlaueStr = (value==null)?"":value.toString();
				command.setCellValue(rowid, object.toString(), vlaueStr);
				//设置精度
				if("iPrecision".equals(object)){
					// The iPrecision value, or 0 when it is null, sets the accuracy of seven
					// cells. These are the four base quantities and iAAccQTY, iARealQTY and iAQTY.
					command.setCellAccuracy(rowid, "iQTY", valueMap.get(object)==null?"0":valueMap.get(object).toString());
					command.setCellAccuracy(rowid, "iAccQTY", valueMap.get(object)==null?"0":valueMap.get(object).toString());
					command.setCellAccuracy(rowid, "iRealQTY", valueMap.get(object)==null?"0":valueMap.get(object).toString());
					command.setCellAccuracy(rowid, "iUnitQTY", valueMap.get(object)==null?"0":valueMap.get(object).toString());
					
					command.setCellAccuracy(rowid, "iAAccQTY", valueMap.get(object)==null?"0":valueMap.get(object).toString());
					command.setCellAccuracy(rowid, "iARealQTY", valueMap.get(object)==null?"0":valueMap.get(object).toString());
					command.setCellAccuracy(rowid, "iAQTY", valueMap.get(object)==null?"0":valueMap.get(object).toString());
				}		
			}

			// Publishes the row's cClassGUID on the bus.
			bus.send("cClassGUID", (String)valueMap.get("cClassGUID"));
			//辅单位可编辑设置
			String isub = valueMap.get("iSubUnit")==null?"0":valueMap.get("iSubUnit").toString();
			// A null or 0 iSubUnit locks cUnitGUID and iChangeRate. Any other value opens
			// cUnitGUID only.
			if("0".equals(isub)){
				command.setCellEditable(rowid, "cUnitGUID", false);
				command.setCellEditable(rowid, "iChangeRate", false);
			}else{
				command.setCellEditable(rowid, "cUnitGUID", true);
			}

			boolean ibatchflag = CollectionUtil.getBoolean(valueMap, "iBatchFlag", false);
			boolean iguaranteeflag = CollectionUtil.getBoolean(valueMap, "iGuaranteeFlag", false);
			String productguid = (String)valueMap.get("cMatGUID");

			//先判断是否启用批次
			if(!ibatchflag){
				command.setCellValue(rowid, "cBatchGUID", "");
				command.setCellEditable(rowid, "cBatchGUID", false);
				command.setCellValue(rowid, "dOverDate", "");
				command.setCellValue(rowid, "dProduction", "");
				command.setCellEditable(rowid, "dOverDate", false);
				command.setCellEditable(rowid, "dProduction", false);			
				command.setCellEditable(rowid, "iGuaranteeDays", false);
			}else{
				// With batch tracking, the batch cell is left empty but editable.
				command.setCellValue(rowid, "cBatchGUID", "");
				command.setCellEditable(rowid, "cBatchGUID", true);
			}

			//判断保质期是否启用
			if(!iguaranteeflag){
				command.setCellValue(rowid, "dOverDate", "");
				command.setCellValue(rowid, "dProduction", "");
				command.setCellEditable(rowid, "dOverDate", false);			
				command.setCellEditable(rowid, "dProduction", false);
				command.setCellEditable(rowid, "iGuaranteeDays", false);
			}else{
				// Both shelf-life branches clear the dates, so dates copied from the row never
				// remain.
				command.setCellValue(rowid, "dOverDate", "");
				command.setCellEditable(rowid, "dOverDate", true);	
				command.setCellValue(rowid, "dProduction", "");
				command.setCellEditable(rowid, "dProduction", true);
				command.setCellEditable(rowid, "iGuaranteeDays", true);
			}	 	

			//单据日期取期初开始日期的前一天
			Date selectDate = (Date) ApUtil.getInitPeriodDate("SC").get("begin");
			Date preSelectDate = DateUtil.preDay(selectDate);		
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String beforDate = sdf.format(DateUtil.preDay(selectDate));

			command.setCellValue(rowid, "dDate", sdf.format(DateUtil.preDay(selectDate)));	
		}		

		return command.getScriptContent();
	}

	@Override
	public void setValue(String tag, String value) {
		// sql or sqlid sets the reference query, and vagsql or vagsqlid sets the query for
		// getAcSql. Tags are case-insensitive and others are ignored.
		if("sql".equalsIgnoreCase(tag)){
			referSqlinfo = new SqlInfo(value);
		}else if("sqlid".equalsIgnoreCase(tag)){
			referSqlinfo = SqlInfo.createWithId(value);
		}else if("vagsqlid".equalsIgnoreCase(tag)){
			info = SqlInfo.createWithId(value);
		}else if("vagsql".equalsIgnoreCase(tag)){
			info = new SqlInfo(value);
		}
	}

	/**
	 * info is null unless a vagsql or vagsqlid tag was set. The bus argument is unused.
	 */
	public String getAcSql(DataMsgBus bus) {
		return info.getSql();
	}
}
