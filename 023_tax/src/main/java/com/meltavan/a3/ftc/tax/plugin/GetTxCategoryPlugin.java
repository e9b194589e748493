/*
 * Answers two requests about tax categories, chosen by the bus's current action. getId returns one
 * string from a configured query. getName turns a list of category GUIDs into their names followed
 * by the suffix 历史报表. Any other action returns nothing.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;
import java.util.Map;

public class GetTxCategoryPlugin extends SqlPlugin implements SubmitListener {

	private SqlInfo getCategoryInfo = null;
	
	private SqlInfo getTaxNameInfo = null;

	public void setValue(String key, String value) {
		if("sqlId".equals(key)){
			this.getCategoryInfo = this
			.createSqlWithId(value);
		} else if("getTaxName".equals(key)){
			this.getTaxNameInfo = this
			.createSqlWithId(value);
		}
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		String currentAction = bus.getCurrentAction();
		if("getId".equals(currentAction)){
			Eso eso = this.getCategoryInfo.getEso(bus);
			form.setReturn(
					this.getDbService().exeEsoForString(eso));
		} else if("getName".equals(currentAction)){
			// The GUIDs arrive joined by ',' with quotes, so a','b gives [a, b]; limit -1 keeps
			// empty trailing pieces, and a missing value becomes the single id "null".
			String[] categoryIds = String.valueOf(
					bus.getString("cTaxCategoryGUID")).split("','", -1);
			StringBuffer tax = new StringBuffer(
			"select cName from TX_TaxCategory where cGUID in(");
			// Adds one placeholder per id, so two ids give in(?,?) and the ids are bound as
			// parameters rather than pasted into the SQL.
			for (int i = 0; i < categoryIds.length; i++) {
				tax.append(i == 0 ? "?" : ",?");
			}
			tax.append(")");
            List<Map<String, Object>> list = this.getDbService()
            .getListResult(tax.toString(), (Object[]) categoryIds);
            StringBuffer result = new StringBuffer();
            for (int i = 0; i < list.size(); i++) {
            	result.append(list.get(i).get("cName") + ",");
            }
            // Names are joined with commas and the trailing comma is cut, so A and B give A,B历史报表;
            // no matching rows give just 历史报表.
            form.setReturn((result.length() > 0 ? result.substring(0, result.length() - 1) : "") + "历史报表");
		}
	}
}
