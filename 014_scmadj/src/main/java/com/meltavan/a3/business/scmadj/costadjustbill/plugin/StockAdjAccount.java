/*
 * Posts a saved adjustment bill's amounts into the current stock balance table ST_CurAccount,
 * changing cost only. doAccount loads the head and its lines by the head guid and signs each
 * line's amount. For each line, updateMaterialAccount builds either an insert of a new balance row
 * or an update of the existing one, which is executed at once. One Material object is reused
 * across lines and calls. It must point at the current line's material before
 * updateMaterialAccount reads its main unit.
 */
package com.meltavan.a3.business.scmadj.costadjustbill.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.Urud;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.u3Common.busutil.Material;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.dao.DataIntegrityViolationException;

public class StockAdjAccount extends SqlPlugin {
	
	/**
	 * These table names are shared with the code that writes the bills, so both sides read and
	 * write the same tables.
	 */
	public static final String Bill_Main_Table = "IA_Adjust";
	public static final String Bill_Line_Table = "IA_AdjustLine";
	
	private DbSvr svr = null;
	
	private List<String> msg = new ArrayList<String>();
	private Material tempMaterial=null;
	
	public void setValue(String key, String value) {
	}
	
	private void initPreference() {
	}
	
	public StockAdjAccount(DbSvr pSvr){
		svr = pSvr;
		initPreference();
	}
	//调整出/入库单内容
	private Map getBillInfo(String id){
		return (Map)svr.load(Bill_Main_Table, "cGuid", id);
	}
	//调整出/入库单明细内容
	private List<Map> getBillLineInfo(String id){
		StringBuffer sql = new StringBuffer();
		sql.append("select * from ").append(Bill_Line_Table).append(" where ")
				.append("cHeadGuid").append("= ? ");
		List<Map> list=svr.getListResult(sql.toString(), new Object[]{id});
		return list;
	}  
	/**存货结存登账*
	 * @param id 登账的单据的guid
	 * @param isUndo 是否反向登账
	 * @return 是否成功
	 */
	public boolean doAccount(String id,boolean isUndo){
		// Returns false without posting when the guid is null, when the head is missing, or when
		// the bill has no lines.
		if(id==null){
			return false;
		}
		try{
		Map mainMap=getBillInfo(id);
		List<Map> lines=getBillLineInfo(id);
		if((mainMap==null)||(lines==null)||lines.isEmpty()){
			return false;
		}
		String storeID=CollectionUtil.getStringFromMap(mainMap,"cStoreGUID");
		/**
		 * 进行所有明细单据行的登账, 存货当前结存(ST_CurAccount)的登账
		 *
		 */
		Map lineMap;
		// iRSFlag defaults to true when the head does not carry it.
		boolean iRsFlag=CollectionUtil.getBoolean(mainMap,"iRSFlag", true);
		String matGUID, batchGuid;
		BigDecimal amt;
		Eso eso;
		for(int len=lines.size(),i=0;i<len;i++){
			lineMap=lines.get(i);
			matGUID= (String) lineMap.get("cMatGUID");
			if(tempMaterial==null){
				tempMaterial=new Material(matGUID);
			}else{
				tempMaterial.setMaterial(matGUID);
			}
			amt=CollectionUtil.getBigDecimal(lineMap, "iAMT");
			// The sign flips once for a false iRSFlag and once more for an undo. For example, iAMT
			// 50 with iRSFlag false and isUndo true posts +50, while isUndo true alone posts -50.
			if(!iRsFlag){
				amt=amt.multiply(new BigDecimal(-1d));
			}
			if(isUndo){
				amt=amt.multiply(new BigDecimal(-1d));
			}
			// Batch-managed materials post against the line's cBatchGUID, with a blank batch
			// becoming null. Other materials always post with a null batch.
			if(tempMaterial.isBatchMgr()){
				batchGuid=null;
				if(batchGuid==null||StringUtil.isBlank(batchGuid)){
					batchGuid=lineMap.get("cBatchGUID")==null?"":lineMap.get("cBatchGUID").toString();//调整单明细上带上了批次号
					if(StringUtil.isBlank(batchGuid)){
						batchGuid=null;
					}
				}
				eso = updateMaterialAccount(storeID, matGUID, batchGuid, amt);
				svr.execute(eso);
			}else{
				eso = updateMaterialAccount(storeID, matGUID, null, amt);
				svr.execute(eso);
			}
		}
		if(!isUndo){
			msg.add("库存更新完成!");
		}
		return true;
		}catch(DataIntegrityViolationException e){
			// A data integrity error whose SQL error code is 8115 becomes an
			// IllegalArgumentException with a message about exceeding the representable stock
			// quantity. Any other such error is rethrown.
			SQLException se=(SQLException)e.getRootCause();
			se.printStackTrace();
			if(se.getErrorCode()==8115){
				throw new IllegalArgumentException("操作失败:数量超出当前系统所能表达的最大库存数量");
			}else{
				throw e;
			}
		}
	}
	/**
	 * 生成更新或新增当前结存(ST_CurAccount)成本的语句
	 */
	private Eso updateMaterialAccount(String storeId, String matGuid,
            String batchNo, BigDecimal amt) {
		String sql;
		Object[] args,temp;
		String curAccountID;
		Eso eso;
		if(StringUtils.isBlank(matGuid)){
			throw new IllegalArgumentException("错误: 物品cGUID不能为空");
		}
		//查询当前结存
		sql = null;
		args = null;
		// With a batch, the balance row must match store, material and batch. With null, it
		// matches on store and material only.
		if(batchNo!=null){
			temp = new Object[] { storeId, matGuid,
			        batchNo };
			args = temp; 
			sql = "select * from ST_CurAccount t where t.cStoreGUID= ? and t.cMatID= ? and t.cBatchGUID= ?";
			sql=getDbService().addLock(sql);//添加锁定
		}else{
			//批次号为null，缺省没有批次查询
			temp = new Object[] { storeId, matGuid};
			args = temp; 
			sql = "select * from ST_CurAccount t where t.cStoreGUID= ? and t.cMatID= ? ";	
			sql=getDbService().addLock(sql);//添加锁定
		}
		Map dbMap = svr.getOneRecorder(sql, args);
		// If there is no balance row yet, a new one is inserted in the material's main unit with
		// quantity 0, unit cost 0 and the amount as cost.
		if ((dbMap==null)||dbMap.isEmpty()) {
			Crud crud = new Crud("ST_CurAccount");
			curAccountID = SimpleKey.getInstance().genKey();
			dbMap = new HashMap();
			dbMap.put("cGUID", curAccountID);
			dbMap.put("cStoreGUID", storeId);
			dbMap.put("cMatID", matGuid);
			dbMap.put("cBatchGUID", batchNo);
			dbMap.put("cMUnitGUID", tempMaterial.getMainUnitGuid());
			dbMap.put("iCurQuan", 0);
			dbMap.put("iCost",amt );
			dbMap.put("iUnitCost",0);
			
			crud.defineValue(dbMap);
			eso = crud.getInsertEso();
			return eso;
		}else {
			Urud urud = null;
			curAccountID = (String) dbMap.get("cGUID");
			// For an existing row, cost grows by amt and unit cost is recomputed from the new
			// cost, or set to 0 at zero quantity. For example, iCost 100, iCurQuan 4 and amt 20
			// give iCost 120 and iUnitCost 30. The {iCost} placeholder appears twice, so amt is
			// bound twice before the guid.
			String sqlCode = "update ST_CurAccount set iCost=iCost+{iCost},iUnitCost =(case when (iCurQuan=0) then 0 else (iCost+{iCost})/iCurQuan end) where cGUID={cGUID}";
			urud = new Urud(sqlCode);
			urud.defineWithSqlDefinition(new Object[] { amt,amt,curAccountID});
			eso = urud.getUpdateEso();
			return eso;
		}
	}
	
	
}
