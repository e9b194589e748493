/*
 * Imports invoice rows from the first sheet of a spreadsheet workbook into the table named by
 * tableName. importFromTemplate reads the title row and data rows through inherited helpers and
 * hands the row maps to importData. importData validates each row with checkData and looks up its
 * cCode+cInvoiceCode key among the keys loaded by getInvCodeList. It then queues an insert or
 * update statement built with Crud. The cover flag decides whether a row whose key already exists
 * is skipped ("n") or updated ("y"), and nothing is written until every row has been processed.
 */
package com.meltavan.a3.ftc.tax.service;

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

/**
 * 发票导入服务类
 */
public class InvoImportService extends ImportService {

	/**
	 * 构造处理
	 * 
	 * @param tableName
	 *            目标表
	 * @param cover
	 *            是否覆盖
	 * @param db
	 *            数据操作服务
	 */
	InvoImportService(String tableName, String cover, DbSvr db) {

		// cover is dereferenced for each row that passes checkData, and db is used to load
		// existing keys and run the statements, so both must be set before importData runs.
		this.tableName = tableName;
		this.cover = cover;
		this.db = db;
	}

	/**
	 * 导入发票
	 * 
	 * @param workbook
	 *            导入模板
	 */
	@Override
	public List<String> importFromTemplate(Workbook workbook) {

		// Only sheet 0 is read; any other sheets in the workbook are ignored.
		Sheet sheet = workbook.getSheet(0);

		Map title = this.getTitleMap(sheet);

		List<Map> importRstList = this.getImportData(sheet, title);

		return this.importData(importRstList);
	}

	/**
	 * 导入发票数据
	 * 
	 * @param rstList
	 *            导入发票数据
	 */
	@Override
	public List<String> importData(List<Map> rstList) {

		// 记录条数
		int i = 1;

		// 返回结果的存放列表，若大小为0，则成功导入；若大于0则有错误信息或提示信息
		List<String> msgList = new ArrayList<String>();

		// 不含guid的表字段
		String dbCols = "";

		// 日期
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

		try {
			// 检查数据
			if (rstList == null || rstList.size() == 0) {
				// An empty or null row list yields null rather than an empty message list, so
				// callers must handle both.
				return null;
			}

			// 获取发票列表
			List<String> invCodeList = this.getInvCodeList();

			// 新增发票ESO
			List insEsoList = new ArrayList();

			// 更新发票ESO
			List updEsoList = new ArrayList();

			// Column names come from the first row's key set, and later rows are read by these
			// same keys. cols and the value arrays are both filled by walking dbCol, so names and
			// values stay in the same order.
			Map map = rstList.get(0);
			int size = map.size();
			String dbCol[] = new String[size];
			int col = 0;
			for (Iterator itor = map.keySet().iterator(); itor.hasNext();) {
				dbCol[col] = itor.next().toString();
				col++;
			}
			String cols = StringUtil.join(dbCol, ';');
			// Removes cGUID from the joined list for updates, e.g. "cGUID;cCode;cInvoiceCode"
			// becomes "cCode;cInvoiceCode" and "cCode;cGUID" becomes "cCode". If there is no
			// cGUID, dbCols stays "".
			if (cols.contains("cGUID;")) {
				dbCols = cols.replace("cGUID;", "");
			} else if (cols.contains(";cGUID")) {
				dbCols = cols.replace(";cGUID", "");
			} else if (cols.contains("cGUID")) {
				dbCols = cols.replace("cGUID", "");
			}

			for (Map m : rstList) {
				try {
					// 后台校验
					List<String> checkRst = this.checkData(m);
					if (checkRst != null && checkRst.size() > 0) {
						// i is the one-based row number; it is incremented in finally, so it also
						// advances for rows skipped by continue.
						msgList.add("第" + i + "条数据被过滤掉，原因如下：");
						msgList.addAll(checkRst);
						continue;
					}

					// 若为不覆盖，则过滤掉发票代码重复的
					if (cover.equalsIgnoreCase("n") && invCodeList.contains(m.get("cCode").toString() + m.get("cInvoiceCode").toString())) {

						msgList.add("第" + i + "条数据被过滤掉，原因如下：");
						msgList.add("发票代码+发票号码重复");

						continue;
					}

					// 若发票代码+发票号码重复且覆盖，则更新表
					if (cover.equalsIgnoreCase("y") && invCodeList.contains(m.get("cCode").toString() + m.get("cInvoiceCode").toString())) {

						// 更新列
						Object[] updCol = new Object[size - 1];
						// updCol has one slot fewer because cGUID is left out; j advances only for
						// kept keys, so values line up with dbCols.
						int j = 0;
						for (String key : dbCol) {
							if (!key.equalsIgnoreCase("cGUID")) {
								if (key.equalsIgnoreCase("dInvoiceDate")) {
									// The date text must match yyyy-MM-dd. A ParseException is
									// caught below and becomes a BusinessException naming this
									// row.
									updCol[j] = format.parse(m.get(key).toString());
								} else {
									updCol[j] = m.get(key);
								}
								j++;
							}
						}

						Crud crud = new Crud(tableName);
						crud.define(dbCols, updCol);
						crud.defineCondition(new String[] { "cCode", "cInvoiceCode" }, new Object[] { m.get("cCode"), m.get("cInvoiceCode") });
						updEsoList.add(crud.getUpdateEso());
					} else {
						// Inserts use every column, including cGUID, in the order of cols.
						Object[] insCol = new Object[size];
						int j = 0;
						for (String key : dbCol) {
							if (key.equalsIgnoreCase("dInvoiceDate")) {
								insCol[j] = format.parse(m.get(key).toString());
							} else {
								insCol[j] = m.get(key);
							}
							j++;
						}
						// After the insert is queued, its key is added to invCodeList. A later row
						// in the same file with that key is therefore skipped when cover is n, or
						// turned into an update when cover is y.
						Crud crud = new Crud(tableName);
						crud.define(cols, insCol);
						insEsoList.add(crud.getInsertEso());

						// 添加到发票List，防止重复插入
						invCodeList.add(m.get("cCode").toString() + m.get("cInvoiceCode").toString());
					}

				} catch (Exception e) {
					e.printStackTrace();
					// Any failure on one row aborts the whole import. No statement has run yet,
					// because execution happens only after the loop.
					throw new BusinessException("处理第" + i + "条数据时发生异常。");
				} finally {
					i++;
				}
			}
			// Inserts run before updates, so an update produced by a later duplicate in the same
			// file finds the row inserted just before.
			db.executeAllEso(insEsoList);
			db.executeAllEso(updEsoList);

			return msgList;
		} catch (Exception e) {
			e.printStackTrace();
			// A BusinessException is rethrown unchanged so its row-numbered message reaches the
			// caller; any other exception is replaced by a generic import error.
			if (e instanceof BusinessException) {
				throw (BusinessException) e;
			}
			throw new BusinessException("导入发票时发生异常。");
		}
	}

	/**
	 * 后台校验导入数据
	 * 
	 * @param m
	 *            导入发票
	 * @return 校验信息
	 */
	public List<String> checkData(Map m) {

		// An empty list means the row passed; each failure adds one message.
		List<String> msgList = new ArrayList<String>();

		// 模板导入列
		Map<String, String> iRst = new HashMap<String, String>();
		iRst.put("dInvoiceDate", "开票日期");
		iRst.put("iYear", "年");
		iRst.put("iMonth", "期间");
		iRst.put("cCode", "发票代码");
		iRst.put("cInvoiceCode", "发票号码");
		iRst.put("cCustTaxNo", "客户纳税识别号");
		iRst.put("iNTaxAmount", "无税金额");
		iRst.put("iTaxRate", "税率");
		iRst.put("iTaxAmount", "发票税额");
		iRst.put("iTaxInvoCat", "发票类型");
		iRst.put("iRedInvo", "红字发票");
		iRst.put("iStatus", "作废发票");

		// 非空检查
		List<String> noneBlankList = new ArrayList<String>();
		noneBlankList.add("dInvoiceDate");
		noneBlankList.add("iYear");
		noneBlankList.add("iMonth");
		noneBlankList.add("cCode");
		noneBlankList.add("cInvoiceCode");
		noneBlankList.add("cCustTaxNo");
		noneBlankList.add("iNTaxAmount");
		noneBlankList.add("iTaxRate");
		noneBlankList.add("iTaxAmount");
		noneBlankList.add("iTaxInvoCat");
		noneBlankList.add("iRedInvo");
		noneBlankList.add("iStatus");

		for (String key : noneBlankList) {
			// A value counts as blank when it is null or only whitespace. iYear and iMonth get
			// their own messages; the other keys use their label from iRst.
			if (m.get(key) == null || m.get(key).toString().trim().length() == 0) {
				if (key.equalsIgnoreCase("iYear")) {
					msgList.add("会计年不能为空且必须在预置会计年中");
					continue;
				}
				if (key.equalsIgnoreCase("iMonth")) {
					msgList.add("会计期间不能为空且必须在预置会计期间中");
					continue;
				}
				msgList.add(iRst.get(key.toString()) + "列不能为空");
			}
		}

		// 数字型字段检查
		List<String> typeList = new ArrayList<String>();
		typeList.add("iNTaxAmount");
		typeList.add("iTaxRate");
		typeList.add("iTaxAmount");

		// Only keys actually present in the map are checked. A value that BigDecimal cannot parse,
		// such as "1,000", or a null value adds the numeric message. A present but null amount
		// therefore gets both the blank and the numeric message.
		for (Object obj : m.keySet()) {
			if (typeList.contains(obj)) {
				try {
					BigDecimal bd = new BigDecimal(m.get(obj).toString());
				} catch (Exception e) {
					msgList.add(iRst.get(obj.toString()) + "列必须为数值");
				}
			}
		}

		return msgList;
	}

	/**
	 * 获取发票列表
	 * 
	 * @return 发票列表
	 */
	private List<String> getInvCodeList() {
		List<String> invList = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		// The database concatenates cCode and cInvoiceCode, which matches the Java-side key
		// m.get("cCode") + m.get("cInvoiceCode"). All keys in the table are loaded into memory,
		// and each lookup is a linear contains on this list.
		sb.append("select cCode+cInvoiceCode as invCode from " + tableName);
		List<Map> invCodeList = db.getListResult(sb.toString(), new Object[] {});
		for (Map m : invCodeList) {
			invList.add(m.get("invCode").toString());
		}
		return invList;
	}
}
