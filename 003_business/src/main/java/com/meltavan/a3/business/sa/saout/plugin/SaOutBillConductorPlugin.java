/*
 * Plugs into the bill framework's before and after action hooks for an outbound stock bill,
 * covering save, audit and unaudit (single and batch), change, close, pay and delete. Auditing
 * posts the bill through IaAccount and then StockAccount, and unauditing runs them in the opposite
 * order; batch actions also run the checksql statement injected through setValue. After a save,
 * pay lines are written to ST_StkRecordPayLine and rebuilt into AP_Payment vouchers, unless the
 * check_hasCash query finds rows. Preferences returned by initPreference drive auto-audit,
 * auto-new, editing of other users' bills and whether pay actions are refused. updateMatBasic
 * refreshes amounts and lines on the form after save and audit.
 */
package com.meltavan.a3.business.sa.saout.plugin;

import com.meltavan.a3.business.scmia.process.IaAccount;
import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.a3.business.scmst.plugin.StockAccount;
import com.meltavan.platform.bill.Bill;
import com.meltavan.platform.bill.BillActionBeforeAfterConductor;
import com.meltavan.platform.bill.BillForm;
import com.meltavan.platform.bill.NameMappingUpdatePlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.BusinessKey;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SaOutBillConductorPlugin extends BillActionBeforeAfterConductor implements
        SubmitListener {
    /**
     * Built by setValue from the "checksql" setting. Both batch branches of doSubmitAction execute
     * it with the bus, so it must be configured before a batch audit or unaudit runs.
     */
    private SqlInfo checksql;

    @Override
    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        DbSvr dbSvc = getDbService();
        if (bus.isAction("batchcheck")) {
            // The auditor id and a fresh timestamp key go onto the bus before any posting, so they
            // are present when checksql binds its parameters at the end.
            bus.send("cAuditorGUID", SecurityService.getId());

            bus.send("cTimeStamp", SimpleKey.getInstance().genKey());

            (new IaAccount(dbSvc)).doAccount(bus.getString("cGUID"));

            // The second argument is false here; every unaudit path calls the same method with
            // true in that position.
            new StockAccount(dbSvc).doAccount(bus.getString("cGUID"), false, true);

            bus.send("cAuditorGUID", SecurityService.getId());

            dbSvc.execute(this.checksql.getEso(bus));

        } else if (bus.isAction("batchUncheck")) {

            // Unaudit works in reverse order of audit: stock first, then IaAccount.doUnAccount,
            // then the auditor is cleared before checksql runs.
            new StockAccount(dbSvc).doAccount(bus.getString("cGUID"), true, true);

            String sGUID = bus.getString("cGUID");

            (new IaAccount(dbSvc)).doUnAccount(sGUID);

            // The same checksql statement used for audit now runs with a null auditor on the bus.
            bus.send("cAuditorGUID", null);

            dbSvc.execute(this.checksql.getEso(bus));

        }
    }

    /**
     * Picks a key suffix from the form id: an id with "saout" after its first character reads the
     * saOut keys, else one with "sain" reads the saIn keys, else the suffix is empty. For example,
     * id "a3_saout" gives index 3 and the key "A3_SC_AutoCheck_saOut". The raw strings are
     * returned under the names that the is* helpers look up through bill.getPreference.
     */
    public Map<String, String> initPreference(AbstractForm form, DataMsgBus bus) {
        String prefixEnd = "";

        String formid = form.getId();
        if (formid.indexOf("saout") > 0) {
            prefixEnd = "saOut";
        } else if (formid.indexOf("sain") > 0) {
            prefixEnd = "saIn";
        }

        String canModifyOther = Prefer.get("A3_SC_AltSelf_" + prefixEnd);

        String autoCheckPrefer = Prefer.get("A3_SC_AutoCheck_" + prefixEnd);

        String autoNewPrefer = Prefer.get("A3_SC_AutoNew_" + prefixEnd);

        // The settlement preference has no per-form suffix, so both form types share one value.
        String canPayPrefer = Prefer.get("A3_SC_SettleManner_arPayment");

        HashMap map = new HashMap();
        map.put("isAutoCheck", autoCheckPrefer);
        map.put("autoNew", autoNewPrefer);
        map.put("canModifyOther", canModifyOther);
        map.put("arPayment", canPayPrefer);

        return map;
    }

    /**
     * Auto-check is on by default: only the exact value "n" turns it off, so a null or unset
     * preference counts as on.
     */
    private boolean isAutoCheck(DataMsgBus bus) {
        if ("n".equals(this.bill.getPreference(bus, "isAutoCheck"))) {
            return false;
        }

        return true;
    }

    /**
     * The opposite default to isAutoCheck: only "y" enables auto-new, and null or any other value
     * gives false.
     */
    private boolean isAutoNew(DataMsgBus bus) {
        if ("y".equals(this.bill.getPreference(bus, "autoNew"))) {
            return true;
        }
        return false;
    }

    /**
     * True only when the arPayment preference is "1"; callers treat true as grounds to refuse pay,
     * browse-pay and close.
     */
    private boolean isCanPay(DataMsgBus bus) {
        if ("1".equals(this.bill.getPreference(bus, "arPayment"))) {
            return true;
        }

        return false;
    }

    /**
     * Blocks the user only when the preference is "n" and their id differs from the bill's
     * creator, compared ignoring case. A missing bill row or creator leaves creator null, and
     * equalsIgnoreCase(null) is false, so with "n" such a bill is blocked for everyone.
     */
    private boolean cannotModifyOther(DataMsgBus bus) {
        String canModifyOther = this.bill.getPreference(bus, "canModifyOther");
        String author = SecurityService.getId();
        Map billMap = this.bill.getBillInfo(bus);
        Object storedCreator = (billMap == null) ? null : billMap.get("cCreatorGUID");
        String creator = (storedCreator == null) ? null : storedCreator.toString();
        if (("n".equals(canModifyOther))
                && (!author.equalsIgnoreCase(creator))) {
            return true;
        }

        return false;
    }

    /**
     * New bills start with the session user as cCreatorGUID, the field cannotModifyOther compares
     * against.
     */
    public void doAfterNew(AbstractForm form, DataMsgBus bus) {
        form.updateWidgetValue("cCreatorGUID", bus.getInSession("id"));


    }

    public void doBeforeSave(AbstractForm form, DataMsgBus bus) {
        // A new header number is taken only when a new bill is saved.
        if (BillForm.STATE_EDIT_NEW_BILL.equalsIgnoreCase(bus.getCurrentFormState())) {
            bus.send("iNumber", BusinessKey.initAsNamedKey("ST_CKD_INUMBER", 8).genKey(null));
        }

        // Detail rows are cleaned and checked in place: rows without cMatCode are dropped, batch
        // rows get a stock check, and each kept row gets a free-item check and a 1-based line
        // number.
        List list = bus.getList("list");
        if ((list != null) && (!list.isEmpty()))
            for (int i = 0; i < list.size(); i++) {
            	Map tmap = (Map) list.get(i);
                // Removing shifts the later rows down one place, so i is stepped back to revisit
                // this index; for example, removing row 2 of 5 makes the old row 3 the new row 2.
                if (tmap.get("cMatCode") == null){ 
                	list.remove(tmap);
                	i--;
                	continue;
                }
                String iBatchFlag = (String) tmap.get("iBatchFlag");

                // The batch stock check applies only to rows with iBatchFlag "1", and is skipped
                // while the bill is in the dochange state.
                if ((iBatchFlag != null) && ("1".equals(iBatchFlag)) && !(form.getCurrentState(bus).equalsIgnoreCase("dochange"))) {
                    String batchCode = (String) tmap.get("cBatchGUID");
                    String storeCode = (String) tmap.get("cStoreGUID");
                    String cMatGUID = (String) tmap.get("cMatGUID");
                    // Empty batch or store ids skip the check; null ids do not, since
                    // "".equals(null) is false.
                    if (!"".equals(batchCode) && !"".equals(storeCode)) {
                        // The preference is reloaded before each read, once per checked row.
                        Prefer.reLoad("A3_SC_BatchCheck");
                        String batchCtrlStore = Prefer.get("A3_SC_BatchCheck");

                        // The row is refused only when all four hold: inflag is "0", the
                        // batch-check preference is "y", the store's iCtrlStoreQTY is 0, and
                        // ST_CurAccount has no row with positive quantity for this store, material
                        // and batch. Evaluation stops at the first false test, so both queries run
                        // only when the first two pass.
                        if (("0".equals(bus.getValue("inflag").toString())) && ("y".equals(batchCtrlStore)) && (getDbService().getNumberResult("select iCtrlStoreQTY from CM_Storehouse where cGUID = ?", new Object[]{storeCode}).intValue() == 0) && (getDbService().getNumberResult("select 1 from ST_CurAccount where iCurQuan > 0 and cStoreGUID = ? and cMatID = ? and cBatchGUID = ?", new Object[]{storeCode, cMatGUID, batchCode}) == null)) {
                            // The error names the grid row through its GRID_COLUMNNUM value.
                            String GRID_COLUMNNUM = (String) tmap.get("GRID_COLUMNNUM");
                            throw new CodeException("business_a3scm_sainout.overZeroStore", new String[]{GRID_COLUMNNUM});


                        }
                    }
                }
                // Runs after any removal above, so list.get(i) is the current row. iNumber becomes
                // its 1-based position: the third kept row gets 3, whatever rows were dropped
                // before it.
                checkFree((Map) list.get(i));
                ((Map) list.get(i)).put("iNumber", Integer.valueOf(i + 1));
            }
    }

    /**
     * Leaves flags in the page bus: autocheckflag "1" when auto-check is on, and billBeginState
     * holding the current state for auto-new or an empty string otherwise.
     */
    public void doAfterSave(AbstractForm form, DataMsgBus bus)
    {
        if (isAutoCheck(bus)) {
            form.storeIntoPageBus("autocheckflag", "1");
        }

        if (isAutoNew(bus))
            form.storeIntoPageBus("billBeginState", form.getCurrentState(bus));
        else {
            form.storeIntoPageBus("billBeginState", "");
        }

        // Outside the dochange state, pay lines are rewritten only when check_hasCash finds no
        // rows. When it finds rows, the stored payment data is left as is.
        if (!("dochange".equalsIgnoreCase(bus.getCurrentFormState()))) {
            if (!(isCanUpdatePaymentData(bus))) {
                this.updatePayLine(form, bus);
            }
            bus.log("单据保存完毕");
        }

        // Runs in every state, dochange included, to refresh the form's amounts from the database.
        this.updateMatBasic(form, bus);
    }

    /**
     * Posts the bill before the check action: IaAccount first, then StockAccount on the bill's own
     * database service, then the current user goes onto the bus as auditor.
     */
    public void doBeforeCheck(AbstractForm form, DataMsgBus bus) {
        new IaAccount(getDbService()).doAccount(bus.getString("cGUID"));

        new StockAccount(DbSvr.getDbService(this.bill.getDbsvr())).doAccount(bus.getString("cGUID"), false, true);

        bus.send("cAuditorGUID", SecurityService.getId());
    }

    /**
     * The auditor is set again from the session id and shown on the form, then amounts and lines
     * are reloaded.
     */
    public void doAfterCheck(AbstractForm form, DataMsgBus bus) {
        String taskTransactor = (String) bus.getInSession("id");
        bus.send("cAuditorGUID", taskTransactor);
        form.updateWidgetValue("cAuditorGUID", taskTransactor);

        updateMatBasic(form, bus);
    }

    /**
     * Guards the pay action in this order: the bill must exist, be audited and not be stopped for
     * payment; the arPayment preference must not be "1"; and the billallpay query must find no
     * rows. On success the string from the nopaymoney query is handed back to the form.
     */
    public void doBeforeDopay(AbstractForm form, DataMsgBus bus) {
        Map billMap = this.bill.getBillInfo(bus);
        if (billMap == null) {
            throw new CodeException("business_a3scm_sainout.nobill",
                    new String[0]);
        }

        if (!(CollectionUtil.getBoolean(billMap, "iAuditStatus", false))) {
            throw new CodeException("business_a3scm_sainout.nocheck",
                    new String[0]);
        }
        if (CollectionUtil.getBoolean(billMap, "iPayStop", false)) {
            throw new CodeException("business_a3scm_sainout.hasStop",
                    new String[0]);
        }

        if (isCanPay(bus)) {
            throw new CodeException("business_a3scm_sainout.canPay",
                    new String[0]);
        }

        if (getDbService().isExist("business_a3scm_saout_mssql.billallpay", bus)) {
            throw new CodeException("business_a3scm_sainout.allPay",
                    new String[0]);
        }

        String noPayMoney = getDbService().queryForString(
                "business_a3scm_saout_mssql.nopaymoney", bus);
        form.setReturn(noPayMoney);
    }

    /**
     * Only the bill's existence and the arPayment preference gate browsing payment; audit and stop
     * status are not checked here.
     */
    public void doBeforeBrowsepay(AbstractForm form, DataMsgBus bus) {
        Map billMap = this.bill.getBillInfo(bus);
        if (billMap == null) {
            throw new CodeException("business_a3scm_sainout.nobill",
                    new String[0]);
        }

        if (isCanPay(bus))
            throw new CodeException("business_a3scm_sainout.canbrowsePay",
                    new String[0]);
    }

    /**
     * Allows change only for an audited bill the user may edit. The ownership check runs first, so
     * a blocked user gets that error even on an unaudited bill. The stored cTimeStamp is reloaded
     * into the form, and the form moves to the dochange state that doBeforeSave and doAfterSave
     * test.
     */
    public void doBeforeChange(AbstractForm form, DataMsgBus bus) {
        Map billMap = this.bill.getBillInfo(bus);
        if (billMap == null) {
            throw new CodeException("business_a3scm_sainout.nobill",
                    new String[0]);
        }
        boolean isCheck = CollectionUtil.getBoolean(billMap, "iAuditStatus",
                false);

        if (cannotModifyOther(bus)) {
            throw new CodeException(
                    "business_a3scm_sainout.other.peoples.cannot.modify",
                    new String[0]);
        }

        if (!(isCheck)) {
            throw new CodeException("business_a3scm_sainout.nocheck",
                    new String[0]);
        }
        form.updateWidgetValue("cTimeStamp",
                getDbService().queryForString(
                        "business_a3scm_saout_mssql.loadcTimeStamp", bus), bus);

        form.setStateToShow("dochange");
    }

    /**
     * Records the session user as reviser once the change completes.
     */
    public void doAfterChange(AbstractForm form, DataMsgBus bus) {
        form.updateWidgetValue("cReviserGUID", bus.getInSession("id"));
    }

    public void doAfterLoad(AbstractForm form, DataMsgBus bus) {

    }

    /**
     * Close needs an existing, audited bill that is not already stopped for payment. The arPayment
     * preference is reloaded before isCanPay is tested, and "1" refuses the close.
     */
    public void doBeforeClose(AbstractForm form, DataMsgBus bus) {
        Map billMap = this.bill.getBillInfo(bus);
        if (billMap == null) {
            throw new CodeException("business_a3scm_sainout.nobill",
                    new String[0]);
        }
        boolean isCheck = CollectionUtil.getBoolean(billMap, "iAuditStatus",
                false);

        if (!(isCheck)) {
            throw new CodeException("business_a3scm_sainout.nocheck",
                    new String[0]);
        }
        if (CollectionUtil.getBoolean(billMap, "iPayStop", false)) {
            throw new CodeException("business_a3scm_sainout.nounclose",
                    new String[0]);
        }

        Prefer.reLoad("A3_SC_SettleManner_arPayment");
        if (isCanPay(bus))
            throw new CodeException("business_a3scm_sainout.noSettleManner",
                    new String[0]);
    }

    /**
     * Unclose only needs the iPayStop flag to be set; audit status is not rechecked.
     */
    public void doBeforeUnclose(AbstractForm form, DataMsgBus bus) {
        Map billMap = this.bill.getBillInfo(bus);
        if (billMap == null) {
            throw new CodeException("business_a3scm_sainout.nobill",
                    new String[0]);
        }

        if (!(CollectionUtil.getBoolean(billMap, "iPayStop", false)))
            throw new CodeException("business_a3scm_sainout.noclose",
                    new String[0]);
    }

    /**
     * Reverses doBeforeCheck in the opposite order: stock posting with true as the second
     * argument, then IaAccount.doUnAccount. The auditor is then cleared on the bus as null and on
     * the form as an empty string.
     */
    public void doBeforeUncheck(AbstractForm form, DataMsgBus bus) {
    	new StockAccount(DbSvr.getDbService(this.bill.getDbsvr())).doAccount(bus.getString("cGUID"), true, true);
        String sGUID = bus.getString("cGUID");

        new IaAccount(getDbService()).doUnAccount(sGUID);
        bus.send("cAuditorGUID", null);
        form.updateWidgetValue("cAuditorGUID", "");
    }

    /**
     * After unaudit, the form reloads the bill's amounts and lines.
     */
    public void doAfterUncheck(AbstractForm form, DataMsgBus bus) {
        updateMatBasic(form, bus);
    }

    /**
     * Delete needs the same conditions as modify, and is also refused when check_hasCash finds
     * rows.
     */
    public void doBeforeDelete(AbstractForm form, DataMsgBus bus) {
        Map billMap = bill.getBillInfo(bus);
        checkCanUpdateOrDelete(bus, billMap);
        if (isCanUpdatePaymentData(bus))
            throw new CodeException(
                    "business_a3scm_sainout.hascashcannotupdatePayInfo",
                    new String[0]);
    }

    /**
     * Removes the payment rows tied to the deleted bill through the same statements used when a
     * save leaves no pay lines.
     */
    public void doAfterDelete(AbstractForm form, DataMsgBus bus) {
        clearPaymentData(bus);
    }

    /**
     * Entering modify needs an existing, unaudited bill that the user may edit.
     */
    public void doBeforePreparemodify(AbstractForm form, DataMsgBus bus) {
        Map billMap = this.bill.getBillInfo(bus);
        checkCanUpdateOrDelete(bus, billMap);
    }

    /**
     * The creator widget takes the session user. The page flag stored at the end holds the result
     * of running the check_hasCash query again after the throw above.
     */
    public void doAfterPreparemodify(AbstractForm form, DataMsgBus bus) {
        form.updateWidgetValue("cCreatorGUID", bus.getInSession("id"));
        if (isCanUpdatePaymentData(bus))
            throw new CodeException(
                    "business_a3scm_sainout.hascashcannotupdatePayInfo",
                    new String[0]);
        form.storeIntoPageBus("isCanUpdatePaymentData",
                isCanUpdatePaymentData(bus));
    }

    /**
     * Shared guard for modify and delete. A missing bill, an audited bill and a blocked user each
     * throw their own error code, tested in that order.
     */
    private void checkCanUpdateOrDelete(DataMsgBus bus,
                                        Map<String, Object> billMap) {
        if (billMap == null) {
            throw new CodeException("business_a3scm_sainout.nobill",
                    new String[0]);
        }
        if (CollectionUtil.getBoolean(billMap, "iAuditStatus", false)) {
            throw new CodeException("business_a3scm_sainout.nouncheck",
                    new String[0]);
        }

        if (cannotModifyOther(bus)) {
            throw new CodeException(
                    "business_a3scm_sainout.other.peoples.cannot.modify",
                    new String[0]);
        }

        isCanUpdatePaymentData(bus);
    }

    /**
     * Configuration hook: only the name "checksql" is used, and its value is passed as the id to
     * createSqlWithId; other names are ignored.
     */
    public void setValue(String name, String value) {
        if ("checksql".equals(name))
            this.checksql = createSqlWithId(value);
    }

    /**
     * Tests the conditions for unaudit, each with its own error code: the bill exists and is
     * audited, the hasPay, hasBack and hasCheckBill queries find no rows, and the bill is not
     * stopped for payment.
     */
    private void checkIsCanUncheck(DataMsgBus bus) {
        Map billMap = this.bill.getBillInfo(bus);
        if (billMap == null) {
            throw new CodeException("business_a3scm_sainout.nobill",
                    new String[0]);
        }

        if (!(CollectionUtil.getBoolean(billMap, "iAuditStatus", false))) {
            throw new CodeException("business_a3scm_sainout.nocheck",
                    new String[0]);
        }
        if (getDbService().isExist("business_a3scm_sautil.check_hasPay", bus)) {
            throw new CodeException("business_a3scm_sainout.hasPay",
                    new String[0]);
        }
        if (getDbService().isExist("business_a3scm_sautil.check_hasBack", bus)) {
            throw new CodeException("business_a3scm_sainout.hasBack",
                    new String[0]);
        }
        if (getDbService().isExist("business_a3scm_sautil.check_hasCheckBill",
                bus)) {
            throw new CodeException("business_a3scm_sainout.hasCheckBill",
                    new String[0]);
        }
        if (CollectionUtil.getBoolean(billMap, "iPayStop", false))
            throw new CodeException("business_a3scm_sainout.nounclose",
                    new String[0]);
    }

    /**
     * Decides which pay lines to write and saves them to ST_StkRecordPayLine through a
     * NameMappingUpdatePlugin. It then deletes and rebuilds the derived payment records, or clears
     * all payment data when there are no lines.
     */
    private void updatePayLine(AbstractForm form, DataMsgBus bus) {
        List payList = bus.getList("paylist");
        String payMentFlag = bus.getString("openpayflag");

        String cGUID = bus.getString("cGUID");

        // When openpayflag is "close", iPaymentTotal_F is nonzero and the header has no settlement
        // type, the posted list is replaced by the lines already stored for this bill. The query
        // aliases cSettleTypeGUID as cPaySettleTypeGUID so these rows match the shape of posted
        // rows.
        if (("close".equalsIgnoreCase(payMentFlag))
                && !(MathUtil.toBigDecimal(bus.getValue("iPaymentTotal_F"))
                .compareTo(BigDecimal.ZERO) == 0)
                && ("".equalsIgnoreCase((bus.get("cPaySettleTypeGUID") == null) ? ""
                : bus.getString("cPaySettleTypeGUID")))) {
            payList = getDbService()
                    .getListResult(
                            "select cGUID,iNumber,cHeadGUID,cSettleTypeGUID as cPaySettleTypeGUID,iAMT,cPayBankActNub,cPayNoteNub,cTimeStamp from ST_StkRecordPayLine where cHeadGUID=?",
                            new Object[]{cGUID});
        }

        if ((payList != null) && (!payList.isEmpty())) {
            // Lines are numbered from 0 in list order and tied to this bill. New lines get a
            // cGUID, and every line gets a fresh timestamp.
            int i = 0;
            Iterator it = payList.iterator();
            while (it.hasNext()) {
                Map row = (Map) it.next();
                row.put("iNumber", Integer.valueOf(i++));
                row.put("cHeadGUID", cGUID);
                if (row.get("cGUID") == null) {
                    row.put("cGUID", SimpleKey.getInstance().genKey());
                }
                row.put("cTimeStamp", SimpleKey.getInstance().genKey());

                // Copies the value into cSettleTypeGUID, the name the update plugin writes.
                // Calling toString requires every row to carry cPaySettleTypeGUID.
                row.put("cSettleTypeGUID", row.get("cPaySettleTypeGUID")
                        .toString());
            }

            NameMappingUpdatePlugin updatePayMainPlugin = new NameMappingUpdatePlugin();

            // The plugin reads the rows from the bus key "data". Header and lines are keyed by
            // cGUID, and its match and delete statements are scoped to this header's cGUID.
            bus.send("data", payList);
            updatePayMainPlugin.setTable("ST_StkRecord");
            updatePayMainPlugin.setMainKeyFields(new String[]{"cGUID"});

            updatePayMainPlugin.setListUpdateFields(new String[]{"iNumber",
                    "cHeadGUID", "cSettleTypeGUID", "iAMT",
                    "cPayBankActNub", "cPayNoteNub", "cTimeStamp"});
            updatePayMainPlugin.setListKeyFields(new String[]{"cGUID"});
            updatePayMainPlugin
                    .setDeleteSql("delete from ST_StkRecordPayLine where cGUID={cGUID}");
            updatePayMainPlugin
                    .setMatchSql("select cGUID from ST_StkRecordPayLine where cHeadGUID={cGUID}");
            updatePayMainPlugin.setListTable("ST_StkRecordPayLine");

            updatePayMainPlugin.setList("data");

            updatePayMainPlugin.doSubmitAction(form, bus);

            // The derived payment rows are deleted before updateAR creates them again from the
            // lines just saved, so each save rebuilds them instead of adding to them.
            getDbService().execute(
                    "business_a3scm_sautil.delete_listPaymentInfo", bus);
            getDbService().execute(
                    "business_a3scm_sautil.delete_mainPaymentInfo", bus);

            updateAR(form, bus);
        } else {
            clearPaymentData(bus);
        }
    }

    // Creates one AP_Payment voucher with its lines for every pay line of the bill.
    private void updateAR(AbstractForm form, DataMsgBus bus) {
        // Reads the saved pay lines of the bill on the bus; each line yields one voucher header,
        // filled from get_mainPaymentInfo.
        List payList = getDbService().queryForList(
                "business_a3scm_sautil.get_listPayLine", bus);
        // One bus serves every voucher: each pass overwrites the copied header fields, cGUID, the
        // data list, the voucher code, the date and the timestamp.
        DataMsgBus dbus = new DataMsgBus();
        Map mainMap;
        for (Iterator payIt = payList.iterator(); payIt.hasNext();) {
            Map row = (Map) payIt.next();
            mainMap = getDbService().queryFirstRow(
                    "business_a3scm_sautil.get_mainPaymentInfo",
                    new Object[]{row.get("cGUID")});
            for (Iterator keyIt = mainMap.keySet().iterator(); keyIt.hasNext();) {
                String s = (String) keyIt.next();
                dbus.send(s, mainMap.get(s));
            }

            // A new voucher id is generated and passed to get_setGUID, then set as cHeadGUID on
            // each of this voucher's lines.
            dbus.send("cGUID", SimpleKey.getInstance().genKey());
            getDbService().execute("business_a3scm_sautil.get_setGUID",
                    new Object[]{dbus.get("cGUID")});

            List lineList = getDbService().queryForList(
                    "business_a3scm_sautil.get_listPaymentInfo",
                    new Object[]{row.get("cGUID")});
            for (Iterator lineIt = lineList.iterator(); lineIt.hasNext();) {
                Map line = (Map) lineIt.next();

                if (line.get("cGUID") == null) {
                    line.put("cGUID", SimpleKey.getInstance().genKey());
                }

                // A line whose iVouAMT compares above 99999999999 under "curr" formatting throws
                // and stops the loop, so no voucher is submitted for that pay line.
                if (OutputFormatPlugin.compare(
                        MathUtil.toBigDecimal(line.get("iVouAMT")),
                        MathUtil.toBigDecimal("99999999999"), "curr") > 0) {
                    throw new CodeException("business_a3scm_sainout.toobig",
                            new String[0]);
                }

                line.put("cHeadGUID", dbus.get("cGUID"));
            }

            // Each voucher draws its own code from the a3_006 bill code generator; dVouDate takes
            // the bill's dDate.
            BusinessKey bk = Bill.getBillCodeGen("a3_006");

            NameMappingUpdatePlugin updatePayMainPlugin = new NameMappingUpdatePlugin();

            dbus.send("data", lineList);
            dbus.send("dVouDate", bus.getString("dDate"));
            dbus.send("cVouCode", bk.genKey(null));
            dbus.send("cTimeStamp", SimpleKey.getInstance().genKey());

            updatePayMainPlugin.setTable("AP_Payment");
            updatePayMainPlugin.setMainKeyFields(new String[]{"cGUID"});
            updatePayMainPlugin.setMainUpdateFields(new String[]{"cVouCode",
                    "dVouDate", "cGUID", "cOrgCode", "cSupGUID", "cDeptGUID",
                    "cEmpGUID", "cCreatorGUID", "iRedFlag", "iInitFlag",
                    "cSettleTypeGUID", "cBankAcctNub", "iPayAMT", "iStatus",
                    "cFlag", "cInvGUID", "iAuditStatus"});
            updatePayMainPlugin.setListUpdateFields(new String[]{"cVouCode",
                    "dVouDate", "iAMT", "cVouKind", "cVouGUID", "iVouAMT",
                    "cRemark", "cHeadGUID"});
            updatePayMainPlugin.setListKeyFields(new String[]{"cGUID"});
            updatePayMainPlugin
                    .setDeleteSql("delete from ST_StkRecordPayLine where cGUID={cGUID}");
            updatePayMainPlugin
                    .setMatchSql("select cGUID from ST_StkRecordPayLine where cHeadGUID={cGUID}");
            updatePayMainPlugin.setListTable("AP_PaymentLine");
            updatePayMainPlugin.setList("data");

            updatePayMainPlugin.doSubmitAction(form, dbus);
        }
    }

    /**
     * True when check_hasCash matches any row. Callers then refuse delete and modify, and skip
     * rewriting pay lines after save.
     */
    private boolean isCanUpdatePaymentData(DataMsgBus bus) {
        return getDbService().isExist("business_a3scm_sautil.check_hasCash", bus);
    }

    /**
     * Runs delete_listPaymentInfo, delete_mainPaymentInfo and delete_listPayListInfo in that order
     * against the bill on the bus. The first two are the same pair updatePayLine runs before
     * rebuilding.
     */
    private void clearPaymentData(DataMsgBus bus) {
        getDbService().execute("business_a3scm_sautil.delete_listPaymentInfo", bus);
        getDbService().execute("business_a3scm_sautil.delete_mainPaymentInfo", bus);
        getDbService().execute("business_a3scm_sautil.delete_listPayListInfo", bus);
    }

    /**
     * Reloads the header row by cGUID and writes its three amounts to the form, formatted with the
     * amount precision. The session attribute amtprecision is used when present; otherwise the
     * U3_ST_AMTPrecision preference supplies it.
     */
    private void updateMatBasic(AbstractForm form, DataMsgBus bus) {
        String masterGUID = bus.getString("cGUID");

        Map matBasic = getDbService().queryFirstRow(
                "business_a3scm_saout_mssql.mainLoadSql",
                new Object[]{masterGUID});

        BigDecimal payment = MathUtil.toBigDecimal(matBasic.get("iPayMentMate"));

        BigDecimal limite = MathUtil.toBigDecimal(matBasic.get("iLimitMate"));

        BigDecimal receive = MathUtil.toBigDecimal(matBasic.get("iReceiveMate"));

        Object amtprecision = SessUtil.getAttribute("amtprecision");
        if (amtprecision == null) {
            // parseInt throws when the preference is missing or not numeric, so one of the two
            // sources must supply the precision.
            amtprecision = Integer.parseInt(Prefer.get("U3_ST_AMTPrecision"));
        }

        int amtPrecision = MathUtil.getInt(amtprecision);

        form
                .updateWidgetValue(
                        "iPayMentMate",
                        OutputFormatPlugin.getFmStringWithScale(payment,
                                amtPrecision), bus);
        form
                .updateWidgetValue(
                        "iLimitMate",
                        OutputFormatPlugin.getFmStringWithScale(limite,
                                amtPrecision), bus);
        form
                .updateWidgetValue(
                        "iReceiveMate",
                        OutputFormatPlugin.getFmStringWithScale(receive,
                                amtPrecision), bus);

        // The detail grid is reloaded for every action except save.
        if (!(bus.isAction("save"))) {
            List completedData = getDbService().queryForList(
                    "business_a3scm_saout_mssql.subLoadSql",
                    new Object[]{masterGUID});

            form.updateWidgetValue("list", completedData, bus);
        }
    }

    /**
     * Turns a timestamp conflict into the ST.BILL.ALREADY.CHECKEDANDACCOUNTED error, carrying a
     * localized name of the current action. Any other error is handed to the parent handler.
     */
    public CodeException onCodeException(AbstractForm form, DataMsgBus bus,
                                         CodeException ce) {
        CodeException res = null;

        if ("db.TimeStampCheckError".equalsIgnoreCase(ce.getErrorCode())) {
            String operation = null;
            // The tests are separate ifs, so a later match overwrites an earlier one. For any
            // other action the name stays null.
            if (bus.isAction("update"))
                operation = "修改";
            if (bus.isAction("check"))
                operation = "审核";
            if (bus.isAction("uncheck"))
                operation = "反审核";
            if (bus.isAction("delete")) {
                operation = "删除";
            }
            res = new CodeException("ST.BILL.ALREADY.CHECKEDANDACCOUNTED",
                    new String[]{operation});
        } else {
            res = super.onCodeException(form, bus, ce);
        }

        return res;
    }

    /**
     * Looks up the active free-item definitions of the row's material; with none, the row passes.
     * Otherwise each field named by cIDFieldName must hold a non-blank value, and the first blank
     * one throws with the material name (from the row or from CM_Material) and the field's display
     * name.
     */
    public void checkFree(Map map) {
        List freelist = getDbService()
                .getListResult(
                        "select CM_FreeTypeDefine.cName as colName,CM_FreeTypeDefine.cIDFieldName as freeName from CM_MatFreeDefine inner join CM_FreeTypeDefine on CM_MatFreeDefine.cFreeTypeGUID=CM_FreeTypeDefine.cGUID where CM_MatFreeDefine.cMatGUID=? and CM_MatFreeDefine.iStatus=1",
                        new Object[]{map.get("cMatGUID")});
        if ((freelist == null) || (freelist.isEmpty())) {
            return;
        }
        String cMatName = null;
        if (map.get("cMatName") == null)
            cMatName = getDbService().getStringResult(
                    "select cMatName from CM_Material where cGUID=?",
                    new Object[]{map.get("cMatGUID")});
        else
            cMatName = map.get("cMatName").toString();
        Iterator it = freelist.iterator();
        while (it.hasNext()) {
            Map tmp = (Map) it.next();
            if (map.get(tmp.get("freeName")) == null
                    || map.get(tmp.get("freeName")).toString().trim().equals(
                    "")) {
                throw new CodeException("stinout.cFreeWrong", new String[]{
                        cMatName, tmp.get("colName").toString()});
            }
        }
    }

}
