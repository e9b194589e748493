/*
 * Fills a grid row from a material code. The configured SQL finds the material, master data is
 * merged in, and each field is written to the row's cells. Tax rate, quoted price, discount and
 * net or tax-inclusive prices come from CsOutPriceGetFetcher. Editability follows the guarantee,
 * sub-unit and batch flags, store cells come from a store query, and setFreeEditAble resets the
 * free-item cells and lists the material's active free-item fields. Writes and scripts collect in
 * the GridCommand and are returned together; a code with no match returns null.
 */
package com.meltavan.a3.business.csout.fetcher;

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

/**
 * 初始化混杂销售单物料信息
 *
 */

public class InitCsOutMaterialFetcher extends MultipleGridReferGetter {
	/**
	 * SQL id run with the typed code; set through setValue.
	 */
	private String sqlid;
	/**
	 * Prompt SQL text loaded from the promptid id and handed back by getAcSql.
	 */
	private String promptSQL;
	
	public void setValue(String key, String value) {
		if("sqlid".equalsIgnoreCase(key)) {
			this.sqlid = value;
		}
		if("promptid".equalsIgnoreCase(key)) {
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
		DbSvr svr = this.getDbService();
		BigDecimal iTaxRate = BigDecimal.ZERO;
		String CsiPriceType = (String)SessUtil.getAttribute("CsiPriceType");
		Object ipriceprecision = SessUtil.getAttribute("ipriceprecision");
		
		DataMsgBus bus = new DataMsgBus();
		// The param itself is the material code being looked up.
		bus.send("code",param);
		List list = svr.queryForList(sqlid,bus);
		if(list!=null&&!list.isEmpty()) {
			Map rMap = (Map)list.get(0);
			Map tmap = getDbService().queryFirstRow("business_a3scm_sautil.getMaterialInfo",
					new DataMsgBus().send("cGUID", rMap.get("cMatGUID")));
			// Master data overwrites same-named keys from the lookup row.
			rMap.putAll(tmap);
			// When iNoteType is zero the tax rate stays 0, so both price conversions below become
			// price × 1 and price ÷ 1.
			if(dataBus.getBigDecimal("iNoteType").compareTo(BigDecimal.ZERO)==0) {
				gridCommand.setCellValue(row, "iTaxRate", "0");
			} else {
				gridCommand.setCellValue(row, "iTaxRate", rMap.get("iTaxRate")==null ? "0" : rMap.get("iTaxRate").toString());
				iTaxRate = MathUtil.toBigDecimal(rMap.get("iTaxRate"));
			}
			
			rMap.put("iTaxRate", iTaxRate);
			
			// Each key is written to its same-named cell after any special handling, so specially
			// handled keys are written again.
			for(Object key : rMap.keySet()) {
				if("iPrecision".equals(key)) {
					gridCommand.setCellAccuracy(row, "iQTY", rMap.get(key) == null ? "0" : rMap.get(key).toString());
					gridCommand.setCellAccuracy(row, "iUnitQTY", rMap.get(key) == null ? "0" : rMap.get(key).toString());
				} else if("iTaxRate".equals(key)) {
					gridCommand.setCellValue(row, "iTaxRate", MathUtil.toPlainString(MathUtil.toBigDecimal(rMap.get(key))));
				} else if("cMatGUID".equals(key)) {
					//取价格
					Map pmap = new CsOutPriceGetFetcher(getDbService(),dataBus.get("cCustGUID"),rMap.get(key),dataBus.getString("cBillType"),dataBus.get("dDate"),0).getPrice();
					if(pmap!=null){
						for(String key1 : (Set<String>)pmap.keySet()){
							if("iOrigPrice".equalsIgnoreCase(key1)){
								gridCommand.setCellValue(row,"iQuotedPrice",OutputFormatPlugin.getFmStringWithScale(MathUtil.toBigDecimal(pmap.get(key1)), MathUtil.getInt(ipriceprecision)));//报价
							}else if("iDisRate".equalsIgnoreCase(key1)){		
								BigDecimal iOrigPrice = MathUtil.toBigDecimal(pmap.get("iOrigPrice"));
								// The looked-up discount is shown only for a positive quoted
								// price; otherwise the cell shows 100.
								if(iOrigPrice.compareTo(BigDecimal.ZERO)>0){
									gridCommand.setCellValue(row,"iDisRate",MathUtil.toPlainString(MathUtil.toBigDecimal(pmap.get(key1))));//折扣
								}else{
									gridCommand.setCellValue(row,"iDisRate","100");//折扣
								}
							}else if("iPrice".equalsIgnoreCase(key1)){
								BigDecimal price = MathUtil.toBigDecimal(pmap.get(key1));
								if("price".equalsIgnoreCase(CsiPriceType)){
									gridCommand.setCellValue(row,"iUnitPrice",price.toString());
									// For CsiPriceType "price" the looked-up price is net: net 50
									// with tax 17 gives 50 × 1.17 = 58.50.
									gridCommand.setCellValue(row,"iTaxPrice",price.multiply((BigDecimal.ONE).add(iTaxRate.divide(MathUtil.getBigDecimal("100")))).toString());
								}else{
									gridCommand.setCellValue(row,"iTaxPrice",price.toString());
									// Otherwise the looked-up price is tax-inclusive, and the unit
									// price is divided back out and rounded half-up to the session
									// price precision.
									gridCommand.setCellValue(row,"iUnitPrice",price.divide((BigDecimal.ONE).add(iTaxRate.divide(MathUtil.getBigDecimal("100"))),MathUtil.getInt(ipriceprecision),RoundingMode.HALF_UP).toString());
								}
							}
						}								
					}
				} else if("iGuaranteeFlag".equals(key)) {
					// Guarantee days follow the same flag as the two date cells.
					if("0".equalsIgnoreCase(rMap.get(key).toString())){//非保质期管理则保质期不可编辑
						gridCommand.setCellEditable(row, "dOverDate", false);
						gridCommand.setCellEditable(row, "dProduction", false);
						gridCommand.setCellEditable(row, "iGuaranteeDays", false);
					}else{	
						gridCommand.setCellEditable(row, "dOverDate", true);
						gridCommand.setCellEditable(row, "dProduction", true);
						gridCommand.setCellEditable(row, "iGuaranteeDays", true);
					}
				}
				gridCommand.setCellValue(row, key.toString(), rMap.get(key) == null ? "" : rMap.get(key).toString());
			}
			
			// cClassGUID is put on the form bus, and the store query below receives that bus.
			dataBus.send("cClassGUID",(String)rMap.get("cClassGUID"));
			//根据辅助计量单位对主辅计量单位可编辑和不可编辑赋值
			String iSubUnit = rMap.get("iSubUnit")==null ? "0" : rMap.get("iSubUnit").toString();
			if("0".equals(iSubUnit)) {
				gridCommand.setCellEditable(row, "cUnitGUID", false);
				gridCommand.setCellEditable(row, "iChangeRate", false);
				gridCommand.setCellEditable(row, "iUnitQTY", false);
			} else {
				gridCommand.setCellEditable(row, "cUnitGUID", true);
				gridCommand.setCellEditable(row, "iUnitQTY", true);
			}
			
			//根据物料批次管理设置批次编辑是否可用
			String iBatchFlag = rMap.get("iBatchFlag")==null ? "0" : rMap.get("iBatchFlag").toString();
			if("0".equals(iBatchFlag)) {
				gridCommand.setCellEditable(row, "cBatchGUID", false);
				gridCommand.setCellValue(row, "cBatchGUID", "");
			} else {
				gridCommand.setCellEditable(row, "cBatchGUID", true);
			}
			
			new MetaGridReferUtil(gridCommand,dataBus,"grid",true).setReferedMeta(row, rMap);
			
			//填充仓库信息
			Map pmap = svr.queryFirstRow("business_a3scm_sautil.get_cStoreInfo", dataBus);
			// Store cells are filled only when the store query returns a non-blank row; otherwise
			// they keep their current values.
			if(pmap!=null && !CollectionUtil.isBlankMap(pmap)){
				gridCommand.setCellValue(row, "cStoreGUID", CollectionUtil.getStringFromMap(pmap, "cStoreGUID"));
				gridCommand.setCellValue(row, "cStoreCode", CollectionUtil.getStringFromMap(pmap, "cStoreCode"));
				gridCommand.setCellValue(row, "cStoreName", CollectionUtil.getStringFromMap(pmap, "cStoreName"));
			}
			
			// Calls this class's own static helper below.
			setFreeEditAble((String)rMap.get("cMatGUID") ,gridCommand,row);//自由项可编辑
			
			gridCommand.setOtherScript("setDiabledCols(" + row + ");");
			
			
			return gridCommand.getScriptContent();	
		} else {
			// A code matching nothing yields null, so no script comes back.
			return null;
		}
	}
	
	/*
	 * 根据物料ID，设置自由项可编辑
	 */
	public static void setFreeEditAble(String matid, GridCommand gridCommand, String row){
		// cFree1 to cFree10 are cleared before the material id check, so a null or empty id still
		// empties them and leaves freeName untouched.
		for(int i=1;i<=10;i++){
			gridCommand.setCellValue(row, "cFree"+i, null);
		}
		if(matid == null || matid.equals(""))
	    {
			return;
	    }
		// Obtains a DbSvr from the static factory, because this static method has no plugin
		// instance to ask.
		DbSvr dbservice = DbSvr.getDbService(null);
	    String sql = "select CM_FreeTypeDefine.cIDFieldName as freeName from CM_MatFreeDefine inner join CM_FreeTypeDefine on CM_MatFreeDefine.cFreeTypeGUID=CM_FreeTypeDefine.cGUID where CM_MatFreeDefine.cMatGUID=? and CM_MatFreeDefine.iStatus=1";
	  	// Only free-item definitions with iStatus 1 for this material are read.
	  	List list = dbservice.getListResult(sql, new Object[]{matid});
	  	String freeName = "";
		if(list != null && !list.isEmpty()) {
			for(Iterator it = list.iterator(); it.hasNext();) {
				Map map = (Map)it.next();
				// Each name gets a trailing semicolon: rows cFree1 and cFree3 give
				// "cFree1;cFree3;", and no rows give an empty string.
				freeName = freeName+map.get("freeName")+";";
			}	
		}
		gridCommand.setCellValue(row, "freeName", freeName);
	}
}
