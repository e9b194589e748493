/*
 * Runs the platform's lifecycle hooks for an inbound stock bill form. initPreference publishes the
 * auto-check and modify-others settings, and the save, check, uncheck, delete and modify hooks
 * read them back. Every save first checks and normalizes each detail row in the bus entry "list":
 * unit, quantities, conversion rate, batch and shelf-life data, unit price, tax and totals. Check
 * and uncheck reread the stored ST_StkRecord row and refuse to repeat an audit state. They then
 * post or reverse the IaAccount entry and the StockAccount stock change, and for business type
 * 04003 they call WriteBacKUtil. Update, delete and prepare-modify share one permission check
 * against the stored bill info.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.a3.business.scmia.process.IaAccount;
import com.meltavan.a3.business.scmst.util.StUtil;
import com.meltavan.a3.business.scmst.util.WriteBacKUtil;
import com.meltavan.platform.bill.BillActionBeforeAfterConductor;
import com.meltavan.platform.bill.BillForm;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.BusinessKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.u3Common.busutil.ApUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* 材料BillConductor
* 材料入库公共用类
* 设置用户initPreference参数
*/
public class qtrkdStockBillConductor extends BillActionBeforeAfterConductor implements FormCreateListener{

	/**
	 * <p>
	 * 记录日志对象.
	 * </p>
	 */
	private static final Log log = LogFactory.getLog(qtrkdStockBillConductor.class);
    private boolean rk = true;

    /**
     * initPreference.
     *
     * @param form AbstractForm
     * @param bus DataMsgBus
     * @return Map
     */
    public Map<String, String> initPreference(AbstractForm form, DataMsgBus bus) {
        // 获取（上游）的单据类型
        String upDocType = bus.getString("cBillType");
        if (upDocType != null) {
            upDocType = upDocType.trim();
        }
        String altSelf = Prefer.get("U3_ST_AltSelf_ComIn"); // 是否允许修改他人(录入的业务类型为他人)单据的参数. y 允许   n 不允许
        String autoCheck = Prefer.get("U3_ST_AutoCheck_ComIn");//是否自动审核
        String qtrkbusType = "04001"; //其他入库

        // Only a null cBusType gets the default 04001; a bus that holds an empty string keeps that
        // value.
        if (bus.getString("cBusType") == null) {
        	form.updateWidgetValue("cBusType", qtrkbusType);
        }

        // The keys isAutoCheck and canModifyOther are the names that isAutoCheck(bus) and
        // canModifyOther(bus) later read back through bill.getPreference.
        Map map = new HashMap();
        map.put("isAutoCheck", autoCheck);
        map.put("canModifyOther", altSelf);
        return map;
    }

    /**
     * 是否自动审核
     *
     * @param bus
     * @return boolean
     */
    private boolean isAutoCheck(DataMsgBus bus) {
        // Only the exact lowercase "n" turns auto-check off; null, "N" or any other value leaves
        // it on.
        if ("n".equals(bill.getPreference(bus, "isAutoCheck"))) {
            return false;
        }
        return true;
    }

    /**
     * 是否允许修改他人单据
     *
     * @param bus
     * @return
     */
    private boolean canModifyOther(DataMsgBus bus) {
        // Same rule as isAutoCheck: only the exact value "n" forbids editing bills created by
        // someone else.
        if ("n".equals(bill.getPreference(bus, "canModifyOther"))) {
            return false;
        }
        return true;
    }

    /**
     * 单据已创建，但是未保存
     *
     * @param form AbstractForm
     * @param bus DataMsgBus
     */
    public void doAfterNew(AbstractForm form, DataMsgBus bus) {
        // Stamps the session user as creator on a new bill; doAfterPreparemodify stamps the same
        // widget when an existing bill is opened for editing.
        form.updateWidgetValue("cCreatorGUID", bus.getInSession("id"));
    }

    /**
     * 保存之前
     *
     * @param form AbstractForm
     * @param bus DataMsgBus
     */
    public void doBeforeSave(AbstractForm form, DataMsgBus bus) {
        // Input checks run for both the new-bill and the edit-bill states; in any other form state
        // this hook does nothing, and no internal number is generated.
        if (BillForm.STATE_EDIT_NEW_BILL.equalsIgnoreCase(bus.getCurrentFormState())) {
            // 全部输入数据特殊检查
            checkAndFinishInputData(bus);

            // Reached only after checkAndFinishInputData has returned, so a rejected bill never
            // gets to key generation.
            doBeforeSaveNew(form, bus);
        } else if (BillForm.STATE_EDIT_OLD_BILL.equalsIgnoreCase(bus.getCurrentFormState())) {
            // 全部输入数据特殊检查
            checkAndFinishInputData(bus);
            doBeforeUpdate(form, bus);
        }
    }

    /**
     * 保存新单据之前
     *
     * @param form
     * @param bus
     */
    public void doBeforeSaveNew(AbstractForm form, DataMsgBus bus) {
        // 设置该张单据的内部编号,单据对外是不可见的
        bus.send("iNumber", BusinessKey.initAsNamedKey("ST_CKD_INUMBER", 8).genKey(null));
    }

    /**
     * 更新单据之前
     *
     * @param form
     * @param bus
     */
    public void doBeforeUpdate(AbstractForm form, DataMsgBus bus) {
        getCguidInBus(bus);
        Map billInfo = bill.getBillInfo(bus);
        // Rejects the edit when the stored bill is audited, or when editing others' bills is off
        // and the stored creator is not the session user.
        checkCanUpdateOrDelete(bus, billInfo);
    }

    /**
     * 保存之后，如果单据是自动审核的，设置自动审核标记。
     *
     * @param form AbstractForm
     * @param bus DataMsgBus
     */
    public void doAfterSave(AbstractForm form, DataMsgBus bus) {
        if (BillForm.STATE_EDIT_NEW_BILL.equalsIgnoreCase(bus.getCurrentFormState())) {
            doAfterSaveNew(form, bus);
        	//保存并新增后，保存回显业务类型。形态不会返回编辑新单状态。
            if(bus.isAction("save")){
	            Prefer.get("U3_ST_AutoNew_ComIn").toString();
	            // With auto-new set to "y", the current form state is kept as billBeginState so
	            // the next bill opens in the same state; otherwise an empty value is stored.
	            if ("y".equals(Prefer.get("U3_ST_AutoNew_ComIn"))) {
	            	form.storeIntoPageBus("billBeginState", form.getCurrentState(bus));
	            } else {
	            	form.storeIntoPageBus("billBeginState", "");
	            }
            }
        } else if (BillForm.STATE_EDIT_OLD_BILL.equalsIgnoreCase(bus.getCurrentFormState())) {
            doAfterSaveUpdate(form, bus);
        }
        // The flag is set after both new and updated saves whenever auto-check is not turned off.
        if (isAutoCheck(bus)) {
        	form.storeIntoPageBus("autocheckflag", "1");
        }
        log.info("单据保存完毕");
    }

    /**
     * 保存新单据之后
     *
     * @param form AbstractForm
     * @param bus DataMsgBus
     */
    public void doAfterSaveNew(AbstractForm form, DataMsgBus bus) {
    }

    public void doAfterSaveUpdate(AbstractForm form, DataMsgBus bus) {
    }

    /**
     * 审核前
     *
     * @param form AbstractForm
     * @param bus DataMsgBus
     */
    public void doBeforeCheck(AbstractForm form, DataMsgBus bus) {
        // 审核过期单据检测
        Map rdData = getDbService().getOneRecorder("select * from ST_StkRecord where cGUID=?",
                                                   new Object[] {bus.getValue("cGUID")});
        // A missing stored record stops the check before any account or stock posting happens.
        if (rdData == null || rdData.isEmpty()) {
            throw new CodeException("st_check.overdateRecord", new String[0]);
        }
        // 审核前检测
        Number iAuditStatus = getDbService().getNumberResult(
                "select iAuditStatus from ST_StkRecord where cGUID=?",
                new Object[] {bus.getValue("cGUID")});
        if (iAuditStatus.intValue() == 1) {
            throw new CodeException("st_check.iAuditStatus1", new String[0]); // 此单据已经审核。
        }
        // 生成帐
        IaAccount ia = new IaAccount(getDbService());
        // Inventory accounting is posted before the stock update; if either throws, cAuditorGUID
        // is never sent.
        ia.doAccount(bus.getString("cGUID"));

        //更新库存
        boolean isUncheck = false;
        String cGUID = getCguidInBus(bus);
        boolean isFlash = false;
        List msg = new ArrayList();
        // isUncheck false makes StockAccount apply the bill forward; its messages are also shown
        // on the form, and the list sent to the bus is null when there are none.
        List updownMsg = doChangeStoreAccount(form, cGUID, isUncheck, isFlash);
        bus.send("msg", updownMsg);
        // 写审核人
        bus.send("cAuditorGUID", SecurityService.getId());
        // The business type comes from the stored row read at the start of this method, not from
        // the submitted bus.
        String cBusType = CollectionUtil.getStringFromMap(rdData, "cBusType");
    	if(StringUtil.isNotBlank(cBusType)){
    		// Only business type 04003 triggers the write-back, with true for the check direction.
    		if("04003".equals(cBusType)){
    			new WriteBacKUtil(bus.getString("cGUID"), getDbService()).writeRkToStans(true);
    		}
    	}
    }

    /**
     * 审核后
     *
     * @param form AbstractForm
     * @param bus DataMsgBus
     */
    public void doAfterCheck(AbstractForm form, DataMsgBus bus) {
        // After a successful check, the session user goes to both bus and widget, and the status
        // widget is set to "1" to match the stored audit state.
        String id = (String) bus.getInSession("id");
        bus.send("cAuditorGUID", id);
        form.updateWidgetValue("cAuditorGUID", id);
        form.updateWidgetValue("iAuditStatus", "1");
    	// Reloads the detail grid with the named SQL so the shown lines match what the check
    	// wrote.
    	StUtil.updateGrid("business_st_stinout.inBillSubLoadSql", getDbService(), "list", form, bus);
    }

    /**
     * 反审核前
     *
     * @param form AbstractForm
     * @param bus DataMsgBus
     */
    public void doBeforeUncheck(AbstractForm form,
    							DataMsgBus bus) {
        //更新库存
        String cGUID = getCguidInBus(bus);
        // The store GUID is read and sent before the checks below, so the bus carries it even when
        // one of them throws.
        String cStoreGUID = getDbService().getStringResult("select cStoreGUID from ST_StkRecord where cGUID=?",
                new Object[] {bus.getString("cGUID") });
        bus.send("cStoreGUID", cStoreGUID);
        
        // Same guard as doBeforeCheck: without the stored record, nothing is reversed.
        Map rdData = getDbService().getOneRecorder("select * from ST_StkRecord where cGUID=?",
                new Object[] {bus.getValue("cGUID")});
        if (rdData == null || rdData.isEmpty()) {
            throw new CodeException("st_check.overdateRecord", new String[0]);
        }
        // 反审核前检测
        Number iAuditStatus = getDbService().getNumberResult(
                "select iAuditStatus from ST_StkRecord where cGUID=?",
                new Object[] {bus.getValue("cGUID")});
        if (iAuditStatus.intValue() == 0) {
            throw new CodeException("st_check.iAuditStatus0", new String[0]); // 此单据已经反审核。
        }
        // 已生成凭证的单据不能反审核
        if (getDbService().isHasResult( "select 1 from CO_RelationMain where cSMainID = ?", new Object[] {cGUID })) {
            // A bill that is referenced as cSMainID in CO_RelationMain is refused before any stock
            // or account reversal.
            throw new CodeException("stinout.canNotUnCheckForPingzheng", new String[0]);
        }
        
        
        List updownMsg = new ArrayList();
        boolean isUncheck = true;
        boolean isFlash = false;
        // The order is the reverse of doBeforeCheck: stock is reversed first, then the inventory
        // accounting entry is undone.
        updownMsg = doChangeStoreAccount(form, cGUID, isUncheck, isFlash);
        
        IaAccount ia = new IaAccount(getDbService());
        ia.doUnAccount(bus.getString("cGUID"));
        // The auditor is cleared on the bus as null and on the widget as an empty string.
        bus.send("cAuditorGUID", null);
        form.updateWidgetValue("cAuditorGUID", "");
        
        String cBusType = CollectionUtil.getStringFromMap(rdData, "cBusType");
    	if(StringUtil.isNotBlank(cBusType)){
    		if("04003".equals(cBusType)){
    			// false reverses the write-back that the check made for business type 04003.
    			new WriteBacKUtil(bus.getString("cGUID"), getDbService()).writeRkToStans(false);
    		}
    	}
    }

    /**
     * 反审核后
     *
     * @param form AbstractForm
     * @param bus DataMsgBus
     */
    public void doAfterUncheck(AbstractForm form,
                               DataMsgBus bus) {
    	// Reloads the detail grid so the lines show their state after the reversal.
    	StUtil.updateGrid("business_st_stinout.inBillSubLoadSql", getDbService(), "list", form, bus);
    }

    /**
     * 删除单据前检查
     *
     * @param form AbstractForm
     * @param bus DataMsgBus
     */
    public void doBeforeDelete(AbstractForm form, DataMsgBus bus) {
        // Deletion uses the same audited, missing and owner checks as editing.
        Map billInfo = bill.getBillInfo(bus);
        checkCanUpdateOrDelete(bus, billInfo);

        getCguidInBus(bus);
    }

    /**
     * 修改之前，检查单据是否允许修改
     * @param form AbstractForm
     * @param bus DataMsgBus
     */
    public void doBeforePreparemodify(AbstractForm form, DataMsgBus bus) {
        // Runs the permission check when editing starts, so the form never enters edit mode on a
        // bill that may not be changed.
        getCguidInBus(bus);
        Map billInfo = bill.getBillInfo(bus);
        checkCanUpdateOrDelete(bus, billInfo);
    }

    public void doAfterPreparemodify(AbstractForm form, DataMsgBus bus) {
        form.updateWidgetValue("cCreatorGUID", bus.getInSession("id"));
    }

    /**
     * 执行账户更新
     * @param cGUID
     */
    private List doChangeStoreAccount(AbstractForm form, String cGUID, boolean isUncheck, boolean isFlash) {
        // A null GUID raises IllegalArgumentException rather than a CodeException, so it is not
        // passed through onCodeException.
        if (cGUID == null) {
            throw new IllegalArgumentException("没有找到单据信息,无法办理更新库存.");
        }
        // StockAccount gets the database service for the bill's own dbsvr rather than this
        // conductor's getDbService().
        StockAccount re = new StockAccount(DbSvr.getDbService(bill.getDbsvr()));
        re.doAccount(cGUID, isUncheck, false);
        for (String a : re.getMsg()) {
            form.sendMessage(a);
        }
        // Callers get null rather than an empty list when StockAccount reports nothing.
        return re.getMsg().isEmpty() ? null : re.getMsg();
    }

    /**
     * 检查单据是否已经审核或是不存在
     * @param bill
     */
    private void checkCanUpdateOrDelete(DataMsgBus bus, Map <String, Object>bill) {
        //检测单据是否已经审核了,已经审核的单据不允许修改
        if (CollectionUtil.getBoolean(bill, "iAuditStatus", false)) {
            // iAuditStatus is read as a boolean, and a missing key counts as not audited.
            throw new CodeException("ST.CHECKED.BILL.CANNOT.MODIFY", new String[0]);
        }
        //检测单据是否存在
        if (bill == null) {
            throw new CodeException("ST.NO.THAT.BILL", new String[0]);
        }
        if (!canModifyOther(bus)) {
            //检测是否修改他人单据
            String cCreatorGuid = (String) bill.get("cCreatorGUID");
            Object msg = bus.getInSession("id");
            // A missing session id becomes ""; since "".equals(null) is false, a bill whose stored
            // creator is null is rejected here.
            msg = msg == null ? "" : msg.toString();
            if (!msg.equals(cCreatorGuid)) {
                throw new CodeException("ST.OTHER.PEOPLES.BILL.CANNOT.MODIFY", new String[0]);
            }
        }

    }

    /**
     * 检测和整理输入的数据是否符合规范。
     * 这里只检测和设置和业务有关的数据。
     * 如果检测没有通过，则抛出一个异常。
     *
     * @param bus DataMsgBus
     */
    private void checkAndFinishInputData(DataMsgBus bus) {
	  //判断单据是不是蓝字
	  boolean isBlue = !bus.getBoolean("iRedFlag", false);
		List<Map> sublist = bus.getList("list");
		// A null list is rejected here; an empty list passes the loop and is caught by the valid
		// == 0 check at the end.
		if (sublist == null) {
		    throw new CodeException("ST.BILL.EMPTY.LIST.ERR", new String[0]);
		}
		 //检测单据日期是否合法
        checkIsRegularBusDate(bus.getDate("dDate"), bus);
		//检查可用数量是否小于0
		StUtil.checkZeroSt(bus,sublist, true);
		
		// Counts accepted rows and also gives each row its 0-based position, so three rows get
		// iNumber 0, 1 and 2.
		int valid = 0;
		for (Map<String, Object> m : sublist) {
		    String cMatGUID = CollectionUtil.getStringFromMap(m, "cMatGUID");
		    double iQTY = CollectionUtil.getNumber(m, "iQTY");
		    double iUnitQTY = CollectionUtil.getNumber(m, "iUnitQTY");
		    double iChangeRate = CollectionUtil.getNumber(m, "iChangeRate");
	
		    if(CollectionUtil.getStringFromMap(m, "cUnitGUID")==null||CollectionUtil.getStringFromMap(m, "cUnitGUID").trim().equals("")){
		    	throw new CodeException("ST.BILL.MAT.UNIT.NULLEXCEPTION", new String[0]);
		    }
			// The zero window is open from -1e-7 to 1e-8: a quantity of 0.000000005 is rejected as
			// zero, while 0.00000002 is accepted.
			if (StringUtils.isBlank(cMatGUID) || (iQTY < 1e-8 && iQTY > -1e-7) || (iUnitQTY < 1e-8 && iUnitQTY > -1e-7)) {
			    throw new CodeException("ST.BILL.MAT.AMOUNT.NULLEXCEPTION", new String[0]);
			}
			// The conversion rate must be outside the same zero window and below 999999999999.0; a
			// rate of 1e12 is rejected.
			if((iChangeRate < 1e-8 && iChangeRate > -1e-7) || iChangeRate >= 999999999999.0){
				throw new CodeException("ST.BILL.MAT.iChangeRate.NULLEXCEPTION", new String[0]);
			}
			String cMatName = (String) m.get("cMatName");
			BigDecimal iUnitQTY4Set = CollectionUtil.getBigDecimal(m, "iUnitQTY");
			if(m.get("iAMT")!=null&&!m.get("iAMT").toString().equals("")){
				int pricePrecision = Integer.valueOf(Prefer.get("U3_ST_PricePrecision")); //单价精度
				BigDecimal fNowUnitPrice4set =CollectionUtil.getBigDecimal(m, "iAMT").divide(iUnitQTY4Set,pricePrecision,RoundingMode.HALF_UP); //自动折算
				m.put("iMUnitPrice", fNowUnitPrice4set);
			}else{
				// A blank amount clears any stale unit price left on the row.
				m.put("iMUnitPrice", null);
			}

			String cBatchGuid = (String) m.get("cBatchGUID");
			Date dOverDate = CollectionUtil.getDate(m, "dOverDate");
			Date dProduction =  CollectionUtil.getDate(m, "dProduction");
			boolean iBatchFlag = CollectionUtil.getBoolean(m, "iBatchFlag", false);
			boolean iGuaranteeFlag = CollectionUtil.getBoolean(m, "iGuaranteeFlag", false);
			//检测蓝红字数量输入是否合法
			checkBlueRedAmount(isBlue, iUnitQTY4Set.doubleValue());
			checkBatchAndOverday(cMatName, iBatchFlag, iGuaranteeFlag, cBatchGuid, dOverDate, dProduction);
			
			//计算税额和价税合计
			doCacu(m);

			// Overwrites any iNumber sent by the client with the row's position in the list.
			m.put("iNumber", valid++);
		}
       	if(valid == 0){
    	   throw new CodeException("ST.BILL.EMPTY.LIST.ERR", new String[0]);
       }
    }
    /**
     * 计算税额和价税合计。
     *
     * @param m Map
     */
    private void doCacu(Map<String, Object> m) {
		double iQTY = CollectionUtil.getNumber(m, "iQTY");
		// If either the unit price or the amount is blank, every derived local and foreign money
		// field is cleared and nothing is computed.
		if(m.get("iUnitPrice")==null || m.get("iUnitPrice").toString().trim().equals("") ||
		   m.get("iAMT")==null || m.get("iAMT").toString().trim().equals("")){
			m.put("iTax", null);
			m.put("iTotal", null);
			m.put("iUnitPrice_F", null);
			m.put("iAMT_F", null);
			m.put("iTax_F", null);
			m.put("iTotal_F", null);
		}else{
			double fUnitPrice = CollectionUtil.getNumber(m, "iUnitPrice");
			if (fUnitPrice < 0) {
				// Only a negative price is refused; a zero price goes through and gives zero tax
				// and total.
				throw new CodeException("st_inout.unitPrice.negativeErr", new String[0]); //存货单价不能为负数
			}
			//取明细税率，没有则取系统参数
			double fTaxRate = 17;
			// The row's tax rate wins; without one, the U3_ST_TaxPrecision preference is used, and
			// a blank preference falls back to 17.
			if(m.get("iTaxRate")!=null){
				fTaxRate = CollectionUtil.getNumber(m, "iTaxRate");
			}else{
				String taxAccuStr = Prefer.get("U3_ST_TaxPrecision");
				fTaxRate = StringUtils.isBlank(taxAccuStr) ? 17 : MathUtil.toBigDecimal(taxAccuStr.trim()).doubleValue();
			}
			// Worked case: iQTY 10, price 5 and rate 13 give 50 net, 6.5 tax, 56.5 total and a
			// tax-inclusive price of 5.65. The net value is used only here and does not replace
			// iAMT on the row.
			double fAMT =  iQTY * fUnitPrice;//本币无税金额
			double fTax = fAMT * fTaxRate * 0.01;
			double fMoney = fAMT + fTax;
			m.put("iTax", restrictMax(fTax));
			// iTotal and iTaxPrice are stored as strings, while iTax is stored as a BigDecimal.
			m.put("iTotal", (restrictMax(fMoney)+""));
			// A quantity within ±1e-5 sets the tax-inclusive price to 0 instead of dividing by a
			// near-zero value.
			if(iQTY < 1e-5 && iQTY > -1e-5){
				m.put("iTaxPrice", 0);
			}else{
				m.put("iTaxPrice", restrictMax((fMoney / iQTY))+"");
			}
			//填写原币金额
			if(m != null){
				// The foreign-currency fields copy the local values, so both sets stay equal after
				// this step.
				m.put("iUnitPrice_F", m.get("iUnitPrice"));
				m.put("iAMT_F", m.get("iAMT"));
				m.put("iTax_F", m.get("iTax"));
				m.put("iTotal_F", m.get("iTotal"));
			}
		}
    }
    
    /**对double类型的金额进行大小限制，限制在±999999999999之内
     * @param n
     * @return
     */
    public static BigDecimal restrictMax(double n){
    	// The value is rounded to 7 decimals before the bound check, so 1.23456789 becomes
    	// 1.2345679.
    	BigDecimal res = MathUtil.getBigDecimal(MathUtil.round(n, 7));
    	BigDecimal maxn = new BigDecimal("999999999999.0");
    	BigDecimal mixn = new BigDecimal("-999999999999.0");
    	// The sign of the raw input picks the bound: 1.5e12 returns 999999999999.0, -2e12 returns
    	// -999999999999.0, and values between the bounds come back rounded.
    	if(n >= 0){
    		if(res.compareTo(maxn) == -1){
    			return res;
    		}else{
    			return maxn;
    		}
    	}else{
    		if(res.compareTo(mixn) == -1){
    			return mixn;
    		}else{
    			return res;
    		}
    	}
    }

    /**
     * 检测数量是否合法。
     * @param isBlue boolean
     * @param iUnitQTY
     */
    private void checkBlueRedAmount(boolean isBlue, double iUnitQTY) {
        if ( (isBlue && (iUnitQTY < 0))
            || (!isBlue && (iUnitQTY > 0)) // 红字单据的数量必须是负的
            ) {
            throw new CodeException("ST.BLUE.RED.BILL.AMOUNT.NEGATIVE", new String[0]);
        }

    }

    /**
     * 如果批次或是保质期管理的材料没有录入相关信息，则抛出异常
     *
     * @param cMatResult
     * @param iBatchFlag
     * @param iGuaranteeFlag
     * @param cBatchGuid
     * @param dOverDate
     * @param dProduction
     */
    private void checkBatchAndOverday(String cMatResult, boolean iBatchFlag, boolean iGuaranteeFlag,
            String cBatchGuid, Date dOverDate, Date dProduction) {
        // The material name is passed as the message argument so the error names the row that
        // lacks a batch.
        if (iBatchFlag && StringUtils.isBlank(cBatchGuid)) {
            throw new CodeException("ST.BATCH.MGR.NEED.BATCHID", new String[] {cMatResult });
        }

        // Shelf-life materials need both the expiry date and the production date; either one alone
        // is rejected.
        if (iGuaranteeFlag && ((dOverDate == null) || (dProduction == null))) {
            throw new CodeException("ST.OVERDAY.MGR.NEED.OVERDAY", new String[] {cMatResult });
        }
    }

    /**
     * 检查单据日期的合法性。也包括期初单据日期的合法性。
     * @param busdate Date
     * @param bus DataMsgBus
     */
    private void checkIsRegularBusDate(Date busdate, DataMsgBus bus) {
        // 检查和业务日期是否是在一个合法的期间
    	Map o = ApUtil.getInitPeriodDate("SC");
        // Compares against the start of the SC initial period and rejects bill dates that come
        // before it.
        Date begin = (Date) o.get("begin");
        boolean response = DateUtil.is1After2(begin, busdate);
        if (response) {
            // The message shows only the first 10 characters of the formatted start date.
            throw new CodeException("ST.BILL.DATE.NOT.IN.RANG",
                                     new String[] {DateUtil.date2Str(begin).substring(0, 10) });
        }
    }

    public boolean isRk() {
        return rk;
    }

    public void setRk(boolean rk) {
        this.rk = rk;
    }

    public void setValue(String string, String string2) {
    }

    /**
     * 对异常进行进一步的包装处理
     * 对于TS值不一致的的进行更加详细的提示：失败的原因可能为 单据已经被 审核／保存／反审核／删除／修改 重试吧^-^
     *
     * @param form AbstractForm
     * @param bus DataMsgBus
     * @param e CodeException
     * @return CodeException
     */
    @Override
    public CodeException onCodeException(AbstractForm form, DataMsgBus bus, CodeException e) {
        CodeException te = null;
        // Only timestamp conflicts are rewrapped; any other error code goes to the superclass
        // handler unchanged.
        if ("db.TimeStampCheckError".equalsIgnoreCase(e.getErrorCode())) {
            String act = null;
            // These tests are not else-if, so a later matching action overrides an earlier one; if
            // none matches, the message argument stays null.
            if (bus.isAction("save")) {
                act = "保存";
            }
            if (bus.isAction("check")) {
                act = "审核";
            }
            if (bus.isAction("uncheck")) {
                act = "反审核";
            }
            if (bus.isAction("delete")) {
                act = "删除";
            }
            if (bus.isAction("update")) {
                act = "修改";
            }
            te = new CodeException("ST.BILL.ALREADY.CHECKEDANDACCOUNTED", new String[] {act });

        } else {
            te = super.onCodeException(form, bus, e);
        }
        return te;
    }
    public void onFormCreate(AbstractForm form, DataMsgBus bus) {
    }
}
