/*
 * Fills a sales form from one of three configured queries, chosen by the submit action: customer,
 * employee or employee mobile. For getCustInfo it first builds a new updatelistjs. When the
 * sale-price preference is 2, it reprices every detail line into that command. The command is sent
 * to the form, and then each column of the query's first row is written to the widget of the same
 * name. A warehouse value in that row is written only when the user's warehouse data rights
 * include it.
 */
package com.meltavan.a3.business.sa.util.fetcher;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.dataright.DataService;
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
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SASomeInfoFetcher extends SqlPlugin implements SubmitListener {

	/**
	 * Replaced only on getCustInfo, so the employee actions send again whatever command the last
	 * customer lookup built.
	 */
	private JsCommand updatelistjs = new JsCommand(); // 更新价格、折扣率js

	private String Custsqlid;

	private String Empsqlid;

	private String EmpMobilesqlid;

	public void setValue(String key, String value) {
		if ("Empsqlid".equalsIgnoreCase(key)) {
			this.Empsqlid = value;
		} else if ("Custsqlid".equalsIgnoreCase(key)) {
			this.Custsqlid = value;
		} else if ("EmpMobilesqlid".equalsIgnoreCase(key)) {
			this.EmpMobilesqlid = value;
		}
	}

	public void doSubmitAction(AbstractForm f, DataMsgBus bs) {
		String sqlid = "";

		if (bs.isAction("getCustInfo")) {
			// 得到客户信息
			updatelistjs = new JsCommand();
			sqlid = this.Custsqlid;

			// 更新商品报价
			updateGridPriceInfo(f, bs);

		} else if (bs.isAction("getEmpInfo")) {
			sqlid = this.Empsqlid;

		} else if (bs.isAction("getEmpMobile")) {
			sqlid = this.EmpMobilesqlid;
		}

		// 更新商品单价、折扣率
		if (updatelistjs != null)
			f.sendCommand(updatelistjs);

		// 表单其他信息
		Map mp = this.getDbService().queryFirstRow(sqlid, bs);
		String addUseDataStorGUIDItem = "cStorGUID";
		String addUseDataFaitAnd = "ASJQX"; 
		List<String> addUseDataList = DataService.getDataRightStringList(addUseDataFaitAnd, addUseDataStorGUIDItem);
		if (mp != null && !mp.isEmpty()) {
			for (String key : (Set<String>) mp.keySet()) {
				// Only cStoreGUID is filtered. A null or empty value matches neither branch and is
				// not written, and a null rights list lets any warehouse through.
				if("cStoreGUID".equals(key) && mp.get(key) != null && !"".equals(mp.get(key))) {
					// 没有该仓库的数据权限时不回填
					if(addUseDataList != null && !addUseDataList.contains(mp.get(key))) {
						continue;
					}
					f.updateWidgetValue(key, mp.get(key), bs);
				} else if(!"cStoreGUID".equals(key)){
					f.updateWidgetValue(key, mp.get(key), bs);
				}
			}
		}
	}

	private void updateGridPriceInfo(AbstractForm f, DataMsgBus bs) {
		// 是否根据价格政策中的客户报价调整价格
		Prefer.reLoad("A3_SC_PriceWay_salePrice");
		String ways = Prefer.get("A3_SC_PriceWay_salePrice");
		Object ipriceprecision = SessUtil.getAttribute("ipriceprecision");// 价格precision
		// Any mode other than 2 leaves the new updatelistjs with nothing added.
		if ("2".equalsIgnoreCase(ways)) {
			String cCustGUID = bs.getString("cCustGUID");

			DbSvr db = this.getDbService();
			GridCommand gridCommand = new GridCommand("list");
			List<Map<String, String>> list = bs.getList("list"); // 销售明细

			if (list != null) {

				for (Map<String, String> map : list) {
					String GRID_ROWID = CollectionUtil.getStringFromMap(map, "GRID_ROWID"); // 行号
					String cMatGUID = CollectionUtil.getStringFromMap(map, "cMatGUID"); // 商品主键
					String oPrice = CollectionUtil.getStringFromMap(map, "iOrigPrice"); // 原币单价
					BigDecimal iUnitRate = CollectionUtil.getBigDecimal(map, "iChangeRate"); // 换算率
					String chuipvaluestr = db.queryForString("business_a3scm_sautil.getSaUGUIDiChangeRate", new Object[] { cMatGUID });
					// Lines without a material id are skipped and get no quoted price.
					if (cMatGUID == null || "".equals(cMatGUID)) {
						continue;
					}

					/* 最新的价格表价格 */
					Object[] para = new Object[] { cCustGUID,cMatGUID, bs.getString("cBillType"), bs.get("dDate"), 0 };
					SaSalePriceGetFetcher saf = new SaSalePriceGetFetcher(db, (String) para[0], cMatGUID, (String) para[2], para[3], (Integer) para[4]);
					Map priceMap = saf.getPrice();

					if (priceMap != null && priceMap.get("iOrigPrice") != null) {
						/* 根据换算率进行价格转换 */
						BigDecimal pr = CollectionUtil.getBigDecimal(priceMap, "iOrigPrice");
						// Multiplies the price-list price by the line's iChangeRate, divides by
						// the rate from getSaUGUIDiChangeRate and rounds half-up to the session
						// price precision. For example, 12.00 × 2 ÷ 1 at precision 2 gives 24.00.
						pr = pr.multiply(iUnitRate).divide(MathUtil.getBigDecimal(chuipvaluestr), MathUtil.getInt(ipriceprecision), RoundingMode.HALF_UP);
						gridCommand.setCellValue(GRID_ROWID, "iQuotedPrice", pr
								.toString());

						// Adds a page call to disgridChange with the row id, the new quoted price,
						// the line's iOrigPrice and the current form id.
						gridCommand.setOtherScript("disgridChange(2,"
								+ GRID_ROWID + ",'iQuotedPrice',"
								+ pr + "," + oPrice + ",'"
								+ bs.getCurrFormId() + "');");
					}
				}
			}
			
			//执行gridCommand中的Js
			String js = gridCommand.getScriptContent();
			// The cell updates for all rows go out as one script, appended to the command that
			// doSubmitAction sends.
			updatelistjs.addCommandSentence(js);
		}
	}
}
