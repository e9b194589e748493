/*
 * Imports supplier price lines from an uploaded spreadsheet. The submit hook accepts one file
 * under the expected template name. readExcel turns each non-blank row after the first into a list
 * of cell texts. addDataToDB checks each row and looks up the supplier and material by code, then
 * inserts a new header with a line, adds a line under the existing header, updates a matching
 * line, or rejects the row. insertDB, insertDataToSub and updateDB each work out whichever of unit
 * and tax price is missing from the other, using the tax rate, and the form gets one message with
 * the totals.
 */
package com.meltavan.a3.business.priceset.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.busutil.ApUtil;

import common.Logger;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import jxl.Cell;
import jxl.CellType;
import jxl.DateCell;
import jxl.LabelCell;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

/**
 * <p/>
 * 类 名 称：ImportSupplyExcel
 * </p>
 * <p/>
 * 类 描 述：导入excel生成供货价格表
 * </p>
 */
public class ImportSupplyExcel extends SqlPlugin implements SubmitListener {

	/**
	 * 日志记录
	 */
	private static Logger log = Logger.getLogger(ImportSupplyExcel.class);

	private File file;

	@Override
	public void setValue(String field, String value) {

	}

	/**
	 * The upload map is keyed by file name; keys are unique and every key but the template name
	 * throws, so at most one file is read, and an empty or missing map ends the submit quietly.
	 */
	@Override
	public void doSubmitAction(AbstractForm arg0, DataMsgBus msgBus) {
		File file = null;
		Map map = (Map) msgBus.getValue("f1");
		if (map == null || map.isEmpty()) {
			return;
		}
		Set set = map.keySet();
		Iterator it = set.iterator();
		while (it.hasNext()) {
			String str = (String) it.next();
			if (!str.equals("供应商价格表导入模板.xls")) {
				throw new CodeException("provprice.wrongExcel");
			}
			file = (File) map.get(str);
		}
		if (file == null) {
			return;
		} else {
			List<List> records = readExcel(file);
			addDataToDB(records, arg0);
		}
	}

	/**
	 * 将读取的数据存放到数据库
	 * 
	 * @param records
	 */
	private void addDataToDB(List<List> records, AbstractForm arg0) {
		// Counts the rows stored. Each rejected row adds its sequence number (possibly null) to
		// errorSeqList, and rows whose list is empty are counted in neither, so the reported total
		// is stored plus rejected.
		int availableRecord = 0;
		// param is reused for every row; each stored row overwrites all seven keys before use, so
		// no value carries over from the row before.
		Map param = new HashMap();
		List<String> errorSeqList = new ArrayList<String>();
		Iterator<List> it = records.iterator();
		while (it.hasNext()) {
			List list = it.next();
			String seqNumber;
			// Columns are read by position: 0 sequence, 1 supplier code, 3 material code, 5 from
			// quantity, 6 to quantity, 7 unit price, 8 tax price; columns 2 and 4 are not used.
			seqNumber = list.get(0) == null ? null : list.get(0).toString()
					.trim();
			String supplyCode = list.get(1) == null ? null : list.get(1)
					.toString().trim();
			String matCode = list.get(3) == null ? null : list.get(3)
					.toString().trim();
			String fromOrdQTY = list.get(5) == null ? null : list.get(5)
					.toString().trim();
			String toOrdQTY = list.get(6) == null ? null : list.get(6)
					.toString().trim();
			String unitPrice = list.get(7) == null ? null : list.get(7)
					.toString().trim();
			String taxPrice = list.get(8) == null ? null : list.get(8)
					.toString().trim();
			// 过滤空数据并打印日志
			if (list.isEmpty()) {
				continue;
			} else if (seqNumber == null || "".equals(seqNumber)
					|| supplyCode == null || "".equals(supplyCode)
					|| matCode == null || "".equals(matCode)
					|| fromOrdQTY == null || "".equals(fromOrdQTY)
					|| (((unitPrice == null || "".equals(unitPrice)) && (taxPrice == null || ""
							.equals(taxPrice))))) {
				// A row needs a sequence, supplier, material, from quantity and at least one of
				// the two prices. Any price given must be above zero, and a given to quantity is
				// rejected when OutputFormatPlugin.compare of to against from is zero or less.
				errorSeqList.add(seqNumber);
				log.info("操作：导入序号为：" + seqNumber + "的数据失败！");
				continue;
			} else if (unitPrice != null
					&& !"".equals(unitPrice)
					&& ApUtil.getBigDecimal(unitPrice).compareTo(
							BigDecimal.ZERO) <= 0) {
				errorSeqList.add(seqNumber);
				log.info("操作：导入序号为：" + seqNumber + "的数据失败！");
				continue;
			} else if (taxPrice != null
					&& !"".equals(taxPrice)
					&& ApUtil.getBigDecimal(taxPrice).compareTo(
							BigDecimal.ZERO) <= 0) {
				errorSeqList.add(seqNumber);
				log.info("操作：导入序号为：" + seqNumber + "的数据失败！");
				continue;
			} else if (toOrdQTY!=null&&!"".equals(toOrdQTY)
					&&OutputFormatPlugin.compare(
					toOrdQTY, fromOrdQTY,"qty") <= 0) {
				errorSeqList.add(seqNumber);
				log.info("操作：导入序号为：" + seqNumber + "的数据失败！");
				continue;
			}
			// 1.先查询供应商是否存在，如果存在则取出供应商CM_Supplier的主表Guid[cGuid],如果不存在则直接跳过该行记录
			// 2.查询物料表cm_material中是否有该物料编码，如果不存在则跳过
			Map row = getDbService().getOneRecorder(
					"select m.cguid from CM_Supplier  m where m.cCode=?",
					new Object[] { supplyCode });
			// Supplier and material are looked up by code, and an unknown code rejects the row
			// before anything is written.
			if (row == null || row.isEmpty()) {
				errorSeqList.add(seqNumber);
				log.info("操作：导入序号为：" + seqNumber + "的数据失败！");
				continue;
			}
			Map matRow = getDbService().getOneRecorder(
					"select m.cguid,m.iTaxRate from cm_material  m where m.cCode=?",
					new Object[] { matCode });
			if (matRow == null || matRow.isEmpty()) {
				errorSeqList.add(seqNumber);
				log.info("操作：导入序号为：" + seqNumber + "的数据失败！");
				continue;
			}
			// 3.插入到数据库
			param.put("iFromOrdQTY", fromOrdQTY);
			param.put("iToOrdQTY", toOrdQTY);
			param.put("cSupGUID", row.get("cguid"));
			param.put("cMatGUID", matRow.get("cguid"));
			// The rate comes from the material; when the material has none, the value of the
			// U3_ST_TaxPrecision preference is stored as the rate instead.
			param.put("iPerTaxRate", matRow.get("iTaxRate") == null ? Prefer
					.get("U3_ST_TaxPrecision").toString() : matRow
					.get("iTaxRate"));
			param.put("iUnitPrice", unitPrice);
			param.put("iTaxPrice", taxPrice);
			// getFirst tells whether a header exists for this material and supplier and gives its
			// cHeadGUID; getLast gives the line whose iToOrdQTY an open-ended row is compared with
			// further down.
			Map keyMap = getDbService().queryFirstRow(
					"ProvPrice.getFirst",
					new Object[] { matRow.get("cguid"), row.get("cguid") });
			Map keyMapForLast = getDbService().queryFirstRow(
					"ProvPrice.getLast",
					new Object[] { matRow.get("cguid"), row.get("cguid") });
			// 查询是否存在无截止数量的价格记录
			Map existForNulls = getDbService().queryFirstRow(
					"ProvPrice.existRecordOfnull",
					new Object[] { matRow.get("cguid"), row.get("cguid") });
			if (keyMap == null || keyMap.isEmpty()) {// 1.标准价格体系里面没有该(物料)+供应商，直接插入新的表头和表体数据。
				insertDB(param, true, null);
			} else {
				// 2.有表头的情况下
				String delSQL = "";
				Object[] paramArray = null;
				// existSame matches a stored line by from and to quantity when the row has a to
				// quantity, else by from quantity only; a match is updated in place rather than
				// inserted.
				if (toOrdQTY != null && !"".equals(toOrdQTY)) {
					// 有截止数量时，按起始和截止数量判断是否和已有记录相同
					 delSQL = "ProvPrice.existSameRecord";
					paramArray = new Object[] { matRow.get("cguid"),
							row.get("cguid"),
							new BigDecimal(fromOrdQTY.toString()),
							new BigDecimal(toOrdQTY.toString()) };
				} else {
					// 没有截止数量时，按起始数量判断是否和已有记录相同
					delSQL = "ProvPrice.existSameRecord1";
					paramArray = new Object[] { matRow.get("cguid"),
							row.get("cguid"),
							new BigDecimal(fromOrdQTY.toString()) };
				}
				Map existSame = getDbService().queryFirstRow(delSQL, paramArray);//首先判断是否有相同数据
				//如果存在相同数据，则更新之
				if (existSame != null && !existSame.isEmpty()) {
					updateDB(param, existSame);
				//已有无终止的价格记录
				} else if (existForNulls != null && !existForNulls.isEmpty()) {
					if(toOrdQTY==null||"".equals(toOrdQTY)){		
						//如果已经存在无终止的价格记录，但是截止导入数量也为空，说明重复记录，则报错
						errorSeqList.add(seqNumber);
						log.info("操作：导入序号为：" + seqNumber + "的数据失败！");
						continue;
					}else{
						// existRecord looks for existing lines overlapping the new range; its
						// thirteen arguments follow the statement's placeholder order.
						if(getDbService().isExist(
								"ProvPrice.existRecord",
								new Object[] { matRow.get("cguid"),
										row.get("cguid"),
										new BigDecimal(fromOrdQTY.toString()),
										new BigDecimal(fromOrdQTY.toString()),
										new BigDecimal(toOrdQTY.toString()),
										new BigDecimal(toOrdQTY.toString()),
										new BigDecimal(fromOrdQTY.toString()),
										new BigDecimal(toOrdQTY.toString()),
										
										
										matRow.get("cguid"),
										row.get("cguid"),
										new BigDecimal(fromOrdQTY.toString()),
										new BigDecimal(fromOrdQTY.toString()),
										new BigDecimal(toOrdQTY.toString())})){//首先判断有无范围内数据
							//有范围内数据，报错
							errorSeqList.add(seqNumber);
							log.info("操作：导入序号为：" + seqNumber + "的数据失败！");
							continue;
						}else{
							//没有范围内数据，正常插入终止数量的价格记录
							insertDB(param, false, keyMap.get("cHeadGUID")
									.toString());
						}
					}					
				} else {
					//已有有终止的价格记录，则要判断新数据是否在已有记录范围内
					// 1.如果有起始和截止数量
					if (toOrdQTY != null && !"".equals(toOrdQTY)) {
						// Same overlap test as in the open-ended case above; a bounded row is
						// inserted only when no stored line overlaps its range.
						if(getDbService().isExist(
								"ProvPrice.existRecord",
								new Object[] { matRow.get("cguid"),
										row.get("cguid"),
										new BigDecimal(fromOrdQTY.toString()),
										new BigDecimal(fromOrdQTY.toString()),
										new BigDecimal(toOrdQTY.toString()),
										new BigDecimal(toOrdQTY.toString()),
										new BigDecimal(fromOrdQTY.toString()),
										new BigDecimal(toOrdQTY.toString()),
										
										
										matRow.get("cguid"),
										row.get("cguid"),
										new BigDecimal(fromOrdQTY.toString()),
										new BigDecimal(fromOrdQTY.toString()),
										new BigDecimal(toOrdQTY.toString())})){
							
							errorSeqList.add(seqNumber);
							log.info("操作：导入序号为：" + seqNumber + "的数据失败！");
							continue;
						}else{
							insertDB(param, false, keyMap.get("cHeadGUID")
									.toString());
						}						
					} else {
						// 2.如果有起始但是没有截止数量,newStartNum>=endnum
						if ((OutputFormatPlugin.compare(fromOrdQTY,keyMapForLast.get("iToOrdQTY"),"qty")) >= 0) {
							insertDB(param, false, keyMap.get("cHeadGUID")
									.toString());
						} else {
							errorSeqList.add(seqNumber);
							log.info("操作：导入序号为：" + seqNumber + "的数据失败！");
							continue;
						}
						
					}
				}
			}
			// Reached only by rows that were inserted or updated; every rejection continues before
			// this.
			availableRecord++;
		}
		int sumRecord = availableRecord + errorSeqList.size();

		// Example: 10 rows read, 7 stored and 3 rejected give a total of 10, with 7 succeeded and
		// 3 failed.
		arg0.sendMessage("共导入" + sumRecord + "条记录，成功"
				+ availableRecord + "条，失败" + errorSeqList.size() + "条");
	}

	/**
	 * 更新数据库中的数据
	 * 
	 * @param record
	 *            存放的是从excel读取的数据，用来对数据库表体更新
	 * @param existSame
	 *            已存在的相同记录（表PU_SupplierPrice），提供主表cHeadGUID及要更新记录的cguid
	 */
	private void updateDB(Map record, Map existSame) {
		// Header comes from the existing line; the stored tax rate and the price conversion below
		// use the rate from record.
		Map<String, Object> updateValues = new HashMap<String, Object>();
		updateValues.put("cHeadGUID", existSame.get("cHeadGUID"));
		// A new key is written as cTimeStamp on every update.
		updateValues.put("cTimeStamp", SimpleKey.getInstance().genKey());// 生成时间戳
		updateValues.put("iFromOrdQTY", record.get("iFromOrdQTY"));
		updateValues.put("iToOrdQTY", record.get("iToOrdQTY"));
		updateValues.put("iPerTaxRate", record.get("iPerTaxRate"));
		// A non-null tax price wins: it is formatted to the U3_ST_PricePrecision digits and the
		// unit price is derived from it. Otherwise the unit price is formatted and the tax price
		// derived.
		if (record.get("iTaxPrice") != null) {
			String priceRwTaxN = OutputFormatPlugin
					.getPreferValue("U3_ST_PricePrecision");
			int digitPriceInt = Integer.valueOf(priceRwTaxN);
			// 格式化价格,variable旧价格,digitPriceInt精度值
			String fmString = OutputFormatPlugin.getFmStringWithScale(
					record.get("iTaxPrice"), digitPriceInt);
			// The unit price is the tax price divided by one plus the rate as a percent, rounded
			// half up to the scale of thePrice, and is stored as a string.
			BigDecimal thePrice = new BigDecimal(fmString);
			// 含税价格
			updateValues.put("iTaxPrice", thePrice);
			// 由含税价格按税率计算单价
			updateValues.put("iUnitPrice",
					thePrice.divide(
							new BigDecimal(record.get("iPerTaxRate")
									.toString()).multiply(
									(new BigDecimal(0.01))).add(
									BigDecimal.ONE), RoundingMode.HALF_UP)
							.toString()); 
		} else {
			String priceRwTaxN = OutputFormatPlugin
					.getPreferValue("U3_ST_PricePrecision");
			int digitPriceInt = Integer.valueOf(priceRwTaxN);
			// 格式化价格,variable旧价格,digitPriceInt精度值
			String fmString = OutputFormatPlugin.getFmStringWithScale(
					record.get("iUnitPrice"), digitPriceInt);
			// Example: unit price 10.00 and rate 13 give 10.00 × (13 × 0.01 + 1) = 10.00 × 1.13 =
			// 11.3000 as the tax price, stored as a string.
			BigDecimal thePrice = new BigDecimal(fmString);
			// 单价
			updateValues.put("iUnitPrice", thePrice);
			// 由单价按税率计算含税价格
			updateValues.put("iTaxPrice", thePrice.multiply(
					new BigDecimal(record.get("iPerTaxRate").toString()).multiply((new BigDecimal("0.01"))).add(
					BigDecimal.ONE)).toString()
			);
		}

		// Only the line with existSame's cguid is changed; the header row is not touched.
		Crud updateCrud = new Crud("PU_SupplierPrice");
		updateCrud.defineValue(updateValues);
		updateCrud.defineCondition("cguid",
				new Object[] { existSame.get("cguid") });
		Eso updateEso = updateCrud.getUpdateEso();
		DbSvr.getDbService(null).execute(updateEso);
	}

	/**
	 * 将读取的数据插入数据库
	 * 
	 * @param record
	 *            在excel中读取的每一行数据
	 * @param bool
	 *            如果为true,标准价格体系里面没有该(物料)+供应商，直接插入新的表头和表体数据。如果为false，表示在已存在的表头下面插入数据。
	 * @param headGUID
	 *            若bool为false时，将已存在的主表Guid取出来。
	 */
	private void insertDB(Map record, boolean bool,
			String headGUID) {
		Map<String, Object> headValues = new HashMap<String, Object>();
		Map addValues = new HashMap<String, Object>();
		// With bool true a header is created first, copying the last prices from
		// ProvPrice.subsearchprice when that query finds a row, and the line is then added under
		// the new key. With bool false only the line is added, under headGUID.
		if (bool) {
			// headGuid becomes both the header's cGUID and the line's cHeadGUID, which links the
			// two inserts.
			String headGuid = SimpleKey.getInstance().genKey();
			Map lastPriceOfMat = getDbService().queryFirstRow(
					"ProvPrice.subsearchprice",
					new Object[] { record.get("cSupGUID"),
							record.get("cMatGUID") });
			if (lastPriceOfMat != null && !lastPriceOfMat.isEmpty()) {
				headValues.put("iLastUnitPrice",
						lastPriceOfMat.get("iLastUnitPrice"));
				headValues.put("iLastTaxPrice",
						lastPriceOfMat.get("iLastTaxPrice"));
			}
			headValues.put("cSupGUID", record.get("cSupGUID"));
			headValues.put("cMatGUID", record.get("cMatGUID"));

			headValues.put("cGUID", headGuid);
			headValues.put("cTimeStamp", SimpleKey.getInstance().genKey());// 生成时间戳

			Crud insertCrud = new Crud("PU_Price");
			insertCrud.defineValue(headValues);
			Eso insertEso = insertCrud.getInsertEso();
			DbSvr.getDbService(null).execute(insertEso);
			insertDataToSub(record, bool, null, headGuid);
		} else {
			insertDataToSub(record, bool, headGUID, null);
		}
	}

	/**
	 * 往表体插入数据
	 * 
	 * @param record
	 *            从导入的excel读取的行数据
	 * @param bool
	 *            是否存在主表，判断是否需要插入主表
	 * @param headGUID
	 *            若不插入主表，则判断主表guid为已存在主表Guid,从已存在数据的表头取得
	 * @param headGuid
	 *            若是插入主表，则为新的主表Guid
	 */
	private void insertDataToSub(Map record, boolean bool,
			String headGUID, String headGuid) {
		Map<String, Object> addValues = new HashMap<String, Object>();
		// Only one of headGUID and headGuid is used, picked by bool; the callers pass null for the
		// other.
		if (bool) {
			addValues.put("cHeadGUID", headGuid);
		} else {
			addValues.put("cHeadGUID", headGUID);
		}
		// Each line gets its own new key, plus a separate new key as its timestamp.
		addValues.put("cguid", SimpleKey.getInstance().genKey());
		addValues.put("cTimeStamp", SimpleKey.getInstance().genKey());// 生成时间戳
		addValues.put("iFromOrdQTY", record.get("iFromOrdQTY"));
		addValues.put("iToOrdQTY", record.get("iToOrdQTY"));

		addValues.put("iPerTaxRate", record.get("iPerTaxRate"));

		// Prices are derived as in updateDB: a non-null tax price yields the unit price by
		// division, otherwise the unit price yields the tax price by multiplication.
		if (record.get("iTaxPrice") != null) {
			String priceRwTaxN = OutputFormatPlugin
					.getPreferValue("U3_ST_PricePrecision");
			int digitPriceInt = Integer.valueOf(priceRwTaxN);
			// 格式化价格,variable旧价格,digitPriceInt精度值
			String fmString = OutputFormatPlugin.getFmStringWithScale(
					record.get("iTaxPrice"), digitPriceInt);
			BigDecimal thePrice = new BigDecimal(fmString);
			// 含税价格
			addValues.put("iTaxPrice", thePrice);
			// 由含税价格按税率计算单价
			addValues.put("iUnitPrice",
					thePrice.divide(
							new BigDecimal(record.get("iPerTaxRate")
									.toString()).multiply(
									(new BigDecimal(0.01))).add(
									BigDecimal.ONE), RoundingMode.HALF_UP)
							.toString());
		} else {
			String priceRwTaxN = OutputFormatPlugin
					.getPreferValue("U3_ST_PricePrecision");
			int digitPriceInt = Integer.valueOf(priceRwTaxN);
			// 格式化价格,variable旧价格,digitPriceInt精度值
			String fmString = OutputFormatPlugin.getFmStringWithScale(
					record.get("iUnitPrice"), digitPriceInt);
			BigDecimal thePrice = new BigDecimal(fmString);
			// 单价
			addValues.put("iUnitPrice", thePrice);
			// 由单价按税率计算含税价格
			addValues.put("iTaxPrice",
					thePrice.multiply(
							new BigDecimal(record.get("iPerTaxRate").toString()).multiply((new BigDecimal("0.01"))).add(
							BigDecimal.ONE)).toString());

		}

		Crud insertCrud = new Crud("PU_SupplierPrice");
		insertCrud.defineValue(addValues);
		Eso insertEso = insertCrud.getInsertEso();
		DbSvr.getDbService(null).execute(insertEso);
	}

	/**
	 * 读取excel，将导入的数据以List对象返回（每一行作为一个List对象放到List里），读取方式是按列，excel必须符合模板格式。excel第一行为无效行，从第二行开始读
	 * 
	 * @param file
	 * @return
	 */
	public List<List> readExcel(File file) {
		Sheet sheet = null;
		List<List> records = new ArrayList<List>();
		Workbook readbook = null;
		// 一行的记录
		try {
			// Only the first sheet is read, and every kept row is read across all of the sheet's
			// columns, so each list has one entry per column.
			readbook = jxl.Workbook.getWorkbook(file);
			sheet = readbook.getSheet(0);
			int rows = sheet.getRows();
			int columns = sheet.getColumns();

			// Row 0 holds the template's titles and is skipped, and rows that isBlank finds empty
			// are left out.
			for (int i = 1; i < rows; i++) {
				if (isBlank(sheet, i)) {
					continue;
				}
				List row = new ArrayList();
				// add(j, ...) needs j to equal the list size, so every cell adds one value; types
				// other than label, number, date or empty add their text.
				for (int j = 0; j < columns; j++) {
					Cell cell = sheet.getCell(j, i);
					if (cell.getType() == jxl.CellType.LABEL) {
						LabelCell labelc = (LabelCell) cell;
						labelc.getContents();
						row.add(j, labelc.getContents());
					} else if (cell.getType() == CellType.NUMBER) {
						row.add(j, ((NumberCell) cell).getContents());
					} else if (cell.getType() == CellType.DATE) {
						DateCell date = (DateCell) cell;
						// The cell's date value (GMT in jxl) is written as "yyyy-MM-dd", whatever its display format.
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
						dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
						String resDate = dateFormat.format(date.getDate());
						row.add(j, resDate);
					} else if (cell.getType() == CellType.EMPTY) {
						// Empty cells add null, which addDataToDB treats as a missing value.
						row.add(j, null);
					} else {
						row.add(j, cell.getContents());
					}
				}
				records.add(row);
			}
			log.info("读取excel成功！");
		} catch (Exception e) {
			// A sheet that cannot be read ends the import, and nothing of it is stored.
			log.info("读取excel失敗！");
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			// The workbook is closed whether reading succeeded or threw.
			if (readbook != null) {
				readbook.close();
			}
		}
		return records;
	}

	/**
	 * 日期加上指定天数，结果只保留年月日
	 * 
	 * @param dtReferTime
	 *            被加日期
	 * @param iAddNum
	 *            加上的天数
	 * @return 相加后的日期
	 */
	public static Date dateAdd(Date dtReferTime, int iAddNum) {
		// Calendar.add rolls over month and year ends, and a negative iAddNum moves the date back;
		// the string round trip through yyyy-MM-dd is what keeps only the date part.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calD = Calendar.getInstance();
		calD.setTime(dtReferTime);
		calD.add(Calendar.DAY_OF_MONTH, iAddNum);
		return DateUtil.str2Date(sdf.format(calD.getTime()));
	}

	/**
	 * 判断excel中某行是否为空行
	 * 
	 * @param sheet
	 *            excel表对象
	 * @param i
	 *            第i行
	 * @return
	 */
	public boolean isBlank(Sheet sheet, int i) {
		// A row is blank when every cell's text is empty; a row with no cells also counts as
		// blank.
		Cell[] cells = sheet.getRow(i);
		boolean isRowEmpt = true;
		for (Cell f : cells) {
			if (!f.getContents().equals("")) {
				isRowEmpt = false;
				break;
			}
		}
		return isRowEmpt;
	}
}
