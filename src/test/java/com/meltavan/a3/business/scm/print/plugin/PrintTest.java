/*
 * Tests the print plug-ins on seeded settlement bills. BatchPrintCountPlugin returns the ids of
 * unprinted bills joined to the repeat-control flag. PrintGeneralPlugin is driven by repeated
 * doSubmitAction calls that share a printsess session key. The first call prepares the session,
 * later calls with print controls return one bill's head data or a page of XML, and printremove
 * drops the session attribute. HostRun.main replays the same sequence from command-line arguments.
 */
package com.meltavan.a3.business.scm.print.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.a3.business.scm.util.plugin.RightBeforeSearchPlugin;
import com.meltavan.platform.example.ExampleHost;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrintTest {
	static final String DATA = "insert into PT_Csgl (code, realvalue) values ('A3_SC_Print_ControlRepeat','y'), ('A3_Print_Company','Meltavan');"
			+ "insert into CM_Material (cGUID, cMatCode, cName) values ('m1','M1','Tea');"
			+ "insert into PU_CSESettleBill (cGUID, cBillCode, iPrintCount, cSupGUID) values ('b1','CS001',0,'sp1'), ('b2','CS002',2,'sp2'), ('b3','CS003',null,'sp2');"
			+ "insert into PU_CSESettleBillLine (cGUID, cHeadGUID, iNumber, cMatGUID, iUnitQTY, iTotal) values ('b1l1','b1',1,'m1',10,33.9), ('b1l2','b1',2,'m1',2,6.78),"
			+ " ('b2l1','b2',1,'m1',1,3.39);"
			+ "insert into PT_BillPrintInfo values ('pi1','CSESettle','acc1','pat1','business_a3scm_CSESettle_print.head','business_a3scm_CSESettle_print.lines');";

	@Test
	void unprintedBillsAndTheRepeatFlag() throws Exception {
		HostRun run = new HostRun(DATA).prop("listSqlid", "business_a3scm_CSESettle_list.billList");
		// b1, with a count of 0, and b3, with null, are unprinted; the flag "yes" follows the
		// setting 'y'.
		assertEquals("'b1','b3'$yes", run.call(BatchPrintCountPlugin.class, null).form.getReturn());
		// a user with rights to sp2 only gets sp2's bills: the rights are bound before the result hooks drop them
		ExampleHost.MOUNTS.add(RightBeforeSearchPlugin.class.getName());
		SessUtil.setAttribute("dataright.ASJQX.cSupGUID", "sp2");
		try {
			assertEquals("'b3'$yes", run.call(BatchPrintCountPlugin.class, null).form.getReturn());
		} finally {
			SessUtil.removeAttribute("dataright.ASJQX.cSupGUID");
		}
		// The same list with the setting changed to 'n' ends in "no".
		assertEquals("'b1','b3'$no", new HostRun(DATA, "update PT_Csgl set realvalue = 'n'").prop("listSqlid", "business_a3scm_CSESettle_list.billList")
				.call(BatchPrintCountPlugin.class, null).form.getReturn());
	}

	// one submit of the print plug-in; the page sends its print controls as values too
	private static Map<?, ?> print(PrintGeneralPlugin p, String... controls) {
		// Each control pair goes on the bus both as control info and as a plain value, as the page
		// sends it.
		DataMsgBus bus = new DataMsgBus();
		bus.put("print_tplcode", "CSESettle");
		bus.put("notRepeatGUIDs", "b2,b1");
		for (int i = 0; i < controls.length; i += 2) {
			bus.setControlInfo(controls[i], controls[i + 1]);
			bus.put(controls[i], controls[i + 1]);
		}
		AbstractForm form = new AbstractForm("print");
		p.doSubmitAction(form, bus);
		return (Map<?, ?>) form.getReturn();
	}

	@Test
	void billsArePreparedPagedAndPrinted() throws Exception {
		new HostRun(DATA);
		PrintGeneralPlugin p = new PrintGeneralPlugin();
		p.setValue("listSqlid", "business_a3scm_CSESettle_list.printList");
		Map<?, ?> prepared = print(p);
		String sess = (String) prepared.get("printsess");
		// The first call without controls prepares the session and reports two accounts for the
		// two picked bills.
		assertEquals("account 2", prepared.get("printtype") + " " + prepared.get("printaccountnum"));
		// the second bill (b2): its head and line from the session's parameters
		Map<?, ?> first = print(p, "pt_control_printsess", sess, "pt_control_acctIndex", "1");
		assertEquals("b2 1 1", first.get("cGUID") + " " + first.get("printpages") + " " + first.get("printtotalrows"));
		// Page 2 of 2 holds b2's line, M1, Tea, quantity 1. The company setting is wrapped in
		// brackets, and the page info reads "2-2".
		String xml = (String) print(p, "pt_control_printsess", sess, "pt_control_printpages", "2", "pt_control_printcurpage", "2").get("data");
		assertTrue(xml.contains("<Cell><Data>M1</Data></Cell><Cell><Data>Tea</Data></Cell><Cell><Data>1.000000</Data></Cell>"), xml);
		assertTrue(xml.contains("<Cell><Data>Print_Company</Data></Cell><Cell><Data>【Meltavan】</Data></Cell>"), xml);
		assertTrue(xml.contains("<Cell><Data>PrintPageInfo</Data></Cell><Cell><Data>2-2</Data></Cell>"), xml);
		print(p, "pt_control_printsess", sess, "pt_control_printremove", "1");
		// After the remove control the session attribute is gone.
		assertNull(SessUtil.getAttribute(sess));
	}

	@Test
	void oneRunPreparesPagesAndRemoves(@TempDir File dir) throws Exception {
		File data = new File(dir, "data.sql");
		Files.writeString(data.toPath(), DATA);
		// Each --then step passes the key through the @printsess reference. The final check pulls
		// the numeric key out of the output to confirm that it was removed.
		String sess = "pt_control_printsess=@printsess";
		String out = HostRun.main("--db", "mem:print", "--sql", data.getPath(), "--prop", "listSqlid=business_a3scm_CSESettle_list.printList",
				PrintGeneralPlugin.class.getName(), "doSubmitAction", "print_tplcode=CSESettle", "notRepeatGUIDs=b2,b1",
				"--then", "--control", sess, "doSubmitAction", sess, "pt_control_acctIndex=1",
				"--then", "--control", sess, "--control", "pt_control_printpages=2", "--control", "pt_control_printcurpage=2", "doSubmitAction", sess,
				"--then", "--control", sess, "--control", "pt_control_printremove=1", "doSubmitAction", sess);
		// page 2 of 2: b2's head (from the sql prepare kept) and line
		assertTrue(out.contains("<Data>Tea</Data></Cell><Cell><Data>1.000000</Data>") && out.contains("<Data>PrintPageInfo</Data></Cell><Cell><Data>2-2</Data>")
				&& out.contains("<Data>cBillCode</Data></Cell><Cell><Data>CS002</Data>"), out);
		assertNull(SessUtil.getAttribute(out.replaceAll("(?s).*?printsess=(\\d+).*", "$1")));
	}

	@Test
	void previewStartsAtTheFirstBillWithLines() throws Exception {
		new HostRun(DATA);
		PrintGeneralPlugin p = new PrintGeneralPlugin();
		p.setValue("listSqlid", "business_a3scm_CSESettle_list.printList");
		Map<?, ?> view = print(p, "pt_control_printview", "1");
		// Preview reports 2 pages and the pattern from the print-info row.
		assertEquals("2 pat1", view.get("printpages") + " " + view.get("cPatternGUID"));
		Map<?, ?> page = print(p, "pt_control_printviewAfter", "1", "pt_control_printsess", (String) view.get("printsess"), "pt_control_printpages", "2",
				"pt_control_printcurpage", "1");
		// Page 1 after preview is b1, the first bill with lines.
		assertTrue(page.get("cGUID").equals("b1") && page.get("data").toString().contains("<Data>CS001</Data>"));
		// repeat control on and nothing picked
		DataMsgBus bus = new DataMsgBus();
		try {
			p.doSubmitAction(new AbstractForm("print"), bus);
			// Thrown only if doSubmitAction returns, so an empty bus must raise the
			// BusinessException with the empty-result message.
			throw new AssertionError("no error");
		} catch (BusinessException e) {
			assertEquals("查询结果集为空。", e.getMessage());
		}
	}
}
