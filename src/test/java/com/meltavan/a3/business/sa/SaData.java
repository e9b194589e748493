/*
 * Test fixture shared by the retail and sales-out tests: DATA is the SQL script every run loads.
 * The static helpers build a run with a logged-in user and bus values and invoke a plug-in under a
 * chosen form id. Others turn query rows, error codes and form logs into strings that assertions
 * compare. run clears the session attributes first, so any attribute a test needs must be set
 * after run returns. The map and list builders keep insertion order, which the printed-row
 * assertions rely on.
 */
package com.meltavan.a3.business.sa;

import com.meltavan.a3.HostRun;
import com.meltavan.platform.example.ExampleHost;
import com.meltavan.platform.example.ExampleHost.Result;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data of the 003 tests: units u1 (1) and u2 (box of 12) of class uc1; materials m1 (Pen, 2 places, tax 13, prices per its sale
 * unit u1: 10 sale, 12 retail, lowest 8) and m2 (Ink, batches, guarantee, sale unit u2: 100, 120, lowest 90; free item cFree1);
 * stores s1 (no negative stock) and s2; customers c1 (discount 90, credit 200 and 30 days) and c2; promotions pr1 (m1 12 at 85, all
 * customers, March), pr2 (c1, m1 11 at 90, 10-20 March); quantity discounts of m1; stock of m1 in s1 (100, 10 frozen) and s2 (25), m2
 * batches B1 (30) and B2 (6, all frozen) in s1; sales out so1 (open, c1, 201.15), so2 (audited, c1, 44), so3 (open, costing test),
 * sales in si1 (audited, c1, -30), retail rt1 (audited), rt2 (open, two pay lines), rt3 (open, costing test); users u1 (sees prices),
 * u2 (role r1: sees costs).
 */
public class SaData {
	/**
	 * Statements run in order as one script, so the updates of m1's and m2's iCalWay and iRefPrice
	 * must stay after the CM_Material insert; PT_Csgl keys are added by several separate inserts.
	 * Values the tests work from: ink's lowest price of 90 a box is 7.50 per unit, so1 totals 90 +
	 * 111.15 = 201.15, and m1 holds 125 across s1 and s2 with 10 frozen. Unit u3 and promotion pr3
	 * are inserted with status 0.
	 */
	public static final String DATA = "insert into PT_Csgl (code, realvalue) values ('U3_ST_PricePrecision','2'), ('U3_ST_AMTPrecision','2'), ('A3_SC_BatchIn','n'), ('A3_SC_BatchCheck','y'), ('A3_SC_PriceWay_salePrice','2'), ('A3_SC_PriceWay_retailPrice','2'), ('A3_SC_LowPrice_saOut','y'), ('A3_SC_LowPrice_retail','y'), ('A3_SC_CustCredit','3'), ('A3_SC_SuperRight_sa','y');"
			+ "insert into CM_Unit (cGUID, cName, cClassGUID, iChangeRate, iStatus) values ('u1','Each','uc1',1,1), ('u2','Box','uc1',12,1), ('u3','Old','uc1',6,0);"
			+ "insert into CM_MatClass (cGUID, cCode, cName, cStoreGUID) values ('mc1','01','Office','s1');"
			+ "insert into CM_Storehouse (cGUID, cCode, cName, iCtrlStoreQTY) values ('s1','S01','Main',0), ('s2','S02','Shop',1);"
			+ "insert into CM_Material (cGUID, cMatCode, cMatName, cSpec, cUnitGUID, cUnitClassGUID, cSaUGUID, cClassGUID, iPrecision, iTaxRate, iSalPrice, iRetailPrice, iLowPrice, iSubUnit, iBatchFlag, iGuaranteeFlag, iStatus) values ('m1','M001','Pen','blue','u1','uc1','u1','mc1',2,13,10,12,8,1,0,0,1), ('m2','M002','Ink','1l','u1','uc1','u2','mc1',0,17,100,120,90,0,1,1,1);"
			+ "insert into CM_CustomerClass (cGUID, cCode, cName) values ('cc1','01','Trade');"
			+ "insert into CM_Department (cGUID, cCode, cName) values ('d1','D1','Sales');"
			+ "insert into CM_Employee (cGUID, cCode, cName, cDeptGUID, cPhone) values ('e1','E1','Ann','d1','555-1');"
			+ "insert into CM_Customer (cGUID, cCode, cName, cClassGUID, iDisRate, cDeptGUID, cEmpGUID, cStoreGUID, iCreLimit, iCreDate) values ('c1','C001','Acme','cc1',90,'d1','e1','s2',200,30), ('c2','C002','Bolt','cc1',null,null,'e1','s1',null,null);"
			+ "insert into SA_CustPrice (cGUID, cMatGUID, cCustGUID, cCustClassGUID, iQuotedPrice) values ('p1','m1','c1',null,9.5), ('p2','m2',null,'cc1',96);"
			+ "insert into SA_MatDisRate (cGUID, cCustGUID, cMatGUID, iQtyFrom, iQtyTo, iDisRate) values ('r1',null,'m1',0,10,100), ('r2',null,'m1',10,null,95), ('r3','c1','m1',5,null,80);"
			+ "insert into ST_CurAccount (cGUID, cStoreGUID, cMatID, cBatchGUID, iCurQuan, iFreezeQuan, dProDate, iGuaranteePeriod, dOverDate) values ('k1','s1','m1',null,100,10,null,null,null), ('k2','s2','m1',null,25,0,null,null,null), ('k3','s1','m2','B1',30,0,'2026-01-01',365,'2027-01-01'), ('k4','s1','m2','B2',6,6,'2026-02-01',365,'2027-02-01');"
			+ "insert into SA_PromRule (cGUID, cCustGUID, dStartDate, dEndDate, iEnableStatus) values ('pr1',null,'2026-03-01','2026-03-31',1), ('pr2','c1','2026-03-10','2026-03-20',1), ('pr3',null,'2026-03-01','2026-03-31',0);"
			+ "insert into SA_PromRuleLine (cGUID, cHeadGUID, cMatGUID, iOrigPrice, iDisRate) values ('pl1','pr1','m1',12,85), ('pl2','pr2','m1',11,90), ('pl3','pr3','m2',50,50);"
			+ "insert into ST_StkRecord (cGUID, cBillCode, cBillType, dDate, cStoreGUID, iRSFlag, iAuditStatus, cCreatorGUID, cCustGUID, cDeptGUID, cEmpGUID, iNumber, cTimeStamp, iRedFlag, iPayStop) values ('so1','SO-1','020','2026-03-02','s1',0,0,'u1','c1','d1','e1','00000001','t1',0,0), ('so2','SO-2','020','2026-01-20','s1',0,1,'u9','c1','d1','e1','00000002','t2',0,0), ('rt1','RT-1','025','2026-03-04','s2',0,1,'u1','c2','d1','e1','00000003','t3',0,0);"
			+ "insert into ST_StkRecordLine (cGUID, cHeadGUID, iNumber, cMatGUID, cStoreGUID, cUnitGUID, iChangeRate, iQTY, iUnitQTY, iQuotedPrice, iDisRate, iTaxRate, iUnitPrice, iTaxPrice, iAMT, iTax, iTotal, iUnitCost, iCost, iReturnTotal) values ('so1a','so1',1,'m1','s1','u1',1,10,10,10,90,13,7.96,9,79.65,10.35,90,5,50,0), ('so1b','so1',2,'m2','s1','u2',12,1,12,100,100,17,95,111.15,95,16.15,111.15,60,60,0), ('so2a','so2',1,'m1','s1','u1',1,4,4,11,100,13,9.73,11,38.94,5.06,44,5,20,0), ('rt1a','rt1',1,'m1','s2','u1',1,5,5,12,100,13,10.62,12,53.10,6.90,60,5.2,26,2), ('rt1b','rt1',2,'m2','s2','u1',1,2,2,8,100,17,7,8.19,14,2.38,16.38,6,12,0);"
			+ "insert into pl_user_perm (cuser, cperm) values ('u1','A3_DisplaySAPrice');"
			+ "insert into pl_user_role (cuser, crole) values ('u2','r1');"
			+ "insert into pl_role_perm (crole, cperm) values ('r1','A3_DisplaySACost');"
			+ "insert into CM_FormatConfig (cGUID, cFormID, cItemGUID, cItemVName, iVisible, iOrder, cUserGUID) values ('f1','saoutlist','cMatCode','Code',1,1,null), ('f2','saoutlist','iQTY','Qty',1,2,null), ('f3','saoutlist','iTotal','Total',0,3,'u1'), ('f4','saoutlist','cUnitGUID','Unit',1,4,'u2');"
			+ "insert into CO_Relation (cGUID, cCreateType, cTypeNote, csql, cFilterFormId, cHideColByCsgl, cColUpdateToBasicW, cGridColumnDef, cUninColumn) values ('rel1','025to026','选择零售单','business_a3scm_retailReturn_form.srcRetailLine','business_a3scm_retail_filter', 'A3_SC_ShowCost:iUnitCost:iCost;A3_SC_ShowPrice:iTaxPrice;bad','cCustGUID;cStoreGUID;cDeptGUID;cEmpGUID', 'iUnitQTY:数量:n:80:q;iQTY:Qty:n:80:q:iPrecision;cMatCode:Code:s:80:s','iUnitQTY');"
			+ "insert into PT_Csgl (code, realvalue) values ('A3_SC_ShowPrice','y');"
			+ "insert into pl_user_perm (cuser, cperm) values ('u2','SC_ShowCost');"
			+ "insert into CM_FreeTypeDefine (cGUID, cName, cIDFieldName) values ('ft1','Color','cFree1');"
			+ "insert into CM_MatFreeDefine (cGUID, cMatGUID, cFreeTypeGUID, iStatus) values ('mf1','m2','ft1',1);"
			+ "insert into CO_SysInit (cGUID, cSubSysCode, iInitState, iYear, iMonth) values ('sc','SC','1',2026,1);"
			+ "insert into GL_Period (cGUID, iYear, iMonth, iLeaf, dBeginDate, dEndDate) values ('p1',2026,1,1,'2026-01-01','2026-01-31');"
			+ "insert into PT_Csgl (code, realvalue) values ('A3_SC_DefaultCust_retail','c2'), ('A3_SC_SettleManner_retail','cash'), ('A3_SC_SettleManner_retailReturn','card'), ('A3_SC_AltSelf_retail','n'), ('A3_SC_AutoNew_retail','y'), ('A3_SC_AutoCheck_retail','n'), ('A3_SC_DoTaxRate_retail','1');"
			+ "insert into ST_StkRecord (cGUID, cBillCode, cBillType, dDate, cStoreGUID, iRSFlag, iAuditStatus, cCreatorGUID, cCustGUID, iNumber, cTimeStamp, iRedFlag, cPaySettleTypeGUID, cPayBankActNub, cPayNoteNub) values ('rt2','RT-2','025','2026-03-06','s2',0,0,'u1','c2','00000004','t4',0,'cash','','N2');"
			+ "insert into ST_StkRecordLine (cGUID, cHeadGUID, iNumber, cMatGUID, cStoreGUID, cUnitGUID, iChangeRate, iQTY, iUnitQTY, iTaxPrice, iTotal, iUnitCost, iCost) values ('rt2a','rt2',1,'m1','s2','u1',1,3,3,12,36,5,15), ('rt2b','rt2',2,'m1','s2','u1',1,1,1,12,12.5,5,5);"
			+ "insert into ST_StkRecordPayLine (cGUID, cHeadGUID, iNumber, cSettleTypeGUID, iAMT) values ('py1','rt2',1,'cash',30), ('py2','rt2',2,'card',18.5);"
			+ "insert into ST_StkRecord (cGUID, cBillCode, cBillType, dDate, cStoreGUID, iRSFlag, iAuditStatus, cCreatorGUID, cCustGUID, iNumber, iRedFlag) values ('si1','SI-1','021','2026-03-09','s1',1,1,'u1','c1','00000007',0);"
			+ "insert into ST_StkRecordLine (cGUID, cHeadGUID, iNumber, cMatGUID, cStoreGUID, cUnitGUID, iChangeRate, iQTY, iUnitQTY, iUnitPrice, iTotal) values ('si1a','si1',1,'m1','s1','u1',1,-3,-3,8.85,-30);"
			+ "insert into PT_Csgl (code, realvalue) values ('A3_SC_StkOutNoCost','ReferCost'), ('A3_IA_CostAccType','Whole'), ('A3_SC_StkInCost','LastInCost');"
			+ "update CM_Material set iCalWay = 2, iRefPrice = 5 where cGUID = 'm1';"
			+ "update CM_Material set iCalWay = 2, iRefPrice = 50 where cGUID = 'm2';"
			+ "insert into ST_StkRecord (cGUID, cBillCode, cBillType, dDate, cStoreGUID, iRSFlag, iAuditStatus, cCreatorGUID, cCustGUID, iNumber, iRedFlag) values ('so3','SO-3','020','2026-03-08','s1',0,0,'u1','c2','00000005',0), ('rt3','RT-3','025','2026-03-08','s2',0,0,'u1','c2','00000006',0);"
			+ "insert into ST_StkRecordLine (cGUID, cHeadGUID, iNumber, cMatGUID, cStoreGUID, cUnitGUID, iChangeRate, iQTY, iUnitQTY, iUnitPrice, iAMT, iTotal, cBatchGUID, dOverDate) values ('so3a','so3',1,'m1','s1','u1',1,10,10,8,80,90.4,null,null), ('so3b','so3',2,'m2','s1','u1',1,2,2,90,180,210.6,'B1','2027-01-01'), ('rt3a','rt3',1,'m1','s2','u1',1,4,4,10,40,45.2,null,null);";

	public static final String MAT = "business_a3scm_saout_form.matRefer";

	/**
	 * Builds an ordered map from alternating keys and values, e.g. row("a", 1, "b", null) gives
	 * {a=1, b=null}. A repeated key keeps its first position but the last value, and a key that is
	 * not a String throws ClassCastException. An odd count of arguments throws
	 * ArrayIndexOutOfBoundsException when reading the value after the last key.
	 */
	public static Map<String, Object> row(Object... kv) {
		// LinkedHashMap so printed rows list their columns in the order given.
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	/**
	 * Copies the maps into a new mutable ArrayList in argument order; no arguments give an empty
	 * list.
	 */
	@SafeVarargs
	public static List<Map<String, Object>> rows(Map<String, Object>... r) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : r) {
			l.add(m);
		}
		return l;
	}

	/** Clears the session's data rights and price settings the tests set. */
	public static void clear() {
		// Every run starts with these absent: the store data right, the price precision, the price
		// type and the amount precision.
		for (String k : new String[] { "dataright.ASJQX.cStorGUID", "ipriceprecision", "iPriceType", "amtprecision" }) {
			SessUtil.removeAttribute(k);
		}
	}

	/** A run on the data, the user logged in, the session cleared. */
	public static HostRun run(String user, Object... busValues) throws Exception {
		// Clearing comes first, so attributes set before run are lost; set them after it returns.
		clear();
		// A new HostRun is built from DATA on each call; the tests rely on each run seeing the
		// data without earlier runs' edits.
		HostRun r = new HostRun(DATA);
		SecurityService.login(user, user, null);
		// The bus gets the pairs in order, as row builds them, so a value such as list may be a
		// whole list of rows.
		r.bus.putAll(row(busValues));
		return r;
	}

	/** The plug-in called from the form formId. */
	public static Result call(HostRun r, String formId, Class<?> plugin, String method) throws Exception {
		// Invokes the plug-in by class name with the run's props and bus on a new form of formId,
		// so a test can choose which form's settings apply, as the retail and retail-return calls
		// do.
		return ExampleHost.invoke(plugin.getName(), method, r.props, new AbstractForm(formId), r.bus);
	}

	/** The rows the query finds, each as its list of values. */
	public static String db(String sql) {
		// Each row's values in its map's order become a list inside an outer list: two columns
		// over one row give [[5.000000, 20.000000]], and no rows give [].
		return HostRun.rows(sql).stream().map(m -> m.values().toString()).toList().toString();
	}

	public static String code(Result r) {
		// Usable only when the run failed with a CodeException: a null error throws
		// NullPointerException, and another exception type throws ClassCastException.
		return ((CodeException) r.error).getErrorCode();
	}

	public static String log(Result r) {
		// Log entries joined by newlines; an empty log gives the empty string.
		return String.join("\n", r.form.getLog());
	}
}
