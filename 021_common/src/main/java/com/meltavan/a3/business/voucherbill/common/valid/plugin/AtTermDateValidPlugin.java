/*
 * Before-action check that dAtTermDate is not earlier than dVouDate. If either date is missing the
 * check passes. An earlier dAtTermDate puts the atTermDateValid message under "msg" and returns
 * false; equal dates pass.
 */
package com.meltavan.a3.business.voucherbill.common.valid.plugin;

import com.meltavan.platform.bill.IBeforeAction;
import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.DataMsgBus;

import java.util.Date;

public class AtTermDateValidPlugin extends Plugin implements IBeforeAction
{
    @Override
    public void setValue(String key, String value)
    {
    }

    public boolean doBeforeAction(DataMsgBus dmb)
    {
        Date atTermDate = dmb.getDate("dAtTermDate");
        if (atTermDate == null)
        {
            return true;
        }
        Date vouDate = dmb.getDate("dVouDate");

        if (vouDate != null && atTermDate.compareTo(vouDate) < 0)
        {
            CodeException ce = new CodeException(
                    "business_a3scm_voucherbill.atTermDateValid");
            dmb.send("msg", ce.getMessage());
            return false;
        }
        return true;
    }
}
