/*
 * Turns scanned barcode rows into grid-update scripts when a retail receipt form is submitted.
 * doSubmitAction keeps the rows of "list" whose "barcodeid" matches the bill's "barcodeid", and
 * has getSingleLineContent build one GridCommand script for each; all scripts go back to the form
 * in a single JsCommand. getSingleLineContent resets the row's cells, merges material data from
 * the database into the row map, and fills price, batch and stock cells from the fetchers. It then
 * calls setRowCellAttribute to set which cells can be edited and to fill the unit combo box. The
 * row map passed in is changed along the way, and later steps read values that earlier steps put
 * into it.
 */
package com.meltavan.a3.business.retail.plugin;

import com.meltavan.a3.business.retail.fetcher.ColBatchGetFetcher;
import com.meltavan.a3.business.retail.fetcher.ColKCSLGetFetcher;
import com.meltavan.a3.business.retail.fetcher.SaSalePriceGetFetcher;
import com.meltavan.a3.business.sa.util.fetcher.SaMaterialFetcher;
import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.metadata.service.MetaGridReferUtil;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 小票扫码开单插件<br>
 */
public class UpdateGridLineForBarcodePlugin extends SqlPlugin implements
		SubmitListener {

	/**
	 * Every key and value is ignored, so this plugin takes no configuration.
	 */
	@Override
	public void setValue(String key, String value) {
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		DbSvr dbsvr = this.getDbService();

		// Each element is cast to a Map in the loop below; a row without "barcodeid" is compared
		// as "".
		List barcode = bus.getList("list");
		String billBarcode = bus.getString("barcodeid");
		// 解析barcode的每一行的数据 例如 cMatGUID, iQTY
		// barcode为空时不做处理
		if (barcode == null || barcode.isEmpty()) {
			return;
		}

		String codeId = "";
		Map barcodeMap = null;
		JsCommand cmd = new JsCommand();
		// 遍历每一行读取条码里面的数据
		for (Iterator iterator = barcode.iterator(); iterator.hasNext();) {

			barcodeMap = (Map) iterator.next();

			codeId = barcodeMap.get("barcodeid") == null ? "" : barcodeMap.get(
					"barcodeid").toString();
			// Only rows scanned under the bill's current barcode are rebuilt; the match ignores
			// case, so "ab1" matches "AB1".
			if (!(billBarcode.equalsIgnoreCase(codeId))) {
				continue;
			}
			// 单据添加每一行的明细资料
			String scriptContent = getSingleLineContent(bus, barcodeMap,
					dbsvr);
			cmd.addCommandSentence(scriptContent);
		}
		// The command is sent even when no row matched, and then it holds no sentences.
		form.sendCommand(cmd);
	}

	/**
	 * 
	 * @param bus
	 *            dps
	 * @param map
	 *            包含扫描内容的map
	 * @param db
	 *            数据库服务
	 * @return 该行表格的脚本内容
	 */
	public String getSingleLineContent(final DataMsgBus bus, Map map, DbSvr db) {
		BigDecimal taxRate = BigDecimal.ZERO;
		GridCommand gc = new GridCommand("list");

		BigDecimal iQTY = MathUtil.toBigDecimal(map.get("iQTY"));
		String rowId = CollectionUtil.getStringFromMap(map, "GRID_ROWID");
		// Amount, quantity, batch and date cells are reset first, so values left by a previous
		// material stay cleared when the price or batch lookups return nothing.
		gc.setCellValue(rowId, "iQTY", "0");
		gc.setCellValue(rowId, "iQuotedAMT", "0");
		gc.setCellValue(rowId, "iDisRate", "100");
		gc.setCellValue(rowId, "iDisAMT", "0");
		gc.setCellValue(rowId, "iUnitQTY", "0");
		gc.setCellValue(rowId, "iUnitPrice", "0");
		gc.setCellValue(rowId, "iAMT", "0");
		gc.setCellValue(rowId, "iTax", "0");
		gc.setCellValue(rowId, "iTotal", "0");
		gc.setCellValue(rowId, "iReturnTotal", "");
		gc.setCellValue(rowId, "cBatchGUID", "");
		gc.setCellValue(rowId, "dProduction", "");
		gc.setCellValue(rowId, "dOverDate", "");
		DbSvr service = this.getDbService();
		DataMsgBus reqBus = new DataMsgBus();
		reqBus.send("cGUID", map.get("cMatGUID"));
		// The material's columns are merged over the scanned row, so on a key clash the material
		// value wins.
		Map maM = service.queryFirstRow("business_a3scm_sautil.getMaterialInfo",
				reqBus);
		map.putAll(maM);
		// 设置税率的默认值
		if (bus.getBigDecimal("iNoteType").compareTo(BigDecimal.ZERO) == 0) {
			map.put("iTaxRate", BigDecimal.ZERO);
			gc.setCellValue(rowId, "iTaxRate", "0");
		} else {
			gc.setCellValue(rowId, "iTaxRate",
					map.get("iTaxRate") == null ? "0" : map.get("iTaxRate")
							.toString());
			taxRate = MathUtil.toBigDecimal(map.get("iTaxRate"));
			map.put("iTaxRate", MathUtil.toBigDecimal(map.get("iTaxRate")));
		}

		// 物料精度为空时按0处理
		gc.setCellAccuracy(rowId, "iQTY",
				map.get("iPrecision") == null ? "0" : map.get("iPrecision")
						.toString());
		gc.setCellAccuracy(rowId, "iUnitQTY",
				map.get("iPrecision") == null ? "0" : map.get("iPrecision")
						.toString());
		// 下面开始逐一插入相关的数据到单据中.

		String iBatchFlag = map.get("iBatchFlag").toString();
		new MetaGridReferUtil(gc, bus, "grid", true).setReferedMeta(rowId, map);
		Iterator iterator = map.keySet().iterator();
		for (; iterator.hasNext();) {
			Object name = iterator.next();

			// For the material key, the sale price is looked up by customer, material, bill type,
			// date and scanned quantity.
			if ("cMatGUID".equals(name)) {
				SaSalePriceGetFetcher salePriceGetFetcher = new SaSalePriceGetFetcher(
						this.getDbService(), bus.get("cCustGUID"), map.get(name),
						bus.get("cBillType"), bus.get("dDate"), iQTY);
				Map priceMap = salePriceGetFetcher.getPrice();
				if (priceMap != null) {
					Iterator iterator2 = priceMap.keySet().iterator();

					for (; iterator2.hasNext();) {
						String str = (String) iterator2.next();

						// The original price is shown as the quoted price, rounded to the
						// U3_ST_PricePrecision preference.
						if ("iOrigPrice".equalsIgnoreCase(str)) {
							gc.setCellValue(
									rowId,
									"iQuotedPrice",
									OutputFormatPlugin
											.getFmStringWithScale(
													MathUtil.toBigDecimal(priceMap
															.get(str)),
													Integer.parseInt(Prefer
															.get("U3_ST_PricePrecision"))));
							continue;
						}

						if ("iDisRate".equalsIgnoreCase(str)) {
							BigDecimal iQuotedPrice = MathUtil.toBigDecimal(priceMap
									.get("iOrigPrice"));
							// The discount rate is used only when the original price is positive;
							// otherwise 100 means no discount.
							if (iQuotedPrice.compareTo(BigDecimal.ZERO) > 0) {
								gc.setCellValue(rowId, "iDisRate", MathUtil.toPlainString(MathUtil
										.toBigDecimal(priceMap.get(str))));
							} else {
								gc.setCellValue(rowId, "iDisRate", "100");
							}
							continue;
						}

						if ("iPrice".equalsIgnoreCase(str)) {
							BigDecimal bigdecimal = MathUtil
									.toBigDecimal(priceMap.get(str));
							gc.setCellValue(rowId, "iTaxPrice",
									bigdecimal.toString());
							// iPrice includes tax, so the unit price is iPrice / (1 +
							// taxRate/100); e.g. 113 at rate 13 and precision 2 gives 113 / 1.13 =
							// 100.00.
							gc.setCellValue(
									rowId,
									"iUnitPrice",
									bigdecimal
											.divide(BigDecimal.ONE.add(taxRate.divide(MathUtil.getBigDecimal("100"))),
													MathUtil.getInt(Prefer
															.get("U3_ST_PricePrecision")),
													RoundingMode.HALF_UP)
											.toString());
						}
					}
				}
			} else if ("iTaxRate".equals(name)) {
				gc.setCellValue(rowId, "iTaxRate", MathUtil.toPlainString(MathUtil
						.toBigDecimal(map.get(name))));
			}
			// Every key, including cMatGUID and iTaxRate, is also written to the cell of the same
			// name, with null shown as "".
			gc.setCellValue(rowId, name.toString(),
					map.get(name) == null ? "" : map.get(name).toString());
		}

		// 取得单据生产日期 失效日期的值
		if ("1".equals(iBatchFlag)) {
			List batchInfo = (new ColBatchGetFetcher(
					this.getDbService(), bus.get("inflag"), bus
							.get("cStoreGUID"), map.get("cMatGUID"))
					.getBatchInfo());

			if (batchInfo != null) {
				// Values are read by position from the first batch row, in the order its map
				// yields them: batch GUID, production date, guarantee days, expiry date. They are
				// also put into the map for the stock lookup and setRowCellAttribute.
				Object[] objs = ((Map) batchInfo.get(0)).values().toArray();
				gc.setCellValue(rowId, "cBatchGUID", objs[0] == null ? ""
						: objs[0].toString());
				map.put("cBatchGUID", objs[0] == null ? "" : objs[0].toString());
				gc.setCellValue(rowId, "dProduction", objs[1] == null ? ""
						: objs[1].toString());
				map.put("dProduction", objs[1] == null ? "" : objs[1].toString());
				gc.setCellValue(rowId, "iGuaranteeDays", objs[2] == null ? ""
						: objs[2].toString());
				map.put("iGuaranteeDays", objs[2] == null ? "" : objs[2].toString());
				gc.setCellValue(rowId, "dOverDate", objs[3] == null ? ""
						: objs[3].toString());
				map.put("dOverDate", objs[3] == null ? "" : objs[3].toString());
			}
		}
		
		// This must run after the batch step, because stock is queried by the batch GUID and
		// expiry date that step stores in the map.
		ColKCSLGetFetcher KCSLGetFetcher = new ColKCSLGetFetcher(
				this.getDbService(), bus.get("cStoreGUID"), map.get("cMatGUID"), map.get("cBatchGUID"), map.get("dOverDate"), map.get("iChangeRate"), map.get("iPrecision"));
		String kcslInfo = KCSLGetFetcher.getKCSLInfo();
		// The result has the form "stock$available"; "10$8" gives 10 and 8, "10" clears the
		// available cell, and "$" splits to an empty array, so both cells are left untouched.
		String kcslInfoAr[] = kcslInfo.split("\\$");
		if(kcslInfoAr.length != 0){
			gc.setCellValue(rowId, "kucunshuliang", kcslInfoAr[0]);
			gc.setCellValue(rowId, "keyongshuliang", kcslInfoAr.length > 1 ? kcslInfoAr[1] : "");
		}

		gc.setCellValue(rowId, "picture", "图片^PT.f().urlClick();");
		// isShow is true here, so the editability rules below are applied.
		setRowCellAttribute(gc, rowId, map, true);
		SaMaterialFetcher.setFreeEditAble((String) map.get("cMatGUID"), gc,
		rowId);

		gc.setOtherScript("setDiabledCols(" + rowId + ");"
				+ "setMatcStoreInfo(" + rowId + ");");
		// The scanned quantity is passed to the client's disgridChange for column iQTY, while the
		// cell itself was set to 0 above.
		gc.setOtherScript("disgridChange(2," + rowId + ",'iQTY'," + iQTY + ","
				+ 0 + ",'');");
		return gc.getScriptContent();
	}

	/**
	 * isShow controls only the editability changes; the unit combo box and unit value are filled
	 * in either case.
	 */
	public static void setRowCellAttribute(GridCommand gc, String rowId,
			Map gridMap, boolean isShow) {

		boolean isBatch = CollectionUtil.getBoolean(gridMap, "iBatchFlag",
				false);
		boolean iGaranty = CollectionUtil.getBoolean(gridMap, "iGuaranteeFlag",
				false);
		String dProduction = gridMap.get("dProduction") == null ? "" : gridMap
				.get("dProduction").toString();
		String dOverDate = gridMap.get("dOverDate") == null ? "" : gridMap.get(
				"dOverDate").toString();
		String uClass = (String) gridMap.get("uClass");
		String cUnitGUID = (String) gridMap.get("cUnitGUID");

		boolean iSubUnit = CollectionUtil.getBoolean(gridMap, "iSubUnit", false);
		DbSvr db = DbSvr.getDbService(null);
		// For non-batch materials, the batch cell is cleared and the batch and date cells are
		// locked.
		if (!isBatch) {
			if (isShow) {
				gc.setCellEditable(rowId, "cBatchGUID", false);
				gc.setCellValue(rowId, "cBatchGUID", "");
				
				gc.setCellEditable(rowId, "dProduction", false);
				gc.setCellEditable(rowId, "iGuaranteeDays", false);
				gc.setCellEditable(rowId, "dOverDate", false);

			}

		} else {
			if (isShow) {
				// For batch materials, the date cells can be edited only when the guarantee flag
				// is set, and the batch cell is always editable.
				if (!iGaranty) {
					gc.setCellEditable(rowId, "dProduction", false);
					gc.setCellEditable(rowId, "iGuaranteeDays", false);
					gc.setCellEditable(rowId, "dOverDate", false);
				} else {
					gc.setCellEditable(rowId, "dProduction", true);
					gc.setCellEditable(rowId, "iGuaranteeDays", true);
					gc.setCellEditable(rowId, "dOverDate", true);
				}
				gc.setCellValue(rowId, "dProduction", dProduction);
				gc.setCellValue(rowId, "dOverDate", dOverDate);
				gc.setCellEditable(rowId, "cBatchGUID", true);
			}
		}

		// The combo lists the active units (iStatus '1') of the material's unit class; an empty
		// result is replaced by one blank option so the combo is never empty.
		List list = db
				.getListResult(
						"select c.cGUID code,cName name from CM_Unit c where c.cClassGUID= ? and c.iStatus='1'",
						new Object[] { uClass });
		if (list == null || list.isEmpty()) {
			list = new ArrayList();
			Map map = new HashMap();
			map.put("code", "");
			map.put("name", "");
			list.add(map);
		}

		gc.setComboxCellValue(rowId, "cUnitGUID", list);
		// The cell value takes the form "guid,name", with the name looked up from cm_unit.
		gc.setCellValue(
				rowId,
				"cUnitGUID",
				cUnitGUID
						+ ","
						+ DbSvr.getDbService(null).getStringResult(
								"select cName from cm_unit where cGUID = ?",
								new Object[] { cUnitGUID }));
		if (isShow) {
			// Both branches lock iUnitQTY and iChangeRate; only whether cUnitGUID can be edited
			// depends on iSubUnit.
			if (iSubUnit) {
				gc.setCellEditable(rowId, "cUnitGUID", true);
				gc.setCellEditable(rowId, "iUnitQTY", false);
				gc.setCellEditable(rowId, "iChangeRate", false);
			} else {
				gc.setCellEditable(rowId, "cUnitGUID", false);
				gc.setCellEditable(rowId, "iUnitQTY", false);
				gc.setCellEditable(rowId, "iChangeRate", false);
			}
		}
	}
}
