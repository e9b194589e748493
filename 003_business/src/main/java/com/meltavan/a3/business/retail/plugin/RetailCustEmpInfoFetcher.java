/*
 * Fills the header widgets of a retail form from one of three configured queries, chosen by the
 * submit action. For getCustInfo it first rebuilds the updatelistjs field and, under price
 * preference 2, reprices grid rows for the new customer into that command. The held command is
 * sent, then the first row of the chosen query is copied widget by widget, with the store column
 * filtered by a data-right list.
 */
package com.meltavan.a3.business.retail.plugin;

import com.meltavan.a3.business.retail.fetcher.SaSalePriceGetFetcher;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.dataright.DataService;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @Description:根据用户和采用的插件获取对应的信息
 * 零售--根据客户获取相关信息的插件。
 */
public class RetailCustEmpInfoFetcher   extends  SqlPlugin  implements  SubmitListener {
	
	/**
	 * This field is shared across submits and only getCustInfo replaces it, so the other actions
	 * send whatever command it currently holds.
	 */
	private JsCommand updatelistjs=new JsCommand();
	
	private  String Empsqlid;
	private  String Custsqlid;
	private  String EmpMobilesqlid;

	@Override
	public  void  setValue(String paramString1, String paramString2) {
		// Keys match case-insensitively, and unknown keys are ignored.
		if ("Empsqlid".equalsIgnoreCase(paramString1)) {
			this.Empsqlid = paramString2;
		} else if ("Custsqlid".equalsIgnoreCase(paramString1)) {
			this.Custsqlid = paramString2;
		} else if ("EmpMobilesqlid".equalsIgnoreCase(paramString1)) {
			this.EmpMobilesqlid = paramString2;
		} 
	}

	@Override
	public  void  doSubmitAction(AbstractForm paramAbstractForm,DataMsgBus paramDataMsgBus) {
		String sqlid="";
		if(paramDataMsgBus.isAction("getCustInfo")){
			updatelistjs=new JsCommand();
			sqlid=this.Custsqlid;
			
			//修改表体上的金额信息
			this.updateGridPriceInfo(paramAbstractForm,paramDataMsgBus);
			
		} else if(paramDataMsgBus.isAction("getEmpInfo")){
			sqlid=this.Empsqlid;
		} else if(paramDataMsgBus.isAction("getEmpMobile")){
			sqlid=this.EmpMobilesqlid;
		} 
		if(updatelistjs!=null){
			paramAbstractForm.sendCommand(updatelistjs);
		}
		//将查询到的信息更新到表头
		Map<String,Object> map=this.getDbService().queryFirstRow(sqlid, paramDataMsgBus);
		List<String> prolist=DataService.getDataRightStringList("ASJQX", "cStorGUID");
		if((null!=map)&&(!map.isEmpty())){
			Set<String> keyset=map.keySet();
			for(String key:keyset){
				// cStoreGUID is written only when it is non-empty and either no data-right list
				// exists or the list contains it. For example, rights [S1,S2] and a row value S3
				// keep the widget's current store. A null or empty store is skipped by both
				// branches.
				if("cStoreGUID".equals(key) && null!=map.get(key) && !"".equals(map.get(key))){
					if(null!=prolist&&!prolist.contains(map.get(key))){
						continue;
					}
					paramAbstractForm.updateWidgetValue(key,map.get(key), paramDataMsgBus);
				} else if(!"cStoreGUID".equals(key)){
					// Every other column is copied as returned, null values included.
					paramAbstractForm.updateWidgetValue(key,map.get(key), paramDataMsgBus);
				}
			}
		}
		
	}
	
	/**
	 * The preference is reloaded before it is read, and any value other than 2 adds nothing to
	 * updatelistjs.
	 */
	private void updateGridPriceInfo(AbstractForm paramAbstractForm,DataMsgBus paramDataMsgBus){
		//修改表体上的原币单价信息
		Prefer.reLoad("A3_SC_PriceWay_retailPrice");
		String ipriceway=Prefer.get("A3_SC_PriceWay_retailPrice");
		Object ipriceprecision=SessUtil.getAttribute("ipriceprecision");
		if("2".equalsIgnoreCase(ipriceway)){
			String cCustGUID=paramDataMsgBus.getString("cCustGUID");
			Object cBillType=paramDataMsgBus.get("cBillType");
			Object dDate=paramDataMsgBus.get("dDate");
			
			DbSvr dbSvr=this.getDbService();
			GridCommand gridCommand=new GridCommand("list");
			List<Map<String ,Object>> mlist=paramDataMsgBus.getList("list");
			if(null!=mlist){
				for(Map<String,Object> m_list:mlist){
					String pid=CollectionUtil.getStringFromMap(m_list, "GRID_ROWID");
					String cMatGUID=CollectionUtil.getStringFromMap(m_list, "cMatGUID");
					String iOrigPrice=CollectionUtil.getStringFromMap(m_list,"iOrigPrice");
					BigDecimal iChangeRate=CollectionUtil.getBigDecimal(m_list, "iChangeRate");
					// Total conversion rate of the row's material, used as the divisor of the
					// price conversion below.
					String  totalchangerate=dbSvr.queryForString("business_a3scm_retail.getSaUGUIDiChangeRate", new Object[]{cMatGUID});
					//获取取得的销售价
					SaSalePriceGetFetcher saSalePriceGetFetcher=new SaSalePriceGetFetcher(dbSvr,cCustGUID,cMatGUID,cBillType,dDate,0);
					Map<String, ?> pricemap=saSalePriceGetFetcher.getPrice();
					// Rows without a fetched iOrigPrice keep their quoted price and get no script.
					if(null!=pricemap&&null!=pricemap.get("iOrigPrice")){
						// The fetched price is multiplied by the row's rate, divided by the
						// material's total rate and rounded half-up to the session price
						// precision. For example, price 10, row rate 2, total 4 and precision 2
						// give 10*2/4 = 5.00.
						BigDecimal iOrigPrice2=CollectionUtil.getBigDecimal(pricemap, "iOrigPrice");
						//按换算率折算报价
				    	 BigDecimal basePrice = iOrigPrice2.multiply(iChangeRate).divide(MathUtil.getBigDecimal(totalchangerate),MathUtil.getInt(ipriceprecision),RoundingMode.HALF_UP);
				    	 //修改报价并且触发联动
				    	 gridCommand.setCellValue(pid, "iQuotedPrice", basePrice.toString());
				    	 
						 // The linkage call receives the row id, the new quoted price and the
						 // row's previous iOrigPrice string.
						 gridCommand.setOtherScript("disgridChange("+2+","+pid+",'"+"iQuotedPrice"+"',"+basePrice+","+iOrigPrice+","+"'business_a3scm_retail_form');");
					}
				}
			}
			// The grid script is added even when the list is missing or empty.
			String m_script=gridCommand.getScriptContent();
			updatelistjs.addCommandSentence(m_script);
		}
		
		
	}
}
