/*
 * Handles the stock-out bill's lifecycle actions (new, save, check, uncheck, delete, modify,
 * change) and the list's batch check and uncheck. It shares state with the form through the
 * DataMsgBus pb and the page bus. Checking posts the bill to the inventory account (IaAccount) and
 * the stock account (StockAccount), then sets the auditor. Unchecking undoes the stock account
 * first, then the inventory account, and clears the auditor. Before a save, rows are validated and
 * cleaned, then the header and lines are numbered. Update, delete and modify first pass
 * checkCanUpdateOrDelete, and a change save on an audited bill writes back only a few header
 * fields and line fields, guarded by a timestamp check.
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
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @description 出库单据各动作前后的处理
 */
public class PuOutStockBillConductor extends BillActionBeforeAfterConductor
		implements SubmitListener {
	/**
	 * Logger used only for the message at the end of doAfterSave.
	 */
	private static final Log log = LogFactory.getLog(PuInStockBillConductor.class);
	/**
	 * Set through setValue; both batch branches of doSubmitAction run it after posting, so it must
	 * be configured before any batch action arrives.
	 */
	private SqlInfo checksql; // checksql 批量审核、反审核时执行的sql语句

	/**
	 * Only the "checksql" key is recognised and turned into a SqlInfo by createSqlWithId; any
	 * other key is ignored.
	 */
	public void setValue(String key, String value) {
		if ("checksql".equals(key)) {
			this.checksql = createSqlWithId(value);
		}
	}

	/**
	 * Batch counterparts of check and uncheck for the list: each verifies the bill's state, posts
	 * or reverses the accounts for the bill in cGUID, then runs checksql with the bus values. Any
	 * other action does nothing.
	 */
	public void doSubmitAction(AbstractForm form, DataMsgBus pb) {
		DbSvr dao = getDbService();
		if (pb.isAction("batchcheck")) {
			checkIsCanCheck(pb);
			// The auditor and a fresh timestamp are sent before posting the inventory account and
			// then the stock account.
			pb.send("cAuditorGUID", SecurityService.getId());
			pb.send("cTimeStamp", SimpleKey.getInstance().genKey());
			(new IaAccount(getDbService())).doAccount(pb.getString("cGUID"));
			(new StockAccount(getDbService())).doAccount(pb.getString("cGUID"),
					false, true);
			// Re-sends cAuditorGUID from the session id just before checksql runs, so the
			// statement sees the session user.
			pb.send("cAuditorGUID", (String) pb.getInSession("id"));
			dao.execute(this.checksql.getEso(pb));
		} else if (pb.isAction("batchUncheck")) {
			// The bill must be audited and not vouched; the stock account is undone before the
			// inventory account, the reverse of the check order.
			checkIsCanUnCheck(pb);
			String cguid = pb.getString("cGUID");
			(new StockAccount(getDbService())).doAccount(cguid, true, true);
			(new IaAccount(getDbService())).doUnAccount(cguid);
			// The auditor is cleared both in the bus, for checksql, and on the form widget.
			pb.send("cAuditorGUID", null);
			form.updateWidgetValue("cAuditorGUID", "");
			dao.execute(this.checksql.getEso(pb));
		}
	}

	/**
	 * 根据偏好设置返回参数
	 */
	public Map<String,String> initPreference(AbstractForm form, DataMsgBus pb) {
		// Both CSEPUReturn preferences are returned under the keys isAutoCheck and canModifyOther,
		// which the two private methods below read back through bill.getPreference.
		String canModifyOther = Prefer.get("A3_SC_AltSelf_CSEPUReturn");
		String isAutoCheck = Prefer.get("A3_SC_AutoCheck_CSEPUReturn");
		Map map = new HashMap();
		map.put("isAutoCheck", isAutoCheck);
		map.put("canModifyOther", canModifyOther);
		return map;
	}

	/**
	 * Only the exact value "n" turns auto check off; null, "y" or any other value counts as on.
	 */
	private boolean isAutoCheck(DataMsgBus pb) {
		Object auto = this.bill.getPreference(pb, "isAutoCheck");
		if ("n".equals(auto)) {
			return false;
		}
		return true;
	}

	/**
	 * As with isAutoCheck, anything but "n", including a missing value, allows editing other
	 * users' bills.
	 */
	private boolean canModifyOther(DataMsgBus pb) {
		Object canModify = this.bill.getPreference(pb, "canModifyOther");
		if ("n".equals(canModify)) {
			return false;
		}
		return true;
	}

	/**
	 * 检查单据是否是已审核状态
	 * 
	 * @param pb
	 */
	private void checkIsCanCheck(DataMsgBus pb) {
		// Fails when the named check_isChecked query finds a row, so an already audited bill is
		// not posted a second time.
		boolean isHasChecked = getDbService().isExist(
				"business_a3scm_puin_check.check_isChecked", pb);
		if (isHasChecked) {
			throw new CodeException("a3scm_puin_bill.isHasChecked", new String[0]);
		}
	}

	/**
	 * The checked test runs first, so an unaudited bill reports isHasChecked1 before the voucher
	 * query is ever run.
	 */
	private void checkIsCanUnCheck(DataMsgBus pb) {
		boolean isHasChecked = getDbService().isExist(
				"business_a3scm_puin_check.check_isChecked", pb);
		if (!isHasChecked) {
			throw new CodeException("a3scm_puin_bill.isHasChecked1", new String[0]);
		}
		boolean isVouched = getDbService().isExist(
				"business_a3scm_puin_check.check_isVouched", pb);
		if (isVouched) {
			throw new CodeException("a3scm_puin_bill.isHasVouched", new String[0]);
		}
	}

	/**
	 * 新增之后设置制单人及价格、精度相关的偏好值
	 */
	public void doAfterNew(AbstractForm form, DataMsgBus pb) {
		// The price type is "price" when A3_SC_PriceRule_CSEPUIn equals "0" ignoring case, and
		// "taxprice" for any other value including null.
		form.updateWidgetValue("cCreatorGUID", pb.getInSession("id"));
		form.storeIntoPageBus("iPriceType", 
				"0".equalsIgnoreCase(Prefer.get("A3_SC_PriceRule_CSEPUIn")) ? "price" : "taxprice");
		form.storeIntoPageBus("DoTaxRate", 
				Prefer.get("A3_SC_DoTaxRate_CSEPUIn"));
		// The precision preference is reloaded before it is read, and the same value feeds both
		// price and amount precision on the page bus.
		Prefer.reLoad("U3_ST_PricePrecision");
		String preci = Prefer.get("U3_ST_PricePrecision");
		form.storeIntoPageBus("ipriceprecision", preci);
		form.storeIntoPageBus("amtprecision", preci);
	}

	public void doAfterLoad(AbstractForm form, DataMsgBus pb) {
	}

	/**
	 * Dispatches on form state: a new bill runs doBeforeSaveNew, then validation with flag "new";
	 * an existing bill runs the update checks, then validation with "old". Any other state skips
	 * both and only renumbers lines.
	 */
	public void doBeforeSave(AbstractForm form, DataMsgBus pb) {
		if (BillForm.STATE_EDIT_NEW_BILL.equalsIgnoreCase(pb.getCurrentFormState())) {
			doBeforeSaveNew(form, pb);
			checkAndFinishInputData(form, pb, "new");
		} else if (BillForm.STATE_EDIT_OLD_BILL.equalsIgnoreCase(pb
				.getCurrentFormState())) {
			doBeforeUpdate(form, pb);
			checkAndFinishInputData(form, pb, "old");
		}
		
		// A new header iNumber is generated for a new bill. Lines are then renumbered from 1 in
		// list order, e.g. three rows get 1, 2, 3. This overrides the 0-based numbers set during
		// validation.
		if (BillForm.STATE_EDIT_NEW_BILL.equalsIgnoreCase(pb.getCurrentFormState())) {
			pb.send("iNumber", BusinessKey.initAsNamedKey("ST_CKD_INUMBER", 8)
					.genKey(null));
		}
		List list = pb.getList("list");
		if (list != null && !list.isEmpty()) {
			for (int i = 0; i < list.size(); i++) {
				((Map) list.get(i)).put("iNumber", Integer.valueOf(i + 1));
			}
		}

	}

	public void doBeforeSaveNew(AbstractForm form, DataMsgBus pb) {
	}

	/**
	 * Calls getCguidInBus before loading the stored bill. checkCanUpdateOrDelete then rejects a
	 * missing, audited or cash-linked bill, or another user's bill when the preference forbids it.
	 */
	public void doBeforeUpdate(AbstractForm form, DataMsgBus pb) {
		getCguidInBus(pb);
		Map<String, Object> billInfo = this.bill.getBillInfo(pb);
		checkCanUpdateOrDelete(pb, billInfo);
	}

	/**
	 * 保存完毕<br>
	 * 非编辑状态下更新单头及表体可变更的字段；否则按偏好设置自动审核、自动新增标志<br>
	 */
	public void doAfterSave(AbstractForm form, DataMsgBus pb) {
		// Empty when cGUID is absent, so the timestamp query below finds no row and changeCheck is
		// thrown.
		String cGUId = pb.getValue("cGUID") == null ? "" : pb.getValue("cGUID")
				.toString();
		// Any state other than edit-old, edit-new and browse-unchecked is treated as a change save
		// on an audited bill; those three states go to the auto-check and auto-new branch.
		if (!BillForm.STATE_EDIT_OLD_BILL.equalsIgnoreCase(pb
				.getCurrentFormState())
				&& !BillForm.STATE_EDIT_NEW_BILL.equalsIgnoreCase(pb
						.getCurrentFormState())
				&& !BillForm.STATE_BROWSE_UNCH.equalsIgnoreCase(pb
						.getCurrentFormState())) {
			// Null header values are sent as empty strings.
			String ctimestamp = pb.getString("ctimestamp");
			String cLinkman = pb.getString("cLinkman") == null ? "" : pb
					.getString("cLinkman");
			String cAddTel = pb.getString("cAddTel") == null ? "" : pb
					.getString("cAddTel");
			String cFreightGUID = pb.getString("cFreightGUID") == null ? ""
					: pb.getString("cFreightGUID");
			String cRemark = pb.getString("cRemark") == null ? "" : pb
					.getString("cRemark");
			String cReviserGUID = pb.getString("cReviserGUID") == null ? "" : pb
					.getString("cReviserGUID");
			List list = pb.getList("list");

			// The stored ctimestamp must still equal the one the form loaded; otherwise
			// changeCheck is thrown before anything is written.
			if (!getDbService().isHasResult(
					"select 1 from ST_StkRecord o where o.cguid=? and o.ctimestamp=?",
					new Object[] { cGUId, ctimestamp })) {
				throw new CodeException("a3scm_puin_bill.changeCheck",
						new String[0]);
			}
			// 单头字段
			// ST_StkRecord
			Crud crud = new Crud("ST_StkRecord");
			// Only these six header columns are updated, and a new ctimestamp is written, so a
			// later change save still carrying the old one fails the check above.
			crud.define(
					"ctimestamp;cLinkman;cAddTel;cFreightGUID;cRemark;cReviserGUID;",
					new Object[] { SimpleKey.getInstance().genKey(), cLinkman,
							cAddTel, cFreightGUID, cRemark, cReviserGUID });
			crud.defineCondition("cGUID", new Object[] { cGUId });
			Eso eso = crud.getUpdateEso();
			DbSvr.getDbService(null).execute(eso);
			// Rows without a cGUID are skipped, so lines added during a change are not written
			// here.
			for (Map<String, Object> rowMap : (List<Map<String, Object>>) list) {
				if (null == rowMap.get("cGUID")
						|| "".equals(rowMap.get("cGUID"))) {
					continue;
				}
				String cFGUID = rowMap.get("cGUID").toString();
				StringBuffer offset = new StringBuffer();
				// Builds a ';'-separated list of cDefine1 to cDefine20 and a parallel value array:
				// index i-1 holds cDefinei, e.g. cDefine3 goes to nameArr[2].
				Object[] nameArr = new Object[20];

				for (int i = 1; i <= 20; i++) {
					offset.append("cDefine" + i + ";");
					nameArr[i - 1] = rowMap.get("cDefine" + i);
				}
				if (cFGUID != "" && cFGUID != null) {
					// Custom fields and the line remark are written in two separate updates on the
					// same line row; a null remark is written as "".
					Crud crud2 = new Crud("ST_StkRecordLine");
					crud2.define(offset.toString(), nameArr);
					crud2.defineCondition("cGUID", new Object[] { cFGUID });

					Eso eso2 = crud2.getUpdateEso();
					DbSvr.getDbService(null).execute(eso2);

					Crud crud3 = new Crud("ST_StkRecordLine");
					crud3.define("cRemark", new Object[] { rowMap.get("cRemark") == null ? "" : rowMap
							.get("cRemark").toString() });

					crud3.defineCondition("cGUID", new Object[] { cFGUID });
					Eso eso3 = crud3.getUpdateEso();
					DbSvr.getDbService(null).execute(eso3);
				}
			}
			// After the change the form shows a success message and switches to the browseChecked
			// state.
			form.sendMessage("变更操作成功");
			form.setStateToShow("browseChecked");
			pb.log("操作:终止单据" + pb.getString("cBillCode"));
		} else {
			// Auto check sets a page-bus flag. When A3_SC_AutoNew_CSEPUReturn is exactly "y" the
			// current state is stored as billBeginState; otherwise billBeginState is emptied.
			if (isAutoCheck(pb)) {
				form.storeIntoPageBus("autocheckflag", "1");
			}
			if ("y".equals(Prefer.get("A3_SC_AutoNew_CSEPUReturn"))) {
				form.storeIntoPageBus("billBeginState", form.getCurrentState(pb));
			} else {
				form.storeIntoPageBus("billBeginState", "");
			}
		}
		
		log.info("单据保存完毕");
	}

	/**
	 * 审核之前记存货账及库存账<br>
	 * 并设置审核人<br>
	 */
	public void doBeforeCheck(AbstractForm form, DataMsgBus pb) {
		(new IaAccount(getDbService())).doAccount(pb.getString("cGUID"));
		(new StockAccount(DbSvr.getDbService(this.bill.getDbsvr()))).doAccount(
				pb.getString("cGUID"), false, true);
		// The inventory account is posted before the stock account, and here the stock account
		// uses the bill's own dbsvr; the auditor is then the session user.
		pb.send("cAuditorGUID", (String) pb.getInSession("id"));
	}

	/**
	 * When the action did not come from the list (islist is not "1"), the pay amount and lines are
	 * refreshed through updateWidgetFunction.
	 */
	public void doAfterCheck(AbstractForm form, DataMsgBus pb) {
		getCguidInBus(pb);
		String tempC = (String) pb.getInSession("id");
		pb.send("cAuditorGUID", tempC);
		form.updateWidgetValue("cAuditorGUID", tempC);
		if (!"1".equals(pb.getString("islist"))) {
			updateWidgetFunction(form, pb);
		}
	}

	/**
	 * 反审核之前，<br>
	 * 撤销库存账及存货账，并清空审核人
	 */
	public void doBeforeUncheck(AbstractForm form, DataMsgBus pb) {
		// Reverses doBeforeCheck in the opposite order with the bill's dbsvr. Unlike the batch
		// path, it runs no checked or vouched query.
		String cguid = pb.getString("cGUID");
		(new StockAccount(DbSvr.getDbService(this.bill.getDbsvr()))).doAccount(cguid,
				true, true);
		(new IaAccount(getDbService())).doUnAccount(cguid);
		pb.send("cAuditorGUID", null);
		form.updateWidgetValue("cAuditorGUID", "");
	}

	/**
	 * Unchecks started from the list skip the form refresh.
	 */
	public void doAfterUncheck(AbstractForm form, DataMsgBus pb) {
		if (!"1".equals(pb.getString("islist"))) {
			updateWidgetFunction(form, pb);
		}
	}

	/**
	 * 删除之前
	 * 
	 */
	public void doBeforeDelete(AbstractForm form, DataMsgBus pb) {
		// Delete uses the same guard as update and modify, without calling getCguidInBus first.
		Map<String, Object> billInfo = this.bill.getBillInfo(pb);
		checkCanUpdateOrDelete(pb, billInfo);
	}

	public void doAfterDelete(AbstractForm form, DataMsgBus pb) {
	}

	/**
	 * 修改之前，做检查，是否可以进行正常的修改
	 */
	public void doBeforePreparemodify(AbstractForm form, DataMsgBus pb) {
		// Runs before edit mode opens, so a bill that may not be changed is rejected before any
		// editing starts.
		getCguidInBus(pb);
		Map<String, Object> billInfo = this.bill.getBillInfo(pb);
		checkCanUpdateOrDelete(pb, billInfo);
	}

	public void doAfterPreparemodify(AbstractForm form, DataMsgBus pb) {
		// On entering edit, cCreatorGUID becomes the current user from SecurityService, and price
		// type and precision are set up as in doAfterNew.
		String userid = SecurityService.getId();
		pb.send("cCreatorGUID", userid);
		form.updateWidgetValue("cCreatorGUID", userid);
		form.storeIntoPageBus("iPriceType", 
				"0".equalsIgnoreCase(Prefer.get("A3_SC_PriceRule_CSEPUIn")) ? "price" : "taxprice");
		form.storeIntoPageBus("DoTaxRate", 
				Prefer.get("A3_SC_DoTaxRate_CSEPUIn"));
		Prefer.reLoad("U3_ST_PricePrecision");
		String preci = Prefer.get("U3_ST_PricePrecision");
		form.storeIntoPageBus("ipriceprecision", preci);
		form.storeIntoPageBus("amtprecision", preci);
	}

	/**
	 * A change on an audited bill checks only ownership. When canModifyOther is off, the session
	 * user must equal the bill's cCreatorGUID, and a missing session id compares as "" and fails.
	 */
	public void doBeforeCheckchange(AbstractForm form, DataMsgBus pb) {
		getCguidInBus(pb);
		Map<String, Object> billInfo = this.bill.getBillInfo(pb);
		if (!canModifyOther(pb)) {
			// 检查
			String cCreatorGUID = (String) billInfo.get("cCreatorGUID");
			Object usercuid = pb.getInSession("id");
			String userId = usercuid == null ? "" : usercuid.toString();
			if (!userId.equals(cCreatorGUID)) {
				throw new CodeException("a3scm_puin_bill.EditOtherBillState",
						new String[0]);
			}
		}
	}

	public void doAfterCheckchange(AbstractForm form, DataMsgBus pb) {
		// The reviser shown is the session user; the change branch of doAfterSave saves
		// cReviserGUID from the bus.
		Object id = pb.getInSession("id");
		form.updateWidgetValue("cReviserGUID", id);
	}

	/**
	 * <p>
	 * 1.单据是否存在 <br>
	 * 2.单据是否是审核状态<br>
	 * 3.偏好是否允许修改他人单据<br>
	 * 4.是否已有收付款<br>
	 * </p>
	 * 
	 * @param pb
	 * @param billInfo
	 */
	private void checkCanUpdateOrDelete(DataMsgBus pb,
			Map<String, Object> billInfo) {
		// The checks run in the listed order, so the first failing rule decides the message; a
		// missing iAuditStatus counts as not audited.
		if (billInfo == null) {
			throw new CodeException("a3scm_puin_bill.nobill1", new String[0]);
		}
		if (CollectionUtil.getBoolean(billInfo, "iAuditStatus", false)) {
			throw new CodeException("a3scm_puin_bill.isCanModAndDel",
					new String[0]);
		}
		if (!canModifyOther(pb)) {
			// 检查
			String cCreatorGUID = (String) billInfo.get("cCreatorGUID");
			Object usercuid = pb.getInSession("id");
			String userId = usercuid == null ? "" : usercuid.toString();
			if (!userId.equals(cCreatorGUID)) {
				throw new CodeException("a3scm_puin_bill.EditOtherBillState",
						new String[0]);
			}
		}
		// The cash-record test runs last, through the named check_hasCash query with the bus
		// values.
		if (getDbService().isExist("business_a3scm_puin_check.check_hasCash",
				pb)) {
			throw new CodeException("a3scm_puin_bill.isHasCash", new String[0]);
		}
	}

	/**
	 * 检查并构造数据
	 * 
	 * @param bus
	 * @param flag
	 */
	private void checkAndFinishInputData(AbstractForm formDto, DataMsgBus bus,
			String flag) {
		// The business date is checked before any row. A null list fails with gridfull, while an
		// empty list passes the loop and fails only for new bills, with ST.BILL.EMPTY.LIST.ERR.
		checkIsRegularBusDate(bus);
		int intendNum = 0;
		List list = bus.getList("list");
		if (list == null) {
			throw new CodeException("a3scm_puin_gridfull", new String[0]);
		}

		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> map = (Map) list.get(i);
			// Rows without cMatCode are removed from the bus list itself, so they are not saved.
			if (map.get("cMatCode") == null) {
				list.remove(map);
				// 删除后下一行移到当前位置
				i--;
			} else {
				String columNoTip = CollectionUtil.getStringFromMap(map,
						"GRID_COLUMNNUM");
				String matguid = CollectionUtil.getStringFromMap(map, "cMatGUID");
				Date date1 = DateUtil.str2Date(bus.getValue("dDate").toString());
				// 第 2 行 没有选择计量单位。
				String cUnitGUID = map.get("cUnitGUID") == null ? "" : map.get(
						"cUnitGUID").toString();

				// A missing or empty unit fails, with the row's GRID_COLUMNNUM as the message
				// argument.
				if ("".equals(cUnitGUID)) {
					throw new CodeException("a3scm_puin_grid.isNoHascUnitGUID",
							new String[] { columNoTip });
				}
				// 1.非空校验.[U3] 第 2 行 数量 中不能为空或者为 0。
				BigDecimal qty = BigDecimal.ZERO;
				// A missing or blank iQTY is treated as zero and rejected; a non-numeric value
				// makes the BigDecimal constructor throw NumberFormatException.
				String iQtyStr = map.get("iQTY") == null ? "" : map.get("iQTY").toString();
				if (!"".equals(iQtyStr.trim())) {
					qty = new BigDecimal(iQtyStr);
				}
				if (qty.signum() == 0) {
					throw new CodeException("a3scm_puin_grid.isNoiQTY",
							new String[] { columNoTip });
				}
				// The unit quantity must also be non-zero, since it is the divisor for the unit
				// price below.
				BigDecimal uQty = BigDecimal.ZERO;
				String iUQtyStr = map.get("iUnitQTY").toString();
				if (!"".equals(iUQtyStr.trim())) {
					uQty = new BigDecimal(iUQtyStr);
				}
				if (uQty.signum() == 0) {
					throw new CodeException("a3scm_puin_grid.isNoiUnitQTY",
							new String[] { columNoTip });
				}

				// 4.单价自动计算(单价=金额/主计量单位数量)
				String cMatCode = (String) map.get("cMatName");
				// 主计量单位数量
				BigDecimal munitQty = CollectionUtil.getBigDecimal(map, "iUnitQTY");
				// iMUnitPrice = iAMT / iUnitQTY rounded HALF_UP to the U3_ST_PricePrecision scale,
				// e.g. 10 over 3 at precision 2 gives 3.33; a missing or empty amount clears the
				// price.
				if (map.get("iAMT") == null || map.get("iAMT").toString().equals("")) {
					map.put("iMUnitPrice", null);
				} else {
					int amtPrecision = Integer.valueOf(Prefer.get("U3_ST_PricePrecision"));
					BigDecimal iPri = CollectionUtil.getBigDecimal(map, "iAMT")
							.divide(munitQty, amtPrecision, RoundingMode.HALF_UP);
					map.put("iMUnitPrice", iPri);
				}

				String cBatchGUID1 = (String) map.get("cBatchGUID");
				Date date = CollectionUtil.getDate(map, "dOverDate");
				boolean iBatchFlag = CollectionUtil.getBoolean(map, "iBatchFlag",
						false);
				// Without batch management the batch is cleared, so the batch-balance check below
				// is skipped for this row.
				if (!iBatchFlag) {
					map.put("cBatchGUID", null);
					cBatchGUID1 = null;
				}

				boolean iGuaranteeFlag = CollectionUtil.getBoolean(map,
						"iGuaranteeFlag", false);

				// 启用批次管理时检查批次结存
				if (iBatchFlag) {
					// 获取[批号]、[仓库]
					String cBatchGUID = (String) map.get("cBatchGUID");
					String cStoreGUID = (String) map.get("cStoreGUID");
					String cMatGUID = (String) map.get("cMatGUID");
					// Applies only to outgoing bills (inflag "0") with A3_SC_BatchCheck set to "y"
					// and a storehouse whose iCtrlStoreQTY is 0. If no ST_CurAccount row has a
					// positive quantity for that store, material and batch, overZeroStore is
					// thrown.
					if (!"".equals(cBatchGUID) && !"".equals(cStoreGUID)) {
						int iCtrlStoreQTY = 0;
						String checkSign = "";
						String bathcChecks = "A3_SC_BatchCheck";
						Prefer.reLoad(bathcChecks);
						String batchCheck = Prefer.get(bathcChecks);
						String flagBus = bus.getValue("inflag").toString();
						if ("0".equals(flagBus) && "y".equals(batchCheck)) {// 出库的时候
																			// 获取仓库是否获取数量管控
							iCtrlStoreQTY = getDbService()
									.getNumberResult(
											"select iCtrlStoreQTY from CM_Storehouse where cGUID = ?",
											new Object[] { cStoreGUID })
									.intValue();
							// 仓库未管控数量且启用批次检查时，该批次须有正结存
							if ((iCtrlStoreQTY == 0 && "y".equals(batchCheck))) {
								Number re = getDbService()
										.getNumberResult(
												"select 1 from ST_CurAccount where iCurQuan > 0 and cStoreGUID = ? and cMatID = ? and cBatchGUID = ?",
												new Object[] { cStoreGUID,
														cMatGUID, cBatchGUID });
								if (re == null) {
									checkSign = "y";
								}
							}
						}
						// 2.如果检测标志位为y 的时候
						if ("y".equals(checkSign)) {
							String argInt = (String) map.get("GRID_COLUMNNUM");
							throw new CodeException(
									"business_a3scm_sainout.overZeroStore",
									new String[] { argInt });
						}
					}
				}
				// Further per-row checks are delegated to SaOutBillConductorPlugin.checkFree.
				new SaOutBillConductorPlugin().checkFree(map);

				// intendNum counts kept rows only for new bills, so an old bill left with no rows
				// is not rejected here.
				if ("new".equals(flag)) {
					map.put("iNumber", intendNum++);
				}
			}
		}
		if ("new".equals(flag) && intendNum == 0) {
			throw new CodeException("ST.BILL.EMPTY.LIST.ERR", new String[0]);
		}
	}

	/**
	 * 检查业务日期是否早于期初日期，是则抛出异常
	 */
	private void checkIsRegularBusDate(DataMsgBus pb) {
		// A failure reading the SC initial period is rethrown as getSCDate. checkSCDate is thrown
		// when DateUtil.is1After2 finds the period start after dDate.
		Date date = pb.getDate("dDate");
		Date startDate = null;
		try {
			Map map = ApUtil.getInitPeriodDate("SC");
			startDate = (Date) map.get("begin");
		} catch (CodeException e) {
			throw new CodeException("a3scm_puin_getSCDate",
					new String[0]);
		}
		if (DateUtil.is1After2(startDate, date)) {
			throw new CodeException("a3scm_puin_checkSCDate",
					new String[0]);
		}
	}

	/**
	 * 参照供应商之后更新付款金额、表体的值
	 * 
	 * @param formDto
	 * @param pb
	 */
	public void updateWidgetFunction(AbstractForm formDto, DataMsgBus pb) {
		// Nothing is refreshed without a supplier. The pay amount comes from the named
		// updatePayAMT query and is formatted to U3_ST_AMTPrecision decimals, or 6 when unset; a
		// null result blanks iPayAMT.
		String cSupGUID = pb.getString("cSupGUID");
		if ("".equals(cSupGUID) || cSupGUID == null) {
			return;
		}
		// 参照供应商后更新付款金额
		Number re = getDbService().queryForNumber(
				"business_a3scm_csepuin_util.updatePayAMT", pb);
		if (re == null) {
			formDto.updateWidgetValue("iPayAMT", "");
		} else {
			String iAmtP = OutputFormatPlugin
					.getPreferValue("U3_ST_AMTPrecision") == null ? "6"
					: OutputFormatPlugin
							.getPreferValue("U3_ST_AMTPrecision");
			int preNum = Integer.valueOf(iAmtP);
			String amtResult = OutputFormatPlugin.getFmStringWithScale(re, preNum);
			formDto.updateWidgetValue("iPayAMT", amtResult, pb);
		}
		// 参照供应商后更新表体
		String cGUID = pb.getString("cGUID");
		// Lines are reloaded from listsearch by cGUID unless the current action is save; a missing
		// cGUID stops after the pay amount.
		if ("".equals(cGUID) || cGUID == null){
			return ;
		}
		if(!pb.isAction("save")){
			formDto.updateWidgetValue("list", getDbService().queryForList(
				"business_a3scm_puin_form.listsearch", new Object[]{cGUID}), pb);
		}
	}

	/**
	 * Only the timestamp conflict error is rewritten, into changeCheck1 with the action's Chinese
	 * name. Later tests win, so save takes precedence, and with no match the argument is null.
	 * Other errors go to the superclass.
	 */
	@Override
	public CodeException onCodeException(final AbstractForm formDto, final DataMsgBus pb, final CodeException exp) {
		CodeException resultCode = null;
		
		if ("db.TimeStampCheckError".equalsIgnoreCase(exp.getErrorCode())) {
			String billAction = null;
			if (pb.isAction("update")) {
				billAction = "修改";
			}
			if (pb.isAction("check")) {
				billAction = "审核";
			}
			if (pb.isAction("uncheck")) {
				billAction = "反审核";
			}
			if (pb.isAction("delete")) {
				billAction = "删除";
			}
			if (pb.isAction("save")) {
				billAction = "保存";
			}
			resultCode = new CodeException("a3scm_puin_bill.changeCheck1",
					new String[] { billAction });
		} else {
			resultCode = super.onCodeException(formDto, pb, exp);
		}
		return resultCode;
	}
}
