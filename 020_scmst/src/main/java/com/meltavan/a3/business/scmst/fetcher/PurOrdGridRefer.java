/*
 * Fills one grid row after a code is picked in a reference cell. The reference query runs with
 * that code as its only parameter, and each column of the first result row is copied into the cell
 * of the same name. Flags in that row then decide the unit, stock, batch and shelf-life cells.
 * setValue must have set referSqlinfo first, and info before getAcSql is called. Every change is
 * queued on the GridCommand, whose script is returned. When no row matches, this method sets no
 * cells.
 */
package com.meltavan.a3.business.scmst.fetcher;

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

import java.util.List;
import java.util.Map;

public class PurOrdGridRefer extends MultipleGridReferGetter implements ValueInf, GridReferGetter {
	private SqlInfo referSqlinfo;
	private String vagsql;
	private SqlInfo info;
	
	
	/**
	 * Only the first matching row is used, even when the query returns several.
	 */
	@Override
	public String getSingleReferContent(GridCommand command, DataMsgBus bus,
			String rowid, String code) {
	

		//填充其他信息
		DbSvr dbSvr =(DbSvr) Context.getBean("dbsvr");
		// The dbsvr bean is looked up on every call. The SQL text of referSqlinfo gets code as its
		// single positional parameter.
		List<Map> list = dbSvr.getListResult(referSqlinfo.getPureSql(),new Object[]{code});

		if(list!=null&&!list.isEmpty()){
			Map valueMap = list.get(0);
			for (Object object : valueMap.keySet()) {
				Object value = valueMap.get(object);
				String vlaueStr = (value==null)?"":value.toString();
				// Each column name is used as the cell id and null values become empty strings, so
				// every column of the row is written to the grid.
				command.setCellValue(rowid, object.toString(), vlaueStr);
				
				//设置精度
				if("iPrecision".equals(object)){
					// The iPrecision value, or 0 when it is null, becomes the accuracy of five
					// quantity cells. For example, 2 sets iQTY, iAQTY, iAccQTY, iRealQTY and
					// iUnitQTY all to 2.
					command.setCellAccuracy(rowid, "iQTY", valueMap.get(object)==null?"0":valueMap.get(object).toString());
					command.setCellAccuracy(rowid, "iAQTY", valueMap.get(object)==null?"0":valueMap.get(object).toString());
					command.setCellAccuracy(rowid, "iAccQTY", valueMap.get(object)==null?"0":valueMap.get(object).toString());
					command.setCellAccuracy(rowid, "iRealQTY", valueMap.get(object)==null?"0":valueMap.get(object).toString());
					command.setCellAccuracy(rowid, "iUnitQTY", valueMap.get(object)==null?"0":valueMap.get(object).toString());
				}				
			}
			// A missing flag counts as false, which leads to the locked branches below.
			boolean ibatchflag = CollectionUtil.getBoolean(valueMap, "iBatchFlag", false);
			boolean iguaranteeflag = CollectionUtil.getBoolean(valueMap, "iGuaranteeFlag", false);
			String productguid = (String)valueMap.get("cMatGUID");
	 		bus.send("cClassGUID", (String)valueMap.get("cClassGUID"));
	 		//辅单位可编辑设置
	 		String isub = valueMap.get("iSubUnit")==null?"0":valueMap.get("iSubUnit").toString();
	 		// A null iSubUnit is treated as 0, which locks cAUnitGUID and iChangeRate. Any other
	 		// value opens cAUnitGUID and leaves iChangeRate's editability unchanged.
	 		if("0".equals(isub)){
	 			command.setCellEditable(rowid, "cAUnitGUID", false);
	 			command.setCellEditable(rowid, "iChangeRate", false);
	 		}else{
	 			command.setCellEditable(rowid, "cAUnitGUID", true);
	 		}
	 		
	 		command.setCellValue(rowid, "cBarCode", (String)valueMap.get("cBarCode"));
	 		// The stock lookup takes cOutStoreGUID from the bus plus this row's material, batch,
	 		// expiry date, change rate and precision.
	 		ColKCSLGetFetcher kucunfetcher =new ColKCSLGetFetcher(getDbService(),bus.get("cOutStoreGUID") , 
	 				valueMap.get("cMatGUID"),valueMap.get("cBatchGUID"),valueMap.get("dOverDate"),
	 				valueMap.get("iChangeRate"),valueMap.get("iPrecision"));
	 		String kcslInfo =kucunfetcher.getKCSLInfo();
	 		// The result is split on '$'. The first part goes to kucunshuliang and the second, if
	 		// present, to keyongshuliang. For example, '10$8' gives 10 and 8, while '10' or '10$'
	 		// gives 10 and an empty cell.
	 		String [] kcslList=kcslInfo.split("\\$");
	 		if(kcslList!=null&kcslList.length!=0){
	 			command.setCellValue(rowid,"kucunshuliang", kcslList[0]);
	 			command.setCellValue(rowid,"keyongshuliang", kcslList.length > 1 ? kcslList[1] : "");
	 		}
	 		
	 		//先判断是否启用批次
			if(!ibatchflag){
	 			command.setCellValue(rowid, "cBatchGUID", "");
	 			command.setCellEditable(rowid, "cBatchGUID", false);

				command.setCellValue(rowid, "dProduction", "");
				command.setCellEditable(rowid, "dProduction", false);			
		
				command.setCellValue(rowid, "dOverDate", "");
				command.setCellEditable(rowid, "dOverDate", false);			
	 		
				command.setCellEditable(rowid, "iGuaranteeDays", false);
	 		}else{
	 			// With batch tracking, the date and guarantee-day cells open only when
	 			// iGuaranteeFlag is also set. Otherwise the dates are cleared and locked.
	 			command.setCellEditable(rowid, "cBatchGUID", true);
	 			
	 			//判断保质期是否启用
	 			if(!iguaranteeflag){
	 				command.setCellValue(rowid, "dProduction", "");
	 				command.setCellValue(rowid, "dOverDate", "");
	 				command.setCellEditable(rowid, "dProduction", false);
	 				command.setCellEditable(rowid, "dOverDate", false);
	 				command.setCellEditable(rowid, "iGuaranteeDays", false);
	 			}else{
	 				command.setCellEditable(rowid, "dOverDate", true);
	 				command.setCellEditable(rowid, "dProduction", true);
	 				command.setCellEditable(rowid, "iGuaranteeDays", true);
	 			}	 			
	 			// The batch lookup uses inflag and cOutStoreGUID from the bus and this row's
	 			// material. Its first row is read by position, so its values must come in this
	 			// order: batch, production date, guarantee days, expiry date.
	 			ColBatchGetFetcher batchfetcher = new ColBatchGetFetcher(getDbService(),bus.get("inflag") , 
	 					bus.get("cOutStoreGUID") , valueMap.get("cMatGUID"));
	 			List<Map> batchInfo = batchfetcher.getBatchInfo();
				if(batchInfo != null){					
					Map retMap = batchInfo.get(0);
					Object[] values = retMap.values().toArray();
					command.setCellValue(rowid, "cBatchGUID",(values[0] == null ? "":values[0].toString())) ;
					// valueMap is kept in step with the cells, so later reads of it see the
					// looked-up batch data.
					valueMap.put("cBatchGUID", values[0] == null ? "":values[0].toString());
					command.setCellValue(rowid, "dProduction", (values[1] == null ? "":values[1].toString()));
					valueMap.put("dProduction", (values[1] == null ? "":values[1].toString()));
					command.setCellValue(rowid, "iGuaranteeDays", (values[2] == null ? "":values[2].toString()));
					valueMap.put("iGuaranteeDays", (values[2] == null ? "":values[2].toString()));
					command.setCellValue(rowid, "dOverDate", (values[3] == null ? "":values[3].toString()));
					valueMap.put("dOverDate", (values[3] == null ? "":values[3].toString()));
					
				}
	 		}
 			
		}		
		
		// The script built up on command is returned whether or not a row was found.
		return command.getScriptContent();
	}

	
	@Override
	public void setValue(String tag, String value) {
		// sql or sqlid sets the reference query, and vagsql or vagsqlid sets the query that
		// getAcSql returns. Tags are compared case-insensitively, a later call overwrites an
		// earlier one, and unknown tags are ignored.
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
	 * The bus is not used. info is null unless a vagsql or vagsqlid tag was set.
	 */
	public String getAcSql(DataMsgBus bus) {
		return info.getSql();
	}

	

}
