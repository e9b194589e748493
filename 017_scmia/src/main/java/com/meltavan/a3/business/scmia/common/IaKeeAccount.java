/*
 * Posts one inventory bill line into the cost-accounting tables. getPriceMap works out the unit
 * price, quantity and amount for the line. insertSubsidiaryData then writes that result to
 * IA_SubsidiaryLedger, hands it to IaKeeAssistant, folds it into the IA_GeneralLedger balance for
 * the store and material, and runs the posting-flag statements for the bill line. Callers should
 * pass the map returned by getPriceMap as insertSubsidiaryData's priceMap, since the later steps
 * read its iInQTY, iInUnitPrice, iInAMT, iSelfPriceFlag and iSpecialAcct keys. All methods share
 * the injected DbSvr, and the costing options and login date are read once into constDataMap at
 * construction; blue records (iRSFlag 1) go to the inbound columns and others to the outbound
 * columns.
 */
package com.meltavan.a3.business.scmia.common;

import com.meltavan.a3.business.scmia.process.CommonUtility;
import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.util.StringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

/**
 * 记账入口方法
 */
public class IaKeeAccount {

    /**
     * Database service used for every query and write in this class; it is set only by the
     * constructor.
     */
    private DbSvr dbsvr = null;
    /**
     * Filled once by the constructor, so an instance keeps the login date and preferences as they
     * were when it was created.
     */
    private Map<String, Object> constDataMap = null;//iYear、iMonth、currDate及核算方式选项
    
    /**
     * The constant map is built eagerly, so the preferences and the login date must be readable at
     * the moment the object is created.
     */
    public IaKeeAccount(DbSvr dbsvr) {
    	this.dbsvr = dbsvr;
    	constDataMap = getConstDataMap();
    }
    
    /**
     * The three costing preferences are stored as empty strings when unset, so later lookups such
     * as the InStkCost fallback in getPriceMap never receive null. iYear and iMonth are put in as
     * 0 and are written as they are into the ledger rows when this map is passed on. currDate is
     * the login date as a string and becomes dAccountDate in the subsidiary ledger.
     */
    public Map<String, Object> getConstDataMap() {
    	Map<String, Object> constMap = new HashMap<String, Object>();
        String InStkCost = Prefer.get("A3_SC_StkInCost");//入库核算方式
        String RedOutStkCost = Prefer.get("A3_SC_RedStkOutCost");//红字出库计价方式
        String ZeroCost = Prefer.get("A3_SC_StkOutNoCost");//出库无核算方式
        int iYear = 0;
        int iMonth = 0;
        String currDate = DateUtil.date2Str(SecurityService.getLoginDate());
        constMap.put("iYear", iYear);
        constMap.put("iMonth", iMonth);
        constMap.put("currDate", currDate);
        constMap.put("InStkCost", InStkCost == null ? "" : InStkCost);
        constMap.put("RedOutStkCost", RedOutStkCost == null ? "" : RedOutStkCost);
        constMap.put("ZeroCost", ZeroCost == null ? "" : ZeroCost);
        return constMap;
    }
    
    /**
     * 更新总账
     * @param params
     * @param inValues 入账价格、金额、自由项信息
     * @param constData
     * @return
     */
    public boolean updateGeneralLedger(Map params, Map inValues, Map constData) {
        // Missing flags fall back to a blue (1), non-adjusting (0) posting; any iRSFlag other than
        // 1 is handled as red below.
        Number iRSFlag = params.get("iRSFlag") == null ? 1 : (Number) params.get("iRSFlag");//红蓝标志，默认为1
        Number iAdjust = params.get("iAdjust") == null ? 0 : (Number) params.get("iAdjust");//是否调整标志，不调整0，调整1，默认0为不调整
        //此处的入库数量信息的精度处理
        BigDecimal iInQTY = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
        //非调整单取的是通过计算出来的数量
        if (iAdjust.intValue() == 0) {
        	// Only ordinary postings take the computed quantity from inValues. An adjustment keeps
        	// iInQTY at zero, so it moves the stored amounts but leaves every quantity column
        	// unchanged: a blue adjustment of 20 on a balance of 10 units worth 100 gives 10 units
        	// worth 120 at a unit price of 12.
        	iInQTY = (inValues.get("iInQTY") == null ? BigDecimal.ZERO : (BigDecimal) inValues.get("iInQTY")).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
        } 
        //调整单是存货调整单单据上面的数量，默认为0
        BigDecimal iInAMT = (inValues.get("iInAMT") == null ? BigDecimal.ZERO : (BigDecimal) inValues.get("iInAMT")).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);

        Map map = new HashMap();
        // Looks up the existing ledger row for this store and material; only the first row
        // returned is used.
        map = dbsvr.queryFirstRow("business_a3scm_iaKeeAcc_generalLedger.getGenHisData", new Object[]{params.get("cStoreGUID"), params.get("cMatGUID")});
        if (map != null && !map.isEmpty()) {
        	// Stored values are parsed through toString so any numeric column type is accepted,
        	// with null read as 0, then scaled to the shared BigDecimal scale.
        	BigDecimal OldIInQTY = new BigDecimal(map.get("iInQTY") == null ? "0" : map.get("iInQTY").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
        	BigDecimal OldIInAMT = new BigDecimal(map.get("iInAMT") == null ? "0" : map.get("iInAMT").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
        	BigDecimal OldIOutQTY = new BigDecimal(map.get("iOutQTY") == null ? "0" : map.get("iOutQTY").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
        	BigDecimal OldIOutAMT = new BigDecimal(map.get("iOutAMT") == null ? "0" : map.get("iOutAMT").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
        	BigDecimal OldIQTY = new BigDecimal(map.get("iQTY") == null ? "0" : map.get("iQTY").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
        	BigDecimal OldIAMT = new BigDecimal(map.get("iAMT") == null ? "0" : map.get("iAMT").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
        	BigDecimal OldIUnitPrice = new BigDecimal(map.get("iUnitPrice") == null ? "0" : map.get("iUnitPrice").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
        	
        	// Normalizes the stored figures with the plugin's quantity, amount and price formats
        	// before they are combined with the new entry.
        	OldIInQTY = OutputFormatPlugin.getFmBdQTY(OldIInQTY);
        	OldIInAMT = OutputFormatPlugin.getFmBdAMT(OldIInAMT);
        	OldIOutQTY = OutputFormatPlugin.getFmBdQTY(OldIOutQTY);
        	OldIOutAMT = OutputFormatPlugin.getFmBdAMT(OldIOutAMT);
        	OldIQTY = OutputFormatPlugin.getFmBdQTY(OldIQTY);
        	OldIAMT = OutputFormatPlugin.getFmBdAMT(OldIAMT);
        	OldIUnitPrice = OutputFormatPlugin.getFmBdPrice(OldIUnitPrice);
        	
        	BigDecimal newIQTY = BigDecimal.ZERO;//重新计算结存数量时用
        	BigDecimal newIAMT = BigDecimal.ZERO;//重新计算结存数量时用
        	// Worked example: a stored balance of 10 units worth 100 plus a blue entry of 5 units
        	// worth 60 gives iInQTY +5, iInAMT +60 and a new balance of 15 units worth 160. A red
        	// entry of 4 units worth 40 instead adds to iOutQTY and iOutAMT and leaves 6 units
        	// worth 60.
        	if (iRSFlag.intValue() == 1) {//蓝字记录，入库扩大，所有项数量、金额累加
        		OldIInQTY = OldIInQTY.add(iInQTY);
        		OldIInAMT = OldIInAMT.add(iInAMT);
        		newIQTY = OldIQTY.add(iInQTY);
        		newIAMT = OldIAMT.add(iInAMT);
        	} else {//红字记录，入库扩大，不变；出库扩大，所有和出库相关的数量、金额累加
        		OldIOutQTY = OldIOutQTY.add(iInQTY);
        		OldIOutAMT = OldIOutAMT.add(iInAMT);
        		newIQTY = OldIQTY.subtract(iInQTY);
        		newIAMT = OldIAMT.subtract(iInAMT);
        	}
        	
            //重新计算单价
            if (OutputFormatPlugin.compare(newIQTY.abs(), 0, "qty") > 0) {
            	// divide with only a rounding mode keeps the scale of newIAMT. So 160 / 15 rounds
            	// half-up to about 10.67 at that scale before getFmBdPrice formats it, and the red
            	// example gives 60 / 6 = 10.
            	OldIUnitPrice = newIAMT.divide(newIQTY, RoundingMode.HALF_UP);
            }
            // Formats every figure again after the arithmetic so the written values carry the
            // plugin's output precision.
            OldIInQTY = OutputFormatPlugin.getFmBdQTY(OldIInQTY);
            OldIInAMT = OutputFormatPlugin.getFmBdAMT(OldIInAMT);
            OldIOutQTY = OutputFormatPlugin.getFmBdQTY(OldIOutQTY);
            OldIOutAMT = OutputFormatPlugin.getFmBdAMT(OldIOutAMT);
            newIQTY = OutputFormatPlugin.getFmBdQTY(newIQTY);
            newIAMT = OutputFormatPlugin.getFmBdAMT(newIAMT);
            OldIUnitPrice = OutputFormatPlugin.getFmBdPrice(OldIUnitPrice);
            
			 // The order here must match the column list given to define below. cTimeStamp is
			 // refreshed with the current nanoTime on every write.
			 Object[] values = {OldIInQTY, OldIInAMT, OldIOutQTY, OldIOutAMT, newIQTY, newIAMT, OldIUnitPrice, String.valueOf(System.nanoTime())};
             // The update targets the existing row by its cGUID, so only that one ledger row
             // changes.
             Object[] var = {map.get("cGUID")};
             Crud crud = new Crud("IA_GeneralLedger");
             crud.define("iInQTY;iInAMT;iOutQTY;iOutAMT;iQTY;iAMT;iUnitPrice;cTimeStamp", values);
             crud.defineCondition("cGUID", var);
             Eso eso = crud.getUpdateEso();
             
             dbsvr.execute(eso);

        } else {//无总账记录，新增
        	// With no stored row the balance starts from zero, so a blue entry becomes the whole
        	// balance and a red entry leaves a negative one. For example, red 3 units worth 30
        	// gives iQTY -3, iAMT -30 and a price of -30 / -3 = 10.
        	BigDecimal OldIInQTY = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
        	BigDecimal OldIInAMT = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
        	BigDecimal OldIOutQTY = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
        	BigDecimal OldIOutAMT = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
        	BigDecimal iQTY = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
        	BigDecimal iAMT = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
        	BigDecimal OldIUnitPriceTmp = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
        	if (iRSFlag.intValue() == 1) {
        		OldIInQTY = OldIInQTY.add(iInQTY);
        		OldIInAMT = OldIInAMT.add(iInAMT);
        		iQTY = iQTY.add(iInQTY);
        		iAMT = iAMT.add(iInAMT);
        	} else {
        		OldIOutQTY = OldIOutQTY.add(iInQTY);
        		OldIOutAMT = OldIOutAMT.add(iInAMT);
        		iQTY = iQTY.subtract(iInQTY);
        		iAMT = iAMT.subtract(iInAMT);
        	}
            //重新计算单价
            if (OutputFormatPlugin.compare(iQTY.abs(), 0, "qty") > 0) {
            	OldIUnitPriceTmp = iAMT.divide(iQTY, RoundingMode.HALF_UP);
            }else{
            	OldIUnitPriceTmp = BigDecimal.ZERO;
            }
            OldIInQTY = OutputFormatPlugin.getFmBdQTY(OldIInQTY);
            OldIInAMT = OutputFormatPlugin.getFmBdAMT(OldIInAMT);
            OldIOutQTY = OutputFormatPlugin.getFmBdQTY(OldIOutQTY);
            OldIOutAMT = OutputFormatPlugin.getFmBdAMT(OldIOutAMT);
            iQTY = OutputFormatPlugin.getFmBdQTY(iQTY);
            iAMT = OutputFormatPlugin.getFmBdAMT(iAMT);
            OldIUnitPriceTmp = OutputFormatPlugin.getFmBdPrice(OldIUnitPriceTmp);

            // The new row gets a fresh key from SimpleKey and the year and month from constData.
            // The values are positional and must follow the column list on the define call below.
            Object[] values = {SimpleKey.getInstance().genKey(),
            		params.get("cStoreGUID"),
            		params.get("cMatGUID"),
            		constData.get("iYear"),
            		constData.get("iMonth"),
            		OldIInQTY,
            		OldIInAMT,
            		OldIOutQTY,
            		OldIOutAMT,
            		iQTY,
            		iAMT,
            		OldIUnitPriceTmp,
            		params.get("cStoreGroupGUID"),
            		String.valueOf(System.nanoTime())};
            Crud crud = new Crud("IA_GeneralLedger");
            crud.define("cGUID;cStoreGUID;cMatGUID;iYear;iMonth;iInQTY;iInAMT;iOutQTY;iOutAMT;iQTY;iAMT;iUnitPrice;cStoreGroupGUID;cTimeStamp", values);
            Eso eso = crud.getInsertEso();

            dbsvr.execute(eso);
        }

        // Returns true on every path that completes; no result of the database calls is inspected
        // here.
        return true;
    }
    
    /**
     * 获取价格
     * @param params
     * @return
     */
    public Map<String, Object> getPriceMap(Map params) {
        // Absent flags default to blue (1), not red (0), calculation way 0, not adjusting (0) and
        // manually entered (0).
        Number iRSFlag = params.get("iRSFlag") == null ? 1 : (Number) params.get("iRSFlag");//红蓝标志
        Number iRedFlag = params.get("iRedFlag") == null ? 0 : (Number) params.get("iRedFlag");//是否红字，默认不是
        Number iCalWay = params.get("iCalWay") == null ? 0 : (Number) params.get("iCalWay");//计价方式
        Number iAdjust = params.get("iAdjust") == null ? 0 : (Number) params.get("iAdjust");//是否调整标志，不调整0，调整1，默认0为不调整
        Number iAuto = params.get("iAuto") == null ? 0 : (Number) params.get("iAuto");//是否自制标志，自己录入0，系统生成1，默认0为自己录入
        
        Map<String, Object> scMap = new HashMap();
        // Ordinary bills get their price from IaKeeCost, with the branch chosen by the flags.
        // iRSFlag 0 with iRedFlag 1 goes to the red-outbound costing, iRSFlag 1 goes to the blue
        // inbound lookup, and every other combination goes to the outbound costing.
        if (iAdjust.intValue() == 0) {
        	IaKeeCost kc = new IaKeeCost(dbsvr);
            if (iRSFlag.intValue() == 0 && iRedFlag.intValue() == 1) {//红字出库
            	scMap = kc.getRedOutStkCost(params, constDataMap);
            } else if (iRSFlag.intValue() == 0 && iRedFlag.intValue() == 1 && iCalWay.intValue() == 4) {//生产领料出库
            	//生产领料出库只考虑出库价格策略、无核算这两种计价方式
            } else {
                if (iRSFlag.intValue() == 1) {//蓝字入库
                	scMap = kc.getBlueQRPrice(params);
                	// When the blue lookup yields no iInUnitPrice, the price is looked up again
                	// using the inbound costing preference read at construction, which is an empty
                	// string when unset.
                	if(!scMap.containsKey("iInUnitPrice")){//蓝字未找到数据，从计价方式基础信息表中取值
                		scMap = kc.getInUnitPrice(params, (String) constDataMap.get("InStkCost"));
                	}
                } else {
                	scMap = kc.getOutStkCost(params, constDataMap);//出库
                }
            }
            if(!scMap.containsKey("iInUnitPrice")){
        	}
        } else {
        	// Adjustment bills skip the cost lookup. iSelfPriceFlag is 1 for a manually entered
        	// adjustment and 0 for a system-generated one. iInUnitPrice is stored as null so that
        	// the key exists and the check below does not throw.
        	if (iAdjust.intValue() == 1 && iAuto.intValue() == 0) {
        		scMap.put("iSelfPriceFlag", 1);
        	} else if (iAdjust.intValue() == 1 && iAuto.intValue() == 1) {
        		scMap.put("iSelfPriceFlag", 0);
        	}
        	scMap.put("iInUnitPrice", null);//即没有策略或方式，也没有价格
        }
        //根据计价方式返回的结果中没有iInUnitPrice(获取不到单位成本),提示无法核算
        if(!scMap.containsKey("iInUnitPrice")){
        	String billCode = params.get("cBillCode") == null ? "" : params.get("cBillCode").toString().trim();
        	String billType = params.get("cBillType") == null ? "" : params.get("cBillType").toString().trim();
        	String matname =params.get("cMatName") == null ? "" : params.get("cMatName").toString().trim();
        	String matcode =params.get("cMatCode") == null ? "" : params.get("cMatCode").toString().trim();
        	String billName = dbsvr.queryForString("business_a3scm_ia_iaKeeAcc_in.getBillTypeName",new Object[]{billType});
        	if(billName == null || StringUtil.isBlank(billName)){
        		billName = "单据";
        	}
        	throw new CodeException("business_a3scm_ia_keeAcc.cannotcheck", new String[]{billCode, billName, matname, matcode});
        }
        BigDecimal iInQTY;
        BigDecimal iInAMT;
        // For ordinary bills the quantity comes from params, which must then hold iInQTY. The
        // amount is chosen according to where the price came from.
        if (iAdjust.intValue() == 0) {//不是调整单才写价格
        	String cStkLineGUID = params.get("cStkLineGUID") == null ? "" : params.get("cStkLineGUID").toString();
            BigDecimal iInQTYOld = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
            BigDecimal iInAMTOld = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
            BigDecimal iInUnitPriceOld = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
            BigDecimal iInUnitPrice = OutputFormatPlugin.getFmBdPrice(scMap.get("iInUnitPrice").toString());
            iInQTY = OutputFormatPlugin.getFmBdQTY(params.get("iInQTY").toString());
            String priceAttr = (scMap.get("PriceAttr") == null) ? "" : scMap.get("PriceAttr").toString(); //价格属性
            // The bill's own amount is used for a blue line whose params carry iInAMT, or for an
            // outbound line whose costing returned PriceAttr OutPrice in any letter case. Bills of
            // type 030 then also get their line updated with that price and amount.
            if ((iRSFlag.intValue() == 1 && params.get("iInAMT") != null) 
            		|| (iRSFlag.intValue() == 0 && "OutPrice".equalsIgnoreCase(priceAttr))) {
            	//蓝字入库时用户手工输入了单据金额,则金额使用用户输入值
            	//出库价格属性为OutPrice时，金额也使用单据上的金额
            	iInAMT = OutputFormatPlugin.getFmBdAMT(params.get("iInAMT").toString());
            	if (params.get("cBillType").equals("030")) {
            		//更新单据的行信息
            		CommonUtility.update(cStkLineGUID, iInUnitPrice, iInAMT, true);
            	}
            }
            else {//其余都用 金额=数量*单价
            	// Otherwise the amount supplied by the costing result is used, or else price times
            	// quantity: for example 2.5 × 4 = 10 before amount formatting.
            	if (scMap.containsKey("iInAMT")) {//stkline的相关入方金额
            		iInAMT = OutputFormatPlugin.getFmBdAMT(scMap.get("iInAMT").toString());
            	} else {
            		iInAMT = OutputFormatPlugin.getFmBdAMT(iInUnitPrice.multiply(iInQTY));
            	}
                // The bill line is written back only when a line GUID was given and the price
                // attribute is not ZeroPrice.
                if (!"".equalsIgnoreCase(cStkLineGUID) && !"ZeroPrice".equalsIgnoreCase(priceAttr)) {
                  //更新单据的行信息
                  CommonUtility.update(cStkLineGUID, iInUnitPrice, iInAMT, true);
                }
            }
        } else {
        	//调整单，记账方式时，写真正调整的金额
        	iInQTY = null;
        	// Adjustments post only an amount. iInQTY is null, which updateGeneralLedger does not
        	// read for adjustments, and iInAMT is the bill's amount or 0.
        	iInAMT = OutputFormatPlugin.getFmBdAMT(new BigDecimal(params.get("iInAMT") == null ? "0" : params.get("iInAMT").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP));
        }

        // The returned map keeps whatever the costing step added and ends with iInQTY and iInAMT,
        // which saveSubsidiary and updateGeneralLedger read.
        scMap.put("iInQTY", iInQTY);
        scMap.put("iInAMT", iInAMT);
        return scMap;
    }
    
    /**
     * 更新标志
     * @param params
     */
    public void updateStkSetAdjAfterSaveSubsidiary(Map params) {
        //更新标志
        Number iAdjust = params.get("iAdjust") == null ? 0 : (Number) params.get("iAdjust");//是否调整标志
        // A missing line GUID is sent as an empty string. The same GUID goes to both statements of
        // each branch, the second time twice, alongside the poster id and the login date.
        String cStkLineGUID = params.get("cStkLineGUID") == null ? "" : (String) params.get("cStkLineGUID");//行guid
        String currDate = DateUtil.date2Str(SecurityService.getLoginDate());
        String cPosterGUID = SecurityService.getId();

        // iAdjust 0 runs the statements for ordinary bill lines; any other value runs those for
        // adjustment lines.
        if (iAdjust.intValue() == 0) {//普通单据
        	//更新对应存货发出单上的记账人、是否已记账、记账时间，按行记录更新
        	dbsvr.execute("business_a3scm_ia_iaKeeAcc_out.upStkLineAcctFlag", new Object[]{cStkLineGUID});
        	dbsvr.execute("business_a3scm_ia_iaKeeAcc_out.upStkAcctFlag", new Object[]{cPosterGUID, currDate, cStkLineGUID, cStkLineGUID});
        } else {//存货调整
        	//更新对应存货调整单上的记账人、是否已记账、记账时间
        	dbsvr.execute("business_a3scm_ia_iaKeeAcc_out.upAdjustLineAcctFlag", new Object[]{cStkLineGUID});
        	dbsvr.execute("business_a3scm_ia_iaKeeAcc_out.upAdjustAcctFlag", new Object[]{cPosterGUID, currDate, cStkLineGUID, cStkLineGUID});
        }
    }
    
    /**
     * 保存子分类账表
     *
     * 插入：往子分类账中插入数据，蓝字记入方，否则记出方
     * @param params
     * @return
     */
    public String saveSubsidiary(Map params, Map priceMap, Map constData) {
    	// The new row's key is generated here and returned, so the caller can link the assistant
    	// ledger records to this entry.
    	String cGUID = SimpleKey.getInstance().genKey();
        Number iRSFlag = params.get("iRSFlag") == null ? 1 : (Number) params.get("iRSFlag");//红蓝标志，默认为1
        String cBusType = params.get("cBusType") == null ? null : (String) params.get("cBusType").toString().trim();
        String cBillType = params.get("cBillType") == null ? null : (String) params.get("cBillType").toString().trim();
        // iSpecialAcct defaults to 0; when priceMap does carry a value, its text must parse as an
        // int or Integer.parseInt throws.
        int iSpecialAcct = priceMap.get("iSpecialAcct") == null ? 0 : Integer.parseInt(priceMap.get("iSpecialAcct").toString());
        
        // Values are positional: each entry lines up with one name in the column lists below, so
        // adding a column means changing this array and both lists together.
        Object[] sValues = {cGUID,
        		params.get("cHeadGUID"),
        		constData.get("iYear"),
        		constData.get("iMonth"),
        		constData.get("currDate"),
        		cBusType,
        		params.get("cBillCode"),
        		params.get("cStkLineGUID"),
        		params.get("cJustGUID"),
        		params.get("dDate"),
        		cBillType,
        		params.get("cPTGUID"),
        		params.get("cSTGUID"),
        		params.get("cStoreGUID"),
        		params.get("cDeptGUID"),
        		params.get("cMatGUID"),
        		params.get("cIOTypeGUID"),
        		params.get("cSupGUID"),
        		params.get("cCustGUID"),
        		params.get("cEmpGUID"),
        		params.get("cHandlerGUID"),
        		priceMap.get("iInQTY"),
        		priceMap.get("iInUnitPrice"),
        		priceMap.get("iInAMT"),
        		params.get("cBatchGUID"),
        		SecurityService.getId(),
        		params.get("cCreatorGUID"),
        		params.get("cRemark"),
        		params.get("cHeadRemark"),
        		params.get("cDefine1"),
        		params.get("cDefine2"),
        		params.get("cDefine3"),
        		params.get("cDefine4"),
        		params.get("cDefine5"),
        		params.get("cDefine6"),
        		params.get("cDefine7"),
        		params.get("cDefine8"),
        		params.get("cDefine9"),
        		params.get("cDefine10"),
        		params.get("cDefine11"),
        		params.get("cDefine12"),
        		params.get("cDefine13"),
        		params.get("cDefine14"),
        		params.get("cDefine15"),
        		params.get("cDefine16"),
        		params.get("cDefine17"),
        		params.get("cDefine18"),
        		params.get("cDefine19"),
        		params.get("cDefine20"),
        		params.get("cFree1"),
        		params.get("cFree2"),
        		params.get("cFree3"),
        		params.get("cFree4"),
        		params.get("cFree5"),
        		params.get("cFree6"),
        		params.get("cFree7"),
        		params.get("cFree8"),
        		params.get("cFree9"),
        		params.get("cFree10"),
        		params.get("cLineDefine1"),
        		params.get("cLineDefine2"),
        		params.get("cLineDefine3"),
        		params.get("cLineDefine4"),
        		params.get("cLineDefine5"),
        		params.get("cLineDefine6"),
        		params.get("cLineDefine7"),
        		params.get("cLineDefine8"),
        		params.get("cLineDefine9"),
        		params.get("cLineDefine10"),
        		params.get("cLineDefine11"),
        		params.get("cLineDefine12"),
        		params.get("cLineDefine13"),
        		params.get("cLineDefine14"),
        		params.get("cLineDefine15"),
        		params.get("cLineDefine16"),
        		params.get("cLineDefine17"),
        		params.get("cLineDefine18"),
        		params.get("cLineDefine19"),
        		params.get("cLineDefine20"),
        		params.get("cItemClassGUID"),
        		params.get("cItemGUID"),
        		params.get("bIsSale"),
        		params.get("iRSFlag"),
        		priceMap.get("iSelfPriceFlag"),
        		params.get("bSVAFlag"),
        		iSpecialAcct,
        		params.get("cInvCode"),
        		params.get("cProductID"),
                String.valueOf(System.nanoTime())};
        Crud crud = new Crud("IA_SubsidiaryLedger");
        // Both lists are identical except for three columns. A blue row puts the priceMap
        // quantity, price and amount in the iIn columns, and any other flag puts the same three
        // values in the iOut columns.
        if (iRSFlag.intValue() == 1) { //蓝字
            crud.define("cGUID;cHeadGUID;iYear;iMonth;dAccountDate;cBusType;cBillCode;cStkLineGUID;cJustGUID;dDate;cBillType;cPTGUID;cSTGUID;"
                    + "cStoreGUID;cDeptGUID;cMatGUID;cIOTypeGUID;cSupGUID;cCustGUID;cEmpGUID;cHandlerGUID;iInQTY;iInUnitPrice;iInAMT;"
                    + "cBatchGUID;cPosterGUID;cCreatorGUID;cRemark;cHeadRemark;"
                    + "cDefine1;cDefine2;cDefine3;cDefine4;cDefine5;cDefine6;cDefine7;cDefine8;cDefine9;cDefine10;cDefine11;cDefine12;cDefine13;cDefine14;cDefine15;cDefine16;cDefine17;cDefine18;cDefine19;cDefine20;"
                    + "cFree1;cFree2;cFree3;cFree4;cFree5;cFree6;cFree7;cFree8;cFree9;cFree10;"
                    + "cLineDefine1;cLineDefine2;cLineDefine3;cLineDefine4;cLineDefine5;cLineDefine6;cLineDefine7;cLineDefine8;cLineDefine9;cLineDefine10;"
                    + "cLineDefine11;cLineDefine12;cLineDefine13;cLineDefine14;cLineDefine15;cLineDefine16;cLineDefine17;cLineDefine18;cLineDefine19;cLineDefine20;"
                    + "cItemClassGUID;cItemGUID;bIsSale;iRSFlag;iSelfPriceFlag;bSVAFlag;iSpecialAcct;cInvCode;cProductID;cTimeStamp", sValues);
        } else {
            crud.define("cGUID;cHeadGUID;iYear;iMonth;dAccountDate;cBusType;cBillCode;cStkLineGUID;cJustGUID;dDate;cBillType;cPTGUID;cSTGUID;"
                    + "cStoreGUID;cDeptGUID;cMatGUID;cIOTypeGUID;cSupGUID;cCustGUID;cEmpGUID;cHandlerGUID;iOutQTY;iOutUnitPrice;iOutAMT;"
                    + "cBatchGUID;cPosterGUID;cCreatorGUID;cRemark;cHeadRemark;"
                    + "cDefine1;cDefine2;cDefine3;cDefine4;cDefine5;cDefine6;cDefine7;cDefine8;cDefine9;cDefine10;cDefine11;cDefine12;cDefine13;cDefine14;cDefine15;cDefine16;cDefine17;cDefine18;cDefine19;cDefine20;"
                    + "cFree1;cFree2;cFree3;cFree4;cFree5;cFree6;cFree7;cFree8;cFree9;cFree10;"
                    + "cLineDefine1;cLineDefine2;cLineDefine3;cLineDefine4;cLineDefine5;cLineDefine6;cLineDefine7;cLineDefine8;cLineDefine9;cLineDefine10;"
                    + "cLineDefine11;cLineDefine12;cLineDefine13;cLineDefine14;cLineDefine15;cLineDefine16;cLineDefine17;cLineDefine18;cLineDefine19;cLineDefine20;"
                    + "cItemClassGUID;cItemGUID;bIsSale;iRSFlag;iSelfPriceFlag;bSVAFlag;iSpecialAcct;cInvCode;cProductID;cTimeStamp", sValues);
        }
        Eso eso = crud.getInsertEso();
        dbsvr.execute(eso);
        return cGUID;
    }
    
    /**
     * 调用存货核算入账接口、调用总账表更新接口、更新标志
     * @param params 单据表头和表体字段参数的并集
     * @param priceMap 存放价格,包含iInQTY,iInUnitPrice,iInAMT
     */
    public void insertSubsidiaryData(Map params, Map priceMap) {
    	// The subsidiary row is saved first because its key is needed by the assistant ledger
    	// call. The general ledger and flag updates follow, and all steps use the constants cached
    	// at construction, including the posting date.
    	String cSubsidiaryGUID = saveSubsidiary(params, priceMap, constDataMap);
        //调用辅助账接口保存数据
        new IaKeeAssistant(dbsvr).saveAssitantData(params, priceMap, cSubsidiaryGUID);
        //更新总账表

        updateGeneralLedger(params, priceMap, constDataMap);
        // Flags are updated last, after every ledger write in this method has been issued.
        updateStkSetAdjAfterSaveSubsidiary(params);
    }

}
