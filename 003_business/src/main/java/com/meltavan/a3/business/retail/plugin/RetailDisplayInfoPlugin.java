/*
 * Hides grid columns of the retail form's list according to the submitted limit flags. A
 * priceLimit of 0 hides ten price, amount, discount and tax columns, and a costLimit of 0 hides
 * the two cost columns.
 */
package com.meltavan.a3.business.retail.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * 零售单各个字段显示控制逻辑
 */
public class RetailDisplayInfoPlugin extends SqlPlugin implements SubmitListener {

	@Override
	public void setValue(String param0, String param1) {

	}
	
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		// Any other action leaves the grid untouched.
		if(bus.isAction("isDisplayInfo")){
			String priceLimit=bus.getString("priceLimit");//销售限价
			String costLimit=bus.getString("costLimit");//销售限成本价
			
			// Only the string 0 hides columns. Any other value, null included, sends nothing, so
			// columns hidden earlier are not shown again here.
			if("0".equals(priceLimit)){
				 GridCommand gridCommand=new GridCommand("list"); 
                 gridCommand.setColumnHidden("iQuotedPrice",true);//原币无税报价 
                 gridCommand.setColumnHidden("iQuotedAMT",true);//原币无税金额 
                 gridCommand.setColumnHidden("iUnitPrice",true);//原币报价
                 gridCommand.setColumnHidden("iAMT",true);//原币金额 
                 gridCommand.setColumnHidden("iTaxPrice",true);//原币单价
                 gridCommand.setColumnHidden("iTotal",true);//原币价税合计
                 gridCommand.setColumnHidden("iDisRate",true);//折扣率%
                 gridCommand.setColumnHidden("iDisAMT",true);//折扣额
                 gridCommand.setColumnHidden("iTaxRate",true);//税率%
                 gridCommand.setColumnHidden("iTax",true);//税额
                 form.sendCommand(gridCommand); 
			}
			
			// This flag is checked independently of the price flag and uses its own command, so
			// both groups can be hidden in one submit.
			if("0".equals(costLimit)){
				GridCommand gridCommand=new GridCommand("list"); 
				gridCommand.setColumnHidden("iUnitCost",true);//无税单价成本
			    gridCommand.setColumnHidden("iCost",true);//成本
	            form.sendCommand(gridCommand); 
			}
		}
	}
}
