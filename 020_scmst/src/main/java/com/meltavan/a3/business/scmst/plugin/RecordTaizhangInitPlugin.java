/*
 * Loads the first row of the stqry.getInitRecord query into the grid named list on submit. If the
 * lower date bound dDateLower is blank, it is first set on the bus to the SC module's period
 * start, taken as the first ten characters of that date's string form, so the query runs with that
 * bound.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.busutil.ApUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 存货账初始记录
 */
public class RecordTaizhangInitPlugin extends SqlPlugin implements SubmitListener {
    public RecordTaizhangInitPlugin() {
    }
    
    public void setValue(String key, String value) {
    }

    /**
     * 存货查询
     */
    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        Date begin = (Date) ApUtil.getInitPeriodDate("SC").get("begin");
        if (bus.getValue("dDateLower") == null || bus.getValue("dDateLower").toString().trim().equals("")) {
            bus.send("dDateLower", begin.toString().substring(0, 10));//获取启用日期并设置
        }
        List list = getDbService().queryForList("stqry.getInitRecord", bus);
        GridCommand command = new GridCommand("list");
        Map map = null;
        if (list != null && list.size() > 0) {
            map = (Map) list.get(0);
        }
        // Only the first result row is shown; with no rows, a null map is added at row 0.
        command.addRow(0, map);
        form.sendCommand(command);
        
    }
}
