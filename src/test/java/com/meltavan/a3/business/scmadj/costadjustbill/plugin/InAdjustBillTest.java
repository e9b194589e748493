/*
 * Tests the in-adjustment bill plugins: opening and creating a bill, saving with its checks, the
 * modify and delete guards, the list actions, the department and zero-stock helpers, the upstream
 * in-line look-up and opening a source bill. DATA seeds an open period and five bills, each with a
 * different obstacle: another creator, audited, automatic or accounted. save() builds a run with
 * the head fields and grid lines, sets the form state and runs the "save" action. Tests then check
 * the error code, the bus values or the form log.
 */
package com.meltavan.a3.business.scmadj.costadjustbill.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.platform.bill.BillForm;
import com.meltavan.platform.example.ExampleHost.Result;
import com.meltavan.platform.exception.CodeException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class InAdjustBillTest {
	/**
	 * a1 is the user u1's open draft, a2 belongs to u9, a3 is audited, a4 is automatic and a5 is
	 * accounted. kl1 is a posted in-line with a subsidiary ledger row, kl2 is linked under
	 * relation type 9999, and kl3 is not posted.
	 */
	static final String DATA = "insert into PT_Csgl (code, realvalue) values ('A3_SC_AltSelf_costAdjust','n'), ('A3_SC_AutoCheck_costAdjust','y'), ('A3_SC_AutoNew_costAdjust','n');"
			+ "insert into CO_SysInit (cGUID, cSubSysCode, iInitState, iYear, iMonth) values ('i1','SC','1',2026,2);"
			+ "insert into GL_Period (cGUID, iYear, iMonth, iLeaf, dBeginDate, dEndDate) values ('p2',2026,2,1,'2026-02-01','2026-02-28');"
			+ "insert into CM_Material (cGUID, cMatCode, cMatName, iPrecision) values ('m1','M01','Bolt',2), ('m2','M02','Nut',0);"
			+ "insert into CM_Employee (cGUID, cName, cDeptGUID) values ('e1','Ann','d1');"
			+ "insert into ST_CurAccount (cGUID, cStoreGUID, cMatID, cBatchGUID, iCurQuan, iCost) values ('c1','s1','m1','B01',10,100), ('c2','s1','m1','B02',0,15), ('c3','s2','m2',null,0,-8);"
			+ "insert into ST_StkRecord (cGUID, cBillCode, cBillType, dDate, cStoreGUID, iRSFlag, iAuditStatus) values ('k1','PI-1','010','2026-02-03','s1',1,1), ('k2','INIT-1','030','2026-02-01','s2',1,1);"
			+ "insert into ST_StkRecordLine (cGUID, cHeadGUID, cMatGUID, iUnitQTY, iAccountflag) values ('kl1','k1','m1',3.456,1), ('kl2','k1','m1',2,1), ('kl3','k1','m1',1,0);"
			+ "insert into CO_RelationDetail (cGUID, cSLineID, cCreateType) values ('rd1','kl2','9999');"
			+ "insert into IA_SubsidiaryLedger (cGUID, cStkLineGUID, cBillType, iRSFlag) values ('sl1','kl1','010',1);"
			+ "insert into IA_Adjust (cGUID, cBillCode, cBillType, iRSFlag, cStoreGUID, iAuto, iAuditStatus, cCreator, cTimeStamp, iAccountflag) values"
			+ " ('a1','ADJ-1','092',1,'s1',0,0,'u1','t1',0), ('a2','ADJ-2','092',1,'s1',0,0,'u9','t2',0), ('a3','ADJ-3','093',0,'s2',0,1,'u1','t3',0),"
			+ " ('a4','ADJ-4','092',1,'s1',1,0,'u1','t4',0), ('a5','ADJ-5','092',1,'s1',0,0,'u1','t5',1);"
			+ "insert into IA_AdjustLine (cGUID, cHeadGUID, cMatGUID, iAMT) values ('l1','a1','m1',20), ('l2','a1','m2',-5);";

	/** Grid rows: "mat,amt,num" each (blank parts stay ""). */
	static List<Map<String, Object>> rows(String... rows) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (String r : rows) {
			// Padding with ",," and splitting with limit -1 always gives at least three parts, so
			// "m1,1" still has an empty third part.
			String[] v = (r + ",,").split(",", -1);
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			// The third part is the row number the save checks report, and every row starts with
			// an empty cJustInId.
			row.put("GRID_COLUMNNUM", v[2]);
			row.put("cMatGUID", v[0]);
			row.put("iAMT", v[1]);
			row.put("cJustInId", "");
			list.add(row);
		}
		return list;
	}

	static String code(Result r) {
		return ((CodeException) r.error).getErrorCode();
	}

	static Result save(String state, String cGUID, String billCode, String date, String stamp, List<Map<String, Object>> list) throws Exception {
		HostRun run = new HostRun(DATA).put("cGUID", cGUID).put("cBillCode", billCode).put("dDate", date).put("cTimeStamp", stamp).put("list", list);
		// The form state decides whether the save treats the bill as new or as an edit of a stored
		// one.
		run.bus.setBusFormState(state);
		return run.action(InAdjustBillBeforeAfterActionPlugin.class, "save");
	}

	@Test
	void openAndNewBill() throws Exception {
		// On opening a1, print is enabled and the creator field is locked.
		assertEquals("[widget print enabled, widget cCreator disabled]",
				new HostRun(DATA).put("cGUID", "a1").call(InAdjustBillBeforeAfterActionPlugin.class, "initPreference").form.getLog().toString());
		assertEquals("business_iaadj_costadjust.dnotdelete", code(new HostRun(DATA).put("cGUID", "gone").call(InAdjustBillBeforeAfterActionPlugin.class, "initPreference")));
		List<String> log = new HostRun(DATA).action(InAdjustBillBeforeAfterActionPlugin.class, "new").form.getLog();
		// A new bill takes the current user u1 as its creator and disables printing.
		assertTrue(log.contains("widget cCreator = u1") && log.contains("widget print disabled"));
		// the host's key hook: a new key only when the bill has none
		assertTrue(new HostRun(DATA).call(InAdjustAddBillBeforeSaved.class, "doWhenMainKeyNull").bus.getString("cGUID") != null);
		assertEquals("a1", new HostRun(DATA).put("cGUID", "a1").call(InAdjustAddBillBeforeSaved.class, "doWhenMainKeyNull").bus.getString("cGUID"));
	}

	@Test
	void saveDropsBlankRowsAndLinksTheRest() throws Exception {
		Result r = save(BillForm.STATE_EDIT_NEW_BILL, "a9", "ADJ-9", "2026-02-20", null, rows("m1,20,1", ",,2", "m2,-5,3"));
		assertNull(r.error);
		List<?> list = r.bus.getList("list");
		// The blank middle row is dropped, leaving two lines.
		assertEquals(2, list.size());
		Map<?, ?> first = (Map<?, ?>) list.get(0);
		assertEquals("a9", first.get("cHeadGUID"));
		// The empty cJustInId is stored as null, and each kept line gets the bill's key as
		// cHeadGUID and a new key of its own.
		assertNull(first.get("cJustInId"));
		assertTrue(first.get("cGUID") != null);
		assertEquals("0", r.bus.getString("bBillCodeNumber"));
		assertEquals(0, r.bus.getValue("iAuto"));
		assertTrue(r.form.getLog().containsAll(List.of("pagebus autocheckflag = 1", "pagebus billBeginState = ")));
	}

	@Test
	void saveKeepsOnlyLinksToPostedInLines() throws Exception {
		List<Map<String, Object>> list = rows("m1,6,1", "m2,2,2");
		list.get(0).put("cJustInId", "kl1");
		list.get(1).put("cJustInId", "kl9");
		list.get(1).put("cInVouchCode", "PI-X");
		Result r = save(BillForm.STATE_EDIT_NEW_BILL, "a9", "ADJ-9", "2026-02-20", null, list);
		// The bill-code number comes back as the integer 1 here, while the plain save above leaves
		// the string "0".
		assertEquals(1, r.bus.getValue("bBillCodeNumber"));
		// kl1 is a posted in-line, so its link is kept. kl9 matches nothing, so its in-bill code
		// is cleared.
		assertEquals("kl1", list.get(0).get("cJustInId"));
		assertNull(list.get(1).get("cInVouchCode"));
		list = rows("m1,6,1", "m1,2,2");
		list.get(0).put("cJustInId", "kl1");
		list.get(1).put("cJustInId", "kl1");
		// Two lines linked to the same in-line kl1 are refused.
		assertEquals("business_iaadj_costadjust.echo", code(save(BillForm.STATE_EDIT_NEW_BILL, "a9", "ADJ-9", "2026-02-20", null, list)));
	}

	@Test
	void saveRefusals() throws Exception {
		String n = BillForm.STATE_EDIT_NEW_BILL, o = BillForm.STATE_EDIT_OLD_BILL;
		// A new bill may not reuse ADJ-1, a1's code.
		assertEquals("business_iaadj_costadjust.repeatedBillCode", code(save(n, null, "ADJ-1", "2026-02-20", null, rows("m1,1"))));
		// Editing a1 onto ADJ-2, a2's code, is refused the same way.
		assertEquals("business_iaadj_costadjust.repeatedBillCode", code(save(o, "a1", "ADJ-2", "2026-02-20", null, rows("m1,1"))));
		// a1's stored timestamp is t1, so saving with t0 is refused as changed by someone else.
		assertEquals("business_iaadj_costadjust.cannotModified", code(save(o, "a1", "ADJ-1", "2026-02-20", "t0", rows("m1,1"))));
		Result early = save(n, null, "X", "2026-01-31", null, rows("m1,1"));
		assertEquals("business_iaadj_costadjust.dateNullInCurPeriod", code(early));
		// The date falls before the open period, and the argument is that period's begin date.
		assertEquals("2026-02-01", ((CodeException) early.error).getArgs()[0]);
		// Row 2 has an amount but no material.
		assertEquals("business_iaadj_costadjust.matcodeCannotBeNull", code(save(n, null, "X", "2026-02-20", null, rows("m1,1,1", ",3,2"))));
		// A zero amount is refused.
		assertEquals("business_iaadj_costadjust.iAMTCannotBeNull", code(save(n, null, "X", "2026-02-20", null, rows("m1,0,1"))));
		// Once blank rows are dropped, no lines remain.
		assertEquals("business_iaadj_costadjust.gridCannotBeNull", code(save(n, null, "X", "2026-02-20", null, rows(",,1"))));
	}

	@Test
	void modifyAndDeleteGuards() throws Exception {
		Result ok = new HostRun(DATA).put("cGUID", "a1").action(InAdjustBillBeforeAfterActionPlugin.class, "preparemodify");
		// preparemodify on the user's own draft sends the creator back.
		assertEquals("u1", ok.bus.getSent().get("cCreator"));
		assertEquals("business_iaadj_costAdjust.notupdateOtherUserBill", code(new HostRun(DATA).put("cGUID", "a2").action(InAdjustBillBeforeAfterActionPlugin.class, "preparemodify")));
		// a3 is audited, a4 is automatic and a5 is accounted, and each is refused with its own
		// code.
		assertEquals("business_iaadj_costadjust.dnotcheckupdate", code(new HostRun(DATA).put("cGUID", "a3").action(InAdjustBillBeforeAfterActionPlugin.class, "delete")));
		assertEquals("business_iaadj_costadjust.canotdelete", code(new HostRun(DATA).put("cGUID", "a4").action(InAdjustBillBeforeAfterActionPlugin.class, "delete")));
		assertEquals("business_iaadj_costadjust.notdelete", code(new HostRun(DATA).put("cGUID", "a5").put("cBillCode", "ADJ-5").action(InAdjustBillBeforeAfterActionPlugin.class, "delete")));
		assertEquals("business_iaadj_costadjust.dnotdelete", code(new HostRun(DATA).put("cGUID", "gone").action(InAdjustBillBeforeAfterActionPlugin.class, "preparemodify")));
	}

	@Test
	void listDeletesBillAndLinesOrRefuses() throws Exception {
		Result r = new HostRun(DATA).put("cGUID", "a1").put("cBillCode", "ADJ-1").action(InAdjustListPlugin.class, "delete");
		assertEquals("[message: ADJ-1号成本调整单删除成功!]", r.form.getLog().toString());
		// Both the lines and the head of a1 are gone.
		assertEquals(0, HostRun.rows("select 1 from IA_AdjustLine where cHeadGUID = 'a1' union all select 1 from IA_Adjust where cGUID = 'a1'").size());
		assertEquals("business_iaadj_costAdjust.notupdateOtherUserBill", code(new HostRun(DATA).put("cGUID", "a2").action(InAdjustListPlugin.class, "delete")));
		// check: an auto bill can't be modified; viewing an audited one is fine
		assertEquals("business_iaadj_costadjust.canotdelete", code(new HostRun(DATA).put("cGUID", "a4").put("action", "modify").action(InAdjustListPlugin.class, "check")));
		assertNull(new HostRun(DATA).put("cGUID", "a3").put("action", "view").action(InAdjustListPlugin.class, "check").error);
		// a3 is audited, so viewing it passes but modifying it is refused.
		assertEquals("business_iaadj_costadjust.dnotcheckupdate", code(new HostRun(DATA).put("cGUID", "a3").put("action", "modify").action(InAdjustListPlugin.class, "check")));
	}

	@Test
	void departmentAndZeroStockItems() throws Exception {
		// The employee e1's department fills cDeptGUID.
		assertEquals("[widget cDeptGUID = d1]", new HostRun(DATA).put("cEmpGUID", "e1").call(UpdateDeptPlugin.class, null).form.getLog().toString());
		Result auto = new HostRun(DATA).put("cStoreGUID", "s1").call(InAdjustBillAutoEditPlugin.class, null);
		List<?> list = (List<?>) auto.form.getWidgetValues().get("list");
		// In s1 only c2 has zero quantity with a cost left, so it gives one line. Its amount of
		// -15 takes the remaining cost of 15 away.
		assertEquals(1, list.size());
		assertEquals(0, new java.math.BigDecimal("-15").compareTo((java.math.BigDecimal) ((Map<?, ?>) list.get(0)).get("iAMT")));
		// Store s9 has no such rows, so the user gets a message instead of lines.
		assertTrue(new HostRun(DATA).put("cStoreGUID", "s9").call(InAdjustBillAutoEditPlugin.class, null).form.getLog().get(0).startsWith("message: "));
	}

	@Test
	void upstreamInLinesAtMaterialPrecision() throws Exception {
		// kl2 is linked under a relation type that has no CO_Relation; kl3 is not posted
		Result r = new HostRun(DATA).put("cMatGUID", "m1").put("fStoreGUID", "s1").call(InAdjustBillCodeReferPlugin.class, "onFormCreate");
		List<?> s = (List<?>) r.form.getWidgetValues().get("s");
		// Only kl1 is offered: kl2 is linked under relation type 9999, and kl3 is not posted.
		assertEquals(1, s.size());
		assertEquals("kl1", ((Map<?, ?>) s.get(0)).get("cJustInId"));
		// kl1's quantity 3.456 is rounded to m1's precision of 2, giving 3.46.
		assertEquals("3.46", ((Map<?, ?>) s.get(0)).get("inqty"));
	}

	@Test
	void sourceBillOpensByType() throws Exception {
		// Bill type 092 opens the in-adjustment form in view mode with the bill's key.
		assertTrue(new HostRun(DATA).put("cGUID", "a1").put("cBillType", "092").call(ViewBillPlugin.class, null).form.getLog().get(0)
				.endsWith("var param = 'cGUID=a1;action=view;pt_control_action=load';PT.showTabForm('business_ia_inAdjustAddbill',param,'入库调整单',null,null,'west,east');"));
		// The initial bill type 030 passes its store s2 to the form it opens.
		assertTrue(new HostRun(DATA).put("cGUID", "k2").put("cBillType", "030").call(ViewBillPlugin.class, null).form.getLog().get(0).contains("'cStoreGUID=s2'"));
		// A key with no bill gives viewbill.exception.
		assertEquals("viewbill.exception", code(new HostRun(DATA).put("cGUID", "gone").put("cBillType", "010").call(ViewBillPlugin.class, null)));
	}
}
