/*
 * Grid reference lookup that fills one grid row from a material query. getAcSql returns the prompt
 * SQL used for suggestions. getSingleReferContent runs sqlid, clears the quantity and amount
 * cells, sets the quantity precision, copies every column of the first result row into the cell of
 * the same name, and returns the script the command built.
 */
package com.meltavan.a3.ftc.tax.fetcher;

import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.u3Common.plugin.MultipleGridReferGetter;

import java.util.List;
import java.util.Map;

public class OutPutInvMaterialFetcher extends MultipleGridReferGetter
{
   private String sqlid;
   private String promptSQL;

   @Override
   public void setValue(String name, String value)
   {
      // The two names are checked independently and case-insensitively; promptid is turned into
      // SQL text once, when configured.
      if("sqlid".equalsIgnoreCase(name))
      {
         sqlid = value;
      }
      if("promptid".equalsIgnoreCase(name))
      {
         promptSQL = SqlInfo.createWithId(value).getSql();
      }
   }

   @Override
   public String getAcSql(DataMsgBus bus)
   {
      return promptSQL;
   }

   public String getSingleReferContent(GridCommand command, DataMsgBus bus,
         String gpName, String rowName)
   {
      List<Map> list = null;
      list = getDbService().queryForList(sqlid, bus);
      String iTaxRate = bus.getString("iTaxRate");
      if (list != null && !list.isEmpty())
      {
         // Clearing quantity, prices and totals makes the user re-enter them after picking a new
         // material; any of these that the result row contains are overwritten by the loop below.
         command.setCellValue(rowName, "iQTY", "");
         command.setCellValue(rowName, "iPrice", "");
         command.setCellValue(rowName, "iTaxPrice", "");
         command.setCellValue(rowName, "iAMT", "");
         command.setCellValue(rowName, "iTax", "");
         command.setCellValue(rowName, "iTotal", "");
         Map map = list.get(0);
         // Quantity precision comes from iPrecision, or "0" when that column is null or absent.
         command.setCellAccuracy(rowName, "iQTY", map.get("iPrecision") == null ? "0" : map.get("iPrecision").toString());
         for (Object k : map.keySet())
         {
            String value = "";

            // A null tax rate becomes "0"; any other null column becomes an empty string.
            if("iTaxRate".equals(k))
            {
               Object obj = map.get(k);
               value = obj == null ? "0" : obj.toString();
            }else
            {
               Object obj = map.get(k);
               value = obj == null ? "" : obj.toString();
            }
            command.setCellValue(rowName, k.toString(), value);
         }
         return command.getScriptContent();
      }
      // Returns null when the query gives no rows, so no script is sent and the row stays
      // unchanged.
      return null;
   }
}
