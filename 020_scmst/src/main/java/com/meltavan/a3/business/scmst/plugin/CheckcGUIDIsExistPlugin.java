/*
 * Guards a submit by running the SQL configured under the "sql" key, with the bus cGUID as its
 * single parameter. When that query returns no row, it throws st_check.overdateRecord. setValue
 * must store the statement before any submit, because doSubmitAction reads it from the map.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 按配置的 sql 检查 cGUID 对应的记录是否存在, 不存在时提示
 */
public class CheckcGUIDIsExistPlugin extends SqlPlugin implements SubmitListener {
    private Map map = new HashMap();

    @Override
    public void setValue(String key, String value) {
        if (key.equalsIgnoreCase("sql")) {
            map.put("sql", value);
        }
    }

    public void doSubmitAction(AbstractForm aForm, DataMsgBus bus) {
        // 记录是否存在
        if (!this.getDbService().isHasResult(map.get("sql").toString(),
                new Object[] { bus.getValue("cGUID") })) {
            throw new CodeException("st_check.overdateRecord");
        }
    }
}
