/*
 * Turns invoice rows from a spreadsheet or an XML document into maps keyed by table column name,
 * then writes them to the table given at construction. Each entry point maps source names to
 * column names, builds one map per row, and hands the list to importData. importData validates
 * each map through checkData. Depending on the cover flag, it then skips, updates or inserts each
 * row by invoice number and code, and runs all collected inserts before all updates. The table
 * name, cover flag and database service are set once in the constructor and read by the other
 * methods.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.StringUtil;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jxl.Sheet;
import jxl.Workbook;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 发票导入服务类
 */
public class InvoImportService extends ImportService {

	/**
	 * cover is compared case-insensitively with "n" and "y" in importData; any other value makes
	 * every valid row an insert, even when its number and code already exist.
	 */
	InvoImportService(String tableName, String cover, DbSvr db) {
		this.tableName = tableName;
		this.cover = cover;
		this.db = db;
	}

	@Override
	public List<String> importFromTemplate(Workbook workbook) {
		Sheet sheet = workbook.getSheet(0);
		Map<String, String> titleMap = getTitleMap(sheet);
		List<Map> list = getImportData(sheet, titleMap);
		return importData(list);
	}
	
	
	@Override
	public List<String> importFromTemplateTaxAmtDec(Workbook workbook, String taxAmtDec){
		Sheet sheet = workbook.getSheet(0);
		Map<String, String> titleMap = getTitleMap(sheet);
		List<Map> list = getImportDataTaxAmtDec(sheet, titleMap, taxAmtDec);
		return importData(list);
	}

	/**
	 * 从XML文档中导入发票数据
	 */
	@Override
	public List<String> importFromDocument(Document doc) {
		Map<String, String> titleMap = getTitleMap();
		List<Map> list = getImportData(doc, titleMap);
		return importData(list);
	}

	/**
	 * Maps XML child element names to column names; getImportData drops any element of a row that
	 * is not listed here.
	 */
	private Map<String, String> getTitleMap() {
		Map<String, String> titleMap = new HashMap<String, String>();
		titleMap.put("dm", "cCode"); // 发票代码
		titleMap.put("hm", "cInvoiceCode"); // 发票号码
		titleMap.put("xf", "cSupTaxNo"); // 供应商纳税识别号
		titleMap.put("kr", "dInvoiceDate"); // 开票日期
		titleMap.put("je", "iNTaxAmount"); // 无税金额
		titleMap.put("se", "iTaxAmount"); // 发票税额
		titleMap.put("rq", "iCheckTime"); // 认证日期

		return titleMap;
	}

	/**
	 * 在xml中取导入的发票数据并存入List<Map>返回
	 */
	private List<Map> getImportData(Document doc, Map<String, String> titleMap) {
		List<Map> list = new ArrayList<Map>(); // 返回的数据
		Element rootElement = doc.getRootElement();
		Element dataElement = rootElement.element("data");

		// One calendar and two formatters are reused for every row: sdf2 reads the compact
		// yyyyMMdd invoice date, and sdf1 writes it back with dashes and also reads the
		// certification date.
		Calendar c = Calendar.getInstance();// 日历对象
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd");

		// 取供应商的纳税号和供应商主键打成Map
		Map<String, String> custNoMap = getCustNoMap("CM_Supplier");

		// Only children named row under the data element are read; with no data element,
		// dataElement is null and this call throws.
		Iterator rows = dataElement.elementIterator("row");
		while (rows.hasNext()) {
			Element row = (Element) rows.next();
			Map<String, Object> map = new HashMap<String, Object>();

			Iterator cs = row.elementIterator();
			while (cs.hasNext()) {
				Element cell = (Element) cs.next();
				if (titleMap.containsKey(cell.getName())) {
					// Values stay as raw text here and are converted below; if a row repeats an
					// element, the later one wins.
					map.put(titleMap.get(cell.getName()), cell.getText());
				}
			}

			try {
				if (map.containsKey("dInvoiceDate")
						&& map.get("dInvoiceDate") != null) { // 开票日期
					Date date = sdf2.parse(map.get("dInvoiceDate").toString());
					map.put("dInvoiceDate", sdf1.format(date));
				}

				if (map.containsKey("iCheckTime")
						&& map.get("iCheckTime") != null) { // 认证日期
					// The certification date is kept as a Date, and its year and month fill iYear
					// and iMonth (Calendar months start at 0, hence +1). checkData uses these for
					// its period check.
					Date date = sdf1.parse(map.get("iCheckTime").toString());
					map.put("iCheckTime", date); // 认证日期

					c.setTime(date);
					map.put("iYear", c.get(Calendar.YEAR)); // 认证年度
					map.put("iMonth", c.get(Calendar.MONTH) + 1); // 认证期间
				}

				if (map.containsKey("cSupTaxNo")){
					// A tax number with no entry in the supplier map leaves cSupGUID null rather
					// than failing the row.
					map.put("cSupGUID", custNoMap.get(map.get("cSupTaxNo")));
				}

				if (map.containsKey("iNTaxAmount") && map.get("iNTaxAmount") != null && map.containsKey("iTaxAmount") && map.get("iTaxAmount") != null) {
					BigDecimal notaxAmount = new BigDecimal(map.get("iNTaxAmount").toString());
					BigDecimal taxAmount = new BigDecimal(map.get("iTaxAmount").toString());

					if (notaxAmount.compareTo(BigDecimal.ZERO) != 0) {
						// The rate is tax × 100 / net, rounded half-up to 2 places: tax 13 on net
						// 100 gives 13.00. A zero net amount leaves iTaxRate unset, which
						// checkData then reports as empty.
						BigDecimal taxRate = taxAmount.multiply(new BigDecimal(100)).divide(notaxAmount,2,BigDecimal.ROUND_HALF_UP);
						map.put("iTaxRate", taxRate);
					}

					// Only a strictly positive tax marks a blue invoice; a zero or negative tax
					// sets iRedInvo to 1.
					if (taxAmount.compareTo(BigDecimal.ZERO) > 0) { // 蓝字发票
						map.put("iRedInvo", 0);
					} else { // 红字发票
						map.put("iRedInvo", 1);
					}

				}

				map.put("iTaxInvoCat", 1);      // 发票类型
				map.put("iStatus", 1);			// 是否作废
				map.put("iCheckResult", 1);     // 认证结果
				map.put("iDataSource", 2);      // 数据来源
				// Each row gets a fresh key. importData leaves cGUID out of its update column
				// list, so an updated row keeps its existing key.
				map.put("cGUID", SimpleKey.getInstance().genKey()); // 生成主键编号

			} catch (Exception e) {
				e.printStackTrace();
				// Any conversion failure aborts the whole import. list.size() + 1 is the one-based
				// position of the failing row, because earlier rows have already been added.
				throw new BusinessException("第" + (list.size() + 1) + "条发票数据格式不正确。");
			}

			list.add(map);
		}

		return list;
	}
	
	
	
	/**
	 * Builds rows the same way as getImportData, with three differences: the tax rate is a plain
	 * ratio whose scale comes from the A6_TX_TaxRateDecLen preference, iDataSource is not set, and
	 * a row whose conversion fails is still added with whatever it holds so far.
	 */
	private List<Map> getImportDataTaxAmtDec(Document doc, Map<String, String> titleMap, String taxAmtDec) {
		List<Map> list = new ArrayList<Map>(); // 返回的数据
		Element rootElement = doc.getRootElement();
		Element dataElement = rootElement.element("data");

		Calendar c = Calendar.getInstance();// 日历对象
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd");

		// 取供应商的纳税号和供应商主键打成Map
		Map<String, String> custNoMap = getCustNoMap("CM_Supplier");

		Iterator rows = dataElement.elementIterator("row");
		while (rows.hasNext()) {
			Element row = (Element) rows.next();
			Map<String, Object> map = new HashMap<String, Object>();

			Iterator cs = row.elementIterator();
			while (cs.hasNext()) {
				Element cell = (Element) cs.next();
				if (titleMap.containsKey(cell.getName())) {
					map.put(titleMap.get(cell.getName()), cell.getText());
				}
			}
			
			try{
				if (map.containsKey("dInvoiceDate") && map.get("dInvoiceDate") != null) { // 开票日期
					Date date = sdf2.parse(map.get("dInvoiceDate").toString());
					map.put("dInvoiceDate", sdf1.format(date));
				}
				if (map.containsKey("iCheckTime") && map.get("iCheckTime") != null) { // 认证日期
					Date date = sdf1.parse(map.get("iCheckTime").toString());
					map.put("iCheckTime", date); // 认证日期
					c.setTime(date);
					map.put("iYear", c.get(Calendar.YEAR)); // 认证年度
					map.put("iMonth", c.get(Calendar.MONTH) + 1); // 认证期间
				}
				if (map.containsKey("cSupTaxNo")){
					map.put("cSupGUID", custNoMap.get(map.get("cSupTaxNo")));
				}
				if (map.containsKey("iNTaxAmount") && map.get("iNTaxAmount") != null && map.containsKey("iTaxAmount") && map.get("iTaxAmount") != null) {
					BigDecimal notaxAmount = new BigDecimal(map.get("iNTaxAmount").toString());
					BigDecimal taxAmount = new BigDecimal(map.get("iTaxAmount").toString());

					if (notaxAmount.compareTo(BigDecimal.ZERO) != 0) {
						// With a preference of 4, tax 13 on net 100 gives 0.1300 here, where
						// getImportData would give 13.00.
						BigDecimal taxRate = taxAmount.divide(notaxAmount,Integer.parseInt(Prefer.get("A6_TX_TaxRateDecLen")),BigDecimal.ROUND_HALF_UP); // 按A6_TX_TaxRateDecLen参数设置的税率小数位数处理
						map.put("iTaxRate", taxRate);
					}

					if (taxAmount.compareTo(BigDecimal.ZERO) > 0) { // 蓝字发票
						map.put("iRedInvo", 0);
					} else { // 红字发票
						map.put("iRedInvo", 1);
					}
				}
				map.put("iTaxInvoCat", 1);      // 发票类型
				map.put("iStatus", 1);			// 是否作废
				map.put("iCheckResult", 1);     // 认证结果
				map.put("cGUID", SimpleKey.getInstance().genKey()); // 生成主键编号

			} catch (Exception e) {
				e.printStackTrace();
			}
			list.add(map);
		}

		return list;
	
	}

	/**
	 * Returns messages for filtered rows, or null for an empty list. Statements are only collected
	 * inside the loop and run together at the end, so an exception on any row discards them all.
	 */
	@Override
	public List<String> importData(List<Map> list) {
		int lineNo = 1;
		List<String> errorList = new ArrayList<String>();
		Crud crud = null;
		List insertEso = new ArrayList();
		List updateEso = new ArrayList();
		String columnList = "";
		String updateColumnList = "";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");


		try {
			if (list == null || list.size() == 0) {
				return null;
			}

			// Existing number/code pairs are read once. Inserted rows are added to this map as
			// well, so a repeat of a pair later in the same list is caught too.
			Map<String, Object> numAndCodeMap = getNumAndCodeMap();

			// The column list comes from the first map's keys only; a later map without one of
			// those keys supplies null for that column.
			Map map = list.get(0);
			Set<?> cols = map.keySet();
			String[] colArray = new String[cols.size()];
			Iterator it = cols.iterator();
			int i = 0;
			while (it.hasNext()){
				String val = it.next().toString();
				colArray[i] = val;
				i++;
			}
			// Columns are joined with ';' for Crud.define. The update list removes cGUID whether
			// it is first or in the middle, last, or the only column.
			columnList = StringUtil.join(colArray, ';');
			if (columnList.contains("cGUID;")){
				updateColumnList = columnList.replace("cGUID;", "");
			}else if (columnList.contains(";cGUID")){
				updateColumnList = columnList.replace(";cGUID", "");
			}else if (columnList.contains("cGUID")){
				updateColumnList = columnList.replace("cGUID", "");
			}

			for (Map<?, ?> mp : list) {
				try{
					// 检查数据正确性
					List<String> temp = checkData(mp);

					if (temp != null && temp.size() > 0) {
						errorList.add("第" + lineNo + "条数据被过滤掉，原因如下：");
						errorList.addAll(temp);
					} else {
						// With cover n, an existing pair is filtered with a message; with y it is
						// updated.
						if (cover.equalsIgnoreCase("n")
								&& isNumAndCodeExist(numAndCodeMap, mp.get("cInvoiceCode"), mp
										.get("cCode"))) {
							errorList.add("第" + lineNo + "条数据被过滤掉，原因如下：");
							errorList.add("发票号码和代码重复");
						} else {
							if (cover.equalsIgnoreCase("y") && isNumAndCodeExist(numAndCodeMap, mp.get("cInvoiceCode"),mp.get("cCode"))) {
								// The array is one shorter and skips cGUID so that it stays
								// aligned with updateColumnList; the update matches on invoice
								// number and code.
								Object[] val = new Object[colArray.length - 1];
								int idx = 0;
								for (String colName : colArray) {
									if (!colName.equalsIgnoreCase("cGUID")){
										if (colName.equalsIgnoreCase("dInvoiceDate")){
											// dInvoiceDate arrives as yyyy-MM-dd text from the row
											// builders and is parsed back into a Date for the
											// database.
											Date date = sdf.parse(mp.get(colName).toString());
											val[idx] = date;
										}else {
											val[idx] = mp.get(colName);
										}
										idx++;
									}
								}
								crud = new Crud(tableName);
								crud.define(updateColumnList, val);
								crud.defineCondition("cInvoiceCode;cCode", new Object[]{mp.get("cInvoiceCode"), mp.get("cCode")});

								updateEso.add(crud.getUpdateEso());
							} else {
								Object[] objs = new Object[colArray.length];
								int idx = 0;
								for (String colName : colArray) {
									if (colName.equalsIgnoreCase("dInvoiceDate")) {
										Date date = sdf.parse(mp.get(colName).toString());
										objs[idx] = date;
									} else {
										objs[idx] = mp.get(colName);
									}
									idx++;
								}

								crud = new Crud(tableName);
								crud.define(columnList, objs);
								insertEso.add(crud.getInsertEso());

								// Recording the pair here makes a second row with the same number
								// and code in this list count as existing.
								numAndCodeMap.put(mp.get("cInvoiceCode").toString() + "," + mp.get("cCode"), mp.get("cCode").toString());
							}

						}
					}

				} catch (Exception e) {
					e.printStackTrace();
					throw new BusinessException("处理第" + lineNo + "条数据时发生异常。");
				}finally {
					lineNo++;
				}
			}

			// Inserts must run first: with cover y, a pair repeated later in the same list becomes
			// an update aimed at the row inserted here.
			db.executeAllEso(insertEso);
			db.executeAllEso(updateEso);

		} catch (Exception e) {
			e.printStackTrace();

			// A BusinessException from row handling keeps its row-specific message; anything else
			// is replaced by a generic one.
			if (e instanceof BusinessException) {
				throw (BusinessException) e;
			} else {
				throw new BusinessException("导入发票时发生异常。");
			}
		}

		return errorList;
	}

	/**
	 * 检查输入的发票数据的正确性。
	 */
	public List<String> checkData(Map inMap) {
		// Returns one message if the period is already summarised; otherwise it returns one
		// message per empty required column plus one per amount column that is not numeric.
		List<String> errorList = new ArrayList<String>();

		// 判断是否已汇总
		if (hasSum(inMap.get("iYear"), inMap.get("iMonth"))) {
			errorList.add("发票所在期间已经存在汇总记录。");
			return errorList;
		}

		Map<String, String> nameMap = new HashMap<String, String>();
		nameMap.put("dInvoiceDate", "开票日期");   // 开票日期
		nameMap.put("iYear", "年");   // 年
		nameMap.put("iMonth", "期间");     // 期间
		nameMap.put("cCode", "发票代码");         // 发票代码
		nameMap.put("cInvoiceCode", "发票号码");  // 发票号码
		nameMap.put("cCustTaxNo", "客户纳税识别号");  // 客户纳税识别号
		nameMap.put("cSupTaxNo", "供应商纳税识别号");  // 供应商纳税识别号
		nameMap.put("iNTaxAmount", "无税金额");   // 无税金额
		nameMap.put("iTaxRate", "税率");        // 税率
		nameMap.put("iTaxAmount", "发票税额"); // 发票税额
		nameMap.put("iTaxInvoCat", "发票类型");  // 发票类型
		nameMap.put("iRedInvo", "红字发票");    // 红字发票
		nameMap.put("iStatus", "作废发票");    // 作废发票

		// cCode is named in nameMap but is not in checkList, so an empty invoice code produces no
		// message here.
		List<String> checkList = new ArrayList<String>(); // check列表
		checkList.add("dInvoiceDate");
		checkList.add("iYear");
		checkList.add("iMonth");
		checkList.add("cInvoiceCode");
		checkList.add("cCustTaxNo");
		checkList.add("cSupTaxNo");
		checkList.add("iNTaxAmount");
		checkList.add("iTaxRate");
		checkList.add("iTaxAmount");
		checkList.add("iTaxInvoCat");
		checkList.add("iRedInvo");
		checkList.add("iStatus");

		List<String> numColumns = new ArrayList<String>(); // 数值型校验列表
		numColumns.add("iNTaxAmount");    // 无税金额
		numColumns.add("iTaxRate");    		// 税率
		numColumns.add("iTaxAmount");    	// 发票税额

		// 非空校验
		for (String name : checkList) {
			// Output tables (TX_OutputVATInvoice, or any name containing IMPORTFROMKP) skip the
			// supplier tax number and the input table skips the customer tax number; other tables
			// require both. iYear and iMonth get their own messages for every table.
			if (inMap.get(name) == null || inMap.get(name).toString().trim().length() == 0){
				if (name.equalsIgnoreCase("iYear")) {
					errorList.add("会计年不能为空且必须在预置会计年中");
				}else if (name.equalsIgnoreCase("iMonth")) {
					errorList.add("会计期间不能为空且必须在预置会计期间中");
				}else if (tableName.equalsIgnoreCase("TX_OutputVATInvoice")
						|| tableName.contains("IMPORTFROMKP")) {
					if (!name.equalsIgnoreCase("cSupTaxNo")) {
						errorList.add(nameMap.get(name.toString()) + "列不能为空");
					}
				}else if (tableName.equalsIgnoreCase("TX_InputVATInvoice")) {
					if (!name.equalsIgnoreCase("cCustTaxNo")) {
						errorList.add(nameMap.get(name.toString()) + "列不能为空");
					}
				}else {
					errorList.add(nameMap.get(name.toString()) + "列不能为空");
				}
			}
		}

		// 数值型校验
		for (Object fieldName : inMap.keySet()) {
			// Only keys present in the map are parsed. A null value throws on toString, so it is
			// reported as non-numeric as well as empty.
			if (numColumns.contains(fieldName)) {
				try {
					new BigDecimal(inMap.get(fieldName).toString());
				} catch (Exception e) {
					errorList.add(nameMap.get(fieldName.toString()) + "列必须为数值");
				}
			}
		}

		return errorList;
	}

	/**
	 * 取发票号码和代码Map
	 */
	private Map<String, Object> getNumAndCodeMap() {
		// Reads every number/code pair of the target table; the stored value is the code, which
		// isNumAndCodeExist compares.
		Map<String, Object> map = new HashMap<String, Object>();
		List<Map> list = (List) super.db.getListResult("select cInvoiceCode,cCode from " + tableName, new Object[0]);
		for (Map<?, ?> mp : list) {
			// keyed by number and code: a number recurs under other codes
			map.put(mp.get("cInvoiceCode").toString() + "," + mp.get("cCode"), mp.get("cCode"));
		}
		return map;
	}

	/**
	 * 判断某发票号码和代码是否存在
	 */
	private boolean isNumAndCodeExist(Map<String, Object> numAndCodeMap, Object numO,
			Object codeO) {
		// A pair exists when its "number,code" key is present and the stored code equals codeO:
		// number 1001 with code 44 matches key "1001,44". The loop scans every key instead of
		// using a lookup.
		boolean flag = false;
		for (Object num : numAndCodeMap.keySet()) {
			if (num.equals(numO + "," + codeO)) {
				if (numAndCodeMap.get(num).equals(codeO)) {
					flag = true;
				}
			} 
		}

		return flag;
	}

}
