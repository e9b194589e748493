/*
 * Checks the lines of a retail or retail-return document against their lowest sale price, when
 * that form's preference is "y". It runs the configured SQL with the document id and builds one
 * message per line whose unit price is below iLowPrice. On beforeBatchCheck any such line throws a
 * coded error; otherwise the joined messages are returned, and an empty string means there is
 * nothing to report.
 */
package com.meltavan.a3.business.retail.plugin;

import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class MinPriceComParePlugin extends SqlPlugin implements SubmitListener {
	/**
	 * Set from the sql setting. It must be set before a submit, because it is run as is.
	 */
	private String sql = null;

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		List<Map> list = getDbService().getListResult(sql, new Object[] { bus.getValue("cGUID") });
		String str = "";
		
		String uForU3ST = "U3_ST_AMTPrecision"; 
		String customizePrecision = bus.getString("precision"); 
		if (customizePrecision != null) {
			uForU3ST = customizePrecision; 
		}
		
		
		String A3SC_LowPrice = "";
		String id = form.getId();
		// Other form ids leave the preference empty, so no check runs and an empty string is
		// returned.
		if ("business_a3scm_retail_form".equals(id)) {
			Prefer.reLoad("A3_SC_LowPrice_retail");
			A3SC_LowPrice = Prefer.get("A3_SC_LowPrice_retail");
		} else if ("business_a3scm_retailReturn_form".equals(id)) {
			Prefer.reLoad("A3_SC_LowPrice_retailReturn");
			A3SC_LowPrice = Prefer.get("A3_SC_LowPrice_retailReturn");
		}
		
		Prefer.reLoad("U3_ST_PricePrecision");
		// The price precision preference must parse as an integer. It sets the scale of the prices
		// shown in the messages.
		int price = Integer.parseInt(Prefer.get("U3_ST_PricePrecision"));
		if ("y".equalsIgnoreCase(A3SC_LowPrice)) {
			for (Map map : list) {
				// Lines with a missing or empty lowest price are skipped. For the rest, iUnitPrice
				// must be present and numeric.
				if (map.get("iLowPrice")!=null && !"".equals(map.get("iLowPrice").toString())) {
					if(OutputFormatPlugin.compare(new BigDecimal(map.get("iUnitPrice").toString()), new BigDecimal(map.get("iLowPrice").toString()), "price") == -1) {
						str += map.get("cMatName") + "[" + map.get("cMatCode") + "] 价格为" + OutputFormatPlugin.getFmStringWithScale(map.get("iUnitPrice"), price) 
								+ "低于最低售价" + OutputFormatPlugin.getFmStringWithScale(map.get("iLowPrice"), price) + "\n\n";
					}
				}
			}
			if (!"".equals(str)) {
				if(bus.isAction("beforeBatchCheck")){
					throw new CodeException("business_a3scm_sainout.beforeBatchCheck",
							new String[] { "零售价格低于最低售价。" });
				}else{
					// Removes the trailing two newlines after the last message.
					str = str.substring(0, str.length() - 2);
				}
			}
		}
		form.setReturn(str);

	}

	@Override
	public void setValue(String key, String value) {
		if ("sql".equals(key)) {
			this.sql = value;
		}
	}
}
