/*
 * Reads invoice rows from an Excel sheet into maps keyed by field names and resolves each row's
 * customer to a customer GUID. getTitleMap must run before getImportData: it picks the importable
 * columns and counts the other titled columns in hiddenNum, which getImportData adds to the title
 * count to know how many columns to scan. getInstance always builds an InvoImportService, which
 * supplies the two abstract import entry points.
 */
package com.meltavan.a3.ftc.tax.service;

import com.meltavan.a3.ftc.tax.util.OutputFormatPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.util.MathUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jxl.Sheet;
import jxl.Workbook;

public abstract class ImportService {
	protected DbSvr db;
	protected String cover;
	protected String tableName;
	/**
	 * Counts titled columns not flagged Y; nothing here resets it, so each getTitleMap call on the
	 * same instance adds to the total.
	 */
	protected int hiddenNum;
	ImportService(){
		
	}
	public static ImportService getInstance(String tableName, String cover,
			DbSvr db) {
		return new InvoImportService(tableName, cover, db);
	}
	public abstract List<String> importFromTemplate(Workbook u3wb);
	public abstract List<String> importData(List<Map> values);
	
	/**
	 * Row 1 holds the Y flag and row 2 the field name; the result maps the Integer column index to
	 * that name, e.g. column 4 flagged y with title iTaxRate gives 4 -> iTaxRate. Columns with an
	 * empty title are neither mapped nor counted.
	 */
	protected Map getTitleMap(Sheet sheet){
		Map m =new HashMap();
		for(int col =0;col<sheet.getColumns();col++){
			if(sheet.getCell(col, 2)!=null
					&&sheet.getCell(col, 2).getContents().trim().length()>0){
				if(sheet.getCell(col, 1).getContents().equalsIgnoreCase("y")){
					m.put(col, sheet.getCell(col, 2).getContents().trim());//第2行标识为Y的列才导入，其余计入隐藏列数
				}else{
					hiddenNum++;
				}
			}
		}
		return m;
	}
	
	protected List<Map> getImportData(Sheet sheet, Map titleMap){
		List<Map> list = new ArrayList<Map>();
		int col = titleMap.size()+hiddenNum;
		// Data starts at row 3, and reading stops at the first row whose first cell is empty, so a
		// blank row ends the import even when filled rows follow it.
		for (int row = 3; row < sheet.getRows(); row++) {
			if(sheet.getCell(0, row)==null||sheet.getCell(0, row).getContents().trim().length() <= 0)
				break;
			Map m = new HashMap();
			for(int i=0;i<col;i++){
				if(titleMap.get(i) != null && sheet.getCell(i, 1).getContents().equalsIgnoreCase("y")){
					// The trimmed text is stored first; the branches below overwrite iNTaxAmount,
					// iTaxRate and iTaxAmount with a two-decimal string, and for dInvoiceDate also
					// merge in the entries returned by Util.getTimeMap.
					m.put(titleMap.get(i), sheet.getCell(i, row).getContents().trim());
					
					if (titleMap.get(i).toString().equals("dInvoiceDate")) {
						m.putAll(Util.getTimeMap(db, sheet.getCell(i, row)
								.getContents().trim()));
					} else if (titleMap.get(i).toString()
							.equals("cCode")) {
						m.put("cCode", sheet.getCell(i, row).getContents()
								.trim());
					} else if (titleMap.get(i).toString()
							.equals("cInvoiceCode")) {
						m.put("cInvoiceCode", sheet.getCell(i, row)
								.getContents().trim());
					} else if (titleMap.get(i).toString()
							.equals("cCustName")) {
						m.put("cCustName", sheet.getCell(i, row)
								.getContents().trim());
					} else if (titleMap.get(i).toString()
							.equals("cCustTaxNo")) {
						m.put("cCustTaxNo", sheet.getCell(i, row)
								.getContents().trim());
					} else if (titleMap.get(i).toString()
							.equals("iNTaxAmount")) {
						m
								.put("iNTaxAmount", OutputFormatPlugin
										.getFmStringWithScale(MathUtil
												.toBigDecimal(sheet
														.getCell(i, row)
														.getContents().trim()),
														2));
					} else if (titleMap.get(i).toString()
							.equals("iTaxRate")) {
						m.put("iTaxRate", OutputFormatPlugin
								.getFmStringWithScale(MathUtil
										.toBigDecimal(sheet.getCell(i, row)
												.getContents().trim()), 2));
					} else if (titleMap.get(i).toString()
							.equals("iTaxAmount")) {
						m
								.put("iTaxAmount", OutputFormatPlugin
										.getFmStringWithScale(MathUtil
												.toBigDecimal(sheet
														.getCell(i, row)
														.getContents().trim()),
														2));
					} else if (titleMap.get(i).toString()
							.equals("iTaxInvoCat")) {
						m.put("iTaxInvoCat", sheet.getCell(i, row)
								.getContents().trim());
					} else if (titleMap.get(i).toString()
							.equals("iRedInvo")) {
						m.put("iRedInvo", sheet.getCell(i, row)
								.getContents().trim());
					} else if (titleMap.get(i).toString()
							.equals("iStatus")) {
						m.put("iStatus", sheet.getCell(i, row)
								.getContents().trim());
					}
				}
			}
			
			// Each row gets a fresh key from SimpleKey.
			m.put("cGUID", SimpleKey.getInstance().genKey());		
			Object cName = m.get("cCustName");
			String cCustGUID = "";
			// The customer is looked up by name first, and by tax number only when the name is
			// empty or finds no match; when both fail, cCustGUID keeps the empty or null lookup
			// result.
			if(cName != null && !"".equals(cName)){
				cCustGUID = getCustID(cName,"byName");
				if(cCustGUID == null || "".equals(cCustGUID)){
					Object cReno = m.get("cCustTaxNo");
					if(cReno != null && !"".equals(cReno)){
						cCustGUID = getCustID(cReno,"byTaxNo");
					}
				}
			} else{
				Object cReno = m.get("cCustTaxNo");
				if(cReno != null && !"".equals(cReno)){
					cCustGUID = getCustID(cReno,"byTaxNo");
				}
			}
			m.put("cCustGUID", cCustGUID);
			// The name is dropped once resolved, so the stored row identifies the customer only
			// through cCustGUID.
			m.remove("cCustName");
			m.put("iDataSource", "3");
			list.add(m);
		}
		return list;
	}
	
	/**
	 * Any mode other than byName searches cRegCode; both queries bind the value as a parameter and
	 * take one cGUID with top 1, so which of several matching customers comes back is not fixed by
	 * the query.
	 */
	private String getCustID(Object cCustomer, String mode) {
		String sql = "";
		String cid = "";
		if ("byName".equals(mode)) {
			sql = "select top 1 cGUID from CM_Customer where cName = ?";
			cid = db.getStringResult(sql, new Object[] { cCustomer });
		} else {
			sql = "select top 1 cGUID from CM_Customer where cRegCode = ?";
			cid = db.getStringResult(sql, new Object[] { cCustomer });
		}
		return cid;
	}
}
