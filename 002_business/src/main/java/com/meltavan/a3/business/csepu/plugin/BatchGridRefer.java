/*
 * Grid refer callback for a batch column. The selected value v1 is either a plain batch GUID or a
 * "$"-joined record of batch, production date, guarantee days, expiry date and quantity. It loads
 * the material by the bus's cMatCode through the configured sqlid and merges in material info. For
 * most rows it then fills the whole row: prices, tax, stock, store and editability. For the row
 * matching the built row-id expression it only updates batch and quantity. All changes are
 * gathered on the passed GridCommand and returned as script text, and setValue must supply sqlid
 * and querysql before use.
 */
package com.meltavan.a3.business.csepu.plugin;

import com.meltavan.a3.business.retail.fetcher.ColKCSLGetFetcher;
import com.meltavan.a3.business.sa.util.fetcher.SaMaterialFetcher;
import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.metadata.service.MetaGridReferUtil;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.u3Common.plugin.MultipleGridReferGetter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

public class BatchGridRefer extends MultipleGridReferGetter {

	/**
	 * Query id used with queryForList to find the material by code; set from the sqlid key.
	 */
	private String sqlid;
	
	/**单位sql*/
	private SqlInfo unitSql;
	
	/**
	 * Built from the querysql key; getAcSql reads it, so it must be configured first.
	 */
	private SqlInfo querysql;
	
	/* (non-Javadoc)
	 * @see com.meltavan.platform.view.callback.GridRefer#getSingleReferContent(com.meltavan.platform.view.basicWidget.grid.GridCommand, com.meltavan.platform.view.DataMsgBus, java.lang.String, java.lang.String)
	 */
	@Override
	public String getSingleReferContent(GridCommand cmd, DataMsgBus bus,
			String rowId, String v1) {
		
		// String.split drops trailing empty fields, so a "$" record needs a non-empty last field
		// (quantity) for indexes 0 to 4 to exist.
		String[] batchs = v1.split("\\$");
		String cMatCode = bus.getString("cMatCode");
		
		// stRowId is script text; e.g. GRID_COLUMNNUM "5" gives "PT.wid('list').getRowId('4')".
		// rowId is compared with this text, not with an evaluated id. GRID_COLUMNNUM must be an
		// integer string.
		String stRowId = "PT.wid('list').getRowId('" + (Integer.parseInt(bus.getString("GRID_COLUMNNUM")) - 1) + "')";
		DbSvr service = (DbSvr)Context.getBean("dbsvr");
		
		// This blank rate is written for note types other than "0"; the key copy loop below then
		// overwrites iTaxRate with the material's rate.
		String defaultTaxRate = "";
		
		String iUnitQTYTemp = bus.getValue("iUnitQTY") == null ? "0" : bus.getValue("iUnitQTY").toString();
		bus.send("code", cMatCode);
		List items = service.queryForList(sqlid, bus);
		// Only the first material row found is used; with none, v1 is written as the batch and
		// nothing else changes.
		if(items != null && !items.isEmpty()) {
			Map selectedMap = (Map)items.get(0);
			selectedMap.putAll(getDbService().queryFirstRow("business_a3scm_sautil.getMaterialInfo", new DataMsgBus().send("cGUID",selectedMap.get("cMatGUID"))));
			if(v1.indexOf("$") != -1) {
				String cBatchGUID =  batchs[0];//批号
				String dProduction = batchs[1]; //生产日期
				String iGuaranteeDays = batchs[2];//保质期
				String dOverDate = batchs[3];//失效日期
				String iQTY = batchs[4];//数量
				if(!rowId.equals(stRowId)) {
					new MetaGridReferUtil(cmd,bus,"grid",true).setReferedMeta(rowId, selectedMap);
					String iNoteType = bus.getString("iNoteType");
					// 数量
					cmd.setCellValue(rowId, "iQTY", "0");
					
					//报价
					cmd.setCellValue(rowId, "iQuotedPrice", "0");
					
					//报价金额
					cmd.setCellValue(rowId, "iQuotedAMT", "0");

					// 折扣率
					cmd.setCellValue(rowId, "iDisRate", "100");
					
					//折扣额
					cmd.setCellValue(rowId, "iDisAMT", "0");
					// 销售数量
					cmd.setCellValue(rowId, "iUnitQTY", "0");
					//无税单价
					cmd.setCellValue(rowId, "iUnitPrice", "0");
					// 无税金额
					cmd.setCellValue(rowId, "iAMT", "0");
					
					//含税单价
					cmd.setCellValue(rowId, "iTaxPrice", "0");
				
					if (iNoteType != null && "0".equals(iNoteType)) {
						// 税率
						cmd.setCellValue(rowId, "iTaxRate", "0");
					}else {
						// 税率
						cmd.setCellValue(rowId, "iTaxRate", defaultTaxRate);
					}
						// 税额
						cmd.setCellValue(rowId, "iTax", "0");
						
						//合计
						cmd.setCellValue(rowId, "iTotal", "0");
						
						cmd.setCellValue(rowId, "iReturnTotal", "0");
						
						// 税率
					if (selectedMap.get("iTaxRate") == null) {
						selectedMap.remove("iTaxRate");
						selectedMap.put("iTaxRate", Prefer.get("U3_ST_TaxPrecision")
								.toString());
					}
					// note type 0 keeps rate 0 through the copy below and in the prices
					String taxRate = iNoteType != null && "0".equals(iNoteType) ? "0" : selectedMap.get("iTaxRate").toString();
					selectedMap.put("iTaxRate", taxRate);
					
					// Batch fields from v1 replace the material's own. Guarantee days are replaced
					// only when non-empty, so a blank keeps the material's value.
					selectedMap.put("cBatchGUID", cBatchGUID);
					selectedMap.put("dProduction", dProduction);
					if(iGuaranteeDays != null && !"".equals(iGuaranteeDays))
						selectedMap.put("iGuaranteeDays", iGuaranteeDays);
					selectedMap.put("dOverDate", dOverDate);
					selectedMap.put("iQTY",iQTY);
					// Every key of the material map becomes a cell value, with null written as
					// blank. iPrecision also sets the accuracy of the quantity, unit quantity,
					// return total and stock cells, using 0 when null.
					for (Object key : selectedMap.keySet()) {
						if ("iPrecision".equals(key)) {

							cmd.setCellAccuracy(rowId, "iQTY", selectedMap.get(key) == null ? "0" : selectedMap.get(key).toString());
							cmd.setCellAccuracy(rowId, "iUnitQTY", selectedMap.get(key) == null ? "0" : selectedMap.get(key).toString());
							cmd.setCellAccuracy(rowId, "iReturnTotal", selectedMap.get(key) == null ? "0" : selectedMap.get(key).toString());
							cmd.setCellAccuracy(rowId, "kucunshuliang", selectedMap.get(key) == null ? "0" : selectedMap.get(key).toString());
						}
						cmd.setCellValue(rowId, key.toString(), selectedMap.get(key) == null ? "" : selectedMap.get(key).toString());
					}
					// The batch cell is editable only for batch-managed materials.
					if (!CollectionUtil.getBoolean(selectedMap, "iBatchFlag", false))
						cmd.setCellEditable(rowId, "cBatchGUID", false);
					else 
						cmd.setCellEditable(rowId, "cBatchGUID", true);
					
					CollectionUtil.getBoolean(selectedMap, "iGuaranteeFlag", false);
					// Shelf-life cells are locked here; setFreeEditAble runs later in this branch.
					cmd.setCellEditable(rowId, "iGuaranteeDays", false);
					cmd.setCellEditable(rowId, "dProduction", false);
					cmd.setCellEditable(rowId, "dOverDate", false);
					//报价
					String cSupGuid = bus.getValue("cSupGUID") == null ? "" : bus.getValue("cSupGUID").toString();
					String cBillType = bus.getString("cBillType");
					String cMatGUID = selectedMap.get("cMatGUID") == null ? "" : selectedMap.get("cMatGUID").toString();
					BigDecimal iChangeRate = new BigDecimal(selectedMap.get("iChangeRate") == null ? "1" : selectedMap.get("iChangeRate").toString());
					
					UpdatePricePlugin updatePricePlugin = new UpdatePricePlugin();
					
					// The price list is fetched with zero quantity and reduced to one base price
					// using the unit change rate, which is 1 if absent.
					List prices = updatePricePlugin.getPriceList(service, cMatGUID, cSupGuid,BigDecimal.ZERO , cBillType);
					String bPrice = updatePricePlugin.getBPrice(prices, iChangeRate);
					
					// Price rule "1" treats the quoted price as tax-inclusive: unit = quoted / (1
					// + rate/100), keeping the quoted scale with HALF_UP; e.g. 113.00 at 13 gives
					// 100.00. Otherwise unit = quoted and tax price = quoted × 1.13, so 100.00
					// gives 113.0000. taxRate must be numeric here.
					String angel = Prefer.get("A3_SC_PriceRule_CSEPUIn");
					int precision = Integer.valueOf(OutputFormatPlugin.getPreferValue("U3_ST_PricePrecision"));
					if (!"".equals(bPrice)) {
						bPrice = OutputFormatPlugin.getFmStringWithScale(bPrice, precision);
						BigDecimal _iQuotedPrice = new BigDecimal(bPrice);//报价
						cmd.setCellValue(rowId, "iQuotedPrice", bPrice);
						if ("1".equalsIgnoreCase(angel)) {
							cmd.setCellValue(rowId, "iTaxPrice", bPrice);//含税单价
							BigDecimal _iUnitPrice = _iQuotedPrice.divide(new BigDecimal(taxRate).multiply(new BigDecimal("0.01")).add(BigDecimal.ONE), 
									RoundingMode.HALF_UP);//无税单价
							cmd.setCellValue(rowId, "iUnitPrice", _iUnitPrice.toString());//无税单价
							
						}else
						{
							cmd.setCellValue(rowId, "iUnitPrice", bPrice);//无税单价
							BigDecimal _iTaxPrice = _iQuotedPrice.multiply(new BigDecimal(taxRate).multiply(new BigDecimal("0.01")).add(BigDecimal.ONE));
							cmd.setCellValue(rowId, "iTaxPrice", _iTaxPrice.toString());//含税单价
						}
					}else {
						// With no base price, the quoted, tax and unit prices all get zero at the
						// price precision.
						String noPriceStr = "0";
						bPrice = OutputFormatPlugin.getFmStringWithScale(noPriceStr, precision);
						cmd.setCellValue(rowId, "iQuotedPrice", bPrice);
						cmd.setCellValue(rowId,"iTaxPrice",bPrice);
						cmd.setCellValue(rowId,"iUnitPrice",bPrice);
					}
					
					// Client recalculation starts from the quantity taken from v1.
					String script = "disgridChange(2," + rowId + ",'iQTY',"+ iQTY + "," + 0+ ",'');";
					cmd.setOtherScript(script);

					// Stock is looked up for the chosen batch and expiry, not the material's own.
					String angelkc = new ColKCSLGetFetcher(getDbService(), bus.getString("cStoreGUID"), selectedMap.get("cMatGUID"), cBatchGUID, dOverDate, selectedMap.get("iChangeRate"), selectedMap.get("iPrecision")).getKCSLInfo();
					String[] kcslrs = angelkc.split("\\$");
					if (kcslrs.length != 0) {
						cmd.setCellValue(rowId, "kucunshuliang", kcslrs[0]);
						cmd.setCellValue(rowId, "keyongshuliang", kcslrs.length > 1 ? kcslrs[1] : "");
					}
					//仓库
					cmd.setCellValue(rowId, "cStoreGUID", bus.getString("cStoreGUID"));
					// Store and remark values are copied from the bus unchanged.
					cmd.setCellValue(rowId, "cStoreName", bus.getString("cStoreName"));
					cmd.setCellValue(rowId, "cStoreCode", bus.getString("cStoreCode"));
					cmd.setCellValue(rowId, "isOrNotCtrlStore", bus.getString("isOrNotCtrlStore"));
					cmd.setCellValue(rowId, "cRemark", bus.getString("cRemark"));

					// 设置保质期等可编辑
					SaMaterialFetcher.setFreeEditAble((String) selectedMap.get("cMatGUID"), cmd, rowId);
					// setDiabledCols is queued after setFreeEditAble has set its cells.
					String setDis = "setDiabledCols("+rowId+");";
					cmd.setOtherScript(setDis);
				}else
				{
					// For the stRowId row only the batch is set. The quantity and its
					// recalculation script follow only when the quantity is non-zero, compared by
					// value so "0.00" counts as zero.
					cmd.setCellValue(rowId, "cBatchGUID", cBatchGUID);
					if(MathUtil.getBigDecimal(iQTY).compareTo(new BigDecimal(0)) != 0) {
						cmd.setCellValue(rowId, "iQTY", iQTY);
						String setV = "disgridChange(2," + rowId + ",'iQTY',"+iQTY+",'a','');";
						cmd.setOtherScript(setV);
					}
				}
			}else {
				// A value without "$" is a bare batch GUID.
				cmd.setCellValue(rowId, "cBatchGUID", v1);
			}
		}else
		{
			cmd.setCellValue(rowId, "cBatchGUID", v1);
		}
		// Returns the script accumulated on cmd.
		return cmd.getScriptContent();
	}

	/* (non-Javadoc)
	 * @see com.meltavan.platform.view.callback.GridRefer#setValue(java.lang.String, java.lang.String)
	 */
	@Override
	public void setValue(String key, String value) {
		// Keys match case-insensitively; unknown keys are ignored.
		if("sqlid".equalsIgnoreCase(key)) {
			sqlid = value;
		}else if("unitSql".equalsIgnoreCase(key)) {
			unitSql = new SqlInfo(value);
		}else if("querysql".equalsIgnoreCase(key)) {
			querysql = SqlInfo.createWithId(value);
		}
	}
	
	/**
     * 必须实现的
     * @return 查询sql
     */
    @Override
    public String getAcSql(DataMsgBus parameter) {
        // querysql must have been set through setValue, otherwise this dereferences null.
        return querysql.getSql();

    }

}
