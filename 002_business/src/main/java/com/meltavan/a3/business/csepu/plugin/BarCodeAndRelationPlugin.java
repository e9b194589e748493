/*
 * Handles the barcodeupdate submit action. For each submitted row whose barcodeid matches the one
 * on the bus, it fills the row's grid cells with material data and resets its price and amount
 * cells. It then sets the unit combo, quoted price, batch and stock figures, and queues client
 * scripts. All cell changes and scripts build up in one GridCommand for the list grid, and a
 * single executeJs call at the end sends them to the form. The row maps are also updated in place,
 * so later steps for the same row, such as the stock lookup, read values written by earlier steps.
 */
package com.meltavan.a3.business.csepu.plugin;

import com.meltavan.a3.business.retail.fetcher.ColBatchGetFetcher;
import com.meltavan.a3.business.retail.fetcher.ColKCSLGetFetcher;
import com.meltavan.a3.business.sa.util.fetcher.SaMaterialFetcher;
import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.metadata.service.MetaGridReferUtil;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BarCodeAndRelationPlugin extends SqlPlugin implements SubmitListener{

	/* (non-Javadoc)
	 * @see com.meltavan.platform.view.listener.SubmitListener#setValue(java.lang.String, java.lang.String)
	 */
	@Override
	public void setValue(String key, String value) {
		

	}

	/* (non-Javadoc)
	 * @see com.meltavan.platform.view.listener.SubmitListener#doSubmitAction(com.meltavan.platform.view.AbstractForm, com.meltavan.platform.view.DataMsgBus)
	 */
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		// barcodeid is compared case-insensitively with each row's barcodeid; a row without one is
		// compared as an empty string.
		String barcodeid = bus.getString("barcodeid");
		if (bus.isAction("barcodeupdate")) {
			String cSupGUID = bus.getString("cSupGUID");
			String cBillType = bus.getString("cBillType");
			String iNoteType = bus.getString("iNoteType");
			// Every cell command and script for all the rows goes into this one command, addressed
			// by grid row id.
			GridCommand cmd = new GridCommand("list");
			List<Map<String,Object>> rows = bus.getList("list");
			// With no list on the bus nothing is sent, not even the totals script.
			if (rows != null) {
				for (Map<String,Object> row : rows) {
  					// Material data is merged into every row, even rows the barcode filter then
  					// skips, and it overwrites submitted keys of the same name.
  					row.putAll(getDbService().queryFirstRow("business_a3scm_sautil.getMaterialInfo", new DataMsgBus().send("cGUID",row.get("cMatGUID"))));
					
					if (!barcodeid.equalsIgnoreCase(row.get("barcodeid") == null?"":row.get("barcodeid").toString())) {
						continue;
					}
					
					String GRID_ROWID = CollectionUtil.getStringFromMap(row, "GRID_ROWID");
					String cMatGUID = CollectionUtil.getStringFromMap(row, "cMatGUID");
			    	String iGuaranteeFlag = CollectionUtil.getStringFromMap(row, "iGuaranteeFlag");
			    
			    	// Rows without a material GUID are left untouched.
			    	if(!"".equals(cMatGUID) && cMatGUID != null) {
			    		// Flag "0" locks the three shelf-life cells; any other value unlocks them.
			    		if ("0".equalsIgnoreCase(iGuaranteeFlag)) {
							cmd.setCellEditable(GRID_ROWID, "dOverDate", false);
							cmd.setCellEditable(GRID_ROWID, "dProduction", false);
							cmd.setCellEditable(GRID_ROWID, "iGuaranteeDays", false);	
						} else {
							cmd.setCellEditable(GRID_ROWID, "dOverDate", true);
							cmd.setCellEditable(GRID_ROWID, "dProduction", true);
							cmd.setCellEditable(GRID_ROWID, "iGuaranteeDays", true);	
						}

						new MetaGridReferUtil(cmd, bus, "grid",true)
								.setReferedMeta(GRID_ROWID, row);
						
						// The quoted price starts as zero formatted to the U3_ST_PricePrecision
						// scale, which must be an integer string for Integer.valueOf. The amount,
						// discount and tax cells that follow are reset to fixed defaults, with
						// discount rate 100, before the quoted price is looked up.
						cmd.setCellValue(GRID_ROWID, "picture", "图片^PT.f().urlClick();" );
						
						// 报价
						cmd.setCellValue(GRID_ROWID, "iQuotedPrice",
								OutputFormatPlugin.getFmStringWithScale(0,
										Integer.valueOf(Prefer.get("U3_ST_PricePrecision"))));

						// 报价金额
						cmd.setCellValue(GRID_ROWID, "iQuotedAMT", "0");
						// 折扣率
						cmd.setCellValue(GRID_ROWID, "iDisRate", "100");

						// 折扣额
						cmd.setCellValue(GRID_ROWID, "iDisAMT", "0");

						// 无税单价
						cmd.setCellValue(GRID_ROWID, "iUnitPrice", "0");

						// 无税金额
						cmd.setCellValue(GRID_ROWID, "iAMT", "0");

						// 含税单价
						cmd.setCellValue(GRID_ROWID, "iTaxPrice", "0");

						// The row must carry iQTY and iTaxRate, since toString is called on both;
						// a missing iChangeRate falls back to 1.
						String iQTY = row.get("iQTY").toString();
						BigDecimal changeRate = new BigDecimal(row
								.get("iChangeRate") == null ? "1" : row.get(
								"iChangeRate").toString());
						String taxRate = row.get("iTaxRate").toString();
						// Note type "0" or "1" forces the tax rate to 0, both for the cell and for
						// the price lookup; e.g. iNoteType "1" with iTaxRate "13" gives taxRate
						// "0".
						if ((iNoteType != null
								&& "0".equals(iNoteType) || "1"
								.equals(iNoteType))) {
							taxRate = "0";
						}
						// 税率
						cmd.setCellValue(GRID_ROWID, "iTaxRate", taxRate);

						// 税额
						cmd.setCellValue(GRID_ROWID, "iTax", "0");

						// 合计
						cmd.setCellValue(GRID_ROWID, "iTotal", "0");
						// iReturnTotal takes the material's quantity precision, not the price
						// precision.
						cmd.setCellValue(GRID_ROWID, "iReturnTotal", "0");
						cmd.setCellAccuracy(GRID_ROWID, "iReturnTotal",
								(String) row.get("iPrecision"));

						// 批号
						boolean iBatchFlag = CollectionUtil.getBoolean(row,
								"iBatchFlag", false);
						
						// 计量单位
						String cClassGUID = (String) row.get("cClassGUID");
						// Writes the class into the shared bus; each matching row overwrites it,
						// so after the loop it holds the last row's class.
						bus.send("cClassGUID", cClassGUID);
						String cUnitGUID = (String) row.get("cUnitGUID");
						// Only active units (iStatus '1') of the material's unit class are
						// offered.
						List unitRs = getDbService()
								.getListResult(
										"select c.cGUID code,cName name from CM_Unit c where c.cClassGUID= ? and c.iStatus='1'",
										new Object[] { cClassGUID });
						// An empty result becomes one blank option so the combo always receives a
						// list.
						if (unitRs == null || unitRs.isEmpty()) {
							unitRs = new ArrayList();
							Map map = new HashMap();
							map.put("code", "");
							map.put("name", "");
							unitRs.add(map);
						}
						cmd.setComboxCellValue(GRID_ROWID, "cUnitGUID", unitRs);
						// The combo cell value is "GUID,name"; the name is read separately through
						// DbSvr.getDbService(null).
						cmd.setCellValue(
								GRID_ROWID,
								"cUnitGUID",
								cUnitGUID
										+ ","
										+ DbSvr.getDbService(null).getStringResult(
												"select cName from cm_unit where cGUID = ?", new Object[] { cUnitGUID }));


						// 设置报价
						String priceRs = new UpdatePricePlugin().setQuotedPrice(cmd, cMatGUID, cSupGUID, GRID_ROWID, iQTY, changeRate, cBillType, taxRate, "100");
						// For batch-managed materials, the first batch returned fills batch,
						// production date, guarantee days and expiry by position in the map's
						// value order, so the fetcher's column order decides which value lands
						// where. The values are also written into the row so the stock lookup
						// below uses that batch.
						if (iBatchFlag) {
							List batchList = new ColBatchGetFetcher(
									getDbService(), bus.getString("inflag"),
											bus.getString(
											"cStoreGUID"), row
											.get("cMatGUID")).getBatchInfo();

							if (batchList != null) {
								Map rs = (Map) batchList.get(0);
								Object[] obj = rs.values().toArray();
								// 批号
								cmd.setCellValue(GRID_ROWID, "cBatchGUID", obj[0] == null ? "": obj[0].toString());
								row.put("cBatchGUID", obj[0] == null ? "": obj[0].toString());
								// 生产日期
								cmd.setCellValue(GRID_ROWID, "dProduction", obj[1] == null ? "": obj[1].toString());
								row.put("dProduction", obj[1] == null ? "": obj[1].toString());

								// 保质期
								cmd.setCellValue(GRID_ROWID, "iGuaranteeDays", obj[2] == null ? "": obj[2].toString());
								row.put("iGuaranteeDays", obj[2] == null ? "": obj[2].toString());

								// 失效日期
								cmd.setCellValue(GRID_ROWID, "dOverDate", obj[3] == null ? "": obj[3].toString());
								row.put("dOverDate", obj[3] == null ? "": obj[3].toString());
							}
						}

						// The stock fetcher returns a "$"-separated string: part one goes to
						// kucunshuliang and part two, when present, to keyongshuliang; e.g. "10$8"
						// gives 10 and 8, and "10" gives 10 and blank. A result made only of "$"
						// splits to an empty array, and both cells get 0.
						String angel = new ColKCSLGetFetcher(getDbService(), bus.getString("cStoreGUID"), row.get("cMatGUID"), row.get("cBatchGUID"), row.get("dOverDate"), row.get("iChangeRate"), row.get("iPrecision")).getKCSLInfo();
						String[] kcslrs = angel.split("\\$");
						if (kcslrs.length != 0) {
							cmd.setCellValue(GRID_ROWID, "kucunshuliang", kcslrs[0]);
							cmd.setCellValue(GRID_ROWID, "keyongshuliang", kcslrs.length > 1 ? kcslrs[1] : "");
							cmd.setCellAccuracy(GRID_ROWID, "kucunshuliang",(String) row.get("iPrecision"));
							cmd.setCellAccuracy(GRID_ROWID, "keyongshuliang",(String) row.get("iPrecision"));
						} else {
							cmd.setCellValue(GRID_ROWID, "kucunshuliang", "0");
							cmd.setCellValue(GRID_ROWID, "keyongshuliang", "0");
							cmd.setCellAccuracy(GRID_ROWID, "kucunshuliang",(String) row.get("iPrecision"));
							cmd.setCellAccuracy(GRID_ROWID, "keyongshuliang",(String) row.get("iPrecision"));
						}
						
						cmd.setCellValue(GRID_ROWID, "iSettleQTY", "");
						cmd.setCellValue(GRID_ROWID, "iSettleAMT", "");
						
						// These row-level scripts are queued in the same command as the cell
						// updates.
						String szScript = "setDiabledCols("+GRID_ROWID+");";
						szScript += "setMatcStoreInfo("+GRID_ROWID+");";
						cmd.setOtherScript(szScript);
						
						// priceRs is what setQuotedPrice returned; a non-empty price queues a
						// client recalculation of the row from iQuotedPrice, passing the form id.
						if (!"".equals(priceRs) && priceRs != null) {
							cmd.setOtherScript("caculatebycolName(PT.wid('list'),2,"
									+ GRID_ROWID + ",'iQuotedPrice'," + priceRs
									+ "," + 0.0 + ",'" + bus.getCurrFormId() + "');");
						}
						// 设置保质期等可编辑
						SaMaterialFetcher.setFreeEditAble((String) row  .get("cMatGUID"), cmd, GRID_ROWID);
			    	}
				}
				// The totals script is queued once after all rows, then the whole accumulated
				// script is sent in one executeJs call.
				cmd.setOtherScript("PT.wid('list').getObj().calcHj();");
				form.executeJs(cmd.getScriptContent());
			}
		}

	}

}
