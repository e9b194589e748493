/*
 * Reads the first sheet of an Excel workbook with jxl into a list of rows, where each row is a
 * list of cell values; it also shifts a date by a number of days. readExcel skips the header row
 * and calls isBlank on each row to drop rows whose cells all have empty contents. dateAdd works on
 * its own and returns a date with the time of day removed.
 */
package com.meltavan.a3.ftc.tax.convertxml.util;

import com.meltavan.platform.util.DateUtil;

import common.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jxl.Cell;
import jxl.CellType;
import jxl.DateCell;
import jxl.LabelCell;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

public class ExcelUtil {

    private static Logger log = Logger.getLogger(ExcelUtil.class);
    
    /**
     * 读取excel文件第一个sheet的内容（跳过首行）
     *
     * @param file
     */
    public static List<List> readExcel(File file) {
        List<List> fileInfo = new ArrayList<List>();
        Workbook book = null;
        try {
            // Any failure, such as a missing file or an unreadable format, is logged and rethrown
            // as a RuntimeException. The workbook is closed in every case.
            book = Workbook.getWorkbook(file);
            // Only the first sheet is read, and the row loop starts at 1, so row 0 is treated as a
            // header and never returned.
            Sheet sheet = book.getSheet(0);
            //获得总行数
            int rows = sheet.getRows();
            //列数
            int columns = sheet.getColumns();
            
            //读取excel内容
            for (int row = 1; row < rows; row++) {
                // 忽略空行
                if(isBlank(sheet, row)){
                    continue;
                }
                // 遍历每一列
                List cellinfo = new ArrayList();
                // Every kept row gets one entry per sheet column, because each branch below adds
                // exactly one value.
                for (int column = 0; column < columns; column++) {
                    Cell cell = sheet.getCell(column, row);
                    // Every cell type adds one entry, keeping the list size equal to column as
                    // add(column, …) requires; other cell types add their contents as text.
                    if(cell.getType() == CellType.LABEL){
                        LabelCell labelCell = (LabelCell)cell;
                        labelCell.getContents();
                        cellinfo.add(column,labelCell.getContents());
                    }else if(cell.getType() == CellType.NUMBER){
                        NumberCell numberCell = (NumberCell)cell;
                        cellinfo.add(column,numberCell.getContents());
                    }else if(cell.getType() == CellType.DATE){
                        DateCell DateCell = (DateCell)cell;
                        // The cell's date value is written as "yyyy-mm-dd", whatever its display format.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        // jxl reports date cell values in GMT, so formatting in GMT keeps the
                        // calendar day shown in the cell instead of shifting it by the local
                        // offset.
                        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                        cellinfo.add(column,dateFormat.format(DateCell.getDate()));
                    }else if(cell.getType() == CellType.EMPTY){
                        // Empty cells become null rather than "", so callers must check for null.
                        cellinfo.add(column,null);
                    }else{
                        cellinfo.add(column,cell.getContents());
                    }
                }
                // 行、列数据放入fileInfo
                fileInfo.add(cellinfo);
            }
            log.info("读取excel成功！");
        } catch (Exception e) {
            log.info("读取excel失敗！");
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            if (book != null) {
                book.close();
            }
        }
        return fileInfo;
    }
    
    /**
     * 判断行是否空值
     * @param sheet
     * @param row
     * @return
     */
    public static boolean isBlank(Sheet sheet, int row){
        boolean flag = true;
        // Only the cells jxl holds for the row are checked; a row with no cells at all counts as
        // blank.
        Cell[] cellinfo = sheet.getRow(row);
        for(Cell cell : cellinfo){
            // A cell containing only spaces is not empty, so it makes the whole row non-blank.
            if(!cell.getContents().equals("")){
                flag = false;
                break;
            }
        }
        return flag;
    }
    
    /**
     * 功能描述：日期增加天数
     * @param date
     * @param days
     * @return 
     */
    public static Date dateAdd(Date date, int days){
        // Calendar.add handles month and year rollover, so the last day of a month plus 1 gives
        // the first of the next, and negative days go back. Formatting to yyyy-MM-dd and parsing
        // back through DateUtil drops the time of day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        
        return DateUtil.str2Date(sdf.format(c.getTime()));
    }
    
}
