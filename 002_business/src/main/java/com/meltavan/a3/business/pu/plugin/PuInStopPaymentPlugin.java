/*
 * Stops or resumes payment on a purchase-in record, depending on whether the submit action is
 * "terminate" or "unterminate". Each path first validates the current stop state from the
 * check_isStoped query. Terminate also checks a settlement preference. Only then does it set
 * iPayStop on ST_StkRecord to 1 or 0. Any failed check throws CodeException before the update, so
 * the record is left untouched.
 */
package com.meltavan.a3.business.pu.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * <p>
 * Description:<br>
 * 采购入库单执行终止付款或恢复付款操作
 * </p>
 *
 */
public class PuInStopPaymentPlugin extends SqlPlugin implements SubmitListener {

    //~ Methods ================================================================

    /**
     * @see com.meltavan.platform.view.listener.SubmitListener#doSubmitAction(com.meltavan.platform.view.AbstractForm,
     *                                                                      com.meltavan.platform.view.DataMsgBus)
     */
    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        // A missing cGUID becomes "", which the update then matches against cguid.
        String headKey = bus.getValue("cGUID") == null ? "" : bus.getValue("cGUID").toString();

        if (bus.isAction("terminate") || bus.isAction("unterminate")) {
            //终止操作
            if (bus.isAction("terminate")) {
                // Stopping an already stopped record throws before the preference check runs.
                checkStopPay(bus);

                //判断付款方式是否符合终止的条件
                if (!checkSettleType()) {
                    throw new CodeException("a3scm_puin_bill.noStopPay", new String[] {});
                }

                // Each update also writes a newly generated key into ctimestamp, alongside the new
                // iPayStop value.
                getDbService().update(
                        "update ST_StkRecord set ctimestamp=? , iPayStop=? where cguid = ?",
                        new Object[] { SimpleKey.getInstance().genKey(), 1, headKey });
                form.sendMessage("停止付款操作成功");
                bus.log("操作:终止付款" + bus.getString("cBillCode"));

                //反终止操作
            } else if (bus.isAction("unterminate")) {
                // Resuming requires check_isStoped to find the record; otherwise it throws.
                checkUnStopPay(bus);

                getDbService().update(
                        "update ST_StkRecord set ctimestamp=? , iPayStop=? where cguid  = ?",
                        new Object[] { SimpleKey.getInstance().genKey(), 0, headKey });
                form.sendMessage("恢复付款操作成功");
                bus.log("操作:恢复付款" + bus.getString("cBillCode"));

            }
        }
    }

    /**
     * 已终止付款时不能再次终止
     *
     * @param bus
     */
    private void checkStopPay(DataMsgBus bus) {
        // Both checks use the same query with opposite conditions, so exactly one of them can pass
        // for a given state.
        if (getDbService().isExist("business_a3scm_puin_check.check_isStoped", bus)) {
            throw new CodeException("a3scm_puin_bill.isHasStoped", new String[] {});
        }
    }

    /**
     * 未终止付款时不能恢复
     *
     * @param bus
     */
    private void checkUnStopPay(DataMsgBus bus) {
        if (!getDbService().isExist("business_a3scm_puin_check.check_isStoped", bus)) {
            throw new CodeException("a3scm_puin_bill.isHasStoped1", new String[] {});
        }
    }

    /**
     * 判断结算方式是否允许终止付款
     *
     * @return
     */
    private boolean checkSettleType() {
        //A3_SC_SettleManner_apPayment的值为1时不允许终止付款
        if ("1".equals(Prefer.get("A3_SC_SettleManner_apPayment"))) {
            // Only the exact string "1" blocks; null or any other value allows stopping.
            return false;
        } else {
            return true;
        }

    }

    public void setValue(String key, String val) {
    }
}
