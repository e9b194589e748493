/*
 * Looks up the production date, guarantee period and expiry date of a batch from current stock
 * records for a store and material, and returns them to the form as strings. Which stock rows
 * count depends on inflag, the batch-check preference and whether the store controls stock
 * quantity. A second action picks the batch itself when the batch-entry preference is y and the
 * material has exactly one batch with positive stock.
 */
package com.meltavan.a3.business.retail.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 零售单获取批次信息插件
 */

public class RetailGetBatchInfoPlugin extends SqlPlugin implements SubmitListener {

	@Override
	public void setValue(String param0, String param1) {
		
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		if(bus.isAction("getBatchInfo")){
			List returnList = new ArrayList();
			// A missing batch id becomes an empty string. The material, store and inflag values
			// must be present, since toString is called on them.
			String cBatchGUID = bus.getValue("cBatchGUID")==null?"":bus.getValue("cBatchGUID").toString();
			String cMatGUID = bus.getValue("cMatGUID").toString();
			String cStoreGUID = bus.getValue("cStoreGUID").toString();
			String inFlag = bus.getValue("inflag").toString();
			// The preference is reloaded before the branch below reads it.
			Prefer.reLoad("A3_SC_BatchCheck");
			String batchCheck =  Prefer.get("A3_SC_BatchCheck"); 
			// Outbound with batch checking on. Any inflag other than 0 or 1 with batchCheck y
			// matches neither branch and returns nothing, while inflag 0 with batchCheck n goes to
			// the second branch.
			if("0".equals(inFlag) && "y".equals(batchCheck)){    //inflag为0即为出库
					//仓库是否控制库存量
					Number number_1 = this.getDbService().getNumberResult("select iCtrlStoreQTY from CM_Storehouse where cGUID = ?",
							new Object[]{cStoreGUID});
					// A store flag of 1 accepts any stock row for the batch, even one with zero
					// quantity. If no row is found, three empty strings are returned.
					if(number_1.intValue() == 1){//控制库存量
						Number number_2 = this.getDbService().getNumberResult("select 1 from ST_CurAccount where cStoreGUID = ? and cMatID = ? and cBatchGUID = ?",
								new Object[]{cStoreGUID,cMatGUID,cBatchGUID});
						
						//当前批次号在存货现存量中存在时带出批次信息
						if(number_2!=null && number_2.intValue() == 1){ 
							// CONVERT style 120 truncated to 10 characters yields yyyy-mm-dd
							// dates, and only the first matching row is used.
							Map<String,Object> map = (Map<String,Object>) this.getDbService().getListResult("select CONVERT(char(10), dProDate, 120) AS dProDate, iGuaranteePeriod, CONVERT(char(10), dOverDate, 120) AS dOverDate from ST_CurAccount where cStoreGUID = ? and cMatID = ? and cBatchGUID = ?",
									new Object[]{cStoreGUID,cMatGUID,cBatchGUID}).get(0);
							Object[] objs = map.values().toArray();
							String[] array = new String[objs.length];
							for(int i=0;i<array.length;i++){
								// Null columns become empty strings.
								array[i] = objs[i]==null?"":objs[i].toString();
							}
							form.setReturn(array);
						}else{
							// The fallback keeps the query's column order: production date,
							// guarantee period, expiry date.
							String dProDate = "";
							String dOverDate = "";
							String iGuaranteePeriod = "";
							returnList.add(dProDate);
							returnList.add(iGuaranteePeriod);
							returnList.add(dOverDate);
							form.setReturn(returnList);
						}
					}else if(number_1.intValue() == 0){//不控制库存量
						Number number_2 = this.getDbService().getNumberResult("select 1 from ST_CurAccount where iCurQuan > 0 and cStoreGUID = ? and cMatID = ? and cBatchGUID = ?",
								new Object[]{cStoreGUID,cMatGUID,cBatchGUID});
						//当前批次号在存货现存量中存在且iCurQuan > 0 时带出批次信息
						if(number_2!=null && number_2.intValue() == 1){ 
							Map<String,Object> map = (Map<String,Object>) this.getDbService().getListResult("select CONVERT(char(10), dProDate, 120) AS dProDate, iGuaranteePeriod, CONVERT(char(10), dOverDate, 120) AS dOverDate from ST_CurAccount where iCurQuan > 0 and cStoreGUID = ? and cMatID = ? and cBatchGUID = ?",
									new Object[]{cStoreGUID,cMatGUID,cBatchGUID}).get(0);
							Object[] objs = map.values().toArray();
							String[] array = new String[objs.length];
							for(int i=0;i<array.length;i++){
								array[i] = objs[i]==null?"":objs[i].toString();
							}
							form.setReturn(array);
						}else{
							form.setReturn(null);
						}
					}
			}else if("1".equals(inFlag) || "n".equals(batchCheck)){
				Number number_2 = this.getDbService().getNumberResult("select 1 from ST_CurAccount where cStoreGUID = ? and cMatID = ? and cBatchGUID = ?",
						new Object[]{cStoreGUID,cMatGUID,cBatchGUID});
				//当前批次号在存货现存量中存在才能带出生产日期、保质期、失效日期
				if(number_2!=null && number_2.intValue() == 1){ 
					Map<String,Object> map = (Map<String,Object>) this.getDbService().getListResult("select CONVERT(char(10), dProDate, 120) AS dProDate, iGuaranteePeriod, CONVERT(char(10), dOverDate, 120) AS dOverDate from ST_CurAccount where cStoreGUID = ? and cMatID = ? and cBatchGUID = ?",
							new Object[]{cStoreGUID,cMatGUID,cBatchGUID}).get(0);
					Object[] objs = map.values().toArray();
					String[] array = new String[objs.length];
					for(int i=0;i<array.length;i++){
						array[i] = objs[i]==null?"":objs[i].toString();
					}
					form.setReturn(array);
				}else{
					String dProDate = "";
					String iGuaranteePeriod = "";
					String dOverDate = "";
					returnList.add(dProDate);
					returnList.add(iGuaranteePeriod);
					returnList.add(dOverDate);
					form.setReturn(returnList);
				}
			}
		}else if(bus.isAction("getBatchInfoByMatCode")){
			// Unlike A3_SC_BatchCheck above, this preference is read without reloading.
			String batchIn =  Prefer.get("A3_SC_BatchIn");//批次号录入方式
			if("y".equals(batchIn)){
				List list = new ArrayList();
				String cStoreGUID = bus.getValue("cStoreGUID").toString();
				String cMatGUID = bus.getValue("cMatGUID").toString();
				Number number_2 = this.getDbService().getNumberResult("select count(*) from ST_CurAccount where iCurQuan > 0 and cStoreGUID = ? and cMatID = ?",
						new Object[]{cStoreGUID,cMatGUID});//该存货在仓库中有结存的批次数
				// Only exactly one batch with stock fills the row; zero or several batches return
				// nothing.
				if(number_2!=null && number_2.intValue() == 1){
					Map<String,Object> map = (Map<String,Object>) this.getDbService().getListResult("select cBatchGUID, CONVERT(char(10), dProDate, 120) AS dProDate, iGuaranteePeriod, CONVERT(char(10), dOverDate, 120) AS dOverDate from ST_CurAccount where iCurQuan > 0 and cStoreGUID = ? and cMatID = ?",
							new Object[]{cStoreGUID,cMatGUID}).get(0);
					Object[] objs = map.values().toArray();
					String[] array = new String[objs.length];
					for(int i=0;i<array.length;i++){
						// Here null columns stay null, unlike the empty strings of getBatchInfo,
						// and the batch id comes ahead of the three date fields.
						array[i] = objs[i]==null?null:objs[i].toString();
					}
					form.setReturn(array);
				}
			}
		}
	}
	
}
