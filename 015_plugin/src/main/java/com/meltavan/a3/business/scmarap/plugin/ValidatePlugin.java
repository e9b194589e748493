/*
 * Validation and form-setup hooks for a payment settlement bill, attached to the bill action
 * lifecycle. Before delete or modify, the bill must still exist and must not be blocked by a
 * posted voucher, cash settlement, the InvValid query or the own-bill preference. Before save, the
 * timestamp, dates, audit status, amounts and paused settlement are checked, and then the creator
 * is stamped. initPreference chooses the AP or AR SQL and preference keys and pushes the amount
 * precision to client script; the load, save, voucher and own-bill paths call it again. Other
 * hooks show the balance after load, remember state for auto-new, and preset the date on new
 * bills.
 */
package com.meltavan.a3.business.scmarap.plugin;

import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.bill.BillActionBeforeAfterConductor;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3Common.busutil.ApUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ValidatePlugin extends BillActionBeforeAfterConductor {
	/**
	 * Any cflag other than "AP" (case-insensitive), including null, selects the AR keys. Every
	 * call also sends the precision script to the client, so validation hooks that call it re-send
	 * that script as a side effect.
	 */
	public Map<String, String> initPreference(AbstractForm form, DataMsgBus msg) {
		Map<String, String> params = new HashMap<String, String>();
		String cFlag = msg.getString("cflag");
		String sqlkey_altself = "";
		String sqlkey_settlemanner = "";
		String sql_getBalance = "";
		String iPrecision = "";
		String sqlkey_AutoNew = "";
		iPrecision = Prefer.get("U3_ST_AMTPrecision");

		StringBuffer sb = new StringBuffer();
		sb.append("PT.wid('iPayAMT').setfraction(" + iPrecision + ");");
		sb.append("PT.setValue('iPrecision'," + iPrecision + ");");
		sb.append("w('" + form.getId() + "').setiPrecSion();");
		form.executeJs(sb.toString());

		if (cFlag != null && cFlag.equalsIgnoreCase("AP")) {
			sqlkey_altself = "A3_SC_AltSelf_apPayment";
			sqlkey_settlemanner = "A3_SC_SettleManner_apPayment";
			sql_getBalance = "business_a3scm_payment_ap.get_payBalacne";
			sqlkey_AutoNew = "A3_SC_AutoNew_apPayment";

		} else {
			sqlkey_altself = "A3_SC_AltSelf_arPayment";
			sqlkey_settlemanner = "A3_SC_SettleManner_arPayment";
			sql_getBalance = "business_a3scm_payment_ar.get_payBalacne";
			sqlkey_AutoNew = "A3_SC_AutoNew_arPayment";
		}
		params.put("altself", sqlkey_altself);
		params.put("settleManner", sqlkey_settlemanner);
		params.put("sql_getBalance", sql_getBalance);
		params.put("iPrecision", iPrecision);
		params.put("autoNew", sqlkey_AutoNew);

		return params;
	}

	public void setValue(String key, String value) {
	}

	@Override
	public void doAfterLoad(AbstractForm form, DataMsgBus msg) {

		// The balance is queried only when cSupGUID is present; otherwise result stays zero.
		Map<String, String> params = initPreference(form, msg);
		BigDecimal result = new BigDecimal(0);
		String iPrecision = null;
		String sql_getBalance = null;
		iPrecision = params.get("iPrecision").toString();
		sql_getBalance = params.get("sql_getBalance").toString();
		if (msg.getValue("cSupGUID") != null) {
			// The named balance query takes its parameters from the bus, and the number is
			// formatted by getFmBdAMT before it reaches the widget.
			result = OutputFormatPlugin.getFmBdAMT(getDbService().queryForNumber(sql_getBalance,
					msg));
			form.updateWidgetValue("cPayBalance", result);

		}
		StringBuffer sb = new StringBuffer();
		// This script runs in both cases, so cPayBalance is set to 0 when there is no supplier.
		sb.append("PT.setValue('cPayBalance'," + result + ");");
		sb.append("PT.wid('cPayBalance').setfraction(" + iPrecision + ");");
		sb.append("PT.setValue('iPrecision'," + iPrecision + ");");
		sb.append("w('" + form.getId() + "').setiBalacnePrecSion();");
		form.executeJs(sb.toString());
	}

	/**
	 * 删除之前
	 */
	@Override
	public void doBeforeDelete(AbstractForm form, DataMsgBus bus) {
		// Each check throws CodeException on failure, so the first failure stops the rest. The
		// existence check runs first so later checks work on a stored bill, and the action word
		// becomes the message argument.
		existValid(form, bus, "删除");
		checkVoucher(form, bus, "delete");
		checkCash(bus);
		invValid(bus, "删除");
		altselfValid(form, bus, "删除");
	}

	/**
	 * 修改之前
	 */
	@Override
	public void doBeforePreparemodify(AbstractForm form, DataMsgBus bus) {
		existValid(form, bus, "修改");
		// Passing "update" instead of "delete" lets checkVoucher accept a bill with a posted
		// voucher when the settle-manner preference is 0.
		checkVoucher(form, bus, "update");
		checkCash(bus);
		invValid(bus, "修改");
		altselfValid(form, bus, "修改");
	}

	/**
	 * 保存之前
	 */
	@Override
	public void doBeforeSave(AbstractForm form, DataMsgBus bus) {
		// Any failing check aborts the save before the creator widget is set to the session user
		// id.
		tmpValid(bus);
		dateValid(bus);
		auditValid(bus);
		amtValid(bus);
		payValid(bus);
		form.updateWidgetValue("cCreatorGUID", bus.getInSession("id")
				.toString(), bus);
	}

	/**
	 * 保存后 自动新增相关
	 */
	@Override
	public void doAfterSave(AbstractForm form, DataMsgBus bus) {

		// With the auto-new preference "y" the current state is stored under billBeginState;
		// otherwise that key is cleared to an empty string.
		if (bus.isAction("save")) {
			Map<String, String> params = initPreference(form, bus);
			String sqlkey_AutoNew = params.get("autoNew");
			String autoNewPref = Prefer.get(sqlkey_AutoNew);
			if ("y".equalsIgnoreCase(autoNewPref)) {
				// 记住当前状态
				form.storeIntoPageBus("billBeginState",
						form.getCurrentState(bus));
			} else {
				form.storeIntoPageBus("billBeginState", "");
			}
		}
	}

	@Override
	public void doAfterNew(AbstractForm form, DataMsgBus bus) {
		setInitDate(form, bus);

	}

	// 校验时间戳，检查单据是否已被他人修改
	private void tmpValid(DataMsgBus bus) {
		// Passes when there is no cGUID or no stored row, or when the timestamps match. It also
		// passes when the stored value is null and the client sends null, "" or "null". Example:
		// stored "T1" and client null throws; stored null and client "null" passes. It reads
		// ap_payment whatever the AP/AR flag.
		String cTimeStamp = bus.getString("cTimeStamp");
		Object cGUID = bus.getValue("cGUID");
		log.debug("params: cGUID=" + cGUID + ";cTimeStamp=" + cTimeStamp);
		if (cGUID == null) {
			log.debug("cGUID is null, so do not valid now!");
			return;
		}
		DbSvr dbSvr = (DbSvr) Context.getBean("dbsvr");
		StringBuffer sb = new StringBuffer();
		sb.append("select cTimeStamp from ap_payment where cGUID = ?");
		log.debug("sql: " + sb.toString());

		List result = dbSvr.getListResult(sb.toString(),
				new Object[] { cGUID });
		if (result == null || result.isEmpty()) {
			return;
		}
		Map row = (Map) result.get(0);
		if (cTimeStamp == null) {
			if (row.get("cTimeStamp") == null) {
				return;
			}
			throw new CodeException("payment.tmpValid", new String[0]);
		}
		if (cTimeStamp.equals(row.get("cTimeStamp"))) {
			return;
		}
		if (row.get("cTimeStamp") == null
				&& ("".equals(cTimeStamp) || "null".equals(cTimeStamp))) {
			return;
		}
		throw new CodeException("payment.tmpValid", new String[0]);

	}

	/*
	 * 检查 单据状态 是否暂停往来结账
	 */
	private void payValid(DataMsgBus bus) {
		// An xjbz value of "1" skips the whole check.
		if (bus.getString("xjbz") != null && "1".equals(bus.getString("xjbz"))) {
			return;
		}
		StringBuffer errstr = new StringBuffer();
		List list = (List) bus.getValue("list");
		if (list != null) {
			for (Iterator it = list.iterator(); it.hasNext();) {
				Map map = (Map) it.next();
				String vouKind = map.get("cVouKind").toString();
				Object cVouGUID = map.get("cVouGUID");
				String tabname = "";
				// Kinds 081 and 086 are skipped, 350 reads SA_CSSettleBill, 340 reads
				// PU_CSESettleBill and any other kind reads st_stkRecord. A linked row with
				// iPayStop=1 throws.
				if (vouKind.equalsIgnoreCase("081")
						|| vouKind.equalsIgnoreCase("086")) {
					// 081、086 类单据不检查暂停结账
					continue;
				} else if (vouKind.equalsIgnoreCase("350")) {
					tabname = "SA_CSSettleBill";
				} else if (vouKind.equalsIgnoreCase("340")) {
					tabname = "PU_CSESettleBill";
				} else {
					tabname = "st_stkRecord";
				}
				if (cVouGUID != null) {
					String sql = "select 1 from " + tabname
							+ " where cGUID=? and iPayStop=1 ";
					if (getDbService().getListResult(sql,
							new Object[] { cVouGUID.toString() }).size() != 0) {
						throw new CodeException("payment.PayValid",
								new String[] {});
					}
				}

			}

		}

	}

	// 检查本次结算金额是否超出单据金额
	private void amtValid(DataMsgBus bus) {
		// Each row must carry cVouGUID. A row whose iAMT is null or the exact string "0" is
		// skipped, so "0.00" is still checked.
		List list = (List) bus.getValue("list");
		if (list != null) {
			for (Iterator it = list.iterator(); it.hasNext();) {
				Map map = (Map) it.next();
				String cVouGUID = map.get("cVouGUID").toString();
				Object iAMT = map.get("iAMT"); // 本次结算金额
				Object iVouAMT = map.get("iVouAMT"); // 关联金额
				Object cGUID = map.get("cGUID");// 结算单标识
				Object reQuerryFlag = map.get("ReQuerryFlag");// 金额反写标记
				if (iAMT != null && !"0".equals(iAMT.toString())
						&& (!getSqlType(cVouGUID, iVouAMT, iAMT, bus, cGUID, reQuerryFlag))) {
					throw new CodeException("payment.AmtValid", new String[] {});

				}
			}
		}
	}

	/**
	 * Returns true when iVouAMT is null or cFlag is neither AP nor AR, because the list then stays
	 * empty. For each row, the client and stored voucher amounts must have equal magnitude. When
	 * cGUID or ReQuerryFlag is set, the client voucher amount is added to the stored balance.
	 * Example: balance 30 and voucher 100 give 130, so iAMT 120 passes and 140 fails.
	 */
	private boolean getSqlType(String cVouGUID, Object iVouAMT, Object iAMT,
			DataMsgBus bus, Object cGUID, Object reQuerryFlag) {
		List list = null;
		if (iVouAMT != null) {
			BigDecimal iVouAmt = new BigDecimal(iVouAMT.toString());
			BigDecimal iAmt = new BigDecimal(iAMT.toString());
			// billGUID is the named query's parameter and is overwritten on the shared bus for
			// each row.
			bus.send("billGUID", cVouGUID);
			list = new ArrayList();
			if ("AP".equalsIgnoreCase(bus.getString("cFlag"))) {
				 list = getDbService().queryForList("business_a3scm_payment_valid.ApAmtValid", bus);
			} else if ("AR".equalsIgnoreCase(bus.getString("cFlag"))) {
				 list = getDbService().queryForList("business_a3scm_payment_valid.ArAmtValid", bus);
			}
			for (Iterator iterator = list.iterator(); iterator.hasNext();) {
				Map map = (Map) iterator.next();
				if (map != null) {
					BigDecimal iVoucherAMT = new BigDecimal(map.get("iVouAMT")
							.toString());
					BigDecimal iBalanceAMT = new BigDecimal(map.get(
							"iBalanceAMT").toString());

					if (iVouAmt.abs().compareTo(iVoucherAMT.abs()) == 0) {
						if (cGUID != null || reQuerryFlag != null) {
							iBalanceAMT = iBalanceAMT.abs().add(iVouAmt.abs());
						}
						if (iAmt.abs().compareTo(iBalanceAMT.abs()) <= 0) {

						} else {

							return false;
						}
					} else {
						return false;
					}
				}
			}
		}

		return true;
	}

	// 删除 修改 检查单据是否存在
	public void existValid(AbstractForm form, DataMsgBus bus, String action) {
		// An empty result means the bill is gone, and the action word goes into the message.
		List list = getDbService().queryForList(
				"business_a3scm_payment_valid.ExistValid", bus);
		if (list.size() == 0) {
			throw new CodeException("payment.ExistValid",
					new String[] { action });
		}
	}

	// 删除 修改 前执行 InvValid 校验
	public void invValid(DataMsgBus bus, String action) {
		// Same pattern as existValid, using the InvValid query and its own message key.
		List list = getDbService().queryForList(
				"business_a3scm_payment_valid.InvValid", bus);
		if (list.size() == 0) {
			throw new CodeException("payment.InvValid",
					new String[] { action });
		}
	}

	// 设置期初起始日期
	public void setInitDate(AbstractForm form, DataMsgBus bus) {
		// Only iInitFlag "1" presets the date: the day before the SC initial period begins,
		// keeping the first 10 characters of the formatted date.
		String iInitFlag = bus.getString("iInitFlag");
		if (!StringUtil.isBlank(iInitFlag) && iInitFlag.equalsIgnoreCase("1")) {
			Map map = ApUtil.getInitPeriodDate("SC");
			Date initDate = (Date) map.get("begin");
			Date cInitDat = DateUtil.preDay(initDate);
			String dVouDate = DateUtil.date2Str(cInitDat).substring(0, 10);
			form.updateWidgetValue("dVouDate", dVouDate);
		}

	}

	// 检查本人的 单据是否参数可修改 删除本人单据
	public void altselfValid(AbstractForm form, DataMsgBus bus, String action) {
		// With preference "n", the session user must match the creator stored in the database. A
		// null creator from a missing cGUID or row never matches, so it also throws.
		Map<String, String> params = initPreference(form, bus);
		String sqlkey_altself = params.get("altself");
		String altselfPref = Prefer.get(sqlkey_altself).toString();

		String modUser = bus.getInSession("id").toString();// 当前登录人
		String creat = getStoredCreator(bus);// 单据编制人

		if (altselfPref.equalsIgnoreCase("n")
				&& (!modUser.equalsIgnoreCase(creat))) {
			throw new CodeException("payment.UserValid",
					new String[] { action });
		}
	}

	// 取数据库中单据的编制人
	private String getStoredCreator(DataMsgBus bus) {
		// Reads ap_payment regardless of the AP/AR flag.
		Object cGUID = bus.getValue("cGUID");
		if (cGUID == null) {
			return null;
		}
		List result = getDbService().getListResult(
				"select cCreatorGUID from ap_payment where cGUID = ?",
				new Object[] { cGUID });
		if (result == null || result.isEmpty()) {
			return null;
		}
		Map row = (Map) result.get(0);
		Object creator = row.get("cCreatorGUID");
		return creator == null ? null : creator.toString();
	}

	// 校验单据日期与期初日期
	public void dateValid(DataMsgBus bus) {
		// A null iInitFlag or a null voucher date skips the check, and flag values other than "1"
		// and "0" are not checked.
		String iInitFlag = bus.getString("iInitFlag");
		if (iInitFlag != null) {
			Map map = ApUtil.getInitPeriodDate("SC");
			Date initDate = (Date) map.get("begin");
			Date vouDate = bus.getDate("dVouDate");
			// 单据日期为空时不校验
			if (vouDate == null)
				return;

			if (iInitFlag.equalsIgnoreCase("1")) {
				// An initial bill must be dated before the period begins: a voucher date equal to
				// begin gives a next day after begin and throws, while the day before begin
				// passes.
				if (DateUtil.is1After2(DateUtil.nextDay(vouDate), initDate)) {
					throw new CodeException("payment.InitDateValid",
							new String[] {});
				}
			} else if (iInitFlag.equalsIgnoreCase("0")) {
				// A normal bill may be dated on the begin date or later; only earlier dates throw.
				if (DateUtil.is1After2(initDate, vouDate)) {
					throw new CodeException("payment.DateValid", new String[] {});
				}
			}
		}
	}

	// 判断是否已经与现金银行流水帐结算了,已经结算的不予以修改,删除
	private void checkCash(DataMsgBus bus) {
		// Only stored bills are checked; any CashValid row means cash settlement has occurred and
		// throws.
		if (bus.getString("cGUID") != null) {
			if (getDbService().queryForList(
					"business_a3scm_payment_valid.CashValid", bus).size() > 0)
				throw new CodeException("payment.CashValid", new String[] {});
		}

	}

	// 检查是否已经立账,如能立账不能修改,删除
	private void checkVoucher(AbstractForm form, DataMsgBus bus, String type) {
		// On delete, any voucher row throws. On update, a settle manner other than "0" sets
		// voucherBz to y and throws. Manner "0" allows the edit and sets voucherBz to y only when
		// checkAmt holds. No voucher rows set voucherBz to n.
		if (bus.getString("cGUID") != null) {
			List list = getDbService().queryForList(
					"business_a3scm_payment_valid.VoucherValid", bus);
			if (type.equalsIgnoreCase("delete")) {// 删除时
				if (list.size() > 0) {
					throw new CodeException("payment.VoucherValid",
							new String[] {});
				}
			} else {
				if (list.size() > 0) {
					Map<String, String> params = initPreference(form, bus);
					String sqlkey_settlemanner = params.get("settleManner");
					String defaultSettleManner = Prefer.get(
							sqlkey_settlemanner).toString();

					// 结算处理方式不为0时，已立账单据不允许修改
					if (!defaultSettleManner.equalsIgnoreCase("0")) {
						form.updateWidgetValue("voucherBz", "y");
						throw new CodeException("payment.VoucherValid",
								new String[] {});
					} else {
						if (checkAmt(form, bus)) {
							form.updateWidgetValue("voucherBz", "y", bus);
						}
					}
				} else {
					form.updateWidgetValue("voucherBz", "n");
				}
			}
		}

	}

	/**
	 * Returns true when iPayAMT is absent. Otherwise it compares iPayAMT with TotalAMT from the
	 * first row; compareTo ignores scale, so 100.00 equals 100.
	 */
	private boolean checkAmt(AbstractForm form, DataMsgBus bus) {
		if (bus.getString("iPayAMT") != null) {
			// 结算单本币金额
			BigDecimal settleAmt = new BigDecimal(bus.getString("iPayAMT").trim());
			// 结算单对应单据金额
			Map map = getDbService().queryFirstRow(
					"business_a3scm_payment_util.getTotalAMT", bus);
			BigDecimal totalAmt = (BigDecimal) map.get("TotalAMT");
			if (settleAmt.compareTo(totalAmt) == 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}

	}

	// 检查单据状态 是否审核
	private void auditValid(DataMsgBus bus) {
		// Like payValid, except 081 and 086 kinds are checked in ap_apVoucher. Every linked source
		// bill must have iAuditStatus=1, or the save throws.
		if (bus.getString("xjbz") != null && "1".equals(bus.getString("xjbz"))) {
			return;
		}
		StringBuffer errstr = new StringBuffer();
		List list = (List) bus.getValue("list");
		if (list != null) {
			for (Iterator it = list.iterator(); it.hasNext();) {
				Map map = (Map) it.next();
				String vouKind = map.get("cVouKind").toString();
				Object cVouGUID = map.get("cVouGUID");
				String tabname = "";
				if (vouKind.equalsIgnoreCase("081")
						|| vouKind.equalsIgnoreCase("086")) {
					tabname = "ap_apVoucher";
				} else if (vouKind.equalsIgnoreCase("350")) {
					tabname = "SA_CSSettleBill";
				} else if (vouKind.equalsIgnoreCase("340")) {
					tabname = "PU_CSESettleBill";
				} else {
					tabname = "st_stkRecord";
				}
				if (cVouGUID != null) {
					String sql = "select 1 from " + tabname
							+ " where cGUID=? and iAuditStatus=1 ";
					if (getDbService().getListResult(sql,
							new Object[] { cVouGUID.toString() }).size() == 0) {
						throw new CodeException("payment.AuditValid",
								new String[] {});
					}
				}

			}

		}

	}
}
