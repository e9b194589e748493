/*
 * Fills a sales grid row when a batch value is chosen for it. The configured SQL finds the row's
 * material from its code, and material master data is merged in. A param containing $ carries
 * batch, production date, guarantee days, expiry date and quantity. Most rows then get tax, price,
 * discount, editability, store and stock cells, while a row equal to the computed row-id
 * expression gets only batch and quantity. A param without $ is written as the batch. Every cell
 * write and script collects in the GridCommand and is returned as one script.
 */
package com.meltavan.a3.business.csout.fetcher;

import com.meltavan.a3.business.retail.fetcher.ColKCSLGetFetcher;
import com.meltavan.a3.business.sa.util.fetcher.SaMaterialFetcher;
import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.metadata.service.MetaGridReferUtil;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.u3Common.plugin.MultipleGridReferGetter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CsSaGridRefer extends MultipleGridReferGetter {
	/**
	 * SQL id run with the row's material code; set through setValue.
	 */
	private String sqlid;
	/**
	 * SQL text resolved from the promptid id and returned unchanged by getAcSql; it stays null
	 * until that key is set.
	 */
	private String promptSQL;
	
	public void setValue(String key, String value) {
		if("sqlid".equalsIgnoreCase(key)) {
			this.sqlid = value;
		}
		if("promptid".equalsIgnoreCase(key)){
			this.promptSQL = SqlInfo.createWithId(value).getSql();
		}
	}
	
	@Override
	public String getAcSql(DataMsgBus bus) {
		return promptSQL;
	}

	@Override
	public String getSingleReferContent(GridCommand gridCommand, DataMsgBus dataBus, 
			String row, String param) {
		// Splitting a plain batch is harmless. The parts are read only when param contains $, and
		// then at least five $-separated parts are expected.
		String strs[] = param.split("\\$");
		String cMatCode = dataBus.getString("cMatCode");
		// JavaScript expression naming a grid row, built from GRID_COLUMNNUM minus one: "5" gives
		// PT.wid('list').getRowId('4'). A row equal to this text takes the short path.
		String rowId="PT.wid('list').getRowId('"+(Integer.parseInt(dataBus.getString("GRID_COLUMNNUM"))-1)+"')";
		DbSvr svr = this.getDbService();
		BigDecimal iTaxRate = BigDecimal.ZERO;
		String CsiPriceType = (String)SessUtil.getAttribute("CsiPriceType");
		Object ipriceprecision = SessUtil.getAttribute("ipriceprecision");
		DataMsgBus bus = new DataMsgBus();
		bus.send("code",cMatCode);
		List list = svr.queryForList(sqlid,bus);
		// With no material found for the code, the raw param is still written as the batch.
		if(list==null||list.isEmpty()){
			gridCommand.setCellValue(row, "cBatchGUID", param);
		} else {
			Map rMap =(Map)list.get(0);
			// Master data fields overwrite same-named keys from the first lookup row.
			Map tmap = getDbService().queryFirstRow("business_a3scm_sautil.getMaterialInfo",
					new DataMsgBus().send("cGUID", rMap.get("cMatGUID")));
			rMap.putAll(tmap);
			//如果批次号含有$表示是计费批次，否则是普通物料的批次。
			if(param.indexOf("$")!=-1){
				String cBatchGUID = strs[0];
				String dProduction = strs[1];
				String iGuaranteeDays = strs[2];
				String dOverDate = strs[3];
				String iQTY = strs[4];
				if(!row.equals(rowId)){
					rMap.put("cBatchGUID", cBatchGUID);
					rMap.put("dProduction", dProduction);
					if(iGuaranteeDays!=null&&!"".equals(iGuaranteeDays))
						rMap.put("iGuaranteeDays", iGuaranteeDays);
					rMap.put("dOverDate", dOverDate);
					rMap.put("iQTY", iQTY);
					// A zero iNoteType forces the tax cell to 0 and leaves iTaxRate at zero, so
					// the price conversions below add no tax.
					if(dataBus.getBigDecimal("iNoteType").compareTo(BigDecimal.ZERO)==0){
						gridCommand.setCellValue(row, "iTaxRate", "0");
					}else{
						gridCommand.setCellValue(row, "iTaxRate", rMap.get("iTaxRate")==null?"0":rMap.get("iTaxRate").toString());
						iTaxRate = MathUtil.toBigDecimal(rMap.get("iTaxRate"));
					}
					rMap.put("iTaxRate", iTaxRate);
					// Walks every merged key. Some keys trigger extra work first, and then every
					// key is also written to the cell of the same name.
					for(Object key :rMap.keySet()){
						if("iPrecision".equals(key)){
							gridCommand.setCellAccuracy(row, "iQTY", rMap.get(key)==null?"0":rMap.get(key).toString());
							gridCommand.setCellAccuracy(row, "iUnitQTY", rMap.get(key)==null?"0":rMap.get(key).toString());		
							gridCommand.setCellAccuracy(row, "kucunshuliang", rMap.get(key)==null?"0":rMap.get(key).toString());	//库存数量
						}else if("iTaxRate".equals(key)){
							gridCommand.setCellValue(row, "iTaxRate", MathUtil.toPlainString(MathUtil.toBigDecimal(rMap.get(key))));
						}else if("cMatGUID".equals(key)){
							//取价格
							Map pmap = new CsOutPriceGetFetcher(getDbService(),dataBus.get("cCustGUID"),rMap.get(key),dataBus.getString("cBillType"),dataBus.get("dDate"),0).getPrice();
							// The price lookup uses quantity 0. iQuotedPrice is rounded to the
							// session price precision.
							if(pmap!=null){
								for(String key1 : (Set<String>)pmap.keySet()){
									if("iOrigPrice".equalsIgnoreCase(key1)){
										gridCommand.setCellValue(row,"iQuotedPrice",OutputFormatPlugin.getFmStringWithScale(MathUtil.toBigDecimal(pmap.get(key1)), MathUtil.getInt(ipriceprecision)));//报价
									}else if("iDisRate".equalsIgnoreCase(key1)){		
										BigDecimal iOrigPrice = MathUtil.toBigDecimal(pmap.get("iOrigPrice"));
										// The looked-up discount is shown only when the quoted
										// price is positive; otherwise the cell falls back to 100.
										if(iOrigPrice.compareTo(BigDecimal.ZERO) > 0){
											gridCommand.setCellValue(row,"iDisRate",MathUtil.toPlainString(MathUtil.toBigDecimal(pmap.get(key1))));//折扣
										}else{
											gridCommand.setCellValue(row,"iDisRate","100");//折扣
										}
									}else if("iPrice".equalsIgnoreCase(key1)){
										BigDecimal price = MathUtil.toBigDecimal(pmap.get(key1));
										if("price".equalsIgnoreCase(CsiPriceType)){
											gridCommand.setCellValue(row,"iUnitPrice",price.toString());
											// With CsiPriceType "price" the looked-up price is
											// net: net 100 with tax rate 13 gives a tax-inclusive
											// price of 100 × 1.13 = 113.00.
											gridCommand.setCellValue(row,"iTaxPrice",price.multiply((BigDecimal.ONE).add(iTaxRate.divide(MathUtil.getBigDecimal("100")))).toString());
										}else{
											gridCommand.setCellValue(row,"iTaxPrice",price.toString());
											// Otherwise the price is tax-inclusive and the net
											// price is derived, rounded half-up to the session
											// price precision: 113 with rate 13 gives 113 / 1.13 =
											// 100 at that scale.
											gridCommand.setCellValue(row,"iUnitPrice",price.divide((BigDecimal.ONE).add(iTaxRate.divide(MathUtil.getBigDecimal("100"))),MathUtil.getInt(ipriceprecision),RoundingMode.HALF_UP).toString());
										}
									}
								}								
							}
						}else if("iGuaranteeFlag".equals(key)){
							if("0".equalsIgnoreCase(rMap.get(key).toString())){//非保质期管理则保质期不可编辑
							  	gridCommand.setCellEditable(row, "dOverDate", false);
							  	gridCommand.setCellEditable(row, "dProduction", false);
							}else{
								gridCommand.setCellEditable(row, "dOverDate", true);
								gridCommand.setCellEditable(row, "dProduction", true);
							}
						}
						// Null values become empty cells.
						gridCommand.setCellValue(row,key.toString(),rMap.get(key)==null?"":rMap.get(key).toString());
					}
					dataBus.send("cClassGUID",(String)rMap.get("cClassGUID"));
					//根据辅助计量单位对主辅计量单位可编辑和不可编辑赋值
					String iSubUnit = rMap.get("iSubUnit")==null ? "0" : rMap.get("iSubUnit").toString();
					// Without a sub unit the unit, change rate and unit quantity cells are locked.
					// With one, only unit and unit quantity are unlocked, and the change rate cell
					// keeps its current state.
					if("0".equals(iSubUnit)){
						gridCommand.setCellEditable(row,"cUnitGUID",false);
						gridCommand.setCellEditable(row,"iChangeRate",false);
						gridCommand.setCellEditable(row,"iUnitQTY",false);
					}else{
						gridCommand.setCellEditable(row,"cUnitGUID",true);
						gridCommand.setCellEditable(row, "iUnitQTY", true);
					}
					//根据物料批次管理设置批次编辑是否可用
					String iBatchFlag = rMap.get("iBatchFlag")==null?"0":rMap.get("iBatchFlag").toString();
					// Materials without batch control get the batch cell locked and cleared, even
					// though the batch was just written by the key loop.
					if("0".equals(iBatchFlag)){
						gridCommand.setCellEditable(row, "cBatchGUID", false);
						gridCommand.setCellValue(row, "cBatchGUID", "");
					}else{
						gridCommand.setCellEditable(row, "cBatchGUID", true);
					}
					
					new MetaGridReferUtil(gridCommand,dataBus,"grid",true).setReferedMeta(row, rMap);
					
					// Store and remark cells are copied from the submitted form data, not from the
					// material.
					gridCommand.setCellValue(row, "cStoreGUID", dataBus.getString("cStoreGUID"));
					gridCommand.setCellValue(row, "cStoreCode", dataBus.getString("cStoreCode"));
					gridCommand.setCellValue(row, "cStoreName", dataBus.getString("cStoreName"));
					gridCommand.setCellValue(row, "isOrNotCtrlStore", dataBus.getString("isOrNotCtrlStore"));
					gridCommand.setCellValue(row, "cRemark", dataBus.getString("cRemark"));
					gridCommand.setCellEditable(row, "iGuaranteeDays", false);
					// 触发价格折扣金额算法状态调用方法修改全局变量
					gridCommand.setOtherScript("disgridChange(2,"+row+",'iQTY',"+MathUtil.toPlainString(MathUtil.getBigDecimal(iQTY))+",'a','');");
					
					// Stock info for the store, material, batch and expiry comes back as
					// $-separated text. The first part goes to on-hand quantity, and the second,
					// if present, to available quantity.
					String[] tmpcol = new ColKCSLGetFetcher(getDbService(),dataBus.getString("cStoreGUID"),rMap.get("cMatGUID"),cBatchGUID,dOverDate,rMap.get("iChangeRate"),rMap.get("iPrecision")).getKCSLInfo().split("\\$");
					if(tmpcol.length!=0){//查询库存数量
						gridCommand.setCellValue(row, "kucunshuliang", tmpcol[0]);//库存数量
						gridCommand.setCellValue(row, "keyongshuliang", tmpcol.length > 1 ? tmpcol[1] : "");//可用数量
					}									
					SaMaterialFetcher.setFreeEditAble((String)rMap.get("cMatGUID") ,gridCommand,row);//自由项可编辑
					gridCommand.setOtherScript("setDiabledCols(" + row + ");");
				}else{
					// Short path: the batch is always set, while the quantity is set and the
					// discount script queued only when the quantity is non-zero.
					gridCommand.setCellValue(row, "cBatchGUID", cBatchGUID);
					if(MathUtil.getBigDecimal(iQTY).compareTo(new BigDecimal(0))!=0){
						gridCommand.setCellValue(row, "iQTY", iQTY);	
						// 触发价格折扣金额算法状态调用方法修改全局变量
						gridCommand.setOtherScript("disgridChange(2,"+row+",'iQTY',"+MathUtil.toPlainString(MathUtil.getBigDecimal(iQTY))+",'a','');");
					}
				}
			}else{
				//普通物料的批次
				gridCommand.setCellValue(row, "cBatchGUID", param);
			}
		}
		// When no material matched, this holds only the batch cell write.
		return gridCommand.getScriptContent();
	}
	
}
