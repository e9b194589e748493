/*
 * Fills a stock-out grid row from a chosen material and sets which cells of each row can be
 * edited. When a material is picked, getSingleReferContent loads its row, copies its columns into
 * the grid, adds stock and available quantities, and picks the first batch where batches are on.
 * It then calls setRowCellAttribute to fill the combos and set editability; with no match it
 * blanks the row instead. On submit, doSubmitAction runs setRowCellAttribute on every row of the
 * configured grid and sends all changes in one command.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.a3.business.retail.fetcher.ColBatchGetFetcher;
import com.meltavan.a3.business.retail.fetcher.ColKCSLGetFetcher;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.fetcher.GridReferGetter;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.plugin.MultipleGridReferGetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class StOutMatGridRefer extends MultipleGridReferGetter implements ValueInf,GridReferGetter,SubmitListener {
	private String grid;
	private String vagsql;
	/**
	 * Built by setValue from an SQL id or raw text and null until one of them is set, so getAcSql
	 * needs it set first.
	 */
	private SqlInfo info;
	/**
	 * 单击物料生成方法
	 */
   public String getSingleReferContent(GridCommand command,DataMsgBus data,String event,String Param ){
		DbSvr dbsvr = (DbSvr)Context.getBean("dbsvr");
		List  list=null;
		SqlInfo matinfo = SqlInfo.createWithId("business_st_stinout.all_Material_refer");
		// A null or empty Param skips the query, leaving list null so the row is cleared below.
		if(Param!= null && !"".equals(Param)){
		  list = dbsvr.getListResult(matinfo.getPureSql(),new Object[]{Param});
		}
		
		
		if(list!=null && !list.isEmpty()){
			Map map=(Map)list.get(0);
			// Both quantity cells take the material's iPrecision as their decimal accuracy, or "0"
			// when that column is null.
			command.setCellAccuracy(event, "iQTY", map.get("iPrecision")==null?"0":map.get("iPrecision").toString());
			command.setCellAccuracy(event, "iUnitQTY",map.get("iPrecision")==null?"0":map.get("iPrecision").toString());
			// Every column of the first result row is written to the cell of the same name, with
			// null as an empty string, so the query's column names must match the grid's column
			// names.
			for (Object key : map.keySet()) {
				Object val = map.get(key);
				String str=val == null ? "" : val.toString();
				command.setCellValue(event, key.toString(), str);
			}
			// The fetcher's result holds fields split by "$": for example "10$8" gives
			// kucunshuliang 10 and keyongshuliang 8, and with no second field keyongshuliang is
			// left blank.
			String[] result = new ColKCSLGetFetcher(getDbService(), data.get("cStoreGUID"), map.get("cMatGUID"), map.get("cBatchGUID"), map.get("dOverDate"), map.get("iChangeRate"), map.get("iPrecision")).getKCSLInfo().split("\\$");
			if(result.length!=0){
				command.setCellValue(event, "kucunshuliang", result[0]);
				command.setCellValue(event, "keyongshuliang", result.length > 1 ? result[1] : "");
			}			
			// 启用批次时，自动填充物料的批次
			if(CollectionUtil.getBoolean(map, "iBatchFlag", false)){
				// The first batch row fetched for this inflag, store and material fills the batch
				// cells.
				ColBatchGetFetcher fetcher=new ColBatchGetFetcher(getDbService(), data.get("inflag"), data.get("cStoreGUID"),map.get("cMatGUID"));
				List batchList=fetcher.getBatchInfo();
				if(batchList!=null && !batchList.isEmpty()){
					// Values are read by position, so the batch row must yield cBatchGUID,
					// dProduction, iGuaranteeDays and dOverDate in that order.
					Object[] batch = ((Map<?,?>)batchList.get(0)).values().toArray();
					command.setCellValue(event, "cBatchGUID", batch[0]==null?"":batch[0].toString());
					// Each batch value is also put into map so that setRowCellAttribute reselects
					// this batch after it reloads the batch combo.
					map.put("cBatchGUID", batch[0]==null?"":batch[0].toString());
					command.setCellValue(event, "dProduction", batch[1]==null?"":batch[1].toString());
					map.put("dProduction", batch[1]==null?"":batch[1].toString());
					command.setCellValue(event, "iGuaranteeDays", batch[2]==null?"":batch[2].toString());
					map.put("iGuaranteeDays", batch[2]==null?"":batch[2].toString());
					command.setCellValue(event, "dOverDate", batch[3]==null?"":batch[3].toString());
					map.put("dOverDate", batch[3]==null?"":batch[3].toString());
				}
			}
			// reset is true here, so values and editability are recalculated for the newly picked
			// material.
			setRowCellAttribute(command, event, map, true);
		}else{
			// No material found: the listed cells are blanked in one row update and the batch cell
			// is locked, while other cells keep their values.
			HashMap map = new HashMap();
			map.put("cMatGUID", "");
			map.put("cMatCode","");
			map.put("cMatName","");
			map.put("cSpec", "");
			map.put("cUnitGUID","");
			map.put("iQTY","");
			map.put("cMUnitGUID", "");
			map.put("iUnitQTY", "");
			map.put("cMUnitName","");
			map.put("iBatchFlag", "");
			map.put("iGuaranteeFlag","");
			map.put("iRateFlag", "");
			map.put("iChangeRate","");
			map.put("cGUID","");
			command.updateRow(event, map);
			command.setCellEditable(event, "cBatchGUID", false);
		}
		
		// The returned script carries every cell change queued on command during this call.
		return command.getScriptContent();
		
	}

   /**
    * Sets the combos, values and editability of one grid row from its data map, where event is the
    * row key. The combos are always reloaded, but values are cleared and editability changed only
    * when reset is true. Each call runs up to three queries: the batch list, the unit list and the
    * unit name.
    */
   public static void setRowCellAttribute(GridCommand command, String event, Map map, boolean reset) {
		boolean batchFlag = CollectionUtil.getBoolean(map, "iBatchFlag", false);//是否启用批次
		boolean guaranteeDayFlag = CollectionUtil.getBoolean(map, "iGuaranteeFlag", false);//是否启用保质期
		// A missing iRateFlag counts as "0", which locks all unit cells below when reset is true.
		String rateFlag = map.get("iRateFlag")==null?"0":map.get("iRateFlag").toString();
		String endDate = map.get("dOverDate")==null?"":map.get("dOverDate").toString();
		String product = CollectionUtil.getStringFromMap(map, "dProduction");
		String unitclass = (String)map.get("uClass");
		// Despite its name this holds the row's cUnitGUID, which becomes the selected unit.
		String cMUnitGUID=(String)map.get("cUnitGUID");
		String cMatGUID=(String)map.get("cMatGUID");
		boolean btoplevel=CollectionUtil.getBoolean(map, "iSubUnit",false);
		DbSvr dbsvr=DbSvr.getDbService(null);
		   
		// Without batches nothing changes unless reset is true, which clears the batch and date
		// cells and locks them together with iGuaranteeDays.
		if (!batchFlag) {
			if (reset) {
				command.setCellValue(event, "cBatchGUID", "");
				command.setCellValue(event, "dProduction", "");
				command.setCellValue(event, "dOverDate", "");
				command.setCellEditable(event, "cBatchGUID", false);
				command.setCellEditable(event, "dProduction", false);
				command.setCellEditable(event, "dOverDate", false);
				command.setCellEditable(event, "iGuaranteeDays", false);

			}

		} else {
			// With batches the batch cell is always editable; the date cells open only when
			// iGuaranteeFlag is on, and are otherwise cleared and locked.
			command.setCellEditable(event, "cBatchGUID", true);
			if(reset){
				if(!guaranteeDayFlag){
					command.setCellValue(event, "dProduction", "");
					command.setCellValue(event, "dOverDate", "");
					command.setCellEditable(event, "dProduction", false);
					command.setCellEditable(event, "dOverDate", false);
					command.setCellEditable(event, "iGuaranteeDays", false);
				}else{
					command.setCellEditable(event, "dOverDate", true);
					command.setCellEditable(event, "dProduction", true);
					command.setCellEditable(event, "iGuaranteeDays", true);
				}
			}			
			StringBuffer sql = new StringBuffer();
			sql.append(" select cBatchGUID code, cBatchGUID name from ST_CurAccount  ")
					.append(" where cMatID= ?  group by cBatchGUID ");
			// Batch choices are the distinct cBatchGUID values recorded for this material in
			// ST_CurAccount, each used as both code and name.
			List batchlist=dbsvr.getListResult(sql.toString(),new Object[]{cMatGUID});
			// The cell is cleared before the list is replaced, then set back from map when map
			// holds a batch.
			command.setCellValue(event, "cBatchGUID", "");
			// When no batch exists, the combo gets a single blank entry.
			if (batchlist == null || batchlist.isEmpty()) {
				batchlist = new ArrayList();
				Map m = new HashMap();
				m.put("code", "");
				m.put("name", "");
				batchlist.add(m);
			}
			command.setComboxCellValue(event, "cBatchGUID", batchlist);
			if(map.get("cBatchGUID")!=null){
				command.setCellValue(event, "cBatchGUID", (String) map.get("cBatchGUID")
						);
			}
			
		}
		
		
		DbSvr dbService = DbSvr.getDbService(null);

		// Unit choices are the units with iStatus '1' in the row's uClass.
		List result = dbService.getListResult("select c.cGUID code,cName name from CM_Unit c where c.cClassGUID= ? and c.iStatus='1'",
				new Object[] { unitclass });

		if (result == null || result.isEmpty()) {
			result = new ArrayList();
			Map m = new HashMap();
			m.put("code", "");
			m.put("name", "");
			result.add(m);
		}
		command.setComboxCellValue(event, "cUnitGUID", result);
		// The cell value is written as "guid,name", with the name looked up in cm_unit by the same
		// id; for example, id U1 named Box gives "U1,Box".
		command.setCellValue(event, "cUnitGUID", cMUnitGUID
				+ ","
				+ dbsvr
						.getStringResult(
								"select cName from cm_unit where cGUID = ?",
								new Object[] { cMUnitGUID }));

		// Unit editability changes only on reset, and only rows with iSubUnit on can open it: rate
		// flag "1" opens cUnitGUID, "2" opens cUnitGUID and iChangeRate, "0" locks all three, and
		// any other value leaves them unchanged.
		if(reset){
			if(btoplevel){
				if ("1".equals(rateFlag)) {
					command.setCellEditable(event, "cUnitGUID", true);
					command.setCellEditable(event, "iUnitQTY", false);
					command.setCellEditable(event, "iChangeRate", false);

				} else if ("0".equals(rateFlag)) {
					command.setCellEditable(event, "cUnitGUID", false);
					command.setCellEditable(event, "iUnitQTY", false);
					command.setCellEditable(event, "iChangeRate", false);
				} else if ("2".equals(rateFlag)) {
					command.setCellEditable(event, "cUnitGUID", true);
					command.setCellEditable(event, "iUnitQTY", false);
					command.setCellEditable(event, "iChangeRate", true);
				}
				
			}else{
				command.setCellEditable(event, "cUnitGUID", false);
				command.setCellEditable(event, "iUnitQTY", false);
				command.setCellEditable(event, "iChangeRate", false);
			}
		}
	}
   
	/**
	 * The SQL comes either from a SQL id or from raw text; whichever is set last wins. "grid" names
	 * the grid the submit action refreshes; other names are ignored.
	 */
	public void setValue(String name, String value) {
		if ("vagsqlid".equalsIgnoreCase(name)) {
			this.info = SqlInfo.createWithId(value);
		} else if ("vagsql".equalsIgnoreCase(name)) {
			this.info = new SqlInfo(value);
		} else if ("grid".equalsIgnoreCase(name)) {
			this.grid = value;
		}

	}
	
	 public void doSubmitAction(AbstractForm form, DataMsgBus data) {
    	// Rows of the configured grid, so grid must first be set through setValue or setGrid.
    	List list = data.getList(grid);
		String StoreID=data.getString("cStoreGUID");
		boolean preparemodify=data.isAction("preparemodify");
		// Returns without sending anything when no grid is configured or the grid has no rows.
		if (!StringUtils.isNotBlank(grid) || list == null|| list.isEmpty()) return;
		GridCommand command = new GridCommand(grid);
		for (int i = 0; i < list.size(); i++) {
		// Rows are keyed from "1", so list index 0 is row "1"; values and editability are reset
		// only during the preparemodify action, while the combos are reloaded on every submit.
		setRowCellAttribute(command, (i+1)+"", (Map) list.get(i),preparemodify);
		}
		// All rows' changes reach the form in a single command.
		form.sendCommand(command);
		
	 }
    /**
     * @return the grid
     */
    public String getGrid() {
    	return grid;
    }
    /**
     * @param grid the grid to set
     */
    public void setGrid(String grid) {
    	this.grid = grid;
    }
	public String getAcSql(DataMsgBus data) {
		data.getString("iRedFlag");
		// Returns the SQL from whichever of vagsqlid or vagsql was set last, and fails if neither
		// was set.
		return this.info.getSql();
	}

}
