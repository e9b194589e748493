package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.io.File;

/**
 * Sends a template file for download. filePath is resolved under the web application folder; the
 * file name shown depends on type, then on flag.
 */
public class DownloaderPlugin extends Plugin implements SubmitListener{
    
    private String filePath;
    private String falg;
    private String type;
    public void doSubmitAction(AbstractForm form, DataMsgBus dmb) {
        try {
            String path = this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
            if( path.indexOf("WEB-INF")>0)
            {
                 // Keeps the text up to "/WEB-INF/", e.g. "/opt/app/WEB-INF/classes/" gives
                 // "/opt/app"; on Windows the "/" before the drive goes too ("/D:/app/WEB-INF/classes/"
                 // gives "D:/app"). Without WEB-INF the whole code source path is used.
                 path = path.substring(File.separatorChar == '\\' ? 1 : 0, path.indexOf("/WEB-INF/"));
            }
            File mfile  =new File(path + this.filePath);
            // A null type, or a null flag when type is neither "st" nor "pu", throws here. The
            // catch below prints it and passes it on to the caller.
            if(type.equals("st")){
                dmb.send("fileName", "期初库存导入模板.xls");
            }else if(type.equals("pu")){
                dmb.send("fileName", "供应商价格表导入模板.xls");
            }else
            dmb.send("fileName", falg.equalsIgnoreCase("1")? "客户物品价格表导入模板.xls" : "客户大类物品价格表导入模板.xls");
			dmb.send("download" ,mfile);

       
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Names match ignoring case; unknown names are ignored.
     */
    public void setValue(String name, String value) {
        if("filePath".equalsIgnoreCase(name)){
            this.filePath = value;
        }else if("flag".equalsIgnoreCase(name)){
            this.falg = value;
        }else if("type".equalsIgnoreCase(name)){
        	this.type=value;
        }
    }

}
