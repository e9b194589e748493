/*
 * Serves an import template for download. It derives the web root from where this class was loaded
 * and picks the download name by subsystem. It then sends a File made of that root plus the
 * configured filePath. Any exception is only printed, so the user gets neither a file nor an error
 * message.
 */
package com.meltavan.a3.business.voucherbill.common.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.io.File;

public class DownloadPlugin extends Plugin implements SubmitListener{

    private String filePath;
    
    /**
     * filePath is the only key read, matched case-insensitively. If it was never set, the path
     * ends in "null".
     */
    public void setValue(String key, String value) {
        if("filePath".equalsIgnoreCase(key)){
        	filePath = value;
        }
    }

    @Override
    public void doSubmitAction(AbstractForm form, DataMsgBus dataInfo) {
        try{
        	String dir = this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
        	// The code-source path is cut to the web root. For example, "/C:/app/WEB-INF/classes/"
        	// becomes "C:/app" (the "/" before a Windows drive is dropped).
        	if(dir.indexOf("WEB-INF")>0){
        		dir = dir.substring(File.separatorChar == '\\' ? 1 : 0, dir.indexOf("/WEB-INF/"));
        	}
        	// "AR" selects the receivable template name; any other code selects the payable one.
        	if(dataInfo.getString("cSubSysCode").equals("AR"))
        		dataInfo.send("fileName", "期初应收单导入模板.xls");
        	else
        		dataInfo.send("fileName", "期初应付单导入模板.xls");
        	dataInfo.send("download", new File(dir+filePath));
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
