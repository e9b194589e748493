/*
 * Rebuilds a set of temporary costing tables and re-runs stock accounting against them. The entry
 * point clears the temp tables and refills seven of them through named SQL statements. It then
 * reverses the records listed for un-accounting through IaTmpResKeeAccount. Last, it accounts each
 * source record through IaTmpKeeAccount and writes a zero-stock row when the price lookup flags
 * one. Every step uses the one DbSvr given to the constructor.
 */
package com.meltavan.a3.business.scmia.process;

import com.meltavan.a3.business.scmia.tmpcommon.IaTmpKeeAccount;
import com.meltavan.a3.business.scmia.tmpcommon.IaTmpResKeeAccount;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.keygen.SimpleKey;

import java.util.List;
import java.util.Map;

public class IaTmpAccount {
	private DbSvr dbsvr = null;

	public IaTmpAccount(DbSvr dbsvr) {
		this.dbsvr = dbsvr;
	}

	/**
	 * The order is fixed: both accounting passes read what the clear-and-refill steps leave
	 * behind. IA_Tmp_ZeroStkRecord is cleared here but refilled only row by row by saveZeroData.
	 */
	public void doAdCount() {
		delTempTables();
		insertDataToTemp();
		doUnAccount();
		doAccount();
	}

	private void doAccount() {
		List<Map> list = getAccRecordList();
		if (list == null || list.isEmpty())
			return;

		IaTmpKeeAccount keeAcc = new IaTmpKeeAccount(dbsvr);
		Map srcMap = null;
		Map priceMap = null;
		for (Map map : list) {

			// Rows whose detail lookup yields null are skipped, so one missing source record does
			// not stop the rest.
			srcMap = getAccRecordMap(map);
			if (srcMap == null)
				continue;

			priceMap = keeAcc.getPriceMap(srcMap);

			keeAcc.insertSubsidiaryData(srcMap, priceMap);

			// A zero-stock row is written only when the price map holds iAutoZeroFlag and its text
			// equals "1" ignoring case; an absent key or any other value skips it.
			if (priceMap.containsKey("iAutoZeroFlag")
					&& "1".equalsIgnoreCase(priceMap.get("iAutoZeroFlag")
							.toString())) {
				saveZeroData(srcMap);
			}
		}
	}

	private void doUnAccount() {
		List<Map> list = getResRecordList();
		if (list == null || list.isEmpty())
			return;

		IaTmpResKeeAccount resAcc = new IaTmpResKeeAccount(dbsvr);
		Map srcMap = null;
		for (Map map : list) {
			srcMap = getResAccRecordMap(map);
			if (srcMap == null)
				continue;

			resAcc.doIaResAcc(srcMap);
		}
	}

	@SuppressWarnings("unchecked")
	private List<Map> getAccRecordList() {
		return dbsvr.queryForList(
				"business_a3scm_ia_iaTmpKeeAcc_in.getSrcRecord");
	}

	private Map getAccRecordMap(Map map) {
		if (map == null)
			return null;

		// Missing fields become "", so the lookup still runs instead of failing here.
		String cBillType = map.get("cBillType") == null ? "" : map.get(
				"cBillType").toString();

		String cStkLineGUID = map.get("cStkLineGUID") == null ? "" : map.get(
				"cStkLineGUID").toString();
		String cJustGUID = map.get("cJustGUID") == null ? "" : map.get(
				"cJustGUID").toString();

		Map srcMap = null;
		// Bill type "092" rows are looked up by cJustGUID in the adjustment query; every other
		// type, including a missing one, goes by cStkLineGUID.
		if ("092".equals(cBillType)) {
			srcMap = dbsvr.queryFirstRow(
					"business_a3scm_ia_iaTmpKeeAcc_in.getSrcAdRecord",
					cJustGUID);
		} else {
			srcMap = dbsvr.queryFirstRow(
					"business_a3scm_ia_iaTmpKeeAcc_in.getSrcStRecord",
					cStkLineGUID);
		}
		return srcMap;
	}

	@SuppressWarnings("unchecked")
	private List<Map> getResRecordList() {
		return dbsvr.queryForList(
				"business_a3scm_ia_iaTmpResKeeAcc.getResAccRecord");
	}

	private Map getResAccRecordMap(Map map) {
		if (map == null)
			return null;

		String cGUID = map.get("cGUID") == null ? "" : map.get(
				"cGUID").toString();

		// The same cGUID is passed for both parameters the named statement takes.
		return dbsvr.queryFirstRow(
				"business_a3scm_ia_iaTmpResKeeAcc.getResAccRecordMap",cGUID,cGUID);
	}

	private void saveZeroData(Map srcMap) {
		Object[] obj = { SimpleKey.getInstance().genKey(),
				srcMap.get("cHeadGUID"), srcMap.get("cStkLineGUID"),
				srcMap.get("cBillType"), srcMap.get("cBillCode"),
				srcMap.get("dDate"), srcMap.get("cStoreGUID"),
				srcMap.get("cMatGUID"), srcMap.get("iInQTY") };

		Crud crud = new Crud("IA_Tmp_ZeroStkRecord");

		// Column names are matched to the array by position, so the nine names and nine values
		// must stay in the same order; for example the record's iInQTY lands in iUnitQTY.
		crud.define(
				"cGUID;cStkMainGUID;cStkLineGUID;cBillType;cBillCode;dDate;cStoreGUID;cMatGUID;iUnitQTY",
				obj);
		Eso eso = crud.getInsertEso();
		dbsvr.execute(eso);
	}

	private void delTempTables() {
		dbsvr.execute(
				"business_a3scm_ia_iaTmpKee.delIA_Tmp_SubsidiaryLedger");
		dbsvr.execute(
				"business_a3scm_ia_iaTmpKee.delIA_Tmp_GeneralLedger");
		dbsvr.execute(
				"business_a3scm_ia_iaTmpKee.delIA_Tmp_AssistantLedger");
		dbsvr.execute(
				"business_a3scm_ia_iaTmpKee.delIA_Tmp_Adjust");
		dbsvr.execute(
				"business_a3scm_ia_iaTmpKee.delIA_Tmp_AdjustLine");
		dbsvr.execute(
				"business_a3scm_ia_iaTmpKee.delIA_ST_Tmp_StkRecord");
		dbsvr.execute(
				"business_a3scm_ia_iaTmpKee.delIA_ST_Tmp_StkRecordLine");
		dbsvr.execute(
				"business_a3scm_ia_iaTmpKee.delIA_Tmp_ZeroStkRecord");
	}

	private void insertDataToTemp() {
		dbsvr.execute(
				"business_a3scm_ia_iaTmpKee.insertIA_Tmp_SubsidiaryLedger");
		dbsvr.execute(
				"business_a3scm_ia_iaTmpKee.insertIA_Tmp_GeneralLedger");
		dbsvr.execute(
				"business_a3scm_ia_iaTmpKee.insertIA_Tmp_AssistantLedger");
		dbsvr.execute(
				"business_a3scm_ia_iaTmpKee.insertIA_Tmp_Adjust");
		dbsvr.execute(
				"business_a3scm_ia_iaTmpKee.insertIA_Tmp_AdjustLine");
		dbsvr.execute(
				"business_a3scm_ia_iaTmpKee.insertIA_ST_Tmp_StkRecord");
		dbsvr.execute(
				"business_a3scm_ia_iaTmpKee.insertIA_ST_Tmp_StkRecordLine");
	}
}
