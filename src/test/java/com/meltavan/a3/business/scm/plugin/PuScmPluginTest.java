/*
 * Tests the purchase plug-ins on the PuData.DATA seed, each with a fresh HostRun. The settlement
 * dialog saves its lines to a temporary table under the key it returns. The barcode plug-ins look
 * up a material and fill the scanned grid row. The price plug-in compares line prices with the
 * highest purchase price and checks a supervisor password. Form ids and new actions on the bus
 * choose which branch each plug-in takes.
 */
package com.meltavan.a3.business.scm.plugin;

import static com.meltavan.a3.business.pu.plugin.PuData.DATA;
import static com.meltavan.a3.business.pu.plugin.PuData.code;
import static com.meltavan.a3.business.pu.plugin.PuData.log;
import static com.meltavan.a3.business.pu.plugin.PuData.onForm;
import static com.meltavan.a3.business.pu.plugin.PuData.row;
import static com.meltavan.a3.business.pu.plugin.PuData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The purchase plug-ins of package scm: settlement dialog, barcodes, highest purchase price. */
class PuScmPluginTest {

	@Test
	void settlementDialogKeepsItsLines() throws Exception {
		HostRun run = new HostRun(DATA).put("cGUID", "pi1").put("list", rows(row("GRID_COLUMNNUM", "1", "cSettleTypeGUID", "cash", "iAMT", "100"),
				row("GRID_COLUMNNUM", "2", "cSettleTypeGUID", "bank", "iAMT", "126", "cPayBankActNub", "6222-01")));
		// lines of an earlier dialog (no date) are not touched
		String key = (String) run.action(SettleSaveLinePlugin.class, "saveTemp").form.getReturn();
		assertEquals("[{cHeadGUID=pi1, iNumber=1, iAMT=100.000000}, {cHeadGUID=pi1, iNumber=2, iAMT=126.000000}]",
				HostRun.rows("select cHeadGUID, iNumber, iAMT from TMP_A3_StkRecordPayLine where cTimeStamp = ? order by iNumber", key).toString());
		assertEquals(4, HostRun.rows("select 1 from TMP_A3_StkRecordPayLine").size());
	}

	@Test
	void barcodeFindsMaterial() throws Exception {
		HostRun run = new HostRun(DATA).put("cbarcode", "690002").put("matsqlid", "business_a3scm_puin_form.getMatByBarcode");
		assertEquals("Nut", ((Map<?, ?>) run.call(BarcodeInputDealPlugin.class, null).form.getReturn()).get("cMatName"));
		// An empty barcode returns the string "0" instead of a map.
		assertEquals("0", run.put("cbarcode", "").call(BarcodeInputDealPlugin.class, null).form.getReturn());
	}

	@Test
	void barcodeFillsTheScannedRow() throws Exception {
		// 24 bolts scanned: 2 boxes, Acme's 110.00 a box is 9.17 a piece, 13 % tax; 100 in stock
		HostRun run = new HostRun(DATA).put("barcodeid", "690001").put("cSupGUID", "s1").put("iNoteType", "2").put("cStoreGUID", "st1")
				.put("list", rows(row("GRID_ROWID", "r1", "barcodeid", "690001", "cMatGUID", "m1", "iQTY", "24"), row("GRID_ROWID", "r2", "barcodeid", "690002", "cMatGUID", "m2")));
		// Only r1 matches the scanned barcode. 24 pieces at a rate of 12 make 2 boxes, and 110
		// divided by 12 is 9.1667, shown as 9.17. 9.17 times 1.13 is 10.3621.
		run.bus.setNewAction("barcodeupdate");
		String s = log(onForm(run, "business_a3scm_puin_form", BarCodeAndRelationPlugin.class, null));
		assertTrue(s.contains("setCellValue('r1','cUnitGUID','u1,pcs');PT.wid('list').setCellValue('r1','iQuotedPrice','9.17');PT.wid('list').setCellValue('r1','iUnitPrice','9.1700');"
				+ "PT.wid('list').setCellValue('r1','iTaxPrice','10.362100000000');PT.wid('list').setCellValue('r1','kucunshuliang','100.00');"));
		// The recalculation call receives the unrounded 9.166666666667, and the script ends with
		// the total recalculation.
		assertTrue(s.endsWith("caculatebycolName(PT.wid('list'),2,r1,'iQuotedPrice',9.166666666667,0.0,'business_a3scm_puin_form');PT.wid('list').getObj().calcHj();]") && !s.contains("'r2'"));
	}

	@Test
	void pricesAboveTheHighestPurchasePrice() throws Exception {
		HostRun run = new HostRun(DATA).prop("sql", "business_a3scm_puin_form.comparePrice").put("cGUID", "pi1");
		run.bus.setNewAction("comparePrice");
		// the nut at 3.00 a piece against 0.50; the bolt at 100 a box is under 105
		assertEquals("Nut[M002] 价格为3.00（每pcs）超过最高进价0.50（每pcs）", onForm(run, "business_a3scm_puin_form", ComPareMaxPricePlugin.class, null).form.getReturn());
		assertNull(onForm(run, "business_a3scm_puout_form", ComPareMaxPricePlugin.class, null).form.getReturn());
		run.bus.setNewAction("beforeBatchCheck");
		// beforeBatchCheck reports an error code instead of a message. A line with a zero change
		// rate yields the isZore code.
		assertEquals("business_a3scm_puinlist.beforeBatchCheckOverMaxPrice", code(onForm(run, "business_a3scm_puin_form", ComPareMaxPricePlugin.class, null)));
		run.sql("update ST_StkRecordLine set iChangeRate = 0 where cGUID = 'l1'");
		assertEquals("a3scm_puin_grid.isZore", code(onForm(run, "business_a3scm_puin_form", ComPareMaxPricePlugin.class, null)));
	}

	@Test
	void supervisorPassword() throws Exception {
		HostRun run = new HostRun(DATA).put("superRightType", "A3_SC_SupervisorPwd").put("cAuthPwd", "k9");
		// The password k9 passes for this right type, and k8 gives norights.
		assertEquals("pass", run.action(ComPareMaxPricePlugin.class, "verify").form.getReturn());
		assertEquals("norights", run.put("cAuthPwd", "k8").action(ComPareMaxPricePlugin.class, "verify").form.getReturn());
	}
}
