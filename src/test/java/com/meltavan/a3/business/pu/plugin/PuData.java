/*
 * Shared fixtures and small helpers for the purchase plugin tests. DATA is one SQL script that
 * each test hands to a new HostRun. It holds price and tax settings, unit u2 at rate 12 to u1, two
 * price tiers for m1 under s1 (110 below 10, 100 from 10), stock for m1 and for batch B01 of m2 in
 * st1, and purchase, return and consignment bills in both audit states. It also holds payments and
 * the price permission, given to u1 directly and to role r2. The helpers build bus rows, call a
 * plugin on a form of a given id, and read the error code or the form log of a Result.
 */
package com.meltavan.a3.business.pu.plugin;

import com.meltavan.a3.HostRun;
import com.meltavan.platform.example.ExampleHost;
import com.meltavan.platform.example.ExampleHost.Result;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.AbstractForm;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The purchase data the tests of 002 and 018 share, and small helpers. */
public final class PuData {
	/** Acme (s1) sells bolts (m1, box u2 = 12 pcs) and nuts (m2, batches); Beta (s2) consigns lamps (m3). */
	public static final String DATA = "insert into PT_Csgl (code, realvalue) values ('U3_ST_PricePrecision','2'), ('U3_ST_AMTPrecision','2'), ('U3_ST_TaxPrecision','13'),"
			+ " ('A3_SC_PriceWay_puIn','2'), ('A3_SC_PriceRule_puIn','0'), ('A3_SC_PriceRule_CSEPUIn','1'), ('A3_SC_DoTaxRate_puIn','y'), ('A3_SC_DoTaxRate_CSEPUIn','n'),"
			+ " ('A3_SC_AltSelf_puIn','n'), ('A3_SC_AutoCheck_puIn','y'), ('A3_SC_AutoNew_puIn','y'), ('A3_SC_AltSelf_puOut','y'), ('A3_SC_AutoCheck_puOut','n'),"
			+ " ('A3_SC_AltSelf_CSEPUIn','n'), ('A3_SC_AutoCheck_CSEPUIn','n'), ('A3_SC_AutoNew_CSEPUIn','y'), ('A3_SC_AltSelf_CSEPUReturn','y'), ('A3_SC_AutoCheck_CSEPUReturn','y'),"
			+ " ('A3_SC_BatchCheck','y'), ('A3_SC_BatchIn','y'), ('A3_SC_HighPrice_puIn','y'), ('A3_SC_SettleManner_apPayment','0'), ('A3_SC_SupervisorPwd','k9');"
			+ "insert into CO_SysInit (cGUID, cSubSysCode, iInitState, iYear, iMonth) values ('sc','SC','1',2026,1);"
			+ "insert into CM_Unit (cGUID, cName, cClassGUID, iChangeRate, iStatus) values ('u1','pcs','uc1',1,1), ('u2','box','uc1',12,1);"
			+ "insert into CM_MatClass (cGUID, cCode, cName) values ('mc1','01','Fasteners'), ('mc2','02','Lamps');"
			+ "insert into CM_Material (cGUID, cCode, cMatCode, cMatName, cSpec, cUnitGUID, cPuUnitGUID, cClassGUID, cUnitClassGUID, cMatCGUID, iEntrust, iTaxRate,"
			+ " iPrecision, iBatchFlag, iGuaranteeFlag, iMaxPrice, cBarCode, iCalWay, iRefPrice) values ('m1','M001','M001','Bolt','M8','u1','u2','uc1','uc1','mc1',0,13,2,0,0,105,'690001',2,1.5),"
			+ " ('m2','M002','M002','Nut','M8','u1',null,'uc1','uc1','mc1',0,13,0,1,1,0.5,'690002',2,null), ('m3','C001','C001','Lamp','40W','u1',null,'uc1','uc1','mc2',1,17,0,0,0,70,'690003',2,60);"
			+ "insert into CM_SupplierClass (cGUID, cCode, cName) values ('sc1','S1','Local');"
			+ "insert into CM_Area (cGUID, cCode, cName) values ('a1','N','North');"
			+ "insert into CM_Department (cGUID, cCode, cName) values ('d1','D1','Purchasing'), ('d2','D2','Stores');"
			+ "insert into CM_Employee (cGUID, cCode, cName, cDeptGUID) values ('e1','E1','Ann','d1'), ('e2','E2','Bob','d2');"
			+ "insert into CM_Supplier (cGUID, cCode, cName, cClassGUID, cDeptGUID, cEmpGUID, cAreaGUID) values ('s1','S001','Acme','sc1','d1','e1','a1'), ('s2','S002','Beta','sc1',null,null,null);"
			+ "insert into CM_Storehouse (cGUID, cCode, cName, iCtrlStoreQTY) values ('st1','W1','Main',0), ('st2','W2','Yard',1);"
			+ "insert into ST_CurAccount (cGUID, cStoreGUID, cMatID, cBatchGUID, iCurQuan, iCost, dProDate, dOverDate, iGuaranteePeriod) values"
			+ " ('ca1','st1','m2','B01',40,16,'2026-01-05','2027-01-05',365), ('ca2','st1','m1',null,100,800,null,null,null);"
			+ "insert into CM_FreeTypeDefine (cGUID, cName, cIDFieldName) values ('f1','Color','cFree1');"
			+ "insert into CM_MatFreeDefine (cGUID, cMatGUID, cFreeTypeGUID, iStatus) values ('mf1','m2','f1',1);"
			+ "insert into PU_Price (cGUID, cSupGUID, cMatGUID) values ('pp1','s1','m1'), ('pp2','s1','m3');"
			+ "insert into PU_SupplierPrice (cGUID, cHeadGUID, iFromOrdQTY, iToOrdQTY, iUnitPrice, iTaxPrice) values"
			+ " ('sp1','pp1',0,9.999,110,124.30), ('sp2','pp1',10,99999,100,113), ('sp3','pp2',0,99999,50,58.50);"
			+ "insert into ST_StkRecord (cGUID, cBillCode, cBillType, dDate, cStoreGUID, iRSFlag, iAuditStatus, cCreatorGUID, cSupGUID, cDeptGUID, cEmpGUID, cTimeStamp, iPayStop) values"
			+ " ('pi1','PI-01','010','2026-02-10','st1',1,0,'u1','s1','d1','e1','ts1',0), ('pi2','PI-02','010','2026-03-05','st1',1,1,'u2','s1','d1','e1','ts2',0),"
			+ " ('po1','PO-01','011','2026-03-20','st1',0,1,'u1','s1','d1','e2','ts3',0), ('ci1','CI-01','013','2026-02-15','st2',1,1,'u1','s2','d2','e2','ts4',0),"
			+ " ('po2','PO-02','011','2026-03-25','st1',0,0,'u1','s1','d1','e1','ts5',0), ('ci2','CI-02','013','2026-03-02','st2',1,0,'u1','s2','d2','e2','ts6',0), ('cr2','CR-02','014','2026-03-06','st2',0,0,'u1','s2','d2','e2','ts7',0);"
			+ "insert into ST_StkRecordLine (cGUID, cHeadGUID, iNumber, cMatGUID, cStoreGUID, cUnitGUID, cBatchGUID, iQTY, iChangeRate, iUnitQTY, iUnitPrice, iAMT, iTotal, csrcLineGUID, dOverDate) values"
			+ " ('l1','pi1',1,'m1','st1','u2',null,2,12,24,100,200,226,null,null), ('l2','pi1',2,'m2','st1','u1','B01',10,1,10,3,30,33.90,null,'2027-01-05'),"
			+ " ('l3','pi2',1,'m1','st1','u2',null,3,12,36,100,300,339,null,null), ('l4','po1',1,'m1','st1','u1',null,6,1,6,8.33,50,56.50,'l3',null), ('l5','ci1',1,'m3','st2','u1',null,4,1,4,50,200,234,null,null),"
			+ " ('l6','po2',1,'m1','st1','u1',null,6,1,6,8,48,54.24,null,null), ('l7','ci2',1,'m3','st2','u1',null,2,1,2,50,100,117,null,null), ('l8','cr2',1,'m3','st2','u1',null,1,1,1,50,50,58.50,'l7',null);"
			+ "insert into ST_CSESettleBillAssistLine (cGUID, cMatGUID, iSettleQTY, iSettleTotal, cSettleObjectGUID, cSettleObjectLineGUID, cStoreGUID) values ('as1','m3',3,175.50,'ci1','l5','st2');"
			+ "insert into PU_CSESettleBill (cGUID, cSupGUID, iAuditStatus) values ('sb1','s2',1);"
			+ "insert into PU_CSESettleBillLine (cGUID, cHeadGUID, cMatGUID, iTotal) values ('sbl1','sb1','m3',175.50);"
			+ "insert into AP_Payment (cGUID, cFlag, cSupGUID, iPayAMT, iAuditStatus) values ('pay1','AP','s1',100,1);"
			+ "insert into AP_PaymentLine (cGUID, cHeadGUID, cVouGUID) values ('payl1','pay1','pi2');"
			+ "insert into TMP_A3_StkRecordPayLine (cGUID, cHeadGUID, iNumber, cSettleTypeGUID, iAMT, cPayBankActNub, cPayNoteNub, cTimeStamp) values"
			+ " ('t1','pi1',1,'cash',150,null,null,'PAY7'), ('t2','pi1',2,'bank',76,'6222-01','N-88','PAY7');"
			+ "insert into pl_user_perm (cuser, cperm) values ('u1','A3_DisplayPUPrice');"
			+ "insert into pl_user_role (cuser, crole) values ('u3','r1'), ('u4','r2');"
			+ "insert into pl_role_perm (crole, cperm) values ('r2','A3_DisplayPUPrice');";

	/**
	 * Private so the class is only a holder of static members and is never instantiated.
	 */
	private PuData() {
	}

	/** A row (or bus values) from key, value pairs. */
	public static Map<String, Object> row(Object... kv) {
		// LinkedHashMap keeps the pairs in the order given, so rows print and iterate predictably
		// in expected strings.
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		// Walks the arguments two at a time, key then value; an odd count fails on the last key
		// with an index error, and a key that repeats keeps its last value.
		for (int i = 0; i < kv.length; i += 2) {
			// Each key must be a String or the cast throws; values may be null, as rows with a
			// null code need.
			row.put((String) kv[i], kv[i + 1]);
		}
		return row;
	}

	@SafeVarargs
	public static List<Map<String, Object>> rows(Map<String, Object>... rows) {
		// Copies the given maps into a new list in argument order; no arguments yield an empty
		// list.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> r : rows) {
			list.add(r);
		}
		return list;
	}

	public static String code(Result r) {
		// Only for results that failed with a CodeException; any other error type fails the cast,
		// and a null error fails on the call.
		return ((CodeException) r.error).getErrorCode();
	}

	/** A call as the host makes it, on a form with that id. */
	public static Result onForm(HostRun run, String formId, Class<?> plugin, String method) throws Exception {
		// Each call gets a fresh AbstractForm with the given id, so log and return value start
		// empty, while props and bus come from the run and keep earlier changes.
		return ExampleHost.invoke(plugin.getName(), method, run.props, new AbstractForm(formId), run.bus);
	}

	/** The log of the form, one string. */
	public static String log(Result r) {
		// The expected strings in the tests compare against this list rendering, such as "[]" for
		// an empty log.
		return r.form.getLog().toString();
	}
}
