/*
 * Checks and prepares each grid row of the customer price form before it is saved. A row must have
 * a material, plus a customer GUID (type "single") or a customer-class GUID (any other type), plus
 * a quoted price. A new row is rejected if SA_CustPrice already holds that pair. New rows get a
 * generated cGUID, and date strings become java.sql.Date values. On a "change" action the quoted
 * price is recomputed from a chosen column.
 */
package com.meltavan.a3.business.priceset.plugin;

import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.bill.IBeforeEach;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.view.DataMsgBus;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SAPriceListGUIDGeneralChecklPlugin implements IBeforeEach {

	public boolean doBeforeEach(DataMsgBus bus, Map map) {
		String type = bus.getString("type");
		String cCustGUID = "";
		String cMatGUID = "";
		String cCustClassGUID = "";
		
		DbSvr dbService = DbSvr.getDbService(null);
		boolean m;
		boolean b = "single".equalsIgnoreCase(type) ? true : false;
		// A row with a non-blank cGUID is treated as existing, and the duplicate check below
		// applies only to new rows, so editing a saved price does not clash with itself.
		boolean isNew = map.containsKey("cGUID") && !StringUtils.isBlank((String) map.get("cGUID")) ? false : true;
		
		if(!map.containsKey("cMatGUID") || StringUtils.isBlank((String) map.get("cMatGUID"))) {
			// Errors carry GRID_COLUMNNUM so the message can point to the failing row.
			throw new CodeException("sa.price.NotFoundcMatGUIDForSave", new String[]{map.get("GRID_COLUMNNUM").toString()});	
		} else {
			cMatGUID = map.get("cMatGUID").toString();
			
			if(b) {//单个客户
				if(!map.containsKey("cCustGUID") || StringUtils.isBlank((String) map.get("cCustGUID"))) {
					throw new CodeException("sa.price.NotFoundcCustGUIDForSave", new String[]{map.get("GRID_COLUMNNUM").toString()});	
				} else {
					cCustGUID = map.get("cCustGUID").toString();
					m = dbService.isHasResult("select * from SA_CustPrice where cMatGUID=? and cCustGUID=?", new Object[]{cMatGUID,cCustGUID});
					if(m && isNew) 
						throw new CodeException("sa.price.ExistedForPriceSave", new String[]{map.get("GRID_COLUMNNUM").toString()});	
				}
			} else {
				if(!map.containsKey("cCustClassGUID") || StringUtils.isBlank((String) map.get("cCustClassGUID"))) {
					throw new CodeException("sa.price.NotFoundcCustClassGUIDForSave", new String[]{map.get("GRID_COLUMNNUM").toString()});	
				} else {
					cCustClassGUID = map.get("cCustClassGUID").toString();
					
					boolean flag = dbService.isHasResult("select * from SA_CustPrice where cMatGUID=? and cCustClassGUID=?", new Object[]{cMatGUID,cCustClassGUID});
					if(flag && isNew) 
						throw new CodeException("sa.price.ExistedForPriceSave", new String[]{map.get("GRID_COLUMNNUM").toString()});	
				}
			}
		}
		if(!map.containsKey("iQuotedPrice") || StringUtils.isBlank(map.get("iQuotedPrice") == null? null : map.get("iQuotedPrice").toString())) {
			throw new CodeException("sa.price.NotFoundiQuotedPriceForSave", new String[]{map.get("GRID_COLUMNNUM").toString()});	
		}
		
		if(isNew) {
			map.put("cGUID", com.meltavan.platform.keygen.SimpleKey.getInstance().genKey());				
		}
		
		// Blank date strings are left as they are; only non-empty text is converted.
		if(map.get("dStartDate") != null && !"".equals(map.get("dStartDate").toString())) {
			Date dStartDate = DateUtil.str2Date(map.get("dStartDate").toString());	
			map.remove("dStartDate");
			map.put("dStartDate", dStartDate);				
		}
		
		if(map.get("dEndDate") != null && !"".equals(map.get("dEndDate").toString())) {
			Date dEndDate = DateUtil.str2Date(map.get("dEndDate").toString());	
			map.remove("dEndDate");
			map.put("dEndDate", dEndDate);				
		}
		
		if(bus.isAction("change")) {
			dochange(bus,map);
		}
		return true;
	}
	
	/**
	 * In "multy" form state, the base value is taken from the column picked in combox2 and scaled
	 * by a percentage: base 50 with mulnum 10 gives 50 × 1.10 = 55.0. Otherwise the column from
	 * combox1 is used and addnum is added: base 50 with addnum -5 gives 45. A missing base counts
	 * as 0, and the result always replaces iQuotedPrice, whichever column it came from.
	 */
	private void dochange(DataMsgBus bus,Map map){
		String colId;
		BigDecimal origMount = BigDecimal.ZERO;
		BigDecimal mulNum = BigDecimal.ZERO;
		BigDecimal addnum = BigDecimal.ZERO;
		
		BigDecimal mCount= BigDecimal.ZERO;		
		if("multy".equalsIgnoreCase(bus.getCurrentFormState())){
			colId = bus.getString("combox2");
			mulNum = bus.getBigDecimal("mulnum");
			origMount = MathUtil.toBigDecimal(map.get(colId) == null ? "0" : map.get(colId));
			BigDecimal bhv1=mulNum.divide(MathUtil.toBigDecimal("100"));
			mCount=origMount.multiply(BigDecimal.ONE.add(bhv1));
		}else{
			colId = bus.getString("combox1");
			addnum = bus.getBigDecimal("addnum");
			origMount = MathUtil.toBigDecimal(map.get(colId) == null ? "0" : map.get(colId));
			mCount=addnum.add(origMount);
		}	
		
		//如果修改出的单价小于0，提示错误
		if(OutputFormatPlugin.compare("0", mCount,Prefer.get("U3_ST_InvoicePrecision"))>0)
			throw new CodeException("sa.price.ExistedFor0PriceSave", new String[]{});	
		
		//如果过大
		if(OutputFormatPlugin.compare("999999999999", mCount,Prefer.get("U3_ST_InvoicePrecision"))<0){
			throw new CodeException("sa.price.ExistedForNaNPriceSave", new String[]{});	
		}
		map.remove("iQuotedPrice");
		map.put("iQuotedPrice", mCount );		
	}
}
