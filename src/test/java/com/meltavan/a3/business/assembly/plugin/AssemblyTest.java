/*
 * Covers three plugins of the assembly bill. AssemblyPlugin's actions are save, preparemodify,
 * delete, check and uncheck; check creates stock records and uncheck removes them. ComputePlugin
 * prices the part rows and the head row of the grid. CheckAssemblyInOutcGUIDPlugin finds the stock
 * record linked to an assembly bill. DATA seeds one in-memory database per HostRun, and rows()
 * turns compact "key=value" specs into grid rows with a GRID_COLUMNNUM. code() reduces a result's
 * error to a comparable string, and bills() reads back the stock records joined to a bill's lines.
 * Tests that chain actions reuse one HostRun, so its database and bus state carry from call to
 * call.
 */
package com.meltavan.a3.business.assembly.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.platform.example.ExampleHost.Result;
import com.meltavan.platform.exception.CodeException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class AssemblyTest {
	// a1: assembly (074) of 2 P from 8 A (store s1) and 16 B (batch B-1, store s2); a2: disassembly (075) of 1 P by u9
	static final String DATA = "insert into PT_Csgl (code, realvalue) values ('U3_ST_AutoCheck_StkAssembly','y'), ('U3_ST_AutoNew_StkAssembly','n'),"
			+ " ('U3_ST_AltSelf_StkAssembly','n'), ('U3_ST_AutoCheck_ComOut','y'), ('U3_ST_AutoCheck_ComIn','n'), ('U3_ST_PricePrecision','2'),"
			+ " ('U3_ST_AMTPrecision','2'), ('A3_SC_BatchCheck','y');"
			+ "insert into CO_SysInit (cGUID, cSubSysCode, iInitState, iYear, iMonth) values ('sc','SC','1',2026,1);"
			+ "insert into GL_Currency (cGUID, iNative) values ('c1',1), ('c2',0);"
			+ "insert into CO_InOutType (cGUID, iRsFlag) values ('t_in',1), ('t_out',0);"
			+ "insert into CM_Unit (cGUID, cName) values ('u1','pcs'), ('u2','box');"
			+ "insert into CM_Storehouse (cGUID, cCode, cName, iCtrlStoreQTY) values ('s1','S1','Main',0), ('s2','S2','Parts',1);"
			+ "insert into CM_Material (cGUID, cMatCode, cMatName, iAssembly, iBatchFlag, iCalWay) values ('P','P01','Desk',1,0,2),"
			+ " ('A','A01','Leg',0,0,2), ('B','B01','Screw',0,1,2), ('X','X01','Lamp',0,0,2);"
			+ "insert into ST_CurAccount (cGUID, cStoreGUID, cMatID, cBatchGUID, iCurQuan) values ('ca1','s2','B','B-1',100);"
			+ "insert into IA_GeneralLedger (cGUID, cStoreGUID, cMatGUID, iQTY, iAMT) values ('g1','s1','A',60,600), ('g2','s2','A',40,450);"
			+ "insert into ST_Assembly (cGUID, cBillType, dDate, cCurGUID, iCurRate, cInTypeID, cOutTypeID, iAuditStatus, cCreatorGUID)"
			+ " values ('a1','074','2026-03-05','c1',1,'t_in','t_out',0,'u1'), ('a2','075','2026-03-06','c1',1,'t_in','t_out',0,'u9');"
			+ "insert into ST_AssemblyLine (cGUID, cHeadGUID, iType, cMatGUID, cStoreGUID, iUnitQTY, iQTY, iAMT, cBatchGUID) values"
			+ " ('a1l0','a1',1,'P','s1',2,2,112,null), ('a1l1','a1',null,'A','s1',8,8,80,null), ('a1l2','a1',null,'B','s2',16,16,32,'B-1'),"
			+ " ('a2l0','a2',1,'P','s1',1,1,50,null), ('a2l1','a2',null,'A','s1',4,4,40,null), ('a2l2','a2',null,'B','s2',8,8,10,'B-1');";

	// rows of "key=value;key=value"
	static List<Map<String, Object>> rows(String... specs) {
		// GRID_COLUMNNUM counts rows from 1 in list order, and a spec key of the same name would
		// overwrite it.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (String spec : specs) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("GRID_COLUMNNUM", String.valueOf(list.size() + 1));
			// Each pair splits at its first '=', so "iMUnitPrice=" gives an empty string and each
			// non-empty pair must contain '='. An empty spec yields a row holding only
			// GRID_COLUMNNUM, which stands for a blank grid row.
			for (String kv : spec.split(";")) {
				if (!kv.isEmpty()) {
					row.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
				}
			}
			list.add(row);
		}
		return list;
	}

	static final String[] BILL = { "cMatGUID=P;cMatName=Desk;cStoreGUID=s1;iMUnitPrice=56;iUnitPrice=56",
			"cMatGUID=A;cMatName=Leg;cStoreGUID=s1;iMUnitPrice=;iUnitPrice=10",
			"cMatGUID=B;cMatName=Screw;cStoreGUID=s2;cBatchGUID=B-1;inflag=0;isOrNotCtrlStore=0", "" };

	static String code(Result r) {
		// A result with no error gives the string "null", so a passing action shows up readably in
		// the assertion message.
		return r.error instanceof CodeException ? ((CodeException) r.error).getErrorCode() : String.valueOf(r.error);
	}

	static Result save(String type, String date, String... bill) throws Exception {
		return new HostRun(DATA).put("cBillType", type).put("dDate", date).put("list", rows(bill)).action(AssemblyPlugin.class, "save");
	}

	@Test
	void saveDropsBlankRowsAndSendsTheTypes() throws Exception {
		Result r = save("074", "2026-03-05", BILL);
		assertNull(r.error);
		// Exactly three values are sent: the native currency and the two in/out types.
		assertEquals("{cCurGUID=c1, cInTypeID=t_in, cOutTypeID=t_out}", r.bus.getSent().toString());
		assertEquals(3, r.bus.getList("list").size());
		assertNull(((Map) r.bus.getList("list").get(1)).get("iUnitPrice"));
		assertTrue(r.form.getLog().contains("pagebus autocheckAssflag = 1"));
		// Each refusal has its own code: a date before the start period, batch-tracked B without a
		// batch, A without a store, and a 075 bill whose only material X has iAssembly 0.
		assertEquals("st_assembly.scDateWrong", code(save("074", "2025-12-31", BILL)));
		assertEquals("st_assembly.cBatchGUID", code(save("074", "2026-03-05", BILL[0], BILL[1], "cMatGUID=B;cMatName=Screw;cStoreGUID=s2")));
		assertEquals("st_assembly.nullstore", code(save("074", "2026-03-05", BILL[0], "cMatGUID=A;cMatName=Leg")));
		assertEquals("st_assembly.noiAssemblyMaterial", code(save("075", "2026-03-05", "cMatGUID=X;cMatName=Lamp;cStoreGUID=s1")));
		// a batch out of a store without its stock (074 checks the parts)
		assertEquals("business_a3scm_sainout.overZeroStore", code(save("074", "2026-03-05", BILL[0], BILL[2].replace("B-1", "B-2"))));
	}

	@Test
	void onlyTheCreatorMayEditOrDeleteAnUnauditedBill() throws Exception {
		// The run's user may prepare a1, created by u1, but not a2, created by u9. An unknown
		// cGUID is answered with overdateRecord.
		assertNull(new HostRun(DATA).put("cGUID", "a1").action(AssemblyPlugin.class, "preparemodify").error);
		assertEquals("st_assembly.notAllowToUpdateAssembly", code(new HostRun(DATA).put("cGUID", "a2").action(AssemblyPlugin.class, "preparemodify")));
		assertEquals("st_assembly.notAllowToDeleteAssembly", code(new HostRun(DATA).put("cGUID", "a2").action(AssemblyPlugin.class, "delete")));
		assertEquals("st_assembly.overdateRecord", code(new HostRun(DATA).put("cGUID", "gone").action(AssemblyPlugin.class, "delete")));
		// Once every bill is audited, modify, delete and check are refused. uncheck on the
		// unaudited a1 is refused too.
		String audited = "update ST_Assembly set iAuditStatus = 1;";
		assertEquals("st_assembly.updateState", code(new HostRun(DATA, audited).put("cGUID", "a1").action(AssemblyPlugin.class, "preparemodify")));
		assertEquals("st_assembly.notDelete", code(new HostRun(DATA, audited).put("cGUID", "a1").action(AssemblyPlugin.class, "delete")));
		assertEquals("st_assembly.iAuditStatus1", code(new HostRun(DATA, audited).put("cGUID", "a1").action(AssemblyPlugin.class, "check")));
		assertEquals("st_assembly.iAuditStatus0", code(new HostRun(DATA).put("cGUID", "a1").action(AssemblyPlugin.class, "uncheck")));
	}

	@Test
	void auditMakesTheStockBillsAndUnauditDeletesThem() throws Exception {
		HostRun run = new HostRun(DATA).put("cGUID", "a1").put("cBillType", "074");
		Result r = run.action(AssemblyPlugin.class, "check");
		assertNull(r.error);
		// one out bill per part store (each checked once), one in bill for the desk
		assertEquals("[050 05004 0 s1 A 00000001, 050 05004 0 s2 B 00000002, 040 04004 1 s1 P 00000003]", bills("a1"));
		assertEquals(3, ((List) r.form.getReturn()).size());
		// The bus keeps the number of the last record generated, 00000003.
		assertEquals("00000003", r.bus.getString("iNumber"));
		assertEquals("u1", HostRun.rows("select cAuditorGUID from ST_Assembly where cGUID = 'a1'").get(0).get("cAuditorGUID"));
		Result dis = run.put("cGUID", "a2").put("cBillType", "075").action(AssemblyPlugin.class, "check");
		assertNull(dis.error);
		// Disassembly reverses the directions. P goes out on a 050 record with business type
		// 05005, and each part comes in on a 040 record with 04005, against 05004 and 04004 for
		// 074.
		assertEquals("[050 05005 0 s1 P 00000004, 040 04005 1 s1 A 00000005, 040 04005 1 s2 B 00000006]", bills("a2"));
		run.sql("update ST_Assembly set iAuditStatus = 1;");
		Result un = run.put("cGUID", "a1").put("cBillType", "074").action(AssemblyPlugin.class, "uncheck");
		assertNull(un.error);
		assertEquals("[]", bills("a1"));
		// Only a2's three records remain out of the six, and a1's line links are cleared to empty
		// strings rather than null.
		assertEquals(3, HostRun.rows("select 1 from ST_StkRecord").size());
		assertEquals("", HostRun.rows("select cStkID from ST_AssemblyLine where cGUID = 'a1l2'").get(0).get("cStkID"));
		assertTrue(un.form.getLog().contains("widget cAuditorGUID = "));
	}

	// the stock bills linked to the lines of an assembly bill: type, business type, in/out, store, material, number
	static String bills(String head) {
		List<String> out = new ArrayList<String>();
		for (Map<String, Object> m : HostRun.rows("select r.cBillType, r.cBusType, r.iRSFlag, r.cStoreGUID, l.cMatGUID, r.iNumber from ST_AssemblyLine a"
				+ " join ST_StkRecordLine l on l.cGUID = a.cStkLineID join ST_StkRecord r on r.cGUID = a.cStkID and r.cGUID = l.cHeadGUID"
				+ " where a.cHeadGUID = ? order by r.iNumber", head)) {
			// Each row's values are joined with spaces once the list brackets and commas are
			// stripped, and rows are ordered by iNumber.
			out.add(m.values().toString().replaceAll("[\\[\\],]", ""));
		}
		return out.toString();
	}

	@Test
	void unauditIsRefusedOnceAGeneratedBillIsAuditedOrPosted() throws Exception {
		HostRun run = new HostRun(DATA).put("cGUID", "a2").put("cBillType", "075");
		assertNull(run.action(AssemblyPlugin.class, "check").error);
		// Only the stock line with cGUID a2l1 is marked posted, and that alone blocks the unaudit.
		run.sql("update ST_Assembly set iAuditStatus = 1; update ST_StkRecordLine set iAccountflag = 1 where cGUID = 'a2l1';");
		assertEquals("st_assembly.iAccountFlag", code(run.action(AssemblyPlugin.class, "uncheck")));
		run.sql("update ST_StkRecord set iAuditStatus = 1;");
		assertEquals("st_assembly.notUncheckForAll", code(run.action(AssemblyPlugin.class, "uncheck")));
		// Neither refusal deleted any of a2's three records.
		assertEquals(3, HostRun.rows("select 1 from ST_StkRecord").size());
	}

	@Test
	void partPricesComeFromCostingAndTheHeadPriceFromTheirSum() throws Exception {
		// A: moving average 1050 / 100 = 10.5, 8 of it 84; B keeps its 32; desk: 116 / 2
		HostRun run = new HostRun(DATA).prop("gridName", "list").put("cBillType", "074").put("list", rows("cMatGUID=P;cStoreGUID=s1;cUnitGUID=u1;iChangeRate=1;iUnitQTY=2",
				"cMatGUID=A;cStoreGUID=s1;cUnitGUID=u1;iChangeRate=2;iUnitQTY=8", "cMatGUID=B;cStoreGUID=s2;cUnitGUID=u2;iUnitQTY=16;iMUnitPrice=2;iAMT=32", ""));
		Result r = run.call(ComputePlugin.class, null);
		List<Map> list = (List<Map>) r.form.getWidgetValues().get("list");
		// The unit cell gains its name ("u1,pcs"). The head's iAMT 116.00 is the parts' 84 + 32,
		// and 116 / 2 = 58.00 is its price. The blank fourth row is dropped.
		assertEquals("{GRID_COLUMNNUM=1, cMatGUID=P, cStoreGUID=s1, cUnitGUID=u1,pcs, iChangeRate=1, iUnitQTY=2, iAMT=116.00, iMUnitPrice=58.00, iUnitPrice=58.00}", list.get(0).toString());
		// A's iUnitPrice 21.00 is the 10.50 cost price times iChangeRate 2.
		assertEquals("84.00 10.50 21.00", list.get(1).get("iAMT") + " " + list.get(1).get("iMUnitPrice") + " " + list.get(1).get("iUnitPrice"));
		assertEquals(3, list.size());
		Result missing = new HostRun(DATA).prop("gridName", "list").put("list", rows("cMatGUID=P;cStoreGUID=s1;iUnitQTY=2", "cMatGUID=A;iUnitQTY=8"))
				.call(ComputePlugin.class, null);
		// Row 2 has a quantity but no store. The message names the row by its GRID_COLUMNNUM.
		assertEquals("第2行散件信息不完善，请您确定仓库、数量是否都有值", missing.error.getMessage());
	}

	@Test
	void aHeadWithoutMaterialStaysTheHead() throws Exception {
		// The first row has no cMatGUID and is still treated as the head. Its iAMT is B's 32
		// alone, and 32 / 2 = 16.00. B's own iAMT keeps its unformatted "32".
		List<Map> list = (List<Map>) new HostRun(DATA).prop("gridName", "list").put("cBillType", "074").put("list", rows("cStoreGUID=s1;iUnitQTY=2",
				"cMatGUID=B;cStoreGUID=s2;cUnitGUID=u2;iUnitQTY=16;iMUnitPrice=2;iAMT=32")).call(ComputePlugin.class, null).form.getWidgetValues().get("list");
		assertEquals("2 32.00 16.00 32", list.size() + " " + list.get(0).get("iAMT") + " " + list.get(0).get("iMUnitPrice") + " " + list.get(1).get("iAMT"));
	}

	@Test
	void theLinkedStockBillOpens() throws Exception {
		String linked = "update ST_AssemblyLine set cStkID = 'in1' where cGUID = 'a1l0'; update ST_AssemblyLine set cStkID = 'out1' where cGUID = 'a1l1';";
		// For an assembly, rsFlag "in" returns the cStkID of head line a1l0. "out" finds a1l1's
		// link and raises no error.
		assertEquals("in1", new HostRun(DATA, linked).prop("bill", "assembly").put("cGUID", "a1").put("rsFlag", "in")
				.call(CheckAssemblyInOutcGUIDPlugin.class, null).form.getReturn());
		assertNull(new HostRun(DATA, linked).prop("bill", "assembly").put("cGUID", "a1").put("rsFlag", "out").call(CheckAssemblyInOutcGUIDPlugin.class, null).error);
		// a2 has no links, so "out" gives a code while "in" gives a plain message. An empty cGUID
		// has a code of its own.
		assertEquals("st_assembly.notCGUIDForOut", code(new HostRun(DATA).prop("bill", "disassembly").put("cGUID", "a2").put("rsFlag", "out")
				.call(CheckAssemblyInOutcGUIDPlugin.class, null)));
		assertEquals("没有生成入库单", new HostRun(DATA).prop("bill", "disassembly").put("cGUID", "a2").put("rsFlag", "in")
				.call(CheckAssemblyInOutcGUIDPlugin.class, null).error.getMessage());
		assertEquals("st_assembly.notCGUIDForInout", code(new HostRun(DATA).prop("bill", "assembly").put("cGUID", "").call(CheckAssemblyInOutcGUIDPlugin.class, null)));
	}
}
