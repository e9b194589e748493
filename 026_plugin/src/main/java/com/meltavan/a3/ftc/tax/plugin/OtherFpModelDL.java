/*
 * On form submit, sends a spreadsheet template file to the client for download. setValue takes the
 * filePath property, and doSubmitAction resolves that path against the web application root.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.io.File;

public class OtherFpModelDL extends SqlPlugin implements SubmitListener{
	private String filePath;

	    public void setValue(String name, String value) {
	        if ("filePath".equalsIgnoreCase(name))
	        	filePath = value;
	    }

	    public void doSubmitAction(AbstractForm form, DataMsgBus data) {
	    	try {
	    		String path = this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getPath();		
				
				if (path.indexOf("WEB-INF") > 0) {
					// 取出应用根目录路径
					String context = path.substring(File.separatorChar == '\\' ? 1 : 0,path.indexOf("/WEB-INF/"));
					path = context;
				}
				
				 // filePath is appended directly to the root, so it needs its own leading
				 // separator.
				 File file = new File(path + filePath);
				 data.send("fileName",  "进项发票导入模板.xls");
		       	 data.send("download", file);
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
}
