/*
 * Resolves, on submit, the stock-in or stock-out document GUID linked to a stock check or stock
 * transfer record, and hands it back to the form as the return value. The configured "bill" value
 * picks the table: check reads ST_StkCheck and trans reads ST_StkTrans. The bus "rsFlag" picks the
 * column: in reads cStkInID and out reads cStkOutID. A blank source GUID or a blank linked GUID
 * raises a coded error instead of returning. Any other bill or rsFlag value returns nothing.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * 盘点单到出入库单据的引用
 */
public class CheckInOutcGUIDPlugin extends SqlPlugin implements SubmitListener {
    private String bill;
    private String rsFlag;

    /**
     * Only the "bill" key is kept, matched case-insensitively, and every other key is ignored;
     * bill must be set this way before a submit reaches doSubmitAction.
     */
    @Override
    public void setValue(String key, String value) {
        if (key.equalsIgnoreCase("bill")) {
            bill = value;
        }
    }

    @Override
    public void doSubmitAction(AbstractForm aForm, DataMsgBus bus) {
        String cStockCUID = null;
        // A missing or empty source GUID stops the action before any query runs.
        if (bus.getString("cGUID") == null || bus.getString("cGUID").equals("")) {
            throw new CodeException("st_check.notCGUIDForInout");
        }
        if (bill.equalsIgnoreCase("check")) {
            if (bus.getString("rsFlag").equalsIgnoreCase("in")) {
                cStockCUID = getDbService().getStringResult("select cStkInID from ST_StkCheck where cGUID=?", new Object[]{bus.getString("cGUID")});
                if (cStockCUID == null || cStockCUID.equals("")) {
                    throw new CodeException("st_check.notCGUIDForIn");
                }
                // Example: bill "check" with rsFlag "IN" reads ST_StkCheck.cStkInID for the bus
                // cGUID and returns it.
                aForm.setReturn(cStockCUID);
            } else if (bus.getString("rsFlag").equalsIgnoreCase("out")) {
                cStockCUID = getDbService().getStringResult("select cStkOutID from ST_StkCheck where cGUID=?", new Object[]{bus.getString("cGUID")});
                if (cStockCUID == null || cStockCUID.equals("")) {
                    throw new CodeException("st_check.notCGUIDForOut");
                }
                aForm.setReturn(cStockCUID);
            }
        } else if (bill.equalsIgnoreCase("trans")) {
            // The transfer branch repeats the check branch against ST_StkTrans and raises the same
            // error codes.
            if (bus.getString("rsFlag").equalsIgnoreCase("in")) {
                cStockCUID = getDbService().getStringResult("select cStkInID from ST_StkTrans where cGUID=?", new Object[]{bus.getString("cGUID")});
                if (cStockCUID == null || cStockCUID.equals("")) {
                    throw new CodeException("st_check.notCGUIDForIn");
                }
                aForm.setReturn(cStockCUID);
            } else if (bus.getString("rsFlag").equalsIgnoreCase("out")) {
                cStockCUID = getDbService().getStringResult("select cStkOutID from ST_StkTrans where cGUID=?", new Object[]{bus.getString("cGUID")});
                if (cStockCUID == null || cStockCUID.equals("")) {
                    throw new CodeException("st_check.notCGUIDForOut");
                }
                aForm.setReturn(cStockCUID);
            }
        }
    }
}
