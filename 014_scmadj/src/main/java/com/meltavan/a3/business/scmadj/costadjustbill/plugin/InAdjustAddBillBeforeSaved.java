/*
 * Checks an inbound cost-adjustment bill before it is saved, and gives the header a key when it
 * has none. doBeforeAction runs its steps in a fixed order, and each failed check throws a
 * CodeException before the later steps run. First the bill date is checked against the start of
 * the "SC" initial period, then the bill code is checked for duplicates. Next the "list" rows are
 * rewritten, and their count of live ledger links is published as bBillCodeNumber. Last, the
 * stored cTimeStamp is compared and iAuto is set. doWhenMainKeyNull only fills cGUID when it is
 * blank.
 */
package com.meltavan.a3.business.scmadj.costadjustbill.plugin;

import com.meltavan.platform.bill.IBeforeAction;
import com.meltavan.platform.bill.IWhenMainKeyNull;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3Common.busutil.ApUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 入库调整单保存前校验：单据日期不得早于存货初始化期间起始日期、单据号不能重复、
 * 时间戳必须与数据库一致；同时清理表体中已失效的收发明细账关联。
 */
@SuppressWarnings("rawtypes")
public class InAdjustAddBillBeforeSaved extends SqlPlugin implements IBeforeAction, IWhenMainKeyNull
{

    /**
     * The body is empty, so any named setting passed in is ignored.
     */
    public void setValue(String name, String value)
    {
    }

    /**
     * Returns true whenever no check throws; a rejected save is reported only through a
     * CodeException.
     */
    @Override
    public boolean doBeforeAction(DataMsgBus dataMsgBus)
    {
        CommonPlugin common = new CommonPlugin();
        String status = dataMsgBus.getCurrentFormState();
        if (dataMsgBus.getValue("dDate") != null)
        {
            // 单据日期必须大于等于存货初始化期间的起始日期
            Map<?, ?> busInitDate = ApUtil.getInitPeriodDate("SC");
            // When the period map has no "begin" value, initDate is null and the message argument
            // below stays "".
            Date initDate = (Date) busInitDate.get("begin");
            String sbusiInitDate = "";
            if (initDate != null && !"".equals(initDate.toString()))
            {
                // Only the first ten characters of the date's text form go into the error message,
                // so a longer form that includes a time is cut down.
                if (initDate.toString().length() > 10)
                {
                    sbusiInitDate = initDate.toString().substring(0, 10).trim();
                }
                else
                {
                    sbusiInitDate = initDate.toString().trim();
                }
            }
            // The save is refused when the period start lies after the bill date; the trimmed
            // start date is the message argument.
            if (DateUtil.is1After2(initDate, DateUtil.str2Date(dataMsgBus.getString("dDate"))))
            // 如果初始日期大于单据日期
            {
                throw new CodeException("business_iaadj_costadjust.dateNullInCurPeriod", new String[] {sbusiInitDate});
            }

        }
        Map<?, ?> initStatus = null;
        // For a bill in the "editnewbill" state, any stored bill with the same code counts as a
        // duplicate. Otherwise a second query is used that also receives cGUID from the bus. When
        // that cGUID is empty, no duplicate check is made at all.
        if (status != null && "editnewbill".equalsIgnoreCase(status))
        {
            initStatus = (Map<?, ?>) this.getDbService().queryFirstRow(
                    "business_iaadj_costAdjust.findAdjustByBillCode", dataMsgBus);
        }
        else
        {
            String cGUID = dataMsgBus.getString("cGUID");
            if (cGUID != null && !"".equals(cGUID))
            {
                initStatus = (Map<?, ?>) this.getDbService().queryFirstRow(
                        "business_iaadj_costAdjust.findAdjustByBillCodeAndGUID", dataMsgBus);
            }
        }
        // Any returned row means the code is taken; a missing cBillCode is shown as "".
        if (initStatus != null)
        {
            throw new CodeException("business_iaadj_costadjust.repeatedBillCode", new String[] {
                (dataMsgBus.getValue("cBillCode") == null ? "" : dataMsgBus.getValue("cBillCode").toString())});
        }
        // 统计表体中仍存在于收发明细账的关联行，不存在的清空关联
        int bBillCodeNumber = 0;
        List<?> list = dataMsgBus.getList("list");
        List<Map<?, ?>> newList = new ArrayList<Map<?, ?>>();
        if (list != null && list.size() > 0)
        {
            // Every row is kept, in its order. Only rows with a non-empty cJustInId are checked
            // against the subsidiary ledger. A found row is counted; a missing one has cJustInId
            // and cInVouchCode cleared, so the row saves without a link to a ledger row that no
            // longer exists.
            for (int i = 0; i < list.size(); i++)
            {
                @SuppressWarnings("unchecked")
                Map<Object, Object> map = (Map<Object, Object>) list.get(i);
                if (map.get("cJustInId") != null && !map.get("cJustInId").equals(""))
                {
                    @SuppressWarnings("unchecked")
                    Map<?, ?> ia = (Map<?, ?>) this.getDbService().queryFirstRow(
                            "business_iaadj_costAdjust.selectSubsidiaryLedgerByID",
                            new Object[] {map.get("cJustInId")});
                    if (ia != null)
                    {
                        bBillCodeNumber = bBillCodeNumber + 1;
                    }
                    else
                    {
                        map.put("cJustInId", null);
                        map.put("cInVouchCode", null);
                    }

                }

                newList.add(map);
            }
        }
        // "list" is removed and then sent again so the bus holds the rewritten rows; a null or
        // empty input leaves an empty list.
        dataMsgBus.remove("list");
        dataMsgBus.send("list", newList);
        // The count is sent as an Integer when it is positive but as the string "0" otherwise, so
        // readers of bBillCodeNumber must accept both types.
        if (bBillCodeNumber > 0)
        {
            dataMsgBus.send("bBillCodeNumber", bBillCodeNumber);
        }
        else
        {
            dataMsgBus.send("bBillCodeNumber", "0");
        }
        // 以下判断在更新时判断时间戳是否跟之前一致，如果不一致 表示单据状态被动过，则不能保存
        if (dataMsgBus.getValue("cTimeStamp") != null && dataMsgBus.getValue("cGUID") != null)
        {
            // The check needs both cTimeStamp and cGUID. If no stored bill is found there is
            // nothing to compare, and the save goes ahead. The match ignores case.
            String cTimeStamp = dataMsgBus.getValue("cTimeStamp").toString();

            @SuppressWarnings("unchecked")
            Map<?, ?> initStatus_updata = (Map<?, ?>) this.getDbService().queryFirstRow(
                    "business_iaadj_costAdjust.selectAdjustByID", dataMsgBus);
            if (initStatus_updata != null)
            {
                if (!cTimeStamp.equalsIgnoreCase(initStatus_updata.get("cTimeStamp").toString()))
                {
                    throw new CodeException("business_iaadj_costadjust.cannotModified", new String[] {});
                }
            }
        }
        // Every save that passes all checks leaves iAuto at 0.
        dataMsgBus.send("iAuto", 0);
        return true;

    }

    /**
     * An existing non-blank cGUID is kept; this method always returns true.
     */
    @Override
    public boolean doWhenMainKeyNull(DataMsgBus dataMsgBus)
    {
        // no primary key yet, so generate one
        if (StringUtils.isBlank((String) dataMsgBus.getValue("cGUID")))
            dataMsgBus.send("cGUID", SimpleKey.getInstance().genKey());
        return true;
    }

}
