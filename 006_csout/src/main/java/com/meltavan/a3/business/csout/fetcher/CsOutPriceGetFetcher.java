/*
 * Works out a sales price for a customer and a material. getPrice first tries a promotion price,
 * which applies only to bill type "023". If none is found it falls back to the price scheme chosen
 * by the A3_SC_PriceWay_salePrice setting. Results are maps with iOrigPrice, iDisRate and iPrice,
 * where iPrice = iOrigPrice × iDisRate / 100.
 */
package com.meltavan.a3.business.csout.fetcher;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.MathUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class CsOutPriceGetFetcher {
	private DbSvr db;
	private Object cCustGUID;
	private Object cMateGUID;
	private Object cBillType;
	private Object date;
	private Object iQTY;
	/**
	 * 含时间
	 * @param db
	 * @param cCustGUID
	 * @param cMateGUID
	 * @param cBillType
	 * @param date
	 */
	public CsOutPriceGetFetcher(DbSvr db,Object cCustGUID,Object cMateGUID,Object cBillType,Object date,Object iQTY) {
		// A null customer is stored as "", which later selects the queries without a customer.
		this.db=db;
		this.cCustGUID=cCustGUID==null?"":cCustGUID;
		this.cMateGUID=cMateGUID;
		this.cBillType=cBillType;
		this.date=date;
		this.iQTY=iQTY;
	}
	/**
	 * 不含时间
	 * @param db
	 * @param cCustGUID
	 * @param cMateGUID
	 * @param cBillType
	 * @param iQTY
	 */
	public CsOutPriceGetFetcher(DbSvr db,Object cCustGUID,Object cMateGUID,Object cBillType,Object iQTY) {
		// This constructor leaves date unset.
		this.db=db;
		this.cCustGUID=cCustGUID==null?"":cCustGUID;
		this.cMateGUID=cMateGUID;
		this.cBillType=cBillType;
		this.iQTY=iQTY;
	}
	public Map<String, String> getPrice(){
		Map<String, String> mapRes= getSAPromRulePrice();
		if (mapRes==null) {
			mapRes=getSAPriceRulePrice();
		}
		return mapRes;
	}

	/**
	 * 获取销售促销规则的价格
	 * @return
	 */
	private Map<String, String> getSAPromRulePrice() {
		Map<String, String> mRes=null;
		// Promotion prices apply only to bill type "023"; a customer-specific rule is tried first,
		// then the general rule.
		if ("023".equalsIgnoreCase(cBillType.toString())) {
			if (cCustGUID!="") {
				mRes=db.queryFirstRow("business_a3scm_csoututil.getPromRulePriceWithCust", new Object[]{date,date,cMateGUID,cCustGUID});
				if (mRes==null) {
					mRes=db.queryFirstRow("business_a3scm_csoututil.getPromRulePrice", new Object[]{date,date,cMateGUID});
				}
			}else {
				mRes=db.queryFirstRow("business_a3scm_csoututil.getPromRulePrice", new Object[]{date,date,cMateGUID});
			}
		}
		return mRes;
	}
	/**
	 * 获取当前销售价格的方案
	 * @return
	 */
	private Map<String, String> getSAPriceRulePrice() {
		String tPriceWay=db.getStringResult("select realvalue from pt_csgl where code = ?", new Object[] { "A3_SC_PriceWay_salePrice" });
		Map<String, String> mRes = null;
		// Scheme "4" uses the last sale price with its discount; when no row is found it returns
		// no original price, a discount of 100 and a price of 0.
		if ("4".equals(tPriceWay)) {
			if (cCustGUID!=null && !"".equals(cCustGUID)) {
				mRes = db.queryFirstRow("business_a3scm_csoututil.getSALastPriceWithDisRate1",new Object[] { cCustGUID ,cMateGUID,cBillType});			
			} else {
				mRes = db.queryFirstRow("business_a3scm_csoututil.getSALastPriceWithDisRate2",new Object[] { cMateGUID ,cBillType});
			}
			if (mRes!=null) {
				// E.g. an original price of 200 with a discount of 90 gives 200 × 90 / 100 = 180.
				mRes.put("iPrice",MathUtil.toBigDecimal(mRes.get("iOrigPrice")).multiply(MathUtil.getBigDecimal(mRes.get("iDisRate"))).divide(MathUtil.getBigDecimal("100")).toString());	
				return mRes;
			} else {
				mRes=new HashMap<String, String>();
				mRes.put("iOrigPrice", null);
				mRes.put("iDisRate", "100");
				mRes.put("iPrice", "0");
				return mRes;
			}
		} else {
			// Other schemes take the rule price and replace its discount with getSaiDisRate, or
			// with 100 when that is null.
			mRes = db.queryFirstRow("business_a3scm_csoututil.getSAPriceRulePrice",new Object[] { cMateGUID, cCustGUID, cBillType, cMateGUID, cCustGUID, cBillType, cMateGUID});
			mRes.put("iDisRate", null == getSaiDisRate() ? "100" :getSaiDisRate());
			mRes.put("iPrice",MathUtil.toBigDecimal(mRes.get("iOrigPrice")).multiply(MathUtil.getBigDecimal(mRes .get("iDisRate"))).divide(MathUtil.getBigDecimal("100")).toString());		
			return mRes;
		}
	}
	/**
	 * The combined discount is the customer rate times the customer-material rate divided by 100.
	 * When there is no customer-material rate, the material rate by quantity is used, and either
	 * rate defaults to 100. E.g. 90 and 95 give 85.5.
	 */
	public String getSaiDisRate(){
		BigDecimal rCustRate = MathUtil.toBigDecimal("100");
		BigDecimal rCustMatRate = MathUtil.toBigDecimal("100");
		String result = null;
		// Because the constructors store a null customer as "", these customer queries run even
		// when no customer was given.
		if(this.cCustGUID != null ){			
			String rResult = db .queryForString("business_a3scm_csoututil.getSAiDisRate", new Object[]{cCustGUID});
			if(rResult != null)			
				rCustRate = MathUtil.toBigDecimal(rResult);								
			result = db.queryForString("business_a3scm_csoututil.getSACustMatDisrate", new Object[] { cCustGUID,cMateGUID,iQTY,iQTY,iQTY});		
		}
		if(result == null){
			result = db.queryForString("business_a3scm_csoututil.getSAMatDisrate", new Object[] { cMateGUID, iQTY, iQTY, iQTY});
		}
		if(result != null){
			rCustMatRate=  MathUtil.toBigDecimal(result);
		}
		return rCustRate.multiply(rCustMatRate).divide(MathUtil.getBigDecimal("100")).toString();
	}
}
