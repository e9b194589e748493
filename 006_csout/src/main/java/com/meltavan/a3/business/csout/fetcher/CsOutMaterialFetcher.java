/*
 * Fills a bill grid row after a material code is chosen. It looks up the material by code, merges
 * in the material's details, writes every field to the row, and sets the tax rate, prices, cell
 * precision and which cells can be edited. Prices come from CsOutPriceGetFetcher, the latest batch
 * from ColBatchGetFetcher, and stock and available quantities from ColKCSLGetFetcher; the store
 * from the bill head is written last. setValue must supply sqlid and promptid first, because
 * getSingleReferContent queries by sqlid and getAcSql returns the prompt SQL.
 */
package com.meltavan.a3.business.csout.fetcher;

import com.meltavan.a3.business.retail.fetcher.ColBatchGetFetcher;
import com.meltavan.a3.business.retail.fetcher.ColKCSLGetFetcher;
import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.metadata.service.MetaGridReferUtil;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.u3Common.plugin.MultipleGridReferGetter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CsOutMaterialFetcher extends MultipleGridReferGetter {

	private  String sqlid;
	private  String promptSQL;
	/**
	 * sqlid is kept as an id and run later through queryForList, while promptid is turned into its
	 * SQL text at once.
	 */
	public void setValue(String sKey, String sValue) {
		if ("sqlid".equalsIgnoreCase(sKey)) {
			sqlid=sValue;
		}
		if("promptid".equalsIgnoreCase(sKey)){
			promptSQL=SqlInfo.createWithId(sValue).getSql();
		}
	}
	@Override
	public String getAcSql(DataMsgBus params) {
		return promptSQL;
	}
	@Override
	public String getSingleReferContent(GridCommand cmd, DataMsgBus params, String row,
			String value) {

		DbSvr db = getDbService();
		BigDecimal iTaxRate =BigDecimal.ZERO;
		// Session settings: the price type decides whether the fetched price is tax-exclusive or
		// tax-inclusive, and the price precision sets the scale of the quoted price and of the
		// derived unit price.
		String sPriceType = (String) SessUtil.getAttribute("CsiPriceType");
		Object objPrecision = SessUtil.getAttribute("ipriceprecision");
		String scParaID=null;
		DataMsgBus paramBus = new DataMsgBus();
		paramBus.send("code", value);
		// The chosen code is the only query parameter; only the first matching row is used, and no
		// match returns null.
		List<Map> tt=db.queryForList(sqlid, paramBus);
		if(tt!=null && !tt.isEmpty()){
			Map mapFirst=tt.get(0);
			// Material details found by cMatGUID are merged into the row and overwrite keys of the
			// same name.
			mapFirst.putAll(getDbService().queryFirstRow("business_a3scm_sautil.getMaterialInfo", new DataMsgBus().send("cGUID", mapFirst.get("cMatGUID"))));
			// A note type of zero forces a tax rate of 0 on the row and keeps iTaxRate at zero for
			// the price conversion; otherwise the material's rate is used, with null shown as "0".
			if(params.getBigDecimal("iNoteType").compareTo(BigDecimal.ZERO)==0){
				cmd.setCellValue(row, "iTaxRate", "0");
			}else{
				cmd.setCellValue(row, "iTaxRate", mapFirst.get("iTaxRate")==null?"0":mapFirst.get("iTaxRate").toString());
				iTaxRate =MathUtil.toBigDecimal(mapFirst.get("iTaxRate"));
			}
			// The map's iTaxRate is replaced by the computed value, so the loop below writes the
			// same rate the prices use.
			mapFirst.put("iTaxRate", iTaxRate);
			Set eSet=mapFirst.keySet();
			Iterator<Object> itor = eSet.iterator();
			// Each key is written at the end of the loop to the cell of the same name, and some
			// keys trigger extra work first.
			while(itor.hasNext()){
				Object keyObj = itor.next();
				if ("iPrecision".equals(keyObj)) {
					// The material precision sets the decimal places of the quantity,
					// unit-quantity and stock-quantity cells; null gives 0.
					cmd.setCellAccuracy(row, "iQTY",mapFirst.get(keyObj) == null ? "0" : mapFirst.get(keyObj).toString());
					cmd.setCellAccuracy(row, "iUnitQTY",mapFirst.get(keyObj) == null ? "0" : mapFirst.get(keyObj).toString());
					cmd.setCellAccuracy(row, "kucunshuliang",mapFirst.get(keyObj) == null ? "0" : mapFirst.get(keyObj).toString());
				}else if ("iTaxRate".equals(keyObj)) {
					cmd.setCellValue(row, "iTaxRate", MathUtil.toPlainString(MathUtil.toBigDecimal(mapFirst.get(keyObj))));
				} else if ("cMatGUID".equals(keyObj)) {
					// Price lookup with quantity 0, using the customer, bill type and date from
					// the bill head.
					CsOutPriceGetFetcher oPriceGetFetcher=new CsOutPriceGetFetcher(getDbService(), params.get("cCustGUID"), mapFirst.get(keyObj), params.getString("cBillType") ,params.get("dDate"), 0);
					Map mapdata=oPriceGetFetcher.getPrice();
					if(mapdata!=null){
						Set<String> keys = mapdata.keySet();
						for (String key : keys)
							if("iOrigPrice".equalsIgnoreCase(key))
								cmd.setCellValue(row, "iQuotedPrice",OutputFormatPlugin.getFmStringWithScale(MathUtil.toBigDecimal(mapdata.get(key)), MathUtil.getInt(objPrecision)));//当前报价，做转换
							else if("iDisRate".equalsIgnoreCase(key)){
								// The discount is shown only when the quoted price is positive;
								// otherwise 100 is written.
								if(MathUtil.toBigDecimal(mapdata.get("iOrigPrice")).compareTo(BigDecimal.ZERO)>0){
									cmd.setCellValue(row, "iDisRate", MathUtil.toPlainString(MathUtil.toBigDecimal(mapdata.get(key))));//折扣
								}else{
									cmd.setCellValue(row, "iDisRate", "100");//折扣
								}
							}
							else if("iPrice".equalsIgnoreCase(key)){
								BigDecimal bPrice=MathUtil.toBigDecimal(mapdata.get(key));//折扣后单价
								// With price type "price" the fetched price is tax-exclusive and
								// the tax-inclusive price is price × (1 + rate/100), e.g. 100 at
								// 13 gives 113. Otherwise the fetched price includes tax and is
								// divided back at the price precision with HALF_UP, e.g. 113 at 13
								// with precision 2 gives 100.00.
								if("price".equalsIgnoreCase(sPriceType)){
									cmd.setCellValue(row, "iUnitPrice",bPrice.toString());//无税单价
									cmd.setCellValue(row, "iTaxPrice",bPrice.multiply(BigDecimal.ONE.add(iTaxRate.divide(MathUtil.getBigDecimal("100")))).toString());//含税单价
								}else{
									cmd.setCellValue(row, "iTaxPrice",bPrice.toString());//价格
									cmd.setCellValue(row, "iUnitPrice",bPrice.divide(BigDecimal.ONE.add(iTaxRate.divide(MathUtil.getBigDecimal("100"))), MathUtil.getInt(objPrecision), RoundingMode.HALF_UP).toString());//无税单价
								}
							}

					}

				}else if("iGuaranteeFlag".equals(keyObj)){
					// A guarantee flag of "0" locks the expiry date, production date and guarantee
					// days; any other value unlocks them.
					if("0".equalsIgnoreCase(mapFirst.get(keyObj).toString())){//质保标志
						cmd.setCellEditable(row, "dOverDate", false);
						cmd.setCellEditable(row, "dProduction", false);
						cmd.setCellEditable(row, "iGuaranteeDays", false);
					}else{
						cmd.setCellEditable(row, "dOverDate", true);
						cmd.setCellEditable(row, "dProduction", true);
						cmd.setCellEditable(row, "iGuaranteeDays", true);
					}
				}
				cmd.setCellValue(row, keyObj.toString(), mapFirst.get(keyObj)==null?"":mapFirst.get(keyObj).toString());
			}
			// The material class is passed on through params for handlers that read it later.
			params.send("cClassGUID",(String)mapFirst.get("cClassGUID"));
				//控制辅助单位是否可编辑
			if ("0".equals(mapFirst.get("iSubUnit") == null ? "0" : mapFirst.get("iSubUnit").toString())) {
				cmd.setCellEditable(row, "cUnitGUID", false);
				cmd.setCellEditable(row, "iChangeRate", false);
				cmd.setCellEditable(row, "iUnitQTY", false);
			} else {
				cmd.setCellEditable(row, "cUnitGUID", true);
				cmd.setCellEditable(row, "iUnitQTY", true);
			}
				//控制批次号是否可编辑
			String sBatch="0";
			sBatch=mapFirst.get("iBatchFlag") == null ? "0" : mapFirst.get("iBatchFlag").toString();
			// Materials without batch management get an empty, locked batch cell.
			if ("0".equals(sBatch)) {
				cmd.setCellEditable(row, "cBatchGUID", false);
				cmd.setCellValue(row, "cBatchGUID", "");
			} else {
				cmd.setCellEditable(row, "cBatchGUID", true);
			}
			// Hands the looked-up row to the grid refer helper so the referenced meta fields are
			// filled.
			MetaGridReferUtil refUtil = new MetaGridReferUtil(cmd, params,"grid", true);
			refUtil.setReferedMeta(row, mapFirst);
			//选择的物料是批次管理物料则取上一批次
				if ("1".equals(sBatch)) {
					ColBatchGetFetcher coBatchGetFetcher=new ColBatchGetFetcher(getDbService(), params.get("inflag"), params.get("headcStoreGUID"), mapFirst.get("cMatGUID"));
					List<Map> mapList=coBatchGetFetcher.getBatchInfo();
					if(mapList!=null){//如果最新批号存在，将其带出
						Map<String,String>mapStr=mapList.get(0);
						Object [] map=mapStr.values().toArray();
						cmd.setCellValue(row, "cBatchGUID",map[0]==null?"":map[0].toString());
						mapFirst.put("cBatchGUID", map[0]==null?"":map[0].toString());
						cmd.setCellValue(row, "dProduction", map[1]==null?"":map[1].toString());
						mapFirst.put("dProduction", map[1]==null?"":map[1].toString());
						cmd.setCellValue(row, "iGuaranteeDays", map[2]==null?"":map[2].toString());
						mapFirst.put("iGuaranteeDays", map[2]==null?"":map[2].toString());
						cmd.setCellValue(row, "dOverDate", map[3]==null?"":map[3].toString());
						mapFirst.put("dOverDate", map[3]==null?"":map[3].toString());
					}
				}

				// Stock info comes back as a "$"-separated string: the first part is the stock
				// quantity and the second the available quantity, which is blank when absent.
				ColKCSLGetFetcher coKCSLGetFetcher=new ColKCSLGetFetcher(getDbService(), params.get("headcStoreGUID"),
						mapFirst.get("cMatGUID"), mapFirst.get("cBatchGUID"),mapFirst.get("dOverDate"),mapFirst.get("iChangeRate"),mapFirst.get("iPrecision"));
				String []sPre=coKCSLGetFetcher.getKCSLInfo().split("\\$");
				if(sPre.length!=0){
					cmd.setCellValue(row, "kucunshuliang", sPre[0]);
					cmd.setCellValue(row, "keyongshuliang", sPre.length > 1 ? sPre[1] : "");
				}
				//最后再设置，覆盖掉别的数据得到的内容
				Map headMap = db.queryFirstRow("business_a3scm_sautil.get_cStoreInfo", params);
				if(headMap != null && !CollectionUtil.isBlankMap(headMap)){
					cmd.setCellValue(row, "cStoreGUID", CollectionUtil.getStringFromMap(headMap, "cStoreGUID"));
					cmd.setCellValue(row, "cStoreCode", CollectionUtil.getStringFromMap(headMap, "cStoreCode"));
					cmd.setCellValue(row, "cStoreName", CollectionUtil.getStringFromMap(headMap, "cStoreName"));
					cmd.setCellValue(row, "isOrNotCtrlStore", CollectionUtil.getStringFromMap(headMap, "isOrNotCtrlStore"));
				}
				// Guarantee days end up locked whatever the guarantee flag was.
				cmd.setCellEditable(row, "iGuaranteeDays", false);
				//设置自由项
				String cMatGUID = (String) tt.get(0).get("cMatGUID");
				setFreeEditAble(cMatGUID,cmd,row);

				// Appends a client call for this row to the script that is returned.
				cmd.setOtherScript("setDiabledCols("+row+");");
			return cmd.getScriptContent();
		}else{
			return null;
		}
	}

	/**
	 * Clears cFree1 to cFree10 on the row. For a non-empty material id it then writes the field
	 * names of the material's active free-item types (iStatus 1) into freeName, joined with ";" as
	 * in "a;b;". If there are none, freeName is set to an empty string.
	 */
	public static void setFreeEditAble(String materialGUID,GridCommand gridCommand,String currentRow){
		for(int i=1;i<=10;i++){
			gridCommand.setCellValue(currentRow, "cFree" + i, null);
		}
		if(materialGUID==null||materialGUID.equals(""))
			return;
		DbSvr dbSvr = DbSvr.getDbService(null);
		String cMateGUID = materialGUID;
		String sql="select CM_FreeTypeDefine.cIDFieldName as freeName from CM_MatFreeDefine inner join CM_FreeTypeDefine on CM_MatFreeDefine.cFreeTypeGUID=CM_FreeTypeDefine.cGUID where CM_MatFreeDefine.cMatGUID=? and CM_MatFreeDefine.iStatus=1";
		List<Map> rlt = dbSvr.getListResult(sql, new Object[]{cMateGUID});
		String vStr = "";
		if(rlt != null && !rlt.isEmpty()){
			for (Map map : rlt) {
				vStr += map.get("freeName")+";";
			}
		}
		gridCommand.setCellValue(currentRow, "freeName", vStr);
	}
}
