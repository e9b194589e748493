package com.meltavan.a3.ftc.tax.convertxml.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.io.File;

/**
 * 功能描述：模板下载
 * 
 */
public class TemplateDownloadPlugin extends Plugin  implements SubmitListener{

    private String filePath;
    private String fileName;

    /**
	 * 根据配置的文件路径完成模板下载
	 */
    @Override
	public void doSubmitAction(AbstractForm form, DataMsgBus dataMsgBus) {

		try {
		    String path = this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
		    // Inside a deployed web application, the path is cut back to the directory that holds
		    // WEB-INF; on Windows the "/" before the drive goes too ("/C:/app/WEB-INF/classes/" gives "C:/app").
		    if(path.indexOf("WEB-INF") > 0){
		        path = path.substring(File.separatorChar == '\\' ? 1 : 0, path.indexOf("/WEB-INF/"));
		    }

			// filePath is appended as is, so it must begin with a separator.
			File file = new File(path + this.filePath);

			dataMsgBus.send("fileName", this.fileName);
			dataMsgBus.send("download", file);

		} catch (Exception ex) {
            ex.printStackTrace();
		}
	}

    @Override
    public void setValue(String itemName, String value) {
        if("filePath".equalsIgnoreCase(itemName)){
            this.filePath = value;
        }else if("fileName".equalsIgnoreCase(itemName)){
            this.fileName = value;
        }
    }
}
