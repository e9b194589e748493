/*
 * Queries the configured tables on submit and uploads the result as XML to one of two web
 * services. setValue fixes the query info, the semicolon-separated table names and the service
 * name. doSubmitAction gets rows through XmlUtil.getResult, converts them with XmlUtil.parseXml
 * and registers an https handler on port 8443. It then posts the XML with the account string to
 * the statement client for "statementWebService.ws" or to the invoice client for
 * "txInvoiceService.ws", and shows the reply as a form message. An empty result or a blank account
 * stops the submit before any call is made.
 */
package com.meltavan.a3.ftc.tax.convertxml.plugin;

import com.meltavan.a3.ftc.tax.convertxml.util.XmlUtil;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.Map;

import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;

/**
 * 导入数据，打包成WebService方式
 */
public class ImportXmlPlugin extends SqlPlugin implements SubmitListener {

    private String[] tableName;

    private String info;
    private String webService;

    @Override
    public void setValue(String prop, String value) {
        if (StringUtil.isBlank(value))
            return;
        if ("info".equalsIgnoreCase(prop)) {
            this.info = value;
        }
        if ("webService".equalsIgnoreCase(prop)) {
            this.webService = value;
        }
        if ("tableName".equalsIgnoreCase(prop)) {
            this.tableName = value.split(";");
        }
    }

    @Override
    public void doSubmitAction(AbstractForm form, DataMsgBus msgBus) {
        DbSvr dbSvr = getDbService();
        Map result = XmlUtil.getResult(msgBus, dbSvr, info, tableName);

        if (CollectionUtil.isBlankMap(result)) {
            throw new BusinessException("\u5f53\u524d\u67e5\u8be2\u7ed3\u679c\u4e3a\u7a7a");
        }
        String xmlStr = XmlUtil.parseXml(result);

        SSLProtocolSocketFactory protocolFactory = new SSLProtocolSocketFactory();
        Protocol https = new Protocol("https", protocolFactory, 8443);
        org.apache.commons.httpclient.protocol.Protocol.registerProtocol("https", https);
        String serverInfo = "";
        // This check sits outside the try, so its CodeException reaches the caller unchanged
        // rather than becoming the generic upload message.
        if (StringUtil.isBlank(XmlUtil.getAccountInfo())) {
            throw new CodeException("a3tax_upload.accout", new String[0]);
        }
        try {
            // Any other webService value makes no call and sends an empty message.
            if ("statementWebService.ws".equals(webService)) {
                serverInfo = XmlUtil.getCashInterface(webService).importFromA3(xmlStr, XmlUtil.getAccountInfo());
            } else if ("txInvoiceService.ws".equals(webService)) {
                serverInfo = XmlUtil.getInvoiceInterface(webService).importFromA3(xmlStr, XmlUtil.getAccountInfo());
            }
            form.sendMessage(serverInfo);
        } catch (Exception e) {
            throw new BusinessException("\u4e0a\u4f20\u5931\u8d25\u539f\u56e0\u53ef\u80fd\u5982\u4e0b\n1\u3001\u4ee3\u8d26\u7f51\u5740\u8bbe\u7f6e\u9519\u8bef\u3002\n2\u3001\u4ee3\u8d26\u670d\u52a1\u5668\u672a\u542f\u7528\u3002\n3\u3001\u7f51\u7edc\u672a\u8fde\u63a5\u4e0a\u3002\n\u8bf7\u68c0\u67e5");
        }
    }
}
