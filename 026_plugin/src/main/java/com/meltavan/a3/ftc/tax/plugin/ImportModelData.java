/*
 * Imports input VAT invoices from an uploaded Excel template into TX_InputVATInvoice.
 * doSubmitAction accepts only the file named as the template. readExcel turns each non-blank row
 * from the fourth on into a map keyed by column position. saveData first has filterData drop the
 * rows that validate rejects, then updates or inserts each remaining row. Rejected rows are kept
 * in errorInfoMap, which sendTipMessage reads afterwards to report success or offer the error
 * list.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.a3.ftc.tax.common.ExcelUtil;
import com.meltavan.a3.ftc.tax.common.TaxUtil;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import jxl.Cell;
import jxl.CellType;
import jxl.DateCell;
import jxl.LabelCell;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

public class ImportModelData extends SqlPlugin implements SubmitListener {

    /**
     * Column order of the template: cell j of a row is stored under cols[j], so cell 0 is
     * dInvoiceDate and cell 5 is iNTaxAmount. A row with more than 13 cells makes cols[j] throw,
     * and readExcel wraps that in a RuntimeException.
     */
    private final String[] cols = {"dInvoiceDate", "cCode", "cInvoiceCode", "cSupGUID", "cSupTaxNo",
            "iNTaxAmount", "iTaxRate", "iTaxAmount", "iCheckTime", "iCheckResult", "iTaxInvoCat", "iRedInvo", "iStatus"};

    /**
     * Maps a row's 1-based position among the read rows to its first validation message; rebuilt
     * by each filterData call and read by sendTipMessage and getErrorTips.
     */
    private Map<Integer, String> errorInfoMap;

    public void setValue(String paramName, String paramValue) {

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.meltavan.platform.view.listener.SubmitListener#doSubmitAction(com.meltavan
     * .platform.view.AbstractForm, com.meltavan.platform.view.DataMsgBus)
     */
    public void doSubmitAction(AbstractForm form, DataMsgBus msgBus) {
        File file = null;
        Map tmpMap = (Map) msgBus.getValue("import");
        if (tmpMap != null && !tmpMap.isEmpty()) {
            // Every uploaded name must equal the template file name; any other name aborts the
            // whole import with a CodeException, even if the template is also present.
            for (String str : (Set<String>) tmpMap.keySet()) {
                if (str.equals("进项发票导入模板.xls")) {
                    file = (File) tmpMap.get(str);
                } else {
                    throw new CodeException("a3tax_inputinvoice.wrongExcel", new String[0]);
                }
            }

        } else {
            // With nothing uploaded, the user only gets a message and nothing is read.
            form.sendMessage("请先上传文件，然后再导入");
            return;
        }
        if (file == null) {
            return;
        }
        // These three calls must run in this order, since sendTipMessage reports the errors that
        // the filtering inside saveData recorded.
        List<Map<String, Object>> list = readExcel(file);
        saveData(list);
        sendTipMessage(form);
    }

    private List<Map<String, Object>> readExcel(File excel) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        Workbook book = null;
        try {
            book = Workbook.getWorkbook(excel);
            Sheet sheet = book.getSheet(0);
            int row = sheet.getRows(); //取得有效行数
            // 从第四行开始
            for (int i = 3; i < row; i++) {
                // Rows that ExcelUtil.isBlank reports as blank are skipped and do not count toward
                // the row numbers used in error messages.
                if (ExcelUtil.isBlank(sheet, i)) { //判断是否全是空行
                    continue;
                }
                Map<String, Object> map;
                Cell[] cells = sheet.getRow(i);
                map = new LinkedHashMap<String, Object>();
                for (int j = 0; j < cells.length; j++) {
                    Cell cell = cells[j];
                    String key = cols[j];
                    if (cell.getType() == CellType.LABEL) {
                        // Label and number cells are both stored as their displayed text, so
                        // numeric columns such as iTaxRate reach saveData as Strings, formatted as
                        // the cell displays them.
                        map.put(key, ((LabelCell) cell).getContents());
                    } else if (cell.getType() == CellType.NUMBER) {
                        map.put(key, ((NumberCell) cell).getContents());
                    } else if (cell.getType() == CellType.DATE) {
                        // The cell's date value (GMT in jxl) is taken, whatever its display format.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                        // Formatting to yyyy-MM-dd and parsing back through DateUtil.str2Date
                        // carries only the calendar day into the map.
                        Date tmpDate = DateUtil.str2Date(dateFormat.format(((DateCell) cell).getDate()));
                        map.put(key, tmpDate);
                    } else {
                        // Empty and other cell types fall back to their text; an empty cell gives
                        // an empty string.
                        map.put(key, cell.getContents());
                    }
                }
                if (map != null) {
                    result.add(map);
                }
            }
        } catch (Exception e) {
            log.info("读取excel失败！");
            e.printStackTrace();
            // Any read failure is logged and rethrown unchecked, so no row is saved.
            throw new RuntimeException(e);
        } finally {
            if (book != null) {
                book.close();
            }
        }

        return result;
    }

    private void saveData(List<Map<String, Object>> list) {
        filterData(list);
        for (Map aList : list) {
            // validate has already checked that the rate text parses; dealTaxRate scales
            // fractional rates before the row is written.
            aList.put("iTaxRate", dealTaxRate(Double.valueOf((String) ((Map) aList).get("iTaxRate"))));
            String cInvoiceCode = ((Map) aList).get("cInvoiceCode").toString();
            Object cCode = ((Map) aList).get("cCode");
            String sql = "select top 1 t.* from TX_InputVATInvoice t where cInvoiceCode=? and cCode=?";
            // Existence is keyed on the cInvoiceCode and cCode pair.
            boolean isInvoiceHas = getDbService().isHasResult(sql, new Object[]{cInvoiceCode, cCode});
            // With the cover flag on, an existing record is overwritten from the sheet; with it
            // off, validate has already dropped pairs found in the table, so rows reaching the
            // else branch had no match when validated.
            if (TaxUtil.getCoverFlag() && isInvoiceHas) {
                Map InFromDb = getDbService().getOneRecorder(sql, new Object[]{cInvoiceCode, cCode});
                // Year and month come from the check time when it is a Date, otherwise from the
                // invoice date, in each case through the value's toString text.
                Map dateMap = TaxUtil.getYearAndMonth((((Map) aList).get("iCheckTime") instanceof Date) ? ((Map) aList).get("iCheckTime").toString()
                        : ((Map) aList).get("dInvoiceDate").toString());
                InFromDb.put("iYear", dateMap.get("iYear"));
                InFromDb.put("iMonth", dateMap.get("iMonth"));
                // Both this update and the insert in saveResult store iDataSource as 3.
                InFromDb.put("iDataSource", 3);
                // Every template column overwrites the stored value, a null check time included;
                // fields outside cols, such as cSumOutVATID and cBillCode, keep their stored
                // values.
                for (String key : cols) {
                    InFromDb.put(key, ((Map) aList).get(key));
                }
                // The raw cSupGUID text from the sheet is replaced by the resolved supplier id.
                InFromDb.put("cSupGUID", getcSupGUID(aList));
                sql = "update TX_InputVATInvoice set dInvoiceDate=?, iYear=?, iMonth=?, cCode=?, cInvoiceCode=?," +
                        "cSupGUID=?, cSupTaxNo=?, iNTaxAmount=?, iTaxAmount=?, iTaxRate=?, iCheckTime=?, iTaxInvoCat=?," +
                        " iRedInvo=?,iCheckResult=?, cSumOutVATID=?, iStatus=?, iDataSource=?, cBillCode=?  where cGUID=?";
                getDbService().update(sql, new Object[]{InFromDb.get("dInvoiceDate"),
                        InFromDb.get("iYear"), InFromDb.get("iMonth"), InFromDb.get("cCode"),
                        InFromDb.get("cInvoiceCode"), InFromDb.get("cSupGUID"), InFromDb.get("cSupTaxNo"),
                        InFromDb.get("iNTaxAmount"), InFromDb.get("iTaxAmount"), InFromDb.get("iTaxRate"),
                        InFromDb.get("iCheckTime"), InFromDb.get("iTaxInvoCat"), InFromDb.get("iRedInvo"),
                        InFromDb.get("iCheckResult"), InFromDb.get("cSumOutVATID"),
                        InFromDb.get("iStatus"), InFromDb.get("iDataSource"),
                        InFromDb.get("cBillCode"), InFromDb.get("cguid")});
            } else {
                saveResult((Map<String, Object>) aList);
            }
        }
    }

    /**
     * 处理接口导入的税率为0到1之间的数据
     */
    private double dealTaxRate(double taxRate){
        // Rates strictly between 0 and 1 are treated as fractions: 0.5 becomes 50.0, while 13 and
        // 1 stay unchanged.
        if(taxRate > 0 && taxRate < 1){
            return taxRate * 100;
        }
        return taxRate;
    }

    private void saveResult(Map<String, Object> map) {
        // A fresh key from SimpleKey becomes the new row's cGUID.
        map.put("cGUID", SimpleKey.getInstance().genKey());
        Map dateMap = TaxUtil.getYearAndMonth((map.get("iCheckTime") instanceof Date) ? map.get("iCheckTime").toString()
                : map.get("dInvoiceDate").toString());
        map.put("iYear", dateMap.get("iYear"));
        map.put("iMonth", dateMap.get("iMonth"));
        map.put("cSupGUID", getcSupGUID(map));
        map.put("iDataSource", 3);
        // The column list and the value array are matched by position, so both must change
        // together.
        getDbService().insertRow("TX_InputVATInvoice", "cGUID,dInvoiceDate,iYear,iMonth,cCode,cInvoiceCode,cSupGUID," +
                        "cSupTaxNo,iNTaxAmount,iTaxAmount,iTaxRate,iCheckTime,iCheckResult,iTaxInvoCat,iRedInvo,iStatus,iDataSource",
                (new Object[]{map.get("cGUID"), map.get("dInvoiceDate"), map.get("iYear"), map.get("iMonth"),
                        map.get("cCode"), map.get("cInvoiceCode"), map.get("cSupGUID"), map.get("cSupTaxNo"), map.get("iNTaxAmount"),
                        map.get("iTaxAmount"), map.get("iTaxRate"), map.get("iCheckTime"), map.get("iCheckResult"),
                        map.get("iTaxInvoCat"), map.get("iRedInvo"), map.get("iStatus"), map.get("iDataSource")}));
    }


    /**
     * 获得supGuid
     */
    private String getcSupGUID(Map<String, Object> map) {
        Object tmpSup = null;
        // A non-empty cSupGUID cell is looked up as a supplier name or code; if nothing matches,
        // or the cell is empty, the supplier is found by tax number through TaxUtil.
        boolean flag = (map.get("cSupGUID") != null & !"".equals(map.get("cSupGUID"))) ? true : false;
        if (flag) {
            tmpSup = getDbService().getStringResult("select t.cguid from cm_supplier t where t.cName=? or t.cCode=?", new Object[]{map.get("cSupGUID"), map.get("cSupGUID")});
            if (tmpSup == null) {
                tmpSup = TaxUtil.getcSupGUID(map.get("cSupTaxNo").toString());
            }
        } else {
            tmpSup = TaxUtil.getcSupGUID(map.get("cSupTaxNo").toString());
        }
        return (String) tmpSup;
    }

    /**
     * 对数据的校验
     */
    private void filterData(List<Map<String, Object>> list) {
        // A new map on each call, so messages from an earlier import do not carry over.
        errorInfoMap = new LinkedHashMap<Integer, String>();
        List<Integer> line = new ArrayList<Integer>();
        // 下标
        int index = 0;
        for (Map map : list) {
            index++;
            // validate returns "" for a valid row, otherwise the first message that applies.
            String errorInfo = validate(map);
            if (!("").equals(errorInfo)) {
                // Errors are keyed by the 1-based position, and removals use the 0-based index:
                // failures at positions 2 and 5 record keys 2 and 5 and queue indexes 1 and 4.
                errorInfoMap.put(index, errorInfo);
                line.add(index - 1);
            }
        }
        //倒序排列
        Collections.sort(line, Collections.reverseOrder());
        // Removing from the highest index down keeps the lower indexes valid: index 4 goes first,
        // then 1. intValue() makes remove take an index rather than look for an equal object.
        for (Integer l : line) {
            list.remove(l.intValue());
        }
    }

    /**
     * 发送异常情况
     */
    private void sendTipMessage(AbstractForm form) {
        JsCommand command = new JsCommand();
        // No recorded errors means every read row passed validation, so success is reported and
        // the modal closed.
        if (errorInfoMap == null || errorInfoMap.size() == 0) {
            command.addCommandSentence("alert('导入成功！'); PT.closeModal('1');");
        } else {
            // The combined messages are stored as errorMessage before the user is asked whether to
            // open the error form.
            command.addCommandSentence("PT.putBusValue('errorMessage','" + getErrorTips() + "');");
            command.addCommandSentence("if(confirm('部分数据导入失败，是否查看详情？'))");
            command.addCommandSentence("PT.showModalForm ('ftc_a3tax_inputinvoice_va_errors');");
        }
        form.sendCommand(command);
    }

    /**
     * 错误信息统计
     */
    private String getErrorTips() {
        StringBuffer returnMessage = new StringBuffer(500);
        for (int row : errorInfoMap.keySet()) {
            // Each message becomes one numbered line; the Java literal "\\n" becomes a JavaScript
            // newline escape inside the quoted string it is placed in.
            returnMessage.append("第" + row + "条数据: ").append(errorInfoMap.get(row)).append("\\n");
        }
        return returnMessage.toString();
    }

    /**
     * 每条数据的校验
     */
    private String validate(Map<String, Object> map) {
        Object invoiceDate = map.get("dInvoiceDate");
        Object checkDate = map.get("iCheckTime");
        // The invoice date must come from a date cell; text in that column is rejected even when
        // it looks like a date.
        if (invoiceDate == null || ("").equals(invoiceDate.toString().trim()) || !(invoiceDate instanceof Date)) {
            log.info("开票日期不能为空且格式要正确，必须录入。");
            return "开票日期不能为空且格式要正确，必须录入。";
        }
        // These required-field checks compare with "" without trimming, so a cell holding only
        // spaces passes.
        if (map.get("cInvoiceCode") == null || ("").equals(map.get("cInvoiceCode"))) {
            return "发票号码不能为空，必须录入。";
        }

        if (map.get("cSupTaxNo") == null || ("").equals(map.get("cSupTaxNo"))) {
            return "供应商纳税号不能为空，必须录入。";
        }
        if (map.get("iTaxAmount") == null || ("").equals(map.get("iTaxAmount"))) {
            return "发票税额不能为空，必须录入。";
        }

        // A blank check time is set to null in the map itself; any other value that is not a Date
        // is rejected.
        if (checkDate != null && ("").equals(checkDate.toString().trim())) {
            map.put("iCheckTime", null);
        } else if (checkDate != null && !(checkDate instanceof Date)) {
            return "认证时间输入不正确。";
        }
        // Without the cover flag, a pair already stored is rejected here, so saveData never
        // inserts it again.
        String sql = "select top 1 t.* from TX_InputVATInvoice t where cInvoiceCode=? and cCode=?";
        boolean isHas = getDbService().isHasResult(sql, new Object[]{map.get("cInvoiceCode").toString(), map.get("cCode")});
        if (!TaxUtil.getCoverFlag() && isHas) {
            return "发票代码+发票号码重复。";
        }
        Object ob;
        if ((ob = map.get("iTaxRate")) == null || ("").equals(ob.toString().trim())) {
            return "导入的税率不能为空值。";
        }
        try {
            // The cast expects the text form that readExcel produces. A non-String value or
            // unparsable text lands in the catch and gets the not-numeric message, while zero or
            // negative rates are rejected.
            if (Double.valueOf((String) ob) <= 0) {
                return "导入的税率必需大于0。";
            }
        } catch (Exception e) {
            return "录入的税率不是数值类型!";
        }
        return "";
    }
}
