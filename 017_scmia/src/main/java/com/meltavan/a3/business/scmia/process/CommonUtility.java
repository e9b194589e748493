/*
 * Writes a new cost onto one stock record line, or restores the values it backed up. The line's
 * bill type, read through its header record, picks one of two paths. For adjustment-type bills,
 * the current cost is saved to iTempPrice/iTempAMT and then overwritten. For other bills, the
 * untaxed price, tax, total, tax-inclusive price and discount fields are recomputed, and the old
 * price is saved to the same temp columns. A restore copies the temp columns back, so it only
 * returns meaningful values after an earlier update has filled them.
 */
package com.meltavan.a3.business.scmia.process;

import com.meltavan.a3.business.scmia.util.SettingUtil;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.MathUtil;

import java.math.BigDecimal;

public class CommonUtility {

	/**
	 * 更新成本价和金额
	 * @param cGUID 	收发明细GUID
	 * @param iUnitCost 	成本价
	 * @param iCost 	金额
	 * @param costItemsIsNull 	true为更新，false为还原
	 */
	public static void update(String cGUID, BigDecimal iUnitCost, BigDecimal iCost, boolean costItemsIsNull) {
		DbSvr db = DbSvr.getDbService(null);
		// An unknown line GUID fails with a coded exception before anything is written.
		boolean flag = db.isHasResult("select cGUID from ST_stkRecordLine where cGUID = ?", new Object[] {cGUID});
		if(!flag) {
			throw new CodeException("st_inout.lineNotExists");
		}
		
		String cBillType = db.getStringResult("select s.cBillType from ST_StkRecord s inner join ST_StkRecordLine sl on s.cGUID=sl.cHeadGUID where sl.cGUID=?", new Object[]{cGUID});
		// A missing bill type becomes a single space, which the membership string below doesn't
		// contain, so such lines go down the else path.
		cBillType = cBillType == null ? " " : cBillType.trim();
		
		//采购调价/进项分摊/运费分摊/形态调整单更新成本
		if("020022,023024,025026,050".contains(cBillType)){
			if(costItemsIsNull) {
				// The old cost is copied into the temp columns in the same statement that
				// overwrites it; the restore branch depends on this backup.
				db.update("update ST_StkRecordLine set iTempPrice=iUnitCost,iTempAMT=iCost, iUnitCost=?, iCost=? where cGUID=?",
						new Object[]{iUnitCost, iCost, cGUID});
				//形态调整更新未税单价和未税金额
				if("050".equals(cBillType)){
					String iChangeRate = db.getStringResult("select iChangeRate from ST_StkRecordLine where cGUID = ?", new Object[]{cGUID});
					// For example, an iChangeRate of "2" and a unit cost of 5 give an untaxed
					// price of 10. The amount and quantity stay as they are.
					if(null != iChangeRate && !"1".equals(iChangeRate)){
						//金额只乘不除、数量不变
						iUnitCost = SettingUtil.restrictMax(iUnitCost.multiply(BigDecimal.valueOf(Double.valueOf(iChangeRate))).doubleValue());
					}
					
					// Only lines that have no untaxed price yet receive one.
					db.update("update ST_StkRecordLine set iUnitPrice=?,iAMT=? where cGUID=? and iUnitPrice is null", new Object[]{iUnitCost, iCost, cGUID});
				}
			} else {
				db.update("update ST_StkRecordLine set iUnitCost=iTempPrice,iCost=iTempAMT where cGUID=?", new Object[]{cGUID});
				//形态调整还原
				if("050".equals(cBillType)){
					// Rows whose iUnitPrice is zero keep their price. Under SQL comparison rules,
					// a null iUnitPrice is not restored either.
					db.update("update ST_StkRecordLine set iUnitPrice=iTempPrice,iAMT=iTempAMT where cGUID=? and iUnitPrice!=0", new Object[]{cGUID});
				}
			}
		}else{//可见成本的其他出入库单修改未税单价和金额
			if(costItemsIsNull) {
				BigDecimal val = iCost;
				BigDecimal iUnitPrice = iUnitCost;
				double taxRate;
				BigDecimal iQuantity;
				BigDecimal remainAMT;
				BigDecimal iDisRate = null;
				BigDecimal iDisAMT = null;
				
				//获取税率
				taxRate = getTaxRate(cGUID, db);
				
				String iChangeRate = db.getStringResult("select iChangeRate from ST_StkRecordLine where cGUID = ?", new Object[]{cGUID});
				if(null != iChangeRate && !"1".equals(iChangeRate)){
					//金额只乘不除、数量不变
					iUnitPrice = SettingUtil.restrictMax(iUnitPrice.multiply(BigDecimal.valueOf(Double.valueOf(iChangeRate))).doubleValue());
				}
				
				Number quantity = db.getNumberResult("select iQTY from ST_StkRecordLine where cGUID = ?", new Object[]{cGUID});
				// A missing quantity counts as zero, which makes remainAMT zero and every price
				// from divideByQuantity null.
				iQuantity =  quantity == null ? BigDecimal.ZERO : new BigDecimal(quantity.doubleValue());
				// remainAMT is the untaxed line amount. For example, a converted price of 10 times
				// a quantity of 3 gives 30.
				remainAMT = iUnitPrice.multiply(iQuantity);
				String iNoteType = db.getStringResult("select s.iNoteType from ST_StkRecord s inner join ST_StkRecordLine sl on s.cGUID=sl.cHeadGUID where sl.cGUID=?", new Object[]{cGUID});
				
				// Only types 010, 012, 013 and 014 recompute the discount against the quoted
				// amount. Other types leave iDisRate and iDisAMT null, and null is what gets
				// written.
				if("010012013014".contains(cBillType)) {
					String priceRule = "";
					if("010012".contains(cBillType)) {
						priceRule = Prefer.get("A3_SC_PriceRule_puIn");
					} else if("013014".contains(cBillType)) {
						priceRule = Prefer.get("A3_SC_PriceRule_CSEPUIn");
					}
					
					//原始单据金额
					Number quotedAMT = db.getNumberResult("select sl.iQuotedAMT from ST_StkRecord s inner join ST_StkRecordLine sl on s.cGUID=sl.cHeadGUID where sl.cGUID=?", new Object[]{cGUID});
					// A missing or zero quoted amount means no discount: the rate is 100 and the
					// amount is 0.
					if(quotedAMT != null && quotedAMT.doubleValue() != 0) {
						double quotedAmount = quotedAMT.doubleValue();
						if("1".equals(priceRule)) {//启用计价规则
							BigDecimal remainAMTTemp;
							if("2".equals(iNoteType)) {//含税
								// For example, with remainAMT 30 and a tax rate of 0.13, the taxed
								// amount is 33.9. Against a quoted 40, the discount rate is
								// 3390/40 = 84.75 and the discount amount is 6.1.
								remainAMTTemp = remainAMT.multiply(BigDecimal.valueOf(1+taxRate));
							} else if("1".equals(iNoteType)) {//不含税
								remainAMTTemp = remainAMT.divide(BigDecimal.valueOf(1-taxRate), 6 ,BigDecimal.ROUND_HALF_UP);
							} else { //免税
								taxRate = 0;
								remainAMTTemp = remainAMT.multiply(BigDecimal.valueOf(1+taxRate));  
							}
							iDisRate = SettingUtil.restrictMax(BigDecimal.valueOf(remainAMTTemp.doubleValue()*100).divide(BigDecimal.valueOf(quotedAmount), 6, BigDecimal.ROUND_HALF_UP).doubleValue());
							iDisAMT = SettingUtil.sumFormat(BigDecimal.valueOf(quotedAmount).subtract(remainAMTTemp).doubleValue());
						} else if("0".equals(priceRule)) {//不启用计价规则
							// With the rule off, the rate uses the untaxed amount. The amount
							// difference scales both the quoted and the remaining amount by the
							// same tax factor. Any priceRule other than "1" or "0" leaves both
							// discount fields null.
							iDisRate = SettingUtil.restrictMax(BigDecimal.valueOf(remainAMT.doubleValue()*100).divide(BigDecimal.valueOf(quotedAmount), 6, BigDecimal.ROUND_HALF_UP).doubleValue());
							if("2".equals(iNoteType)) {//含税
								BigDecimal remainAMTTemp = remainAMT.add(remainAMT.multiply(BigDecimal.valueOf(taxRate)));
								iDisAMT = BigDecimal.valueOf(quotedAmount).multiply(BigDecimal.valueOf(1+taxRate)).subtract(remainAMTTemp);
							} else if("1".equals(iNoteType)) {//不含税
								BigDecimal remainAMTTemp = remainAMT.divide(BigDecimal.valueOf(1-taxRate), 6, BigDecimal.ROUND_HALF_UP);
								iDisAMT = BigDecimal.valueOf(quotedAmount).divide(BigDecimal.valueOf(1-taxRate), 6, BigDecimal.ROUND_HALF_UP).subtract(remainAMTTemp);
							} else {//免税
								taxRate = 0;
								BigDecimal remainAMTTemp = remainAMT.add(remainAMT.multiply(BigDecimal.valueOf(taxRate)));
								iDisAMT = BigDecimal.valueOf(quotedAmount).multiply(BigDecimal.valueOf(1+taxRate)).subtract(remainAMTTemp);
							}
							
							iDisAMT = SettingUtil.sumFormat(iDisAMT.doubleValue());
						}
					} else {
						iDisRate = new BigDecimal(100);
						iDisAMT = new BigDecimal(0);
					}
				}
				
				BigDecimal taxPrice;
				BigDecimal remainAMTTax;
				BigDecimal remainAMTTaxTotal;
				BigDecimal units;
				
				// A null note type is handled like tax-inclusive: tax is added on top. Type "1"
				// instead grosses up by dividing. For example, 30/(1−0.25) = 40, with a tax of 40
				// × 0.25 = 10.
				if(iNoteType == null){
					remainAMTTax = remainAMT.multiply(BigDecimal.valueOf(taxRate));
					remainAMTTaxTotal = remainAMT.add(remainAMTTax);
					taxPrice = divideByQuantity(remainAMTTaxTotal, iQuantity);
				}else if(iNoteType.equalsIgnoreCase("1")){
					remainAMTTaxTotal = remainAMT.divide(BigDecimal.valueOf(1-taxRate), 6 ,BigDecimal.ROUND_HALF_UP);
					remainAMTTax = remainAMTTaxTotal.multiply(BigDecimal.valueOf(taxRate));
					taxPrice = divideByQuantity(remainAMTTaxTotal, iQuantity);
				}else{
					if(iNoteType.equalsIgnoreCase("2")){//含税
						remainAMTTax = remainAMT.multiply(BigDecimal.valueOf(taxRate));
						remainAMTTaxTotal = remainAMT.add(remainAMTTax);
						taxPrice = divideByQuantity(remainAMTTaxTotal, iQuantity);
					}else{//免税处理
						remainAMTTax = remainAMT.multiply(BigDecimal.valueOf(0));
						remainAMTTaxTotal = remainAMT.add(remainAMTTax);
						taxPrice = divideByQuantity(remainAMTTaxTotal, iQuantity);
					}
				}
				// Tax and total are rounded only after the branch is chosen. taxPrice was divided
				// before this rounding.
				remainAMTTax = SettingUtil.sumFormat(remainAMTTax.doubleValue());
				remainAMTTaxTotal = SettingUtil.sumFormat(remainAMTTaxTotal.doubleValue());
				
				//单价为不含税单价
				units = iUnitPrice == null ? null : divideByQuantity(remainAMT, iQuantity);
				
				// iMUnitPrice receives the converted price, iUnitPrice the per-quantity untaxed
				// price, and iAMT the iCost passed in unchanged.
				db.update("update ST_StkRecordLine set iTempPrice=iUnitPrice,iTempAMT=iAMT, iUnitPrice=?, iAMT=?," //ITemp为备份，用于还原
						+ " iTax=?, iTotal=?,iTaxPrice=?, iMUnitPrice=?, iDisRate=?, iDisAMT=? where cGUID=?",
						new Object[]{units, iCost, remainAMTTax, remainAMTTaxTotal,
						taxPrice, iUnitPrice, iDisRate, iDisAMT, cGUID}); //iTaxPrice为含税单价
				
			} else {
				// The line is restored alone only when it already has an iAMT, whatever iCost is.
				// Otherwise the tax, total and price fields are also cleared, and the
				// discount is reset to 100 and 0.
				BigDecimal isAMT = null;
				Number inAmt = db.getNumberResult("select iAMT from ST_StkRecordLine where cGUID = ?", new Object[]{cGUID});
				isAMT = inAmt == null ? null : new BigDecimal(inAmt.doubleValue());
				if(isAMT != null) {
					db.update("update ST_StkRecordLine set iUnitPrice=iTempPrice,iAMT=iTempAMT where cGUID=?",
							new Object[]{cGUID});
				} else {
					db.update("update ST_StkRecordLine set iUnitPrice=iTempPrice,iAMT=iTempAMT," +
							" iTax=null, iTotal=null, iTaxPrice=null, iMUnitPrice=null, iDisRate=100, iDisAMT=0 where cGUID=?",
							new Object[]{cGUID});
				}
				
			}
		}
	}

	/**按数量求单价，数量为0时无单价*/
	private static BigDecimal divideByQuantity(BigDecimal amount, BigDecimal iQuantity) {
		// A zero quantity has no unit price, so the method returns null instead of dividing.
		if(iQuantity.signum() == 0) {
			return null;
		}
		// The result is rounded half-up to six places, then bounded by restrictMax.
		return SettingUtil.restrictMax(amount.divide(iQuantity, 6 ,BigDecimal.ROUND_HALF_UP).doubleValue());
	}

	/**获取税率*/
	private static double getTaxRate(String cGUID, DbSvr db) {
		double taxRate;
		// The query divides by 100, so a stored 13 comes back as 0.13.
		Number iTaxRate = db.getNumberResult("select iTaxRate/100 from ST_StkRecordLine where cGUID = ?", new Object[]{cGUID});
		//明细没有税率时取系统设置，未设置则默认使用17%
		if(iTaxRate == null){
			// The preference is read as a percentage and divided by 100 like the line rate. With
			// no preference set, the rate falls back to 0.17.
			String taxEntity = Prefer.get("U3_ST_TaxPrecision");
			if(taxEntity == null) {
				taxRate = 0.17;
			} else {
				taxRate = MathUtil.toBigDecimal(taxEntity).doubleValue() / 100;
			}
		}else{
			taxRate = iTaxRate.doubleValue();
		}
		return taxRate;
	}
	
}
