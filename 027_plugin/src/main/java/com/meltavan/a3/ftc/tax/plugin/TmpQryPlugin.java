/*
 * Refreshes the current user's rows in TMP_A3_OutputVATInvoice for the submitting form. The query
 * text comes from the "tmp_sql" setting. On submit, the user's earlier rows for that form's source
 * are deleted. The configured query then runs between EncryptUtil.beforeQuery and afterQuery, and
 * its result is batch-inserted into the table.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.a3.ftc.tax.convertxml.util.DbUtil;
import com.meltavan.platform.a3.util.EncryptUtil;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 根据不同form的参数执行对应的查询sql写入tmp表
 */
public class TmpQryPlugin  extends SqlPlugin implements SubmitListener{
    /**
     * Query id or SQL set through setValue under the key "tmp_sql"; it stays empty until
     * configured.
     */
    private String tmp_sql = "";

    public void setValue(String key, String value) {
        if ("tmp_sql".equals(key)) {
            tmp_sql = value;
        }
    }

    
    public void doSubmitAction(AbstractForm form, DataMsgBus dataObj) {
        DbSvr ds = getDbService();
        dataObj.put("userID",dataObj.getInSession("id").toString());
        String formID = dataObj.getCurrFormId();
        // Sum and detail forms use source 0, the statistics form uses 1, and any other form also
        // falls back to 0.
        int src = 0;
        if ("ftc_a3tax_report_outputVATInvoice_sum_form".equals(formID)
            || "ftc_a3tax_report_outputVATInvoice_detail_form".equals(formID)) {
            src = 0;
        } else if ("ftc_a3tax_report_outputVATInvStatistics_form".equals(formID)) {
            src = 1;
        }
        dataObj.put("src", src);
        // 清空临时表的主句
        List sqlList = new ArrayList();
        // Deleting only this user's rows for this source lets reruns replace earlier results
        // without touching other users or sources.
        String sql = "delete from TMP_A3_OutputVATInvoice where user_cguid = {userID} and src = {src}";
        sqlList.add(createSql(sql).getEso(dataObj));
        ds.executeAllEso(sqlList);
        // 加密标注位
        EncryptUtil.beforeQuery(getDbService());
        // The finally block makes afterQuery run even when the query or the batch insert throws.
        try {
            List data = ds.queryForList(tmp_sql, dataObj);
            DbUtil.batchInsert(ds, "TMP_A3_OutputVATInvoice", data, "");
        } finally {
            EncryptUtil.afterQuery(getDbService());
        }
    }

    
}
