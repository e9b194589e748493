/*
 * Fills a settlement grid row after a batch cell is chosen. The typed value is split on "$", and
 * the material is looked up by the header's cMatCode, with the material-info query merged in. For
 * ordinary rows, the batch and quantity are written, then every material column, then tax rate,
 * precision, sale price and editability, plus store, remark and free fields. For the row named by
 * acItemRow, only batch and a non-zero quantity are set. It uses the iPriceType and
 * ipriceprecision session values stored by CsSettleInitPlugin, and returns the grid's accumulated
 * script.
 */
package com.meltavan.a3.business.scmcssettle.plugin;

import com.meltavan.a3.business.sa.util.fetcher.SaMaterialFetcher;
import com.meltavan.a3.business.sa.util.fetcher.SaSalePriceGetFetcher;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.metadata.service.MetaGridReferUtil;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.u3Common.plugin.MultipleGridReferGetter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CsSettleBatchRef extends MultipleGridReferGetter {
    /**
     * Query id run with a single "code" parameter holding the header material code.
     */
    private String sqlid;
    /**
     * Resolved to SQL text once in setValue; getAcSql returns it whatever the bus holds.
     */
    private String promptSQL;
    
    public void setValue(String tag, String val) {
        if ("sqlid".equalsIgnoreCase(tag)) {//NOI18N
            sqlid = val;
        }
        if ("promptid".equalsIgnoreCase(tag)) {
            promptSQL = SqlInfo.createWithId(val).getSql();
        }
    }

    public String getAcSql(DataMsgBus bus) {
        return promptSQL;
    }

    public String getSingleReferContent(GridCommand grid, DataMsgBus bus,  String row, String val) {

        // Index 0 is later taken as the batch GUID and index 4 as quantity; a value without "$"
        // skips both and is stored whole.
        String[] tmp = val.split("\\$"); //NOI18N
        String sOpenCode = bus.getString("cMatCode"); //NOI18N
        // Client-side row-id expression for GRID_COLUMNNUM minus one, e.g. "3" gives
        // getRowId('2'); the string comparison with row picks the reduced update path.
        String acItemRow = "PT.wid('list').getRowId('" + (Integer.parseInt(bus.getString("GRID_COLUMNNUM")) - 1) + "')";
        DbSvr db = getDbService();
        BigDecimal taxRate = BigDecimal.ZERO;
        // "price" means entered prices exclude tax and "taxprice" means they include it; the
        // precision is used only when dividing tax out.
        String iPriceType = (String)SessUtil.getAttribute("iPriceType");
        Object ipriceprecision = SessUtil.getAttribute("ipriceprecision");
        DataMsgBus params = new DataMsgBus();
        params.send("code", sOpenCode); //NOI18N
        // Only the first returned row is used.
        List mat = db.queryForList(sqlid, params);
        if (mat == null || mat.isEmpty()) {
            grid.setCellValue(row, "cBatchGUID", val); //NOI18N
        } else {
            Map matHashtable = (Map) mat.get(0);
            
            DataMsgBus dtmb = new DataMsgBus();
            dtmb.send("cGUID", matHashtable.get("cMatGUID"));
            // Columns from the material-info query overwrite same-named keys of the lookup row.
            matHashtable.putAll(getDbService().queryFirstRow("business_a3scm_sautil.getMaterialInfo", dtmb));
            
            if (val.indexOf("$")!= -1){//NOI18N
            	String cGUID = tmp[0];//NOI18N
                String iQty = tmp[4];
            	if (!row.equals(acItemRow)) {
                    matHashtable.put("cBatchGUID", cGUID);
                    matHashtable.put("iQTY", iQty);
                    // A zero iNoteType writes tax rate "0" and leaves taxRate at zero; otherwise
                    // the material rate is written and kept for the price maths.
                    if (bus.getBigDecimal("iNoteType").compareTo(BigDecimal.ZERO) == 0)  //NOI18N
                        grid.setCellValue(row,  "iTaxRate", "0"); //NOI18N
                    else {
                    	grid.setCellValue(row, "iTaxRate", matHashtable.get("iTaxRate") == null ? "0" : matHashtable.get("iTaxRate").toString());
                    	taxRate =MathUtil.toBigDecimal(matHashtable.get("iTaxRate"));
                    }
                    // Putting taxRate back makes the key loop write the same rate that priced the
                    // row.
                    matHashtable.put("iTaxRate", taxRate);
                    // Every key is also written to its same-named cell at the loop's end, so the
                    // special branches add precision, formatting or price cells on top of that
                    // write.
                    Iterator it = matHashtable.keySet().iterator();

                    while (it.hasNext()) {
                    	Object key = it.next();
                        if ("iPrecision".equals(key)) {
                            grid.setCellAccuracy(row, "iQTY", matHashtable.get(key) == null ? "0" : matHashtable.get(key).toString());
                            grid.setCellAccuracy(row, "iUnitQTY", matHashtable.get(key) == null ? "0" : matHashtable.get(key).toString());
                        } else if ("iTaxRate".equals(key)) {
                        	grid.setCellValue(row, "iTaxRate", MathUtil.toPlainString(MathUtil.toBigDecimal(matHashtable.get(key))));
                        } else if ("cMatGUID".equals(key)) {
                            // Sale price is looked up from customer, material, bill type and bill
                            // date.
                            SaSalePriceGetFetcher priceGet = new SaSalePriceGetFetcher(
                                    getDbService(), bus.get("cCustGUID"),
                                    matHashtable.get(key), bus.getString("cBillType"),
                                    bus.get("dDate"), 0);
                            Map priceList = priceGet.getPrice();

                            if (priceList != null) {
                                Iterator priceit = priceList.keySet().iterator();
                                while (priceit.hasNext()) {
                                	Object pkey = priceit.next();
                                    if ("iPrice".equalsIgnoreCase(pkey.toString())) {
                                        BigDecimal price = MathUtil.toBigDecimal(priceList.get(pkey));
                                        // Price mode multiplies by 1 + rate/100: price 100 at rate
                                        // 13 gives tax price 113.00. Tax-price mode divides, so
                                        // 113 at rate 13 with precision 2 gives unit price 100.00,
                                        // rounded half up.
                                        if ("price".equalsIgnoreCase(iPriceType)) {
                                            grid.setCellValue(row, "iUnitPrice", price.toString());
                                            grid.setCellValue(row, "iTaxPrice", price.multiply(BigDecimal.ONE.add(taxRate.divide(MathUtil.getBigDecimal("100")))).toString());
                                        }else{
                                        	 grid.setCellValue(row, "iTaxPrice", price.toString());
                                        	 grid.setCellValue(row, "iUnitPrice", price.divide(BigDecimal.ONE.add(taxRate.divide(MathUtil.getBigDecimal("100"))),
                                        			 MathUtil.getInt(ipriceprecision),RoundingMode.HALF_UP).toString());
                                        }
                                    }
                                }
                            }
                        }
                        grid.setCellValue(row, key.toString(), matHashtable.get(key) == null ? "" : matHashtable.get(key).toString());
                    }
                    // The material class goes back on the bus for later steps of the request.
                    bus.send("cClassGUID", (String) matHashtable.get("cClassGUID"));

                    String iSubUnit = matHashtable.get("iSubUnit") == null ? "0" : matHashtable.get("iSubUnit").toString(); //NOI18N

                    // No sub-unit (missing counts as "0") locks unit, change rate and unit
                    // quantity. With a sub-unit, only unit and unit quantity are unlocked, and
                    // iChangeRate keeps its current editability.
                    if ("0".equals(iSubUnit)) { //NOI18N
                        grid.setCellEditable(row, "cUnitGUID", false); //NOI18N
                        grid.setCellEditable(row, "iChangeRate", false); //NOI18N
                        grid.setCellEditable(row, "iUnitQTY", false); //NOI18N
                    } else {
                        grid.setCellEditable(row, "cUnitGUID", true); //NOI18N
                        grid.setCellEditable(row, "iUnitQTY", true); //NOI18N
                    }

                    String batchFlag = matHashtable.get("iBatchFlag") == null ? "0" : matHashtable.get("iBatchFlag").toString(); //NOI18N

                    // Materials without batch control lock the cell and blank the batch GUID
                    // written above.
                    if ("0".equals(batchFlag)) {
                        grid.setCellEditable(row, "cBatchGUID", false); //NOI18N
                        grid.setCellValue(row, "cBatchGUID", ""); //NOI18N
                    } else {
                        grid.setCellEditable(row, "cBatchGUID", true); //NOI18N
                    }
//                  修改自由字段的默认值
                	MetaGridReferUtil referUtil = new MetaGridReferUtil(grid, bus,"grid", true);
        			referUtil.setReferedMeta(row, matHashtable);                         
                    // Store and remark cells are copied from the header values on the bus.
                    grid.setCellValue(row, "cStoreGUID",bus.getString("cStoreGUID")); //NOI18N
                	grid.setCellValue(row, "cStoreCode",bus.getString("cStoreCode")); //NOI18N
                	grid.setCellValue(row, "cStoreName",bus.getString("cStoreName")); //NOI18N
                	grid.setCellValue(row, "isOrNotCtrlStore", bus.getString("isOrNotCtrlStore")); //NOI18N
                	grid.setCellValue(row, "cRemark",bus.getString("cRemark")); //NOI18N
                    SaMaterialFetcher.setFreeEditAble((String) matHashtable.get("cMatGUID"), grid, row);
				}else {
                    grid.setCellValue(row, "cBatchGUID", cGUID);//NOI18N
                    // A zero quantity leaves the row's existing iQTY untouched.
                    if (MathUtil.getBigDecimal(iQty).compareTo(new BigDecimal(0)) != 0) {//NOI18N
                        grid.setCellValue(row, "iQTY", iQty);//NOI18N
                     }
                }
            }else {
            	grid.setCellValue(row, "cBatchGUID", val); //NOI18N
            }
        }
        // Returns the script built up by the cell calls above, including when no material matched.
        return grid.getScriptContent();
    }

}
