/*
 * Runs the consignment-purchase in and out stock conductors, refers and price plugins once each
 * against the shared PuData DATA. as() fills a fresh run's bus, then logs the given user in.
 * save() adds the date, inflag 1 and the form state that picks the new-bill or change path.
 * stock() reads the current account of material m3 in store st2, which the audit and batch-audit
 * tests check. The Bill table is set once for every test before any run starts.
 */
package com.meltavan.a3.business.csepu.plugin;

import static com.meltavan.a3.business.pu.plugin.PuData.DATA;
import static com.meltavan.a3.business.pu.plugin.PuData.code;
import static com.meltavan.a3.business.pu.plugin.PuData.log;
import static com.meltavan.a3.business.pu.plugin.PuData.onForm;
import static com.meltavan.a3.business.pu.plugin.PuData.row;
import static com.meltavan.a3.business.pu.plugin.PuData.rows;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.platform.bill.Bill;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.system.security.service.SecurityService;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The consignment-purchase copies: what they do differently, one short run each. */
class CsepuTest {

	@BeforeAll
	static void table() {
		Bill.setTable("ST_StkRecord");
	}

	/**
	 * The bus is filled before login, so each run carries the caller's values under that user.
	 */
	static HostRun as(String user, Object... values) throws Exception {
		HostRun run = new HostRun(DATA);
		run.bus.putAll(row(values));
		SecurityService.login(user, user, null);
		return run;
	}

	/**
	 * An empty list means m3 has no current-account row in st2.
	 */
	static String stock() {
		return HostRun.rows("select iCurQuan, iCost from ST_CurAccount where cStoreGUID = 'st2' and cMatID = 'm3'").toString();
	}

	static HostRun save(String state, Object... values) throws Exception {
		HostRun run = as("u1", values).put("dDate", "2026-03-02").put("inflag", "1");
		run.bus.setBusFormState(state);
		return run;
	}

	/**
	 * One row of m3, 5 units for 250. The unit is a parameter so that a test can leave it blank.
	 */
	static List<?> lamp(String unit) {
		return rows(row("GRID_COLUMNNUM", "1", "cMatCode", "C001", "cMatGUID", "m3", "cUnitGUID", unit, "iQTY", "5", "iUnitQTY", "5", "iAMT", "250"));
	}

	@Test
	void consignmentInNewSaveAndChange() throws Exception {
		// A new bill is set to tax-inclusive pricing with DoTaxRate "n".
		assertTrue(as("u1").action(PuInStockBillConductor.class, "new").form.getLog().containsAll(List.of("pagebus iPriceType = taxprice", "pagebus DoTaxRate = n")));
		assertEquals("[pagebus billBeginState = editnewbill]", log(save("editnewbill", "cGUID", "ci3", "list", lamp("u1")).action(PuInStockBillConductor.class, "save")));
		assertEquals("a3scm_puin_grid.isNoHascUnitGUID", code(save("editnewbill", "list", lamp("")).action(PuInStockBillConductor.class, "save")));
		// Saving audited bill ci1 in state browseChecked writes the linkman and the line's
		// cDefine2, as the query after it checks.
		assertTrue(log(save("browseChecked", "cGUID", "ci1", "ctimestamp", "ts4", "cLinkman", "Eve", "list", rows(row("cGUID", "l5", "cDefine2", "bay 3")))
				.action(PuInStockBillConductor.class, "save")).contains("state: browseChecked"));
		assertEquals("[{cLinkman=Eve, cDefine2=bay 3}]", HostRun.rows("select h.cLinkman, l.cDefine2 from ST_StkRecord h join ST_StkRecordLine l on l.cHeadGUID = h.cGUID"
				+ " where h.cGUID = 'ci1'").toString());
	}

	@Test
	void consignmentInAudit() throws Exception {
		HostRun run = as("u1", "cGUID", "ci2", "islist", "1");
		// Auditing ci2 puts 2 units costing 100 into st2. Unauditing leaves the row with both
		// values at zero.
		assertNull(run.action(PuInStockBillConductor.class, "check").error);
		assertEquals("[{iCurQuan=2.000000, iCost=100.000000}]", stock());
		run.action(PuInStockBillConductor.class, "uncheck");
		assertEquals("[{iCurQuan=0.000000, iCost=0.000000}]", stock());
	}

	@Test
	void consignmentBatchUncheckNeedsAnAuditedBill() throws Exception {
		// batchUncheck goes through doSubmitAction with the list's checksql. ci2 is not audited,
		// so it is refused and no stock row appears.
		HostRun run = as("u1", "cGUID", "ci2").prop("checksql", "business_a3scm_puinlist_form.checksql");
		run.bus.setNewAction("batchUncheck");
		assertEquals("a3scm_puin_bill.isHasChecked1", code(run.call(PuInStockBillConductor.class, "doSubmitAction")));
		assertEquals("[]", stock());
	}

	@Test
	void consignmentInDelete() throws Exception {
		// another user's bill is locked (A3_SC_AltSelf_CSEPUIn n)
		assertEquals("a3scm_puin_bill.EditOtherBillState", code(as("u2", "cGUID", "ci2").action(PuInStockBillConductor.class, "delete")));
		assertNull(as("u1", "cGUID", "ci2").action(PuInStockBillConductor.class, "delete").error);
	}

	@Test
	void consignmentReturnSave() throws Exception {
		// The return conductor logs autocheckflag 1 and an empty billBeginState.
		assertEquals("[pagebus autocheckflag = 1, pagebus billBeginState = ]", log(save("editnewbill", "cGUID", "cr3", "list", lamp("u1"))
				.action(PuOutStockBillConductor.class, "save")));
		// checkchange run by u2 writes u2 as reviser.
		assertEquals("[widget cReviserGUID = u2]", log(as("u2", "cGUID", "ci1").action(PuOutStockBillConductor.class, "checkchange")));
	}

	@Test
	void consignmentReturnBatchAudit() throws Exception {
		HostRun run = as("u1", "cGUID", "cr2").prop("checksql", "business_a3scm_puinlist_form.checksql");
		// Batch-auditing return cr2 takes 1 unit worth 50 out of st2.
		run.bus.setNewAction("batchcheck");
		assertNull(run.call(PuOutStockBillConductor.class, "doSubmitAction").error);
		// st2 allows negative stock
		assertEquals("[{iCurQuan=-1.000000, iCost=-50.000000}]", stock());
		assertEquals(1, HostRun.rows("select 1 from ST_StkRecord where cGUID = 'cr2' and iAuditStatus = 1 and cAuditorGUID = 'u1'").size());
	}

	@Test
	void consignmentReturnDelete() throws Exception {
		// ci1 cannot be deleted through the return conductor.
		assertEquals("a3scm_puin_bill.isCanModAndDel", code(as("u1", "cGUID", "ci1").action(PuOutStockBillConductor.class, "delete")));
	}

	/**
	 * Every refer run is for supplier s1 and store st2.
	 */
	static HostRun refer(Object... values) throws Exception {
		return as("u1", values).prop("sqlid", "business_a3scm_puin_form.matRefer").put("cSupGUID", "s1").put("cStoreGUID", "st2");
	}

	@Test
	void materialReferTakesConsignedOnly() throws Exception {
		// tax-inclusive prices (A3_SC_PriceRule_CSEPUIn 1): 58.50 with 17 % tax
		String s = (String) refer("command", "list", "rowIndex", "1", "code", "C001", "iNoteType", "2").call(PuInMaterialGridRefer.class, "getSingleReferContent").returned;
		// 58.50 / 1.17 = 50.00 net. M001 returns null.
		assertTrue(s.contains("setCellValue('1','iTaxPrice','58.50');PT.wid('list').setCellValue('1','iUnitPrice','50.00');"));
		assertNull(refer("command", "list", "rowIndex", "1", "code", "M001").call(PuInMaterialGridRefer.class, "getSingleReferContent").returned);
	}

	@Test
	void batchReferKeepsRateForNoteTypeOne() throws Exception {
		// "B9$$$$3" leaves the dates and days empty and gives quantity 3. The unit price 50.00 is
		// kept for note type 1.
		String s = (String) refer("cmd", "list", "rowId", "2", "v1", "B9$$$$3", "cMatCode", "C001", "GRID_COLUMNNUM", "2", "iNoteType", "1")
				.call(BatchGridRefer.class, "getSingleReferContent").returned;
		assertTrue(s.contains("setCellValue('2','cBatchGUID','B9')") && s.contains("setCellValue('2','iUnitPrice','50.00')") && s.contains("disgridChange(2,2,'iQTY',3,0,'');"));
	}

	@Test
	void quotedPriceReferWithoutPrice() throws Exception {
		// The quoted price 7.456 is rounded to 7.46, and no other cell is set.
		assertEquals("PT.wid('list').setCellValue('1','iQuotedPrice','7.46');", as("u1", "command", "list", "rowid", "1", "referinfo", "7.456", "cSupGUID", "s2", "cMatGUID", "m1")
				.prop("sqlid", "business_a3scm_puin_form.quotedPrice").call(QuotedPriceReferFetcher.class, "getSingleReferContent").returned);
	}

	@Test
	void updatePriceFromTaxInclusivePrice() throws Exception {
		// Row r2 has no material and gets no script. In r1, 110 × 1.13 = 124.30 is the tax price,
		// and 124.30 goes on to the quoted-price recalculation.
		String s = log(onForm(as("u1", "cSupGUID", "s1", "list", rows(row("GRID_ROWID", "r2", "cMatGUID", ""), row("GRID_ROWID", "r1", "cMatGUID", "m1", "iQTY", "2",
				"iChangeRate", "12", "iTaxRate", "13"))), "business_a3scm_csepuin_form", UpdatePricePlugin.class, null));
		assertTrue(s.contains("setCellValue('r1','iTaxPrice','124.3000');PT.wid('list').setCellValue('r1','iUnitPrice','110.0000');"
				+ "caculatebycolName(PT.wid('list'),2,r1,'iQuotedPrice',124.30,0,'business_a3scm_csepuin_form');"));
		// a row priced at its own discount rate
		assertTrue(log(onForm(as("u1", "cSupGUID", "s1", "list", rows(row("GRID_ROWID", "r4", "cMatGUID", "m1", "iQTY", "2", "iChangeRate", "12", "iTaxRate", "13", "iDisRate", "80"))),
				"business_a3scm_csepuin_form", UpdatePricePlugin.class, null)).contains("setCellValue('r4','iTaxPrice','99.4400');PT.wid('list').setCellValue('r4','iUnitPrice','88.0000');"));
	}

	@Test
	void barcodeFillsTheScannedRow() throws Exception {
		// Only r1's barcode matches the scanned 690003, so r2 is left untouched.
		HostRun run = as("u1", "barcodeid", "690003", "cSupGUID", "s1", "iNoteType", "2", "inflag", "1", "cStoreGUID", "st2", "list",
				rows(row("GRID_ROWID", "r1", "barcodeid", "690003", "cMatGUID", "m3", "iQTY", "2", "iChangeRate", "1"), row("GRID_ROWID", "r2", "barcodeid", "x", "cMatGUID", "m1")));
		run.bus.setNewAction("barcodeupdate");
		String s = log(onForm(run, "business_a3scm_csepuin_form", BarCodeAndRelationPlugin.class, null));
		// r1 gets m3's two units as choices, defaults to u1, and is priced at 58.50 with tax and
		// 50 net.
		assertTrue(s.contains("setComboxCellValue('r1','cUnitGUID',[{'code':'u1','name':'pcs'},{'code':'u2','name':'box'}]);PT.wid('list').setCellValue('r1','cUnitGUID','u1,pcs');"
				+ "PT.wid('list').setCellValue('r1','iQuotedPrice','58.50');PT.wid('list').setCellValue('r1','iTaxPrice','58.5000');PT.wid('list').setCellValue('r1','iUnitPrice','50.0000');"));
		assertTrue(s.contains("setCellValue('r1','kucunshuliang','0')") && !s.contains("'r2'"));
	}

	@Test
	void smallLookups() throws Exception {
		// getDept returns the employee's department as a GUID and name pair.
		assertArrayEquals(new String[] { "d2", "Stores" }, (Object[]) as("u1", "cEmpGUID", "e2").prop("EmpSqLid", "business_a3scm_puin_form.getDeptByEmp")
				.action(GetArrayBySqlPlugin.class, "getDept").form.getReturn());
		// settled 175.50, nothing paid
		assertEquals("[widget iPayAMT = 175.50]", log(as("u1", "cSupGUID", "s2").action(PuUpdatePayAMTPlugin.class, "updatePayAMT")));
		// m3's rate for its unit u1 is 1, and PTcsglGetPlugin returns the setting's realvalue,
		// "1".
		assertEquals("1.000000", as("u1", "cMatGUID", "m3", "cUnitGUID", "u1").prop("sqlid", "business_a3scm_puin_form.unitChangeRate")
				.action(UnitChangeRateFecher.class, "unitChange").form.getReturn());
		assertEquals("1", as("u1", "pt_csgl", "A3_SC_PriceRule_CSEPUIn").call(PTcsglGetPlugin.class, null).form.getReturn());
	}

	@Test
	void priceRightFromASecondRole() throws Exception {
		// u3's added role r2 gives display value "1" from both the consignment and the purchase
		// plugin.
		as("u3").sql("insert into pl_user_role (cuser, crole) values ('u3','r2')");
		assertEquals("1", new DisPalyRightGetPlugin(DbSvr.getDbService(null)).getDisplayInfo());
		assertEquals("1", new com.meltavan.a3.business.pu.plugin.DisPalyRightGetPlugin(DbSvr.getDbService(null)).getDisplayInfo());
	}

	@Test
	void pricesHiddenWithoutTheRight() throws Exception {
		// u3 alone gets "0" and u4 gets "1".
		as("u3");
		assertEquals("0", new DisPalyRightGetPlugin(DbSvr.getDbService(null)).getDisplayInfo());
		SecurityService.login("u4", "u4", null);
		assertEquals("1", new DisPalyRightGetPlugin(DbSvr.getDbService(null)).getDisplayInfo());
		// For u3 the in/out form first sets displayInfo 0 and hides iPayAMT.
		String s = log(as("u3").call(PuInOutDisPlayRightPlugin.class, null));
		assertTrue(s.startsWith("[widget displayInfo = 0, widget iPayAMT hidden, command:"));
		// Each hidden column logs one call ending in "true)". That gives 4 on the list and 11 on
		// the detail list, and u4 gets none.
		assertEquals(4, log(as("u3").call(PuListDisPlayRightPlugin.class, null)).split("true\\)").length - 1);
		assertEquals(11, log(as("u3").call(PumxListDisPlayRightPlugin.class, null)).split("true\\)").length - 1);
		assertEquals("[]", log(as("u4").call(PumxListDisPlayRightPlugin.class, null)));
	}
}
