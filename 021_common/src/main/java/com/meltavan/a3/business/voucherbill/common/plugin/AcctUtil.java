package com.meltavan.a3.business.voucherbill.common.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.Context;
import com.meltavan.u3Common.busutil.ApUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 科目获取类
 */
public class AcctUtil {
	private static Log log = LogFactory.getLog(AcctUtil.class);
	/**
	 * Used by getAcctGUID(int, ...). BASIC tries the caller's setting with the plain field, then
	 * the basic setting with suffixes 1 to 3. ELSE tries the caller's setting with suffixes 1 to
	 * 3, then the plain basic field.
	 */
	private static int METHOD_OF_ELSE = 0; // 按供应商、客户、结算方式等科目设置顺序
	private static int METHOD_OF_BASIC = 1; // 按基本设置科目优先顺序走

	/**
	 * 供应商科目优先顺序 1.供应商科目设置 2.供应商分类科目设置 3.地区科目设置
	 */
	private static final String[][] AP_ACCOUNT_SEQ = {
			{ "供应商" },
			{ "供应商类别" },
			{ "供应商", "供应商类别" },
			{ "地区" }
	};
	/**
	 * 客户科目优先顺序
	 * 1.客户科目设置
	 * 2.客户分类科目设置
	 * 3.地区科目设置
	 */
	private static final String[][] AR_ACCOUNT_SEQ = { 
			{ "客户" },
			{ "客户类别" }, 
			{ "客户", "客户类别" }, 
			{ "地区" } 
	};

	/**
	 * 采购科目优先顺序
	 * 1.物品科目设置
	 * 2.物品分类科目设置
	 */
	private static final String[][] AP_ACCOUNT_M_SEQ = { 
			{ "物品" }, 
			{ "物品类别" }, 
			{ "物品", "物品类别" } };
	private static final String[][] AR_ACCOUNT_M_SEQ = { 
		{ "物品" }, 
		{ "物品类别" }, 
		{ "物品", "物品类别" } 
	};

	/**
	 * 按供应商、客户、结算方式等顺序取得科目
	 */
	private static String getElseAcctGUID(String acctSetTypeName, String cGUID, String field, String currentGUID) {
		// Missing inputs give "", while getLinerAcctGUID may give null.
		String result = "";
		if (acctSetTypeName == null || cGUID == null || field == null) {
			return result;
		}
		// A null currency means the native currency.
		if (currentGUID == null) {
			currentGUID = ApUtil.getNative();
		}
		DbSvr dbsvr = (DbSvr) Context.getBean("dbsvr");
		// 取得供应商、客户、物品科目集合
		if ("供应商".equals(acctSetTypeName) || "客户".equals(acctSetTypeName) || "物品".equals(acctSetTypeName)) {
			// Supplier, customer and material use an ordered lookup; every other setting type
			// reads a single row.
			result = getLinerAcctGUID(acctSetTypeName, cGUID, field, currentGUID);
		} else {
			// 非供应商、客户、物品等排列关系的科目 根据 科目设置名称和GUID从科目设置表中获取对应字段名称的科目GUID。
			List data = dbsvr.queryForList("business_a3scm_voucherbill.acctSetType", new Object[] { acctSetTypeName, cGUID });
			// Only the first row is used.
			if (data != null && !data.isEmpty() && ((Map) data.get(0)).get(field) != null) {
				result = ((Map) data.get(0)).get(field).toString();
			} else {
				log.debug("未找到该科目设置：<AcctSetTypeName:" + acctSetTypeName + ",cGUID:" + cGUID + ",field:" + field + ">");
			}
		}
		return result;
	}
	
	/**
	 * 获取有排列关系的供应商、客户、物品科目集合
	 * @param acctSetTypeName
	 * @param cGUID
	 * @param field
	 * @param currentGUID
	 * @return
	 */
	private static String getLinerAcctGUID(String acctSetTypeName, String cGUID, String field,String currentGUID){
		String[] acctSeqs = new String[0];
		String sqlName = null;
		String result = null;
		/**1、根据不同的acctSetTypeName（科目设置名称）获取供应商、客户、物品的科目顺序设置*/
		if ("供应商".equals(acctSetTypeName)) {
			
			// The preference value indexes a row of the sequence table. For example, "2" tries
			// supplier, then supplier class; "3" goes to the area tree. A null or non-numeric
			// value makes Integer.valueOf throw.
			acctSeqs = AP_ACCOUNT_SEQ[Integer.valueOf(Prefer.get("U3_AP_AccountSet"))];
			/**根据供应商GUID获取对应科目（供应商）、科目设置（供应商类别）、地区（类别）科目的GUID */
			sqlName = "u3_arap_voucher.APLinarAcct";
		} else if ("客户".equals(acctSetTypeName)) {
			
			acctSeqs = AR_ACCOUNT_SEQ[Integer.valueOf(Prefer.get("U3_AR_AccountSet"))];
			/**根据客户GUID获取对应科目（客户）、科目设置（客户类别）、地区（类别）科目的GUID */
			sqlName = "u3_arap_voucher.ARLinarAcct";
		} else if ("物品".equals(acctSetTypeName)) {
			// The field must contain "Pur" or "Sal", otherwise acctSeqs stays empty and
			// acctSeqs[0] throws. If it contains both, the sales sequence wins.
			if(field.contains("Pur")){
				acctSeqs = AP_ACCOUNT_M_SEQ[Integer.valueOf(Prefer.get("U3_AP_AccountSetM"))];
			}
			if(field.contains("Sal")){
				acctSeqs = AR_ACCOUNT_M_SEQ[Integer.valueOf(Prefer.get("U3_AR_AccountSetM"))];
			}
			/**根据物品GUID获取对应科目（物品）、科目设置（物品类别）科目的GUID */
			sqlName = "u3_arap_voucher.LinarAcct_M";
		}
		DbSvr dbsvr = DbSvr.getDbService(null);
		/**2、查询对应表 获取对应科目（供应商、客户、物品）、科目设置（供应商类别、客户类别、物品类别）、地区（地区类别）科目的GUID */
		if (!"地区".equals(acctSeqs[0])) {
			List l = dbsvr.queryForList(sqlName, new Object[] { cGUID });
			for (String name : acctSeqs) {//按顺序取第一个有效的科目
				String s = getAcctGUIDFromList(l, name, field);
				/**3、根据科目的多币别情况判断是否有效*/
				if (s != null && !"null".equalsIgnoreCase(s)
						&& isValid(s, currentGUID)) {
					result = s;
					break;
				}
			}
		} else {
			/**4、直接到地区表中获取对应的科目，直到顶级地区*/
			result = getAreaAcctGUID(dbsvr.queryForString("business_a3scm_voucherbill.AreaClass", new Object[] { cGUID }),
					field,currentGUID);
		}
		return result;
	}
	
	/**
	 * 获取地区的科目 如果对应地区id为空，则返回null seq为地区的科目 如果地区含有科目 并且有对应的科目 则返回对应的科目
	 * 否则 根据地区的父地区 再重复调用getAreaAcctGUID方法 (递归调用方法)
	 */
	private static String getAreaAcctGUID(String areaGUID, String seq, String currentGUID) {
		if (areaGUID == null) {
			return null;
		}
		DbSvr dbsvr = DbSvr.getDbService(null);
		// seq is concatenated as a column name, so it must be a column of AP_AcctSetLine.
		String result = dbsvr.getStringResult("select " + seq + " from AP_AcctSetLine where cCurrentGUID = ?",
				new Object[] { areaGUID });
		if (result != null && !"null".equalsIgnoreCase(result)
				&& isValid(result, currentGUID)) {
			return result;
		}
		// 当前没有对应科目 获取父类科目
		String pArea = dbsvr.getStringResult("select cParentID from CM_AreaClass where cGUID = ?",
				new Object[] { areaGUID });
		// Climbs the parent chain until a valid account is found or cParentID is null.
		return getAreaAcctGUID(pArea, seq,currentGUID);
	}

	/**
	 * 判断对应名称的科目在map中是否有对应科目字段的科目，有返回对应科目 没有返回null
	 */
	private static String getAcctGUIDFromList(List<Map> list, String acctName, String seq) {
		Object data = null;
		for (Map m : list) {
			// The first row whose setName matches wins; later rows with the same name are ignored.
			if (acctName.equals(m.get("setName"))) {
				data = m.get(seq);
				break;
			}
		}
		return data != null ? data.toString() : null;
	}

	/**
	 * 获取基本科目
	 */
	private static String getBasicAcctGUID(String seq) {
		// A null or empty field name returns "" without querying.
		if(seq==null||"".equals(seq)){
			return "";
		}
		/**获取基本科目设置  科目设置名称为 基本设置*/
		List data = ((DbSvr) Context.getBean("dbsvr")).queryForList("business_a3scm_voucherbill.acctSetTypeBasic",
				new Object[] { "基本设置" });
		if (data != null && !data.isEmpty() && ((Map) data.get(0)).get(seq) != null) {
			return ((Map) data.get(0)).get(seq).toString();
		}
		log.debug("未找到该基本科目设置：<field:" + seq + ">");
		// 没有对应科目直接返回
		return "";
	}
	/**
	 * 获取科目，按供应商、客户、结算方式等科目设置顺序，如果返回值为空，则按照基本科目设置顺序再取一次,如果仍为空，返回空白""
	 * @param acctSetName	科目设置名称
	 * @param cGUID			供应商、客户、结算方式等
	 * @param acctName		科目类型
	 * @return 		科目guid
	 */
	public static String getAcctGUID(String acctSetName, String cGUID, String acctName){
		// In the native path the account must have no currency of its own. Otherwise the basic
		// setting is tried, then "".
		String result = getElseAcctGUID(acctSetName, cGUID, acctName,ApUtil.getNative());
		if(!isNative(result)){//在本位币环境下判断科目为空.
			result = getBasicAcctGUID(acctName);
		}
		if(!isNative(result)){//在本位币环境下判断科目为空.
			result = "";
		}
		return result;
	}
	/**
	 * 按基本科目设置顺序走
	 * @param acctName		科目类型
	 * @param fcurrentGUID	币别guid
	 * @return
	 */
	private static String getFBasicAcctGUID(String acctName, String fcurrentGUID){
		// Tries acctName, then acctName1, 2 and 3; the first whose currency matches wins. For
		// example, "cAPAcctGUID_F" is tried, then "cAPAcctGUID_F1".
		String result=getBasicAcctGUID(acctName);
		/**本币科目1、2、3 为外币科目*/
		if (!isValid(result, fcurrentGUID)) {
			result = getBasicAcctGUID(acctName+"1");
		}
		if (!isValid(result, fcurrentGUID)) {
			result = getBasicAcctGUID(acctName+"2");
		}
		if (!isValid(result, fcurrentGUID)) {
			result = getBasicAcctGUID(acctName+"3");
		}
		if(!isValid(result, fcurrentGUID)){
			result = "";
		}
		return result;
	}
	
	/**
	 * 按供应商、客户、结算方式等顺序,按多币别顺序
	 * @param acctSetName	科目设置类型
	 * @param cGUID			供应商、客户、结算方式等
	 * @param acctName		科目类型
	 * @param fcurrentGUID外币种id	
	 * @return
	 */
	private static String getFElseAcctGUID(String acctSetName, String cGUID, String acctName, String fcurrentGUID){
		// Only the suffixed fields 1 to 3 are tried here; the plain field is not.
		String result = getElseAcctGUID(acctSetName, cGUID, acctName+"1",fcurrentGUID);
		
		if (!isValid(result, fcurrentGUID)) {
			result = getElseAcctGUID(acctSetName, cGUID, acctName+"2",fcurrentGUID);
		}
		if (!isValid(result, fcurrentGUID)) {
			result = getElseAcctGUID(acctSetName, cGUID, acctName+"3",fcurrentGUID);
		}
		
		if(!isValid(result, fcurrentGUID)){
			result = "";
		}
		return result;
	}
	/**
	 * 科目对应的币别是否有效
	 * @param glAccountGUID		科目
	 * @param currencyGUID		币别
	 * @return
	 */
	public static boolean isValid(String glAccountGUID, String currencyGUID){
		if (glAccountGUID == null || "".equals(glAccountGUID) 
				|| currencyGUID == null || "".equals(currencyGUID)) {
			return false;
		}
		Map map = ApUtil.loadMain("GL_Account", "cGUID", glAccountGUID);
		if(map == null || map.isEmpty()){
			return false;
		}
		// An account without a currency matches only the native currency. An account with a
		// currency matches only that currency's GUID.
		if(map.get("cCurGUID") == null && currencyGUID.equals(ApUtil.getNative())){//科目未设币别时，视为系统本位币。
			return true;
		}else{
			return currencyGUID.equals(map.get("cCurGUID"));
		}
	}
	/**
	 * 本币是否有效
	 * @param glAccountGUID
	 * @return
	 */
	public static boolean isNative(String glAccountGUID){
		if ( glAccountGUID == null || "".equals(glAccountGUID)) {
			return false;
		}
		Map map = ApUtil.loadMain("GL_Account", "cGUID", glAccountGUID);		
		if(map == null || map.isEmpty()){
			return false;
		}
		// True only for an existing account with no currency; the current currency is not checked.
		if(map.get("cCurGUID") == null){//科目未设币别时，视为系统本位币。
			return true;
		}
		return false;
	}
	/**
	 * 按指定方式获取外币科目,如果仍为空，返回空白""
	 * @param method		METHOD_OF_ELSE 按供应商、客户、结算方式等科目设置顺序  METHOD_OF_BASIC 按基本科目设置顺序走
	 * @param acctSetName	科目设置名称
	 * @param cGUID			供应商、客户、结算方式等
	 * @param acctName		科目类型
	 * @param fcurrencyGUID	币别guid
	 * @return 		科目guid
	 */
	public static String getAcctGUID(int method, String acctSetName, String cGUID, String acctName, String fcurrencyGUID){
		if (method == METHOD_OF_BASIC) {
			String result = getElseAcctGUID(acctSetName, cGUID, acctName,fcurrencyGUID);
			if(!isValid(result, fcurrencyGUID)){//判断币别相同
				result = getFBasicAcctGUID(acctName, fcurrencyGUID);
			}
			return result;
		}else if (method == METHOD_OF_ELSE) {
			String result = getFElseAcctGUID(acctSetName, cGUID, acctName, fcurrencyGUID);
			if(!isValid(result, fcurrencyGUID)){//判断币别相同
				result = getBasicAcctGUID(acctName);
			}
			if(!isValid(result, fcurrencyGUID)){//判断币别相同
				result = "";
			}
			return result;
		}
		// Any other method value returns "".
		return "";
	}
	/**
	 * 汇兑损益科目
	 * @return
	 */
	public static String getExcAcct(){
		
		return  getBasicAcctGUID("cExcAcctGUID");
	}
	
	/**
	 * 现金折扣科目
	 * @return
	 */
	public static String getDiscAcct(){
		
		return  getBasicAcctGUID("cDiscAcctGUID");
	}

	/**
	 * 获取采购科目
	 * @param cmaterialGUID 物品id
	 * @return acctGUID 
	 */
	public static String getPurAcct(String cmaterialGUID){
		return getAcctGUID("物品", cmaterialGUID, "cPurAcctGUID");
	}
	
	/**
	 * 获取采购税科目
	 * @param cmaterialGUID 物品id
	 * @return acctGUID 
	 */
	public static String getPurTaxAcct(String cmaterialGUID){
		return getAcctGUID("物品", cmaterialGUID, "cPurTaxAcctGUID");
	}

	/**
	 * 获取销售科目
	 * @param cmaterialGUID 物品id
	 * @return acctGUID 
	 */
	public static String getSalAcct(String cmaterialGUID){
		return getAcctGUID("物品",cmaterialGUID, "cSalAcctGUID");
	}
	
	/**
	 * 获取销售税科目
	 * @param cmaterialGUID 物品id
	 * @return acctGUID 
	 */
	public static String getSalTaxAcct(String cmaterialGUID){
		return getAcctGUID("物品", cmaterialGUID, "cSalTaxAcctGUID");
	}
	
	/**
	 * 获取应付科目
	 * @param supGUID 供应商id
	 * @return acctGUID 
	 */
	private static String getNApAcct(String supGUID){
		return getAcctGUID("供应商", supGUID, "cAPAcctGUID");
	}
	
	/**
	 * 获取应付科目,外币
	 * @param supGUID 供应商id
	 * @return acctGUID 
	 */
	private static String getFApAcct(String supGUID, String fcurrentGUID){
		return getAcctGUID(METHOD_OF_BASIC, "供应商", supGUID, "cAPAcctGUID_F", fcurrentGUID);
	}
	/**
	 * 获取应付科目
	 * 
	 * @param supGUID 供应商id
	 * @param fcurrentGUID 外币币种    
	 * @return acctGUID 
	 */
	public static String getApAcct(String supGUID, String fcurrentGUID){
		// A null currency gives "". The native currency takes the native path; any other currency
		// takes the foreign path by BASIC order. The same applies to the sibling getters below.
		if (fcurrentGUID == null) return "";
		if(fcurrentGUID.equals(ApUtil.getNative())){
			return getNApAcct(supGUID);
		}
		return getFApAcct(supGUID, fcurrentGUID);
	}
	
	/**
	 * 获取预付科目
	 * @param supGUID 供应商id
	 * @return acctGUID 
	 */
	private static String getNAdvApAcct(String supGUID){
		return getAcctGUID("供应商", supGUID, "cAPAdvAcctGUID");
	}
	
	/**
	 * 获取预付科目,外币
	 * @param supGUID 供应商id
	 * @return acctGUID 
	 */
	private static String getFAdvApAcct(String supGUID, String fcurrentGUID){
		return getAcctGUID(METHOD_OF_BASIC, "供应商", supGUID, "cAPAdvAcctGUID_F", fcurrentGUID);
	}
	
	/**
	 * 获取预付科目
	 * 
	 * @param supGUID 供应商id
	 * @param fcurrentGUID 外币币种    
	 * @return acctGUID 
	 */
	public static String getAdvApAcct(String supGUID, String fcurrentGUID){
		if (fcurrentGUID == null) return "";
		if(fcurrentGUID.equals(ApUtil.getNative())){
			return getNAdvApAcct(supGUID);
		}
		return getFAdvApAcct(supGUID, fcurrentGUID);
	}
	
	/**
	 * 获取应收科目
	 * @param cusGUID 客户id
	 * @return acctGUID 
	 */
	private static String getNArAcct(String cusGUID){
		return getAcctGUID("客户", cusGUID, "cARAcctGUID");
	}
	
	/**
	 * 获取应收科目,外币
	 * @param cusGUID 客户id
	 * @return acctGUID 
	 */
	private static String getFArAcct(String cusGUID, String fcurrentGUID){
		return getAcctGUID(METHOD_OF_BASIC, "客户", cusGUID, "cARAcctGUID_F", fcurrentGUID);
	}
	
	/**
	 * 获取应收科目
	 * 
	 * @param cusGUID 客户id
	 * @param fcurrentGUID 外币币种    
	 * @return acctGUID 
	 */
	public static String getArAcct(String cusGUID, String fcurrentGUID){
		if (fcurrentGUID == null) return "";
		if(fcurrentGUID.equals(ApUtil.getNative())){
			return getNArAcct(cusGUID);
		}
		return getFArAcct(cusGUID, fcurrentGUID);
	}
	
	/**
	 * 获取预收科目
	 * @param cusGUID 客户id
	 * @return acctGUID 
	 */
	private static String getNAdvArAcct(String cusGUID){
		return getAcctGUID("客户", cusGUID, "cARAdvAcctGUID");
	}
	
	
	/**
	 * 获取预收科目,外币
	 * @param cusGUID 客户id
	 * @return acctGUID 
	 */
	private static String getFAdvArAcct(String cusGUID, String fcurrentGUID){
		return getAcctGUID(METHOD_OF_BASIC, "客户", cusGUID, "cARAdvAcctGUID_F", fcurrentGUID);
	}
	
	
	/**
	 * 获取预收科目
	 * 
	 * @param cusGUID 客户id
	 * @param fcurrentGUID 外币币种    
	 * @return acctGUID 
	 */
	public static String getAdvArAcct(String cusGUID, String fcurrentGUID){
		if (fcurrentGUID == null) return "";
		if(fcurrentGUID.equals(ApUtil.getNative())){
			return getNAdvArAcct(cusGUID);
		}
		return getFAdvArAcct(cusGUID, fcurrentGUID);
	}
	
	/**
	 * 获取结算科目
	 * @param settleGUID 结算方式guid
	 * @return acctGUID 
	 */
	private static String getNSettleAcct(String settleGUID){
		return getAcctGUID("结算方式", settleGUID, "cSettleAcctGUID");
	}
	
	/**
	 * 获取结算科目,外币
	 * @param settleGUID 结算方式guid
	 * @param fcurrentGUID 外币币种
	 * @return acctGUID 
	 */
	private static String getFSettleAcct(String settleGUID, String fcurrentGUID){
		// Settlement accounts in a foreign currency use ELSE order, unlike supplier and customer
		// accounts.
		return getAcctGUID(METHOD_OF_ELSE, "结算方式", settleGUID, "cSettleAcctGUID", fcurrentGUID);
	}
	
	/**
	 * 获取结算科目
	 * 
	 * @param settleGUID 结算方式guid
	 * @param fcurrentGUID 币种
	 * @return acctGUID 
	 */
	public static String getSettleAcct(String settleGUID, String fcurrentGUID){
		if (fcurrentGUID == null) return "";
		if (fcurrentGUID.equals(ApUtil.getNative())) {
			return getNSettleAcct(settleGUID);
		}
		return getFSettleAcct(settleGUID, fcurrentGUID);
	}
	
	/**
	 * 获取运费采购科目
	 * @param feeGUID 费用guid
	 * @return acctGUID 
	 */
	public static String getCarriagePurAcct(String feeGUID){
		// Freight accounts use the "费用" setting type, so a single row is read rather than an
		// ordered lookup.
		return getAcctGUID("费用", feeGUID, "cPurAcctGUID");
	}
	
	/**
	 * 获取运费采购税科目
	 * @param feeGUID 费用guid
	 * @return acctGUID 
	 */
	public static String getCarriagePurTaxAcct(String feeGUID){
		return getAcctGUID("费用", feeGUID, "cPurTaxAcctGUID");
	}
}
