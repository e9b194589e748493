/*
 * Tests the consignment settlement fetcher and plugins against the rows in DATA: grid reference
 * lookups, supplier and employee widget fills, the second-search temp table, audit and basis
 * checks, settle flags, select-form checks, and relation save and delete. Most tests build a
 * HostRun from DATA plus extra SQL, set bus values or props, and run one plugin action or call.
 * They then assert on the returned value, the form log, the error code, or rows read back through
 * HostRun.rows.
 */
package com.meltavan.a3.business.pu.csesettle.util.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.meltavan.a3.HostRun;
import com.meltavan.a3.business.pu.csesettle.util.fetcher.GridReferFetcher;
import com.meltavan.platform.example.ExampleHost.Result;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.util.DateUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class CSESettleUtilTest {
	/**
	 * Fixture facts the tests rely on: record r4 is of type 020 and the others are of type 013,
	 * and r6 has no supplier. Line l1 holds 10 units, none settled, and l2 holds 4 units with 1
	 * settled. Bill b1 is unaudited with iSettleAssist 0, and b2 is audited with iSettleAssist 1.
	 * b2 links to audited adjustment a1, and b1 links to unaudited a2. The CO_Relation row for
	 * create type 1007 names the quantity fields, the column labels to check and the over-quantity
	 * parameter, which is set to n.
	 */
	static final String DATA = "insert into PT_Csgl (code, realvalue) values ('A3_SC_CSESettle_Basis','0'), ('U3_ST_AMTPrecision','2'), ('A3_SC_CSESettle_OverQty','n');"
			+ "insert into CM_Department (cGUID, cName) values ('d1','Buying');"
			+ "insert into CM_Employee (cGUID, cName, cDeptGUID, cPhone) values ('e1','Ann','d1','555-1');"
			+ "insert into CM_Supplier (cGUID, cName, cTel, cEmpGUID) values ('s1','Acme','010-1','e1');"
			+ "insert into CM_Material (cGUID, cMatCode, cName, iStatus, iBatchFlag, cSupGUID) values ('m1','M1','Tea',1,0,'s1'), ('m2','M2','Cup',1,1,'s1');"
			+ "insert into ST_StkRecord (cGUID, cBillCode, cBillType, dDate, cStoreGUID, iAuditStatus, cSupGUID, cTimeStamp) values"
			+ " ('r1','CI001','013','2026-01-05','st1',1,'s1','t1'), ('r2','CI002','013','2026-01-06','st2',1,'s1','t2'), ('r4','SO001','020','2026-01-08','st1',1,null,'t4'),"
			+ " ('r6','CI006','013','2026-01-09','st1',1,null,'t6');"
			+ "insert into ST_StkRecordLine (cGUID, cHeadGUID, iNumber, cMatGUID, iUnitQTY, iSettleQTY) values ('l1','r1',1,'m1',10,0), ('l2','r1',2,'m2',4,1),"
			+ " ('l3','r2',1,'m1',6,0), ('l5','r4',1,'m1',8,0), ('l6','r4',2,'m2',3,0), ('l8','r6',1,'m1',2,0);"
			+ "insert into PU_CSESettleBill (cGUID, cBillCode, iAuditStatus, iSettleAssist, cTimeStamp) values ('b1','CS001',0,0,'bt1'), ('b2','CS002',1,1,'bt2');"
			+ "insert into ST_CSESettleBillAssistLine (cGUID, cSettlebillGUID, iSettleQTY, iSettleObject, cSettleObjectLineGUID) values"
			+ " ('as1','b1',10,'2','l1'), ('as2','b1',1,'2','l2'), ('as3','b2',6,'2','l3');"
			+ "insert into IA_Adjust (cGUID, iAuditStatus) values ('a1',1), ('a2',0);"
			+ "insert into CO_RelationDetail (cGUID, cCreateType, cSMainID, cDMainID) values ('rd1','1009','b2','a1'), ('rd2','1009','b1','a2');"
			+ "insert into CO_Relation (cGUID, cCreateType, cTypeNote, cSMainTable, cSLineTable, cDMainTable, cDLineTable, cSQuanField, cSTotalField, cDQuanField,"
			+ " cCanBeOverQty, operBySource, cCheckMustCols, cCheckNotMustCols) values ('cr1','1007','受托代销入库单','ST_StkRecord','ST_StkRecordLine','PU_CSESettleBill',"
			+ " 'PU_CSESettleBillLine','iUnitQTY','iSettleQTY','iUnitQTY;iAMT','A3_SC_CSESettle_OverQty','y','cSupGUID:供应商','cStoreGUID:仓库');";
	/**
	 * Prefix for the form's SQL ids, which are given to the plugins as props.
	 */
	static final String FORM = "business_a3scm_CSESettle_form.";

	/**
	 * Gives the error code of a CodeException, otherwise String.valueOf of the error, which is
	 * "null" when the call succeeded.
	 */
	private static String code(Result r) {
		return r.error instanceof CodeException ? ((CodeException) r.error).getErrorCode() : String.valueOf(r.error);
	}

	/**
	 * Pairs alternating arguments as key and value in insertion order; each key must be a String,
	 * and an odd count throws on the last key.
	 */
	private static Map<String, Object> row(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	@Test
	void codeFillsTheGridRow() throws Exception {
		// comm names the grid widget and cellName the row; both appear in every generated
		// setCellValue call.
		HostRun run = new HostRun(DATA).prop("sqlid", FORM + "getMatByCode").prop("promptid", FORM + "getMatPrompt").put("comm", "list").put("cellName", "2");
		// Each column of material M1 becomes one setCellValue; columns absent from the row come
		// out as an empty string, and precision as 0.
		assertEquals("PT.wid('list').setCellValue('2','cMatGUID','m1');PT.wid('list').setCellValue('2','cMatCode','M1');PT.wid('list').setCellValue('2','cMatName','Tea');"
				+ "PT.wid('list').setCellValue('2','cSpec','');PT.wid('list').setCellValue('2','cUnitGUID','');PT.wid('list').setCellValue('2','iPrecision','0');",
				run.put("code", "M1").call(GridReferFetcher.class, "getSingleReferContent").returned);
		// An unknown code yields null instead of script.
		assertNull(run.put("code", "M9").call(GridReferFetcher.class, "getSingleReferContent").returned);
		// The prompt SQL lists only materials with iStatus 1.
		assertEquals("select m.cMatCode, m.cName as cMatName, m.cSpec from CM_Material m where m.iStatus = 1 order by m.cMatCode", run.call(GridReferFetcher.class, "getAcSql").returned);
	}

	@Test
	void supplierAndEmployeeFillTheirWidgets() throws Exception {
		HostRun run = new HostRun(DATA).prop("Supsqlid", FORM + "getSupInfo").prop("Empsqlid", FORM + "getEmpInfo").prop("EmpMobilesqlid", FORM + "getEmpMobile");
		// Supplier s1 fills its phone, its employee e1 and that employee's department d1.
		assertEquals("[command: js: , widget cAddTel = 010-1, widget cEmpGUID = e1, widget cDeptGUID = d1]",
				run.put("cSupGUID", "s1").action(GetSupInfoPlugin.class, "getSupInfo").form.getLog().toString());
		assertEquals("[command: js: , widget cMobile = 555-1]", run.put("cEmpGUID", "e1").action(GetSupInfoPlugin.class, "getEmpMobile").form.getLog().toString());
	}

	@Test
	void secondSearchListIsMergedByLineAndClearedByDay() throws Exception {
		// Today's date is used later as the search flag that selects rows for deletion.
		String today = DateUtil.date2Str(DateUtil.today());
		// The 'old' row is already in the temp table; the first init leaves only l5 and l6.
		HostRun run = new HostRun(DATA, "insert into TMP_A3_Settle2ndSearch (cguid, iSearchFlag) values ('old','2026-01-01')")
				.prop("dataSqlid", "business_a3scm_CSESettle_select_form.getOutLines");
		// Only the lines of r4, the type 020 record, are loaded: l5 with 8 units and l6 with 3,
		// with no supplier yet.
		run.action(SettleFromOut2ndSearchPlugin.class, "init2ndSearch");
		assertEquals("[{cguid=l5, iUnitQTY=8.000000, cSupGUID=null}, {cguid=l6, iUnitQTY=3.000000, cSupGUID=null}]",
				HostRun.rows("select cguid, iUnitQTY, cSupGUID from TMP_A3_Settle2ndSearch order by cguid").toString());
		// the second pass updates the rows and gives a non-batch material its supplier
		run.sql("update ST_StkRecordLine set iSettleQTY = 5 where cGUID = 'l5'").action(SettleFromOut2ndSearchPlugin.class, "init2ndSearch");
		// updateSupInfo sets the supplier of one temp row, picked by cguid.
		run.put("cguid", "l6").put("cSupGUID", "s2").action(SettleFromOut2ndSearchPlugin.class, "updateSupInfo");
		// l5 now shows 8 - 5 settled = 3 and has m1's supplier s1; l6 keeps the s2 set by hand.
		assertEquals("[{cguid=l5, iUnitQTY=3.000000, cSupGUID=s1}, {cguid=l6, iUnitQTY=3.000000, cSupGUID=s2}]",
				HostRun.rows("select cguid, iUnitQTY, cSupGUID from TMP_A3_Settle2ndSearch order by cguid").toString());
		// The literal "null" flag matches no rows, so both remain.
		run.put("iSearchFlag", "null").call(Del2ndSearchTempDBPlugin.class, null);
		assertEquals(2, HostRun.rows("select * from TMP_A3_Settle2ndSearch").size());
		// With today's flag, both rows written by init are removed.
		run.put("iSearchFlag", today).call(Del2ndSearchTempDBPlugin.class, null);
		assertEquals(0, HostRun.rows("select * from TMP_A3_Settle2ndSearch").size());
	}

	@Test
	void otherActionsNeedTheBasisAndUnauditedAdjustments() throws Exception {
		// b1 passes: it matches the basis parameter 0 and its adjustment a2 is unaudited.
		assertNull(new HostRun(DATA).put("cGUID", "b1").call(BillOtherCheckPlugin.class, null).error);
		// With the basis now matching for b2, the next check refuses it because its adjustment a1
		// is audited.
		assertEquals("business_a3scm_CSESettle_bill.adjustBillHasChecked", code(new HostRun(DATA, "update PU_CSESettleBill set iSettleAssist = 0").put("cGUID", "b2").call(BillOtherCheckPlugin.class, null)));
		// b2 has iSettleAssist 1 while A3_SC_CSESettle_Basis is 0, so the basis check fails before
		// the adjustment check is reached.
		assertEquals("business_a3scm_CSESettle_util.settleBasisHasChanged", code(new HostRun(DATA).put("cGUID", "b2").call(BillOtherCheckPlugin.class, null)));
	}

	@Test
	void assistRowsAndSettleFlagsFollowTheBill() throws Exception {
		// b1's assist rows are as1 (10 of l1) and as2 (1 of l2).
		HostRun run = new HostRun(DATA).put("cGUID", "b1");
		run.action(UpdateSettleFlagPlugin.class, "save");
		// Once l1's settled quantity equals its 10 units, its flag becomes 1; l2 (1 of 4) stays 0,
		// and l3 belongs to b2.
		run.sql("update ST_StkRecordLine set iSettleQTY = 10 where cGUID = 'l1'").action(UpdateSettleFlagPlugin.class, "save");
		assertEquals("[{cGUID=l1, iSettleFlag=1}, {cGUID=l2, iSettleFlag=0}, {cGUID=l3, iSettleFlag=0}]",
				HostRun.rows("select cGUID, iSettleFlag from ST_StkRecordLine where cGUID in ('l1','l2','l3') order by cGUID").toString());
		// l2 is partly settled: the basis may not change
		assertEquals("cannot", run.call(ChangeSettleAssistPlugin.class, null).form.getReturn());
		// delete resets the flags; the next call removes b1's assist rows, so only b2's as3
		// remains.
		run.action(UpdateSettleFlagPlugin.class, "delete");
		run.call(DelSettleAssistPlugin.class, null);
		assertEquals("[{iSettleFlag=0, cSettlebillGUID=b2}]",
				HostRun.rows("select max(s.iSettleFlag) as iSettleFlag, max(a.cSettlebillGUID) as cSettlebillGUID from ST_StkRecordLine s, ST_CSESettleBillAssistLine a").toString());
		// With l2 at 4 of 4 and every other line at 0, no line is partly settled and nothing is
		// returned.
		assertNull(new HostRun(DATA, "update ST_StkRecordLine set iSettleQTY = 4 where cGUID = 'l2'").call(ChangeSettleAssistPlugin.class, null).form.getReturn());
	}

	@Test
	void batchAuditStampsAndClearsTheAuditor() throws Exception {
		// checksql names the SQL the batch action runs.
		HostRun run = new HostRun(DATA).prop("checksql", "business_a3scm_CSESettle_list.batchCheck").put("cGUID", "b1");
		run.action(SettleBatchCheckPlugin.class, "batchcheck");
		// The values are joined and brackets and commas are stripped, which gives the auditor u1
		// and status 1.
		assertEquals("u1 1", HostRun.rows("select cAuditorGUID, iAuditStatus from PU_CSESettleBill where cGUID = 'b1'").get(0).values().toString().replaceAll("[\\[\\],]", ""));
		run.action(SettleBatchCheckPlugin.class, "batchUncheck");
		assertEquals("[{cAuditorGUID=null, iAuditStatus=0}]", HostRun.rows("select cAuditorGUID, iAuditStatus from PU_CSESettleBill where cGUID = 'b1'").toString());
	}

	/**
	 * Runs the select-form check on the chosen source lines for create type 1007. It returns the
	 * error code, or the error message when the error is not a CodeException, or else the returned
	 * array as text; a null array prints as "null".
	 */
	private static Object select(String sql, String... guids) throws Exception {
		Result r = new HostRun(DATA, sql).put("guids", Arrays.asList(guids)).put("fromListSqlId", "business_a3scm_CSESettle_select_form.getInLine")
				.put("createType", "1007").call(SettleBillSelectFormCheckPlugin.class, null);
		return r.error != null ? (r.error instanceof CodeException ? code(r) : r.error.getMessage()) : Arrays.toString((Object[]) r.form.getReturn());
	}

	@Test
	void pickedRowsMustAgreeAndBeUnlinked() throws Exception {
		// With no lines picked, the check returns nothing.
		assertEquals("null", select(""));
		// l1 (st1) and l3 (st2) differ in store, a not-must column, so level 2 asks whether to
		// continue.
		assertEquals("[2, 选择的数据中下列项目：仓库 存在不一致情况,是否继续？]", select("", "l1", "l3"));
		// Differing suppliers break the must column, so level 1 refuses.
		assertEquals("[1, 选择的数据中存在不相同的供应商,请重新选择]", select("update ST_StkRecord set cSupGUID = 's2' where cGUID = 'r2'", "l1", "l3"));
		// r6 has no supplier, so l8 fails before any comparison.
		assertEquals("选中行的供应商必须输入。", select("", "l8", "l1"));
		// a link to a line still saved counts (the relation procedure)
		String linked = "insert into CO_RelationDetail values ('x','l2','1;2','b1l2','1007','r1','m2','b1');";
		// The detail row points to line b1l2, which is not yet in PU_CSESettleBillLine, so it does
		// not block.
		assertEquals("null", select(linked, "l1", "l2"));
		// Once b1l2 exists, l2 counts as linked and the check refuses.
		assertEquals("co_relation.cheackishaverelation", select(linked + "insert into PU_CSESettleBillLine (cGUID, cHeadGUID) values ('b1l2','b1')", "l1", "l2"));
	}

	/**
	 * Saves or deletes bill b7 in the given form state. selectUnitQtyMap gives the picked
	 * quantities of l1 and l3. The rows are copied into a mutable list.
	 */
	private static Result relate(String state, String action, String sql, Object... rows) throws Exception {
		List<Object> list = new ArrayList<Object>(Arrays.asList(rows));
		HostRun run = new HostRun(DATA, sql).put("cGUID", "b7").put("createType", "1007").put("selectUnitQtyMap", "l1=10&l3=6").put("list", list);
		run.bus.setBusFormState(state);
		return run.action(SettleBillRelationSavePlugin.class, action);
	}

	/**
	 * One destination line from source l2 of r1: 3 units for 12.
	 */
	static final Map<String, Object> CUPS = row("cGUID", "b7l1", "csrcHeadGUID", "r1", "csrcLineGUID", "l2", "srcTimeStamp", "t1", "cMatGUID", "m2", "iUnitQTY", "3", "iAMT", "12");
	/**
	 * One destination line that merges l1 (r1) and l3 (r2); the comma lists run in parallel, with
	 * 16 = 10 + 6 units for 48.
	 */
	static final Map<String, Object> TEA = row("cGUID", "b7l2", "csrcHeadGUID", "r1,r2", "csrcLineGUID", "l1,l3", "srcTimeStamp", "t1,t2", "cMatGUID", "m1", "iUnitQTY", "16", "iAMT", "48");

	@Test
	void savedLinesWriteTheirQuantitiesBack() throws Exception {
		assertNull(relate("editnewbill", "save", "", CUPS, TEA).error);
		// a line made from two source lines shares its amount by their quantities
		assertEquals("[{cSLineID=l1, iExeValue=10;30, cDMainID=b7}, {cSLineID=l2, iExeValue=3;12, cDMainID=b7}, {cSLineID=l3, iExeValue=6;18, cDMainID=b7}]",
				HostRun.rows("select cSLineID, iExeValue, cDMainID from CO_RelationDetail where cCreateType = '1007' order by cSLineID").toString());
		// Settled quantities become l1 = 10, l2 = 1 + 3 = 4 and l3 = 6; the tea amount of 48
		// splits as 10/16 → 30 and 6/16 → 18.
		assertEquals("[{iSettleQTY=10.000000}, {iSettleQTY=4.000000}, {iSettleQTY=6.000000}]",
				HostRun.rows("select iSettleQTY from ST_StkRecordLine where cGUID in ('l1','l2','l3') order by cGUID").toString());
		// Saving replaces the source timestamps t1 and t2.
		assertEquals(0, HostRun.rows("select * from ST_StkRecord where cTimeStamp in ('t1','t2')").size());
	}

	@Test
	void changedLinesMoveTheirQuantities() throws Exception {
		// State after an earlier save of both lines, with l2 at 4 = 1 + 3 and l1 and l3 fully
		// settled.
		String saved = "insert into CO_RelationDetail values ('x1','l2','3;12','b7l1','1007','r1','m2','b7'), ('x2','l1','10;30','b7l2','1007','r1','m1','b7'),"
				+ " ('x3','l3','6;18','b7l2','1007','r2','m1','b7'); update ST_StkRecordLine set iSettleQTY = iUnitQTY where cGUID in ('l1','l3');"
				+ " update ST_StkRecordLine set iSettleQTY = 4 where cGUID = 'l2'";
		Map<String, Object> twoCups = new LinkedHashMap<String, Object>(CUPS);
		twoCups.put("iUnitQTY", "2");
		// the cups drop from 3 to 2, the tea line is gone
		assertNull(relate("editoldbill", "save", saved, twoCups).error);
		// Only l2's detail remains, now 2 units with its amount of 12 kept.
		assertEquals("[{cSLineID=l2, iExeValue=2;12}]", HostRun.rows("select cSLineID, iExeValue from CO_RelationDetail where cCreateType = '1007'").toString());
		// l1 and l3 drop back to 0, and l2 goes from 4 to 4 - 3 + 2 = 3.
		assertEquals("[{iSettleQTY=0.000000}, {iSettleQTY=3.000000}, {iSettleQTY=0.000000}]",
				HostRun.rows("select iSettleQTY from ST_StkRecordLine where cGUID in ('l1','l2','l3') order by cGUID").toString());
	}

	@Test
	void deletingTheBillGivesTheQuantitiesBack() throws Exception {
		// The saved details give l2 1 unit, and every line is fully settled.
		String saved = "insert into CO_RelationDetail values ('x1','l2','1;4','b7l1','1007','r1','m2','b7'), ('x2','l1','10;30','b7l2','1007','r1','m1','b7'),"
				+ " ('x3','l3','6;18','b7l2','1007','r2','m1','b7'); update ST_StkRecordLine set iSettleQTY = iUnitQTY where cGUID in ('l1','l2','l3')";
		assertNull(relate("editoldbill", "delete", saved).error);
		assertEquals(0, HostRun.rows("select * from CO_RelationDetail where cDMainID = 'b7'").size());
		// Each detail's quantity is subtracted: l1 10 - 10 = 0, l2 4 - 1 = 3, l3 6 - 6 = 0.
		assertEquals("[{iSettleQTY=0.000000}, {iSettleQTY=3.000000}, {iSettleQTY=0.000000}]",
				HostRun.rows("select iSettleQTY from ST_StkRecordLine where cGUID in ('l1','l2','l3') order by cGUID").toString());
	}

	@Test
	void linkingRefusesChangedSourcesAndOverQuantities() throws Exception {
		Map<String, Object> stale = new LinkedHashMap<String, Object>(TEA);
		// r2's stored timestamp is t2, so "old" marks the source as changed.
		stale.put("srcTimeStamp", "t1,old");
		assertEquals("purinvoice.srcolddata", code(relate("editnewbill", "save", "", stale)));
		// 1 of l3's 6 settled already: 1 + 6 is too many (each source line is checked)
		assertEquals("purinvoice.canbeOverQtyEx", code(relate("editnewbill", "save", "update ST_StkRecordLine set iSettleQTY = 1 where cGUID = 'l3'", TEA)));
		// Neither refused save leaves a relation detail for 1007.
		assertEquals(0, HostRun.rows("select * from CO_RelationDetail where cCreateType = '1007'").size());
	}
}
