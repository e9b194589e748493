/*
 * Fills a grid at form creation with the rows of a named query run against the bus values.
 * setValue sets the query id (SqiId) and the target grid name, trims each value and ignores a null
 * key or value. The grid name defaults to "grid", and when no query id is set the grid is updated
 * with null.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;

import java.util.List;

public class QcKcSumPlugin extends SqlPlugin implements FormCreateListener {
    private String SqiId = null;
    private String grid = "grid";

    public void onFormCreate(AbstractForm form, DataMsgBus bus) {
        List list = null;
        Object stManager = null;
        if (!StringUtil.isBlank(SqiId)) {
            list = this.getDbService().queryForList(SqiId, bus);
    	} 
        form.updateWidgetValue(grid, list);
    }

    public void setValue(String key, String value) {
        if (key != null && value != null) {
        	value = value.trim();
            if ("SqiId".equalsIgnoreCase(key)) {
                this.SqiId = value;
            }else if ("grid".equalsIgnoreCase(key)) {
                this.grid = value;
            }
        }
    }
}
