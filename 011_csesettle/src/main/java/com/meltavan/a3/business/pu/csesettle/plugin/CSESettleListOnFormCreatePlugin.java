/*
 * On list form creation, reloads the settlement basis and amount precision preferences and stores
 * them in the page bus.
 */
package com.meltavan.a3.business.pu.csesettle.plugin;

import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;

/**
 * 
 * 描述：委托代销单列表 事件
 */
public class CSESettleListOnFormCreatePlugin implements FormCreateListener {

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
		// "0" gives fromIn, and any other value, null included, gives fromOut.
		String settleBasis = "0"
				.equalsIgnoreCase(pbasisflag) ? "fromIn"
				: "fromOut";// 按出库时显示：出库数量、金额，入库数量、金额，结算数量、金额
		form.storeIntoPageBus("settleBasis", settleBasis);
		// 参数设置--数量、金额、单位等小数设置精度
		// 参数1：金额精度
		Prefer.reLoad("U3_ST_AMTPrecision");
		// The precision is stored as the raw preference string.
		form.storeIntoPageBus("amtprecision", Prefer.get("U3_ST_AMTPrecision"));
	}
}
