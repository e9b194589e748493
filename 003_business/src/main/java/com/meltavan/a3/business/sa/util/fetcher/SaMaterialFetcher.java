/*
 * Fills one sales grid row once a material code is entered. The configured query finds the row for
 * the code, the material's details are merged in, and every resulting field is pushed to the grid
 * through the GridCommand. Along the way it sets cell precision and editability from the
 * material's flags, and asks SaSalePriceGetFetcher for the quoted price, discount and net and
 * taxed prices. It then loads the first batch, the stock and available quantities, the default
 * store and the enabled free attributes. setValue must have supplied sqlid before a lookup, and
 * promptid for the auto-complete SQL; the method returns the grid script built up on the command.
 */
package com.meltavan.a3.business.sa.util.fetcher;

import com.meltavan.a3.business.retail.fetcher.ColBatchGetFetcher;
import com.meltavan.a3.business.retail.fetcher.ColKCSLGetFetcher;
import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.metadata.service.MetaGridReferUtil;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.u3Common.plugin.MultipleGridReferGetter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SaMaterialFetcher extends MultipleGridReferGetter {

	/**
	 * Id of the query that is run with the entered code bound as "code"; the first row it returns
	 * seeds the material map.
	 */
	private String sqlid;
	/**
	 * SQL text resolved once, when promptid is configured, and handed to auto-complete by
	 * getAcSql.
	 */
	private String promptSQL;

	/**
	 * Configuration hook; names match case-insensitively and any other name is ignored.
	 */
	public void setValue(String name, String value) {
		if ("sqlid".equalsIgnoreCase(name)) {
			this.sqlid = value;
		}
		if ("promptid".equalsIgnoreCase(name)) {
			this.promptSQL = SqlInfo.createWithId(value).getSql();
		}
	}

	@Override
	public String getAcSql(DataMsgBus dataMsgBus) {
		return this.promptSQL;
	}

	@Override
	public String getSingleReferContent(
		GridCommand command, DataMsgBus dataMsgBus, 
		String index, String columnId) {

		//取得基本信息和分组信息，并显示到重采用SQL表格
		DbSvr db = getDbService();
		// Stays zero for note type 0. The price arithmetic in the loop reads this local, so it is
		// settled before any key is visited, whatever order the map yields its keys in.
		BigDecimal iTaxRate = BigDecimal.ZERO;
		String iPriceType = (String)SessUtil.getAttribute("iPriceType");
		Object ipriceprecision = SessUtil.getAttribute("ipriceprecision");
		String IBatchFlag = null;
		DataMsgBus data = new DataMsgBus();
		data.send("code", columnId);
		// columnId carries the entered material code; when nothing matches, null is returned
		// before the row is touched.
		List<Map<String, Object>> list = db.queryForList(this.sqlid, data);
		if (list == null || list.isEmpty()) {
			return null;
		}
		Map materialMap = (Map)list.get(0);
		// Adds the material's details found by its cMatGUID; where a key exists in both, the
		// material info replaces the first query's value.
		materialMap.putAll(getDbService().
				queryFirstRow("business_a3scm_sautil.getMaterialInfo", 
						new DataMsgBus().send("cGUID", materialMap.get("cMatGUID"))));

		//对于其他记录的处理
		if (dataMsgBus.getBigDecimal("iNoteType").compareTo(BigDecimal.ZERO) == 0) {
			command.setCellValue(index, "iTaxRate", "0");
		} else {
			command.setCellValue(index, "iTaxRate", materialMap.get("iTaxRate") == null ? "0" : materialMap.get("iTaxRate").toString());
			iTaxRate = MathUtil.toBigDecimal(materialMap.get("iTaxRate"));
		}
		// Writing the effective rate back makes the loop below show the same rate that the prices
		// use.
		materialMap.put("iTaxRate",  iTaxRate);
		// Each key gets its special handling first and then the generic write at the end of the
		// loop body, so every map column lands in the grid cell of the same name; for iTaxRate
		// that generic write is the last value set.
		for (Object key : materialMap.keySet()) {
			if ("iPrecision".equals(key)) {
				// The material's precision sets the decimal places of the four quantity cells;
				// null counts as 0.
				command.setCellAccuracy(index, "iQTY", materialMap.get(key) == null ? "0" : materialMap.get(key).toString());
				command.setCellAccuracy(index, "iUnitQTY", materialMap.get(key) == null ? "0" : materialMap.get(key).toString());
				command.setCellAccuracy(index, "kucunshuliang", materialMap.get(key) == null ? "0" : materialMap.get(key).toString());
				command.setCellAccuracy(index, "keyongshuliang", materialMap.get(key) == null ? "0" : materialMap.get(key).toString());
			} else if ("iTaxRate".equals(key)) {
				command.setCellValue(index, "iTaxRate", 
						MathUtil.toPlainString(MathUtil.toBigDecimal(materialMap.get(key))));
			} else if ("cMatGUID".equals(key)) {
				//取得价格并显示
				Map result = new SaSalePriceGetFetcher(getDbService(), 
						dataMsgBus.get("cCustGUID"), 
						materialMap.get(key), 
						dataMsgBus.getString("cBillType"), 
						dataMsgBus.get("dDate"),
						0).getPrice();
				// The price is fetched with quantity 0 and the row's customer, bill type and date;
				// a null map leaves all the price cells untouched.
				if (result != null) {
					for (String skey : (Set<String>)result.keySet()) {
						if ("iOrigPrice".equalsIgnoreCase(skey)) {
							// The quoted price is rounded to the session price precision.
							command.setCellValue(index, "iQuotedPrice", OutputFormatPlugin.getFmStringWithScale(MathUtil.toBigDecimal(result.get(skey)),MathUtil.getInt(ipriceprecision)));
						} else if ("iDisRate".equalsIgnoreCase(skey)) {
							// A discount is shown only when the original price is positive;
							// otherwise 100 is shown, which leaves the price unchanged in the
							// iPrice formula.
							if (MathUtil.toBigDecimal(result.get("iOrigPrice")).compareTo(BigDecimal.ZERO) > 0) {
								command.setCellValue(index, "iDisRate", MathUtil.toPlainString(MathUtil.toBigDecimal(result.get(skey))));
							} else {
								command.setCellValue(index, "iDisRate", "100");
							}
						} else if ("iPrice".equalsIgnoreCase(skey)) {
							BigDecimal iPrice = MathUtil.toBigDecimal(result.get(skey));
							// When iPriceType is "price", the fetched price is the net unit price
							// and the taxed price is derived: 100 at 13% gives 100 × 1.13 =
							// 113.00. Any other value treats the fetched price as taxed and
							// divides it back: 113 / 1.13 at precision 2 gives 100.00, HALF_UP.
							if ("price".equalsIgnoreCase(iPriceType)) {
								command.setCellValue(index, "iUnitPrice", iPrice.toString());
								// Dividing by 100 always terminates, so no scale is needed here;
								// the product is left unrounded.
								command.setCellValue(index, "iTaxPrice", iPrice.multiply(BigDecimal.ONE.add(iTaxRate.divide(MathUtil.getBigDecimal("100")))).toString());
							} else {
								command.setCellValue(index, "iTaxPrice", iPrice.toString());
								command.setCellValue(index, "iUnitPrice",  iPrice.divide(BigDecimal.ONE.add(iTaxRate.divide(MathUtil.getBigDecimal("100"))),MathUtil.getInt(ipriceprecision),RoundingMode.HALF_UP).toString());
							}	
						}
					}
				}
			} else if ("iGuaranteeFlag".equals(key)) {
				// A null or "0" guarantee flag locks the production date, expiry date and
				// guarantee days; any other value unlocks them.
				if ("0".equalsIgnoreCase(
						materialMap.get(key) == null ? "0" : materialMap.get(key).toString())) {
					command.setCellEditable(index, "dOverDate", false);
					command.setCellEditable(index, "dProduction", false);
					command.setCellEditable(index, "iGuaranteeDays", false);
				} else {
					command.setCellEditable(index, "dOverDate", true);
					command.setCellEditable(index, "dProduction", true);
					command.setCellEditable(index, "iGuaranteeDays", true);
				}
			}
			command.setCellValue(index, key.toString(), 
					(materialMap.get(key) == null ? "" : materialMap.get(key).toString()));
		}
		// The class id goes onto the shared bus before the store query below, which is run with
		// this same bus.
		dataMsgBus.send("cClassGUID", (String)materialMap.get("cClassGUID"));


		// Without a sub unit, the unit, change rate and unit quantity are locked. With one, the
		// unit and unit quantity are unlocked and the change rate's editability is left as it was.
		if ("0".equals(materialMap.get("iSubUnit") == null ? "0"
				: materialMap.get("iSubUnit").toString())) {
			command.setCellEditable(index, "cUnitGUID", false);
			command.setCellEditable(index, "iChangeRate", false);
			command.setCellEditable(index, "iUnitQTY", false);
		} else {
			command.setCellEditable(index, "cUnitGUID", true);
			command.setCellEditable(index, "iUnitQTY", true);
		}

		IBatchFlag = materialMap.get("iBatchFlag") == null ? "0" : materialMap
				.get("iBatchFlag").toString();

		// The batch cell is locked and cleared when the flag is null or "0"; only "1" triggers the
		// batch lookup below.
		if ("0".equals(IBatchFlag)) {
			command.setCellEditable(index, "cBatchGUID", false);
			command.setCellValue(index, "cBatchGUID", "");
		} else {
			command.setCellEditable(index, "cBatchGUID", true);
		}

		MetaGridReferUtil metaGridReferUtil = new MetaGridReferUtil(command,
				dataMsgBus, "grid", true);
		// The refer metadata receives the map as it is before the batch values are added to it.
		metaGridReferUtil.setReferedMeta(index, materialMap);

		if ("1".equals(IBatchFlag)) {
			ColBatchGetFetcher cb = new ColBatchGetFetcher(getDbService(),
					dataMsgBus.get("inflag"), dataMsgBus.get("headcStoreGUID"), 
					materialMap.get("cMatGUID"));
			List<Map<String,Object>> bat = cb.getBatchInfo();
			if (bat != null) {
				// Batch fields are read by position from the first row's values (batch id,
				// production date, guarantee days, expiry date), so they depend on the order in
				// which that row's map returns its values.
				Map<String, Object> bMap = (Map<String, Object>) bat.get(0);
				Object[] bValue = bMap.values().toArray();
				command.setCellValue(index, "cBatchGUID", 
						bValue[0]==null?"":bValue[0].toString());
				// Batch values also go into materialMap, so the stock lookup below is keyed on the
				// chosen batch and expiry date.
				materialMap.put("cBatchGUID", 
						bValue[0]==null?"":bValue[0].toString());
				command.setCellValue(index, "dProduction", 
						bValue[1]==null?"":bValue[1].toString());
				materialMap.put("dProduction", 
						bValue[1]==null?"":bValue[1].toString());
				command.setCellValue(index, "iGuaranteeDays", 
						bValue[2]==null?"":bValue[2].toString());
				materialMap.put("iGuaranteeDays", 
						bValue[2]==null?"":bValue[2].toString());
				command.setCellValue(index, "dOverDate", 
						bValue[3]==null?"":bValue[3].toString());
				materialMap.put("dOverDate", 
						bValue[3]==null?"":bValue[3].toString());

			}
		}
		//取得库存数量、可用数量
		ColKCSLGetFetcher ckc = new ColKCSLGetFetcher(getDbService(),
				dataMsgBus.get("headcStoreGUID"), materialMap.get("cMatGUID"),
				materialMap.get("cBatchGUID"), materialMap.get("dOverDate"),
				materialMap.get("iChangeRate"), materialMap.get("iPrecision"));
		// The stock info is a "$"-joined pair: "12$10" gives stock 12 and available 10. With no
		// "$", available is blank; a string made only of "$" splits to nothing and both cells are
		// left alone.
		String[] k = ckc.getKCSLInfo().split("\\$");
		if (k.length != 0) {
			command.setCellValue(index, "kucunshuliang", k[0]);
			command.setCellValue(index, "keyongshuliang", k.length > 1 ? k[1] : "");
		}
		
		//获取缺省发货仓库和是否管控Map
		Map MatStoreInfoMap = db.queryFirstRow("business_a3scm_sautil.get_cStoreInfo", dataMsgBus);
		// The default store fields are copied only when the query returns a non-blank row.
		if(MatStoreInfoMap != null && !CollectionUtil.isBlankMap(MatStoreInfoMap)){
			command.setCellValue(index, "cStoreGUID", CollectionUtil.getStringFromMap(MatStoreInfoMap, "cStoreGUID"));
			command.setCellValue(index, "cStoreCode", CollectionUtil.getStringFromMap(MatStoreInfoMap, "cStoreCode"));
			command.setCellValue(index, "cStoreName", CollectionUtil.getStringFromMap(MatStoreInfoMap, "cStoreName"));
			command.setCellValue(index, "isOrNotCtrlStore", CollectionUtil.getStringFromMap(MatStoreInfoMap, "isOrNotCtrlStore"));
		}

		setFreeEditAble((String)materialMap.get("cMatGUID"),command,index);

		// The client script call is queued after all cell updates; the returned script holds
		// everything queued on the command.
		command.setOtherScript("setDiabledCols(" + index + ");");
		return command.getScriptContent();
	}

	/**
	 * Static, so it can rebuild a row's free-attribute state without an instance; it gets its own
	 * database service.
	 */
	public static void setFreeEditAble(String MatGUID,GridCommand command,String index){
		//清空
		for(int i=1;i<=10;i++){
			command.setCellValue(index, "cFree"+i, null);
		}
		//无附加属性，直接跳出
		if(MatGUID == null || MatGUID.equals("")){
			return ;
		}
		//根据存货cGUID找到可以编辑的附加属性
		DbSvr db=DbSvr.getDbService(null);
		// Only attribute definitions that have iStatus 1 for this material are read.
		String sql = "select CM_FreeTypeDefine.cIDFieldName as freeName from CM_MatFreeDefine "+
					 "inner join CM_FreeTypeDefine on CM_MatFreeDefine.cFreeTypeGUID=CM_FreeTypeDefine.cGUID "+
					 "where CM_MatFreeDefine.cMatGUID=? and CM_MatFreeDefine.iStatus=1";
		List list = db.getListResult(sql,new Object[]{MatGUID});
		String freeName = "";
		//没有启用属性，直接跳出
		if(list == null || list.isEmpty()){
			command.setCellValue(index, "freeName", freeName);
			return ;
		}
		//组合可以编辑的附加属性
		Map freeMap = null;
		// Each name is followed by ';', e.g. cFree1 and cFree3 give "cFree1;cFree3;".
		for(int i=0,j=list.size();i<j;i++){
			freeMap = (Map)list.get(i);
			freeName += freeMap.get("freeName")+";";
		}
		command.setCellValue(index, "freeName", freeName);
		return;	
	}
}
