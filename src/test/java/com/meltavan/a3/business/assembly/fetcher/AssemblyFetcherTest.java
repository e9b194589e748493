/*
 * Exercises three assembly-form lookups against an in-memory database seeded by the DATA SQL. The
 * first fills a grid row from a material code. The second expands a product's bill of materials
 * into new grid rows. The third fills a row from a store code and lists the stores the session's
 * data right allows. Each test builds a HostRun, puts props and bus values, calls one class and
 * method, and asserts on the returned script or the form log. Store rights are held as a session
 * attribute, so each test that sets one removes it in a finally block and later tests run
 * unrestricted.
 */
package com.meltavan.a3.business.assembly.fetcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.platform.example.ExampleHost.Result;
import com.meltavan.platform.util.SessUtil;
import org.junit.jupiter.api.Test;

class AssemblyFetcherTest {
	/**
	 * PriceWay 1 prices a material at its iRefPrice, and both precisions are 2 decimals. P's BOM
	 * needs 4 A from s1 and 8 B from s2. Bills a1 and a2 are both type 075, so B has two past line
	 * prices, 3 and 1.25.
	 */
	static final String DATA = "insert into PT_Csgl (code, realvalue) values ('A3_SC_PriceWay_assembly','1'), ('U3_ST_PricePrecision','2'), ('U3_ST_AMTPrecision','2');"
			+ "insert into CM_Unit (cGUID, cName) values ('u1','pcs');"
			+ "insert into CM_Storehouse (cGUID, cCode, cName, iCtrlStoreQTY) values ('s1','S1','Main',0), ('s2','S2','Parts',1);"
			+ "insert into CM_Material (cGUID, cMatCode, cMatName, cUnitGUID, iPrecision, iRefPrice, iBatchFlag, iSubUnit, iRateFlag) values"
			+ " ('P','P01','Desk','u1',0,50,0,0,1), ('A','A01','Leg','u1',0,10,0,1,2), ('B','B01','Screw','u1',2,4,1,0,1);"
			+ "insert into MA_BOM (cGUID, cMatGUID, cStoreGUID, iQTY) values ('bom1','P','s1',1);"
			+ "insert into MA_BOMLINE (cGUID, cHeadGUID, cCMatGUID, iQTY, cStoreGUID) values ('bl1','bom1','A',4,'s1'), ('bl2','bom1','B',8,'s2');"
			+ "insert into ST_Assembly (cGUID, cBillType, dDate) values ('a1','075','2026-02-01'), ('a2','075','2026-03-01');"
			+ "insert into ST_AssemblyLine (cGUID, cHeadGUID, cMatGUID, iMUnitPrice) values ('l1','a1','B',3), ('l2','a2','B',1.25);";

	/**
	 * rowid is put under both "rowId" and "rowid", and cBillType is fixed at 075 so way 2 looks at
	 * a1 and a2. Any extra SQL runs after DATA, which lets a test change a setting before the
	 * call.
	 */
	static Result refer(String code, String rowid, String... sql) throws Exception {
		return new HostRun(sql).prop("sqlid", "business_a3scm_assembly_form.getMatInfo").put("command", "list").put("rowId", rowid)
				.put("rowid", rowid).put("code", code).put("cBillType", "075").call(AssemblyGridRefer.class, "getSingleReferContent");
	}

	@Test
	void aMaterialFillsTheRowWithItsPrice() throws Exception {
		// A01 resolves to material A. Its iPrecision 0 shows up as the iQTY accuracy '0', and its
		// iRefPrice 10 is formatted to 2 decimals.
		String script = (String) refer("A01", "2", DATA).returned;
		assertTrue(script.contains("setCellValue('2','cMatGUID','A');"), script);
		// reference price 10 (A3_SC_PriceWay_assembly 1), to 2 decimals
		assertTrue(script.contains("setCellValue('2','iUnitPrice','10.00');PT.wid('list').setCellValue('2','iMUnitPrice','10.00');"), script);
		assertTrue(script.contains("setCellAccuracy('2','iQTY','0');") && script.contains("setCellEditable('2','cUnitGUID',true);")
				&& script.endsWith("setCellEditable('2','iChangeRate',true);PT.wid('list').setCellValue('2','type','散件');"), script);
		// way 2: the last price of the material on a bill of that type; row 1 is not a part
		String last = (String) refer("B01", "1", DATA, "update PT_Csgl set realvalue = '2' where code = 'A3_SC_PriceWay_assembly';").returned;
		// With way 2 the price is 1.25 from bill a2, not 3 from a1. B has iBatchFlag 1 and its
		// batch cell turns editable, and row 1 gets no type label.
		assertTrue(last.contains("'iMUnitPrice','1.25'") && last.contains("setCellEditable('1','cBatchGUID',true)") && !last.contains("散件"), last);
		// An unknown material code gives an exact script that clears only the three store cells of
		// the row.
		assertEquals("PT.wid('list').setCellValue('3','cStoreGUID','');PT.wid('list').setCellValue('3','cStoreName','');"
				+ "PT.wid('list').setCellValue('3','isOrNotCtrlStore','');", refer("ZZ", "3", DATA).returned);
	}

	@Test
	void theBillOfMaterialsExpandsIntoTheGrid() throws Exception {
		// iUnitQTY 2 scales each BOM line: 4 × 2 = 8 legs and 8 × 2 = 16 screws. rowid 3 is where
		// the rows are added.
		HostRun run = new HostRun(DATA).prop("sqlid", "business_a3scm_assembly_form.getBomMatInfo").prop("gridid", "list").prop("isLeaf", "n")
				.put("cMatGUID", "P").put("iUnitQTY", "2").put("rowid", "3").put("cBillType", "074");
		// The whole grid command is the first log entry.
		String cmd = run.call(MatBOMInfoGetFether.class, null).form.getLog().get(0);
		// 2 desks: 8 legs from s1, 16 screws from s2, each at row 3 with its reference price
		assertTrue(cmd.startsWith("command: grid list: addRow(3,{'CMATGUID':'A','ISTDQTY':'8.000000','CSTOREGUID':'s1'"), cmd);
		// B's price 4.00 is its iRefPrice at 2 decimals, and 'Parts' is the name of B's BOM store
		// s2.
		assertTrue(cmd.contains("'iUnitQTY':'16.000000'") && cmd.contains("'iMUnitPrice':'4.00','iUnitPrice':'4.00','cStoreName':'Parts'"), cmd);
		assertTrue(cmd.contains("setCellValue('1','cStoreGUID','s1');") && cmd.contains("var newId=PT.wid('list').getRowId(3);"), cmd);
		// The flag '1' matches s2's iCtrlStoreQTY 1. The command ends by recalculating the grid
		// totals.
		assertTrue(cmd.contains("'isOrNotCtrlStore','1');") && cmd.endsWith("grid.getObj().calcHj();"), cmd);
		// without the right to store s2 the screws get no store name
		SessUtil.setAttribute("dataright.ASJQX.cStorGUID", "s1");
		try {
			// The same run is called again, now with the store right limited to s1.
			String limited = run.call(MatBOMInfoGetFether.class, null).form.getLog().get(0);
			assertTrue(limited.contains("'cStoreName':'Main'") && !limited.contains("Parts") && !limited.contains("'isOrNotCtrlStore','1'"), limited);
		} finally {
			SessUtil.removeAttribute("dataright.ASJQX.cStorGUID");
		}
		// A has no MA_BOM row, so the log holds a message followed by an empty grid command. put
		// replaces cMatGUID on the reused run.
		assertEquals("[message: 该物品尚未建立BOM,无法进行BOM展开., command: grid list:]",
				run.put("cMatGUID", "A").call(MatBOMInfoGetFether.class, null).form.getLog().toString());
	}

	@Test
	void aStoreLookUpAndTheStoresTheUserMaySee() throws Exception {
		HostRun run = new HostRun(DATA).prop("sqlid", "business_a3scm_assembly_form.getStore").prop("promptid", "business_a3scm_assembly_form.storeList")
				.put("command", "list").put("dataRowId", "2").put("code", "S2");
		assertEquals("PT.wid('list').setCellValue('2','cStoreGUID','s2');PT.wid('list').setCellValue('2','cStoreName','Parts');"
				+ "PT.wid('list').setCellValue('2','isOrNotCtrlStore','1');", run.call(GridReferFetcher.class, "getSingleReferContent").returned);
		// Unlike an unknown material code, an unknown store code returns null rather than a
		// clearing script.
		assertNull(run.put("code", "S9").call(GridReferFetcher.class, "getSingleReferContent").returned);
		SessUtil.setAttribute("dataright.ASJQX.cStorGUID", "s2");
		try {
			// With a right to s2, getAcSql sends the allowed GUIDs on the bus, and its SQL run
			// with those bus values yields s2 alone.
			Result r = run.call(GridReferFetcher.class, "getAcSql");
			assertEquals("[s2]", r.bus.getSent().get("cGUIDs").toString());
			assertEquals("[{cGUID=s2, cCode=S2, cName=Parts}]", HostRun.rows((String) r.returned, r.bus).toString());
		} finally {
			SessUtil.removeAttribute("dataright.ASJQX.cStorGUID");
		}
	}
}
