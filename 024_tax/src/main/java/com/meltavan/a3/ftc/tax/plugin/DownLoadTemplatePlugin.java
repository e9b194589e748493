/*
 * Sends a template file for download under a fixed Chinese file name. The file path is filePath
 * appended to the application root, which is found from the location this class was loaded from.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.io.File;

public class DownLoadTemplatePlugin extends SqlPlugin implements SubmitListener
{
   private String filePath ;
    
   public void setValue(String name, String value)
   {
      // Only the filePath parameter is kept; the name is matched case-insensitively.
      if(!"filePath".equalsIgnoreCase(name))
      {
          return;
      }
      filePath = value;
   }

   public void doSubmitAction(AbstractForm form, DataMsgBus bus)
   {
      try
      {
         // URI path of the class's code source. When it lies under WEB-INF, it is cut off before
         // "/WEB-INF/", and on Windows the leading slash of a path such as "/C:/app" is dropped.
         String path = this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
         if(path.indexOf("WEB-INF") > 0)
         {
            path = path.substring(File.separatorChar == '\\' ? 1 : 0, path.indexOf("/WEB-INF/"));
         }
         File out = new File(path + filePath);
         bus.send("fileName", "销项发票导入模板.xls");
         bus.send("download", out);
      }
      catch(Exception e)
      {
         // Errors are only printed, so nothing is sent and the caller gets no error.
         e.printStackTrace();
      }
   }
}
