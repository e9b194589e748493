/*
 * Hides column groups in the list grid of a relation list form. A group is hidden when
 * DisplayInfoGetFetcher reports "0" for its entry: the first entry covers price and the second
 * covers cost. One grid command is sent per hidden group, whatever the action.
 */
package com.meltavan.a3.business.retail.plugin;

import com.meltavan.a3.business.retail.fetcher.DisplayInfoGetFetcher;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;

public class DisPlayInfoGetForRelationListPlugin  extends SqlPlugin implements SubmitListener{

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		List<String> info=new DisplayInfoGetFetcher(getDbService()).getDisplayInfo();
		//售价设置
		if("0".equals(info.get(0))){
			// The price-side columns here use the In-prefixed amount names rather than the plain
			// ones.
			GridCommand command = new GridCommand("list");
			command.setColumnHidden("iQuotedPrice", true);
			command.setColumnHidden("iInQuotedAMT", true);
			command.setColumnHidden("iUnitPrice", true);
			command.setColumnHidden("iInAMT", true);
			command.setColumnHidden("iTaxPrice", true);
			command.setColumnHidden("iInTotal", true);
			command.setColumnHidden("iDisRate", true);
			command.setColumnHidden("iInDisAMT", true);
			command.setColumnHidden("iTaxRate", true);
			command.setColumnHidden("iInTax", true);
			
			form.sendCommand(command);
		}
		//设置成本
		if("0".equals(info.get(1))){
			// The cost columns carry a 1 suffix. Any value other than "0" leaves them visible.
			GridCommand command = new GridCommand("list");
			command.setColumnHidden("iUnitCost1", true);
			command.setColumnHidden("iCost1", true);
			form.sendCommand(command);
		}
	}

	@Override
	public void setValue(String key, String value) {}

}
