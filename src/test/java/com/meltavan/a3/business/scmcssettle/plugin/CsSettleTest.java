/*
 * Tests the consignment-sales settlement plug-ins and fetchers against DATA: saving with delivery
 * matching, check, uncheck, receipts and payment stop, edit guards, relation write-back to
 * delivery lines, batch checks, credit warnings, changes to audited bills, adding source rows and
 * grid lookups. Each case builds a HostRun with run, which also sets session precisions and the
 * bill table, then calls act or HostRun's call and reads the form log, the returned value, the
 * error code through code, or table rows through q.
 */
package com.meltavan.a3.business.scmcssettle.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.a3.business.scmcssettle.util.CSSettleBillRelationSavePlugin;
import com.meltavan.a3.business.scmcssettle.util.CSSettleFetcher;
import com.meltavan.a3.business.scmcssettle.util.DynComboFetcher;
import com.meltavan.a3.business.scmcssettle.util.GridReferFetcher;
import com.meltavan.a3.business.scmcssettle.util.NewBillGridCreatePlugin;
import com.meltavan.a3.business.scmcssettle.util.UnitChangeRateFecher;
import com.meltavan.platform.bill.Bill;
import com.meltavan.platform.example.ExampleHost.Result;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.SessUtil;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Consignment-sales settlements (350) of customer c1 (user u1): st1 a draft, st2 audited, paid and stopped (ann), st3 audited. */
class CsSettleTest {
	/**
	 * Prefix for the form's sql ids, as in F + "batchCheck".
	 */
	static final String F = "business_a3scm_cssettle_form.";
	/**
	 * Key figures: customer c1 has credit limit 700, 30 credit days and discount 90; unit u2 is 12
	 * of u1. Delivery o1a (store s1) has 20 of m1 with 8 / 904 settled, and o2a (store s2) has 10
	 * with 8 / 904 settled. st3 owes 339 - 100 = 239 and has relation rd3 (3;339) to o2a and
	 * ledger row lg3. st1 has rd1 (8;904) to o1a.
	 */
	static final String DATA = "insert into PT_Csgl (code, realvalue) values ('U3_ST_AMTPrecision','2'), ('U3_ST_PricePrecision','2'),"
			+ " ('A3_SC_PriceRule_CSSettle','1'), ('A3_SC_AltSelf_CSSettle','n'), ('A3_SC_AutoCheck_CSSettle','y'), ('A3_SC_AutoNew_CSSettle','y'),"
			+ " ('A3_SC_CustCredit','3'), ('A3_SC_SettleManner_arPayment','0'), ('A3_SC_SuperRight_sa','u1'), ('A3_SC_CanBeOverQty_CSSettle','n');"
			+ "insert into CO_SysInit (cGUID, cSubSysCode, iYear, iMonth) values ('sc','SC',2026,1);"
			+ "insert into GL_Period (cGUID, iYear, iMonth, dBeginDate, dEndDate) values ('p1',2026,1,'2026-01-01','2026-01-31');"
			+ "insert into CM_Customer (cGUID, cCode, cName, iCreLimit, iCreDate, iDisRate) values ('c1','C01','Acme',700,30,90);"
			+ "insert into CM_Unit (cGUID, cName, cClassGUID, iChangeRate, iStatus) values ('u1','pcs','uc1',1,1), ('u2','box','uc1',12,1);"
			+ "insert into CM_Storehouse (cGUID, cCode, cName) values ('s1','S1','Main'), ('s2','S2','Annex');"
			+ "insert into CM_Material (cGUID, cMatCode, cMatName, cUnitGUID, cUnitClassGUID, iBatchFlag, iPrecision, iTaxRate, iSalPrice) values"
			+ " ('m1','M01','Bolt','u1','uc1',0,2,13,113), ('m2','M02','Nut','u1','uc1',1,0,13,56.5), ('m3','M03','Gear','u1','uc1',0,0,13,20);"
			+ "insert into SA_MatDisRate (cGUID, cMatGUID, iQtyFrom, iDisRate) values ('d3','m2',0,98);"
			+ "insert into ST_StkRecord (cGUID, cBillCode, cBillType, dDate, iAuditStatus, cCustGUID, cTimeStamp) values"
			+ " ('o1','CO-001','023','2026-02-01',1,'c1','ts-o1'), ('o2','CO-002','023','2026-02-05',1,'c1','ts-o2');"
			+ "insert into ST_StkRecordLine (cGUID, cHeadGUID, iNumber, cMatGUID, cStoreGUID, cBatchGUID, cUnitGUID, iUnitQTY, iTaxRate, iUnitPrice,"
			+ " iTaxPrice, iUnitCost, iSettleQTY, iSettleTotal) values ('o1a','o1',1,'m1','s1',null,'u1',20,13,100,113,60,8,904),"
			+ " ('o1b','o1',2,'m2','s1','b1','u1',5,13,50,56.5,40,0,0), ('o2a','o2',1,'m1','s2',null,'u1',10,13,100,113,60,8,904),"
			+ " ('o2b','o2',2,'m2','s2','b1','u1',3,13,50,56.5,40,0,0);"
			+ "insert into SA_CSSettleBill (cGUID, cBillCode, dDate, cCustGUID, iARTotal, iReceiveTotal, iAuditStatus, iPayStop, cCreatorGUID, cTimeStamp) values"
			+ " ('st1','CS-001','2026-02-10','c1',900,0,0,0,'u1','ts-st1'), ('st2','CS-002','2026-02-11','c1',565,565,1,1,'ann','ts-st2'),"
			+ " ('st3','CS-003','2026-02-12','c1',339,100,1,0,'u1','ts-st3');"
			+ "insert into SA_CSSettleBillLine (cGUID, cHeadGUID, iNumber, cMatGUID, cUnitGUID, iQTY, iUnitQTY, iTotal, iCost) values"
			+ " ('st1a','st1',1,'m1','u1',8,8,904,480), ('st3a','st3',1,'m1','u2',0.25,3,339,180);"
			+ "insert into CO_RelationDetail (cGUID, cSLineID, iExeValue, cDLineID, cCreateType, cSMainID, cMatGUID, cDMainID) values"
			+ " ('rd1','o1a','8;904','st1a','1006','o1','m1','st1'), ('rd3','o2a','3;339','st3a','1006','o2','m1','st3');"
			+ "insert into CO_Relation (cGUID, cCreateType, cTypeNote, cSMainTable, cSLineTable, cDLineTable, cSQuanField, cSTotalField, cDQuanField,"
			+ " cCanBeOverQty, operBySource, cColUpdateToBasicW, cGridColumnDef) values ('rel1','1006','settlement','ST_StkRecord','ST_StkRecordLine',"
			+ " 'SA_CSSettleBillLine','iUnitQTY','iSettleQTY;iSettleTotal','iUnitQTY;iTotal','A3_SC_CanBeOverQty_CSSettle','y','cCustGUID;cStoreGUID',"
			+ " 'iUnitQTY:qty:1:1:q');"
			+ "insert into SA_SubsidiaryLedger (cGUID, iNumber, iRSFlag, cStkGUID) values ('lg3',1,1,'st3');";

	static HostRun run(String... bus) throws Exception {
		HostRun run = new HostRun(DATA);
		for (String kv : bus) {
			// Each entry is split at its first '=', so a value may itself hold '=' (as in
			// selectUnitQtyMap=o1b=2&o2b=3). An entry with no '=' throws
			// StringIndexOutOfBoundsException.
			run.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		}
		// These session attributes and the bill table are set on every run, so each case starts
		// with two-decimal amounts and prices on SA_CSSettleBill.
		SessUtil.setAttribute("amtprecision", "2");
		SessUtil.setAttribute("ipriceprecision", "2");
		Bill.setTable("SA_CSSettleBill");
		return run;
	}

	static Result act(HostRun run, Class<?> plugin, String action, String state) throws Exception {
		// A null state is passed through for actions that do not need one.
		run.bus.setBusFormState(state);
		return run.action(plugin, action);
	}

	static String code(Result r) {
		// Errors that are not a CodeException come back as their string, and no error comes back
		// as "null".
		return r.error instanceof CodeException ? ((CodeException) r.error).getErrorCode() : String.valueOf(r.error);
	}

	static List<Map<String, Object>> rows(String... rows) {
		List<Map<String, Object>> list = new java.util.ArrayList<Map<String, Object>>();
		for (String r : rows) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			// Pairs are split on single spaces, so values cannot contain spaces. "cGUID=" gives an
			// empty string, and rows() with no arguments gives an empty list.
			for (String kv : r.split(" ")) {
				m.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
			}
			list.add(m);
		}
		return list;
	}

	static String q(String sql) {
		return HostRun.rows(sql).toString();
	}

	/**
	 * The trailing space lets further pairs be appended directly.
	 */
	static final String M1 = "cMatGUID=m1 cMatCode=M01 cMatName=Bolt iChangeRate=1 cUnitGUID=u1 ";

	@Test
	void formOpensWithSettingsInPageAndSession() throws Exception {
		Result r = run().call(CsSettleInitPlugin.class, null);
		assertTrue(r.form.getLog().containsAll(Arrays.asList("pagebus iPriceType = taxprice", "pagebus autoNew = y", "pagebus system = 2026-01-01")));
		assertEquals("taxprice", SessUtil.getAttribute("iPriceType"));
	}

	@Test
	void saveMatchesDeliveriesByPriorityAndSplitsTheRow() throws Exception {
		HostRun run = run("cGUID=st9", "cCustGUID=c1", "imanual=1", "iCommission=10", "iPriceType=taxprice").put("list", rows(M1 + "cStoreGUID=s2 iUnitQTY=10"));
		Result r = act(run, CsSettleBillConductorPlugin.class, "save", "editnewbill");
		// 10 of m1 in store s2: o2a has 10 - 8 = 2 left and is taken first, then 8 from o1a (12
		// left). 10 × 113 = 1130, less commission 10 gives iARTotal 1120.
		assertNull(r.error);
		// o2a in the row's store first (2 left), then o1a (12 left) for the rest; 113 a piece taxed
		assertTrue(r.form.getLog().containsAll(Arrays.asList("widget iSettleTotal = 1130.00", "widget iARTotal = 1120.00", "pagebus autoNewflag = 1")));
		// The split shows as a row of quantity 2 and a row sourced from o1a.
		assertTrue(r.form.getLog().toString().contains("iUnitQTY=2.000000") && r.form.getLog().toString().contains("csrcLineGUID=o1a"));
		run = run("cCustGUID=c1", "imanual=1", "iPriceType=taxprice").put("list", rows(M1 + "cStoreGUID=s2 iUnitQTY=15"));
		// 15 exceeds the 2 + 12 = 14 still deliverable, and over-quantity is off
		// (A3_SC_CanBeOverQty_CSSettle = n).
		assertEquals("第1行的结算数量超过了发货数量！", act(run, CsSettleBillConductorPlugin.class, "save", "editnewbill").error.getMessage());
		run = run("cCustGUID=c1", "imanual=1", "iPriceType=taxprice").put("list", rows("cMatGUID=m3 cMatName=Gear iUnitQTY=1"));
		// m3 has no delivery lines at all.
		assertEquals("第1行的物品【Gear】不存在发货记录，请检查！", act(run, CsSettleBillConductorPlugin.class, "save", "editnewbill").error.getMessage());
	}

	@Test
	void aBlankNewRowDoesNotStopTheSave() throws Exception {
		// The second row has empty cGUID and cMatGUID and is passed over.
		HostRun run = run("cCustGUID=c1", "imanual=1", "iPriceType=taxprice").put("list", rows(M1 + "cStoreGUID=s2 iUnitQTY=1", "cGUID= cMatGUID="));
		assertNull(act(run, CsSettleBillConductorPlugin.class, "save", "editnewbill").error);
	}

	@Test
	void savingAnEditedBillGivesDeletedLinesBackToTheirSource() throws Exception {
		// delLine fields are pipe-separated and hold the source line, quantity, material,
		// settlement line and total of the line being removed.
		HostRun run = run("cGUID=st1", "cCustGUID=c1", "imanual=1", "iCommission=4", "iPriceType=price", "delLine=o1a|8|m1|st1a|904")
				.put("list", rows(M1 + "cStoreGUID=s1 iUnitQTY=5"));
		Result r = act(run, CsSettleBillConductorPlugin.class, "save", "editoldbill");
		// 5 × 113 = 565, less commission 4 gives 561.
		assertTrue(r.form.getLog().containsAll(Arrays.asList("widget iSettleTotal = 565.00", "widget iARTotal = 561.00")));
		assertEquals("[{iSettleQTY=0.000000, iSettleTotal=0.000000}]", q("select iSettleQTY, iSettleTotal from ST_StkRecordLine where cGUID = 'o1a'"));
		assertEquals("[{n=0}]", q("select count(*) as n from CO_RelationDetail where cDLineID = 'st1a'"));
		// after the save the saved rows' units come back as "guid,name"
		assertEquals("u1,pcs", ((Map<?, ?>) r.bus.getList("list").get(0)).get("cUnitGUID"));
	}

	@Test
	void checkAndUncheckKeepTheLedger() throws Exception {
		HostRun run = run("cGUID=st1");
		Result r = act(run, CsSettleBillConductorPlugin.class, "check", null);
		// iPayMentMate 1139 = st1's 900 + st3's 239 still owing; st2 is fully received. iLimitMate
		// is c1's limit of 700.
		assertTrue(r.form.getLog().containsAll(Arrays.asList("widget cAuditorGUID = u1", "widget iPayMentMate = 1139.00", "widget iLimitMate = 700.00")));
		assertEquals("[{iAuditStatus=1, cPosterGUID=u1, iAccountflag=1}]", q("select iAuditStatus, cPosterGUID, iAccountflag from SA_CSSettleBill where cGUID = 'st1'"));
		// The new ledger row takes iNumber 2 after lg3's 1 and copies st1a's total and cost.
		assertEquals("[{cStkLineGUID=st1a, iRSFlag=1, iNumber=2, iTotal=904.000000, iCost=480.000000}]",
				q("select cStkLineGUID, iRSFlag, iNumber, iTotal, iCost from SA_SubsidiaryLedger where cStkGUID = 'st1'"));
		r = act(run("cGUID=st3"), CsSettleBillConductorPlugin.class, "uncheck", null);
		// Unchecking st3 shows its 100 received, resets audit and account flags, and leaves no
		// ledger rows.
		assertTrue(r.form.getLog().contains("widget iReceiveTotal = 100.00"));
		assertEquals("[{iAuditStatus=0, iAccountflag=0}]", q("select iAuditStatus, iAccountflag from SA_CSSettleBill where cGUID = 'st3'"));
		assertEquals("[{n=0}]", q("select count(*) as n from SA_SubsidiaryLedger"));
	}

	@Test
	void receiptsNeedAnAuditedBillStillOwing() throws Exception {
		assertNull(act(run("cGUID=st3", "iARTotal=339", "iReceiveTotal=100"), CsSettleBillConductorPlugin.class, "dopay", null).error);
		assertEquals("business_a3scm_cssettle.nocheck", code(act(run("cGUID=st1", "iARTotal=900"), CsSettleBillConductorPlugin.class, "dopay", null)));
		assertEquals("business_a3scm_cssettle.allPay", code(act(run("cGUID=st3", "iARTotal=339", "iReceiveTotal=339"), CsSettleBillConductorPlugin.class, "dopay", null)));
		assertEquals("business_a3scm_cssettle.nounclose", code(act(run("cGUID=st2"), CsSettleBillConductorPlugin.class, "close", null)));
		// Switching the AR settle manner from 0 to 1 blocks dopay even on st3.
		HostRun manual = run("cGUID=st3").sql("update PT_Csgl set realvalue = '1' where code = 'A3_SC_SettleManner_arPayment';");
		assertEquals("business_a3scm_cssettle.noSettleManner", code(act(manual, CsSettleBillConductorPlugin.class, "dopay", null)));
		assertTrue(act(run("cGUID=st3", "cTimeStamp=ts-st3"), CsSettleBillConductorPlugin.class, "close", null).form.getLog().contains("message: 停止收款成功!"));
		assertEquals("[{iPayStop=1}]", q("select iPayStop from SA_CSSettleBill where cGUID = 'st3'"));
		assertTrue(act(run("cGUID=st3", "cTimeStamp=old"), CsSettleBillConductorPlugin.class, "close", null).form.getLog().contains("message: 操作失败，请稍后再试"));
		assertTrue(act(run("cGUID=st2", "cTimeStamp=ts-st2"), CsSettleBillConductorPlugin.class, "unclose", null).form.getLog().contains("message: 恢复收款成功!"));
		// st3 is not pay-stopped, so it cannot be reopened.
		assertEquals("business_a3scm_cssettle.noclose", code(act(run("cGUID=st3"), CsSettleBillConductorPlugin.class, "unclose", null)));
		assertEquals("business_a3scm_cssettle.nobill", code(act(run("cGUID=gone"), CsSettleBillConductorPlugin.class, "browsepay", null)));
	}

	@Test
	void modifyChangeAndDeleteGuards() throws Exception {
		assertTrue(act(run("cGUID=st1"), CsSettleBillConductorPlugin.class, "preparemodify", null).form.getLog().contains("widget cCreatorGUID = u1"));
		// Only a draft can be prepared for modify; audited st2 is refused.
		assertEquals("business_a3scm_cssettle.nouncheck", code(act(run("cGUID=st2"), CsSettleBillConductorPlugin.class, "preparemodify", null)));
		Result r = act(run("cGUID=st3"), CsSettleBillConductorPlugin.class, "change", null);
		assertEquals("[state: dochange, widget cReviserGUID = u1, widget cTimeStamp = ts-st3]", r.form.getLog().toString());
		assertEquals("business_a3scm_cssettle.nocheck", code(act(run("cGUID=st1"), CsSettleBillConductorPlugin.class, "change", null)));
		assertEquals("business_a3scm_cssettle.common", code(act(run("cGUID=st3"), CsSettleBillConductorPlugin.class, "delete", null)));
		HostRun ann = run("cGUID=st1");
		// ann did not create st1 (u1 did), so the delete is refused.
		SecurityService.login("ann", "ann", new Date());
		assertEquals("business_a3scm_cssettle.other.peoples.cannot.modify", code(act(ann, CsSettleBillConductorPlugin.class, "delete", null)));
	}

	@Test
	void relationRowsWriteTheSettledQuantityBack() throws Exception {
		// one row taken from two deliveries: 2 of o1b and 3 of o2b, the total split 2:3
		HostRun run = run("cGUID=st9", "selectUnitQtyMap=o1b=2&o2b=3").put("list", rows("cGUID=st9a csrcLineGUID=o1b,o2b csrcHeadGUID=o1,o2 srcTimeStamp=ts-o1,ts-o2 cMatGUID=m2 iUnitQTY=5 iTotal=282.5"));
		assertNull(act(run, CSSettleBillRelationSavePlugin.class, "save", "editnewbill").error);
		assertEquals("[{cSLineID=o1b, iExeValue=2;113}, {cSLineID=o2b, iExeValue=3;169.5}]", q("select cSLineID, iExeValue from CO_RelationDetail where cDMainID = 'st9' order by cSLineID"));
		assertEquals("[{iSettleQTY=2.000000, iSettleTotal=113.000000}, {iSettleQTY=3.000000, iSettleTotal=169.500000}]",
				q("select iSettleQTY, iSettleTotal from ST_StkRecordLine where cGUID in ('o1b', 'o2b') order by cGUID"));
		// o2b has 3: taking 4 of it is refused, though it is the second source of the row
		run = run("cGUID=st9", "selectUnitQtyMap=o1b=2&o2b=4").put("list", rows("cGUID=st9a csrcLineGUID=o1b,o2b csrcHeadGUID=o1,o2 srcTimeStamp=ts-o1,ts-o2 cMatGUID=m2 iUnitQTY=6 iTotal=339"));
		// o2b has only 3, so 4 is refused even though o1b's share fits.
		assertEquals("purinvoice.canbeOverQtyEx", code(act(run, CSSettleBillRelationSavePlugin.class, "save", "editnewbill")));
		run = run("cGUID=st9").put("list", rows("cGUID=st9a csrcLineGUID=o1b csrcHeadGUID=o1 srcTimeStamp=old cMatGUID=m2 iUnitQTY=1 iTotal=56.5"));
		// The source stamp "old" does not match o1b's ts-o1.
		assertEquals("purinvoice.srcolddata", code(act(run, CSSettleBillRelationSavePlugin.class, "save", "editnewbill")));
		run = run("cGUID=st9").put("list", rows("cGUID=st9a csrcLineGUID=o1a csrcHeadGUID=o1 srcTimeStamp=ts-o1 cMatGUID=m1 iUnitQTY=1 iTotal=113"));
		// Unlike o1b, o1a already has a relation row (rd1), and a row sourced from it is refused
		// with this code.
		assertEquals("co_relation.cheackishaverelation", code(act(run, CSSettleBillRelationSavePlugin.class, "save", "editnewbill")));
	}

	@Test
	void editedAndRemovedLinesMoveTheirSourceTotals() throws Exception {
		HostRun run = run("cGUID=st1").put("list", rows("cGUID=st1a csrcLineGUID=o1a cMatGUID=m1 iUnitQTY=6 iTotal=678"));
		assertNull(act(run, CSSettleBillRelationSavePlugin.class, "save", "editoldbill").error);
		// st1a goes from 8 / 904 to 6 / 678, and both o1a's settled figures and rd1's iExeValue
		// follow.
		assertEquals("[{iSettleQTY=6.000000, iSettleTotal=678.000000, iExeValue=6;678}]",
				q("select l.iSettleQTY, l.iSettleTotal, d.iExeValue from ST_StkRecordLine l join CO_RelationDetail d on d.cSLineID = l.cGUID where l.cGUID = 'o1a'"));
		assertNull(act(run("cGUID=st3").put("list", rows()), CSSettleBillRelationSavePlugin.class, "save", "editoldbill").error);
		// Saving st3 with no rows returns rd3's 3;339: o2a goes from 8 / 904 to 5 / 565, and rd3
		// is deleted.
		assertEquals("[{iSettleQTY=5.000000, iSettleTotal=565.000000}]", q("select iSettleQTY, iSettleTotal from ST_StkRecordLine where cGUID = 'o2a'"));
		assertEquals("[{n=0}]", q("select count(*) as n from CO_RelationDetail where cDMainID = 'st3'"));
	}

	@Test
	void deletingASettlementGivesItsSourceTotalsBack() throws Exception {
		assertNull(act(run("cGUID=st1"), CSSettleBillRelationSavePlugin.class, "delete", null).error);
		// Only o1a, st1's source, drops from 8 / 904 to 0; o2a keeps its 8 / 904.
		assertEquals("[{iSettleQTY=0.000000, iSettleTotal=0.000000}, {iSettleQTY=8.000000, iSettleTotal=904.000000}]", q("select iSettleQTY, iSettleTotal from ST_StkRecordLine where cGUID in ('o1a', 'o2a') order by cGUID"));
		assertEquals("[{n=0}]", q("select count(*) as n from CO_RelationDetail where cDMainID = 'st1'"));
	}

	@Test
	void batchCheckAndUncheckRunTheCheckSql() throws Exception {
		HostRun run = run("cGUID=st1").prop("checksql", F + "batchCheck");
		assertNull(run.action(CSSettleBatchCheckPlugin.class, "batchcheck").error);
		assertEquals("[{iAuditStatus=1, cAuditorGUID=u1, iAccountflag=1}]", q("select iAuditStatus, cAuditorGUID, iAccountflag from SA_CSSettleBill where cGUID = 'st1'"));
		assertEquals("[{n=2}]", q("select count(*) as n from SA_SubsidiaryLedger"));
		assertNull(run.action(CSSettleBatchCheckPlugin.class, "batchUncheck").error);
		assertEquals("[{iAuditStatus=0, cAuditorGUID=null, iAccountflag=0}]", q("select iAuditStatus, cAuditorGUID, iAccountflag from SA_CSSettleBill where cGUID = 'st1'"));
		assertEquals("[{cStkGUID=st3}]", q("select cStkGUID from SA_SubsidiaryLedger"));
	}

	@Test
	void creditLimitAndPeriodAreReportedBeforeCheck() throws Exception {
		HostRun run = run("cGUID=st1", "cCustGUID=c1", "dDate=2026-04-01").prop("get_CustCred", F + "getCustCred").prop("get_LgstAge", F + "getLgstAge")
				.prop("get_DebtAMT", F + "getDebtAMT").prop("get_SumTotal", F + "getSumTotal");
		// beforecheck returns a map whose msg reports the credit and age overruns. dDate
		// 2026-04-01 is 48 days after st3's 2026-02-12 (16 left in February + 31 in March + 1).
		Map<?, ?> m = (Map<?, ?>) run.action(CustCreVerifyPlugin.class, "beforecheck").form.getReturn();
		// debt 239 + this bill 900 over 700; st3 owes since 2026-02-12: 48 days against 30
		assertTrue(m.get("msg").toString().contains("239.000000") && m.get("msg").toString().contains("48天"), m.toString());
		// beforeBatchCheck fails with a CodeException rather than returning a message map.
		assertEquals("business_a3scm_cssettle.beforeBatchCheck", code(run.action(CustCreVerifyPlugin.class, "beforeBatchCheck")));
		assertTrue(((Map<?, ?>) run.action(CustCreVerifyPlugin.class, "beforeuncheck").form.getReturn()).get("msg").toString().endsWith("继续反审核吗？"));
	}

	@Test
	void changesToAnAuditedSettlementAreSaved() throws Exception {
		HostRun run = run("cGUID=st3", "cTimeStamp=ts-st3", "cInvCode=INV-9").put("list", rows("cGUID=st3a cRemark=note cDefine1=blue"));
		// In dochange state, save writes the head's cInvCode and the line's cRemark and cDefine1,
		// then returns the form to browseChecked.
		Result r = act(run, CsSettleOtherActionPlugin.class, "save", "dochange");
		assertTrue(r.form.getLog().containsAll(Arrays.asList("message: 变更保存成功", "state: browseChecked")));
		assertEquals("[{cInvCode=INV-9}]", q("select cInvCode from SA_CSSettleBill where cGUID = 'st3'"));
		assertEquals("[{cRemark=note, cDefine1=blue}]", q("select cRemark, cDefine1 from SA_CSSettleBillLine where cGUID = 'st3a'"));
		// A stale stamp logs only the failure message and no state change.
		assertEquals("[message: 操作失败，请稍后再试]", act(run("cGUID=st3", "cTimeStamp=old"), CsSettleOtherActionPlugin.class, "save", "dochange").form.getLog().toString());
	}

	@Test
	void sourceRowsAreAddedToTheGrid() throws Exception {
		Map<String, Object> picked = new LinkedHashMap<String, Object>();
		picked.put("a", "o2a");
		picked.put("b", "o1a");
		// picked lists o2a then o1a. Row g1 is already sourced from o1a, and g2 is blank.
		HostRun run = run("createType=1006", "fromListSqlId=" + F + "fromOutList", "cBillType=350", "cCustGUID=c1").prop("gridid", "list")
				.put("guidSelectedMap", picked).put("list", rows("GRID_ROWID=g1 cGUID= csrcLineGUID=o1a cMatGUID=m1", "GRID_ROWID=g2 cGUID= cMatGUID="));
		String log = run.call(NewBillGridCreatePlugin.class, null).form.getLog().toString();
		// o1a is in the grid already; o2a (2 left) comes in, the blank row goes; the store is o2a's
		assertTrue(log.contains("addRow(0,{") && log.contains("'csrcLineGUID':'o2a'") && log.contains("'iUnitQTY':'2.000000'") && log.contains("deleteRow('g2')"), log);
		// The head store is set from o2a's s2, and g1 is kept.
		assertTrue(log.contains("widget cStoreGUID = s2") && !log.contains("deleteRow('g1')"), log);
		picked.put("c", "gone");
		// An id with no delivery line ("gone") makes the whole call fail.
		assertEquals("purinvoice.srcolddata2", code(run.call(NewBillGridCreatePlugin.class, null)));
	}

	@Test
	void gridLookUpsFillTheRow() throws Exception {
		HostRun run = run("grid=list", "row=1", "val=M02", "iNoteType=0").prop("sqlid", F + "matRef").prop("relaCols", "cMatName;cUnitName");
		String s = (String) run.call(CsSettleMatRef.class, "getSingleReferContent").returned;
		// m2 is batch-managed, so the batch cell opens. With iNoteType 0 the tax rate comes out as
		// '0', not m2's 13.
		assertTrue(s.contains("'iTaxRate','0'") && s.contains("setCellEditable('1','cBatchGUID',true)"), s);
		assertEquals("PT.wid('list').setCellValue('1','cMatName','');PT.wid('list').setCellValue('1','cUnitName','');",
				run.put("val", "ZZ").call(CsSettleMatRef.class, "getSingleReferContent").returned);
		SessUtil.setAttribute("iPriceType", "taxprice");
		// The val parts are '$'-separated and start with batch b1; the result fills cBatchGUID b1
		// and iQTY 3.
		run = run("grid=list", "row=2", "val=b1$2026-01-01$30$2026-12-31$3", "cMatCode=M02", "GRID_COLUMNNUM=1", "iNoteType=1", "cCustGUID=c1", "cBillType=350")
				.prop("sqlid", F + "matByCode");
		s = (String) run.call(CsSettleBatchRef.class, "getSingleReferContent").returned;
		// sale price 56.5 at 90 x 98 / 100: 49.833 taxed, 44.10 untaxed
		assertTrue(s.contains("'iUnitPrice','44.10'") && s.contains("'cBatchGUID','b1'") && s.contains("'iQTY','3'"), s);
		run = run("gridCommand=list", "colName=2", "value=M01").prop("sqlid", F + "matByCode");
		s = (String) run.call(GridReferFetcher.class, "getSingleReferContent").returned;
		// The row id in the script is taken from colName ("2"), with the grid from gridCommand.
		assertTrue(s.startsWith("PT.wid('list').setCellValue('2','cMatGUID','m1');"), s);
	}

	@Test
	void optionsRatesAndWidgetsComeFromQueries() throws Exception {
		assertEquals("[{code=u1, name=pcs}, {code=u2, name=box}]", run("cMatGUID=m1").prop("sqlid", F + "unitOptions").call(DynComboFetcher.class, "getOptions").returned.toString());
		assertEquals("[{code=, name=}]", run("cMatGUID=zz").prop("sqlid", F + "unitOptions").call(DynComboFetcher.class, "getOptions").returned.toString());
		// The widgets are filled from the custInfo query for c1: name, credit limit and credit
		// days.
		assertEquals("[widget cCustName = Acme, widget iLimitMate = 700.000000, widget iCreDate = 30]",
				run("sqlID=" + F + "custInfo", "cCustGUID=c1").call(CSSettleFetcher.class, null).form.getLog().toString());
		// Only the guid before the comma in "u2,box" is used, giving u2's rate of 12.
		assertEquals("12.000000", run("cMatGUID=m1", "cUnitGUID=u2,box").call(UnitChangeRateFecher.class, null).form.getReturn().toString());
	}
}
