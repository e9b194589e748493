/*
 * Submit handler for a price-setting form. When a material GUID is on the bus, it queries that
 * material and fills the tax rate, unit, precision, purchase price and maximum price widgets. When
 * a supplier GUID is also present, it fills the last untaxed and taxed prices. It then reloads the
 * list widget. Prices are formatted with a pattern built from the U3_ST_PricePrecision preference.
 */
package com.meltavan.a3.business.priceset.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @功能：填写存货名称后，自动填充相关的数据，并执行单价格式化
 */
public class UpdateListPlugin extends SqlPlugin implements SubmitListener {

	/**
	 * Ignores all configuration values.
	 */
	public void setValue(String key, String value) {
	}

	public void doSubmitAction(AbstractForm paramAbstractForm,
			DataMsgBus paramDataMsgBus) {
		Map map = null;
		BigDecimal bgd = null;
		// Tax rate always shows two decimals.
		DecimalFormat pri = new DecimalFormat("0.00");
		DecimalFormat pri1;
		// Builds "0." followed by one zero per decimal, e.g. precision 3 gives "0.000", so 12.3456
		// shows as "12.346". A precision of "0" or blank gives "0", which shows integers.
		if (!"0".equals(Prefer.get("U3_ST_PricePrecision").toString()) && !"".equals(Prefer.get("U3_ST_PricePrecision").toString().trim())){
			String str_pri11="0.";
			int dig11=Integer.parseInt(Prefer.get("U3_ST_PricePrecision").toString());
			for(int i1=0;i1<dig11;i1++){
				str_pri11=str_pri11+"0";
			}
			pri1 = new DecimalFormat(str_pri11);
		}else{
			pri1 = new DecimalFormat("0");
		}

		if (paramDataMsgBus.getValue("cMatGUID") != null) {
			// The bus supplies the query parameters.
			List list = getDbService().queryForList("ProvPrice.subsearch_mater",paramDataMsgBus);
			
			// With several rows, each row overwrites the widgets, so the last row wins.
			for (Iterator iter = list.iterator(); iter.hasNext();) {
				map = (Map) iter.next();
				
				
				// A null tax rate falls back to the U3_ST_TaxPrecision preference value.
				paramAbstractForm.updateWidgetValue("iTaxRate", 
						pri.format(new BigDecimal(map.get("iTaxRate") == null ?Prefer.get("U3_ST_TaxPrecision").toString() : map.get("iTaxRate").toString())), paramDataMsgBus);
				// These three columns must be non-null, since toString is called on them directly.
				paramAbstractForm.updateWidgetValue("cUnitGUID", map.get("cUnitGUID").toString(), paramDataMsgBus);
				paramAbstractForm.updateWidgetValue("cUnitName", map.get("cUnitName").toString(), paramDataMsgBus);
				paramAbstractForm.updateWidgetValue("iPrecision", map.get("iPrecision").toString(), paramDataMsgBus);
				
				// A missing price clears the widget.
				if (map.get("iPurPrice") != null)
					paramAbstractForm.updateWidgetValue("iPurPrice", pri1.format(new BigDecimal(map.get("iPurPrice").toString())), paramDataMsgBus);
			    else 
			    	paramAbstractForm.updateWidgetValue("iPurPrice","",paramDataMsgBus);
				
				
				if (map.get("iMaxPrice") != null) 
					paramAbstractForm.updateWidgetValue("iMaxPrice", pri1.format(new BigDecimal(map.get("iMaxPrice").toString())), paramDataMsgBus);
				else 
					paramAbstractForm.updateWidgetValue("iMaxPrice","",paramDataMsgBus);
			}

			// Last prices are looked up only when a supplier is chosen.
			if (paramDataMsgBus.getValue("cSupGUID") != null) {
				List lp = getDbService().queryForList("ProvPrice.subsearchprice",paramDataMsgBus);
				// No history clears both last-price widgets.
				if (lp.isEmpty()){
					paramAbstractForm.updateWidgetValue("iLastUnitPrice", "", paramDataMsgBus);
					paramAbstractForm.updateWidgetValue("iLastTaxPrice", "", paramDataMsgBus);
				}else{
					for (Iterator it = lp.iterator(); it.hasNext();) {
						map = (Map) it.next();

						// A null price displays as zero at the configured precision.
						paramAbstractForm.updateWidgetValue("iLastUnitPrice",pri1.format(
								new BigDecimal(map.get("iLastUnitPrice") == null ? "0": map.get("iLastUnitPrice").toString())), paramDataMsgBus);
						paramAbstractForm.updateWidgetValue("iLastTaxPrice",pri1.format(
								new BigDecimal(map.get("iLastTaxPrice") == null ?"0":map.get("iLastTaxPrice").toString())), paramDataMsgBus);
					}
				}
			}
			// Refreshed only when a material is present.
			paramAbstractForm.updateWidgetValue("list", getDbService().queryForList("ProvPrice.subsearch", paramDataMsgBus));
		}
	}

}
