/*
 * Deletes every output VAT invoice header and line row whose iDataSource matches the bus flag, and
 * returns to the form the header count taken before deleting. The flag "import" maps to "3" and
 * "KP" to "1"; any other value is used as given after quote doubling.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.platform.a3.util.EncryptUtil;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;
import java.util.Map;

public class DeleteAllInvsPlugin extends SqlPlugin implements SubmitListener
{

   @Override
   public void setValue(String name, String value)
   {}

   public void doSubmitAction(AbstractForm form, DataMsgBus bus)
   {
      DbSvr dbSvr  = this.getDbService();
      String flag = bus.getString("flag");
      if("import".equals(flag))
      {
         flag = "3";
      }
      else if("KP".equals(flag))
      {
         flag = "1";
      }
      else if (flag != null)
      {
         // 转义单引号，防止拼入SQL时被截断
         flag = flag.replace("'", "''");
      }
      // Counting before the delete makes the returned value the number of header rows removed. A
      // null flag is concatenated as the text null.
      List<Map> countList = EncryptUtil.query(dbSvr,"select count(*) count from TX_OutputVATInvoice where iDataSource = '" + flag + "'", null);
      String count = "";
      if (countList != null && countList.size()!=0 )
      {
         count = countList.get(0).get("count").toString();
      }else
      {
         // Returns "0" when the count query gives no rows.
         count = "0";
      }
      //删除主表数据
      String invoiceSql = "delete from TX_OutputVATInvoice where iDataSource = '" + flag + "'";
      Eso esoInvoiceSql = new Eso(invoiceSql, null);
      // Headers are deleted before lines; the count and the two deletes run as separate
      // statements.
      EncryptUtil.execute(dbSvr, esoInvoiceSql);
      //删除子表数据
      String lineSql = "delete from TX_OutputVATInvoiceLine where iDataSource = '" + flag + "'";
      Eso esoLineSql = new Eso(lineSql, null);
      EncryptUtil.execute(dbSvr, esoLineSql);

      // The count is returned as a string.
      form.setReturn(count);
   }

}
