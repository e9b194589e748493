/*
 * Before-action check that lets only the creator of a stored bill go on when the preference for
 * editing others' bills is "n". The subsystem code comes from the bus and falls back to the
 * configured cSubSysCode; AP picks the payable preference and anything else picks the receivable
 * one. A failure sends the message to "msg" and returns false instead of throwing.
 */
package com.meltavan.a3.business.voucherbill.common.valid.plugin;

import com.meltavan.platform.bill.IBeforeAction;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.CsUtil;
import com.meltavan.platform.view.DataMsgBus;

import java.util.Map;

public class ModifyOthersVoucherValidPlugin extends SqlPlugin
                                            implements IBeforeAction
{
    /**
     * Both fields are filled by setValue from the plugin configuration, and exp_paras is split by
     * CsUtil into the message arguments.
     */
    private String cSubSysCode = "";
    private String expParas = "";

    @Override
    public void setValue(String key, String value)
    {
        if ("cSubSysCode".equals(key))
        {
            this.cSubSysCode = value;
        }

        if ("exp_paras".equals(key))
        {
            this.expParas = value;
        }
    }

    @Override
    public boolean doBeforeAction(DataMsgBus dmb)
    {
        String prefKey = "";
        String subSysCode = dmb.getString("cSubSysCode");
        if (subSysCode == null)
        {
            subSysCode = cSubSysCode;
        }
        if ("AP".equals(subSysCode))
        {
            prefKey = "A3_SC_AltSelf_apOther";// 应付单修改他人单据
        }
        else
        {
            prefKey = "A3_SC_AltSelf_arOther";// 应收单修改他人单据
        }

        // Any preference value other than "n", including null, skips the check.
        if ("n".equals(Prefer.get(prefKey)))
        {// 不允许修改他人单据
            String vouGUID = dmb.getString("cGUID");

            // 如果表单中没有cGUID值,则直接返回
            if (vouGUID == null) {
                return true;
            }
            Map<String, Object> aPVoucher = this.getDbService().queryFirstRow(
                    "business_a3scm_voucherbill.selectAPVoucherByID",
                    dmb);
            // A missing row or an empty creator counts as another user's bill, so the action is
            // refused.
            Object creator = aPVoucher == null ? null : aPVoucher.get("cCreatorGUID");
            String creatorGUID = creator == null ? null : creator.toString();
            String user = SecurityService.getId();

            if (creatorGUID == null || !creatorGUID.equals(user))
            {
                CodeException ce = new CodeException(
                        "business_a3scm_voucherbill.modifyOthersVoucherValid",
                        CsUtil.splitString(expParas));
                dmb.send("msg", ce.getMessage());
                return false;
            }
        }
        return true;
    }
}
