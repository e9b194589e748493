/*
 * Tests the account-mapping grids: saving the inventory and opposite account grids, checking
 * timestamps before a delete, loading the opposite grid, the column-format dialog and the grid
 * look-ups. DATA seeds a small set of classes, materials, accounts and saved mappings. Each call
 * builds a HostRun over DATA, puts the request values or grid rows and calls one plugin. The test
 * then checks the Result's error code, the form log, the values sent back or the table rows read
 * back with rows(). The helpers grid, rows and code turn compact text into grid rows and turn
 * results into strings the tests can compare.
 */
package com.meltavan.a3.business.scm_makvou.acctset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.a3.business.scm_makvou.acctset.fetcher.GridRefer;
import com.meltavan.a3.business.scm_makvou.acctset.fetcher.GridRefer_Mat;
import com.meltavan.a3.business.scm_makvou.acctset.plugin.IaAcctSetBeforeDelLinePlugin;
import com.meltavan.a3.business.scm_makvou.acctset.plugin.IaAcctSetSaveLinePlugin;
import com.meltavan.a3.business.scm_makvou.acctset.plugin.IaFormatConfigPlugin;
import com.meltavan.a3.business.scm_makvou.acctset.plugin.IaOppAcctSetBeforeDelLinePlugin;
import com.meltavan.a3.business.scm_makvou.acctset.plugin.IaOppAcctSetFormLoadPlugin;
import com.meltavan.a3.business.scm_makvou.acctset.plugin.IaOppAcctSetSaveLinePlugin;
import com.meltavan.platform.example.ExampleHost.Result;
import com.meltavan.platform.exception.CodeException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class AcctSetTest {
	/**
	 * m3 is the only material with no class, which the noMatClass case needs. m2 is the only one
	 * with iEntrust 1, and it is the material the consignment checks accept. ma1 and ma2 map m1 in
	 * store s1 under T01 and T02, with timestamps 100 and 200. oa1 maps m1 under T01 with
	 * timestamp 300, and the free item cFree1 is tied to m2.
	 */
	static final String DATA = "insert into CM_MatClass (cGUID, cCode, cName, cParentID, iLevel) values ('c1','01','Raw','000000',1), ('c2','0101','Steel','c1',2);"
			+ "insert into CM_Material (cGUID, cMatCode, cMatName, cMatCGUID, iEntrust) values ('m1','M01','Bolt','c2',0), ('m2','M02','Nut','c2',1), ('m3','M03','Loose',null,0);"
			+ "insert into GL_Account (cGUID, cCode, cName) values ('a1','1403','Materials'), ('a2','1405','Goods');"
			+ "insert into IA_MaterialAccount values ('ma1','m1','c2','T01','s1','a1','100'), ('ma2','m1','c2','T02','s1','a2','200');"
			+ "insert into IA_OppositeAccount (cGUID, cMatGUID, cMatClassGUID, cBusTypeGUID, cOppAccountGUID, cTimeStamp) values ('oa1','m1','c2','T01','a2','300');"
			+ "insert into CM_FreeTypeDefine (cGUID, cName, cIDFieldName) values ('f1','Colour','cFree1');"
			+ "insert into CM_MatFreeDefine (cGUID, cMatGUID, cFreeTypeGUID) values ('mf1','m2','f1');";

	// grid rows, each "key=value key=value ..."; GRID_ROWID and GRID_COLUMNNUM are the row's number
	private static List<Map<String, Object>> grid(String... rows) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (String r : rows) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			// Row numbers are 1-based and taken from the list size before the add, so the third
			// text becomes row "3", the same value the error arguments report.
			row.put("GRID_ROWID", String.valueOf(list.size() + 1));
			row.put("GRID_COLUMNNUM", String.valueOf(list.size() + 1));
			// A blank text gives a row that holds only the two number keys, which is how the tests
			// pass an empty grid row.
			for (String kv : r.trim().isEmpty() ? new String[0] : r.split(" ")) {
				// The key is the text before the first '=' and the value is everything after it,
				// kept as a String. Every space-separated part must contain '=', or substring is
				// called with -1 and throws.
				row.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
			}
			list.add(row);
		}
		return list;
	}

	private static String rows(String sql) {
		// Each result row becomes the list of its values in select-column order, so a two-column
		// query gives a string such as "[[ma1, T01], [ma2, T02]]".
		return HostRun.rows(sql).stream().map(m -> m.values().toString()).toList().toString();
	}

	private static String code(Result r) {
		// Casts the error to CodeException, so a call that succeeded or failed some other way ends
		// the test with an exception. The arguments follow the code, as in noMatClass[1, Loose]:
		// row 1 and the material name.
		return ((CodeException) r.error).getErrorCode() + Arrays.toString(((CodeException) r.error).getArgs());
	}

	private static Result saveAcct(String... rows) throws Exception {
		// Passes null where other tests pass a method name, such as "getSingleReferContent".
		return new HostRun(DATA).put("grid", grid(rows)).call(IaAcctSetSaveLinePlugin.class, null);
	}

	@Test
	void inventoryGridSavesEditsAndNewRows() throws Exception {
		// row 2's class c1 is not the material's: it is saved with c2; row 3 is empty and skipped
		Result r = saveAcct("cGUID=ma1 cMatGUID=m1 cMatClassGUID=c2 cBusTypeGUID=T01 cStoreGUID=s1 cMatAccountGUID=a2 cTimeStamp=100",
				"cMatGUID=m2 cMatClassGUID=c1 cBusTypeGUID=T01 cStoreGUID=s1 cMatAccountGUID=a1", "");
		assertNull(r.error);
		// ma1 now points at a2 and ma2 is untouched. The new m2 row is stored under c2, its
		// material's class, not the c1 it was sent with.
		assertEquals("[[m1, c2, T01, a2], [m1, c2, T02, a2], [m2, c2, T01, a1]]",
				rows("select cMatGUID, cMatClassGUID, cBusTypeGUID, cMatAccountGUID from IA_MaterialAccount order by cMatGUID, cBusTypeGUID"));
		// The first log entry is one script that writes row 1's new timestamp and row 2's
		// generated cGUID back into the grid. The timestamp is matched with \d+ because its value
		// is not fixed.
		assertTrue(r.form.getLog().get(0).matches("command: js: \\$\\('grid'\\).setCellValue\\(1,'cTimeStamp','\\d+'\\); \\$\\('grid'\\).setCellValue\\(2,'cGUID',.*"));
	}

	@Test
	void inventoryGridRules() throws Exception {
		// an edited row onto the mapping another saved row holds (ma2 onto m1/s1/T01, ma1's)
		assertEquals("business_a3scm_makVou_acctSet.dupAcctData[1]",
				code(saveAcct("cGUID=ma2 cMatGUID=m1 cMatClassGUID=c2 cBusTypeGUID=T01 cStoreGUID=s1 cMatAccountGUID=a2 cTimeStamp=200")));
		// The refused save leaves both stored mappings as they were.
		assertEquals("[[ma1, T01], [ma2, T02]]", rows("select cGUID, cBusTypeGUID from IA_MaterialAccount order by cGUID"));
		// a new row whose corrected class makes it ma1's mapping
		assertEquals("business_a3scm_makVou_acctSet.dupAcctData[1]", code(saveAcct("cMatGUID=m1 cMatClassGUID=c1 cBusTypeGUID=T01 cStoreGUID=s1 cMatAccountGUID=a2")));
		// Both rows come out as m2/c2/T01 once the class is corrected, so the clash is reported
		// against row 2, the later of the pair.
		assertEquals("business_a3scm_makVou_acctSet.dupAcctData[2]", code(saveAcct("cMatGUID=m2 cBusTypeGUID=T01 cMatAccountGUID=a1",
				"cMatGUID=m2 cMatClassGUID=c1 cBusTypeGUID=T01 cMatAccountGUID=a2")));
		// A row with no cMatAccountGUID is refused with its row number.
		assertEquals("business_a3scm_makVou_acctSet.nullAcctID[1]", code(saveAcct("cMatGUID=m2 cBusTypeGUID=T01")));
		// m3 has no class in CM_Material, so the sent class c1 cannot be corrected. The error
		// carries the row number and the cMatName sent in the row.
		assertEquals("business_a3scm_makVou_acctSet.noMatClass[1, Loose]", code(saveAcct("cMatGUID=m3 cMatName=Loose cMatClassGUID=c1 cMatAccountGUID=a1")));
		// The sent timestamp 99 differs from ma1's stored 100, so the edit is refused with the
		// same code the delete check uses, and with no arguments.
		assertEquals("business_a3scm_makVou_acctSet.delTimeStamp[]", code(saveAcct("cGUID=ma1 cMatGUID=m1 cMatClassGUID=c2 cBusTypeGUID=T01 cStoreGUID=s1 cMatAccountGUID=a2 cTimeStamp=99")));
		// An empty grid is refused, with the grid's label as the one argument.
		assertEquals("business_a3scm_makVou_acctSet.hasNoData[物品科目]", code(saveAcct()));
	}

	@Test
	void deleteChecksCompareTheStoredTimestamp() throws Exception {
		// A delete passes when the sent timestamp equals the stored one, here 100 for ma1.
		assertNull(new HostRun(DATA).put("cGUID", "ma1").put("cTimeStamp", "100").call(IaAcctSetBeforeDelLinePlugin.class, null).error);
		// A key with no stored row passes without any timestamp, as for a row that was never
		// saved.
		assertNull(new HostRun(DATA).put("cGUID", "new").call(IaAcctSetBeforeDelLinePlugin.class, null).error);
		assertEquals("business_a3scm_makVou_acctSet.delTimeStamp[]", code(new HostRun(DATA).put("cGUID", "ma1").put("cTimeStamp", "99").call(IaAcctSetBeforeDelLinePlugin.class, null)));
		assertNull(new HostRun(DATA).put("cGUID", "oa1").put("cTimeStamp", "300").call(IaOppAcctSetBeforeDelLinePlugin.class, null).error);
		// oa1's stored timestamp is 300, so 100 is refused.
		assertEquals("business_a3scm_makVou_acctSet.delTimeStamp[]", code(new HostRun(DATA).put("cGUID", "oa1").put("cTimeStamp", "100").call(IaOppAcctSetBeforeDelLinePlugin.class, null)));
	}

	@Test
	void oppositeGridSavesAndChecksConsignment() throws Exception {
		// Row 1 edits oa1 to account a1. Row 2 adds m2 under business type 30031, which is
		// accepted for m2, with department d1.
		Result r = new HostRun(DATA).put("grid", grid("cGUID=oa1 cMatGUID=m1 cMatClassGUID=c2 cBusTypeGUID=T01 cOppAccountGUID=a1 cTimeStamp=300",
				"cMatGUID=m2 cMatClassGUID=c1 cBusTypeGUID=30031 cDeptGUID=d1 cOppAccountGUID=a2")).call(IaOppAcctSetSaveLinePlugin.class, null);
		// The success message is the second log entry, not the first.
		assertEquals("message: 保存成功！", r.form.getLog().get(1));
		// The new m2 row keeps its department and is stored under class c2 rather than the c1
		// sent, while oa1 has no department.
		assertEquals("[[m1, c2, T01, null, a1], [m2, c2, 30031, d1, a2]]", rows("select cMatGUID, cMatClassGUID, cBusTypeGUID, cDeptGUID, cOppAccountGUID from IA_OppositeAccount order by cMatGUID"));
		// consignment business needs a consignment material: a tip, nothing saved
		r = new HostRun(DATA).put("grid", grid("cMatGUID=m2 cBusTypeGUID=T01 cOppAccountGUID=a1", "cMatGUID=m1 cBusTypeGUID=01002 cOppAccountGUID=a1"))
				.call(IaOppAcctSetSaveLinePlugin.class, null);
		// m1 is not a consignment material, so business type 01002 on row 2 gives this one
		// message, which names row 2.
		assertEquals("[message: 第2行设置，当选择受托代销业务时，物品应为受托代销物品，请重新录入！]", r.form.getLog().toString());
		// Row 1 was valid, yet nothing is saved: only oa1 remains.
		assertEquals("[[oa1]]", rows("select cGUID from IA_OppositeAccount"));
		// A row with no cOppAccountGUID is refused with its row number.
		assertEquals("business_a3scm_makVou_acctSet.nullOppEstAcctID[1]", code(new HostRun(DATA).put("grid", grid("cMatGUID=m2 cBusTypeGUID=T09")).call(IaOppAcctSetSaveLinePlugin.class, null)));
		// The class c1 is corrected to c2, which makes this row the same mapping as oa1
		// (m1/c2/T01).
		assertEquals("business_a3scm_makVou_acctSet.dupAcctData[1]", code(new HostRun(DATA).put("grid", grid("cMatGUID=m1 cMatClassGUID=c1 cBusTypeGUID=T01 cOppAccountGUID=a1"))
				.call(IaOppAcctSetSaveLinePlugin.class, null)));
	}

	@Test
	void oppositeGridLoadsAPageAndLocksButtonsWithNoColumnShown() throws Exception {
		// oa2 has a class and an account but no material, business type or timestamp.
		HostRun run = new HostRun(DATA, "insert into IA_OppositeAccount (cGUID, cMatClassGUID, cOppAccountGUID) values ('oa2','c1','a1');");
		// A page size of 1 makes the load return a single grid row.
		run.bus.setControlInfo("pt_control_pagesize", "1");
		Result r = run.put("formatList", new ArrayList<Object>()).call(IaOppAcctSetFormLoadPlugin.class, null);
		// The class name and the account code and name are joined in from CM_MatClass and
		// GL_Account, and the fields with no source stay null.
		assertEquals("[{cGUID=oa2, cMatGUID=null, cMatCode=null, cMatName=null, cMatClassGUID=c1, cMatClassName=Raw, cBusTypeGUID=null, cDeptGUID=null, cDeptName=null,"
				+ " cItemClassGUID=null, cItemGUID=null, cOppAccountGUID=a1, cOppAccountCode=1403, cOppAccountName=Materials, cTimeStamp=null}]", r.form.getWidgetValues().get("grid").toString());
		// With an empty format list the save button is enabled.
		assertTrue(r.form.getLog().contains("widget btnSave enabled"));
		// A format entry with iVisible 0, built with the grid helper, disables the save button.
		// This matches the test name's "no column shown".
		List<Map<String, Object>> hidden = grid("cItemGUID=cMatCode iVisible=0");
		assertTrue(new HostRun(DATA).put("formatList", hidden).call(IaOppAcctSetFormLoadPlugin.class, null).form.getLog().contains("widget btnSave disabled"));
	}

	@Test
	void formatDialogOpensSavesAndReopens() throws Exception {
		// items pairs each column key with its name, with ';' between pairs and ':' inside a pair.
		// visible and sum give each key's iVisible and iSum by the same pattern. cClassGUID c2 is
		// the class whose free items are added.
		HostRun run = new HostRun(DATA).prop("items", "cMatCode:Code;cMatName:Name").prop("visible", "cMatCode:2;cMatName:1").prop("sum", "cMatCode:0;cMatName:0")
				.prop("sqlid", "business_a3scm_makVou_formatConfig_form.getClassItems").prop("sum_sqlid", "business_a3scm_makVou_formatConfig_form.getClassSumItems")
				.put("cClassGUID", "c2");
		Result r = run.call(IaFormatConfigPlugin.class, null);
		// The page's items come first, in props order. They are followed by cFree1 "Colour", the
		// free item defined for m2 in class c2, which carries cDefine1 c2 and iAlign right.
		assertEquals("[{iSum=0, cItemGUID=cMatCode, cItemName=Code, iVisible=2}, {iSum=0, cItemGUID=cMatName, cItemName=Name, iVisible=1},"
				+ " {cItemGUID=cFree1, cItemName=Colour, iVisible=1, cDefine1=c2, iAlign=right}]", r.bus.getSent().get("list").toString());
		// Row 1, whose visible value is 2, has iVisible set and locked, while row 2 with visible 1
		// is not locked. iSum is set to 0 and locked on all three rows.
		assertTrue(r.form.getLog().contains("js: PT.wid('list').setCellValue('1','iVisible','2');PT.wid('list').setCellEditable('1','iVisible',false);"
				+ "PT.wid('list').setCellValue('1','iSum','0');PT.wid('list').setCellEditable('1','iSum',false);PT.wid('list').setCellValue('2','iSum','0');"
				+ "PT.wid('list').setCellEditable('2','iSum',false);PT.wid('list').setCellValue('3','iSum','0');PT.wid('list').setCellEditable('3','iSum',false);"));
		// save in a new order, then open again: the saved order comes back
		run.put("action", "save").put("list", grid("cItemGUID=cFree1 cItemName=Colour iVisible=1 cDefine1=c2", "cItemGUID=cMatName cItemName=Name iVisible=0 iSum=0",
				"cItemGUID=cMatCode cItemName=Code iVisible=2 iSum=0"));
		assertNull(run.call(IaFormatConfigPlugin.class, null).error);
		// iNumber counts from 0 in the saved grid order. cPKID is the user u1, and only the free
		// item keeps its cDefine1.
		assertEquals("[[0, cFree1, u1, 1, c2], [1, cMatName, u1, 0, null], [2, cMatCode, u1, 2, null]]",
				rows("select iNumber, cItemGUID, cPKID, iVisible, cDefine1 from CM_FormatConfig where cFormID = 'test' and cGridName = 'list' order by iNumber"));
		// Without "action" the next call opens the dialog again instead of saving.
		run.bus.remove("action");
		// The reopened list follows the saved order. cFree1 has no iSum, since none was saved for
		// it.
		assertTrue(run.call(IaFormatConfigPlugin.class, null).bus.getSent().get("list").toString().startsWith("[{cItemGUID=cFree1, cItemName=Colour, iVisible=1, iSum=null, cDefine1=c2"));
		// A pair without ':' in items is refused with this message as the error code and no
		// arguments.
		assertEquals("页面'items'列参数配置错误![]", code(new HostRun(DATA).prop("items", "cMatCode").call(IaFormatConfigPlugin.class, null)));
	}

	@Test
	void formatDialogMergesTheLayoutWidgets() throws Exception {
		// a saved metadata column takes the widget's name, a new widget is added, one no longer laid out goes
		HostRun run = new HostRun(DATA, "insert into PT_LayoutWidget values ('test','grid','cDefine1','Remark',1), ('test','grid','cDefine2','Colour',2);"
				+ "insert into CM_FormatConfig (cGUID, cFormID, cItemGUID, cItemName, cPKID, iVisible, iNumber, iDyn, cGridName) values"
				+ " ('f1','test','cDefine1','Old','u1',0,0,1,'list'), ('f2','test','cDefine5','Gone','u1',1,1,1,'list')").prop("items", "cMatCode:Code").prop("visible", "cMatCode:1");
		// cDefine1 keeps its saved iVisible 0 under the widget name Remark. cDefine2 is added as
		// visible. cDefine5 is dropped, and the page item cMatCode comes last.
		assertEquals("[{cItemGUID=cDefine1, cItemName=Remark, iVisible=0, iDyn=1}, {iDyn=1, cItemGUID=cDefine2, cItemName=Colour, iVisible=1}, {cItemGUID=cMatCode,"
				+ " cItemName=Code, iVisible=1}]", run.call(IaFormatConfigPlugin.class, null).bus.getSent().get("list").toString());
	}

	@Test
	void gridLookUpsFillOrClearTheRow() throws Exception {
		// relaCols lists the columns to fill from the look-up, curCell is the grid row and
		// inputCode is the text typed.
		HostRun run = new HostRun(DATA).prop("sqlid", "business_a3scm_makVou_acctSet_form.referAccount").prop("relaCols", "cMatAccountGUID;cMatAccountName")
				.put("curCell", "2").put("inputCode", "1405");
		// A match on the account code 1405 fills row 2's GUID, code and name in grid 'gc'.
		assertEquals("PT.wid('gc').setCellValue('2','cMatAccountGUID','a2');PT.wid('gc').setCellValue('2','cMatAccountCode','1405');"
				+ "PT.wid('gc').setCellValue('2','cMatAccountName','Goods');", run.call(GridRefer.class, "getSingleReferContent").returned);
		// With no match, only the relaCols columns are cleared. cMatAccountCode is left alone.
		assertEquals("PT.wid('gc').setCellValue('2','cMatAccountGUID','');PT.wid('gc').setCellValue('2','cMatAccountName','');",
				run.put("inputCode", "9").call(GridRefer.class, "getSingleReferContent").returned);
		// a consignment business type takes only a consignment material
		run = new HostRun(DATA).prop("sqlid", "business_a3scm_makVou_oppAcctSet_form.referMat").put("curCell", "1").put("cBusTypeGUID", "30031");
		assertTrue(run.put("inputCode", "M02").put("code", "M02").call(GridRefer_Mat.class, "getSingleReferContent").returned.toString()
				.startsWith("PT.wid('gc').setCellValue('1','cMatGUID','m2');"));
		// m1 is not a consignment material, so under 30031 the look-up returns null and sets
		// nothing.
		assertNull(run.put("inputCode", "M01").put("code", "M01").call(GridRefer_Mat.class, "getSingleReferContent").returned);
	}
}
