/*
 * Imports a report from a template. It looks up the template and checks that the new name is
 * unused. It then inserts a tx_report row that takes the template's cGUID as its own key and
 * records the current user as creator. A failed check sends a message and returns before anything
 * is written. All three SQL statements come from setValue and must be configured before submit.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.Map;

public class TxReportImpPlugin extends SqlPlugin implements SubmitListener {

    private SqlInfo selectTemplateSqlInfo = null;

    private SqlInfo insertRptSqlInfo = null;

    private SqlInfo selectRptByNameInfo = null;

    
    public TxReportImpPlugin() {

    }
    public void setValue(String name, String val) {
        if ("selectTemplate".equals(name)) {
            this.selectTemplateSqlInfo = this.createSqlWithId(val);
        } else if ("insertRpt".equals(name)) {
            this.insertRptSqlInfo = this.createSqlWithId(val);
        } else if ("selectRptByName".equals(name)) {
            this.selectRptByNameInfo = this.createSqlWithId(val);
        }
    }

    
    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        Eso ese = this.selectTemplateSqlInfo.getEso(bus);
        Map<String, Object> map = this.getDbService().getOneRecorder(
            ese.getSql(),
            ese.getParams());
        if (map == null) {
            form.sendMessage("引用的报表不存在!");
            return;
        }

        Eso esorepeat = this.selectRptByNameInfo.getEso(bus);
        Map<String, Object> submap = this.getDbService().getOneRecorder(
            esorepeat.getSql(),
            esorepeat.getParams());
        // A non-null row means a report with this name already exists.
        if (submap != null) {
            form.sendMessage("报表名字重复!");
            return;
        }

        String templateId = (String) map.get("cGUID");
        String sqlString = "select cguid from tx_report where cguid=?";
        // 已有报表占用模板的cguid时, 先给该报表换一个新的cguid
        if (this.getDbService().isHasResult(sqlString, new Object[] {templateId})) {
            String genKey = SimpleKey.getInstance().genKey();
            String updateString = "update tx_report set cguid=? where cguid= ?";
            this.getDbService().update(updateString, new Object[] {genKey, templateId});
        }
        // The template row itself becomes the parameter map for the insert, extended with the key
        // and the creator.
        map.put("cGuid", templateId);
        map.put("cCreator", SecurityService.getUserId());

        Eso insertEso = this.insertRptSqlInfo.getEso(map);
        this.getDbService().execute(insertEso);
        form.sendMessage("导入成功!");
    }


}
