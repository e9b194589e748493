/*
 * Fills in prices for an assembly grid on submit: the grid named by gridName holds the main item
 * in row 0 and its components after it. Component rows without a front-end unit price get one from
 * CostUtil.getPrice, based on the material's costing method. The summed component amounts, divided
 * by the main item's quantity, give row 0's price. The rows then have cUnitGUID rewritten to
 * "GUID,name", are written back to the form, and a script recomputes the grid totals; setValue
 * must supply gridName first.
 */
package com.meltavan.a3.business.assembly.plugin;

import com.meltavan.a3.business.scmia.process.CostUtil;
import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.a3.business.scmst.util.StUtil;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.busutil.ApUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 单价计算
 */
public class ComputePlugin extends SqlPlugin implements SubmitListener {

    /**
     * Names the grid on both the bus and the form, and is embedded in the script built by
     * executeJs.
     */
    private String gridName;

    @Override
    public void setValue(String name, String value){
        if("gridName".equals(name)){
            this.gridName = value;
        }
    }

    @Override
    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        DbSvr db = this.getDbService();
        //子表信息
        List<Map> childList = bus.getList(this.gridName);

        if(StUtil.isNaN(childList)){
            return;
        }

        // A single row is only the main item with no components, so there is nothing to price.
        if(childList.size() == 1){
            return;
        }

        //表体
        Map headRow = childList.get(0);
        // Rows without a material are dropped, row 0 included if it has none; the saved headRow
        // reference puts it back at the front so index 0 still means the main item.
        childList = this.moveNullMatFromList(childList);
        //校验列表
        this.checkList(childList);
        if(childList.isEmpty() || childList.get(0) != headRow){
            childList.add(0, headRow);
        }

        String cBillType = bus.getString("cBillType");
        String strPreier = Prefer.get("U3_ST_PricePrecision");
        String amtPreier = Prefer.get("U3_ST_AMTPrecision");

        //子件所有金额总计
        BigDecimal bigDecimalChild = BigDecimal.ZERO;
        // Starts at 1 so the main-item row stays out of the component total.
        for (int i = 1; i < childList.size(); i++) {
            Map temp = childList.get(i);

            String iMUnitPrice = CollectionUtil.getStringFromMap(temp,"iMUnitPrice");
            // A row that already has a unit price adds its existing iAMT to the total and is not
            // repriced.
            if(StringUtil.isNotBlank(iMUnitPrice)){
                //如果前台传入单价,则不取单价
                String iAMT = CollectionUtil.getStringFromMap(temp,"iAMT");
                bigDecimalChild = ApUtil.bigPlug(bigDecimalChild, iAMT);
            }else{
                //按物料计价方式计算单价

                //单据中的物料GUID
                Map tempMap = new HashMap();
                String cMatGUID = CollectionUtil.getStringFromMap(temp, "cMatGUID");
                tempMap.put("cMatGUID", cMatGUID);
                tempMap.put("cStoreGUID",CollectionUtil.getStringFromMap(temp,"cStoreGUID"));
                tempMap.put("iCalWay", this.getMatiCalWay(db, cMatGUID));
                // Bill type "074" sends iRSFlag 0 and every other type sends 1.
                tempMap.put("iRSFlag", "074".equals(cBillType) ? 0 : 1);
                tempMap.put("iInQTY", ApUtil.getNumber(CollectionUtil.getStringFromMap(temp, "iUnitQTY")));

                Number price = CostUtil.getPrice(tempMap);

                // A null price leaves the row unchanged and adds nothing to the total.
                if (price != null) {
                    //金额
                    BigDecimal bigDecimal = ApUtil.bigMulti(price, CollectionUtil.getStringFromMap(temp, "iUnitQTY"));
                    bigDecimalChild = ApUtil.bigPlug(bigDecimalChild, bigDecimal);
                    //保存单价
                    BigDecimal iunitPrice =  ApUtil.bigMulti(price, CollectionUtil.getStringFromMap(temp, "iChangeRate"));
                    temp.put("iAMT", OutputFormatPlugin.getFmStringWithScale(bigDecimal, MathUtil.getInt(amtPreier)));
                    temp.put("iMUnitPrice", OutputFormatPlugin.getFmStringWithScale(price, MathUtil.getInt(strPreier)));
                    temp.put("iUnitPrice", OutputFormatPlugin.getFmStringWithScale(iunitPrice, MathUtil.getInt(strPreier)));
                }
            }
        }

        //总额不为0时计算表头单价
        if(bigDecimalChild.compareTo(BigDecimal.ZERO) != 0){
            //表头
            Map headTemp = childList.get(0);

            //根据总金额跟表头数量，计算总单价
            String headQTY = CollectionUtil.getStringFromMap(headTemp, "iUnitQTY");
            // A blank or zero head quantity leaves the head row's price fields as they were, which
            // avoids dividing by zero.
            if(StringUtil.isNotBlank(headQTY)){
                BigDecimal headQTYBD = ApUtil.getBigDecimal(headQTY);
                if(headQTYBD.compareTo(BigDecimal.ZERO) != 0){
                    // Example: component total 100 and head quantity 4 give a head price of 25,
                    // which is then multiplied by the head row's iChangeRate to get iUnitPrice.
                    BigDecimal headUnitPrice = ApUtil.bigDiv(bigDecimalChild, headQTYBD);
                    //保存单价
                    BigDecimal iunitPrice =  ApUtil.bigMulti(headUnitPrice, CollectionUtil.getStringFromMap(headTemp, "iChangeRate"));
                    //设置值
                    headTemp.put("iAMT", OutputFormatPlugin.getFmStringWithScale(bigDecimalChild, MathUtil.getInt(amtPreier)));
                    headTemp.put("iMUnitPrice", OutputFormatPlugin.getFmStringWithScale(headUnitPrice, MathUtil.getInt(strPreier)));
                    headTemp.put("iUnitPrice", OutputFormatPlugin.getFmStringWithScale(iunitPrice, MathUtil.getInt(strPreier)));
                }
            }
        }

        // Runs after pricing, so every row sent back, the head row included, carries cUnitGUID as
        // "GUID,name" taken from CM_Unit.
        this.setUnitName(db, childList);

        // The grid is updated before executeJs, so the total recalculation works on the new
        // values.
        form.updateWidgetValue(this.gridName, childList, bus);
        //执行js脚本，重新计算合计
        this.executeJs(form);
    }

    /**
     * 校验列表
     * @param childList
     */
    public void checkList(List<Map> childList){
        if(StUtil.isNaN(childList)){
            return;
        }

        // GRID_COLUMNNUM supplies the row number shown in the error message.
        for(Map map : childList){
            String storGuid = CollectionUtil.getStringFromMap(map,"cStoreGUID");
            String iNum = CollectionUtil.getStringFromMap(map, "iUnitQTY");
            String lineNo = (String)map.get("GRID_COLUMNNUM");
            if(StringUtil.isBlank(storGuid) || StringUtil.isBlank(iNum)){
                throw new BusinessException("第" + lineNo + "行" + "散件信息不完善，请您确定仓库、数量是否都有值");
            }
        }
    }

    /**
     * 移除表体中cMatGUID为NULL的列
     * @param childList
     * @return
     */
    public List<Map> moveNullMatFromList(List<Map> childList){
        // Builds a new list, so the caller's list is left as it was and the result may no longer
        // start with row 0.
        List<Map> maps = new ArrayList<>();

        for(Map map : childList){
            String cMatGUID = CollectionUtil.getStringFromMap(map, "cMatGUID");
            if(StringUtil.isNotBlank(cMatGUID)){
                maps.add(map);
            }
        }

        return maps;
    }

    /**
     * 设置单位列值
     *
     * @param db
     * @param list
     */
    public void setUnitName(DbSvr db, List<Map> list) {
        if (StUtil.isNaN(list)) {
            return;
        }

        for (Map otherMap : list) {
            String cUnitGUID = CollectionUtil.getStringFromMap(otherMap, "cUnitGUID");
            Object cname= db.getStringResult("select t.cName from CM_Unit t where t.cGUID = ?",new Object[]{cUnitGUID});
            otherMap.put("cUnitGUID", cUnitGUID + "," + cname);
        }
    }

    /**
     * Reads the material's iCalWay from CM_Material as an int; it is passed to CostUtil.getPrice
     * as the costing method.
     */
    public int getMatiCalWay(DbSvr db, String cMatGUID) {
        return db.getNumberResult("select t.iCalWay from CM_Material t where t.cGUID = ?",new Object[]{ cMatGUID}).intValue();
    }

    public void executeJs(AbstractForm form) {
        // Builds a script that finds the grid widget by gridName and calls calcHj on its object.
        String body= "var grid = w('" + gridName + "');";
        body+= "grid.getObj().calcHj(); ";
        form.executeJs(body);
    }
}
