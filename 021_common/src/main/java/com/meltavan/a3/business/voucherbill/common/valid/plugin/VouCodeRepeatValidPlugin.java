/*
 * Before-action check that cVouCode is not already used by another AP_APVoucher row. It loads
 * every row with the same code, and no rows means the check passes. Exactly one row passes only
 * when the bus has a cGUID and its cTimeStamp equals that row's timestamp. Anything else sends
 * arap.vouCodeRepeat to "msg" and returns false.
 */
package com.meltavan.a3.business.voucherbill.common.valid.plugin;

import com.meltavan.platform.bill.IBeforeAction;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3Common.plugin.ValidatePlugin;

import java.util.List;
import java.util.Map;

public class VouCodeRepeatValidPlugin extends ValidatePlugin implements
        IBeforeAction {
    private String cSubSysCode = null;

    public void setValue(String key, String value) {
        if ("cSubSysCode".equalsIgnoreCase(key)) {
            this.cSubSysCode = value;
        }
    }

    public boolean doBeforeAction(DataMsgBus dmb) {
        String vouGUID = dmb.getString("cGUID");
        String vouCode = dmb.getString("cVouCode");

        DbSvr dbSve = (DbSvr) Context.getBean("dbsvr");
        List<Map<String, Object>> vouList = dbSve
                .getListResult(
                        "select cVouCode, cTimeStamp from AP_APVoucher where cVouCode=?",
                        vouCode);
        if (vouList.size() == 0) {
            return true;
        }
        // 编号只被当前单据自身占用（时间戳一致）时通过校验
        if (vouList.size() != 0 && vouList.size() == 1 && vouGUID != null
                && dmb.getString("cTimeStamp").equals(vouList.get(0).get("cTimeStamp"))) {
            return true;
        } else {
            // Two or more matching rows always fail, even when one of them is this bill.
            CodeException ce = new CodeException("arap.vouCodeRepeat");
            dmb.send("msg", ce.getMessage());
            return false;
        }
    }

    @Override
    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        // The parent validation runs first, then this check. The boolean it returns is not used
        // here, so a clash only leaves its message under "msg".
        super.doSubmitAction(form, bus);
        this.doBeforeAction(bus);

    }
}
