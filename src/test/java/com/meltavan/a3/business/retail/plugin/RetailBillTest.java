/*
 * Tests for the retail bill conductor across its actions: open, new, load, save, modify, delete,
 * check and uncheck. act and save build a bus for a user, set the action and form state, and call
 * the conductor on the retail form through SaData.call. The tests read error codes, the form log,
 * the bus after saving, and tables through SaData.db. Each test starts with Bill pointed at
 * ST_StkRecord and ends with SaData.clear.
 */
package com.meltavan.a3.business.retail.plugin;

import static com.meltavan.a3.business.sa.SaData.call;
import static com.meltavan.a3.business.sa.SaData.code;
import static com.meltavan.a3.business.sa.SaData.db;
import static com.meltavan.a3.business.sa.SaData.log;
import static com.meltavan.a3.business.sa.SaData.row;
import static com.meltavan.a3.business.sa.SaData.rows;
import static com.meltavan.a3.business.sa.SaData.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.a3.business.sa.SaData;
import com.meltavan.platform.bill.Bill;
import com.meltavan.platform.example.ExampleHost.Result;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RetailBillTest {
	/**
	 * The form id every call here runs on, passed to SaData.call.
	 */
	static final String RETAIL = "business_a3scm_retail_form";

	@AfterEach
	void clear() {
		// Runs after every test so the state left by one test does not reach the next.
		SaData.clear();
	}

	@BeforeEach
	void table() {
		// Set before every test so bill operations work on ST_StkRecord.
		Bill.setTable("ST_StkRecord");
	}

	static Result act(String user, String action, String state, Object... bus) throws Exception {
		HostRun r = run(user, bus);
		// The action and the form state both go on the bus before the call; the conductor is
		// invoked with no method name.
		r.bus.setNewAction(action);
		r.bus.setBusFormState(state);
		return call(r, RETAIL, RetailBillConductor.class, null);
	}

	/**
	 * A batch- and guarantee-managed row for m2 with batch B1, both dates and a free item; later
	 * pairs replace these, so a test can break one field at a time.
	 */
	static Map<String, Object> ink(Object... more) {
		Map<String, Object> m = row("GRID_COLUMNNUM", "3", "cMatCode", "M002", "cMatGUID", "m2", "cMatName", "Ink", "iBatchFlag", "1", "iGuaranteeFlag", "1",
				"cBatchGUID", "B1", "dProduction", "2026-01-01", "dOverDate", "2027-01-01", "cFree1", "Red");
		m.putAll(row(more));
		return m;
	}

	/**
	 * The bill has three rows: m1, a row with a null code, and the given ink row. The cash payment
	 * equals the total of 120.5.
	 */
	static Result save(String state, String bill, Map<String, Object> ink, Object... more) throws Exception {
		Object[] bus = { "cGUID", bill, "cBillType", "025", "dDate", "2026-03-05", "cStoreGUID", "s1", "inflag", "0", "tempHjAMT", "120.5",
				"cPaySettleTypeGUID", "cash", "iPaymentTotal_F", "120.5", "cPayNoteNub", "N1", "list",
				rows(row("GRID_COLUMNNUM", "1", "cMatCode", "M001", "cMatGUID", "m1", "iBatchFlag", "0"), row("GRID_COLUMNNUM", "2", "cMatCode", null), ink) };
		HostRun r = run("u1", bus);
		// Extra pairs are added after the base bus, so they override header fields such as the
		// date, the list or the payment.
		r.bus.putAll(row(more));
		r.bus.setNewAction("save");
		r.bus.setBusFormState(state);
		return call(r, RETAIL, RetailBillConductor.class, null);
	}

	@Test
	void openAndNewFillTheDefaults() throws Exception {
		Result open = call(run("u1"), RETAIL, RetailBillConductor.class, "onFormCreate");
		// Opening the form puts the price type and precisions into the page bus; the next line
		// shows the price precision also goes into the session.
		assertEquals("{iPriceType=taxprice, DoTaxRate=1, ipriceprecision=2, amtprecision=2}", open.form.getPageBus().toString());
		assertEquals("2", SessUtil.getAttribute("ipriceprecision"));
		// u1's last retail bill was in s2; c2 has no department, its employee's is d1; u1 may see prices, not costs
		assertEquals("widget cCreatorGUID = u1\nwidget cAuditorGUID = null\nwidget cPosterGUID = null\nwidget cStoreGUID = s2\nwidget isOrNotCtrlStore = 1\n"
				+ "widget cCustGUID = c2\nwidget cDeptGUID = null\nwidget cEmpGUID = e1\nwidget cDeptGUID = d1\nwidget cPaySettleTypeGUID = cash\n"
				+ "widget priceLimit = 1\nwidget costLimit = 0", log(act("u1", "new", null, "cBillType", "025")));
		// For u2, a return bill copied from another (copyFlag 1) gets no store, customer or
		// department defaults and uses the card settle type; u2 may see costs but not prices.
		assertEquals("widget cCreatorGUID = u2\nwidget cAuditorGUID = null\nwidget cPosterGUID = null\nwidget cPaySettleTypeGUID = card\n"
				+ "widget priceLimit = 0\nwidget costLimit = 1", log(act("u2", "new", null, "cBillType", "026", "copyFlag", "1")));
		// Loading a bill only sets the two limit widgets.
		assertEquals("widget priceLimit = 0\nwidget costLimit = 1", log(act("u2", "load", null, "cGUID", "rt1")));
	}

	@Test
	void saveNumbersRowsAndWritesThePayLine() throws Exception {
		Result r = save("editnewbill", "rt9", ink());
		assertNull(r.error);
		// The header number is the first in sequence, padded to 8 digits.
		assertEquals("00000001", r.bus.getString("iNumber"));
		List<?> list = r.bus.getList("list");
		// The row with a null material code is dropped before saving, so of three rows two remain,
		// numbered 1 and 2.
		assertEquals(2, list.size());
		assertEquals(2, ((Map<?, ?>) list.get(1)).get("iNumber"));
		// One pay line is written from the header's settle type, total and note number.
		assertEquals("[[1, cash, 120.500000, N1]]", db("select iNumber, cSettleTypeGUID, iAMT, cPayNoteNub from ST_StkRecordPayLine where cHeadGUID = 'rt9'"));
		assertTrue(r.form.getLog().contains("pagebus billBeginState = editnewbill"));
	}

	@Test
	void multiSettlementLinesAreCopiedWithTheirKeys() throws Exception {
		// PayID PAY1 matches the cTimeStamp of the two temporary lines inserted below.
		Object[] bus = { "cGUID", "rt8", "cBillType", "025", "dDate", "2026-03-05", "cStoreGUID", "s2", "inflag", "0", "tempHjAMT", "120.5",
				"cPaySettleTypeGUID", "cash", "iPaymentTotal_F", "120.5", "PayID", "PAY1", "list", rows(row("cMatCode", "M001", "cMatGUID", "m1")) };
		HostRun r = run("u1", bus).sql("insert into TMP_A3_StkRecordPayLine (cGUID, cHeadGUID, iNumber, cSettleTypeGUID, iAMT, cTimeStamp)"
				+ " values ('tp1','x',1,'cash',100,'PAY1'), ('tp2','x',2,'card',20.5,'PAY1')");
		r.bus.setNewAction("save");
		r.bus.setBusFormState("editnewbill");
		assertNull(call(r, RETAIL, RetailBillConductor.class, null).error);
		// The temporary lines are copied under the new head rt8 and keep their own keys and
		// numbers.
		assertEquals("[[tp1, 1, cash, 100.000000], [tp2, 2, card, 20.500000]]", db("select cGUID, iNumber, cSettleTypeGUID, iAMT from ST_StkRecordPayLine where cHeadGUID = 'rt8' order by iNumber"));
	}

	@Test
	void saveChecksRowsDatesAndPayment() throws Exception {
		// Each call breaks one input; the error code names the check that stopped the save.
		assertEquals("business_a3scm_ratail_checkSCDate", code(save("editnewbill", "rt9", ink(), "dDate", "2025-12-20")));
		assertEquals("business_a3scm_sainout.overZeroStore", code(save("editnewbill", "rt9", ink("cBatchGUID", "B9"))));
		assertEquals("business_a3scm_ratail_BATCH_MGR_NEED_BATCHID", code(save("editnewbill", "rt9", ink("cBatchGUID", ""))));
		assertEquals("business_a3scm_ratail_Guarantee_MGR_err", code(save("editnewbill", "rt9", ink("dOverDate", null))));
		assertEquals("stinout.cFreeWrong", code(save("editnewbill", "rt9", ink("cFree1", " "))));
		assertEquals("business_a3scm_ratail_BILL_EMPTY_LIST_ERR", code(save("editnewbill", "rt9", ink(), "list", null)));
		// A total this large fails the upper bound before the payment is compared.
		assertEquals("business_a3scm_retail_beforesave_retailPaymentTotalOverHjAMT", code(save("editnewbill", "rt9", ink(), "tempHjAMT", "1000000000000")));
		assertEquals("business_a3scm_retail_beforesave_retailPaymentTotalNotEqualHjAMT", code(save("editnewbill", "rt9", ink(), "iPaymentTotal_F", "100")));
		assertEquals("business_a3scm_retail_beforesave_retailMustPayAll", code(save("editnewbill", "rt9", ink(), "cPaySettleTypeGUID", "", "iPaymentTotal_F", "")));
		// An empty payment with a settle type is filled with the bill total, and PayID is cleared.
		assertTrue(save("editnewbill", "rt9", ink(), "iPaymentTotal_F", "").form.getLog().containsAll(List.of("widget iPaymentTotal_F = 120.5", "widget PayID = ")));
		// a return row of rt1a (5, 2 returned already) may take back 3 at most
		Map<String, Object> back = row("cMatCode", "M001", "cMatGUID", "m1", "csrcLineGUID", "rt1a", "iUnitQTY", "-4");
		// Return rows carry negative quantities and totals.
		assertEquals("business_a3scm_retail_beforesave_overCauseUnitQTY", code(save("editnewbill", "rt9", back, "cBillType", "026", "tempHjAMT", "-40",
				"iPaymentTotal_F", "-40")));
	}

	@Test
	void editedBillIsNumberedFromOneAndOnlyByItsCreator() throws Exception {
		// Saving an edited bill numbers its rows again from 1.
		Result r = save("editoldbill", "rt2", ink("cGUID", "rt2b"));
		assertNull(r.error);
		List<?> list = r.bus.getList("list");
		assertEquals(1, ((Map<?, ?>) list.get(0)).get("iNumber"));
		assertEquals(2, ((Map<?, ?>) list.get(1)).get("iNumber"));
		// rt1 cannot be edited under this state, and deleting rt2 is refused for a user other than
		// its creator.
		assertEquals("business_a3scm_ratail_BILL_CANNOT_MODIFY", code(save("editoldbill", "rt1", ink())));
		assertEquals("business_a3scm_ratail_OTHER_PEOPLES_BILL_CANNOT_MODIFY", code(act("u2", "delete", null, "cGUID", "rt2", "cBillType", "025")));
		assertEquals("business_a3scm_ratail_NO_THAT_BILL", code(act("u1", "preparemodify", null, "cGUID", "gone", "cBillType", "025")));
		assertEquals("widget cCreatorGUID = u1", log(act("u1", "preparemodify", null, "cGUID", "rt2", "cBillType", "025")));
		// The creator may delete rt2, and its pay lines go with it.
		assertNull(act("u1", "delete", null, "cGUID", "rt2", "cBillType", "025").error);
		assertEquals("[]", db("select 1 from ST_StkRecordPayLine where cHeadGUID = 'rt2'"));
	}

	@Test
	void auditPostsCostAndStock() throws Exception {
		// The same bus is reused for check, uncheck and delete, so each step sees what the one
		// before left in the tables.
		HostRun r = run("u1", "cGUID", "rt3", "cBillType", "025");
		r.bus.setNewAction("check");
		Result c = call(r, RETAIL, RetailBillConductor.class, null);
		assertTrue(c.form.getLog().containsAll(List.of("widget cAuditorGUID = u1", "widget iAuditStatus = 1")));
		// Checking costs the rows at 5 a unit, 20 in all for 4 units, and marks them accounted.
		assertEquals("[[5.000000, 20.000000, 1]]", db("select iUnitCost, iCost, iAccountflag from ST_StkRecordLine where cHeadGUID = 'rt3'"));
		// Stock k2 falls from 25 to 21 by those 4 units; uncheck below clears the costs and puts
		// it back to 25.
		assertEquals("[[21.000000]]", db("select iCurQuan from ST_CurAccount where cGUID = 'k2'"));
		r.bus.setNewAction("uncheck");
		assertTrue(call(r, RETAIL, RetailBillConductor.class, null).form.getLog().contains("widget cAuditorGUID = "));
		assertEquals("[[null, null, 0]]", db("select iUnitCost, iCost, iAccountflag from ST_StkRecordLine where cHeadGUID = 'rt3'"));
		assertEquals("[[25.000000]]", db("select iCurQuan from ST_CurAccount where cGUID = 'k2'"));
		r.bus.setNewAction("delete");
		// A timestamp conflict raised during delete is mapped to the checked-and-accounted code,
		// with the action's label as its first argument.
		CodeException e = new RetailBillConductor().onCodeException(new AbstractForm(RETAIL), r.bus, new CodeException("db.TimeStampCheckError", new String[0]));
		assertEquals("business_a3scm_ratail_BILL_ALREADY_CHECKEDANDACCOUNTED", e.getErrorCode());
		assertEquals("删除", e.getArgs()[0]);
	}
}
