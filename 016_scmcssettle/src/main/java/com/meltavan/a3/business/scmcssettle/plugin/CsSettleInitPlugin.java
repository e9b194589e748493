/*
 * Runs when the settlement form is created. It reloads and reads a set of preferences, and stores
 * each value on the page bus and in the session. Some of the values are also pushed to same-named
 * widgets. The session copies are read back by other plugins, e.g. iPriceType and ipriceprecision
 * in CsSettleBatchRef. It finally stores the start of the SC initial period as "system".
 */
package com.meltavan.a3.business.scmcssettle.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.u3Common.busutil.ApUtil;

import java.util.Date;

/**
 * 初始化一些参数到session和界面上
*/
public class CsSettleInitPlugin extends Plugin implements FormCreateListener {

	/**
	 * No configuration tags are used.
	 */
	public void setValue(String tag, String val) {
		
	}
	public void onFormCreate(AbstractForm form, DataMsgBus bus) {
		// Each preference is reloaded immediately before it is read, in the same reload-then-get
		// pattern repeated below.
		Prefer.reLoad("A3_SC_PriceRule_CSSettle");     //NOI18N
		String iPriceZeroFlag = Prefer.get("A3_SC_PriceRule_CSSettle"); 

		// Only "0", ignoring case, selects "price"; any other value, including null, selects
		// "taxprice".
		String iPriceC = "0".equalsIgnoreCase(iPriceZeroFlag)
				? "price" 
				: "taxprice";

		form.storeIntoPageBus("iPriceType", iPriceC);//NOI18N
		form.updateWidgetValue("iPriceType", iPriceC); //NOI18N
		SessUtil.setAttribute("iPriceType", iPriceC);

		Prefer.reLoad("A3_SC_AltSelf_CSSettle");     //NOI18N
		String editable = Prefer.get("A3_SC_AltSelf_CSSettle"); 
		form.storeIntoPageBus("editable", editable); //NOI18N
		form.updateWidgetValue("editable", editable); //NOI18N
		SessUtil.setAttribute("editable", editable);
		
		
		Prefer.reLoad("A3_SC_AutoCheck_CSSettle"); 
		String autoCheck = Prefer.get("A3_SC_AutoCheck_CSSettle"); 
		form.storeIntoPageBus("autoCheck", autoCheck); //NOI18N
		form.updateWidgetValue("autoCheck", autoCheck); //NOI18N
		SessUtil.setAttribute("autoCheck", autoCheck);//NOI18N
		
		Prefer.reLoad("U3_ST_AMTPrecision");
		String amtPrecision = Prefer.get("U3_ST_AMTPrecision"); 
		// Amount and price precision go only to page bus and session, with no widget update.
		form.storeIntoPageBus("amtprecision", amtPrecision); //NOI18N
		SessUtil.setAttribute("amtprecision", amtPrecision);//NOI18N
		
		Prefer.reLoad("U3_ST_PricePrecision");
		String ipriceprecision = Prefer.get("U3_ST_PricePrecision"); 
		form.storeIntoPageBus("ipriceprecision", ipriceprecision); //NOI18N
		SessUtil.setAttribute("ipriceprecision", ipriceprecision);//NOI18N
		
		Prefer.reLoad("A3_SC_DoTaxRate_CSSettle");     //NOI18N
		String doTaxRate = Prefer.get("A3_SC_DoTaxRate_CSSettle"); 
		form.storeIntoPageBus("doTaxRate", doTaxRate); //NOI18N
		SessUtil.setAttribute("doTaxRate", doTaxRate);//NOI18N
		
		Prefer.reLoad("A3_SC_CustCredit");
		String custCredit = Prefer.get("A3_SC_CustCredit"); 
		form.storeIntoPageBus("custCredit", custCredit); //NOI18N
		SessUtil.setAttribute("custCredit", custCredit);//NOI18N
		
		// Settlement manner comes from a receivables preference rather than a settlement-bill one,
		// and is stored under the same page and session pattern.
		Prefer.reLoad("A3_SC_SettleManner_arPayment");
		String settleManner = Prefer.get("A3_SC_SettleManner_arPayment");      
		form.storeIntoPageBus("settleManner", settleManner); 
		SessUtil.setAttribute("settleManner", settleManner);
		
		Prefer.reLoad("A3_SC_AutoNew_CSSettle");
		String autoNew = Prefer.get("A3_SC_AutoNew_CSSettle"); 
		form.storeIntoPageBus("autoNew", autoNew); //NOI18N
		SessUtil.setAttribute("autoNew", autoNew);//NOI18N
		
		// Keeps the first ten characters of the string form of the period's "begin" date.
		form.storeIntoPageBus("system", ((Date) ApUtil.getInitPeriodDate("SC").get("begin")).toString().substring(0,10));	
	}

}
