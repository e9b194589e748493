package com.meltavan.a3.business.priceset.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * On the "getSalprice" action, returns the material's sales price for the customer's price grade.
 * The grade is appended to the column name, so grade "2" reads iSalPrice2, and a customer with no
 * grade reads plain iSalPrice.
 */
public class SaPriceUpdatePricePlugin implements SubmitListener {

	public void doSubmitAction(AbstractForm from, DataMsgBus bus) {			
		if(bus.getCurrentAction().equalsIgnoreCase("getSalprice")){		
			
			DbSvr dbService = DbSvr.getDbService(null);			
			Object cCustGUID = bus.get("cCustGUID");
			String iPriceGrade = dbService.getStringResult("select iPriceGrade from cm_customer where cguid = ?", new Object[] { cCustGUID });
			iPriceGrade = iPriceGrade == null ? "" : iPriceGrade;
			from.setReturn(dbService.getStringResult("select iSalPrice"+iPriceGrade+" from cm_material where cguid = ?", new Object[] { bus.get("cMatGUID") }));
			
		}

	}

}
