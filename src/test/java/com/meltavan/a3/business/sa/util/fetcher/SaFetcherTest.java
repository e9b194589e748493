/*
 * Tests the sales fetchers and plug-ins by building a HostRun for a user through SaData.run. Each
 * test puts bus values on the run, and may add sqlid properties, session attributes or SQL
 * updates, before calling a class by method or action name. It then checks the form's return, the
 * value returned, the bus sent on, or the logged command text. SaData holds the seeded data shared
 * by every test, and clear() resets it after each one so session attributes and updates do not
 * leak forward. verify() prepares the six credit and price query ids that the audit-check plug-in
 * reads.
 */
package com.meltavan.a3.business.sa.util.fetcher;

import static com.meltavan.a3.business.sa.SaData.call;
import static com.meltavan.a3.business.sa.SaData.code;
import static com.meltavan.a3.business.sa.SaData.log;
import static com.meltavan.a3.business.sa.SaData.row;
import static com.meltavan.a3.business.sa.SaData.rows;
import static com.meltavan.a3.business.sa.SaData.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.a3.business.sa.SaData;
import com.meltavan.platform.example.ExampleHost.Result;
import com.meltavan.platform.util.SessUtil;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SaFetcherTest {
	/**
	 * Form id that SaData.call passes for the sales-out form; the unaudit case uses the sales-in
	 * form id instead.
	 */
	static final String SAOUT = "business_a3scm_saout_form";

	@AfterEach
	void clear() {
		SaData.clear();
	}

	@Test
	void settingAndUnitChangeRate() throws Exception {
		assertEquals("2", run("u1", "pt_csgl", "U3_ST_PricePrecision").call(PTcsglFetcher.class, null).form.getReturn());
		// The unit arrives as "u2,Box", but only "u2" reaches the sent bus. An empty material
		// gives a null return instead of a rate.
		Result r = run("u1", "cMatGUID", "m1", "cUnitGUID", "u2,Box").call(UnitChangeRateFecher.class, null);
		assertEquals("12.000000", r.form.getReturn());
		assertEquals("u2", r.bus.getSent().get("cUnitGUID"));
		assertNull(run("u1", "cMatGUID", "", "cUnitGUID", "u2").call(UnitChangeRateFecher.class, null).form.getReturn());
	}

	@Test
	void unitOptionsOrOneBlank() throws Exception {
		HostRun r = run("u1", "cMatGUID", "m1").prop("sqlid", "business_a3scm_saout_form.unitOptions");
		// For m1 each unit comes back as a code/name map. For m9, which has no units, the list
		// holds a single entry with empty code and name instead of being empty.
		assertEquals("[{code=u1, name=Each}, {code=u2, name=Box}]", r.call(SaDynComboFetcher.class, "getOptions").returned.toString());
		r = run("u1", "cMatGUID", "m9").prop("sqlid", "business_a3scm_saout_form.unitOptions");
		assertEquals("[{code=, name=}]", r.call(SaDynComboFetcher.class, "getOptions").returned.toString());
	}

	@Test
	void discountRateOfARow() throws Exception {
		// April, no promotion: 2 boxes are 24 units, c1's 90% times its quantity discount 80% (from 5 units)
		Object[] row = { "iChangeRate", "12", "iQTY", "2", "iPrecision", "2", "cMatGUID", "m1", "cBillType", "020", "dDate", "2026-04-05" };
		// Every call starts from the same row array and overrides only the keys it puts. Rate 12
		// times 2 boxes is 24 units, and 90% times 80% gives 72, returned with three decimals.
		assertEquals("72.000", run("u1", row).put("cCustGUID", "c1").call(SaiDisRateGetFetcher.class, null).form.getReturn());
		// a return of 12 units without a customer: the material's discount from 10 units
		assertEquals("95.000", run("u1", row).put("iChangeRate", "1").put("iQTY", "-12").call(SaiDisRateGetFetcher.class, null).form.getReturn());
		// March: the promotion for all (85%), c1's own from the 10th (90%)
		assertEquals("85.000", run("u1", row).put("cCustGUID", "c1").put("dDate", "2026-03-05").call(SaiDisRateGetFetcher.class, null).form.getReturn());
		// Only the date differs from the previous call, so the date alone chooses between the
		// promotion for all and the customer's own rate.
		assertEquals("90.000", run("u1", row).put("cCustGUID", "c1").put("dDate", "2026-03-15").call(SaiDisRateGetFetcher.class, null).form.getReturn());
	}

	@Test
	void listDefaultsAndBillStateBeforeVerify() throws Exception {
		HostRun r = run("u1");
		// The login fixes the session date, and onFormCreate defaults dDate to the first day of
		// that month. The amount precision goes on the page bus.
		com.meltavan.platform.system.security.service.SecurityService.login("u1", "u1", java.sql.Date.valueOf("2026-03-17"));
		Result c = r.call(SaListCheckPlugin.class, "onFormCreate");
		assertEquals(java.sql.Date.valueOf("2026-03-01").getTime(), ((java.util.Date) c.form.getWidgetValues().get("dDate")).getTime());
		assertEquals("2", c.form.getPageBus().get("amtprecision"));
		// so2 and so1 are refused with the state codes shown, and an unknown id zz gets nobill.
		// The saoutlist action succeeds and drops displayInfo from the bus.
		assertEquals("business_a3scm_sainout.nouncheck", code(run("u1", "cGUID", "so2").action(SaListCheckPlugin.class, "checkVerify")));
		assertEquals("business_a3scm_sainout.nocheck", code(run("u1", "cGUID", "so1").action(SaListCheckPlugin.class, "uncheckVerify")));
		assertEquals("business_a3scm_sainout.nobill", code(run("u1", "cGUID", "zz").action(SaListCheckPlugin.class, "checkVerify")));
		Result ok = run("u1", "cGUID", "zz", "displayInfo", "x").action(SaListCheckPlugin.class, "saoutlist");
		assertNull(ok.error);
		assertFalse(ok.bus.containsKey("displayInfo"));
	}

	@Test
	void storeLookupKeepsToTheUsersStores() throws Exception {
		// With no store right in the session, the code S02 resolves to four setCellValue calls for
		// row 2. Once the right is limited to s1, the same lookup returns null because the store
		// found is s2.
		HostRun r = run("u1", "gridcmd", "list", "rowid", "2", "cellname", "S02").prop("sqlid", "business_a3scm_saout_form.storeRefer");
		assertEquals("PT.wid('list').setCellValue('2','cStoreGUID','s2');PT.wid('list').setCellValue('2','cStoreCode','S02');"
				+ "PT.wid('list').setCellValue('2','cStoreName','Shop');PT.wid('list').setCellValue('2','isOrNotCtrlStore','1');",
				r.call(GridReferFetcher.class, "getSingleReferContent").returned);
		r = run("u1", "gridcmd", "list", "rowid", "2", "cellname", "S02").prop("sqlid", "business_a3scm_saout_form.storeRefer");
		SessUtil.setAttribute("dataright.ASJQX.cStorGUID", "s1");
		assertNull(r.call(GridReferFetcher.class, "getSingleReferContent").returned);
	}

	@Test
	void customerPickFillsHeaderAndRepricesRows() throws Exception {
		HostRun r = run("u1", "cCustGUID", "c1", "cBillType", "020", "dDate", "2026-03-15", "list",
				rows(row("GRID_ROWID", "1", "cMatGUID", "m1", "iOrigPrice", "10", "iChangeRate", "12"), row("GRID_ROWID", "2", "cMatGUID", "m2",
						"iOrigPrice", "100", "iChangeRate", "1"), row("GRID_ROWID", "3", "cMatGUID", "", "iChangeRate", "1")))
				.prop("Custsqlid", "business_a3scm_saout_form.custInfo");
		SessUtil.setAttribute("ipriceprecision", "2");
		SessUtil.setAttribute("dataright.ASJQX.cStorGUID", "s1");
		// setNewAction selects the getCustInfo branch. The log holds one js command that reprices
		// rows 1 and 2 and calls disgridChange with each new and old price, then the department
		// and employee widget values. Row 3 has no material and gets no line.
		r.bus.setNewAction("getCustInfo");
		// m1: c1's promotion 11 a unit, 132 a box; m2: the class price 96 a box, 8 a unit. c1's store s2 is not the user's.
		assertEquals("command: js: PT.wid('list').setCellValue('1','iQuotedPrice','132.00');PT.wid('list').setCellValue('2','iQuotedPrice','8.00');"
				+ "disgridChange(2,1,'iQuotedPrice',132.00,10,'business_a3scm_saout_form');disgridChange(2,2,'iQuotedPrice',8.00,100,'business_a3scm_saout_form');"
				+ "\nwidget cDeptGUID = d1\nwidget cEmpGUID = e1", log(call(r, SAOUT, SASomeInfoFetcher.class, null)));
		r = run("u1", "cMobile", "555-1").prop("EmpMobilesqlid", "business_a3scm_saout_form.empMobile");
		// The mobile lookup fills cEmpGUID from the number alone.
		assertTrue(r.action(SASomeInfoFetcher.class, "getEmpMobile").form.getLog().contains("widget cEmpGUID = e1"));
	}

	/**
	 * Maps each get_<key> property to the query of the same name on the sales-out form, then sets
	 * the action that the plug-in branches on.
	 */
	static HostRun verify(String action, Object... bus) throws Exception {
		HostRun r = run("u1", bus);
		for (String k : new String[] { "CustCred", "LowPrice", "LgstAge", "DebtAMT", "CurrTotal", "SumTotal" }) {
			r.prop("get_" + k, "business_a3scm_saout_form.get_" + k);
		}
		r.bus.setNewAction(action);
		return r;
	}

	@Test
	void lowestPriceCreditLimitAndCreditDays() throws Exception {
		// beforecheck returns a map whose msg joins one bulleted paragraph per failed check. The
		// price 7.96 is below the minimum 8.00, 14 owed plus 201.15 is over the 200 limit, and 41
		// days is past 30. iSuper "1" comes with the seeded super-right setting.
		Map<?, ?> m = (Map<?, ?>) call(verify("beforecheck", "cGUID", "so1"), SAOUT, SaLowPrcCustCreVerifyPlugin.class, null).form.getReturn();
		assertEquals("● 物品 [M001]Pen 每Each销售价格为7.96，低于最低售价8.00。\n\n● 客户应收账款为14.00，加上本单金额201.15后将大于客户的信用额度200.00。\n\n"
				+ "● 客户存在应收账期为41天的应收账款，账期已超过客户信用期（30天）。\n\n继续审核吗？", m.get("msg"));
		assertEquals("1", m.get("iSuper"));
		// The batch variant does not build the message; it ends with an error code.
		assertEquals("business_a3scm_sainout.beforeBatchCheck", code(call(verify("beforeBatchCheck", "cGUID", "so1"), SAOUT, SaLowPrcCustCreVerifyPlugin.class, null)));
		// c1 owes 44 on so2 less 30 on si1; unaudit of si1: the 44 plus its 30 is over a limit of 50; no super-audit right
		HostRun in = verify("beforeuncheck", "cGUID", "si1").sql("update CM_Customer set iCreLimit = 50 where cGUID = 'c1'; update PT_Csgl set realvalue = '' where code = 'A3_SC_SuperRight_sa'");
		// On the sales-in form the bill amount is taken as an absolute value, so 44 plus 30 is 74,
		// over the limit of 50. With the super-right setting blanked, iSuper is "0".
		m = (Map<?, ?>) call(in, "business_a3scm_sain_form", SaLowPrcCustCreVerifyPlugin.class, null).form.getReturn();
		assertEquals("● 客户应收账款为44.00，加上本单金额的绝对值30.00后将大于客户的信用额度50.00。\n\n继续反审核吗？", m.get("msg"));
		assertEquals("0", m.get("iSuper"));
	}

	@Test
	void materialPickFillsTheRow() throws Exception {
		HostRun r = run("u1", "command", "list", "index", "1", "columnId", "M001", "iNoteType", "1", "cCustGUID", "c1", "cBillType", "020", "dDate", "2026-03-15",
				"inflag", "0", "headcStoreGUID", "s1").prop("sqlid", SaData.MAT);
		SessUtil.setAttribute("ipriceprecision", "2");
		SessUtil.setAttribute("iPriceType", "taxprice");
		// Price precision 2 and price type taxprice come from the session.
		String js = (String) r.call(SaMaterialFetcher.class, "getSingleReferContent").returned;
		// c1's promotion: 11 at 90% is 9.90 with tax, 8.76 without; stock in s1 100, 10 frozen; the class's store s1
		for (String cell : new String[] { "'iQuotedPrice','11.00'", "'iDisRate','90'", "'iTaxPrice','9.900000'", "'iUnitPrice','8.76'", "'kucunshuliang','100.00'",
				"'keyongshuliang','90.00'", "'cStoreGUID','s1'", "'isOrNotCtrlStore','0'", "'freeName',''", "setCellAccuracy('1','iQTY','2')" }) {
			assertTrue(js.contains(cell), cell);
		}
		// The script ends with the column-disabling call. An unknown code M009 returns null
		// instead of a script.
		assertTrue(js.endsWith("setDiabledCols(1);"));
		assertNull(run("u1", "command", "list", "index", "1", "columnId", "M009", "iNoteType", "0").prop("sqlid", SaData.MAT)
				.call(SaMaterialFetcher.class, "getSingleReferContent").returned);
	}

	@Test
	void batchMaterialTakesTheOnlyBatchInStock() throws Exception {
		HostRun r = run("u1", "command", "list", "index", "2", "columnId", "M002", "iNoteType", "0", "cCustGUID", "c2", "cBillType", "020", "inflag", "0",
				"headcStoreGUID", "s1").prop("sqlid", SaData.MAT).sql("update PT_Csgl set realvalue = 'y' where code = 'A3_SC_BatchIn';"
						+ "update ST_CurAccount set iCurQuan = 0 where cGUID = 'k4'");
		String js = (String) r.call(SaMaterialFetcher.class, "getSingleReferContent").returned;
		for (String cell : new String[] { "'iTaxRate','0'", "'cBatchGUID','B1'", "'dProduction','2026-01-01'", "'iGuaranteeDays','365'", "'dOverDate','2027-01-01'",
				"'kucunshuliang','30'", "'keyongshuliang','30'", "setCellEditable('2','cBatchGUID',true)", "setCellEditable('2','cUnitGUID',false)" }) {
			assertTrue(js.contains(cell), cell);
		}
	}
}
