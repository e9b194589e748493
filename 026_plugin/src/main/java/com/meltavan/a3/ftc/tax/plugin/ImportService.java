/*
 * Imports spreadsheet rows into a tax table. getInstance picks a concrete importer from the table
 * name, and each subclass supplies the four abstract import entry points. getTitleMap must run on
 * a sheet before getImportData or getImportDataTaxAmtDec, because it fills hiddenNum, which they
 * use to size each row scan. Each data row becomes a map keyed by field name. Tax numbers, voucher
 * type names and account codes are resolved to GUIDs through lookup maps loaded from the database
 * once per call.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.a3.ftc.tax.common.TaxUtil;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.keygen.SimpleKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jxl.Sheet;
import jxl.Workbook;

import org.dom4j.Document;

/**
 * 导入抽象类
 */
public abstract class ImportService {
	/**
	 * Chooses the subclass in getInstance and the account sign in getAcctMap, and is concatenated
	 * into the hasSum SQL.
	 */
	protected String tableName;
	protected DbSvr db;
	protected String cover;
	/**
	 * Count of named columns not flagged "y"; only getTitleMap increments it and nothing here
	 * resets it, so it grows if titles are read more than once on one instance.
	 */
	protected int hiddenNum;

	/**
	 * Package-private, so only classes in this package can extend it.
	 */
	ImportService() {
	}

	/**
	 * Table names are matched ignoring case, but the "IMPORTFROMKP" test is case-sensitive; any
	 * other table yields null, so callers must check the result.
	 */
	public static ImportService getInstance(String tableName, String cover, DbSvr db) {
		if (tableName.equalsIgnoreCase("TX_InputVATInvoice") || tableName.equalsIgnoreCase("TX_OutputVATInvoice")
				|| tableName.contains("IMPORTFROMKP")) {
			return new InvoImportService(tableName, cover, db);
		} else if (tableName.equalsIgnoreCase("TX_ReceivingVoucher") || tableName.equalsIgnoreCase("TX_PaymentVoucher")) {
			return new VoucherImportService(tableName, cover, db);
		} else {
			return null;
		}
	}

	/**
	 * 获取标题行数据
	 */
	protected Map getTitleMap(Sheet s) {
		Map m = new HashMap();
		// Row 1 holds the "y" import flag and row 2 the field name; a column with a blank or
		// missing name is skipped entirely and counted nowhere.
		for (int i = 0; i < s.getColumns(); i++) {
			if (s.getCell(i, 2) == null || s.getCell(i, 2).getContents().trim().length() <= 0) {
				continue;
			}
			if (s.getCell(i, 1).getContents().equalsIgnoreCase("y")) {
				// The key is the boxed column index, which getImportData looks up with its int
				// loop variable.
				m.put(i, s.getCell(i, 2).getContents().trim());
			} else {
				hiddenNum++;
			}
		}
		return m;
	}

	/**
	 * 导入数据
	 */
	protected List<Map> getImportData(Sheet s, Map titleMap) {
		List list = new ArrayList();
		// Only named columns are counted, so the scan covers columns 0 to fieldNum-1; this reaches
		// every named column only when no blank-named column comes before them.
		int fieldNum = titleMap.size() + hiddenNum;
		Map custNoToId = getCustNoMap("CM_Customer");
		Map supNoToId = getCustNoMap("CM_Supplier");

		Map vouNoToId = getVouTypeMap();
		Map acctCodeToId = getAcctMap();

		// Data starts at row 3 and stops at the sheet end or the first row whose column 0 is
		// blank, so rows after a gap are never read.
		for (int i = 3; i < s.getRows() && s.getCell(0, i) != null && s.getCell(0, i).getContents().trim().length() > 0; i++) {
			Map m = new HashMap();
			for (int j = 0; j < fieldNum; j++) {
				if (!s.getCell(j, 1).getContents().equalsIgnoreCase("y")) {
					continue;
				}
				// Each cell is stored under its field name, and some fields then add derived keys
				// such as a GUID or iYear/iMonth.
				m.put(titleMap.get(j), s.getCell(j, i).getContents().trim());

				if(titleMap.get(j).toString().equals("cCustTaxNo")){
					m.put("cCustGUID", custNoToId.get(s.getCell(j, i).getContents().trim()));
				}else if(titleMap.get(j).toString().equals("cSupTaxNo")){
					m.put("cSupGUID", supNoToId.get(s.getCell(j, i).getContents().trim()));
				}else{
					if(titleMap.get(j).toString().equals("iCheckTime")){
						m.putAll(TaxUtil.getYearAndMonth(s.getCell(j, i).getContents().trim()));
					}else if(titleMap.get(j).toString().equals("dInvoiceDate") && !titleMap.containsValue("iCheckTime")){
						m.putAll(TaxUtil.getYearAndMonth(s.getCell(j, i).getContents().trim()));
					}else if(titleMap.get(j).toString().equals("dVouDate")){
						m.putAll(TaxUtil.getYearAndMonth(s.getCell(j, i).getContents().trim()));
					}else if(titleMap.get(j).toString().equals("cVouTypeGUID")){
						m.put("cVouTypeGUID", vouNoToId.get(s.getCell(j, i).getContents().trim()));
					}else if(titleMap.get(j).toString().equals("cAcctGUID")){
						m.put("cAcctGUID", acctCodeToId.get(s.getCell(j, i).getContents().trim()));
					}
				}
			}
			// Every row gets a fresh generated key, so importing the same sheet twice yields
			// distinct records.
			m.put("cGUID", SimpleKey.getInstance().genKey());
			list.add(m);
		}
		return list;
	}

	/**
	 * 导入数据，税额按设置的小数位数处理
	 */
	protected List<Map> getImportDataTaxAmtDec(Sheet s, Map titleMap, String taxAmtDec) {
		// Throws NumberFormatException if the setting is not an integer, before any row is read.
		int taxAmtDecInt = Integer.parseInt(taxAmtDec);
		List list = new ArrayList();
		int fieldNum = titleMap.size() + hiddenNum;
		Map custNoToId = getCustNoMap("CM_Customer");
		Map supNoToId = getCustNoMap("CM_Supplier");

		Map vouNoToId = getVouTypeMap();
		Map acctCodeToId = getAcctMap();

		for (int i = 3; i < s.getRows() && s.getCell(0, i) != null && s.getCell(0, i).getContents().trim().length() > 0; i++) {
			Map m = new HashMap();
			for (int j = 0; j < fieldNum; j++) {
				if (!s.getCell(j, 1).getContents().equalsIgnoreCase("y")) {
					continue;
				}
				m.put(titleMap.get(j), s.getCell(j, i).getContents().trim());

				if(titleMap.get(j).toString().equals("cCustTaxNo")){//根据纳税人识别号获取客户的id，取不到就为空
					m.put("cCustGUID", custNoToId.get(s.getCell(j, i).getContents().trim()));
				}else if(titleMap.get(j).toString().equals("cSupTaxNo")){//根据纳税人识别号获取供应商的id，取不到就为空
					m.put("cSupGUID", supNoToId.get(s.getCell(j, i).getContents().trim()));
				}else{
					if(titleMap.get(j).toString().equals("iCheckTime")){//遍历下标为titleMap.get(j)=iCheckTime的，存到iYear,iMonth
						m.putAll(TaxUtil.getYearAndMonth(s.getCell(j, i).getContents().trim()));
					}else if(titleMap.get(j).toString().equals("dInvoiceDate") && !titleMap.containsValue("iCheckTime")){//遍历下标为titleMap.get(j)=dInvoiceDate的，存到iYear,iMonth
						m.putAll(TaxUtil.getYearAndMonth(s.getCell(j, i).getContents().trim()));
					}else if(titleMap.get(j).toString().equals("dVouDate")){//遍历下标为titleMap.get(j)=dVouDate的，存到iYear,iMonth
						m.putAll(TaxUtil.getYearAndMonth(s.getCell(j, i).getContents().trim()));
					}else if(titleMap.get(j).toString().equals("cVouTypeGUID")){//凭证类型不为空时，名称含“凭证”则按名称取guid，否则直接使用填写的值
						if(s.getCell(j, i).getContents().trim()!=null && !"".equals(s.getCell(j, i).getContents().trim())){
							if(s.getCell(j, i).getContents().trim().indexOf("凭证")==-1){
								m.put("cVouTypeGUID", s.getCell(j, i).getContents().trim());
							}else{
								m.put("cVouTypeGUID", vouNoToId.get(s.getCell(j, i).getContents().trim()));
							}
						}
					}else if(titleMap.get(j).toString().equals("cAcctGUID")){//取科目的GUID
						m.put("cAcctGUID", acctCodeToId.get(s.getCell(j, i).getContents().trim()));
					}else if(titleMap.get(j).toString().equals("iTaxAmount")){//按设置的小数位数处理四舍五入数额
						String iTaxAmount = s.getCell(j, i).getContents().trim();
						if(iTaxAmount!=null && !"".equals(iTaxAmount)){
							// The dot must have at least one digit before it; a value like ".5"
							// has pointIndex 0, matches no branch and is kept as typed.
							int pointIndex = iTaxAmount.indexOf(".");
							if(pointIndex>0){//小数点下标大于0
								int afterPointNum = iTaxAmount.length()-pointIndex-1;
								// Zero places: "7.6" has next digit 6, above 4, so BigDecimal
								// HALF_UP gives "8"; "7.4" is cut to "7".
								if(taxAmtDecInt==0){//设置不保留小数点，直接四舍五入
									String nextIndexCode = iTaxAmount.substring(pointIndex+1,pointIndex+2);
									String currentIndexCode = iTaxAmount.substring(pointIndex-1,pointIndex);
									int indexCode = Integer.parseInt(nextIndexCode);
									int currCode = Integer.parseInt(currentIndexCode);
									if(indexCode>4){
										iTaxAmount = new java.math.BigDecimal(iTaxAmount).setScale(taxAmtDecInt, java.math.RoundingMode.HALF_UP).toPlainString();
									}else{
										iTaxAmount = iTaxAmount.substring(0, pointIndex);
									}
								}else if(afterPointNum>taxAmtDecInt){//如果小数点后位数量大于设置的保留几位，进行四舍五入
									String nextIndexCode = iTaxAmount.substring(pointIndex+taxAmtDecInt+1,pointIndex+taxAmtDecInt+2);
									String currentIndexCode = iTaxAmount.substring(pointIndex+taxAmtDecInt,pointIndex+taxAmtDecInt+1);
									int indexCode = Integer.parseInt(nextIndexCode);
									int currCode = Integer.parseInt(currentIndexCode);
									if(indexCode>4){
										iTaxAmount = new java.math.BigDecimal(iTaxAmount).setScale(taxAmtDecInt, java.math.RoundingMode.HALF_UP).toPlainString();
									}else{
										iTaxAmount = iTaxAmount.substring(0, pointIndex+taxAmtDecInt+1);
									}
								}else if(afterPointNum<taxAmtDecInt){
									for (int k = 0; k < taxAmtDecInt-afterPointNum; k++) {
										iTaxAmount = iTaxAmount +"0";
									}
								}
							}else if(pointIndex==-1 && taxAmtDecInt>0){
								iTaxAmount = iTaxAmount +".";
								for (int k = 0; k < taxAmtDecInt; k++) {
									iTaxAmount = iTaxAmount +"0";
								}
							}
						}
						m.put("iTaxAmount", iTaxAmount);
					}
				}
			}
			m.put("cGUID", SimpleKey.getInstance().genKey());
			list.add(m);
		}
		return list;
	}

	protected Map getCustNoMap(String tableName) {
		Map m = new HashMap();
		// Maps registration code to GUID; with duplicate codes the last row returned wins, and
		// unknown codes later look up as null.
		List<Map> list = (List<Map>) (List) db.getListResult("select cRegCode,cGUID from " + tableName, new Object[0]);
		for (Map t : list) {
			m.put(t.get("cRegCode"), t.get("cGUID"));
		}
		return m;
	}

	protected Map getVouTypeMap() {
		Map m = new HashMap();
		// Maps voucher type name to GUID, so the sheet must hold the exact name.
		List<Map> list = (List<Map>) (List) db.getListResult("select cGUID,cName from GL_VoucherType", new Object[0]);
		for (Map t : list) {
			m.put(t.get("cName"), t.get("cGUID"));
		}
		return m;
	}

	protected Map getAcctMap() {
		Map m = new HashMap();
		List<Map> list;
		String sign = "";
		// Only the two voucher tables have an account sign; any other table gets null instead of a
		// map.
		if (tableName.equalsIgnoreCase("TX_ReceivingVoucher")) {
			sign = "6";
		} else if (tableName.equalsIgnoreCase("TX_PaymentVoucher")) {
			sign = "2";
		} else {
			return null;
		}
		list = (List<Map>) (List) db.getListResult("select cCode,cAcctGUID from TX_TXACCOUNT where iVatTaxSign = ?", new Object[] { sign });
		for (Map t : list) {
			m.put(t.get("cCode"), t.get("cAcctGUID"));
		}
		return m;
	}

	protected boolean hasSum(Object year, Object month) {
		// True if any row of this table for the given year and month already has cSumOutVATID set.
		return db.getNumberResult("select count(1) from " + tableName + " where iYear = ? and iMonth = ? and cSumOutVATID is not null", new Object[] { year, month }).intValue() > 0;
	}

	/**
	 * 从模板导入
	 */
	public abstract List<String> importFromTemplate(Workbook book);

	/**
	 * 从文件导入
	 */
	public abstract List<String> importFromDocument(Document doc);

	/**
	 * 执行数据导入
	 */
	public abstract List<String> importData(List<Map> data);

	/**
	 * 从模板导入，税额按设置的小数位数处理
	 */
	public abstract List<String> importFromTemplateTaxAmtDec(Workbook book,String taxAmtDec);
}
