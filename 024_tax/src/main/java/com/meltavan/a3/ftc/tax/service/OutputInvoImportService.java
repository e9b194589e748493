/*
 * Imports output VAT invoices from a two-sheet workbook, with invoice headers on sheet 0 and their
 * goods lines on sheet 1, and returns numbered error messages followed by a summary line. Header
 * rows are checked first and enriched with customer, user and time data. Item rows are then
 * checked against the material archive, their amounts are computed, and they are grouped by the
 * invoice key built from cCode and cInvoiceCode. An invoice that fails on either side is dropped
 * from both sides; the survivors get summed amounts and are inserted after any stored invoices
 * they replace are deleted. The steps share the instance fields errorInofForMain, codeToNum,
 * delInfo and keys, which nothing resets, so each import needs a fresh instance.
 */
package com.meltavan.a3.ftc.tax.service;

import com.meltavan.a3.ftc.tax.util.OutputFormatPlugin;
import com.meltavan.platform.a3.util.EncryptUtil;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.u3Common.busutil.ApUtil;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jxl.Sheet;
import jxl.Workbook;

public class OutputInvoImportService {
	/**
	 * Used for archive lookups, duplicate checks, deletes and inserts.
	 */
	private DbSvr db;
	private String mainTableName;
	private String subTableName;
	/**
	 * When false, a template row whose key is already stored is rejected. When true, that row
	 * replaces the stored invoice, unless the stored invoice has iDataSource=1.
	 */
	private boolean cover;

	/**
	 * Scratch holder for the most recent message; several check methods set it as a side effect as
	 * well as returning it.
	 */
	private String reason;
	/**
	 * Header messages keyed by template row number. A later message for the same row replaces an
	 * earlier one.
	 */
	private Map<Integer,String> errorInofForMain = new HashMap<Integer,String>();
	/**
	 * Collects item rows without an invoice number; getErrors reads only errorInofForMain.
	 */
	private Map<Integer,String> errorInofForSub = new HashMap<Integer,String>();
	/**
	 * Invoice key to failure message, filled while checking items; checkAndInsertToDb turns each
	 * entry into a header-row message and drops that invoice.
	 */
	private Map<String,String> codeToNum = new HashMap<String,String>();

	/**
	 * Keys of stored invoices that surviving cover-mode rows will replace; insertToDb deletes them
	 * just before inserting.
	 */
	private List<String> delInfo = new ArrayList<String>();
	/**
	 * Scratch list of keys to drop; removeKeyFromMap empties it, so each fill must be followed by
	 * a removal before the next fill.
	 */
	private List<String> keys = new ArrayList<String>();

	public OutputInvoImportService() {

	}

	/**
	 * cover is fixed per instance and decides how checkMainTableData treats keys that already
	 * exist.
	 */
	public OutputInvoImportService(DbSvr db, String mainTableName, String subTableName,
			boolean cover) {
		this.db = db;
		this.mainTableName = mainTableName;
		this.subTableName = subTableName;
		this.cover = cover;
	}

	/**
	 * The total counts every header row read and the success count counts inserted headers. For
	 * example, 10 rows with 7 inserted reports 3 failures, whichever step rejected them.
	 */
	public List<String> importData(Workbook book) {
		Sheet  mainsheet = book.getSheet(0);
		Sheet  subsheet = book.getSheet(1);

		Map<String,String> mainTitleToPos = InvUtil.getTitleMap(mainsheet);
		Map<String,String> subTitleToPos = InvUtil.getTitleMap(subsheet);

		List<Map> listdata = InvUtil.getDataFromSheet(mainsheet, mainTitleToPos, 3);
		List<Map> listdata2 = InvUtil.getDataFromSheet(subsheet, subTitleToPos, 3);

		// Headers are checked before items because the item check needs the surviving headers'
		// iRedInvo values and their keys.
		List<Map> listdata3 = checkMainTableData(listdata);

		int successNumber = 0;


		//检查子表
		if (!InvUtil.isNaN(listdata3)) {
			Map<String, List<Map>> checkSub = checkSubTableData(listdata2,listdata3);
			successNumber = insertToDb(listdata3, checkSub);
		}

		String a = "共导入" + listdata.size() + "条发票，成功" + successNumber + "条，失败"
				+ (listdata.size() - successNumber) + "条";

		// Error lines come first and the summary is appended last.
		List<String> result = getErrors();
		result.add(a);
		return result;
	}

	/**
	 * Sorts the row numbers so messages follow template row order, then numbers them 1, 2, 3 in
	 * sequence. For example, messages for rows 5 and 3 come out as 1 for row 3 and 2 for row 5.
	 */
	public List<String> getErrors() {
		List<String> result = new ArrayList<String>();
		if (!CollectionUtil.isBlankMap(this.errorInofForMain)) {
			Object[] array = errorInofForMain.keySet().toArray();
			Arrays.sort(array);
			int index = 1;
			for (Object key : array) {
				result.add(index + "、" + errorInofForMain.get(key));
				index++;
			}
		}
		return result;
	}

	/**
	 * Key "1" of the reconciled result holds headers and "2" holds items. Stored invoices queued
	 * in delInfo are deleted only if their key is among the headers about to be inserted, so an
	 * invoice rejected later keeps its stored copy. Returns the number of headers inserted.
	 */
	public int insertToDb(List<Map> list, Map<String, List<Map>> subdata) {
		int number = 0;
		Map<String,List<Map>> data = checkAndInsertToDb(list, subdata);
		List<Map> list1 = data.get("1");
		List<Map> list2 = data.get("2");

		if (!InvUtil.isNaN(list1)) {
			// Reloads the stored keys so the delete targets the stored cGUID rather than the new
			// row's.
			List<Map> list7 = InvUtil.getTableInfo(this.db,"TX_OutputVATInvoice",new String[]{"cGUID,cCode,cInvoiceCode"});
			Map<String,String> maindataInDB = InvUtil.listToMap2(list7, new String[]{"cCode","cInvoiceCode"}, new String[]{"cGUID"});
			Map<String,String> maindata = InvUtil.listToMap2(list1, new String[]{"cCode","cInvoiceCode"}, new String[]{"cGUID"});
			List delKeyList = new ArrayList();
			if (!InvUtil.isNaN(this.delInfo)) {
				for (String str : this.delInfo) {
					if (maindata.containsKey(str)) {
						delKeyList.add(maindataInDB.get(str));
					}
				}
			}
			if (!InvUtil.isNaN(delKeyList)) {
				delData(delKeyList);
			}
			// Headers are inserted before items; each item already carries cHeadGUID from
			// computeAmtFromSub.
			List<String> esos = EncryptUtil.getInsertEsos(this.db, this.mainTableName, list1, "");
			EncryptUtil.execute(this.db, esos);
			List<String> esos2 = EncryptUtil.getInsertEsos(this.db,	this.subTableName, list2, "");
			EncryptUtil.execute(this.db, esos2);
			number = list1.size();
		}
		return number;
	}

	/**
	 * Deletes the given headers by cGUID and their item rows by cHeadGUID, using one IN list built
	 * by InvUtil.join for both statements.
	 */
	public void delData(List<String> delKeyList2) {

		//删除主表的信息
		String headGUID = InvUtil.join(delKeyList2, ",", "'", "'");
		String sql = "delete from " + mainTableName + " where cGUID in (" + headGUID + ")";
		this.db.update(sql, null);
		//删除相对应的商品明细的数据
		String sql2 = "delete from " + subTableName + " where cHeadGUID in (" + headGUID + ")";
		this.db.update(sql2,null);
	}

	//去除重复的数据
	public Map<String, List<Map>> checkAndInsertToDb(List<Map> list, Map<String, List<Map>> subdata) {
		Map<String, List<Map>> result = new HashMap<String, List<Map>>();
		List<Map> maindata = new ArrayList<Map>();
		List<Map> detaildata = new ArrayList<Map>();
		Map<String,Map> mainInfo = InvUtil.convertListToMap(list, new String[]{"cCode","cInvoiceCode"});

		// Invoices rejected during the item check are removed here and reported under their header
		// row; checkSubTableData already left their items out of subdata.
		if (!CollectionUtil.isBlankMap(this.codeToNum)) {
			for (String key : codeToNum.keySet()) {
				if (mainInfo.containsKey(key)) {
					Map dataMap = mainInfo.get(key);
					Number num = CollectionUtil.getNumber(dataMap, "num");
					this.reason = "模板汇总数据第" + num.intValue() + "行数据过滤掉的原因是:" + codeToNum.get(key);
					this.errorInofForMain.put(num.intValue(), reason);
					mainInfo.remove(key);
				}
			}
		}

		// Stops early when either side is empty after filtering.
		boolean isContiue = isContiue(result,mainInfo,subdata);
		if (!isContiue) {
			return result;
		}

		//检查两表导入的数据重复或者缺失匹配
		for (String str : subdata.keySet()) {
			if (!mainInfo.containsKey(str)) {
				this.keys.add(str);
			}
		}
		removeKeyFromMap(subdata);//去除缺失匹配的明细的数据

		isContiue = isContiue(result,mainInfo,subdata);
		if (!isContiue) {
			return result;
		}

		// A header left with no item group is reported and queued for removal.
		for (String str : mainInfo.keySet()) {
			if (!subdata.containsKey(str)) {
				Map dataMap = mainInfo.get(str);
				Number num = CollectionUtil.getNumber(dataMap, "num");
				this.reason = "模板汇总数据第" + num.intValue() + "行数据过滤掉的原因是:在商品明细栏目中没有对应的商品明细";
				this.errorInofForMain.put(num.intValue(), reason);
				this.keys.add(str);
			}
		}

		removeKeyFromMap(mainInfo);//去除缺失匹配的汇总的数据

		//如果mainInfo中的数据已经被完全过滤掉，直接返回空结果，无需接下来的计算
		if (CollectionUtil.isBlankMap(mainInfo)) {
			result.put("1", new ArrayList<Map>());
			result.put("2", new ArrayList<Map>());
			return result;
		}

		// Reached only when every remaining header key has an entry in subdata.
		computeAmtFromSub(result,mainInfo,subdata);

		return result;
	}

	/**
	 * For each invoice, numbers its items 1, 2, 3 and links them to the header's cGUID. It then
	 * sums item iAMT and iTax into the header at two decimals. For example, items with amounts
	 * 100.00 and 50.50 and taxes 13.00 and 6.57 give iNTaxAmount 150.50 and iTaxAmount 19.57. The
	 * header's iTaxRate is taken from the first item, since checkSameiTaxRate already required a
	 * single rate.
	 */
	public void computeAmtFromSub(Map<String,List<Map>> result, Map<String,Map> mainInfo, Map<String, List<Map>> subdata) {
		List<Map> mainData= new ArrayList<Map>();
		List<Map> subData = new ArrayList<Map>();
		for (String str : mainInfo.keySet()) {
			int number = 1;//商品明细发票序号
			Map dataInfo = mainInfo.get(str);
			String headGUID = CollectionUtil.getStringFromMap(dataInfo, "cGUID");
			String iRedInvo = CollectionUtil.getStringFromMap(dataInfo, "iRedInvo");
			List<Map> datas = subdata.get(str);
			for (Map data : datas) {
				data.put("iNumber", number);
				data.put("cHeadGUID", headGUID);
				number++;
			}

			BigDecimal amt = InvUtil.getSum(datas, "iAMT");
			BigDecimal tax = InvUtil.getSum(datas, "iTax");
			String taxRate = CollectionUtil.getStringFromMap(datas.get(0), "iTaxRate");

			dataInfo.put("iNTaxAmount", OutputFormatPlugin.getFmStringWithScale(amt,2));
			dataInfo.put("iTaxAmount", OutputFormatPlugin.getFmStringWithScale(tax,2));
			dataInfo.put("iTaxRate", taxRate);
			mainData.add(dataInfo);

			subData.addAll(datas);
		}

		result.put("1", mainData);
		result.put("2", subData);
	}

	/**
	 * Returns true only when both maps are non-empty. If the items are empty, every remaining
	 * header gets a no-items message. If only the headers are empty, no message is added. In both
	 * stop cases result gets empty "1" and "2" lists.
	 */
	public boolean isContiue(Map<String,List<Map>> result, Map<String,Map> mainInfo, Map<String, List<Map>> subdata) {
		int num = 1;
		if (CollectionUtil.isBlankMap(subdata)) {
			if (!CollectionUtil.isBlankMap(mainInfo)) {
				for (String str : mainInfo.keySet()) {
					Map dataMap = mainInfo.get(str);
					Number num2 = CollectionUtil.getNumber(dataMap, "num");
					this.reason = "模板汇总数据第" + num2.intValue() + "数据行过滤掉的原因是:在商品明细栏目中没有对应的商品明细";
					this.errorInofForMain.put(num2.intValue(), reason);
				}
			}
			result.put("1", new ArrayList<Map>());
			result.put("2", new ArrayList<Map>());
			return false;
		} else if (CollectionUtil.isBlankMap(mainInfo)) {
			result.put("1", new ArrayList<Map>());
			result.put("2", new ArrayList<Map>());
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Removes every collected key from the given map, then clears keys so the next stage starts
	 * empty.
	 */
	public void removeKeyFromMap(Map map) {
		if (!InvUtil.isNaN(this.keys)) {
			for (String key : keys) {
				map.remove(key);
			}
			this.keys.clear();
		}
	}

	/**
	 * Removes the collected keys as entries inside each row map; the rows themselves stay in the
	 * list. Afterwards keys is cleared.
	 */
	public void removeKeyFromList(List<Map> list) {
		if (!InvUtil.isNaN(this.keys)) {
			for (Map dataMap : list) {
				for (String key : keys) {
					dataMap.remove(key);
				}
			}
			this.keys.clear();
		}
	}

	/**
	 * Queues each invoice whose item amounts have the wrong sign into keys and records a header
	 * message. A removeKeyFromMap call must follow, and subdata must hold a list for every key in
	 * mainInfo.
	 */
	public void checkAmt(Map<String,Map> mainInfo, Map<String, List<Map>> subdata) {
		for (String str : mainInfo.keySet()) {
			//检查明细金额的正负是否与红蓝字发票一致
			Map mainDatas = mainInfo.get(str);
			String iRedInvo = CollectionUtil.getStringFromMap(mainDatas, "iRedInvo");
			Number num = CollectionUtil.getNumber(mainDatas, "num");
			List<Map> subDataList = subdata.get(str);
			boolean isPass = pass(iRedInvo,subDataList);
			if (!isPass) {
				this.keys.add(str);
				this.reason = "模板汇总数据第" + num.intValue() + "数据过滤掉的原因是:在商品明细栏目中对应的商品明细红单金额大于0或者蓝单金额小于0";
				this.errorInofForMain.put(num.intValue(), reason);
			}
		}
	}

	//iRedInvo为1是红字发票，金额不能大于0；为0是蓝字发票，金额不能小于0
	public boolean pass(String iRedInvo, List<Map> dataList) {
		boolean result = true;
		for (Map dataMap : dataList) {
			String amt_str = CollectionUtil.getStringFromMap(dataMap, "iAMT");
			BigDecimal amt = ApUtil.getBigDecimal(amt_str);
			if (("1".equals(iRedInvo) && amt.compareTo(BigDecimal.ZERO) > 0)) {
				//红单里面的金额大于0
				result = false;
				break;
			} else if (("0".equals(iRedInvo) && amt.compareTo(BigDecimal.ZERO) < 0)) {
				//蓝单里面的金额小于0
				result = false;
				break;
			}
		}
		return result;
	}

	//检查明细数据，返回按发票代码+发票号码分组的明细
	public Map<String, List<Map>> checkSubTableData(List<Map> sublist, List<Map> maindata) {
		Map<String, List<Map>> result = new HashMap<String, List<Map>>();
		List<Map> listdata2 = new ArrayList<Map>();

		if (!InvUtil.isNaN(sublist)) {
			for (Map dataMap : sublist) {
				String cCode = CollectionUtil.getStringFromMap(dataMap, "cCode"); //发票代码
				Number num = CollectionUtil.getNumber(dataMap, "num");
				//数据校验
				String cInvoiceCode = CollectionUtil.getStringFromMap(dataMap, "cInvoiceCode");
				// Only cInvoiceCode is tested here; a blank cCode still passes.
				if (StringUtil.isBlank(cInvoiceCode)) {
					//发票号码为空
					this.reason = "模板商品明细栏目第" + num.intValue() + "行数据过滤掉的原因是:发票代码或者发票号码为空";
					this.errorInofForSub.put(num.intValue(), reason);
				} else {
					//发票号码不为空
					listdata2.add(dataMap);
				}

			}
		}

		if (!InvUtil.isNaN(listdata2)) {
			Map<String, List<Map>> subInfo = InvUtil.getMapFormList(listdata2, new String[] { "cCode", "cInvoiceCode" });
			Map<String,Map> mainInfo = InvUtil.convertListToMap(maindata, new String[]{"cCode","cInvoiceCode"});

			//检查两表导入的数据重复或者缺失匹配
			for (String str : subInfo.keySet()) {
				if (!mainInfo.containsKey(str)) {
					this.keys.add(str);
				}
			}
			//去除缺失匹配的明细的数据
			removeKeyFromMap(subInfo);

			//检测明细表的数据
			for (String str : subInfo.keySet()) {
				//明细商品的汇总
				List<Map> nameInfo = subInfo.get(str);
				// The header's red/blue flag decides the sign rules applied to every item of this
				// invoice.
				String iRedInvo = CollectionUtil.getStringFromMap(mainInfo.get(str), "iRedInvo");
				// Acts as a flag: set to 0 on failure so the tax-rate check and the result entry
				// are skipped for this invoice.
				int index = 1;
				for (Map dataMap : nameInfo) {
					//明细对应的发票明细
					String num = CollectionUtil.getStringFromMap(dataMap, "num");
					String cMatCode = CollectionUtil.getStringFromMap(dataMap,"cMatCode");
					String cMatName = CollectionUtil.getStringFromMap(dataMap,"cMatName");
					String cSpecInPut = CollectionUtil.getStringFromMap(dataMap,"cSpec");


					// At least one of code, name or spec is needed to find the material.
					if (StringUtil.isBlank(cMatCode) && StringUtil.isBlank(cMatName) && StringUtil.isBlank(cSpecInPut)){
						this.reason = "发票代码+发票号码组合" + "(" + str + ")"	+ "在商品明细栏目第"	+ num	+ "行数据没有录入商品明细信息";
						this.codeToNum.put(str, reason);
						index = 0;
						break;
					}
					String cMatGUID = "";
					// The material is looked up by code first.
					if (StringUtil.isNotBlank(cMatCode)) {
						Map matMap = InvUtil.getMap(db,"CM_Material",new String[]{"cGUID"},new String[]{"cMatCode"},new Object[]{cMatCode});
						if (!CollectionUtil.isBlankMap(matMap)) {
							cMatGUID = CollectionUtil.getStringFromMap(matMap, "cGUID");
						}
					}
					// Falls back to name plus spec; both must be given for this lookup to run.
					if (StringUtil.isBlank(cMatGUID) && StringUtil.isNotBlank(cMatName) && StringUtil.isNotBlank(cSpecInPut)) {
						Map matMap = InvUtil.getMap(db, "CM_Material", new String[] { "cGUID" }, new String[] { "cMatName", "cSpec" }, new Object[] { cMatName, cSpecInPut });
						if (!CollectionUtil.isBlankMap(matMap)) {
							cMatGUID = CollectionUtil.getStringFromMap(matMap, "cGUID");
						}
					}
					if (StringUtil.isBlank(cMatGUID)) {
						this.reason = "发票代码+发票号码组合" + "(" + str + ")"	+ "在商品明细栏目第"	+ num	+ "行数据在基础档案中没有对应相应的物品信息";
						this.codeToNum.put(str, reason);
						index = 0;
						break;
					}
					// Loads the full material record; setMatInfoToRow then replaces the template's
					// code, name and spec with the archive values and adds unit and quantity
					// precision.
					Map matInfo = InvUtil.getMatMap(db, cMatGUID);

					setMatInfoToRow(matInfo,dataMap);

					// Returns an empty string when the row passes, and in that case has already
					// written the computed values into dataMap.
					this.reason = checkAndCompute(dataMap,str,num,iRedInvo);

					if (StringUtil.isNotBlank(this.reason)) {
						this.codeToNum.put(str, reason);
						index = 0;
						break;
					}
				}
				// Compares the iTaxRate values as compute rewrote them, not the raw template text.
				if (index != 0) {
					boolean again = checkSameiTaxRate(nameInfo);
					if (again) {
						result.put(str, nameInfo);
					} else {
						this.reason = "发票代码+发票号码组合" + "(" + str + ")" + "在商品明细栏目物品税率不相等";
						this.codeToNum.put(str, reason);
						continue;
					}
				}
			}
		}

		return result;
	}

	//检查税率相等
	public boolean checkSameiTaxRate(List<Map> datalist) {
		Set<String> iTaxRateSet = new HashSet<String>();
		for (Map dataMap : datalist) {
			iTaxRateSet.add(CollectionUtil.getStringFromMap(dataMap, "iTaxRate"));
		}
		if (iTaxRateSet.size() == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Overwrites the row's material fields with the archive record, including iPrecision, which
	 * compute later uses as the quantity scale.
	 */
	public void setMatInfoToRow(Map matMap, Map dataMap) {
		dataMap.put("cMatGUID", CollectionUtil.getStringFromMap(matMap, "cGUID"));
		dataMap.put("cMatCode", CollectionUtil.getStringFromMap(matMap, "cMatCode"));
		dataMap.put("cMatName", CollectionUtil.getStringFromMap(matMap,"cMatName"));
		dataMap.put("cSpec", CollectionUtil.getStringFromMap(matMap, "cSpec"));
		dataMap.put("cUnitGUID", CollectionUtil.getStringFromMap(matMap, "cUnitGUID"));
		dataMap.put("cUnitName", CollectionUtil.getStringFromMap(matMap, "cUnitName"));
		dataMap.put("iPrecision", CollectionUtil.getStringFromMap(matMap,"iPrecision"));
	}

	/**
	 * Checks run in a fixed order and the first failure is returned: numeric format, tax rate
	 * present and not negative, not all of quantity, price, amount and tax blank, quantity not
	 * zero, price not negative, amount or tax present, then sign rules. On red invoices quantity,
	 * amount and tax must not be positive; on others they must not be negative. The cInvoiceCode
	 * parameter receives the combined invoice key.
	 */
	private String checkAndCompute(Map paramMap, String cInvoiceCode, String num, String iRedInvo) {
		Map nameToKey = getNameToKeyFromSubTalbe();
		String result = "";
		String iTaxRate = CollectionUtil.getStringFromMap(paramMap, "iTaxRate");
		String iQty = CollectionUtil.getStringFromMap(paramMap,"iQTY");
		String iPrice = CollectionUtil.getStringFromMap(paramMap, "iPrice");
		String iAmount = CollectionUtil.getStringFromMap(paramMap,"iAMT");
		String iTax = CollectionUtil.getStringFromMap(paramMap,"iTax");

		// Runs first so the later BigDecimal conversions only see parseable text.
		result = checkNumForSub(paramMap,cInvoiceCode,nameToKey,num);
		if (StringUtil.isNotBlank(result)) {
			return result;
		}

		if (StringUtil.isBlank(iTaxRate)) {	//税率为空
			result = "发票代码+发票号码组合" + "(" + cInvoiceCode + ")" + "在商品明细栏目第" + num + "行数据税率为空";
			return result;
		} else if (ApUtil.getBigDecimal(iTaxRate).compareTo(BigDecimal.ZERO) < 0){
			//税率小于0，报错
			result = "发票代码+发票号码组合" + "(" + cInvoiceCode + ")" + "在商品明细栏目第" + num + "行数据税率只能大于0";
			return result;
		} else if (StringUtil.isBlank(iQty) && StringUtil.isBlank(iPrice) && StringUtil.isBlank(iAmount) && StringUtil.isBlank(iTax)) {
			//数量、单价、金额、税额都为空
			result = "发票代码+发票号码组合" + "(" + cInvoiceCode + ")" + "在商品明细栏目第" + num + "行数据数值项除了税率其他都为空";
			return result;
		} else if (StringUtil.isNotBlank(iQty) && ApUtil.getBigDecimal(iQty).compareTo(BigDecimal.ZERO) == 0) {
			//数量为0
			result = "发票代码+发票号码组合" + "(" + cInvoiceCode + ")" + "在商品明细栏目第" + num + "行数据数量不能为0";
			return result;
		} else if (StringUtil.isNotBlank(iPrice) && ApUtil.getBigDecimal(iPrice).compareTo(BigDecimal.ZERO) < 0) {
			//单价小于0
			result = "发票代码+发票号码组合" + "(" + cInvoiceCode + ")" + "在商品明细栏目第" + num + "行单价不能小于0";
			return result;
		} else if (StringUtil.isBlank(iAmount) && StringUtil.isBlank(iTax)) {
			//金额和税额都为空
			result = "发票代码+发票号码组合" + "(" + cInvoiceCode + ")" + "在商品明细栏目第" + num + "行金额和税额至少有一个录入";
			return result;
		}
		// Any flag other than "1" gets the blue rules; checkBuleAndType already limits headers to
		// "0" or "1".
		if ("1".equals(iRedInvo)) { //红字发票
			if (StringUtil.isNotBlank(iQty) && ApUtil.getBigDecimal(iQty).compareTo(BigDecimal.ZERO) > 0) {
				result = "红字发票代码+发票号码组合" + "(" + cInvoiceCode + ")" + "在商品明细栏目第" + num + "行数量大于0";
				return result;
			} else if (StringUtil.isNotBlank(iAmount) && ApUtil.getBigDecimal(iAmount).compareTo(BigDecimal.ZERO) > 0) {
				result = "红字发票代码+发票号码组合" + "(" + cInvoiceCode + ")" + "在商品明细栏目第" + num + "行金额大于0";
				return result;
			} else if (StringUtil.isNotBlank(iTax) && ApUtil.getBigDecimal(iTax).compareTo(BigDecimal.ZERO) > 0) {
				result = "红字发票代码+发票号码组合" + "(" + cInvoiceCode + ")" + "在商品明细栏目第" + num + "行税额大于0";
				return result;
			}
		} else {
			if (StringUtil.isNotBlank(iQty) && ApUtil.getBigDecimal(iQty).compareTo(BigDecimal.ZERO) < 0) {
				result = "蓝字发票代码+发票号码组合" + "(" + cInvoiceCode + ")" + "在商品明细栏目第" + num + "行数量小于0";
				return result;
			} else if (StringUtil.isNotBlank(iAmount) && ApUtil.getBigDecimal(iAmount).compareTo(BigDecimal.ZERO) < 0){
				result = "蓝字发票代码+发票号码组合" + "(" + cInvoiceCode + ")" + "在商品明细栏目第" + num + "行金额小于0";
				return result;
			} else if (StringUtil.isNotBlank(iTax) && ApUtil.getBigDecimal(iTax).compareTo(BigDecimal.ZERO) < 0) {
				result = "蓝字发票代码+发票号码组合" + "(" + cInvoiceCode + ")" + "在商品明细栏目第" + num + "行税额小于0";
				return result;
			}
		}


		// Runs only for rows that passed every check, so a rejected row keeps its template
		// amounts.
		compute(paramMap);

		return result;
	}

	/**
	 * With an amount given, tax = amount × rate / 100 and total = amount + tax; any supplied tax
	 * is replaced. For example, amount 1000 at rate 13 gives tax 130 and total 1130. With quantity
	 * 10 that yields price 100 and tax-inclusive price 113; with price 100 and no quantity it
	 * yields quantity 10. When both quantity and price are given, price is recomputed as amount /
	 * quantity. With only tax, amount = tax ÷ (rate / 100), so tax 130 at 13 gives 1000.
	 */
	private void compute(Map row) {
		String iTaxRate = CollectionUtil.getStringFromMap(row, "iTaxRate");
		String iQty = CollectionUtil.getStringFromMap(row, "iQTY");
		String iPrice = CollectionUtil.getStringFromMap(row, "iPrice");
		String iAmount = CollectionUtil.getStringFromMap(row, "iAMT");
		String iTax = CollectionUtil.getStringFromMap(row, "iTax");
		 // Comes from the material record copied by setMatInfoToRow and sets the quantity scale.
		 Number iPrecision = CollectionUtil.getNumber(row, "iPrecision");

		 // Price scale comes from the A3_FTC_Tax_PricePrecision setting and is shared by net and
		 // tax-inclusive prices.
		 int iPricePrcs = InvUtil.getiPrecision("A3_FTC_Tax_PricePrecision");

		BigDecimal rate = BigDecimal.ZERO;
		BigDecimal qty = BigDecimal.ZERO;
		BigDecimal price = BigDecimal.ZERO;
		BigDecimal amount = BigDecimal.ZERO;
		BigDecimal tax = BigDecimal.ZERO;
		BigDecimal taxPrice = BigDecimal.ZERO; //含税单价
		BigDecimal total = BigDecimal.ZERO;

		if (StringUtil.isNotBlank(iAmount)) {	//有金额，求税额
			amount = ApUtil.getBigDecimal(iAmount);
			rate = ApUtil.getBigDecimal(iTaxRate);
			tax = ApUtil.bigMulti(amount,ApUtil.bigDiv(rate, 100));
			total = ApUtil.bigPlug(amount,tax);
			// When quantity and price are both blank, qty, price and taxPrice stay zero and are
			// later stored as null.
			if (StringUtil.isNotBlank(iQty) && StringUtil.isBlank(iPrice)) {	//有数量无单价，求单价
				qty = ApUtil.getBigDecimal(iQty);
				price = ApUtil.bigDiv(amount,qty);
				taxPrice = ApUtil.bigDiv(total,qty);
			}
			if (StringUtil.isBlank(iQty) && StringUtil.isNotBlank(iPrice)) {	//有单价无数量，求数量
				price = ApUtil.getBigDecimal(iPrice);
				qty = ApUtil.bigDiv(amount,price);
				taxPrice = ApUtil.bigDiv(total,qty);
			}
			if (StringUtil.isNotBlank(iQty) && StringUtil.isNotBlank(iPrice)) {	//同时填了
				qty = ApUtil.getBigDecimal(iQty);
				taxPrice = ApUtil.bigDiv(total,qty);
				price = ApUtil.bigDiv(amount,qty);
			}
		} else {	//无金额，只有税额，求不含税金额、价税合计等
			tax = ApUtil.getBigDecimal(iTax);	//有税额无金额，求金额
			rate = ApUtil.getBigDecimal(iTaxRate);
			amount = ApUtil.bigDiv(tax,ApUtil.bigDiv(rate, 100));
			total = ApUtil.bigPlug(amount,tax);
			if (StringUtil.isNotBlank(iQty) && StringUtil.isBlank(iPrice)) {	//有数量无单价，求单价
				qty = ApUtil.getBigDecimal(iQty);
				taxPrice = ApUtil.bigDiv(total,qty);
				price = ApUtil.bigDiv(amount,qty);
			}
			if (StringUtil.isBlank(iQty) && StringUtil.isNotBlank(iPrice)) {	//有单价无数量，求数量
				price = ApUtil.getBigDecimal(iPrice);
				qty = ApUtil.bigDiv(amount,price);
				taxPrice = ApUtil.bigDiv(total,qty);
			}
			if (StringUtil.isNotBlank(iQty) && StringUtil.isNotBlank(iPrice)) {	//同时填了
				qty = ApUtil.getBigDecimal(iQty);
				taxPrice = ApUtil.bigDiv(total,qty);
				price = ApUtil.bigDiv(amount,qty);
			}
		}

		// Amounts, tax and totals are written at two decimals, and the discount copies get the
		// same values.
		row.put("iTaxRate", OutputFormatPlugin.getFmStringWithScale(rate, 0));
		row.put("iAMT", OutputFormatPlugin.getFmStringWithScale(amount, 2));
		row.put("iAMT_discount", OutputFormatPlugin.getFmStringWithScale(amount, 2));
		row.put("iTax", OutputFormatPlugin.getFmStringWithScale(tax, 2));
		row.put("iTax_discount", OutputFormatPlugin.getFmStringWithScale(tax, 2));
		row.put("iTotal", OutputFormatPlugin.getFmStringWithScale(total, 2));
		row.put("iTotal_discount", OutputFormatPlugin.getFmStringWithScale(total, 2));

		// A zero result is stored as null instead of a formatted zero.
		if (qty.compareTo(BigDecimal.ZERO) != 0) {
			row.put("iQTY", OutputFormatPlugin.getFmStringWithScale(qty, iPrecision.intValue()));
		} else {
			row.put("iQTY", null);
		}
		if (taxPrice.compareTo(BigDecimal.ZERO) != 0) {
			row.put("iTaxPrice", OutputFormatPlugin.getFmStringWithScale(taxPrice, iPricePrcs));
		} else {
			row.put("iTaxPrice", null);
		}
		if (price.compareTo(BigDecimal.ZERO) != 0) {
			row.put("iPrice", OutputFormatPlugin.getFmStringWithScale(price, iPricePrcs));
		} else {
			row.put("iPrice", null);
		}
		// Records the scales used so later readers can format the values consistently.
		row.put("iPricePrcs", iPricePrcs);
		row.put("iTaxPricePrcs", iPricePrcs);
		row.put("iQTYPrcs", iPrecision.intValue());

		// Adds the fixed line fields after the computed ones.
		row.putAll(getOtherInfoForSubTable());
	}

	/**
	 * Returns a message for the first field whose text is not a valid BigDecimal, otherwise an
	 * empty string. For example, "12a" fails while "1e3" passes. Iteration follows the HashMap
	 * order, so which of several bad fields is reported is not fixed.
	 */
	private String checkNumForSub(Map paramMap, String cInvoiceCode, Map<String, String> nameToKey, String num) {
		String result = "";
		for (String key : nameToKey.keySet()) {
			String value = CollectionUtil.getStringFromMap(paramMap, key);
			if (StringUtil.isNotBlank(value)) {
				try {
					new BigDecimal(value);
				} catch (Exception e) {
					this.reason = "发票代码+发票号码组合" + "(" + cInvoiceCode + ")"	+ "在商品明细栏目第"	+ num	+ "行数据"	+ nameToKey.get(key)	+"不是数值类型";
					return this.reason;
				}
			}
		}
		return result;
	}

	//检查主表数据
	private List<Map> checkMainTableData(List<Map> listdata) {
		List<Map> result = new ArrayList<Map>();
		Map<String, String> headIsExist = null; //发票代码+号码在发票主表中的存在重复
		Map<String, String> nameToKey = getNameToKeyFromMainTalbe();

		// Maps user descriptions to ids; the cCreator, cChecker and cPayee names in the template
		// are replaced through it.
		List<Map> dataList = InvUtil.getTableInfo(db,"pl_user",new String[]{"cDESCP,cPKID"});
		Map userMap = InvUtil.listToMap1(dataList, "cDESCP,cPKID");

		Map addInfo = getOtherInfoForMainTable();

		//主表重复性检查是否有重复的发票代码+发票号码
		List<Map> list2 = InvUtil.getTableInfo(db,"TX_OutputVATInvoice",new String[]{"cGUID,cCode,cInvoiceCode"});
		// Stored keys are loaded once before the loop, so checks see the database state at the
		// start of the import.
		Map map2 = InvUtil.listToMap2(list2, new String[]{"cCode","cInvoiceCode"}, new String[]{"cGUID"});
		Map<String, String> allKey = new HashMap<String, String>();

		if (!InvUtil.isNaN(listdata)) {
			for (Map dataMap : listdata) {
				String num = CollectionUtil.getStringFromMap(dataMap, "num");
				String date = CollectionUtil.getStringFromMap(dataMap, "dInvoiceDate");
				//数据校验
				boolean isPass = true;
				// cCode is not among the required fields; the first blank field in map order is
				// the one reported.
				for (String key : nameToKey.keySet()) {
					String text = CollectionUtil.getStringFromMap(dataMap,key);
					if (StringUtil.isBlank(text)) {
						this.reason = "模板汇总数据第" + num + "行数据过滤掉的原因是:" + nameToKey.get(key) + "为空";
						this.errorInofForMain.put(Integer.parseInt(num), reason);
						isPass = false;
						break;
					}
				}
				if (!isPass) {	//有必填值为空
					continue;
				}
				reason = checkBuleAndType(dataMap,num);
				if (StringUtil.isNotBlank(reason)) {
					this.errorInofForMain.put(Integer.parseInt(num), reason);
					continue;
				}
				reason = checkDate(num,date);
				if (StringUtil.isNotBlank(reason)) {
					this.errorInofForMain.put(Integer.parseInt(num), reason);
					continue;
				}
				//检查主表中是否有重复
				String cCode = CollectionUtil.getStringFromMap(dataMap, "cCode");
				String cInvoiceCode = CollectionUtil.getStringFromMap(dataMap, "cInvoiceCode");
				String disticntKey = cCode + cInvoiceCode;
				// Adding the key to map2 means a second template row with the same key is rejected
				// as well.
				if (!cover){
					if (map2.containsKey(disticntKey)) {
						this.reason = "模板汇总数据第" + num + "行数据过滤掉的原因是:发票代码+发票号码重复";
						this.errorInofForMain.put(Integer.parseInt(num), reason);
						continue;
					}
					map2.put(disticntKey, disticntKey);
				}else {
					//若选择覆盖，则在当前模板中不得出现重复
					if (allKey.containsKey(disticntKey)){
						this.reason = "模板汇总数据第" + num + "行数据过滤掉的原因是:发票代码+发票号码在当前导入模板中重复";
						this.errorInofForMain.put(Integer.parseInt(num), reason);
						continue;
					}
					allKey.put(disticntKey, disticntKey);
					if (map2.containsKey(disticntKey)) {
						if (InvUtil.isExist(db, mainTableName, new String[]{"cGUID"}, new Object[]{map2.get(disticntKey)}, "iDataSource=1")){
							this.reason = "模板汇总数据第" + num + "行数据过滤掉的原因是:发票代码+发票号码("+ disticntKey + ")已经存在在数据库中，并且是开票系统导入的，不允许覆盖";
							this.errorInofForMain.put(Integer.parseInt(num), reason);
							continue;
						}else {
							if (!delInfo.contains(disticntKey)) {
								delInfo.add(disticntKey);
							}
						}
					}
				}

				//根据客户名称或纳税识别号查找客户
				String cCustName = CollectionUtil.getStringFromMap(dataMap,"cCustName");
				String cCustTaxNo = CollectionUtil.getStringFromMap(dataMap,"cCustTaxNo");
				String cCustGUID = "";
				// Customer is found by name first, then by tax number. If neither matches,
				// cCustGUID is empty but the row is still kept.
				if (StringUtil.isNotBlank(cCustName)) {
					Map custInfo = InvUtil.getMap(db,"CM_Customer",new String[]{"cGUID"},new String[]{"cName"},new Object[]{cCustName});
					if (!CollectionUtil.isBlankMap(custInfo)) {
						cCustGUID = CollectionUtil.getStringFromMap(custInfo, "cGUID");
					}
				}
				if (StringUtil.isBlank(cCustGUID) && StringUtil.isNotBlank(cCustTaxNo)) {
					Map custInfo = InvUtil.getMap(db,"CM_Customer",new String[]{"cGUID"},new String[]{"cRegCode"},new Object[]{cCustTaxNo});
					if (!CollectionUtil.isBlankMap(custInfo)) {
						cCustGUID = CollectionUtil.getStringFromMap(custInfo, "cGUID");
					}
				}
				dataMap.put("cCustGUID", cCustGUID);
				//设置时间
				String iHSDate = CollectionUtil.getStringFromMap(dataMap, "dInvoiceDate");
				// Derives the time fields from the invoice date through InvUtil.getTimeMap.
				dataMap.putAll(InvUtil.getTimeMap(db, iHSDate));
				//设置人
				dataMap.put("cCreator", userMap.get(CollectionUtil.getStringFromMap(dataMap, "cCreator")));
				dataMap.put("cChecker", userMap.get(CollectionUtil.getStringFromMap(dataMap, "cChecker")));
				dataMap.put("cPayee", userMap.get(CollectionUtil.getStringFromMap(dataMap, "cPayee")));

				// Adds the fixed header fields, including iDataSource 3, the source value the
				// cover check lets later imports overwrite.
				dataMap.putAll(addInfo);
				result.add(dataMap);
			}
		}
		return result;
	}

	/**
	 * Allowed values are iTaxInvoCat 0 or 2, iRedInvo 0 or 1, and iStatus 1 or 2. The first
	 * violation is returned and also stored in reason; a passing row gets an empty string.
	 */
	public String checkBuleAndType(Map dataMap,String num) {
		String reasonString = "";
		String iTaxInvoCat = CollectionUtil.getStringFromMap(dataMap,"iTaxInvoCat");
		String iRedInvo = CollectionUtil.getStringFromMap(dataMap,"iRedInvo");
		String iStatus = CollectionUtil.getStringFromMap(dataMap,"iStatus");
		//检查发票类型只能为0或者2
		if (!("0".equals(iTaxInvoCat) || "2".equals(iTaxInvoCat))) {
			this.reason = "模板汇总数据第" + num + "行数据过滤掉的原因是:发票类型必须填写0或者2";
			return reason;
		}
		if (!("0".equals(iRedInvo) || "1".equals(iRedInvo))) {
			this.reason = "模板汇总数据第" + num + "行数据过滤掉的原因是:红字发票必须填写0或者1";
			return reason;
		}
		if (!("2".equals(iStatus) || "1".equals(iStatus))) {
			this.reason = "模板汇总数据第" + num + "行数据过滤掉的原因是:作废发票必须填写1或者2";
			return reason;
		}
		return reasonString;
	}

	/**
	 * Required header fields mapped to the display names used in messages.
	 */
	private Map getNameToKeyFromMainTalbe() {
		Map nameToKey = new HashMap();
		nameToKey.put("dInvoiceDate", "开票日期");
		nameToKey.put("cInvoiceCode", "发票号码");
		nameToKey.put("iTaxInvoCat","发票类型");
		nameToKey.put("iRedInvo","红字发票");
		nameToKey.put("iStatus","作废发票");
		nameToKey.put("iRedInvo","红字发票");
		nameToKey.put("cCustName","开票客户");
		nameToKey.put("cCustTaxNo", "客户纳税识别号");
		return nameToKey;
	}

	/**
	 * Item fields that must be numeric when filled, mapped to the display names used in messages.
	 */
	private Map getNameToKeyFromSubTalbe() {
		Map nameToKey = new HashMap();
		nameToKey.put("iQTY", "数量");
		nameToKey.put("iPrice", "单价");
		nameToKey.put("iAMT", "金额");
		nameToKey.put("iTaxRate", "税率");
		nameToKey.put("iTax", "发票税额");
		return nameToKey;
	}

	/**
	 * Fixed values merged into every accepted header row.
	 */
	private Map getOtherInfoForMainTable() {

		Map result = new HashMap();
		result.put("iDataSource", 3);
		result.put("iList", 0);
		result.put("iRepair", 0);
		result.put("iPrint", 0);

		return result;
	}

	/**
	 * Fixed values merged into every computed item row.
	 */
	private Map getOtherInfoForSubTable() {

		Map result = new HashMap();
		result.put("iLineType", 0);
		result.put("iDataSource", 3);
		return result;
	}

	/**
	 * 检查日期格式是否正确
	 *
	 * @param num 行号
	 * @param date 日期字符串
	 * @return 错误信息，格式正确时为空串
	 */
	public String checkDate(String num, String date) {
		// Called only after the required check, so date is not blank.
		String result = "";
		SimpleDateFormat format = null;

	    format = new SimpleDateFormat("yyyy-MM-dd");
	    // With lenient parsing off, a day past the end of the month is rejected instead of rolling
	    // over.
	    format.setLenient(false);

	    try {
			format.parse(date);
		} catch (ParseException e) {
			this.reason = "模板汇总数据第" + num + "行数据过滤掉的原因是:日期输入错误";
			return this.reason;
		}


	    return result;
	}

	public static void main(String[] args) {
	}
}
