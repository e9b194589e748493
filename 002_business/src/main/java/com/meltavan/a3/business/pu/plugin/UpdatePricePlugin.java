/*
 * Looks up a purchase quote price for grid rows and writes the quote, tax-exclusive price and
 * tax-inclusive price back into the "list" grid as client-side script. doSubmitAction either
 * prices one row named by rowId or walks every submitted row. For each row it calls
 * setQuotedPrice, which turns the quantity into main-unit quantity, asks getPriceList for
 * candidate prices by the configured pricing way, and reduces the first candidate with getBPrice.
 * Cell updates and recalculation calls pile up in one GridCommand and run in the browser in a
 * single executeJs call at the end.
 */
package com.meltavan.a3.business.pu.plugin;

import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

public class UpdatePricePlugin extends SqlPlugin implements SubmitListener {

	@Override
	public void setValue(String key, String value) {
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus msg) {

		String supGUId = msg.getString("cSupGUID");
		String cBillType = msg.getString("cBillType");
		String disRate = msg.getString("iDisRate");
		DbSvr dbsvr = this.getDbService();
		GridCommand gridCommand = new GridCommand("list");
		// 品基获取价格(重新计算报价)
		String gridRowId = msg.getString("rowId");
		// 报价
		String bPrice = "";
		// A non-empty rowId means one edited row is repriced from the request's own fields;
		// otherwise the whole submitted grid list is repriced.
		if (!("".equals(gridRowId)) && gridRowId != null) {
			String matGUIDS = msg.getString("cMatGUID");
			String iQTY = msg.getString("iQTY");
			String iChangeRate = msg.getString("iChangeRate");
			// A missing or blank change rate is treated as 1, so the quoted price is not rescaled.
			BigDecimal changerate = new BigDecimal(iChangeRate == null || "".equals(iChangeRate.trim()) ? "1": iChangeRate.trim());
			// 税率
			String taxRate = msg.getString("iTaxRate");
			cBillType = msg.getString("cBillType");
			bPrice = setQuotedPrice(gridCommand, matGUIDS, supGUId,gridRowId, iQTY, changerate, cBillType, taxRate, disRate);
		} else {

			List<Map> list = msg.getList("list");
			if (list != null) {
				for (Map bean : list) { // bean 为每一行信息
					String rows = CollectionUtil.getStringFromMap(bean,"GRID_ROWID");
					String matuuid = CollectionUtil.getStringFromMap(bean,"cMatGUID");
					if (!("".equals(matuuid)) && matuuid != null) {
						// Rows that carry a source line GUID are skipped and keep the price
						// inherited from their source document.
						if (("".equals(bean.get("csrcLineGUID"))) || (bean.get("csrcLineGUID") == null)) {
							bPrice = setQuotedPrice(gridCommand, matuuid,supGUId, rows, (bean.get("iQTY") == null ? null : bean.get("iQTY").toString()),new BigDecimal(
											(bean.get("iChangeRate") == null ? "1": bean.get("iChangeRate").toString())),cBillType, (bean.get("iTaxRate") == null ? null : bean.get("iTaxRate").toString()),(bean.get("iDisRate") == null ? disRate : bean.get("iDisRate").toString()));

							// The client-side recalculation of amounts is queued only for rows
							// that actually got a price, so rows without a quote keep their
							// current amounts.
							if (!("".equals(bPrice)) && bPrice != null) { // 有获取到报价时，计算金额、价税一次
								gridCommand.setOtherScript("caculatebycolName(PT.wid('list'),2,"+ rows+ ",'iQuotedPrice',"+ bPrice+ ","+ 0+ ",'"
																+ msg.getCurrFormId()+ "');");
							}
						} else {
							continue;
						}
					} else {
						continue;
					}
				}
				// Grid totals are recalculated once, after every row's script has been queued.
				gridCommand.setOtherScript("PT.wid('list').getObj().calcHj();");
			}
		}
		// Only this call sends the queued cell values and scripts to the form. Without it nothing
		// set above reaches the grid.
		form.executeJs(gridCommand.getScriptContent());
	}

	/**
	 * Picks the price query from the A3_SC_PriceWay_puIn preference. Any value other than the
	 * three handled leaves the list null.
	 */
	public List<Map> getPriceList(DbSvr dbsvr, String matGUID, String supGUId,BigDecimal quantity, String cBillType) {
		List<Map> list = null;
		String priceWay = Prefer.get("A3_SC_PriceWay_puIn").toString();
		String priceRule = Prefer.get("A3_SC_PriceRule_puIn");
		if ("0".equalsIgnoreCase(priceWay)) {// 品基档案
			list = dbsvr.queryForList("business_a3scm_puin_form.matprice_getSql", new Object[] { matGUID });
		} else if ("2".equalsIgnoreCase(priceWay)) { // 供应商复核价
			if (("".equals(supGUId)) || supGUId == null) {
				// Supplier prices need a supplier, so an empty or null supplier yields no price
				// list at all.
				return null;
			}
			list = dbsvr.queryForList("business_a3scm_puin_form.supprice_getSql", new Object[] { priceRule, supGUId, matGUID, quantity });
		} else if ("1".equalsIgnoreCase(priceWay)) { // 最近进价
			if (supGUId == null) {
				// With no supplier, "*" is passed in the supplier slot of the latest-price query.
				supGUId = "*";
			}
			// Supplier, material and bill type are passed twice because the latest-price query
			// takes each of them at two places.
			list = dbsvr.queryForList("business_a3scm_puin_form.lastprice_getSql",new Object[] { supGUId, matGUID, cBillType, supGUId, matGUID, cBillType });
		}

		return list;
	}

	/**
	 * Only the first row of the price list is used. An empty or null list, or a null iUnitPrice,
	 * returns "".
	 */
	public String getBPrice(List<Map> pricelist, BigDecimal iQTY) {
		String BPrice = "";
		if (pricelist != null) {
			if (!pricelist.isEmpty()) {
				Map priceinfo = pricelist.get(0);
				BPrice = (priceinfo.get("iUnitPrice") == null ? "": priceinfo.get("iUnitPrice").toString());
				if (BPrice.equals("")) {
					return BPrice;
				}
				// The price is rescaled as iUnitPrice × the given rate ÷ the row's iChangeRate,
				// rounded HALF_UP at the unit price's scale. For example, 10.00 × 12 ÷ 1 gives
				// "120.00".
				BPrice = new BigDecimal(BPrice).multiply(iQTY).divide(new BigDecimal(priceinfo.get("iChangeRate").toString()),RoundingMode.HALF_UP).toString();
			}
		}
		return BPrice;
	}

	/**
	 * Returns the unformatted quote, or "" when none is found. It only writes cells when a quote
	 * exists. Blank quantity, discount and tax default to 0, 100 and 0.
	 */
	public String setQuotedPrice(GridCommand gridCommand, String matGUID,String supGUId, String gridRowId, String iQTY, BigDecimal changerate, String cBillType, String taxRate, String disRate){
		
		if(("".equals(iQTY)) || iQTY == null){
			iQTY = "0";
		}
		if(("".equals(disRate)) || disRate == null){
			disRate = "100";
		}
		if(("".equals(taxRate)) || taxRate == null){
			taxRate = "0";
		}
		BigDecimal bigdecimal = BigDecimal.ZERO;
		if(!("".equals(iQTY.trim()))) {
			// Quantities above twelve digits in absolute value are capped at 999999999999.
			// Negative quantities are used by magnitude.
			if(new BigDecimal(iQTY).abs().compareTo(new BigDecimal("999999999999")) > 0){ // 数量不能超过12位
				iQTY = "999999999999";
			}
			bigdecimal = new BigDecimal(iQTY).abs();
		}
		//主单位数量 = 数量*换算率/主单位换算率
		String  puratio = this.getDbService().queryForString("business_a3scm_puin_util.getMat_iPuChangeRate",new Object[]{matGUID});//获取品目主单位换算率
		// The main-unit quantity is |qty| × changerate ÷ material main-unit rate. For example, 5 ×
		// 12 ÷ 6 gives 10, and this quantity feeds the supplier price query.
		List<Map> pmap = getPriceList(this.getDbService(), matGUID, supGUId, bigdecimal.multiply(changerate).divide(new BigDecimal(puratio),MathContext.DECIMAL128), cBillType);//查询报价
		// The change rate is passed as the multiplier, so the returned quote is per line unit and
		// not per line quantity.
		String bPrice = getBPrice(pmap, changerate);
		String priceRule = Prefer.get("A3_SC_PriceRule_puIn");
		int pintPrice = Integer.valueOf(OutputFormatPlugin.getPreferValue("U3_ST_PricePrecision"));
		// The quote is first formatted to the U3_ST_PricePrecision scale, and both derived prices
		// are computed from this formatted value.
		if(!"".equals(bPrice)) {
			String fmPrice = OutputFormatPlugin.getFmStringWithScale(bPrice, pintPrice);
			BigDecimal price = new BigDecimal(fmPrice);
			gridCommand.setCellValue(gridRowId, "iQuotedPrice", fmPrice);	//报价
			// With rule "1" the quote includes tax. For example, quote 113, discount 100 and tax
			// 13 give a tax price of 113 and a unit price of 113 ÷ 1.13 = 100.
			if ("1".equalsIgnoreCase(priceRule)){//含税价
				gridCommand.setCellValue(gridRowId, "iTaxPrice", price.multiply(new BigDecimal(disRate)).multiply(new BigDecimal("0.01")).toString());
				gridCommand.setCellValue(gridRowId, "iUnitPrice", price.multiply(new BigDecimal(disRate)).multiply(new BigDecimal("0.01")).divide(new BigDecimal(taxRate).multiply(new BigDecimal("0.01")).add(BigDecimal.ONE),RoundingMode.HALF_UP).toString());
			}else{
				// Otherwise the quote excludes tax. For example, quote 100, discount 90 and tax 13
				// give a unit price of 90 and a tax price of 90 × 1.13 = 101.7.
				gridCommand.setCellValue(gridRowId, "iUnitPrice", price.multiply(new BigDecimal(disRate)).multiply(new BigDecimal("0.01")).toString());
				gridCommand.setCellValue(gridRowId, "iTaxPrice", price.multiply(new BigDecimal(disRate)).multiply(new BigDecimal("0.01")).multiply(new BigDecimal(taxRate).multiply(new BigDecimal("0.01")).add(BigDecimal.ONE)).toString());
			}
		}
		return bPrice;
		
	}

}
