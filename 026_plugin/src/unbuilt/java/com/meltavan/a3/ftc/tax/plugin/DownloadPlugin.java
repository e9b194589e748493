/*
 * Sends a file from under the web root as a download. Its relative path comes from the filePath
 * setting or, when that is empty, from the message bus. The request is dropped without a reply
 * when the resolved file lies outside the web root, and any exception is only printed.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.core.ProductInfo;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.io.File;
import java.io.IOException;

public class DownloadPlugin extends Plugin implements SubmitListener {

    private String filePath;

    /*
     * (non-Javadoc)
     *
     * @see
     * com.meltavan.platform.view.listener.SubmitListener#doSubmitAction(com.meltavan
     * .platform.view.AbstractForm, com.meltavan.platform.view.DataMsgBus)
     */
    public void doSubmitAction(AbstractForm form, DataMsgBus msgBus) {
        try {
            String webRealPath = ProductInfo.getWebRealPath();
            String filePath = this.filePath;
            if (filePath == null || filePath.length() == 0) {
                filePath = msgBus.getString("filePath");
            }
            File target = new File(webRealPath + filePath);
            if (!isInside(new File(webRealPath), target)) {
                return;
            }
            msgBus.send("download", target);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, and adds a trailing
     * separator so a sibling such as /srv/app2 is not taken as inside /srv/app. For example,
     * /srv/app/../x resolves to /srv/x and returns false.
     */
    private static boolean isInside(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }

    public void setValue(String key, String value) {
        if ("filePath".equalsIgnoreCase(key)) {
            filePath = value;
        }
    }
}
