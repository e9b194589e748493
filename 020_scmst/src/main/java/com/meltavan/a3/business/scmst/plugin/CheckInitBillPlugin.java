/*
 * Audits and un-audits opening stock bills, which are ST_StkRecord rows with cBillType '030',
 * cBusType '03001' and iInitFlag 1, either one at a time or for a whole store. Auditing posts
 * through IaAccount first and StockAccount second, then sets iAuditStatus to 1 and records the
 * auditor; un-auditing reverses the two postings in the opposite order and clears both fields. The
 * single-bill actions throw coded errors for a missing bill, a bill already in the target state,
 * or, when un-auditing, a settled bill; after success they refresh the grid row's price and
 * amount. The bulk actions skip such bills, count successes and failures, and report the totals.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.a3.business.scmia.process.IaAccount;
import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * 期初单据的审核和反审核插件
 * 
 */
public class CheckInitBillPlugin extends SqlPlugin implements SubmitListener {
    public CheckInitBillPlugin() {
        super();
    }

    public void setValue(String key, String value) {
    }

    /**
     * Reads iUnitPrice and iAMT of a line whose cHeadGUID is the bus cGUID and formats them with
     * the U3_ST_PricePrecision and U3_ST_AMTPrecision preferences as scales. It then writes both
     * into the st_StInitLine grid row named by the bus "rowid". Both preferences must hold integer
     * text, or parseInt throws.
     */
    private void refresh(AbstractForm aForm, DataMsgBus bus) {
        Map unitPrice = getDbService().getOneRecorder(
                "select t.iUnitPrice,t.iAMT from ST_StkRecordLine t where t.cHeadGUID = ?", new Object[] { bus.getString("cGUID") });
        String curUnitPrice = OutputFormatPlugin.getFmStringWithScale(unitPrice.get("iUnitPrice"), Integer.parseInt(Prefer.get("U3_ST_PricePrecision")));
        String curIAmt = OutputFormatPlugin.getFmStringWithScale(unitPrice.get("iAMT"), Integer.parseInt(Prefer.get("U3_ST_AMTPrecision")));

        GridCommand setCommand = new GridCommand("st_StInitLine");
        setCommand.setCellValue(bus.getString("rowid"), "iUnitPrice", curUnitPrice);
        setCommand.setCellValue(bus.getString("rowid"), "iAMT", curIAmt);
        aForm.sendCommand(setCommand);
    }

    public void doSubmitAction(AbstractForm aForm, DataMsgBus bus) {
        if (bus.isAction("check")) {

            // The bill may have been deleted since the form loaded; a missing row raises
            // st_init.dOverDateRecord before any posting.
            Map params = getDbService().getOneRecorder("select cGUID from ST_StkRecord where cGUID=?", new Object[] { bus.getString("cGUID") });
            if (params == null || params.isEmpty()) {
                throw new CodeException("st_init.dOverDateRecord");
            }

            // 单据已审核,不能再次审核
            int auditstatus = getDbService().getNumberResult("select iAuditStatus from ST_StkRecord where cGUID=?", new Object[] { bus.getString("cGUID") })
                    .intValue();
            if (auditstatus == 1) {
                throw new CodeException("st_init.isCheck");
            }
            // Inventory accounting is posted before stock accounting; the false,false arguments
            // give the posting mode, while the un-audit path passes true as the first flag.
            new IaAccount(getDbService()).doAccount(bus.getString("cGUID"));
            new StockAccount(getDbService()).doAccount(bus.getString("cGUID"), false, false);
            String userId = SecurityService.getId();

            // The audit flag is written only after both postings return, so an exception from
            // either leaves iAuditStatus at 0.
            getDbService()
                    .update("update ST_StkRecord set cAuditorGUID=?,iAuditStatus=1 where cGUID=?", new Object[] { userId, bus.getString("cGUID") });
            refresh(aForm, bus);
            aForm.sendMessage("审核成功");
        } else if (bus.isAction("checkAll")) {

            // Only unaudited opening bills of the store in the bus cStoreGUID are selected.
            List params = getDbService()
                    .getListResult(
                            "select cGUID from ST_StkRecord where cBillType='030' and cBusType='03001' and iInitFlag=1 and iAuditStatus=0 and cStoreGUID=?",
                            new Object[] { bus.getString("cStoreGUID") });
            if (params == null || params.isEmpty()) {
                aForm.sendMessage("该仓库中没有需要审核的单据");
                return;
            }
            int notAccountOk = 0;
            int sucOk = 0;
            String userId = null;
            IaAccount iaAccount = new IaAccount(getDbService());
            StockAccount stockAccount = new StockAccount(getDbService());
            Map detail = null;
            for (Iterator iter = params.iterator(); iter.hasNext();) {

                detail = (Map) iter.next();
                Map dOverDateRecord = null;
                int auditStatus = 0;
                // Each bill is read again in case it was deleted or audited after the list query
                // ran; either case counts as a failure and does not stop the loop.
                dOverDateRecord = getDbService().getOneRecorder("select cGUID from ST_StkRecord where cGUID=?", new Object[] { detail.get("cGUID") });
                if (dOverDateRecord != null && !dOverDateRecord.isEmpty()) {
                    auditStatus = getDbService().getNumberResult("select iAuditStatus from ST_StkRecord where cGUID=?", new Object[] { detail.get("cGUID") })
                            .intValue();
                    if (auditStatus == 1) {
                        notAccountOk = notAccountOk + 1;
                        continue;
                    }
                    // A failing IaAccount posting is counted as a failure and the loop moves on;
                    // the exception is not rethrown.
                    try {
                        iaAccount.doAccount(detail.get("cGUID").toString().trim());
                    } catch (Exception ex) {
                        notAccountOk = notAccountOk + 1;
                        continue;
                    }
                    try {
                        stockAccount.doAccount(detail.get("cGUID").toString().trim(), false, false);
                    } catch (Exception ex1) {
                        // 如果发票审核成功而库存没有审核成功那么 发票审核反审核
                        iaAccount.doUnAccount(detail.get("cGUID").toString().trim());
                        notAccountOk = notAccountOk + 1;
                        continue;
                    }
                    userId = SecurityService.getId();

                    getDbService().update("update ST_StkRecord set cAuditorGUID=?,iAuditStatus=1 where cGUID=?", new Object[] { userId, detail.get("cGUID") });
                    sucOk = sucOk + 1;
                } else {
                    notAccountOk = notAccountOk + 1;
                    continue;
                }
            }
            // Each bill that finishes adds one to either sucOk or notAccountOk. Example: 5 bills,
            // with 1 already audited and 4 posted, give 共审核了5条记录，成功：4，失败：1.
            if (sucOk + notAccountOk > 0) {
                aForm.sendMessage("共审核了" + (sucOk + notAccountOk) + "条记录，成功：" + sucOk + "，失败：" + notAccountOk);
            }
        } else if (bus.isAction("uncheck")) {
            Map params = getDbService().getOneRecorder("select cGUID from ST_StkRecord where cGUID=?", new Object[] { bus.getString("cGUID") });
            if (params == null || params.isEmpty()) {
                throw new CodeException("st_init.dOverDateRecord");
            }

            int auditstatus = getDbService().getNumberResult("select iAuditStatus from ST_StkRecord where cGUID=?", new Object[] { bus.getString("cGUID") })
                    .intValue();
            // Status 0 means the bill was never audited, so there is nothing to reverse.
            if (auditstatus == 0) {
                throw new CodeException("st_init.isUnCheck");
            }
            // 判断是否结转过,如果结转过不允许反审核
            if (getDbService().isExist("st_init.isSettleForInitSt", bus)) {
                throw new CodeException("st_init.iSettle");
            }
            // 反审核库存期初时须同时反审核发票
            new StockAccount(getDbService()).doAccount(bus.getString("cGUID"), true, false);
            // Stock is reversed before inventory accounting, the opposite of the audit order.
            new IaAccount(getDbService()).doUnAccount(bus.getString("cGUID"));

            String userId = SecurityService.getId();

            // Auditor and status are cleared only after both reversals have returned.
            getDbService().update("update ST_StkRecord set cAuditorGUID=null,iAuditStatus=0 where cGUID=?", new Object[] { bus.getString("cGUID") });
            refresh(aForm, bus);
            aForm.sendMessage("反审核成功");
        } else if (bus.isAction("uncheckAll")) {

            // Only audited opening bills of the given store are selected.
            List params = getDbService()
                    .getListResult(
                            "select cGUID from ST_StkRecord where cBillType='030' and cBusType='03001' and iInitFlag=1 and iAuditStatus=1 and cStoreGUID=?",
                            new Object[] { bus.getString("cStoreGUID") });
            if (params == null || params.isEmpty()) {
                aForm.sendMessage("该仓库中没有需要反审核的单据");
                return;
            }
            int notAccountOk = 0;
            int sucOk = 0;
            IaAccount iaAccount = new IaAccount(getDbService());
            StockAccount stockAccount = new StockAccount(getDbService());
            Map detail = null;
            Map dOverDateRecord = null;
            int auditStatus = 0;
            // A single bus is reused for every bill; its cGUID is overwritten before each
            // settlement check, so the named query sees the current bill.
            DataMsgBus iBus = new DataMsgBus();
            for (Iterator iter = params.iterator(); iter.hasNext();) {

                detail = (Map) iter.next();
                dOverDateRecord = getDbService().getOneRecorder("select cGUID from ST_StkRecord where cGUID=?", new Object[] { detail.get("cGUID") });
                if (dOverDateRecord != null && !dOverDateRecord.isEmpty()) {
                    auditStatus = getDbService().getNumberResult("select iAuditStatus from ST_StkRecord where cGUID=?", new Object[] { detail.get("cGUID") })
                            .intValue();
                    if (auditStatus == 0) {
                        notAccountOk = notAccountOk + 1;
                        continue;
                    }
                    iBus.send("cGUID", detail.get("cGUID"));
                    if (getDbService().isExist("st_init.isSettleForInitSt", iBus)) {
                        notAccountOk = notAccountOk + 1;
                        continue;
                    }
                    try {
                        // A failed stock reversal leaves the bill audited and is counted as a
                        // failure.
                        stockAccount.doAccount(detail.get("cGUID").toString().trim(), true, false);
                    } catch (Exception ex) {
                        notAccountOk = notAccountOk + 1;
                        continue;
                    }
                    try {
                        iaAccount.doUnAccount(detail.get("cGUID").toString().trim());
                    } catch (Exception ex1) {
                        // If the inventory reversal fails after stock was reversed, stock is
                        // posted again so that it matches the still-audited status, and the bill
                        // is counted as failed.
                        stockAccount.doAccount(detail.get("cGUID").toString().trim(), false, false);
                        notAccountOk = notAccountOk + 1;
                        continue;
                    }
                    String userId = SecurityService.getId();

                    getDbService().update("update ST_StkRecord set cAuditorGUID=null,iAuditStatus=0 where cGUID=?", new Object[] { detail.get("cGUID") });
                    sucOk = sucOk + 1;
                } else {
                    notAccountOk = notAccountOk + 1;
                    continue;
                }
            }
            // The message uses the same counting and format as checkAll.
            if (sucOk + notAccountOk > 0) {
                aForm.sendMessage("共反审核了" + (sucOk + notAccountOk) + "条记录，成功：" + sucOk + "，失败：" + notAccountOk);
            }
        }
    }
}
