/*
 * On bill form creation, reloads the settlement basis, price rule, tax-rate merge and amount
 * precision preferences, maps the coded ones to names, and stores them for the page.
 */
package com.meltavan.a3.business.pu.csesettle.plugin;

import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;

/**
 * 
 * 描述：委托代销结算
 */
public class CSESettleOnFormCreatePlugin implements FormCreateListener {

	@Override
	public void onFormCreate(AbstractForm form, DataMsgBus msgbus) {
		this.setFormParam(form);
	}

	/**
	 * 描述：将需要的信息存储到form中(按照出库结算时显示：出库数量、金额，入库数量、金额，结算数量、金额)
	 * @param form
	 */
	private void setFormParam(AbstractForm form) {
		// 结算基准 0-委托代销结算单按入库结算 1-委托代销结算单按出库结算
		Prefer.reLoad("A3_SC_CSESettle_Basis");
		String pbasisflag = Prefer.get("A3_SC_CSESettle_Basis");
		// "0" means settle by inbound and anything else by outbound, so null also gives fromOut.
		String settleBasis = "0".equalsIgnoreCase(pbasisflag) ? "fromIn"
				: "fromOut";// 按出库时显示：出库数量、金额，入库数量、金额，结算数量、金额
		form.storeIntoPageBus("settleBasis", settleBasis);

		// 本期购进报价按一般商品报价
		// 0数量*采购价格 1数量*采购报价
		Prefer.reLoad("A3_SC_PriceRule_CSESettle");
		String priceRule = Prefer.get("A3_SC_PriceRule_CSESettle");
		// Rule "0" gives price and any other value gives taxprice. The result goes to the page
		// bus, the widget and the session, so the three stay the same.
		String iPriceType = "0".equalsIgnoreCase(priceRule) ? "price" : "taxprice";
		form.storeIntoPageBus("iPriceType", iPriceType);
		// 界面显示默认值
		form.updateWidgetValue("iPriceType", iPriceType);
		// 存在session中
		SessUtil.setAttribute("iPriceType", iPriceType);

		// 结算单按相同税率合并
		Prefer.reLoad("A3_SC_DoTaxRate_CSESettle");
		// The tax-rate merge flag is passed on unmapped.
		form.storeIntoPageBus("DoTaxRate", Prefer.get("A3_SC_DoTaxRate_CSESettle"));

		// 参数设置--数量、金额、单位等小数设置精度
		// 参数1：金额精度
		Prefer.reLoad("U3_ST_AMTPrecision");
		form.storeIntoPageBus("amtprecision", Prefer.get("U3_ST_AMTPrecision"));
	}
}
