/*
 * Works out a sale price row for one material. For bill type 025 a promotion price is tried first;
 * otherwise a price-rule row is read and its original price is scaled by a combined discount rate.
 * The constructors only store the inputs, and getPrice runs the named queries. getSaiDisRate can
 * also be called alone to get that rate as a string, where 100 means no discount.
 */
package com.meltavan.a3.business.retail.fetcher;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.MathUtil;

import java.math.BigDecimal;
import java.util.Map;

public class SaSalePriceGetFetcher {

	private DbSvr db;
	/**
	 * A null customer id is stored as an empty string, which the promotion lookup treats as having
	 * no customer.
	 */
	private Object cCustGUID;
	private Object cMateGUID;
	private Object cBillType;
	/**
	 * The five-argument constructor leaves this null, so the promotion queries then receive null
	 * dates.
	 */
	private Object date;
	private Object iQTY;

	
	public SaSalePriceGetFetcher(DbSvr db,Object cCustGUID,Object cMateGUID,Object cBillType,Object iQTY) {
		super();
		this.db = db;
		this.cCustGUID = cCustGUID==null?"":cCustGUID;
		this.cMateGUID = cMateGUID;
		this.cBillType = cBillType;
		this.iQTY = iQTY;
	}

	public SaSalePriceGetFetcher(DbSvr db, Object cCustGUID, Object cMateGUID,
			Object cBillType, Object date, Object iQTY) {
		super();
		this.db = db;
		this.cCustGUID = cCustGUID==null?"":cCustGUID;
		this.cMateGUID = cMateGUID;
		this.cBillType = cBillType;
		this.date = date;
		this.iQTY = iQTY;
	}

	/**
	 * Returns the promotion row when one exists and the price-rule row otherwise. The promotion
	 * row comes back as the query gave it, without the iDisRate and iPrice keys that the rule path
	 * adds.
	 */
	public Map<String,String> getPrice(){
		Map<String,String> price=getSAPromRulePrice();
		
		if(price==null){
			price=getSAPriceRulePrice();
		}
		
		return price;
	}
	
	/** 促销价格仅适用于单据类型025 */
	private Map<String,String> getSAPromRulePrice(){
		Map price=null;
		// cBillType must not be null here. Any bill type other than 025 returns null, which sends
		// getPrice to the price-rule path.
		if("025".equalsIgnoreCase(cBillType.toString()) ){
			if(cCustGUID!=""){
				// A customer-specific promotion wins, and the general promotion is only the
				// fallback.
				price = db.queryFirstRow("business_a3scm_retail.getPromRulePriceWithCust", new Object[]{date,date,cMateGUID,cCustGUID});
				if(price==null){
					price = db.queryFirstRow("business_a3scm_retail.getPromRulePrice", new Object[]{date,date,cMateGUID});
				}
			}else{
				price = db.queryFirstRow("business_a3scm_retail.getPromRulePrice", new Object[]{date,date,cMateGUID});
			}
		}
		return price;
	}
	
	private Map<String,String> getSAPriceRulePrice(){
		String price = null;
		Map price_Map = db.queryFirstRow("business_a3scm_retail.getSAPriceRulePrice", new Object[]{
			cMateGUID,cCustGUID,cBillType,cMateGUID,cCustGUID,cBillType,cMateGUID
		});
		
		price_Map.put("iDisRate", getSaiDisRate()==null ? "100":getSaiDisRate()); 
		// For example, iOrigPrice 50 and iDisRate 90 give 50 × 90 / 100 = 45.
		price_Map.put("iPrice", MathUtil.toBigDecimal(price_Map.get("iOrigPrice"))
				.multiply(MathUtil.getBigDecimal(price_Map.get("iDisRate")))
				.divide(MathUtil.getBigDecimal("100")).toString());
		
		return price_Map;
	}

	/**
	 * The customer rate and the material rate each default to 100. They are multiplied and then
	 * divided by 100, so 90 and 80 give 72. Dividing by 100 always terminates, so the unscaled
	 * divide cannot fail on a repeating decimal.
	 */
	public String getSaiDisRate() {
		BigDecimal custDisrate = MathUtil.toBigDecimal("100");
		BigDecimal matDisrate = MathUtil.toBigDecimal("100");
		String matDisrate1=null;
		if(cCustGUID != null){
			String iDisRate = db.queryForString("business_a3scm_retail.getSAiDisRate", new Object[]{cCustGUID});
			if(iDisRate != null)
				custDisrate = MathUtil.toBigDecimal(iDisRate);
			// The material rate is looked up for this customer first, then without the customer.
			// The quantity is passed three times.
			matDisrate1 = db.queryForString("business_a3scm_retail.getSACustMatDisrate", 
					new Object[]{cCustGUID,cMateGUID,iQTY,iQTY,iQTY});
			if(matDisrate1 ==null)
				matDisrate1 = db.queryForString("business_a3scm_retail.getSAMatDisrate", 
					new Object[]{cMateGUID,iQTY,iQTY,iQTY});
		}
		// When no customer value is present, only the generic material rate is queried.
		if(matDisrate1 ==null)
			matDisrate1 = db.queryForString("business_a3scm_retail.getSAMatDisrate", 
					new Object[]{cMateGUID,iQTY,iQTY,iQTY});
		if(matDisrate1 != null)
			matDisrate = MathUtil.toBigDecimal(matDisrate1);
		return custDisrate
				.multiply(matDisrate)
				.divide(MathUtil.getBigDecimal("100")).toString();
	}
}
