/*
 * Reports stock and usable quantities for materials, divided by each line's change rate. The
 * getKCSL action answers for one material with the string "stock$usable". Other actions walk the
 * rows of list, put each row's material, batch and sometimes store on the bus, run the same two
 * named queries and write the results into grid cells. Every call first sends the user's allowed
 * storehouses as right_cStorGUID for the queries to use.
 */
package com.meltavan.a3.business.retail.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.system.security.dataright.DataService;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

public class GetKCSLPlugin extends SqlPlugin implements SubmitListener {
	/**
	 * Set from the sqlid setting.
	 */
	private SqlInfo sqlid;


	@Override
	public void setValue(String key, String value) {
		if("sqlid".equals(key)){
		 this.sqlid=SqlInfo.createWithId(value);
	    }
		
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		// Sent before the action branches, so the queries in both paths see the allowed
		// storehouses.
		bus.send("right_cStorGUID", DataService.getDataRightStringList("ASJQX","cStorGUID"));
		if (bus.isAction("getKCSL")) {

			// cMatGUID must be present on the bus. An empty id becomes null, which skips both
			// queries.
			String cMatGUID = bus.getValue("cMatGUID").toString();
			cMatGUID = cMatGUID.equals("") ? null : cMatGUID;
			String iChangeRate = bus.getString("iChangeRate") == null ? "1" : bus
					.getString("iChangeRate");
			String iPrecision = bus.getString("iPrecision") == null ? "0"
					: bus.getString("iPrecision");

			Number kucunshuliang = null;
			Number keyongshuliang = null;
			if (!"".equals(cMatGUID) && cMatGUID != null) {
				kucunshuliang = getDbService().queryForNumber("business_a3scm_retail.getCurCount", bus);
				keyongshuliang = getDbService().queryForNumber("business_a3scm_retail.getCanUseQuan", bus);
			}
			String retStr = "";

			// For example, stock 25 with change rate 12 and precision 2 gives 2.08. A usable
			// quantity of 0 makes "2.08$0.00". With no usable value the string ends in "$"; with
			// no stock value it starts with "$".
			if (kucunshuliang != null) {
				retStr += MathUtil.getBigDecimal(kucunshuliang).divide(MathUtil.getBigDecimal(iChangeRate),
						Integer.parseInt(iPrecision), RoundingMode.HALF_UP).toString();
			}
			if (keyongshuliang != null) {
				BigDecimal keyongshuliangNum = MathUtil.getBigDecimal(keyongshuliang).divide(MathUtil.getBigDecimal(iChangeRate),
						Integer.parseInt(iPrecision), RoundingMode.HALF_UP);
				retStr += "$" + keyongshuliangNum.toString();
			} else {
				retStr += "$" + "";
			}
			form.setReturn(retStr);
		} else {
			String strStoreGUID = "";
			if (bus.isAction("getAllKCSL")) {
				strStoreGUID = bus.getString("cStoreGUID");
			}
			List<Map> list = null;
			String key = null;
			list = bus.getList("list");

			GridCommand command = new GridCommand("list");
			if (list != null) {
				for (Map map : list) {
					key = CollectionUtil.getStringFromMap(map, "GRID_ROWID");
					String cMatGUID = (String) map.get("cMatGUID");
					String cBatchGUID = (String) map.get("cBatchGUID");

					// The bus doubles as the query parameters, so each row overwrites cMatGUID and
					// cBatchGUID before its queries run.
					bus.send("cMatGUID", cMatGUID);
					bus.send("cBatchGUID", cBatchGUID);
					// For these four actions the store comes from the row. For the others,
					// whatever cStoreGUID is already on the bus stays in effect.
					if (bus.isAction("getAllKCSLByColStore") || bus.isAction("getAllKCSLforFormat") || bus.isAction("getAllKCSLforCreate") || bus.isAction("getAllKCSLforBarcode")) {
						bus.send("cStoreGUID", (String)map.get("cStoreGUID"));
					}
					// As in the single-material path, a missing change rate defaults to 1.
					String iChangeRate = (String) map.get("iChangeRate") == null ? "1" : (String) map
							.get("iChangeRate");
					// Row values are cast to String, so they must be strings or null. A missing
					// precision of 0 rounds the result half-up to a whole number.
					String iPrecision = (String) map
							.get("iPrecision") == null ? "0" : (String) map
							.get("iPrecision");
					
					Number kucunshuliang = getDbService().queryForNumber("business_a3scm_retail.getCurCount", 
							bus);
					Number keyongshuliang = getDbService().queryForNumber("business_a3scm_retail.getCanUseQuan", 
							bus);
					// A null result clears the cell instead of leaving an old value.
					if(kucunshuliang!=null)
						command.setCellValue(key, "kucunshuliang", MathUtil
							.getBigDecimal(kucunshuliang).divide(MathUtil.getBigDecimal(iChangeRate),
							Integer.parseInt(iPrecision), RoundingMode.HALF_UP).toString());
					else
						command.setCellValue(key, "kucunshuliang", "");
					if(keyongshuliang!=null)
						command.setCellValue(key, "keyongshuliang", MathUtil
						.getBigDecimal(keyongshuliang).divide(MathUtil.getBigDecimal(iChangeRate),
						Integer.parseInt(iPrecision), RoundingMode.HALF_UP).toString());
					else
						command.setCellValue(key, "keyongshuliang", "");
					
					
					// The total-recalculation script and the cell values are sent inside the loop,
					// once for each row.
					command.setOtherScript("PT.wid('list').getObj().calcHj();");
					form.executeJs(command.getScriptContent());
				}
				
				
			}

			
			
		}

	}

}
