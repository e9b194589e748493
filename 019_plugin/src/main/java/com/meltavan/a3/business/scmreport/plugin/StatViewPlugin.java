/*
 * Before a statistics query runs, rewrites its raw SQL for the view chosen by the "number" value
 * on the bus. Each view supplies five fragments: displayed name and code columns, the cGUID key
 * and key columns, a key-column list, joins to the name tables, and code columns. replaceSql
 * substitutes them for showpart, @, #, fenzupart and orderpart. A missing value or "1" gives
 * customer plus material, and 2 through 8 give material, material class, customer, department,
 * employee, area and store. Any other value gives store plus material. Only the rewritten text is
 * passed on in a new SqlInfo.
 */
package com.meltavan.a3.business.scmreport.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.query.IBeforeQuery;
import com.meltavan.platform.view.DataMsgBus;

public class StatViewPlugin extends Plugin implements IBeforeQuery {

    public SqlInfo doBeforeQuery(SqlInfo sqlInfo, DataMsgBus paramDataMsgBus) {

        String rawSql = sqlInfo.getRawSql();
        String sql = "";
        String re = getStatView(paramDataMsgBus);

        // A null value also takes this branch, so customer plus material is the view used when no
        // number is sent.
        if (re == null || re.equals("1")) {
            // replacePart1
            String part1 = "cus.cName cCusName,cus.cCode cCusCode,m.cCode cMatCode,m.cName cMatName,m.cSpec,m.iPrecision,u.cName as cMUnitName,cm.cName as cMatClassName,cm.cCode as cMatClassCode";
            // replacePart2
            String part2 = "(t.cCustGUID+t.cMatGUID) as cGUID,t.cCustGUID,t.cMatGUID,";
            // replacePart3
            String part3 = "t.cCustGUID,t.cMatGUID";
            // replacePart4
            String part4 = "left join CM_Customer cus on k.cCustGUID = cus.cGUID " +
                    " left join CM_Material m on k.cMatGUID = m.cGUID " +
                    " left join CM_Unit u on m.cUnitGUID = u.cGUID" +
                    " left join CM_MatClass cm on m.cMatCGUID = cm.cGUID";
            // replacePart5
            String part5 = "tt.cCusCode, tt.cMatCode";
            sql = replaceSql(rawSql, part1, part2, part3, part4,
                    part5);
        } else if (re.equals("2")) {
            // replacePart1
            String part1 = "m.cCode cMatCode,m.cName cMatName,m.cSpec,m.iPrecision,u.cName as cMUnitName,cm.cName as cMatClassName,cm.cCode as cMatClassCode";
            // replacePart2
            String part2 = "t.cMatGUID cGUID,t.cMatGUID,";
            // replacePart3
            String part3 = "t.cMatGUID";
            // replacePart4
            String part4 = "left join CM_Material m on k.cMatGUID = m.cGUID " +
                    " left join CM_MatClass cm on m.cMatCGUID = cm.cGUID " +
                    " left join CM_Unit u on m.cUnitGUID = u.cGUID";
            // replacePart5
            String part5 = "tt.cMatCode";
            sql = replaceSql(rawSql, part1, part2, part3, part4,
                    part5);

        } else if (re.equals("3")) {
            // replacePart1
            String part1 = "6 as iPrecision,cm.cName as cMatClassName,cm.cCode as cMatClassCode";
            // replacePart2
            String part2 = "m.cMatCGUID cGUID,m.cMatCGUID as cMatCGUID,";
            // replacePart3
            String part3 = "m.cMatCGUID";
            // replacePart4
            String part4 = "left join CM_MatClass cm on k.cMatCGUID = cm.cGUID";
            // replacePart5
            String part5 = "tt.cMatClassCode";
            sql = replaceSql(rawSql, part1, part2, part3, part4,
                    part5);

        } else if (re.equals("4")) {
            // replacePart1
            String part1 = "cus.cName as cCusName,cus.cCode as cCusCode,6 as iPrecision,cusclass.cCode as cCusClassCode,cusclass.cName as cCusClassName";

            // replacePart2
            String part2 = "t.cCustGUID cGUID,t.cCustGUID,";
            // replacePart3
            String part3 = "t.cCustGUID";
            // replacePart4
            String part4 = "left join CM_Customer cus on k.cCustGUID = cus.cGUID " +
                    " left join CM_CustomerClass cusclass on cus.cClassGUID = cusclass.cGUID";
            // replacePart5
            String part5 = "tt.cCusCode";
            sql = replaceSql(rawSql, part1, part2, part3, part4,
                    part5);
        } else if (re.equals("5")) {
            // replacePart1
            String part1 = "6 as iPrecision,dep.cName as cDeptName,dep.cCode as cDeptCode";
            // replacePart2
            String part2 = "isnull (t.cDeptGUID,'kong') as cGUID,isnull(t.cDeptGUID,'kong') as cDeptGUID,";
            // replacePart3
            String part3 = "t.cDeptGUID";
            // replacePart4
            String part4 = "left join cm_department dep on k.cDeptGUID = dep.cGUID";
            // replacePart5
            String part5 = "tt.cDeptCode";
            sql = replaceSql(rawSql, part1, part2, part3, part4,
                    part5);
        } else if (re.equals("6")) {
            // replacePart1
            String part1 = "6 as iPrecision,emp.cName as cEmpName,emp.cCode as cEmpCode";
            // replacePart2
            String part2 = "isnull (t.cEmpGUID,'kong') as cGUID,isnull(t.cEmpGUID,'kong') as cEmpGUID,";
            // replacePart3
            String part3 = "t.cEmpGUID";
            // replacePart4
            String part4 = "left join cm_employee emp on k.cEmpGUID = emp.cguid";
            // replacePart5
            String part5 = "tt.cEmpCode";
            sql = replaceSql(rawSql, part1, part2, part3, part4,
                    part5);
        } else if (re.equals("7")) {
            // replacePart1
            String part1 = "6 as iPrecision,area.cCode as cAreaCode,area.cName as cAreaName";
            // replacePart2
            String part2 = "isnull (cus.cAreaID,'kong') as cGUID,isnull(cus.cAreaID,'kong') as cAreaGUID,";
            // replacePart3
            String part3 = "cus.cAreaID";
            // replacePart4
            String part4 = "left join cm_areaclass area on k.cAreaGUID = area.cGUID";
            // replacePart5
            String part5 = "tt.cAreaCode";
            sql = replaceSql(rawSql, part1, part2, part3, part4,
                    part5);
        } else if (re.equals("8")) {
            // replacePart1
            String part1 = "6 as iPrecision,st.cName as cStoreName,st.cCode as cStoreCode";
            // replacePart2
            String part2 = "t.cStoreGUID as cGUID,t.cStoreGUID as cStoreGUID,";
            // replacePart3
            String part3 = "t.cStoreGUID";
            // replacePart4
            String part4 = "left join CM_Storehouse st on k.cStoreGUID = st.cGUID";
            // replacePart5
            String part5 = "tt.cStoreCode";
            sql = replaceSql(rawSql, part1, part2, part3, part4,
                    part5);
        } else {
            // replacePart1
            String part1 = "st.cName as cStoreName,st.cCode as cStoreCode,m.cCode cMatCode,m.cName cMatName,m.cSpec,m.iPrecision,u.cName as cMUnitName,cm.cName as cMatClassName,cm.cCode as cMatClassCode";
            // replacePart2
            String part2 = "(t.cStoreGUID+t.cMatGUID) as cGUID,t.cStoreGUID,t.cMatGUID,";
            // replacePart3
            String part3 = "t.cStoreGUID,t.cMatGUID";
            // replacePart4
            String part4 = "left join CM_Storehouse st on k.cStoreGUID = st.cGUID " +
                    " left join CM_Material m on k.cMatGUID = m.cGUID " +
                    " left join CM_Unit u on m.cUnitGUID = u.cGUID"
                    + " left join CM_MatClass cm on m.cMatCGUID = cm.cGUID";
            // replacePart5
            String part5 = "tt.cStoreCode,tt.cMatCode";
            sql = replaceSql(rawSql, part1, part2, part3, part4,
                    part5);
        }
        SqlInfo sqlinfo = new SqlInfo(sql);
        return sqlinfo;
    }

    public void setValue(String arg0, String arg1) {

    }

    private String getStatView(DataMsgBus paramDataMsgBus) {
        // The value is compared as a string with equals, so any value other than the exact strings
        // "2" through "8" gives the store plus material view unless it is null or "1".
        return paramDataMsgBus.getString("number");
    }

    private String replaceSql(String rawSql, String part1,
                              String part2, String part3, String part4,
                              String part5) {
        // Only the first occurrence of each placeholder is replaced. Because "@" and "#" are
        // single characters, the first such character anywhere in the SQL receives the fragment.
        // None of the fragments contains @ or #, so an earlier substitution cannot create a match
        // for a later placeholder.
        String temp = rawSql.replaceFirst("showpart", part1);
        temp = temp.replaceFirst("@", part2);
        temp = temp.replaceFirst("#", part3);
        temp = temp.replaceFirst("fenzupart", part4);
        temp = temp.replaceFirst("orderpart", part5);
        return temp;
    }

}
