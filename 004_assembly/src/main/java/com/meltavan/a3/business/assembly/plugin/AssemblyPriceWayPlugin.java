/*
 * Looks up a default assembly price for one material, picking the source from the
 * A3_SC_PriceWay_assembly preference, and returns it as a string formatted to the
 * U3_ST_PricePrecision scale. getPrice reads the database service, material code and bill type set
 * by the three-argument constructor, and keeps no state between calls.
 */
package com.meltavan.a3.business.assembly.plugin;

import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.dataright.DataService;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.view.DataMsgBus;

import java.util.Map;

public class AssemblyPriceWayPlugin{
    private DbSvr db;
    private String cMatCode;
    private String cBillType;

    public AssemblyPriceWayPlugin()
    {
    }

    public AssemblyPriceWayPlugin(DbSvr db, String cMatCode,String cBillType) {
        this.db = db;
        this.cMatCode = cMatCode;
        this.cBillType =cBillType;
    }

    public String getPrice() {
        String cassemblyPriceWay = Prefer.get("A3_SC_PriceWay_assembly");
        String strPreier = Prefer.get("U3_ST_PricePrecision");
        String priceColData = "";

        //仓库数据权限
        DataService.getDataRightStringList("ASJQX","cStorGUID");
        // The bus carries the named parameters for the last-price query, with cGUIDs sent as null;
        // only mode "2" uses it.
        DataMsgBus bus = new DataMsgBus();
        bus.send("cMatGUID", cMatCode);
        bus.send("cBillType", cBillType);
        bus.send("cGUIDs", null);

        // Mode "0" and any value other than "1" or "2" return the empty string; mode "1" passes
        // the material code for both query parameters.
        if ("0".equals(cassemblyPriceWay)){
            priceColData = "";
        }else if ("1".equals(cassemblyPriceWay)){
            Map otherMap = db.queryFirstRow("stassembly.getiRefPrice", new Object[]{cMatCode,cMatCode});
            // A missing or empty row keeps the empty string rather than a formatted zero.
            if (!CollectionUtil.isBlankMap(otherMap)) {
                priceColData = OutputFormatPlugin.getFmStringWithScale(CollectionUtil.getStringFromMap(otherMap, "iRefPrice"), MathUtil.getInt(strPreier));
            }
        }else if ("2".equals(cassemblyPriceWay)){
            Map ipriceMap = db.queryFirstRow("stassembly.getLastPrice", bus);
            if (!CollectionUtil.isBlankMap(ipriceMap)) {
                priceColData = OutputFormatPlugin.getFmStringWithScale(CollectionUtil.getStringFromMap(ipriceMap, "iMUnitPrice"), MathUtil.getInt(strPreier));
            }
        }
        return priceColData;
    }
}
