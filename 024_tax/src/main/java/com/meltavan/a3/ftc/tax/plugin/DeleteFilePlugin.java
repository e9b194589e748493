/*
 * Removes the current user's export/<user> directory under the web root, which is the same folder
 * where AbstractExportPlugin writes and zips its files.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.a3.ftc.tax.service.FileUtil;
import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.core.ProductInfo;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.io.File;

public class DeleteFilePlugin extends Plugin implements SubmitListener
{
   /**
    * Takes no parameters.
    */
   public void setValue(String name, String value)
   {
     
      
   }

   public void doSubmitAction(AbstractForm form, DataMsgBus bus)
   {
      // The user name is appended after export/, so only that user's folder is removed, not the
      // whole export directory.
      String webPath = ProductInfo.getWebRealPath() +"export/";
      String name = SecurityService.getName();
      //删除
      FileUtil.removeFile(new File(webPath+name));
   }

}
