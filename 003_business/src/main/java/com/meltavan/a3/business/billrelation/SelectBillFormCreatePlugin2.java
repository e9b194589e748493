/*
 * When the form is created, it loads the CO_Relation row for createType and fills the form's
 * title, list SQL id and filter form id. It then hides list columns the user may not see.
 * cHideColByCsgl holds semicolon-separated items such as param:col:col. An item's columns stay
 * visible when the preference named by param is "y", or when the user holds the permission named
 * by param minus its first three characters. Submitting repeats the same steps.
 */
package com.meltavan.a3.business.billrelation;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.Map;

public class SelectBillFormCreatePlugin2 extends SqlPlugin
        implements FormCreateListener, SubmitListener {
    private String sql = null;

    /**
     * Plugin parameters are ignored.
     */
    public void setValue(String name, String value) {

    }

    @Override
    public void onFormCreate(AbstractForm form, DataMsgBus abstractMsgBus) {
        abstractMsgBus.getValue("fromlistsqlid");

        // The relation row and its cTypeNote, csql and cFilterFormId fields must be present, or
        // the toString calls below throw.
        Map map = this.getDbService().getOneRecorder(
                "select * from CO_Relation where cCreateType = ?",
                new Object[] { abstractMsgBus.getValue("createType") });
        String title = map.get("cTypeNote").toString();
        sql = map.get("csql").toString();
        String cFilterFormId = map.get("cFilterFormId").toString();

        form.updateWidgetValue("title", title);
        // The csql value goes into the fromListSqlId widget, and the grid plugin passes that value
        // to SqlInfo.createWithId.
        form.updateWidgetValue("fromListSqlId", sql);
        form.updateWidgetValue("cFilterFormId", cFilterFormId);
        String[] normalTimeStampCol = { "srcTimeStamp", "时间戳", "ro",
                "false" };

        // 根据参数及权限，隐藏对应的字段
        int row = 0;
        // 隐藏字段规则: 参数号:字段名:字段名;参数号:字段名;.....
        if (null != map.get("cHideColByCsgl")) {
            String[] items = map.get("cHideColByCsgl").toString().split(";");
            if (null != items) {
                for (int i = 0; i < items.length; i++) {
                    String[] subItems = items[i].split(":");
                    // Items that hold only a parameter and no column are skipped.
                    if (null != subItems && subItems.length > 1) {
                        boolean isSuperUser = this.getDbService().isHasResult(
                                "select 1 from pl_user_perm u where u.cuser=? and u.cperm=?",
                                new Object[] { SecurityService.getId(),
                                        subItems[0].substring(3) });
                        if ("y".equals(Prefer.get(subItems[0]))
                                || isSuperUser) {
                            continue;
                        }
                        for (int j = 1; j < subItems.length; j++) {
                            // Each listed column of the client-side list grid is hidden by script.
                            form.executeJs(
                                    "$('list').setColumnHidden('" + subItems[j]
                                            + "',true);");
                        }
                    }
                }
            }
        }
    }

    public void doSubmitAction(AbstractForm form, DataMsgBus abstractMsgBus) {
        onFormCreate(form, abstractMsgBus);
    }
}
