/*
 * Deletes opening stock bills (bill type '030', business type '03001', iInitFlag 1) together with
 * their lines. The "delete" action removes the single bill named by the bus cGUID, and "deleteAll"
 * removes every unaudited bill in the bus store. A single audited bill raises an error. In bulk
 * mode, audited bills are counted and left in place, and the form receives a summary message.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeleteRowPlugin extends SqlPlugin implements SubmitListener {
    public void doSubmitAction(AbstractForm aForm, DataMsgBus bus) {
        if (bus.isAction("delete")) {
            delete(aForm, bus);
        } else if (bus.isAction("deleteAll")) {
            deleteAll(aForm, bus);
        }
    }

    private void delete(AbstractForm aForm, DataMsgBus bus) {
        // 记录是否存在
        Map dOverDate = getDbService().getOneRecorder("select cGUID from ST_StkRecord where cGUID=?",
                new Object[] { bus.getString("cGUID") });
        // A bill that no longer exists raises st_init.dOverDateRecord before the audit status is
        // checked.
        if (dOverDate == null || dOverDate.isEmpty())
            throw new CodeException("st_init.dOverDateRecord");

        // 单据已审核,不能删除
        int iAuditStatus = getDbService().getNumberResult("select iAuditStatus from ST_StkRecord where cGUID=?",
                new Object[] { bus.getString("cGUID") }).intValue();
        if (iAuditStatus == 1)
            throw new CodeException("st_init.canNotDeleteForCheck");

        // 刪除表头表体
        getDbService().update("delete from ST_StkRecord where cGUID =?",
                new Object[] { bus.getString("cGUID") });
        // Lines are removed by their cHeadGUID after the head row is deleted.
        getDbService().update("delete from ST_StkRecordLine where cHeadGUID=?",
                new Object[] { bus.getString("cGUID") });

        bus.log("操作:删除库存期初单");
    }

    private void deleteAll(AbstractForm aForm, DataMsgBus bus) {
        // 仓库中所有未审核的期初单据删除
        List params = getDbService()
                .getListResult(
                        "select cGUID,iAuditStatus from ST_StkRecord where cBillType='030' and cBusType='03001' and iInitFlag=1  and cStoreGUID=?",
                        new Object[] { bus.getString("cStoreGUID") });
        List noCheckList = new ArrayList();
        List checkList = new ArrayList();
        // 单据已审核的和未审核的分别存放到list中
        for (Iterator iter = params.iterator(); iter.hasNext();) {
            Map detail = (Map) iter.next();
            // A bill counts as audited only when its status text is "1"; a null or any other value
            // is treated as unaudited and is deleted.
            if (detail.get("iAuditStatus") != null && detail.get("iAuditStatus").toString().equals("1")) {
                checkList.add(detail);
            } else {
                noCheckList.add(detail);
            }
        }
        if (noCheckList != null && !noCheckList.isEmpty()) {
            for (Iterator iter = noCheckList.iterator(); iter.hasNext();) {
                Map detail = (Map) iter.next();
                getDbService().update("delete from ST_StkRecord where cGUID=?",
                        new Object[] { detail.get("cGUID") });
                getDbService().update("delete from ST_StkRecordLine where cHeadGUID=?",
                        new Object[] { detail.get("cGUID") });
            }

        }
        // Example: 3 unaudited and 2 audited bills give 成功删除3条期初库存数据,2条数据已审核，无法删除.; a store with
        // no opening bills produces an empty buffer, so no message is sent.
        StringBuffer sb = new StringBuffer("");
        if (noCheckList != null && !noCheckList.isEmpty()) {
            sb.append("成功删除" + noCheckList.size() + "条期初库存数据");
        }
        if (checkList != null && !checkList.isEmpty()) {
            if (sb.toString().equals(""))
                sb.append(checkList.size() + "条数据已审核，无法删除.");
            else
                sb.append("," + checkList.size() + "条数据已审核，无法删除.");
        }
        if (sb.length() != 0) {
            aForm.sendMessage(sb.toString());
        }
    }

    public void setValue(String key, String value) {

    }
}
