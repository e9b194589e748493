/*
 * Deletes the current user's folder under the web root's export directory when submitted, and
 * takes no settings.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.a3.ftc.tax.common.FileUtil;
import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.core.ProductInfo;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.io.File;

public class DeleteFilePlugin extends Plugin implements SubmitListener {
	public void setValue(String key, String value) {
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus msgBus) {
		String webRealPath = ProductInfo.getWebRealPath();
		webRealPath += "export\\";
		String name = SecurityService.getName();
		File file = new File(webRealPath + name);
		// Only the folder is passed to removeFile; the user's zip in the export directory is not
		// named here.
		FileUtil.removeFile(file);
	}
}
