/*
 * Fills the grid row that a scanned barcode produced for a purchase document. On the
 * "barcodeupdate" action, every submitted row is merged with its material master data, and only
 * rows whose barcodeid matches the request are processed. For those rows, batch date columns are
 * locked or unlocked, pricing cells are reset, and the tax rate and unit list are set. A fresh
 * quote comes from UpdatePricePlugin.setQuotedPrice, a recommended batch is filled for
 * batch-managed materials, and stock and available quantities are added. All changes build up in
 * one GridCommand that runs as script after the loop, followed by a grid total recalculation.
 */
package com.meltavan.a3.business.scm.plugin;

import com.meltavan.a3.business.pu.plugin.UpdatePricePlugin;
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

public class BarCodeAndRelationPlugin extends SqlPlugin implements SubmitListener {

	@Override
	public void setValue(String key, String value) {

	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus msg) {

		String barcodeid = msg.getString("barcodeid");
		if (msg.isAction("barcodeupdate")) {
			// 供应商
			String supDefVbguid = msg.getString("cSupGUID");
			// 价格方案
			String cBillType = msg.getString("cBillType");
			// 发票类型
			String typeFlag = msg.getString("iNoteType");

			GridCommand gridCommand = new GridCommand("list");
			List<Map> list = msg.getList("list");
			if (list != null) {
				for (Map bean : list) {
					// Material master fields are merged into the row map before the barcode check.
					// Later lookups such as iGuaranteeFlag, cClassGUID and iPrecision read these
					// merged values.
					Map bp = getDbService().queryFirstRow("business_a3scm_sautil.getMaterialInfo", new DataMsgBus().send("cGUID", bean.get("cMatGUID")));
					bean.putAll(bp);
					String info = bean.get("barcodeid") == null ? "" : bean.get("barcodeid").toString();
					// Rows from other scans are skipped, so only the newly scanned line is reset
					// and repriced.
					if (!barcodeid.equalsIgnoreCase(info)) {continue;}

					String rows = CollectionUtil.getStringFromMap(bean, "GRID_ROWID");
					String matuuid = CollectionUtil.getStringFromMap(bean,"cMatGUID");
					String isbatch = CollectionUtil.getStringFromMap(bean,"iGuaranteeFlag");
					if (!("".equals(matuuid)) && matuuid != null) {

						// A guarantee flag of "0" locks expiry, production date and guarantee
						// days. Any other value unlocks them.
						if ("0".equalsIgnoreCase(isbatch)) {
							gridCommand.setCellEditable(rows, "dOverDate",false); // 有效期至
							gridCommand.setCellEditable(rows, "dProduction",false); // 生产日期
							gridCommand.setCellEditable(rows, "iGuaranteeDays",false); // 保质期
						} else {
							gridCommand.setCellEditable(rows, "dOverDate", true); // 有效期至
							gridCommand.setCellEditable(rows, "dProduction",true); // 生产日期
							gridCommand.setCellEditable(rows, "iGuaranteeDays",true); // 保质期
						}
						// Copies the merged material fields into the row's reference columns.
						MetaGridReferUtil mru = new MetaGridReferUtil(gridCommand, msg, "grid", true);
						// 完善品目字段
						mru.setReferedMeta(rows, bean);
						gridCommand.setCellValue(rows, "picture","图片^PT.f().urlClick();");
						// Every price and amount cell is reset to zero, with the quote zero
						// formatted to the price precision, before a new quote is fetched below.
						gridCommand.setCellValue(rows, "iQuotedPrice",OutputFormatPlugin.getFmStringWithScale(0, Integer.valueOf(Prefer.get("U3_ST_PricePrecision"))));// 报价
						gridCommand.setCellValue(rows, "iQuotedAMT", "0"); // 报价含税
						gridCommand.setCellValue(rows, "iDisRate", "100"); // 折扣率
						gridCommand.setCellValue(rows, "iDisAMT", "0"); // 折后含税
						gridCommand.setCellValue(rows, "iUnitPrice", "0"); // 无税单价
						gridCommand.setCellValue(rows, "iAMT", "0"); // 无税金额
						gridCommand.setCellValue(rows, "iTaxPrice", "0"); // 含税单价
						// 数量
						String iQTY = bean.get("iQTY").toString();
						// 换算率
						BigDecimal iChangeRate = new BigDecimal((bean.get("iChangeRate") == null ? "1": bean.get("iChangeRate").toString()));
						// 税率
						String taxRate = bean.get("iTaxRate").toString();
						// For note types "0" and "1" the tax rate is forced to 0 before it is
						// written to the grid and used for pricing.
						if (typeFlag != null && ("0".equals(typeFlag) || "1".equals(typeFlag))) { // 无票/普通发票为0
							taxRate = "0";
						}
						gridCommand.setCellValue(rows, "iTaxRate", taxRate);
						gridCommand.setCellValue(rows, "iTax", "0"); // 税额
						gridCommand.setCellValue(rows, "iTotal", "0"); // 价税合计
						gridCommand.setCellValue(rows, "iReturnTotal", "0"); // 可退数量
						// 精度
						gridCommand.setCellAccuracy(rows, "iReturnTotal", (String) bean.get("iPrecision"));
						// 根据品目办法获取默认的批次号（推荐），只带出批次号、生产日期、保质期、有效期至、购买/采购日期（当前日期），数量需要手输
						boolean bf = CollectionUtil.getBoolean(bean, "iBatchFlag", false);
						String cClassGUID = (String) bean.get("cClassGUID");
						msg.send("cClassGUID", cClassGUID);
						String cUnitGUID = (String) bean.get("cUnitGUID");

						List lt = getDbService().getListResult("select c.cGUID code,cName name from CM_Unit c where c.cClassGUID= ? and c.iStatus='1'",new Object[] { cClassGUID });
						// When the material's unit class has no active units, one empty code/name
						// entry is supplied so the combobox still gets a list.
						if(lt==null||lt.isEmpty()){
							lt = new ArrayList();
							Map<String,String> pz = new HashMap<String,String>();
							pz.put("code", "");
							pz.put("name", "");
							lt.add(pz);
						}
						gridCommand.setComboxCellValue(rows, "cUnitGUID", lt);
						String cName = DbSvr.getDbService(null).getStringResult("select cName from cm_unit where cGUID = ?", new Object[] { cUnitGUID });
						// The unit cell value is written as "guid,name".
						gridCommand.setCellValue(rows, "cUnitGUID",cUnitGUID + "," + cName);
						//发码验证时获取最新进价
						String bPrice = new UpdatePricePlugin().setQuotedPrice(gridCommand, matuuid, supDefVbguid, rows, iQTY, iChangeRate, cBillType, taxRate, "100");
						if (bf) {	
							// The recommended batch is looked up by inflag, store and material.
							// Only the first result row is used.
							List<Map> list1 = new ColBatchGetFetcher(getDbService(), msg.getString("inflag"),
									msg.getString("cStoreGUID"), bean.get("cMatGUID")).getBatchInfo();
							if (list1 != null) {
								Map binfo = list1.get(0);
								// Values are read by position, so the code depends on the map
								// yielding batch, production date, guarantee days and expiry in
								// that order.
								Object[] obj = binfo.values().toArray(); // 批次号\生产日期\保质期\有效期至
								gridCommand.setCellValue(rows, "cBatchGUID",obj[0] == null ? "" : obj[0].toString());
								// The batch fields are also stored back in the row map because the
								// stock fetcher below reads the batch and expiry from it.
								bean.put("cBatchGUID",obj[0] == null ? "" : obj[0].toString());
								gridCommand.setCellValue(rows, "dProduction",obj[1] == null ? "" : obj[1].toString());
								bean.put("dProduction",obj[1] == null ? "" : obj[1].toString());
								gridCommand.setCellValue(rows, "iGuaranteeDays",obj[2] == null ? "" : obj[2].toString());
								bean.put("iGuaranteeDays",obj[2] == null ? "" : obj[2].toString());
								gridCommand.setCellValue(rows, "dOverDate",obj[3] == null ? "" : obj[3].toString());
								bean.put("dOverDate",obj[3] == null ? "" : obj[3].toString());
							}
						}
				
					
						// 计算库存数、可用数量
						/****************************可用数量fetcher*******************************/
						String vb = new ColKCSLGetFetcher(getDbService(),msg.getString("cStoreGUID"),bean.get("cMatGUID"),bean.get("cBatchGUID"),
								bean.get("dOverDate"), bean.get("iChangeRate"), bean.get("iPrecision")).getKCSLInfo();
						/****************************可用数量fetcher*******************************/	
						String[] arr = vb.split("\\$");
						if (arr.length != 0) {
							gridCommand.setCellValue(rows, "kucunshuliang",arr[0]);
							gridCommand.setCellValue(rows, "keyongshuliang",arr.length > 1 ? arr[1] : "");
							gridCommand.setCellAccuracy(rows, "kucunshuliang",(String) bean.get("iPrecision"));
							gridCommand.setCellAccuracy(rows, "keyongshuliang",(String) bean.get("iPrecision"));
						} else {
							gridCommand.setCellValue(rows, "kucunshuliang", "0");
							gridCommand.setCellValue(rows, "keyongshuliang", "0");
							gridCommand.setCellAccuracy(rows, "kucunshuliang",(String) bean.get("iPrecision"));
							gridCommand.setCellAccuracy(rows, "keyongshuliang",(String) bean.get("iPrecision"));
						}

						// Column disabling and store info are refreshed on the client for this row
						// after its values are set.
						gridCommand.setOtherScript("setDiabledCols(" + rows+ ");setMatcStoreInfo(" + rows + ");");

						if (!("".equals(bPrice)) && bPrice != null) { // 有获取到报价时，计算金额、价税一次
							// The recalculation is queued only when a quote was found. The double
							// 0.00 is concatenated into the script as "0.0".
							gridCommand.setOtherScript("caculatebycolName(PT.wid('list'),2,"+ rows + ",'iQuotedPrice'," + bPrice + ","+ 0.00+ ",'" + msg.getCurrFormId()+ "');");
						}
						
						/****************************自由项fetcher*******************************/
						SaMaterialFetcher.setFreeEditAble((String)bean.get("cMatGUID"),gridCommand, rows);
						/****************************自由项fetcher*******************************/
					} 
				}
				// Totals are recalculated once, and the script for all matched rows is executed
				// only when a list was submitted.
				gridCommand.setOtherScript("PT.wid('list').getObj().calcHj();"); // 计算合计
				form.executeJs(gridCommand.getScriptContent());

			}
		}
	}

}
