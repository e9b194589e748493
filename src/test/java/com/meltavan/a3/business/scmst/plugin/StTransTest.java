/*
 * Runs the stock-transfer plug-ins against data built from StData.BASE plus three transfers, and
 * checks the form log, returned values and SQL read-backs made through q. Each HostRun gets the
 * bill or grid fields through put and then drives one action or call. Where a run is reused, later
 * put calls replace the earlier fields of the same name. Failures are compared through
 * StData.code. The audit, unaudit and guard checks use StTransBillConductorPlugin, the price
 * checks getStkTransPricePlugin, the barcode check UpdateGridLinePlugin and the material look-up
 * PurOrdGridRefer.
 */
package com.meltavan.a3.business.scmst.plugin;

import static com.meltavan.a3.business.scmst.plugin.StData.code;
import static com.meltavan.a3.business.scmst.plugin.StData.q;
import static com.meltavan.a3.business.scmst.plugin.StData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.a3.business.scmst.fetcher.PurOrdGridRefer;
import com.meltavan.platform.bill.BillForm;
import com.meltavan.platform.example.ExampleHost.Result;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Stock transfer: the bill's hooks, the transfer price, a scanned barcode's lines and the material look-up. */
class StTransTest {
	/**
	 * t2 is unaudited and has no stock bills yet; t3 is audited and its out bill o3 is audited
	 * too; t4 is audited and both its bills, o4 and i4, are unaudited. Line t2a holds 24 of main
	 * unit u1 as 2 of unit u2 at rate 12: out prices 2.5 per u1, 30 per u2 and 60 in all, in
	 * prices 2.6, 31.2 and 62.4. Ledger row a1 gives m1 in store s1 10 on hand, 2 frozen and unit
	 * cost 2.5; a2 gives batch B1 of m2 5 on hand.
	 */
	static final String DATA = StData.BASE
			+ "insert into ST_StkTrans (cGUID, cBillCode, dDate, cOutStoreGUID, cInStoreGUID, cCreatorGUID, iAuditStatus, cStkOutID, cStkInID) values"
			+ " ('t2','DB2','2026-01-12','s1','s2','u1',0,null,null), ('t3','DB3','2026-01-13','s1','s2','u9',1,'o3','i3'), ('t4','DB4','2026-01-14','s1','s2','u1',1,'o4','i4');"
			+ "insert into ST_StkTransLine (cGUID, cHeadGUID, iNumber, cMatGUID, cUnitGUID, cAUnitGUID, iChangeRate, iQTY, iAQTY, cBatchGUID, dOverDate, dProduction,"
			+ " iOutUnitPrice, iAOutUnitPrice, iOutAMT, iInUnitPrice, iAInUnitPrice, iInAMT) values ('t2a','t2',1,'m1','u1','u2',12,24,2,null,null,null,2.5,30,60,2.6,31.2,62.4),"
			+ " ('t2b','t2',2,'m2','u1','u1',1,2,2,'B1','2026-05-30','2025-12-01',null,null,null,4,4,8);"
			+ "insert into ST_StkRecord (cGUID, cBillType, cBusType, dDate, cStoreGUID, iRSFlag, iAuditStatus) values ('o3','050','05003','2026-01-13','s1',0,1),"
			+ " ('i3','040','04003','2026-01-13','s2',1,0), ('o4','050','05003','2026-01-14','s1',0,0), ('i4','040','04003','2026-01-14','s2',1,0);"
			+ "insert into ST_CurAccount (cGUID, cStoreGUID, cMatID, cBatchGUID, cMUnitGUID, iCurQuan, iCost, iUnitCost, dProDate, dOverDate, iGuaranteePeriod, iFreezeQuan) values"
			+ " ('a1','s1','m1',null,'u1',10,25,2.5,null,null,null,2), ('a2','s1','m2','B1','u1',5,20,4,'2025-12-01','2026-05-30',180,0);";

	@Test
	void auditMakesTheOutBillOfTheOutStoreAndTheInBillOfTheInStore() throws Exception {
		// Auditing t2 creates a bill in out store s1 and one in in store s2, and the ids of both
		// come back in the form's return map.
		Result r = new HostRun(DATA).put("cGUID", "t2").action(StTransBillConductorPlugin.class, "check");
		Map<?, ?> ret = (Map<?, ?>) r.form.getReturn();
		// Ordering by cBusType puts the 04003 bill of store s2 first, which takes the in prices
		// (31.2 per u2, 2.6 per u1, 62.4 total); the 05003 bill of store s1 takes the out prices
		// (30, 2.5, 60). Both record lines carry the aux quantity 2 in u2 as iQTY and the main
		// quantity 24 in u1 as iUnitQTY.
		assertEquals("[{cBusType=04003, cStoreGUID=s2, cUnitGUID=u2, cMUnitGUID=u1, iQTY=2.000000, iUnitQTY=24.000000, iUnitPrice=31.200000, iMUnitPrice=2.600000, iAMT=62.400000},"
				+ " {cBusType=05003, cStoreGUID=s1, cUnitGUID=u2, cMUnitGUID=u1, iQTY=2.000000, iUnitQTY=24.000000, iUnitPrice=30.000000, iMUnitPrice=2.500000, iAMT=60.000000}]",
				q("select h.cBusType, h.cStoreGUID, l.cUnitGUID, l.cMUnitGUID, l.iQTY, l.iUnitQTY, l.iUnitPrice, l.iMUnitPrice, l.iAMT from ST_StkRecord h"
						+ " join ST_StkRecordLine l on l.cHeadGUID = h.cGUID where l.cMatGUID = 'm1' order by h.cBusType"));
		// The transfer head keeps the two ids from the return map and records u1 as its auditor.
		assertEquals("[{cStkOutID=" + ret.get("cStkOutID") + ", cStkInID=" + ret.get("cStkInID") + ", cAuditorGUID=u1}]", q("select cStkOutID, cStkInID, cAuditorGUID from ST_StkTrans where cGUID = 't2'"));
		// t3 already has iAuditStatus 1, so auditing it again fails.
		assertEquals("st_check.iAuditStatus1", code(new HostRun(DATA).put("cGUID", "t3").action(StTransBillConductorPlugin.class, "check")));
	}

	@Test
	void unauditDeletesBothBillsUnlessOneIsStillAudited() throws Exception {
		// Unauditing t4 succeeds because neither o4 nor i4 is audited: both bill rows are deleted
		// and the transfer's two links are set to null.
		assertNull(new HostRun(DATA).put("cGUID", "t4").action(StTransBillConductorPlugin.class, "uncheck").error);
		assertEquals("[{cStkOutID=null, cStkInID=null, n=0}]", q("select cStkOutID, cStkInID, (select count(*) from ST_StkRecord where cGUID in ('o4', 'i4')) as n from ST_StkTrans where cGUID = 't4'"));
		// t3 cannot be unaudited while its out bill o3 still has iAuditStatus 1, and t2 cannot be
		// unaudited because it was never audited.
		assertEquals("st_trans.uncheck", code(new HostRun(DATA).put("cGUID", "t3").action(StTransBillConductorPlugin.class, "uncheck")));
		assertEquals("st_check.iAuditStatus0", code(new HostRun(DATA).put("cGUID", "t2").action(StTransBillConductorPlugin.class, "uncheck")));
	}

	@Test
	void saveAndChangeGuards() throws Exception {
		// One run serves every save below, so later saves keep the date and stores unless a put
		// replaces them; the first grid row holds 24 of m1.
		HostRun run = new HostRun(DATA).put("dDate", "2026-02-01").put("cOutStoreGUID", "s1").put("cInStoreGUID", "s2")
				.put("list", rows("GRID_COLUMNNUM=1,cMatGUID=m1,iQTY=24"));
		// The new-bill state is set on the shared bus before the first save, and the valid save
		// then logs nothing but an empty billBeginState.
		run.bus.setBusFormState(BillForm.STATE_EDIT_NEW_BILL);
		assertEquals("[pagebus billBeginState = ]", run.action(StTransBillConductorPlugin.class, "save").form.getLog().toString());
		// An in store equal to out store s1 makes the save fail; the next save puts s2 back and
		// swaps the grid to a row of m2 without cBatchGUID, and that save fails on the batch
		// instead.
		assertEquals("st_trans.st_StcStoreGUID", code(run.put("cInStoreGUID", "s1").action(StTransBillConductorPlugin.class, "save")));
		assertEquals("st_check.cBatchGUID", code(run.put("cInStoreGUID", "s2").put("list", rows("GRID_COLUMNNUM=1,cMatGUID=m2,cMatName=Milk,iQTY=2"))
				.action(StTransBillConductorPlugin.class, "save")));
		// Once cGUID names the audited t3, the same save fails with st_check.overdateRecord; t3
		// also refuses preparemodify, and delete fails with different codes for t3 and t4.
		assertEquals("st_check.overdateRecord", code(run.put("cGUID", "t3").action(StTransBillConductorPlugin.class, "save")));
		assertEquals("st_check.updateState", code(new HostRun(DATA).put("cGUID", "t3").action(StTransBillConductorPlugin.class, "preparemodify")));
		assertEquals("st_check.notAllowToDeleteTrans", code(new HostRun(DATA).put("cGUID", "t3").action(StTransBillConductorPlugin.class, "delete")));
		assertEquals("st_check.notDelete", code(new HostRun(DATA).put("cGUID", "t4").action(StTransBillConductorPlugin.class, "delete")));
	}

	@Test
	void transferPriceFollowsThePriceWaySetting() throws Exception {
		HostRun run = new HostRun(DATA).put("cMatGUID", "m1").put("cStoreGUID", "s1").put("iUnitQty", "4");
		// With the price setting in StData.BASE, m1 in store s1 is priced 2.5, the unit cost of
		// ledger row a1; the result is a unit price and is not multiplied by iUnitQty 4.
		assertEquals("2.500000", run.call(getStkTransPricePlugin.class, null).form.getReturn());
		// A material with no ledger row gives an empty string, not null.
		assertEquals("", run.put("cMatGUID", "m3").call(getStkTransPricePlugin.class, null).form.getReturn());
		// way 2: the cost price, here the moving average of store s1's cost ledger (30 / 12)
		run.sql("update PT_Csgl set realvalue = '2' where code = 'A3_SC_PriceWay_stktrans';"
				+ "insert into IA_GeneralLedger (cGUID, cStoreGUID, cMatGUID, iQTY, iAMT) values ('g1','s1','m1',12,30)");
		// The setting and the ledger row are written into this run's database. Trailing zeros are
		// stripped before comparing, so the check holds whatever scale the computed 2.5 comes back
		// with.
		assertEquals("2.5", run.put("cMatGUID", "m1").call(getStkTransPricePlugin.class, null).form.getReturn().toString().replaceAll("0+$", ""));
	}

	@Test
	void scannedBarcodeRefreshesItsLines() throws Exception {
		// Of the three grid rows, 1 and 3 match the scanned code BC9 (row 3 only if letter case is
		// ignored) and row 2 does not; store s1 makes the refresh read ledger rows a1 and a2.
		HostRun run = new HostRun(DATA).put("barcodeid", "BC9").put("inflag", "0").put("headcStoreGUID", "s1").put("cStoreGUID", "s1")
				.put("list", rows("GRID_ROWID=1,barcodeid=BC9,cMatGUID=m1,iQTY=2.5,cAUnitGUID=u2,iChangeRate=12", "GRID_ROWID=2,barcodeid=XX,cMatGUID=m3,iQTY=1",
						"GRID_ROWID=3,barcodeid=bc9,cMatGUID=m2,iQTY=3,cAUnitGUID=u1"));
		// The whole refresh is one JavaScript string, the first log entry.
		String js = run.call(UpdateGridLinePlugin.class, null).form.getLog().get(0);
		// price 2.5 x quantity 2.5 (not its whole part); the row keeps its box rate 12 (aux price 30, stock 10 / 12 boxes)
		assertTrue(js.contains("setCellValue('1','iOutAMT','6.25')") && js.contains("setCellValue('1','kucunshuliang','0.83')")
				&& js.contains("setCellValue('1','keyongshuliang','0.67')") && js.contains("setCellValue('1','iAInUnitPrice','30.0')"), js);
		// Row 3, of m2, takes batch B1 and its expiry date from ledger row a2, and row 2 gets no
		// setCellValue at all. For row 1 the keyongshuliang cell is (10 − 2 frozen) / 12 = 0.666,
		// rounded to 0.67.
		assertTrue(js.contains("setCellValue('3','cBatchGUID','B1')") && js.contains("setCellValue('3','dOverDate','2026-05-30')") && !js.contains("'2','"), js);
	}

	@Test
	void lookUpFillsStockAndTheOnlyBatch() throws Exception {
		// The refer's sqlid comes in as a property. Code B1 in out store s1 finds only ledger row
		// a2, so row 1 gets its 5 on hand, batch B1 and guarantee period 180, and the cAUnitGUID
		// cell is made read-only.
		HostRun run = new HostRun(DATA).prop("sqlid", "business_a3scm_st_trans_form.matRefer").put("command", "list").put("rowid", "1").put("code", "B1")
				.put("cOutStoreGUID", "s1").put("inflag", "0");
		String js = (String) run.call(PurOrdGridRefer.class, "getSingleReferContent").returned;
		assertTrue(js.contains("setCellValue('1','kucunshuliang','5')") && js.contains("setCellValue('1','cBatchGUID','B1')")
				&& js.contains("setCellValue('1','iGuaranteeDays','180')") && js.contains("setCellEditable('1','cAUnitGUID',false)"), js);
		// A code that matches nothing returns an empty string.
		assertEquals("", run.put("code", "none").call(PurOrdGridRefer.class, "getSingleReferContent").returned);
	}
}
