/*
 * Hides the grid columns whose price right is turned off when the form is submitted. setValue
 * stores gridName and defineCol, and defineCol maps right keys to column lists. doSubmitAction
 * parses defineCol with getRights and looks up each key in the right flags from StUtil.getRight.
 * It then sends one grid command that hides every column under a right that is off.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.a3.business.scmst.util.StUtil;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 根据价格权限隐藏表格列的插件实现
 *
 */
public class PriceRightPlugin extends SqlPlugin implements SubmitListener{
    private String gridName;
    private String defineCol;

    public PriceRightPlugin() {
    }

    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        DbSvr dbService = getDbService();

        Map<String,String[]> priceRightMap = getRights(defineCol);

        Map<String,Boolean> mapP = StUtil.getRight(dbService);

        if(!CollectionUtil.isBlankMap(priceRightMap)){
            Map<String,String> columnMap = new HashMap<String, String>();
            for(String key : priceRightMap.keySet()){
                // Every key in defineCol must be present in the rights map, since the looked-up
                // Boolean is unboxed directly.
                boolean isShow = mapP.get(key);
                if(!isShow){
                    String[] columns = priceRightMap.get(key);
                    for(String column : columns){
                        // Columns are collected in a map used as a set, so a column listed under
                        // several denied rights is hidden once.
                        columnMap.put(column, column);
                    }
                }
            }
            if(!CollectionUtil.isBlankMap(columnMap)){
                GridCommand grid = new GridCommand(gridName);
                for(String key : columnMap.keySet()){
                    grid.setColumnHidden(key, true);
                }
                form.sendCommand(grid);
            }
        }
    }

    public Map<String, String[]> getRights(String rights){
        Map<String,String[]> priceRightMap = new HashMap<String, String[]>();
        // The format is key:col;col segments joined by #, and each segment needs a colon. For
        // example, "P1:colA;colB#P2:colC" gives P1 -> [colA, colB] and P2 -> [colC].
        String[] rightStr = rights.trim().split("#");
        for(String r : rightStr){
            String[] hh = r.split(":");
            String key = hh[0];
            String[] value = hh[1].split(";");
            priceRightMap.put(key, value);
        }
        return priceRightMap;
    }

    public void setValue(String key, String value) {
        if("gridName".equalsIgnoreCase(key)){
            gridName = value;
        } else if("defineCol".equalsIgnoreCase(key)){
            defineCol = value;
        }
    }
}
