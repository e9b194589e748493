/*
 * Runs the form hooks of a stock-in bill: new, save, check, uncheck, delete, prepare-modify and
 * change. Check posts the bill to the inventory account (IaAccount) and then to the stock account
 * (StockAccount), and uncheck reverses the stock account first and the inventory account second.
 * This order holds both for the single-bill hooks and for the batch actions in doSubmitAction.
 * Saving a new or edited bill first validates and completes every grid row, then numbers the bill
 * and its rows. Saving in any other state takes the change path, which updates only a few header
 * and line fields under a timestamp check.
 */
package com.meltavan.a3.business.csepu.plugin;

import com.meltavan.a3.business.sa.saout.plugin.SaOutBillConductorPlugin;
import com.meltavan.a3.business.scmia.process.IaAccount;
import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.a3.business.scmst.plugin.StockAccount;
import com.meltavan.platform.bill.BillActionBeforeAfterConductor;
import com.meltavan.platform.bill.BillForm;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.BusinessKey;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.busutil.ApUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PuInStockBillConductor extends BillActionBeforeAfterConductor implements SubmitListener {
    private static final Log log = LogFactory.getLog(PuInStockBillConductor.class);

    /**
     * Built by setValue from the "checksql" parameter and run with the bus as parameters at the
     * end of both batch actions; it stays null until that parameter is configured.
     */
    private SqlInfo checksql;

    public PuInStockBillConductor() {
        super();
    }

    /**
     * Only the "checksql" parameter is used; any other name is ignored.
     */
    public void setValue(String paramName, String paramValue) {
        if ("checksql".equals(paramName)) {
            checksql = this.createSqlWithId(paramValue);
        }
    }

    /**
     * Handles only "batchcheck" and "batchUncheck"; any other action does nothing here, and an
     * action whose precondition check throws runs none of the account postings.
     */
    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        DbSvr db = this.getDbService();
        if (bus.isAction("batchcheck")) {
            checkIsCanCheck(bus);
            bus.send("cAuditorGUID", SecurityService.getId());
            // A fresh timestamp is placed on the bus so the row written by checksql gets a new
            // version.
            bus.send("cTimeStamp", SimpleKey.getInstance().genKey());
            String cGuid = bus.getString("cGUID");
            IaAccount ia = new IaAccount(getDbService());
            ia.doAccount(cGuid);
            StockAccount sa = new StockAccount(getDbService());
            sa.doAccount(cGuid, false, true);
            // Replaces the auditor taken from SecurityService with the session user id, so
            // checksql receives the session id.
            bus.send("cAuditorGUID", (String) bus.getInSession("id"));
            db.execute(this.checksql.getEso(bus));
        } else if (bus.isAction("batchUncheck")) {
            checkIsCanUnCheck(bus);
            String cGuid = bus.getString("cGUID");
            StockAccount sa = new StockAccount(getDbService());
            // Stock is reversed before the inventory account, the same order doBeforeUncheck uses.
            sa.doAccount(cGuid, true, true);
            IaAccount ia = new IaAccount(getDbService());
            ia.doUnAccount(cGuid);
            bus.send("cAuditorGUID", null);
            form.updateWidgetValue("cAuditorGUID", "");
            db.execute(this.checksql.getEso(bus));
        }
    }

    /**
     * Stores the two preferences under the keys that isAutoCheck and canModifyOther later read
     * back through bill.getPreference.
     */
    public Map<String, String> initPreference(AbstractForm form, DataMsgBus bus) {
        String canModifyOther = Prefer.get("A3_SC_AltSelf_CSEPUIn");
        String isAutoCheck = Prefer.get("A3_SC_AutoCheck_CSEPUIn");
        Map m = new HashMap();
        m.put("isAutoCheck", isAutoCheck);
        m.put("canModifyOther", canModifyOther);
        return m;
    }

    private boolean isAutoCheck(DataMsgBus bus) {
        // Only an exact "n" disables auto check; null, empty or any other value enables it.
        if ("n".equals(bill.getPreference(bus, "isAutoCheck"))) {
            return false;
        } else {
            return true;
        }
    }

    private boolean canModifyOther(DataMsgBus bus) {

        // As with isAutoCheck, only "n" forbids editing bills made by other users.
        if ("n".equals(bill.getPreference(bus, "canModifyOther"))) {
            return false;
        } else {
            return true;
        }
    }

    /*****************************************************************************************
     * 描述：当单据当前状态不允许审核时提示“本单据已是审核状态，不能再审核”
     ****************************************************************************************/
    private void checkIsCanCheck(DataMsgBus bus) {
        // If the bill is already checked, the error is raised before any account posting.
        if (this.getDbService().isExist("business_a3scm_puin_check.check_isChecked", bus)) {
            throw new CodeException("a3scm_puin_bill.isHasChecked", new String[]{});
        }
    }

    /*****************************************************************************************
     * 描述：当单据当前状态不允许反审核时提示“本单据已是非审核状态，不能再反审核”
     ****************************************************************************************/
    private void checkIsCanUnCheck(DataMsgBus bus) {
        // The checks run in this order and the first failure wins: the bill must be checked, must
        // have no voucher and must have no return.
        if (!this.getDbService().isExist("business_a3scm_puin_check.check_isChecked", bus)) {
            throw new CodeException("a3scm_puin_bill.isHasChecked1", new String[]{});
        }
        if (this.getDbService().isExist("business_a3scm_puin_check.check_isVouched", bus)) {
            throw new CodeException("a3scm_puin_bill.isHasVouched", new String[]{});
        }
        if (this.getDbService().isExist("business_a3scm_puin_check.check_isReturn", bus)) {
            throw new CodeException("a3scm_puin_bill.isHasReturn", new String[]{});
        }

    }

    /*****************************************************************************************
     * 描述：单据新增后设置制单人并将首选项传递到页面；保存前编号；保存后根据首选项判断启动自动审核；
     * 单据状态切换前后处理；报错处理
     ****************************************************************************************/

    public void doAfterNew(AbstractForm form, DataMsgBus bus) {

        //	初始化单据
        form.updateWidgetValue("cCreatorGUID", bus.getInSession("id"));
        // A price rule of "0" selects "price"; any other value, including a missing one, selects
        // "taxprice".
        form.storeIntoPageBus("iPriceType", "0".equalsIgnoreCase(Prefer.get("A3_SC_PriceRule_CSEPUIn")) ? "price" : "taxprice");
        form.storeIntoPageBus("DoTaxRate", Prefer.get("A3_SC_DoTaxRate_CSEPUIn"));
        // The preference is reloaded before it is read so that the current price precision is
        // used; the same value serves as both price and amount precision.
        Prefer.reLoad("U3_ST_PricePrecision");
        String priceInfo2 = Prefer.get("U3_ST_PricePrecision");
        form.storeIntoPageBus("ipriceprecision", priceInfo2);
        form.storeIntoPageBus("amtprecision", priceInfo2);
    }

    public void doBeforeSave(AbstractForm form, DataMsgBus bus) {
        // Only the new and edit states validate rows; other states go straight to numbering.
        if (BillForm.STATE_EDIT_NEW_BILL.equalsIgnoreCase(bus.getCurrentFormState())) {

            // 执行新增状态切换前的处理
            doBeforeSaveNew(form, bus);
            checkAndFinishInputData(form, bus, "new");
        } else if (BillForm.STATE_EDIT_OLD_BILL.equalsIgnoreCase(bus.getCurrentFormState())) {

            // 执行修改状态切换前的处理
            doBeforeUpdate(form, bus);
            checkAndFinishInputData(form, bus, "old");
        }

        // 单据编号
        BusinessKey billNoKey = BusinessKey.initAsNamedKey("ST_CKD_INUMBER", 8);
        // A bill number is generated only when a new bill is saved.
        if (BillForm.STATE_EDIT_NEW_BILL.equalsIgnoreCase(bus.getCurrentFormState())) {
            bus.send("iNumber", billNoKey.genKey(null));
        }


        // Overwrites the 0-based iNumber set in checkAndFinishInputData with 1-based row numbers,
        // after empty rows have been removed; for example, three kept rows get 1, 2 and 3.
        List list = bus.getList("list");
        if (null != list && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {

                Map map = (Map) list.get(i);
                map.put("iNumber", i + 1);
            }
        }
    }

    /**
     * An empty hook kept as the new-state counterpart of doBeforeUpdate.
     */
    public void doBeforeSaveNew(AbstractForm form, DataMsgBus bus) {


    }

    public void doBeforeUpdate(AbstractForm form, DataMsgBus bus) {

        getCguidInBus(bus);

        // Reloads the stored bill so that the audit, owner and cash checks see the saved data
        // rather than the form data.
        Map resultMap = this.bill.getBillInfo(bus);

        checkCanUpdateOrDelete(bus, resultMap);
    }

    public void doAfterSave(AbstractForm form, DataMsgBus bus) {
        // A missing cGUID becomes an empty string, so the timestamp query below finds no row.
        String cGuid = (null == bus.getValue("cGUID") ? "" : (String) bus.getValue("cGUID").toString());
        // In the new, edit and unchecked-browse states the save only sets page flags; in any other
        // state it is a change to an existing bill.
        if (BillForm.STATE_EDIT_OLD_BILL.equalsIgnoreCase(bus.getCurrentFormState())
                || BillForm.STATE_EDIT_NEW_BILL.equalsIgnoreCase(bus.getCurrentFormState())
                || BillForm.STATE_BROWSE_UNCH.equalsIgnoreCase(bus.getCurrentFormState())) {
            // 根据首选项启动单据自动审核流程
            if (isAutoCheck(bus)) {
                form.storeIntoPageBus("autocheckflag", "1");
            }
            // 创建自动新增单据
            if ("y".equals(Prefer.get("A3_SC_AutoNew_CSEPUIn"))) {
                // Keeps the state to return to when the preference asks for a new bill after each
                // save; an empty value means no automatic new bill.
                form.storeIntoPageBus("billBeginState", form.getCurrentState(bus));
            } else {
                form.storeIntoPageBus("billBeginState", "");
            }
            // 变更
        } else {
            // The change path writes only contact, phone, freight, remark and reviser on the
            // header, and the define fields and remark on the lines.
            String cTimestamp = bus.getString("ctimestamp");
            String cLinkman = bus.getString("cLinkman");
            String cAddTel = bus.getString("cAddTel");
            String cFreightGUID = bus.getString("cFreightGUID");
            String cRemark = bus.getString("cRemark");
            String cReviserGUID = bus.getString("cReviserGUID");

            List list = bus.getList("list");
// 检查单据
            if (this.getDbService().isHasResult(
                    "select 1 from ST_StkRecord o where o.cguid=? and o.ctimestamp=?",
                    new Object[]{cGuid, cTimestamp})) {
                // 更新主表
                Crud crud = new Crud("ST_StkRecord");
                String cStrDefine = "ctimestamp;cLinkman;cAddTel;cFreightGUID;cRemark;cReviserGUID;";
                // The first value is a new timestamp, so a later change started from the old one
                // fails the check above.
                Object[] objDefine = {SimpleKey.getInstance().genKey(), cLinkman, cAddTel, cFreightGUID, cRemark, cReviserGUID};
                crud.define(cStrDefine, objDefine);
                // 设置更新条件
                crud.defineCondition("cGUID", new Object[]{cGuid});
                Eso eso = crud.getUpdateEso();
                DbSvr db = DbSvr.getDbService(null);
                db.execute(eso);
// 更新子表
                for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
                    Map Map = (Map) iterator.next();
                    // Lines without a cGUID have no saved row to update and are skipped.
                    if (null != Map.get("cGUID") && !"".equals(Map.get("cGUID"))) {
                        String cChildGUID = Map.get("cGUID").toString();
                        StringBuffer buffer = new StringBuffer();
                        Object[] obj = new Object[20];
                        // 自由项（语句通过循环生成） 一共20个
                        for (int i = 1; i < 21; i++) {
                            buffer.append("cDefine" + i + ";");
                            obj[i - 1] = Map.get("cDefine" + i);
                        }
                        if (cChildGUID != "" && cChildGUID != null) {
                            Crud crud1 = new Crud("ST_StkRecordLine");
                            crud1.define(buffer.toString(), obj);
                            // 设置更新条件
                            crud1.defineCondition("cGUID", new Object[]{cChildGUID});
                            Eso eso1 = crud1.getUpdateEso();
                            DbSvr db1 = DbSvr.getDbService(null);
                            db1.execute(eso1);

                            // 表体备注
                            Crud crud2 = new Crud("ST_StkRecordLine");
                            String cStrDefine1 = "cRemark";
                            Object[] objDefine1 = {(Map.get("cRemark") == null ? "" : Map.get("cRemark").toString())};
                            crud2.define(cStrDefine1, objDefine1);
                            // 设置更新条件
                            crud2.defineCondition("cGUID", new Object[]{cChildGUID});
                            Eso eso2 = crud2.getUpdateEso();
                            DbSvr db2 = DbSvr.getDbService(null);
                            db2.execute(eso2);
                        }
                    }
                }
            } else {
                throw new CodeException("a3scm_puin_bill.changeCheck", new String[]{});
            }
            // 设置消息
            form.sendMessage("变更操作成功");
            // 状态切换后处理
            form.setStateToShow("browseChecked");
            // 记录LOG
            bus.log("操作:终止单据" + bus.getString("cBillCode"));
        }
        log.info("单据保存完毕");
    }

    public void doBeforeCheck(AbstractForm form, DataMsgBus bus) {
        String cGuid = bus.getString("cGUID");
        IaAccount acc = new IaAccount(this.getDbService());
        // The inventory account is posted before the stock account, and uncheck undoes them in
        // reverse.
        acc.doAccount(cGuid);

        // The stock account uses the database service configured for the bill, not the plugin's
        // own.
        StockAccount stockAcc = new StockAccount(DbSvr.getDbService(this.bill.getDbsvr()));
        stockAcc.doAccount(cGuid, false, true);//库存账
        // 记录审核者
        bus.send("cAuditorGUID", (String) bus.getInSession("id"));
    }

    public void doAfterCheck(AbstractForm form, DataMsgBus bus) {

        getCguidInBus(bus);

        // 记录审核者
        String auditor = (String) bus.getInSession("id");

        // 将审核者存入页面
        bus.send("cAuditorGUID", auditor);
        form.updateWidgetValue("cAuditorGUID", auditor);

        // When islist is "1" the call comes from the list view, so the single-bill widgets are not
        // refreshed.
        if (!"1".equals(bus.getString("islist"))) {

            this.updateWidgetFunction(form, bus);


        }
    }

    public void doBeforeUncheck(AbstractForm form, DataMsgBus bus) {

        String cGuid = bus.getString("cGUID");

        // 先反记库存账
        StockAccount stockAcc = new StockAccount(DbSvr.getDbService(this.bill.getDbsvr()));
        // With true as the second argument this reverses the stock posting made at check.
        stockAcc.doAccount(cGuid, true, true);//库存账

        IaAccount acc = new IaAccount(this.getDbService());
        acc.doUnAccount(cGuid);

        // Clears the auditor on the bus and in the widget so that the unchecked bill shows no
        // auditor.
        bus.send("cAuditorGUID", null);
        form.updateWidgetValue("cAuditorGUID", "");


    }

    public void doAfterUncheck(AbstractForm form, DataMsgBus bus) {
        if (!"1".equals(bus.getString("islist"))) {

            this.updateWidgetFunction(form, bus);

        }
    }

    public void doBeforeDelete(AbstractForm form, DataMsgBus bus) {
        Map resultMap = this.bill.getBillInfo(bus);

        // Deletion goes through the same audit, owner and cash checks as editing.
        checkCanUpdateOrDelete(bus, resultMap);
    }

    public void doAfterDelete(AbstractForm form, DataMsgBus bus) {

    }

    public void doBeforePreparemodify(AbstractForm form, DataMsgBus bus) {

        getCguidInBus(bus);

        Map resultMap = this.bill.getBillInfo(bus);

        checkCanUpdateOrDelete(bus, resultMap);
    }

    /**
     * Unlike doAfterNew, this also makes the current user the creator of the bill being modified;
     * the price settings are loaded in the same way.
     */
    public void doAfterPreparemodify(AbstractForm form, DataMsgBus bus) {
        //	初始化单据
        String cCreatorGUID = SecurityService.getId();

        bus.send("cCreatorGUID", cCreatorGUID);
        form.updateWidgetValue("cCreatorGUID", cCreatorGUID);
        form.storeIntoPageBus("iPriceType", "0".equalsIgnoreCase(Prefer.get("A3_SC_PriceRule_CSEPUIn")) ? "price" : "taxprice");
        form.storeIntoPageBus("DoTaxRate", Prefer.get("A3_SC_DoTaxRate_CSEPUIn"));
        Prefer.reLoad("U3_ST_PricePrecision");
        String priceInfo2 = Prefer.get("U3_ST_PricePrecision");
        form.storeIntoPageBus("ipriceprecision", priceInfo2);
        form.storeIntoPageBus("amtprecision", priceInfo2);
    }

    /**
     * Only ownership is checked here, not audit status, because a change applies to audited bills.
     */
    public void doBeforeCheckchange(AbstractForm form, DataMsgBus bus) {
        getCguidInBus(bus);

        Map resultMap = this.bill.getBillInfo(bus);

        // 判断是否允许修改他人单据
        if (!canModifyOther(bus)) {
            String cCreatorId = (String) resultMap.get("cCreatorGUID");
            Object idSession = bus.getInSession("id");

            // A missing session id becomes "", and a null creator never equals it, so both cases
            // raise EditOtherBillState.
            String id = (idSession == null ? "" : idSession.toString());
            if (!id.equals(cCreatorId)) {
                throw new CodeException("a3scm_puin_bill.EditOtherBillState", new String[]{});
            }
        }
    }

    public void doAfterCheckchange(AbstractForm form, DataMsgBus bus) {
        form.updateWidgetValue("cReviserGUID", bus.getInSession("id"));
    }

    /**
     * 检查单据是否允许修改或删除
     *
     * @param bus
     * @param resultMap
     */
    private void checkCanUpdateOrDelete(DataMsgBus bus, Map<String, Object> resultMap) {
        // The checks run in order: missing bill, audited bill (iAuditStatus, false when absent),
        // then the owner check; the cash query runs whenever the earlier checks pass, even when
        // editing others is allowed.
        if (resultMap == null) {
            throw new CodeException("a3scm_puin_bill.nobill1", new String[]{});
        } else if (CollectionUtil.getBoolean(resultMap, "iAuditStatus", false)) {
            throw new CodeException("a3scm_puin_bill.isCanModAndDel", new String[]{});
        } else if (!canModifyOther(bus)) {
            String cCreatorId = (String) resultMap.get("cCreatorGUID");
            Object idSession = bus.getInSession("id");

            String id = (idSession == null ? "" : idSession.toString());
            if (!id.equals(cCreatorId)) {
                throw new CodeException("a3scm_puin_bill.EditOtherBillState", new String[]{});
            }
        }
        if (this.getDbService().isExist("business_a3scm_puin_check.check_hasCash", bus)) {


            throw new CodeException("a3scm_puin_bill.isHasCash", new String[]{});
        }
    }

    /**
     * 判断新增或修改状态下，单据体输入的数据是否需要符合清单要求，或用户录入逻辑。
     */
    private void checkAndFinishInputData(AbstractForm form, DataMsgBus bus, String type) {
        // The business date is checked before any row, so a date before the period start fails
        // even with a valid grid.
        this.checkIsRegularBusDate(bus);

        List children = (List) bus.getList("list");
        // A null list fails at once; an empty list passes the loop but fails the check at the end
        // for new bills.
        if (children == null) {
            throw new CodeException("a3scm_puin_gridfull", new String[]{});
        }

        int i;    // 循环
        int index = 0;
        for (i = 0; i < children.size(); i++) {

            Map childData = (Map) children.get(i);

            // Rows without a material code are removed, and i is stepped back so the next row is
            // not skipped; for example, with rows [A, empty, B], i=1 removes the empty row and B
            // is read at i=1.
            if (null == childData.get("cMatCode")) {
                children.remove(childData);
                // 删除后下一行移到当前位置
                i--;
                continue;
            }

            // 行号--只这里自己用，界面不会显示的
            String iRowNo = CollectionUtil.getStringFromMap(childData, "GRID_COLUMNNUM");
            String cMatGUID = CollectionUtil.getStringFromMap(childData, "cMatGUID");

            // 业务时间
            Date dBusDate = DateUtil.str2Date(bus.getValue("dDate").toString());

            // 2-3、检查单位   begin ---------------------------------
            if ("".equals(childData.get("cUnitGUID") == null ? "" : childData.get("cUnitGUID").toString())) {
                throw new CodeException("a3scm_puin_grid.isNoHascUnitGUID", new String[]{iRowNo});
            }
            // 4、数量检查
            BigDecimal iQTY = BigDecimal.ZERO;
            // An empty quantity counts as zero and is rejected; only zero is rejected, so negative
            // quantities pass.
            String qty = childData.get("iQTY") == null ? "" : childData.get("iQTY").toString();
            if (!("".equals(qty.trim()))) {
                iQTY = new BigDecimal(qty);
            }

            if (iQTY.signum() == 0) {
                throw new CodeException("a3scm_puin_grid.isNoiQTY", new String[]{iRowNo});
            }

            // 5-6、检查换算率   begin  同时检查数量
            BigDecimal iUnitQTY = BigDecimal.ZERO;
            String unit = childData.get("iUnitQTY").toString();
            if (!("".equals(unit.trim()))) {
                iUnitQTY = new BigDecimal(unit);
            }
            if (iUnitQTY.signum() == 0) {
                throw new CodeException("a3scm_puin_grid.isNoiUnitQTY", new String[]{iRowNo});
            }
// 7、计算单价，放在金额和数量的检查后面。
            String bomMatID = (String) childData.get("cMatName");
            // The unit price is iAMT divided by iUnitQTY, rounded half-up to the price precision;
            // for example, 10 / 3 at precision 2 gives 3.33. A row without an amount gets a null
            // price.
            BigDecimal iUnitQTY1 = CollectionUtil.getBigDecimal(childData, "iUnitQTY");
            if (childData.get("iAMT") != null && !(childData.get("iAMT").toString().equals(""))) {
                int priLength = Integer.valueOf(Prefer.get("U3_ST_PricePrecision"));
                childData.put("iMUnitPrice", CollectionUtil.getBigDecimal(childData, "iAMT").divide(iUnitQTY1, priLength, RoundingMode.HALF_UP));
            } else
                childData.put("iMUnitPrice", null);

            // 8、批号检查    begin -------------------------------
            String batchId = (String) childData.get("cBatchGUID");// 批号
            Date overDate = CollectionUtil.getDate(childData, "dOverDate");// 有效期
            boolean iBatchFlag = CollectionUtil.getBoolean(childData, "iBatchFlag", false);// 批次标识PROPERTY
            // Rows that are not batch-managed have any batch id cleared.
            if (!iBatchFlag) {
                Object emptyStr = "";
                childData.put("cBatchGUID", null);
                emptyStr = null;
            }
            boolean iGuaranteeFlag = CollectionUtil.getBoolean(childData, "iGuaranteeFlag", false);// 有效期标识

            // 批号规则修改
            if (iBatchFlag) {// 必须录入标记
                String batchGUID = (String) childData.get("cBatchGUID");
                String storeGUID = (String) childData.get("cStoreGUID");
                String cMatGUID1 = (String) childData.get("cMatGUID");
                // A null batch or store id passes this test; only empty strings skip the batch
                // check.
                if (!("".equals(batchGUID) || "".equals(storeGUID))) {
                    Prefer.reLoad("A3_SC_BatchCheck");
                    String prefer = Prefer.get("A3_SC_BatchCheck");
                    // Stock is checked only when inflag is "0" and the batch-check preference is
                    // "y".
                    if ("0".equals(bus.getValue("inflag").toString()) && "y".equals(prefer)) {
                        Number ctrlStock = this.getDbService().getNumberResult("select iCtrlStoreQTY from CM_Storehouse where cGUID = ?",
                                new Object[]{storeGUID});
                        // For a store whose iCtrlStoreQTY is 0, a positive current-stock row must
                        // exist for this store, material and batch, or the row is rejected.
                        if (ctrlStock.intValue() == 0) {
                            Object eqRecord = this.getDbService().getNumberResult("select 1 from ST_CurAccount where iCurQuan > 0 and cStoreGUID = ? and cMatID = ? and cBatchGUID = ?",
                                    new Object[]{storeGUID, cMatGUID1, batchGUID});
                            //记录不一致时，提示
                            if (eqRecord == null) {
                                String iAridGUID = (String) childData.get("GRID_COLUMNNUM");
                                throw new CodeException("business_a3scm_sainout.overZeroStore", new String[]{iAridGUID});
                            }
                        }
                    }
                }
            }

            // 10、免费量检查   金额
            new com.meltavan.a3.business.sa.saout.plugin.SaOutBillConductorPlugin().checkFree(childData);
            // Only new bills get a 0-based index over the kept rows, so after the loop index
            // equals the number of non-empty rows.
            if ("new".equals(type)) {
                childData.put("iNumber", index++);// 序号
            }
        }

        if ("new".equals(type) && index == 0) {// 保存新单据时，清单不能全为空行
            throw new CodeException("ST.BILL.EMPTY.LIST.ERR", new String[]{});
        }
    }


    private void checkIsRegularBusDate(DataMsgBus bus) {
        // 1) 请验证单据的业务时间，是否为工作期间；

        Date docDate = bus.getDate("dDate");

        String module = null;
        Map resMap = null;
        try {
            module = "SC";
            // A failure to read the initial period is reported as a3scm_puin_getSCDate instead of
            // the original error.
            resMap = ApUtil.getInitPeriodDate(module);
        } catch (com.meltavan.platform.exception.CodeException e) {
            throw new com.meltavan.platform.exception.CodeException("a3scm_puin_getSCDate", new String[]{});
        }

        Date scBeginDate = (Date) resMap.get("begin");

        // The call is true when the period start is later than the bill date; for example, a start
        // of March 1 and a bill date of February 28 is rejected.
        if (DateUtil.is1After2(scBeginDate, docDate)) { // true:1时间在2之后(大于)
            throw new com.meltavan.platform.exception.CodeException("a3scm_puin_checkSCDate", new String[]{});
        }
    }

    /**
     * 更新表头付款金额和表体
     *
     * @param form
     * @param bus
     */
    public void updateWidgetFunction(AbstractForm form, DataMsgBus bus) {
        // Without a supplier neither the pay amount nor the grid is refreshed.
        String cSupGUID = bus.getString("cSupGUID");
        if ("".equals(cSupGUID) || cSupGUID == null) {
            return;
        }

        Number amount = (java.lang.Number) this.getDbService().queryForNumber("business_a3scm_csepuin_util.updatePayAMT", bus);

        if (amount == null) {
            form.updateWidgetValue("iPayAMT", "");
        } else {//结算金额精度
            String precision = OutputFormatPlugin.getPreferValue("U3_ST_AMTPrecision");
            // Six decimals are used when no amount precision preference is set.
            int scale = precision == null ? 6 : Integer.valueOf(OutputFormatPlugin.getPreferValue("U3_ST_AMTPrecision"));
            String strAmount = OutputFormatPlugin.getFmStringWithScale(amount, scale);
            form.updateWidgetValue("iPayAMT", strAmount, bus);
        }

        String cGUID = bus.getString("cGUID");

        if ("".equals(cGUID) || cGUID == null) {
            return;
        }
        // 非保存动作时刷新表体
        if (!bus.isAction("save")) {
            List list = this.getDbService().queryForList("business_a3scm_puin_form.listsearch", new Object[]{cGUID});
            form.updateWidgetValue("list", list, bus);
        }
    }


    @Override
    public CodeException onCodeException(AbstractForm form, DataMsgBus bus, CodeException ce) {
        CodeException ret = null;
        String errorCode = ce.getErrorCode();
        String actionName = null;
        // A timestamp conflict is rewritten to name the action. If several actions match, the last
        // match wins; if none matches, the action name is null.
        if ("db.TimeStampCheckError".equalsIgnoreCase(errorCode)) {
            if (bus.isAction("update"))
                actionName = "修改";
            if (bus.isAction("check"))
                actionName = "审核";
            if (bus.isAction("uncheck"))
                actionName = "反审核";
            if (bus.isAction("delete"))
                actionName = "删除";
            if (bus.isAction("save"))
                actionName = "保存";

            ret = new CodeException("a3scm_puin_bill.changeCheck1", new String[]{actionName});
        } else {
            ret = super.onCodeException(form, bus, ce);
        }
        return ret;
    }
}
