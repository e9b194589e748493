/*
 * Tests auditing ("check") and unauditing a cost-adjustment bill. Posting moves the adjusted
 * amounts into the stock cost rows, the general ledger and the lot rows, and unaudit reverses
 * them. DATA seeds one posted in-bill and two adjustment bills. costs() reads every figure the
 * tests check into one string, so a single comparison covers the whole posting. code() runs an
 * action and returns only the error code of the CodeException it must raise.
 */
package com.meltavan.a3.business.scmadj.costadjustbill.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.meltavan.a3.HostRun;
import com.meltavan.platform.exception.CodeException;
import org.junit.jupiter.api.Test;

class AdjustAuditTest {
	// in-bill k1 posted: m1 (first in first out, batch B01) 10 @ 10 and m2 (moving average) 4 @ 10 in store s1;
	// a1 adjusts in (m1 +20 on in-line kl1, m2 -5), a3 adjusts out (m2 8)
	static final String DATA = "insert into PT_Csgl (code, realvalue) values ('U3_ST_AMTPrecision','2'), ('U3_ST_PricePrecision','4'), ('A3_IA_CostAccType','Whole');"
			+ "insert into CM_Material (cGUID, cMatCode, cMatName, iBatchFlag, iCalWay) values ('m1','M01','Bolt',1,3), ('m2','M02','Nut',0,2);"
			+ "insert into ST_StkRecord (cGUID, cBillCode, cBillType, cStoreGUID, iRSFlag, iAuditStatus, iAccountflag) values ('k1','PI-1','040','s1',1,1,1);"
			+ "insert into ST_StkRecordLine (cGUID, cHeadGUID, cMatGUID, cBatchGUID, iQTY, iAMT, iAccountflag) values ('kl1','k1','m1','B01',10,100,1), ('kl3','k1','m2',null,4,40,1);"
			+ "insert into IA_SubsidiaryLedger (cGUID, cStkLineGUID, cStoreGUID, cMatGUID, iRSFlag, iInQTY, iInAMT) values ('sl1','kl1','s1','m1',1,10,100), ('sl3','kl3','s1','m2',1,4,40);"
			+ "insert into IA_GeneralLedger (cGUID, cStoreGUID, cMatGUID, iInQTY, iInAMT, iOutQTY, iOutAMT, iQTY, iAMT, iUnitPrice) values"
			+ " ('g1','s1','m1',10,100,0,0,10,100,10), ('g2','s1','m2',4,40,0,0,4,40,10);"
			+ "insert into IA_AssistantLedger (cGUID, iSplitNum, cStoreGUID, cMatGUID, cInGUID, iInQTY, iInUnitPrice, iInAMT) values ('as1',1,'s1','m1','kl1',10,10,100);"
			+ "insert into ST_CurAccount (cGUID, cStoreGUID, cMatID, cBatchGUID, iCurQuan, iCost, iUnitCost) values ('c1','s1','m1','B01',10,100,10), ('c2','s1','m2',null,4,40,10);"
			+ "insert into IA_Adjust (cGUID, cBillCode, cBillType, iRSFlag, cStoreGUID, iAuto, iAuditStatus) values ('a1','ADJ-1','092',1,'s1',0,0), ('a3','ADJ-3','093',0,'s1',0,0);"
			+ "insert into IA_AdjustLine (cGUID, cHeadGUID, cMatGUID, iAMT, cBatchGUID, cJustInId) values ('l1','a1','m1',20,'B01','kl1'), ('l2','a1','m2',-5,null,null), ('l3','a3','m2',8,null,null);";
	/**
	 * The result has four space-separated pairs: c1's cost/unit cost, c2's cost/unit cost, g2's
	 * amount/out amount, and the single lot's in amount/in unit price. The lot's subquery relies
	 * on IA_AssistantLedger having just one row.
	 */
	static final String COSTS = "select (select iCost || '/' || iUnitCost from ST_CurAccount where cGUID = 'c1') || ' ' || (select iCost || '/' || iUnitCost from ST_CurAccount where cGUID = 'c2')"
			+ " || ' ' || (select iAMT || '/' || iOutAMT from IA_GeneralLedger where cGUID = 'g2') || ' ' || (select iInAMT || '/' || iInUnitPrice from IA_AssistantLedger) as v";

	static String costs() {
		return HostRun.rows(COSTS).get(0).get("v").toString();
	}

	static String code(HostRun run, Class<?> plugin, String action) throws Exception {
		return ((CodeException) run.action(plugin, action).error).getErrorCode();
	}

	@Test
	void auditPostsTheAmountsAndUnauditTakesThemBack() throws Exception {
		HostRun run = new HostRun(DATA).put("cGUID", "a1");
		// Auditing records the current user, u1, as the auditor.
		assertEquals("u1", run.action(InAdjustBillBeforeAfterActionPlugin.class, "check").bus.getString("cAuditorGUID"));
		// m1 +20 gives 100+20 = 120 over 10 units, a unit cost of 12, and m1's lot gets the same
		// 120/12. m2 -5 gives 40-5 = 35 over 4 units, a unit cost of 8.75, and g2's amount also
		// becomes 35.
		assertEquals("120.000000/12.000000 35.000000/8.750000 35.000000/0.000000 120.000000/12.000000", costs());
		assertEquals(1, ((Number) HostRun.rows("select iAccountflag from IA_Adjust where cGUID = 'a1'").get(0).get("iAccountflag")).intValue());
		// Unaudit needs audit status 1; auditSlashunaudit refusals below show a1 at status 0 being
		// refused.
		run.sql("update IA_Adjust set iAuditStatus = 1 where cGUID = 'a1'");
		assertNull(run.action(InAdjustBillBeforeAfterActionPlugin.class, "uncheck").error);
		// Every figure is back at its seeded value.
		assertEquals("100.000000/10.000000 40.000000/10.000000 40.000000/0.000000 100.000000/10.000000", costs());
		// The two seeded subsidiary rows are all that remain, so any rows the audit added were
		// removed again.
		assertEquals(2, HostRun.rows("select 1 from IA_SubsidiaryLedger").size());
	}

	@Test
	void outAdjustmentLowersTheCost() throws Exception {
		assertNull(new HostRun(DATA).put("cGUID", "a3").action(InAdjustBillBeforeAfterActionPlugin.class, "check").error);
		// The out adjustment of 8 on m2 lowers its cost from 40 to 32, so the unit cost is 32/4 =
		// 8 and g2 records an out amount of 8. m1's figures do not move.
		assertEquals("100.000000/10.000000 32.000000/8.000000 32.000000/8.000000 100.000000/10.000000", costs());
	}

	@Test
	void auditAndUnauditRefusals() throws Exception {
		HostRun run = new HostRun(DATA, "update IA_Adjust set iAuditStatus = 1 where cGUID = 'a3'").put("cGUID", "a3");
		// a3 is already at audit status 1, so a second audit is refused.
		assertEquals("business_iaadj_costadjust.dnotcheck", code(run, InAdjustBillBeforeAfterActionPlugin.class, "check"));
		run.put("cGUID", "a1");
		assertEquals("business_iaadj_costadjust.dnotuncheck", code(run, InAdjustBillBeforeAfterActionPlugin.class, "uncheck"));
		run.sql("insert into CO_RelationMain (cGUID, cSMainID, cDMainID) values ('v1','a1','vou1')");
		// A CO_RelationMain row linking a1 to a voucher blocks unaudit. This code is spelled with
		// a capital A in "costAdjust".
		assertEquals("business_iaadj_costAdjust.haveVoucherValid1", code(run, InAdjustBillBeforeAfterActionPlugin.class, "uncheck"));
		// a cut larger than the lot's amount: refused, nothing posted
		run.sql("update IA_AdjustLine set iAMT = -150 where cGUID = 'l1'");
		assertEquals("business_a3scm_ia_keeAcc.adjLackRemain", code(run, InAdjustBillBeforeAfterActionPlugin.class, "check"));
		// The refused audit leaves all four figures at their seeded values.
		assertEquals("100.000000/10.000000 40.000000/10.000000 40.000000/0.000000 100.000000/10.000000", costs());
		// a cost past the stock column's 15 digits: the database's overflow (SQL Server's 8115) gives the bill's own message
		run.sql("update IA_AdjustLine set iAMT = 20 where cGUID = 'l1'; update ST_CurAccount set iCost = 999999999999990 where cGUID = 'c1'");
		assertEquals("操作失败:数量超出当前系统所能表达的最大库存数量", run.action(InAdjustBillBeforeAfterActionPlugin.class, "check").error.getMessage());
		// A key with no bill gives dnotdelete.
		assertEquals("business_iaadj_costadjust.dnotdelete", code(run.put("cGUID", "gone"), InAdjustBillBeforeAfterActionPlugin.class, "check"));
	}

	@Test
	void lotsMustStillCoverTheAdjustmentBeforeUnaudit() throws Exception {
		// An empty return means every lot still covers the bill's adjustment.
		assertEquals("", new HostRun(DATA).put("cGUID", "a1").call(CheckBillUncheckPlugin.class, null).form.getReturn());
		// With the lot's in amount cut to 10, it no longer covers m1's +20, and the return is the
		// material name Bolt.
		assertEquals("Bolt", new HostRun(DATA, "update IA_AssistantLedger set iInAMT = 10").put("cGUID", "a1").call(CheckBillUncheckPlugin.class, null).form.getReturn());
		assertEquals("business_iaadj_costadjust.dnotdelete", ((CodeException) new HostRun(DATA).put("cGUID", "gone").call(CheckBillUncheckPlugin.class, null).error).getErrorCode());
	}
}
