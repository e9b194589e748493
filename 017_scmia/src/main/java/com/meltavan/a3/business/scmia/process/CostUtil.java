/*
 * Works out the unit cost used when a stock movement is posted to the inventory books. getPrice
 * reads the receipt/issue flag from the movement map. Receipts take their inbound price from
 * IaKeeCost, and issues go through getOutStoreMatCost, which picks moving average (iCalWay 2) or
 * first-in-first-out (iCalWay 3). Both issue methods read the separate-warehouse accounting switch
 * from IaKeeParameter, then query either by warehouse and material or by material alone. When no
 * average can be formed, or stock does not cover the quantity, getUnitPrice supplies a fallback
 * price chosen by the "ZeroCost" setting of IaKeeAccount.
 */
package com.meltavan.a3.business.scmia.process;

import com.meltavan.a3.business.scmia.common.IaKeeAccount;
import com.meltavan.a3.business.scmia.common.IaKeeCost;
import com.meltavan.a3.business.scmia.common.IaKeeParameter;
import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.DateUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述： 存货入账费工具类
 * 
 */
public class CostUtil {
	
	/**
	 * 入账获取成本单价
	 * @param dataMap
	 * 		出入库数据对象
	 * @return
	 */
	public static Number getPrice(Map<String, Object> dataMap){
		//入出库标志
		Object irsFlag=dataMap.get("iRSFlag");
		// The flag picks the branch below: Integer 1 is a receipt and Integer 0 an issue. Because
		// equals is used, a value of another boxed type (for example Long 1) matches neither
		// branch, and the method then returns null.
		if(null == irsFlag){
			throw new CodeException("收发标志参数不明确！", new String[0]);
		}
		Number iPrice = null;
		// This one database service is used by the cost and account helpers and is also passed on
		// to getOutStoreMatCost, so the issue path queries through it too.
		DbSvr svr = DbSvr.getDbService(null);
		IaKeeCost costSvr = new IaKeeCost(svr);
		IaKeeAccount accountService = new IaKeeAccount(svr);
		Map<String, Object> resultMap = new HashMap<String, Object>();
		// Writes into the caller's map. Forcing iAdjust to 0 makes getCostMap treat the movement
		// as a normal issue rather than take its adjustment (iAdjust 1) path.
		dataMap.put("iAdjust", 0);
		if(irsFlag.equals(1)){
			// The receipt price comes from IaKeeCost using the "InStkCost" constant of
			// IaKeeAccount. Only the iInUnitPrice entry of the returned map is used, and a missing
			// entry gives null.
			resultMap = costSvr.getInUnitPrice(dataMap, accountService.getConstDataMap().get("InStkCost").toString());
			iPrice = resultMap.get("iInUnitPrice") == null? null:((Number)resultMap.get("iInUnitPrice"));
		}else if(irsFlag.equals(0)){
			//出库
			iPrice = getOutStoreMatCost(dataMap,svr);
		}
		return iPrice;
	}
	
	/**
	 * 物料出库成本计算
	 * @param costData
	 * @return
	 */
	public static Number getOutStoreMatCost(Map costData , DbSvr DbService) {
		Number resultPrice = null;
		// A missing calculation way is read as 0, which matches neither 2 nor 3, so the result
		// stays null; any value other than 2 or 3 also yields null.
		Number iCalWay= costData.get("iCalWay") == null ? 0: (Number) costData.get("iCalWay");
		//移动平均法
		if(iCalWay!=null&&iCalWay.intValue()==2) {
			resultPrice = getMovingAverageMatCost(costData, DbService);
		}
		//先进先出法
		else if(iCalWay!=null&&iCalWay.intValue()==3){
			resultPrice = getOutStoreFIFOMatCost(costData, DbService);
		} 
		return resultPrice;
	}
	
	/**
	 * 获取出库成本（先进先出法）
	 * @param costData
	 * @param DbService
	 * @return
	 */
	private static Number getOutStoreFIFOMatCost(Map costData,DbSvr DbService) {
		Number resultPrice = null; 
		IaKeeAccount accountService = new IaKeeAccount(DbService);
		//提取分理仓库核算参数
		IaKeeParameter iaKeeParameter = new IaKeeParameter(DbService);
		// When true, stock and cost queries are limited to the warehouse and material; otherwise
		// they cover the material across all warehouses.
		Boolean isApart = iaKeeParameter.isApartStoreAcct();
		//根据仓库物料判断是否有可用量
		boolean isHasStock = getIsHasStock(costData, DbService, isApart);
		//有可用量
		if (isHasStock){
			// Seed describing the issue for getCostMap: zero price and zero amount marked
			// "ZeroPrice", with the requested quantity copied from the movement. getCostMap reads
			// only iInQTY, iInUnitPrice, iInAMT and PriceAttr from it.
			Map stockInMap=new HashMap();
			stockInMap.put("iInUnitPrice", 0);
			stockInMap.put("PriceAttr", "ZeroPrice");
			stockInMap.put("iInQTY",costData.get("iInQTY"));
			stockInMap.put("iInAMT", 0.00);
			Number AllOutPri= getFIFOMatCostWhenHasStock(costData, stockInMap, DbService);
			resultPrice=AllOutPri;
		
		}else{
			// Stock is short of the requested quantity, so FIFO is not attempted. The price comes
			// from the fallback strategy named by the "ZeroCost" setting and may be null.
			String strCostType = (String) accountService.getConstDataMap().get("ZeroCost");
			resultPrice = getUnitPrice(costData.get("cStoreGUID"),costData.get("cMatGUID"),strCostType,isApart,DbService);
		}
		return resultPrice;
	}
	
	/**
	 * 获取出库成本（移动平均法）
	 * @param costData
	 * @param DbService
	 * @return
	 */
	private static Number getMovingAverageMatCost(Map costData,DbSvr DbService) {	
		Number iCalWay = costData.get("iCalWay") == null ? 0: (Number) costData.get("iCalWay");
		Map allOutMap = new HashMap();
		IaKeeAccount accountService = new IaKeeAccount(DbService);
		//提取分理仓库核算参数
		IaKeeParameter iaKeeParameter = new IaKeeParameter(DbService);
		Boolean isApart = iaKeeParameter.isApartStoreAcct();
		// The material id defaults to the empty string when absent, while the warehouse id is
		// passed through as it is.
		String sMatGUID = costData.get("cMatGUID")==null?"":(String)costData.get("cMatGUID").toString();
		Object sStoreGUID = costData.get("cStoreGUID");
		Object iDQTY = costData.get("iInUnitPrice");
		//移动平均
		if(iCalWay!=null&&iCalWay.intValue()==2){
			Number iMQTY = null;
			BigDecimal iMPrice = null;
			BigDecimal iMGP = null;
			Number iMAMT = null;  
			//分理仓库
			if(isApart){
				// Totals of quantity and amount on hand feed the average price, amount / quantity;
				// for example, 4 units worth 20.00 give 5.00.
				iMQTY = DbService.queryForNumber("business_a3scm_ia_iaKeeAcc_out.getApartStSumGenQTY",new Object[]{ sStoreGUID, sMatGUID });
				iMAMT = DbService.queryForNumber("business_a3scm_ia_iaKeeAcc_out.getApartStSumGenAMT",new Object[]{ sStoreGUID, sMatGUID });
			}else{
				iMQTY = DbService.queryForNumber("business_a3scm_ia_iaKeeAcc_out.getSumGenQTY",new Object[]{ sMatGUID});
				iMAMT = DbService.queryForNumber("business_a3scm_ia_iaKeeAcc_out.getSumGenAMT",new Object[]{ sMatGUID});
			}
			// A null total, or a quantity equal to zero under the "qty" comparison, gives a price
			// of 0. That price then falls into the fallback branch below instead of dividing by
			// zero.
			if(iMQTY == null || iMAMT == null|| OutputFormatPlugin.compare(iMQTY.doubleValue(), 0, "qty")==0){
				iMPrice = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
			}else{
				iMGP = new BigDecimal(iMQTY.doubleValue()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
				BigDecimal iMQTY_BigDecimal = new BigDecimal(iMAMT.doubleValue()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
				// BigDecimal.divide with only a rounding mode keeps the dividend's scale, so the
				// result has OutputFormatPlugin.BIGDECIMAL_SCALE decimals.
				iMPrice = iMQTY_BigDecimal.divide(iMGP, RoundingMode.HALF_UP);
			}if(OutputFormatPlugin.compare(iMPrice, 0, "price")<=0){
				//计算失败，根据核算参数查找单价
				String sUnitCost = (String) accountService.getConstDataMap().get("ZeroCost");
				// When the average is zero or negative, the price comes from the "ZeroCost"
				// strategy. If that also yields null, nothing is stored and the method returns
				// null.
				Number iUnitCost =  getUnitPrice(sStoreGUID, sMatGUID, sUnitCost, isApart,DbService);
				if(null != iUnitCost){
						allOutMap.put("iInUnitPrice", iUnitCost);
						allOutMap.put("PriceAttr", "CalcuPrice");
					}
			}else{
				// A positive average is used directly; the PriceAttr tags set in allOutMap are not
				// returned, only the price is.
				allOutMap.put("iInUnitPrice", iMPrice);
				allOutMap.put("PriceAttr", "RemainPrice");		
			}
		}
		return (Number) allOutMap.get("iInUnitPrice");
	}
	/**
	 * 根据计算方式获得有可用量时的单位成本
	 * @param costData
	 * @param inMap
	 * @param dbService
	 * @return
	 */
	private static Number getFIFOMatCostWhenHasStock(Map costData, Map inMap,DbSvr dbService) {
		BigDecimal resultPrice=null;
		// Only the iAllOutPri entry of getCostMap's result is used; its iAllOutAMT total is not
		// passed on.
		Map<String, BigDecimal> iAllOutPri=getCostMap(costData, inMap,dbService);
		resultPrice=iAllOutPri.get("iAllOutPri");
		return resultPrice;
		
	}	
	/**
	 * 根据计算方式获得有可用量时的单位成本
	 * @param costData
	 * @param inMap
	 * @param dbService
	 * @return
	 */
	private static Map<String, BigDecimal> getCostMap(Map costData, Map inMap,DbSvr dbService) {
		Map<String, BigDecimal> resultMap = new HashMap<String, BigDecimal>();
		//自动结转时计算方式（2-移动平均法；3-先进先出法）
		Number iCalWay= costData.get("iCalWay") == null ? 0: (Number) costData.get("iCalWay");
		//凭证状态（1-调整；其它-正常出库）
		Number iAdjust = costData.get("iAdjust") == null ? 0: (Number) costData.get("iAdjust");
		//先进先出法
		if(iCalWay.intValue()==3&&iAdjust.intValue()!=1){
			//提取分理仓库核算参数
			IaKeeParameter paraService = new IaKeeParameter(dbService);
			// This point is reached only for FIFO (iCalWay 3) when iAdjust is not 1; otherwise the
			// method returns null instead of a map.
			Boolean isApart = paraService.isApartStoreAcct();
			//初始化出库金额
			BigDecimal iAllOutAMT = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
			//自动结转本次计算出库数量
			BigDecimal iOutQTY = new BigDecimal(inMap.get("iInQTY").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
			//自动结转本次计算出库成本
			BigDecimal iOutPri = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);	
			// The running amount, quantity and price are passed through the plugin's amount,
			// quantity and price formatters before they are used.
			iAllOutAMT = OutputFormatPlugin.getFmBdAMT(iAllOutAMT);
			iOutQTY = OutputFormatPlugin.getFmBdQTY(iOutQTY);
			iOutPri = OutputFormatPlugin.getFmBdPrice(iOutPri);
			// The quantity still to cover is taken as an absolute value, so a negatively signed
			// issue is still consumed batch by batch. iOutQTY keeps the sign for the final price
			// and amount.
			BigDecimal iNeedOutQTY = OutputFormatPlugin.getFmBdQTY(new BigDecimal(inMap.get("iInQTY").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP).abs());
			// This starting price is overwritten by each batch's own price inside the loop before
			// it is used.
			BigDecimal iNeedOutPri = new BigDecimal(inMap.get("iInUnitPrice").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
			BigDecimal iHasOutQTY  = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP).abs();
			BigDecimal iHasOutAMT  = OutputFormatPlugin.getFmBdAMT(new BigDecimal(inMap.get("iInAMT") == null ? "0":inMap.get("iInAMT").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP).abs());
			String fmCurDate = DateUtil.date2Str(SecurityService.getLoginDate());
			String PriceAttr = inMap.get("PriceAttr") == null?"":(String)inMap.get("PriceAttr");
			BigDecimal CostPri=new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
			BigDecimal iOutQTYToSave=new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
			int remainOutNum = 0;
			Number iUnitCost = null ;		
			List remainList = null;
			// Remaining receipt batches are consumed in the order the query returns them; with
			// separate warehouse accounting they are limited to this warehouse.
			if(isApart){
				remainList = dbService.queryForList("business_a3scm_ia_otherCostProcess.getApartStRemains", new Object[]{costData.get("cStoreGUID"), costData.get("cMatGUID")});
			}else{
				remainList = dbService.queryForList("business_a3scm_ia_otherCostProcess.getRemains", new Object[]{costData.get("cMatGUID")});
			}
    		// Consumes batches until the needed quantity reaches zero. Example: needing 10 against
    		// batches of 4 @ 5.00 and 8 @ 6.00, the first batch is used up (amount 20.00, need now
    		// 6). The second is split (6 × 6.00 = 36.00, 2 units left as a new entry), giving a
    		// total of 56.00.
    		while(OutputFormatPlugin.compare(iNeedOutQTY, 0, "qty")>0){
				remainOutNum ++;
				// remainOutNum counts the batches visited and doubles as the list index. It is
				// read again after the loop to see whether a single batch covered the whole issue.
				Map dicBookRemain = (Map)remainList.get(remainOutNum-1);
				BigDecimal iInQTY= new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
				BigDecimal iInUnitprice= new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
				BigDecimal iInAmt = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
				String cGUID = "";
				if(dicBookRemain!=null) {
					iInQTY= dicBookRemain.get("iInQTY") == null? new BigDecimal(0):((BigDecimal)dicBookRemain.get("iInQTY")).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
					iInUnitprice= dicBookRemain.get("iInUnitPrice") == null? new BigDecimal("0"):new BigDecimal(dicBookRemain.get("iInUnitPrice").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
					iInAmt = dicBookRemain.get("iInAMT") == null?new BigDecimal(0):((BigDecimal)dicBookRemain.get("iInAMT")).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
					cGUID = dicBookRemain.get("cGUID")==null?"":(String)dicBookRemain.get("cGUID");
					iInQTY = OutputFormatPlugin.getFmBdQTY(iInQTY);
					iInUnitprice = OutputFormatPlugin.getFmBdPrice(iInUnitprice);
					iInAmt = OutputFormatPlugin.getFmBdAMT(iInAmt);
				}
				// The batch's own unit price becomes the price charged for the quantity taken from
				// it.
				iNeedOutPri = OutputFormatPlugin.getFmBdPrice(iInUnitprice);

				// Batches with zero or negative remaining quantity are skipped without changing
				// the need. k compares the need with the batch: below 0 is partial use, 0 is an
				// exact match, and above 0 means the whole batch is used with more still needed.
				int j=OutputFormatPlugin.compare(iInQTY, 0, "qty"); 
				int k=OutputFormatPlugin.compare(iNeedOutQTY, iInQTY, "qty");
				if(j>0){
					if(k<0){
						// Partial use: the amount charged is need × batch price, and it is added
						// to the running total.
						BigDecimal tempUncost  = iNeedOutQTY.multiply(iNeedOutPri);
						tempUncost  = OutputFormatPlugin.getFmBdAMT(tempUncost);
						BigDecimal iCostTotal  = iNeedOutQTY.multiply(iInUnitprice);
						iCostTotal = OutputFormatPlugin.getFmBdAMT(iCostTotal);
						iAllOutAMT = iAllOutAMT.add(tempUncost);

						//1.置辅助出库数据 
						Object[] values = new Object[] {costData.get("cBillCode"), costData.get("dDate"), costData.get("cStkLineGUID"), fmCurDate, iNeedOutQTY, iInUnitprice , iCostTotal, iNeedOutQTY, iNeedOutPri, tempUncost,String.valueOf(System.nanoTime())};				
						// Marks the batch entry as issued by this line, recording the issued
						// quantity, price and amount. The entry's in-quantity, in-price and
						// in-amount fields are overwritten with the issued part.
						updateAssisOutListData(remainList, values,cGUID);

						//2.生成一张剩余的备用资源单
						iInQTY = iInQTY.subtract(iNeedOutQTY);
						// The leftover quantity and amount of the split batch become a new entry,
						// with a fresh key, the batch's other attributes copied and a nanosecond
						// timestamp string.
						iInAmt =iInAmt.subtract(iCostTotal);
						values = new Object[] {SimpleKey.getInstance().genKey(),dicBookRemain.get("iSplitNum"), dicBookRemain.get("cStoreGUID"), dicBookRemain.get("cMatGUID"), 
								dicBookRemain.get("cInVouCode"), dicBookRemain.get("dInDate"), dicBookRemain.get("cInGUID"), dicBookRemain.get("dInKeepDate"), 
								iInQTY, dicBookRemain.get("iInUnitPrice"),iInAmt, dicBookRemain.get("cStoreGroupGUID"), String.valueOf(System.nanoTime())};
						// The new entry is inserted at the front of the list. The loop ends in
						// this step because the need drops to zero, so the shifted indexes are
						// never visited.
						addAssisOutListData(remainList, values);
						
						//3.清空剩余数量和剩余金额
						iNeedOutQTY = iNeedOutQTY.subtract(iNeedOutQTY);
					}
					else if(k == 0){

						// Exact match: charged the same way as the partial case, but the batch is
						// fully used and no remainder entry is made.
						BigDecimal tempUncost  = iNeedOutQTY.multiply(iNeedOutPri);
						tempUncost  = OutputFormatPlugin.getFmBdAMT(tempUncost);
						BigDecimal iCostTotal  = iNeedOutQTY.multiply(iInUnitprice);
						iCostTotal = OutputFormatPlugin.getFmBdAMT(iCostTotal);
						iAllOutAMT = iAllOutAMT.add(tempUncost);
						//1.置辅助出库数据 
						Object[] values = new Object[] {costData.get("cBillCode"), costData.get("dDate"), costData.get("cStkLineGUID"), fmCurDate, iNeedOutQTY, iInUnitprice , iCostTotal, iNeedOutQTY, iNeedOutPri, tempUncost,String.valueOf(System.nanoTime())};				
						updateAssisOutListData(remainList, values,cGUID);
						// Keeping the price here lets the final step use the batch price unchanged
						// when this single batch covered the whole issue.
						iOutPri=iNeedOutPri;
						//2.清空剩余数量和剩余金额
						iNeedOutQTY = iNeedOutQTY.subtract(iNeedOutQTY);
					}
					else{
						// Whole batch used with quantity still needed: the charge is batch
						// quantity × batch price.
						BigDecimal iCostTotal  = iInQTY.multiply(iNeedOutPri);
						iCostTotal = OutputFormatPlugin.getFmBdAMT(iCostTotal);
						iAllOutAMT = iAllOutAMT.add(iCostTotal);
						BigDecimal iCostPri =new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
						if(OutputFormatPlugin.compare(iInQTY.abs(), 0, "qty")>0){
							// The recorded unit price for the batch is its amount divided by its
							// quantity, worked out only when that quantity is non-zero.
							iCostPri = iInAmt.divide(iInQTY, RoundingMode.HALF_UP);
							iCostPri = OutputFormatPlugin.getFmBdPrice(iCostPri);
						}
						//1.置辅助出库数据
						Object[] values = new Object[] {costData.get("cBillCode"), costData.get("dDate"), costData.get("cStkLineGUID"), fmCurDate, iInQTY, iCostPri, iInAmt, iInQTY, iNeedOutPri, iCostTotal,String.valueOf(System.nanoTime())};				
						updateAssisOutListData(remainList, values,cGUID);
						
						//2.计算后库存数量将变为0
						iNeedOutQTY = iNeedOutQTY.subtract(iInQTY);
					}
				}
			}
			//判断出库入库标识（出库状态-负数）
			if(OutputFormatPlugin.compare(iOutQTY.abs(), 0, "qty")>0){
				// One batch with a kept positive price (the exact-match case) keeps that price.
				// Otherwise the price is total amount / issue quantity as an absolute value; in
				// the example above, 56.00 / 10 = 5.60.
				if(remainOutNum == 1 && OutputFormatPlugin.compare(iOutPri,0,"price")>0){
					iOutPri=iOutPri;
				}else{
					iOutPri = iAllOutAMT.divide(iOutQTY, RoundingMode.HALF_UP).abs();
				}
				// An issue given as a negative quantity gets a negative total amount, so the
				// amount carries the same sign as the quantity.
				if(iOutQTY.doubleValue()<0&&iAllOutAMT.doubleValue()>0){
					iAllOutAMT = BigDecimal.ZERO.subtract(iAllOutAMT);
				}
			}
			iOutPri = OutputFormatPlugin.getFmBdPrice(iOutPri);
			iAllOutAMT = OutputFormatPlugin.getFmBdAMT(iAllOutAMT);
			//成本价
			resultMap.put("iAllOutPri", iOutPri);
			resultMap.put("iAllOutAMT", iAllOutAMT);	
		}else{
			resultMap=null;
		}
		return resultMap;
	}
	/**
	 * 更新辅表出库数据
	 * @param tempAssisOutListData
	 * @param mainInsertData
	 * @param cGuid
	 */
	private static void updateAssisOutListData(List<Map> tempAssisOutListData ,Object[] mainInsertData,Object cGuid) {
		// Every list entry whose "cguid" matches receives the eleven values by position: out
		// voucher, date, line id, keep date, in quantity, in price, in amount, out quantity, out
		// price, out amount and timestamp.
		for (Map map:tempAssisOutListData){
			if(map.get("cguid").equals(cGuid.toString())){
				map.put("cOutVouCode", mainInsertData[0]);
				map.put("dOutDate", mainInsertData[1]);
				map.put("cOutGUID", mainInsertData[2]);
				map.put("dOutKeepDate",mainInsertData[3]);
				map.put("iInQTY",mainInsertData[4]);
				map.put("iInUnitPrice",mainInsertData[5]);
				map.put("iInAMT",mainInsertData[6]);
				map.put("iOutQTY",mainInsertData[7]);
				map.put("iOutUnitPrice",mainInsertData[8]);
				map.put("iOutAMT",mainInsertData[9]);
				map.put("cTimeStamp",mainInsertData[10]);
			}
		}
	
	}
	/**
	 * 集合添加元素
	 * @param tempAssisOutListData
	 * @param mainInsertData
	 */
	private static void addAssisOutListData(List<Map> tempAssisOutListData ,Object[] mainInsertData) {
		// Builds a batch entry from thirteen positional values, in the order assembled by
		// getCostMap's split case.
		Map map = new HashMap();
		map.put("cGUID", mainInsertData[0]);
		map.put("iSplitNum", mainInsertData[1]);
		map.put("cStoreGUID", mainInsertData[2]);
		map.put("cMatGUID", mainInsertData[3]);
		map.put("cInVouCode", mainInsertData[4]);
		map.put("dInDate", mainInsertData[5]);
		map.put("cInGUID", mainInsertData[6]);
		map.put("dInKeepDate", mainInsertData[7]);
		map.put("iInQTY", mainInsertData[8]);
		map.put("iInUnitPrice", mainInsertData[9]);
		map.put("iInAMT", mainInsertData[10]);
		map.put("cStoreGroupGUID", mainInsertData[11]);
		map.put("cTimeStamp", mainInsertData[12]);
		// Inserted at index 0, ahead of all existing batches.
		tempAssisOutListData.add(0, map);
	}
	/**
	 * 判断是否有可用量
	 * @param costData
	 * @param dbService
	 * @return
	 */
	private static boolean getIsHasStock(Map costData,DbSvr dbService,Boolean isApart) {
		//现存量
		Number remainIn = null;
		//分理仓库
		if(isApart){
			// The stock on hand is compared with the requested quantity; the result is true only
			// when it is at least that quantity under the "qty" comparison.
			remainIn = dbService.queryForNumber("business_a3scm_ia_iaKeeAcc_out.getApartStRemainIn",new Object[]{costData.get("cStoreGUID"), costData.get("cMatGUID")});
		}else{
			remainIn = dbService.queryForNumber("business_a3scm_ia_iaKeeAcc_out.getRemainIn",new Object[]{costData.get("cMatGUID")});
		}
		//	iRemainInQTY>=iAllOutQTY
		if((OutputFormatPlugin.compare(remainIn, costData.get("iInQTY"), "qty")>=0)) {
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Returns a fallback unit cost by the named strategy, matched without regard to case: last
	 * issue cost, reference cost, on-hand cost or last receipt cost. Zero is accepted for all but
	 * on-hand cost, which must be positive. Negative or missing values and unknown strategy names
	 * give null.
	 */
	public static Number getUnitPrice(Object sStoreGUID,Object sMatGUID,String sUnitCost,Boolean isApart,DbSvr dbService){
		Number  iUnitCost = null;
		if( "LastOutCost".equalsIgnoreCase(sUnitCost)){
			//返回上次出库成本  
			Number reLastOutCost = null ;
			//分理仓库
			if(isApart){
				reLastOutCost = dbService.queryForNumber("business_a3scm_ia_iaKeeAcc_in.getApartStLastOutCost",new Object[]{sStoreGUID, sMatGUID});
			}else{
				reLastOutCost = dbService.queryForNumber("business_a3scm_ia_iaKeeAcc_in.getLastOutCost",new Object[]{sMatGUID});
			}
			if(reLastOutCost != null && reLastOutCost.doubleValue() >= 0){
				iUnitCost = reLastOutCost;
			}
	    }else if("ReferCost".equalsIgnoreCase(sUnitCost)){
			//返回参考成本
			Number reReferCost = dbService.queryForNumber("business_a3scm_ia_iaKeeAcc_in.getReferCost",new Object[]{sMatGUID});
			// Reference cost is looked up by material only, whatever the warehouse accounting
			// setting.
			if(reReferCost != null && reReferCost.doubleValue() >= 0){
				iUnitCost = reReferCost;
			}
	    }else if("OnHandCost".equalsIgnoreCase(sUnitCost)){
	    	//取现存量单价 
	    	Number reOnHandCost = null ;
	    	//分理仓库
			if(isApart){
				reOnHandCost = dbService.queryForNumber("business_a3scm_ia_iaKeeAcc_in.getApartStOnHandCost",new Object[]{sStoreGUID, sMatGUID});
			}else{
				reOnHandCost = dbService.queryForNumber("business_a3scm_ia_iaKeeAcc_in.getOnHandCost",new Object[]{sMatGUID});
			}
			if(reOnHandCost != null && reOnHandCost.doubleValue() > 0){
				iUnitCost  = reOnHandCost;
			}
	    }else if("LastInCost".equalsIgnoreCase(sUnitCost)){
	    	//上次入库成本
	    	Number refLastInCost = null ;
	    	//分理仓库
			if(isApart){
				refLastInCost = dbService.queryForNumber("business_a3scm_ia_iaKeeAcc_in.getApartStLastInCost",new Object[]{sStoreGUID, sMatGUID});
			}else{
				refLastInCost = dbService.queryForNumber("business_a3scm_ia_iaKeeAcc_in.getLastInCost",new Object[]{sMatGUID});
			}
			if(refLastInCost != null && refLastInCost.doubleValue() >=0){
				iUnitCost = refLastInCost;
			}
	    }
		return iUnitCost;
	}
}
