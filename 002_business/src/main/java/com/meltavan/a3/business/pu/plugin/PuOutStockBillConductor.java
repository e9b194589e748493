/*
 * Runs the form lifecycle of a stock-out bill kept in ST_StkRecord and ST_StkRecordLine:
 * validating rows before save, posting and reversing on check and uncheck, saving limited edits to
 * checked bills, and cleaning up on delete. The framework calls the doBefore and doAfter hooks
 * around each form action, passing a DataMsgBus that holds header fields and the "list" of detail
 * rows; a CodeException thrown in a hook stops the action. Checking posts through IaAccount and
 * then StockAccount, and unchecking reverses them in the opposite order. After a save, the
 * settlement rows in ST_StkRecordPayLine are rewritten and createPayBill submits one payment form
 * for each settlement row.
 */
package com.meltavan.a3.business.pu.plugin;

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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds per-instance configuration in checksql, which setValue fills, and one static counter that
 * all instances share for payment codes.
 */
public class PuOutStockBillConductor extends BillActionBeforeAfterConductor implements SubmitListener {
	private static final Log log = LogFactory.getLog(PuInStockBillConductor.class);
	/**
	 * Built from the "checksql" attribute in setValue and run as the last step of batchcheck and
	 * batchUncheck, with the bus as its parameter source; it stays null until setValue has
	 * received that attribute.
	 */
	private SqlInfo checksql;
	/**
	 * Last millisecond value handed out by nextPayCodeTime, shared by every instance in the JVM
	 * and guarded by the static synchronized method.
	 */
	private static long lastPayCodeTime = 0L;

	/**
	 * Returns a strictly increasing millisecond value even when calls land in the same millisecond
	 * or the clock steps back: with lastPayCodeTime at 1000 and the clock at 1000 it returns 1001,
	 * and a second call at 1000 returns 1002.
	 */
	static synchronized long nextPayCodeTime() {
		long now = new Date().getTime();
		if (now <= lastPayCodeTime) {
			now = lastPayCodeTime + 1;
		}
		lastPayCodeTime = now;
		return now;
	}

	/**
	 * Any attribute name other than "checksql" is ignored.
	 */
	public void setValue(String attrName, String attrValue) {
		// 将spring配置文件中，本IV设置的属性，附加到IV的成员变量中
		if ("checksql".equals(attrName))
			this.checksql = createSqlWithId(attrValue);
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		DbSvr dbsvr = this.getDbService();
		// Batch check: refuses a bill that is already checked, stamps the auditor and a fresh
		// timestamp, posts inventory accounting and then stock, and only then runs checksql, so
		// the status row is written after both postings succeed.
		if (bus.isAction("batchcheck")) {
			this.checkIsCanCheck(bus);
			bus.send("cAuditorGUID", SecurityService.getId());
			bus.send("cTimeStamp", SimpleKey.getInstance().genKey());
			new IaAccount(getDbService()).doAccount(bus.getString("cGUID"));
			// The second argument is false here, while both uncheck paths pass true.
			new StockAccount(getDbService()).doAccount(bus.getString("cGUID"), false, true);
			// Re-sends the auditor from the session "id" so checksql writes the session user.
			bus.send("cAuditorGUID", (String) bus.getInSession("id"));
			dbsvr.execute(checksql.getEso(bus));

		} else if (bus.isAction("batchUncheck")) {
			// All uncheck guards run before anything is reversed. Stock is reversed before
			// inventory accounting, the opposite of the check order, and the auditor is cleared on
			// both the bus and the widget before checksql runs.
			this.checkIsCanUnCheck(bus);
			String cGuid = bus.getString("cGUID");
			new StockAccount(getDbService()).doAccount(cGuid, true, true);
			new IaAccount(getDbService()).doUnAccount(cGuid);
			bus.send("cAuditorGUID", null);
			form.updateWidgetValue("cAuditorGUID", "");
			dbsvr.execute(checksql.getEso(bus));
		}
	}

	@Override
	public Map<String, String> initPreference(AbstractForm form, DataMsgBus bus) {
		// Copies the two bill preferences under the keys that isAutoCheck and canModifyOther later
		// read back through bill.getPreference.
		String canmodify = Prefer.get("A3_SC_AltSelf_puOut");
		String isAutoCheck = Prefer.get("A3_SC_AutoCheck_puOut");
        Map map = new HashMap();
        map.put("isAutoCheck", isAutoCheck);
        map.put("canModifyOther", canmodify);
        return map;
	}

	/**
	 * Only the exact value "n" turns auto-check off; null, "y" or any other value counts as on.
	 */
	private boolean isAutoCheck(DataMsgBus bus) {
		if ("n".equals(this.bill.getPreference(bus, "isAutoCheck"))) {
			return false;
		}
		return true;
	}

	/**
	 * 是否允许修改其他人的单据
	 */
	private boolean canModifyOther(DataMsgBus bus) {
		// As with isAutoCheck, only "n" forbids editing other users' bills; anything else allows
		// it.
		if ("n".equals(this.bill.getPreference(bus, "canModifyOther")))
			return false;
		return true;
	}
	
	private void checkIsCanCheck(DataMsgBus bus) {
		// The named existence query finds the bill already checked, so checking it again is
		// refused.
		if (this.getDbService().isExist("business_a3scm_puin_check.check_isChecked", bus))
			throw new CodeException("a3scm_puin_bill.isHasChecked", new String[0]);
	}

	/**
	 * The four existence checks run in a fixed order and the first one that matches throws, so the
	 * message names the earliest blocking condition: not checked, then vouched, then paid, then
	 * stopped.
	 */
	private void checkIsCanUnCheck(DataMsgBus bus) {
		if (!this.getDbService().isExist("business_a3scm_puin_check.check_isChecked", bus)) {
			throw new CodeException("a3scm_puin_bill.isHasChecked1", new String[0]);
		}
		if (this.getDbService().isExist("business_a3scm_puin_check.check_isVouched", bus)) {
			throw new CodeException("a3scm_puin_bill.isHasVouched", new String[0]);
		}
		if (this.getDbService().isExist("business_a3scm_puin_check.check_isHasPay", bus)) {
			throw new CodeException("a3scm_puin_bill.isHasPay", new String[0]);
		}
		if (this.getDbService().isExist("business_a3scm_puin_check.check_isStoped", bus)) {
			throw new CodeException("a3scm_puin_bill.isStopPayUnCheck", new String[0]);
		}
	}

	@Override
	public void doAfterNew(AbstractForm form, DataMsgBus bus) {
		// Sets the creator to the session user and places pricing settings in the page bus for
		// editing in the list.
		form.updateWidgetValue("cCreatorGUID", bus.getInSession("id"));
        //新增时，把取价方式、税价合一，存放到页面上，供列表编辑时使用
        form.storeIntoPageBus("iPriceType", "0".equalsIgnoreCase(Prefer.get("A3_SC_PriceRule_puIn")) ? "price" : "taxprice"); 
        form.storeIntoPageBus("DoTaxRate", Prefer.get("A3_SC_DoTaxRate_puIn"));
        
        String ipriceprecision;
        // Reloads the preference before reading it so a changed precision is seen; the one value
        // is stored as both price and amount precision.
        Prefer.reLoad("U3_ST_PricePrecision");
    	ipriceprecision = Prefer.get("U3_ST_PricePrecision");
        form.storeIntoPageBus("ipriceprecision", ipriceprecision);
        form.storeIntoPageBus("amtprecision", ipriceprecision);
	}

	@Override
	public void doAfterLoad(AbstractForm form, DataMsgBus bus) {
	}

	@Override
	public void doBeforeSave(AbstractForm form, DataMsgBus bus) {
		// Only the new-bill and old-bill edit states validate: each runs its own pre-check and
		// then checkAndFinishInputData. New bills then receive a header iNumber from the
		// ST_CKD_INUMBER named key of width 8, and every other state skips all of this.
		if (BillForm.STATE_EDIT_NEW_BILL.equalsIgnoreCase(bus.getCurrentFormState())) {
			this.doBeforeSaveNew(form, bus);
			checkAndFinishInputData(form, bus, "new");// 检查入库单录入数据

		} else if (BillForm.STATE_EDIT_OLD_BILL.equalsIgnoreCase(bus.getCurrentFormState())) {
			this.doBeforeUpdate(form, bus);
			checkAndFinishInputData(form, bus, "old");// 检查入库单录入数据
		}

		// 确定所有行数据
		if (BillForm.STATE_EDIT_NEW_BILL.equalsIgnoreCase(bus.getCurrentFormState()))
			bus.send("iNumber", BusinessKey.initAsNamedKey("ST_CKD_INUMBER", 8).genKey(null));
		// 以列上前台来序号为准，排出列输入的次序
		List paramList = bus.getList("list");
		// Renumbers rows 1..n in list order, which replaces the 0-based iNumber that
		// checkAndFinishInputData gave new-bill rows; three rows left after blank rows are dropped
		// get 1, 2 and 3.
		if (paramList != null && !paramList.isEmpty()) {
			for (int i = 0; i < paramList.size(); i++) {
				((Map) paramList.get(i)).put("iNumber", (i + 1));
			}
		}
	}

	/**
	 * 保存前 验证
	 * 
	 * @param form
	 * @param bus
	 */
	public void doBeforeSaveNew(AbstractForm form, DataMsgBus bus) {
	}

	/**
	 * 更新之前，检查单据是否可以更新
	 * 
	 * @param form
	 * @param bus
	 */
	public void doBeforeUpdate(AbstractForm form, DataMsgBus bus) {
		// Loads the bill's cGUID into the bus before the stored bill info is fetched for the
		// update and ownership checks.
		this.getCguidInBus(bus);
		this.checkCanUpdateOrDelete(bus, this.bill.getBillInfo(bus));
	}

	@Override
	public void doAfterSave(AbstractForm form, DataMsgBus bus) {
		// Becomes an empty string when the bus has no cGUID.
		String cGuid = bus.getValue("cGUID") == null ? "" : bus.getValue("cGUID").toString();
		//判断结算方式中是否维护了多行，若多行 则保存在分录中
		if (BillForm.STATE_EDIT_OLD_BILL.equalsIgnoreCase(bus.getCurrentFormState()) || BillForm.STATE_EDIT_NEW_BILL.equalsIgnoreCase(bus.getCurrentFormState())) {
			// Settlement is rewritten when MSFlag trims to "1" or when payflag is "0"; for example
			// MSFlag " 0 " with payflag "0" still becomes "1".
			String msFlag= bus.getString("MSFlag")==null ? "0" : bus.getString("MSFlag").trim(); 
			if("0".equals(bus.getString("payflag"))){
				msFlag = "1";
			}
			
			if("1".equals(msFlag)){
				// The flag is always true here, because this line runs only when msFlag is "1".
				this.settleSaveAndCreatePayBill(bus , msFlag.equals("1")  ? true : false);
			}
		}
		
		
		// Editing states and unchecked browse only set page flags for auto-check and continuous
		// entry. Every other state takes the branch below, which saves limited header and line
		// edits and then shows the bill as checked.
		if (BillForm.STATE_EDIT_OLD_BILL.equalsIgnoreCase(bus.getCurrentFormState())
				|| BillForm.STATE_EDIT_NEW_BILL.equalsIgnoreCase(bus.getCurrentFormState())
				|| BillForm.STATE_BROWSE_UNCH.equalsIgnoreCase(bus.getCurrentFormState())) {
			// 如果单据状态处于修改状态，根据用户参数，决定审核后是否继续新增或修改
			if (this.isAutoCheck(bus)) {
				// 表示自动审核，autocheckflag设置成为1，以便提供前台自动跳转
				form.storeIntoPageBus("autocheckflag", "1");
			}
            // 用户参数确认是否填写连续开票
            if ("y".equals(Prefer.get("A3_SC_AutoNew_puOut")))
                form.storeIntoPageBus("billBeginState", form.getCurrentState(bus));
            else 
                form.storeIntoPageBus("billBeginState", "");
		} else {
			// The timestamp the client loaded is compared with the stored row; if no row matches
			// both cGUID and timestamp, someone else changed the bill and the edit is refused.
			String ctimestamp = bus.getString("ctimestamp");
			String cLinkman = bus.getString("cLinkman")==null ? "" : bus.getString("cLinkman");
			String cAddTel = bus.getString("cAddTel")==null ? "" : bus.getString("cAddTel");
			String cInvCode = bus.getString("cInvCode")==null ? "" : bus.getString("cInvCode");
			String cFreightGUID = bus.getString("cFreightGUID")==null ? "" : bus.getString("cFreightGUID");
			String dPayLimit = bus.getString("dPayLimit")==null ? "" : bus.getString("dPayLimit");
			String cRemark = bus.getString("cRemark")==null ? "" : bus.getString("cRemark");
			String cReviserGUID = bus.getString("cReviserGUID")==null ? "" : bus.getString("cReviserGUID");
			List paramList = bus.getList("list");
			
			boolean changeChecked = this.getDbService().isHasResult("select 1 from ST_StkRecord o where o.cguid=? and o.ctimestamp=?",  new Object[] { cGuid, ctimestamp }); 
			if (!changeChecked)
				throw new CodeException("a3scm_puin_bill.changeCheck", new String[0]);
			//更新表头
			Crud crud = new Crud("ST_StkRecord");
			// The header gets a new timestamp plus only the editable fields, with nulls written as
			// empty strings; fields not listed are left unchanged.
			crud
					.define(
							"ctimestamp;cLinkman;cAddTel;cInvCode;cFreightGUID;dPayLimit;cRemark;cReviserGUID;",
							new Object[]{
								SimpleKey.getInstance().genKey(),
								cLinkman,
								cAddTel,
								cInvCode,
								cFreightGUID,
								dPayLimit,
								cRemark,
								cReviserGUID});
			crud.defineCondition("cGUID", new Object[]{cGuid});
			Eso deleteEso = crud.getUpdateEso();
			DbSvr.getDbService(null).execute(deleteEso);
			//更新分录
			for(Iterator i = paramList.iterator(); i.hasNext(); ){
				Map map = (Map)i.next();
				if (null==map.get("cGUID") || "".equals(map.get("cGUID"))){
					continue;
				}
				String iNumber = map.get("cGUID").toString();
				StringBuffer defineBuff = new StringBuffer();
				Object[] objBuffer = new Object[20];
				// Builds "cDefine1;...;cDefine20;" with the values at index iCount-1; a missing
				// key writes null into that column.
				for(int iCount=1;iCount<=20;iCount++){
					defineBuff.append("cDefine" + iCount + ";");
					objBuffer[iCount-1] = map.get("cDefine" + iCount);
				}
				if((iNumber=="")||(iNumber==null)){
					continue;
				}
				Crud crudln = new Crud("ST_StkRecordLine");
				crudln.define(defineBuff.toString(),objBuffer);
				crudln.defineCondition("cGUID", new Object[]{iNumber});
				deleteEso = crudln.getUpdateEso();
				DbSvr.getDbService(null).execute(deleteEso);
				
				Crud crudln1 = new Crud("ST_StkRecordLine");
				crudln1.define("cRemark", new Object[]{map.get("cRemark") == null ? "" : map.get("cRemark").toString()});
				crudln1.defineCondition("cGUID", new Object[]{iNumber});
				deleteEso = crudln1.getUpdateEso();
				DbSvr.getDbService(null).execute(deleteEso);
			}
			// Reports success and switches the form to the checked browse state.
			form.sendMessage("变更操作成功");
			form.setStateToShow("browseChecked");
			
			bus.log("操作:终止单据" + bus.getString("cBillCode"));
			
		}
		//判断是否更新表体信息
		if(!"1".equals(bus.getString("islist"))){
			// The body grid and payable amount are refreshed unless the request came from the list
			// view (islist "1").
			updateWidgetFunction(form, bus);
		}
		   
		log.info("单据保存完毕");
	}

	@Override
	public void doBeforeCheck(AbstractForm form, DataMsgBus bus) {
		// Posts the bill before the framework writes the checked status, in the same order as
		// batchcheck; StockAccount uses the bill's own database service.
		new IaAccount(getDbService()).doAccount(bus.getString("cGUID"));
		new StockAccount(DbSvr.getDbService(this.bill.getDbsvr())).doAccount(bus.getString("cGUID"), false, true);
		bus.send("cAuditorGUID", (String) bus.getInSession("id"));
	}

	@Override
	public void doAfterCheck(AbstractForm form, DataMsgBus bus) {
		// Refreshes the auditor from the session on both the bus and the widget once the check has
		// been saved.
		this.getCguidInBus(bus);
		String auditor = (String) bus.getInSession("id");
		bus.send("cAuditorGUID", auditor);
		form.updateWidgetValue("cAuditorGUID", auditor);
		//判断是否更新表体信息
		if(!"1".equals(bus.getString("islist"))){
			this.updateWidgetFunction(form, bus);
		}
	}

	@Override
	public void doBeforeUncheck(AbstractForm form, DataMsgBus bus) {
		// Reverses stock and then inventory accounting before the framework clears the checked
		// status.
		String cGuid = bus.getString("cGUID");
		new StockAccount(DbSvr.getDbService(this.bill.getDbsvr())).doAccount(cGuid, true, true);
		new IaAccount(getDbService()).doUnAccount(cGuid);

		// 反审核后，置审核人为空
		bus.send("cAuditorGUID", null);
		form.updateWidgetValue("cAuditorGUID", "");
	}

	@Override
	public void doAfterUncheck(AbstractForm form, DataMsgBus bus) {
		//判断是否更新表体信息
		if(!"1".equals(bus.getString("islist"))){
			// As after check, the body is refreshed only for form requests, not list requests.
			this.updateWidgetFunction(form, bus);
		}
	}

	@Override
	public void doBeforeDelete(AbstractForm form, DataMsgBus bus) {
		// Uses the same rules as editing: the bill must exist, be unaudited, belong to the user
		// when required, and have no payment.
		checkCanUpdateOrDelete(bus, this.bill.getBillInfo(bus));
	}

	@Override
	public void doAfterDelete(AbstractForm form, DataMsgBus bus) {

		// Removes every row keyed by the deleted bill's cGUID: settlement lines and their TMP_A3
		// copies by cHeadGUID, payments by cInvGUID, and payment lines by cVouGUID; cGUID must be
		// present on the bus.
		Crud crud = new Crud("ST_StkRecordPayLine");
		crud.defineCondition("cHeadGUID", new Object[] { bus.get("cGUID").toString() });
		Eso deleteEso = crud.getDeleteEso();
		DbSvr.getDbService(null).execute(deleteEso);
		crud = new Crud("TMP_A3_StkRecordPayLine");
		crud.defineCondition("cHeadGUID", new Object[] { bus.get("cGUID").toString() });
		deleteEso = crud.getDeleteEso();
		DbSvr.getDbService(null).execute(deleteEso);
		bus.log("删除本单据旧结算信息成功！");

		crud = new Crud("AP_Payment");
		crud.defineCondition("cInvGUID", new Object[] { bus.getString("cGUID") });
		deleteEso = crud.getDeleteEso();
		DbSvr.getDbService(null).execute(deleteEso);
		crud = new Crud("AP_PaymentLine");
		crud.defineCondition("cVouGUID", new Object[] { bus.getString("cGUID") });
		deleteEso = crud.getDeleteEso();
		DbSvr.getDbService(null).execute(deleteEso);
		bus.log("删除本单据生成的旧付款单信息成功！");
	}

	@Override
	public void doBeforePreparemodify(AbstractForm form, DataMsgBus bus) {
		// Runs the update rules before the form is opened for editing, so a blocked bill never
		// reaches edit state.
		this.getCguidInBus(bus);
		this.checkCanUpdateOrDelete(bus, this.bill.getBillInfo(bus));
	}

	@Override
	public void doAfterPreparemodify(AbstractForm form, DataMsgBus bus) {
		// Resets the creator to the current user and repeats the page settings of doAfterNew so
		// list editing uses the same pricing rules.
		String  creatorId =SecurityService.getId();
		bus.send("cCreatorGUID", creatorId);
		form.updateWidgetValue("cCreatorGUID", creatorId);
		 // 把取价方式、税价合一，存放到页面上，供列表编辑时使用
        form.storeIntoPageBus("iPriceType", "0".equalsIgnoreCase(Prefer.get("A3_SC_PriceRule_puIn")) ? "price" : "taxprice"); 
        form.storeIntoPageBus("DoTaxRate", Prefer.get("A3_SC_DoTaxRate_puIn"));
       
        String ipriceprecision;
        Prefer.reLoad("U3_ST_PricePrecision");
    	ipriceprecision = Prefer.get("U3_ST_PricePrecision");
        form.storeIntoPageBus("ipriceprecision", ipriceprecision);
        form.storeIntoPageBus("amtprecision", ipriceprecision);

	}

	@Override
	public void doBeforeCheckchange(AbstractForm form, DataMsgBus bus) {
		// Changing a checked bill checks only ownership; unlike checkCanUpdateOrDelete, it ignores
		// audit status and payments.
		this.getCguidInBus(bus);
		Map bInfo = this.bill.getBillInfo(bus);
		// 是否不允许修改其他人的单据
		if (!this.canModifyOther(bus)) {
			String create = (String) bInfo.get("cCreatorGUID");
			Object userInSession = bus.getInSession("id");

			// A missing session user becomes an empty string, which fails the comparison against
			// any stored creator.
			String currentUser = userInSession == null ? "" : userInSession.toString();
			if (!currentUser.equals(create))
				throw new CodeException("a3scm_puin_bill.EditOtherBillState", new String[0]);
		}
	}

	@Override
	public void doAfterCheckchange(AbstractForm form, DataMsgBus bus) {
		// Records the session user as reviser once the change is saved.
		form.updateWidgetValue("cReviserGUID", bus.getInSession("id"));
	}

	/**
	 * 判断单据是否可修改或删除
	 * 
	 * @param bus
	 *            DataMsgBus
	 * @param billParams
	 *            Map
	 */
	private void checkCanUpdateOrDelete(DataMsgBus bus, Map<String, Object> billParams) {

		// The checks run in a fixed order: missing bill, then audited (iAuditStatus true, treated
		// as false when absent), then another user's bill, then an existing cash payment.
		if (billParams == null)
			throw new CodeException("a3scm_puin_bill.nobill1", new String[0]);

		boolean isAuditor = CollectionUtil.getBoolean(billParams, "iAuditStatus", false);
		if (isAuditor)
			throw new CodeException("a3scm_puin_bill.isCanModAndDel", new String[0]);

		// 是否不允许修改其他人的单据
		if (!this.canModifyOther(bus)) {
			String create = (String) billParams.get("cCreatorGUID");
			Object userInSession = bus.getInSession("id");

			String currentUser = userInSession == null ? "" : userInSession.toString();
			if (!currentUser.equals(create))
				throw new CodeException("a3scm_puin_bill.EditOtherBillState", new String[0]);
		}

		// 判断是否有付款单生成
		if (this.getDbService().isExist("business_a3scm_puin_check.check_hasCash", bus)) {
			throw new CodeException("a3scm_puin_bill.isHasCash", new String[0]);
		}

	}

	/**
	 * 对要保存的数据，进行检查，同时删除掉数据为空的行
	 * 
	 * @param form
	 * @param bus
	 * @param formState
	 *            new:新增,old:修改.
	 */
	private void checkAndFinishInputData(AbstractForm form, DataMsgBus bus, String formState) {
		// 检查单据日期是否在期初启用日期之后
		this.checkIsRegularBusDate(bus);
		// A null list is refused at once; an empty list passes here, but for new bills the row
		// count check at the end then fails.
		List listval = bus.getList("list");
		if (listval == null) {// 如果没有表体列表数据
			throw new CodeException("a3scm_puin_gridfull", new String[0]);
		}

		String sGridColumnNum, cMatGUID, cStoreGUID, cUnitGUID, cMatName;
		Date billDate;
		BigDecimal iQTY, iUnitQTY, iMUnitPrice, iAMT;// 出库数量,计价数量，成本单价，金额
		// -----------------------保质期管理变量---------------------------------------
		String cBatchGUID;
		Date dOverDate;
		boolean bBatchFlag;
		boolean bGuaranteeFlag; // 是否是保质期管理
		int rowno = 0;

		for (int rowI = 0; rowI < listval.size(); rowI++) {
			Map rowdata = (Map) listval.get(rowI);

			// Blank rows (no cMatCode) are removed in place, and the index steps back so the next
			// row is not skipped; with rows [blank, A], the blank is removed, rowI becomes -1, and
			// the loop visits A at index 0.
			if (rowdata.get("cMatCode") == null) {// 过滤 空行
				listval.remove(rowdata);
				rowI--;
				continue;
			}
			sGridColumnNum = CollectionUtil.getStringFromMap(rowdata, "GRID_COLUMNNUM");// 行号
			cMatGUID = CollectionUtil.getStringFromMap(rowdata, "cMatGUID"); // 物料
			billDate = DateUtil.str2Date(bus.getValue("dDate").toString());
			// A row without a unit is refused, and the error carries the grid row number.
			cUnitGUID = rowdata.get("cUnitGUID") == null ? "" : rowdata.get("cUnitGUID").toString();
			if ("".equals(cUnitGUID)) {
				throw new CodeException("a3scm_puin_grid.isNoHascUnitGUID", new String[] { sGridColumnNum });
			}

			// 数量
			iQTY = BigDecimal.ZERO;
			// A blank quantity becomes zero and is refused; negative quantities pass, because only
			// signum 0 is rejected.
			String qty = rowdata.get("iQTY") == null ? "" : rowdata.get("iQTY").toString();
			if (!"".equals(qty.trim())) {
				iQTY = new BigDecimal(qty);
			}
			if (iQTY.signum() == 0) {
				throw new CodeException("a3scm_puin_grid.isNoiQTY", new String[] { sGridColumnNum });
			}
			// 件数
			iUnitQTY = BigDecimal.ZERO;
			// The iUnitQTY key must be present on every non-blank row; blank or zero values are
			// refused, so the division below never divides by zero.
			String unitqty = rowdata.get("iUnitQTY").toString();
			if (!"".equals(unitqty.trim())) {
				iUnitQTY = new BigDecimal(unitqty);
			}
			if (iUnitQTY.signum() == 0) {
				throw new CodeException("a3scm_puin_grid.isNoiUnitQTY", new String[] { sGridColumnNum });
			}

			cMatName = (String) rowdata.get("cMatName");
			// 整单填写全部，只在后台计算，并把计算结果存入表体中,这样取价才能正确执行
			iUnitQTY = CollectionUtil.getBigDecimal(rowdata, "iUnitQTY");

			// 判断金额列是否为空
			if (rowdata.get("iAMT") != null && !rowdata.get("iAMT").toString().equals("")) {
				// Derives the cost unit price as amount divided by unit quantity at the price
				// precision, rounding half up; iAMT 100 with iUnitQTY 3 and precision 4 gives
				// 33.3333.
				int ipriceprecision = Integer.valueOf(Prefer.get("U3_ST_PricePrecision"));
				// 成本单价：无税
				BigDecimal tmpBig = CollectionUtil.getBigDecimal(rowdata, "iAMT");
				iMUnitPrice = tmpBig.divide(iUnitQTY, ipriceprecision, RoundingMode.HALF_UP);

				rowdata.put("iMUnitPrice", iMUnitPrice);
			} else {
				// Without an amount the unit price is cleared instead of keeping an old value.
				rowdata.put("iMUnitPrice", null);
			}
			cBatchGUID = (String) rowdata.get("cBatchGUID");
			dOverDate = CollectionUtil.getDate(rowdata, "dOverDate");
			bBatchFlag = CollectionUtil.getBoolean(rowdata, "iBatchFlag", false);
			// Rows without batch management lose any batch reference before saving.
			if (!bBatchFlag) {
				rowdata.put("cBatchGUID", null);
				cBatchGUID = null;
			}
			bGuaranteeFlag = CollectionUtil.getBoolean(rowdata, "iGuaranteeFlag", false);
			// 批次或仓库为空时,不需要检查该行库存;
			if (bBatchFlag) {

				cBatchGUID = (String) rowdata.get("cBatchGUID");
				cStoreGUID = (String) rowdata.get("cStoreGUID");
				cMatGUID = (String) rowdata.get("cMatGUID");

				// The negative-stock check runs only when both batch and store are not empty
				// strings.
				if (!"".equals(cBatchGUID) && !"".equals(cStoreGUID)) {
					// 进行负结存检查
					Prefer.reLoad("A3_SC_BatchCheck");
					String allowzero = Prefer.get("A3_SC_BatchCheck");

					// The check applies only when inflag is "0"; any other value skips it, and
					// inflag must be present on the bus.
					String isnomal = bus.getValue("inflag").toString();
					if ("0".equals(isnomal)) {
						// 只有当是非冲回单据时，才执行负结存检查
						boolean isCheckPassed = true;
						// Only when A3_SC_BatchCheck is "y" and the storehouse's iCtrlStoreQTY is
						// 0 must a current-account row with positive quantity exist for this
						// store, material and batch; a null result fails the row.
						if ("y".equals(allowzero)) {
							int iCtrlStoreQTY = this.getDbService().getNumberResult("select iCtrlStoreQTY from CM_Storehouse where cGUID = ?",
									new Object[] { cStoreGUID }).intValue();
							if (iCtrlStoreQTY == 0) {
								Object rslt = this.getDbService().getNumberResult("select 1 from ST_CurAccount where iCurQuan > 0 and cStoreGUID = ? and cMatID = ? and cBatchGUID = ?",
										new Object[] { cStoreGUID, cMatGUID, cBatchGUID });
								if (rslt == null)
									isCheckPassed = false;
							}
						}
						if (!isCheckPassed) {
							String tmpRow = (String) rowdata.get("GRID_COLUMNNUM");// 取行号
							throw new CodeException("business_a3scm_sainout.overZeroStore", new String[] { tmpRow });
						}
					}
				}

			}

			// 增加辅助核算的检查
			new SaOutBillConductorPlugin().checkFree(rowdata);

			// New bills get 0-based row numbers, which also count the non-blank rows; doBeforeSave
			// later renumbers them from 1.
			if ("new".equals(formState)) {
				rowdata.put("iNumber", rowno++);
			}
		}
		// A new bill left with no non-blank rows is refused.
		if ("new".equals(formState) && rowno == 0) {
			throw new CodeException("ST.BILL.EMPTY.LIST.ERR", new String[0]);
		}
	}

	/**
	 * 检查单据日期是否早于期初日期
	 * 
	 * @param bus
	 */
	private void checkIsRegularBusDate(DataMsgBus bus) {

		Date billDate = bus.getDate("dDate");
		Map initDates = null;
		try {
			// A failure reading the SC initial period is turned into this class's own error code.
			initDates = ApUtil.getInitPeriodDate("SC");
		} catch (CodeException e) {
			throw new CodeException("a3scm_puin_getSCDate", new String[0]);
		}
		// A bill dated before the period's begin date is refused.
		if (DateUtil.is1After2((Date) initDates.get("begin"), billDate)) {
			throw new CodeException("a3scm_puin_checkSCDate", new String[0]);
		}
	}

	/**
	 * 更新主表上的应付款项并刷新表体
	 * 
	 * @param form
	 * @param bus
	 */
	public void updateWidgetFunction(AbstractForm form, DataMsgBus bus) {
		// Without a supplier nothing is refreshed, neither the payable amount nor the grid.
		String cSupGUID = bus.getString("cSupGUID");
		if (("".equals(cSupGUID)) || (cSupGUID == null)) {
			return;
		}

		Number NumValue;
		NumValue = getDbService().queryForNumber("business_a3scm_puin_util.updatePayAMT", bus);

		// The payable amount is shown with the U3_ST_AMTPrecision scale, or 6 decimals when that
		// preference is missing; a null query result blanks the field.
		int AMT = 6;
		if (NumValue == null) {
			form.updateWidgetValue("iPayAMT", "");
		} else {
			String tmpValue = OutputFormatPlugin.getPreferValue("U3_ST_AMTPrecision");
			if (tmpValue == null) {
				AMT = 6;
			} else {
				AMT = Integer.valueOf(OutputFormatPlugin.getPreferValue("U3_ST_AMTPrecision")).intValue();
			}
			form.updateWidgetValue("iPayAMT", OutputFormatPlugin.getFmStringWithScale(NumValue, AMT), bus);
		}
		// 以上是更新主表上的应付款项
		// 刷新明细表上的物料信息，
		String cGUID = bus.getString("cGUID");

		if (("".equals(cGUID)) || (cGUID == null)) {
			return;
		}

		// The grid is reloaded from the database by bill cGUID on every action except save.
		if (!bus.isAction("save"))
			form.updateWidgetValue("list", this.getDbService().queryForList("business_a3scm_puin_form.listsearch", new Object[] { cGUID }), bus);
	}

	/**
	 * 重写父类对应的错误处理函数，
	 * 
	 * @param form
	 * @param bus
	 * @param cex
	 * @return
	 */
	@Override
	public CodeException onCodeException(AbstractForm form, DataMsgBus bus, CodeException cex) {
		CodeException myCodeEx = null;
		// Timestamp conflicts are reissued with a label for the action. The checks run in sequence
		// without else, so when several action names match, the last match wins, and when none
		// match the label is null.
		if ("db.TimeStampCheckError".equalsIgnoreCase(cex.getErrorCode())) {
			String action = null;
			if (bus.isAction("update")) {
				action = "修改";
			}
			if (bus.isAction("check")) {
				action = "审核";
			}
			if (bus.isAction("uncheck")) {
				action = "反审核";
			}
			if (bus.isAction("delete")) {
				action = "删除";
			}
			if (bus.isAction("save")) {
				action = "保存";
			}
			myCodeEx = new CodeException("a3scm_puin_bill.changeCheck1", new String[] { action });
		} else {
			myCodeEx = super.onCodeException(form, bus, cex);
		}
		return myCodeEx;
	}

	/**
	 * 对于多结算的情况，需要进行专门处理
	 * 
	 * @param bus
	 * @param islistSettle
	 * @throws CodeException
	 */
	public void settleSaveAndCreatePayBill(DataMsgBus bus, boolean islistSettle) {
		// Callers passing false get no settlement or payment changes at all.
		if (!islistSettle) {
			return;
		}

		String iPaymentTotal = bus.getString("iPaymentTotal_F");// 当前单据的总结算额

		// Old settlement lines are always deleted first, so each save rewrites the whole set; the
		// dialog's TMP_A3 rows (PayID) are read before they are deleted.
		Crud crud = new Crud("ST_StkRecordPayLine");
		crud.defineCondition("cHeadGUID", new Object[] { bus.get("cGUID").toString() });
		Eso deleteEso = crud.getDeleteEso();
		int iok = DbSvr.getDbService(null).execute(deleteEso);
		crud = new Crud("TMP_A3_StkRecordPayLine");
		crud.defineCondition("cHeadGUID", new Object[] { bus.get("cGUID").toString() });
		deleteEso = crud.getDeleteEso();
		String PayID = bus.getString("PayID");
		List settleList = getDbService().queryForList("business_a3scm_puin_form.getSettleInfo", new Object[] { PayID });
		int iok1 = DbSvr.getDbService(null).execute(deleteEso);
		// Logs only when either delete removed at least one row.
		if (iok != 0 || iok1 != 0)
			bus.log("删除本单据旧结算信息成功！");

		// Only null, "" or the exact string "0" count as no payment; in that case the bill's
		// payments are deleted and no settlement row is written. A value such as "0.00" continues.
		if (iPaymentTotal == null || "".equals(iPaymentTotal) || "0".equals(iPaymentTotal)) {// 没有付款则生成的付款单应该删除

			crud = new Crud("AP_Payment");
			crud.defineCondition("cInvGUID", new Object[] { bus.getString("cGUID") });
			deleteEso = crud.getDeleteEso();
			int iok2 = DbSvr.getDbService(null).execute(deleteEso);
			crud = new Crud("AP_PaymentLine");
			crud.defineCondition("cVouGUID", new Object[] { bus.getString("cGUID") });
			deleteEso = crud.getDeleteEso();
			int iok3 = DbSvr.getDbService(null).execute(deleteEso);
			if (iok2 != 0 || iok3 != 0) {
				bus.log("删除本单据生成的旧付款单信息成功！");
			}
			return;

		}

		// With a PayID and payflag not "0", each dialog row is copied with its own cGUID, number
		// and timestamp. Otherwise one row numbered "1" is built from the header fields with new
		// keys; because doAfterSave forces settlement when payflag is "0", that case always takes
		// the single-row branch.
		if (PayID != null && !"".equals(PayID) && !"0".equals(bus.getString("payflag"))) {

			// A null result from the settlement query inserts nothing but still goes on to
			// createPayBill.
			if (settleList != null) {
				for (Iterator iterSettle = settleList.iterator(); iterSettle.hasNext();) {
					Map mapSettle = (Map) iterSettle.next();
					Crud crudSettleAdd = new Crud("ST_StkRecordPayLine");
					System.out.println(mapSettle.get("cGUID").toString());
					crudSettleAdd.define("cGUID;cHeadGUID;iNumber;cSettleTypeGUID;iAMT;cPayBankActNub;cPayNoteNub;cTimeStamp",
							new Object[] { mapSettle.get("cGUID").toString(), bus.getString("cGUID"), mapSettle.get("iNumber"),
									mapSettle.get("cSettleTypeGUID"), mapSettle.get("iAMT"), mapSettle.get("cPayBankActNub"),
									mapSettle.get("cPayNoteNub"), mapSettle.get("cTimeStamp") });
					Eso crudSettleAddEso = crudSettleAdd.getInsertEso();
					DbSvr.getDbService(null).execute(crudSettleAddEso);
				}
				bus.log("保存多结算数据信息成功！");
			}

		} else {

			Crud crudSettleAdd = new Crud("ST_StkRecordPayLine");
			crudSettleAdd.define("cGUID;cHeadGUID;iNumber;cSettleTypeGUID;iAMT;cPayBankActNub;cPayNoteNub;cTimeStamp",
					new Object[] { SimpleKey.getInstance().genKey(null), bus.getString("cGUID"), "1", bus.getString("cPaySettleTypeGUID"),
							bus.getString("iPaymentTotal_F"), bus.getString("cPayBankActNub"), bus.getString("cPayNoteNub"),
							SimpleKey.getInstance().genKey(null) });
			Eso crudSettleAddEso = crudSettleAdd.getInsertEso();
			DbSvr.getDbService(null).execute(crudSettleAddEso);
			bus.log("保存单结算数据信息成功！");

		}
		// 结算信息表更新完毕后，利用相同部分代码去填充付款单

		createPayBill(bus);
		// Reached only after the settlement rows are written, because createPayBill reads them
		// back from ST_StkRecordPayLine.
		bus.log("结算生成付款单信息成功！");

	}

	/**
	 * 生成付款单
	 * 
	 * @param bus
	 */
	public void createPayBill(DataMsgBus bus) {
		// 先抓取表体行的实付款项合计

		String AMTHjResult = getDbService().getStringResult("select sum(itotal) hjAMT from ST_StkRecordLine sl where sl.cHeadGUID=?",
				new Object[] { bus.getString("cGUID") });

		// The line total was read first; now every payment and payment line from an earlier save
		// is deleted, so regenerating never duplicates payments.
		Crud crud = new Crud("AP_Payment");
		crud.defineCondition("cInvGUID", new Object[] { bus.getString("cGUID") });
		Eso deleteEso = crud.getDeleteEso();
		int iok = DbSvr.getDbService(null).execute(deleteEso);
		crud = new Crud("AP_PaymentLine");
		crud.defineCondition("cVouGUID", new Object[] { bus.getString("cGUID") });

		deleteEso = crud.getDeleteEso();
		int iok2 = DbSvr.getDbService(null).execute(deleteEso);
		if (iok != 0 || iok2 != 0)
			bus.log("删除本单据生成的旧付款单信息成功！");

		// One payment bill is created for each stored settlement row; no rows means no payment.
		List settleList1 = getDbService().queryForList("business_a3scm_puin_form.getSettleInfo1", new Object[] { bus.getString("cGUID") });
		if (settleList1 != null) {
			for (Iterator iterSettle = settleList1.iterator(); iterSettle.hasNext();) {
				Map mapSettle = (Map) iterSettle.next();
				// Each payment uses a fresh bus, so fields from the previous iteration cannot
				// carry over.
				DataMsgBus billBus = new DataMsgBus();

				List<Map> list = new ArrayList();
				Map map = new HashMap();
				List<Map> payline = new ArrayList();

				String user = SecurityService.getId();// 设置当前用户
				// nextPayCodeTime keeps codes distinct even when several payments are built within
				// one millisecond.
				billBus.send("cVouCode", "FK" + nextPayCodeTime());
				billBus.send("dVouDate", bus.getString("dDate"));
				billBus.send("cSettleTypeGUID", mapSettle.get("cSettleTypeGUID"));
				billBus.send("iPayAMT", mapSettle.get("iAMT"));
				billBus.send("iPayAMT_F", mapSettle.get("iAMT"));
				billBus.send("iCheckAMT", mapSettle.get("iAMT"));
				billBus.send("iCheckAMT_F", mapSettle.get("iAMT"));
				billBus.send("cOrgCode", mapSettle.get("cPayNoteNub"));
				billBus.send("cBankAcctNub", mapSettle.get("cPayBankActNub"));
				billBus.send("cSupGUID", bus.getString("cSupGUID"));
				billBus.send("cDeptGUID", bus.getString("cDeptGUID"));
				billBus.send("cEmpGUID", bus.getString("cEmpGUID"));
				billBus.send("iRedFlag", 0);
				billBus.send("iStatus", 1);
				billBus.send("iInitFlag", 0);
				billBus.send("cFlag", "AP");
				billBus.send("cCreatorGUID", user);

				billBus.send("cInvGUID", bus.getString("cGUID"));

				billBus.send("iAuditStatus", 1);
				billBus.send("xjbz", "1");

				// The single detail line ties the payment to this bill, carrying the bill total in
				// iVouAMT and this settlement row's share in iAMT.
				list = new ArrayList();
				map = new HashMap();
				map.put("cVouKind", "012");
				map.put("cVouGUID", bus.getString("cGUID"));
				map.put("cVouCode", bus.getString("cBillCode"));
				map.put("dVouDate", bus.getString("dDate"));
				map.put("iVouAMT", AMTHjResult);
				map.put("iAMT", mapSettle.get("iAMT"));
				map.put("cRemark", bus.getString("cRemark"));

				list.add(map);
				billBus.send("list", list);
				// Submitted as a new-bill save, so the payment form's own save hooks run for every
				// payment.
				billBus.setNewAction("save");
				billBus.setBusFormState("editnewbill");
				// 主表数据准备完毕后，将数据保存到付款单中去
				AbstractForm.callFormSubmitService("business_a3scm_payment_apDetail_form", billBus, true);

			}

		}

	}

}
