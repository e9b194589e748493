/*
 * Serves a grid reference for retail bill rows. getSingleReferContent looks up the material named
 * by the cMatCode parameter and, when the chosen content carries '$'-separated batch fields, fills
 * the row with material data, batch data, tax rate, customer price, stock and editability. It
 * collects every cell change in the GridCommand and returns its script. The static
 * setRowCellAttribute sets batch, date and unit editability and the unit choice list from a
 * material row. Settings from setValue pick the SQL that getAcSql returns for fuzzy search.
 */
package com.meltavan.a3.business.batch;

import com.meltavan.a3.business.retail.fetcher.ColKCSLGetFetcher;
import com.meltavan.a3.business.retail.fetcher.SaSalePriceGetFetcher;
import com.meltavan.a3.business.sa.util.fetcher.SaMaterialFetcher;
import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.metadata.service.MetaGridReferUtil;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.u3Common.plugin.MultipleGridReferGetter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class RetailGridRefer extends MultipleGridReferGetter{
	
	private String sqlid;
	private String sql="";
	private String vagsqlid="";
	public static int INPUTCODE_LENGTH = 50;
	
	/**
	 * Blank values are ignored so existing values stay; other values are trimmed, and unknown keys
	 * are dropped.
	 */
	public void setValue(String key, String value) {
		if(StringUtils.isBlank(value))
	  		return;
	  	value = value.trim();
	  	if("sqlid".equalsIgnoreCase(key)){
			sqlid = value;
		}else if("sql".equalsIgnoreCase(key)){
			sql = value;
		}else if("vagsqlid".equalsIgnoreCase(key)){
			vagsqlid = value;
		}
	}
	
	/**
	 * A configured vagsqlid takes precedence over the plain sql text, whose default is empty.
	 */
	public String getAcSql(DataMsgBus params) {
		if(StringUtil.isBlank(vagsqlid))
			return sql;
		else
			//取模糊查询的sql
			return SqlInfo.createWithId(vagsqlid).getSql();
	}

	public String getSingleReferContent(GridCommand rc, DataMsgBus params, String index,
			String content) {
		//单据类型
		String cBillType = params.getString("cBillType");
		String[] split = content.split("\\$");
		
		// The material query uses the cMatCode parameter; currrowid, built next, is the text of a
		// JS call for row GRID_COLUMNNUM - 1 (e.g. 5 gives PT.wid('list').getRowId('4')) and is
		// later compared with index as a string.
		String cInvGUID = params.getString("cMatCode");
		//当前行的ID
		String currrowid = "PT.wid('list').getRowId('" + (Integer.parseInt(params.getString("GRID_COLUMNNUM"))-1) + "')";
		
		List<Map<String, Object>> lm = null;
		DbSvr dbsvr = (DbSvr)Context.getBean("dbsvr");
		
		// Stays zero for bills with iNoteType 0, so the net price computed below then equals the
		// fetched price.
		BigDecimal iTaxRate = BigDecimal.ZERO;
		
		SqlInfo sqlinfo = SqlInfo.createWithId("business_a3scm_retail." + "retail_all_Material_refer");
		
		// The query runs only for non-blank content; with no content or no result, the row only
		// gets cBatchGUID set to content.
		if(StringUtils.isNotBlank(content)){
			lm = dbsvr.getListResult(sqlinfo.getPureSql(),new Object[]{cInvGUID,"*","*"});
		}
		if(lm != null && lm.size() != 0){
			Map<String,Object> map = lm.get(0);
			// 把物料的详细信息取出来。这处是单个查询。
			DataMsgBus temp = new DataMsgBus();
			temp.send("cGUID", map.get("cMatGUID"));
			// Material details from the second query are merged over the first row, so on a shared
			// key the material value wins.
			Map<String, Object> materialGUIDS = getDbService().queryFirstRow("business_a3scm_sautil.getMaterialInfo", temp);
			map.putAll(materialGUIDS);
    		//设置税率
			//无票的话税率清零，有票则取物料的税率
			if(params.getBigDecimal("iNoteType").compareTo(BigDecimal.ZERO) == 0){
				rc.setCellValue(index, "iTaxRate", "0");
			}else{
				rc.setCellValue(index, "iTaxRate", map.get("iTaxRate")==null ? "0" : map.get("iTaxRate").toString());
				iTaxRate = MathUtil.toBigDecimal(map.get("iTaxRate"));
			}
    		 
    		// The map now carries the effective rate, zero for iNoteType 0, and later writes of
    		// iTaxRate read it from here.
    		map.put("iTaxRate", iTaxRate);
			
			// Content with '$' must hold five fields: batch GUID, dProduction, iGuaranteeDays,
			// dOverDate and iQTY; String.split drops trailing empty fields, so the quantity field
			// must be non-empty.
			if(content.indexOf("$") != -1){
				//批次号相关信息。
				String cBatchGUID = split[0];
				String dProduction = split[1];
				String iGuaranteeDays = split[2];
				String dOverDate = split[3];
				String iQTY = split[4];
				
				// When index differs from the currrowid text the row is filled from scratch;
				// otherwise only the batch and, for a non-zero quantity, the amounts and quantity
				// are reset.
				if(!index.equals(currrowid)){
    				// Amount, quantity and price cells are cleared and the discount rate is set to
    				// 100 before new values arrive, so nothing from the previous material remains.
    				rc.setCellValue(index, "iQuotedAMT", "0");
    				rc.setCellValue(index, "iDisRate", "100");
    				rc.setCellValue(index, "iDisAMT", "0");
    				
        			rc.setCellValue(index, "iUnitQTY", "0");
        			rc.setCellValue(index, "iUnitPrice", "0");
        			rc.setCellValue(index, "iAMT", "0");
        			rc.setCellValue(index, "iTax", "0");
        			rc.setCellValue(index, "iTotal", "0");
        			rc.setCellValue(index, "iReturnTotal", "");
        			
        			//税率。
        			rc.setCellValue(index, "iTaxRate", map.get("iTaxRate")==null ? "0" : map.get("iTaxRate").toString());
        			iTaxRate = MathUtil.toBigDecimal(map.get("iTaxRate"));
        			map.put("iTaxRate", iTaxRate);
    				
        			map.put("cBatchGUID", cBatchGUID);
        			map.put("dProduction", dProduction);
        			// A blank guarantee-days field keeps the material's own value in the map.
        			if(iGuaranteeDays != null && !"".equals(iGuaranteeDays))
        				map.put("iGuaranteeDays", iGuaranteeDays);
        			map.put("dOverDate",dOverDate);
        			map.put("iQTY", iQTY);
        			
        			// Quantity and stock columns take the material's iPrecision as display
        			// accuracy, 0 when absent.
        			rc.setCellAccuracy(index,"iQTY", map.get("iPrecision")==null ? "0" : map.get("iPrecision").toString());
        			rc.setCellAccuracy(index,"iUnitQTY", map.get("iPrecision")==null ? "0" : map.get("iPrecision").toString());
        			//库存，可用数量
        			rc.setCellAccuracy(index,"kucunshuliang", map.get("iPrecision")==null ? "0" : map.get("iPrecision").toString());
        			rc.setCellAccuracy(index,"keyongshuliang", map.get("iPrecision")==null ? "0" : map.get("iPrecision").toString());

        			// Every map entry is copied into the cell of the same name (null as empty)
        			// after its special case, so for iTaxRate the plain-string write is followed
        			// by a toString write.
        			Set<String> keys = map.keySet();
        			for(Object ob : keys) {
        				if("cMatGUID".equals(ob)){
        					// For cMatGUID the customer price is fetched with the customer,
        					// material, bill type and date from the parameters.
        					SaSalePriceGetFetcher getter = new SaSalePriceGetFetcher(getDbService(),
        										params.get("cCustGUID"),map.get(ob),params.get("cBillType"),params.get("dDate"),0);
        					Map<String, ?> p = getter.getPrice();
        					if(p != null){
	    					for(String key : p.keySet()) {
	    						if("iOrigPrice".equalsIgnoreCase(key)) {
	    							//报价
	    							rc.setCellValue(index, "iQuotedPrice", OutputFormatPlugin.getFmStringWithScale(MathUtil.toBigDecimal(p.get(key)),
			    																Integer.parseInt(Prefer.get("U3_ST_PricePrecision"))));
	    						}else if("iDisRate".equalsIgnoreCase(key)) {
	    							// The discount is taken only when the original price is
	    							// positive; otherwise it stays at 100.
	    							BigDecimal iOrigPrice = MathUtil.toBigDecimal(p.get("iOrigPrice"));
	    							if(iOrigPrice.compareTo(BigDecimal.ZERO) > 0) {
	    								//折扣
		    							rc.setCellValue(index, "iDisRate", MathUtil.toPlainString(MathUtil.toBigDecimal(p.get(key))));
	    							}else {
	    								rc.setCellValue(index, "iDisRate", "100");
	    							}
	    						}else if("iPrice".equalsIgnoreCase(key)) {
	    							// iPrice is treated as tax-inclusive: the net unit price is
	    							// iPrice / (1 + iTaxRate/100), rounded half-up to the
	    							// U3_ST_PricePrecision scale; e.g. 113 at 13 with precision 2
	    							// gives 100.00.
	    							BigDecimal decimalD = MathUtil.toBigDecimal(p.get(key));
	    							//不含税单价
		    						decimalD = decimalD.divide(new BigDecimal("1").add(iTaxRate.divide(new BigDecimal("100"))),
		    												MathUtil.getInt(Prefer.get("U3_ST_PricePrecision")),
		    												java.math.RoundingMode.HALF_UP);
		    						//含税单价
		    						rc.setCellValue(index, "iTaxPrice", MathUtil.toBigDecimal(p.get(key)).toString()); 
		    						rc.setCellValue(index, "iUnitPrice", decimalD.toString());
	    						}
	    					}
		    			}
        										
        				}else if("iTaxRate".equals(ob)) {
        					rc.setCellValue(index, "iTaxRate", MathUtil.toPlainString(MathUtil.toBigDecimal(map.get(ob))));
        				}
        				
        				rc.setCellValue(index, ob.toString(), map.get(ob)==null ? "" : map.get(ob).toString());
					}

    				setRowCellAttribute(rc,index, map,true, cBillType);
    				
    				MetaGridReferUtil util = new MetaGridReferUtil(rc, params, "grid", true);
    				util.setReferedMeta(index, map);
    				
    				//数量触发的动作
    				rc.setOtherScript("disgridChange(2,"+index+",'iQTY',"+MathUtil.toPlainString(MathUtil.getBigDecimal(iQTY))+","+0+",'');");
    				//带出库存
    				ColKCSLGetFetcher fecher = new ColKCSLGetFetcher(getDbService(),
							params.get("cStoreGUID"),
							map.get("cMatGUID"),cBatchGUID,
							dOverDate,
							map.get("iChangeRate"),
							map.get("iPrecision"));
					// The stock text is split on '$' into on-hand and available quantity; the
					// length check covers input such as '$', which splits into no fields, and a
					// missing second part leaves available blank.
					String kcInfo = fecher.getKCSLInfo();
					String[] kcslArray = kcInfo.split("\\$");
					// 1 当前库存数量
					// 2 可用数量
					if(kcslArray.length != 0){
						rc.setCellValue(index, "kucunshuliang", kcslArray[0]);   // 库存数量
	    				rc.setCellValue(index, "keyongshuliang", kcslArray.length > 1 ? kcslArray[1] : "");  // 可用数量
	    			}
					//单据表体备注
					rc.setCellValue(index, "cRemark", params.getString("cRemark"));
					
					//卖方自由项编辑
					SaMaterialFetcher.setFreeEditAble((String)map.get("cMatGUID"), rc, index);
				  }
				else{
					rc.setCellValue(index, "cBatchGUID", cBatchGUID);
					// With a zero quantity only the batch is set and the other cells keep their
					// values.
					if(MathUtil.getBigDecimal(iQTY).compareTo(new BigDecimal(0)) != 0){
						rc.setCellValue(index, "iQuotedAMT", "0");
						//减折扣金额 //减报价金额
						rc.setCellValue(index, "iDisAMT", "0");
						//基本单位数量 //主数量
						rc.setCellValue(index, "iUnitQTY", "0");
						rc.setCellValue(index, "iAMT", "0");
						rc.setCellValue(index, "iTax", "0");
						//金额合计 //成交金额
						rc.setCellValue(index, "iTotal", "0");
						//减数量
	    				rc.setCellValue(index, "iQTY", iQTY);
	    				//数量触发的动作
	    				rc.setOtherScript("disgridChange(2,"+index+",'iQTY',"+MathUtil.toPlainString(MathUtil.getBigDecimal(iQTY))+","+0+",'');");
					}
				}
			}else{
				// Content without '$' is stored as the batch value as it is.
				rc.setCellValue(index, "cBatchGUID", content);
			}
		}else{
			rc.setCellValue(index, "cBatchGUID", content);
		}
		return rc.getScriptContent();
	}

	/**
	 * With setValue false only the unit list and unit value are written; editability and dates are
	 * left alone.
	 */
	public static void setRowCellAttribute(GridCommand rc,String index,Map<String,Object> map,boolean setValue, String cBillType){
		
		boolean iBatchFlag = CollectionUtil.getBoolean(map, "iBatchFlag", false);
		boolean iGuaranteeFlag = CollectionUtil.getBoolean(map, "iGuaranteeFlag", false);
		String dProduction = map.get("dProduction")==null ? "" : map.get("dProduction").toString();
		String dOverDate = map.get("dOverDate")==null ? "" : map.get("dOverDate").toString();
		String uClass = (String)map.get("uClass");
		String cUnitGUID = (String)map.get("cUnitGUID");
		boolean iSubUnit = CollectionUtil.getBoolean(map, "iSubUnit", false);
		DbSvr dbsvr = DbSvr.getDbService(null);
		// Without the batch flag the batch cell is cleared and locked together with the date
		// cells; with it, the date cells open only when the guarantee flag is set and cBillType is
		// '025'.
		if(!iBatchFlag){
			if(setValue){
				rc.setCellEditable(index, "cBatchGUID", false);
				rc.setCellValue(index, "cBatchGUID", "");
				rc.setCellEditable(index, "dProduction", false);
				rc.setCellEditable(index, "iGuaranteeDays", false);
				rc.setCellEditable(index, "dOverDate", false);
			}
		}
		else{
			if(setValue){
				if(iGuaranteeFlag && "025".equals(cBillType)){
					rc.setCellEditable(index, "dProduction", true);
					rc.setCellEditable(index, "iGuaranteeDays", true);
					rc.setCellEditable(index, "dOverDate", true);
				}else{
					rc.setCellEditable(index, "dProduction", false);
					rc.setCellEditable(index, "iGuaranteeDays", false);
					rc.setCellEditable(index, "dOverDate", false);
				}
				rc.setCellValue(index, "dProduction", dProduction);
				rc.setCellValue(index, "dOverDate", dOverDate);
				
				rc.setCellEditable(index, "cBatchGUID", true);
			}
		}
		
		//辅计量单位
		List ls = dbsvr.getListResult("select c.cGUID code,cName name from CM_Unit c where c.cClassGUID= ? and c.iStatus='1'", new Object[]{uClass});
		//计量单位
		if(ls == null || ls.isEmpty()){
			// The unit list comes from active units of the material's unit class; a null uClass
			// matches no rows in SQL, and an empty result is replaced by one blank option so the
			// combo always has an entry.
			ls = new ArrayList<Object>();
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("code", "");
			m.put("name", "");
			ls.add(m);
		}
		rc.setComboxCellValue(index, "cUnitGUID", ls);
		rc.setCellValue(index, "cUnitGUID", cUnitGUID);
		if(setValue){
			// iUnitQTY and iChangeRate stay locked either way; only the unit choice opens for
			// materials with iSubUnit.
			if(iSubUnit){
				rc.setCellEditable(index, "cUnitGUID", true);
				rc.setCellEditable(index, "iUnitQTY", false);
				rc.setCellEditable(index, "iChangeRate", false);
			} else {
				rc.setCellEditable(index, "cUnitGUID", false);
				rc.setCellEditable(index, "iUnitQTY", false);
				rc.setCellEditable(index, "iChangeRate", false);
			}
		}
	}
	
}
