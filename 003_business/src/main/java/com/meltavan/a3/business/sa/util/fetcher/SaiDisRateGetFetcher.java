/*
 * Returns a formatted discount rate for a grid row when the form submits. It converts the row
 * quantity by its change rate against the rate returned by getSaUGUIDiChangeRate and takes the
 * absolute value. It then asks SaSalePriceGetFetcher for the price at that quantity and returns
 * iDisRate to three decimals, or "100" when there is none.
 */
package com.meltavan.a3.business.sa.util.fetcher;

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

public class SaiDisRateGetFetcher extends SqlPlugin implements SubmitListener {

	@Override
	public void setValue(String name, String value) {

	}

	public void doSubmitAction(AbstractForm abstractForm, DataMsgBus dataMsgBus) {
		DbSvr db = getDbService();

		BigDecimal iChangeRate = dataMsgBus.getBigDecimal("iChangeRate");
		String changeRate = db.queryForString("business_a3scm_sautil.getSaUGUIDiChangeRate",dataMsgBus);
		// For example, quantity 3 with iChangeRate 12 and a queried rate of 1 gives 36, rounded
		// HALF_UP to iPrecision; -3 also ends as 36 after the sign flip below.
		BigDecimal iQTY = dataMsgBus.getBigDecimal("iQTY").multiply(iChangeRate)
		.divide(MathUtil.getBigDecimal(changeRate), dataMsgBus.getInteger("iPrecision").intValue(), RoundingMode.HALF_UP);
		if (iQTY.compareTo(BigDecimal.ZERO)<0)
	      iQTY = BigDecimal.ZERO.subtract(iQTY);
		SaSalePriceGetFetcher saf = new SaSalePriceGetFetcher(db , dataMsgBus.get("cCustGUID") , dataMsgBus.get("cMatGUID") ,
				dataMsgBus.getString("cBillType") , dataMsgBus.getString("dDate"), iQTY);
		Map salePrice = saf.getPrice();

		abstractForm.setReturn(salePrice.get("iDisRate") == null ? "100" : 
			OutputFormatPlugin.getFmStringWithScale(MathUtil.toBigDecimal(salePrice.get("iDisRate")), 3));
	}

}
