/*
 * Supplies export rows to AbstractExportPlugin by running the configured sqlid query, and when
 * sumsqlid is set, appends the first row of a totals query as the last row. With no "info" on the
 * bus, everything the query returns is exported. Otherwise info is a semicolon-separated list of
 * cGUID values that narrows both queries.
 */
package com.meltavan.a3.ftc.tax.export;

import com.meltavan.a3.ftc.tax.convertxml.util.XmlUtil;
import com.meltavan.platform.a3.util.EncryptUtil;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SimpleExportPlugin extends AbstractExportPlugin
{
   //数据查询SQL 
   private String sqlid;
   private String sumsqlid;

   @Override
   public void setValue(String name, String value)
   {
      // The superclass is called first so fileName, keyRow and startRow are still parsed.
      super.setValue(name, value);
      if ("sqlid".equals(name))
      {
         sqlid = value;
      }
      else if ("sumsqlid".equals(name))
      {
         sumsqlid = value;
      }
   }
   
   /**
    * 导出数据组织
    */
   @Override
   public List<Map> orgData(AbstractForm form, DataMsgBus bus)
   {
      List<Map> result_list = new ArrayList<Map>();
      String info = bus.getString("info");
      if(info == null || "".equals(info))
      {
         result_list = EncryptUtil.query(this.getDbService(), sqlid, bus);
         // An empty result raises an error only in this unfiltered branch.
         if(result_list == null || result_list.size()==0)
         {
             throw new BusinessException("查询结果为空。");
         }
         if(sumsqlid!=null){
         List<Map> sum_result_list = EncryptUtil.query(this.getDbService(), sumsqlid, bus);
          // The totals row is added only when the totals query returns at least one row.
          if(sum_result_list != null && sum_result_list.size()!=0){
            result_list.add(sum_result_list.get(0));
          }
         }
      }
      else
      {
         List<String> strlist = new ArrayList<String>();
         if (StringUtil.isNotBlank(info))
         {
            strlist = Arrays.asList(info.split(";"));
            // 转义单引号，防止拼入SQL时被截断
            for (int i = 0; i < strlist.size(); i++)
            {
               strlist.set(i, strlist.get(i).replace("'", "''"));
            }
         }
       
         SqlInfo esql = SqlInfo.createWithId(sqlid);
         // The escaped GUIDs are joined with commas and wrapped in quotes to form the IN list.
         String guids = XmlUtil.join(strlist, ",", "'", "'");
         // The configured SQL is wrapped as derived table t so that the cGUID filter applies to
         // its output columns.
         StringBuffer sqlStr = new StringBuffer("select top 999999999 * from (" + esql.getSql() + ")t where cGUID in (" + guids +")");
         Eso eso = new SqlInfo(sqlStr.toString()).getEso(bus);
         result_list = EncryptUtil.query(this.getDbService(), eso);
         if(sumsqlid!=null){
            esql = SqlInfo.createWithId(sumsqlid);
            // The totals SQL gets " and tt.cGUID in (...)" appended, so its text must already end
            // inside a WHERE clause that has a tt alias.
            sqlStr = new StringBuffer(esql.getSql() + " and tt.cGUID in (" + guids +")");
            eso = new SqlInfo(sqlStr.toString()).getEso(bus);
            List<Map> sum_result_list = EncryptUtil.query(this.getDbService(), eso);
            // This branch takes the first totals row without checking the result, so an empty or
            // null result throws here.
            result_list.add(sum_result_list.get(0));
          }
      }
      return result_list;
   }

}
