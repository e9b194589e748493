/*
 * Uploads guide data for one year and month to remote web services, and checks beforehand that
 * such data exists. doSubmitAction sends the "importGuideXML" action to importData and the "check"
 * action to check; any other action does nothing. Both methods build a condition bus with
 * getCondtion and read the input, output, cash and corp flags, and a group is selected only when
 * its flag equals "1". importData turns each selected group of named queries into XML through
 * getXml and posts invoice groups to the invoice service and cash or corp groups to the statement
 * service, writing each reply into a result widget.
 */
package com.meltavan.a3.ftc.tax.convertxml.plugin;

import com.meltavan.a3.ftc.tax.convertxml.util.XmlUtil;
import com.meltavan.platform.a3.util.EncryptUtil;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;

/**
 * 导入业务向导数据，打包成WebService方式
 */
public class ImportGuideXmlPlugin extends SqlPlugin implements SubmitListener {

    /**
     * No plugin properties are used; every input comes from the message bus.
     */
    @Override
    public void setValue(String prop, String value) {
    }

    @Override
    public void doSubmitAction(AbstractForm form, DataMsgBus msgBus) {
        DbSvr dbSvr = getDbService();
        String action = msgBus.getCurrentAction();
        if ("importGuideXML".equals(action)) {
            importData(form, msgBus, dbSvr);
        } else if ("check".equals(action)) {
            check(form, msgBus, dbSvr);
        }
    }
    public void importData(AbstractForm form, DataMsgBus msgBus, DbSvr dbSvr) {
        DataMsgBus tempBus = getCondtion(msgBus);
        String xmlStr = "";
        String inputResult = msgBus.getString("input");
        String outputResult =msgBus.getString("output");
        String cashResult = msgBus.getString("cash");
        String corpResult = msgBus.getString("corp");

        // Registers an https handler on port 8443 in the static commons-httpclient Protocol
        // registry before the service clients are created, so later https calls in the same JVM
        // also use it.
        SSLProtocolSocketFactory protocolFactory = new SSLProtocolSocketFactory();
        Protocol https = new Protocol("https", protocolFactory, 8443);
        org.apache.commons.httpclient.protocol.Protocol.registerProtocol("https", https);
        try {
            // xfire web service client
            IImportStatementFromA3WS statementLocator = XmlUtil.getCashInterface("statementWebService.ws");
            IImportInvoiceFromA3WS invoiceLocator = XmlUtil.getInvoiceInterface("txInvoiceService.ws");
            String result = null;
            String accoutInfo = XmlUtil.getAccountInfo();
            // Every service call needs the account string; a blank one stops the upload before any
            // group is sent.
            if (StringUtil.isBlank(accoutInfo)) {
                throw new CodeException("a3tax_upload.accout", new String[0]);
            }
            // Each group follows one pattern: build the XML, call the service only if the XML is
            // non-blank, then show the reply; when no rows exist, the widget receives the empty
            // string instead.
            if (StringUtil.isNotBlank(inputResult) && "1".equals(inputResult)) {
                Map<String, String> inputMap = new LinkedHashMap<String, String>();
                // Map keys are XML element names and values are query ids; the LinkedHashMap makes
                // getXml run the queries in insertion order.
                inputMap.put("TX_InputVATInvoice", "a3tax_dataSource_guide.getInputVATInvoice");

                xmlStr = getXml(dbSvr, tempBus, inputMap);
                if (StringUtil.isNotBlank(xmlStr)) {
                    result = invoiceLocator.importFromA3(xmlStr, accoutInfo);
                    xmlStr = result;
                }
                form.updateWidgetValue("inputresult", xmlStr);
            }

            if (StringUtil.isNotBlank(outputResult) && "1".equals(outputResult)) {
                Map<String, String> outputMap = new LinkedHashMap<String, String>();
                outputMap.put("TX_OutputVATInvoice", "a3tax_dataSource_guide.getOutputVATInvoice");
                xmlStr = getXml(dbSvr, tempBus, outputMap);
                if (StringUtil.isNotBlank(xmlStr)) {
                    result = invoiceLocator.importFromA3(xmlStr, accoutInfo);
                    xmlStr = result;
                }
                form.updateWidgetValue("outputresult", xmlStr);
            }

            if (StringUtil.isNotBlank(cashResult) && "1".equals(cashResult)) {
                Map<String, String> cashMap = new LinkedHashMap<String, String>();
                // Cash and corp groups share the bank book parameter query but use different
                // balance and statement queries, and both go to the statement service.
                cashMap.put("CA_InitBankBookPara", "a3tax_dataSource.getInitBankBookPara");
                cashMap.put("CA_CashBalance", "a3tax_dataSource.getCashBalanceData");
                cashMap.put("CA_CashStatement", "a3tax_dataSource_guide.getCashStatement");
                xmlStr = getXml(dbSvr, tempBus, cashMap);
                if (StringUtil.isNotBlank(xmlStr)) {
                    result = statementLocator.importFromA3(xmlStr, accoutInfo);
                    xmlStr = result;
                }
                form.updateWidgetValue("cashresult", xmlStr);
            }

            if (StringUtil.isNotBlank(corpResult) && "1".equals(corpResult)) {
                Map<String, String> corpMap = new LinkedHashMap<String, String>();
                corpMap.put("CA_InitBankBookPara", "a3tax_dataSource.getInitBankBookPara");
                corpMap.put("CA_BankBalance", "a3tax_dataSource.getBankBalanceData");
                corpMap.put("CA_CorpStatement", "a3tax_dataSource_guide.getCorpStatement");
                xmlStr = getXml(dbSvr, tempBus, corpMap);
                if (StringUtil.isNotBlank(xmlStr)) {
                    result = statementLocator.importFromA3(xmlStr, accoutInfo);
                    xmlStr = result;
                }
                form.updateWidgetValue("corpresult", xmlStr);
            }
        } catch (Exception e) {
            // Any failure during the upload, including a service error, is reported with this one
            // fixed message, and the original exception is not attached.
            throw new BusinessException("\u4e0a\u4f20\u5931\u8d25\u539f\u56e0\u53ef\u80fd\u5982\u4e0b\n1\u3001\u4ee3\u8d26\u7f51\u5740\u8bbe\u7f6e\u9519\u8bef\u3002\n2\u3001\u4ee3\u8d26\u670d\u52a1\u5668\u672a\u542f\u7528\u3002\n3\u3001\u7f51\u7edc\u672a\u8fde\u63a5\u4e0a\u3002\n\u8bf7\u68c0\u67e5");
        }
    }

    public void check(AbstractForm form, DataMsgBus msgBus, DbSvr dbSvr) {
        // Groups are tested in order, and the later queries are skipped once one finds data, so
        // the result is true when any selected group has rows.
        boolean isExist = false;
        String inputResult = msgBus.getString("input");
        String outputResult =msgBus.getString("output");
        String cashResult = msgBus.getString("cash");
        String corpResult = msgBus.getString("corp");
        DataMsgBus tempBus = getCondtion(msgBus);
        if (StringUtil.isNotBlank(inputResult) && "1".equals(inputResult)) {
            isExist = dbSvr.isExist("a3tax_dataSource_util.inputResult", tempBus);
        }
        if (StringUtil.isNotBlank(outputResult) && "1".equals(outputResult) && !isExist) {
            isExist = EncryptUtil.isExist(dbSvr,"a3tax_dataSource_util.outputResult", tempBus);
        }
        if (StringUtil.isNotBlank(cashResult) && "1".equals(cashResult) && !isExist) {
            isExist = dbSvr.isExist("a3tax_dataSource_util.cashResult", tempBus);
        }
        if (StringUtil.isNotBlank(corpResult) && "1".equals(corpResult) && !isExist) {
            isExist = dbSvr.isExist("a3tax_dataSource_util.corpResult", tempBus);
        }
        // Also thrown when no flag equals "1", because isExist then stays false.
        if (!isExist) {
            throw new BusinessException("\u5f53\u524d\u9009\u62e9\u7684\u6570\u636e\u8303\u56f4\u6240\u5728\u6708\u4efd\u67e5\u8be2\u6570\u636e\u4e3a\u7a7a");
        }
    }

    /**
     * 获取phql语句的查询条件
     * 将查询条件转换为一个条件Map
     * @param msgBus
     * @return
     */
    private DataMsgBus getCondtion(DataMsgBus msgBus) {
        // A fresh bus holds only the period condition and the zero flag, so the queries see no
        // other request parameters.
        DataMsgBus tempBus = new DataMsgBus();
        String year = msgBus.getString("iYear");
        String month =msgBus.getString("iMonth");
        // Months below 10 are zero-padded: "3" parses to 3 and becomes "03", so the condition is
        // the year followed by "03"; "11" stays "11".
        int temp = Integer.parseInt(month);
        if (temp < 10) {
            month = "0" + temp;
        }
        tempBus.put("condition", year + month);
        tempBus.put("iZeroFlag", msgBus.get("iZeroFlag"));
        return tempBus;
    }

    /**
     * 获取xml数据
     * @param dbSvr
     * @param tempBus
     * @param invoiceMap
     * @return
     */
    public String  getXml(DbSvr dbSvr, DataMsgBus tempBus,  Map<String, String> invoiceMap) {
        // Returns "" when every query result is empty according to XmlUtil.isNaN, and callers then
        // skip the service call.
        String xmlStr = "";
        Map valueMap = new LinkedHashMap();
        for (String key : invoiceMap.keySet()) {
            List list = dbSvr.queryForList(invoiceMap.get(key), tempBus);
            // Only non-empty lists become entries, each keyed by its XML element name.
            if (!XmlUtil.isNaN(list))
                valueMap.put(key, list);
        }
        if (!CollectionUtil.isBlankMap(valueMap)) {
            xmlStr = XmlUtil.parseXml(valueMap);
        }
        return xmlStr;
    }
}
