/*
 * Looks up purchase prices for grid rows and writes quoted, unit and tax prices as client script.
 * doSubmitAction either prices the single row named by rowId or walks every submitted list row,
 * skipping rows that have no material or that have a source line. Both paths go through
 * setQuotedPrice. It clamps the quantity, converts it by the material's purchase change rate and
 * asks getPriceList for prices per the A3_SC_PriceWay_puIn preference. getBPrice then turns the
 * first result row into a price. The collected script is executed on the form once, at the end.
 */
package com.meltavan.a3.business.csepu.plugin;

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

/**
 * 根据物料供应商进行参照取价 三种方式
 */
public class UpdatePricePlugin extends SqlPlugin implements SubmitListener {
	// 获得采购入库参照单据更新价格 手动更新 界面更新
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		// 表头
		String cSupGUID = bus.getString("cSupGUID");
		String cBillType = bus.getString("cBillType");
		String iDisRate = bus.getString("iDisRate");
		/*
		 * 单条的物料更新价格
		 */

		DbSvr dbsvr = this.getDbService();
		// One command collects the script for every row, so the form runs it in a single executeJs
		// call.
		GridCommand gcomanner = new GridCommand("list");
		String signrowid = bus.getString("rowId");
		// A non-empty rowId selects single-row mode, which uses the header iDisRate and the bus's
		// own iQTY, iChangeRate and iTaxRate.
		if (!("".equals(signrowid)) && null != signrowid) {
			// 单个物料更新价格 根据传过来的rowid设置值
			String cMatGUID = bus.getString("cMatGUID");
			String iQTY = bus.getString("iQTY");
			String iChangeRate = bus.getString("iChangeRate");

			// A blank change rate counts as 1; this branch queues no recalculation script.
			String sBPrice = this.setQuotedPrice(gcomanner, cMatGUID,
					cSupGUID, signrowid, iQTY, new BigDecimal(iChangeRate == null || "".equals(iChangeRate.trim()) ? "1"
							: iChangeRate.trim()),bus.getString("cBillType"),bus.getString("iTaxRate"),iDisRate);
			
		} else {
			List<Map> maps = bus.getList("list");
			if (null != maps) {
				for (Map sup : maps) {
					String rowid = CollectionUtil
							.getStringFromMap(sup, "GRID_ROWID");
					String cMatGUID = CollectionUtil
							.getStringFromMap(sup, "cMatGUID");
					if ("".equals(cMatGUID) || null == cMatGUID) {
						// 物料流水号为空
						continue;
					} else {
						// Rows copied from a source line keep their prices and are skipped.
						String csrclineguid = sup.get("csrcLineGUID")==null?"":sup.get("csrcLineGUID").toString();
						if("".equals(csrclineguid)||csrclineguid==null){
							
						}else {
							//如果有来源则不用刷新
							continue;
						}
						// 返回新增的单据原币无税价
						String sBPrice = this.setQuotedPrice(gcomanner,
								cMatGUID, cSupGUID,
								rowid, sup.get("iQTY") == null ? null : sup.get("iQTY").toString(),
								new BigDecimal(sup.get("iChangeRate") == null ? "1"
										: sup.get("iChangeRate").toString()),cBillType,sup.get("iTaxRate") == null ? null : sup.get("iTaxRate").toString(),sup.get("iDisRate") == null ? iDisRate : sup.get("iDisRate").toString());
						// A row with no price found keeps its cells and gets no recalculation
						// script.
						if ("".equals(sBPrice) || null == sBPrice) {
							
						} else {
							// Asks the client to recompute the row from the new iQuotedPrice; for
							// example row 3 at 10.00 on form F gives
							// caculatebycolName(PT.wid('list'),2,3,'iQuotedPrice',10.00,0,'F');.
							String script = "caculatebycolName(PT.wid('list'),2,"
									+ rowid
									+ ",'iQuotedPrice',"
									+ sBPrice
									+ ","
									+ 0
									+ ",'"
									+ bus.getCurrFormId() + "');";
							gcomanner.setOtherScript(script);
							
						}
					}
				}
				// 设置完数据进行重新计算
				gcomanner.setOtherScript("PT.wid('list').getObj().calcHj();");
				
			}
		}
		form.executeJs(gcomanner.getScriptContent());
		
	}

	/**
	 * Takes no configuration; every setting is ignored.
	 */
	public void setValue(String name, String value) {
	}

	
	/**
	 * @function:获取多种取价方式下面的取得数据 供应商 物料取价
	 */
	public List<Map> getPriceList(DbSvr dbsvr, String cMatGUID,
			String cSVendorGUID, BigDecimal IQTY,String cbilltype) {
		List<Map> list = null;
		// 读取偏好
		String PriceWay = Prefer.get("A3_SC_PriceWay_puIn").toString();
		String pricerule = Prefer.get("A3_SC_PriceRule_CSEPUIn");
		// Price way 0 uses the material's stored purchase price, 2 the vendor price and 1 the
		// latest purchase price; any other value leaves the list null.
		if ("0".equalsIgnoreCase(PriceWay)) {
			// 根据物料档案中维护的进价取价
			list = dbsvr.queryForList(
					"business_a3scm_puin_form.matprice_getSql",
					new Object[] { cMatGUID });
		} else if ("2".equalsIgnoreCase(PriceWay)) {
			// 根据供应商取价
			if ("".equals(cSVendorGUID) || null == cSVendorGUID) {
				// 供应商流水号为 空
				return null;
			} else {
				// The vendor query receives the price rule, the vendor, the material and the
				// converted quantity, in that order.
				list = dbsvr.queryForList(
						"business_a3scm_puin_form.supprice_getSql",
						new Object[] { pricerule,cSVendorGUID, cMatGUID,IQTY });
			}
		} else if ("1".equalsIgnoreCase(PriceWay)) {
			// 根据最新进价取价
			if (cSVendorGUID == null) {
				// A null vendor becomes "*" for the latest-price query, while an empty vendor
				// string is passed as it is.
				cSVendorGUID = "*";
			}
			// Vendor, material and bill type are each bound twice, in the same order.
			list = dbsvr.queryForList(
					"business_a3scm_puin_form.lastprice_getSql", new Object[] { cSVendorGUID, cMatGUID, cbilltype,cSVendorGUID, cMatGUID,
						cbilltype });
		}
		return list;
	}

	/**
	 * @function:获取cbPrice 来自多种取价方式中某种方式获取的List 里面MAP存放的字段为iUnitPrice,iChangeRate
	 * @param list
	 * @param mainrate
	 */
	public String getBPrice(List<Map> list,BigDecimal mainrate) {
		// A null list, an empty list or a null iUnitPrice each yield an empty string, which
		// callers read as no price.
		String sBPrice = "";
		if (null != list) {
			if (!list.isEmpty()) {
				// 存在数据 只取第一条数据
				Map mapPrice = list.get(0);
				sBPrice = mapPrice.get("iUnitPrice")==null?"":mapPrice.get("iUnitPrice").toString(); 
				if(sBPrice.equals("")){
					return sBPrice;
				}else{
					//转换率  先乘 后除
					BigDecimal bd = new BigDecimal(sBPrice); 
					// Rescales the stored price from the row's change rate to the caller's rate,
					// keeping the product's scale and rounding half up; for example 12 at row rate
					// 3 with mainrate 6 gives 12×6/3 = 24.
					bd=bd.multiply(mainrate).divide(new BigDecimal(mapPrice.get("iChangeRate").toString()), RoundingMode.HALF_UP);
					sBPrice=bd.toString();
				}
				

			} else {
				// 没有取到数据
				sBPrice = "";
			}
		} else {
			// list 为null
			sBPrice = "";
		}
		return sBPrice;
	}
	
	
	/**
	 * 速算法
	 * @param gcomanner
	 * @param cMatGUID
	 * @param supguid
	 * @param rowid
	 * @param qty
	 * @param sourcerate
	 * @return
	 */
	public String setQuotedPrice(GridCommand gcomanner,String cMatGUID,String supguid,String rowid,String qty,BigDecimal sourcerate,String cbilltype,String taxrate,String disrate){
		// Blank inputs default to quantity 0, discount rate 100 (price unchanged) and tax rate 0.
		if ("".equals(qty) || null == qty) {qty = "0";}
		if ("".equals(disrate) || null == disrate) {disrate = "100";}
		if ("".equals(taxrate) || null == taxrate) {taxrate = "0";}
		// 校验参数 数量取绝对值并限制最大值
		BigDecimal biQTY =  BigDecimal.ZERO;
		if (!"".equals(qty.trim())) {
			// 精度验证  还有符号
			if(new BigDecimal(qty).abs().compareTo(new BigDecimal("999999999999")) >0){
				qty = "999999999999";
			}
			biQTY = new BigDecimal(qty).abs();
		}
		
		
		DbSvr dbsvr = this.getDbService();
		// The quantity sent to the price query is qty × source rate ÷ this purchase change rate at
		// 34-digit precision; for example 10 × 2 ÷ 4 = 5.
		String puchangerate = dbsvr.queryForString("business_a3scm_puin_util.getMat_iPuChangeRate", new Object[]{cMatGUID});
		String sBPrice;
		// 获取取价数据
		List<Map> list = this.getPriceList(this.getDbService(),
				cMatGUID, supguid, biQTY.multiply(sourcerate).divide(new BigDecimal(puchangerate), MathContext.DECIMAL128),cbilltype);

		
		// 首先判断取价方式 设置偏好中物料取多种方式
		// 1.偏好为最新进价取价 ,list传递的是供应商配置的物料
		// 2.供应商取价

		
		// 处理MAP设置目前是一条数据
	
		sBPrice = this.getBPrice(list, sourcerate);
		
		
		// 设置原币单价
		String priceRule = Prefer.get("A3_SC_PriceRule_CSEPUIn");
		int prefs = Integer.valueOf(OutputFormatPlugin.getPreferValue("U3_ST_PricePrecision"));
		// Cells are written only when a price was found, and the precision preference sets the
		// scale of the quoted price.
		if (!("".equals(sBPrice))) {
			
			sBPrice = OutputFormatPlugin.getFmStringWithScale(sBPrice, prefs);
			BigDecimal space = new BigDecimal(sBPrice);
			gcomanner.setCellValue(rowid, "iQuotedPrice",
					sBPrice);
			
			// Rule 1 treats the quoted price as tax-inclusive: iTaxPrice = price × disrate%, and
			// iUnitPrice divides that by 1 + taxrate%, half up at its scale; for example 11.00 at
			// 100 and tax 10 gives 11.0000 and 10.0000.
			if ("1".equalsIgnoreCase(priceRule)) {
				// 设置含税单价跟进原币单价
				gcomanner
						.setCellValue(rowid, "iTaxPrice", space.multiply(
								new BigDecimal(disrate)).multiply(new BigDecimal("0.01")).toString());
				gcomanner.setCellValue(rowid, "iUnitPrice", space.multiply(
						new BigDecimal(disrate)).multiply(new BigDecimal("0.01"))
						.divide(new BigDecimal(taxrate).multiply(new BigDecimal("0.01")).add(BigDecimal.ONE),RoundingMode.HALF_UP).toString());
			} else {
				// Otherwise the quoted price is tax-exclusive: iUnitPrice = price × disrate%, and
				// iTaxPrice multiplies that by 1 + taxrate%; for example 10.00 at 100 and tax 10
				// gives 10.0000 and 11.000000.
				gcomanner.setCellValue(rowid, "iUnitPrice", space.multiply(
						new BigDecimal(disrate)).multiply(new BigDecimal("0.01")).toString());
				BigDecimal rebigd = space.multiply(
						new BigDecimal(disrate)).multiply(new BigDecimal("0.01"))
						.multiply(new BigDecimal(taxrate).multiply(new BigDecimal("0.01")).add(BigDecimal.ONE));
				gcomanner.setCellValue(rowid, "iTaxPrice",
						rebigd.toString());
			}
		}
		// Returns the formatted quoted price, or an empty string when none was found.
		return sBPrice;
	}
	
	
}
