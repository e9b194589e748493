/*
 * When the form is created, sets the smallestDate widget to the first ten characters of the string
 * form of the 'SC' initial period's begin date.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.u3Common.busutil.ApUtil;

import java.util.Date;

public class SetInitBeginDatePlugin extends SqlPlugin implements FormCreateListener{

    @Override
    public void setValue(String s, String s2) {

    }

    @Override
    public void onFormCreate(AbstractForm form, DataMsgBus dataMsgBus) {
        form.updateWidgetValue("smallestDate",((Date) ApUtil.getInitPeriodDate("SC").get("begin")).toString().substring(0,10));
    }
}
