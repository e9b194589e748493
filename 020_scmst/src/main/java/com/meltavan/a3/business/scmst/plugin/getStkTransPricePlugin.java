/*
 * Returns a single unit price for one material as the form's return value, chosen by the
 * A3_SC_PriceWay_stktrans preference. Setting "1" gives the material's iRefPrice. Setting "2" asks
 * CostUtil.getPrice for a store cost price, using iUnitQty as the quantity. A blank or other
 * setting returns the empty string.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.a3.business.scmia.process.CostUtil;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.busutil.ApUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 *         <p>
 *         功能描述: 按调拨单取价方式返回物料单价
 *         </p>
 */
public class getStkTransPricePlugin extends SqlPlugin implements SubmitListener {

	@Override
	public void setValue(String key, String value) {

	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		
		// The preference is reloaded before it is read, so a changed setting applies at once.
		Prefer.reLoad("A3_SC_PriceWay_stktrans");
		String priceWay = Prefer.get("A3_SC_PriceWay_stktrans");
		String iInUnitPrice = "";
		String cMatGUID = bus.getString("cMatGUID");
		Map materialMap = ApUtil.loadMain("CM_Material", "cGUID", cMatGUID);
		// 判断优先级设置
		if (StringUtil.isNotBlank(priceWay)) {
			if ("1".equals(priceWay)) {
				iInUnitPrice = StringUtil.isBlank(CollectionUtil.getStringFromMap(materialMap, "iRefPrice")) ? "" : 
						CollectionUtil.getStringFromMap(materialMap, "iRefPrice");
			} else if ("2".equals(priceWay)) {
				Map<String, Object> paramsMap = new HashMap<String, Object>();
				paramsMap.put("cMatGUID", cMatGUID);
				paramsMap.put("cStoreGUID", bus.getString("cStoreGUID"));
				paramsMap.put("iCalWay", Integer.parseInt(CollectionUtil.getStringFromMap(materialMap, "iCalWay")));
				paramsMap.put("iRSFlag", 0);
				// The quantity here comes from the bus key iUnitQty, while the grid plugin uses
				// each row's iQTY.
				paramsMap.put("iInQTY", ApUtil.getNumber(bus.getString("iUnitQty")));
				// A null price from CostUtil becomes the empty string.
				iInUnitPrice = CostUtil.getPrice(paramsMap) == null ? "" : CostUtil.getPrice(paramsMap).toString();
			}
			
		}
		
		// The caller gets the empty string whenever no price was found.
		form.setReturn(iInUnitPrice);
	}

}
