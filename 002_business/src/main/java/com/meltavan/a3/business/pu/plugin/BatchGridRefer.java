/*
 * Fills a grid row after a batch is picked in a reference; the pick arrives as a $-separated
 * string of batch GUID, production date, guarantee days, expiry date and quantity.
 * getSingleReferContent finds the material through the configured sqlid using the bus's cMatCode
 * and merges in the material details. It then resets the row's amounts, copies the material and
 * batch fields into cells, prices the row through UpdatePricePlugin's getPriceList and getBPrice,
 * and adds stock quantities from ColKCSLGetFetcher. setValue must supply sqlid before a lookup and
 * querysql before getAcSql.
 */
package com.meltavan.a3.business.pu.plugin;

import com.meltavan.a3.business.retail.fetcher.ColKCSLGetFetcher;
import com.meltavan.a3.business.sa.util.fetcher.SaMaterialFetcher;
import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.metadata.service.MetaGridReferUtil;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.u3Common.plugin.MultipleGridReferGetter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

public class BatchGridRefer extends MultipleGridReferGetter  {

	private SqlInfo querysql ,unitSql;
	private String sqlid;


	@Override
	public String getSingleReferContent(GridCommand command, DataMsgBus bus, String rowid, String batchInfo) {
		// Splits on a literal $; a string without $ yields one element, and then only the
		// cBatchGUID cell is set.
		String[] batchInfos 	= batchInfo.split("\\$");
		String matCode 			= bus.getString("cMatCode");
		// GRID_COLUMNNUM minus one gives a row index, and ccc is the client expression text for
		// that row's id; for example 5 gives PT.wid('list').getRowId('4').
		String aaa = (Integer.parseInt(bus.getString("GRID_COLUMNNUM")) - 1) + "";
		String ccc = "PT.wid('list').getRowId('" + aaa + "')";
		DbSvr dbsvr = (DbSvr) Context.getBean("dbsvr");
		String post_iNum = bus.getValue("iUnitQTY") == null ? "0" : bus.getValue("iUnitQTY").toString(); 
		// The query below receives the bus, which now carries the material code under the key
		// code.
		bus.send("code", matCode);
		List<Map> searcheList 	= dbsvr.queryForList(this.sqlid, bus);
		String tax = "";	
		
		if (searcheList == null || searcheList.isEmpty()) {
			// 未查询到数据
			command.setCellValue(rowid, "cBatchGUID", batchInfo);
			
		} else {
			Map sue = searcheList.get(0);
			// Material details for the first row's cMatGUID are merged over that row, so on a
			// duplicate key the material info wins.
			Map map = getDbService().queryFirstRow("business_a3scm_sautil.getMaterialInfo",  new DataMsgBus().send("cGUID",sue.get("cMatGUID")));
			sue.putAll(map);
			// Only input containing a $ fills the row; indexes 0 to 4 of the split are read.
			if(batchInfo.indexOf("$")!=-1){
				String cBatchGUID  	= batchInfos[0];
				String dProduction 	= batchInfos[1];
				String iGuaranteeDays 	= batchInfos[2];
				String dOverDate 	= batchInfos[3];
				String iQTY 		= batchInfos[4];
				
				//当前行重新参照时只带出批次和数量
	             if (rowid.equals(ccc)) {
	            	 // When rowid equals the ccc text, only the batch and a non-zero quantity
	            	 // change, and the method returns early, skipping prices and stock.
	            	 command.setCellValue(rowid, "cBatchGUID", cBatchGUID);
	            	 if(MathUtil.getBigDecimal(iQTY).compareTo(new BigDecimal(0)) !=0){
	      			 	command.setCellValue(rowid, "iQTY", iQTY);
	      			 	//参照带出数量后触发listchange事件
	      			 	String script = "disgridChange(2,"+rowid+",'iQTY',"+toNumberLiteral(iQTY)+",'a','');";
	            		// Replays the iQTY change through disgridChange so dependent columns
	            		// recalculate; toNumberLiteral keeps the script numeric.
	            		command.setOtherScript(script);
		      		}
	            	 return command.getScriptContent();
				}
	            
				// Metadata mapping for the merged row is applied first; the defaults below then
				// reset the amount cells.
				new MetaGridReferUtil(command,bus,"grid",true).setReferedMeta(rowid, sue);
				
				
				String iNoteType  	= bus.getString("iNoteType");
				//设置默认值
				command.setCellValue(rowid,"iQTY", "0");
				command.setCellValue(rowid,"iQuotedPrice", "0");
				command.setCellValue(rowid,"iQuotedAMT", "0");
				command.setCellValue(rowid,"iDisRate", "100");
				command.setCellValue(rowid,"iDisAMT", "0");
				command.setCellValue(rowid,"iUnitQTY", "0");
				command.setCellValue(rowid,"iUnitPrice", "0");
				command.setCellValue(rowid,"iAMT", "0");
				command.setCellValue(rowid,"iTaxPrice", "0");
				// Note type 0 or 1 forces a zero tax rate, while other types leave tax empty at
				// this point.
				if(iNoteType!=null && ("0".equals(iNoteType) || "1".equals(iNoteType))){
					command.setCellValue(rowid,"iTaxRate", "0");
				}else{
					command.setCellValue(rowid,"iTaxRate", tax);
				}
				command.setCellValue(rowid,"iTax", "0");
				command.setCellValue(rowid,"iTotal", "0");
				command.setCellValue(rowid,"iReturnTotal","0");
				
				// A missing tax rate falls back to the U3_ST_TaxPrecision preference value.
				if(sue.get("iTaxRate")==null){
					sue.remove("iTaxRate");
					sue.put("iTaxRate", Prefer.get("U3_ST_TaxPrecision").toString());
					
				}
				// note types 0 and 1 keep rate 0 through the copy below and in the prices
				tax = iNoteType != null && ("0".equals(iNoteType) || "1".equals(iNoteType)) ? "0" : sue.get("iTaxRate").toString();
				sue.put("iTaxRate", tax);
				// Batch fields from the reference overwrite the merged row; guarantee days are
				// overwritten only when given.
				sue.put("cBatchGUID",cBatchGUID);
				sue.put("dProduction", dProduction);
				if(iGuaranteeDays != null && !"".equals(iGuaranteeDays)){
					sue.put("iGuaranteeDays", iGuaranteeDays);
				}
				sue.put("dOverDate", dOverDate);
				sue.put("iQTY", iQTY);
				// Every merged field is written to the cell of the same key, with null written as
				// empty; iPrecision also sets the input accuracy of the four quantity columns.
				for (Object key : sue.keySet()) {
					if ("iPrecision".equals(key)) {
						// 设置录入精度
						command.setCellAccuracy(rowid, "iQTY",sue.get(key) == null ? "0" : sue.get(key).toString());
						command.setCellAccuracy(rowid, "iUnitQTY",sue.get(key) == null ? "0" : sue.get(key).toString());
						command.setCellAccuracy(rowid, "iReturnTotal",sue.get(key) == null ? "0" : sue.get(key).toString());
						command.setCellAccuracy(rowid, "kucunshuliang",sue.get(key) == null ? "0" : sue.get(key).toString());
					}
					command.setCellValue(rowid, key.toString(), sue.get(key) == null ? "" : sue.get(key).toString());
					
				}
				
				// cBatchGUID is editable only for materials flagged iBatchFlag; the guarantee and
				// date cells are locked in every case.
				if (!CollectionUtil.getBoolean(sue, "iBatchFlag", false)) {
					command.setCellEditable(rowid, "cBatchGUID", false);
				}else{
					command.setCellEditable(rowid, "cBatchGUID", true);
				}
				boolean iGuaranteeFlag = CollectionUtil.getBoolean(sue,"iGuaranteeFlag", false);
				command.setCellEditable(rowid, "iGuaranteeDays", false);
				command.setCellEditable(rowid, "dProduction", false);
				command.setCellEditable(rowid, "dOverDate", false);
				
				// 取价
				String cSupGUID = bus.getValue("cSupGUID") == null ? "" : bus.getValue("cSupGUID").toString();
				String cBillType = bus.getString("cBillType");
				String cMatGUID = sue.get("cMatGUID") == null ? "" : sue.get("cMatGUID").toString();
				// A null iChangeRate counts as 1 when the price is scaled.
				BigDecimal mainrate = new BigDecimal(sue.get("iChangeRate") == null ? "1"
						: sue.get("iChangeRate").toString());
				UpdatePricePlugin plugin = new UpdatePricePlugin();
				// The price lookup here uses quantity zero rather than the batch quantity.
				String sBPrice = plugin.getBPrice(plugin.getPriceList(dbsvr, cMatGUID, cSupGUID, BigDecimal.ZERO, cBillType),
						mainrate);
				// The price rule comes from A3_SC_PriceRule_puIn, while getPriceList reads
				// A3_SC_PriceRule_CSEPUIn for its vendor query.
				String priceRule = Prefer.get("A3_SC_PriceRule_puIn");
				int prefs = Integer.valueOf(OutputFormatPlugin.getPreferValue("U3_ST_PricePrecision"));
				if (!"".equals(sBPrice)) {
					String fmPrice = OutputFormatPlugin.getFmStringWithScale(sBPrice, prefs);
					BigDecimal price = new BigDecimal(fmPrice);
					command.setCellValue(rowid, "iQuotedPrice", fmPrice);
					// Rule 1: the quote is tax-inclusive, and unit price = quote ÷ (1 + tax%),
					// half up at the quote's scale; for example 11.30 at tax 13 gives 10.00.
					if ("1".equalsIgnoreCase(priceRule)) {
						// 报价为含税单价
						command.setCellValue(rowid, "iTaxPrice", fmPrice);
						command.setCellValue(rowid, "iUnitPrice",
								price.divide(new BigDecimal(tax).multiply(new BigDecimal("0.01"))
								.add(BigDecimal.ONE), RoundingMode.HALF_UP).toString());
					} else {
						// 报价为无税单价
						command.setCellValue(rowid, "iUnitPrice", fmPrice);
						// Otherwise unit price = quote and tax price = quote × (1 + tax%); for
						// example 10.00 at tax 13 gives 11.3000.
						command.setCellValue(rowid, "iTaxPrice",
								price.multiply(new BigDecimal(tax).multiply(new BigDecimal("0.01"))
								.add(BigDecimal.ONE)).toString());
					}
				} else {
					// When no price is found, zero at the price precision is written to all three
					// price cells.
					String fmPrice = OutputFormatPlugin.getFmStringWithScale("0", prefs);
					command.setCellValue(rowid, "iQuotedPrice", fmPrice);
					command.setCellValue(rowid, "iTaxPrice", fmPrice);
					command.setCellValue(rowid, "iUnitPrice", fmPrice);
				}
				// Fires the iQTY change with the batch quantity so the client recalculates
				// amounts.
				String script = "disgridChange(2," + rowid + ",'iQTY'," + toNumberLiteral(iQTY) + "," + 0 + ",'');";
				command.setOtherScript(script);
				
				// 库存数量 可用数量
				String[] kcslInfos = new ColKCSLGetFetcher(this.getDbService(), bus.getString("cStoreGUID"),
						sue.get("cMatGUID"), cBatchGUID, dOverDate, sue.get("iChangeRate"), sue.get("iPrecision"))
						.getKCSLInfo().split("\\$");
				// Stock info is $-separated: the first part is the stock quantity and the second,
				// when present, the available quantity.
				if (kcslInfos.length != 0) {
					command.setCellValue(rowid, "kucunshuliang", kcslInfos[0]);
					command.setCellValue(rowid, "keyongshuliang", kcslInfos.length > 1 ? kcslInfos[1] : "");
				}
				command.setCellValue(rowid, "cStoreGUID", bus.getString("cStoreGUID"));
				command.setCellValue(rowid, "cStoreName", bus.getString("cStoreName"));
				command.setCellValue(rowid, "cStoreCode", bus.getString("cStoreCode"));
				command.setCellValue(rowid, "isOrNotCtrlStore", bus.getString("isOrNotCtrlStore"));
				command.setCellValue(rowid, "cRemark", bus.getString("cRemark"));
				SaMaterialFetcher.setFreeEditAble((String) sue.get("cMatGUID"), command, rowid);
				// setDiabledCols runs on the client for this row after all cells are set.
				command.setOtherScript("setDiabledCols(" + rowid + ");");
				
			} else {
				// 不含批次分隔符
				command.setCellValue(rowid, "cBatchGUID", batchInfo);
				

			}
		}
	  
		return	command.getScriptContent();
	}

	@Override
	public void setValue(String name, String value) {
		// Names match ignoring case; sqlid is kept as a plain id for queryForList, and querysql
		// builds a SqlInfo by id for getAcSql.
		if ("sqlid".equalsIgnoreCase(name)) {
			this.sqlid = value;
		} else if ("unitSql".equalsIgnoreCase(name)) {
			this.unitSql = new SqlInfo(value);
		}else if("querysql".equalsIgnoreCase(name)){
			this.querysql = SqlInfo.createWithId(value);
		}
	}

	@Override
	public String getAcSql(DataMsgBus bus) {
		
		return this.querysql.getSql();
	}

	/**
	 * Turns the quantity into a plain decimal for the script, so 1E+3 becomes 1000, and null or
	 * unparsable text becomes 0.
	 */
	private static String toNumberLiteral(String value) {
		try {
			return new BigDecimal(value.trim()).toPlainString();
		} catch (RuntimeException e) {
			return "0";
		}
	}

}
