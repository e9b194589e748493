/*
 * Tests the other-in and other-out bills through qtrkdStockBillConductor and
 * qtckdStockBillConductor. Audit updates ST_CurAccount and writes prices back to a transfer, and
 * unaudit undoes it. The tests also cover the guards on audit, unaudit, change and delete, the
 * save checks with tax and cost, and the material look-ups. Every action goes through act. Values
 * set with put stay for the later calls in the same test.
 */
package com.meltavan.a3.business.scmst.plugin;

import static com.meltavan.a3.business.scmst.plugin.StData.code;
import static com.meltavan.a3.business.scmst.plugin.StData.q;
import static com.meltavan.a3.business.scmst.plugin.StData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.platform.bill.Bill;
import com.meltavan.platform.bill.BillForm;
import com.meltavan.platform.example.ExampleHost.Result;
import com.meltavan.platform.exception.BusinessException;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Other-in and other-out bills: save checks and tax, audit posts cost and stock and writes back to a transfer, guards; material look-ups. */
class StInOutTest {
	/**
	 * o6 and i6 are the out and in bills of transfer t5 (4 of m1 from s1 to s2, unpriced). r1 is
	 * an unaudited in bill at s1 and o7 an out bill by u9. No ST_CurAccount rows are seeded, so
	 * stock starts empty.
	 */
	static final String DATA = StData.BASE
			+ "insert into ST_StkRecord (cGUID, cBillCode, cBillType, cBusType, dDate, cStoreGUID, iRSFlag, iAuditStatus, cCreatorGUID) values"
			+ " ('r1','RK1','040','04001','2026-01-05','s1',1,0,'u1'), ('o6','CK6','050','05003','2026-01-10','s1',0,0,'u1'), ('i6','RK6','040','04003','2026-01-10','s2',1,0,'u1'),"
			+ " ('o7','CK7','050','05001','2026-01-11','s1',0,0,'u9');"
			+ "insert into ST_StkRecordLine (cGUID, cHeadGUID, iNumber, cMatGUID, cUnitGUID, cMUnitGUID, iChangeRate, iQTY, iUnitQTY, iUnitPrice, iAMT, cBatchGUID, dOverDate) values"
			+ " ('r1a','r1',0,'m1','u1','u1',1,10,10,2.5,25,null,null), ('r1b','r1',1,'m2','u1','u1',1,5,5,4,20,'B1','2026-05-30'), ('o6a','o6',0,'m1','u1','u1',1,4,4,null,null,null,null),"
			+ " ('i6a','i6',0,'m1','u1','u1',1,4,4,null,null,null,null), ('o7a','o7',0,'m2','u1','u1',1,2,2,null,null,'B1','2026-05-30');"
			+ "insert into ST_StkTrans (cGUID, cBillCode, dDate, cOutStoreGUID, cInStoreGUID, iAuditStatus, cStkOutID, cStkInID) values ('t5','DB5','2026-01-10','s1','s2',1,'o6','i6');"
			+ "insert into ST_StkTransLine (cGUID, cHeadGUID, iNumber, cMatGUID, cUnitGUID, cAUnitGUID, iChangeRate, iQTY, iAQTY) values ('t5a','t5',1,'m1','u1','u1',1,4,4);";

	private static Result act(HostRun run, Class<?> plugin, String action) throws Exception {
		// Bill.setTable is static, so every action first points it at ST_StkRecord, whatever was
		// set before.
		Bill.setTable("ST_StkRecord");
		return run.action(plugin, action);
	}

	@Test
	void auditPostsCostAndStockAndTheTransferGetsThePrices() throws Exception {
		HostRun run = new HostRun(DATA);
		// Auditing r1 puts 10 of m1 worth 25 and 5 of m2 batch B1 worth 20 into s1.
		assertEquals("message: 入库库存更新完成!", act(run.put("cGUID", "r1"), qtrkdStockBillConductor.class, "check").form.getLog().get(0));
		// o6 takes 4 of m1 from s1 at 25/10 = 2.5, cost 10, leaving 6 worth 15.
		Result out = act(run.put("cGUID", "o6"), qtckdStockBillConductor.class, "check");
		assertEquals("[出库库存更新完成!]", out.bus.getValue("msg").toString());
		// i6 then brings the same 4 into s2 at cost 10.
		assertNull(act(run.put("cGUID", "i6"), qtrkdStockBillConductor.class, "check").error);
		assertEquals("[{cStoreGUID=s1, cMatID=m1, iCurQuan=6.000000, iCost=15.000000}, {cStoreGUID=s1, cMatID=m2, iCurQuan=5.000000, iCost=20.000000},"
				+ " {cStoreGUID=s2, cMatID=m1, iCurQuan=4.000000, iCost=10.000000}]", q("select cStoreGUID, cMatID, iCurQuan, iCost from ST_CurAccount order by cStoreGUID, cMatID"));
		// Both sides of transfer line t5a get price 2.5 and amount 10, plus two relation rows.
		assertEquals("[{iOutUnitPrice=2.500000, iOutAMT=10.000000, iInUnitPrice=2.500000, iInAMT=10.000000, n=2}]",
				q("select iOutUnitPrice, iOutAMT, iInUnitPrice, iInAMT, (select count(*) from CO_RelationDetail where cDLineID = 't5a') as n from ST_StkTransLine"));
		// Marks every record audited so the unaudit calls pass the not-audited guard.
		run.sql("update ST_StkRecord set iAuditStatus = 1");
		// Unaudits in reverse order, in side first, with the transfer bus types on the bus.
		assertNull(act(run.put("cGUID", "i6").put("cBusType", "04003"), qtrkdStockBillConductor.class, "uncheck").error);
		assertNull(act(run.put("cGUID", "o6").put("cBusType", "05003"), qtckdStockBillConductor.class, "uncheck").error);
		// The transfer amounts and all relation rows are gone, and s1's m1 stock is back to 10.
		assertEquals("[{iOutAMT=null, iInAMT=null, n=0, iCurQuan=10.000000}]", q("select iOutAMT, iInAMT, (select count(*) from CO_RelationDetail) as n,"
				+ " (select iCurQuan from ST_CurAccount where cStoreGUID = 's1' and cMatID = 'm1') as iCurQuan from ST_StkTransLine"));
	}

	@Test
	void auditAndUnauditGuards() throws Exception {
		HostRun run = new HostRun(DATA).put("cGUID", "r1");
		// r1 becomes audited and gains a CO_RelationMain row pointing at it; that row blocks
		// unaudit.
		run.sql("update ST_StkRecord set iAuditStatus = 1 where cGUID = 'r1'; insert into CO_RelationMain (cGUID, cSMainID) values ('v1','r1')");
		assertEquals("st_check.iAuditStatus1", code(act(run, qtrkdStockBillConductor.class, "check")));
		assertEquals("stinout.canNotUnCheckForPingzheng", code(act(run, qtrkdStockBillConductor.class, "uncheck")));
		assertEquals("st_check.iAuditStatus0", code(act(run.put("cGUID", "o7"), qtckdStockBillConductor.class, "uncheck")));
		assertEquals("st_check.overdateRecord", code(act(run.put("cGUID", "gone"), qtckdStockBillConductor.class, "check")));
		// With o7 audited and one unit of its line settled, unaudit raises a BusinessException.
		run.sql("update ST_StkRecord set iAuditStatus = 1 where cGUID = 'o7'; update ST_StkRecordLine set iSettleQTY = 1 where cGUID = 'o7a'");
		assertTrue(act(run.put("cGUID", "o7").put("cBusType", "05001"), qtckdStockBillConductor.class, "uncheck").error instanceof BusinessException);
	}

	@Test
	void saveChecksRowsAndWorksOutTax() throws Exception {
		// An in bill (inflag 1) for s1 on 2026-02-01. Row 1 has no tax rate of its own; row 2 sets
		// iTaxRate 0 and batch B2 for m2.
		HostRun run = new HostRun(DATA).put("dDate", "2026-02-01").put("cStoreGUID", "s1").put("inflag", "1").put("isOrNotCtrlStore", "0").put("list", rows(
				"GRID_COLUMNNUM=1,cMatGUID=m1,cMatName=Bolt,cUnitGUID=u1,iQTY=2,iUnitQTY=2,iChangeRate=1,iAMT=20,iUnitPrice=10",
				"GRID_COLUMNNUM=2,cMatGUID=m2,cMatName=Milk,cUnitGUID=u1,iQTY=3,iUnitQTY=3,iChangeRate=1,iAMT=10,iUnitPrice=3.33,iTaxRate=0,cBatchGUID=B2,iBatchFlag=1"));
		run.bus.setBusFormState(BillForm.STATE_EDIT_NEW_BILL);
		Result r = act(run, qtrkdStockBillConductor.class, "save");
		assertEquals("[pagebus billBeginState = editnewbill, widget cBusType = 04001]", r.form.getLog().toString());
		assertEquals("00000001", r.bus.getString("iNumber"));
		// Row 1: unit price 20/2 = 10.00 and tax-inclusive price 22.6/2 = 11.3.
		List<Map<String, Object>> list = run.bus.getList("list");
		// rate 13 from U3_ST_TaxPrecision: 2 x 10 = 20, tax 2.6; the row's own rate 0 wins on row 2
		assertEquals("[0, 10.00, 2.6, 22.6, 11.3]", java.util.Arrays.asList(list.get(0).get("iNumber"), list.get(0).get("iMUnitPrice"), list.get(0).get("iTax"),
				list.get(0).get("iTotal"), list.get(0).get("iTaxPrice")).toString());
		// Lines are numbered from 0. Row 2's total is 3 x 3.33 = 9.99, not its iAMT of 10.
		assertEquals("[1, 3.33, 0.0, 9.99]", java.util.Arrays.asList(list.get(1).get("iNumber"), list.get(1).get("iMUnitPrice"), list.get(1).get("iTax"), list.get(1).get("iTotal")).toString());
		assertEquals("ST.BLUE.RED.BILL.AMOUNT.NEGATIVE", code(act(run.put("list", rows("cMatGUID=m1,cUnitGUID=u1,iQTY=-2,iUnitQTY=-2,iChangeRate=1")), qtrkdStockBillConductor.class, "save")));
		assertEquals("ST.BILL.MAT.UNIT.NULLEXCEPTION", code(act(run.put("list", rows("cMatGUID=m1,iQTY=2,iUnitQTY=2,iChangeRate=1")), qtrkdStockBillConductor.class, "save")));
		// A change rate of 0 is refused like a missing one.
		assertEquals("ST.BILL.MAT.iChangeRate.NULLEXCEPTION", code(act(run.put("list", rows("cMatGUID=m1,cUnitGUID=u1,iQTY=2,iUnitQTY=2,iChangeRate=0")), qtrkdStockBillConductor.class, "save")));
		assertEquals("ST.BATCH.MGR.NEED.BATCHID", code(act(run.put("list", rows("cMatGUID=m2,cMatName=Milk,cUnitGUID=u1,iQTY=2,iUnitQTY=2,iChangeRate=1,iBatchFlag=1")),
				qtrkdStockBillConductor.class, "save")));
		// The list still holds the batchless m2 row, yet the date before 2026-01 is what gets
		// reported.
		assertEquals("ST.BILL.DATE.NOT.IN.RANG", code(act(run.put("dDate", "2025-12-01"), qtrkdStockBillConductor.class, "save")));
	}

	@Test
	void outBillSaveCostsRowsAndRefusesBatchesOutOfStock() throws Exception {
		// An out bill (inflag 0) of 1 box of m1, that is 12 pcs at change rate 12.
		HostRun run = new HostRun(DATA).put("dDate", "2026-02-01").put("cStoreGUID", "s1").put("inflag", "0").put("isOrNotCtrlStore", "0")
				.put("list", rows("GRID_COLUMNNUM=1,cMatGUID=m1,cMatName=Bolt,cUnitGUID=u2,cMUnitGUID=u1,iQTY=1,iUnitQTY=12,iChangeRate=12,iAMT=30,iUnitPrice=30"));
		run.bus.setBusFormState(BillForm.STATE_EDIT_NEW_BILL);
		Result r = act(run, qtckdStockBillConductor.class, "save");
		// Unlike the in bill, the log ends with autocheckflag 1; BASE sets U3_ST_AutoCheck_ComOut
		// to y and U3_ST_AutoCheck_ComIn to n.
		assertEquals("[pagebus billBeginState = , widget cBusType = 05001, pagebus autocheckflag = 1]", r.form.getLog().toString());
		Map<?, ?> row = (Map<?, ?>) run.bus.getList("list").get(0);
		// Cost 30 over 12 base units gives iUnitCost 2.5.
		assertEquals("[30, 2.5, 2.50]", java.util.Arrays.asList(row.get("iCost"), row.get("iUnitCost").toString(), row.get("iMUnitPrice")).toString());
		// With 5 in batch B1, taking 2 out of B1 saves.
		run.sql("insert into ST_CurAccount (cGUID, cStoreGUID, cMatID, cBatchGUID, iCurQuan) values ('a2','s1','m2','B1',5)");
		assertNull(act(run.put("list", rows("GRID_COLUMNNUM=3,cMatGUID=m2,cUnitGUID=u1,iQTY=2,iUnitQTY=2,iChangeRate=1,cBatchGUID=B1")), qtckdStockBillConductor.class, "save").error);
		Result none = act(run.put("list", rows("GRID_COLUMNNUM=4,cMatGUID=m2,cUnitGUID=u1,iQTY=2,iUnitQTY=2,iChangeRate=1,cBatchGUID=B9")), qtckdStockBillConductor.class, "save");
		// Batch B9 has no stock, and the error carries the row's GRID_COLUMNNUM 4 as its argument.
		assertEquals("business_a3scm_sainout.overZeroStore[4]", code(none) + java.util.Arrays.toString(((com.meltavan.platform.exception.CodeException) none.error).getArgs()));
	}

	@Test
	void changeAndDeleteGuards() throws Exception {
		HostRun run = new HostRun(DATA).put("cGUID", "o7");
		// o7 was created by u9, so the running user u1 may not delete it.
		assertEquals("ST.OTHER.PEOPLES.BILL.CANNOT.MODIFY", code(act(run, qtrkdStockBillConductor.class, "delete")));
		// Marks o7's line accounted and ties a shelf-position row to r1.
		run.sql("update ST_StkRecordLine set iAccountflag = 1 where cGUID = 'o7a'; insert into ST_MatPosition (cGUID, cstkguid) values ('mp1','r1')");
		// preparemodify still opens o7 but disables its date.
		assertTrue(act(run, qtckdStockBillConductor.class, "preparemodify").form.getLog().contains("widget dDate disabled"));
		assertEquals("ST.BILL.ITEM.ACCOUNTED", code(act(run, qtckdStockBillConductor.class, "delete")));
		// r1 has a position record, so it cannot be deleted.
		assertEquals("st_position.positionStoreDelete", code(act(run.put("cGUID", "r1"), qtckdStockBillConductor.class, "delete")));
		run.sql("update ST_StkRecord set iAuditStatus = 1 where cGUID = 'i6'");
		assertEquals("ST.CHECKED.BILL.CANNOT.MODIFY", code(act(run.put("cGUID", "i6"), qtckdStockBillConductor.class, "preparemodify")));
		assertEquals("ST.NO.THAT.BILL", code(act(run.put("cGUID", "gone"), qtckdStockBillConductor.class, "delete")));
	}

	@Test
	void lookUpsFillTheRowStockBatchAndUnits() throws Exception {
		// Look-up stock: m1 at s1 has 10 with 2 frozen; m2 batch B1 has 5 with its dates.
		HostRun run = new HostRun(DATA).sql("insert into ST_CurAccount (cGUID, cStoreGUID, cMatID, cBatchGUID, iCurQuan, iFreezeQuan, dProDate, dOverDate, iGuaranteePeriod)"
				+ " values ('a1','s1','m1',null,10,2,null,null,null), ('a2','s1','m2','B1',5,0,'2025-12-01','2026-05-30',180)")
				.put("gc", "list").put("rowid", "1").put("cMatGUID", "m1").put("headcStoreGUID", "s1").put("cStoreGUID", "s1").put("inflag", "0");
		// For m1: stock 10.00, available 10-2 = 8.00, and the unit as id,name.
		String js = (String) run.call(StInMatGridRefer.class, "getSingleReferContent").returned;
		assertTrue(js.contains("setCellValue('1','kucunshuliang','10.00')") && js.contains("setCellValue('1','keyongshuliang','8.00')")
				&& js.contains("setCellValue('1','cUnitGUID','u1,pcs')") && js.contains("setCellEditable('1','cUnitGUID',true)"), js);
		// a unit class without active units: the combo still gets its blank option
		assertTrue(((String) run.put("cMatGUID", "m3").call(StInMatGridRefer.class, "getSingleReferContent").returned).contains("setComboxCellValue('1','cUnitGUID',[{'code':'','name':''}])"));
		// An unknown material still returns a script that updates row 1.
		assertTrue(((String) run.put("cMatGUID", "zz").call(StInMatGridRefer.class, "getSingleReferContent").returned).startsWith("PT.wid('list').updateRow('1',"));
		// Event 2 and Param m2 make the out look-up write row 2: a batch combo of B1 and its
		// shelf-life date.
		String out = (String) run.put("command", "list").put("event", "2").put("Param", "m2").call(StOutMatGridRefer.class, "getSingleReferContent").returned;
		assertTrue(out.contains("setComboxCellValue('2','cBatchGUID',[{'code':'B1','name':'B1'}])") && out.contains("setCellValue('2','dOverDate','2026-05-30')"), out);
		// Two rows without GRID_COLUMNNUM: row 1 gets its batch back, and row 2 (iRateFlag 2) gets
		// unit u2,box and an editable change rate.
		Result grid = run.prop("grid", "list").put("list", rows("cMatGUID=m2,iBatchFlag=1,cBatchGUID=B1,uClass=uc1,cUnitGUID=u1", "cMatGUID=m1,uClass=uc1,cUnitGUID=u2,iRateFlag=2,iSubUnit=1"))
				.action(StOutMatGridRefer.class, "preparemodify");
		String cmd = grid.form.getLog().get(0);
		assertTrue(cmd.contains("setCellValue('1','cBatchGUID','B1')") && cmd.contains("setCellValue('2','cUnitGUID','u2,box')") && cmd.contains("setCellEditable('2','iChangeRate',true)"), cmd);
	}
}
