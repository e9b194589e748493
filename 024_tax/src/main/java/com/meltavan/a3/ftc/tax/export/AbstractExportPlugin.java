/*
 * Fills a copy of an Excel template with rows from a subclass query and zips it per user, or sends
 * an earlier export back for download. For "export" and "exportLine", doSubmitAction copies
 * templates/fileName into export/<user>/ and opens it with jxl. It reads the field names from row
 * keyRow of the first sheet, gets rows from orgData, and ExportToExcel writes them from row
 * startRow down. The writable workbook and key cells are kept in instance fields, so
 * doSubmitAction must set them before ExportToExcel runs. "download" and "downloadLine" only send
 * files that an earlier export left on disk.
 */
package com.meltavan.a3.ftc.tax.export;

import com.meltavan.a3.ftc.tax.service.FileUtil;
import com.meltavan.a3.ftc.tax.util.OutputFormatPlugin;
import com.meltavan.platform.core.ProductInfo;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import jxl.Cell;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.NumberFormats;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public abstract class AbstractExportPlugin extends SqlPlugin implements SubmitListener
{
   // 模板Excel文件名
   protected String fileName;
   // 字段名所在行号
   protected int keyRow;
   // Excel文件数据要开始导入的行号
   protected int startRow;
   
   /**
    * Writable copy of the template, opened over the output file; doSubmitAction sets it, and its
    * finally block writes and closes it.
    */
   private WritableWorkbook wwb = null; 
   /**
    * Cells of the key row on the template's first sheet; each cell's trimmed text names the map
    * key whose value fills that column.
    */
   private Cell[] keys;

   /**
    * keyRow and startRow go through Integer.parseInt, so a non-numeric value throws
    * NumberFormatException; unknown names are ignored.
    */
   @Override
   public void setValue(String name, String value)
   {
      if ("fileName".equals(name))
      {
         fileName = value;
      }
      else if ("keyRow".equals(name))
      {
         keyRow = Integer.parseInt(value) ;
      }
      else if ("startRow".equals(name))
      {
         startRow = Integer.parseInt(value) ;
      }
   }

   public void doSubmitAction(AbstractForm form, DataMsgBus bus)
   {
      if (bus.isAction("export") || bus.isAction("exportLine"))
      {
         FileInputStream is = null;
         Workbook template = null;
         String webPath = null;
         String dir = null;
         // Relative to webPath so it can be reused for zipping; for example fileName "out.xls" and
         // user "u1" give export/out_u1.zip.
         String zippath ="";
         // Set only after ExportToExcel returns, so the finally block reports write or zip
         // failures only when data was actually written.
         boolean exported = false;
         try
         {
            //读模板文件
            webPath = ProductInfo.getWebRealPath();
            String userName = SecurityService.getName();
            dir = webPath + "export/" + userName;
            FileUtil.makeDir(dir);
            
            String path = webPath + "templates/" + fileName;
            //写出数据文件
            String out = dir + "/" + fileName;
            
            // Text before the first dot, e.g. "out.xls" gives "out"; a name without a dot makes
            // indexOf return -1 and substring throw.
            String importfile = fileName.substring(0, fileName.indexOf("."));
            zippath="export/" + importfile + "_" + userName + ".zip";
            
            // Working on a copy means the writable workbook below changes only the user's file,
            // never the template under templates/.
            FileUtil.CopyOneFile(path, out);
            
            File fileFrom = new File(out);
            if (fileFrom.exists())
            {
               is = new FileInputStream(fileFrom);
               template = Workbook.getWorkbook(is);
               // Opens a writable copy of the template over the same output path; nothing reaches
               // disk until wwb.write runs in the finally block.
               wwb = Workbook.createWorkbook(new File(out), template);
               keys = template.getSheet(0).getRow(keyRow);
               ExportToExcel(orgData(form, bus), bus.getCurrentAction());
               exported = true;
            }
            else
            {
               throw new BusinessException("拷贝《" + fileName + "》文件失败。");
            }
         }
         catch (Exception e)
         {
            e.printStackTrace();
            // BusinessException and CodeException pass through unchanged; any other exception
            // becomes a generic export failure.
            if (e instanceof BusinessException)
            {
               throw (BusinessException)e;
            }
            if (e instanceof CodeException)
            {
               throw (CodeException)e;
            }
            throw new BusinessException("导出文件失败。");
         }
         finally
         {
            // Records a failed write/close or zip; once writing has failed, zipping is skipped.
            boolean failed = false;
            try
            {
               if (wwb != null)
               {
                  wwb.write();
                  wwb.close();
               }
            }
            catch (Exception e)
            {
               e.printStackTrace();
               failed = true;
            }
            if (template != null)
            {
               template.close();
            }
            try
            {
               if (is != null)
               {
                  is.close();
               }
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
            try
            {
               if (!failed)
               {
                  // Zips the whole user directory, including any other files left in it, into
                  // webPath + zippath.
                  FileUtil.zip(dir, webPath + zippath);
               }
            }
            catch (Exception e)
            {
               e.printStackTrace();
               failed = true;
            }
            // When the try block already threw, exported is false and nothing is raised here, so
            // the original exception is the one that propagates.
            if (failed && exported)
            {
               throw new BusinessException("导出文件失败。");
            }
         }
      }
      else if(bus.isAction("download") || bus.isAction("downloadLine"))
      {
         String usernameString = SecurityService.getName();
         String webPath = ProductInfo.getWebRealPath();
         File out = null;
         // "download" sends the zip built by export; "downloadLine" sends the bare Excel file from
         // the user's directory under the message "download1". Neither checks that the file
         // exists.
         if(bus.isAction("download"))
         {
            String importfile = fileName.substring(0, fileName.indexOf("."));
            String zippath ="";
            zippath=webPath+"export/"+importfile+"_"+usernameString+".zip";
            out = new File(zippath);
            bus.send("download", out);
         }
         else
         {
            String filepath =webPath+"export/"+usernameString
                  + "/"+fileName;
            out = new File(filepath);
            bus.send("download1", out);
         }
      }
   }
   
   /**
    * Row i of the list goes to sheet row i+startRow, and key j to column j; a key whose map value
    * is null is skipped, so that cell keeps the template's content.
    */
   private void ExportToExcel(List<Map> list, String action) throws IOException, WriteException
   { 
      WritableSheet wsDemo = wwb.getSheet(0);
      WritableFont font = new WritableFont(WritableFont.createFont("宋体"), 10);
      // Every cell is written as a text Label in a 10-point font with the TEXT number format, so
      // numbers are stored as strings.
      WritableCellFormat format = new WritableCellFormat(font, NumberFormats.TEXT);
      // These precisions carry over between rows. They change only on "exportLine" rows with
      // iDataSource "1" that are not the "合计" total row, so other rows reuse the last values,
      // starting from 0.
      int iQTYPrcs = 0;
      int iPricePrcs = 0;
      int iTaxPricePrcs = 0;
      Object iDataSource = null;
      for (int i=0; i<list.size(); i++)
      {
         Map map = (Map)list.get(i);
         iDataSource = map.get("iDataSource");
         if ("exportLine".equals(action) && "1".equals(iDataSource) && !"合计".equals(map.get("dInvoiceDate")))
         {
            iQTYPrcs = Integer.valueOf(null==map.get("iQTYPrcs")?"0":map.get("iQTYPrcs").toString());
            iPricePrcs = Integer.valueOf(null==map.get("iPricePrcs")?"0":map.get("iPricePrcs").toString());
            iTaxPricePrcs = Integer.valueOf(null==map.get("iTaxPricePrcs")?"0":map.get("iTaxPricePrcs").toString());            
         }
         for (int j=0; j<keys.length; j++)
         {
            String key = keys[j].getContents().trim();
           if (map.get(key) !=null)
           {
              String value = map.get(key).toString();
              // For "export" the rate is divided by 100 as a plain decimal, e.g. 13 becomes 0.13;
              // any other action appends a percent sign, giving "13%".
              if ("iTaxRate".equals(key))//增值税税率
              {
                 if ("export".equals(action))
                 {
                    value = MathUtil.toBigDecimal(map.get(key)).divide(new BigDecimal(100)).toString();
                 }
                 else
                 {
                    value = map.get(key)+"%";
                 }
              }else if (("iNTaxAmount".equals(key) && !"4".equals(map.get("iLineType")))
                 || ("iTaxAmount".equals(key)) && !"4".equals(map.get("iLineType")) 
                 || "iAMT".equals(key) || "iTax".equals(key) || "iTotal".equals(key) || "iMTotal".equalsIgnoreCase(key))//合计金额，销项税(额)，价税合计
              {
                 // Amounts are rounded to 2 decimals. Because && binds tighter than ||,
                 // iNTaxAmount and iTaxAmount are formatted only when iLineType is not "4", while
                 // iAMT, iTax, iTotal and iMTotal in any case are always formatted.
                 value = OutputFormatPlugin.getFmStringWithScale(MathUtil.toBigDecimal(map.get(key)),2);  //金额保留2位
              }else if ("iQTY".equals(key) && !"4".equals(map.get("iLineType")))//数量
              {
                 // An empty string is written unchanged; otherwise the quantity uses iQTYPrcs
                 // digits, which stays 0 for the "export" action.
                 if (!"".equals(map.get(key)))
                 {
                    value = OutputFormatPlugin.getFmStringWithScale(MathUtil.toBigDecimal(map.get(key)), iQTYPrcs);
                 }
              }else if ("iPrice".equals(key) && "1".equals(iDataSource) && !"4".equals(map.get("iLineType"))) //单价
              {
                 if (!"".equals(map.get(key)))
                 {
                    // Price formatting applies only to rows whose iDataSource is "1"; rows from
                    // other sources keep their raw toString text.
                    value = OutputFormatPlugin.getFmStringWithScale(MathUtil.toBigDecimal(map.get(key)), iPricePrcs);
                 }
              }else if ("iTaxPrice".equals(key) && "1".equals(iDataSource)&& !"4".equals(map.get("iLineType")))//含税单价
              {
                 if (!"".equals(map.get(key)))
                 {
                    value = OutputFormatPlugin.getFmStringWithScale(MathUtil.toBigDecimal(map.get(key)), iTaxPricePrcs);
                 }
              }
              Label label = new Label(j, i+startRow, value,format);
              wsDemo.addCell(label);
           }
         }
      }
   }
   
   /**
    * 导出数据组织
    */
   public abstract List<Map> orgData(AbstractForm form, DataMsgBus bus);
}
