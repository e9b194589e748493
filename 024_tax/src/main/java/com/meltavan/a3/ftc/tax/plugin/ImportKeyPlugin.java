/*
 * Stores the first line of an uploaded key file and its file name in the PT_Csgl row with code
 * A3_FTC_Tax_UserInfo, then shows the file name in the form's keyName widget.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;

/**
 * 税务钥匙文件导入插件<br> 
 */
public class ImportKeyPlugin extends SqlPlugin implements SubmitListener
{
   @Override
   public void setValue(String name, String value)
   {
      //什么都不做
   }
   
   @Override
   public void doSubmitAction(AbstractForm form, DataMsgBus bus)
   {
      File keyFile = null;
      String fileName = "";
      // The upload comes from the widget "f1"; with several entries, the key and file iterated
      // last win.
      Map fileMap = (Map)bus.getValue("f1");
      if (fileMap != null && !fileMap.isEmpty())
      {
         for (Object str : fileMap.keySet())
         {
            fileName = (String)str;
            keyFile = (File)fileMap.get(str);
         }
         if (keyFile == null)
         {
            return;
         }
         BufferedReader br = null;
         try
         {
            br = new BufferedReader(new FileReader(keyFile));
            String readline = null;
            // The loop stops after one read, so readline holds the first line, or null for an
            // empty file, which is then stored as null.
            while ((readline = br.readLine()) != null)
            {
               break;
            }
            DbSvr dbSvr = getDbService();
            // notelabel gets the line and realvalue the file name, both bound as parameters.
            dbSvr.update("update PT_Csgl set notelabel = ?, realvalue = ? where code = 'A3_FTC_Tax_UserInfo'", new Object[]{readline,fileName});
            // Closing here and again in finally is harmless, since a second close on a
            // BufferedReader has no effect.
            br.close();
            form.updateWidgetValue("keyName", fileName);
         }
         catch (IOException e)
         {
            // An IOException skips both the update and the widget change and is only printed.
            e.printStackTrace();
         }
         finally
         {
            if (br != null)
            {
               try
               {
                  br.close();
               }
               catch (IOException e)
               {
               }
            }
         }
      }
   }
}
