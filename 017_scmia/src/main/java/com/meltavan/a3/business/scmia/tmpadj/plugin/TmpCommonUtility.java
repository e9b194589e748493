/*
 * Rewrites or restores the price and cost fields of one row in IA_ST_Tmp_StkRecordLine. With isNew
 * true it copies the current values into iTempPrice and iTempAMT and writes the given cost; with
 * isNew false it copies those saved values back. Bill types matched by the first list only touch
 * unit cost and cost. Every other type gets its amounts, tax, unit prices and discount recomputed
 * from getTaxRate and the purchase price-rule preferences.
 */
package com.meltavan.a3.business.scmia.tmpadj.plugin;

import com.meltavan.a3.business.scmia.util.SettingUtil;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.MathUtil;

import java.math.BigDecimal;

public class TmpCommonUtility {

	public static void update(String guid, BigDecimal iUnitCost,BigDecimal iCost,boolean isNew) {
		
			DbSvr dbSvr = DbSvr.getDbService(null);
			// Throws CodeException when no line has this cGUID, before any update runs.
			if(!dbSvr.isHasResult("select cGUID from IA_ST_Tmp_StkRecordLine where cGUID = ?",guid)){//行记录不存在
				throw new CodeException("st_inout.lineNotExists");
			}
			
			//获取单据类型
			String cBillType = dbSvr.getStringResult("select s.cBillType from IA_ST_Tmp_StkRecord s inner join IA_ST_Tmp_StkRecordLine sl on s.cGUID=sl.cHeadGUID where sl.cGUID=?",guid);
			// A null type becomes a single space, which matches neither code list and so takes the
			// general branch.
			cBillType = cBillType == null ? " ": cBillType.trim();
			
			// String.contains is a substring test, so "020", "023" and "050" all match, as would a
			// fragment such as "02".
			if("020022,023024,025026,050".contains(cBillType)){
				if(isNew){
					// The backup columns take the row's current cost before iUnitCost and iCost
					// are overwritten in the same statement.
					dbSvr.update("update IA_ST_Tmp_StkRecordLine set iTempPrice=iUnitCost,iTempAMT=iCost, iUnitCost=?, iCost=? where cGUID=?",iUnitCost,iCost,guid);
					if("050".equals(cBillType)){
						//换算率
						String changeRate = dbSvr.getStringResult("select iChangeRate from IA_ST_Tmp_StkRecordLine where cGUID = ?",guid);
						// A conversion rate other than "1" scales the unit cost before restrictMax
						// caps it; for example, 2.5 at rate 12 gives 30.
						if(null!=changeRate && !"1".equals(changeRate))
							iUnitCost = SettingUtil.restrictMax(iUnitCost.multiply(BigDecimal.valueOf(Double.valueOf(changeRate))).doubleValue());
						dbSvr.update("update IA_ST_Tmp_StkRecordLine set iUnitPrice=?,iAMT=? where cGUID=? and iUnitPrice is null",iUnitCost,iCost,guid);
					}
				}else{
					dbSvr.update("update IA_ST_Tmp_StkRecordLine set iUnitCost=iTempPrice,iCost=iTempAMT where cGUID=?",guid);
					if("050".equals(cBillType)){
						// Only rows whose iUnitPrice is nonzero are restored; a null price does
						// not pass the comparison either.
						dbSvr.update("update IA_ST_Tmp_StkRecordLine set iUnitPrice=iTempPrice,iAMT=iTempAMT where cGUID=? and iUnitPrice!=0",guid);
					}
				}
			}else{
				if(isNew){
					// The given iCost is stored as the line amount; AMT below only feeds tax,
					// totals and prices.
					BigDecimal oldCost = iCost;
					BigDecimal oldUnitPriceTax;
					String oldNoteType;
					BigDecimal oldUnitPrice;
					BigDecimal oldTax;
					BigDecimal oldTotal;
					
					double taxRate = getTaxRate(guid,dbSvr);
					String changeRate = dbSvr.getStringResult("select iChangeRate from IA_ST_Tmp_StkRecordLine where cGUID = ?",guid);
					if(null!=changeRate && !"1".equals(changeRate))
						iUnitCost = SettingUtil.restrictMax(iUnitCost.multiply(BigDecimal.valueOf(Double.valueOf(changeRate))).doubleValue());
					Number oldQTY = dbSvr.getNumberResult("select iQTY from IA_ST_Tmp_StkRecordLine where cGUID = ?",guid);
					BigDecimal oldNum = oldQTY == null ? null : new BigDecimal(oldQTY.doubleValue());
					// The untaxed amount is converted unit cost times stored quantity; for
					// example, 30 times 4 gives 120.
					BigDecimal AMT = iUnitCost.multiply(oldNum); //未税金额
					oldNoteType = dbSvr.getStringResult("select s.iNoteType from IA_ST_Tmp_StkRecord s inner join IA_ST_Tmp_StkRecordLine sl on s.cGUID=sl.cHeadGUID where sl.cGUID=?",guid);
					BigDecimal oldDiscountRate = null;
					BigDecimal oldDiscountAmt = null;
					// Only bill types found in this string compute a discount; for the rest, the
					// discount columns are written as null.
					if("010012013014".contains(cBillType)){
						//价格规则
						String priceRule = "";
						if("010012".contains(cBillType))
							priceRule = Prefer.get("A3_SC_PriceRule_puIn");
						else if("013014".contains(cBillType))
							priceRule = Prefer.get("A3_SC_PriceRule_CSEPUIn");
						Number quotedAmt = dbSvr.getNumberResult("select sl.iQuotedAMT from IA_ST_Tmp_StkRecord s inner join IA_ST_Tmp_StkRecordLine sl on s.cGUID=sl.cHeadGUID where sl.cGUID=?",guid);
						if(quotedAmt==null||quotedAmt.doubleValue()==0){
							oldDiscountRate = new BigDecimal(100);
							oldDiscountAmt = new BigDecimal(0);
						}else{
							//按金额
							if("1".equals(priceRule)){
								BigDecimal subTotal = null;//小计
								if("2".equals(oldNoteType))
									subTotal = AMT.multiply(BigDecimal.valueOf(1+taxRate));
								else if("1".equals(oldNoteType))
									subTotal = AMT.divide(BigDecimal.valueOf(1-taxRate),6,BigDecimal.ROUND_HALF_UP);
								else{
									// Zeroing the rate here also carries into the tax and total
									// computed below.
									taxRate=0;
									subTotal = AMT.multiply(BigDecimal.valueOf(1+taxRate));
								}
								oldDiscountRate = SettingUtil.restrictMax(BigDecimal.valueOf(subTotal.doubleValue()*100).divide(BigDecimal.valueOf(quotedAmt.doubleValue()),6,BigDecimal.ROUND_HALF_UP).doubleValue());//折扣率
								oldDiscountAmt = SettingUtil.sumFormat(BigDecimal.valueOf(quotedAmt.doubleValue()).subtract(subTotal).doubleValue());//折扣额
							}
							//按折扣率							
							else if("0".equals(priceRule)){
								// Rule "0" takes the rate from the untaxed amount and the discount
								// as taxed quote minus taxed amount. For example, AMT 120, quote
								// 150, rate 0.13 and note type "2" give a rate of 80 and a
								// discount of 169.5 minus 135.6, which is 33.9.
								oldDiscountRate = SettingUtil.restrictMax(BigDecimal.valueOf(AMT.doubleValue()*100).divide(BigDecimal.valueOf(quotedAmt.doubleValue()),6,BigDecimal.ROUND_HALF_UP).doubleValue());//折扣率
								BigDecimal totalNoDis = null;//未折扣金额（含税）
								BigDecimal totalYesDis = null;//已折扣金额（含税）
								if("2".equals(oldNoteType)){
									totalNoDis = AMT.add(AMT.multiply(BigDecimal.valueOf(taxRate)));
									totalYesDis = BigDecimal.valueOf(quotedAmt.doubleValue()).multiply(BigDecimal.valueOf(1+taxRate));
								}
								else if("1".equals(oldNoteType)){
									totalNoDis = AMT.divide(BigDecimal.valueOf(1-taxRate),6,BigDecimal.ROUND_HALF_UP);
									totalYesDis = BigDecimal.valueOf(quotedAmt.doubleValue()).divide(BigDecimal.valueOf(1-taxRate),6,BigDecimal.ROUND_HALF_UP);
								}
								else{
									taxRate = 0;
									totalNoDis = AMT.add(AMT.multiply(BigDecimal.valueOf(taxRate)));
									totalYesDis = BigDecimal.valueOf(quotedAmt.doubleValue()).multiply(BigDecimal.valueOf(1+taxRate));
								}
								oldDiscountAmt = SettingUtil.sumFormat((totalYesDis.subtract(totalNoDis)).doubleValue());//折扣额
							}
						}
					}
					// A null note type adds tax on top. Type "1" treats the rate as a share of the
					// total, so AMT 120 at 0.2 gives a total of 150 and tax of 30. Any type other
					// than "1" or "2" has no tax.
					if(oldNoteType==null){
						oldTax = AMT.multiply(BigDecimal.valueOf(taxRate));
						oldTotal = AMT.add(oldTax);
					}else{
						if(oldNoteType.equalsIgnoreCase("1")){
							//含税金额=未税金额/（1-税率）
							oldTotal = AMT.divide(BigDecimal.valueOf(1-taxRate),6,BigDecimal.ROUND_HALF_UP);
							//税额=含税金额*税率
							oldTax = oldTotal.multiply(BigDecimal.valueOf(taxRate));
						}else if(oldNoteType.equalsIgnoreCase("2")){
							oldTax = AMT.multiply(BigDecimal.valueOf(taxRate));
							//含税金额=未税金额+税额
							oldTotal = AMT.add(oldTax);
						}else{
							oldTax = AMT.multiply(BigDecimal.valueOf(0));
							//税额为零，含税金额=未税金额
							oldTotal = AMT.add(oldTax);
						}
					}
					// Unit prices divide by the stored quantity to six places, rounding half up,
					// and are then capped.
					oldUnitPriceTax = oldTotal.divide(oldNum,6,BigDecimal.ROUND_HALF_UP);//含税单价
					oldUnitPriceTax = SettingUtil.restrictMax(oldUnitPriceTax.doubleValue());
					oldTax = SettingUtil.sumFormat(oldTax.doubleValue());//税额
					oldTotal = SettingUtil.sumFormat(oldTotal.doubleValue());//价税合计
					oldUnitPrice = (iUnitCost == null ? null : AMT.divide(oldNum,6,BigDecimal.ROUND_HALF_UP));//未税单价
					oldUnitPrice = SettingUtil.restrictMax(oldUnitPrice.doubleValue());
					// The previous iUnitPrice and iAMT go to the temp columns first; iMUnitPrice
					// receives the converted unit cost.
					dbSvr.update("update IA_ST_Tmp_StkRecordLine set iTempPrice=iUnitPrice,iTempAMT=iAMT, iUnitPrice=?, iAMT=?, iTax=?, iTotal=?,iTaxPrice=?, iMUnitPrice=?, iDisRate=?, iDisAMT=? where cGUID=?",oldUnitPrice,oldCost,oldTax,oldTotal,oldUnitPriceTax,iUnitCost,oldDiscountRate,oldDiscountAmt,guid);
				}else{
					// Holds only when the stored iAMT and the given iCost are both non-null. Then
					// only price and amount are restored; otherwise tax, total and prices are
					// cleared and the discount is reset to 100 and 0.
					if((dbSvr.getNumberResult("select iAMT from IA_ST_Tmp_StkRecordLine where cGUID = ?",guid) == null ? null : iCost)!=null){
						dbSvr.update("update IA_ST_Tmp_StkRecordLine set iUnitPrice=iTempPrice,iAMT=iTempAMT where cGUID=?",guid);
					}else{
						dbSvr.update("update IA_ST_Tmp_StkRecordLine set iUnitPrice=iTempPrice,iAMT=iTempAMT, iTax=null, iTotal=null, iTaxPrice=null, iMUnitPrice=null, iDisRate=100, iDisAMT=0 where cGUID=?",guid);		
					}
				}
			}
		
	}
	
	/**
	 * Reads the line's rate as a fraction from ST_StkRecordLine. When that is absent, it uses the
	 * U3_ST_TaxPrecision preference divided by 100 ("13" gives 0.13), or 0.17 if that preference
	 * is unset too.
	 */
	private static double getTaxRate(String cGUID,DbSvr sqlManager){
		Number iTaxRate = sqlManager.getNumberResult("select iTaxRate/100 from ST_StkRecordLine where cGUID = ?",cGUID);
		double tax = 0;
		if(iTaxRate==null){
			String u3_ST_TaxPrecision = Prefer.get("U3_ST_TaxPrecision");
			if(u3_ST_TaxPrecision == null)
				tax = 0.17;
			else 
				tax = (MathUtil.toBigDecimal(u3_ST_TaxPrecision).doubleValue())/100;
		}else{
			tax = iTaxRate.doubleValue();
		}
		return tax;
	}

}
