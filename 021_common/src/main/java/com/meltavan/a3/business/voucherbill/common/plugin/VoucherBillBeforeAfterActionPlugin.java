/*
 * Runs checks and form updates for a voucher bill form before and after the new, save, modify,
 * delete, audit and unaudit actions. Each hook reads the current bill values from the DataMsgBus.
 * The modify, delete, audit and unaudit hooks also re-read the stored AP_APVoucher row by cGUID,
 * so their decisions rest on database state rather than on what the form shows. A failed rule is
 * raised as a CodeException carrying a message key. Whether cSubSysCode is AP or anything else
 * decides which payable or receivable preferences control auto-audit, auto-new and editing other
 * users' bills.
 */
package com.meltavan.a3.business.voucherbill.common.plugin;

import com.meltavan.platform.bill.BillActionBeforeAfterConductor;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.BusinessKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.u3Common.busutil.ApUtil;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public class VoucherBillBeforeAfterActionPlugin extends
        BillActionBeforeAfterConductor {

    /**
     * No business key generator is supplied; null is returned for every form and bus.
     */
    @Override
    public BusinessKey getBillCodeGen(AbstractForm form, DataMsgBus bus) {
        return null;
    }

    @Override

    /**
     * 初始化偏好的设置
     * @param form
     * @param bus
     */
    public Map<String, String> initPreference(final AbstractForm form,
            DataMsgBus bus) {
        // The choose widget is enabled only while a bill is being created or prepared for
        // modification and iRedFlag is "1". If iRedFlag is absent in those actions, the widget's
        // state is left untouched, and any other action disables it.
        if ("new".equals(bus.getCurrentAction().toString())
                || "preparemodify".equals(bus.getCurrentAction().toString())) {
            if (bus.getValue("iRedFlag") != null) {
                if ("1".equals(bus.getString("iRedFlag"))) {
                    form.disableWidget("choose", false);

                } else {
                    form.disableWidget("choose", true);
                }
            }
        } else {
            form.disableWidget("choose", true);
        }

        // Separately from the enable state, iInitFlag "1" hides choose on the client and any other
        // non-null value shows it; with no iInitFlag no script is sent.
        if (bus.getValue("iInitFlag") != null) {
            String property = bus.getString("iInitFlag");
            StringBuffer param = new StringBuffer();
            if ("1".equals(property)) {
                param.append("PT.wid('choose').hiding();");
            } else {
                param.append("PT.wid('choose').showing();");
            }
            form.executeJs(param.toString());
        }

        // 设置应付金额的精度
        String scale = Prefer.get("U3_ST_AMTPrecision");
        // The amount precision preference is spliced unquoted into the script, so it has to be a
        // bare number. For example, "2" yields setfraction(2) and iPrecision 2, after which the
        // client-side setiPrecision() runs.
        JsCommand jsc1 = new JsCommand();
        jsc1.addCommandSentence("PT.wid('iPayableAMT').setfraction(" + scale
                + ");" + "PT.setValue('iPrecision'," + scale
                + ");setiPrecision();");
        form.sendCommand(jsc1);

        return null;
    }

    @Override
    /**
     * 新增时设置单据日期和制单人：期初单据取初始化日期的前一天，否则取登录日期
     */
    public void doBeforeNew(AbstractForm form, DataMsgBus bus) {
            // The user id is always written to cCreatorGUID, while the login date is used only for
            // bills whose iInitFlag is not "1".
            Date loginDate = SecurityService.getLoginDate();
            String id = SecurityService.getId();

            // When iInitFlag is missing, dVouDate is not touched at all.
            if (bus.getValue("iInitFlag") != null) {
                String property = bus.getString("iInitFlag");
                StringBuffer param1 = new StringBuffer();
                if ("1".equals(property)) {
                    // 取初始化期间开始日期的前一天
                	Date time = (Date) ApUtil.getInitPeriodDate("SC").get("begin");
                    if (time != null && !"".equals(time.toString())) {
                    	String initDate = "";
                        initDate = DateUtil.date2Str(DateUtil.preDay(time));
                        form.updateWidgetValue("dVouDate", initDate);
                    }
                } else {
                    form.updateWidgetValue("dVouDate", loginDate);
                }
            }
        form.updateWidgetValue("cCreatorGUID", id);
    }

    @Override
    /**
     * 就负数和正数进行了校验
     */
    public void doBeforeSave(AbstractForm form, DataMsgBus bus) {
        // 蓝票红票的校验
        int iRedFlag = bus.getInteger("iRedFlag");
        // iPayableAMT must be a numeric string for the BigDecimal constructor. An iRedFlag of 0
        // requires an amount above zero and 1 requires one below zero, so zero fails both. For
        // example, 100 passes with flag 0 and fails with flag 1, and any other flag value skips
        // the sign check.
        BigDecimal dollars = new BigDecimal(bus.getString("iPayableAMT"));

        if (iRedFlag == 0 && dollars.compareTo(BigDecimal.ZERO) <= 0) {
            throw new CodeException(
                    "business_a3scm_voucherbill.blueMustPlusValid");
        }
        if (iRedFlag == 1 && dollars.compareTo(BigDecimal.ZERO) >= 0) {
            throw new CodeException(
                    "business_a3scm_voucherbill.redMustNagativeValid");
        }

        // The period begin date is cut to its first ten characters only for the message argument;
        // the comparison itself uses the Date object.
        if (bus.getValue("dVouDate") != null) {
            String strBegDate ="";
            	Date begdate = (Date) ApUtil.getInitPeriodDate("SC").get("begin");
            	if(begdate!=null &&!"".equals(begdate.toString())){
	                if(begdate.toString().length() > 10){
	                	strBegDate = begdate.toString().substring(0,10).trim();
	                }else{
	                	strBegDate = begdate.toString().trim();
	                }
            	}
       	
            java.sql.Date dDate = DateUtil.str2Date(bus.getString("dVouDate"));
            // Initial bills must pass DateUtil.is1After2(begin, voucher date) and all other bills
            // must fail it, so the two kinds of bill fall on opposite sides of the SC period
            // begin.
            if("1".equals(bus.getString("iInitFlag"))){
            	 if (!DateUtil.is1After2(begdate, dDate)) {
                     throw new CodeException(
                             "business_a3scm_voucherbill.InitdateNullInCurPeriod",
                             new String[] { strBegDate });
                 }
            }
            else {
	            if (DateUtil.is1After2(begdate, dDate)) {
	                throw new CodeException(
	                        "business_a3scm_voucherbill.dateNullInCurPeriod",
	                        new String[] { strBegDate });
	            }
            }
        }
    }

    @Override
    public void doAfterSave(AbstractForm form, DataMsgBus bus)
    {
        // Only the save action stores these flags; any other action reaching this hook leaves the
        // page bus unchanged.
        if (bus.isAction("save"))
        {
            String checkFlag = "";
            String newFlag = "";

            String subSysCode = bus.getString("cSubSysCode");

            // AP selects the payable preferences; every other subsystem code, including null,
            // selects the receivable ones.
            if ("AP".equals(subSysCode))
            {
                checkFlag = "A3_SC_AutoCheck_apOther";
                newFlag = "A3_SC_AutoNew_apOther";
            }
            else
            {
                checkFlag = "A3_SC_AutoCheck_arOther";
                newFlag = "A3_SC_AutoNew_arOther";
            }

            // Only the value "y" turns each option on. When on, autocheckflag "1" or the current
            // form state is left in the page bus; when off, an empty string clears whatever an
            // earlier save stored there.
            if ("y".equals(Prefer.get(checkFlag)))
            {
                form.storeIntoPageBus("autocheckflag", "1");
            }
            else
            {
                form.storeIntoPageBus("autocheckflag", "");
            }

            if ("y".equals(Prefer.get(newFlag)))
            {
                form.storeIntoPageBus("billBeginState",
                        form.getCurrentState(bus));
            }
            else
            {
                form.storeIntoPageBus("billBeginState", "");
            }
        }
    }

    @Override
    public void doBeforePreparemodify(AbstractForm form, DataMsgBus bus) {
        // The mapped query takes its parameters from the bus. A missing or empty row raises
        // dnotdelete before any status or ownership check runs.
        Map<String, Object> aPVoucher = this.getDbService().queryFirstRow(
                "business_a3scm_voucherbill.selectAPVoucherByID", bus);
        if (aPVoucher == null || aPVoucher.isEmpty()) {
            throw new CodeException("business_a3scm_voucherbill.dnotdelete");
        } else {
            // The audit status is read fresh from AP_APVoucher, and a value of 1 blocks
            // modification.
            int iStatus = this
                    .getDbService()
                    .getNumberResult(
                            "select iAuditStatus from AP_APVoucher where cGUID=?",
                            bus.getValue("cGUID")).intValue();

            if (iStatus == 1) {// 是否已经审核
                throw new CodeException(
                        "business_a3scm_voucherbill.haveAuditedValid");
            }
            String prefKey = "";
            // cSubSysCode is dereferenced directly here, so the bus must carry it for this action.
            if (bus.getString("cSubSysCode").equals("AP")) {
                prefKey = "A3_SC_AltSelf_apOther";// 应付单修改他人单据
            } else {
                prefKey = "A3_SC_AltSelf_arOther";// 应收单修改他人单据
            }
            // When editing other users' bills is off, only the stored creator may go on, and a row
            // without cCreatorGUID blocks everyone.
            if ("n".equals(Prefer.get(prefKey))) {// 不允许修改他人单据
                String vouGUID = bus.getString("cGUID");
                String creatorGUID = aPVoucher.get("cCreatorGUID") == null ? null : aPVoucher.get("cCreatorGUID").toString();
                String user = SecurityService.getId();
                if (creatorGUID==null ||(!creatorGUID.equals(user))) {
                    throw new CodeException(
                            "business_a3scm_voucherbill.modifyOthersVoucherValid");
                }
            }
        }
    }

    @Override
    public void doAfterPreparemodify(AbstractForm form, DataMsgBus bus) {
        // The bus value "user" replaces the creator widget once modification has been prepared.
        form.updateWidgetValue("cCreatorGUID", bus.getString("user"));
    }

    @Override
    public void doBeforeDelete(AbstractForm form, DataMsgBus bus)
    {
        // Applies the same existence, audit-status and ownership checks as doBeforePreparemodify,
        // so a bill that cannot be modified cannot be deleted either.
        Map<String, Object> aPVoucher = this.getDbService().queryFirstRow(
                "business_a3scm_voucherbill.selectAPVoucherByID", bus);
        if (aPVoucher == null || aPVoucher.isEmpty()) {
            throw new CodeException("business_a3scm_voucherbill.dnotdelete");
        } else {
            int iStatus = this
                    .getDbService()
                    .getNumberResult(
                            "select iAuditStatus from AP_APVoucher where cGUID=?",
                            bus.getValue("cGUID")).intValue();

            if (iStatus == 1) {// 是否已经审核
                throw new CodeException(
                        "business_a3scm_voucherbill.haveAuditedValid");
            }
            String prefKey = "";
            if (bus.getString("cSubSysCode").equals("AP")) {
                prefKey = "A3_SC_AltSelf_apOther";// 应付单修改他人单据
            } else {
                prefKey = "A3_SC_AltSelf_arOther";// 应收单修改他人单据
            }
            if ("n".equals(Prefer.get(prefKey))) {// 不允许修改他人单据
                String vouGUID = bus.getString("cGUID");
                String creatorGUID = aPVoucher.get("cCreatorGUID") == null ? null : aPVoucher.get("cCreatorGUID").toString();
                String user = SecurityService.getId();
                if (creatorGUID == null ||(!creatorGUID.equals(user))) {
                    throw new CodeException(
                            "business_a3scm_voucherbill.modifyOthersVoucherValid");
                }
            }
        }
    }

    public void doAfterLoad(final AbstractForm form, final DataMsgBus bus)
    {
    }

    @Override
    /**
     * 取登录日期作为单据的审核日期，并记录审核人
     */
    public void doBeforeCheck(AbstractForm form, DataMsgBus bus) {

        // Reads the row with plain SQL rather than the mapped query. An absent row raises
        // dnotdelete and an already audited one raises haveAuditedValid.
        Map<String, Object> aPVoucher = this.getDbService().getOneRecorder(
                "select * from AP_APVoucher where cGUID=?",
                bus.getValue("cGUID"));

        if (aPVoucher == null || aPVoucher.isEmpty()) {
            throw new CodeException("business_a3scm_voucherbill.dnotdelete");
        } else {

            int iStatus = this
                    .getDbService()
                    .getNumberResult(
                            "select iAuditStatus from AP_APVoucher where cGUID=?",
                            bus.getValue("cGUID")).intValue();

            if (iStatus == 1) {// 是否已经审核
                throw new CodeException(
                        "business_a3scm_voucherbill.haveAuditedValid");
            }

            // The audit date is the login date, not the clock time. It goes to the bus and to the
            // database through updateAuditDate, with cGUID as the second parameter, and the
            // auditor comes from the session attribute "id".
            Date loginDate = SecurityService.getLoginDate();
            String id = (String) bus.getInSession("id");
            bus.send("dAuditDate", loginDate);
            bus.send("cAuditGUID", id);
            this.getDbService().execute(
                    "business_a3scm_voucherbill.updateAuditDate",
                    loginDate,bus.getValue("cGUID"));

        }

    }

    @Override
    /**
     * 将审核人、审核状态和审核日期（登录日期）回写到界面
     */
    public void doAfterCheck(AbstractForm form, DataMsgBus bus) {
        // Re-reads the login date and session id instead of reusing the values from doBeforeCheck,
        // then shows status "1" on the form.
        Date loginDate = SecurityService.getLoginDate();
        String id = (String) bus.getInSession("id");
        bus.send("cAuditGUID", id);
        form.updateWidgetValue("cAuditGUID", id);
        form.updateWidgetValue("iAuditStatus", "1");
        form.updateWidgetValue("dAuditDate", loginDate);

    }

    @Override
    
    /**
     *  该方法主要有这几个功能：
     *  1、在反审核前校验单据是否已经审核;
     *  2、在反审核前对当前单据是否已被付款或收款进行校验;
     *  3、在反审核前对当前单据是否已经生成过凭证进行校验;
     *  4、清除审核人和审核日期
     */
    public void doBeforeUncheck(AbstractForm form, DataMsgBus bus) {
       
        Map<String, Object> aPVoucher = this.getDbService().getOneRecorder(
                "select * from AP_APVoucher where cGUID=?",
                bus.getValue("cGUID"));
        if (aPVoucher == null || aPVoucher.isEmpty()) {
            throw new CodeException("business_a3scm_voucherbill.dnotdelete");
        } else {
            int iStatus = this
                    .getDbService()
                    .getNumberResult(
                            "select iAuditStatus from AP_APVoucher where cGUID=?",
                            bus.getValue("cGUID")).intValue();

            // Status 0 blocks the unaudit; every other status value goes on to the payment and
            // voucher checks.
            if (iStatus == 0) {// 是否已经审核
                throw new CodeException(
                        "business_a3scm_voucherbill.haveNotAuditedValid");
            }else{
            	// The checks run in order: first any AP_PaymentLine row referencing this bill,
            	// then any CO_RelationMain row with create type 1130 and this bill as source.
            	// Either one stops the unaudit, and the subsystem code only picks the message
            	// argument, since both branches share one message key.
            	String cSubSysCode = bus.getString("cSubSysCode");
            	// 1.校验是否已经被付款或收款，已被付款或收款的需要在反审核界面提示
                if(true == getDbService().isHasResult(	
                		"select 1 from AP_PaymentLine ap where ap.cVouGUID=?",bus.getValue("cGUID"))){
                	if("AP".equals(cSubSysCode)){
                		 throw new CodeException(
                                 "business_a3scm_voucherbill.dpaymentuncheck",
                                 new String[] { "应付单已经被付款" });
                	}else{
                		 throw new CodeException(
                                 "business_a3scm_voucherbill.dpaymentuncheck",
                                 new String[] { "应收单已经被收款" });	
                	}
                }
                
                // 2.校验是否已经生成过凭证，生成过凭证不允许反审核
                if(true == getDbService().isHasResult(
                		"select top 1 cSMainID from CO_RelationMain t WHERE cCreateType='1130' and t.cSMainID = ?",bus.getValue("cGUID"))) {
                	if("AP".equals(cSubSysCode)){
                		throw new CodeException(
                                "business_a3scm_voucherbill.unAuditeIsVoucher",
                                new String[] { "应付单已经生成凭证" });	
                	}else{
                		throw new CodeException(
                                "business_a3scm_voucherbill.unAuditeIsVoucher",
                                new String[] { "应收单已经生成凭证" });	
                	}
                }

            	// Audit fields are cleared only after both checks pass. The bus gets a null
            	// auditor and an empty date, unAuditDate updates the stored row, and the auditor
            	// widget is blanked, while the date widget is cleared later in doAfterUncheck.
            	bus.send("cAuditGUID", null);
                bus.send("dAuditDate", "");
                this.getDbService().execute(
                        "business_a3scm_voucherbill.unAuditDate",
                        bus.getValue("cGUID"));
                form.updateWidgetValue("cAuditGUID", "");
            }      
        }

    }

    @Override
    /**
     * 反审核后清空界面上的审核日期
     */
    public void doAfterUncheck(AbstractForm form, DataMsgBus bus) {
        form.updateWidgetValue("dAuditDate", null);
    }

    /**
     * No configuration is taken; every key and value is ignored.
     */
    public void setValue(String key, String value) {

    }
}
