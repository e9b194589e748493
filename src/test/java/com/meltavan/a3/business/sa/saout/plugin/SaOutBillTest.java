/*
 * Drives the sales-out bill conductor plug-in through save, audit, batch audit and the guards of
 * its other actions, using the SaData rows. Each scenario builds a run for a bill, sets the action
 * on the bus and calls the conductor under the sales-out form id. It then checks the error code,
 * the form log or the tables. The BeforeEach points the bill code at ST_StkRecord before any call.
 */
package com.meltavan.a3.business.sa.saout.plugin;

import static com.meltavan.a3.business.sa.SaData.call;
import static com.meltavan.a3.business.sa.SaData.code;
import static com.meltavan.a3.business.sa.SaData.db;
import static com.meltavan.a3.business.sa.SaData.row;
import static com.meltavan.a3.business.sa.SaData.rows;
import static com.meltavan.a3.business.sa.SaData.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.platform.bill.Bill;
import com.meltavan.platform.example.ExampleHost.Result;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.AbstractForm;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SaOutBillTest {
	/**
	 * Form id the conductor is called under, also passed to onCodeException.
	 */
	static final String SAOUT = "business_a3scm_saout_form";

	@BeforeEach
	void table() {
		// Bill's table is static state, so it is set again before every test for the bill code to
		// work on ST_StkRecord.
		Bill.setTable("ST_StkRecord");
	}

	/**
	 * Ink (m2) is batch-managed and has the free item cFree1 defined, so this row carries a batch
	 * and a free value; column 3 follows the pen row and an empty row.
	 */
	static Map<String, Object> ink(String batch) {
		return row("GRID_COLUMNNUM", "3", "cMatCode", "M002", "cMatGUID", "m2", "iBatchFlag", "1", "cBatchGUID", batch, "cStoreGUID", "s1", "cFree1", "Red");
	}

	/**
	 * Saves so1 as a new bill with three grid rows: the pen, a row with no material code, and the
	 * given ink row; sql edits the data first and pay becomes the pay list.
	 */
	static Result save(String sql, Map<String, Object> ink, List<Map<String, Object>> pay) throws Exception {
		HostRun r = run("u1", "cGUID", "so1", "dDate", "2026-03-02", "inflag", "0", "openpayflag", "open", "paylist", pay, "list",
				rows(row("GRID_COLUMNNUM", "1", "cMatCode", "M001", "cMatGUID", "m1", "iBatchFlag", "0"), row("GRID_COLUMNNUM", "2", "cMatCode", null), ink)).sql(sql);
		r.bus.setBusFormState("editnewbill");
		r.bus.setNewAction("save");
		return call(r, SAOUT, SaOutBillConductorPlugin.class, null);
	}

	@Test
	void saveNumbersRowsAndMakesAReceiptPerPayLine() throws Exception {
		// The empty second row is dropped and the kept rows are renumbered 1 and 2; pay lines are
		// numbered from 0.
		Result r = save("", ink("B1"), rows(row("cPaySettleTypeGUID", "cash", "iAMT", "100"), row("cPaySettleTypeGUID", "bank", "iAMT", "50", "cPayBankActNub", "6222")));
		assertNull(r.error);
		assertEquals("00000001", r.bus.getString("iNumber"));
		// the host prints the rows the hooks kept and numbered
		assertTrue(HostRun.printed(r).contains("\nrow: {GRID_COLUMNNUM=1, cMatCode=M001, cMatGUID=m1, iBatchFlag=0, iNumber=1}\n"
				+ "row: {GRID_COLUMNNUM=3, cMatCode=M002, cMatGUID=m2, iBatchFlag=1, cBatchGUID=B1, cStoreGUID=s1, cFree1=Red, iNumber=2}\nlog:"));
		assertEquals("[[0, cash, 100.000000], [1, bank, 50.000000]]", db("select iNumber, cSettleTypeGUID, iAMT from ST_StkRecordPayLine where cHeadGUID = 'so1' order by iNumber"));
		// One AR receipt per pay line for c1, both linked to so1 and its total 90 + 111.15 =
		// 201.15.
		assertEquals("[[00000001, AR, c1, cash, 100.000000, so1, SO-1, 020, 201.150000], [00000002, AR, c1, bank, 50.000000, so1, SO-1, 020, 201.150000]]",
				db("select p.cVouCode, p.cFlag, p.cSupGUID, p.cSettleTypeGUID, p.iPayAMT, p.cInvGUID, l.cVouCode as cLineCode, l.cVouKind, l.iVouAMT"
						+ " from AP_Payment p join AP_PaymentLine l on l.cHeadGUID = p.cGUID order by p.cVouCode"));
		// paid 150 of 201.15; c1's credit limit 200
		assertTrue(r.form.getLog().containsAll(List.of("pagebus autocheckflag = 1", "widget iPayMentMate = 150.00", "widget iLimitMate = 200.00",
				"widget iReceiveMate = 51.15")));
	}

	@Test
	void saveChecksBatchStockFreeItemsAndVoucherSize() throws Exception {
		// B9 holds no stock in s1, which allows none (A3_SC_BatchCheck y, out bill)
		assertEquals("business_a3scm_sainout.overZeroStore", code(save("", ink("B9"), rows())));
		// Without cFree1 the ink row fails the free-item check, since m2 has ft1 defined.
		Map<String, Object> plain = ink("B1");
		plain.remove("cFree1");
		assertEquals("stinout.cFreeWrong", code(save("", plain, rows())));
		// A line total of 100000000000 makes the bill too big.
		assertEquals("business_a3scm_sainout.toobig", code(save("update ST_StkRecordLine set iTotal = 100000000000 where cGUID = 'so1a'", ink("B1"),
				rows(row("cPaySettleTypeGUID", "cash", "iAMT", "1")))));
		// an audited receipt (cash taken) keeps the payment data as it is
		assertNull(save("insert into AP_Payment (cGUID, cInvGUID, iAuditStatus) values ('ap1','so1',1)", ink("B1"),
				rows(row("cPaySettleTypeGUID", "cash", "iAMT", "1"))).error);
		// so1 had no pay lines in DATA, so the empty result shows the given pay line was not
		// stored.
		assertEquals("[]", db("select 1 from ST_StkRecordPayLine where cHeadGUID = 'so1'"));
	}

	@Test
	void auditPostsCostAndStockAndUnauditTakesThemBack() throws Exception {
		HostRun r = run("u1", "cGUID", "so3");
		r.bus.setNewAction("check");
		Result c = call(r, SAOUT, SaOutBillConductorPlugin.class, null);
		assertNull(c.error);
		assertEquals("u1", c.bus.getString("cAuditorGUID"));
		// moving average with no stock valued: the reference costs 5 and 50
		assertEquals("[[5.000000, 50.000000, 1], [50.000000, 100.000000, 1]]", db("select iUnitCost, iCost, iAccountflag from ST_StkRecordLine where cHeadGUID = 'so3' order by iNumber"));
		// Rows are k1 to k4: pen in s1 falls from 100 to 90 and ink batch B1 from 30 to 28; k2 and
		// k4 stay.
		assertEquals("[[90.000000], [25.000000], [28.000000], [6.000000]]", db("select iCurQuan from ST_CurAccount order by cGUID"));
		r.bus.setNewAction("uncheck");
		assertNull(call(r, SAOUT, SaOutBillConductorPlugin.class, null).error);
		// Unaudit clears both costs and the posted flag and returns the stock.
		assertEquals("[[null, null, 0], [null, null, 0]]", db("select iUnitCost, iCost, iAccountflag from ST_StkRecordLine where cHeadGUID = 'so3' order by iNumber"));
		assertEquals("[[100.000000], [25.000000], [30.000000], [6.000000]]", db("select iCurQuan from ST_CurAccount order by cGUID"));
	}

	@Test
	void batchAuditWritesTheAuditorThroughChecksql() throws Exception {
		HostRun r = run("u1", "cGUID", "so3").prop("checksql", "business_a3scm_saout_form.checkBill");
		r.bus.setNewAction("batchcheck");
		// Batch actions go through doSubmitAction, with checksql naming the query that writes the
		// audit fields.
		assertNull(r.call(SaOutBillConductorPlugin.class, "doSubmitAction").error);
		assertEquals("[[1, u1, 1, 1]]", db("select iAuditStatus, cAuditorGUID, iAccountflag, iCurAccountFlag from ST_StkRecord where cGUID = 'so3'"));
		r.bus.setNewAction("batchUncheck");
		assertNull(r.call(SaOutBillConductorPlugin.class, "doSubmitAction").error);
		assertEquals("[[0, null, 0, 0]]", db("select iAuditStatus, cAuditorGUID, iAccountflag, iCurAccountFlag from ST_StkRecord where cGUID = 'so3'"));
		// more than s1 holds: nothing stays posted
		r = run("u1", "cGUID", "so3").prop("checksql", "business_a3scm_saout_form.checkBill").sql("update ST_StkRecordLine set iUnitQTY = 200 where cGUID = 'so3a'");
		r.bus.setNewAction("batchcheck");
		// 200 exceeds s1's 100 of pen, and s1 allows no negative stock; so3b, within B1's 30, is
		// left unposted too.
		assertEquals("ST.NOT.ALLOW_NEGATIVE_STOCK_AMOUNT", code(r.call(SaOutBillConductorPlugin.class, "doSubmitAction")));
		assertEquals("[[0], [0]]", db("select iAccountflag from ST_StkRecordLine where cHeadGUID = 'so3'"));
	}

	/**
	 * Runs one action on a bill for a user after the sql edit and returns the conductor's result.
	 */
	static Result guard(String user, String action, String bill, String sql) throws Exception {
		HostRun r = run(user, "cGUID", bill).sql(sql);
		r.bus.setNewAction(action);
		return call(r, SAOUT, SaOutBillConductorPlugin.class, null);
	}

	@Test
	void guardsOfPayChangeCloseDeleteAndModify() throws Exception {
		// so1 is open, so it cannot be paid; audited so2 returns its unpaid 44.
		assertEquals("business_a3scm_sainout.nocheck", code(guard("u1", "dopay", "so1", "")));
		assertEquals("44.000000", guard("u1", "dopay", "so2", "").form.getReturn());
		// A pay line of the full 44 makes so2 fully paid, setting A3_SC_SettleManner_arPayment to
		// 1 stops paying here, and iPayStop 1 blocks it.
		assertEquals("business_a3scm_sainout.allPay", code(guard("u1", "dopay", "so2", "insert into ST_StkRecordPayLine (cGUID, cHeadGUID, iAMT) values ('x','so2',44)")));
		assertEquals("business_a3scm_sainout.canPay", code(guard("u1", "dopay", "so2", "insert into PT_Csgl (code, realvalue) values ('A3_SC_SettleManner_arPayment','1')")));
		assertEquals("business_a3scm_sainout.hasStop", code(guard("u1", "dopay", "so2", "update ST_StkRecord set iPayStop = 1 where cGUID = 'so2'")));
		// close on a stopped bill and unclose on an unstopped one are both refused; an unknown
		// bill id has nothing to browse.
		assertEquals("business_a3scm_sainout.nounclose", code(guard("u1", "close", "so2", "update ST_StkRecord set iPayStop = 1 where cGUID = 'so2'")));
		assertEquals("business_a3scm_sainout.noclose", code(guard("u1", "unclose", "so2", "")));
		assertEquals("business_a3scm_sainout.nobill", code(guard("u1", "browsepay", "zz", "")));
		// change loads the stored timestamp t2, enters the dochange state and records u1 as
		// reviser.
		Result change = guard("u1", "change", "so2", "");
		assertTrue(change.form.getLog().containsAll(List.of("widget cTimeStamp = t2", "state: dochange", "widget cReviserGUID = u1")));
		// so2 is u9's: with A3_SC_AltSelf_saOut n only its creator may change it
		assertEquals("business_a3scm_sainout.other.peoples.cannot.modify", code(guard("u1", "change", "so2", "insert into PT_Csgl (code, realvalue) values ('A3_SC_AltSelf_saOut','n')")));
		// Audited so2 cannot be deleted; an audited receipt for so1 blocks editing its pay data.
		assertEquals("business_a3scm_sainout.nouncheck", code(guard("u1", "delete", "so2", "")));
		assertEquals("business_a3scm_sainout.hascashcannotupdatePayInfo", code(guard("u1", "preparemodify", "so1", "insert into AP_Payment (cGUID, cInvGUID, iAuditStatus) values ('ap1','so1',1)")));
		// Deleting open so1 also removes its pay line and its unaudited receipt.
		assertNull(guard("u1", "delete", "so1", "insert into ST_StkRecordPayLine (cGUID, cHeadGUID, iAMT) values ('x','so1',4); insert into AP_Payment (cGUID, cInvGUID) values ('ap1','so1')").error);
		assertEquals("[]", db("select cGUID from ST_StkRecordPayLine where cHeadGUID = 'so1' union all select cGUID from AP_Payment"));
		// A new bill takes the logged-in user u2 as creator.
		assertTrue(guard("u2", "new", "so1", "").form.getLog().contains("widget cCreatorGUID = u2"));
	}

	@Test
	void timestampConflictNamesTheAction() throws Exception {
		HostRun r = run("u1");
		r.bus.setNewAction("check");
		// A timestamp conflict during check becomes ST.BILL.ALREADY.CHECKEDANDACCOUNTED, whose
		// first argument is the check action's display name.
		CodeException e = new SaOutBillConductorPlugin().onCodeException(new AbstractForm(SAOUT), r.bus, new CodeException("db.TimeStampCheckError", new String[0]));
		assertEquals("ST.BILL.ALREADY.CHECKEDANDACCOUNTED", e.getErrorCode());
		assertEquals("审核", e.getArgs()[0]);
		// Any other code is returned as the same instance, unchanged.
		CodeException other = new CodeException("x", new String[0]);
		assertSame(other, new SaOutBillConductorPlugin().onCodeException(new AbstractForm(SAOUT), r.bus, other));
	}
}
