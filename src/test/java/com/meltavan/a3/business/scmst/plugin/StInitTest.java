/*
 * Tests the opening-stock plugins against a HostRun seeded with DATA. Each test builds a fresh
 * run, puts form or bus values, then calls a plugin or fires one of its actions. It checks the
 * outcome in one of three ways: the form log, the error code read by code(), or table rows read
 * back by q() after the call. In the audit tests the same run is reused across several actions, so
 * each action sees the bills and stock rows left by the one before it.
 */
package com.meltavan.a3.business.scmst.plugin;

import static com.meltavan.a3.business.scmst.plugin.StData.code;
import static com.meltavan.a3.business.scmst.plugin.StData.q;
import static com.meltavan.a3.business.scmst.plugin.StData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.a3.business.scmst.fetcher.ScmstInitGridRefer;
import com.meltavan.a3.ftc.tax.TaxFiles;
import com.meltavan.platform.example.ExampleHost.Result;
import java.io.File;
import java.util.Collections;
import java.util.GregorianCalendar;
import jxl.Workbook;
import jxl.write.DateFormat;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Opening stock: dates, save, delete, audit, Excel import and template, material look-up, summary grid. */
class StInitTest {
	/**
	 * Three opening bills, all in store s1 with iInitFlag 1; only q2 is already audited. Each bill
	 * has one line: q1 holds 3 of m3 at 2 (6), q2 holds 1 of m1 at 2 (2), q3 holds 2 of m2 at 4
	 * (8). Together these give the delete count of 2 deleted and 1 audited, and the summary grid
	 * totals.
	 */
	static final String DATA = StData.BASE
			+ "insert into ST_StkRecord (cGUID, cBillCode, cBillType, cBusType, dDate, cStoreGUID, iRSFlag, iInitFlag, iAuditStatus) values"
			+ " ('q1','QC1','030','03001','2025-12-30','s1',1,1,0), ('q2','QC2','030','03001','2025-12-30','s1',1,1,1), ('q3','QC3','030','03001','2025-12-30','s1',1,1,0);"
			+ "insert into ST_StkRecordLine (cGUID, cHeadGUID, iNumber, cMatGUID, cUnitGUID, iQTY, iUnitQTY, iUnitPrice, iAMT) values"
			+ " ('q1a','q1',1,'m3','u1',3,3,2,6), ('q2a','q2',1,'m1','u1',1,1,2,2), ('q3a','q3',1,'m2','u1',2,2,4,8);";

	@Test
	void formDatesComeFromTheStockStart() throws Exception {
		HostRun run = new HostRun(DATA);
		// The default date and the stock date are 2025-12-31, while the smallest date a bill may
		// take is one day later, 2026-01-01.
		assertEquals("[widget defaultDate = 2025-12-31]", run.call(GetCurPeriodPlugin.class, null).form.getLog().toString());
		assertEquals("2025-12-31", run.call(GetdStDatePlugin.class, null).form.getReturn());
		assertEquals("[widget smallestDate = 2026-01-01]", run.call(SetInitBeginDatePlugin.class, null).form.getLog().toString());
		assertTrue(run.call(SetValueOnBillCreate.class, null).form.getLog().get(0).equals("widget smallestDate = 2026-01-01"));
		// A run with no data has no period set, so the stock-date plugin fails with a code rather
		// than returning a date.
		assertEquals("u3common.initPeriodNotSet", code(new HostRun().call(GetdStDatePlugin.class, null)));
	}

	@Test
	void saveAddsNewBillsAndUpdatesOldOnes() throws Exception {
		// The first two rows carry no cGUID and become new bills in store s2. The third names the
		// existing bill q1, so saving it updates that bill in place.
		HostRun run = new HostRun(DATA).put("cStoreGUID", "s2").put("st_StInitLine", rows(
				"cMatGUID=m1,cMatName=Bolt,iQTY=10,dDate=2025-12-31,cUnitGUID=u1,iUnitPrice=2.5,iAMT=25,cSupGUID=sp1",
				"cMatGUID=m2,cMatName=Milk,iQTY=-4,dDate=2025-12-31,cUnitGUID=u1,iAMT=-16,cBatchGUID=B1,dProduction=2025-12-01,dOverDate=2026-05-30",
				"cGUID=q1,cBillCode=QC1,cMatGUID=m3,cMatName=Nut,iQTY=5,dDate=2025-12-29,cUnitGUID=u1,iAMT=10,cDeptGUID=d1"));
		assertEquals("[message: 保存成功！]", run.call(InitSavePlugin.class, null).form.getLog().toString());
		// The negative row (-4) is flagged red (iRedFlag 1). Only the row that gave a supplier
		// keeps cSupGUID. q1 does not appear under s2, so the updated bill does not take the new
		// store.
		assertEquals("[{cStoreGUID=s2, cSupGUID=sp1, iRedFlag=0, cCurGUID=c1, iInitFlag=1, cMatGUID=m1, iQTY=10.000000, cMUnitGUID=u1},"
				+ " {cStoreGUID=s2, cSupGUID=null, iRedFlag=1, cCurGUID=c1, iInitFlag=1, cMatGUID=m2, iQTY=-4.000000, cMUnitGUID=u1}]",
				q("select h.cStoreGUID, h.cSupGUID, h.iRedFlag, h.cCurGUID, h.iInitFlag, l.cMatGUID, l.iQTY, l.cMUnitGUID from ST_StkRecord h"
						+ " join ST_StkRecordLine l on l.cHeadGUID = h.cGUID where h.cStoreGUID = 's2' order by l.cMatGUID"));
		// The update replaces q1's date and department, and its unit quantity follows the new iQTY
		// of 5.
		assertEquals("[{dDate=2025-12-29, cDeptGUID=d1, iUnitQTY=5.000000}]",
				q("select h.dDate, h.cDeptGUID, l.iUnitQTY from ST_StkRecord h join ST_StkRecordLine l on l.cHeadGUID = h.cGUID where h.cGUID = 'q1'"));
	}

	@Test
	void saveChecksEachRow() throws Exception {
		// A date of 2026-01-01 is not before the stock start, so saving fails.
		assertEquals("st_init.dateWrong", code(new HostRun(DATA).put("st_StInitLine", rows("cMatGUID=m1,cMatName=Bolt,iQTY=1,dDate=2026-01-01")).call(InitSavePlugin.class, null)));
		assertEquals("st_init.iQTYNotNullAndZero", code(new HostRun(DATA).put("st_StInitLine", rows("cMatGUID=m1,iQTY=0,dDate=2025-12-01")).call(InitSavePlugin.class, null)));
		// m2 needs a batch, and this row has none.
		assertEquals("st_init.cBatchGUID", code(new HostRun(DATA).put("st_StInitLine", rows("cMatGUID=m2,cMatName=Milk,iQTY=1,dDate=2025-12-01")).call(InitSavePlugin.class, null)));
		Result r = new HostRun(DATA).put("st_StInitLine", rows("GRID_COLUMNNUM=7,cMatGUID=m1,iQTY=1,dDate=2025-12-01,iStEntrust=1")).call(InitSavePlugin.class, null);
		// The error code comes with its argument, the row number 7 taken from GRID_COLUMNNUM;
		// spaces from Arrays.toString are stripped before comparing.
		assertEquals("st_init.iEntrust[7]", code(r) + java.util.Arrays.toString(((com.meltavan.platform.exception.CodeException) r.error).getArgs()).replace(" ", ""));
	}

	@Test
	void deleteRemovesUnauditedBillsOnly() throws Exception {
		HostRun run = new HostRun(DATA).put("cGUID", "q1");
		assertNull(run.action(DeleteRowPlugin.class, "delete").error);
		assertEquals("[{n=0}]", q("select count(*) as n from ST_StkRecordLine where cHeadGUID = 'q1'"));
		// q2 is audited, so it cannot be deleted.
		assertEquals("st_init.canNotDeleteForCheck", code(new HostRun(DATA).put("cGUID", "q2").action(DeleteRowPlugin.class, "delete")));
		// A cGUID that matches no bill gives its own code.
		assertEquals("st_init.dOverDateRecord", code(new HostRun(DATA).put("cGUID", "gone").action(DeleteRowPlugin.class, "delete")));
		// deleteAll over s1 removes q1 and q3 and counts q2 as audited.
		assertEquals("[message: 成功删除2条期初库存数据,1条数据已审核，无法删除.]",
				new HostRun(DATA).put("cStoreGUID", "s1").action(DeleteRowPlugin.class, "deleteAll").form.getLog().toString());
	}

	@Test
	void auditPostsCostAndStockAndUnauditTakesThemBack() throws Exception {
		HostRun run = new HostRun(DATA).put("cGUID", "q1").put("rowid", "1");
		// Auditing q1 writes back price 2.00 and amount 6.00 into grid row 1, the rowid put on the
		// run.
		assertEquals("[command: grid st_StInitLine: setCellValue('1','iUnitPrice','2.00'); setCellValue('1','iAMT','6.00');, message: 审核成功]",
				run.action(CheckInitBillPlugin.class, "check").form.getLog().toString());
		// The stock account takes q1's line: 3 units at cost 6.
		assertEquals("[{iCurQuan=3.000000, iCost=6.000000}]", q("select iCurQuan, iCost from ST_CurAccount"));
		assertEquals("[{iAuditStatus=1, cAuditorGUID=u1, iAccountflag=1}]", q("select iAuditStatus, cAuditorGUID, iAccountflag from ST_StkRecord where cGUID = 'q1'"));
		assertEquals("st_init.isCheck", code(run.action(CheckInitBillPlugin.class, "check")));
		assertNull(run.action(CheckInitBillPlugin.class, "uncheck").error);
		assertEquals("[{iCurQuan=0.000000, iAuditStatus=0, n=0}]", q("select iCurQuan, (select iAuditStatus from ST_StkRecord where cGUID = 'q1') as iAuditStatus,"
				+ " (select count(*) from IA_SubsidiaryLedger) as n from ST_CurAccount"));
		// Unauditing a bill that is no longer audited is refused.
		assertEquals("st_init.isUnCheck", code(run.action(CheckInitBillPlugin.class, "uncheck")));
		run.sql("update ST_StkRecord set iAuditStatus = 1 where cGUID = 'q2'; update ST_StkRecordLine set iSettleQTY = 1 where cGUID = 'q2a'");
		// An audited bill whose line has a settled quantity cannot be unaudited.
		assertEquals("st_init.iSettle", code(run.put("cGUID", "q2").action(CheckInitBillPlugin.class, "uncheck")));
	}

	@Test
	void auditAllCountsTheBillsThatFail() throws Exception {
		HostRun run = new HostRun(DATA).put("cStoreGUID", "s1");
		// q3's batch material has no batch: stock posting refuses it and its cost is taken back
		assertEquals("[message: 共审核了2条记录，成功：1，失败：1]", run.action(CheckInitBillPlugin.class, "checkAll").form.getLog().toString());
		// Only q1's material m3 stays in the subsidiary ledger.
		assertEquals("[{cMatGUID=m3}]", q("select cMatGUID from IA_SubsidiaryLedger"));
		run.sql("update ST_StkRecordLine set iSettleQTY = 1 where cGUID = 'q2a'");
		// uncheckAll tries q1 (audited just above) and q2; q2 now has a settled quantity, so it
		// fails.
		assertEquals("[message: 共反审核了2条记录，成功：1，失败：1]", run.action(CheckInitBillPlugin.class, "uncheckAll").form.getLog().toString());
		// s2 has no bills, so nothing is audited and only a message is shown.
		assertEquals("[message: 该仓库中没有需要审核的单据]", new HostRun(DATA).put("cStoreGUID", "s2").action(CheckInitBillPlugin.class, "checkAll").form.getLog().toString());
	}

	@Test
	void excelImportAddsAnOpeningBillPerGoodRow(@TempDir File dir) throws Exception {
		// The file name must match the template name; once renamed, the same content is rejected
		// with st_init.wrongExcel.
		File xls = new File(dir, "期初库存导入模板.xls");
		WritableWorkbook wb = Workbook.createWorkbook(xls);
		WritableSheet s = wb.createSheet("init", 0);
		// Columns: 0 row number, 1 store code, 3 material code, 6 quantity, 7 price, 8 amount, 9
		// date; row 0 is a header.
		String[][] cells = { { "no", "store", "", "mat", "", "", "qty", "price", "amount", "date" }, { "1", "01", "", "A1", "", "", "10", "2.5", "", "" },
				{ "2", "02", "", "C1", "", "", "3", "", "10", "2026-01-15" }, { "3", "01", "", "ZZ", "", "", "1", "1", "", "2025-12-31" } };
		for (int r = 0; r < cells.length; r++) {
			for (int c = 0; c < 10; c++) {
				// In data rows the quantity, price and amount columns go in as numeric cells and
				// everything else as text.
				if (r > 0 && c >= 6 && c <= 8 && !cells[r][c].isEmpty()) {
					s.addCell(new jxl.write.Number(c, r, Double.parseDouble(cells[r][c])));
				} else if (!cells[r][c].isEmpty()) {
					s.addCell(new Label(c, r, cells[r][c]));
				}
			}
		}
		// Row 1 gets a real date cell; GregorianCalendar months start at 0, so 11 is December.
		s.addCell(new DateTime(9, 1, new GregorianCalendar(2025, 11, 31).getTime(), new WritableCellFormat(new DateFormat("dd/MM/yyyy"))));
		wb.write();
		wb.close();
		Result r = new HostRun(DATA).put("f1", Collections.singletonMap(xls.getName(), xls)).call(ImportExcelTools.class, null);
		// Of the three data rows, the third, with material code ZZ, is the one that fails.
		assertEquals("[message: 共导入3条记录，成功2条，失败1条]", r.form.getLog().toString());
		// row 2: price from the amount (10 / 3), its date after the start moved to the day before it
		assertEquals("[{cStoreGUID=s1, dDate=2025-12-31, iUnitPrice=2.500000, iAMT=25.000000}, {cStoreGUID=s2, dDate=2025-12-31, iUnitPrice=3.330000, iAMT=10.000000}]",
				q("select h.cStoreGUID, h.dDate, l.iUnitPrice, l.iAMT from ST_StkRecord h join ST_StkRecordLine l on l.cHeadGUID = h.cGUID where h.cBillCode like 'QCST%' order by h.cStoreGUID"));
		File other = new File(dir, "other.xls");
		assertTrue(xls.renameTo(other));
		assertEquals("st_init.wrongExcel", code(new HostRun(DATA).put("f1", Collections.singletonMap(other.getName(), other)).call(ImportExcelTools.class, null)));
	}

	@Test
	void templateDownloadNamesTheFileByType(@TempDir File dir) throws Exception {
		// Type st picks the opening-stock template name, and the download path ends with the given
		// filePath.
		Result r = new HostRun().prop("filePath", "tpl/st.xls").prop("type", "st").call(DownloaderPlugin.class, null);
		assertEquals("期初库存导入模板.xls", r.bus.getString("fileName"));
		assertTrue(r.bus.getString("download").endsWith("tpl/st.xls"));
		// in a web application the file is under the folder that holds WEB-INF
		assertEquals(new File(dir, "app/tpl/st.xls"), TaxFiles.downloadInWebApp(DownloaderPlugin.class, dir, "/tpl/st.xls", "type", "st"));
		// Type sa with flag 2 picks a different template name.
		assertEquals("客户大类物品价格表导入模板.xls", new HostRun().prop("type", "sa").prop("flag", "2").call(DownloaderPlugin.class, null).bus.getString("fileName"));
	}

	@Test
	void materialLookUpFillsTheRowAndSummaryLoadsTheGrid() throws Exception {
		// Looks up material code B1 for grid row 2 through the matRefer SQL id.
		HostRun run = new HostRun(DATA).prop("sqlid", "business_a3scm_st_init_form.matRefer").put("command", "st_StInitLine").put("rowid", "2").put("code", "B1");
		String js = (String) run.call(ScmstInitGridRefer.class, "getSingleReferContent").returned;
		// The returned script fills material m2, opens the batch cell, sets quantity precision to
		// 0 and ends by setting the date to the stock date.
		assertTrue(js.contains("setCellValue('2','cMatGUID','m2')") && js.contains("setCellEditable('2','cBatchGUID',true)")
				&& js.contains("setCellAccuracy('2','iQTY','0')") && js.endsWith("setCellValue('2','dDate','2025-12-31');"), js);
		// An unknown code yields an empty script.
		assertEquals("", run.put("code", "none").call(ScmstInitGridRefer.class, "getSingleReferContent").returned);
		Result r = new HostRun(DATA).prop("SqiId", "business_a3scm_st_init_form.sumByStore").prop("grid", "list").put("cStoreGUID", "s1").call(QcKcSumPlugin.class, null);
		// Sums per material of store s1. Only m1 shows a checked quantity, because its one bill,
		// q2, is the audited one.
		assertEquals("[{cStoreGUID=s1, cStoreName=Main, cMatGUID=m1, cMatCode=A1, cMatName=Bolt, iQTY=1.000000, iAMT=2.000000, iCheckedQTY=1.000000}, "
				+ "{cStoreGUID=s1, cStoreName=Main, cMatGUID=m2, cMatCode=B1, cMatName=Milk, iQTY=2.000000, iAMT=8.000000, iCheckedQTY=0}, "
				+ "{cStoreGUID=s1, cStoreName=Main, cMatGUID=m3, cMatCode=C1, cMatName=Nut, iQTY=3.000000, iAMT=6.000000, iCheckedQTY=0}]", r.form.getWidgetValues().get("list").toString());
	}
}
