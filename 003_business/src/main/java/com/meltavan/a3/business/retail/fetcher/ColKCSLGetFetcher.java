/*
 * Reads a material's stock quantity and available quantity for a store and batch, converts both by
 * the unit's change rate, and returns them joined as "stock$available". The constructor normalises
 * blank inputs, and each getKCSLInfo call runs the two named queries again.
 */
package com.meltavan.a3.business.retail.fetcher;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.system.security.dataright.DataService;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.view.DataMsgBus;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * desc ：取当前可用库存数量信息
 */
public class ColKCSLGetFetcher {
	private DbSvr db;
	
	//仓库
	private Object cStoreGUID;
	
	//商品
	private Object cMatGUID;
	
	//批次
	private Object cBatchGUID;
	
	//过期日期
	private Object dOverDate;
	
	//换算率
	private Object iChangeRate;
	
	//精度
	private Object iPrecision;

	public ColKCSLGetFetcher(DbSvr db,Object cStoreGUID,
			Object cMatGUID, Object cBatchGUID, Object dOverDate,Object iChangeRate,Object iPrecision) {
		super();
		this.db = db;
		// Empty strings are stored as null, and a null precision becomes "0", which gives
		// whole-number results.
		this.cStoreGUID = "".equals(cStoreGUID)?null:cStoreGUID;
		this.cMatGUID = "".equals(cMatGUID)?null:cMatGUID;
		this.cBatchGUID = "".equals(cBatchGUID)?null:cBatchGUID;
		this.dOverDate = "".equals(dOverDate)?null:dOverDate;
		this.iChangeRate = iChangeRate;
		this.iPrecision = iPrecision == null ? "0":iPrecision;
	}
	
	public String getKCSLInfo(){
		return this.getKCSLByMatCode();
	}
	
	/**
	 * 按仓库、商品、批次取库存数量和可用量，按换算率折算后以"库存数量$可用量"返回
	 */
	private String getKCSLByMatCode(){
		Number iCurQuan = null;//库存数量
		Number iValidQuantity = null;//可用量=库存数量-冻结数量
		DataMsgBus bus = new DataMsgBus();
		bus.send("cStoreGUID", this.cStoreGUID);
		bus.send("cMatGUID", this.cMatGUID);
		bus.send("cBatchGUID", this.cBatchGUID);
		// The store filter is limited to the store list that the user's data rights return under
		// ASJQX.
		bus.send("right_cStorGUID", DataService.getDataRightStringList("ASJQX","cStorGUID"));
		
		iCurQuan = db.queryForNumber("business_a3scm_retail.getCurCount", bus);
		iValidQuantity = db.queryForNumber("business_a3scm_retail.getCanUseQuan", bus);
		
		String result = "";
		if (iCurQuan != null) {
			// The quantity is divided by the change rate at the unit's precision with half-up
			// rounding; for example, 25 with rate 12 and precision 2 gives 2.08.
			iCurQuan = MathUtil.getBigDecimal(iCurQuan).divide(MathUtil.getBigDecimal(this.iChangeRate),Integer.parseInt(this.iPrecision.toString()), RoundingMode.HALF_UP);
			result = iCurQuan.toString();
		}
		
		// A missing part stays empty beside the separator, giving results such as "2.08$" or
		// "$1.50".
		if (iValidQuantity != null) {
			iValidQuantity = MathUtil.getBigDecimal(iValidQuantity).divide(MathUtil.getBigDecimal(this.iChangeRate),Integer.parseInt(this.iPrecision.toString()), RoundingMode.HALF_UP);
			result = result + "$" +iValidQuantity.toString();
		}
		else
			result = result + "$" + "";
		
		return result;
	}
}
