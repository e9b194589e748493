/*
 * Tests the purchase report plugins. as() builds a HostRun on the shared purchase data, puts
 * key/value pairs on it and logs a user in on a fixed date. Each test then calls a plugin and
 * matches its logged output, mostly by substring. Session keys are cleared around every test so
 * that dates or a period left by one test cannot steer the next.
 */
package com.meltavan.a3.business.scmreport.plugin;

import static com.meltavan.a3.business.pu.plugin.PuData.DATA;
import static com.meltavan.a3.business.pu.plugin.PuData.log;
import static com.meltavan.a3.business.pu.plugin.PuData.onForm;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.SessUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The purchase reports (018) on the shared purchase data: audited pi2 (March, 36 in), po1 (March, 6 back), ci1 (February, 3 settled). */
class PuReportTest {

	/**
	 * kv is read in key/value pairs; an odd length throws ArrayIndexOutOfBoundsException at kv[i +
	 * 1].
	 */
	static HostRun as(String user, String... kv) throws Exception {
		HostRun run = new HostRun(DATA);
		for (int i = 0; i < kv.length; i += 2) {
			run.put(kv[i], kv[i + 1]);
		}
		SecurityService.login(user, user, java.sql.Date.valueOf("2026-03-18"));
		return run;
	}

	/**
	 * Running on both sides means values neither come from earlier tests nor leak to later ones.
	 */
	@BeforeEach
	@AfterEach
	void forgetSession() {
		// the history report keeps its dates and period in the session
		for (String k : new String[] { "dDateLower", "dDateUpper", "ma_persat_period" }) {
			SessUtil.removeAttribute(k);
		}
	}

	@Test
	void historyByMonth() throws Exception {
		// Period 3 gives one column per month, keyed by the month's first day, with an amount
		// column beside each quantity column for this user.
		String s = log(as("u1", "dDateLower", "2026-02-01", "dDateUpper", "2026-03-31", "ma_persat_period", "3").call(PuReportDynamicGridPlugin.class, null));
		assertTrue(s.contains("iTotal20260201(#cspan,采购金额 accuracy=U3_ST_AMTPrecision") && s.contains("iUnitQTY20260301(2026-03-01到2026-03-31,采购数量"));
		assertTrue(s.contains("cMatCode=M001, cMatName=Bolt, cSpec=M8, cMUnitName=pcs, iPrecision=2, iUnitQTY20260201=0.00, iTotal20260201=0.00, iUnitQTY20260301=30.00,"
				+ " iTotal20260301=282.50}, {cSupGUID=s2"));
		// The last row is the totals row, marked in GRID_COLUMNNUM.
		assertTrue(s.endsWith("{iUnitQTY20260201=3.00, iTotal20260201=175.50, iUnitQTY20260301=30.00, iTotal20260301=282.50, iPrecision=2, GRID_COLUMNNUM=合计}]]"));
	}

	@Test
	void historyWithoutPeriodOrPriceRight() throws Exception {
		// no period on the bus or in the session: monthly; without the price right no amount columns
		String s = log(as("u3", "dDateLower", "2026-03-01", "dDateUpper", "2026-04-10").call(PuReportDynamicGridPlugin.class, null));
		// The last month column is cut off at the upper bound of the range rather than at the
		// month's end.
		assertTrue(s.contains("header[iUnitQTY20260301(2026-03-01到2026-03-31,采购数量") && s.contains("iUnitQTY20260401(2026-04-01到2026-04-10,采购数量") && !s.contains("(#cspan"));
		// weeks end on Sunday
		s = log(as("u1", "dDateLower", "2026-02-25", "dDateUpper", "2026-03-10", "ma_persat_period", "1").call(PuReportDynamicGridPlugin.class, null));
		// The first week column runs from the lower bound to the first Sunday; later columns are
		// keyed by their Monday.
		assertTrue(s.contains("2026-02-25到2026-03-01") && s.contains("iUnitQTY20260302=36.00, iTotal20260302=339.00, iUnitQTY20260309=0.00"));
	}

	@Test
	void statisticsByDimension() throws Exception {
		// Dimension 4 gives one row per supplier.
		assertTrue(log(as("u1", "number", "4").call(PuReportCountDynamicGridPlugin.class, null)).contains("[{cGUID=s1, cSupGUID=s1, iPrecision=6, cSupName=Acme, cSupCode=S001,"
				+ " cSupClassCode=S1, cSupClassName=Local, iUnitQTY=30.000000, iTotal=282.500000, iSettleQTY=0, iSettleTotal=0}, {cGUID=s2,"));
		// no dimension: supplier and material; the store dimension takes the settled lines' store
		assertTrue(log(as("u1").call(PuReportCountDynamicGridPlugin.class, null)).contains("{cGUID=s2m3, cSupGUID=s2, cMatGUID=m3,"));
		// Dimension 8 gives one row per store.
		assertTrue(log(as("u1", "number", "8").call(PuReportCountDynamicGridPlugin.class, null)).contains("{cGUID=st2, iPrecision=6, cStoreGUID=st2, cStoreName=Yard,"
				+ " cStoreCode=W2, iUnitQTY=4.000000, iTotal=234.000000, iSettleQTY=3.000000, iSettleTotal=175.500000}"));
	}

	@Test
	void reportListsHidePrices() throws Exception {
		// u3 gets the three amount columns hidden; u4 gets no commands.
		assertEquals("[command: grid list: setColumnHidden('iPuAMT',true); setColumnHidden('iReturnAMT',true); setColumnHidden('iFactAMT',true);]",
				log(onForm(as("u3"), "business_a3scm_scmreport_puOutReturn_form", PusearchDisPlayInfoGetForListPlugin.class, null)));
		assertEquals("[]", log(onForm(as("u4"), "business_a3scm_scmreport_puOutReturn_form", PusearchDisPlayInfoGetForListPlugin.class, null)));
	}

	@Test
	void userDefinedLabels() throws Exception {
		// The SQL doubles the quote, and only f1's rows apply: c4 belongs to f2, and cRemark
		// yields no script.
		HostRun run = as("u1").prop("formatForm", "f1").sql("insert into CM_FormatConfig (cGUID, cFormID, cItemGUID, cItemVName) values ('c1','f1','cDefine1','Lot'),"
				+ " ('c2','f1','cRemark','Remark'), ('c3','f1','list.cDefine2','Buyer''s ref'), ('c4','f2','cDefine3','x')");
		// The apostrophe taken from the table is escaped with a backslash inside the script
		// string.
		assertEquals("[js: if(w('cDefine1.label')){w('cDefine1.label').set('Lot');}if(w('list.cDefine2.label')){w('list.cDefine2.label').set('Buyer\\'s ref');}]",
				log(run.call(CreateDefineByFormatFormPlugin.class, null)));
	}

	@Test
	void defaultDateRange() throws Exception {
		HostRun run = as("u1");
		run.call(GetdStartAndEndDatePlugin.class, null);
		// The widget values are converted to java.sql.Date so they print as plain dates.
		assertEquals("[2026-01-01, 2026-03-31]", run.bus.getForm().getWidgetValues().values().stream().map(d -> new java.sql.Date(((java.util.Date) d).getTime()).toString()).toList().toString());
		// With a lower date already on the bus, the plugin sets only one widget value.
		assertEquals(1, as("u1", "dDateLower", "2026-02-01").call(GetdStartAndEndDatePlugin.class, null).form.getWidgetValues().size());
	}
}
