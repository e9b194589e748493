/*
 * Tests the stock report plugins against DATA, which adds consignment-in bills of type 013 for m3
 * and customer ledger rows for m1 to the shared ledger data. Most plugins write their output into
 * a temporary table (ST_StoreMatCountTMP, ST_DxLedgerTMP, ST_WtLedgerTMP or ST_StoreAgeTMP), and
 * the tests read those rows back through q(), ordered by cGUID. Other plugins are checked through
 * the form log, a grid widget's value or the value a hook returns. StUtil.putSumToResult is called
 * directly to check how period totals split.
 */
package com.meltavan.a3.business.scmst.plugin;

import static com.meltavan.a3.business.scmst.plugin.StData.q;
import static com.meltavan.a3.business.scmst.plugin.StData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.a3.business.scmst.util.StUtil;
import com.meltavan.platform.example.ExampleHost.Result;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Stock ledgers of a material and a batch, stock age, consignment ledgers, line summary and the query hooks. */
class StReportTest {
	/**
	 * d1 falls before 2026 and d2 and d3 in January, with settled quantities 4, 0 and 3. The
	 * customer rows are for cu1 and m1: w1 lies before January, w2 is a 033 bill in January, w3 is
	 * a 035 settlement, and w4 sits in store s2.
	 */
	static final String DATA = StData.BASE + StData.LEDGER
			+ "insert into ST_StkRecord (cGUID, cBillCode, cBillType, dDate, cStoreGUID, cSupGUID, iRSFlag, iAuditStatus) values"
			+ " ('d1','DX1','013','2025-12-20','s1','sp1',1,1), ('d2','DX2','013','2026-01-05','s1','sp1',1,1), ('d3','DX3','013','2026-01-12','s1','sp1',1,1);"
			+ "insert into ST_StkRecordLine (cGUID, cHeadGUID, iNumber, cMatGUID, iUnitQTY, iUnitPrice, iAMT, iSettleQTY) values"
			+ " ('d1a','d1',0,'m3',10,2,20,4), ('d2a','d2',0,'m3',5,2,10,0), ('d3a','d3',0,'m3',3,1,3,3);"
			+ "insert into SA_SubsidiaryLedger (cGUID, iNumber, iRSFlag, cBillType, cBillCode, dDate, cCustGUID, cMatGUID, cStoreGUID, iUnitQTY, iCost) values"
			+ " ('w1',1,0,'033','WT1','2025-12-25','cu1','m1','s1',6,15), ('w2',2,0,'033','WT2','2026-01-08','cu1','m1','s1',4,10),"
			+ " ('w3',3,1,'035','JS1','2026-01-20','cu1','m1','s1',3,7.5), ('w4',4,0,'033','WT4','2026-01-15','cu1','m1','s2',2,5);";
	/**
	 * Semicolon-separated column names passed as qtyCol: in and out quantity and amount, then
	 * stock in and out quantity.
	 */
	static final String COLS = "iInQTY;iInAMT;iOutQTY;iOutAMT;iStkInQTY;iStkOutQTY";

	/**
	 * Reads the chosen columns of ST_StoreMatCountTMP in cGUID order.
	 */
	private static String tmp(String cols) {
		return q("select " + cols + " from ST_StoreMatCountTMP order by cGUID");
	}

	@Test
	void materialLedgerHasOpeningRunningBalancesAndTotals() throws Exception {
		// With iChangeRate 12 the stock quantity is the end quantity divided by 12, cut to six
		// places: 10/12 = 0.833333, 14/12 = 1.166666, 8/12 = 0.666666.
		HostRun run = new HostRun(DATA).prop("qtyCol", COLS).put("cMatGUID", "m1").put("dDateLower", "2026-01-01").put("dDateUpper", "2026-02-28").put("iChangeRate", "12");
		Result r = run.call(ReturnMatInfoPlugin.class, null);
		assertTrue(r.form.getLog().containsAll(Arrays.asList("widget cMatName = [A1]Bolt", "widget cMUnitName = pcs", "widget dDateUpper = 2026-02-28")));
		// The running balance goes from opening 10/25, plus 4/12 to 14/37, then minus 6/15.86 to
		// 8/21.14. Period 2 adds 2 to reach 10/28.14, and each period closes with a total row.
		assertEquals("[{period=null, cBusName=期初结存, iEndQTY=10.000000, iEndAMT=25.000000, iStkEndQTY=0.833333}, {period=1, cBusName=其他入库, iEndQTY=14.000000, iEndAMT=37.000000, iStkEndQTY=1.166666},"
				+ " {period=1, cBusName=其他出库, iEndQTY=8.000000, iEndAMT=21.140000, iStkEndQTY=0.666666}, {period=本期合计, cBusName=null, iEndQTY=8.000000, iEndAMT=21.140000, iStkEndQTY=0.666666},"
				+ " {period=null, cBusName=null, iEndQTY=8.000000, iEndAMT=21.140000, iStkEndQTY=0.666666}, {period=2, cBusName=其他入库, iEndQTY=10.000000, iEndAMT=28.140000, iStkEndQTY=0.833333},"
				+ " {period=本期合计, cBusName=null, iEndQTY=10.000000, iEndAMT=28.140000, iStkEndQTY=0.833333}, {period=null, cBusName=null, iEndQTY=10.000000, iEndAMT=28.140000, iStkEndQTY=0.833333}]",
				tmp("period, cBusName, iEndQTY, iEndAMT, iStkEndQTY"));
		// The year-to-date row adds the periods' inbound quantities: 4 + 2 = 6.
		assertEquals("[{iYear=本年累计, iInQTY=6.000000, iOutQTY=6.000000}]", q("select iYear, iInQTY, iOutQTY from ST_StoreMatCountTMP where iYear = '本年累计' and iInQTY = 6"));
		// opened from a bill (iChangeRate "st"): the same ledger at rate 1
		new HostRun(DATA).prop("qtyCol", COLS).put("cMatGUID", "m1").put("dDateLower", "2026-02-01").put("iChangeRate", "st").call(ReturnMatInfoPlugin.class, null);
		// From 2026-02-01 the opening balance is 8, and with rate 1 the stock quantities equal the
		// plain end quantities.
		assertEquals("[{iStkEndQTY=8.000000}, {iStkEndQTY=10.000000}, {iStkEndQTY=10.000000}, {iStkEndQTY=10.000000}]", tmp("iStkEndQTY"));
	}

	@Test
	void batchLedgerAndTheLedgerHooks() throws Exception {
		new HostRun(DATA).prop("qtyCol", COLS).put("cMatGUID", "m2").put("cBatchGUID", "B1").put("dDateUpper", "2026-01-31").call(ReturnBatchInfoPlugin.class, null);
		// With no lower date the batch opens at 0; its December 2025 receipts bring it to 5.
		assertEquals("[{iYear=null, period=null, iEndQTY=0.000000}, {iYear=2025, period=12, iEndQTY=5.000000}, {iYear=null, period=本期合计, iEndQTY=5.000000}, {iYear=本年累计, period=null, iEndQTY=5.000000}]",
				tmp("iYear, period, iEndQTY"));
		// Feeds doResult three ledger rows: an inbound row, an outbound row and a period total.
		HostRun run = new HostRun(DATA).put("cMatGUID", "m1").put("iChangeRate", "1").put("dDateLower", "2026-01-01")
				.put("list", rows("cBusName=in,iInQTY=4,iInAMT=12", "cBusName=out,iOutQTY=6,iOutAMT=15.86", "period=本期合计,iInQTY=4,iInAMT=12,iOutQTY=6,iOutAMT=15.86"));
		List<Map<?, ?>> list = (List<Map<?, ?>>) run.call(ReturnStTaiResult.class, "doResult").returned;
		// doResult puts an opening row of 10 in front, then runs the balance: 10 + 4 = 14, minus 6
		// = 8, and the total row also ends at 8.
		assertEquals("[10.000000, 14.000000, 8.000000, 8.000000]", Arrays.asList(list.get(0).get("iEndQTY"), list.get(1).get("iEndQTY"), list.get(2).get("iEndQTY"), list.get(3).get("iEndQTY")).toString());
		// End price is 21.14/8 = 2.6425, where 21.14 = 25 + 12 − 15.86. In price is 12/4 = 3, and
		// out price is 15.86/6, shown as 2.64.
		assertEquals("[2.642500, 3, 2.64]", Arrays.asList(list.get(3).get("iEndPrice"), list.get(3).get("iInUnitPrice"), list.get(3).get("iOutUnitPrice")).toString());
		// The initial-row plugin adds the opening balance as the grid's first row.
		assertTrue(new HostRun(DATA).put("cMatGUID", "m1").put("iChangeRate", "1").call(RecordTaizhangInitPlugin.class, null).form.getLog().get(0)
				.startsWith("command: grid list: addRow(0,{'cBusName':'期初结存','iPrecision':'2','cMatGUID':'m1','iEndQTY':'10.000000'"));
	}

	@Test
	void periodTotalsCloseWhenOnlyTheYearChanges() {
		// Both rows have period 1 but different years, so each year gets its own period total.
		List<Map> sums = StUtil.putSumToResult((List) rows("iYear=2025,period=1,iInQTY=1", "iYear=2026,period=1,iInQTY=2"), new String[] { "iInQTY" });
		assertEquals("[1.000000, 2.000000]", sums.stream().filter(m -> "本期合计".equals(m.get("period"))).map(m -> m.get("iInQTY")).toList().toString());
	}

	@Test
	void ledgerPicksMaterialsBatchesAndUnitsAndPrintsInABatch() throws Exception {
		Result r = new HostRun(DATA).put("dDateLower", "2026-01-01").put("dDateUpper", "2026-01-31").action(getMatGUIDPlugin.class, "getMatGUID");
		// The first material is picked, its units are listed with their rates (pcs 1, box 12), and
		// every material in the range is joined with commas.
		assertEquals("[widget cMatGUID = m1, widget data iChangeRate = [{code=1.000000, name=pcs}, {code=12.000000, name=box}], widget cGUIDs = m1,m2,m3]", r.form.getLog().toString());
		assertEquals("[widget cBatchGUID = B1, widget data iChangeRate = [], widget cGUIDs = B1]", new HostRun(DATA).put("cMatGUID", "m2").action(getMatGUIDPlugin.class, "getiBatchGUID").form.getLog().toString());
		// m1 has no batch, so the batch list is null.
		assertTrue(new HostRun(DATA).put("cMatGUID", "m1").action(getMatGUIDPlugin.class, "getiBatchGUID").form.getLog().contains("widget cGUIDs = null"));
		Result print = new HostRun(DATA).put("dDateLower", "2026-01-01").put("dDateUpper", "2026-01-31").put("iChangeRate", "1").action(getMatGUIDPlugin.class, "batchPrint");
		Map<?, ?> range = (Map<?, ?>) print.form.getReturn();
		// batchPrint returns a lower and an upper timestamp. The rows under each timestamp are
		// grouped, with m1 under one and m3 under the other, five rows each.
		assertEquals("[{cMatGUID=m1, n=5}, {cMatGUID=m3, n=5}]", q("select max(cMatGUID) as cMatGUID, count(*) as n from ST_StoreMatCountTMP where cTimeStamp in ('"
				+ range.get("cTimeStampLower") + "','" + range.get("cTimeStampUpper") + "') group by cTimeStamp order by cTimeStamp"));
		// Store code 01 and a lower date of 2026-02-01 leave only material A1 in the code range.
		assertEquals("widget data cMatCode = [{code=A1, name=Bolt}]", new HostRun(DATA).put("dDateLower", "2026-02-01").put("cStoreCodeLower", "01")
				.call(SelectcMatCodeRangePlugin.class, null).form.getLog().get(0));
	}

	@Test
	void stockAgeCountsTheNewestReceiptsUpToTheBalance() throws Exception {
		// Adds an outbound bill (iRSFlag 0) of 5 units of m1 on 2026-02-05, then ages the stock as
		// of 2026-02-10.
		Result r = new HostRun(DATA).sql("insert into ST_StkRecord (cGUID, cBillType, dDate, cStoreGUID, iRSFlag, iAuditStatus) values ('o5','050','2026-02-05','s1',0,1);"
				+ "insert into ST_StkRecordLine (cGUID, cHeadGUID, cMatGUID, iUnitQTY, iCost) values ('o5a','o5','m1',5,14)").put("dDate", "2026-02-10").call(StoreAgeRecordPlugin.class, null);
		// m1: balance 5 = the 2 of 02-03 and 3 of the 4 of 01-10 (amount 3 x 3)
		assertEquals("[{cBillCode=RK3, iUnitQTY=2.000000, iAMT=7.000000, storeAge=7}, {cBillCode=RK1, iUnitQTY=3.0, iAMT=9.00, storeAge=31}, {cBillCode=QC1, iUnitQTY=5.0, iAMT=20.00, storeAge=41},"
				+ " {cBillCode=DX3, iUnitQTY=3.000000, iAMT=3.000000, storeAge=29}, {cBillCode=DX2, iUnitQTY=5.000000, iAMT=10.000000, storeAge=36}, {cBillCode=DX1, iUnitQTY=10.0, iAMT=20.00, storeAge=52}]",
				r.form.getWidgetValues().get("grid").toString().replaceAll("flag=[^,]*, iCurQuan=[^,]*, cStoreGUID=s1, cMatGUID=m., cBatchGUID=[^,]*, dDate=[^,]*, ", "")
						.replaceAll(", iUnitPrice=[^,]*", "").replaceAll(", cMatCode=.*?cStoreName=Main", ""));
		// Period 20 splits ages into 20-day buckets, iQTY0 to iQTY2, and iFlag tells which bucket
		// a row falls in.
		new HostRun(DATA).put("dDate", "2026-02-10").put("period", "20").call(StoreAgeRecordSumPlugin.class, null);
		// ages 7 | 29, 31, 36 | 41, 41, 52 days in buckets of 20
		assertEquals("[{iQTY0=2.000000, iQTY1=null, iQTY2=null, iFlag=0}, {iQTY0=null, iQTY1=12.000000, iQTY2=null, iFlag=1}, {iQTY0=null, iQTY1=null, iQTY2=19.000000, iFlag=2}]",
				q("select sum(iQTY0) as iQTY0, sum(iQTY1) as iQTY1, sum(iQTY2) as iQTY2, iFlag from ST_StoreAgeTMP group by iFlag order by iFlag"));
		// Rows share a flag and a current balance (iCurQuan), and doResult keeps receipts only
		// until they add up to that balance.
		HostRun trim = new HostRun().put("list", rows("flag=A,iCurQuan=10,iUnitQTY=4,iUnitPrice=2", "flag=A,iCurQuan=10,iUnitQTY=9,iUnitPrice=2.5", "flag=A,iCurQuan=10,iUnitQTY=1",
				"flag=B,iCurQuan=1,iUnitQTY=2,iUnitPrice="));
		// Flag A takes 4, then only 6 of the next 9 (amount 6 × 2.5 = 15.00), and drops the third
		// row. Flag B is cut to 1, and its empty price leaves the amount null.
		assertEquals("[{flag=A, iCurQuan=10, iUnitQTY=4, iUnitPrice=2}, {flag=A, iCurQuan=10, iUnitQTY=6.0, iUnitPrice=2.5, iAMT=15.00}, {flag=B, iCurQuan=1, iUnitQTY=1.0, iUnitPrice=, iAMT=null}]",
				trim.call(ReturnStAgeResult.class, "doResult").returned.toString());
	}

	@Test
	void consignmentLedgersHaveOpeningRunningBalancesAndSubtotals() throws Exception {
		String f = "business_a3scm_st_dxledger_form.";
		// Props name the detail, sum and order SQL ids, the target table and a formula for the in
		// price; only inbound rows from 2026-01-01 are in range.
		new HostRun(DATA).prop("qtyCol", "iInUnitQTY;iInAMT;iSettleQTY;iSettleAMT").prop("sqlId", f + "detail").prop("sumSqlId", f + "sum").prop("orderSqlId", f + "order")
				.prop("tableName", "ST_DxLedgerTMP").prop("formula", "iInUnitPrice=iInAMT/iInUnitQTY").put("iSumFlag", "0").put("dDateLower", "2026-01-01").call(ReturnDxLineInfoPlugin.class, null);
		// The opening balance is d1's 10 minus its settled 4 = 6. d2 adds 5 to make 11. d3 comes
		// in with 3 and settles 3, so the balance stays 11.
		assertEquals("[{cBusName=期初结存, cBatchGUID=null, iEndQTY=6.000000}, {cBusName=013, cBatchGUID=null, iEndQTY=11.000000}, {cBusName=013, cBatchGUID=null, iEndQTY=11.000000},"
				+ " {cBusName=null, cBatchGUID=批次小计, iEndQTY=11.000000}]", q("select cBusName, cBatchGUID, iEndQTY from ST_DxLedgerTMP order by cGUID"));
		String w = "business_a3scm_st_wtledger_form.";
		// The same ledger for customer cu1's material m1, restricted to January.
		HostRun wt = new HostRun(DATA).prop("qtyCol", "iOutQTY;iOutAMT;iSettleQTY;iSettleAMT").prop("sqlId", w + "detail").prop("sumSqlId", w + "sum").prop("orderSqlId", w + "order")
				.prop("tableName", "ST_WtLedgerTMP").put("cCustGUID", "cu1").put("cMatGUID", "m1").put("dDateLower", "2026-01-01").put("dDateUpper", "2026-01-31");
		assertTrue(wt.action(ReturnWtLineInfoPlugin.class, "query").form.getLog().contains("widget cCustCode = [K01]Bob"));
		// Opening 6 (w1), plus 4 for w2 = 10, minus 3 for the 035 settlement = 7. This is followed
		// by a subtotal per store (s1 7, s2 2) and a grand total of 9.
		assertEquals("[{cBusName=期初结存, cStoreName=Main, iEndQTY=6.000000}, {cBusName=033, cStoreName=Main, iEndQTY=10.000000}, {cBusName=035, cStoreName=Main, iEndQTY=7.000000},"
				+ " {cBusName=null, cStoreName=仓库小计, iEndQTY=7.000000}, {cBusName=033, cStoreName=Shop, iEndQTY=2.000000}, {cBusName=null, cStoreName=仓库小计, iEndQTY=2.000000},"
				+ " {cBusName=合计, cStoreName=null, iEndQTY=9.000000}]", q("select cBusName, cStoreName, iEndQTY from ST_WtLedgerTMP order by cGUID"));
		// getmat with a lower material of m2 puts m2 in the material widget and sets the GUID list
		// to null.
		Result none = wt.put("cMatGUIDLower", "m2").action(ReturnWtLineInfoPlugin.class, "getmat");
		assertTrue(none.form.getLog().containsAll(Arrays.asList("widget cMatGUID = m2", "widget cGUIDs = null")), none.form.getLog().toString());
	}

	@Test
	void lineSummaryGroupsByTheChosenMode() throws Exception {
		// Number 2 groups by material and batch, so cGUID is the material followed by the batch.
		Result r = new HostRun(DATA).put("number", "2").put("dDateLower", "2026-01-01").call(StGiveSumPlugin.class, null);
		// a row without a batch keeps its key (material + '')
		assertEquals("[{cGUID=m1, cMatGUID=m1, cBatchGUID=null, iInQTY=6.000000, iInAMT=19.000000, iOutQTY=6.000000, iOutAMT=15.860000, cMatCode=A1, cMatName=Bolt, cSpec=M8, iPrecision=2, cMUnitName=pcs},"
				+ " {cGUID=m3, cMatGUID=m3, cBatchGUID=null, iInQTY=8.000000, iInAMT=13.000000, iOutQTY=0, iOutAMT=0, cMatCode=C1, cMatName=Nut, cSpec=M8, iPrecision=0, cMUnitName=pcs}]",
				r.form.getWidgetValues().get("grid").toString());
		// Number 6 groups by store: inbound 14 = 6 of m1 plus 8 of m3.
		assertEquals("[{cGUID=s1, cStoreGUID=s1, iInQTY=14.000000, iInAMT=32.000000, iOutQTY=6.000000, iOutAMT=15.860000, cStoreCode=01, cStoreName=Main, iPrecision=6}]",
				new HostRun(DATA).put("number", "6").put("dDateLower", "2026-01-01").call(StGiveSumPlugin.class, null).form.getWidgetValues().get("grid").toString());
		// by supplier and customer: a bill without one is grouped under 1 (text, as the partner's key)
		assertEquals("[{cGUID=11, cSupGUID=1, cCusGUID=1, iInQTY=2.000000, iInAMT=7.000000, iOutQTY=6.000000, iOutAMT=15.860000, cCusCode=null, cSupCode=null},"
				+ " {cGUID=sp11, cSupGUID=sp1, cCusGUID=1, iInQTY=12.000000, iInAMT=25.000000, iOutQTY=0, iOutAMT=0, cCusCode=null, cSupCode=S01}]",
				new HostRun(DATA).put("number", "3").put("dDateLower", "2026-01-01").call(StGiveSumPlugin.class, null).form.getWidgetValues().get("grid").toString()
				.replaceAll(", iPrecision=6|, c\\w+Name=[^,}]*", ""));
		// With a null argument and an empty bus, the SQL groups by supplier, customer, material
		// and batch.
		String sql = new StGiveSumPlugin().getSqlInfo(null, new com.meltavan.platform.view.DataMsgBus()).getSql();
		assertTrue(sql.contains("group by cSupGUID,cCusGUID,cMatGUID,cBatchGUID") && sql.contains("order by cCusCode,cSupCode, cMatCode,cBatchGUID"), sql);
	}

	@Test
	void queryHooksStageStoresSplitListsAndHideColumns() throws Exception {
		// Puts the user's allowed store list and a query so the hook can stage the list.
		HostRun run = new HostRun(DATA).put("right_cStorGUID", Arrays.asList("s1", "s2")).put("sqlInfo", "select 1");
		assertNull(run.call(SetStorecGUIDs.class, "doBeforeQuery").error);
		// Each store becomes a row in ST_StoreMatCountTMP under the cTimeStamp the hook put on the
		// bus.
		assertEquals("[{cDefine1=s1}, {cDefine1=s2}]", q("select cDefine1 from ST_StoreMatCountTMP where cTimeStamp = '" + run.bus.getString("cTimeStamp") + "' order by cDefine1"));
		// Pairs are separated by ';' and each side by ':'. A list becomes a comma string, and a
		// comma string becomes a list.
		HostRun split = new HostRun().prop("checkbox", "cMatGUIDs:cMatGUIDStr;cStoreList:cStoreStr").put("cMatGUIDs", Arrays.asList("m1", "m2")).put("cStoreStr", "s1,s2").put("sqlInfo", "select 1");
		split.call(StringToListBeforeQuery.class, "doBeforeQuery");
		assertEquals("[m1,m2, [s1, s2]]", Arrays.asList(split.bus.getString("cMatGUIDStr"), split.bus.getValue("cStoreList")).toString());
		HostRun names = new HostRun(DATA).prop("cLowerStoreCodeWidget", "lo").prop("cUpperStoreCodeWidget", "up").prop("cLowerStoreCodeShowWidget", "loShow")
				.prop("cUpperStoreCodeShowWidget", "upShow").put("lo", "01").put("up", "");
		// Code 01 is shown as [01]Main, and an empty upper code leaves its show widget empty.
		assertEquals("[widget loShow = [01]Main, widget upShow = ]", names.call(SetStoreNameAndCodePlugin.class, null).form.getLog().toString());
		// u1 has A3_DisplaySAPrice directly and A3_DisplaySACost through role r1. defineCol pairs
		// a right name with columns, separating entries with '#' and columns with ';'.
		HostRun rights = new HostRun(DATA).sql("insert into pl_user_perm (cuser, cperm) values ('u1','A3_DisplaySAPrice'); insert into pl_user_role (cuser, crole) values ('u1','r1');"
				+ "insert into pl_role_perm (crole, cperm) values ('r1','A3_DisplaySACost')").prop("gridName", "list").prop("defineCol", "SaiPrice:iUnitPrice#SaiCost:iCost#PuiPrice:iTaxPrice;iAMT");
		// Only the Pu columns, whose right u1 lacks, are hidden.
		assertEquals("[command: grid list: setColumnHidden('iTaxPrice',true); setColumnHidden('iAMT',true);]", rights.call(PriceRightPlugin.class, null).form.getLog().toString());
	}
}
