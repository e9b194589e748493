/*
 * Keeps a batch ledger in table IA_AssistantLedger for stock lines whose costing way is 3. Records
 * are split, offset and repriced as goods come in and go out. saveAssitantData is the only public
 * method: it reads the bill's receipt/send and red flags and sends the line to one of two
 * routines. The inbound routine first offsets negative-balance records and then adds a new batch;
 * the outbound routine consumes positive balance records and opens a negative record when none is
 * left. Adjustment bills with a cJustInId instead re-average one batch, and every loop pass
 * re-queries the first matching record after the previous pass has written its changes.
 */
package com.meltavan.a3.business.scmia.common;

import com.meltavan.a3.business.scmia.process.CommonUtility;
import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.util.StringUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Every query and write goes through the DbSvr given to the constructor.
 */
public class IaKeeAssistant {

	private DbSvr dbsvr = null;
	
	public IaKeeAssistant(DbSvr dbsvr) {
		this.dbsvr = dbsvr;
	}
	
	/**
	 * @param bill  当前单据
	 * @param value  单据行
	 * @param outVouGuid 出库单号guid
	 */
	public void saveAssitantData(Map bill, Map<String,Object> value, String outVouGuid) {
		// A missing iRSFlag counts as 1 and a missing iRedFlag as 0, so a bill with neither flag
		// is handled as an ordinary receipt. Any other pairing, including values other than 0 and
		// 1, falls to the outbound branch.
		Number iRSFlag = (bill.get("iRSFlag") == null) ? 1 : (Number) bill.get("iRSFlag");
		Number iRedFlag = (bill.get("iRedFlag") == null) ? 0 : (Number) bill.get("iRedFlag");
		if (iRSFlag.intValue() == 1 && iRedFlag.intValue() == 0 ||
				iRSFlag.intValue() == 0 && iRedFlag.intValue() == 1){  // [正入]或[红出]
			
			//向辅助账登记入库数据
			insertAssistantInData(bill,value);
			
		} else {  //出库
			
			// Setting PriceAttr to OutPrice makes insertAssistantOutData cost the line with the
			// line's own unit price and amount instead of the balance record's price.
			if(iRSFlag.intValue() == 1 && iRedFlag.intValue() == 1){
				//红字入库用出价核算
				value.put("PriceAttr", "OutPrice");
			}
			
			// Only the presence of the key is tested; its value, even null, does not matter.
			if (iRSFlag.intValue() == 0 && value.containsKey("iHandPutPrice")) {
				//手工录入价格时用出价核算
				value.put("PriceAttr", "OutPrice");
			}
			
			if (iRSFlag.intValue() == 0 && value.containsKey("invoicePriceFlag")) {
				//按发票价格时用出价核算
				value.put("PriceAttr", "OutPrice");
			}
			
			//向辅助账登记出库数据，写辅助账时返回非空的Map对象；否则返回空
			Map outResults = insertAssistantOutData(bill,value);

			//将返回的出库价和出库金额更新到出库单
			if (outResults != null && iRSFlag.intValue() == 0 && iRedFlag.intValue() ==0){
				// The costed amount replaces iInAMT in the caller's line map, so the caller sees
				// it after this call returns.
				value.put("iInAMT", (BigDecimal)outResults.get("iAllOutAMT"));
				
				// Runs only for plain outbound lines (both flags 0) and only when the outbound
				// routine wrote the ledger; red-inbound lines get ledger records but no voucher
				// update here.
				dbsvr.execute("business_a3scm_ia_iaKeeAcc_out.updateSubOutAmtPri"
						,new Object[]{outResults.get("iAllOutPri"),outResults.get("iAllOutAMT"),outVouGuid}); 
				
				//先将储位账的出库单价和出库金额置0
				String lineGuid = (bill.get("cStkLineGUID") == null) ? "" : bill.get("cStkLineGUID").toString();
				// An empty string is passed when the bill has no cStkLineGUID; the zeroing call
				// comes before the call that writes the computed price and amount.
				CommonUtility.update(lineGuid , BigDecimal.ZERO , BigDecimal.ZERO ,false);
				
				//向储位账登记出库单价和出库金额
				CommonUtility.update(lineGuid ,(BigDecimal)outResults.get("iAllOutPri"),
						(BigDecimal)outResults.get("iAllOutAMT"),true);
			}
		}		
	}
	
	/**
	 * 说明：入库写入辅助账，调整单交由insertAssistantInDataOfAdj处理
	 */
	private String insertAssistantInData(Map bill, Map value) {
		Number iCalWay = (bill.get("iCalWay") == null)? 0 : (Number)bill.get("iCalWay");
		Number iAdjust = (bill.get("iAdjust") == null)? 0 : (Number)bill.get("iAdjust");
		// iCalWay and iAdjust default to 0, so a bill without iCalWay never touches the ledger. An
		// adjustment bill (iAdjust 1) with a blank cJustInId is skipped entirely.
		String cJustInId = (bill.get("cJustInId") == null)? "" : bill.get("cJustInId").toString().trim();
		//只有核算方式为3的才写入辅助账
		if (iCalWay.intValue() == 3 && ( iAdjust.intValue() != 1 || !StringUtil.isBlank(cJustInId) ) ){ 
			if (iAdjust.intValue() == 1 && !StringUtil.isBlank(cJustInId)) {
				//调整单按cJustInId调整结存金额
				return insertAssistantInDataOfAdj(bill, value);
			}
			String dBusDate = DateUtil.date2Str(SecurityService.getLoginDate()); //取机构当前日期
			//以下为查询参数
			BigDecimal iInQTY =new BigDecimal(value.get("iInQTY").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,BigDecimal.ROUND_HALF_UP).abs();
			BigDecimal iInPri =new BigDecimal(value.get("iInUnitPrice").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,BigDecimal.ROUND_HALF_UP);
			BigDecimal iInAmt =new BigDecimal(value.get("iInAMT").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,BigDecimal.ROUND_HALF_UP).abs();
			//判断是否分仓核算
			Boolean bOpenStWarehhouse = (new IaKeeParameter(dbsvr)).isApartStoreAcct();
			//根据入库数量写入辅助账，先冲销负结存记录
			while(OutputFormatPlugin.compare(iInQTY,0,"qty") > 0){
				Map drs = null;
				if (bOpenStWarehhouse){
					//分仓核算
					drs = dbsvr.queryFirstRow("business_a3scm_ia_iaKeeAcc_in_assist.getApartStRemains",
							new Object[]{bill.get("cStoreGUID"),bill.get("cMatGUID")});  //取辅助账中cMatGUID+cStoreGUID对应的第一条数据	
				} else {
					//不分仓核算
					drs = dbsvr.queryFirstRow("business_a3scm_ia_iaKeeAcc_in_assist.getRemains",
							new Object[]{bill.get("cMatGUID")}); //取辅助账中cMatGUID对应的第一条数据
				} 
				// With no record found all three stay zero and blank, which makes iJudge2 zero and
				// sends the pass to the new-batch branch.
				BigDecimal iInQTY_Ass =new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,BigDecimal.ROUND_HALF_UP); 
				BigDecimal iOutQTY_Ass =new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,BigDecimal.ROUND_HALF_UP); 
				String cUpGUID = "";
				if(drs != null){
					iInQTY_Ass = drs.get("iInQTY") == null ? new BigDecimal(0) : (BigDecimal)drs.get("iInQTY");
					iOutQTY_Ass = drs.get("iOutQTY") == null ? new BigDecimal(0) : (BigDecimal)drs.get("iOutQTY");
					cUpGUID = drs.get("cGUID") == null ? "" : (String) drs.get("cGUID");
					iInQTY_Ass = OutputFormatPlugin.getFmBdQTY(iInQTY_Ass);
					iOutQTY_Ass = OutputFormatPlugin.getFmBdQTY(iOutQTY_Ass);
				}
				// A record with positive in-quantity, or one with no out-quantity, leaves nothing
				// to offset. Otherwise the receipt quantity is compared with the record's
				// out-quantity.
				int iJudge = OutputFormatPlugin.compare(iInQTY_Ass,0,"qty"); //判断辅助账入库数量是否>0
				int iJudge1 = OutputFormatPlugin.compare(iInQTY,iOutQTY_Ass,"qty");  //判断入库数量和辅助账出库数量
				int iJudge2 = OutputFormatPlugin.compare(iOutQTY_Ass,0,"qty"); //判断辅助账出库数量是否为0

				if (iJudge > 0 || iJudge2 == 0) { //无负结存记录，新增入库记录
					Integer iSplitNum = 0; //初始化辅助账批次号
									
					//取最大批次号并加1
					Number drsTemp = dbsvr.queryForNumber("business_a3scm_ia_iaKeeAcc_in_assist.getMaxInumber",new Object[]{});
					if (drsTemp == null){ // 若最大批次号为空，置上初始值1
						iSplitNum =1;
					} else{
						iSplitNum = drsTemp.intValue(); //取最大批次号
						iSplitNum =iSplitNum + 1;  //累计新插入的批次号
					}
					// Each write stamps cTimeStamp with System.nanoTime as a string.
					String ciKey = SimpleKey.getInstance().genKey();
					Object[] arryFields = new Object[]{ciKey,
							iSplitNum,
							bill.get("cStoreGUID"),
							bill.get("cMatGUID"),
							bill.get("cBillCode"),
							bill.get("dDate"),
							bill.get("cStkLineGUID"),
							dBusDate,
							iInQTY,
							iInPri,
							iInAmt,
							String.valueOf(System.nanoTime())
					};
					
					Crud crud = new Crud("IA_AssistantLedger");
					
					crud.define("cGUID;iSplitNum;cStoreGUID;cMatGUID;cInVouCode;dInDate;cInGUID;dInKeepDate;iInQTY;iInUnitPrice;iInAMT;cTimeStamp", 
							arryFields);
					
					Eso insertEs = crud.getInsertEso();
					dbsvr.execute(insertEs);
					dbsvr.execute(
							"business_a3scm_ia_iaKeeAcc_in_assist.updateSplitNum",
							new Object[]{ciKey});
					iInQTY =iInQTY.subtract(iInQTY); //入库数量置0
				}else if (iJudge <= 0 && iJudge1 == 0){ //入库数量等于负结存数量
					Object[] arryFields = new Object[]{bill.get("cBillCode"), 
							bill.get("dDate"),
							bill.get("cStkLineGUID"),
							dBusDate,
							iInQTY,
							iInPri,
							iInAmt,
							iInQTY,
							drs.get("iOutUnitPrice"),
							drs.get("iOutAMT"),
							String.valueOf(System.nanoTime())
					};
					updateAssisInData(arryFields,new Object[]{cUpGUID});
					iInQTY =iInQTY.subtract(iInQTY); //入库数量置0					
				}else if (iJudge <= 0 && iJudge1 < 0){// 负结存部分冲销，剩余拆分
					BigDecimal iOutPri_Ass =new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,BigDecimal.ROUND_HALF_UP); //出库单价
					// The row must carry iOutUnitPrice, which is read through toString.
					iOutPri_Ass = OutputFormatPlugin.getFmBdPrice(drs.get("iOutUnitPrice").toString());
					BigDecimal ciOutAmtNew = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,BigDecimal.ROUND_HALF_UP);
					ciOutAmtNew = OutputFormatPlugin.getFmBdAMT(iInQTY.multiply(iOutPri_Ass));//冲销部分出库金额
					
					//更新被冲销部分的负结存记录
					Object[] arryFields = new Object[]{ bill.get("cBillCode"), 
							bill.get("dDate"),
							bill.get("cStkLineGUID"),
							dBusDate, //入库日期
							iInQTY,
							iInPri,
							iInAmt,
							iInQTY,
							iOutPri_Ass,
							ciOutAmtNew,
							String.valueOf(System.nanoTime())  //时间戳(毫秒级)
					};
					updateAssisInData(arryFields,new Object[]{cUpGUID});
					
					BigDecimal iInQTY_New =(new BigDecimal(iOutQTY_Ass.doubleValue())).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,BigDecimal.ROUND_HALF_UP).subtract(iInQTY);//剩余负结存数量
					Number iOutAMTTemp = drs.get("iOutAMT") == null ? 0 : (Number)drs.get("iOutAMT");
					// A row without iOutAMT counts as 0, leaving the negative of the offset
					// amount.
					BigDecimal ciOutAmtRemain = new BigDecimal(iOutAMTTemp.doubleValue()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,BigDecimal.ROUND_HALF_UP).subtract(ciOutAmtNew);//剩余负结存金额
					
					arryFields = new Object[]{SimpleKey.getInstance().genKey(),
							drs.get("iSplitNum"), // 批次号
							drs.get("cStoreGUID"),
							drs.get("cMatGUID"),
							drs.get("cOutVouCode"),
							drs.get("dOutDate"),
							drs.get("cOutGUID"),
							drs.get("dOutKeepDate"),
							iInQTY_New,
							drs.get("iOutUnitPrice"), //单价
							ciOutAmtRemain,   //金额
							drs.get("cStoreGroupGUID"),
							String.valueOf(System.nanoTime())
					};
					
					//插入负结存剩余部分
					Crud crud = new Crud("IA_AssistantLedger");
					// The column list and arryFields must match element by element; the remainder
					// row carries only outbound-side columns.
					crud.define("cGUID;iSplitNum;cStoreGUID;cMatGUID;cOutVouCode;dOutDate;cOutGUID;dOutKeepDate;iOutQTY;iOutUnitPrice;"+
							"iOutAMT;cStoreGroupGUID;cTimeStamp", 
							arryFields);
					Eso insertEs = crud.getInsertEso();
					dbsvr.execute(insertEs);
					iInQTY =iInQTY.subtract(iInQTY); //入库数量置0
				}else if (iJudge <= 0 && iJudge1 > 0){  // 负结存全部冲销，剩余入库数量继续处理
					// Example: an out record of 3 at 5 (amount 15) and a receipt of 10 at 6
					// (amount 60). The record becomes in 3 at 6 for 18 and out 3 at 5 for 15. The
					// receipt drops to 7 with amount 42, and the loop fetches the next record.
					BigDecimal iOutPri_Ass = OutputFormatPlugin.getFmBdPrice(new BigDecimal(drs.get("iOutUnitPrice").toString())); //出库单价
					BigDecimal iOutAmt_Ass = OutputFormatPlugin.getFmBdAMT(drs.get("iOutAMT"));//出库金额
					
					//按照负结存数量*入库单价得到入库金额
					BigDecimal ciInAmtNew = OutputFormatPlugin.getFmBdAMT(OutputFormatPlugin.getFmBdQTY(iOutQTY_Ass.doubleValue()).multiply(iInPri));
					
					Object[] arryFields = new Object[]{bill.get("cBillCode"), 
							bill.get("dDate"),
							bill.get("cStkLineGUID"),
							dBusDate,
							iOutQTY_Ass,
							iInPri,
							ciInAmtNew,
							iOutQTY_Ass,
							iOutPri_Ass,
							iOutAmt_Ass,
							String.valueOf(System.nanoTime())};
					updateAssisInData(arryFields,new Object[]{cUpGUID});
					iInQTY =iInQTY.subtract(OutputFormatPlugin.getFmBdQTY(Double.valueOf(iOutQTY_Ass.doubleValue()))); //入库数量减去负结存部分
					iInAmt = iInAmt.subtract(ciInAmtNew);//入库金额减去负结存部分
				}
			}	
		} 
		// saveAssitantData ignores this return value.
		return "";
	}
	
	/**调整单写入辅助账，cJustInId相同的入库按照平均价进行调整
	 * @param bill
	 * @param value
	 * @return
	 */
	private String insertAssistantInDataOfAdj(Map bill, Map value) {
		String cJustInId = (bill.get("cJustInId") == null)? "" : bill.get("cJustInId").toString().trim();
		//以下为查询参数
		BigDecimal totalAmtAdjust =new BigDecimal(value.get("iInAMT").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,BigDecimal.ROUND_HALF_UP);
		totalAmtAdjust = OutputFormatPlugin.getFmBdAMT(totalAmtAdjust);
		// Only the first row for this material and cJustInId is adjusted. With no row nothing is
		// written and no error is raised.
		Map drs= dbsvr.queryFirstRow("business_a3scm_ia_iaKeeAcc_in_assist.getRemainsByJustInId"
				,new Object[]{bill.get("cMatGUID"),cJustInId}); //取辅助账中cMatGUID对应的数量和金额结余
		BigDecimal iInQTY_Ass =new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,BigDecimal.ROUND_HALF_UP); 
		BigDecimal iInAmt_Ass =new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,BigDecimal.ROUND_HALF_UP);
		String cUpGuid ="";
		if(drs != null){
			iInQTY_Ass = drs.get("iInQTY") == null  ? new BigDecimal(0) : (BigDecimal) drs.get("iInQTY");
			iInAmt_Ass =drs.get("iInAMT") == null ? new BigDecimal(0) : (BigDecimal) drs.get("iInAMT");
			cUpGuid = drs.get("cGUID") == null ? "" : (String) drs.get("cGUID");
			iInQTY_Ass = OutputFormatPlugin.getFmBdQTY(iInQTY_Ass);
			iInAmt_Ass =OutputFormatPlugin.getFmBdAMT(iInAmt_Ass);
			totalAmtAdjust =iInAmt_Ass.add(totalAmtAdjust); // 累计结存和调整的入库金额
			// Example: a balance of 10 with amount 100 and an adjustment of −20 gives 80 and a new
			// price of 8. An adjustment of −120 gives −20 and raises adjLackRemain with the
			// material name, or a blank name when it is absent.
			if(OutputFormatPlugin.compare(totalAmtAdjust,0,"curr") < 0 ){
                String mat=drs.get("cMatName")==null ? "":drs.get("cMatName").toString();
				throw new CodeException(
					"business_a3scm_ia_keeAcc.adjLackRemain", new String[] {mat});
			}
			int iJudge = OutputFormatPlugin.compare(iInQTY_Ass,0,"qty"); //判断结存数量是否>0
			if (iJudge > 0) { //iInQTY_Ass 大于0
				BigDecimal ciInPriNew = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,BigDecimal.ROUND_HALF_UP);//平均价
				// divide(divisor, mode) keeps the dividend's scale, so the average takes
				// totalAmtAdjust's scale before getFmBdPrice formats it. When the balance quantity
				// is not positive nothing is written.
				ciInPriNew=totalAmtAdjust.divide(iInQTY_Ass,BigDecimal.ROUND_HALF_UP); //新的平均价=调整后结存金额/结存数量	
				ciInPriNew =OutputFormatPlugin.getFmBdPrice(ciInPriNew);
				
				String cTimeStamp = String.valueOf(System.nanoTime());
				
				Crud crud = new Crud("IA_AssistantLedger");
				crud.define("iInUnitPrice;iInAMT;cTimeStamp",
						new Object[]{ciInPriNew,totalAmtAdjust,cTimeStamp});
				crud.defineCondition("cGUID", new Object[]{cUpGuid});
				
				dbsvr.execute(crud.getUpdateEso());
			}
		} 
		return "";
	}

	
	/**
	 * Writes the inbound-side columns of the record with the given cGUID. oTemp must hold eleven
	 * values in this order: voucher code, date, line GUID, keep date, in qty, in price, in amount,
	 * out qty, out price, out amount, timestamp.
	 */
	private void updateAssisInData(Object[] oTemp,Object[] cUpGuid){
		//按cGUID更新辅助账的入库信息
		Crud crud = new Crud("IA_AssistantLedger");
		crud.define("cInVouCode;dInDate;cInGUID;dInKeepDate;iInQTY;iInUnitPrice;iInAMT;iOutQTY;" +
				"iOutUnitPrice;iOutAMT;cTimeStamp", oTemp);
		crud.defineCondition("cGUID", cUpGuid);
		
		dbsvr.execute(crud.getUpdateEso());
	}
	
	//按cGUID更新辅助账的出库信息
	private void updateAssisOutData(Object[] ot,Object[] cuId){
		// Same layout as updateAssisInData, but the voucher fields are the outbound ones; both the
		// in and out quantity columns are overwritten.
		Crud crud = new Crud("IA_AssistantLedger");
		crud.define("cOutVouCode;dOutDate;cOutGUID;dOutKeepDate;iInQTY;iInUnitPrice;iInAMT;iOutQTY;" +
				"iOutUnitPrice;iOutAMT;cTimeStamp", ot);
		crud.defineCondition("cGUID", cuId);
		
		dbsvr.execute(crud.getUpdateEso());
	}
	/**出库写入辅助账
	 * @param bill  当前单据
	 * @param value 单据行
	 * @return	出库单价和出库金额，不写辅助账时返回null
	 */
	private Map<String, BigDecimal> insertAssistantOutData(Map bill,Map value) {

		Number iCalWay = (bill.get("iCalWay") == null)? 0 : (Number)bill.get("iCalWay");
		Number iAdjust = (bill.get("iAdjust") == null)? 0 : (Number)bill.get("iAdjust");
		// Any other bill returns null, which saveAssitantData takes as no ledger write and skips
		// the voucher update.
		if (iCalWay.intValue() == 3 && iAdjust.intValue() != 1){
			Boolean bOpenStWarehhouse = (new IaKeeParameter(dbsvr)).isApartStoreAcct();//判断是否分仓核算
			
			Map<String, BigDecimal> re = new HashMap<>();
			
			BigDecimal iOutAMT = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,BigDecimal.ROUND_HALF_UP); //累计出库金额
			// 出库数量由用户输入的负号来进行控制的
			BigDecimal iInQTY = new BigDecimal(value.get("iInQTY").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,BigDecimal.ROUND_HALF_UP); 
			BigDecimal ciOutPri = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,BigDecimal.ROUND_HALF_UP); //出库单价
			iOutAMT = OutputFormatPlugin.getFmBdAMT(iOutAMT);
			iInQTY = OutputFormatPlugin.getFmBdQTY(iInQTY);
			BigDecimal iOutPri =  OutputFormatPlugin.getFmBdPrice(ciOutPri);//出库单价
			
			String dBusDate = DateUtil.date2Str(SecurityService.getLoginDate()); //取机构当前日期
			
			// 出库前置参数
			String sPriAttr = value.get("PriceAttr") == null ? "" :  (String) value.get("PriceAttr");
			
			BigDecimal iQTYTemp =new BigDecimal(value.get("iInQTY").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,BigDecimal.ROUND_HALF_UP).abs();
			BigDecimal iPriTemp =new BigDecimal(value.get("iInUnitPrice").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,BigDecimal.ROUND_HALF_UP);
			// iAmtTemp is absolute and becomes 0 when iInAMT is missing.
			BigDecimal iAmtTemp = OutputFormatPlugin.getFmBdAMT(new BigDecimal(value.get("iInAMT") == null ? "0" : value.get("iInAMT").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,BigDecimal.ROUND_HALF_UP).abs());
			
			BigDecimal iOutQTYTemp = OutputFormatPlugin.getFmBdQTY(iQTYTemp);//剩余出库数量
			
			//记录处理的辅助账记录次数，只处理一条记录时直接使用其出库单价
			int cnt=0;
			// Each pass costs one ledger record; cnt counts passes so a single-record outbound can
			// keep that record's exact price.
			while(OutputFormatPlugin.compare(iOutQTYTemp,0,"qty") > 0){ //出库数量大于0，循环执行
				cnt++;
				Map drs =null;
				if (bOpenStWarehhouse){
					//分仓核算
					drs = dbsvr.queryFirstRow("business_a3scm_ia_iaKeeAcc_out_assist.getApartStRemains"
							,new Object[]{bill.get("cStoreGUID"),bill.get("cMatGUID")});  //取辅助账中cMatGUID+cStoreGUID对应的第一条数据
					
				} else {
					//不分仓核算
					drs = dbsvr.queryFirstRow("business_a3scm_ia_iaKeeAcc_out_assist.getRemains"
							,new Object[]{bill.get("cMatGUID")}); //取辅助账中cMatGUID对应的第一条数据
				}
				
				BigDecimal iInQTY_Ass = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,BigDecimal.ROUND_HALF_UP);  // 辅助账结存数量
				BigDecimal iInPri_Ass = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,BigDecimal.ROUND_HALF_UP); // 辅助账结存单价
				BigDecimal iInAmt_Ass = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,BigDecimal.ROUND_HALF_UP); // 辅助账结存金额
				String cUpGUID = "";
				if(drs != null){
					iInQTY_Ass = drs.get("iInQTY") == null ? new BigDecimal(0) : ((BigDecimal)drs.get("iInQTY")).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,BigDecimal.ROUND_HALF_UP);
					iInPri_Ass = drs.get("iInUnitPrice") == null ? new BigDecimal("0") : new BigDecimal(drs.get("iInUnitPrice").toString()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,BigDecimal.ROUND_HALF_UP);
					iInAmt_Ass = drs.get("iInAMT") == null ? new BigDecimal(0) : ((BigDecimal)drs.get("iInAMT")).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,BigDecimal.ROUND_HALF_UP);
					cUpGUID = drs.get("cGUID") == null ? "" : (String) drs.get("cGUID");
					iInQTY_Ass = OutputFormatPlugin.getFmBdQTY(iInQTY_Ass);
					iInPri_Ass = OutputFormatPlugin.getFmBdPrice(iInPri_Ass);
					iInAmt_Ass = OutputFormatPlugin.getFmBdAMT(iInAmt_Ass);
				}
				
				// OutPrice lines cost at the line's price; other lines cost at the balance
				// record's price.
				if("OutPrice".equalsIgnoreCase(sPriAttr)){
					ciOutPri = iPriTemp;
				}else{
					ciOutPri = iInPri_Ass;
				}
				ciOutPri = OutputFormatPlugin.getFmBdPrice(ciOutPri); //出库单价
				
				int iJudge = OutputFormatPlugin.compare(iInQTY_Ass,0,"qty"); //判断结存数量是否>0
				int iJudge1 = OutputFormatPlugin.compare(iOutQTYTemp,iInQTY_Ass,"qty"); //判断出库数量和结存数量
				
				if (iJudge > 0) { //iInQTY_Ass 大于0
					
					// Example: a balance of 10 at 6 (amount 60) and an outbound of 4 at the
					// balance price give an out amount of 24. The record becomes in 4 for 24 and
					// out 4 at 6 for 24. A new record keeps 6 for 36, with the same batch number
					// and receipt fields.
					if (iJudge1 < 0){
						//出库数量小于结存数量，更新出库部分并拆分剩余结存
						BigDecimal iOutAMT_Cur;
						if("OutPrice".equalsIgnoreCase(sPriAttr)){
							// With OutPrice, the final slice takes the line amount minus what
							// earlier slices accumulated, so the slices add up exactly to the line
							// amount.
							iOutAMT_Cur = iAmtTemp.subtract(iOutAMT);
						} else {
							iOutAMT_Cur = OutputFormatPlugin.getFmBdAMT(iOutQTYTemp.multiply(ciOutPri));
						}
						BigDecimal iInAmt_Out = OutputFormatPlugin.getFmBdAMT(iOutQTYTemp.multiply(iInPri_Ass)); //出库部分的入库金额
						iOutAMT = iOutAMT.add(iOutAMT_Cur);

						Object[] arryFields =new Object[]{bill.get("cBillCode"),  
								bill.get("dDate"),
								bill.get("cStkLineGUID"),
								dBusDate,
								iOutQTYTemp,
								iInPri_Ass, //入库单价
											iInAmt_Out,
											iOutQTYTemp,
											ciOutPri, //单价
											iOutAMT_Cur,  //金额
											String.valueOf(System.nanoTime())};
						updateAssisOutData(arryFields,new Object[]{cUpGUID});
						BigDecimal iInQTY_New = iInQTY_Ass.subtract(iOutQTYTemp);  //剩余结存数量
						BigDecimal iInAMT_New = iInAmt_Ass.subtract(iInAmt_Out);  //剩余结存金额
						arryFields = new Object[]{
								SimpleKey.getInstance().genKey(),
										drs.get("iSplitNum"),
										drs.get("cStoreGUID"),
										drs.get("cMatGUID"),
										drs.get("cInVouCode"),
										drs.get("dInDate"),
										drs.get("cInGUID"),
										drs.get("dInKeepDate"),
										iInQTY_New,
										drs.get("iInUnitPrice"),
										iInAMT_New,   //金额
										drs.get("cStoreGroupGUID"),
										String.valueOf(System.nanoTime())};
						Crud crud = new Crud("IA_AssistantLedger");
						crud.define("cGUID;iSplitNum;cStoreGUID;cMatGUID;cInVouCode;dInDate;cInGUID;dInKeepDate;iInQTY;"+
								"iInUnitPrice;iInAMT;cStoreGroupGUID;cTimeStamp", arryFields);
						
						dbsvr.execute(crud.getInsertEso());
						
						iOutQTYTemp=iOutQTYTemp.subtract(iOutQTYTemp);
					}else if (iJudge1 == 0){
												
						//出库数量等于结存数量
						BigDecimal iOutAMT_Cur;
						if("OutPrice".equalsIgnoreCase(sPriAttr)){
							iOutAMT_Cur = iAmtTemp.subtract(iOutAMT);
						} else {
							iOutAMT_Cur = OutputFormatPlugin.getFmBdAMT(iOutQTYTemp.multiply(ciOutPri));
						}
						BigDecimal iInAmt_Out = OutputFormatPlugin.getFmBdAMT(iOutQTYTemp.multiply(iInPri_Ass));
						iOutAMT = iOutAMT.add(iOutAMT_Cur);

						Object[] arryFields =new Object[]{bill.get("cBillCode"),  
								bill.get("dDate"),
								bill.get("cStkLineGUID"),
								dBusDate,
								iOutQTYTemp,
								iInPri_Ass,
											iInAmt_Out,						
											iOutQTYTemp, //出库数量
											ciOutPri, //单价
											iOutAMT_Cur, //金额
											String.valueOf(System.nanoTime())};
						updateAssisOutData(arryFields,new Object[]{cUpGUID});
						// Only this branch sets iOutPri. With cnt 1 that price is returned as is;
						// otherwise it is recomputed from the totals.
						iOutPri = ciOutPri;//返回用于更新出库单价
						iOutQTYTemp = iOutQTYTemp.subtract(iOutQTYTemp); //出库数量置0						

					}else { //出库数量大于结存数量，整条结存出库后继续处理下一条
						BigDecimal iOutAMT_Cur;
						if("OutPrice".equalsIgnoreCase(sPriAttr)){
							//按结存数量占出库数量的比例分摊出库金额
							iOutAMT_Cur = OutputFormatPlugin.getFmBdAMT(iAmtTemp.multiply(iInQTY_Ass).divide(iInQTY.abs(),BigDecimal.ROUND_HALF_UP));
						} else {
							iOutAMT_Cur = OutputFormatPlugin.getFmBdAMT(iInQTY_Ass.multiply(ciOutPri));  //按照结存数量*单价得到金额
						}
						iOutAMT = iOutAMT.add(iOutAMT_Cur);//累计出库金额
						
						BigDecimal ciInPri_Ass =new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE,BigDecimal.ROUND_HALF_UP); //入库单价
						if(OutputFormatPlugin.compare(iInQTY_Ass.abs(),0,"qty") > 0){
							// The in price of the consumed record is recomputed as its amount
							// divided by its quantity.
							ciInPri_Ass = OutputFormatPlugin.getFmBdPrice(iInAmt_Ass.divide(iInQTY_Ass,BigDecimal.ROUND_HALF_UP));
						}
						Object[] arryFields =new Object[]{bill.get("cBillCode"),  
								bill.get("dDate"),
								bill.get("cStkLineGUID"),
								dBusDate,
								iInQTY_Ass,
											ciInPri_Ass,
											iInAmt_Ass, 
											iInQTY_Ass, //出库数量等于结存数量
											ciOutPri, 
											iOutAMT_Cur,
											String.valueOf(System.nanoTime())};
						updateAssisOutData(arryFields,new Object[]{cUpGUID});
						
						iOutQTYTemp =iOutQTYTemp.subtract(iInQTY_Ass);//剩余出库数量
					}
					
				}else { //无正结存，新增负结存记录
					// No positive balance (or no row): a negative record is opened for the whole
					// remainder. It is priced at the line's unit price whatever PriceAttr says and
					// takes the store group from the bill.
					Integer iSplitNum = 0;
					Number drsTemp = dbsvr.queryForNumber("business_a3scm_ia_iaKeeAcc_in_assist.getMaxInumber",new Object[]{});
					if (drsTemp == null){ // 若最大批次号为空，置上初始值1
						iSplitNum =1;
					} else{
						iSplitNum = drsTemp.intValue() + 1;  //最大批次号加1
					}
					BigDecimal iOutAMT_Cur;
					if("OutPrice".equalsIgnoreCase(sPriAttr)){
						iOutAMT_Cur = iAmtTemp.subtract(iOutAMT);
					} else {
						iOutAMT_Cur = OutputFormatPlugin.getFmBdAMT(iOutQTYTemp.multiply(iPriTemp));
					}
					iOutAMT = iOutAMT.add(iOutAMT_Cur);
					
					String ciKey = SimpleKey.getInstance().genKey();
					Object[] arryFields = new Object[]{ciKey,
							iSplitNum,
							bill.get("cStoreGUID"),
							bill.get("cMatGUID"),
							bill.get("cBillCode"),
							bill.get("dDate"),
							bill.get("cStkLineGUID"),
							dBusDate,
							iOutQTYTemp,
							iPriTemp,
							iOutAMT_Cur,   //金额
							bill.get("cStoreGroupGUID"),
							String.valueOf(System.nanoTime())
					};
					Crud crud = new Crud("IA_AssistantLedger");
					crud.define("cGUID;iSplitNum;cStoreGUID;cMatGUID;cOutVouCode;dOutDate;"+
							"cOutGUID;dOutKeepDate;iOutQTY;iOutUnitPrice;iOutAMT;cStoreGroupGUID;cTimeStamp", arryFields);
					dbsvr.execute(crud.getInsertEso());
					dbsvr.execute(
							"business_a3scm_ia_iaKeeAcc_in_assist.updateSplitNum",
							new Object[]{ciKey});
					iOutQTYTemp =iOutQTYTemp.subtract(iOutQTYTemp); //出库数量置0
				}	
			}

			//计算出库单价和出库金额
			if(OutputFormatPlugin.compare(iInQTY.abs(),0,"qty") > 0){
				if(cnt != 1 || OutputFormatPlugin.compare(iOutPri,0,"price") <= 0){
					//出库单价=累计出库金额/出库数量，取绝对值
					iOutPri = (iOutAMT.divide(iInQTY,BigDecimal.ROUND_HALF_UP)).abs();
				}
				
				if(iInQTY.doubleValue()<0 && iOutAMT.doubleValue()>0){
					iOutAMT=(BigDecimal.ZERO).subtract(iOutAMT);
				}
			}
			iOutPri = OutputFormatPlugin.getFmBdPrice(iOutPri);//出库单价
			iOutAMT = OutputFormatPlugin.getFmBdAMT(iOutAMT);
			re.put("iAllOutPri",iOutPri);
			re.put("iAllOutAMT",iOutAMT);			
			return re;
		}
		return null;
	}
}
