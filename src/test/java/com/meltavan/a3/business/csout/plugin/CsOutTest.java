/*
 * Drives the consignment-out plugins and fetchers through ExampleHost against tables loaded from
 * DATA, then checks form logs, bus values, error codes and table contents. Most tests build a
 * fresh HostRun from DATA, so each starts from the same rows. Where one run is reused, later calls
 * see the writes of earlier ones, as check followed by uncheck relies on. The helpers call and act
 * route the invocations, and q reads tables back as printed row lists for string comparison. Price
 * mode and precision are placed in the session with SessUtil before the fetcher calls.
 */
package com.meltavan.a3.business.csout.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.a3.business.csout.fetcher.CsOutLowPrcCustCreVerifyPlugin;
import com.meltavan.a3.business.csout.fetcher.CsOutMaterialFetcher;
import com.meltavan.a3.business.csout.fetcher.CsOutiDisRateGetFetcher;
import com.meltavan.a3.business.csout.fetcher.CsSaGridRefer;
import com.meltavan.a3.business.csout.fetcher.InitCsOutMaterialFetcher;
import com.meltavan.platform.bill.Bill;
import com.meltavan.platform.example.ExampleHost;
import com.meltavan.platform.example.ExampleHost.Result;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Consignment-out bills (023) and their opening-balance form: user u1, customer c1, store s1; o1 audited, o3 a draft of ann. */
class CsOutTest {
	/**
	 * F is the form name with a trailing dot; it is prefixed to the SQL ids passed as properties,
	 * such as matByCode, batchCheck and fromOutList.
	 */
	static final String FORM = "business_a3scm_csout_form", F = FORM + ".";
	/**
	 * Numbers the assertions depend on: c1 has credit limit 700, credit days 30 and rate 90. m1
	 * has stock 50 at ledger price 60, and m2 batch b1 has stock 20 at 40. Settle bill st3 leaves
	 * 339 − 100 = 239 owed, and line o1a has 20 out with 8 settled. The period and the system
	 * start are January 2026.
	 */
	static final String DATA = "insert into PT_Csgl (code, realvalue) values ('U3_ST_AMTPrecision','2'), ('U3_ST_PricePrecision','2'),"
			+ " ('A3_SC_PriceRule_csOut','1'), ('A3_SC_AltSelf_csOut','n'), ('A3_SC_AutoCheck_csOut','y'), ('A3_SC_BatchCheck','y'),"
			+ " ('A3_SC_AltSelf_initCsOut','y'), ('A3_SC_AutoNew_initCsOut','y'), ('A3_SC_CustCredit','3'), ('A3_SC_SuperRight_sa','u1'),"
			+ " ('A3_SC_LowPrice_csOut','y'), ('A3_SC_PriceWay_salePrice','1'), ('A3_IA_CostAccType','ApartStore');"
			+ "insert into CO_SysInit (cGUID, cSubSysCode, iYear, iMonth) values ('sc','SC',2026,1);"
			+ "insert into GL_Period (cGUID, iYear, iMonth, dBeginDate, dEndDate) values ('p1',2026,1,'2026-01-01','2026-01-31');"
			+ "insert into pl_user_perm (cuser, cperm) values ('u1','A3_DisplaySAPrice');"
			+ "insert into CM_Customer (cGUID, cCode, cName, iCreLimit, iCreDate, iDisRate) values ('c1','C01','Acme',700,30,90);"
			+ "insert into CM_Unit (cGUID, cName, cClassGUID, iChangeRate, iStatus) values ('u1','pcs','uc1',1,1), ('u2','box','uc1',12,1);"
			+ "insert into CM_Storehouse (cGUID, cCode, cName, iCtrlStoreQTY) values ('s1','S1','Main',0);"
			+ "insert into CM_MatClass (cGUID, cCode, cName, cStoreGUID) values ('mc1','01','Parts','s1');"
			+ "insert into CM_Material (cGUID, cMatCode, cMatName, cUnitGUID, cClassGUID, cUnitClassGUID, iCalWay, cSaUGUID, iBatchFlag, iPrecision,"
			+ " iSubUnit, iTaxRate, iSalPrice, iLowPrice) values ('m1','M01','Bolt','u1','mc1','uc1',2,'u2',0,2,1,13,113,100),"
			+ " ('m2','M02','Nut','u1','mc1','uc1',2,null,1,0,0,13,56.5,50), ('m3','M03','Gear','u1','mc1','uc1',2,null,0,0,0,13,20,null);"
			+ "insert into CM_FreeTypeDefine (cGUID, cName, cIDFieldName) values ('f1','Colour','cFree1');"
			+ "insert into CM_MatFreeDefine (cGUID, cMatGUID, cFreeTypeGUID, iStatus) values ('mf1','m3','f1',1);"
			+ "insert into ST_CurAccount (cGUID, cStoreGUID, cMatID, cBatchGUID, iCurQuan, iCost) values ('k1','s1','m1',null,50,3000), ('k2','s1','m2','b1',20,800);"
			+ "insert into IA_GeneralLedger (cGUID, cStoreGUID, cMatGUID, iQTY, iAMT, iUnitPrice) values ('g1','s1','m1',50,3000,60), ('g2','s1','m2',20,800,40);"
			+ "insert into SA_CustPrice (cGUID, cMatGUID, cCustGUID, iQuotedPrice) values ('cp1','m1','c1',110);"
			+ "insert into SA_MatDisRate (cGUID, cCustGUID, cMatGUID, iQtyFrom, iQtyTo, iDisRate) values ('d1','c1','m1',0,9.99,100), ('d2','c1','m1',10,null,95);"
			+ "insert into SA_PromRule (cGUID, dStartDate, dEndDate, iEnableStatus) values ('pr1','2026-02-01','2026-02-28',1);"
			+ "insert into SA_PromRuleLine (cGUID, cHeadGUID, cMatGUID, iOrigPrice, iDisRate) values ('pl1','pr1','m2',56.5,80);"
			+ "insert into SA_CSSettleBill (cGUID, dDate, cCustGUID, iARTotal, iReceiveTotal, iAuditStatus) values ('st3','2026-02-12','c1',339,100,1);"
			+ "insert into ST_StkRecord (cGUID, cBillCode, cBillType, dDate, iRSFlag, iAuditStatus, cCustGUID, cCreatorGUID, cTimeStamp) values"
			+ " ('o1','CO-001','023','2026-02-01',0,1,'c1','u1','ts-o1'), ('o3','CO-003','023','2026-02-06',0,0,'c1','ann','ts-o3'),"
			+ " ('i1','CQ-001','023','2025-12-31',0,0,'c1','ann','ts-i1'), ('i2','CQ-002','023','2025-12-30',0,1,'c1','ann','ts-i2');"
			+ "insert into ST_StkRecordLine (cGUID, cHeadGUID, iNumber, cMatGUID, cStoreGUID, cBatchGUID, cUnitGUID, iChangeRate, iQTY, iUnitQTY,"
			+ " iUnitPrice, iTaxPrice, iTotal, iSettleQTY) values ('o1a','o1',1,'m1','s1',null,'u1',1,20,20,100,113,2260,8),"
			+ " ('o3a','o3',1,'m1','s1',null,'u1',1,4,4,100,113,452,0), ('o3b','o3',2,'m2','s1','b1','u1',1,2,2,45,50.85,101.7,0),"
			+ " ('i1a','i1',1,'m1','s1',null,'u1',1,3,3,100,113,339,0), ('i2a','i2',1,'m1','s1',null,'u1',1,5,5,100,113,565,1);"
			+ "insert into CO_Relation (cGUID, cCreateType, cTypeNote, cCheckMustCols, cDLineTable, cColUpdateToBasicW, cGridColumnDef) values"
			+ " ('rel2','1005','consignment return','cCustGUID:customer','ST_StkRecordLine','cCustGUID;cStoreGUID','iUnitQTY:qty:1:1:q');";

	/**
	 * Builds a new form object on each call, so a Result's log holds only that call. The bus is
	 * the run's own object and is shared by every call on the same run.
	 */
	static Result call(HostRun run, String form, Class<?> plugin, String method) throws Exception {
		return ExampleHost.invoke(plugin.getName(), method, run.props, new AbstractForm(form), run.bus);
	}

	/**
	 * The bill table is set through a static call, so it is repeated before every invocation. The
	 * method name is null, so the plugin is entered by the bus action alone.
	 */
	static Result act(HostRun run, Class<?> plugin, String action) throws Exception {
		Bill.setTable("ST_StkRecord");
		run.bus.setNewAction(action);
		return call(run, FORM, plugin, null);
	}

	/**
	 * Use only on results that failed with a CodeException: a null error throws
	 * NullPointerException, and any other exception type throws ClassCastException.
	 */
	static String code(Result r) {
		return ((CodeException) r.error).getErrorCode();
	}

	/** Rows of "key=value" pairs, one string a row. */
	static List<Map<String, Object>> rows(String... rows) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (String r : rows) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			// Pairs are split on single spaces and tokens without '=' are skipped, so "" becomes
			// an empty row map and "cBatchGUID=" stores an empty string. Only the first '=' splits
			// a token, so a value keeps any later '='.
			for (String kv : r.split(" ")) {
				if (kv.contains("=")) {
					m.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
				}
			}
			list.add(m);
		}
		return list;
	}

	/**
	 * Expected strings must match the column order and the six-decimal printing of numeric
	 * columns, e.g. iCurQuan=46.000000.
	 */
	static String q(String sql) {
		return HostRun.rows(sql).toString();
	}

	@Test
	void formOpensWithPriceModeAndRights() throws Exception {
		// The script property is run as page JavaScript, and the price mode is written both to the
		// page bus and to the session.
		Result r = call(new HostRun(DATA).prop("script", "init();"), FORM, CsOutOnFormCreatePlugin.class, "onFormCreate");
		assertTrue(r.form.getLog().containsAll(Arrays.asList("pagebus CsiPriceType = taxprice", "pagebus amtprecision = 2", "js: init();")));
		assertEquals("taxprice", SessUtil.getAttribute("CsiPriceType"));
		// price shown, cost not (u1 holds A3_DisplaySAPrice only): print limit 3
		assertTrue(act(new HostRun(DATA), CsOutOnFormCreatePlugin.class, "load").form.getLog().contains("widget printLimit = 3"));
		// 2025-12-31 is the day before the January 2026 period that DATA opens, and the regular
		// form refuses to save on it with nodate.
		assertEquals("business_a3scm_csoutreturn.nodate", code(act(new HostRun(DATA).put("dDate", "2025-12-31"), CsOutOnFormCreatePlugin.class, "save")));
	}

	@Test
	void openingBalanceFormDatesBeforeTheStart() throws Exception {
		// The opening-balance form works the other way: a new bill defaults to 2025-12-31,
		// 2026-01-01 is refused with afterdate, and 2025-12-31 saves without error.
		assertTrue(act(new HostRun(DATA), InitCsOutOnFormCreatePlugin.class, "new").form.getLog().contains("widget dDate = 2025-12-31"));
		assertEquals("business_a3scm_csoutreturn.afterdate", code(act(new HostRun(DATA).put("dDate", "2026-01-01"), InitCsOutOnFormCreatePlugin.class, "save")));
		assertNull(act(new HostRun(DATA).put("dDate", "2025-12-31"), InitCsOutOnFormCreatePlugin.class, "save").error);
	}

	@Test
	void saveNumbersRowsAndChecksBatchStockAndFreeItems() throws Exception {
		// The batch value is left open so each use appends its own batch; GRID_COLUMNNUM=3 stays
		// with the row wherever it sits in the list.
		String m2 = "cMatGUID=m2 cMatCode=M02 iBatchFlag=1 cStoreGUID=s1 GRID_COLUMNNUM=3 cBatchGUID=";
		// The empty second row is dropped on save, which leaves three rows numbered 1 to 3 under
		// bill number 00000001.
		HostRun run = new HostRun(DATA).put("cGUID", "o3").put("inflag", "0").put("list", rows("cMatGUID=m1 cMatCode=M01", "", m2 + "b1", "cMatGUID=m3 cMatCode=M03 cFree1=red"));
		run.bus.setBusFormState("editnewbill");
		Result r = act(run, CsOutBillConductorPlugin.class, "save");
		assertEquals("00000001", r.bus.getString("iNumber"));
		assertEquals("[1, 2, 3]", Arrays.toString(r.bus.getList("list").stream().map(m -> ((Map<?, ?>) m).get("iNumber")).toArray()));
		// autocheckflag 1 follows A3_SC_AutoCheck_csOut = y, and iPayMentMate 239.00 is st3's 339
		// receivable less the 100 received.
		assertTrue(r.form.getLog().containsAll(Arrays.asList("pagebus autocheckflag = 1", "pagebus billBeginState = ", "widget iPayMentMate = 239.00")));
		// batch b9 has no stock in s1 (row 3); m3 needs its colour
		run = new HostRun(DATA).put("inflag", "0").put("list", rows(m2 + "b9"));
		run.bus.setBusFormState("editnewbill");
		// The error argument is 3, the row's GRID_COLUMNNUM, even though the row is the first and
		// only one in the list.
		assertEquals("[3]", Arrays.toString(((CodeException) act(run, CsOutBillConductorPlugin.class, "save").error).getArgs()));
		// m3 has the cFree1 colour item defined in CM_MatFreeDefine, so a row without cFree1 is
		// refused.
		assertEquals("stinout.cFreeWrong", code(act(new HostRun(DATA).put("list", rows("cMatGUID=m3 cMatCode=M03")), CsOutBillConductorPlugin.class, "save")));
	}

	@Test
	void checkPostsCostStockAndLedgerAndUncheckReverses() throws Exception {
		HostRun run = new HostRun(DATA).put("cGUID", "o3");
		Result r = act(run, CsOutBillConductorPlugin.class, "check");
		assertNull(r.error);
		assertEquals("u1", r.bus.getString("cAuditorGUID"));
		// Costs come from the IA_GeneralLedger unit prices: o3a is 4 × 60 = 240 and o3b is 2 × 40
		// = 80.
		assertEquals("[{cGUID=o3a, iCost=240.000000}, {cGUID=o3b, iCost=80.000000}]", q("select cGUID, iCost from ST_StkRecordLine where cHeadGUID = 'o3' order by iNumber"));
		// Stock drops by the line quantities: k1 goes from 50 − 4 to 46 and k2 from 20 − 2 to 18.
		assertEquals("[{iCurQuan=46.000000}, {iCurQuan=18.000000}]", q("select iCurQuan from ST_CurAccount order by cGUID"));
		assertEquals("[{cStkLineGUID=o3a, iRSFlag=0, iNumber=1, iCost=240.000000}, {cStkLineGUID=o3b, iRSFlag=0, iNumber=2, iCost=80.000000}]",
				q("select cStkLineGUID, iRSFlag, iNumber, iCost from SA_SubsidiaryLedger order by iNumber"));
		// Because the same run is reused, uncheck acts on the bill the check just audited. It must
		// restore both stock rows and empty both subsidiary ledgers.
		assertNull(act(run, CsOutBillConductorPlugin.class, "uncheck").error);
		assertEquals("[{iCurQuan=50.000000}, {iCurQuan=20.000000}]", q("select iCurQuan from ST_CurAccount order by cGUID"));
		assertEquals("[{n=0}]", q("select count(*) as n from SA_SubsidiaryLedger"));
		assertEquals("[{n=0}]", q("select count(*) as n from IA_SubsidiaryLedger"));
	}

	@Test
	void batchCheckAndUncheckRunTheCheckSql() throws Exception {
		// checksql names the SQL id the batch path runs, and both batch actions go through
		// doSubmitAction rather than act.
		HostRun run = new HostRun(DATA).prop("checksql", F + "batchCheck").put("cGUID", "o3");
		run.bus.setNewAction("batchcheck");
		assertNull(call(run, FORM, CsOutBillConductorPlugin.class, "doSubmitAction").error);
		assertEquals("[{iAuditStatus=1, cAuditorGUID=u1, iCurAccountFlag=1}]", q("select iAuditStatus, cAuditorGUID, iCurAccountFlag from ST_StkRecord where cGUID = 'o3'"));
		assertEquals("[{n=2}]", q("select count(*) as n from SA_SubsidiaryLedger"));
		run.bus.setNewAction("batchUncheck");
		assertNull(call(run, FORM, CsOutBillConductorPlugin.class, "doSubmitAction").error);
		assertEquals("[{iAuditStatus=0, cAuditorGUID=null, iCurAccountFlag=0}]", q("select iAuditStatus, cAuditorGUID, iCurAccountFlag from ST_StkRecord where cGUID = 'o3'"));
		assertEquals("[{n=0}]", q("select count(*) as n from SA_SubsidiaryLedger"));
	}

	@Test
	void changeDeleteAndModifyGuards() throws Exception {
		// o1 is audited and was created by u1, so change loads its stored timestamp, enters
		// dochange and records u1 as reviser.
		Result r = act(new HostRun(DATA).put("cGUID", "o1").put("cCreatorGUID", "u1"), CsOutBillConductorPlugin.class, "change");
		assertEquals("[widget cTimeStamp = ts-o1, state: dochange, widget cReviserGUID = u1]", r.form.getLog().toString());
		// A3_SC_AltSelf_csOut is n, so a bill created by ann cannot be changed by u1.
		assertEquals("business_a3scm_csoutreturn.other.peoples.cannot.modify", code(act(new HostRun(DATA).put("cGUID", "o1").put("cCreatorGUID", "ann"), CsOutBillConductorPlugin.class, "change")));
		// o3 is still a draft, and change needs an audited bill.
		assertEquals("business_a3scm_csoutreturn.nocheck", code(act(new HostRun(DATA).put("cGUID", "o3"), CsOutBillConductorPlugin.class, "change")));
		assertEquals("business_a3scm_csoutreturn.nobill", code(act(new HostRun(DATA).put("cGUID", "gone"), CsOutBillConductorPlugin.class, "delete")));
		// preparemodify on the audited o1 is refused with nouncheck.
		assertEquals("business_a3scm_csoutreturn.nouncheck", code(act(new HostRun(DATA).put("cGUID", "o1").put("cCreatorGUID", "u1"), CsOutBillConductorPlugin.class, "preparemodify")));
		assertNull(act(new HostRun(DATA).put("cGUID", "o3").put("cCreatorGUID", "u1"), CsOutBillConductorPlugin.class, "delete").error);
		// onCodeException turns a timestamp conflict raised during uncheck into the
		// already-checked-and-accounted code, with the action label as its one argument.
		CodeException e = new CsOutBillConductorPlugin().onCodeException(new AbstractForm(FORM), busOf("uncheck"), new CodeException("db.TimeStampCheckError", new String[0]));
		assertEquals("ST.BILL.ALREADY.CHECKEDANDACCOUNTED[反审核]", e.getErrorCode() + Arrays.toString(e.getArgs()));
	}

	/**
	 * A bare bus that carries only the action, used for calling onCodeException directly without a
	 * host run.
	 */
	static com.meltavan.platform.view.DataMsgBus busOf(String action) {
		com.meltavan.platform.view.DataMsgBus bus = new com.meltavan.platform.view.DataMsgBus();
		bus.setNewAction(action);
		return bus;
	}

	@Test
	void openingBalanceBillPostsTheLedgerOnly() throws Exception {
		HostRun run = new HostRun(DATA).put("cGUID", "i1");
		// The opening-balance check writes the sales subsidiary ledger but leaves stock alone, so
		// k1 stays at 50.
		assertNull(act(run, InitCsOutBillConductorPlugin.class, "check").error);
		assertEquals("[{cStkLineGUID=i1a, iRSFlag=0}]", q("select cStkLineGUID, iRSFlag from SA_SubsidiaryLedger"));
		assertEquals("[{iCurQuan=50.000000}]", q("select iCurQuan from ST_CurAccount where cGUID = 'k1'"));
		assertEquals("business_a3scm_csoutreturn.nocheck", code(act(run, InitCsOutBillConductorPlugin.class, "uncheck")));
		// i2 is audited and has 1 of its 5 settled, so uncheck is refused with hasSettle, and
		// checking it again is refused with nouncheck.
		assertEquals("business_a3scm_csoutreturn.hasSettle", code(act(new HostRun(DATA).put("cGUID", "i2"), InitCsOutBillConductorPlugin.class, "uncheck")));
		assertEquals("business_a3scm_csoutreturn.nouncheck", code(act(new HostRun(DATA).put("cGUID", "i2"), InitCsOutBillConductorPlugin.class, "check")));
		// The empty row is dropped here too, and the autocheck flag is raised as on the regular
		// form.
		Result save = act(new HostRun(DATA).put("cGUID", "i1").put("list", rows("cMatGUID=m1 cMatCode=M01", "")), InitCsOutBillConductorPlugin.class, "save");
		assertEquals(1, save.bus.getList("list").size());
		assertTrue(save.form.getLog().contains("pagebus autocheckflag = 1"));
	}

	@Test
	void changesToAnAuditedBillAreSaved() throws Exception {
		// Only the header fields and the named line fields are written. The timestamp sent must
		// equal o1's stored ts-o1.
		HostRun run = new HostRun(DATA).put("cGUID", "o1").put("cTimeStamp", "ts-o1").put("cLinkman", "Lee").put("cRemark", "changed")
				.put("list", rows("cGUID=o1a cRemark=fragile cDefine2=A"));
		run.bus.setBusFormState("dochange");
		Result r = act(run, CsOutBillOtherActionPlugin.class, "save");
		assertTrue(r.form.getLog().containsAll(Arrays.asList("message: 变更保存成功", "state: browseChecked")));
		assertEquals("[{cLinkman=Lee, cRemark=changed}]", q("select cLinkman, cRemark from ST_StkRecord where cGUID = 'o1'"));
		assertEquals("[{cRemark=fragile, cDefine2=A}]", q("select cRemark, cDefine2 from ST_StkRecordLine where cGUID = 'o1a'"));
		// With a timestamp that no longer matches, the save logs only a failure message.
		run = new HostRun(DATA).put("cGUID", "o1").put("cTimeStamp", "stale").put("list", rows());
		run.bus.setBusFormState("dochange");
		assertEquals("[message: 操作失败，请稍后再试]", act(run, CsOutBillOtherActionPlugin.class, "save").form.getLog().toString());
	}

	@Test
	void materialLookUpFillsPricesStockAndStore() throws Exception {
		// The fetchers read price mode and precision from the session, so both are set here
		// instead of through onFormCreate.
		SessUtil.setAttribute("CsiPriceType", "taxprice");
		SessUtil.setAttribute("ipriceprecision", "2");
		HostRun run = new HostRun(DATA).prop("sqlid", F + "matByCode").put("cmd", "list").put("row", "1").put("value", "M01").put("iNoteType", "1")
				.put("cCustGUID", "c1").put("cBillType", "023").put("dDate", "2026-02-20").put("inflag", "0").put("headcStoreGUID", "s1");
		// value carries the typed material code, and row is the grid row that the returned script
		// lines target.
		String s = (String) call(run, FORM, CsOutMaterialFetcher.class, "getSingleReferContent").returned;
		// customer price 110, customer rate 90: 99 taxed, 87.61 untaxed; 50 in stock; store of the class
		for (String cell : new String[] { "'iQuotedPrice','110.00'", "'iDisRate','90'", "'iUnitPrice','87.61'", "'kucunshuliang','50.00'", "'cStoreGUID','s1'" }) {
			assertTrue(s.contains(cell), cell);
		}
		// An unknown code returns null instead of a script.
		assertNull(call(run.put("value", "ZZ"), FORM, CsOutMaterialFetcher.class, "getSingleReferContent").returned);
		// batch material: the one batch in stock is proposed
		run.sql("insert into PT_Csgl (code, realvalue) values ('A3_SC_BatchIn','y');");
		s = (String) call(run.put("value", "M02"), FORM, CsOutMaterialFetcher.class, "getSingleReferContent").returned;
		assertTrue(s.contains("setCellValue('1','cBatchGUID','b1')") && s.contains("'kucunshuliang','20'"), s);
		// opening balance: note type 0 takes no tax; m2 is on promotion (56.5 at 80)
		run = new HostRun(DATA).prop("sqlid", F + "matByCode").put("gridCommand", "list").put("row", "1").put("param", "M02").put("iNoteType", "0")
				.put("cBillType", "023").put("dDate", "2026-02-20");
		// This fetcher takes gridCommand and param where the other takes cmd and value. With a tax
		// rate of 0, the unit price equals the promoted price: 56.5 × 80 / 100 = 45.20.
		s = (String) call(run, FORM, InitCsOutMaterialFetcher.class, "getSingleReferContent").returned;
		assertTrue(s.contains("'iTaxRate','0'") && s.contains("'iUnitPrice','45.20'") && s.contains("'iDisRate','80'"), s);
	}

	@Test
	void batchPickFillsTheRowOrOnlyBatchAndQuantity() throws Exception {
		SessUtil.setAttribute("CsiPriceType", "taxprice");
		SessUtil.setAttribute("ipriceprecision", "2");
		HostRun run = new HostRun(DATA).prop("sqlid", F + "matByCode").put("gridCommand", "list").put("row", "3").put("param", "b1$2026-01-01$30$2026-12-31$3")
				.put("cMatCode", "M02").put("GRID_COLUMNNUM", "2").put("iNoteType", "1").put("cBillType", "023").put("dDate", "2026-02-20").put("cStoreGUID", "s1");
		String s = (String) call(run, FORM, CsSaGridRefer.class, "getSingleReferContent").returned;
		assertTrue(s.contains("'cBatchGUID','b1'") && s.contains("'iUnitPrice','40.00'") && s.endsWith("disgridChange(2,3,'iQTY',3,'a','');setDiabledCols(3);"), s);
		// When row is a script expression instead of a row id, the reply comes back as three
		// ';'-separated parts.
		run.put("row", "PT.wid('list').getRowId('1')");
		s = (String) call(run, FORM, CsSaGridRefer.class, "getSingleReferContent").returned;
		assertEquals(3, s.split(";").length, s);
	}

	@Test
	void scannedBarcodeRefreshesItsRows() throws Exception {
		SessUtil.setAttribute("CsiPriceType", "taxprice");
		SessUtil.setAttribute("ipriceprecision", "2");
		// Only rows whose barcodeid matches the scanned 690 are refreshed; r2 carries 555 and gets
		// no script.
		HostRun run = new HostRun(DATA).put("barcodeid", "690").put("iNoteType", "1").put("cCustGUID", "c1").put("cBillType", "023").put("dDate", "2026-02-20")
				.put("inflag", "0").put("headcStoreGUID", "s1").put("list", rows("GRID_ROWID=r1 barcodeid=690 cMatGUID=m1 iQTY=12", "GRID_ROWID=r2 barcodeid=555 cMatGUID=m2 iQTY=1"));
		String s = call(run, FORM, CsOutUpdateGridLinePlugin.class, null).form.getLog().toString();
		// 12 pieces fall in the 95 band: 90 x 95 / 100
		assertTrue(s.contains("setCellValue('r1','iDisRate','85.5')") && s.contains("disgridChange(2,r1,'iQTY',12,0,'')") && !s.contains("'r2'"), s);
	}

	@Test
	void discountFollowsTheQuantityInSaleUnits() throws Exception {
		HostRun run = new HostRun(DATA).put("iChangeRate", "1").put("iQTY", "120").put("iPrecision", "2").put("cCustGUID", "c1").put("cMatGUID", "m1")
				.put("cBillType", "023").put("dDate", "2026-02-20");
		// 85.500 is c1's rate 90 times the d2 band rate 95, divided by 100. With −12 the result is
		// 90.000, the customer rate unchanged.
		assertEquals("85.500", call(run, FORM, CsOutiDisRateGetFetcher.class, null).form.getReturn());
		assertEquals("90.000", call(run.put("iQTY", "-12"), FORM, CsOutiDisRateGetFetcher.class, null).form.getReturn());
	}

	@Test
	void lowPriceAndCreditAreReportedBeforeCheck() throws Exception {
		// Each property maps a query name the plugin reads to its SQL id on this form.
		HostRun run = new HostRun(DATA).prop("get_CustCred", F + "getCustCred").prop("get_LowPrice", F + "getLowPrice").prop("get_LgstAge", F + "getLgstAge")
				.prop("get_DebtAMT", F + "getDebtAMT").prop("get_SumTotal", F + "getSumTotal").put("cGUID", "o3").put("cCustGUID", "c1").put("dDate", "2026-04-01");
		run.bus.setNewAction("beforecheck");
		Map<?, ?> m = (Map<?, ?>) call(run, FORM, CsOutLowPrcCustCreVerifyPlugin.class, null).form.getReturn();
		// Nut at 45 under 50; debt 239 + this bill 553.70 over 700; a receivable 48 days old against 30
		assertEquals(3, m.get("msg").toString().split("●").length - 1, m.toString());
		// iSuper is 1, and A3_SC_SuperRight_sa names u1.
		assertEquals("1", m.get("iSuper"));
		run.bus.setNewAction("beforeBatchCheck");
		// The batch path answers with an error code instead of the message map.
		assertEquals("business_a3scm_sainout.beforeBatchCheck", code(call(run, FORM, CsOutLowPrcCustCreVerifyPlugin.class, null)));
	}

	@Test
	void sourceRowsAreFilledIntoTheGrid() throws Exception {
		SessUtil.setAttribute("amtprecision", "2");
		Map<String, Object> picked = new LinkedHashMap<String, Object>();
		picked.put("a", "o1a");
		picked.put("b", "");
		// createType 1005 matches rel2 in DATA. Its update list names cCustGUID and cStoreGUID,
		// the two header widgets the fill sets.
		HostRun run = new HostRun(DATA).prop("gridid", "list").put("createType", "1005").put("fromListSqlId", F + "fromOutList").put("guidSelectedMap", picked)
				.put("cCustGUID", "c1").put("list", rows("cGUID= csrcLineGUID= cMatGUID=m3 cUnitGUID=u1", "cGUID= cMatGUID="));
		Result r = call(run, FORM, CsOutNewBillGridCreatePlugin.class, null);
		assertTrue(r.form.getLog().containsAll(Arrays.asList("widget cCustGUID = c1", "widget cStoreGUID = s1")), r.form.getLog().toString());
		List<?> list = r.bus.getList("list");
		// o1a had 20 out and 8 settled, so the filled row gets iUnitQTY 20 − 8 = 12 and is
		// numbered as column 1.
		assertEquals("[o1a, 12.000000, 1]", Arrays.toString(new Object[] { ((Map<?, ?>) list.get(0)).get("csrcLineGUID"), ((Map<?, ?>) list.get(0)).get("iUnitQTY"), ((Map<?, ?>) list.get(0)).get("GRID_COLUMNNUM") }));
		// The second row's unit comes back as id and name joined by a comma, and its
		// GRID_COLUMNNUM is 2.
		assertEquals("[u1,pcs, 2]", Arrays.toString(new Object[] { ((Map<?, ?>) list.get(1)).get("cUnitGUID"), ((Map<?, ?>) list.get(1)).get("GRID_COLUMNNUM") }));
		assertEquals(2, list.size());
	}

	@Test
	void chosenSourceRowsMustShareTheCustomerAndBeUnlinked() throws Exception {
		// o4 belongs to customer c2, so pairing its line with o1a breaks the same-customer rule.
		HostRun run = new HostRun(DATA, "insert into ST_StkRecord (cGUID, cBillType, iAuditStatus, cCustGUID) values ('o4','023',1,'c2');"
				+ "insert into ST_StkRecordLine (cGUID, cHeadGUID, cMatGUID, iUnitQTY) values ('o4a','o4','m1',3);")
				.put("guids", Arrays.asList("o1a", "i2a")).put("fromListSqlId", F + "fromOutList").put("createType", "1005");
		Result r = call(run, FORM, CsOutBillSelectFormCheckPlugin.class, null);
		assertNull(r.error);
		// A valid selection, with both lines from c1, returns null.
		assertNull(r.form.getReturn());
		r = call(run.put("guids", Arrays.asList("o1a", "o4a")), FORM, CsOutBillSelectFormCheckPlugin.class, null);
		assertEquals("[1, 选择的数据中存在不相同的customer,请重新选择]", Arrays.toString((Object[]) r.form.getReturn()));
		// o1a already went into line o3a by this relation
		run.sql("insert into CO_RelationDetail (cGUID, cSLineID, cDLineID, cCreateType) values ('rd','o1a','o3a','1005');");
		// Once o1a has a relation detail under 1005, the check fails with an exception instead of
		// returning an array.
		assertEquals("co_relation.cheackishaverelation", code(call(run, FORM, CsOutBillSelectFormCheckPlugin.class, null)));
	}
}
