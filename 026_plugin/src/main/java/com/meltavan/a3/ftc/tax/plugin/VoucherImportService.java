/*
 * Imports voucher rows into the table named at construction, from the first sheet of an Excel
 * workbook or from a ready list of column-to-value maps. importData validates each row with
 * checkData. It then builds a composite key from year, period, voucher type, code and row number,
 * and looks that key up in a map loaded once from the table by getVouKeyMap. Depending on the
 * cover flag and whether the key exists, it skips the row, queues an update or queues an insert.
 * All queued statements run only after every row has been processed, inserts before updates, and
 * the filter messages are returned.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.util.StringUtil;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jxl.Sheet;
import jxl.Workbook;

import org.dom4j.Document;

public class VoucherImportService extends ImportService
{
  /**
   * cover is compared case-insensitively with "n" and "y" in importData; any other value makes
   * every valid row an insert, even when its key already exists.
   */
  VoucherImportService(String tableName, String cover, DbSvr db)
  {
    this.tableName = tableName;
    this.cover = cover;
    this.db = db;
  }

  /**
   * Only sheet 0 is read; the header map it yields tells getImportData which column feeds which
   * field.
   */
  @Override
  public List<String> importFromTemplate(Workbook xls)
  {
    Sheet sheet = xls.getSheet(0);
    return importData(getImportData(sheet, getTitleMap(sheet)));
  }

  /**
   * Returns null for null or empty input, otherwise the filter messages with rows counted from 1.
   * An exception on any row stops the import before a single statement is executed.
   */
  @Override
  public List<String> importData(List<Map> data)
  {
    int i = 1;
    List titulos = new ArrayList();
    String newColName = "";
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    try
    {
      if ((data == null) || (data.size() == 0))
        return null;

      Map vouKeyMap = getVouKeyMap();
      List insertEsoList = new ArrayList();
      List updateEsoList = new ArrayList();
      // The column order comes from the first row's key set and is reused for every row, so all
      // rows must carry the same keys. params are filled positionally against colNameArr.
      Map valueInData = (Map)data.get(0);
      int colSize = valueInData.size();

      String[] colNameArr = new String[colSize];
      int kCount = 0;
      for (Iterator keyIterator = valueInData.keySet().iterator(); keyIterator.hasNext(); ) { Object key = keyIterator.next();
        colNameArr[(kCount++)] = key.toString();
      }
      String colName = StringUtil.join(colNameArr, ';');

      // column list for updates, without the key column
      if (colName.contains("cGUID;")) {
        // For example "cGUID;iYear" and "iYear;cGUID" both become "iYear", which keeps the names
        // aligned with the update parameters that skip cGUID.
        newColName = colName.replace("cGUID;", "");
      }
      else if (colName.contains(";cGUID")) {
        newColName = colName.replace(";cGUID", "");
      }
      else {
        if (colName.contains("cGUID")) {
          newColName = colName.replace("cGUID", "");
        }
      }
      for (Iterator rowIterator = data.iterator(); rowIterator.hasNext(); ) { Map map = (Map)rowIterator.next();
        try {
          List tip = checkData(map);

          if ((tip != null) && (tip.size() > 0)) {
            titulos.add("第" + i + "条数据被过滤掉，原因如下：");
            titulos.addAll(tip);
          }
          else {
            // Same comma-joined format as getVouKeyMap, so file rows and stored rows compare as
            // strings; a missing field contributes the text "null".
            String key = new StringBuffer(100).append(map.get("iYear")).append(",").append(map.get("iMonth")).append(",").append(map.get("cVouTypeGUID")).append(",").append(map.get("cCode")).append(",").append(map.get("iRows")).toString();
            String coverFlag = this.cover;

            // cover "n": an existing key is skipped; "y": it is updated
            if ((coverFlag.equalsIgnoreCase("n")) && (vouKeyMap.containsKey(key))) {
              titulos.add("第" + i + "条数据被过滤掉，原因如下：");
              titulos.add("凭证的【年】+【期间】+【凭证类型】+【凭证号】+【凭证行】重复");
            }
            else if ((coverFlag.equalsIgnoreCase("y")) && (vouKeyMap.containsKey(key))) {
              // One slot fewer because cGUID is left out, which assumes the columns include cGUID.
              Object[] params = new Object[colSize - 1];
              int iCount = 0;
              for (String col : colNameArr) {
                if (col.equalsIgnoreCase("cGUID"))
                  continue;
                if (col.equalsIgnoreCase("dVouDate"))
                  params[(iCount++)] = sdf.parse(map.get(col).toString());
                else {
                  params[(iCount++)] = map.get(col);
                }
              }
              Crud curd = new Crud(this.tableName);

              curd.define(newColName, params);
              // The update targets the stored row's cGUID found by the composite key, not the
              // cGUID in the file.
              curd.defineCondition("cGUID", new Object[] { vouKeyMap.get(key) });
              updateEsoList.add(curd.getUpdateEso());
            }
            else {
              Object[] params = new Object[colSize];
              int iCount = 0;
              for (String col : colNameArr) {
                if (col.equalsIgnoreCase("dVouDate"))
                  params[(iCount++)] = sdf.parse(map.get(col).toString());
                else {
                  params[(iCount++)] = map.get(col);
                }
              }
              Crud curd = new Crud(this.tableName);

              curd.define(colName, params);
              insertEsoList.add(curd.getInsertEso());
              // Recording the new key means a later duplicate in the same file is skipped under
              // "n" or turned into an update under "y". That update works because inserts are
              // executed first.
              vouKeyMap.put(key, map.get("cGUID").toString());
            }
          }
        }
        catch (Exception ex) {
          ex.printStackTrace();
          throw new BusinessException("处理第" + i + "条数据时发生异常。");
        } finally {
          i++;
        }
      }
      this.db.executeAllEso(insertEsoList);
      this.db.executeAllEso(updateEsoList);

      return titulos;
    } catch (Exception e) {
      e.printStackTrace();
      // Row-level BusinessExceptions, which carry the row number, pass through unchanged; anything
      // else becomes a generic import error.
      if ((e instanceof BusinessException)) throw ((BusinessException)e);

      throw new BusinessException("导入凭证时发生异常。");
    }
  }

  /**
   * Returns an empty list when the row passes. An existing summary for the row's year and period
   * ends the check at once. For iTaxAmount, a key that is absent only gets the "cannot be empty"
   * message, while a present but blank value also fails BigDecimal parsing and gets both messages.
   */
  public List<String> checkData(Map data)
  {
    List foudErr = new ArrayList();

    if (hasSum(data.get("iYear"), data.get("iMonth"))) {
      foudErr.add("凭证所在期间已经存在汇总记录。");
      return foudErr; } Map nameMap = new HashMap();
    nameMap.put("dVouDate", "凭证日期");
    nameMap.put("iYear", "年");
    nameMap.put("iMonth", "期间");
    nameMap.put("iTaxAmount", "发票税额");

    List strCol = new ArrayList();
    strCol.add("dVouDate");
    strCol.add("iYear");
    strCol.add("iMonth");
    strCol.add("iTaxAmount");

    List decimalCol = new ArrayList();
    decimalCol.add("iTaxAmount");
    for (String col : (List<String>) strCol) {
      if ((data.get(col) == null) || (data.get(col).toString().trim().length() == 0))
      {
        if (col.equalsIgnoreCase("iYear")) {
          foudErr.add("会计年不能为空且必须在预置会计年中"); continue;
        }if (col.equalsIgnoreCase("iMonth")) {
          foudErr.add("会计期间不能为空且必须在预置会计期间中"); continue;
        }if ((!this.tableName.equalsIgnoreCase("TX_ReceivingVoucher")) || (!col.equalsIgnoreCase("cSupTaxNo")))
        {
          if ((this.tableName.equalsIgnoreCase("TX_PaymentVoucher")) && (col.equalsIgnoreCase("cCustTaxNo")))
          {
            continue;
          }

          foudErr.add(nameMap.get(col.toString()) + "列不能为空");
        }
      }
    }
    for (Object col : data.keySet()) {
      if (decimalCol.contains(col)) {
        try {
          new BigDecimal(data.get(col).toString());
        } catch (Exception e) {
          foudErr.add(nameMap.get(col.toString()) + "列必须为数值");
        }
      }
    }
    return foudErr;
  }

  /**
   * Loads every row of the table and maps its composite key to cGUID; if two stored rows share a
   * key, the one read last wins.
   */
  private Map<String, String> getVouKeyMap() {
    Map keyMap = new HashMap();
    String sql = "select cGUID,iYear,iMonth,cVouTypeGUID,cCode,iRows from " + this.tableName;
    List pkList = this.db.getListResult(sql, new Object[0]);
    for (Map m : (List<Map>) pkList) {
      String key = new StringBuffer(100).append(m.get("iYear")).append(",").append(m.get("iMonth")).append(",").append(m.get("cVouTypeGUID")).append(",").append(m.get("cCode")).append(",").append(m.get("iRows")).toString();

      keyMap.put(key, m.get("cGUID").toString());
    }
    return keyMap;
  }

  @Override
  public List<String> importFromDocument(Document document)
  {
    return null;
  }

  /**
   * Same as importFromTemplate, except that taxAmtDec is passed on to the sheet reading.
   */
  @Override
  public List<String> importFromTemplateTaxAmtDec(Workbook xls, String taxAmtDec) {
    Sheet sheet = xls.getSheet(0);
    return importData(getImportDataTaxAmtDec(sheet, getTitleMap(sheet), taxAmtDec));
  }
}
