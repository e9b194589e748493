/*
 * Builds the output invoice statistics query for a dynamic grid from one SQL template. The
 * "number" value picks a grouping: 0 customer and material, 1 material, 2 material class, 3
 * customer, 4 area. A private builder for that grouping supplies three fragments: the select list,
 * the GROUP BY list and the ORDER BY list. These replace the replacepart1, replacepart2 and
 * replacepart3 markers in the template. Each select list also yields a cGUID row key, formed by
 * concatenating the grouping columns or taken from a single code.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.business.ia.iareport.plugin.AbsManualDynamicGridPlugin;

import java.util.HashMap;
import java.util.Map;

/**
 * 输出发票统计信息查询场景业务插件
 * 
 * 实现功能： 根据传入的参数，动态生成SQL语句。
 * 
 * 动态部分： 1.SELECT内容 2.GROUP BY内容 3.ORDER BY内容
 */
public class TaxOutputInvStatisticsDynamicGridPlugin extends AbsManualDynamicGridPlugin
{

	/**
	 * Intentionally empty, so form creation adds nothing to the base class behaviour.
	 */
	@Override
	public void doFormCreate(AbstractForm form, DataMsgBus dataObj)
	{
	}

	/**
	 * Defers entirely to the base class; submit handling is inherited unchanged.
	 */
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus dataBus)
	{
		super.doSubmitAction(form, dataBus);
	}
	
	/**
	 * Left empty so form submit does nothing in this plugin.
	 */
	@Override
	public void doFormSubmit(AbstractForm form, DataMsgBus dataBus) {
		
	}


	/**
	 * 在SQL文件中定义的SQL语句，根据编号（标志）获取SQL语句，
	 * 生成查询信息，查询信息中初始的查询SQL语句将根据标志来
	 * 选择不同的SQL部分（包括SELECT内容、GROUP BY内容、ORDER BY内容），以防止SQL重复定义
	 * 
	 * @param form 窗体
	 * @param dataBus 数据总线
	 * @return the sqlinfo
	 */
	@Override
	public SqlInfo getSqlInfo(AbstractForm form, DataMsgBus dataBus)
	{
		// The template is read by id each time, so the marker replacement below never changes the
		// stored SQL.
		String sql = SqlInfo.createWithId(
			"ftc_a3tax_report_outputVATInvStatistics.search").getSql();

		// A missing number becomes 0, which selects the customer-and-material grouping.
		Integer i = dataBus.getInteger("number");
		int number = (i == null ? 0 : i.intValue());

		String replacedSql = "";
		if (number == 0)
		{
			// replaceAll treats the replacement as a regex replacement string; the fragments
			// contain no $ or backslash, so they are inserted literally. The builder is called
			// once per marker, creating a fresh map each time.
			replacedSql = sql.replaceAll("replacepart1",
				createSqlPartOfCusAndMat().get("sqlpart1"))
				.replaceAll("replacepart2", createSqlPartOfCusAndMat().get("sqlpart2"))
				.replaceAll("replacepart3", createSqlPartOfCusAndMat().get("sqlpart3"));
		}
		else if (number == 1)
		{
			replacedSql = sql.replaceAll("replacepart1",
				createSqlPartOfMat().get("sqlpart1"))
				.replaceAll("replacepart2", createSqlPartOfMat().get("sqlpart2"))
				.replaceAll("replacepart3", createSqlPartOfMat().get("sqlpart3"));
		}
		else if (number == 2)
		{
			replacedSql = sql.replaceAll("replacepart1",
				createSqlPartOfMatClass().get("sqlpart1"))
				.replaceAll("replacepart2", createSqlPartOfMatClass().get("sqlpart2"))
				.replaceAll("replacepart3", createSqlPartOfMatClass().get("sqlpart3"));
		}
		else if (number == 3)
		{
			replacedSql = sql.replaceAll("replacepart1",
				createSqlPartOfCus().get("sqlpart1"))
				.replaceAll("replacepart2", createSqlPartOfCus().get("sqlpart2"))
				.replaceAll("replacepart3", createSqlPartOfCus().get("sqlpart3"));
		}
		else if (number == 4)
		{
			replacedSql = sql.replaceAll("replacepart1",
				createSqlPartOfArea().get("sqlpart1"))
				.replaceAll("replacepart2", createSqlPartOfArea().get("sqlpart2"))
				.replaceAll("replacepart3", createSqlPartOfArea().get("sqlpart3"));
		}

		// A number outside 0 to 4 leaves replacedSql empty, so the returned SqlInfo carries an
		// empty statement.
		SqlInfo info = new SqlInfo(replacedSql);
		return info;
	}

	/**
	 * Material grouping, where a row is one material name and spec together with its class and
	 * unit.
	 */
	private Map<String, String> createSqlPartOfMat()
	{
		Map<String, String> map = new HashMap<String, String>();

		StringBuffer sqlpart1 = new StringBuffer();
		StringBuffer sqlpart2 = new StringBuffer();
		StringBuffer sqlpart3 = new StringBuffer();

		// The + expression concatenates name and spec into the key, so material "Bolt" with spec
		// "M6" gives "BoltM6".
		sqlpart1.append("t2.cMatName + t2.cSpec AS cGUID,");
		sqlpart1.append("t2.cMatName AS cMatName,");// 物料名称
		sqlpart1.append("t2.cSpec AS cSpec,");// 规格型号
		sqlpart1.append("t6.cCode AS cMatClassCode,");// 物料分类编码
		sqlpart1.append("t6.cName AS cMatClassName,");// 物料分类名称
		sqlpart1.append("t5.cUnitGUID AS cMUnitName");// 计量单位

		// GROUP BY must list every non-aggregated column from sqlpart1, in the same column order.
		sqlpart2.append("t2.cMatName,");
		sqlpart2.append("t2.cSpec,");
		sqlpart2.append("t6.cCode,");
		sqlpart2.append("t6.cName,");
		sqlpart2.append("t5.cUnitGUID");

		// ORDER BY uses the aliases defined in sqlpart1 rather than the table columns.
		sqlpart3.append("cMatName ASC,cSpec ASC,");
		sqlpart3.append("cMatClassCode ASC, cMatClassName ASC, cMUnitName ASC");

		map.put("sqlpart1", sqlpart1.toString());
		map.put("sqlpart2", sqlpart2.toString());
		map.put("sqlpart3", sqlpart3.toString());

		return map;
	}
	
	/**
	 * Material class grouping; the class code serves both as the row key and as the displayed
	 * code.
	 */
	private Map<String,String> createSqlPartOfMatClass(){
		
		Map<String,String> map = new HashMap<String,String>();
		
		StringBuffer sqlpart1 = new StringBuffer();
		StringBuffer sqlpart2 = new StringBuffer();
		StringBuffer sqlpart3 = new StringBuffer();
        
		sqlpart1.append("t6.cCode AS cGUID,");
		sqlpart1.append("t6.cCode AS cMatClassCode,");
		sqlpart1.append("t6.cName AS cMatClassName");
		
		sqlpart2.append("t6.cCode,");
		sqlpart2.append("t6.cName");
		
		sqlpart3.append("cMatClassCode ASC, cMatClassName ASC");
		
		map.put("sqlpart1", sqlpart1.toString());
		map.put("sqlpart2", sqlpart2.toString());
		map.put("sqlpart3", sqlpart3.toString());
		
		return map;
	}
	
	/**
	 * Customer grouping by name and tax number, plus the customer class code and name.
	 */
	private Map<String,String> createSqlPartOfCus(){
		Map<String,String> map = new HashMap<String,String>();
		
		StringBuffer sqlpart1 = new StringBuffer();
		StringBuffer sqlpart2 = new StringBuffer();
		StringBuffer sqlpart3 = new StringBuffer();
		
		// Name plus tax number forms the key, so one name with two tax numbers yields two rows.
		sqlpart1.append("t1.cCustName + t1.cCustTaxNo AS cGUID,");
		sqlpart1.append("t1.cCustName AS cCusName,");// 客户名称
		sqlpart1.append("t1.cCustTaxNo AS cCustTaxNo,"); // 客户税号
		sqlpart1.append("t4.cCode AS cCusClassCode,");
		sqlpart1.append("t4.cName AS cCusClassName");
		
		sqlpart2.append("t1.cCustName,");
		sqlpart2.append("t1.cCustTaxNo,");
		sqlpart2.append("t4.cCode,");
		sqlpart2.append("t4.cName");
		
		sqlpart3.append("cCusName ASC, cCustTaxNo ASC,");
		sqlpart3.append("cCusClassCode ASC, cCusClassName ASC");
		
		map.put("sqlpart1", sqlpart1.toString());
		map.put("sqlpart2", sqlpart2.toString());
		map.put("sqlpart3", sqlpart3.toString());
		
		return map;
		
	}
	
	/**
	 * Area grouping; the area code is both the row key and the shown code.
	 */
	private Map<String,String> createSqlPartOfArea(){
		Map<String,String> map = new HashMap<String, String>();
		
		StringBuffer sqlpart1 = new StringBuffer();
		StringBuffer sqlpart2 = new StringBuffer();
		StringBuffer sqlpart3 = new StringBuffer();
		
		sqlpart1.append("t7.cCode AS cGUID,");
		sqlpart1.append("t7.cCode AS cAreaCode,");
		sqlpart1.append("t7.cName AS cAreaName");
		
		sqlpart2.append("t7.cCode,");
		sqlpart2.append("t7.cName");
		
		sqlpart3.append("cAreaCode ASC, cAreaName ASC");
		
		map.put("sqlpart1", sqlpart1.toString());
		map.put("sqlpart2", sqlpart2.toString());
		map.put("sqlpart3", sqlpart3.toString());
		
		return map;
	}

	/**
	 * Default grouping, giving one row per customer and material pair.
	 */
	private Map<String, String> createSqlPartOfCusAndMat()
	{
		Map<String, String> map = new HashMap<String, String>();

		StringBuffer sqlpart1 = new StringBuffer();
		StringBuffer sqlpart2 = new StringBuffer();
		StringBuffer sqlpart3 = new StringBuffer();

		// The trailing space keeps the expression apart from the AS alias appended next.
		sqlpart1.append("t1.cCustName + t1.cCustTaxNo + t2.cMatName + t2.cSpec ");
		sqlpart1.append("AS cGUID,");
		sqlpart1.append("t1.cCustName AS cCusName,");
		sqlpart1.append("t1.cCustTaxNo AS cCustTaxNo,");
		sqlpart1.append("t2.cMatName AS cMatName,");
		sqlpart1.append("t2.cSpec AS cSpec,");
		sqlpart1.append("t6.cName AS cMatClassName,");
		// The unit name is aliased to cUnitGUID, the column name that DynShowPlugin hides in the
		// other layouts.
		sqlpart1.append("t2.cUnitname AS cUnitGUID");

		sqlpart2.append("t1.cCustName,");
		sqlpart2.append("t1.cCustTaxNo,");
		sqlpart2.append("t2.cMatName,");
		sqlpart2.append("t2.cSpec,");
		sqlpart2.append("t6.cName,");
		sqlpart2.append("t2.cUnitname");

		sqlpart3.append("cCusName ASC, cCustTaxNo ASC,");
		sqlpart3.append("cMatName ASC, cSpec ASC, cUnitGUID ASC");

		map.put("sqlpart1", sqlpart1.toString());
		map.put("sqlpart2", sqlpart2.toString());
		map.put("sqlpart3", sqlpart3.toString());

		return map;
	}

}
