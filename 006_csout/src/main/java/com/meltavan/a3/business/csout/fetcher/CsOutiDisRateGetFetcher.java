/*
 * Answers a form submit with a discount rate for one line, returned through the form. The entered
 * quantity is rescaled by unit rates and made non-negative. CsOutPriceGetFetcher then looks up the
 * price record for the customer, material, bill type and date, and the result is that record's
 * iDisRate to three places, or "100" when it has none.
 */
package com.meltavan.a3.business.csout.fetcher;

import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

/**
 * 修改折扣
 */

public class CsOutiDisRateGetFetcher extends SqlPlugin implements SubmitListener {

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		DbSvr dbSvr=this.getDbService();
		BigDecimal iChangeRate=bus.getBigDecimal("iChangeRate");
		// The quantity is multiplied by iChangeRate, divided by this looked-up rate and rounded
		// half-up to iPrecision places: iQTY 10, iChangeRate 12, looked-up 6 and precision 2 give
		// 20.00.
		String ichangerate=dbSvr.queryForString("business_a3scm_csoututil.getSaUGUIDiChangeRate", bus);
		//计算数量
		BigDecimal qty=bus.getBigDecimal("iQTY").multiply(iChangeRate).divide(MathUtil.getBigDecimal(ichangerate), bus.getInteger("iPrecision"),RoundingMode.HALF_UP);
		BigDecimal dqty=BigDecimal.ZERO;
		// A negative quantity is flipped before the price lookup, so -4 becomes 0 - (-4) = 4.
		if(qty.compareTo(dqty)<0){
			dqty=dqty.subtract(qty);
			qty=dqty;
		}
		Map pricemap=new CsOutPriceGetFetcher(dbSvr,bus.get("cCustGUID"),bus.get("cMatGUID"),bus.getString("cBillType"),bus.getString("dDate"),qty).getPrice();
		Object idisRate=pricemap.get("iDisRate");
		if(idisRate==null){//如果得到的折扣为空，则认为100%
			form.setReturn("100");
		}else{
			form.setReturn(OutputFormatPlugin.getFmStringWithScale(MathUtil.toBigDecimal(pricemap.get("iDisRate")), 3));
		}
	}
	
	public void setValue(String value, String value2) {
		
	}
}
