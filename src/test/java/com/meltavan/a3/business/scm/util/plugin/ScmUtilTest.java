/*
 * Tests the scm utility plug-ins. RightBeforeSearchPlugin puts the session's data rights on the
 * bus before a query and clears them in doResult. SavePrintCntPlugin checks and increments print
 * counts in a table and column named by the bus. BillBatchCheckPlugin audits or unaudits the bills
 * of a list query and manages the cost adjustments linked to them through CO_RelationDetail.
 * VersionTag takes the ETag from versionInfo.
 */
package com.meltavan.a3.business.scm.util.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.platform.util.HtmlUtil;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import org.junit.jupiter.api.Test;

class ScmUtilTest {
	static final String DATA = "insert into PT_Csgl (code, realvalue) values ('A3_SC_Print_ControlRepeat','y'), ('A3_SC_AutoCheck_costAdjust','n');"
			+ "insert into CM_Material (cGUID, cMatCode, iCalWay) values ('m1','M1',1);"
			+ "insert into PU_CSESettleBill (cGUID, cBillCode, iNumber, cSupGUID, iAuditStatus, iPrintCount) values"
			+ " ('b1','CS001','1','s1',0,0), ('b2','CS002','2','s1',1,2), ('b3','CS003','3','s2',0,0), ('b6','CS006','6','s1',1,0);"
			+ "insert into ST_CSESettleBillAssistLine (cGUID, cSettlebillGUID, cMatGUID, iSettleAmount, iReciveAmount, iSettleObject, cSettleObjectGUID, cSettleObjectLineGUID, cStoreGUID) values"
			+ " ('as1','b1','m1',30,25,'2','r1','l1','st1'), ('as3','b3','m1',8,6,'2','r1','l1','st1');"
			+ "insert into IA_Adjust (cGUID, iAuditStatus) values ('a1',1), ('a3',0);"
			+ "insert into IA_AdjustLine (cGUID, cHeadGUID) values ('a3l1','a3');"
			+ "insert into CO_RelationDetail (cGUID, cCreateType, cSMainID, cDMainID) values ('rd1','1009','b2','a1'), ('rd3','1009','b6','a3');"
			+ "create table T_Print (cGUID varchar(40), iPrinted int); insert into T_Print values ('p1',1), ('p2',0);";

	@Test
	void dataRightsGoOnTheBusForTheQueryOnly() throws Exception {
		SessUtil.setAttribute("dataright.ASJQX.cSupGUID", "s1,s2");
		try {
			RightBeforeSearchPlugin p = new RightBeforeSearchPlugin();
			p.setValue("right_cEmpGUID", "ASJQX;cEmpGUID");
			DataMsgBus bus = new DataMsgBus();
			p.doBeforeQuery(null, bus);
			// The right string "s1,s2" becomes a list. right_cEmpGUID is configured but absent
			// from the session, so it is null, while right_cStorGUID is present as a key without
			// being configured.
			assertEquals("[s1, s2] null true", bus.get("right_cSupGUID") + " " + bus.get("right_cEmpGUID") + " " + bus.containsKey("right_cStorGUID"));
			p.doResult(bus, null, null);
			assertTrue(bus.isEmpty());
		} finally {
			SessUtil.removeAttribute("dataright.ASJQX.cSupGUID");
		}
	}

	@Test
	void repeatPrintIsCheckedAndCounted() throws Exception {
		HostRun run = new HostRun(DATA).put("tablename", "PU_CSESettleBill").put("cGUID", "b1");
		assertNull(run.action(SavePrintCntPlugin.class, "checkRepeat").form.getReturn());
		// b1 has count 0 and passes. b2 has 2 and returns ControlRepeat; countname makes the check
		// read iPrinted instead.
		assertEquals("ControlRepeat", run.put("cGUID", "b2").action(SavePrintCntPlugin.class, "checkRepeat").form.getReturn());
		// the count column the bus names
		assertEquals("ControlRepeat", new HostRun(DATA).put("tablename", "T_Print").put("countname", "iPrinted").put("cGUID", "p1").action(SavePrintCntPlugin.class, "checkRepeat").form.getReturn());
		assertNull(new HostRun(DATA).put("tablename", "T_Print").put("countname", "iPrinted").put("cGUID", "p2").action(SavePrintCntPlugin.class, "checkRepeat").form.getReturn());
		// The words tablename, countname and cGUIDs in the SQL are filled from the bus, and
		// loadsql reads back b2's new count, 2 plus 1.
		run.prop("sql", "update tablename set countname = isnull(countname, 0) + 1, cTimeStamp = ? where cGUID = 'cGUIDs'")
				.prop("loadsql", "select iPrintCount from tablename where cGUID = ?");
		assertEquals("3", run.action(SavePrintCntPlugin.class, "savePrintCount").form.getReturn());
		run.props.put("sql", "update tablename set countname = isnull(countname, 0) + 1, cTimeStamp = ? where cGUID in (cGUIDs)");
		// The in-list form raises b1 and b3 from 0 to 1, so ordered by id the counts read 1, 3, 1.
		run.put("cGUID", "").put("cGUIDs", "b1,b3").action(SavePrintCntPlugin.class, "savePrintCount");
		assertEquals("[{iPrintCount=1}, {iPrintCount=3}, {iPrintCount=1}]", HostRun.rows("select iPrintCount from PU_CSESettleBill where cGUID <> 'b6' order by cGUID").toString());
	}

	private static BillBatchCheckPlugin batch(String action, String status) {
		// A batch plug-in over the bill list, filtered to one audit status.
		BillBatchCheckPlugin p = new BillBatchCheckPlugin();
		p.setValue("searchid", "business_a3scm_CSESettle_list.billList");
		p.setValue("action", action);
		p.setValue("filtercondition", "iAuditStatus:" + status);
		return p;
	}

	@Test
	void batchUnauditDropsTheUnauditedAdjustmentsOfEachBill() throws Exception {
		HostRun run = new HostRun(DATA);
		AbstractForm form = new AbstractForm("list");
		// b2 is refused because its adjustment a1 is audited, and the message is logged. b6 is
		// unaudited and its unaudited adjustment a3 is deleted, which leaves one bill done and
		// only a1.
		batch("batchUncheck", "1").doSubmitAction(form, run.bus);
		assertEquals("完成1张", form.getReturn());
		assertTrue(form.getLog().get(1).contains("CS002:该受托代销结算单关联的成本调整单已进行了审核"));
		assertEquals("[{cGUID=a1}]", HostRun.rows("select cGUID from IA_Adjust").toString());
		assertTrue(AbstractForm.getSubmitted().contains("submit business_a3scm_CSESettle_form action=batchUncheck state=null cGUID=b6 flag=true"));
	}

	@Test
	void batchAuditOfTheRightsBillsMakesTheirAdjustments() throws Exception {
		HostRun run = new HostRun(DATA);
		AbstractForm form = new AbstractForm("list");
		BillBatchCheckPlugin p = batch("batchcheck", "0");
		// With the right limited to s2 only b3 is picked. Its adjustment line is 8 settled less 6
		// received, which is 2.
		p.mountPlugin(new RightBeforeSearchPlugin());
		SessUtil.setAttribute("dataright.ASJQX.cSupGUID", "s2");
		try {
			p.doSubmitAction(form, run.bus);
		} finally {
			SessUtil.removeAttribute("dataright.ASJQX.cSupGUID");
		}
		assertEquals("完成1张", form.getReturn());
		// only s2's bill: its settled amount less the received one
		assertEquals("[{cRemark=受托代销结算成本调整 CS003, iAMT=2.000000}]",
				HostRun.rows("select a.cRemark, l.iAMT from IA_Adjust a join IA_AdjustLine l on l.cHeadGUID = a.cGUID where a.iAuto = 1").toString());
	}

	@Test
	void versionTagSetsTheETag() throws Exception {
		new HostRun(DATA, "insert into versionInfo values ('7.2.1')");
		// Constructing VersionTag reads the version row and sets the ETag.
		new VersionTag();
		assertEquals("7.2.1", HtmlUtil.getETag());
	}
}
