/*
 * Tests the stock-check bill: conductor hooks for audit, unaudit, save, modify, delete and new,
 * the book balance filled into a row, the list's totals row, finding the bills a check made,
 * look-ups and option lists. DATA adds two checks to StData's base and ledger. k1 is open at s1,
 * created by u9, with three lines. k2 is audited at s2, created by u1 and linked to bills o9 and
 * i9. put changes the same HostRun, so later calls in a test inherit earlier values.
 */
package com.meltavan.a3.business.scmst.plugin;

import static com.meltavan.a3.business.scmst.plugin.StData.code;
import static com.meltavan.a3.business.scmst.plugin.StData.q;
import static com.meltavan.a3.business.scmst.plugin.StData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.a3.business.scmst.fetcher.GridDYComboxFetcher;
import com.meltavan.a3.business.scmst.fetcher.StCheckGridRefer;
import com.meltavan.platform.bill.BillForm;
import com.meltavan.platform.example.ExampleHost.Result;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Stock check: the bill's hooks, book balances of a row, the totals row, the in/out bills it made, look-ups and options. */
class StCheckTest {
	static final String DATA = StData.BASE + StData.LEDGER
			+ "insert into ST_StkCheck (cGUID, cBillCode, dDate, cStoreGUID, cDeptGUID, cCreatorGUID, iAuditStatus, cStkOutID, cStkInID) values"
			+ " ('k1','PD1','2026-01-31','s1','d1','u9',0,null,null), ('k2','PD2','2026-01-05','s2',null,'u1',1,'o9','i9');"
			+ "insert into ST_StkCheckLine (cGUID, cHeadGUID, iNumber, cMatGUID, cUnitGUID, cBatchGUID, iAccQTY, iRealQTY, iAAccQTY, iARealQTY, iPrice, iAPrice, iAccAMT, iDifAMT) values"
			+ " ('k1a','k1',1,'m1','u1',null,8,6,8,6,2.6425,2.6425,21.14,-5.29), ('k1b','k1',2,'m2','u1','B1',5,7,5,7,4,4,20,8), ('k1c','k1',3,'m3','u1',null,3,3,3,3,2,2,6,0);"
			+ "insert into ST_CurAccount (cGUID, cStoreGUID, cMatID, cBatchGUID, iCurQuan, dOverDate) values ('a2','s1','m2','B1',5,'2026-05-30');";

	private static Result hook(HostRun run, String method) throws Exception {
		// Runs a hook directly, with whatever bus values and form state the test has already set
		// on run.
		return run.call(StCheckBillConductorPlugin.class, method);
	}

	@Test
	void auditMakesTheOutAndInBillsOfTheDifferences() throws Exception {
		Result r = new HostRun(DATA).put("cGUID", "k1").action(StCheckBillConductorPlugin.class, "check");
		Map<?, ?> ret = (Map<?, ?>) r.form.getReturn();
		assertEquals(1, ret.get("autocheckqtckdflag"));
		// k1's m1 is 2 short (book 8, real 6): an out bill 050/05002 at 2.6425 for 5.29, the
		// line's iDifAMT without sign. m2 is 2 over: an in bill 040/04002 at 4 for 8. m3 has no
		// difference and no line. Descending bill type puts the out bill first.
		assertEquals("[{cBillType=050, cBusType=05002, cStoreGUID=s1, cMatGUID=m1, iQTY=2.000000, iUnitPrice=2.642500, iAMT=5.290000}, "
				+ "{cBillType=040, cBusType=04002, cStoreGUID=s1, cMatGUID=m2, iQTY=2.000000, iUnitPrice=4.000000, iAMT=8.000000}]",
				q("select h.cBillType, h.cBusType, h.cStoreGUID, l.cMatGUID, l.iQTY, l.iUnitPrice, l.iAMT from ST_StkRecord h join ST_StkRecordLine l on l.cHeadGUID = h.cGUID"
						+ " where h.cGUID in (select cStkOutID from ST_StkCheck union select cStkInID from ST_StkCheck where cGUID = 'k1') order by h.cBillType desc"));
		// The ids returned to the form are the ones stored on k1; the auditor is the running user
		// u1.
		assertEquals("[{cStkOutID=" + ret.get("cStkOutID") + ", cStkInID=" + ret.get("cStkInID") + ", cAuditorGUID=u1}]",
				q("select cStkOutID, cStkInID, cAuditorGUID from ST_StkCheck where cGUID = 'k1'"));
		assertEquals("st_check.iAuditStatus1", code(new HostRun(DATA).put("cGUID", "k2").action(StCheckBillConductorPlugin.class, "check")));
	}

	@Test
	void unauditDeletesTheBillsItMade() throws Exception {
		// Unaudit clears the cStkInID widget; in the table both links become null and the auditor
		// an empty string.
		Result r = new HostRun(DATA).put("cGUID", "k2").action(StCheckBillConductorPlugin.class, "uncheck");
		assertTrue(r.form.getLog().contains("widget cStkInID = "));
		assertEquals("[{cStkOutID=null, cStkInID=null, cAuditorGUID=}]", q("select cStkOutID, cStkInID, cAuditorGUID from ST_StkCheck where cGUID = 'k2'"));
		assertEquals("st_check.iAuditStatus0", code(new HostRun(DATA).put("cGUID", "k1").action(StCheckBillConductorPlugin.class, "uncheck")));
	}

	@Test
	void saveRefusesASecondOpenCheckDuplicatesAndEarlyDates() throws Exception {
		// A new check for s2 on 2026-02-01, where no open check exists; row 2 is the batch
		// material m2 with batch B1.
		HostRun run = new HostRun(DATA).put("dDate", "2026-02-01").put("cStoreGUID", "s2").put("list",
				rows("GRID_COLUMNNUM=1,cMatGUID=m1,cMatName=Bolt", "GRID_COLUMNNUM=2,cMatGUID=m2,cMatName=Milk,cBatchGUID=B1,dOverDate=2026-05-30,dProduction=2025-12-01"));
		run.bus.setNewAction("save");
		run.bus.setBusFormState(BillForm.STATE_EDIT_NEW_BILL);
		assertNull(hook(run, "doBeforeSave").error);
		// The row with GRID_COLUMNNUM 2 gets iNumber 2.
		assertEquals("2", ((List<Map<?, ?>>) run.bus.getList("list")).get(1).get("iNumber"));
		assertEquals("[pagebus billBeginState = editnewbill, pagebus autocheckflag = 1]", hook(run.put("cGUID", "k3"), "doAfterSave").form.getLog().toString());
		// s1 already has the open check k1, so a second new one there is refused.
		assertEquals("st_check.new", code(hook(run.put("cGUID", null).put("cStoreGUID", "s1"), "doBeforeSave")));
		assertEquals("st_check.overdateRecord", code(hook(run.put("cGUID", "k2"), "doBeforeSave")));
		// The same material twice in one check is refused.
		assertEquals("st_check.repeatMaterial", code(hook(run.put("cGUID", null).put("cStoreGUID", "s2").put("list", rows("GRID_COLUMNNUM=1,cMatGUID=m1", "GRID_COLUMNNUM=2,cMatGUID=m1")), "doBeforeSave")));
		// m2 is batch-managed, so a row without cBatchGUID fails.
		assertEquals("st_check.cBatchGUID", code(hook(run.put("list", rows("cMatGUID=m2,cMatName=Milk")), "doBeforeSave")));
		// The row still lacks its batch, yet the date before the SC start gives the date error, so
		// dates are checked first.
		assertEquals("ST.BILL.DATE.NOT.IN.RANG", code(hook(run.put("dDate", "2025-12-01"), "doBeforeSave")));
	}

	@Test
	void othersChecksAndAuditedChecksCannotBeChanged() throws Exception {
		// k1 fails because u9 created it; k2 fails because it is audited, though u1 created it.
		assertEquals("st_check.notAllowToUpdateCheck", code(new HostRun(DATA).put("cGUID", "k1").action(StCheckBillConductorPlugin.class, "preparemodify")));
		assertEquals("st_check.updateState", code(new HostRun(DATA).put("cGUID", "k2").action(StCheckBillConductorPlugin.class, "preparemodify")));
		assertEquals("st_check.notAllowToDeleteCheck", code(new HostRun(DATA).put("cGUID", "k1").action(StCheckBillConductorPlugin.class, "delete")));
		assertEquals("st_check.notDelete", code(new HostRun(DATA).put("cGUID", "k2").action(StCheckBillConductorPlugin.class, "delete")));
		// A new bill takes the running user u1 as creator.
		assertEquals("[widget cCreatorGUID = u1]", new HostRun(DATA).action(StCheckBillConductorPlugin.class, "new").form.getLog().toString());
	}

	@Test
	void rowGetsTheBookBalanceOnTheCheckDate() throws Exception {
		HostRun run = new HostRun(DATA).put("dDate", "2026-01-31").put("cStoreGUID", "s1").put("cMatCode", "A1").put("rowId", "3");
		// Balance of m1 at s1 on 2026-01-31: opening 10 (25) plus in 4 (12) less out 6 (15.86)
		// gives 8 and 21.14, price 21.14/8 = 2.6425. The unaudited 01-25 in and the 02-03 in are
		// left out. The real quantities default to the book ones.
		assertEquals("[command: grid list: setCellValue('3','iAccAMT','21.140000'); setCellValue('3','iPrice','2.642500'); setCellValue('3','iAccQTY','8.000000');"
				+ " setCellValue('3','iRealQTY','8.000000'); setCellValue('3','dOverDate',''); setCellValue('3','iAAccQTY','8.000000'); setCellValue('3','iARealQTY','8.000000');"
				+ " setCellValue('3','iAPrice','2.642500');]", run.call(GetiQTYPlugin.class, null).form.getLog().toString());
		// On 01-15 the 01-20 out has not yet happened: 10+4 = 14.
		assertTrue(run.put("dDate", "2026-01-15").call(GetiQTYPlugin.class, null).form.getLog().get(0).contains("'iAccQTY','14.000000'"));
		// s2 has no records, so the balance is 0.
		assertTrue(run.put("cStoreGUID", "s2").call(GetiQTYPlugin.class, null).form.getLog().get(0).contains("'iAccQTY','0'"));
		// Reads ST_CurAccount by store, material and batch: row a2 gives 5 and its shelf-life
		// date.
		HostRun out = new HostRun(DATA).put("cOutStoreGUID", "s1").put("cMatCode", "B1").put("cBatchGUID", "B1").put("rowId", "2");
		assertEquals("[command: grid list: setCellValue('2','iAccQTY','5.0'); setCellValue('2','iRealQTY','5.0'); setCellValue('2','dOverDate','2026-05-30');]",
				out.call(GetdOverDatePlugin.class, null).form.getLog().toString());
	}

	@Test
	void listGetsATotalsRowAndTheBillsItMadeAreFound() throws Exception {
		// One data row; the plugin appends the totals row to this list.
		List<Map<String, Object>> list = rows("GRID_COLUMNNUM=1");
		HostRun run = new HostRun(DATA).put("cStoreGUID", "s1").put("result", list);
		assertEquals(Boolean.TRUE, run.call(CheckSumRowPlugin.class, "doResult").returned);
		// Totals over k1's lines: book 8+5+3 = 16, real 6+7+3 = 16, book amount 21.14+20+6 =
		// 47.14, difference amount -5.29+8+0 = 2.71.
		assertEquals("{iAccQTY=16.000000, iRealQTY=16.000000, iDifQTY=0.000000, iAccAMT=47.140000, iDifAMT=2.710000, GRID_COLUMNNUM=总计, HjRowId=hj, _style=BACKGROUND-COLOR:palegreen}",
				list.get(1).toString());
		HostRun link = new HostRun(DATA).prop("bill", "check").put("cGUID", "k2").put("rsFlag", "in");
		assertEquals("i9", link.call(CheckInOutcGUIDPlugin.class, null).form.getReturn());
		// k1 has made no out bill.
		assertEquals("st_check.notCGUIDForOut", code(link.put("cGUID", "k1").put("rsFlag", "out").call(CheckInOutcGUIDPlugin.class, null)));
		assertEquals("st_check.notCGUIDForInout", code(link.put("cGUID", "").call(CheckInOutcGUIDPlugin.class, null)));
		// Runs the sql prop with the bus cGUID as its parameter, and fails when no row comes back.
		HostRun exists = new HostRun(DATA).prop("sql", "select 1 from ST_StkCheck where cGUID = ?").put("cGUID", "k1");
		assertNull(exists.call(CheckcGUIDIsExistPlugin.class, null).error);
		assertEquals("st_check.overdateRecord", code(exists.put("cGUID", "gone").call(CheckcGUIDIsExistPlugin.class, null)));
	}

	@Test
	void lookUpFillsARowAndOptionsNeverComeEmpty() throws Exception {
		HostRun run = new HostRun(DATA).prop("sqlid", "business_a3scm_st_check_form.matRefer").put("command", "list").put("rowid", "1").put("code", "A1");
		String js = (String) run.call(StCheckGridRefer.class, "getReferContent").returned;
		// m1 has iPrecision 2 and iBatchFlag 0: the quantity takes accuracy 2 and the batch cell
		// is locked.
		assertTrue(js.contains("setCellAccuracy('1','iAAccQTY','2')") && js.contains("setCellEditable('1','cUnitGUID',true)")
				&& js.contains("setCellEditable('1','cBatchGUID',false)"), js);
		HostRun opts = new HostRun(DATA).prop("sqlid", "business_a3scm_st_check_form.storeOptions");
		assertEquals("[{code=s1, name=Main}, {code=s2, name=Shop}]", opts.call(GridDYComboxFetcher.class, "getOptions").returned.toString());
		// With no data at all, the options still hold one blank entry.
		assertEquals("[{code=, name=}]", new HostRun().prop("sqlid", "business_a3scm_st_check_form.storeOptions").call(GridDYComboxFetcher.class, "getOptions").returned.toString());
		// The named :cCode parameter is bound from the bus; a pattern with no match also yields
		// the single blank option.
		HostRun raw = new HostRun(DATA).prop("sql", "select cGUID as code, cName as name from CM_Department where cCode like :cCode").put("cCode", "D%");
		assertEquals("[{code=d1, name=Sales}]", raw.call(OptionGetter.class, "getOptions").returned.toString());
		assertEquals("[{code=, name=}]", raw.put("cCode", "X%").call(OptionGetter.class, "getOptions").returned.toString());
	}
}
