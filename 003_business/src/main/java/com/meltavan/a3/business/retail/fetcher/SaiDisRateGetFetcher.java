/*
 * Submit handler that returns the discount rate for a material line. It converts the entered
 * quantity through two change rates, makes it non-negative, and passes it with the customer,
 * material, bill type and date to SaSalePriceGetFetcher. It returns the iDisRate found, or 100.
 */
package com.meltavan.a3.business.retail.fetcher;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

public class SaiDisRateGetFetcher extends SqlPlugin implements SubmitListener{
	

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		

		DbSvr db =getDbService();
		BigDecimal iChangeRate = bus.getBigDecimal("iChangeRate");
		String guid_iChangeRate=db.queryForString("business_a3scm_retail.getSaUGUIDiChangeRate", bus);
		// For example, quantity 12, iChangeRate 1, a fetched rate of 12 and precision 2 give 12 ×
		// 1 / 12 = 1.00, rounded half-up.
		BigDecimal iQTY = bus.getBigDecimal("iQTY").multiply(iChangeRate).divide(MathUtil.getBigDecimal(guid_iChangeRate), bus.getInteger("iPrecision").intValue(), RoundingMode.HALF_UP);
		// Negative quantities are flipped, so the rate lookups see only the magnitude.
		if(iQTY.compareTo(BigDecimal.ZERO)<0){
			iQTY = BigDecimal.ZERO.subtract(iQTY);
		}
		SaSalePriceGetFetcher fetcher = new SaSalePriceGetFetcher(db, bus.get("cCustGUID"), bus.get("cMatGUID"), 
				bus.getString("cBillType"), bus.getString("dDate"), iQTY);
	    Map<String,?> infos = fetcher.getPrice();
	    form.setReturn(infos.get("iDisRate")==null?"100":infos.get("iDisRate").toString());	
		
	}
	public void setValue(String key, String value){
		
	}

}
