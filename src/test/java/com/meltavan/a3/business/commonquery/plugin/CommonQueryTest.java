/*
 * Covers the small query plugins behind common lookups. They find the voucher of a bill through
 * CO_RelationMain and convert between customer class codes and GUIDs. They also build the node
 * path that opens the material, supplier or customer tree at a record. The class tables in DATA
 * form trees under the parent '000000', and the expected paths are joined from those codes top
 * down.
 */
package com.meltavan.a3.business.commonquery.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltavan.a3.HostRun;
import com.meltavan.platform.example.ExampleHost.Result;
import com.meltavan.platform.exception.BusinessException;
import java.util.Map;
import org.junit.jupiter.api.Test;

class CommonQueryTest {
	/**
	 * b1 has one relation, b2 has two, and b3's only relation has the type 9999.
	 */
	static final String DATA = "insert into CO_RelationMain (cGUID, cSMainID, cDMainID, cCreateType) values ('r1','b1','v1','1130'), ('r2','b2','v2','1140'), ('r3','b2','v3','1150'), ('r4','b3','v4','9999');"
			+ "insert into CM_CustomerClass (cGUID, cCode, cParentID) values ('cc1','01','000000'), ('cc2','0101','cc1');"
			+ "insert into CM_Customer (cGUID, cCode, cClassGUID) values ('cu1','C001','cc2');"
			+ "insert into CM_MatClass (cGUID, cCode, cParentID) values ('mc1','M1','000000'), ('mc2','M101','mc1');"
			+ "insert into CM_Material (cGUID, cCode, cMatCGUID) values ('m1','P001','mc2');"
			+ "insert into CM_SupplierClass (cGUID, cCode, cParentID) values ('sc1','S1','000000');"
			+ "insert into CM_Supplier (cGUID, cCode, cClassGUID) values ('s1','V001','sc1');";

	@Test
	void voucherOfABillIsOneManyOrNone() throws Exception {
		// One relation returns type "one" with its voucher. Several return "many" with the
		// vouchers comma-joined. b3 raises a BusinessException.
		Map<?, ?> one = (Map<?, ?>) new HostRun(DATA).put("cGUID", "b1").call(BillQueryVoucherPlugin.class, null).form.getReturn();
		assertEquals("one", one.get("type"));
		assertEquals("v1", one.get("result"));
		Map<?, ?> many = (Map<?, ?>) new HostRun(DATA).put("cGUID", "b2").call(BillQueryVoucherPlugin.class, null).form.getReturn();
		assertEquals("many", many.get("type"));
		assertEquals("v2,v3", many.get("result"));
		Result none = new HostRun(DATA).put("cGUID", "b3").call(BillQueryVoucherPlugin.class, null);
		assertTrue(none.error instanceof BusinessException);
	}

	@Test
	void codesAndGuidsOfCustomerClasses() throws Exception {
		// Customer cu1 belongs to class cc2, whose code is 0101. The code-to-GUID lookup reverses
		// this, and an empty code returns null.
		assertEquals("0101", new HostRun(DATA).put("cCusGUID", "cu1").call(GetCustClassPlugin.class, null).form.getReturn());
		assertEquals("0101", new HostRun(DATA).put("id", "cc2").call(GetCustClassByIDPlugin.class, null).form.getReturn());
		assertEquals("cc2", new HostRun(DATA).put("cCusGUID", "0101").call(GetGuidByCodePlugin.class, null).form.getReturn());
		assertNull(new HostRun(DATA).put("cCusGUID", "").call(GetGuidByCodePlugin.class, null).form.getReturn());
	}

	@Test
	void treePathOpensTheNodeOfEachKind() throws Exception {
		// curTab "Table1" selects matTree1, and "Table0" selects the "0" trees. The path runs from
		// the root through M1 to M101, and the last code is also the node selected.
		Result mat = new HostRun(DATA).put("cguid", "m1").put("type", "mat").put("curTab", "Table1").call(ReturnTreePathPlugin.class, null);
		assertEquals("[widget show = close, js: PT.wid('matTree1').expandNode('000000/M1/M101');PT.wid('matTree1').selectNode('M101');]",
				mat.form.getLog().toString());
		Result sup = new HostRun(DATA).put("cguid", "s1").put("type", "sup").put("curTab", "Table0").call(ReturnTreePathPlugin.class, null);
		assertTrue(sup.form.getLog().get(1).contains("PT.wid('supTree0').expandNode('000000/S1')"));
		// With no type given the customer tree is opened.
		Result cus = new HostRun(DATA).put("cguid", "cu1").put("curTab", "Table0").call(ReturnTreePathPlugin.class, null);
		assertTrue(cus.form.getLog().get(1).contains("PT.wid('cusTree0').expandNode('000000/01/0101')"));
		// TreeAttachPlugin builds its path from GUIDs instead of codes and starts it with a slash.
		Result cls = new HostRun(DATA).put("cguid", "cc2").call(TreeAttachPlugin.class, null);
		assertEquals("[js: window.tree1_tree.expandNode('/000000/cc1/cc2');window.tree1_tree.selectNode('cc2');]", cls.form.getLog().toString());
	}
}
