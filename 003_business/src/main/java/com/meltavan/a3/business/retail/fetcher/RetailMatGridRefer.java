/*
 * Fills a retail bill grid row when a material code is chosen, and resets the row cell states on
 * submit. getSingleReferContent looks the code up, clears the row's amounts, merges the full
 * material data, applies tax and prices from the sale price lookup, defaults the batch, loads
 * stock quantities and then sets editability through setRowCellAttribute, all collected in one
 * GridCommand that is returned as script. doSubmitAction applies setRowCellAttribute to every row
 * of the configured grid, so grid must be set through setValue or setGrid.
 */
package com.meltavan.a3.business.retail.fetcher;

import com.meltavan.a3.business.sa.util.fetcher.SaMaterialFetcher;
import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.metadata.service.MetaGridReferUtil;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.fetcher.GridReferGetter;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.plugin.MultipleGridReferGetter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class RetailMatGridRefer extends MultipleGridReferGetter implements ValueInf, GridReferGetter,SubmitListener{

	/**
	 * This names the grid whose rows doSubmitAction walks; when it is null or blank,
	 * doSubmitAction does nothing.
	 */
	private String grid;
	@Override
	public String getSingleReferContent(GridCommand gc, DataMsgBus request, String row,
			String value) {
		
		DbSvr db = (DbSvr) Context.getBean("dbsvr");
		// The rate stays zero unless the bill's note type is non-zero, so on a zero note type the
		// tax-inclusive and net prices come out equal.
		BigDecimal iTaxRate = BigDecimal.ZERO;
		
		DataMsgBus bus = new DataMsgBus();
		bus.send("code", value);
		// An unknown code gives no rows, so the method returns null and leaves the grid unchanged.
		List<Map<String, Object>> list = db.queryForList("business_a3scm_retail.retail_all_Material_refer", bus);
		if(list!=null && !list.isEmpty())
		{
			// Quantities and amounts are reset before the new material loads, so no figures from
			// the previous material remain.
			gc.setCellValue(row, "iQTY", "0");//本次入库数量
			gc.setCellValue(row, "iQuotedAMT", "0");//折前金额
			gc.setCellValue(row, "iDisRate", "100");//折扣率
			gc.setCellValue(row, "iDisAMT", "0");//折扣额
			gc.setCellValue(row, "iUnitQTY", "0");//主计量单位数量
			gc.setCellValue(row, "iUnitPrice", "0");//不含税单价
			gc.setCellValue(row, "iAMT", "0");//不含税金额
			gc.setCellValue(row, "iTax", "0");//税额
			gc.setCellValue(row, "iTotal", "0");//含税总计
			gc.setCellValue(row, "iReturnTotal", "");//实付总计
			gc.setCellValue(row, "cBatchGUID", "");//批号
			gc.setCellValue(row, "dProduction", "");//生产日期
			gc.setCellValue(row, "dOverDate", "");//过期日期
			Map<String,Object> modelData = list.get(0);
			Map<String,Object> m=(Map<String, Object>) getDbService().queryFirstRow("business_a3scm_sautil.getMaterialInfo", new DataMsgBus().send("cGUID", modelData.get("cMatGUID")));
			// Material master data from getMaterialInfo overrides keys of the same name from the
			// refer row.
			modelData.putAll(m);

			BigDecimal iNoteType = (BigDecimal)request.getBigDecimal("iNoteType");
			if(iNoteType.compareTo(BigDecimal.ZERO)==0)
			{
				gc.setCellValue(row, "iTaxRate", "0");
			}else
			{
				gc.setCellValue(row, "iTaxRate", modelData.get("iTaxRate")==null?"0":modelData.get("iTaxRate").toString());
				iTaxRate=MathUtil.toBigDecimal(modelData.get("iTaxRate"));
			}
			// The stored rate is replaced by the rate actually applied, so the key loop writes
			// that rate to the cell.
			modelData.put("iTaxRate", iTaxRate);
			gc.setCellAccuracy(row, "iQTY",modelData.get("iPrecision")==null?"0":modelData.get("iPrecision").toString());//本次入库数量
			gc.setCellAccuracy(row, "iUnitQTY",modelData.get("iPrecision")==null?"0":modelData.get("iPrecision").toString());//主计量单位数量
			gc.setCellAccuracy(row, "kucunshuliang",modelData.get("iPrecision")==null?"0":modelData.get("iPrecision").toString());//库存数量
			gc.setCellAccuracy(row, "keyongshuliang",modelData.get("iPrecision")==null?"0":modelData.get("iPrecision").toString());//可用数量
			
			String iBatchFlag=modelData.get("iBatchFlag").toString();
			// Each key is written to the cell of the same name at the end of the loop body; the
			// cMatGUID branch also pulls prices, and iTaxRate is first written as plain text.
			for (Object key : modelData.keySet()) {
				Object obj=modelData.get(key);
				if("cMatGUID".equals(key) ){
						// The price lookup uses the bill's customer, bill type and date, and its
						// map keys are matched case-insensitively.
						SaSalePriceGetFetcher costInfoFetcher = new SaSalePriceGetFetcher(this.getDbService(), request.get("cCustGUID"),
								modelData.get(key), request.get("cBillType"), request.get("dDate"), 0);
						Map<String, ?> rePriceMap = costInfoFetcher.getPrice();
						if(rePriceMap!=null)
							for (String name : rePriceMap.keySet()) {
								if("iOrigPrice".equalsIgnoreCase(name)){
									gc.setCellValue(row, "iQuotedPrice",
											OutputFormatPlugin.getFmStringWithScale(MathUtil.toBigDecimal(rePriceMap.get(name)),
												Integer.parseInt(Prefer.get("U3_ST_PricePrecision"))));
								}else if("iDisRate".equalsIgnoreCase(name)){
									// A discount rate is taken only when the original price is
									// positive; otherwise the cell is set to 100.
									if(MathUtil.toBigDecimal(rePriceMap.get("iOrigPrice")).compareTo(BigDecimal.ZERO)>0)
										gc.setCellValue(row, "iDisRate",MathUtil.toPlainString(
											MathUtil.toBigDecimal(rePriceMap.get(name))));//折扣率
									else
										gc.setCellValue(row, "iDisRate", "100");//折扣率
								}else if("iPrice".equalsIgnoreCase(name)){
									BigDecimal iTaxUnitPrice = MathUtil.toBigDecimal(rePriceMap.get(name));
									gc.setCellValue(row, "iTaxPrice",iTaxUnitPrice.toString());//含税单价 
									// The tax-inclusive price is split by the applied rate; for
									// example, 113 at 13 gives 113 / 1.13 = 100.00 at price
									// precision 2.
									BigDecimal iUniPrice = iTaxUnitPrice.divide(BigDecimal.ONE.add(iTaxRate.divide(MathUtil.getBigDecimal("100"))), 
											MathUtil.getInt(Prefer.get("U3_ST_PricePrecision")), RoundingMode.HALF_UP);
									gc.setCellValue(row, "iUnitPrice",iUniPrice.toString());//不含税单价
								}
							}
				}else if ("iTaxRate".equals(key)) {
					gc.setCellValue(row, "iTaxRate",MathUtil.toPlainString(MathUtil.toBigDecimal(obj)));
				}
				gc.setCellValue(row, key.toString(), obj == null ? "" : obj.toString());
			}
			//补全并设置用来广播的元数据
			MetaGridReferUtil metaGridReferUtil = new MetaGridReferUtil(gc, request, "grid", true);
			metaGridReferUtil.setReferedMeta(row, modelData);
			if("1".equals(iBatchFlag)){
				// The batch fields are filled only when the store holds exactly one in-stock
				// batch. They go into modelData as well, so the stock query and the cell states
				// below use that batch.
				ColBatchGetFetcher batchInfoFetcher = new ColBatchGetFetcher(this.getDbService(),request.get("inflag"), request.get("cStoreGUID"), modelData.get("cMatGUID"));
				List batchInfoList = batchInfoFetcher.getBatchInfo();
				if(batchInfoList != null){
					Map batchInfoMap = (Map)batchInfoList.get(0);
					// Values are read by position, in the order the batch query selects them:
					// batch, production date, guarantee period, expiry date.
					Object[] objs = batchInfoMap.values().toArray();
					gc.setCellValue(row, "cBatchGUID",objs[0] == null ? "" : objs[0].toString());
					modelData.put("cBatchGUID", objs[0] == null ? "" : objs[0].toString());
					gc.setCellValue(row, "dProduction",objs[1] == null ? "" : objs[1].toString());
					modelData.put("dProduction", objs[1] == null ? "" : objs[1].toString());
					gc.setCellValue(row, "iGuaranteeDays",objs[2] == null ? "" : objs[2].toString());
					modelData.put("iGuaranteeDays", objs[2] == null ? "" : objs[2].toString());
					gc.setCellValue(row, "dOverDate",objs[3] == null ? "" : objs[3].toString());
					modelData.put("dOverDate", objs[3] == null ? "" : objs[3].toString());
				}
			}
			ColKCSLGetFetcher getKCSLInfoFetcher = new ColKCSLGetFetcher(this.getDbService(),request.get("cStoreGUID"), 
					modelData.get("cMatGUID"), modelData.get("cBatchGUID"), modelData.get("dOverDate"), modelData.get("iChangeRate"),modelData.get("iPrecision"));
			String returnStr = getKCSLInfoFetcher.getKCSLInfo();
			// Splitting drops trailing empty strings: "2.08$" gives one element, "$1.50" gives ""
			// and "1.50", and "$" alone gives none, which leaves both cells untouched.
			String[] numAvailables = returnStr.split("\\$");
			
			if(numAvailables.length != 0){
				gc.setCellValue(row, "kucunshuliang",numAvailables[0]);
				//可用量为空时split会去掉末尾的空串
				gc.setCellValue(row, "keyongshuliang",numAvailables.length > 1 ? numAvailables[1] : "");
			}
			setRowCellAttribute(gc,row,modelData,true);
			SaMaterialFetcher.setFreeEditAble((String)modelData.get("cMatGUID"), gc, row);
			return gc.getScriptContent();
		}
		return null;
	}

	/**
	 * Sets the batch, date and unit cell states from the material flags. With canempty false, only
	 * the unit choices and the unit value are refreshed, and editability and batch values are left
	 * as they are.
	 */
	public static void setRowCellAttribute(GridCommand gc,String rowId,Map modelData,boolean canempty) {
		boolean iBatchFlag = CollectionUtil.getBoolean(modelData, "iBatchFlag", false);
		boolean iGuaranteeFlag = CollectionUtil.getBoolean(modelData, "iGuaranteeFlag", false);
		String dProduction = modelData.get("dProduction") == null ? "" : modelData.get("dProduction").toString();
		String dOverDate = modelData.get("dOverDate") == null ? "" : modelData.get("dOverDate").toString();
		String uClass = (String) modelData.get("uClass");
		String cUnitGUID = (String) modelData.get("cUnitGUID");
		boolean iSubUnit = CollectionUtil.getBoolean(modelData, "iSubUnit", false);
		
		DbSvr db = DbSvr.getDbService(null);
		//批号//生产日期//有效日期
		if (!iBatchFlag) {
			if(canempty){
				gc.setCellEditable(rowId, "cBatchGUID", false);
				gc.setCellValue(rowId, "cBatchGUID","");
				gc.setCellEditable(rowId, "dProduction", false);
				gc.setCellEditable(rowId, "iGuaranteeDays", false);
				gc.setCellEditable(rowId, "dOverDate", false);
			}
		}else {
			if(canempty){
				// The date cells are editable only for materials under guarantee management, while
				// the batch cell is always editable for batch materials.
				if(!iGuaranteeFlag){
					gc.setCellEditable(rowId, "dProduction", false);
					gc.setCellEditable(rowId, "iGuaranteeDays", false);
					gc.setCellEditable(rowId, "dOverDate", false);
				}else{
						gc.setCellEditable(rowId, "dProduction", true);
						gc.setCellEditable(rowId, "iGuaranteeDays", true);
						gc.setCellEditable(rowId, "dOverDate", true);
				}
				gc.setCellValue(rowId, "dProduction", dProduction);
				gc.setCellValue(rowId, "dOverDate", dOverDate);
				gc.setCellEditable(rowId, "cBatchGUID", true);
			}
		}
		//计量单位
		List<Map<String,String>> list = db.getListResult("select c.cGUID code,cName name from CM_Unit c where c.cClassGUID= ? and c.iStatus='1'", new Object[]{uClass});
		if(list == null || list.isEmpty()){
			list = new ArrayList<Map<String,String>>();
			Map<String,String> map = new HashMap<String,String>();
			map.put("code", "");
			map.put("name", "");
			list.add(map);
		}
		gc.setComboxCellValue(rowId, "cUnitGUID", list);
		gc.setCellValue(rowId, "cUnitGUID", cUnitGUID);
		if(canempty){
			// The unit can be changed only for materials with sub-units, and the main-unit
			// quantity and the change rate stay locked in both cases.
			if(iSubUnit){
				gc.setCellEditable(rowId, "cUnitGUID", true);
				gc.setCellEditable(rowId, "iUnitQTY", false);
				gc.setCellEditable(rowId, "iChangeRate", false);
			}else{
				gc.setCellEditable(rowId, "cUnitGUID", false);
				gc.setCellEditable(rowId, "iUnitQTY", false);
				gc.setCellEditable(rowId, "iChangeRate", false);
			}
		}
	}
	private SqlInfo info;
	public void setValue(String arg0, String arg1) {
		// "vagsqlid" (getAcSql needs it set) and "grid", the grid doSubmitAction reads.
		if("vagsqlid".equalsIgnoreCase(arg0)){
			info = SqlInfo.createWithId(arg1);
		}else if("grid".equalsIgnoreCase(arg0)){
			grid = arg1;
		}
	}
	public String getGrid() {
		return grid;
	}
	public void setGrid(String grid) {
		this.grid = grid;
	}
	public String getAcSql(DataMsgBus request) {
		return info.getSql();
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus data) {
		List<Map<String, Object>> list = data.getList(grid);
		// Only the preparemodify action resets editability; other submits refresh only the unit
		// combos.
		boolean canempty=data.isAction("preparemodify");
		
		if(StringUtils.isNotBlank(grid) && list!=null && !list.isEmpty()){
			GridCommand gc = new GridCommand(grid);
			// Row ids are 1-based positions, so list index 0 becomes row "1".
			for(int i = 0; i<list.size();i++){
				setRowCellAttribute(gc, i+1+"", list.get(i),canempty);
			}
			form.sendCommand(gc);
		}
	}
}
