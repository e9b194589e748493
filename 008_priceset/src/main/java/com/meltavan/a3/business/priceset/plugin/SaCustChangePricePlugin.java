/*
 * Runs the stored query for customer material prices using the bus values. If it finds none, it
 * raises an error; otherwise it submits the price form with those rows under a "change" action.
 * When the form is created, it sets the decimal places of the addnum widget from the price
 * precision preference.
 */
package com.meltavan.a3.business.priceset.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;

/**
 * 用a3scm_priceSet.get_CustPriceList查询满足条件的客户物品价格，
 * 没有符合的数据则提示，否则以change动作提交价格表单
 */
public class SaCustChangePricePlugin extends SqlPlugin implements SubmitListener,FormCreateListener{

	/**
	 * There are no configurable settings; all names are ignored.
	 */
	public void setValue(String name, String value) {
		
			}

	public void doSubmitAction(AbstractForm from, DataMsgBus bus) {
		
		List list = this.getDbService().queryForList("a3scm_priceSet.get_CustPriceList", bus);
		if(list == null || list.isEmpty()) {
			throw new CodeException("sa.price.NotFoundDataForSave", new String[]{});	
		} else {
		   bus.send("list", list);
		   // The action is switched to "change" before the submit, so handlers on the price form
		   // see a change rather than the original action.
		   bus.setNewAction("change");
		   AbstractForm.doFormSubmit("business_a3scm_saprice_form", bus);
		   // hasChange is set only after the nested submit returns without an error.
		   from.updateWidgetValue("hasChange", "true", bus);
		}	
	}

	public void onFormCreate(AbstractForm form, DataMsgBus bus) {
		// The preference is reloaded first, so a newly changed precision is used rather than a
		// cached one.
		Prefer.reLoad("U3_ST_PricePrecision");
		String sa = Prefer.get("U3_ST_PricePrecision");
		String js = "PT.wid('addnum').setfraction(" + sa + ");";
		form.executeJs(js);	
		
	}

}
