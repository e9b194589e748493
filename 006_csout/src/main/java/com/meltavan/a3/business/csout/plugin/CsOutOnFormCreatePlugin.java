/*
 * Sets up the outbound bill form and controls which columns it shows. On creation and on some
 * actions, it reloads the price-rule, discount-rate, precision and copy-cost preferences into the
 * page bus, and some of them into the widget and the session. The session precision is read later
 * by the grid-create plugin. After load-type actions it hides price or cost columns and sets
 * printLimit from the display flags. Before a save it rejects dates earlier than the SC initial
 * period.
 */
package com.meltavan.a3.business.csout.plugin;

import com.meltavan.a3.business.retail.fetcher.DisplayInfoGetFetcher;
import com.meltavan.platform.bill.BillActionBeforeAfterConductor;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.u3Common.busutil.ApUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class CsOutOnFormCreatePlugin extends BillActionBeforeAfterConductor
		implements FormCreateListener {
	/**
	 * JavaScript run on form creation; it stays empty unless setValue supplies it.
	 */
	private String script = "";

	@Override
	public void onFormCreate(AbstractForm form, DataMsgBus bus) {
		this.setFormParam(form);
		// 向画面中添加js
		form.executeJs(script);
	}

	@Override
	public void setValue(String key, String value) {
		if ("script".equalsIgnoreCase(key)) {
			script = value;
		}
	}

	// 设置参数
	private void setFormParam(AbstractForm form) {
		String queryPriceType = "";
		String formid = form.getId();
		// A match counts only when the text starts after the form id's first character, because
		// indexOf must be greater than 0.
		if (formid.indexOf("saout") > 0) {
			queryPriceType = "saOut";
		} else if (formid.indexOf("sain") > 0) {
			queryPriceType = "saIn";
		}
		System.out.println(queryPriceType);
		// 是否含税
		Prefer.reLoad("A3_SC_PriceRule_csOut");
		// The preference value "0" selects "price", and any other value, including null, selects
		// "taxprice".
		String csoutp = "0".equalsIgnoreCase(Prefer.get("A3_SC_PriceRule_csOut")) ? "price" : "taxprice";
		form.storeIntoPageBus("CsiPriceType", csoutp);
		form.updateWidgetValue("CsiPriceType", csoutp);
		SessUtil.setAttribute("CsiPriceType", csoutp);

		// 扣率级别
		Prefer.reLoad("A3_SC_DoTaxRate_csOut");
		form.storeIntoPageBus("CsDoTaxRate", Prefer.get("A3_SC_DoTaxRate_csOut"));

		// 金额精度
		Prefer.reLoad("U3_ST_AMTPrecision");
		String amtprecision = Prefer.get("U3_ST_AMTPrecision");
		form.storeIntoPageBus("amtprecision", amtprecision);
		SessUtil.setAttribute("amtprecision", amtprecision);

		// 单价精度
		Prefer.reLoad("U3_ST_PricePrecision");
		String ipriceprecision = Prefer.get("U3_ST_PricePrecision");
		form.storeIntoPageBus("ipriceprecision", ipriceprecision);
		SessUtil.setAttribute("ipriceprecision", ipriceprecision);

		Prefer.reLoad("A3_SC_CopyCost");
		form.storeIntoPageBus("copycost", Prefer.get("A3_SC_CopyCost"));

		List dl = new DisplayInfoGetFetcher(this.getDbService())
				.getDisplayInfo();
		String dscount = (String) dl.get(0);
		// 根据状态设置按钮是否显示
		if ("0".equalsIgnoreCase(dscount)) {
			form.changeLinkToState("oprt_menu.btn_discount", "nodisplay");
		}
	}

	@Override
	public void doAfterBillSubmit(AbstractForm form, DataMsgBus bus) {
		if (bus.isAction("new") || bus.isAction("load")
				|| bus.isAction("preparemodify") || bus.isAction("change")
				|| bus.isAction("format") || bus.isAction("create")) {
			this.updateList(form, bus);
		}

	}

	@Override
	public void doBeforeBillSubmit(AbstractForm form, DataMsgBus bus) {
		if (bus.isAction("new") || bus.isAction("load")
				|| bus.isAction("preparemodify") || bus.isAction("change")) {
			// Preferences are refreshed before the bill is submitted, so the bus carries current
			// precision and price settings.
			this.setFormParam(form);
		}
		// 判断期初是否初始化
		if (bus.getDate("dDate") != null && !isHasSystemInit(bus)
				&& bus.isAction("save")) {
			throw new CodeException("business_a3scm_csoutreturn.nodate",
					new String[0]);
		}
	}

	// 判断期初是否初始化
	private boolean isHasSystemInit(DataMsgBus bus) {
		Date dTermInitBeginDate = (Date) ApUtil.getInitPeriodDate("SC").get(
				"begin");
		Date businessDate = bus.getDate("dDate");
		// The date fails only when the SC initial period's begin date falls after it.
		if (DateUtil.is1After2(dTermInitBeginDate, businessDate)) {
			return false;
		}
		return true;
	}

	// 根据参数设置价格、成本列是否显示
	private void updateList(AbstractForm form, DataMsgBus bus) {
		this.setDisplayInfo(form, bus);
	}

	// 根据系统参数设置价格和成本列是否显示，并设定打印区分的类型
	private void setDisplayInfo(AbstractForm form, DataMsgBus bus) {
		List dl = new DisplayInfoGetFetcher(this.getDbService())
				.getDisplayInfo();
		// The first flag controls the price, discount and tax columns; the second flag controls
		// the cost columns. Only the value "1" shows them.
		boolean dscount = "1".equals(dl.get(0));
		boolean profit = "1".equals(dl.get(1));
		if (!dscount) {
			GridCommand gm = new GridCommand("list");
			gm.setColumnHidden("iQuotedPrice", true);
			gm.setColumnHidden("iQuotedAMT", true);
			gm.setColumnHidden("iUnitPrice", true);
			gm.setColumnHidden("iAMT", true);
			gm.setColumnHidden("iTaxPrice", true);
			gm.setColumnHidden("iTotal", true);
			gm.setColumnHidden("iDisRate", true);
			gm.setColumnHidden("iDisAMT", true);
			gm.setColumnHidden("iTaxRate", true);
			gm.setColumnHidden("iTax", true);
			form.sendCommand(gm);
		}
		if (!profit) {
			GridCommand gm2 = new GridCommand("list");
			gm2.setColumnHidden("iUnitCost", true);
			gm2.setColumnHidden("iCost", true);
			form.sendCommand(gm2);
		}
		// printLimit encodes both flags: "1" means both columns are shown, "2" cost only, "3"
		// price only, and "4" neither.
		if (!profit && !dscount) {
			form.updateWidgetValue("printLimit", "4", bus);
		} else if (!profit && dscount) {
			form.updateWidgetValue("printLimit", "3", bus);
		} else if (profit && !dscount) {
			form.updateWidgetValue("printLimit", "2", bus);
		} else {
			form.updateWidgetValue("printLimit", "1", bus);
		}

	}

	@Override
	public Map<String, String> initPreference(AbstractForm form,
											  DataMsgBus bus) {
		// No preferences are supplied to the form through this method.
		return null;
	}

}
