/*
 * Tests the purchase in-stock and return conductors and the stop-payment plugin against
 * PuData.DATA. It covers save checks, settlement and payment rows, change of an audited bill, edit
 * and delete locks, and stock and cost posting on audit and batch audit. bill() prepares a HostRun
 * with a date, bus values, a form state and a user, and each test runs one action and checks error
 * codes, the form log or stored rows.
 */
package com.meltavan.a3.business.pu.plugin;

import static com.meltavan.a3.business.pu.plugin.PuData.DATA;
import static com.meltavan.a3.business.pu.plugin.PuData.code;
import static com.meltavan.a3.business.pu.plugin.PuData.row;
import static com.meltavan.a3.business.pu.plugin.PuData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.platform.bill.Bill;
import com.meltavan.platform.example.ExampleHost.Result;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.system.security.service.SecurityService;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PuBillTest {

	@BeforeAll
	static void table() {
		// The Bill table is set once before all tests.
		Bill.setTable("ST_StkRecord");
	}

	/**
	 * Row for material m1: 2 of unit u2 equal 24 base units, for 200, without a batch.
	 */
	static Map<String, Object> bolt() {
		return row("GRID_COLUMNNUM", "2", "cMatCode", "M001", "cMatGUID", "m1", "cUnitGUID", "u2", "iQTY", "2", "iUnitQTY", "24", "iAMT", "200", "iBatchFlag", "0");
	}

	/**
	 * Row for batch material m2 in store st1 with the given batch and cFree1 Red; 10 units for 30.
	 */
	static Map<String, Object> nut(String batch) {
		return row("GRID_COLUMNNUM", "3", "cMatCode", "M002", "cMatGUID", "m2", "cUnitGUID", "u1", "iQTY", "10", "iUnitQTY", "10", "iAMT", "30", "iBatchFlag", "1",
				"cBatchGUID", batch, "cStoreGUID", "st1", "cFree1", "Red");
	}

	/**
	 * Puts the values as key and value pairs into the bus and sets the form state; any user other
	 * than u1 is logged in first.
	 */
	static HostRun bill(String user, String state, Object... values) throws Exception {
		HostRun run = new HostRun(DATA).put("dDate", "2026-02-10").put("inflag", "0");
		run.bus.putAll(row(values));
		run.bus.setBusFormState(state);
		if (!"u1".equals(user)) {
			SecurityService.login(user, user, null);
		}
		return run;
	}

	@Test
	void newAndSaveWithMultiSettlement() throws Exception {
		// The new action writes the price type to the page bus.
		assertTrue(new HostRun(DATA).action(PuInStockBillConductor.class, "new").form.getLog().contains("pagebus iPriceType = price"));
		// the bolt row follows a blank row: it is still checked (iMUnitPrice) and counted
		List<Map<String, Object>> list = rows(row("GRID_COLUMNNUM", "1", "cMatCode", null), bolt(), nut("B01"));
		Result r = bill("u1", "editnewbill", "cGUID", "pi1", "cBillCode", "PI-01", "cSupGUID", "s1", "MSFlag", "1", "iPaymentTotal_F", "226", "PayID", "PAY7",
				"list", list).action(PuInStockBillConductor.class, "save");
		assertNull(r.error);
		// The blank row is dropped, leaving two rows.
		assertEquals(2, list.size());
		// Unit price per base unit: 200 / 24 = 8.333…, stored as 8.33.
		assertEquals(new BigDecimal("8.33"), list.get(0).get("iMUnitPrice"));
		// The nut row is renumbered 2 after the blank row is dropped.
		assertEquals(2, list.get(1).get("iNumber"));
		assertEquals("00000001", r.bus.getString("iNumber"));
		// The two payments, cash 150 and bank 76, add up to iPaymentTotal_F 226.
		assertEquals("[[cash, 150.000000, 010, 259.900000], [bank, 76.000000, 010, 259.900000]]", HostRun.rows("select p.cSettleTypeGUID, p.iPayAMT, l.cVouKind,"
				+ " l.iVouAMT from AP_Payment p join AP_PaymentLine l on l.cHeadGUID = p.cGUID where p.cInvGUID = 'pi1' order by p.iPayAMT desc").stream()
				.map(m -> m.values().toString()).toList().toString());
		// pi1 is saved: its settlement dialog tagged the TMP rows with pi1; they are read, then deleted
		assertEquals(2, HostRun.rows("select 1 from ST_StkRecordPayLine where cHeadGUID = 'pi1'").size());
		assertEquals(0, HostRun.rows("select 1 from TMP_A3_StkRecordPayLine").size());
		// payable of Acme: audited 339 - 56.50 returned - 100 paid by hand - 226 paid now
		assertTrue(r.form.getLog().contains("widget iPayAMT = -43.50"));
	}

	@Test
	void saveChecksDateAndRows() throws Exception {
		// A bill dated 2025-12-31 fails the date check.
		assertEquals("a3scm_puin_checkSCDate", code(bill("u1", "editnewbill", "dDate", "2025-12-31", "list", rows(bolt())).action(PuInStockBillConductor.class, "save")));
		// A bill without a list fails before any row is checked.
		assertEquals("a3scm_puin_gridfull", code(bill("u1", "editnewbill").action(PuInStockBillConductor.class, "save")));
		// A list whose only row has no material counts as empty.
		assertEquals("ST.BILL.EMPTY.LIST.ERR", code(bill("u1", "editnewbill", "list", rows(row("cMatCode", null))).action(PuInStockBillConductor.class, "save")));
		Map<String, Object> zero = bolt();
		// A blank quantity gives the same code as a missing one.
		zero.put("iQTY", " ");
		assertEquals("a3scm_puin_grid.isNoiQTY", code(bill("u1", "editnewbill", "list", rows(zero)).action(PuInStockBillConductor.class, "save")));
		// batch B02 holds no stock in st1, which does not allow it (inflag 0)
		assertEquals("business_a3scm_sainout.overZeroStore", code(bill("u1", "editnewbill", "list", rows(nut("B02"))).action(PuInStockBillConductor.class, "save")));
		Map<String, Object> plain = nut("B01");
		// Without cFree1, the nut row fails the free-item check.
		plain.remove("cFree1");
		assertEquals("stinout.cFreeWrong", code(bill("u1", "editnewbill", "list", rows(plain)).action(PuInStockBillConductor.class, "save")));
	}

	@Test
	void saveRefusesARowWithoutAQuantity() throws Exception {
		Map<String, Object> none = bolt();
		none.remove("iQTY");
		assertEquals("a3scm_puin_grid.isNoiQTY", code(bill("u1", "editnewbill", "list", rows(none)).action(PuInStockBillConductor.class, "save")));
	}

	@Test
	void saveOnAStaleTimestampGivesTheBillsMessage() throws Exception {
		// pi1 is stored with ts1: the host's save fails and the conductor's onCodeException names the save
		Result r = bill("u1", "editoldbill", "cGUID", "pi1", "cTimeStamp", "ts0", "list", rows(bolt())).action(PuInStockBillConductor.class, "save");
		// The error's arguments name the save operation.
		assertEquals("a3scm_puin_bill.changeCheck1 [保存]", code(r) + " " + List.of(((CodeException) r.error).getArgs()));
	}

	@Test
	void editAndDeleteChecks() throws Exception {
		// u2 may not modify pi2 while it is audited.
		assertEquals("a3scm_puin_bill.isCanModAndDel", code(bill("u2", "browseChecked", "cGUID", "pi2").action(PuInStockBillConductor.class, "preparemodify")));
		// In browse state, u2 may not delete pi1.
		assertEquals("a3scm_puin_bill.EditOtherBillState", code(bill("u2", "browseUnchecked", "cGUID", "pi1").action(PuInStockBillConductor.class, "delete")));
		// pi9 is not stored, so saving it as an old bill fails.
		assertEquals("a3scm_puin_bill.nobill1", code(bill("u1", "editoldbill", "cGUID", "pi9", "list", rows()).action(PuInStockBillConductor.class, "save")));
		// pi2 was paid by hand: even unaudited it stays locked
		HostRun paid = bill("u2", "browseUnchecked", "cGUID", "pi2").sql("update ST_StkRecord set iAuditStatus = 0 where cGUID = 'pi2'");
		assertEquals("a3scm_puin_bill.isHasCash", code(paid.action(PuInStockBillConductor.class, "preparemodify")));
		// pi1 gets a payment, its payment line and a settlement line; the delete removes them all.
		HostRun del = bill("u1", "browseUnchecked", "cGUID", "pi1").sql("insert into AP_Payment (cGUID, cInvGUID) values ('pay2','pi1');"
				+ "insert into AP_PaymentLine (cGUID, cHeadGUID, cVouGUID) values ('pl2','pay2','pi1'); insert into ST_StkRecordPayLine (cGUID, cHeadGUID) values ('sl1','pi1')");
		assertNull(del.action(PuInStockBillConductor.class, "delete").error);
		assertEquals("[]", HostRun.rows("select cGUID from AP_Payment where cInvGUID = 'pi1' union select cGUID from ST_StkRecordPayLine").toString());
	}

	@Test
	void changeOfAnAuditedBill() throws Exception {
		// Changes header fields and line l3 of audited pi2, plus a line with an empty cGUID.
		Object[] change = { "cGUID", "pi2", "ctimestamp", "ts2", "cLinkman", "Joe", "cInvCode", "INV-7", "cRemark", "changed",
				"list", rows(row("cGUID", "l3", "cDefine1", "lot 7"), row("cGUID", "", "cDefine1", "new")) };
		Result r = bill("u1", "browseChecked", change).action(PuInStockBillConductor.class, "save");
		assertTrue(r.form.getLog().containsAll(List.of("message: 变更操作成功", "state: browseChecked")));
		// The change is stored, and pi2's timestamp no longer equals ts2.
		assertEquals("[{cLinkman=Joe, cInvCode=INV-7, cRemark=changed, cDefine1=lot 7, lc=}]", HostRun.rows("select h.cLinkman, h.cInvCode, h.cRemark, l.cDefine1,"
				+ " l.cRemark as lc from ST_StkRecord h join ST_StkRecordLine l on l.cHeadGUID = h.cGUID where h.cGUID = 'pi2' and h.cTimeStamp <> 'ts2'").toString());
		// A stored timestamp of ts9 no longer matches the submitted ts2, so the change is refused.
		assertEquals("a3scm_puin_bill.changeCheck", code(bill("u1", "browseChecked", change).sql("update ST_StkRecord set cTimeStamp = 'ts9'")
				.action(PuInStockBillConductor.class, "save")));
	}

	@Test
	void returnSavesOneSettlementLine() throws Exception {
		// payflag 0 settles the return in one cash line of 56.5.
		Result r = bill("u1", "editnewbill", "cGUID", "po1", "cBillCode", "PO-01", "cSupGUID", "s1", "payflag", "0", "PayID", "PAY7", "iPaymentTotal_F", "56.5",
				"cPaySettleTypeGUID", "cash", "list", rows(bolt())).action(PuOutStockBillConductor.class, "save");
		assertTrue(r.form.getLog().contains("pagebus billBeginState = "));
		// The single settlement line is numbered 1, and its payment line has voucher kind 012.
		assertEquals("[{iNumber=1, cSettleTypeGUID=cash, iAMT=56.500000, cVouKind=012}]", HostRun.rows("select s.iNumber, s.cSettleTypeGUID, s.iAMT, l.cVouKind"
				+ " from ST_StkRecordPayLine s join AP_PaymentLine l on l.cVouGUID = s.cHeadGUID where s.cHeadGUID = 'po1'").toString());
	}

	@Test
	void returnEditedWithTwoSettlementLines() throws Exception {
		// The TMP settlement rows are reassigned to po2 so the multi-settlement save reads them.
		Result r = bill("u1", "editoldbill", "cGUID", "po2", "cBillCode", "PO-02", "cSupGUID", "s1", "MSFlag", "1", "PayID", "PAY7", "iPaymentTotal_F", "226",
				"list", rows(bolt())).sql("update TMP_A3_StkRecordPayLine set cHeadGUID = 'po2'").action(PuOutStockBillConductor.class, "save");
		assertNull(r.error);
		assertEquals(2, HostRun.rows("select 1 from ST_StkRecordPayLine where cHeadGUID = 'po2'").size());
		assertEquals(2, HostRun.rows("select 1 from AP_Payment where cInvGUID = 'po2'").size());
	}

	@Test
	void returnDeleteRemovesItsPayments() throws Exception {
		// another user's return may be deleted (A3_SC_AltSelf_puOut y)
		HostRun run = bill("u2", "browseUnchecked", "cGUID", "po2").sql("insert into AP_Payment (cGUID, cInvGUID) values ('pay2','po2')");
		assertNull(run.action(PuOutStockBillConductor.class, "delete").error);
		assertEquals("[]", HostRun.rows("select 1 from AP_Payment where cInvGUID = 'po2'").toString());
	}

	@Test
	void stopAndResumePayment() throws Exception {
		// Terminate and unterminate each refuse a second call in a row.
		HostRun run = new HostRun(DATA).put("cGUID", "pi2").put("cBillCode", "PI-02");
		assertTrue(run.action(PuInStopPaymentPlugin.class, "terminate").form.getLog().contains("message: 停止付款操作成功"));
		assertEquals(1, HostRun.rows("select 1 from ST_StkRecord where cGUID = 'pi2' and iPayStop = 1").size());
		assertEquals("a3scm_puin_bill.isHasStoped", code(run.action(PuInStopPaymentPlugin.class, "terminate")));
		assertNull(run.action(PuInStopPaymentPlugin.class, "unterminate").error);
		assertEquals("a3scm_puin_bill.isHasStoped1", code(run.action(PuInStopPaymentPlugin.class, "unterminate")));
		// With A3_SC_SettleManner_apPayment set to 1, stopping payment is refused.
		run.sql("update PT_Csgl set realvalue = '1' where code = 'A3_SC_SettleManner_apPayment'");
		assertEquals("a3scm_puin_bill.noStopPay", code(run.action(PuInStopPaymentPlugin.class, "terminate")));
	}

	/** Stock on hand and its cost in a store, by material. */
	static String stock(String store) {
		return HostRun.rows("select cMatID, iCurQuan, iCost from ST_CurAccount where cStoreGUID = ? order by cMatID", store).toString();
	}

	@Test
	void auditPostsCostAndStock() throws Exception {
		HostRun run = new HostRun(DATA).put("cGUID", "pi1").put("islist", "1");
		assertEquals("u1", run.action(PuInStockBillConductor.class, "check").bus.getString("cAuditorGUID"));
		// Audit adds pi1 to st1: m1 100 + 24 = 124 at 800 + 200 = 1000, and m2 40 + 10 = 50 at 16
		// + 30 = 46.
		assertEquals("[{cMatID=m1, iCurQuan=124.000000, iCost=1000.000000}, {cMatID=m2, iCurQuan=50.000000, iCost=46.000000}]", stock("st1"));
		assertEquals("[{iInQTY=24.000000, iInAMT=200.000000}, {iInQTY=10.000000, iInAMT=30.000000}]",
				HostRun.rows("select iInQTY, iInAMT from IA_GeneralLedger order by cMatGUID").toString());
		assertNull(run.action(PuInStockBillConductor.class, "uncheck").error);
		// Unaudit restores the earlier balances and leaves no subsidiary ledger rows.
		assertEquals("[{cMatID=m1, iCurQuan=100.000000, iCost=800.000000}, {cMatID=m2, iCurQuan=40.000000, iCost=16.000000}]", stock("st1"));
		assertEquals("[]", HostRun.rows("select 1 from IA_SubsidiaryLedger").toString());
	}

	@Test
	void batchAuditChecksStateFirst() throws Exception {
		HostRun run = new HostRun(DATA).prop("checksql", "business_a3scm_puinlist_form.checksql").put("cGUID", "pi1");
		// doSubmitAction runs the action stored as the bus's new action.
		run.bus.setNewAction("batchcheck");
		assertNull(run.call(PuInStockBillConductor.class, "doSubmitAction").error);
		assertEquals("[{iAuditStatus=1, cAuditorGUID=u1, iCurAccountFlag=1, iAccountflag=1}]",
				HostRun.rows("select iAuditStatus, cAuditorGUID, iCurAccountFlag, iAccountflag from ST_StkRecord where cGUID = 'pi1'").toString());
		// A second batch audit of pi1 is refused because it is already audited.
		assertEquals("a3scm_puin_bill.isHasChecked", code(run.call(PuInStockBillConductor.class, "doSubmitAction")));
		run.bus.setNewAction("batchUncheck");
		// po2 is not audited, so it cannot be unaudited.
		assertEquals("a3scm_puin_bill.isHasChecked1", code(run.put("cGUID", "po2").call(PuInStockBillConductor.class, "doSubmitAction")));
		// pi2 has a voucher and a return (po1)
		run.sql("insert into CO_RelationMain (cGUID, cSMainID, cCreateType) values ('r1','pi2','1130')");
		// A 1130 relation row from pi2 counts as a voucher and blocks the unaudit.
		assertEquals("a3scm_puin_bill.isHasVouched", code(run.put("cGUID", "pi2").call(PuInStockBillConductor.class, "doSubmitAction")));
		// With the voucher row gone, pi2 is still blocked by its return.
		assertEquals("a3scm_puin_bill.isHasReturn", code(run.sql("delete from CO_RelationMain").call(PuInStockBillConductor.class, "doSubmitAction")));
		assertNull(run.put("cGUID", "pi1").call(PuInStockBillConductor.class, "doSubmitAction").error);
		assertEquals("[{iAuditStatus=0, cAuditorGUID=null}]", HostRun.rows("select iAuditStatus, cAuditorGUID from ST_StkRecord where cGUID = 'pi1'").toString());
		assertEquals("[{cMatID=m1, iCurQuan=100.000000, iCost=800.000000}, {cMatID=m2, iCurQuan=40.000000, iCost=16.000000}]", stock("st1"));
	}

	@Test
	void returnAuditTakesStockOut() throws Exception {
		assertNull(new HostRun(DATA).put("cGUID", "po2").put("islist", "1").action(PuOutStockBillConductor.class, "check").error);
		// From 100 units at 800, m1 loses 6 units at 8 each: 94 units and 752 left.
		assertTrue(stock("st1").contains("{cMatID=m1, iCurQuan=94.000000, iCost=752.000000}"));
	}
}
