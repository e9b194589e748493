/*
 * Appends a totals row to a query result. It runs the named query stcheck.sumcols with the current
 * bus parameters and labels the first column 总计. It tags the row with HjRowId "hj" and a green
 * background style, adds it to the end of the result list, and returns true.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.query.plugin.IQueryAfterPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

import java.util.List;
import java.util.Map;

/**
 * 合计行
 * 
 */
public class CheckSumRowPlugin extends SqlPlugin implements IQueryAfterPlugin {
    @Override
    public boolean doResult(AbstractForm queryForm, DataMsgBus dataMsgBus, SqlInfo sqlInfo, List<Map> result) {
        Map rowData = getDbService().queryFirstRow("stcheck.sumcols", dataMsgBus);
        rowData.put("GRID_COLUMNNUM", "总计");
        rowData.put("HjRowId", "hj");
        rowData.put("_style", "BACKGROUND-COLOR:palegreen");
        result.add(rowData);
        return true;
    }

    public void setValue(String key, String value) {
    }
}
