/*
 * Works out a unit cost for one inventory document line from the line's fields and the
 * inventory-accounting settings. Each public entry point keeps a price already on the line, or
 * else picks a price source (last outbound, reference, on-hand or last inbound cost) by a cost
 * method name or by the valuation method in iCalWay, and queries it through the shared DbSvr.
 * IaKeeParameter.isApartStoreAcct is read again on every call. It decides whether queries are
 * keyed by store and material or by material only. Results come back in a fresh map holding
 * iInUnitPrice, iSelfPriceFlag and sometimes PriceAttr, and the lookup paths pass the price
 * through OutputFormatPlugin.getFmBdPrice. getUnitPrice holds the same four-way lookup, which the
 * outbound methods use as a fallback.
 */
package com.meltavan.a3.business.scmia.common;

import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.db.DbSvr;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

public class IaKeeCost {

	private DbSvr dbsvr = null;

	public IaKeeCost(DbSvr dbsvr) {
		this.dbsvr = dbsvr;
	}

	/**
	 * 生成入库单、调拨申请单计算入库成本
	 * @param mapStk 业务单据主子表存储信息
	 * @param cGuaWay 成本制定方式
	 * @return
	 * 		iSelfPriceFlag 是否手工录入（1 是，0 否）
	 * 		iInUnitPrice 入库单价
	 */
	public Map<String, Object> getInUnitPrice(Map mapStk, String cGuaWay) {
		// The map starts empty and keys are added only when a price or flag is decided, so callers
		// must treat a missing iInUnitPrice as no price found.
		Map mapPrice = new HashMap();
		String cMatGUID = mapStk.get("cMatGUID") == null ? "" : mapStk.get("cMatGUID").toString();
		Object iInUnitPrice = mapStk.get("iInUnitPrice"); //前台界面获取的单价，可能用户手工输入的(iAdjust==1)，也可能系统赋的值（生成单据时选择预计价格）
		Number iAuto = mapStk.get("iAuto") == null ? 0 : (Number)mapStk.get("iAuto");               //调用该方法前台自动带价格时为1，默认为0
		Number iAdjust = (Number)mapStk.get("iAdjust");       //iAdjust=1含税单价手工录入标志（如多次入库成本单价不同）,0系统带出单价
		// A price already on the line wins outright: it is kept, flagged as manual (1), and no
		// query runs.
		if(iInUnitPrice != null){
			mapPrice.put("iInUnitPrice", iInUnitPrice);
			mapPrice.put("iSelfPriceFlag",  1);
		}else{
			// iAdjust is unboxed without a null default, so callers must supply it when no price
			// is given. With iAdjust 1 the flag is 1 unless iAuto is 1; any other iAdjust leaves
			// the flag unset until a query finds a price.
			if(iAdjust.intValue() == 1 && iAuto.intValue() == 0){
				mapPrice.put("iSelfPriceFlag",  1);
			}else if(iAdjust.intValue() == 1 && iAuto.intValue() == 1){
				mapPrice.put("iSelfPriceFlag",  0);
			}
			//cGuaWay为存货核算中的 客户采购入库成本取法等（上传）
			IaKeeParameter iaKeePar = new IaKeeParameter(dbsvr);
			Boolean accSt = iaKeePar.isApartStoreAcct();
			String cStoreGUID = mapStk.get("cStoreGUID") == null ? "" : mapStk.get("cStoreGUID").toString();
			// Each branch sets a price only when its query returns a value; LastOutCost, ReferCost
			// and LastInCost accept zero, while OnHandCost needs a strictly positive price. An
			// unknown or null cGuaWay leaves the map without a price.
			if("LastOutCost".equalsIgnoreCase(cGuaWay)){	//:N存货核算参数：实发成本进出调价(AMS)	客户采购入库成本取法   LastOut 上次发时成本（上传）
				Number outprice = null;
				if (accSt) { //分仓独立核算存货成本
					outprice = dbsvr
							.queryForNumber(
									"business_a3scm_ia_iaKeeAcc_in.getApartStLastOutCost",
									new Object[] { cStoreGUID, cMatGUID });
				} else {
					outprice = dbsvr.queryForNumber("business_a3scm_ia_iaKeeAcc_in.getLastOutCost", new Object[] {cMatGUID});
				}
				// A found price overwrites any flag set above with 0, marking the price as
				// system-supplied.
				if(outprice!=null && outprice.doubleValue()>=0){
					mapPrice.put("iInUnitPrice", outprice);
					mapPrice.put("iSelfPriceFlag",  0);
				}
			}else if("ReferCost".equalsIgnoreCase(cGuaWay)){	//参考成本
				// The reference cost is always looked up per material with no store key, even when
				// accounts are kept per store.
				Number outprice = dbsvr.queryForNumber("business_a3scm_ia_iaKeeAcc_in.getReferCost", new Object[] {cMatGUID});
				if(outprice!=null && outprice.doubleValue()>=0){
					mapPrice.put("iInUnitPrice", outprice);
					mapPrice.put("iSelfPriceFlag",  0);
				}
			}else if("OnHandCost".equalsIgnoreCase(cGuaWay)){	//现存成本
				Number price = null;
				if (accSt) { //分仓独立核算存货成本
					price = dbsvr.queryForNumber("business_a3scm_ia_iaKeeAcc_in.getApartStOnHandCost", new Object[] {cStoreGUID,cMatGUID});
				} else {
					price = dbsvr.queryForNumber("business_a3scm_ia_iaKeeAcc_in.getOnHandCost", new Object[] {cMatGUID});
				}
				// Zero is rejected here, so an on-hand cost of 0 leaves no price in the map.
				if(price!=null && price.doubleValue()>0){
					mapPrice.put("iInUnitPrice", price);
					mapPrice.put("iSelfPriceFlag",  0);
				}
			}else if("LastInCost".equalsIgnoreCase(cGuaWay)){	//LastIn 上次收时成本
				Number Inprice = null;
				if (accSt) { //分仓独立核算存货成本
					Inprice = dbsvr.queryForNumber("business_a3scm_ia_iaKeeAcc_in.getApartStLastInCost", new Object[] {cStoreGUID,cMatGUID});
				} else {
					Inprice =dbsvr.queryForNumber("business_a3scm_ia_iaKeeAcc_in.getLastInCost", new Object[] {cMatGUID});
				}
				if(Inprice!=null && Inprice.doubleValue()>=0){
					mapPrice.put("iInUnitPrice", Inprice);
					mapPrice.put("iSelfPriceFlag",  0);
				}
			}
		}
		//得到处理后的单价数值
		if(mapPrice.containsKey("iInUnitPrice")){
			// Formatting runs for the caller's price as well as a queried one.
			mapPrice.put("iInUnitPrice", OutputFormatPlugin.getFmBdPrice(mapPrice.get("iInUnitPrice")));
		}
		return mapPrice;
	}

	
	/**
	 * 生成出库申请单、调拨单、成本调整单计算红字出库单成本
	 * @param mapStk 业务单据主子表存储信息
	 * @param mapParam 存货核算参数
	 * @return
	 * 		iSelfPriceFlag 是否手工录入（1 是，0 否）
	 * 		iInUnitPrice 红字出库单价
	 * 		PriceAttr 单据价格类型（{"RemainPrice" : "剩余结存"，"CalcuPrice" : "取存货档案价格"}）
	 */
	public Map<String, Object> getRedOutStkCost(Map mapStk, Map mapParam){
		Map mapPrice = new HashMap();
		String cMatGUID = mapStk.get("cMatGUID") == null ? "" : mapStk.get("cMatGUID").toString(); //存货编码
		Object cStoreGUID = mapStk.get("cStoreGUID");						//仓库guid
		Object iInUnitPrice = mapStk.get("iInUnitPrice"); //前台界面获取的单价，可能用户手工输入的(iAdjust==1)，也可能系统赋的值（生成单据时选择预计价格）
		Number iAuto = mapStk.get("iAuto") == null ? 0 : (Number)mapStk.get("iAuto");               //调用该方法前台自动带价格时为1，默认为0
		Number iAdjust = (Number)mapStk.get("iAdjust");               //iAdjust=1含售单价手工录入标志（如多次入库成本单价不同）,0系统带出单价
		Number iCalWay= mapStk.get("iCalWay") == null ? 0 : (Number)mapStk.get("iCalWay");               //计价方式
		// The red outbound cost method name is consulted only when iCalWay is 3.
		String RedOutStkCost = (String)mapParam.get("RedOutStkCost");						//参数：红字出库成本的取法
		// A supplied price is returned unformatted here, because the formatting step at the end
		// sits inside the else branch.
		if(iInUnitPrice != null){
			mapPrice.put("iInUnitPrice", iInUnitPrice);
			mapPrice.put("iSelfPriceFlag",  1);
		}else{
			if(iAdjust.intValue() == 1 && iAuto.intValue() == 0){
				mapPrice.put("iSelfPriceFlag",  1);
			}else if(iAdjust.intValue() == 1 && iAuto.intValue() == 1){
				mapPrice.put("iSelfPriceFlag",  0);
			}
			IaKeeParameter iaKeePar = new IaKeeParameter(dbsvr);
			//分仓独立核算存货成本
			Boolean accSt = iaKeePar.isApartStoreAcct();
			// Valuation method 2 prices the line at remaining balance amount divided by remaining
			// balance quantity.
			if (iCalWay != null && iCalWay.intValue() == 2) {
				//先进先出，取剩余结存金额/剩余结存数量执行
				BigDecimal dBalancePrice = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
				Number lastCopyQTY = null;
				Number lastCopyAMT = null;
				if (accSt) { // 是否设置库存核算帐独立
					lastCopyQTY = dbsvr
							.queryForNumber(
									"business_a3scm_ia_iaKeeAcc_out.getApartStSumGenQTY",
									new Object[] { cStoreGUID, cMatGUID });
					//剩余结存金额
					lastCopyAMT = dbsvr
							.queryForNumber(
									"business_a3scm_ia_iaKeeAcc_out.getApartStSumGenAMT",
									new Object[] { cStoreGUID, cMatGUID });
				} else {
					//剩余结存数量
					lastCopyQTY = dbsvr.queryForNumber(
							"business_a3scm_ia_iaKeeAcc_out.getSumGenQTY",
							new Object[] { cMatGUID });
					//剩余结存金额
					lastCopyAMT = dbsvr.queryForNumber(
							"business_a3scm_ia_iaKeeAcc_out.getSumGenAMT",
							new Object[] { cMatGUID });
				}
				// The quantity is compared to zero at "qty" precision, so a balance that rounds to
				// zero is never divided by. Example: amount 100 and quantity 8 give 12.5, carried
				// at BIGDECIMAL_SCALE decimals because divide keeps the dividend's scale.
				if (lastCopyQTY != null && lastCopyAMT != null
						&& OutputFormatPlugin.compare(lastCopyQTY.doubleValue(), 0, "qty") != 0) {
					dBalancePrice = new BigDecimal(lastCopyAMT.doubleValue()).setScale(
							OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP).
							divide(new BigDecimal(lastCopyQTY.doubleValue()).setScale(
									OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP)
									, RoundingMode.HALF_UP);
				}
				// A non-positive balance price falls back to getUnitPrice with the ZeroCost
				// setting as the cost method; if that finds nothing, no price is set.
				if(OutputFormatPlugin.compare(dBalancePrice, 0, "price")>0){
					// This path leaves iSelfPriceFlag as the iAdjust/iAuto check set it, which may
					// be absent.
					mapPrice.put("iInUnitPrice", dBalancePrice);
					mapPrice.put("PriceAttr", "RemainPrice");
				}else{
					Number dPrice = getUnitPrice(cStoreGUID, cMatGUID, (String)mapParam.get("ZeroCost"), accSt);
					if (dPrice != null) {
						mapPrice.put("iInUnitPrice", dPrice);
						mapPrice.put("PriceAttr", "CalcuPrice");
					}
				}
			}
			else if(iCalWay != null && iCalWay.intValue() == 3){
				// These branches repeat getUnitPrice's lookups and also set iSelfPriceFlag 0 on
				// success; any other iCalWay value, such as 0 or 1, gets no computed price.
				if("LastOutCost".equalsIgnoreCase(RedOutStkCost)){	//出库结存
					Number price = null;
					if (accSt) { // 是否设置库存核算帐独立
						price = dbsvr
								.queryForNumber(
										"business_a3scm_ia_iaKeeAcc_in.getApartStLastOutCost",
										new Object[] { cStoreGUID, cMatGUID });
					} else {
						price = dbsvr.queryForNumber("business_a3scm_ia_iaKeeAcc_in.getLastOutCost", new Object[] {cMatGUID});
					}
					if(price!=null && price.doubleValue()>=0){
						mapPrice.put("iInUnitPrice", price);
						mapPrice.put("iSelfPriceFlag",  0);
					}
				}else if("ReferCost".equalsIgnoreCase(RedOutStkCost)){	//参考成本
					Number price = dbsvr.queryForNumber("business_a3scm_ia_iaKeeAcc_in.getReferCost", new Object[] {cMatGUID});
					if(price!=null && price.doubleValue()>=0){
						mapPrice.put("iInUnitPrice", price);
						mapPrice.put("iSelfPriceFlag",  0);
					}
				}else if("OnHandCost".equalsIgnoreCase(RedOutStkCost)){	//现存成本
					Number price = null;
					if (accSt) { // 是否设置库存核算帐独立
						price = dbsvr
								.queryForNumber(
										"business_a3scm_ia_iaKeeAcc_in.getApartStOnHandCost",
										new Object[] { cStoreGUID, cMatGUID });
					} else {
						price =	dbsvr.queryForNumber("business_a3scm_ia_iaKeeAcc_in.getOnHandCost", new Object[] {cMatGUID});
					}
					if(price!=null && price.doubleValue()>0){
						mapPrice.put("iInUnitPrice", price);
						mapPrice.put("iSelfPriceFlag",  0);
					}
				}else if("LastInCost".equalsIgnoreCase(RedOutStkCost)){	//上次入库成本
					Number price = null;
					if (accSt) { // 是否设置库存核算帐独立
						price = dbsvr
								.queryForNumber(
										"business_a3scm_ia_iaKeeAcc_in.getApartStLastInCost",
										new Object[] { cStoreGUID, cMatGUID });
					} else {
						price =	dbsvr.queryForNumber("business_a3scm_ia_iaKeeAcc_in.getLastInCost", new Object[] {cMatGUID});
					}
					if(price!=null && price.doubleValue()>=0){
						mapPrice.put("iInUnitPrice", price);
						mapPrice.put("iSelfPriceFlag",  0);
					}
				}
			}
			//得到处理后的单价数值
			if(mapPrice.containsKey("iInUnitPrice")){
				mapPrice.put("iInUnitPrice", OutputFormatPlugin.getFmBdPrice(mapPrice.get("iInUnitPrice")));
			}
		}
		return mapPrice;
	}
	
	/**
	 * 生成销售订单、出库申请单、调拨单、委外调入单、采购入库单 、成本调整单、不良品处理单计算出库成本
	 * @param mapStk 业务单据主子表存储信息
	 * @param mapParam 存货核算参数
	 * @return
	 * 		iSelfPriceFlag 是否手工录入（1 是，0 否；2需弹出手录价格界面）
	 * 		iInUnitPrice 出库单价
	 * 		PriceAttr 单据价格类型（{"RemainPrice" : "剩余结存，可以是红冲剩余"，"CalcuPrice" : "取存货档案价格"，"ZeroPrice" : "0"}）
	 */
	public Map<String, Object> getOutStkCost(Map mapStk, Map mapParam){
		Map mapPrice = new HashMap();
		String cMatGUID = mapStk.get("cMatGUID") == null ? "" : mapStk.get("cMatGUID").toString(); //存货编码
		Object cStoreGUID = mapStk.get("cStoreGUID");						//仓库guid
		Object iInUnitPrice = mapStk.get("iInUnitPrice"); //前台界面获取的单价，可能用户手工输入的(iAdjust==1)，也可能系统赋的值（生成单据时选择预计价格）
		Number iAuto = mapStk.get("iAuto") == null ? 0 : (Number)mapStk.get("iAuto");               //调用该方法前台自动带价格时为1，默认为0
		Number iAdjust = (Number)mapStk.get("iAdjust");               //iAdjust=1含售单价手工录入标志（如多次入库成本单价不同）,0系统带出单价
		// A missing iRSFlag defaults to 1, which keeps the line out of the zero-price branch
		// below, while a missing iRedFlag counts as 0.
		Number iRSFlag  = mapStk.get("iRSFlag") == null ? 1:(Number)mapStk.get("iRSFlag");//真实虚拟字段   1无真实虚拟  0 真实
		Number iRedFlag = mapStk.get("iRedFlag") == null ? 0:(Number)mapStk.get("iRedFlag");
		Number iCalWay= mapStk.get("iCalWay") == null ? 0 : (Number)mapStk.get("iCalWay");               //计价方式  0不指定计价  1指定计价 2先进先出 3后进先出
		// When the line already carries a price, it is returned at once, unformatted, tagged
		// OutPrice and flagged manual, and no cost lookup runs.
		if(iInUnitPrice != null){
			//计价方式为批次单元下修改逻辑，无论是否定义单价为零，出库价都用手录价。
			if("n".equalsIgnoreCase("n")){
				mapPrice.put("iSelfPriceFlag",  1);
				mapPrice.put("iInUnitPrice", iInUnitPrice);
				mapPrice.put("PriceAttr", "OutPrice");
				return mapPrice;
			}else{
				mapPrice.put("iSelfPriceFlag",  2);
			}
		}else{
			// Every line without a supplied price gets a flag here: 1 only for iAdjust 1 with
			// iAuto 0, otherwise 0.
			if(iAdjust.intValue() == 1 && iAuto.intValue() == 0){
				mapPrice.put("iSelfPriceFlag",  1);
			}else if(iAdjust.intValue() == 1 && iAuto.intValue() == 1){
				mapPrice.put("iSelfPriceFlag",  0);
			}else{
				mapPrice.put("iSelfPriceFlag", 0);
			}
		}
		IaKeeParameter iaKeePar = new IaKeeParameter(dbsvr);
		//分仓独立核算存货成本
		Boolean accSt = iaKeePar.isApartStoreAcct();

		// Same balance-price computation and ZeroCost fallback as in getRedOutStkCost.
		if (iCalWay != null && iCalWay.intValue() == 2) {
			//先进先出，取剩余结存金额/剩余结存数量执行
			BigDecimal dBalancePrice = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
			Number lastCopyQTY = null;
			Number lastCopyAMT = null;
			if (accSt) { // 是否设置库存核算帐独立
				lastCopyQTY = dbsvr
						.queryForNumber(
								"business_a3scm_ia_iaKeeAcc_out.getApartStSumGenQTY",
								new Object[] { cStoreGUID, cMatGUID });
				//剩余结存金额
				lastCopyAMT = dbsvr
						.queryForNumber(
								"business_a3scm_ia_iaKeeAcc_out.getApartStSumGenAMT",
								new Object[] { cStoreGUID, cMatGUID });
			} else {
				//剩余结存数量
				lastCopyQTY = dbsvr.queryForNumber(
						"business_a3scm_ia_iaKeeAcc_out.getSumGenQTY",
						new Object[] { cMatGUID });
				//剩余结存金额
				lastCopyAMT = dbsvr.queryForNumber(
						"business_a3scm_ia_iaKeeAcc_out.getSumGenAMT",
						new Object[] { cMatGUID });
			}
			if (lastCopyQTY != null && lastCopyAMT != null
					&& OutputFormatPlugin.compare(lastCopyQTY.doubleValue(), 0, "qty") != 0) {
				dBalancePrice = new BigDecimal(lastCopyAMT.doubleValue()).setScale(
						OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP).
						divide(new BigDecimal(lastCopyQTY.doubleValue()).setScale(
								OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP)
								, RoundingMode.HALF_UP);
			}
			if(OutputFormatPlugin.compare(dBalancePrice, 0, "price")>0){
				mapPrice.put("iInUnitPrice", dBalancePrice);
				mapPrice.put("PriceAttr", "RemainPrice");
			}else{
				Number dPrice = getUnitPrice(cStoreGUID, cMatGUID, (String)mapParam.get("ZeroCost"), accSt);
				if (dPrice != null) {
					mapPrice.put("iInUnitPrice", dPrice);
					mapPrice.put("PriceAttr", "CalcuPrice");
				}
			}
		}
		else if(iCalWay != null && iCalWay.intValue() == 3){
			//后进先出：剩余在库量足够时出库价为0，否则取存货档案价格
			if(iRSFlag.intValue() == 0 && iRedFlag.intValue()==0 ){
				//剩余在库量
				Number fremainin = null;
				if (accSt) { // 是否设置库存核算帐独立
					fremainin = dbsvr
							.queryForNumber(
									"business_a3scm_ia_iaKeeAcc_out.getApartStRemainIn",
									new Object[] { cStoreGUID, cMatGUID });
				} else {
					fremainin = dbsvr.queryForNumber("business_a3scm_ia_iaKeeAcc_out.getRemainIn", new Object[] {cMatGUID});
				}
				// If the remaining inbound quantity covers the line's iInQTY at "qty" precision,
				// the outbound cost is zero. Example: 10 remaining against 4 requested gives
				// ZeroPrice, while 3 remaining against 4 falls back to getUnitPrice with the
				// ZeroCost method.
				if(OutputFormatPlugin.compare(fremainin, mapStk.get("iInQTY"),"qty")>=0){
					mapPrice.put("iInUnitPrice", 0);
					mapPrice.put("PriceAttr", "ZeroPrice");
				}else{
					Number dPrice = getUnitPrice(cStoreGUID, cMatGUID, (String)mapParam.get("ZeroCost"), accSt);
					if (dPrice != null) {
						mapPrice.put("iInUnitPrice", dPrice);
						mapPrice.put("PriceAttr", "CalcuPrice");
					}
				}
			}
		}
		//得到处理后的单价数值
		if(mapPrice.containsKey("iInUnitPrice")){
			mapPrice.put("iInUnitPrice", OutputFormatPlugin.getFmBdPrice(mapPrice.get("iInUnitPrice")));
		}
		return mapPrice;
	}

	
	/**
	 * 采购入库单、不良品处理单、蓝字出库单参照出库单、蓝字委外调入单参照委外调出单时入库成本计算
	 * @param mapParam :业务类型需为 cBusType ： 04003 不良品处理入库、04004委外入库
	                    iInUnitPrice：主表中入库成本单价为空，明细表中存在的数量与成本【从这个表iaStkAssemb_b/iaStkTrans_b里面取出来的】)
	 * @return 主表价格、数量返回
	 */
	public Map<String, Object> getBlueQRPrice(Map mapParam) {
		Map map = new HashMap();
		// A missing iRedFlag defaults to 0, so the line counts as blue.
		Number iRedFlag = mapParam.get("iRedFlag") == null ? 0:(Number)mapParam.get("iRedFlag");
		String cBusType = mapParam.get("cBusType") == null ? "":mapParam.get("cBusType").toString();
		// Only blue lines with no price and business type 04003 or 04004 are priced; any other
		// input returns an empty map.
		if (mapParam.get("iInUnitPrice") == null
				&& iRedFlag.intValue() == 0
				&& "04003".equalsIgnoreCase(cBusType)) {
			// cGUID is read with toString and no null check, so these business types require it.
			String cGUID = mapParam.get("cGUID").toString();
			// The document's line count, taken as 0 when the query returns null, is passed with
			// material and quantity to select the matching outbound row.
			Number iLineNumber = dbsvr.queryForNumber(
							"business_a3scm_ia_iaStkTransAcc.getStkLineNumber",
								new Object[] { cGUID });
			if (iLineNumber == null){
				iLineNumber = 0;
			}
			Map aMap = dbsvr.queryFirstRow(
							"business_a3scm_ia_iaStkTransAcc.getStkOutPriceByInId",
								new Object[] {mapParam.get("cMatGUID"),mapParam.get("iInQTY"),iLineNumber,cGUID });
			// Price, quantity and amount all come from the matched row, not from mapParam.
			if(aMap!=null && aMap.get("iInUnitPrice")!=null){
				BigDecimal iInQTY = OutputFormatPlugin.getFmBdQTY(aMap.get("iInQTY"));
				BigDecimal iInAMT = OutputFormatPlugin.getFmBdAMT(aMap.get("iInAMT"));
				map.put("iInUnitPrice", OutputFormatPlugin.getFmBdPrice(aMap.get("iInUnitPrice")));
				map.put("iSelfPriceFlag",  0);
				map.put("iInQTY", iInQTY);
				map.put("iInAMT", iInAMT);
			}
		} else if (mapParam.get("iInUnitPrice") == null
				&& iRedFlag.intValue() == 0
				&& "04004".equalsIgnoreCase(cBusType) ) {
			 //委外入库取balance_b的amt，不取b的。
			String cGUID = mapParam.get("cGUID").toString();
			Map aMap = dbsvr.queryFirstRow(
							"business_a3scm_ia_iaStkAssembAcc.getStkOutPriceByInId",
								new Object[] {cGUID,cGUID });
			if(aMap!=null && aMap.get("iInAMT")!=null){
				// Quantity comes from the caller, while amount comes from the query.
				BigDecimal iInQTY = OutputFormatPlugin.getFmBdQTY(mapParam.get("iInQTY"));
				BigDecimal iInAMT = OutputFormatPlugin.getFmBdAMT(aMap.get("iInAMT"));
				BigDecimal iInUnitPrice = null;
				// A zero quantity leaves the map empty instead of dividing. Example: amount 90
				// over quantity 4 gives 22.5 at the amount's scale, which is then formatted as a
				// price.
				if (OutputFormatPlugin.compare(iInQTY, 0, "qty") != 0) {
					iInUnitPrice = iInAMT.divide(iInQTY, RoundingMode.HALF_UP);
					map.put("iInUnitPrice",OutputFormatPlugin.getFmBdPrice(iInUnitPrice));
					map.put("iSelfPriceFlag",  0);
					map.put("iInQTY", iInQTY);
					map.put("iInAMT", iInAMT);
				}
			}
		}
		return map;
	}

	/**
	 * 取单价公共函数
	 * @param cKeeCostDef 成本取法
	 * @param accSt 独立核算标志
	 * @return 价格; 若取不到价格则返回null.
	 */
	public Number getUnitPrice(Object cStoreGUID, Object cMatGUID, String cKeeCostDef, Boolean accSt) {
		// Stays null for an unrecognised or null method name, since equalsIgnoreCase(null) is
		// false, and also when the query returns nothing or a rejected value.
		Number dPrice = null;
		
		if("LastOutCost".equalsIgnoreCase(cKeeCostDef)){	//:N存货核算参数：实发成本进出调价(AMS)	客户采购入库成本取法
			Number outprice = null;
			if (accSt) { //分仓独立核算存货成本
				outprice = dbsvr
						.queryForNumber(
								"business_a3scm_ia_iaKeeAcc_in.getApartStLastOutCost",
								new Object[] { cStoreGUID, cMatGUID });
			} else {
				outprice = dbsvr.queryForNumber("business_a3scm_ia_iaKeeAcc_in.getLastOutCost", new Object[] {cMatGUID});
			}
			if(outprice!=null && outprice.doubleValue()>=0){
				dPrice = outprice;
			}
		}else if("ReferCost".equalsIgnoreCase(cKeeCostDef)){
			Number outprice = dbsvr.queryForNumber("business_a3scm_ia_iaKeeAcc_in.getReferCost", new Object[] {cMatGUID});
			if(outprice!=null && outprice.doubleValue()>=0){
				dPrice = outprice;
			}
		}else if("OnHandCost".equalsIgnoreCase(cKeeCostDef)){	//现存成本
			Number price = null;
			if (accSt) { //分仓独立核算存货成本
				price = dbsvr.queryForNumber("business_a3scm_ia_iaKeeAcc_in.getApartStOnHandCost", new Object[] {cStoreGUID,cMatGUID});
			} else {
				price = dbsvr.queryForNumber("business_a3scm_ia_iaKeeAcc_in.getOnHandCost", new Object[] {cMatGUID});
			}
			// Zero is rejected only for on-hand cost; the other methods accept a price of 0.
			if(price!=null && price.doubleValue()>0){
				dPrice = price;
			}
		}else if("LastInCost".equalsIgnoreCase(cKeeCostDef)){ //上次入库
			Number Inprice = null;
			if (accSt) { //分仓独立核算存货成本
				Inprice = dbsvr.queryForNumber("business_a3scm_ia_iaKeeAcc_in.getApartStLastInCost", new Object[] {cStoreGUID,cMatGUID});
			} else {
				Inprice =dbsvr.queryForNumber("business_a3scm_ia_iaKeeAcc_in.getLastInCost", new Object[] {cMatGUID});
			}
			if(Inprice!=null && Inprice.doubleValue()>=0){
				dPrice = Inprice;
			}
		}
		return dPrice;
	}



}
