/*
 * Tests the PU_CSESettleBill plugins around settlement bills whose assist rows tie each bill line
 * to stock-record lines. The A3_SC_CSESettle_Basis setting chooses whether lines settle against
 * incoming receipts or against lines taken from the bill itself, and BY_OUT switches it. The tests
 * cover form flags, save under each basis, the save refusals, and the modify, delete, change, stop
 * and pay guards. They also cover audit creating and posting a store cost adjustment, unaudit
 * removing it, and other-action saves. The helpers build grid rows, run conductor actions and
 * render the stored assist rows.
 */
package com.meltavan.a3.business.pu.csesettle.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.a3.business.scmia.process.IaAccount;
import com.meltavan.platform.bill.Bill;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.example.ExampleHost.Result;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class CSESettleTest {
	/**
	 * CO_SysInit opens SC in January 2026, which sets the earliest bill date. r1 receives 10 tea
	 * at 2.5 and 4 cups at 3, and r3 returns 3 tea.
	 */
	static final String DATA = "insert into PT_Csgl (code, realvalue) values ('A3_SC_CSESettle_Basis','0'), ('A3_SC_PriceRule_CSESettle','1'),"
			+ " ('A3_SC_DoTaxRate_CSESettle','y'), ('U3_ST_AMTPrecision','2'), ('U3_ST_PricePrecision','4'), ('A3_SC_AltSelf_CSESettle','n'),"
			+ " ('A3_SC_AutoCheck_CSESettle','y'), ('A3_SC_AutoNew_CSESettle','n'), ('A3_SC_SettleManner_apPayment','0'), ('A3_SC_AutoCheck_costAdjust','y'),"
			+ " ('A3_IA_CostAccType','ApartStore');"
			+ "insert into CO_SysInit (cGUID, cSubSysCode, iYear, iMonth) values ('sc','SC',2026,1);"
			+ "insert into CM_Material (cGUID, cMatCode, cName, cMatName, iPrecision, iCalWay) values ('m1','M1','Tea','Tea',2,3), ('m2','M2','Cup','Cup',2,1);"
			+ "insert into CM_Storehouse (cGUID, cName) values ('st1','North');"
			+ "insert into ST_CurAccount (cGUID, cStoreGUID, cMatID, iCurQuan, iCost, iUnitCost) values ('ca1','st1','m1',10,25,2.5), ('ca2','st1','m2',4,12,3);"
			+ "insert into ST_StkRecord (cGUID, cBillCode, cBillType, dDate, cStoreGUID, iRSFlag, iAuditStatus, cSupGUID) values"
			+ " ('r1','CI001','013','2026-01-05','st1',1,1,'s1'), ('r3','CR001','014','2026-01-07','st1',0,1,'s1');"
			+ "insert into ST_StkRecordLine (cGUID, cHeadGUID, iNumber, cMatGUID, iQTY, iUnitQTY, iChangeRate, iUnitPrice, iAMT, iMUnitPrice) values"
			+ " ('l1','r1',1,'m1',10,10,1,2.5,25,2.5), ('l2','r1',2,'m2',4,4,1,3,12,3), ('l4','r3',1,'m1',-3,-3,1,2.5,-7.5,2.5);"
			// b1 u1's by in, b2 audited, b3 someone else's, b4 audited and stopped, b5 by out, b6 audited and paid
			+ "insert into PU_CSESettleBill (cGUID, cBillCode, dDate, cSupGUID, cCreatorGUID, iAuditStatus, iSettleAssist, iPayStop, cTimeStamp) values"
			+ " ('b1','CS001','2026-01-20','s1','u1',0,0,0,'bt1'), ('b2','CS002','2026-01-21','s1','u1',1,0,0,'bt2'), ('b3','CS003','2026-01-22','s1','u9',0,0,0,'bt3'),"
			+ " ('b4','CS004','2026-01-23','s1','u1',1,0,1,'bt4'), ('b5','CS005','2026-01-25','s1','u1',0,1,0,'bt5'), ('b6','CS006','2026-01-24','s1','u1',1,0,0,'bt6');"
			+ "insert into PU_CSESettleBillLine (cGUID, cHeadGUID, iNumber, cMatGUID, iUnitQTY, iUnitPrice, iTaxPrice, iAMT, iTotal, iPayAMT) values"
			+ " ('b1l1','b1',1,'m1',10,3,3.39,30,33.9,0), ('b1l2','b1',2,'m2',4,4,4.52,16,18.08,0), ('b2l1','b2',1,'m1',6,3,3.39,18,20.34,5),"
			+ " ('b5l1','b5',1,'m1',8,3,3.39,24,27.12,0), ('b5l2','b5',2,'m1',-2,3,3.39,-6,-6.78,0), ('b5l3','b5',3,'m2',3,4,4.52,12,13.56,0),"
			+ " ('b6l1','b6',1,'m1',1,3,3.39,3,3.39,3.39);";
	/**
	 * Run after DATA, this turns the basis from '0' (fromIn) to '1' (fromOut).
	 */
	static final String BY_OUT = "update PT_Csgl set realvalue = '1' where code = 'A3_SC_CSESettle_Basis'";

	/**
	 * Arguments alternate key and value; keys must be Strings, and an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, Object> row(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	/**
	 * Returns a mutable list, so save can drop blank rows and number the rest in place.
	 */
	private static List<Object> lines(Object... rows) {
		List<Object> l = new ArrayList<Object>();
		for (Object r : rows) {
			l.add(r);
		}
		return l;
	}

	// the assist rows of a bill: line, quantity, amount, total, object, object line, receive amount, store
	private static String assist(String bill) {
		StringBuilder sb = new StringBuilder();
		// Rows come in iNumber order, nulls print as "null" and each row ends with ';', so whole
		// bills compare as one string.
		for (Map<String, Object> a : HostRun.rows("select * from ST_CSESettleBillAssistLine where cSettlebillGUID = ? order by iNumber", bill)) {
			sb.append(a.get("cLineID")).append(' ').append(a.get("iSettleQTY")).append(' ').append(a.get("iSettleAmount")).append(' ').append(a.get("iSettleTotal"))
					.append(' ').append(a.get("iSettleObject")).append(' ').append(a.get("cSettleObjectLineGUID")).append(' ').append(a.get("iReciveAmount"))
					.append(' ').append(a.get("cStoreGUID")).append(';');
		}
		return sb.toString();
	}

	private static HostRun bill(String state, String... sql) throws Exception {
		// The bill table is set before the host is built, so the run works on PU_CSESettleBill.
		Bill.setTable("PU_CSESettleBill");
		// The extra SQL runs after DATA, so tests can change settings or seed rows per run.
		HostRun run = new HostRun(DATA).sql(sql);
		run.bus.setBusFormState(state);
		return run;
	}

	private static String code(Result r) {
		// An error that is not a CodeException is compared as its text, and no error as "null".
		return r.error instanceof CodeException ? ((CodeException) r.error).getErrorCode() : String.valueOf(r.error);
	}

	private static String act(String action, String cGUID, String... sql) throws Exception {
		// Actions run with a null form state on the given bill key; success is compared by the
		// whole form log.
		Result r = bill(null, sql).put("cGUID", cGUID).action(CSESettleBillConductor.class, action);
		return r.error == null ? r.form.getLog().toString() : code(r);
	}

	@Test
	void formsOpenWithTheSettleBasisAndPriceRule() throws Exception {
		// Basis '0' gives fromIn, and price rule '1' selects tax prices. The list form under
		// BY_OUT only gets the basis and amount precision.
		assertEquals("[pagebus settleBasis = fromIn, pagebus iPriceType = taxprice, widget iPriceType = taxprice, pagebus DoTaxRate = y, pagebus amtprecision = 2]",
				new HostRun(DATA).call(CSESettleOnFormCreatePlugin.class, null).form.getLog().toString());
		assertEquals("[pagebus settleBasis = fromOut, pagebus amtprecision = 2]",
				new HostRun(DATA, BY_OUT).call(CSESettleListOnFormCreatePlugin.class, null).form.getLog().toString());
	}

	@Test
	void saveByInNumbersTheLinesAndRebuildsTheAssistRows() throws Exception {
		// The middle row has a null material code, making it a blank row.
		List<Object> list = lines(row("cGUID", "b1l1", "cMatCode", "M1", "cMatGUID", "m1", "iUnitQTY", "10", "iAMT", "30", "iTotal", "33.9", "cSourceType", "013",
				"csrcHeadGUID", "r1", "csrcLineGUID", "l1", "cInStoreGUID", "st1"), row("cMatCode", null),
				row("cGUID", "b1l2", "cMatCode", "M2", "cMatGUID", "m2", "iUnitQTY", "4", "iAMT", "16", "iTotal", "18.08", "cSourceType", "014",
						"csrcHeadGUID", "r1", "csrcLineGUID", "l2", "cInStoreGUID", "st1"));
		Result r = bill("editoldbill").put("cGUID", "b1").put("dDate", "2026-01-20").put("settleBasis", "fromIn").put("list", list)
				.action(CSESettleBillConductor.class, "save");
		assertNull(r.error);
		// An old bill gets no new number, while the blank row is dropped and the other two are
		// numbered 1 and 2.
		assertNull(r.bus.getString("iNumber"));
		assertEquals("2 1 2", list.size() + " " + ((Map<?, ?>) list.get(0)).get("iNumber") + " " + ((Map<?, ?>) list.get(1)).get("iNumber"));
		// receive amount: the in-line's price times the quantity; source type 014 settles a return (3)
		assertEquals("b1l1 10.000000 30.000000 33.900000 2 l1 25.000000 st1;b1l2 4.000000 16.000000 18.080000 3 l2 12.000000 st1;", assist("b1"));
		// iGiveMate is the sum of the line totals, 33.9 + 18.08 = 51.98, and nothing is paid yet.
		assertEquals("[pagebus autocheckflag = 1, pagebus billBeginState = , widget iPayMentMate = 0.00, widget iGiveMate = 51.98]", r.form.getLog().toString());
	}

	@Test
	void saveByOutMatchesReturnsThenPurchases() throws Exception {
		// The rows carry only keys and codes; quantities come from b5's stored lines, 8, -2 and 3.
		List<Object> list = lines(row("cGUID", "b5l1", "cMatCode", "M1"), row("cGUID", "b5l2", "cMatCode", "M1"), row("cGUID", "b5l3", "cMatCode", "M2"));
		Result r = bill("editnewbill", BY_OUT).put("cGUID", "b5").put("dDate", "2026-01-25").put("cSupGUID", "s1").put("list", list)
				.action(CSESettleBillConductor.class, "save");
		assertNull(r.error);
		// the negative line settles the return line, the positive ones the purchase lines
		assertEquals("b5l2 -2.000000 -6.000000 -6.780000 3 l4 -5.000000 st1;b5l1 8.000000 24.000000 27.120000 2 l1 20.000000 st1;"
				+ "b5l3 3.000000 12.000000 13.560000 2 l2 9.000000 st1;", assist("b5"));
	}

	@Test
	void saveByOutSettlesTheRestOfARowBeyondTheLeftover() throws Exception {
		// row 2 (-4) takes return l4 (-3) and 1 of row 1 (8); row 4 (-9) takes row 1's other 7, then 2 of row 5
		Result r = bill("editnewbill", BY_OUT, "update PU_CSESettleBillLine set iUnitQTY = -4 where cGUID = 'b5l2'",
				"insert into PU_CSESettleBillLine (cGUID, cHeadGUID, iNumber, cMatGUID, iUnitQTY, iUnitPrice, iTaxPrice) values"
						+ " ('b5l4','b5',4,'m1',-9,3,3.39), ('b5l5','b5',5,'m1',10,3,3.39)")
				.put("cGUID", "b5").put("dDate", "2026-01-25").put("cSupGUID", "s1").put("list", lines(row("cMatCode", "M1"))).action(CSESettleBillConductor.class, "save");
		assertNull(r.error);
		// b5l4's -9 splits as -7 against b5l1 and -2 against b5l5; the bill's own positive lines
		// serve as the settle objects.
		assertEquals("[{cSettleObjectLineGUID=b5l1, iSettleQTY=-7.000000}, {cSettleObjectLineGUID=b5l5, iSettleQTY=-2.000000}]",
				HostRun.rows("select cSettleObjectLineGUID, iSettleQTY from ST_CSESettleBillAssistLine where cLineID = 'b5l4' order by iNumber").toString());
	}

	@Test
	void saveRefusesBadDatesListsAndQuantities() throws Exception {
		// A date before January 2026, the SC start, is refused even with an empty list.
		assertEquals("business_a3scm_CSESettle_bill.checkSCDate", code(bill("editoldbill").put("dDate", "2025-12-31").put("list", lines()).action(CSESettleBillConductor.class, "save")));
		// With no CO_SysInit row the start date cannot be read.
		assertEquals("business_a3scm_CSESettle_bill.getSCDateError", code(bill("editoldbill", "delete from CO_SysInit").put("dDate", "2026-01-20").action(CSESettleBillConductor.class, "save")));
		// A bus with no list at all is refused.
		assertEquals("business_a3scm_CSESettle_bill.empty_list_err", code(bill("editoldbill").put("dDate", "2026-01-20").action(CSESettleBillConductor.class, "save")));
		// 5 cups to settle, 4 bought
		Result r = bill("editnewbill", BY_OUT, "update PU_CSESettleBillLine set iUnitQTY = 5 where cGUID = 'b5l3'").put("cGUID", "b5").put("dDate", "2026-01-25")
				.put("cSupGUID", "s1").put("list", lines(row("cMatCode", "M2"))).action(CSESettleBillConductor.class, "save");
		// The message names row 3 and the material's name.
		assertEquals("结算第 3 行，物品【Cup】没有足够的受托代销进货数量可供结算，请修改或者删除该行！", r.error.getMessage());
		// The failed save leaves no assist rows behind.
		assertEquals(0, HostRun.rows("select * from ST_CSESettleBillAssistLine").size());
	}

	@Test
	void modifyAndDeleteNeedOwnUnauditedBillOfTheCurrentBasis() throws Exception {
		// b1 is u1's unaudited by-in bill, so modify just stamps the user.
		assertEquals("[widget cCreatorGUID = u1]", act("preparemodify", "b1"));
		assertEquals("business_a3scm_CSESettle_bill.nobill", act("delete", "gone"));
		// b1 was saved by in, so delete is refused once the basis is by out.
		assertEquals("business_a3scm_CSESettle_util.settleBasisHasChanged", act("delete", "b1", BY_OUT));
		assertEquals("business_a3scm_CSESettle_bill.nouncheck", act("delete", "b2"));
		// b3 was made by u9 and other users' bills may not be modified.
		assertEquals("business_a3scm_CSESettle_bill.other_peoples_cannot_modify", act("preparemodify", "b3"));
		// a timestamp clash is reported with the action's name
		DataMsgBus bus = new DataMsgBus();
		bus.setNewAction("delete");
		// onCodeException maps the timestamp clash to an already-audited code whose argument is
		// the display name of the bus's action, here delete.
		CodeException e = new CSESettleBillConductor().onCodeException(new AbstractForm("f"), bus, new CodeException("db.TimeStampCheckError", new String[0]));
		assertEquals("business_a3scm_CSESettle_bill.already_checkedAndAccounted [删除]", e.getErrorCode() + " " + java.util.Arrays.toString(e.getArgs()));
	}

	@Test
	void changeStopResumeAndPayGuards() throws Exception {
		// Changing audited b2 loads its timestamp, enters dochange and stamps the reviser.
		assertEquals("[widget cTimeStamp = bt2, state: dochange, widget cReviserGUID = u1]", act("change", "b2"));
		assertEquals("business_a3scm_CSESettle_bill.nocheck", act("change", "b1"));
		// b2 is audited and not stopped, so close passes with an empty log.
		assertEquals("[]", act("close", "b2"));
		assertEquals("business_a3scm_CSESettle_bill.nounclose", act("close", "b4"));
		assertEquals("business_a3scm_CSESettle_bill.noclose", act("unclose", "b2"));
		// The payable is b2's total less what is paid: 20.34 - 5 = 15.34.
		assertEquals("15.340000", bill(null).put("cGUID", "b2").action(CSESettleBillConductor.class, "dopay").form.getReturn());
		assertEquals("business_a3scm_CSESettle_bill.hasStop", act("dopay", "b4"));
		// b6 has paid its whole 3.39 total.
		assertEquals("business_a3scm_CSESettle_bill.allPay", act("dopay", "b6"));
		String pay = "update PT_Csgl set realvalue = '1' where code = 'A3_SC_SettleManner_apPayment'";
		// With the payment-settle setting at '1', close, pay and pay browsing are each refused
		// with their own code.
		assertEquals("business_a3scm_CSESettle_bill.noSettleManner", act("close", "b2", pay));
		assertEquals("business_a3scm_CSESettle_bill.canPay", act("dopay", "b2", pay));
		assertEquals("business_a3scm_CSESettle_bill.canbrowsePay", act("browsepay", "b2", pay));
	}

	// b1 settled (assist rows) and its purchase bill costed
	private static HostRun settled(String... sql) throws Exception {
		// The assist rows stand for b1 saved by in: settled 30 and 16 against received 25 and 12.
		// Accounting r1 then costs its receipt before the audit.
		HostRun run = bill(null, "insert into ST_CSESettleBillAssistLine (cGUID, iNumber, cSettlebillGUID, cLineID, cMatGUID, iSettleQTY, iSettleAmount, iSettleObject,"
				+ " cSettleObjectGUID, cSettleObjectLineGUID, iReciveAmount, cStoreGUID) values ('as1',1,'b1','b1l1','m1',10,30,'2','r1','l1',25,'st1'),"
				+ " ('as2',2,'b1','b1l2','m2',4,16,'2','r1','l2',12,'st1')").sql(sql);
		new IaAccount(DbSvr.getDbService(null)).doAccount("r1");
		return run.put("cGUID", "b1");
	}

	@Test
	void auditMakesAndPostsAStoreAdjustmentBill() throws Exception {
		HostRun run = settled();
		// The audit writes an IA_Adjust head for store st1, marked automatic, audited and posted.
		assertNull(run.action(CSESettleBillConductor.class, "check").error);
		assertEquals("[{cStoreGUID=st1, iAuto=1, iAuditStatus=1, iAccountflag=1}]",
				HostRun.rows("select cStoreGUID, iAuto, iAuditStatus, iAccountflag from IA_Adjust").toString());
		// the settled amount less the received one; the first-in-first-out tea keeps its in-line
		assertEquals("[{cMatGUID=m1, iAMT=5.000000, cJustInId=l1}, {cMatGUID=m2, iAMT=4.000000, cJustInId=null}]",
				HostRun.rows("select cMatGUID, iAMT, cJustInId from IA_AdjustLine order by cMatGUID").toString());
		// Stock costs rise by the same amounts: 25 + 5 = 30 and 12 + 4 = 16.
		assertEquals("[{iCost=30.000000}, {iCost=16.000000}]", HostRun.rows("select iCost from ST_CurAccount order by cMatID").toString());
		// A relation row links the adjustment to b1.
		assertEquals("[{cSMainID=b1, cCreateType=1009}]", HostRun.rows("select cSMainID, cCreateType from CO_RelationDetail").toString());
		// b1 is marked posted by u1.
		assertEquals("[{cPosterGUID=u1, iAccountflag=1}]", HostRun.rows("select cPosterGUID, iAccountflag from PU_CSESettleBill where cGUID = 'b1'").toString());
		// its adjustment bill is audited: the settlement stays audited
		assertTrue(run.action(CSESettleBillConductor.class, "uncheck").error.getMessage().contains("已进行了审核"));
	}

	@Test
	void unauditDropsTheUnauditedAdjustmentBills() throws Exception {
		// With automatic audit of adjustments off, the adjustment stays unaudited.
		HostRun run = settled("update PT_Csgl set realvalue = 'n' where code = 'A3_SC_AutoCheck_costAdjust'");
		assertNull(run.action(CSESettleBillConductor.class, "check").error);
		assertEquals("[{iAuditStatus=0, iAccountflag=0}]", HostRun.rows("select iAuditStatus, iAccountflag from IA_Adjust").toString());
		assertNull(run.action(CSESettleBillConductor.class, "uncheck").error);
		// Unaudit deletes the adjustment head, its lines and the relation row.
		assertEquals("0 0 0", HostRun.rows("select * from IA_Adjust").size() + " " + HostRun.rows("select * from IA_AdjustLine").size() + " "
				+ HostRun.rows("select * from CO_RelationDetail").size());
		// b1's poster and posted flag are cleared.
		assertEquals("[{cPosterGUID=null, iAccountflag=0}]", HostRun.rows("select cPosterGUID, iAccountflag from PU_CSESettleBill where cGUID = 'b1'").toString());
	}

	@Test
	void otherActionsStopResumeAndSaveChanges() throws Exception {
		// The props name the SQL used to stop and resume payment.
		HostRun run = new HostRun(DATA).prop("siClose", "business_a3scm_CSESettle_form.closeBill").prop("siUnClose", "business_a3scm_CSESettle_form.uncloseBill");
		// The page timestamp bt2 matches b2, so the stop is written.
		assertEquals("[message: 停止付款成功。]", run.put("cGUID", "b2").put("cTimeStamp", "bt2").action(CSESettleBillOtherActionPlugin.class, "close").form.getLog().toString());
		// The resume reuses the same run and bus, so b2 and bt2 still apply.
		assertEquals("[message: 恢复付款成功。]", run.action(CSESettleBillOtherActionPlugin.class, "unclose").form.getLog().toString());
		run.bus.setBusFormState("dochange");
		run.put("cRemark", "fixed").put("list", lines(row("cGUID", "b2l1", "cRemark", "line note", "cDefine1", "x1")));
		// In the dochange state save writes the head remark and the given line fields, then
		// returns the page to browseChecked.
		assertEquals("[message: 变更保存成功, state: browseChecked]", run.action(CSESettleBillOtherActionPlugin.class, "save").form.getLog().toString());
		// The payment stop was undone by the resume, so iPayStop reads 0.
		assertEquals("[{cRemark=fixed, iPayStop=0}]", HostRun.rows("select cRemark, iPayStop from PU_CSESettleBill where cGUID = 'b2'").toString());
		assertEquals("[{cRemark=line note, cDefine1=x1}]", HostRun.rows("select cRemark, cDefine1 from PU_CSESettleBillLine where cGUID = 'b2l1'").toString());
		// a page holding an old timestamp: the failure only
		assertEquals("[message: 操作失败，请稍后再试]", run.put("cTimeStamp", "old").action(CSESettleBillOtherActionPlugin.class, "save").form.getLog().toString());
	}
}
