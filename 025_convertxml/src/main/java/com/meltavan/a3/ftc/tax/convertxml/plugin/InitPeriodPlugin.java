/*
 * Fills the year and period widgets when a form is created. Every property passed to setValue is
 * stored in one map. When "loginPeriod" equals "1", both values come from the login date.
 * Otherwise the CO_SysInit row for the subsystem code in "sys" supplies iYear and iMonth, and the
 * login date is used when no row exists.
 */
package com.meltavan.a3.ftc.tax.convertxml.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class InitPeriodPlugin extends SqlPlugin implements FormCreateListener {

    private Map<String, String> param = new HashMap<String, String>();

    @Override
    public void setValue(String prop, String p) {
        param.put(prop, p);
    }

    @Override
    public void onFormCreate(AbstractForm form, DataMsgBus msgBus) {
        String login = param.get("loginPeriod");
        if (StringUtil.isNotBlank(login) && "1".equals(login)) {
            Date loginDate = SecurityService.getLoginDate();
            String date = DateUtil.date2Str(loginDate);
            // The formatted date is split on '-': part 0 becomes the year and part 1 is parsed as
            // an integer, so a second part of "03" sets period 3.
            String[] change = date.split("-");
            // In this branch "year" and "period" each name a single widget, while the branch below
            // accepts comma-separated lists of widgets.
            form.updateWidgetValue(param.get("year"), change[0]);
            form.updateWidgetValue(param.get("period"), Integer.valueOf(Integer.parseInt(change[1])));
        } else {
            try {
                DbSvr dbService = getDbService();
                Object[] args = { param.get("sys") };

                Map sysInit = dbService.getOneRecorder("select iYear,iMonth from CO_SysInit where cSubSysCode=?", args);

                if (sysInit == null) {
                    Date loginDate = SecurityService.getLoginDate();
                    Calendar c = Calendar.getInstance();
                    c.setTime(loginDate);
                    // Each comma-separated widget name receives the same value.
                    String[] year = param.get("year").split(",");
                    for (String y : year) {
                        // Calendar field 1 is YEAR and field 2 is MONTH, which counts from zero,
                        // hence the +1: January gives 0 and sets period 1.
                        form.updateWidgetValue(y, Integer.valueOf(c.get(1)), msgBus);
                    }
                    String[] period = param.get("period").split(",");
                    for (String p : period) {
                        form.updateWidgetValue(p, Integer.valueOf(c.get(2) + 1), msgBus);
                    }
                }
                else {
                    String[] year = param.get("year").split(",");
                    for (String y : year) {
                        form.updateWidgetValue(y, sysInit.get("iYear"), msgBus);
                    }
                    String[] period = param.get("period").split(",");
                    for (String p : period) {
                        form.updateWidgetValue(p, sysInit.get("iMonth"), msgBus);
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
