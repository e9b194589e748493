/*
 * Sends a file under the web root for download under the configured name. The path comes from the
 * filePath parameter, or from the bus value filePath when that parameter is unset. isInside
 * compares canonical paths, so a path that resolves outside the web root, for example through
 * "../", makes the action return without sending anything.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.core.ProductInfo;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.io.File;
import java.io.IOException;

/**
 * 下载模板用<br>
 * 参数：<br>
 * 名称:filePath<br>
 * 类型:String<br>
 * 参数说明:模板路径，未配置时取bus中的filePath<br>
 * 
 * 名称:fileName<br>
 * 类型:String<br>
 * 参数说明:下载文件名<br>
 */
public class DownloadPlugin extends Plugin implements SubmitListener
{
    private String filePath ;
    private String fileName ;
   public void doSubmitAction(AbstractForm form, DataMsgBus bus)
   {
      try
      {
         String webPath = ProductInfo.getWebRealPath();
         // A local copy keeps the bus fallback from overwriting the configured value for later
         // calls.
         String filePath = this.filePath;
         if(filePath==null || filePath.length()==0)
         {
            filePath = bus.getString("filePath") ;
         }
         File out = new File(webPath + filePath);
         if(!isInside(new File(webPath), out))
         {
            return;
         }
         // fileName is sent as configured and may be null when the parameter is absent.
         bus.send("fileName", fileName);
         bus.send("download", out);
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Canonical paths resolve ".", ".." and links. Adding a separator to the base keeps a sibling
    * such as /web2 from matching base /web, and a target equal to the base also counts as inside.
    */
   private static boolean isInside(File base, File target) throws IOException
   {
      String basePath = base.getCanonicalPath();
      String targetPath = target.getCanonicalPath();
      String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
      return targetPath.equals(basePath) || targetPath.startsWith(prefix);
   }

   public void setValue(String name, String value)
   {
      if("filePath".equalsIgnoreCase(name))
      {
          filePath = value;
      }
      if("fileName".equalsIgnoreCase(name))
      {
          fileName = value;

      }
    }
}
