/*
 * Imports output invoices from an uploaded Excel workbook into the configured header and line
 * tables through OutputInvoImportService, then sends JavaScript to the page to report the outcome.
 * The "A3_FTC_Tax_OutCover" preference is reloaded on each call and sets the service's cover flag.
 * The uploaded file is deleted in finally whether the import succeeds or fails.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.a3.ftc.tax.service.OutputInvoImportService;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;

import jxl.Workbook;

public class ImportFromTemplatePlugin extends SqlPlugin implements SubmitListener
{
   // 导入文件名
   private String fileName;
   private String mainTableName;
   private String subTableName;

   @Override
   public void setValue(String name, String value)
   {
      // name.equals is called on the incoming name, so a null name throws NullPointerException.
      if (name.equals("mainTableName"))
      {
         mainTableName = value;
      }
      else if (name.equals("fileName"))
      {
         fileName = value;
      }
      else if (name.equals("subTableName"))
      {
         subTableName = value;
      }
   }

   public void doSubmitAction(AbstractForm form, DataMsgBus dataMsgBus)
   {
      File fileTemp = null;
      FileInputStream fis = null;
      try
      {
         // 获取导入文件
         Map map = (Map)dataMsgBus.getValue("fileupload");
         // With no upload on the bus, the action ends quietly without any message.
         if (map == null || map.isEmpty())
         {
            return;
         }
         // When the upload map holds several entries, the one iterated last is imported.
         for (Object str : map.keySet())
         {
            fileTemp = (File)map.get(str);
         }
         if (fileTemp == null || !fileTemp.exists())
         {
            throw new BusinessException("请先上传要导入的文件");
         }
         fis = new FileInputStream(fileTemp);
         Workbook workbook = Workbook.getWorkbook(fis);
         // 导入
         DbSvr dbSvr = this.getDbService();
         // 重新获得用户配置的参数值
         Prefer.reLoad("A3_FTC_Tax_OutCover");
         // Only the exact value "y" turns cover on.
         boolean cover = Prefer.get("A3_FTC_Tax_OutCover").equals("y");
         OutputInvoImportService invoImportService = new OutputInvoImportService(dbSvr, mainTableName, subTableName, cover);
         List errorList = invoImportService.importData(workbook);
         // importData's list ends with a summary string. It is taken and removed, so the remaining
         // entries are per-row error messages; for example, [err1, summary] leaves one error and
         // sets resultStr to the summary.
         String resultStr = (String)errorList.get(errorList.size() - 1);
         errorList.remove(errorList.size() - 1);
         JsCommand command = new JsCommand();
         if (errorList != null && errorList.size()!=0)
         {
            StringBuffer sb = new StringBuffer(500);
            for (Object ob : errorList)
            {
               String str = (String)ob;
               // "\\n" puts a backslash-n into the JavaScript string literal, so each message
               // shows on its own line when the script runs.
               sb.append(str).append("\\n");
            }
            // The errors are stored on the page bus as errorMessage for the errors form, and a
            // confirm prompt built from resultStr asks whether to view them before
            // ftc_a3tax_errors_form is opened.
            command.addCommandSentence("PT.putBusValue('errorMessage','" + sb.toString() + "');");
            command
                  .addCommandSentence("if(confirm('"
                        + resultStr + "，是否查看失败原因？'))");
            command
                  .addCommandSentence("PT.showModalForm ('ftc_a3tax_errors_form');"
                        + "PT.closeModal('1');");
         }
         else
         {
            // With no errors, only the summary is shown in an alert and the modal is closed.
            command.addCommandSentence("alert('" + resultStr
                  + "！');" + "PT.closeModal('1');");
         }
         form.sendCommand(command);
      }
      catch (Exception e)
      {
         e.printStackTrace();
         // BusinessException keeps its own message; any other exception, including a failing
         // workbook read, becomes a generic import error.
         if (e instanceof BusinessException)
         {
            throw (BusinessException)e;
         }
         throw new BusinessException("导入时发生异常。");
      }
      finally
      {
         try
         {
            if (fis != null)
            {
               fis.close();
            }
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
         // The stream is closed first, because an open file may not be deletable on some
         // platforms.
         if (fileTemp != null && fileTemp.exists())
         {
            fileTemp.delete();
         }
      }
   }
}
