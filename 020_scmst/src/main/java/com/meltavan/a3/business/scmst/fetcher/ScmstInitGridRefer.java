/*
 * Fills one grid row of an initial-period entry from the reference query for a picked code. Each
 * column of the first matching row is copied into the cell of the same name, and precision is
 * applied to four quantity cells. Batch and shelf-life cells are then cleared and opened or locked
 * by the row's flags. Finally the row date is set to the day before the SC initial period begins.
 * setValue must supply the reference query before any lookup.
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
import com.meltavan.u3Common.plugin.MultipleGridReferGetter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ScmstInitGridRefer extends MultipleGridReferGetter implements ValueInf, GridReferGetter {
	private SqlInfo referSqlinfo;
	private String vagsql;
	private SqlInfo info;
	
	
	@Override
	public String getSingleReferContent(GridCommand command, DataMsgBus bus,
			String rowid, String code) {
		//填充其他信息
		DbSvr dbSvr =(DbSvr) Context.getBean("dbsvr");
		// code is the only positional parameter of the reference SQL.
		List<Map> list = dbSvr.getListResult(referSqlinfo.getPureSql(),new Object[]{code});
		if(list!=null&&!list.isEmpty()){
			Map valueMap = list.get(0);
			for (Object object : valueMap.keySet()) {
				Object value = valueMap.get(object);
				String vlaueStr = (value==null)?"":value.toString();
				command.setCellValue(rowid, object.toString(), vlaueStr);
				
				//设置精度
				if("iPrecision".equals(object)){
					command.setCellAccuracy(rowid, "iQTY", valueMap.get(object)==null?"0":valueMap.get(object).toString());
					command.setCellAccuracy(rowid, "iAccQTY", valueMap.get(object)==null?"0":valueMap.get(object).toString());
					command.setCellAccuracy(rowid, "iRealQTY", valueMap.get(object)==null?"0":valueMap.get(object).toString());
					command.setCellAccuracy(rowid, "iUnitQTY", valueMap.get(object)==null?"0":valueMap.get(object).toString());
				}				
			}
			boolean ibatchflag = CollectionUtil.getBoolean(valueMap, "iBatchFlag", false);
			boolean iguaranteeflag = CollectionUtil.getBoolean(valueMap, "iGuaranteeFlag", false);
			String productguid = (String)valueMap.get("cMatGUID");
	 		
			//先判断是否启用批次
			if(!ibatchflag){
	 			command.setCellValue(rowid, "cBatchGUID", "");
				command.setCellValue(rowid, "dProduction", "");
				command.setCellValue(rowid, "dOverDate", "");
	 			command.setCellEditable(rowid, "cBatchGUID", false);
				command.setCellEditable(rowid, "dProduction", false);			
				command.setCellEditable(rowid, "dOverDate", false);			
				command.setCellEditable(rowid, "iGuaranteeDays", false);
	 		}else{
	 			// With batch tracking on, the batch cell is left empty but editable.
	 			command.setCellValue(rowid, "cBatchGUID", "");
	 			command.setCellEditable(rowid, "cBatchGUID", true);
	 		}	 	
			
			//判断保质期是否启用
 			if(!iguaranteeflag){
 				command.setCellValue(rowid, "dOverDate", "");
 				command.setCellValue(rowid, "dProduction", "");
 				command.setCellEditable(rowid, "dProduction", false);
 				command.setCellEditable(rowid, "dOverDate", false);
 				command.setCellEditable(rowid, "iGuaranteeDays", false);
 			}else{
 				// The dates are cleared in both branches, so no dates copied from the row survive.
 				command.setCellValue(rowid, "dOverDate", "");
 				command.setCellValue(rowid, "dProduction", "");
 				command.setCellEditable(rowid, "dProduction", true);
 				command.setCellEditable(rowid, "dOverDate", true);
 				command.setCellEditable(rowid, "iGuaranteeDays", true);
 			}	 	
			
			//单据日期取期初开始日期的前一天
			Date selectDate = (Date) ApUtil.getInitPeriodDate("SC").get("begin");
			Date preSelectDate = DateUtil.preDay(selectDate);		
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String beforDate = sdf.format(DateUtil.preDay(selectDate));
			command.setCellValue(rowid, "dDate", sdf.format(DateUtil.preDay(selectDate)));				
		}		
		// The script built up on command is returned, including when no row matched.
		return command.getScriptContent();
	}

	@Override
	public void setValue(String tag, String value) {
		// sql or sqlid sets the reference query, and vagsql or vagsqlid sets the query that
		// getAcSql returns. Matching is case-insensitive and unknown tags are ignored.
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
	 * info is null unless a vagsql or vagsqlid tag was set. The bus is not read.
	 */
	public String getAcSql(DataMsgBus bus) {
		return info.getSql();
	}
}
