/*
 * Writes and deletes ledger rows for stock bills through one shared instance. The target table
 * defaults to SA_SubsidiaryLedger and can be changed with setTableName. addLineAccount numbers the
 * rows returned by a query, continuing from the table's current highest iNumber. It tags each row
 * with the bus's iRSFlag and with new key values, then batch-inserts them. delLineAccount removes
 * every row whose cStkGUID matches a source bill.
 */
package com.meltavan.a3.business.csout.util;

import com.meltavan.a3.ftc.tax.convertxml.util.DbUtil;
import com.meltavan.a3.business.scmst.util.StUtil;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.view.DataMsgBus;

import java.util.List;
import java.util.Map;

/**
 * 记录和删除存货台帐（明细账）记录。
 */
public class CsLineAccount {

    /**
     * Created eagerly and the constructor is private, so the table name below is shared by every
     * caller.
     */
    private static CsLineAccount instance = new CsLineAccount();

    private String tableName = "SA_SubsidiaryLedger"; // 成本台账：SA_SubsidiaryLedger

    private CsLineAccount() {}

    public static CsLineAccount getInstance() {
        return instance;
    }

    /**
     * 增加明细账记录(成本台账)
     *
     * @param svr
     *            数据连接
     * @param sql
     *            查询出库明细数据的sql
     * @param bus
     *            数据源
     */
    public synchronized void addLineAccount(DbSvr svr, String sql, DataMsgBus bus) {
        // Synchronized so concurrent calls on this instance cannot read the same maximum and reuse
        // numbers. For example, a maximum of 41 gives new rows 42, 43 and so on, and an empty
        // table (null) starts at 1.
        Number number = svr.getNumberResult("select max(iNumber) from " + tableName, null);// 排序号
        int iNumber = 1;// 排序号
        if (number != null) {
            iNumber = number.intValue() + 1;// 排序号
        }

        List lst = svr.queryForList(sql, bus);
        if (!StUtil.isNaN(lst)) {
            for (Map mp : (List<Map>) lst) {
                mp.put("iRSFlag", bus.getString("iRSFlag"));// 入出库标志
                mp.put("iNumber", iNumber);// 排序号
                // cGUID and cTimeStamp come from separate genKey calls, so each row gets two
                // distinct keys.
                mp.put("cGUID", SimpleKey.getInstance().genKey());// GUID
                mp.put("cTimeStamp", SimpleKey.getInstance().genKey());// 时间戳

                iNumber++;
            }
            // Rows are inserted with the columns the query returned plus the four added above, so
            // those names must exist in the target table.
            DbUtil.batchInsert(svr, tableName, lst, "");
        }

    }

    /**
     * 删除明细账记录 (成本台账)
     *
     * @param svr
     *            数据连接
     * @param srcId
     *            源单GUID
     */
    public void delLineAccount(DbSvr svr, String srcId) {
        // Rows are not renumbered after deletion, so later inserts continue past the highest
        // iNumber still present.
        svr.update("delete from " + tableName + " where cStkGUID = ?", new Object[] { srcId });
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * 设置明细账表，默认成本账表
     *
     * @param tableName
     *            明细账表名
     */
    public void setTableName(String tableName) {
        // Changes the table for every later call on the shared instance, including deletes.
        this.tableName = tableName;
    }

}
