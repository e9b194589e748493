/*
 * Applies the price and cost visibility settings from DisplayInfoGetFetcher to a list form. The
 * first two entries act as the price and cost flags. They are written into the priceLimit and
 * costLimit widgets and combined into a printLimit code. When a flag is "0", it hides the matching
 * price or cost columns of the list grid.
 */
package com.meltavan.a3.business.retail.plugin;

import com.meltavan.a3.business.retail.fetcher.DisplayInfoGetFetcher;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;

public class DisPlayInfoGetForListPlugin extends SqlPlugin implements SubmitListener {

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		List<String> info=new DisplayInfoGetFetcher(getDbService()).getDisplayInfo();
		// Any value other than "0", including null, is written to the widget as "1".
		if("0".equals(info.get(0))){
			form.updateWidgetValue("priceLimit", "0");
		}else{
			form.updateWidgetValue("priceLimit", "1");
		}
	  
		if("0".equals(info.get(1))){
			form.updateWidgetValue("costLimit", "0");
	    }else{
	    	form.updateWidgetValue("costLimit", "1");
	    }
		
		
		//打印限制
        boolean priceLimit="1".equals(info.get(0));
	    boolean costLimit="1".equals(info.get(1));
	    // The code is 4 when neither flag is set, 3 for price only, 2 for cost only and 1 for
	    // both. A flag counts here only when it is exactly "1", so a value that is neither "0" nor
	    // "1" shows as 1 in the widgets but counts as off in this code.
	    if(!priceLimit&&!costLimit){
	    	form.updateWidgetValue("printLimit", "4",bus);
		}else if(priceLimit&&!costLimit){
			form.updateWidgetValue("printLimit", "3",bus);
	    }else if(!priceLimit&&costLimit){
	    	form.updateWidgetValue("printLimit", "2",bus);
	    }else if(priceLimit&&costLimit){
	    	form.updateWidgetValue("printLimit", "1",bus);
	    }
	    
		if("0".equals(info.get(0))){
			GridCommand command = new GridCommand("list");
			// The list action hides the amount and total columns, and listDetail hides the price,
			// tax and discount columns. Any other action sends the command with nothing hidden.
			if(bus.isAction("list")){
				command.setColumnHidden("iAMT", true);
				command.setColumnHidden("iTotal", true);
				command.setColumnHidden("iDisAMT", true);
				command.setColumnHidden("iYeTotal", true);
				command.setColumnHidden("iPayAMT", true);
				command.setColumnHidden("iYeAMT", true);
				//合计
				command.setColumnHidden("iPaymentTotal_F", true);
			}else if(bus.isAction("listDetail")){
				command.setColumnHidden("iQuotedPrice", true);
				command.setColumnHidden("iQuotedAMT", true);
				command.setColumnHidden("iUnitPrice", true);
				command.setColumnHidden("iAMT", true);
				command.setColumnHidden("iTaxPrice", true);
				command.setColumnHidden("iTotal", true);
				command.setColumnHidden("iDisRate", true);
				command.setColumnHidden("iDisAMT", true);
				command.setColumnHidden("iTaxRate", true);
				command.setColumnHidden("iTax", true);
			}
			form.sendCommand(command);
		}
		//设置成本
		if("0".equals(info.get(1))){
			// Cost columns are hidden only for the listDetail action, and always in the grid named
			// list.
			if(bus.isAction("listDetail")){
				GridCommand command = new GridCommand("list");
				command.setColumnHidden("iUnitCost", true);
				command.setColumnHidden("iCost", true);
				form.sendCommand(command);
			}
		}
	}

	@Override
	public void setValue(String key, String value) {
		
	}

}
