/*
 * Builds the SQL for the purchase execution statistics grid by loading a stored statement template
 * and filling its placeholders with column fragments for one grouping dimension. getSqlInfo reads
 * the dimension number from the message bus and picks one of eight private builders. It then
 * substitutes replacepart1 to replacepart4 and replacepart6 from the map that builder returns.
 * Each builder returns a fresh map with keys sqlpart1 to sqlpart4, and the store builder also
 * returns sqlpart6. The create and submit hooks add nothing, and submit actions are passed to the
 * parent class.
 */
package com.meltavan.a3.business.scmreport.plugin;

import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.business.ia.iareport.plugin.AbsManualDynamicGridPlugin;

import java.util.HashMap;
import java.util.Map;

/*
 * 采购执行情况 统计表
 */
public class PuReportCountDynamicGridPlugin extends AbsManualDynamicGridPlugin
{

    /**
     * No setup on form creation; doFormSubmit below is likewise empty.
     */
    @Override
    public void doFormCreate(AbstractForm form, DataMsgBus msgbus)
    {

    }
    
    /* 重写doSubmitAction，直接交由父类处理
     */
    @Override
    public void doSubmitAction(AbstractForm form, DataMsgBus msgbus)
    {
        // Submit handling is left entirely to AbsManualDynamicGridPlugin; this override adds
        // nothing before or after the call.
        super.doSubmitAction(form, msgbus);
    }

    @Override
    public void doFormSubmit(AbstractForm form, DataMsgBus msgbus)
    {

    }
    
    /**
     * Returns a SqlInfo over the substituted text. The template loaded by id must contain the
     * replacepart tokens, since replace leaves text without them unchanged.
     */
    @Override
    public SqlInfo getSqlInfo(AbstractForm form, DataMsgBus msgbus)
    {
        //按维度替换sql片段：1供应商和物料，2物料，3物料分类，4供应商，5部门，6员工，7地区，8仓库
        String sql = SqlInfo.createWithId("business_a3scm_purstatistic.ordercount").getSql();
        //维度编号，未传入时默认为1
        Integer loginType = msgbus.getInteger("number");
        // A missing number falls back to dimension 1, supplier and material. A number outside 1 to
        // 8 matches no branch, so result stays the empty string and a SqlInfo over empty text is
        // returned.
        if(loginType == null)
        {
            loginType = 1;
        }
        String result = "";
        System.out.print(loginType);
        // Each branch calls its builder once per placeholder, building an identical map each time.
        // replacepart6 receives sqlpart1 again because these dimensions have no separate sixth
        // fragment. String.replace substitutes every occurrence of a token.
        if(loginType ==1)
        {
            result = sql.replace("replacepart1", createSqlPartOfSupAndMat().get("sqlpart1")).replace("replacepart2",createSqlPartOfSupAndMat().get("sqlpart2")).replace("replacepart3",createSqlPartOfSupAndMat().get("sqlpart3")).replace("replacepart4",createSqlPartOfSupAndMat().get("sqlpart4")).replace("replacepart6",createSqlPartOfSupAndMat().get("sqlpart1"));
        }else if(loginType ==2)
        {
            result = sql.replace("replacepart1", createSqlPartOfMat().get("sqlpart1")).replace("replacepart2",createSqlPartOfMat().get("sqlpart2")).replace("replacepart3",createSqlPartOfMat().get("sqlpart3")).replace("replacepart4",createSqlPartOfMat().get("sqlpart4")).replace("replacepart6",createSqlPartOfMat().get("sqlpart1"));
        }else if(loginType ==3)
        {
            result = sql.replace("replacepart1", createSqlPartOfMatClass().get("sqlpart1")).replace("replacepart2",createSqlPartOfMatClass().get("sqlpart2")).replace("replacepart3",createSqlPartOfMatClass().get("sqlpart3")).replace("replacepart4",createSqlPartOfMatClass().get("sqlpart4")).replace("replacepart6",createSqlPartOfMatClass().get("sqlpart1"));
        }else if(loginType ==4)
        {
            result = sql.replace("replacepart1", createSqlPartOfSup().get("sqlpart1")).replace("replacepart2",createSqlPartOfSup().get("sqlpart2")).replace("replacepart3",createSqlPartOfSup().get("sqlpart3")).replace("replacepart4",createSqlPartOfSup().get("sqlpart4")).replace("replacepart6",createSqlPartOfSup().get("sqlpart1"));
        }else if(loginType ==5)
        {
            result = sql.replace("replacepart1", createSqlPartOfDep().get("sqlpart1")).replace("replacepart2",createSqlPartOfDep().get("sqlpart2")).replace("replacepart3",createSqlPartOfDep().get("sqlpart3")).replace("replacepart4",createSqlPartOfDep().get("sqlpart4")).replace("replacepart6",createSqlPartOfDep().get("sqlpart1"));
        }else if(loginType ==6)
        {
            result = sql.replace("replacepart1", createSqlPartOfEmp().get("sqlpart1")).replace("replacepart2",createSqlPartOfEmp().get("sqlpart2")).replace("replacepart3",createSqlPartOfEmp().get("sqlpart3")).replace("replacepart4",createSqlPartOfEmp().get("sqlpart4")).replace("replacepart6",createSqlPartOfEmp().get("sqlpart1"));
        }else if(loginType ==7)
        {
            result = sql.replace("replacepart1", createSqlPartOfArea().get("sqlpart1")).replace("replacepart2",createSqlPartOfArea().get("sqlpart2")).replace("replacepart3",createSqlPartOfArea().get("sqlpart3")).replace("replacepart4",createSqlPartOfArea().get("sqlpart4")).replace("replacepart6",createSqlPartOfArea().get("sqlpart1"));
        }else if(loginType ==8)
        {
            // The store dimension differs in two ways. First, replaceFirst fills only the first
            // replacepart1, so any later replacepart1 stays in the text. Second, replacepart6 gets
            // sqlpart6, which reads the store GUID from cssbal instead of b. replaceFirst treats
            // its first argument as a regex and its second as a replacement pattern, so a $ or
            // backslash in the fragment would be interpreted; the current fragment has neither.
            result = sql.replaceFirst("replacepart1", createSqlPartOfStore().get("sqlpart1")).replace("replacepart2",createSqlPartOfStore().get("sqlpart2")).replace("replacepart3",createSqlPartOfStore().get("sqlpart3")).replace("replacepart4",createSqlPartOfStore().get("sqlpart4")).replace("replacepart6",createSqlPartOfStore().get("sqlpart6"));
        }
        
        return new SqlInfo(result);
    }
    
  //物料维度的sql
    private Map<String,String> createSqlPartOfMat()
    {
        // sqlpart1 and sqlpart4 end with a comma, so more columns must follow them in the
        // template, while sqlpart2 has none. sqlpart3 holds the k columns, here only the material
        // code. Material rows carry their own m.iPrecision, and cGUID is the material GUID.
        Map<String,String> sqlPart = new HashMap<String,String>();
        StringBuffer sbf1 = new StringBuffer();
        StringBuffer sbf2 = new StringBuffer();
        StringBuffer sbf3 = new StringBuffer();
        StringBuffer sbf4 = new StringBuffer();
        
        sbf1.append("b.cMatGUID, m.cCode cMatCode,m.cName cMatName,m.cSpec,m.iPrecision, u.cName as cMUnitName, cm.cName as cMatClassName,cm.cCode as cMatClassCode,");
        
        sbf2.append("cnt.cMatGUID,cnt.cMatCode,cnt.cMatName,cnt.cSpec,cnt.cMUnitName,cnt.cMatClassName,cnt.iPrecision,cnt.cMatClassCode");
        
        sbf3.append("k.cMatCode");
        
        sbf4.append("cnt.cMatGUID cGUID,cnt.cMatGUID,cnt.cMatCode,cnt.cMatName,cnt.cSpec,cnt.cMUnitName,cnt.cMatClassName,cnt.iPrecision,cnt.cMatClassCode,");
        
        sqlPart.put("sqlpart1", sbf1.toString());
        sqlPart.put("sqlpart2", sbf2.toString());
        sqlPart.put("sqlpart3", sbf3.toString());
        sqlPart.put("sqlpart4", sbf4.toString());
        return sqlPart;
    }
    
  //物料分类维度的sql  
    private Map<String,String> createSqlPartOfMatClass()
    {
        Map<String,String> sqlPart = new HashMap<String,String>();
        StringBuffer sbf1 = new StringBuffer();
        StringBuffer sbf2 = new StringBuffer();
        StringBuffer sbf3 = new StringBuffer();
        StringBuffer sbf4 = new StringBuffer();
        
        // Precision is fixed at 6 because a class row spans many materials. Rows are keyed by
        // m.cMatCGUID, which sqlpart4 also exposes as cGUID.
        sbf1.append("6 as iPrecision,m.cMatCGUID as cMatCGUID,cm.cName as cMatClassName,cm.cCode as cMatClassCode,");
        
        sbf2.append("cnt.cMatCGUID,cnt.cMatClassName,cnt.cMatClassCode");
        
        sbf3.append("k.cMatClassCode");
        
        sbf4.append("cnt.cMatCGUID cGUID,6 as iPrecision,cnt.cMatCGUID,cnt.cMatClassName,cnt.cMatClassCode,");
        
        sqlPart.put("sqlpart1", sbf1.toString());
        sqlPart.put("sqlpart2", sbf2.toString());
        sqlPart.put("sqlpart3", sbf3.toString());
        sqlPart.put("sqlpart4", sbf4.toString());
        return sqlPart;
    }
    
  //供应商维度的sql  
    private Map<String,String> createSqlPartOfSup()
    {
        Map<String,String> sqlPart = new HashMap<String,String>();
        StringBuffer sbf1 = new StringBuffer();
        StringBuffer sbf2 = new StringBuffer();
        StringBuffer sbf3 = new StringBuffer();
        StringBuffer sbf4 = new StringBuffer();
        
        // Supplier rows use the supplier GUID as cGUID, add supplier class code and name, and use
        // the fixed precision 6.
        sbf1.append("t.cSupGUID,gys.cName cSupName,gys.cCode cSupCode,6 as iPrecision,gysclass.cCode as cSupClassCode,gysclass.cName as cSupClassName,");
        
        sbf2.append("cnt.cSupGUID,cnt.cSupName,cnt.cSupCode,cnt.cSupClassCode,cnt.cSupClassName");
        sbf3.append("k.cSupCode");
        
        sbf4.append("cnt.cSupGUID cGUID,cnt.cSupGUID,6 as iPrecision,cnt.cSupName,cnt.cSupCode,cnt.cSupClassCode,cnt.cSupClassName,");
        
        sqlPart.put("sqlpart1", sbf1.toString());
        sqlPart.put("sqlpart2", sbf2.toString());
        sqlPart.put("sqlpart3", sbf3.toString());
        sqlPart.put("sqlpart4", sbf4.toString());
        return sqlPart;
    }
    
  //部门维度的sql  
    private Map<String,String> createSqlPartOfDep()
    {
        Map<String,String> sqlPart = new HashMap<String,String>();
        StringBuffer sbf1 = new StringBuffer();
        StringBuffer sbf2 = new StringBuffer();
        StringBuffer sbf3 = new StringBuffer();
        StringBuffer sbf4 = new StringBuffer();
        
        // isnull maps rows with no department to the GUID '1', so they form one group. In
        // sqlpart4, a null cnt.cDeptGUID becomes an empty cGUID.
        sbf1.append("6 as iPrecision,isnull(t.cDeptGUID,'1') as cDeptGUID,dep.cName as cDeptName,dep.cCode as cDeptCode,");
        
        sbf2.append("cnt.cDeptGUID,cnt.cDeptName,cnt.cDeptCode");
        
        sbf3.append("k.cDeptCode");
        
        sbf4.append("isnull (cnt.cDeptGUID,'') as cGUID,6 as iPrecision,cnt.cDeptGUID,cnt.cDeptName,cnt.cDeptCode,");
        
        sqlPart.put("sqlpart1", sbf1.toString());
        sqlPart.put("sqlpart2", sbf2.toString());
        sqlPart.put("sqlpart3", sbf3.toString());
        sqlPart.put("sqlpart4", sbf4.toString());
        return sqlPart;
    }
    
    //仓库维度的sql  
    private Map<String,String> createSqlPartOfStore()
    {
        Map<String,String> sqlPart = new HashMap<String,String>();
        StringBuffer sbf1 = new StringBuffer();
        StringBuffer sbf2 = new StringBuffer();
        StringBuffer sbf3 = new StringBuffer();
        StringBuffer sbf4 = new StringBuffer();
        StringBuffer sbf6 = new StringBuffer();
        
        // sqlpart1 takes the store from alias b, while sqlpart6 takes it from alias cssbal. Both
        // fragments produce the same column names in the same order.
        sbf1.append("6 as iPrecision,b.cStoreGUID as cStoreGUID,st.cName as cStoreName,st.cCode as cStoreCode,");
        
        sbf2.append("cnt.cStoreGUID,cnt.cStoreName,cnt.cStoreCode");
        
        sbf3.append("k.cStoreCode");
        
        sbf4.append("cnt.cStoreGUID as cGUID,6 as iPrecision,cnt.cStoreGUID,cnt.cStoreName,cnt.cStoreCode,");
        
        sbf6.append("6 as iPrecision,cssbal.cStoreGUID as cStoreGUID,st.cName as cStoreName,st.cCode as cStoreCode,");
        
        sqlPart.put("sqlpart1", sbf1.toString());
        sqlPart.put("sqlpart2", sbf2.toString());
        sqlPart.put("sqlpart3", sbf3.toString());
        sqlPart.put("sqlpart4", sbf4.toString());
        sqlPart.put("sqlpart6", sbf6.toString());
        return sqlPart;
    }
    
    //地区(供应商所属地区)维度的sql  
    private Map<String,String> createSqlPartOfArea()
    {
        Map<String,String> sqlPart = new HashMap<String,String>();
        StringBuffer sbf1 = new StringBuffer();
        StringBuffer sbf2 = new StringBuffer();
        StringBuffer sbf3 = new StringBuffer();
        StringBuffer sbf4 = new StringBuffer();
        
        // The area comes from the supplier through gys.cAreaGUID, and a supplier without an area
        // falls into the group '1'.
        sbf1.append("6 as iPrecision,isnull(gys.cAreaGUID,'1') as cAreaGUID,area.cCode as cAreaCode,area.cName as cAreaName,");
        
        sbf2.append("cnt.cAreaGUID,cnt.cAreaCode,cnt.cAreaName");
        
        sbf3.append("k.cAreaCode");
        
        sbf4.append("isnull (cnt.cAreaGUID,'') as cGUID,6 as iPrecision,cnt.cAreaGUID,cnt.cAreaCode,cnt.cAreaName,");
        
        sqlPart.put("sqlpart1", sbf1.toString());
        sqlPart.put("sqlpart2", sbf2.toString());
        sqlPart.put("sqlpart3", sbf3.toString());
        sqlPart.put("sqlpart4", sbf4.toString());
        return sqlPart;
    }
    
    //员工维度的sql  
    private Map<String,String> createSqlPartOfEmp()
    {
        Map<String,String> sqlPart = new HashMap<String,String>();
        StringBuffer sbf1 = new StringBuffer();
        StringBuffer sbf2 = new StringBuffer();
        StringBuffer sbf3 = new StringBuffer();
        StringBuffer sbf4 = new StringBuffer();
        
        // The employee comes from alias t, and a row without an employee is grouped under '1', as
        // in the department builder.
        sbf1.append("6 as iPrecision,isnull(t.cEmpGUID,'1') as cEmpGUID,emp.cName as cEmpName,emp.cCode as cEmpCode,");
        
        sbf2.append("cnt.cEmpGUID,cnt.cEmpName,cnt.cEmpCode");
        
        sbf3.append("k.cEmpCode");
        
        sbf4.append("isnull (cnt.cEmpGUID,'') as cGUID,6 as iPrecision,cnt.cEmpGUID,cnt.cEmpName,cnt.cEmpCode,");
        
        sqlPart.put("sqlpart1", sbf1.toString());
        sqlPart.put("sqlpart2", sbf2.toString());
        sqlPart.put("sqlpart3", sbf3.toString());
        sqlPart.put("sqlpart4", sbf4.toString());
        return sqlPart;
    }
    
  //供应商和物料维度的sql  
    private Map<String,String> createSqlPartOfSupAndMat()
    {
        Map<String,String> sqlPart = new HashMap<String,String>();
        StringBuffer sbf1 = new StringBuffer();
        StringBuffer sbf2 = new StringBuffer();
        StringBuffer sbf3 = new StringBuffer();
        StringBuffer sbf4 = new StringBuffer();
        
        sbf1.append("t.cSupGUID,b.cMatGUID,gys.cName cSupName,gys.cCode cSupCode,m.cCode cMatCode,m.cName cMatName,m.cSpec,m.iPrecision,u.cName as cMUnitName,");
        
        sbf2.append("cnt.cSupGUID,cnt.cMatGUID,cnt.cSupName,cnt.cSupCode,cnt.cMatCode,cnt.cMatName,cnt.cSpec,cnt.iPrecision,cnt.cMUnitName");
        
        sbf3.append("k.cSupCode,k.cMatCode");
        
        // cGUID joins the supplier and material GUIDs with +, giving one key per pair; e.g.
        // supplier GUID S1 and material GUID M7 give S1M7. sqlpart3 lists the supplier code before
        // the material code.
        sbf4.append("cnt.cSupGUID+cnt.cMatGUID cGUID,cnt.cSupGUID,cnt.cMatGUID,cnt.cSupName,cnt.cSupCode,cnt.cMatCode,cnt.cMatName,cnt.cSpec,cnt.iPrecision,cnt.cMUnitName,");
        
        sqlPart.put("sqlpart1", sbf1.toString());
        sqlPart.put("sqlpart2", sbf2.toString());
        sqlPart.put("sqlpart3", sbf3.toString());
        sqlPart.put("sqlpart4", sbf4.toString());
        return sqlPart;
    }
}
