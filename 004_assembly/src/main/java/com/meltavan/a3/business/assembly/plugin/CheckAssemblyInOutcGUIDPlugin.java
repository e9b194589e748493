/*
 * Submit handler that, given a document GUID on the bus, either hands back the stock document id
 * linked to that document or confirms that its component lines have stock documents. The bill
 * value set through setValue picks the direction: for "assembly", an "in" request returns the
 * cStkID of the iType=1 line and an "out" request runs check on the lines whose iType is null. For
 * "disassembly" the roles of "in" and "out" swap. A missing link ends the submit with an
 * exception.
 */
package com.meltavan.a3.business.assembly.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CheckAssemblyInOutcGUIDPlugin extends SqlPlugin implements SubmitListener {
    private String bill;
    private String rsFlag;

    /**
     * Only the "bill" parameter is kept, matched regardless of case; it must be set before
     * doSubmitAction runs, because that method dereferences it.
     */
    public void setValue(String paramString, String str) {
        if (paramString.equalsIgnoreCase("bill"))
            this.bill = str;
    }

    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        DbSvr dbService=getDbService();

        // A null or empty cGUID stops the submit before any query runs.
        if ((bus.getString("cGUID") == null) || (bus.getString("cGUID").equals("")))
            throw new CodeException("st_assembly.notCGUIDForInout");

        //单据类型为组装单
        if (this.bill.equalsIgnoreCase("assembly"))
            //主子表GUID获取入库单
            if (bus.getString("rsFlag").equalsIgnoreCase("in")) {
                // The line with iType=1 carries the stock document id for this direction, and that
                // id is passed back through form.setReturn.
                String cGUID = (String) getDbService().getStringResult("select sal.cStkID from ST_AssemblyLine sal where sal.iType=1 and sal.cHeadGUID=? ", new Object[]{bus.getString("cGUID")});
                if ((cGUID == null) || (cGUID.equals("")))
                    throw new CodeException("st_assembly.notCGUIDForIn");
                else
                    form.setReturn(cGUID);
            //主子表GUID获取出库单
            } else if (bus.getString("rsFlag").equalsIgnoreCase("out"))
                check(bus, dbService, "out");

        //单据类型为拆卸单
        if (this.bill.equalsIgnoreCase("disassembly"))
            //主子表GUID获取出库单
            if (bus.getString("rsFlag").equalsIgnoreCase("out")) {
                // Same lookup as the assembly "in" case, but here it answers the "out" request
                // with its own error key.
                String cGUID = (String) getDbService().getStringResult("select sal.cStkID from ST_AssemblyLine sal where sal.iType=1 and sal.cHeadGUID=? ", new Object[]{bus.getString("cGUID")});
                if ((cGUID == null) || (cGUID.equals("")))
                    throw new CodeException("st_assembly.notCGUIDForOut");
                else
                    form.setReturn(cGUID);
            //主子表GUID获取入库单
            } else if (bus.getString("rsFlag").equalsIgnoreCase("in"))
                check(bus, dbService, "in");
    }

    /**
     * Passes if at least one line with a null iType has a non-blank cStkID; otherwise, including
     * when there are no such lines, it throws a BusinessException naming the missing outbound or
     * inbound document. Unlike the iType=1 path, it returns nothing to the form.
     */
    private void check(DataMsgBus bus, DbSvr dbService, String type) {
        List childList = dbService.getListResult("select  sal.cStkID from  ST_AssemblyLine sal where sal.iType is null  and sal.cHeadGUID= ? ", new Object[]{bus.getString("cGUID")});
        Boolean flag = true;
        for (Iterator iter = childList.iterator(); iter.hasNext();) {
            Map map = (Map)iter.next();
            String cStkId = CollectionUtil.getStringFromMap(map, "cStkID");
            if(StringUtil.isNotBlank(cStkId)) {
                flag = false;
                break;
            }
        }
        // A type other than "out" or "in" would let the method return silently even when no id was
        // found.
        if(flag) {
            if ("out".equals(type)) {
                throw new BusinessException("没有生成出库单");
            } else if ("in".equals(type)) {
                throw new BusinessException("没有生成入库单");
            }
        }

    }
}
