/*
 * Fills empty start and end date controls when the form is created. The start defaults to the
 * first day of the month two months before the login month, and the end defaults to the last day
 * of the login month. Values already on the data bus are left as they are.
 */
package com.meltavan.a3.business.scmreport.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;

import java.util.Calendar;
import java.util.Date;

/*
 * 为日期控件设置默认值：起始日期为两个月前的月初，截止日期为登录日期所在月的最后一天。<br/>
 */
public class GetdStartAndEndDatePlugin extends SqlPlugin implements FormCreateListener
{

    @Override
    public void setValue(String arg0, String arg1)
    {
        
    }

    @Override
    public void onFormCreate(AbstractForm form, DataMsgBus dataBus)
    {
        Date loginDate = SecurityService.getLoginDate();
        Date lastDate = DateUtil.lastDayOfMonth(loginDate);
        Date firstDate = DateUtil.firstDayOfMonth(loginDate);
        //起始日期默认为两个月前的月初
        Calendar cd = Calendar.getInstance();
        cd.setTime(firstDate);
        // Calendar.add rolls back across years; e.g. a login in March gives the first of January,
        // and a login in January gives the first of November of the previous year.
        cd.add(Calendar.MONTH, -2);
        Date defaultdDateLower = cd.getTime();
        String dDateLowerStr = dataBus.getString("dDateLower");
        String dDateUpperStr = dataBus.getString("dDateUpper");
        if(dDateLowerStr != null && !"".equals(dDateLowerStr))
        {
            //起始日期已存在，不进行修改
        }else{
            //起始日期不存在
            form.updateWidgetValue("dDateLower", defaultdDateLower);
        }
        if(dDateUpperStr != null && !"".equals(dDateUpperStr))
        {
            //截止日期已存在，不进行修改
        }else{
            //截止日期不存在
            form.updateWidgetValue("dDateUpper", lastDate);
        }
    }

}
