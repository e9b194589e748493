/*
 * Manages quantity-based prices for one customer and material. On "search", material details are
 * filled into the header widgets and the price grid is loaded, or cleared for a new form. Before
 * each grid row is saved, a new row is tied to the header's customer, material and unit. setValue
 * must be called for siMatLoad and siProjLoad before a search, because both are dereferenced
 * there.
 */
package com.meltavan.a3.business.priceset.plugin;

import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.bill.IBeforeEach;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SaPriceQtyDisPlugin extends SqlPlugin implements SubmitListener, IBeforeEach{
	
	private SqlInfo siMatLoad;
	private SqlInfo siProjLoad;
	private SqlInfo siSave;
	
	public void setValue(String name, String value) {
		if("siMatLoad".equals(name)) {
			siMatLoad = this.createSqlWithId(value);
		} else if("siProjLoad".equals(name)) {
			siProjLoad = this.createSqlWithId(value);
		} else if("siSave".equals(name)) {
			siSave = this.createSqlWithId(value);
		} 
	}

	public void doSubmitAction(AbstractForm from, DataMsgBus bus) {
		if(bus.isAction("search")) {
			Map m;
			DbSvr dbService = this.getDbService();
			List list = dbService.executeQuery(siMatLoad.getEso(bus));
			// If the material query returns nothing, the header widgets keep their previous
			// values.
			if(list != null && !list.isEmpty()) {
				m = (Map) list.get(0);
				from.updateWidgetValue("cMatName", m.get("cMatName"));
				from.updateWidgetValue("cSpec", m.get("cSpec"));
				from.updateWidgetValue("cUnitName", m.get("cUnitName"));
				from.updateWidgetValue("cUnitGUID", m.get("cUnitGUID"));
				from.updateWidgetValue("iSalPrice", OutputFormatPlugin.getFmBdPrice(m.get("iSalPrice")));
				from.updateWidgetValue("iPrecision", m.get("iPrecision"));
			}
			// A new form starts with an empty grid; otherwise existing rows are loaded, and an
			// empty result leaves the grid untouched.
			if(from.getCurrentState(bus).equals("new")) {
				from.updateWidgetValue("saPrcList", new ArrayList());
			} else {
				list = dbService.executeQuery(siProjLoad.getEso(bus));
				if(list != null && !list.isEmpty()) {
					from.updateWidgetValue("saPrcList", list);
				}
			}
		}

	}

	/**
	 * Only rows without a cGUID are treated as new; existing rows keep their stored customer,
	 * material and unit.
	 */
	public boolean doBeforeEach(DataMsgBus bus, Map datas) {
		if(!datas.containsKey("cGUID") || StringUtils.isBlank((String) datas.get("cGUID"))) {
			datas.put("cGUID", SimpleKey.getInstance().genKey());
			datas.put("cCustGUID", bus.getValue("cCustGUID"));
			datas.put("cMatGUID", bus.getValue("cMatGUID"));
			datas.put("cUnitGUID", bus.getValue("cUnitGUID"));
		}
		return true;
	}

}
