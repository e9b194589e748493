/*
 * Builds a downloadable zip archive from query results when a form is submitted. Plugin properties
 * given to setValue fix the query info, the table list and the archive names. doSubmitAction then
 * copies a name=value condition from the request parameters into the message bus, lets
 * XmlUtil.getResult query the tables, renders the rows with XmlUtil.parseOrderXml, compresses that
 * XML with XmlUtil.compressZip, and sends the file back under the "download" key. An empty result
 * or a zip I/O failure ends the submit with a BusinessException.
 */
package com.meltavan.a3.ftc.tax.convertxml.plugin;

import com.meltavan.a3.ftc.tax.convertxml.util.XmlUtil;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 * 数据打包成zip文件
 */
public class ExportZipPlugin extends SqlPlugin implements SubmitListener {

    private String[] tableName;

    private String info;

    private String zipName;

    private String fileName;

    private String fileType;

    public void setValue(String prop, String value) {
        if (StringUtil.isBlank(value))
            return;
        if ("info".equalsIgnoreCase(prop))
            this.info = value;
        if ("zipName".equalsIgnoreCase(prop))
            this.zipName = value;
        if ("fileName".equalsIgnoreCase(prop))
            this.fileName = value;
        if ("fileType".equalsIgnoreCase(prop))
            this.fileType = value;
        // Property names match case-insensitively, and blank values are ignored, so an earlier
        // setting stays in place; "A;B" yields two table names.
        if ("tableName".equalsIgnoreCase(prop))
            this.tableName = value.split(";");
    }

    @Override
    public void doSubmitAction(AbstractForm form, DataMsgBus msgBus) {
        DbSvr dbSvr = getDbService();

        for (String key : (Set<String>) (Set) msgBus.getParamValues().keySet()) {
            if ("condition".equals(key)) {
                Object value = msgBus.getParamValues().get(key);
                if (!(value == null) && !"".equals(value)) {
                    // A condition such as "dept=01" is re-sent as key dept with value "01", which
                    // makes it visible to the queries run by getResult.
                    String[] condition = value.toString().split("=");
                    msgBus.send(condition[0], condition[1]);
                }
            }
        }
        Map result = XmlUtil.getResult(msgBus, dbSvr, info, tableName);
        if (CollectionUtil.isBlankMap(result)) {
            throw new BusinessException("\u5f53\u524d\u67e5\u8be2\u7ed3\u679c\u4e3a\u7a7a");
        }

        String xml = XmlUtil.parseOrderXml(result);

        String path = "";
        try {
            path = XmlUtil.compressZip(this.zipName, this.fileName, this.fileType, xml);
        } catch (IOException e) {
            throw new BusinessException("Zip file creation failed: " + e.getMessage());
        }
        msgBus.send("download", new File(path));
    }
}
