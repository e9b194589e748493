/*
 * Handles a form submit that imports verified input VAT invoices into TX_InputVATInvoice. The
 * "dataStr" text is parsed into maps of raw fields. Rows whose date lies outside the requested
 * year/month range are dropped, then rows whose date falls in no accounting period are removed,
 * with their positions recorded in importErrorMap. The remaining rows are mapped to table columns
 * and either inserted or merged into the existing record. Finally the form receives JavaScript
 * that shows success or offers the error details, and it always clicks refresh. filterData must
 * run before sendTipMessage, because it creates the error map that sendTipMessage reads.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.a3.ftc.tax.common.TaxUtil;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class importAuthSysData extends SqlPlugin
  implements SubmitListener
{
  /**
   * These fields are copied from the new row onto an existing record in save. cGUID is absent, so
   * an updated record keeps its own key.
   */
  private final String[] cols = { "dInvoiceDate", "cCode", "cInvoiceCode", "cSupGUID", "cSupTaxNo", "iNTaxAmount", "iTaxRate", "iTaxAmount", "iCheckTime", "iCheckResult", "iTaxInvoCat", "iRedInvo", "iStatus", "iDataSource" };

  /**
   * Maps 1-based positions in the month-filtered list to reasons. It is recreated on each
   * filterData call, and its insertion order sets the order of the error text.
   */
  private Map<Integer, String> importErrorMap = null;

  /**
   * The steps run in this order: parse, range filter, period filter (which fills the error map),
   * map to columns, save, report. Either "no data" case returns before the error map is touched.
   */
  public void doSubmitAction(AbstractForm form, DataMsgBus bus)
  {
    String data = bus.getString("dataStr");
    if ((data == null) || ("".equals(data.trim()))) {
      form.sendMessage("没有需要导入的数据。");
      return;
    }
    List dataList = getDataList(data);
    List afterFilterList = monthFilter(bus, dataList);
    if ((afterFilterList == null) || (afterFilterList.size() < 1)) {
      form.sendMessage("没有需要导入的数据。");
      return;
    }
    filterData(afterFilterList);
    save(getSysDataList(afterFilterList));
    sendTipMessage(form);
  }

  // records are separated by '#', fields by ';', and each field is "key,value"
  private List<Map<String, Object>> getDataList(String data)
  {
    // For example "fpdm,A;fphm,B#fpdm,C;fphm,D" gives two maps. Only the text between the first
    // and second comma becomes the value, and a field with no comma throws
    // ArrayIndexOutOfBoundsException.
    String[] dataArray = data.split("#");
    List list = new ArrayList();
    for (String line : dataArray) {
      String[] lineArray = line.split(";");
      Map cell = new HashMap();
      for (String map : lineArray) {
        String[] mapArray = map.split(",");
        cell.put(mapArray[0], mapArray[1]);
      }
      list.add(cell);
    }
    return list;
  }

  private void filterData(List<Map<String, Object>> list) {
    this.importErrorMap = new LinkedHashMap();
    List removeList = new ArrayList();
    int index = 0;
    if ((list != null) && (!list.isEmpty()))
      for (Map map : list) {
        index++;
        // The verification time rzsj decides the period; when it is missing, the invoice date fprq
        // is used instead.
        Map periodMap = TaxUtil.getYearAndMonth(transferTimeFormat(map.get("rzsj") != null ? map.get("rzsj").toString() : map.get("fprq").toString()));
        if ((periodMap != null) && (!periodMap.isEmpty()))
          continue;
        this.importErrorMap.put(Integer.valueOf(index), "该项发票认证日期不在任何会计期间，或者开票日期也不在任何会计期间。");
        // index is 1-based for the message, while the removal index is 0-based.
        removeList.add(Integer.valueOf(index - 1));
      }
    // remove from the end so earlier indexes stay valid
    Collections.sort(removeList, Collections.reverseOrder());
    for (Integer removeIndex : (List<Integer>) removeList) {
      // intValue() selects List.remove(int), so elements are removed by position rather than by
      // equal value.
      list.remove(removeIndex.intValue());
    }
  }

  /**
   * All incoming values are strings from getDataList; dates are converted via transferTimeFormat
   * and DateUtil.str2Date.
   */
  private List<Map<String, Object>> getSysDataList(List<Map<String, Object>> list)
  {
    List returnList = new ArrayList();
    for (Map map : list) {
      Map cell = new HashMap();

      cell.put("cGUID", map.get("fpid"));
      cell.put("iCheckTime", DateUtil.str2Date(map.get("rzsj") == null ? "" : transferTimeFormat(map.get("rzsj").toString())));

      cell.put("cCode", map.get("fpdm"));
      cell.put("cInvoiceCode", map.get("fphm"));
      cell.put("dInvoiceDate", DateUtil.str2Date(transferTimeFormat(map.get("fprq").toString())));
      String fpxf = map.get("fpxf").toString();
      cell.put("cSupTaxNo", map.get("fpxf"));
      cell.put("iNTaxAmount", map.get("fpje"));
      double fpje = Double.parseDouble(map.get("fpje").toString());
      double fpse = Double.parseDouble(map.get("fpse").toString());
      // The literal text "null" means no rate was sent, so the rate is derived. For example, fpje
      // 100 and fpse 13 give 13.0.
      cell.put("iTaxRate", map.get("fpsl").equals("null") ? Double.valueOf(getTaxRate(fpje, fpse)) : map.get("fpsl"));
      cell.put("iTaxAmount", map.get("fpse"));
      cell.put("iTaxInvoCat", getInvoiceType(map.get("fplx")));
      // A negative amount marks the invoice as red (1), otherwise 0.
      cell.put("iRedInvo", Double.parseDouble(map.get("fpje").toString()) < 0.0D ? Integer.valueOf(1) : Integer.valueOf(0));

      cell.put("iStatus", Integer.valueOf(1));
      cell.put("iCheckResult", Integer.valueOf(1));
      cell.put("iDataSource", Integer.valueOf(1));

      // Repeats the lookup done in filterData, which has already removed every row for which it
      // came back empty.
      Map periodMap = TaxUtil.getYearAndMonth(transferTimeFormat(map.get("rzsj") != null ? map.get("rzsj").toString() : map.get("fprq").toString()));
      cell.put("iYear", periodMap.get("iYear"));
      cell.put("iMonth", periodMap.get("iMonth"));

      cell.put("cSupGUID", TaxUtil.getcSupGUID(fpxf));
      returnList.add(cell);
    }
    return returnList;
  }

  private double getTaxRate(double fpje, double fpse)
  {
    // The result is a percentage. In double arithmetic a zero amount yields Infinity, or NaN when
    // the tax is also zero.
    return fpse * 100.0D / fpje;
  }

  /**
   * "Z" maps to 1 and "P" maps to 2; null or any other code gives null.
   */
  private Integer getInvoiceType(Object type) {
    if (type == null) return null;
    if ("Z".equals(type.toString())) {
      return Integer.valueOf(1);
    }if ("P".equals(type.toString())) {
      return Integer.valueOf(2);
    }
    return null;
  }

  /**
   * A row is inserted only when no record with the same invoice number and code exists. When one
   * exists, it is merged and updated if the cover flag is on, and left as is otherwise.
   */
  private void save(List<Map<String, Object>> dataList)
  {
    String sql = null;
    DbSvr dbSvr = getDbService();
    String cols = "cGUID,dInvoiceDate,iTaxInvoCat,iYear,iMonth,cCode,cInvoiceCode,cSupGUID,cSupTaxNo,iNTaxAmount,iTaxAmount,iTaxRate,iCheckTime,iRedInvo,iCheckResult,iStatus,iDataSource";
    for (Map row : dataList) {
      String cInvoiceCode = row.get("cInvoiceCode").toString();
      Object cCode = row.get("cCode");

      boolean isExist = getDbService().isHasResult("select top 1 t.* from TX_InputVATInvoice t where cInvoiceCode=? and cCode=?", new Object[] { cInvoiceCode, cCode });

      if ((TaxUtil.getCoverFlag()) && (isExist)) {
        Map oneRecorder = 
          getDbService().getOneRecorder("select top 1 t.* from TX_InputVATInvoice t where cInvoiceCode=? and cCode=?", new Object[] { cInvoiceCode, cCode });

        // Starts from the stored record, so cSumOutVATID and cBillCode keep their stored values
        // while the fields in cols take the imported ones.
        for (String col : this.cols) {
          oneRecorder.put(col, row.get(col));
        }
        sql = "update TX_InputVATInvoice set dInvoiceDate=?, iTaxInvoCat=?, iYear=?, iMonth=?, cCode=?, cInvoiceCode=?,cSupGUID=?, cSupTaxNo=?, iNTaxAmount=?, iTaxAmount=?, iTaxRate=?, iCheckTime=?, iRedInvo=?,iCheckResult=?, cSumOutVATID=?, iStatus=?, iDataSource=?, cBillCode=?  where cGUID=?";

        getDbService().update(sql, new Object[] { oneRecorder.get("dInvoiceDate"), oneRecorder.get("iTaxInvoCat"), oneRecorder.get("iYear"), oneRecorder.get("iMonth"), oneRecorder.get("cCode"), oneRecorder.get("cInvoiceCode"), oneRecorder.get("cSupGUID"), oneRecorder.get("cSupTaxNo"), oneRecorder.get("iNTaxAmount"), oneRecorder.get("iTaxAmount"), oneRecorder.get("iTaxRate"), oneRecorder.get("iCheckTime"), oneRecorder.get("iRedInvo"), oneRecorder.get("iCheckResult"), oneRecorder.get("cSumOutVATID"), oneRecorder.get("iStatus"), oneRecorder.get("iDataSource"), oneRecorder.get("cBillCode"), oneRecorder.get("cguid") });
      }
      else if ((TaxUtil.getCoverFlag()) || (!isExist)) {
        dbSvr.insertRow("TX_InputVATInvoice", cols, new Object[] { row.get("cGUID"), row.get("dInvoiceDate"), row.get("iTaxInvoCat"), row.get("iYear"), row.get("iMonth"), row.get("cCode"), row.get("cInvoiceCode"), row.get("cSupGUID"), row.get("cSupTaxNo"), row.get("iNTaxAmount"), row.get("iTaxAmount"), row.get("iTaxRate"), row.get("iCheckTime"), row.get("iRedInvo"), row.get("iCheckResult"), row.get("iStatus"), row.get("iDataSource") });
      }
    }
  }

  // the input looks like Date.toString(); the leading weekday is skipped
  private String transferTimeFormat(String dateStr)
  {
    // Takes text in the form produced by Date.toString, drops the first four characters (the
    // weekday and a space), and reformats it as yyyy-MM-dd.
    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm:ss 'UTC'Z yyyy", Locale.ENGLISH);
    Date d = null;
    try {
      d = sdf.parse(dateStr.substring(4));
    } catch (ParseException e) {
      e.printStackTrace();
    }
    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
    return sdf1.format(d);
  }

  private String getErrorTips() {
    StringBuffer sb = new StringBuffer(500);
    for (Integer k : this.importErrorMap.keySet()) {
      // "\\n" puts a backslash and an n into the text, which becomes a newline inside the
      // JavaScript string built in sendTipMessage.
      sb.append("第" + k + "条数据: ").append((String)this.importErrorMap.get(k)).append("\\n");
    }
    return sb.toString();
  }

  private void sendTipMessage(AbstractForm form) {
    JsCommand cmd = new JsCommand();
    if ((this.importErrorMap == null) || (this.importErrorMap.size() == 0)) {
      cmd.addCommandSentence("alert('导入成功！');");
    } else {
      // The tips are placed inside a single-quoted JavaScript literal.
      cmd.addCommandSentence("PT.putBusValue('errorMessage','" + getErrorTips() + "');");
      cmd.addCommandSentence("if(confirm('部分数据导入失败，是否查看详情？'))");
      cmd.addCommandSentence("PT.showModalForm ('ftc_a3tax_inputinvoice_va_errors');");
    }
    // Appended in both cases, so the page reloads after success or partial failure.
    cmd.addCommandSentence("PT.wid('refresh').click();");
    form.sendCommand(cmd);
  }

  /**
   * monthtype names the raw field (such as rzsj or fprq) whose date is compared. A missing bound,
   * or one sent as the text "null", falls back to an open value.
   */
  private List<Map<String, Object>> monthFilter(DataMsgBus bus, List<Map<String, Object>> list)
  {
    List resultList = new ArrayList();
    String monthType = bus.getString("monthtype");
    int startYear = 0; int startMonth = 0; int endYear = 9999; int endMonth = 99;
    if ((bus.getValue("startyear") == null) || (bus.getValue("startyear").equals("null"))) {
      startYear = 0;
    }
    else startYear = bus.getInteger("startyear");

    if ((bus.getValue("startmonth") == null) || (bus.getValue("startmonth").equals("null"))) {
      startMonth = 0;
    }
    else startMonth = bus.getInteger("startmonth");

    if ((bus.getValue("endyear") == null) || (bus.getValue("endyear").equals("null"))) {
      endYear = 9999;
    }
    else endYear = bus.getInteger("endyear");

    if ((bus.getValue("endmonth") == null) || (bus.getValue("endmonth").equals("null"))) {
      endMonth = 99;
    }
    else endMonth = bus.getInteger("endmonth");

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    for (Map cell : list) {
      Date date = null;
      try {
        date = sdf.parse(transferTimeFormat((String)cell.get(monthType)));
        Calendar checkTime = Calendar.getInstance();
        checkTime.setTime(date);
        Calendar startTime = Calendar.getInstance();
        // Cleared so that the start is midnight of day 1. endTime is not cleared and keeps the
        // current time of day, so a date on the last day still passes.
        startTime.clear();
        startTime.set(startYear, startMonth - 1, 1);
        Calendar endTime = Calendar.getInstance();
        // the end month's last day (month index 98 of an open bound rolls into a later year)
        endTime.set(endYear, endMonth - 1, 1);
        // Moves to the last day of the month; for example, an end month of 2 in a leap year gives
        // day 29.
        endTime.set(Calendar.DAY_OF_MONTH, endTime.getActualMaximum(Calendar.DAY_OF_MONTH));

        if ((!checkTime.before(startTime)) && (!checkTime.after(endTime)))
          resultList.add(cell);
      }
      catch (ParseException e) {
        e.printStackTrace();
      }
    }
    return resultList;
  }

  public void setValue(String key, String value)
  {
  }
}
