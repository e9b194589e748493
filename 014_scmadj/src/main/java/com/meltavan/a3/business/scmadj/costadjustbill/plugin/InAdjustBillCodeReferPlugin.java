/*
 * Fills the reference grid "s" with upstream inbound bill lines for a cost adjustment. It runs a
 * named query filtered by store and material and excludes lines already linked through
 * CO_RelationDetail. It then applies material quantity precision to the inqty column and sends the
 * rows to the form. Form creation and every submit run the same path, so each submit rebuilds the
 * grid from the current bus values.
 */
package com.meltavan.a3.business.scmadj.costadjustbill.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * 
 * 入库 上游单据号参照   Plugin
 * 
 * 
 */
public class InAdjustBillCodeReferPlugin extends SqlPlugin implements FormCreateListener,SubmitListener   {

	@Override
	public void setValue(String paramString1, String paramString2) {
		
	}

	@Override
	public void doSubmitAction(AbstractForm paramAbstractForm,
			DataMsgBus paramDataMsgBus) {
		onFormCreate(paramAbstractForm,paramDataMsgBus);
	}

	@Override
	public void onFormCreate(AbstractForm paramAbstractForm,
			final DataMsgBus paramDataMsgBus) {
		
		// Missing material or store ids become empty strings, not nulls, before they are bound.
		String cMatGUID=paramDataMsgBus.getString("cMatGUID")==null?"":paramDataMsgBus.getString("cMatGUID");
		final String fStoreGUID=paramDataMsgBus.getString("fStoreGUID")==null?"":paramDataMsgBus.getString("fStoreGUID");				
		StringBuffer strTemp=new StringBuffer();
		strTemp.append(createSqlWithId("business_iaadj_costAdjust_refer.findInAdjustBill").getPureSql());
		// 核算期间项
		
		getDbService().queryFirstRow(
				"business_iaadj_costAdjust.getInitPeriod", new Object[] { "PU" });
		
		// This clause drops rows whose ia.cGUID appears as cSLineID in a CO_RelationDetail row
		// whose cCreateType has no CO_Relation entry.
		strTemp.append(" and not exists (select 1 from (select cSLineID from CO_RelationDetail t WHERE not exists (select 1 from CO_Relation r where  r.cCreateType = t.cCreateType))u where u.cSLineID = ia.cGUID)");
		
		// 存货核算期间项
		
		getDbService().queryFirstRow(
				"business_iaadj_costAdjust.getInitPeriod", new Object[] { "IA" });
		
		
		// The values are bound in this order, store then material, so the placeholders of the
		// assembled SQL must take them in that order.
		Object[] values = new Object[] { fStoreGUID,cMatGUID};
		
		List lst = getDbService().getListResult(
				strTemp.toString(), values);
	
		CommonPlugin plugin = new CommonPlugin();
		HashMap cMap = plugin.getMatPrecision();
		
		//根据指定的列设置不同的精度
		List<String>colList = new ArrayList<String>();
		colList.add("inqty");
		// Only the inqty column gets the per-material quantity precision, and the list is replaced
		// by the result.
		lst = plugin.addQtyPrecision(cMap, lst, colList, 0, null);
		
		paramAbstractForm.updateWidgetValue("s", lst,paramDataMsgBus);
	}

}
