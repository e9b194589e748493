/*
 * Returns true when every cell in the given jxl sheet row shows empty contents, stopping at the
 * first non-empty cell.
 */
package com.meltavan.a3.ftc.tax.common;

import jxl.Cell;
import jxl.Sheet;

public class ExcelUtil {
	public static boolean isBlank(Sheet sheet, int rowNum){
		boolean isBlank = true;
		Cell[] cells = sheet.getRow(rowNum);
		for(Cell cell : cells){
			if(!cell.getContents().equals("")){
				isBlank = false;
				break;
			}
		}
		return isBlank;
	}
}
