/*
 * Rebuilds the grid rows on an outbound bill that match a submitted barcode. doSubmitAction sends
 * each row whose barcodeid matches the bus value, ignoring case, to getSingleLineContent and
 * returns all the resulting row scripts to the form in one JsCommand. getSingleLineContent changes
 * the row map as it goes: it merges in material data, overwrites iTaxRate and writes batch fields.
 * Later steps read those changed values, so the order of its steps matters. The session attributes
 * CsiPriceType and ipriceprecision decide how unit and tax-inclusive prices are derived from the
 * fetched price.
 */
package com.meltavan.a3.business.csout.plugin;

import com.meltavan.a3.business.csout.fetcher.CsOutPriceGetFetcher;
import com.meltavan.a3.business.retail.fetcher.ColBatchGetFetcher;
import com.meltavan.a3.business.retail.fetcher.ColKCSLGetFetcher;
import com.meltavan.a3.business.sa.util.fetcher.SaMaterialFetcher;
import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.metadata.service.MetaGridReferUtil;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CsOutUpdateGridLinePlugin extends SqlPlugin implements SubmitListener {
	public CsOutUpdateGridLinePlugin() {
	}

	@Override
	public void setValue(String arg0, String arg1) {
	}

	// 获取修改行的单据信息
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		// jsCommand stays null and nothing is sent when list is null or empty; otherwise one
		// command is sent even if no row matched.
		JsCommand jsCommand = null;
		DbSvr db = this.getDbService();
		List<Map<String, Object>> list = bus.getList("list");
		String barcodeid = bus.getString("barcodeid");
		if (null != list && list.isEmpty() == false) {
			jsCommand = new JsCommand();
			for (Map<String, Object> map : list) {
				// A row without a barcodeid is compared as the empty string.
				if (barcodeid.equalsIgnoreCase(map.get("barcodeid") == null ? "" : map.get("barcodeid").toString())) {
					String lineStr = this.getSingleLineContent(bus, map, db);
					jsCommand.addCommandSentence(lineStr);
				}
			}
			form.sendCommand(jsCommand);
		}
	}

	// 获取修改行并设置行信息
	public String getSingleLineContent(DataMsgBus bus, Map<String, Object> map, DbSvr db) {
		// Builds one row's grid script (material info, price, unit options, editability, batch,
		// stock, store) and returns it as script text.
		Object pricePreObj = null;
		String priceType = null;
		BigDecimal taxRate = BigDecimal.ZERO;
		String entity_index = null;
		GridCommand gc = new GridCommand("list");
		// The quantity is read before the material data is merged, so the price lookup and the
		// final disgridChange call use the row's own quantity.
		BigDecimal iQTY = MathUtil.toBigDecimal(map.get("iQTY"));
		entity_index = CollectionUtil.getStringFromMap(map, "GRID_ROWID");
		priceType = (String) SessUtil.getAttribute("CsiPriceType");
		pricePreObj = SessUtil.getAttribute("ipriceprecision");
		Map<String, Object> mainItem = getDbService().queryFirstRow("business_a3scm_sautil.getMaterialInfo", new DataMsgBus().send("cGUID", map.get("cMatGUID")));
		// Material master columns overwrite row values that have the same key.
		map.putAll(mainItem);
		if (bus.getBigDecimal("iNoteType").compareTo(BigDecimal.ZERO) == 0) {
			gc.setCellValue(entity_index, "iTaxRate", "0");
		} else {
			gc.setCellValue(entity_index, "iTaxRate", map.get("iTaxRate") == null ? "0" : map.get("iTaxRate").toString());
			taxRate = MathUtil.toBigDecimal(map.get("iTaxRate"));
		}
		map.put("iTaxRate", taxRate);
		// Reference metadata is set from the merged map, after the tax rate has been normalised.
		new MetaGridReferUtil(gc, bus, "grid", true).setReferedMeta(entity_index, map);
		// Each key triggers its own branch; the price lookup runs once, when the cMatGUID key is
		// reached.
		for (Object item : map.keySet()) {
			if ("iPrecision".equals(item)) {
				gc.setCellAccuracy(entity_index, "iQTY", map.get(item) == null ? "0" : map.get(item).toString());
				gc.setCellAccuracy(entity_index, "iUnitQTY", map.get(item) == null ? "0" : map.get(item).toString());
				gc.setCellAccuracy(entity_index, "kucunshuliang", map.get(item) == null ? "0" : map.get(item).toString());
			} else if ("iTaxRate".equals(item)) {
				String taxrate = MathUtil.toPlainString(MathUtil.toBigDecimal(map.get(item)));
				gc.setCellValue(entity_index, "iTaxRate", taxrate);
			} else if ("cMatGUID".equals(item)) {
				CsOutPriceGetFetcher fetcher = new CsOutPriceGetFetcher(this.getDbService(), bus.get("cCustGUID"), map.get(item), bus.getString("cBillType"), bus.get("dDate"), iQTY);
				Map<String, ?> priceInfo = fetcher.getPrice();
				if (priceInfo != null) {
					for (String key : priceInfo.keySet()) {
						if ("iOrigPrice".equalsIgnoreCase(key)) {
							gc.setCellValue(entity_index, "iQuotedPrice", OutputFormatPlugin.getFmStringWithScale(MathUtil.toBigDecimal(priceInfo.get(key)), MathUtil.getInt(pricePreObj)));
						} else if ("iDisRate".equalsIgnoreCase(key)) {
							// The discount rate is shown only when the original price is positive;
							// a zero or negative original price shows 100.
							if (MathUtil.toBigDecimal(priceInfo.get("iOrigPrice")).compareTo(BigDecimal.ZERO) > 0) {
								gc.setCellValue(entity_index, "iDisRate", MathUtil.toPlainString(MathUtil.toBigDecimal(priceInfo.get(key))));
							} else {
								gc.setCellValue(entity_index, "iDisRate", "100");
							}
						} else if ("iPrice".equalsIgnoreCase(key)) {
							BigDecimal price = MathUtil.toBigDecimal(priceInfo.get(key));
							// With price type "price", the fetched price is tax-exclusive: price
							// 100 at tax 13 gives iTaxPrice 100 × 1.13 = 113.00. Otherwise it is
							// tax-inclusive: 113 / 1.13 = 100, scaled to the session price
							// precision with HALF_UP.
							if ("price".equalsIgnoreCase(priceType)) {
								gc.setCellValue(entity_index, "iUnitPrice", price.toString());
								gc.setCellValue(entity_index, "iTaxPrice", price.multiply(BigDecimal.ONE.add(taxRate.divide(MathUtil.getBigDecimal("100")))).toString());
							} else {
								gc.setCellValue(entity_index, "iTaxPrice", price.toString());
								gc.setCellValue(entity_index, "iUnitPrice", price.divide(BigDecimal.ONE.add(taxRate.divide(MathUtil.getBigDecimal("100"))), MathUtil.getInt(pricePreObj), RoundingMode.HALF_UP).toString());
							}
						}
					}
				}
			} else if ("iGuaranteeFlag".equals(item) && "0".equalsIgnoreCase(map.get(item).toString())) {
				// A guarantee flag of "0" locks both the expiry date and the production date.
				gc.setCellEditable(entity_index, "dOverDate", false);
				gc.setCellEditable(entity_index, "dProduction", false);
			}
		}

		// 设置计量单位选项和当前值
		String cClassGUID = (String) map.get("cClassGUID");
		// The unit class is also placed on the bus, which is the parameter source for the store
		// query below.
		bus.send("cClassGUID", cClassGUID);
		String cUnitGUID = (String) map.get("cUnitGUID");
		// Only active units (iStatus '1') of the material's class become combo options; an empty
		// result is replaced with one blank option so the combo still has an entry.
		List<Map<String, Object>> unitList = db.getListResult("select c.cGUID code,cName name from CM_Unit c" + " where c.cClassGUID= ? and c.iStatus='1'", new Object[]{cClassGUID});
		if (unitList == null || unitList.isEmpty()) {
			unitList = new ArrayList<Map<String, Object>>();
			Map<String, Object> map1 = new HashMap<String, Object>();
			map1.put("code", "");
			map1.put("name", "");
			unitList.add(map1);
		}
		gc.setComboxCellValue(entity_index, "cUnitGUID", unitList);
		// The cell value is the unit GUID and its name, joined by a comma.
		gc.setCellValue(entity_index, "cUnitGUID", cUnitGUID + "," + DbSvr.getDbService(null).getStringResult("select cName from cm_unit where cGUID = ?", new Object[]{cUnitGUID}));

		// 设置行上字段是否可编辑
		String iSubUnit = map.get("iSubUnit") == null ? "0" : (String) map.get("iSubUnit").toString();
		// Without sub-units, the unit, change rate and unit quantity are locked; with sub-units,
		// only unit and unit quantity are reopened, so iChangeRate keeps whatever state it had.
		if ("0".equals(iSubUnit)) {
			gc.setCellEditable(entity_index, "cUnitGUID", false);
			gc.setCellEditable(entity_index, "iChangeRate", false);
			gc.setCellEditable(entity_index, "iUnitQTY", false);
		} else {
			gc.setCellEditable(entity_index, "cUnitGUID", true);
			gc.setCellEditable(entity_index, "iUnitQTY", true);
		}
		String iBatchFlag = map.get("iBatchFlag") == null ? "0" : (String) map.get("iBatchFlag").toString();
		// A batch flag of "0" locks the batch cell and clears it.
		if ("0".equals(iBatchFlag)) {
			gc.setCellEditable(entity_index, "cBatchGUID", false);
			gc.setCellValue(entity_index, "cBatchGUID", "");
		} else {
			gc.setCellEditable(entity_index, "cBatchGUID", true);
		}
		if ("1".equals(iBatchFlag)) {
			// The first batch row's values are read by position as batch, production date,
			// guarantee days and expiry date. They are copied into the map so the stock lookup
			// below uses them.
			ColBatchGetFetcher fetcher = new ColBatchGetFetcher(this.getDbService(), bus.get("inflag"), bus.get("headcStoreGUID"), map.get("cMatGUID"));
			List<Map<String, Object>> resultList = fetcher.getBatchInfo();
			if (resultList != null) {
				Object[] values = resultList.get(0).values().toArray();
				gc.setCellValue(entity_index, "cBatchGUID", values[0] == null ? "" : values[0].toString());
				map.put("cBatchGUID", values[0] == null ? "" : values[0].toString());
				gc.setCellValue(entity_index, "dProduction", values[1] == null ? "" : values[1].toString());
				map.put("dProduction", values[1] == null ? "" : values[1].toString());
				gc.setCellValue(entity_index, "iGuaranteeDays", values[2] == null ? "" : values[2].toString());
				map.put("iGuaranteeDays", values[2] == null ? "" : values[2].toString());
				gc.setCellValue(entity_index, "dOverDate", values[3] == null ? "" : values[3].toString());
				map.put("dOverDate", values[3] == null ? "" : values[3].toString());
			}
		}
		// Stock is looked up with the batch and expiry date just set, plus the change rate and
		// precision taken from the merged map.
		ColKCSLGetFetcher kcsl = new ColKCSLGetFetcher(this.getDbService(), bus.get("headcStoreGUID"), map.get("cMatGUID"), map.get("cBatchGUID"), map.get("dOverDate"), map.get("iChangeRate"), map.get("iPrecision"));
		String stockStr = kcsl.getKCSLInfo();
		// The stock text is split on '$': the first part goes to kucunshuliang and the second, if
		// present, to keyongshuliang; otherwise that cell is set to "".
		String[] kcslStr = stockStr.split("\\$");
		if (kcslStr.length != 0) {
			gc.setCellValue(entity_index, "kucunshuliang", kcslStr[0]);
			gc.setCellValue(entity_index, "keyongshuliang", kcslStr.length > 1 ? kcslStr[1] : "");
		}
		gc.setCellEditable(entity_index, "iGuaranteeDays", false);
		// The store lookup takes its parameters from the whole bus.
		Map<String, Object> cStoreInfo = db.queryFirstRow("business_a3scm_sautil.get_cStoreInfo", bus);
		if (null != cStoreInfo && !CollectionUtil.isBlankMap(cStoreInfo)) {
			gc.setCellValue(entity_index, "cStoreGUID", CollectionUtil.getStringFromMap(cStoreInfo, "cStoreGUID"));
			gc.setCellValue(entity_index, "cStoreCode", CollectionUtil.getStringFromMap(cStoreInfo, "cStoreCode"));
			gc.setCellValue(entity_index, "cStoreName", CollectionUtil.getStringFromMap(cStoreInfo, "cStoreName"));
			gc.setCellValue(entity_index, "isOrNotCtrlStore", CollectionUtil.getStringFromMap(cStoreInfo, "isOrNotCtrlStore"));
		}

		// These client scripts run after the cell updates and replay an iQTY change on the row,
		// with the row's quantity as the value.
		gc.setOtherScript("setDiabledCols(" + entity_index + ");");
		SaMaterialFetcher.setFreeEditAble((String) map.get("cMatGUID"), gc, entity_index);
		gc.setOtherScript("disgridChange(2," + entity_index + ",'iQTY'," + iQTY + "," + 0 + ",'');");
		return gc.getScriptContent();
	}
}
