/*
 * Runs the purchase stock-in bill's lifecycle hooks (new, save, check, uncheck, delete, modify,
 * change) and the batch check and uncheck submit actions. Saves validate the business date and
 * grid rows and derive a unit price for each row. Checking posts inventory accounting (IaAccount)
 * and then stock accounting (StockAccount); unchecking reverses them in the opposite order. After
 * a save, settlement rows in ST_StkRecordPayLine are rebuilt and payment bills are submitted
 * through the payment form service. Batch actions need checksql, which setValue must configure
 * first. Permission rules come from the preferences that initPreference maps into isAutoCheck and
 * canModifyOther.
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

public class PuInStockBillConductor extends BillActionBeforeAfterConductor implements SubmitListener {

	private static final Log log = LogFactory.getLog(PuInStockBillConductor.class);
	// 审核
	private SqlInfo checksql;

	/**
	 * Only the "checksql" field name is handled; any other name is ignored. Both batch actions in
	 * doSubmitAction run checksql, so it must be configured before they are used.
	 */
	public void setValue(String fieldName, String value) {
		if ("checksql".equals(fieldName))
			checksql = createSqlWithId(value);
	}

	/* 批量审核或取消审核 */
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		DbSvr dbService = this.getDbService();
		// Batch check: checkIsCanCheck throws before any accounting runs. Inventory is then posted
		// before stock, and checksql writes the state last, reading the auditor and timestamp
		// placed on the bus here.
		if (bus.isAction("batchcheck")) {
			// 前端已处理状态，只有“未审核”状态会触发
			checkIsCanCheck(bus);
			// The auditor is sent twice: first from SecurityService, then from the session at the
			// later step. checksql sees only the session value.
			bus.send("cAuditorGUID", SecurityService.getId());
			bus.send("cTimeStamp", SimpleKey.getInstance().genKey());

			String cGUID = bus.getString("cGUID");
			IaAccount iaAccount = new IaAccount(this.getDbService());
			iaAccount.doAccount(cGUID);

			StockAccount sa = new StockAccount(this.getDbService());
			// The first flag is false for posting here and true on the uncheck paths; the second
			// flag is true in all four calls.
			sa.doAccount(cGUID, false, true);
			bus.send("cAuditorGUID", (String) bus.getInSession("id"));
			dbService.execute(checksql.getEso(bus));

		} else if (bus.isAction("batchUncheck")) {
			// Batch uncheck reverses the check order: the guards run first, then stock is reversed
			// before inventory, and checksql runs with a null auditor.
			String cGUID = bus.getString("cGUID");// 前端已处理状态，只有“已审核”状态会触发
			checkIsCanUnCheck(bus);
			StockAccount sa = new StockAccount(this.getDbService());
			sa.doAccount(cGUID, true, true);
			IaAccount iaAccount = new IaAccount(this.getDbService());
			iaAccount.doUnAccount(cGUID);

			bus.send("cAuditorGUID", null);
			form.updateWidgetValue("cAuditorGUID", ""); // 这个操作已无意义，可以考虑不做，或者在审核状态处理的地方处理
			dbService.execute(checksql.getEso(bus));

		}

	}

	/** 初始化参数参数 **/
	public Map<String, String> initPreference(AbstractForm form, DataMsgBus bus) {
		// Maps raw preference keys to the names that isAutoCheck and canModifyOther read back
		// through bill.getPreference.
		String inAltSelf = Prefer.get("A3_SC_AltSelf_puIn");// 是否自由修改他人填制、审核的采购入库单
		String inAutoCheck = Prefer.get("A3_SC_AutoCheck_puIn");// 是否自动审核采购入库单
		Map<String, String> map = new HashMap<String, String>();
		map.put("isAutoCheck", inAutoCheck);
		map.put("canModifyOther", inAltSelf);
		return map;
	}

	/** 是否自动审核 **/
	private boolean isAutoCheck(DataMsgBus bus) {
		// Any value other than exactly "n" counts as enabled, including null, "" or "N".
		if (!"n".equals(bill.getPreference(bus, "isAutoCheck"))) {
			return true;
		}
		return false;
	}

	/** 是否能修改别人单据 **/
	private boolean canModifyOther(DataMsgBus bus) {
		if (!"n".equals(bill.getPreference(bus, "canModifyOther"))) {
			return true;
		}
		return false;
	}

	/** 审核方法 **/
	private void checkIsCanCheck(DataMsgBus bus) {
		// Throws when the check_isChecked query finds a row, so an already audited bill cannot be
		// checked again.
		boolean isChecked = this.getDbService().isExist("business_a3scm_puin_check.check_isChecked", bus);
		if (isChecked) {
			throw new CodeException("a3scm_puin_bill.isHasChecked", new String[] {});
		}
	}

	/**
	 * Guards run in a fixed order and the first one that fails decides the message. The bill must
	 * be checked, and must have no voucher, no return, no payment and no stopped state.
	 */
	private void checkIsCanUnCheck(DataMsgBus bus) {
		boolean isChecked = this.getDbService().isExist("business_a3scm_puin_check.check_isChecked", bus);
		if (!isChecked)
			throw new CodeException("a3scm_puin_bill.isHasChecked1", new String[] {});
		boolean isVouched = this.getDbService().isExist("business_a3scm_puin_check.check_isVouched", bus);
		if (isVouched)
			throw new CodeException("a3scm_puin_bill.isHasVouched", new String[] {});
		boolean isReturn = this.getDbService().isExist("business_a3scm_puin_check.check_isReturn", bus);
		if (isReturn)
			throw new CodeException("a3scm_puin_bill.isHasReturn", new String[] {});
		boolean isHasPay = this.getDbService().isExist("business_a3scm_puin_check.check_isHasPay", bus);
		if (isHasPay)
			throw new CodeException("a3scm_puin_bill.isHasPay", new String[] {});
		boolean isStoped = this.getDbService().isExist("business_a3scm_puin_check.check_isStoped", bus);
		if (isStoped)
			throw new CodeException("a3scm_puin_bill.isStopPayUnCheck", new String[] {});
	}

	/** 打开新增单据 **/
	public void doAfterNew(AbstractForm form, DataMsgBus bus) {
		// The creator comes from the session. The price type is "price" only when
		// A3_SC_PriceRule_puIn equals "0" ignoring case; any other value, including null, gives
		// "taxprice".
		form.updateWidgetValue("cCreatorGUID", bus.getInSession("id"));
		String iPriceType = "0".equalsIgnoreCase(Prefer.get("A3_SC_PriceRule_puIn")) ? "price" : "taxprice";
		form.storeIntoPageBus("iPriceType", iPriceType);
		form.storeIntoPageBus("DoTaxRate", Prefer.get("A3_SC_DoTaxRate_puIn"));
		// The preference is reloaded before it is read, so the page gets the current price
		// precision; the same value is used for both price and amount precision.
		Prefer.reLoad("U3_ST_PricePrecision");		
		String pp = Prefer.get("U3_ST_PricePrecision");
		form.storeIntoPageBus("ipriceprecision", pp);
		form.storeIntoPageBus("amtprecision", pp);
	}

	/** 保存单据 **/
	public void doBeforeSave(AbstractForm form, DataMsgBus bus) {
		// Only the new and edit states validate the rows. Any other state skips
		// checkAndFinishInputData and goes straight to the numbering below.
		if (BillForm.STATE_EDIT_NEW_BILL.equalsIgnoreCase(bus.getCurrentFormState())) {
			doBeforeSaveNew(form, bus);
			checkAndFinishInputData(form, bus, "new");
		} else if (BillForm.STATE_EDIT_OLD_BILL.equalsIgnoreCase(bus.getCurrentFormState())) {
			doBeforeUpdate(form, bus);
			checkAndFinishInputData(form, bus, "old");
		}
		// The header iNumber is a new 8-wide named key when a new bill is saved.
		if (BillForm.STATE_EDIT_NEW_BILL.equalsIgnoreCase(bus.getCurrentFormState())) {
			String inumber = BusinessKey.initAsNamedKey("ST_CKD_INUMBER", 8).genKey(null);
			bus.send("iNumber", inumber);
		}

		// Row iNumber is rewritten 1-based after validation, replacing the 0-based values
		// checkAndFinishInputData set for new bills. For example, three rows become 1, 2 and 3.
		List<Map<String, Object>> list = bus.getList("list");
		if (list != null && !list.isEmpty())
			for (int i = 0; i < list.size(); i++) {
				list.get(i).put("iNumber", i + 1);
			}
	}

	public void doBeforeSaveNew(AbstractForm form, DataMsgBus bus) {
	}

	/**
	 * getCguidInBus runs before the bill is loaded, so getBillInfo can find the stored bill; the
	 * loaded map then goes through the same guard as delete.
	 */
	public void doBeforeUpdate(AbstractForm form, DataMsgBus bus) {
		getCguidInBus(bus);
		Map<String, Object> m = bill.getBillInfo(bus);
		this.checkCanUpdateOrDelete(bus, m);
	}

	public void doAfterSave(AbstractForm form, DataMsgBus bus) {
		// A missing cGUID becomes "" rather than null.
		String cGUID = bus.getValue("cGUID") == null ? "" : bus.getValue("cGUID").toString();
		if (BillForm.STATE_EDIT_OLD_BILL.equalsIgnoreCase(bus.getCurrentFormState())
				|| BillForm.STATE_EDIT_NEW_BILL.equalsIgnoreCase(bus.getCurrentFormState())) {
			// MSFlag defaults to "0" and is trimmed when present, but payflag "0" forces "1". For
			// example, MSFlag null with payflag "0" still runs settlement, and that payflag sends
			// it down the single-settlement branch.
			String isMSFlag = "0";
			if (bus.getString("MSFlag") == null) {
				isMSFlag = "0";
			} else {
				isMSFlag = bus.getString("MSFlag").trim();

			}
			if ("0".equals(bus.getString("payflag"))) {
				isMSFlag = "1";
			}
			if ("1".equals(isMSFlag)) {
				settleSaveAndCreatePayBill(bus, "1".equals(isMSFlag));
			}
		}
		// In the edit and unchecked-browse states the page receives flags: autocheckflag when auto
		// check is on, and billBeginState. Every other state takes the change branch below.
		if (BillForm.STATE_EDIT_OLD_BILL.equalsIgnoreCase(bus.getCurrentFormState())
				|| BillForm.STATE_EDIT_NEW_BILL.equalsIgnoreCase(bus.getCurrentFormState())
				|| BillForm.STATE_BROWSE_UNCH.equalsIgnoreCase(bus.getCurrentFormState())) {

			if (isAutoCheck(bus)) {// 前端：表示只处理修改后自动审核的情况
				form.storeIntoPageBus("autocheckflag", "1");
			}

			// Only the exact value "y" keeps the current state as billBeginState; any other value
			// clears it.
			if (!"y".equals(Prefer.get("A3_SC_AutoNew_puIn"))) {// 取自动新增参数:是否自动新增采购入库单
				form.storeIntoPageBus("billBeginState", "");
			} else {// 单据初始状态
				form.storeIntoPageBus("billBeginState", form.getCurrentState(bus));
			}
		} else {

			// The change branch updates only the header fields listed here and the line custom
			// fields, leaving quantities and amounts untouched.
			String timestamp = bus.getString("ctimestamp");
			String cLinkman = bus.getString("cLinkman");
			String cAddTel = bus.getString("cAddTel");
			String cInvCode = bus.getString("cInvCode");
			String cFreightGUID = bus.getString("cFreightGUID");
			String dPayLimit = bus.getString("dPayLimit");
			String cRemark = bus.getString("cRemark");
			String cReviserGUID = bus.getString("cReviserGUID");
			List<Map<String, Object>> lines = bus.getList("list");

			// 判断变更是否并发
			if (!this.getDbService().isHasResult(
					"select 1 from ST_StkRecord o where o.cguid=? and o.ctimestamp=?", new Object[] { cGUID,
							timestamp })) {
				// Thrown when no ST_StkRecord row matches both this cGUID and the timestamp the
				// client loaded, meaning someone changed the record in the meantime.
				throw new CodeException("a3scm_puin_bill.changeCheck", new String[] {});
			}
			// The field list and the objects array use the same order, 0 to 7. The new timestamp
			// makes any later change that still carries the old one fail the check above.
			Crud crud = new Crud("ST_StkRecord");
			String field = "ctimestamp;cLinkman;cAddTel;cInvCode;cFreightGUID;dPayLimit;cRemark;cReviserGUID;";
			Object[] objects = new Object[8];
			// 生成新的ctimestamp
			objects[0] = SimpleKey.getInstance().genKey();
			objects[1] = cLinkman;
			objects[2] = cAddTel;
			objects[3] = cInvCode;
			objects[4] = cFreightGUID;
			objects[5] = dPayLimit;
			objects[6] = cRemark;
			objects[7] = cReviserGUID;
			crud.define(field, objects);
			crud.defineCondition("cGUID", new Object[] { cGUID });
			// 执行
			Eso eso = crud.getUpdateEso();
			DbSvr.getDbService(null).execute(eso);

			// Rows without a cGUID are skipped because they have no stored line to update. Each
			// stored line gets two updates: first its 20 custom fields, then its remark.
			for (Iterator iterator = lines.iterator(); iterator.hasNext();) {
				Map<String, Object> map = (Map<String, Object>) iterator.next();
				if ((null == map.get("cGUID")) || ("".equals(map.get("cGUID")))) {
					continue;
				}
				String cGUID1 = map.get("cGUID").toString();
				StringBuffer fileds = new StringBuffer();
				Object[] objs = new Object[20];
				// Builds the field names and values together. For example, i = 1 appends
				// "cDefine1;" and fills objs[0].
				for (int i = 1; i <= 20; i++) {
					fileds.append("cDefine" + i + ";");
					objs[i - 1] = map.get("cDefine" + i);
				}
				if ((cGUID1 == "") || (cGUID1 == null)) {
					continue;
				}
				Crud crudLine = new Crud("ST_StkRecordLine");
				crudLine.define(fileds.toString(), objs);
				crudLine.defineCondition("cGUID", new Object[] { cGUID1 });
				// 执行
				Eso eso1 = crudLine.getUpdateEso();
				DbSvr.getDbService(null).execute(eso1);
				// A null line remark is written as "" rather than null.
				String cRemark1 = map.get("cRemark") == null ? "" : map.get("cRemark").toString();
				// 修改备注字段
				Crud crudmark = new Crud("ST_StkRecordLine");
				crudmark.define("cRemark", new Object[] { cRemark1 });
				crudmark.defineCondition("cGUID", new Object[] { cGUID1 });
				// 执行
				Eso eso2 = crudmark.getUpdateEso();
				DbSvr.getDbService(null).execute(eso2);

			}
			
			// 操作成功消息提示
			form.sendMessage("变更操作成功");

			// 变更成功需要将状态变更为已审核
			form.setStateToShow("browseChecked");
			// 添加日志记录
			bus.log("操作:终止单据" + bus.getString("cBillCode"));
		}
		// When islist is "1" the payment amount and grid refresh are skipped.
		if (!"1".equals(bus.getString("islist"))) {
			updateWidgetFunction(form, bus);
		}
		
		log.info("单据保存完毕");
	}

	/** 审核,弃审相关方法 **/
	public void doBeforeCheck(AbstractForm form, DataMsgBus bus) {
		// Posts the bill's cGUID in the same order as batchcheck: inventory first, then stock.
		// Stock accounting here uses the bill's own database service.
		String billCode = bus.getString("cGUID");
		IaAccount ia = new IaAccount(this.getDbService());
		ia.doAccount(billCode);

		StockAccount sa = new StockAccount(DbSvr.getDbService(bill.getDbsvr()));
		sa.doAccount(billCode, false, true);
		bus.send("cAuditorGUID", (String) bus.getInSession("id"));
	}

	/**
	 * Writes the session user both to the bus and to the auditor widget, then refreshes the
	 * widgets unless islist is "1".
	 */
	public void doAfterCheck(AbstractForm form, DataMsgBus bus) {
		this.getCguidInBus(bus);
		String id = "";
		id = (String) bus.getInSession("id");
		bus.send("cAuditorGUID", id);
		form.updateWidgetValue("cAuditorGUID", id);
		if (!"1".equals(bus.getString("islist"))) {
			updateWidgetFunction(form, bus);
		}
	}

	/**
	 * Reverses in the opposite order to doBeforeCheck: stock first, then inventory.
	 */
	public void doBeforeUncheck(AbstractForm form, DataMsgBus bus) {
		String billCode = bus.getString("cGUID");
		StockAccount sa = new StockAccount(DbSvr.getDbService(bill.getDbsvr()));
		sa.doAccount(billCode, true, true);
		IaAccount ia = new IaAccount(this.getDbService());
		ia.doUnAccount(billCode);

		bus.send("cAuditorGUID", null);
		form.updateWidgetValue("cAuditorGUID", ""); // 这个操作已无意义，可以考虑不做，或者在审核状态处理的地方处理
	}

	public void doAfterUncheck(AbstractForm form, DataMsgBus bus) {
		if (!"1".equals(bus.getString("islist"))) {
			updateWidgetFunction(form, bus);
		}
	}

	/* 删除单据 */
	public void doBeforeDelete(AbstractForm form, DataMsgBus bus) {
		// Runs the same guard as update, but without calling getCguidInBus first.
		Map<String, Object> m = bill.getBillInfo(bus);
		this.checkCanUpdateOrDelete(bus, m);
	}

	@Override
	public void doAfterDelete(AbstractForm form, DataMsgBus bus) {

		// Removes everything linked to this bill's cGUID: payment bills via cInvGUID, payment
		// lines via cVouGUID, and settlement and temporary settlement rows via cHeadGUID.
		// bus.get("cGUID") must be present, or toString fails.
		Crud crudPayment = new Crud("AP_Payment");
		crudPayment.defineCondition("cInvGUID", new Object[] { bus.getString("cGUID") });
		// 执行
		Eso esodel = crudPayment.getDeleteEso();
		DbSvr.getDbService(null).execute(esodel);
		Crud crudPLine = new Crud("AP_PaymentLine");
		crudPLine.defineCondition("cVouGUID", new Object[] { bus.getString("cGUID") });
		// 执行
		Eso eso1 = crudPLine.getDeleteEso();
		DbSvr.getDbService(null).execute(eso1);
		bus.log("删除本单据生成的旧付款单信息成功！");

		Crud delerDL = new Crud("ST_StkRecordPayLine");
		delerDL.defineCondition("cHeadGUID", new Object[] { bus.get("cGUID").toString() });
		// 执行
		Eso esoDel = delerDL.getDeleteEso();
		DbSvr.getDbService(null).execute(esoDel);

		Crud crudTmpDel = new Crud("TMP_A3_StkRecordPayLine");
		crudTmpDel.defineCondition("cHeadGUID", new Object[] { bus.get("cGUID").toString() });
		// 执行
		Eso tmpEsoDl = crudTmpDel.getDeleteEso();
		DbSvr.getDbService(null).execute(tmpEsoDl);

		bus.log("删除本单据旧结算信息成功！");
	}

	@Override
	public void doBeforePreparemodify(AbstractForm form, DataMsgBus bus) {
		// Uses the same guard as update before the form enters edit mode.
		this.getCguidInBus(bus);
		Map<String, Object> m = bill.getBillInfo(bus);
		this.checkCanUpdateOrDelete(bus, m);
	}

	@Override
	public void doAfterPreparemodify(AbstractForm form, DataMsgBus bus) {
		// Unlike doAfterNew, the creator is taken from SecurityService here, and the bus is
		// updated as well as the widget.
		String id = SecurityService.getId();
		bus.send("cCreatorGUID", id);
		form.updateWidgetValue("cCreatorGUID", id);
		String iPriceType = "0".equalsIgnoreCase(Prefer.get("A3_SC_PriceRule_puIn")) ? "price" : "taxprice";
		form.storeIntoPageBus("iPriceType", iPriceType);
		form.storeIntoPageBus("DoTaxRate", Prefer.get("A3_SC_DoTaxRate_puIn"));
		Prefer.reLoad("U3_ST_PricePrecision");		
		String pp = Prefer.get("U3_ST_PricePrecision");
		form.storeIntoPageBus("ipriceprecision", pp);
		form.storeIntoPageBus("amtprecision", pp);
	}

	/**
	 * Change is allowed on audited bills, so only the creator rule is enforced here. A null
	 * session id becomes "", which never matches a stored creator; a null stored creator also
	 * fails the match.
	 */
	public void doBeforeCheckchange(AbstractForm form, DataMsgBus bus) {
		this.getCguidInBus(bus);
		Map<String, Object> m = bill.getBillInfo(bus);
		if (!this.canModifyOther(bus)) {
			String cCreatorGUID1 = (String) m.get("cCreatorGUID");
			Object cCreatorGUID2 = bus.getInSession("id");
			cCreatorGUID2 = cCreatorGUID2 == null ? "" : cCreatorGUID2.toString();
			if (!cCreatorGUID2.equals(cCreatorGUID1)) {
				throw new CodeException("a3scm_puin_bill.EditOtherBillState", new String[] {});

			}
		}
	}

	/**
	 * Records the current session user as reviser before the change is saved.
	 */
	public void doAfterCheckchange(AbstractForm form, DataMsgBus bus) {
		form.updateWidgetValue("cReviserGUID", bus.getInSession("id"));

	}

	/**
	 * Guards run in order: missing bill, audited, other user's bill when the preference forbids
	 * it, and existing cash records.
	 */
	private void checkCanUpdateOrDelete(DataMsgBus bus, Map<String, Object> m) {
		if (m == null) {
			throw new CodeException("a3scm_puin_bill.nobill1", new String[] {});
		}
		// A missing iAuditStatus is treated as not audited.
		boolean isAudited = CollectionUtil.getBoolean(m, "iAuditStatus", false);
		if (isAudited) {
			throw new CodeException("a3scm_puin_bill.isCanModAndDel", new String[] {});
		}

		if (!this.canModifyOther(bus)) {
			String cCreatorGUID1 = (String) m.get("cCreatorGUID");
			Object cCreatorGUID2 = bus.getInSession("id");
			cCreatorGUID2 = cCreatorGUID2 == null ? "" : cCreatorGUID2.toString();
			if (!cCreatorGUID2.equals(cCreatorGUID1)) {
				throw new CodeException("a3scm_puin_bill.EditOtherBillState", new String[] {});
			}
		}
		boolean isHasCash = this.getDbService().isExist("business_a3scm_puin_check.check_hasCash", bus);
		if (isHasCash) {
			throw new CodeException("a3scm_puin_bill.isHasCash", new String[] {});
		}
	}

	@SuppressWarnings("unchecked")
	private void checkAndFinishInputData(AbstractForm form, DataMsgBus bus, String formstate) {
		// The business date is checked before any row. A null list throws; an empty list passes
		// the loop and fails only for new bills, at the crodlength check below.
		checkIsRegularBusDate(bus);
		List<Map<String, Object>> saBillList = (List<Map<String, Object>>) bus.getList("list");
		// 单据必须包含多个存货
		if (saBillList == null) {
			throw new CodeException("a3scm_puin_gridfull", new String[] {});
		}
		String matName;
		int index;
		int crodlength = 0;
		Map<String, Object> one;
		for (index = 0; index < saBillList.size(); index++) {
			one = null;
			one = saBillList.get(index);
			// Rows with no material code are removed, and index steps back so the row that shifts
			// into this slot is not skipped. For example, [A, null, B]: removing at index 1 gives
			// [A, B], and index returns to 1, which is B.
			if (one.get("cMatCode") == null) {
				saBillList.remove(one);
				index--;
			} else {
				String GRID_COLUMNNUM = CollectionUtil.getStringFromMap(one, "GRID_COLUMNNUM");
				String ma = CollectionUtil.getStringFromMap(one, "cMatGUID");
				String scDate = bus.getValue("dDate").toString();

				Date inDate = DateUtil.str2Date(scDate);

				// 计量单位
				if ("".equals(one.get("cUnitGUID") == null ? "" : one.get("cUnitGUID").toString())) {
					// A null or empty unit raises an error carrying the row's GRID_COLUMNNUM.
					throw new CodeException("a3scm_puin_grid.isNoHascUnitGUID", new String[] { GRID_COLUMNNUM });
				}

				// A null or blank quantity counts as zero and is rejected. Only zero fails, so
				// negative quantities pass.
				BigDecimal num = BigDecimal.ZERO;
				if (one.get("iQTY") != null && !"".equals(one.get("iQTY").toString().trim())) {
					num = new BigDecimal(one.get("iQTY").toString());
				}
				if (num.signum() == 0) {
					throw new CodeException("a3scm_puin_grid.isNoiQTY", new String[] { GRID_COLUMNNUM });
				}

				BigDecimal unitnum = BigDecimal.ZERO;
				// A blank unit quantity counts as zero and is rejected, which guarantees a nonzero
				// divisor for the price below.
				if (!"".equals(one.get("iUnitQTY").toString().trim())) {
					unitnum = new BigDecimal(one.get("iUnitQTY").toString());
				}
				if (unitnum.signum() == 0) {
					throw new CodeException("a3scm_puin_grid.isNoiUnitQTY", new String[] { GRID_COLUMNNUM });
				}

				// 单位
				matName = (String) one.get("cMatName");
				BigDecimal cFactor = CollectionUtil.getBigDecimal(one, "iUnitQTY");
				// 给单位换算
				BigDecimal price = null;

				if (one.get("iAMT") != null && !one.get("iAMT").toString().equals("")) {
					int ms = Integer.valueOf(Prefer.get("U3_ST_PricePrecision"));
					// Unit price is amount divided by unit quantity, rounded HALF_UP to the
					// price-precision preference. For example, iAMT 100 with iUnitQTY 3 and
					// precision 2 gives 33.33.
					price = CollectionUtil.getBigDecimal(one, "iAMT").divide(cFactor, ms, RoundingMode.HALF_UP);
					one.put("iMUnitPrice", price);
				} else {
					// 置空建议作好一点
					one.put("iMUnitPrice", null);
				}

				String cBatchGUID = (String) one.get("cBatchGUID");
				Date dOverDate = CollectionUtil.getDate(one, "dOverDate");// 有效期至
				Boolean iBatchFlag = CollectionUtil.getBoolean(one, "iBatchFlag", false);// 有批号管理
				// For rows without batch management the batch is cleared in the row itself;
				// dOverDate is cleared only in the local variable.
				if (!iBatchFlag) {
					cBatchGUID = null;
					dOverDate = null;

					one.put("cBatchGUID", cBatchGUID);
				}

				CollectionUtil.getBoolean(one, "iGuaranteeFlag", false);

				if (iBatchFlag) {
					cBatchGUID = (String) one.get("cBatchGUID");
					String cStoreGUID = (String) one.get("cStoreGUID");
					String cMatGUID = (String) one.get("cMatGUID");

					// Only "" is excluded here; null batch or store values still reach the check.
					// The preference is reloaded before it is read.
					if (!"".equals(cBatchGUID) && !"".equals(cStoreGUID)) {
						Prefer.reLoad("A3_SC_BatchCheck");
						String batchCheck = Prefer.get("A3_SC_BatchCheck");// 发货时直接核对批号库存量

						// Throws only when all four conditions hold: inflag is "0", the preference
						// is "y", the warehouse has iCtrlStoreQTY 0, and there is no positive
						// ST_CurAccount quantity for this store, material and batch.
						if ("0".equals(bus.getValue("inflag").toString())// 暂时不支持发货批号库存
								&& ("y".equals(batchCheck)) // 参数：A3_SC_BatchCheck
								// 直接核对批号库存量
								&& getDbService()//
										.getNumberResult(
												"select iCtrlStoreQTY from CM_Storehouse where cGUID = ?",
												new Object[] { cStoreGUID }) //
										.intValue() == 0// 该仓库是否控制；0为不控制0
								&& getDbService()
										.getNumberResult(
												"select 1 from ST_CurAccount where iCurQuan > 0 and cStoreGUID = ? and cMatID = ? and cBatchGUID = ?",
												new Object[] { cStoreGUID, cMatGUID, cBatchGUID }) == null) {// 该仓库该存货该批号当前有库存则不严控，否则严控
							String rowNo = (String) one.get("GRID_COLUMNNUM");
							throw new CodeException("business_a3scm_sainout.overZeroStore", new String[] { rowNo });
						}
					}
				}
				// 自由项处理
				SaOutBillConductorPlugin plug = new SaOutBillConductorPlugin();
				plug.checkFree(one);
				// For new bills crodlength both numbers the kept rows from 0 and counts them.
				if ("new".equals(formstate)) {
					one.put("iNumber", crodlength++);
				}
			}
		}
		if ("new".equals(formstate) && crodlength == 0) {
			throw new CodeException("ST.BILL.EMPTY.LIST.ERR", new String[] {});
		}
	}

	/** 检查单据的业务日期是否合规范 **/
	private void checkIsRegularBusDate(DataMsgBus bus) {
		// A failure to read the SC initial period is rethrown as this bill's own error code. The
		// bill date is rejected when the period's begin date is after it.
		Date scDate = bus.getDate("dDate");
		Map m = null;
		try {
			m = ApUtil.getInitPeriodDate("SC");
		} catch (CodeException e) {
			throw new CodeException("a3scm_puin_getSCDate", new String[] {});
		}
		if (DateUtil.is1After2((Date) m.get("begin"), scDate))
			throw new CodeException("a3scm_puin_checkSCDate", new String[] {});
	}

	/**
	 * Only runs when a supplier is set. The payable amount is blanked when the query returns null;
	 * otherwise it is formatted with the amount precision, or 6 digits when that preference is
	 * null.
	 */
	public void updateWidgetFunction(AbstractForm form, DataMsgBus bus) {
		String cSupGUID = bus.getString("cSupGUID");
		if (!"".equals(cSupGUID) && cSupGUID != null) {
			Number n = this.getDbService().queryForNumber("business_a3scm_puin_util.updatePayAMT", bus);
			if (n == null) {
				form.updateWidgetValue("iPayAMT", "");
			} else {
				form.updateWidgetValue("iPayAMT", OutputFormatPlugin.getFmStringWithScale(n, OutputFormatPlugin
						.getPreferValue("U3_ST_AMTPrecision") == null ? 6 : Integer.valueOf(OutputFormatPlugin
						.getPreferValue("U3_ST_AMTPrecision")).intValue()), bus);
			}
			// gridload
			String cGUID = bus.getString("cGUID");
			// The grid is reloaded from the database only for a stored bill and never during save.
			if (!"".equals(cGUID) && cGUID != null) {
				if (!bus.isAction("save")) {
					form.updateWidgetValue("list", this.getDbService().queryForList("business_a3scm_puin_form.listsearch", new Object[] { cGUID }), bus);
				}
			}
		}

	}

	/**
	 * Only timestamp conflicts are remapped, carrying the current action's name; the last matching
	 * isAction wins. If no action matches, strError stays null. All other errors go to the parent
	 * handler.
	 */
	public CodeException onCodeException(AbstractForm form, DataMsgBus bus, CodeException e) {
		CodeException eRet = null;
		String strError = null;
		if ("db.TimeStampCheckError".equalsIgnoreCase(e.getErrorCode())) {
			if (bus.isAction("update"))
				strError = "修改";
			if (bus.isAction("check"))
				strError = "审核";
			if (bus.isAction("uncheck"))
				strError = "反审核";
			if (bus.isAction("delete"))
				strError = "删除";
			if (bus.isAction("save"))
				strError = "保存";
			eRet = new CodeException("a3scm_puin_bill.changeCheck1", new String[] { strError });
		} else
			eRet = super.onCodeException(form, bus, e);
		return eRet;
	}

	/**
	 * Does nothing unless isMS is true; doAfterSave always passes true, because it calls this only
	 * when the flag is "1".
	 */
	public void settleSaveAndCreatePayBill(DataMsgBus bus, boolean isMS) {
		if (!isMS) {
			return;
		}
		// Settlement lines for this bill are always deleted first, so each save rebuilds them from
		// scratch; the dialog's TMP rows (PayID) are read before they are deleted.
		String str = bus.getString("iPaymentTotal_F");
		Crud delerDL11 = new Crud("ST_StkRecordPayLine");
		delerDL11.defineCondition("cHeadGUID", new Object[] { bus.get("cGUID").toString() });
		// 执行
		Eso esoDel11 = delerDL11.getDeleteEso();
		// The counts i and j are used only to decide whether to log the deletion.
		int i = DbSvr.getDbService(null).execute(esoDel11);

		Crud crudTmpDel11 = new Crud("TMP_A3_StkRecordPayLine");
		crudTmpDel11.defineCondition("cHeadGUID", new Object[] { bus.get("cGUID").toString() });
		// 执行
		Eso tmpEsoDl11 = crudTmpDel11.getDeleteEso();
		String cGUIDs = bus.getString("PayID");
		List<Map<String, Object>> mapList = getDbService().queryForList("business_a3scm_puin_form.getSettleInfo", new Object[] { cGUIDs });
		int j = DbSvr.getDbService(null).execute(tmpEsoDl11);
		if (i != 0 || j != 0) {
			bus.log("删除本单据旧结算信息成功！");
		}

		// A settlement total that is null, "" or "0" skips creating rows and instead deletes the
		// old payment bills below.
		if (str != null && !"".equals(str) && !"0".equals(str)) {
			// The multi-settlement path needs PayID and a payflag other than "0". Its rows are
			// copied from the settlement query with the header GUID replaced; otherwise a single
			// line numbered "1" is built from the bus, with fresh keys for cGUID and cTimeStamp.
			if (cGUIDs != null && !"".equals(cGUIDs) && !"0".equals(bus.getString("payflag"))) {
				if (mapList != null) {
					// 修改多结算表，携带单据GUID
					for (Map map : mapList) {
						Crud crud2 = new Crud("ST_StkRecordPayLine");
						System.out.println(map.get("cGUID").toString());
						crud2.define("cGUID;cHeadGUID;iNumber;cSettleTypeGUID;iAMT;cPayBankActNub;cPayNoteNub;cTimeStamp", new Object[] {
								map.get("cGUID").toString(), bus.getString("cGUID"), map.get("iNumber"), map.get("cSettleTypeGUID"), map.get("iAMT"),
								map.get("cPayBankActNub"), map.get("cPayNoteNub"), map.get("cTimeStamp") });
						Eso eso2 = crud2.getInsertEso();
						// 循环并执行
						DbSvr dbService2 = DbSvr.getDbService(null);
						dbService2.execute(eso2);

					}
					bus.log("保存多结算数据信息成功！");
				}
			} else {
				// 保存单结算（新增）
				Crud crud2 = new Crud("ST_StkRecordPayLine");
				crud2.define("cGUID;cHeadGUID;iNumber;cSettleTypeGUID;iAMT;cPayBankActNub;cPayNoteNub;cTimeStamp", new Object[] {
						SimpleKey.getInstance().genKey(null), bus.getString("cGUID"), "1", bus.getString("cPaySettleTypeGUID"), bus.getString("iPaymentTotal_F"),
						bus.getString("cPayBankActNub"), bus.getString("cPayNoteNub"), SimpleKey.getInstance().genKey(null) });
				Eso eso2 = crud2.getInsertEso();
				// 执行
				DbSvr dbService2 = DbSvr.getDbService(null);
				dbService2.execute(eso2);
				bus.log("保存单结算数据信息成功！");
			}

			// Payment bills are regenerated only when settlement rows were written in this call.
			createPayBill(bus);
			bus.log("结算生成付款单信息成功！");
			return;
		}
		else {
			Crud crudPayment = new Crud("AP_Payment");
			crudPayment.defineCondition("cInvGUID", new Object[] { bus.getString("cGUID") });
			// 执行
			Eso esodel = crudPayment.getDeleteEso();
			int i1 = DbSvr.getDbService(null).execute(esodel);
			Crud crudPLine = new Crud("AP_PaymentLine");
			crudPLine.defineCondition("cVouGUID", new Object[] { bus.getString("cGUID") });
			// 执行
			Eso eso1 = crudPLine.getDeleteEso();
			int j1 = DbSvr.getDbService(null).execute(eso1);
			if (i1 != 0 || j1 != 0) {
				bus.log("删除本单据生成的旧付款单信息成功！");
			}

		}
	}

	@SuppressWarnings("rawtypes")
	public void createPayBill(DataMsgBus bus) {

		// hjAmt is the sum of the bill lines' itotal and becomes each payment line's voucher
		// amount.
		String sq = "select sum(itotal) hjAMT from ST_StkRecordLine sl where sl.cHeadGUID=?";
		String hjAmt = this.getDbService().getStringResult(sq, new Object[] { bus.getString("cGUID") });
		Crud crudPayment = new Crud("AP_Payment");
		crudPayment.defineCondition("cInvGUID", new Object[] { bus.getString("cGUID") });
		// 执行
		Eso esodel = crudPayment.getDeleteEso();
		// Old payment bills and lines for this bill are deleted first, so repeated saves do not
		// pile up payments.
		int i2 = DbSvr.getDbService(null).execute(esodel);
		Crud crudPLine = new Crud("AP_PaymentLine");
		crudPLine.defineCondition("cVouGUID", new Object[] { bus.getString("cGUID") });
		// 执行
		Eso eso1 = crudPLine.getDeleteEso();
		int j2 = DbSvr.getDbService(null).execute(eso1);
		if (i2 != 0 || j2 != 0) {
			bus.log("删除本单据生成的旧付款单信息成功！");
		}

		List<Map<String, Object>> mapList = getDbService().queryForList("business_a3scm_puin_form.getSettleInfo1", new Object[] { bus.getString("cGUID") });
		if (mapList != null) {

			// One payment bill is created per settlement row, and all four amount fields carry
			// that row's iAMT. Each one gets a fresh bus so that no field carries over from the
			// previous payment.
			for (Map thisMap : mapList) {
				DataMsgBus bus_NEW = new DataMsgBus();
				List<Map<String, Object>> saBillList = new ArrayList<Map<String, Object>>();

				String creatorId = SecurityService.getId();
				Map<String, Object> one = new HashMap<String, Object>();
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();// 存放付款单表体数据

				// 表头数据
				bus_NEW.send("cVouCode", "FK" + PuOutStockBillConductor.nextPayCodeTime());
				bus_NEW.send("dVouDate", bus.getString("dDate"));
				bus_NEW.send("cSettleTypeGUID", thisMap.get("cSettleTypeGUID"));// 结算
				bus_NEW.send("iPayAMT", thisMap.get("iAMT"));
				bus_NEW.send("iPayAMT_F", thisMap.get("iAMT"));
				bus_NEW.send("iCheckAMT", thisMap.get("iAMT"));
				bus_NEW.send("iCheckAMT_F", thisMap.get("iAMT"));
				bus_NEW.send("cOrgCode", thisMap.get("cPayNoteNub"));// 票据号
				bus_NEW.send("cBankAcctNub", thisMap.get("cPayBankActNub"));// 银行帐号
				bus_NEW.send("cSupGUID", bus.getString("cSupGUID"));
				bus_NEW.send("cDeptGUID", bus.getString("cDeptGUID"));
				bus_NEW.send("cEmpGUID", bus.getString("cEmpGUID"));
				bus_NEW.send("iRedFlag", 0);
				bus_NEW.send("iStatus", 1);
				bus_NEW.send("iInitFlag", 0);
				bus_NEW.send("cFlag", "AP");
				bus_NEW.send("cCreatorGUID", creatorId);
				bus_NEW.send("cInvGUID", bus.getString("cGUID"));
				bus_NEW.send("iAuditStatus", 1);
				bus_NEW.send("xjbz", "1");// 付款、收款新建单据标记用到的路径
				list = new ArrayList<Map<String, Object>>();
				Map<String, Object> oneForm = new HashMap<String, Object>();
				oneForm.put("cVouKind", "010");
				oneForm.put("cVouGUID", bus.getString("cGUID"));
				oneForm.put("cVouCode", bus.getString("cBillCode"));
				oneForm.put("dVouDate", bus.getString("dDate"));
				oneForm.put("iVouAMT", hjAmt);
				oneForm.put("iAMT", thisMap.get("iAMT"));
				oneForm.put("cRemark", bus.getString("cRemark"));
				list.add(oneForm);
				bus_NEW.send("list", list);
				// The payment is submitted as a new bill save through the payment form service,
				// with iAuditStatus 1 already set in its header.
				bus_NEW.setNewAction("save");
				bus_NEW.setBusFormState("editnewbill");
				AbstractForm.callFormSubmitService("business_a3scm_payment_apDetail_form", bus_NEW, true);
			}
		}
	}

}
