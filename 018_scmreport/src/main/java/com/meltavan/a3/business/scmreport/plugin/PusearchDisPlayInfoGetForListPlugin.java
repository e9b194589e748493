/*
 * On submit of one of four report forms, reads a display setting through
 * PusearchDisplayInfoGetFetcher and, when its first entry is the string "0", sends one GridCommand
 * to the form's "list" grid hiding that report's price, amount and tax columns. The form id picks
 * which column set is hidden; any other form id sends nothing.
 */
package com.meltavan.a3.business.scmreport.plugin;

import com.meltavan.a3.business.scmreport.fetcher.PusearchDisplayInfoGetFetcher;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;

public class PusearchDisPlayInfoGetForListPlugin extends SqlPlugin implements SubmitListener
{

    /**
     * Both arguments are ignored, so no settings reach this plugin through this call.
     */
    public void setValue(String key, String value)
    {
    }

    public void doSubmitAction(AbstractForm currentForm, DataMsgBus dataBus)
    {
        String formId = currentForm.getId();
        PusearchDisplayInfoGetFetcher pusearchDisplayInfoGetFetcher = new PusearchDisplayInfoGetFetcher(getDbService());

        // The setting is fetched on every submit, before the form id is checked, so unmatched
        // forms still run the query. Only element 0 is read, and an empty list would throw
        // IndexOutOfBoundsException at get(0).
        List columnHideInfo = pusearchDisplayInfoGetFetcher.getDisplayInfo();
        
        //采购合同执行情况明细报表 business_a3scm_pulinelist_form
        if("business_a3scm_pulinelist_form".equals(formId))
        {
            // Only the exact string "0" hides columns; any other value, including null, leaves
            // them visible because "0".equals(null) is false.
            if("0".equals(columnHideInfo.get(0)))
            {
                // All setColumnHidden calls go into one command, which is sent once, so the grid
                // receives the whole set together.
                GridCommand command = new GridCommand("list");
                command.setColumnHidden("iQuotedAMT", true);
                command.setColumnHidden("iQuotedPrice", true);
                command.setColumnHidden("iDisRate", true);
                command.setColumnHidden("iDisAMT", true);
                command.setColumnHidden("iUnitPrice", true);
                command.setColumnHidden("iAMT", true);
                command.setColumnHidden("iTaxRate", true);
                command.setColumnHidden("iTaxPrice", true);
                command.setColumnHidden("iTax", true);
                command.setColumnHidden("iTotal", true);
               
                currentForm.sendCommand(command);
            }
        }
        else if("business_a3scm_puordercountlist_form".equals(formId))
        {
            // Eight columns are hidden here; unlike the contract-line report, iDisRate and
            // iTaxRate stay visible.
            if("0".equals(columnHideInfo.get(0)))
            {
                GridCommand command = new GridCommand("list");
                command.setColumnHidden("iQuotedPrice", true);
                command.setColumnHidden("iQuotedAMT", true);
                command.setColumnHidden("iDisAMT", true);
                command.setColumnHidden("iUnitPrice", true);
                command.setColumnHidden("iAMT", true);
                command.setColumnHidden("iTaxPrice", true);
                command.setColumnHidden("iTotal", true);
                command.setColumnHidden("iTax", true);
                currentForm.sendCommand(command);
            }
        }
        else if("business_a3scm_scmreport_puOutReturn_form".equals(formId))
        {
        	// For the return report only the three amount columns iPuAMT, iReturnAMT and iFactAMT
        	// are hidden.
        	if("0".equals(columnHideInfo.get(0)))
            {
                GridCommand command = new GridCommand("list");
                command.setColumnHidden("iPuAMT", true);
                command.setColumnHidden("iReturnAMT", true);
                command.setColumnHidden("iFactAMT", true);
                currentForm.sendCommand(command);
            }
        }
        else if("business_a3scm_scmreport_puStructure_form".equals(formId))
        {
        	if("0".equals(columnHideInfo.get(0)))
            {
                // Each amount is hidden together with its matching rate column, so no share is
                // left visible without its amount.
                GridCommand command = new GridCommand("list");
                command.setColumnHidden("iQuotedAMT", true);
                command.setColumnHidden("iQuotedAMTRate", true);
                command.setColumnHidden("iDisAMT", true);
                command.setColumnHidden("iDisAMTRate", true);
                command.setColumnHidden("iAMT", true);
                command.setColumnHidden("iAMTRate", true);
                command.setColumnHidden("iTotal", true);
                command.setColumnHidden("iTotalRate", true);
                command.setColumnHidden("iTax", true);
                command.setColumnHidden("iTaxRateTotal", true);
                currentForm.sendCommand(command);
            }
        }
    }
}
