/*
 * Imports an uploaded XML export file into a configured table. doSubmitAction takes the uploaded
 * file, and file2Doc parses it with dom4j. ImportService then does the import with the current
 * cover setting and returns messages that are handed to the page as JavaScript. The uploaded file
 * is deleted when the action ends, whether or not the import succeeded.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

/**
 * 导入认证系统文件
 */
public class ImportFromRZXmlPlugin extends SqlPlugin implements SubmitListener {

    /**
     * Target table, set through the "table" setting and passed to ImportService.
     */
    private String tableName;

    /*
     * (non-Javadoc)
     *
     * @see
     * com.meltavan.platform.core.Plugin#setValue(java.lang.String,
     * java.lang.String)
     */
    public void setValue(String paramName, String paramValue) {
        if (paramName.equals("table")) {
            tableName = paramValue;
        }
    }

    public void doSubmitAction(AbstractForm form, DataMsgBus msgBus) {
        File file = null;
        Document dom = null;
        try {
            // The upload map may hold several files; only the first one its value iterator returns
            // is imported.
            Map fileMap = (Map) msgBus.getValue("fileupload");
            if (fileMap != null && !fileMap.isEmpty()) {
                Iterator it = fileMap.values().iterator();
                file = (File) it.next();
                dom = file2Doc(file);
            } else
                throw new BusinessException("请先上传认证系统导出文件。");
            DbSvr dbService = getDbService();
            // 重新加载配置，使在导入前修改配置参数生效
            Prefer.reLoad("A3_FTC_Tax_InCover");
            String coverFlag = Prefer.get("A3_FTC_Tax_InCover");
            // ImportService receives the table, the cover flag and the database service; the list
            // it returns is treated as error messages, and null or empty counts as success.
            ImportService importService = ImportService.getInstance(
                    tableName, coverFlag, dbService);
            List<String> errorInfoMaps = importService.importFromDocument(dom);
            JsCommand command = new JsCommand();
            if(errorInfoMaps != null && errorInfoMaps.size() != 0){
                StringBuffer tip = new StringBuffer(500);
                for(String errorInfo : errorInfoMaps){
                    // The Java literal "\\n" puts a backslash and an n into the script, which
                    // JavaScript reads as a newline inside the quoted string.
                    tip.append(errorInfo).append("\\n");
                }
                // The joined messages are stored under errorMessage before the confirm prompt that
                // offers the error form.
                command.addCommandSentence("PT.putBusValue('errorMessage','"+tip.toString()+"');" );
                command.addCommandSentence("if(confirm('部分数据被过滤掉，是否查看详情？'))");
                command.addCommandSentence("PT.showModalForm ('ftc_a3tax_inputinvoice_va_errors');PT.closeModal('1');");
            } else {
                command.addCommandSentence("alert('导入成功！');PT.closeModal('1');");
            }
            form.sendCommand(command);
        } catch (Exception e) {
            e.printStackTrace();
            // A BusinessException passes through; any other exception is replaced by a generic
            // import-failure BusinessException.
            if (e instanceof BusinessException)
                throw (BusinessException) e;
            throw new BusinessException("导入发票时发生异常。");
        } finally {
            // Deleting in finally means a failed import also removes the upload, so a retry needs
            // a new upload.
            if (file != null && file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * 从上传文件中读取内容，生成为Document对象
     *
     * @param xmlFile
     * @return
     */
    private Document file2Doc(File xmlFile) {
        InputStreamReader is = null;
        InputStream stream = null;
        try {
            stream = new FileInputStream(xmlFile);
            is = new InputStreamReader(stream, "UTF-8");
            SAXReader reader = new SAXReader();
            // These three features stop the parser from loading external general entities,
            // external parameter entities and external DTDs.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document dom = reader.read(is);
            return dom;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any read or parse failure surfaces as a CodeException with a message key and no
            // arguments.
            throw new CodeException("sdp_exception_decode_dataxml_fail", new String[0]);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
                // Close failures are only printed, so they cannot replace the parsed result or the
                // parse exception.
                e.printStackTrace();
            }
        }
    }

}
