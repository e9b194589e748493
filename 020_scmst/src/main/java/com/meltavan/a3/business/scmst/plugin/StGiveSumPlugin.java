/*
 * Builds the SQL for a stock summary grid. getSqlInfo loads a named SQL template and fills its
 * placeholders replacepart1 to replacepart6 with fragments picked by the summary mode, read from
 * the bus as "number". Each private builder returns a map with keys sqlpart1 to sqlpart6 for one
 * grouping. The fragments of one builder refer to each other by alias: the select columns, the key
 * list, the row key over alias k, the joins on alias t, and the display and code columns. Change
 * them together. The three form hooks add nothing beyond the superclass.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.business.ia.iareport.plugin.AbsManualDynamicGridPlugin;

import java.util.HashMap;
import java.util.Map;

public class StGiveSumPlugin extends AbsManualDynamicGridPlugin{

	public void doFormCreate(AbstractForm form, DataMsgBus bus) {
		
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		super.doSubmitAction(form, bus);
	}

	public void doFormSubmit(AbstractForm form, DataMsgBus bus) {
	}

	/**
	 * 拼sql
	 * 
	 */
	public SqlInfo getSqlInfo(AbstractForm form, DataMsgBus bus) {
		// The template is looked up by its SQL id; a placeholder the template lacks is simply left
		// unfilled below.
		String sqlpattern = SqlInfo.createWithId("stqry.GiveStLineSum").getSql(); 
		
		Integer number = bus.getInteger("number");
		// With no mode on the bus, mode 1 (customer, supplier, material and batch) is used.
		if(number == null)number = 1;
		String sum = "";
		System.out.print(number);
		
		// 按汇总方式选取替换模板中 replacepart1~6 的sql片段
		Map<String, String> parts = null;
		// Modes map to groupings: 1 customer, supplier, material and batch; 2 material and batch;
		// 3 supplier and customer; 4 department; 5 employee; 6 storehouse; 7 storehouse, material
		// and batch.
		if(number == 1){
			parts = createSqlPartOfCusAndSupAndMat();
		}else if(number == 2){
			parts = createSqlPartOfMat();
		}else if(number == 3){
			parts = createSqlPartOfSupAndCus();
		}else if(number == 4){
			parts = createSqlPartOfDep();
		}else if(number == 5){
			parts = createSqlPartOfEmp();
		}else if(number == 6){
			parts = createSqlPartOfStore();
		}else if(number == 7){
			parts = createSqlPartOfStoreAndMat();
		}

		// replaceFirst treats its first argument as a regular expression and its second as a
		// replacement pattern, so a fragment containing $ or \ would be altered or rejected; the
		// current fragments contain neither.
		sum = sqlpattern.replaceFirst("replacepart1", parts.get("sqlpart1"))
				           .replaceFirst("replacepart2", parts.get("sqlpart2"))
				           .replaceFirst("replacepart3", parts.get("sqlpart3"))
				           .replaceFirst("replacepart4", parts.get("sqlpart4"))
				           .replaceFirst("replacepart5", parts.get("sqlpart5"))
				           .replaceFirst("replacepart6", parts.get("sqlpart6"));
		return new SqlInfo(sum);
	}

	/**
	 * Mode 1 fragments: rows keyed by supplier, customer, material and batch, shown with material
	 * code, name, spec, precision and unit name.
	 */
	private Map<String,String> createSqlPartOfCusAndSupAndMat(){
		Map<String, String> map = new HashMap<String, String>();
		
		StringBuffer sqlpart1 = new StringBuffer();
		StringBuffer sqlpart2 = new StringBuffer();
		StringBuffer sqlpart3 = new StringBuffer();
		StringBuffer sqlpart4 = new StringBuffer();
		StringBuffer sqlpart5 = new StringBuffer();
		StringBuffer sqlpart6 = new StringBuffer();
		
		// A missing supplier or customer becomes 1, so those key columns and the concatenated
		// cGUID built from them in sqlpart3 are not null for rows without a partner. The trailing
		// comma must stay, as with sqlpart3.
		sqlpart1.append("isnull(CM_Supplier.cGUID,1)as cSupGUID,")
		        .append("isnull(CM_Customer.cGUID,1)\tas cCusGUID,")
		        .append("CM_Material.cGUID as cMatGUID,")
		        .append("ST_StkRecordLine.cBatchGUID,");
		// Key columns named by the aliases set in sqlpart1, with no trailing comma.
		sqlpart2.append("cSupGUID,cCusGUID,cMatGUID,cBatchGUID");
		// The row key concatenates the key GUIDs. For example, supplier S1, customer C1, material
		// M1 and no batch give S1C1M1, because isnull turns the missing batch into an empty
		// string.
		sqlpart3.append("k.cSupGUID+k.cCusGUID+k.cMatGUID+isnull(k.cBatchGUID,'') cGUID," +
				"k.cSupGUID,k.cCusGUID,k.cMatGUID,k.cBatchGUID,");
		// Each join resolves a key on alias t to its master row; the unit join reads cm, so it
		// must stay after the material join.
		sqlpart4.append("left join CM_Supplier sup on sup.cGUID = t.cSupGUID ")
		        .append("left join CM_Customer cus on cus.cGUID = t.cCusGUID ")
		        .append("left join CM_Material cm on cm.cGUID = t.cMatGUID ")
		        .append("left join CM_Unit unit on cm.cUnitGUID = unit.cGUID");
		sqlpart5.append("cus.cCode as cCusCode,cus.cName as cCusName,")
		        .append("sup.cCode as cSupCode,sup.cName as cSupName,")
		        .append("cm.cMatCode,cm.cMatName,cm.cSpec,cm.iPrecision,unit.cName as cMUnitName");
		// Code and batch columns, named by the aliases from sqlpart5 and sqlpart1.
		sqlpart6.append("cCusCode,cSupCode, cMatCode,cBatchGUID\t");

		
		
		map.put("sqlpart1", sqlpart1.toString());
		map.put("sqlpart2", sqlpart2.toString());
		map.put("sqlpart3", sqlpart3.toString());
		map.put("sqlpart4", sqlpart4.toString());
		map.put("sqlpart5", sqlpart5.toString());
		map.put("sqlpart6", sqlpart6.toString());

		return map;
	}
	
	/**
	 * Mode 3: supplier and customer only. With no material joined, sqlpart5 supplies a fixed
	 * precision of 6 as iPrecision; modes 4, 5 and 6 do the same.
	 */
	private Map<String,String> createSqlPartOfSupAndCus(){
		Map<String, String> map = new HashMap<String, String>();
		
		StringBuffer sqlpart1 = new StringBuffer();
		StringBuffer sqlpart2 = new StringBuffer();
		StringBuffer sqlpart3 = new StringBuffer();
		StringBuffer sqlpart4 = new StringBuffer();
		StringBuffer sqlpart5 = new StringBuffer();
		StringBuffer sqlpart6 = new StringBuffer();
		
		sqlpart1.append("isnull(CM_Supplier.cGUID,1) as cSupGUID,")
		        .append("isnull(CM_Customer.cGUID,1) as cCusGUID,");
		sqlpart2.append("cSupGUID,cCusGUID");
		sqlpart3.append("k.cSupGUID+k.cCusGUID cGUID," +
				"k.cSupGUID,k.cCusGUID,");
		sqlpart4.append("left join CM_Supplier sup on sup.cGUID = t.cSupGUID ")
		        .append("left join CM_Customer cus on cus.cGUID = t.cCusGUID");
		sqlpart5.append("cus.cCode as cCusCode,cus.cName as cCusName,")
		        .append("sup.cCode as cSupCode,sup.cName as cSupName,6 as iPrecision");
		sqlpart6.append("cCusCode,cSupCode");

		
		
		map.put("sqlpart1", sqlpart1.toString());
		map.put("sqlpart2", sqlpart2.toString());
		map.put("sqlpart3", sqlpart3.toString());
		map.put("sqlpart4", sqlpart4.toString());
		map.put("sqlpart5", sqlpart5.toString());
		map.put("sqlpart6", sqlpart6.toString());

		return map;
	}
	/**
	 * Mode 2: material and batch. Unlike the partner keys in modes 1 and 3, the material GUID is
	 * not wrapped in isnull here.
	 */
	private Map<String,String> createSqlPartOfMat(){
		Map<String, String> map = new HashMap<String, String>();
		
		StringBuffer sqlpart1 = new StringBuffer();
		StringBuffer sqlpart2 = new StringBuffer();
		StringBuffer sqlpart3 = new StringBuffer();
		StringBuffer sqlpart4 = new StringBuffer();
		StringBuffer sqlpart5 = new StringBuffer();
		StringBuffer sqlpart6 = new StringBuffer();
		
		sqlpart1.append("CM_Material.cGUID as cMatGUID,")
		        .append("ST_StkRecordLine.cBatchGUID,");
		sqlpart2.append("cMatGUID,cBatchGUID");
		// The row key is material plus batch (a missing batch counts as '').
		sqlpart3.append("k.cMatGUID+isnull(k.cBatchGUID,'') cGUID," +
				"k.cMatGUID,k.cBatchGUID,");
		sqlpart4.append("left join CM_Material cm on cm.cGUID = t.cMatGUID ")
		        .append("left join CM_Unit unit on cm.cUnitGUID = unit.cGUID");
		sqlpart5.append("cm.cMatCode,cm.cMatName,cm.cSpec,cm.iPrecision,unit.cName as cMUnitName");
		sqlpart6.append("cMatCode,cBatchGUID");
		
		
		map.put("sqlpart1", sqlpart1.toString());
		map.put("sqlpart2", sqlpart2.toString());
		map.put("sqlpart3", sqlpart3.toString());
		map.put("sqlpart4", sqlpart4.toString());
		map.put("sqlpart5", sqlpart5.toString());
		map.put("sqlpart6", sqlpart6.toString());

		return map;
	}
	
	/**
	 * Mode 4: one row per department. The department GUID alone is the row key, and a missing
	 * department becomes 1.
	 */
	private Map<String,String> createSqlPartOfDep(){
		Map<String, String> map = new HashMap<String, String>();
		
		StringBuffer sqlpart1 = new StringBuffer();
		StringBuffer sqlpart2 = new StringBuffer();
		StringBuffer sqlpart3 = new StringBuffer();
		StringBuffer sqlpart4 = new StringBuffer();
		StringBuffer sqlpart5 = new StringBuffer();
		StringBuffer sqlpart6 = new StringBuffer();
		
		sqlpart1.append("isnull(CM_Department.cGUID,1) as cDeptGUID,");
		sqlpart2.append("cDeptGUID");
		sqlpart3.append("k.cDeptGUID cGUID,k.cDeptGUID,");
		sqlpart4.append("left join CM_Department dept on dept.cGUID = t.cDeptGUID");
		sqlpart5.append("dept.cCode as cDeptCode,dept.cName as cDeptName,6 as iPrecision");
		sqlpart6.append("cDeptCode");
		
		
		map.put("sqlpart1", sqlpart1.toString());
		map.put("sqlpart2", sqlpart2.toString());
		map.put("sqlpart3", sqlpart3.toString());
		map.put("sqlpart4", sqlpart4.toString());
		map.put("sqlpart5", sqlpart5.toString());
		map.put("sqlpart6", sqlpart6.toString());

		return map;
	}
	
	/**
	 * Mode 6: one row per storehouse, read from alias st without isnull, so the template has to
	 * provide that alias.
	 */
	private Map<String,String> createSqlPartOfStore(){
		Map<String, String> map = new HashMap<String, String>();
		
		StringBuffer sqlpart1 = new StringBuffer();
		StringBuffer sqlpart2 = new StringBuffer();
		StringBuffer sqlpart3 = new StringBuffer();
		StringBuffer sqlpart4 = new StringBuffer();
		StringBuffer sqlpart5 = new StringBuffer();
		StringBuffer sqlpart6 = new StringBuffer();
		
		sqlpart1.append("st.cGUID as cStoreGUID,");
		sqlpart2.append("cStoreGUID");
		sqlpart3.append("k.cStoreGUID cGUID,k.cStoreGUID,");
		sqlpart4.append("left join CM_Storehouse store on store.cGUID = t.cStoreGUID");
		sqlpart5.append("store.cCode as cStoreCode,store.cName as cStoreName,6 as iPrecision");
		sqlpart6.append("cStoreCode");
		
		
		map.put("sqlpart1", sqlpart1.toString());
		map.put("sqlpart2", sqlpart2.toString());
		map.put("sqlpart3", sqlpart3.toString());
		map.put("sqlpart4", sqlpart4.toString());
		map.put("sqlpart5", sqlpart5.toString());
		map.put("sqlpart6", sqlpart6.toString());

		return map;
	}
	
	/**
	 * Mode 5: one row per employee; as in mode 4, a missing employee becomes 1.
	 */
	private Map<String,String> createSqlPartOfEmp(){
		Map<String, String> map = new HashMap<String, String>();
		
		StringBuffer sqlpart1 = new StringBuffer();
		StringBuffer sqlpart2 = new StringBuffer();
		StringBuffer sqlpart3 = new StringBuffer();
		StringBuffer sqlpart4 = new StringBuffer();
		StringBuffer sqlpart5 = new StringBuffer();
		StringBuffer sqlpart6 = new StringBuffer();
		
		sqlpart1.append("isnull(CM_Employee.cGUID,1) as cEmpGUID,");
		sqlpart2.append("cEmpGUID");
		sqlpart3.append("k.cEmpGUID cGUID,k.cEmpGUID,");
		sqlpart4.append("left join CM_Employee emp on emp.cGUID = t.cEmpGUID");
		sqlpart5.append("emp.cCode as cEmpCode, emp.cName as cEmpName,6 as iPrecision");
		sqlpart6.append("cEmpCode");
		
		
		map.put("sqlpart1", sqlpart1.toString());
		map.put("sqlpart2", sqlpart2.toString());
		map.put("sqlpart3", sqlpart3.toString());
		map.put("sqlpart4", sqlpart4.toString());
		map.put("sqlpart5", sqlpart5.toString());
		map.put("sqlpart6", sqlpart6.toString());

		return map;
	}
	
	/**
	 * Mode 7: storehouse, material and batch. The row key starts with the storehouse: store W1,
	 * material M1 and batch B1 give W1M1B1. Yet sqlpart3 lists the material column before the
	 * storehouse column.
	 */
	private Map<String,String> createSqlPartOfStoreAndMat(){
		Map<String, String> map = new HashMap<String, String>();
		
		StringBuffer sqlpart1 = new StringBuffer();
		StringBuffer sqlpart2 = new StringBuffer();
		StringBuffer sqlpart3 = new StringBuffer();
		StringBuffer sqlpart4 = new StringBuffer();
		StringBuffer sqlpart5 = new StringBuffer();
		StringBuffer sqlpart6 = new StringBuffer();
		
		sqlpart1.append("CM_Material.cGUID as cMatGUID,st.cGUID as cStoreGUID,ST_StkRecordLine.cBatchGUID,");
		sqlpart2.append("cMatGUID,cStoreGUID,cBatchGUID");
		sqlpart3.append("k.cStoreGUID+k.cMatGUID+isnull(k.cBatchGUID,'') cGUID," +
				"k.cMatGUID,k.cStoreGUID,k.cBatchGUID,");
		// The unit join reads cm, so it must follow the material join.
		sqlpart4.append("left join CM_Material cm on cm.cGUID = t.cMatGUID ")
		        .append("left join CM_Unit unit on cm.cUnitGUID = unit.cGUID ")
		        .append("left join CM_Storehouse store on store.cGUID = t.cStoreGUID");
		sqlpart5.append("store.cCode as cStoreCode,store.cName as cStoreName,cm.cMatCode,cm.cMatName,cm.cSpec,cm.iPrecision,unit.cName as cMUnitName");
		sqlpart6.append("cMatCode,cStoreCode,cBatchGUID");

		
		
		map.put("sqlpart1", sqlpart1.toString());
		map.put("sqlpart2", sqlpart2.toString());
		map.put("sqlpart3", sqlpart3.toString());
		map.put("sqlpart4", sqlpart4.toString());
		map.put("sqlpart5", sqlpart5.toString());
		map.put("sqlpart6", sqlpart6.toString());

		return map;
	}
	
	
}
