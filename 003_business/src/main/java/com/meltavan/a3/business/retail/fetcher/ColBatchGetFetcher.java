/*
 * Looks up the single in-stock batch of a material in a store, so that a grid row can default its
 * batch fields. The constructor captures the connection, bill flag, store and material, and each
 * getBatchInfo call runs the lookup again.
 */
package com.meltavan.a3.business.retail.fetcher;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.preference.Prefer;

import java.util.ArrayList;
import java.util.List;

/**
 * desc ：按批次商品编码取批次信息
 */
public class ColBatchGetFetcher {
	
	private DbSvr db;
	
	//单据类型
	private Object inflag;
	
	//仓库
	private Object cStoreGUID;
	
	//商品
	private Object cMatGUID;

	public ColBatchGetFetcher(DbSvr db,Object inflag, Object cStoreGUID,
			Object cMatGUID) {
		super();
		this.db = db;
		this.inflag = inflag;
		this.cStoreGUID = cStoreGUID;
		this.cMatGUID = cMatGUID;
	}
	
	public List getBatchInfo(){
		
		return this.getBatchInfoByMatCode();
	}

	/**
	 * 如果按批次管理且仓库和商品不为空则获取批次信息
	 */
 	private List getBatchInfoByMatCode() {
		// The lookup runs only when the A3_SC_BatchIn preference is "y" and inflag is "0"; in
		// every other case the result is null.
		if("y".equals(Prefer.get("A3_SC_BatchIn")) && "0".equals(inflag.toString())){
			if(cStoreGUID == null || "".equals(cStoreGUID)){
				return null;
			}
			Number count = db.getNumberResult("select count(*) from ST_CurAccount "+
										   "where iCurQuan > 0 "+
											"and cStoreGUID = ? "+
											"and cMatID = ?"
										   ,new Object[]{cStoreGUID,cMatGUID});
			List result = new ArrayList();
			// A list comes back only when exactly one stock row with positive quantity matches, so
			// zero or several batches give null and the caller never has to pick one. Style 120
			// cut to char(10) formats the dates as yyyy-mm-dd.
			if(count != null && count.intValue() == 1){
				result = db.getListResult("select cBatchGUID, CONVERT(char(10), dProDate, 120) AS dProDate," +
								" iGuaranteePeriod, CONVERT(char(10), dOverDate, 120) AS dOverDate from ST_CurAccount "+
								   "where iCurQuan > 0 "+
									"and cStoreGUID = ? "+
									"and cMatID = ?"
								   ,new Object[]{cStoreGUID,cMatGUID});
				return result;
			}
			return null;
		}
		return null;
	}
}
