/*
 * Imports output VAT invoices from the source ODBC database into the A3 invoice tables.
 * dealDetailInfo opens the connection and calls getAllDetailDatas to read header rows plus detail
 * and sales-list lines for the requested tax months. It then hands the headers to saveMainData,
 * maps each kept line to TX_OutputVATInvoiceLine columns with derived prices and material links,
 * and passes the result to saveDetailData. That method replaces and inserts the lines, then calls
 * updateDiscountInfo to spread discount-line amounts over the lines they discount. Only invoices
 * whose category code plus eight-digit number is in the constructor's insert or update list are
 * written.
 */
package com.meltavan.a3.ftc.tax.fetcher;

import com.meltavan.a3.ftc.tax.convertxml.util.JdbcUtil;
import com.meltavan.platform.a3.util.EncryptUtil;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.MathUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *
 * 方法功能说明：把Paradox数据库的销项发票数据导入到A3数据库
 *
 */
public class SaveKPDetailFetcher {
	/**
	 * A3 database used for lookups, header updates and line inserts.
	 */
	private DbSvr db;
	
	/**
	 * Tax months joined into a SQL IN list; the last character is dropped before use, so the
	 * string carries one trailing separator.
	 */
	private String rms;
	
	/**
	 * Source directory prefix; "WORK" is appended directly, so it is expected to end with a path
	 * separator.
	 */
	private String dbpath;
	
	/**
	 * Keys are category code plus eight-digit invoice number. Headers and lines are written only
	 * for keys found in either list.
	 */
	private List<String> insertInvCodeList;
	/**
	 * Invoices in this list also have their existing lines deleted before the new ones are
	 * inserted.
	 */
	private List<String> updateInvCodeList;
	
	/**
	 * Element 0 of invCodeLists becomes the insert list and element 1 the update list, so the
	 * outer list needs at least two entries.
	 */
	public SaveKPDetailFetcher(DbSvr db, String rms, String dbpath, List<List<String>> invCodeLists) {
		this.db = db;
		this.rms = rms;
		this.dbpath = dbpath;
		
		this.insertInvCodeList = invCodeLists.get(0);
		this.updateInvCodeList = invCodeLists.get(1);
	}
	
	/**
	 * 获得Paradox数据库的连接
	 */
	private Connection getConnForParadox() {
		String dbpath = this.dbpath;
		// Both the default directory and Dbq point at dbpath + "WORK", e.g. "D:\\tax\\" gives
		// "D:\\tax\\WORK".
		String jdbc = "jdbc:odbc:driver={Microsoft Paradox Driver (*.db )};DriverID=538;Fil=Paradox 5.x;DefaultDir=" 
			+ dbpath + "WORK;" 
			+ "Dbq=" + dbpath + "WORK;CollatingSequence=ASCII";  
		Connection conn = JdbcUtil.getConn(jdbc, "admin", "PARADOX_PASSWORD");
	    return conn;
	}
	
	/**
	 * 获得所属月份范围内所有的发票主表数据，以及发票明细和销货清单数据。
	 * 
	 * @return 返回发票主表和发票明细表组成的list；表格式不符时返回null
	 */
	private List<List<Map>> getAllDetailDatas(Connection connection) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		List returnList = new ArrayList();
		List invMainList = new ArrayList();
		List invLineList = new ArrayList();

		// Strips the trailing separator, e.g. "3,4," becomes "3,4", for use inside IN (...).
		String rm = this.rms.substring(0, this.rms.length() - 1);
		try {
			String sql = "select * from 销项发票 where 所属月份 in (" + rm + ")";

			pstmt = connection.prepareStatement(sql);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				// Header values are stored under the target column names that saveMainData writes
				// back.
				Map tempMap = new HashMap();

				tempMap.put("cCode", rs.getString("类别代码"));
				tempMap.put("cInvoiceCode", rs.getString("发票号码"));
				tempMap.put("iMachineNo", rs.getString("开票机号"));
				tempMap.put("iTaxMonth", rs.getString("所属月份"));
				tempMap.put("cRemark", rs.getString("备注"));
				tempMap.put("cCreator", rs.getString("开票人"));
				tempMap.put("cChecker", rs.getString("复核人"));
				tempMap.put("cPayee", rs.getString("收款人"));
				tempMap.put("cSaBillCode", rs.getString("销售单据编号"));

				tempMap.put("iList", rs.getString("清单标志"));
				tempMap.put("iRepair", rs.getString("修复标志"));
				tempMap.put("iPrint", rs.getString("打印标志"));

				invMainList.add(tempMap);
			}
			returnList.add(invMainList);

			// Joins detail to header only to filter by month. The ordering keeps each invoice's
			// lines contiguous and in sequence, which the renumbering in dealDetailInfo relies on.
			sql = "select 销项发票明细.* from 销项发票明细, 销项发票 where 销项发票.类别代码 = 销项发票明细.类别代码 and 销项发票.发票号码 = 销项发票明细.发票号码 and 销项发票.所属月份 in ("
					+ rm
					+ ") "
					+ "order by 销项发票明细.类别代码, 销项发票.发票号码, 销项发票明细.发票明细序号";

			JdbcUtil.close(rs);
			JdbcUtil.close(pstmt);
			pstmt = connection.prepareStatement(sql);
			rs = pstmt.executeQuery();

			ResultSetMetaData rsmd = rs.getMetaData();

			int columnCount = rsmd.getColumnCount();

			while (rs.next()) {
				Map tempMap = new HashMap();
				// Copies every column under its source name as a string, so dealDetailInfo reads
				// fields by the source column names.
				for (int i = 1; i <= columnCount; i++) {
					String tempCol = rsmd.getColumnName(i);

					tempMap.put(tempCol, rs.getString(tempCol));
				}
				invLineList.add(tempMap);
			}
			sql = "select 销项发票销货清单.* from 销项发票销货清单, 销项发票 where 销项发票.类别代码 = 销项发票销货清单.类别代码 and 销项发票.发票号码 = 销项发票销货清单.发票号码 and 销项发票.所属月份 in ("
					+ rm
					+ ") "
					+ "order by 销项发票销货清单.类别代码, 销项发票销货清单.发票号码, 销项发票销货清单.序号";

			JdbcUtil.close(rs);
			JdbcUtil.close(pstmt);
			pstmt = connection.prepareStatement(sql);
			rs = pstmt.executeQuery();

			rsmd = rs.getMetaData();

			columnCount = rsmd.getColumnCount();

			while (rs.next()) {
				Map tempMap = new HashMap();
				for (int i = 1; i <= columnCount; i++) {
					String tempCol = rsmd.getColumnName(i);

					tempMap.put(tempCol, rs.getString(tempCol));
				}

				// Sales-list rows go into the same list as detail rows, after all of them. Element
				// 1 of the result therefore holds both kinds.
				invLineList.add(tempMap);
			}
			returnList.add(invLineList);
		} catch (SQLException e) {
			e.printStackTrace();
			// Only the "external table not in expected format" error is turned into a null result.
			// Every other SQL error becomes a BusinessException.
			if (e.getMessage().indexOf("外部表不是预期的格式") != -1) {
				return null;
			}
			throw new BusinessException("读取开票数据失败：" + e.getMessage());
		} finally {
			JdbcUtil.close(rs);
			JdbcUtil.close(pstmt);
			// Closes the connection passed in, so the caller cannot reuse it after this call.
			JdbcUtil.close(connection);
		}
		return returnList;
	}
	
	/**
	 * 导入Paradox数据库的销项发票数据
	 */
	public String dealDetailInfo() {
		Connection connection = null;
		connection = getConnForParadox();
		
		// The connection is consumed here; everything after works from the in-memory lists.
		List returnList = getAllDetailDatas(connection);
		
        // Maps the unexpected-format case to a marker string instead of throwing.
        if (returnList == null) 
        	return "errorFromJava";
        
		// Headers are updated before any line is built.
		saveMainData((List)returnList.get(0));
		List invLineList = (List)returnList.get(1);
		
		List saveLineList = new ArrayList();
		
		// Line type of the previous row, whether or not that row was kept. A type-4 row is kept
		// only when it directly follows a type-3 row.
		int forDetailLastLineNature = 0;
		
		// Running sequence number within the current invoice. It becomes iNumber, so kept lines
		// are renumbered 1, 2, 3 per invoice regardless of source numbering.
		int invLineCount = 1;
		// Key (code + number) of the last kept line. It is empty until the first kept line.
		String lastCodeAndCode = "";
		for (Iterator lineIterator = invLineList.iterator(); lineIterator.hasNext();) {
			Map tempMap = (Map)lineIterator.next();
			
			int isTaxInclude = 0;
			String iLineType = "";
			BigDecimal taxRate = new BigDecimal(0);
			
			String cCode = "";
			String cInvCode = "";
			String cType = "";
			int iNumber;
			try
			{
			isTaxInclude = Integer.parseInt(tempMap.get("含税价标志").toString());
			iLineType = tempMap.get("发票行性质").toString();
			
			taxRate = MathUtil.getBigDecimal(tempMap.get("税率"));
			
			cCode = tempMap.get("类别代码").toString();
			
			// Left-pads the number to eight digits, e.g. "123" becomes "00000123", matching the
			// keys in the insert and update lists.
			cInvCode = right("00000000" + tempMap.get("发票号码").toString(), 8);
			cType = tempMap.get("发票种类").toString();
			
			// A new invoice key restarts numbering at 1.
			if ((!"".equals(lastCodeAndCode)) && (!(cCode + cInvCode).equals(lastCodeAndCode))) {
				invLineCount = 1;
			}
			Map saveMap = new HashMap();
			// Rows of other line types leave saveMap empty and are dropped by the size check
			// below.
			if (("0".equals(iLineType)) || ("3".equals(iLineType)) || (("4".equals(iLineType)) && 
					(forDetailLastLineNature == 3))) {
				Iterator keyIterator = tempMap.keySet().iterator(); 
				while (keyIterator.hasNext()) {
					String key = (String)keyIterator.next();
					// Fields are visited in hash order. The price branches depend only on
					// isTaxInclude, taxRate and iLineType, which were read beforehand, so the
					// order does not matter.
					String value = tempMap.get(key) == null ? null : tempMap.get(key).toString();
					if (("发票明细序号".equals(key)) || ("序号".equals(key)))
					{
						// The first kept line gets 1, later ones take the counter, which then
						// advances.
						iNumber = "".equals(lastCodeAndCode) ? 1 : invLineCount;				
						
						saveMap.put("iNumber", String.valueOf(iNumber));
						invLineCount++;
					}
					else if ("发票行性质".equals(key)) {
						saveMap.put("iLineType", value);
					} else if ("金额".equals(key)) {
						saveMap.put("iAMT", value);
					} else if ("税率".equals(key)) {
						// Stored as a percentage, e.g. 0.13 times 100 gives "13.00".
						saveMap.put("iTaxRate", MathUtil.getBigDecimal(value)
								.multiply(new BigDecimal(100)).toString());
					} else if ("税额".equals(key)) {
						saveMap.put("iTax", value);
					} else if ("商品编号".equals(key)) {
						saveMap.put("cMatCode", value);
					} else if ("商品名称".equals(key)) {
						saveMap.put("cMatName", value);
					} else if ("规格型号".equals(key)) {
						saveMap.put("cSpec", value);
					} else if ("计量单位".equals(key)) {
						saveMap.put("cUnitName", value);
					} else if ("数量".equals(key)) {
						saveMap.put("iQTY", value);
						if (value == null) {
							saveMap.put("iQTYPrcs", Integer.valueOf(0));
						} else {
							// Precision is the digit count after the point, capped at 9, e.g.
							// "12.345" gives 3 and "12" gives 0.
							int i = 0;
							if (value.indexOf(".") != -1) {
								i = value.length() - value.indexOf(".") - 1;
							}
							if (i > 9) {
								i = 9;
							}
							saveMap.put("iQTYPrcs", Integer.valueOf(i));
						}
					} else if (("单价".equals(key)) && (isTaxInclude == 0)) {
						// Tax-exclusive price: the stored unit price is net, and the tax-inclusive
						// price is derived from it.
						saveMap.put("iPrice", value);
						if (value == null) {
							saveMap.put("iPricePrcs", Integer.valueOf(0));
							// Type-4 lines keep only the source price. No counterpart price or
							// precision is derived for them.
							if (!"4".equals(iLineType)) {
								saveMap.put("iTaxPrice", null);
								saveMap.put("iTaxPricePrcs", Integer.valueOf(0));
							}
						} else {
							int i = 0;
							if (value.indexOf(".") != -1) {
								i = value.length() - value.indexOf(".") - 1;
							}
							if (i > 9) {
								i = 9;
							}
							saveMap.put("iPricePrcs", Integer.valueOf(i));
							if (!"4".equals(iLineType)) {
								BigDecimal taxPrice = new BigDecimal(0);
								// Gross = net × (1 + rate), e.g. "10.00" × 1.13 = "11.3000", which
								// is stored with its full scale.
								taxPrice = MathUtil.getBigDecimal(value).multiply(
										new BigDecimal(1).add(taxRate));
								
								saveMap.put("iTaxPrice", taxPrice.toString());
								// Precision comes from the trimmed value, so "11.3000" gives 1.
								// Without a decimal point, the net price's precision is kept.
								String tt = trim(taxPrice.toString());
								if (tt.indexOf(".") != -1) {
									i = tt.length() - tt.indexOf(".") - 1;
								}
								if (i > 9) {
									i = 9;
								}
								saveMap.put("iTaxPricePrcs", Integer.valueOf(i));
							}
						}
					} else if (("单价".equals(key)) && (isTaxInclude == 1))
					{
						// Tax-inclusive price: the stored price is gross, and the net price is
						// derived.
						saveMap.put("iTaxPrice", value);
						if (value == null) {
							saveMap.put("iTaxPricePrcs", Integer.valueOf(0));
							if (!"4".equals(iLineType)) {
								saveMap.put("iPrice", null);
								saveMap.put("iPricePrcs", Integer.valueOf(0));
							}
						} else {
							int i = 0;
							if (value.indexOf(".") != -1) {
								i = value.length() - value.indexOf(".") - 1;
							}
							if (i > 9) {
								i = 9;
							}
							saveMap.put("iTaxPricePrcs", Integer.valueOf(i));
							if (!"4".equals(iLineType)) {
								BigDecimal price = new BigDecimal(0);
								// For rate 0.05 with invoice kind "s", net = gross × (1 − rate).
								// compareTo makes 0.05 and 0.050 match.
								if ((taxRate.compareTo(new BigDecimal("0.05")) == 0) && ("s".equals(cType)))          
									price = MathUtil.getBigDecimal(value).multiply(
											new BigDecimal(1).subtract(taxRate));
								else {
									// Otherwise net = gross / (1 + rate), rounded half-up to 9
									// places, e.g. 11.30 / 1.13 = 10.000000000.
									price = MathUtil.getBigDecimal(value).divide(
											new BigDecimal(1).add(taxRate), 9, RoundingMode.HALF_UP);										
									// Rescales to the larger of the source precision and the
									// trimmed scale, e.g. 10.000000000 becomes 10.00 for source
									// "11.30". The target is never below the trimmed scale, so
									// only zeros change and no rounding mode is needed.
									price = price.setScale(Math.max(i, new BigDecimal(trim(price.toPlainString())).scale()));
								}
								
								saveMap.put("iPrice", price.toString());
								if (price.toString().indexOf(".") != -1) {
									i = price.toString().length()
											- price.toString().indexOf(".") - 1;
								}
								if (i > 9) {
									i = 9;
								}
								saveMap.put("iPricePrcs", Integer.valueOf(i));
							}
						}
					} else if ("含税价标志".equals(key)) {
						saveMap.put("iTaxFlag", value);
					} else if ("类别代码".equals(key)) {
						saveMap.put("cCode", cCode);
					} else if ("发票号码".equals(key)) {
						saveMap.put("cInvoiceCode", cInvCode);
					}
				}
				// Plain lines start with discounted values equal to the originals and total =
				// amount + tax. updateDiscountInfo may later overwrite these.
				if ("0".equals(iLineType)) {
					BigDecimal amount = MathUtil.getBigDecimal(saveMap.get("iAMT"));
					BigDecimal tax = MathUtil.getBigDecimal(saveMap.get("iTax"));
					saveMap.put("iAMT_discount", saveMap.get("iAMT"));
					saveMap.put("iTax_discount", saveMap.get("iTax"));
					saveMap.put("iTotal", amount.add(tax));
					saveMap.put("iTotal_discount", amount.add(tax));
				}
				// Links a material by code when one is given. Otherwise it matches by name and
				// spec and also fills in the code.
				if (saveMap.get("cMatCode") != null) {
					String cMatGUID = this.db.getStringResult("select top 1 cGUID cMatGUID from CM_Material where cMatCode = ?",
							new Object[] { saveMap.get("cMatCode") });
					saveMap.put("cMatGUID", cMatGUID);
				} else {
					List tempList = new ArrayList();
					// A null spec is matched with IS NULL, since "= ?" with null would match no
					// row.
					if (saveMap.get("cSpec") == null) {
						tempList = this.db.getListResult("select top 1 cGUID cMatGUID, cMatCode from CM_Material where cMatName = ? and cSpec is null",
								new Object[] { saveMap.get("cMatName") });
					} else {
						tempList = this.db.getListResult("select top 1 cGUID cMatGUID, cMatCode from CM_Material where cMatName = ? and cSpec = ?",
								new Object[] { saveMap.get("cMatName"), saveMap.get("cSpec") });
					}
					// With no match, cMatGUID and cMatCode stay unset.
					if (tempList.size() == 1) {
						saveMap.put("cMatGUID",
								CollectionUtil.getStringFromMap((Map)tempList.get(0), "cMatGUID"));
						saveMap.put("cMatCode",
								CollectionUtil.getStringFromMap((Map)tempList.get(0), "cMatCode"));
					}
				}
				// Header guid of the already stored invoice. If no header row exists, the line is
				// discarded below.
				String guid = this.db.getStringResult("select cGUID from TX_OutputVATInvoice where cCode = ? and cInvoiceCode = ?",
						new Object[] { cCode, cInvCode });
				
				// Each line gets a fresh key, so re-imported lines are new rows.
				saveMap.put("cGUID", SimpleKey.getInstance().genKey(null));
				saveMap.put("cHeadGUID", guid);
				saveMap.put("iDataSource", "1");
				
				// Records the current invoice key so the next row can detect an invoice change.
				if (("".equals(lastCodeAndCode)) || (!(cCode + cInvCode).equals(lastCodeAndCode)))
				{
					lastCodeAndCode = cCode + cInvCode;
				}
			}
			// A non-numeric line type throws here and is reported through the catch below.
			forDetailLastLineNature = Integer.parseInt(iLineType);
			
			// Keeps only mapped rows that found a header.
			if ((saveMap.size() != 0) && (saveMap.get("cHeadGUID") != null) && (!"".equals(saveMap.get("cHeadGUID")))) {
				saveLineList.add(saveMap);
			}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Names the invoice in the error only when both its code and number were read
				// before the failure.
				if (!"".equals(cCode) && !"".equals(cInvCode)) {
					throw new BusinessException("发票（代码" + cCode + "，号码" + cInvCode + "）数据异常，无法导入，请与管理员联系。");
				}
				throw new BusinessException("发票数据异常，无法导入，请与管理员联系。");
			}
		} 
        
		// Filtering by the insert and update lists happens inside saveDetailData, not here.
		saveDetailData(saveLineList);
		
		// An empty string signals success to the caller.
		return "";
	}
	
	/**
	 * Builds one UPDATE per selected header, keyed by code and padded number, and runs them
	 * together. Headers outside both lists are skipped.
	 */
	private void saveMainData(List<Map> saveMainList) {
		List saveMainDataList = new ArrayList();
		for (Map saveMap : saveMainList) {
			String cCode = saveMap.get("cCode").toString();
			String cInvCode = right("00000000" + saveMap.get("cInvoiceCode").toString(), 8);
		  
			if ((!this.insertInvCodeList.contains(cCode + cInvCode)) && (!this.updateInvCodeList.contains(cCode + cInvCode))) {
				continue;
			}
			// Maps the source boolean text to 1 only for "true" in any case; anything else becomes
			// 0.
			if ("true".equalsIgnoreCase(saveMap.get("iList").toString())) {
				saveMap.put("iList", 1);
			} else {
				saveMap.put("iList", 0);
			}
			if ("true".equalsIgnoreCase(saveMap.get("iRepair").toString())) {
				saveMap.put("iRepair", 1);
			} else {
				saveMap.put("iRepair", 0);
			}
			if ("true".equalsIgnoreCase(saveMap.get("iPrint").toString()))
			{
				saveMap.put("iPrint", 1);
			} else {
				saveMap.put("iPrint", 0);
			}
			// Null or the literal text "null" becomes an empty string.
			if ((saveMap.get("cRemark") == null) || ("null".equals(saveMap.get("cRemark")))) {
				saveMap.put("cRemark", "");
			}
			if ((saveMap.get("cSaBillCode") == null) || ("null".equals(saveMap.get("cSaBillCode")))) {
				saveMap.put("cSaBillCode", "");
			}
			String cCreator = saveMap.get("cCreator") == null ? null : saveMap.get("cCreator").toString();
			String cChecker = saveMap.get("cChecker") == null ? null : saveMap.get("cChecker").toString();
			String cPayee = saveMap.get("cPayee") == null ? null : saveMap.get("cPayee").toString();
			
			// Resolves the creator name to a user guid; the checker and payee below follow the
			// same rule.
			String operatorGUID = this.db.getStringResult("select top 1 cGUID from Co_ExUser where cName = ?",
					new Object[] { cCreator });
			// The name "admin" with no matching user is kept as the text "admin". Any other
			// unmatched name stores the lookup result in place of the name.
			if (("admin".equals(cCreator)) && ((operatorGUID == null) || ("".equals(operatorGUID)))) {
				saveMap.put("cCreator", "admin");
			} else {
				saveMap.put("cCreator", operatorGUID);
			}
			operatorGUID = this.db.getStringResult("select top 1 cGUID from Co_ExUser where cName = ?",
					new Object[] { cChecker });
			if (("admin".equals(cChecker)) && ((operatorGUID == null) || ("".equals(operatorGUID)))) {
				saveMap.put("cChecker", "admin");
			} else {
				saveMap.put("cChecker", operatorGUID);
			}
			operatorGUID = this.db.getStringResult("select top 1 cGUID from Co_ExUser where cName = ?",
					new Object[] { cPayee });
			if (("admin".equals(cPayee)) && ((operatorGUID == null) || ("".equals(operatorGUID)))) {
				saveMap.put("cPayee", "admin");
			} else {
				saveMap.put("cPayee", operatorGUID);
			}
			// Writes back the padded number so it matches the lines' cInvoiceCode.
			saveMap.put("cInvoiceCode", cInvCode);
			
			// Single quotes in the key values are doubled before going into the WHERE clause.
			Eso saveEso = EncryptUtil.getUpdateEso(this.db, "TX_OutputVATInvoice", saveMap, "cCode = '" + quoteLiteral(cCode) 
					+ "' and cInvoiceCode = '" + quoteLiteral(cInvCode) + "'");
			
			saveMainDataList.add(saveEso);
		}
		EncryptUtil.execute(this.db, saveMainDataList);
	}

	/**
	 * Deletes old lines for invoices in the update list, inserts lines for invoices in either
	 * list, then recomputes discount figures.
	 */
	private void saveDetailData(List<Map> saveDetailList) {

		List detailDataList = new ArrayList();
		if (this.updateInvCodeList != null) {
			Iterator iterator2 = saveDetailList.iterator();
			String invCode = "";
			while (iterator2.hasNext()) {
				Map tempMap = (Map) iterator2.next();
				invCode = tempMap.get("cCode").toString()
						+ tempMap.get("cInvoiceCode").toString();

				// Each deletion runs at once, before any insert. An invoice with several lines
				// triggers the same delete once per line.
				if (this.updateInvCodeList.contains(invCode)) {
					String sql = "delete from TX_OutputVATInvoiceLine where cHeadGUID = '"
							+ tempMap.get("cHeadGUID") + "'";
					Eso tempEso = new Eso(sql, null);
					EncryptUtil.execute(this.db, tempEso);
				}
			}
		}

		for (Iterator iterator = saveDetailList.iterator(); iterator.hasNext();) {
			Map tempMap = (Map) iterator.next();

			try {
				// Rows whose key is in neither list produce no insert.
				if ((this.insertInvCodeList.contains(tempMap.get("cCode")
						.toString()
						+ tempMap.get("cInvoiceCode").toString()))
						|| (this.updateInvCodeList.contains(tempMap.get("cCode")
								.toString()
								+ tempMap.get("cInvoiceCode").toString())))
				{
					Eso tempEso = EncryptUtil.getInsertEso(this.db, "TX_OutputVATInvoiceLine",
							 tempMap);
					detailDataList.add(tempEso);
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new BusinessException("发票（代码" + tempMap.get("cCode")
						+ "，号码" + tempMap.get("cInvoiceCode") + "）数据异常，无法导入，请与管理员联系。");
			}

		}

		// All inserts run together after the deletes.
		EncryptUtil.execute(this.db, detailDataList);
		
		// Runs only after the new lines exist, since it reads them back from the table.
		updateDiscountInfo();
	}

	private String quoteLiteral(String str) {
		// Doubles single quotes for a SQL string literal, e.g. O'Neil becomes O''Neil; null passes
		// through.
		return str == null ? null : str.replace("'", "''");
	}

	/**
	 * Returns the last length characters by reversing, cutting and reversing back, e.g.
	 * ("00000000123", 8) gives "00000123". Input shorter than length throws; callers prepend eight
	 * zeros, so input is always long enough.
	 */
	private String right(String str, int length) {
		StringBuffer sb = new StringBuffer(str);
		sb.reverse();
		String tempStr = sb.substring(0, length);
		StringBuffer sb1 = new StringBuffer(tempStr);
		sb1.reverse();
		return new String(sb1);
	}

	private String trim(String str) {
		// Strips trailing zeros only when a decimal point is present, e.g. "11.3000" gives "11.3",
		// and "100" stays "100".
		if ((str.indexOf(".") != -1) && (str.charAt(str.length() - 1) == '0')) {
			return trim(str.substring(0, str.length() - 1));
		}
		// Removes a dangling point, so "10.0" ends as "10".
		if (str.charAt(str.length() - 1) == '.') {
			return str.substring(0, str.length() - 1);
		}
		return str;
	}
	
	/**
	 * 供货清单中折扣行分摊折扣金额
	 */
	private void updateDiscountInfo()
	{
		// Reads every type-4 line in the table, not just this import's, decrypting name, amount
		// and tax.
		List<Map> list = (List) EncryptUtil.query(
				db,
				"select t.* from (select cGUID, cHeadGUID, iNumber, cast(DecryptByKey(cMatName) AS varchar) cMatName, "
				+ "cast(DecryptByKey(iAMT) AS varchar) iAMT, cast(DecryptByKey(iTax) AS varchar) iTax, iLineType "
				+ "from TX_OutputVATInvoiceLine) t where t.iLineType = 4", 
				null);

		for (Map map : list) {
			// Each discount line's own total becomes its amount plus its tax.
			BigDecimal amtAndTax = MathUtil.getBigDecimal(map.get("iAMT")).add(MathUtil.getBigDecimal(map.get("iTax")));
			Map<String,Object> tmpMap = new HashMap<String,Object>();
			tmpMap.put("iTotal", amtAndTax);
			EncryptUtil.update(db, "TX_OutputVATInvoiceLine", new String[]{ "iTotal" }, new String[0], tmpMap, "cGUID = '" + map.get("cGUID") + "'");
			String headGUID = map.get("cHeadGUID").toString();
			
			// A name without the "discount row count" marker discounts only the line just before
			// it.
			if (map.get("cMatName").toString().indexOf("折扣行数") == -1) {
				int iNumber = Integer.parseInt(map.get("iNumber").toString());
				iNumber--;
				// Fetches the preceding line (iNumber − 1) of the same invoice.
				List<Map> list2 = (List) EncryptUtil.query(db,
						"select cGUID, cHeadGUID, iNumber, cast(DecryptByKey(cMatName) AS varchar(max)) cMatName, cast(DecryptByKey(iAMT) AS varchar(max)) iAMT, cast(DecryptByKey(iTax) AS varchar(max)) iTax from TX_OutputVATInvoiceLine " + 
								"where cHeadGUID = '" + headGUID + "' " + 
								"and iNumber = '" + iNumber + "'", null);
				for (Map map2 : list2) {
					BigDecimal amt = MathUtil.getBigDecimal(map2.get("iAMT"));
					// Discounted values add the discount line's amount and tax to the target's,
					// e.g. 100 + (−10) = 90.
					BigDecimal amt_discount = amt.add(MathUtil.getBigDecimal(map.get("iAMT")));
					BigDecimal tax = MathUtil.getBigDecimal(map2.get("iTax"));
					BigDecimal tax_discount = tax.add(MathUtil.getBigDecimal(map.get("iTax")));
					BigDecimal total = amt.add(tax);
					BigDecimal total_discount = amt_discount.add(tax_discount);
					
					Map<String,Object> tmpMap2 = new HashMap<String,Object>();
					tmpMap2.put("iAMT_discount", amt_discount);
					tmpMap2.put("iTax_discount", tax_discount);
					tmpMap2.put("iTotal", total);
					tmpMap2.put("iTotal_discount", total_discount);
					tmpMap2.put("iDisGUID", map.get("cGUID"));
					EncryptUtil.update(db, "TX_OutputVATInvoiceLine", 
							new String[] { "iAMT_discount", "iTax_discount", "iTotal", "iTotal_discount", "iDisGUID" },
							new String[0],
							tmpMap2, 
							"cGUID = '" + map2.get("cGUID") + "'");
				}
			} else {
				String matName = map.get("cMatName").toString();
				// Parses the marked name, e.g. "折扣行数2(10%)" gives rate 10/100 = 0.1.
				BigDecimal rate = MathUtil.getBigDecimal(
								matName.substring(matName.indexOf("(") + 1,matName.indexOf("%"))).divide(new BigDecimal(100));
				// Takes the text between the marker and "(" as the number of discounted rows, e.g.
				// 2.
				int rowCount = Integer.parseInt(matName.substring("折扣行数".length(), matName.indexOf("(")));
				int iNumber = Integer.parseInt(map.get("iNumber").toString());
				// Fetches the rowCount lines directly before the discount line, in sequence order.
				List<Map> list2 = (List) EncryptUtil.query(db,
						"select cGUID, cHeadGUID, iNumber, cast(DecryptByKey(cMatName) AS varchar(max)) cMatName, cast(DecryptByKey(iAMT) AS varchar(max)) iAMT, cast(DecryptByKey(iTax) AS varchar(max)) iTax from TX_OutputVATInvoiceLine " + 
								"where cHeadGUID = '" + headGUID + "' " + 
								"and (iNumber between '" + (iNumber - rowCount) + "' and '" + (iNumber - 1) + "') " + 
								"order by iNumber", null);
				
				BigDecimal amtShare = new BigDecimal(0);
				BigDecimal taxShare = new BigDecimal(0);
            	BigDecimal amt = new BigDecimal(0);
            	BigDecimal amt_discount = new BigDecimal(0);
            	BigDecimal tax = new BigDecimal(0);
            	BigDecimal tax_discount = new BigDecimal(0);
            	BigDecimal total = new BigDecimal(0);
            	BigDecimal total_discount = new BigDecimal(0);
				// The last row absorbs the remainder so the discounted amounts total the original
				// sum plus the discount amount. For example, with rows 100 and 50, rate 0.1 and
				// discount −15, the first row gets 90 with share 10, and the last gets 50 − 15 +
				// 10 = 45, totalling 135.
				for (int i = 0; i < list2.size(); i++) {
					Map map2 = list2.get(i);
					if(i != list2.size() - 1){
						amt = MathUtil.getBigDecimal(map2.get("iAMT"));
						amt_discount = amt.multiply(new BigDecimal(1).subtract(rate));
						amtShare = amtShare.add(amt.multiply(rate));//计算分摊金额A=每行金额*折扣率
						tax = MathUtil.getBigDecimal(map2.get("iTax"));
						tax_discount = tax.multiply(new BigDecimal(1).subtract(rate));
						taxShare = taxShare.add(tax.multiply(rate));//计算分摊税额B=每行税额*折扣率
						total = amt.add(tax);
						total_discount = amt_discount.add(tax_discount);
					}else{
						BigDecimal disAmt = MathUtil.getBigDecimal(map.get("iAMT"));//折扣行的金额
						BigDecimal disTax = MathUtil.getBigDecimal(map.get("iTax"));//折扣行的税额
						amt = MathUtil.getBigDecimal(map2.get("iAMT"));//最后一行金额
						amt_discount = amt.add(disAmt).add(amtShare);//A:最后一行折后金额=最后一行金额+折扣行的金额+累计分摊金额A
						tax = MathUtil.getBigDecimal(map2.get("iTax"));//最后一行税额
						tax_discount = tax.add(disTax).add(taxShare);//B:最后一行折后税额=最后一行税额+折扣行的税额+累计分摊税额B
						total = amt.add(tax);//最后一行金额和税额合计
						total_discount = amt_discount.add(tax_discount);//C:最后一行金额和税额折后合计=折后金额A+折后税额B
					}
					Map<String,Object> tmpMap2 = new HashMap<String,Object>();
					tmpMap2.put("iAMT_discount", amt_discount);
					tmpMap2.put("iTax_discount", tax_discount);
					tmpMap2.put("iTotal", total);
					tmpMap2.put("iTotal_discount", total_discount);
					// Links each discounted row to the discount line's guid.
					tmpMap2.put("iDisGUID", map.get("cGUID"));
					EncryptUtil.update(db, "TX_OutputVATInvoiceLine", 
							new String[] { "iAMT_discount", "iTax_discount", "iTotal", "iTotal_discount", "iDisGUID" },
							new String[0],
							tmpMap2,
							"cGUID = '" + map2.get("cGUID") + "'");
				}
			}
		}
	}
}
