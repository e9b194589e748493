/*
 * Supplies dropdown options by running a configured SQL statement with the bus values and
 * returning each result row as a map. setValue with the key sql must be called before getOptions,
 * because that is the only place the query is built. An empty or missing result is replaced by a
 * single option whose code and name are both blank.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.fetcher.SelectOptionGetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 从SQL语句结果返回下拉选项实现的插件实现
 */
public class OptionGetter implements ValueInf,SelectOptionGetter
{
    private SqlInfo si;
    public OptionGetter()
    {
    }

    public void setValue(String key, String value) {
        if("sql".equalsIgnoreCase(key)){
            si = new SqlInfo(value);
        }
    }

    /**
     * 执行对应的SQL语句，获取一个Map的List返回到视图。
     */
    public List<Map> getOptions(final DataMsgBus bus) {
        DbSvr dbService = (DbSvr) Context.getBean("dbsvr");

        List<Map> options = dbService.executeQuery(si.getEso(bus));
        if (options == null || options.isEmpty()) {
            options = new ArrayList<Map>();
            Map<String, String> zero = new HashMap<String, String>();
            zero.put("code", "");
            zero.put("name", "");
            options.add(zero);
        }
        return options;
    }
}
