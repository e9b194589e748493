/*
 * Rebuilds the assist lines of one consignment settlement bill in ST_CSESettleBillAssistLine. Both
 * public entry points first delete every assist line stored under the bill key cGUID from the bus,
 * then write new ones. The receipt path inserts one line per grid row at once. The return path
 * works per material and batch: it matches negative rows against return lines, then against
 * positive rows of the same bill, and matches positive rows against receipt lines. It queues each
 * insert from insertSettleAssistFromOut, runs the queue in one batch, and then calls
 * checkSettleAssistFromOut to compare the summed quantities row by row.
 */
package com.meltavan.a3.business.pu.csesettle.settleassistutil;

import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 保存 结算单辅料表
 *
 */
public class SaveSettleAssist {
    /**
     * 获取数据库服务类
     */
    private DbSvr db = null;

    /**
     * 构造函数
     *
     * @param db 数据库服务类
     */
    public SaveSettleAssist(DbSvr db) {
        // This is used for the price lookup, the named list queries, the batch run and the
        // quantity check. The deletes, and the inserts of the receipt path, go through
        // DbSvr.getDbService(null) instead.
        this.db = db;
    }

    /**
     * 保存 结算单辅料表（代销进货）InStore业务
     *
     * @param abstractForm 表单
     * @param msgBus       数据总线
     */
    public void saveSettleAssistFromIn(AbstractForm abstractForm, DataMsgBus msgBus) {
        // 获取前台Grid的数据列表
        List data = msgBus.getList("list");
        // 结算单表头主键
        String settleBillGuid = msgBus.getString("cGUID");

        // 删除 ST_CSESettleBillAssistLine 行
        Crud crud = new Crud("ST_CSESettleBillAssistLine");
        // The condition uses only the bill key, so every assist line written for this bill by an
        // earlier save is removed. Saving the same bill twice therefore replaces its lines instead
        // of adding a second set.
        crud.defineCondition("cSettlebillGUID", new Object[]{settleBillGuid});
        Eso eso = crud.getDeleteEso();
        // The delete runs at once, before any row is read. An empty grid list therefore leaves the
        // bill with no assist lines at all.
        DbSvr.getDbService(null).execute(eso);

        // Each line's iNumber comes from this counter: 1 for the first grid row, rising by one per
        // row in list order, with no gaps.
        int count = 1;
        for (int i = 0; i < data.size(); i++) {
            // Every key read below with toString() must be present and non-null, or the row throws
            // NullPointerException. Rows inserted before that point have already been executed.
            Map map = (Map) data.get(i);
            // 结算单行ID
            String cLineID = map.get("cGUID").toString();
            // 结算排序号
            int iSettleSort = 1;
            // 物料内码
            String cMatGUID = map.get("cMatGUID").toString();
            // 结算数量
            String iSettleQTY = map.get("iUnitQTY").toString();
            // 结算金额
            String iSettleAmount = map.get("iAMT").toString();
            // 应结金额
            String iSettleTotal = map.get("iTotal").toString();
            // 结算对象类型 2代表进货 3代表退货
            String cSettleObjectType = "";
            // 来源
            String cSourceType = map.get("cSourceType").toString();
            // Source type "014" marks a consignment return row and gives object type 3. Any other
            // source type, including an empty string, gives type 2.
            if ("014".equals(cSourceType)) {
                // 代销退货
                cSettleObjectType = "3";
            } else {
                cSettleObjectType = "2";
            }
            // 结算对象ID
            String cSettleObjectGUID = map.get("csrcHeadGUID").toString();
            // 结算对象行ID
            String cSettleObjectLineGUID = map.get("csrcLineGUID").toString();
            // 结算收货金额
            String iReciveAmount = MathUtil.getBigDecimal(db.getStringResult(
                    "select iMUnitPrice from ST_StkRecordLine where cGUID = ?", new Object[]{cSettleObjectLineGUID}))
                    .multiply(MathUtil.getBigDecimal(map.get("iUnitQTY"))).toString();
            // 收货仓库
            String cStoreGUID = map.get("cInStoreGUID").toString();

            // 获取金额精度
            int precision = Integer.parseInt(Prefer.get("U3_ST_AMTPrecision"));
            // 结算金额
            String iSettleAmountFmt = OutputFormatPlugin.getFmStringWithScale(MathUtil.toBigDecimal(iSettleAmount),
                    precision);
            // 应结金额
            String iSettleTotalFmt = OutputFormatPlugin.getFmStringWithScale(MathUtil.toBigDecimal(iSettleTotal),
                    precision);
            // 结算收货金额
            String iReciveAmountFmt = OutputFormatPlugin.getFmStringWithScale(MathUtil.toBigDecimal(iReciveAmount),
                    precision);

            // The receive amount is iMUnitPrice of the stock record line whose cGUID equals
            // csrcLineGUID, times iUnitQTY; for example 2.5 × 4 = 10.0. Precision comes from
            // preference U3_ST_AMTPrecision, and a missing or non-numeric value makes
            // Integer.parseInt throw NumberFormatException.
            Crud crudInsert = new Crud("ST_CSESettleBillAssistLine");
            // The fifteen field names match the fifteen values position by position. cGUID and
            // cTimeStamp each get a fresh key. iSettleSort is 1 for every row of this path, and
            // iSettleQTY keeps the grid quantity as a string, without formatting.
            crudInsert
                    .define(
                            "cGUID;iNumber;cSettlebillGUID;cLineID;iSettleSort;cMatGUID;iSettleQTY;iSettleAmount;iSettleTotal;iSettleObject;cSettleObjectGUID;cSettleObjectLineGUID;iReciveAmount;cStoreGUID;cTimeStamp",
                            new Object[]{SimpleKey.getInstance().genKey(null), count, settleBillGuid, cLineID,
                                    iSettleSort, cMatGUID, iSettleQTY, iSettleAmountFmt, iSettleTotalFmt,
                                    cSettleObjectType, cSettleObjectGUID, cSettleObjectLineGUID, iReciveAmountFmt,
                                    cStoreGUID, SimpleKey.getInstance().genKey(null)});
            Eso eso2 = crudInsert.getInsertEso();
            // Each insert is executed as soon as it is built, one statement per grid row. The
            // return path below instead queues its inserts and runs them together.
            DbSvr.getDbService(null).execute(eso2);
            count++;
        }
    }

    /**
     * 构造添加进货或退货 结算单辅料表库 ESO
     *
     * @param parameters 参数列表
     * @return ESO
     */
    private Eso insertSettleAssistFromOut(Object... parameters) {
        // 返回对象
        Crud crud = null;

        // This field order must match the data array below. The parameters map as: 0 iNumber, 1
        // bill key, 2 cLineID, 3 iSettleSort, 4 cMatGUID, 5 iSettleQTY, 6 iSettleAmount, 7
        // iSettleTotal, 8 iSettleObject, 9 cSettleObjectGUID, 10 cSettleObjectLineGUID, 11
        // iReciveAmount, 12 cStoreGUID.
        String fds = "cGUID;iNumber;cSettlebillGUID;cLineID;iSettleSort;cMatGUID;iSettleQTY;iSettleAmount;iSettleTotal;iSettleObject;cSettleObjectGUID;cSettleObjectLineGUID;iReciveAmount;cStoreGUID;cTimeStamp";

        // 获取金额精度
        int precision = Integer.parseInt(Prefer.get("U3_ST_AMTPrecision"));
        // 结算金额
        String iSettleAmount = OutputFormatPlugin.getFmStringWithScale(MathUtil.toBigDecimal(parameters[6]), precision);
        // 应结金额
        String iSettleTotal = OutputFormatPlugin.getFmStringWithScale(MathUtil.toBigDecimal(parameters[7]), precision);
        // 结算收货金额
        String iReciveAmount = OutputFormatPlugin.getFmStringWithScale(MathUtil.toBigDecimal(parameters[11]), precision);

        // Only positions 6, 7 and 11 are formatted with the amount precision; the quantity at
        // position 5 is stored exactly as passed. cGUID and cTimeStamp get new keys, so calling
        // this twice with the same arguments still builds two distinct rows. Fewer than thirteen
        // arguments throw ArrayIndexOutOfBoundsException.
        Object[] data = {SimpleKey.getInstance().genKey(null), parameters[0], parameters[1], parameters[2],
                parameters[3], parameters[4], parameters[5], iSettleAmount, iSettleTotal, parameters[8],
                parameters[9], parameters[10], iReciveAmount, parameters[12], SimpleKey.getInstance().genKey(null)};

        crud = new Crud("ST_CSESettleBillAssistLine");
        crud.define(fds, data);

        // The statement is returned without being executed. The caller adds it to its queue, so a
        // BusinessException thrown later during matching stops every queued insert from running.
        return crud.getInsertEso();
    }

    /**
     * 保存 结算单辅料表（代销退货）OutStore业务
     *
     * @param abstractForm 表单
     * @param msgBus       数据总线
     */
    public void saveSettleAssistFromOut(AbstractForm abstractForm, DataMsgBus msgBus) {
        // 当前状态：editnewbill 新建，editoldbill 修改
        String status = abstractForm.getCurrentState(msgBus);
        // 已匹配过的行，用于从待匹配列表中剔除
        List<Map> usedRows = new ArrayList<Map>();
        // This is reassigned for each material and batch with that pair's negative rows before it
        // is read.
        List lessRst = new ArrayList<Map>();
        // 缓存所有的Eso
        List<Eso> insertSettleEso = new ArrayList<Eso>();

        // 结算单表头主键
        String settleBillGuid = msgBus.getString("cGUID");
        // 删除 ST_CSESettleBillAssistLine 行
        Crud crud = new Crud("ST_CSESettleBillAssistLine");
        crud.defineCondition("cSettlebillGUID", new Object[]{settleBillGuid});
        Eso eso = crud.getDeleteEso();
        // The delete runs right away, while the replacement lines are only queued in
        // insertSettleEso and run after all materials have matched.
        DbSvr.getDbService(null).execute(eso);

        // 供应商ID
        msgBus.send("cSupGUID", msgBus.getString("cSupGUID"));

        String cSettleObjectCode = "";
        // 结算排序号
        int iSettleSort = 1;
        BigDecimal iSettleAmount = new BigDecimal(0);
        BigDecimal iSettleTotal = new BigDecimal(0);
        // 结算对象类型
        String cSettleObjectType = "";
        // 结算对象ID
        Object cSettleObjectGUID = "";
        // 结算对象行ID
        Object cSettleObjectLineGUID = "";
        // 收货单价
        BigDecimal iSOUnitPrice = new BigDecimal(0);
        // 结算收货金额
        BigDecimal iReciveAmount = new BigDecimal(0);
        // 收货仓库
        Object cStoreGUID = "";
        BigDecimal lineUnitPrice = new BigDecimal(0);
        // 单位转换
        BigDecimal iChangeRate = new BigDecimal(1);
        // iChangeRate and iPrecision are reloaded from the negative or positive row in hand before
        // most divisions. The receipt matching further down does not reload them, so it divides
        // with the values of the row read last.
        int iPrecision = 0;
        BigDecimal iStkRecordMulty = new BigDecimal(0);
        BigDecimal iAssistPrice = new BigDecimal(0);
        // 辅料行序号
        int iNum = 1;

        // 先查询结算单中物料及批次的汇总信息, 并循环处理
        List settleMats = db.queryForList("business_a3scm_CSESettle.searchMatInfo", msgBus);
        // The loop runs once per material and batch. Variables declared inside it start at zero
        // each time, while usedRows, iNum, iSettleSort and the object and price fields declared
        // above carry their values from one material to the next.
        for (int i = 0; i < settleMats.size(); i++) {
            Map dto = (Map) settleMats.get(i);
            // 物料内码
            Object cMatGUID = dto.get("cMatGUID");
            // 批次内码
            Object cBatchGUID = dto.get("cBatchGUID");
            // The material and batch are placed on the bus before the queries below, which take
            // msgBus as their parameter source. Each list query then sees this pair.
            msgBus.send("cMatGUID", cMatGUID);
            msgBus.send("cBatchGUID", cBatchGUID);
            // 退货单行匹配后剩余的数量
            BigDecimal iNSettleQTY = new BigDecimal(0);
            // 负数行剩余未匹配的数量
            BigDecimal iSettleQTY = new BigDecimal(0);
            // 正数行剩余可结算的数量
            BigDecimal canSettleQTY = new BigDecimal(0);
            // 正数行匹配进货后剩余的数量
            BigDecimal canNotMatch = new BigDecimal(0);
            // 已部分使用的正数行
            List<Map> needRemove = new ArrayList<Map>();
            // 负数的行，也就是退货的行
            lessRst = db.queryForList("business_a3scm_CSESettle.searchLess0Info", msgBus);
            // 正数的行
            List thanRst = db.queryForList("business_a3scm_CSESettle.searchThan0Info", msgBus);
            // When there are no negative rows, all return matching is skipped and only the
            // positive rows are matched against receipt lines further down.
            if (lessRst != null && lessRst.size() != 0) {
                // 可结算的代销退货单行
                List settleBillThanRst = new ArrayList<Map>();
                // New and edited bills read free return lines with different queries, and an
                // edited bill also puts its own key under oldGUID. Any other state leaves the list
                // empty, which sends matching to the positive-rows-only branch.
                if ("editnewbill".equalsIgnoreCase(status)) {
                    settleBillThanRst = db.queryForList("business_a3scm_CSESettle.searchReturnInfo", msgBus);
                } else if ("editoldbill".equalsIgnoreCase(status)) {
                    msgBus.send("oldGUID", msgBus.getString("cGUID"));
                    settleBillThanRst = db.queryForList("business_a3scm_CSESettle.searchReturnOldInfo", msgBus);
                }
                if (settleBillThanRst != null && settleBillThanRst.size() != 0) {
                    // Negative rows are handled in query order. m is stepped back once when a
                    // row's remainder outlasts a partly used positive row, so that row is
                    // processed again with its remainder.
                    for (int m = 0; m < lessRst.size(); m++) {
                        Map lessMap = (Map) lessRst.get(m);
                        Object cLessGUID = lessMap.get("cGUID");
                        iChangeRate = MathUtil.getBigDecimal(lessMap.get("iChangeRate"));
                        // A null or non-numeric iPrecision throws here, before anything is queued
                        // for this row.
                        iPrecision = Integer.parseInt(lessMap.get("iPrecision").toString());
                        // 退货数量
                        BigDecimal iLessQTY = MathUtil.getBigDecimal(lessMap.get("iUnitQTY"));
                        // A non-zero iNSettleQTY is what the last matched return line still has
                        // free, and it is used first. cSettleObjectGUID, cSettleObjectLineGUID,
                        // cSettleObjectType, cStoreGUID and iSOUnitPrice still describe that
                        // return line.
                        if (iNSettleQTY.compareTo(new BigDecimal(0)) != 0) {
                            // compareTo being neither -1 nor 0 means strictly greater, so the row
                            // needs more than the leftover. For example, with leftover -6 and row
                            // -8, -6 is settled and iSettleQTY becomes -8 - (-6) = -2, to be
                            // matched from the next return line.
                            if (iLessQTY.abs().compareTo(iNSettleQTY.abs()) != -1
                                    && iLessQTY.abs().compareTo(iNSettleQTY.abs()) != 0) {
                                BigDecimal iSettleQTYCh = iNSettleQTY;
                                iSettleQTY = iLessQTY.subtract(iNSettleQTY);
                                // The money factor is the quantity divided by the unit rate,
                                // rounded half-up to iPrecision places; -6 / 2 at two places gives
                                // -3.00. Times the row's iUnitPrice and iTaxPrice it gives the
                                // amount and total. A zero rate makes divide throw
                                // ArithmeticException.
                                BigDecimal iMoney = iSettleQTYCh.divide(iChangeRate, iPrecision, RoundingMode.HALF_UP);
                                BigDecimal iUnitPrice = iMoney.multiply(MathUtil.getBigDecimal(lessMap.get("iUnitPrice")));
                                BigDecimal iTaxPrice = iMoney.multiply(MathUtil.getBigDecimal(lessMap.get("iTaxPrice")));
                                // The receive amount uses iSOUnitPrice, which still holds
                                // iMUnitPrice of the return line that the leftover belongs to.
                                iReciveAmount = iSettleQTYCh.multiply(iSOUnitPrice);
                                insertSettleEso.add(insertSettleAssistFromOut(iNum, settleBillGuid, cLessGUID,
                                        iSettleSort, cMatGUID, iSettleQTYCh, iUnitPrice, iTaxPrice, cSettleObjectType,
                                        cSettleObjectGUID, cSettleObjectLineGUID, iReciveAmount, cStoreGUID));
                                iNum++;
                                // With the leftover used up, the code below falls into return-line
                                // matching, taking iSettleQTY as what remains of this row.
                                iNSettleQTY = new BigDecimal(0);
                            } else {
                                // The row fits in the leftover. For example, leftover -10 and row
                                // -4 settle -4 and leave -10 - (-4) = -6 free for the next
                                // negative row.
                                BigDecimal iSettleQTYCh = iLessQTY;
                                iNSettleQTY = iNSettleQTY.subtract(iLessQTY);
                                BigDecimal iMoney = iSettleQTYCh.divide(iChangeRate, iPrecision, RoundingMode.HALF_UP);
                                BigDecimal iUnitPrice = iMoney.multiply(MathUtil.getBigDecimal(lessMap.get("iUnitPrice")));
                                BigDecimal iTaxPrice = iMoney.multiply(MathUtil.getBigDecimal(lessMap.get("iTaxPrice")));
                                iReciveAmount = iSettleQTYCh.multiply(iSOUnitPrice);
                                insertSettleEso.add(insertSettleAssistFromOut(iNum, settleBillGuid, cLessGUID,
                                        iSettleSort, cMatGUID, iSettleQTYCh, iUnitPrice, iTaxPrice, cSettleObjectType,
                                        cSettleObjectGUID, cSettleObjectLineGUID, iReciveAmount, cStoreGUID));
                                iNum++;
                                // The row is fully settled. Clearing iSettleQTY stops the loops
                                // below from reading a stale remainder as this row's quantity.
                                iSettleQTY = new BigDecimal(0);
                                // If the leftover is still non-zero, the block below is skipped as
                                // well, so either way the next negative row starts.
                                if (iNSettleQTY.compareTo(new BigDecimal(0)) == 0) {
                                    continue;
                                }
                            }
                        }
                        // This block is reached with the full row quantity, or with the remainder
                        // in iSettleQTY after the leftover ran out.
                        if (iNSettleQTY.compareTo(new BigDecimal(0)) == 0) {
                            // 先用代销退货单行匹配退货数量
                            if (settleBillThanRst != null && settleBillThanRst.size() != 0) {
                                // Return lines are used in query order. A line fully used is
                                // recorded and stripped after the loop. The line that finishes the
                                // row is removed at once, and its unused part is carried in
                                // iNSettleQTY.
                                for (int k = 0; k < settleBillThanRst.size(); k++) {
                                    // A non-zero iSettleQTY is the row's remainder after the
                                    // previous return line, so it replaces the row quantity in the
                                    // comparison.
                                    if (iSettleQTY.compareTo(new BigDecimal(0)) != 0) {
                                        iLessQTY = iSettleQTY;
                                    }
                                    Map thanMap = (Map) settleBillThanRst.get(k);
                                    // 能结算的数量
                                    BigDecimal iCanSettleQty = MathUtil.getBigDecimal(thanMap.get("iNSettleQTY"));
                                    BigDecimal iSettleQTYCh;
                                    // If the row needs more than this line offers, the whole line
                                    // is taken and the rest stays in iSettleQTY. Otherwise the row
                                    // is finished and the line's surplus moves to iNSettleQTY; for
                                    // example, -10 - (-4) = -6.
                                    if (iLessQTY.abs().compareTo(iCanSettleQty.abs()) != -1
                                            && iLessQTY.abs().compareTo(iCanSettleQty.abs()) != 0) {
                                        iSettleQTYCh = iCanSettleQty;
                                        iSettleQTY = iLessQTY.subtract(iCanSettleQty);
                                        iNSettleQTY = new BigDecimal(0);
                                    } else {
                                        iSettleQTYCh = iLessQTY;
                                        iSettleQTY = new BigDecimal(0);
                                        iNSettleQTY = iCanSettleQty.subtract(iLessQTY);
                                    }
                                    // The object fields are set from this return line, so the
                                    // assist line points at it. They stay set afterwards and are
                                    // reused for the leftover at the top of the next negative row.
                                    iSOUnitPrice = MathUtil.getBigDecimal(thanMap.get("iMUnitPrice"));
                                    BigDecimal iMoney = iSettleQTYCh.divide(iChangeRate, iPrecision, RoundingMode.HALF_UP);
                                    BigDecimal iUnitPrice = iMoney.multiply(MathUtil.getBigDecimal(lessMap.get("iUnitPrice")));
                                    BigDecimal iTaxPrice = iMoney.multiply(MathUtil.getBigDecimal(lessMap.get("iTaxPrice")));
                                    iReciveAmount = iSettleQTYCh.multiply(iSOUnitPrice);
                                    iSettleSort = 1;
                                    cSettleObjectGUID = thanMap.get("cSettleObjectGUID");
                                    cSettleObjectLineGUID = thanMap.get("cSettleObjectLineGUID");
                                    // Type 3 with sort 1 marks a match against a return line.
                                    cSettleObjectType = "3";
                                    cStoreGUID = thanMap.get("cStoreGUID");
                                    insertSettleEso.add(insertSettleAssistFromOut(iNum, settleBillGuid, cLessGUID,
                                            iSettleSort, cMatGUID, iSettleQTYCh, iUnitPrice, iTaxPrice,
                                            cSettleObjectType, cSettleObjectGUID, cSettleObjectLineGUID,
                                            iReciveAmount, cStoreGUID));
                                    iNum++;
                                    // The line covered the rest of the row. It leaves the list
                                    // even if part of it is unused, because that part lives on in
                                    // iNSettleQTY and the object fields.
                                    if (iLessQTY.abs().compareTo(iCanSettleQty.abs()) == -1
                                            || iLessQTY.abs().compareTo(iCanSettleQty.abs()) == 0) {
                                        settleBillThanRst.remove(thanMap);
                                        settleBillThanRst.removeAll(usedRows);
                                        break;
                                    }
                                    // A line that fell short was used completely. It is recorded
                                    // in usedRows, and the removeAll calls strip it from the
                                    // candidate list.
                                    usedRows.add(thanMap);
                                }
                                settleBillThanRst.removeAll(usedRows);
                                // If return lines remain, or the row is finished, the next
                                // negative row starts. Only when the return lines ran out while a
                                // remainder is still open does matching fall back to positive rows
                                // of this bill.
                                if (settleBillThanRst != null && settleBillThanRst.size() != 0
                                        || iSettleQTY.compareTo(new BigDecimal(0)) == 0) {
                                    continue;
                                }
                                // 退货单行不够时，用正数行进行单据之间结算
                                if (thanRst != null && thanRst.size() != 0) {
                                    // Settlement between rows of one bill. Each step writes a
                                    // pair: the negative row with a negative quantity and type 0
                                    // pointing at the positive row, then the positive row with the
                                    // same size and type 1 pointing back. Both get sort 0, receive
                                    // amount 0 and no store.
                                    for (int k = 0; k < thanRst.size(); k++) {
                                        if (iSettleQTY.compareTo(new BigDecimal(0)) != 0) {
                                            iLessQTY = iSettleQTY;
                                        }
                                        Map thanMap = (Map) thanRst.get(k);
                                        iChangeRate = MathUtil.getBigDecimal(thanMap.get("iChangeRate"));
                                        iPrecision = Integer.parseInt(thanMap.get("iPrecision").toString());
                                        // 正数行的数量
                                        BigDecimal iThanQTY = MathUtil.getBigDecimal(thanMap.get("iUnitQTY"));
                                        // If the remainder is larger than this positive row, the
                                        // whole positive row is used. For example, remainder -5
                                        // against 3 writes -3 and +3 and leaves -5 + 3 = -2.
                                        // Against a next row of 4 it writes -2 and +2, and
                                        // canSettleQTY becomes 4 - 2 = 2.
                                        if (iSettleQTY.abs().compareTo(iThanQTY) != -1
                                                && iSettleQTY.abs().compareTo(iThanQTY) != 0) {
                                            BigDecimal iNegativeQTY = iThanQTY.negate();
                                            iSettleSort = 0;
                                            // The rate and precision were just reloaded from the
                                            // positive row. Both halves of the pair therefore
                                            // divide by that rate, while each half is priced from
                                            // its own row's iUnitPrice and iTaxPrice.
                                            BigDecimal iMoney = iNegativeQTY.divide(iChangeRate, iPrecision,
                                                    RoundingMode.HALF_UP);
                                            BigDecimal iUnitPrice = iMoney
                                                    .multiply(MathUtil.getBigDecimal(lessMap.get("iUnitPrice")));
                                            BigDecimal iTaxPrice = iMoney
                                                    .multiply(MathUtil.getBigDecimal(lessMap.get("iTaxPrice")));
                                            // 0为单据之间结算
                                            String cBetweenType = "0";
                                            Object cLessLineGUID = lessMap.get("cGUID");
                                            // The object key is the settlement bill itself,
                                            // because both sides of the pair are rows of this
                                            // bill.
                                            cSettleObjectGUID = settleBillGuid;
                                            Object cThanGUID = thanMap.get("cGUID");
                                            iReciveAmount = new BigDecimal(0);
                                            cStoreGUID = "";
                                            insertSettleEso.add(insertSettleAssistFromOut(iNum, settleBillGuid,
                                                    cLessLineGUID, iSettleSort, cMatGUID, iNegativeQTY, iUnitPrice,
                                                    iTaxPrice, cBetweenType, cSettleObjectGUID, cThanGUID,
                                                    iReciveAmount, cStoreGUID));
                                            iNum++;
                                            // This is the positive half: the same quantity with a
                                            // positive sign, keyed by the positive row's cGUID as
                                            // its line and pointing back at the negative row.
                                            BigDecimal iThanQTYCh = iThanQTY;
                                            BigDecimal iMoney2 = iThanQTYCh.divide(iChangeRate, iPrecision,
                                                    RoundingMode.HALF_UP);
                                            BigDecimal iUnitPrice2 = iMoney2
                                                    .multiply(MathUtil.getBigDecimal(thanMap.get("iUnitPrice")));
                                            BigDecimal iTaxPrice2 = iMoney2
                                                    .multiply(MathUtil.getBigDecimal(thanMap.get("iTaxPrice")));
                                            cSettleObjectType = "1";
                                            cSettleObjectLineGUID = cLessLineGUID;
                                            Object cThanLineGUID = thanMap.get("cGUID");
                                            insertSettleEso.add(insertSettleAssistFromOut(iNum, settleBillGuid,
                                                    cThanLineGUID, iSettleSort, cMatGUID, iThanQTYCh, iUnitPrice2,
                                                    iTaxPrice2, cSettleObjectType, cSettleObjectGUID,
                                                    cSettleObjectLineGUID, iReciveAmount, cStoreGUID));
                                            iNum++;
                                            iSettleQTY = iSettleQTY.subtract(iThanQTY.negate());
                                            canSettleQTY = new BigDecimal(0);
                                        } else {
                                            // Here the positive row covers the remainder. The pair
                                            // carries the remainder, and the positive row keeps
                                            // the rest as canSettleQTY.
                                            BigDecimal iNegativeQTY = iSettleQTY;
                                            iSettleSort = 0;
                                            BigDecimal iMoney = iNegativeQTY.divide(iChangeRate, iPrecision,
                                                    RoundingMode.HALF_UP);
                                            BigDecimal iUnitPrice = iMoney
                                                    .multiply(MathUtil.getBigDecimal(lessMap.get("iUnitPrice")));
                                            BigDecimal iTaxPrice = iMoney
                                                    .multiply(MathUtil.getBigDecimal(lessMap.get("iTaxPrice")));
                                            // 0为单据之间结算
                                            String cBetweenType = "0";
                                            Object cLessLineGUID = lessMap.get("cGUID");
                                            cSettleObjectGUID = settleBillGuid;
                                            Object cThanGUID = thanMap.get("cGUID");
                                            iReciveAmount = new BigDecimal(0);
                                            cStoreGUID = "";
                                            insertSettleEso.add(insertSettleAssistFromOut(iNum, settleBillGuid,
                                                    cLessLineGUID, iSettleSort, cMatGUID, iNegativeQTY, iUnitPrice,
                                                    iTaxPrice, cBetweenType, cSettleObjectGUID, cThanGUID,
                                                    iReciveAmount, cStoreGUID));
                                            iNum++;
                                            BigDecimal iThanQTYCh = iSettleQTY.abs();
                                            BigDecimal iMoney2 = iThanQTYCh.divide(iChangeRate, iPrecision,
                                                    RoundingMode.HALF_UP);
                                            BigDecimal iUnitPrice2 = iMoney2
                                                    .multiply(MathUtil.getBigDecimal(thanMap.get("iUnitPrice")));
                                            BigDecimal iTaxPrice2 = iMoney2
                                                    .multiply(MathUtil.getBigDecimal(thanMap.get("iTaxPrice")));
                                            cSettleObjectType = "1";
                                            cSettleObjectLineGUID = cLessLineGUID;
                                            Object cThanLineGUID = thanMap.get("cGUID");
                                            insertSettleEso.add(insertSettleAssistFromOut(iNum, settleBillGuid,
                                                    cThanLineGUID, iSettleSort, cMatGUID, iThanQTYCh, iUnitPrice2,
                                                    iTaxPrice2, cSettleObjectType, cSettleObjectGUID,
                                                    cSettleObjectLineGUID, iReciveAmount, cStoreGUID));
                                            iNum++;
                                            // The positive row's unused quantity is kept in
                                            // canSettleQTY. Later negative rows use it, and
                                            // afterwards it is matched against receipt lines.
                                            canSettleQTY = iThanQTY.subtract(iSettleQTY.abs());
                                            iSettleQTY = new BigDecimal(0);
                                        }
                                        // The row is finished. The last positive row goes to
                                        // needRemove as the partly used row whose free part is
                                        // canSettleQTY.
                                        if (iSettleQTY.compareTo(new BigDecimal(0)) == 0) {
                                            needRemove.add(thanMap);
                                            thanRst.removeAll(usedRows);
                                            break;
                                        }
                                        usedRows.add(thanMap);
                                    }
                                    // The positive rows ran out before the remainder did. The save
                                    // throws BusinessException naming the row and material, and no
                                    // queued insert runs.
                                    if (iSettleQTY.compareTo(new BigDecimal(0)) != 0) {
                                        throw new BusinessException("结算第 " + lessMap.get("iNumber") + " 行，物品【"
                                                + lessMap.get("cMatName")
                                                + "】没有足够的受托代销进货或退货数量可供结算，请修改或者删除该行！");
                                    }
                                    continue;
                                }
                                // There are no positive rows at all to take the remainder left
                                // after the return lines.
                                throw new BusinessException("结算第 " + lessMap.get("iNumber") + " 行，物品【"
                                        + lessMap.get("cMatName") + "】没有足够的受托代销进货或退货数量可供结算，请修改或者删除该行！");
                            }
                            // No return line is left here. If no positive row has been partly used
                            // yet, or its leftover is used up, positive rows are matched from the
                            // start of thanRst. Otherwise
                            // the leftover of needRemove.get(0) is used below.
                            if (needRemove == null || needRemove.size() == 0 || canSettleQTY.compareTo(new BigDecimal(0)) == 0) {
                                // The previous partly used row has nothing left, so it is dropped
                                // from the candidates and needRemove starts empty.
                                thanRst.removeAll(needRemove);
                                needRemove.clear();
                                if (thanRst != null && thanRst.size() != 0) {
                                    for (int k = 0; k < thanRst.size(); k++) {
                                        if (iSettleQTY.compareTo(new BigDecimal(0)) != 0) {
                                            iLessQTY = iSettleQTY;
                                        }
                                        Map thanMap = (Map) thanRst.get(k);
                                        iChangeRate = MathUtil.getBigDecimal(thanMap.get("iChangeRate"));
                                        iPrecision = Integer.parseInt(thanMap.get("iPrecision").toString());
                                        // 正数行的数量
                                        BigDecimal iThanQTY = MathUtil.getBigDecimal(thanMap.get("iUnitQTY"));
                                        // This repeats the pairing above but compares through
                                        // iLessQTY, which holds either the full row quantity or
                                        // the remainder. For example, row -7 against positive 5
                                        // writes -5 and +5, leaving -7 + 5 = -2.
                                        if (iLessQTY.abs().compareTo(iThanQTY) != -1
                                                && iLessQTY.abs().compareTo(iThanQTY) != 0) {
                                            BigDecimal iNegativeQTY = iThanQTY.negate();
                                            iSettleSort = 0;
                                            BigDecimal iMoney = iNegativeQTY.divide(iChangeRate, iPrecision,
                                                    RoundingMode.HALF_UP);
                                            BigDecimal iUnitPrice = iMoney
                                                    .multiply(MathUtil.getBigDecimal(lessMap.get("iUnitPrice")));
                                            BigDecimal iTaxPrice = iMoney
                                                    .multiply(MathUtil.getBigDecimal(lessMap.get("iTaxPrice")));
                                            // 0为单据之间结算
                                            String cBetweenType = "0";
                                            Object cLessLineGUID = lessMap.get("cGUID");
                                            cSettleObjectGUID = settleBillGuid;
                                            Object cThanGUID = thanMap.get("cGUID");
                                            iReciveAmount = new BigDecimal(0);
                                            cStoreGUID = "";
                                            insertSettleEso.add(insertSettleAssistFromOut(iNum, settleBillGuid,
                                                    cLessLineGUID, iSettleSort, cMatGUID, iNegativeQTY, iUnitPrice,
                                                    iTaxPrice, cBetweenType, cSettleObjectGUID, cThanGUID,
                                                    iReciveAmount, cStoreGUID));
                                            iNum++;
                                            BigDecimal iThanQTYCh = iThanQTY;
                                            BigDecimal iMoney2 = iThanQTYCh.divide(iChangeRate, iPrecision,
                                                    RoundingMode.HALF_UP);
                                            BigDecimal iUnitPrice2 = iMoney2
                                                    .multiply(MathUtil.getBigDecimal(thanMap.get("iUnitPrice")));
                                            BigDecimal iTaxPrice2 = iMoney2
                                                    .multiply(MathUtil.getBigDecimal(thanMap.get("iTaxPrice")));
                                            cSettleObjectType = "1";
                                            cSettleObjectLineGUID = cLessLineGUID;
                                            Object cThanLineGUID = thanMap.get("cGUID");
                                            insertSettleEso.add(insertSettleAssistFromOut(iNum, settleBillGuid,
                                                    cThanLineGUID, iSettleSort, cMatGUID, iThanQTYCh, iUnitPrice2,
                                                    iTaxPrice2, cSettleObjectType, cSettleObjectGUID,
                                                    cSettleObjectLineGUID, iReciveAmount, cStoreGUID));
                                            iNum++;
                                            iSettleQTY = iLessQTY.subtract(iThanQTY.negate());
                                            canSettleQTY = new BigDecimal(0);
                                        } else {
                                            BigDecimal iNegativeQTY = iLessQTY;
                                            iSettleSort = 0;
                                            BigDecimal iMoney = iNegativeQTY.divide(iChangeRate, iPrecision,
                                                    RoundingMode.HALF_UP);
                                            BigDecimal iUnitPrice = iMoney
                                                    .multiply(MathUtil.getBigDecimal(lessMap.get("iUnitPrice")));
                                            BigDecimal iTaxPrice = iMoney
                                                    .multiply(MathUtil.getBigDecimal(lessMap.get("iTaxPrice")));
                                            // 0为单据之间结算
                                            String cBetweenType = "0";
                                            Object cLessLineGUID = lessMap.get("cGUID");
                                            cSettleObjectGUID = settleBillGuid;
                                            Object cThanGUID = thanMap.get("cGUID");
                                            iReciveAmount = new BigDecimal(0);
                                            cStoreGUID = "";
                                            insertSettleEso.add(insertSettleAssistFromOut(iNum, settleBillGuid,
                                                    cLessLineGUID, iSettleSort, cMatGUID, iNegativeQTY, iUnitPrice,
                                                    iTaxPrice, cBetweenType, cSettleObjectGUID, cThanGUID,
                                                    iReciveAmount, cStoreGUID));
                                            iNum++;
                                            BigDecimal iThanQTYCh = iLessQTY.abs();
                                            BigDecimal iMoney2 = iThanQTYCh.divide(iChangeRate, iPrecision,
                                                    RoundingMode.HALF_UP);
                                            BigDecimal iUnitPrice2 = iMoney2
                                                    .multiply(MathUtil.getBigDecimal(thanMap.get("iUnitPrice")));
                                            BigDecimal iTaxPrice2 = iMoney2
                                                    .multiply(MathUtil.getBigDecimal(thanMap.get("iTaxPrice")));
                                            cSettleObjectType = "1";
                                            cSettleObjectLineGUID = cLessLineGUID;
                                            Object cThanLineGUID = thanMap.get("cGUID");
                                            insertSettleEso.add(insertSettleAssistFromOut(iNum, settleBillGuid,
                                                    cThanLineGUID, iSettleSort, cMatGUID, iThanQTYCh, iUnitPrice2,
                                                    iTaxPrice2, cSettleObjectType, cSettleObjectGUID,
                                                    cSettleObjectLineGUID, iReciveAmount, cStoreGUID));
                                            iNum++;
                                            canSettleQTY = iThanQTY.subtract(iLessQTY.abs());
                                            iSettleQTY = new BigDecimal(0);
                                        }
                                        if (iSettleQTY.compareTo(new BigDecimal(0)) == 0) {
                                            needRemove.add(thanMap);
                                            // The finishing positive row also leaves thanRst here.
                                            // From now on its free part is reached only through
                                            // needRemove.get(0).
                                            thanRst.remove(thanMap);
                                            thanRst.removeAll(usedRows);
                                            break;
                                        }
                                        usedRows.add(thanMap);
                                    }
                                    // The positive rows were exhausted with part of the negative
                                    // row still open.
                                    if (iSettleQTY.compareTo(new BigDecimal(0)) != 0) {
                                        throw new BusinessException("结算第 " + lessMap.get("iNumber") + " 行，物品【"
                                                + lessMap.get("cMatName")
                                                + "】没有足够的受托代销进货或退货数量可供结算，请修改或者删除该行！");
                                    }
                                    continue;
                                }
                                throw new BusinessException("结算第 " + lessMap.get("iNumber") + " 行，物品【"
                                        + lessMap.get("cMatName") + "】没有足够的受托代销进货或退货数量可供结算，请修改或者删除该行！");
                            }
                            // 用已部分使用的正数行的剩余数量继续匹配
                            if (iSettleQTY.compareTo(new BigDecimal(0)) != 0) {
                                // If the row has a remainder, it replaces the row quantity.
                                iLessQTY = iSettleQTY;
                            }
                            // Only the first entry of needRemove is used here. Its free quantity
                            // is canSettleQTY, not its own iUnitQTY.
                            Map thanMap = needRemove.get(0);
                            iChangeRate = MathUtil.getBigDecimal(thanMap.get("iChangeRate"));
                            iPrecision = Integer.parseInt(thanMap.get("iPrecision").toString());
                            BigDecimal iThanQTY = canSettleQTY;
                            // The row needs more than the leftover. For example, leftover 2 and
                            // row -5 write -2 and +2, then iSettleQTY becomes -5 + 2 = -3 and
                            // canSettleQTY becomes 0.
                            if (iLessQTY.abs().compareTo(iThanQTY) != -1 && iLessQTY.abs().compareTo(iThanQTY) != 0) {
                                BigDecimal iNegativeQTY = iThanQTY.negate();
                                iSettleSort = 0;
                                BigDecimal iMoney = iNegativeQTY.divide(iChangeRate, iPrecision, RoundingMode.HALF_UP);
                                BigDecimal iUnitPrice = iMoney.multiply(MathUtil.getBigDecimal(lessMap.get("iUnitPrice")));
                                BigDecimal iTaxPrice = iMoney.multiply(MathUtil.getBigDecimal(lessMap.get("iTaxPrice")));
                                // 0为单据之间结算
                                String cBetweenType = "0";
                                Object cLessLineGUID = lessMap.get("cGUID");
                                cSettleObjectGUID = settleBillGuid;
                                Object cThanGUID = thanMap.get("cGUID");
                                iReciveAmount = new BigDecimal(0);
                                cStoreGUID = "";
                                insertSettleEso.add(insertSettleAssistFromOut(iNum, settleBillGuid, cLessLineGUID,
                                        iSettleSort, cMatGUID, iNegativeQTY, iUnitPrice, iTaxPrice, cBetweenType,
                                        cSettleObjectGUID, cThanGUID, iReciveAmount, cStoreGUID));
                                iNum++;
                                BigDecimal iThanQTYCh = iThanQTY;
                                BigDecimal iMoney2 = iThanQTYCh.divide(iChangeRate, iPrecision, RoundingMode.HALF_UP);
                                BigDecimal iUnitPrice2 = iMoney2.multiply(MathUtil.getBigDecimal(thanMap.get("iUnitPrice")));
                                BigDecimal iTaxPrice2 = iMoney2.multiply(MathUtil.getBigDecimal(thanMap.get("iTaxPrice")));
                                cSettleObjectType = "1";
                                cSettleObjectLineGUID = cLessLineGUID;
                                Object cThanLineGUID = thanMap.get("cGUID");
                                insertSettleEso.add(insertSettleAssistFromOut(iNum, settleBillGuid, cThanLineGUID,
                                        iSettleSort, cMatGUID, iThanQTYCh, iUnitPrice2, iTaxPrice2, cSettleObjectType,
                                        cSettleObjectGUID, cSettleObjectLineGUID, iReciveAmount, cStoreGUID));
                                iNum++;
                                iSettleQTY = iLessQTY.subtract(iThanQTY.negate());
                                canSettleQTY = new BigDecimal(0);
                                // The leftover is used up; the rest of this row is matched again
                                // against the positive rows above.
                                m--;
                                // With canSettleQTY at zero, the repeated row takes the path that
                                // clears needRemove and walks thanRst, using iSettleQTY as its
                                // quantity.
                                continue;
                            } else {
                                // The row fits in the leftover. For example, leftover 4 and row -3
                                // leave canSettleQTY at 4 - 3 = 1 for the next negative row.
                                BigDecimal iNegativeQTY = iLessQTY;
                                iSettleSort = 0;
                                BigDecimal iMoney = iNegativeQTY.divide(iChangeRate, iPrecision, RoundingMode.HALF_UP);
                                BigDecimal iUnitPrice = iMoney.multiply(MathUtil.getBigDecimal(lessMap.get("iUnitPrice")));
                                BigDecimal iTaxPrice = iMoney.multiply(MathUtil.getBigDecimal(lessMap.get("iTaxPrice")));
                                // 0为单据之间结算
                                String cBetweenType = "0";
                                Object cLessLineGUID = lessMap.get("cGUID");
                                cSettleObjectGUID = settleBillGuid;
                                Object cThanGUID = thanMap.get("cGUID");
                                iReciveAmount = new BigDecimal(0);
                                cStoreGUID = "";
                                insertSettleEso.add(insertSettleAssistFromOut(iNum, settleBillGuid, cLessLineGUID,
                                        iSettleSort, cMatGUID, iNegativeQTY, iUnitPrice, iTaxPrice, cBetweenType,
                                        cSettleObjectGUID, cThanGUID, iReciveAmount, cStoreGUID));
                                iNum++;
                                BigDecimal iThanQTYCh = iLessQTY.abs();
                                BigDecimal iMoney2 = iThanQTYCh.divide(iChangeRate, iPrecision, RoundingMode.HALF_UP);
                                BigDecimal iUnitPrice2 = iMoney2.multiply(MathUtil.getBigDecimal(thanMap.get("iUnitPrice")));
                                BigDecimal iTaxPrice2 = iMoney2.multiply(MathUtil.getBigDecimal(thanMap.get("iTaxPrice")));
                                cSettleObjectType = "1";
                                cSettleObjectLineGUID = cLessLineGUID;
                                Object cThanLineGUID = thanMap.get("cGUID");
                                insertSettleEso.add(insertSettleAssistFromOut(iNum, settleBillGuid, cThanLineGUID,
                                        iSettleSort, cMatGUID, iThanQTYCh, iUnitPrice2, iTaxPrice2, cSettleObjectType,
                                        cSettleObjectGUID, cSettleObjectLineGUID, iReciveAmount, cStoreGUID));
                                iNum++;
                                canSettleQTY = iThanQTY.subtract(iLessQTY.abs());
                                iSettleQTY = new BigDecimal(0);
                            }
                        }
                    }
                } else {
                    // 没有可结算的退货单行，直接用正数行进行单据之间结算
                    for (int m = 0; m < lessRst.size(); m++) {
                        // Only positive rows are available here. The pairing is the same as above;
                        // the partly used row is needRemove.get(0), and its free part is
                        // canSettleQTY.
                        Map lessMap = (Map) lessRst.get(m);
                        iChangeRate = MathUtil.getBigDecimal(lessMap.get("iChangeRate"));
                        iPrecision = Integer.parseInt(lessMap.get("iPrecision").toString());
                        lessMap.get("cGUID");
                        // 退货数量
                        BigDecimal iLessQTY = MathUtil.getBigDecimal(lessMap.get("iUnitQTY"));
                        // This block runs only after the loop below has left a partly used row, so
                        // iSettleSort, iReciveAmount and cStoreGUID still hold the 0, 0 and empty
                        // store that the loop set.
                        if (canSettleQTY.compareTo(new BigDecimal(0)) != 0) {
                            // If the row is larger than the leftover, leftover 2 and row -5 write
                            // -2 and +2, and iSettleQTY becomes -5 + 2 = -3. The block below then
                            // matches -3 against the remaining positive rows.
                            if (iLessQTY.abs().compareTo(canSettleQTY) != -1
                                    && iLessQTY.abs().compareTo(canSettleQTY) != 0) {
                                BigDecimal iNegativeQTY = canSettleQTY.negate();
                                iSettleQTY = iLessQTY.subtract(canSettleQTY.negate());
                                BigDecimal iMoney = iNegativeQTY.divide(iChangeRate, iPrecision, RoundingMode.HALF_UP);
                                BigDecimal iUnitPrice = iMoney.multiply(MathUtil.getBigDecimal(lessMap.get("iUnitPrice")));
                                BigDecimal iTaxPrice = iMoney.multiply(MathUtil.getBigDecimal(lessMap.get("iTaxPrice")));
                                // 0为单据之间结算
                                String cBetweenType = "0";
                                Object cLessLineGUID = lessMap.get("cGUID");
                                cSettleObjectGUID = settleBillGuid;
                                Object cThanGUID = needRemove.get(0).get("cGUID");
                                insertSettleEso.add(insertSettleAssistFromOut(iNum, settleBillGuid, cLessLineGUID,
                                        iSettleSort, cMatGUID, iNegativeQTY, iUnitPrice, iTaxPrice, cBetweenType,
                                        cSettleObjectGUID, cThanGUID, iReciveAmount, cStoreGUID));
                                iNum++;
                                BigDecimal iThanQTYCh = canSettleQTY;
                                BigDecimal iMoney2 = iThanQTYCh.divide(iChangeRate, iPrecision, RoundingMode.HALF_UP);
                                BigDecimal iUnitPrice2 = iMoney2.multiply(MathUtil.getBigDecimal(needRemove.get(0)
                                        .get("iUnitPrice")));
                                BigDecimal iTaxPrice2 = iMoney2.multiply(MathUtil.getBigDecimal(needRemove.get(0)
                                        .get("iTaxPrice")));
                                cSettleObjectType = "1";
                                cSettleObjectLineGUID = cLessLineGUID;
                                Object cThanLineGUID = needRemove.get(0).get("cGUID");
                                insertSettleEso.add(insertSettleAssistFromOut(iNum, settleBillGuid, cThanLineGUID,
                                        iSettleSort, cMatGUID, iThanQTYCh, iUnitPrice2, iTaxPrice2, cSettleObjectType,
                                        cSettleObjectGUID, cSettleObjectLineGUID, iReciveAmount, cStoreGUID));
                                iNum++;
                                canSettleQTY = new BigDecimal(0);
                            } else {
                                // If the row fits, leftover 4 and row -3 give canSettleQTY 1. At
                                // exactly zero, the next negative row goes straight to the
                                // positive rows.
                                BigDecimal iNegativeQTY = iLessQTY;
                                canSettleQTY = canSettleQTY.subtract(iLessQTY.abs());
                                BigDecimal iMoney = iNegativeQTY.divide(iChangeRate, iPrecision, RoundingMode.HALF_UP);
                                BigDecimal iUnitPrice = iMoney.multiply(MathUtil.getBigDecimal(lessMap.get("iUnitPrice")));
                                BigDecimal iTaxPrice = iMoney.multiply(MathUtil.getBigDecimal(lessMap.get("iTaxPrice")));
                                // 0为单据之间结算
                                String cBetweenType = "0";
                                Object cLessLineGUID = lessMap.get("cGUID");
                                cSettleObjectGUID = settleBillGuid;
                                Object cThanGUID = needRemove.get(0).get("cGUID");
                                insertSettleEso.add(insertSettleAssistFromOut(iNum, settleBillGuid, cLessLineGUID,
                                        iSettleSort, cMatGUID, iNegativeQTY, iUnitPrice, iTaxPrice, cBetweenType,
                                        cSettleObjectGUID, cThanGUID, iReciveAmount, cStoreGUID));
                                iNum++;
                                BigDecimal iThanQTYCh = iLessQTY.abs();
                                BigDecimal iMoney2 = iThanQTYCh.divide(iChangeRate, iPrecision, RoundingMode.HALF_UP);
                                BigDecimal iUnitPrice2 = iMoney2.multiply(MathUtil.getBigDecimal(needRemove.get(0)
                                        .get("iUnitPrice")));
                                BigDecimal iTaxPrice2 = iMoney2.multiply(MathUtil.getBigDecimal(needRemove.get(0)
                                        .get("iTaxPrice")));
                                cSettleObjectType = "1";
                                cSettleObjectLineGUID = cLessLineGUID;
                                Object cThanLineGUID = needRemove.get(0).get("cGUID");
                                insertSettleEso.add(insertSettleAssistFromOut(iNum, settleBillGuid, cThanLineGUID,
                                        iSettleSort, cMatGUID, iThanQTYCh, iUnitPrice2, iTaxPrice2, cSettleObjectType,
                                        cSettleObjectGUID, cSettleObjectLineGUID, iReciveAmount, cStoreGUID));
                                iNum++;
                                if (canSettleQTY.compareTo(new BigDecimal(0)) == 0) {
                                    continue;
                                }
                            }
                        }
                        // needRemove is cleared because its row has nothing left. That row already
                        // left thanRst when it was added.
                        if (canSettleQTY.compareTo(new BigDecimal(0)) == 0) {
                            if (needRemove != null && needRemove.size() != 0) {
                                needRemove.clear();
                            }
                            if (thanRst != null && thanRst.size() != 0) {
                                for (int k = 0; k < thanRst.size(); k++) {
                                    if (iSettleQTY.compareTo(new BigDecimal(0)) != 0) {
                                        iLessQTY = iSettleQTY;
                                    }
                                    Map thanMap = (Map) thanRst.get(k);
                                    iChangeRate = MathUtil.getBigDecimal(thanMap.get("iChangeRate"));
                                    iPrecision = Integer.parseInt(thanMap.get("iPrecision").toString());
                                    // 正数行的数量
                                    BigDecimal iThanQTY = MathUtil.getBigDecimal(thanMap.get("iUnitQTY"));
                                    if (iLessQTY.abs().compareTo(iThanQTY) != -1
                                            && iLessQTY.abs().compareTo(iThanQTY) != 0) {
                                        BigDecimal iNegativeQTY = iThanQTY.negate();
                                        iSettleSort = 0;
                                        BigDecimal iMoney = iNegativeQTY.divide(iChangeRate, iPrecision,
                                                RoundingMode.HALF_UP);
                                        BigDecimal iUnitPrice = iMoney
                                                .multiply(MathUtil.getBigDecimal(lessMap.get("iUnitPrice")));
                                        BigDecimal iTaxPrice = iMoney
                                                .multiply(MathUtil.getBigDecimal(lessMap.get("iTaxPrice")));
                                        // 0为单据之间结算
                                        String cBetweenType = "0";
                                        Object cLessLineGUID = lessMap.get("cGUID");
                                        cSettleObjectGUID = settleBillGuid;
                                        Object cThanGUID = thanMap.get("cGUID");
                                        iReciveAmount = new BigDecimal(0);
                                        cStoreGUID = "";
                                        insertSettleEso.add(insertSettleAssistFromOut(iNum, settleBillGuid,
                                                cLessLineGUID, iSettleSort, cMatGUID, iNegativeQTY, iUnitPrice,
                                                iTaxPrice, cBetweenType, cSettleObjectGUID, cThanGUID, iReciveAmount,
                                                cStoreGUID));
                                        iNum++;
                                        BigDecimal iThanQTYCh = iThanQTY;
                                        BigDecimal iMoney2 = iThanQTYCh.divide(iChangeRate, iPrecision,
                                                RoundingMode.HALF_UP);
                                        BigDecimal iUnitPrice2 = iMoney2
                                                .multiply(MathUtil.getBigDecimal(thanMap.get("iUnitPrice")));
                                        BigDecimal iTaxPrice2 = iMoney2
                                                .multiply(MathUtil.getBigDecimal(thanMap.get("iTaxPrice")));
                                        cSettleObjectType = "1";
                                        cSettleObjectLineGUID = cLessLineGUID;
                                        Object cThanLineGUID = thanMap.get("cGUID");
                                        insertSettleEso.add(insertSettleAssistFromOut(iNum, settleBillGuid,
                                                cThanLineGUID, iSettleSort, cMatGUID, iThanQTYCh, iUnitPrice2,
                                                iTaxPrice2, cSettleObjectType, cSettleObjectGUID,
                                                cSettleObjectLineGUID, iReciveAmount, cStoreGUID));
                                        iNum++;
                                        iSettleQTY = iLessQTY.subtract(iThanQTY.negate());
                                        canSettleQTY = new BigDecimal(0);
                                    } else {
                                        BigDecimal iNegativeQTY = iLessQTY;
                                        iSettleSort = 0;
                                        BigDecimal iMoney = iNegativeQTY.divide(iChangeRate, iPrecision,
                                                RoundingMode.HALF_UP);
                                        BigDecimal iUnitPrice = iMoney
                                                .multiply(MathUtil.getBigDecimal(lessMap.get("iUnitPrice")));
                                        BigDecimal iTaxPrice = iMoney
                                                .multiply(MathUtil.getBigDecimal(lessMap.get("iTaxPrice")));
                                        // 0为单据之间结算
                                        String cBetweenType = "0";
                                        Object cLessLineGUID = lessMap.get("cGUID");
                                        cSettleObjectGUID = settleBillGuid;
                                        Object cThanGUID = thanMap.get("cGUID");
                                        iReciveAmount = new BigDecimal(0);
                                        cStoreGUID = "";
                                        insertSettleEso.add(insertSettleAssistFromOut(iNum, settleBillGuid,
                                                cLessLineGUID, iSettleSort, cMatGUID, iNegativeQTY, iUnitPrice,
                                                iTaxPrice, cBetweenType, cSettleObjectGUID, cThanGUID, iReciveAmount,
                                                cStoreGUID));
                                        iNum++;
                                        BigDecimal iThanQTYCh = iLessQTY.abs();
                                        BigDecimal iMoney2 = iThanQTYCh.divide(iChangeRate, iPrecision,
                                                RoundingMode.HALF_UP);
                                        BigDecimal iUnitPrice2 = iMoney2
                                                .multiply(MathUtil.getBigDecimal(thanMap.get("iUnitPrice")));
                                        BigDecimal iTaxPrice2 = iMoney2
                                                .multiply(MathUtil.getBigDecimal(thanMap.get("iTaxPrice")));
                                        cSettleObjectType = "1";
                                        cSettleObjectLineGUID = cLessLineGUID;
                                        Object cThanLineGUID = thanMap.get("cGUID");
                                        insertSettleEso.add(insertSettleAssistFromOut(iNum, settleBillGuid,
                                                cThanLineGUID, iSettleSort, cMatGUID, iThanQTYCh, iUnitPrice2,
                                                iTaxPrice2, cSettleObjectType, cSettleObjectGUID,
                                                cSettleObjectLineGUID, iReciveAmount, cStoreGUID));
                                        iNum++;
                                        canSettleQTY = iThanQTY.subtract(iLessQTY.abs());
                                        iSettleQTY = new BigDecimal(0);
                                    }
                                    // The loop stops once a positive row covers the rest of the
                                    // negative row. That positive row becomes the only entry of
                                    // needRemove, with its free part in canSettleQTY.
                                    if (iLessQTY.abs().compareTo(iThanQTY) == -1
                                            || iLessQTY.abs().compareTo(iThanQTY) == 0) {
                                        needRemove.add(thanMap);
                                        thanRst.remove(thanMap);
                                        thanRst.removeAll(usedRows);
                                        break;
                                    }
                                    usedRows.add(thanMap);
                                }
                                // The positive rows ran out before this negative row was covered.
                                if (iSettleQTY.compareTo(new BigDecimal(0)) != 0) {
                                    throw new BusinessException("结算第 " + lessMap.get("iNumber") + " 行，物品【"
                                            + lessMap.get("cMatName")
                                            + "】没有足够的受托代销进货或退货数量可供结算，请修改或者删除该行！");
                                }
                                continue;
                            }
                            // Neither a leftover nor any positive row is left for this negative
                            // row.
                            throw new BusinessException("结算第 " + lessMap.get("iNumber") + " 行，物品【"
                                    + lessMap.get("cMatName") + "】没有足够的受托代销进货或退货数量可供结算，请修改或者删除该行！");
                        }
                    }
                }
            }
            // 可结算的代销进货单行
            List remaining = new ArrayList<Map>();
            // These are receipt lines that still have free quantity. As with return lines, an
            // edited bill uses its own query, with oldGUID set to the bill key.
            if ("editnewbill".equalsIgnoreCase(status)) {
                remaining = db.queryForList("business_a3scm_CSESettle.searchBlueInfo", msgBus);
            } else if ("editoldbill".equalsIgnoreCase(status)) {
                msgBus.send("oldGUID", msgBus.getString("cGUID"));
                remaining = db.queryForList("business_a3scm_CSESettle.searchBlueOldInfo", msgBus);
            }
            // 已部分使用的正数行还有剩余数量时，用进货单行结算
            if (canSettleQTY.compareTo(new BigDecimal(0)) != 0 && needRemove != null && needRemove.size() != 0) {
                // Each entry starts from canSettleQTY. canNotMatch carries what one receipt line
                // could not cover on to the next receipt line.
                for (Map used : needRemove) {
                    Object cUsedSettleGUID = used.get("cGUID");
                    BigDecimal iRemainQTY = canSettleQTY;
                    if (remaining != null && remaining.size() != 0) {
                        for (int k = 0; k < remaining.size(); k++) {
                            if (canNotMatch.compareTo(new BigDecimal(0)) != 0) {
                                iRemainQTY = canNotMatch;
                            }
                            Map cdt = (Map) remaining.get(k);
                            BigDecimal iCanSettleQty = MathUtil.getBigDecimal(cdt.get("iNSettleQTY"));
                            BigDecimal iSettleQTYCh;
                            // Example with free part 5: a receipt with 3 is used up, writing 3 and
                            // leaving canNotMatch 2. A next receipt with 4 then takes that 2, and
                            // canSettleQTY becomes 4 - 2 = 2, now the receipt's own unused part.
                            if (iRemainQTY.abs().compareTo(iCanSettleQty.abs()) != -1
                                    && iRemainQTY.abs().compareTo(iCanSettleQty.abs()) != 0) {
                                iSettleQTYCh = iCanSettleQty;
                                canNotMatch = iRemainQTY.subtract(iCanSettleQty);
                                canSettleQTY = new BigDecimal(0);
                            } else {
                                iSettleQTYCh = iRemainQTY;
                                canSettleQTY = iCanSettleQty.subtract(iRemainQTY);
                                canNotMatch = new BigDecimal(0);
                            }
                            // The rate and precision are not reloaded in this loop. They are those
                            // of the row read last above.
                            iSOUnitPrice = MathUtil.getBigDecimal(cdt.get("iMUnitPrice"));
                            BigDecimal iMoney = iSettleQTYCh.divide(iChangeRate, iPrecision, RoundingMode.HALF_UP);
                            BigDecimal iUnitPrice = iMoney.multiply(MathUtil.getBigDecimal(used.get("iUnitPrice")));
                            BigDecimal iTaxPrice = iMoney.multiply(MathUtil.getBigDecimal(used.get("iTaxPrice")));
                            iReciveAmount = iSettleQTYCh.multiply(iSOUnitPrice);
                            iSettleSort = 1;
                            cSettleObjectGUID = cdt.get("cSettleObjectGUID");
                            cSettleObjectLineGUID = cdt.get("cSettleObjectLineGUID");
                            // Type 2 with sort 1 marks a receipt match. The receive amount is the
                            // quantity times the receipt's iMUnitPrice; for example, 2 × 3.5 =
                            // 7.0.
                            cSettleObjectType = "2";
                            cStoreGUID = cdt.get("cStoreGUID");
                            insertSettleEso.add(insertSettleAssistFromOut(iNum, settleBillGuid, cUsedSettleGUID,
                                    iSettleSort, cMatGUID, iSettleQTYCh, iUnitPrice, iTaxPrice, cSettleObjectType,
                                    cSettleObjectGUID, cSettleObjectLineGUID, iReciveAmount, cStoreGUID));
                            iNum++;
                            // A receipt that covered the rest leaves the list even if part of it
                            // is unused. That part stays in canSettleQTY, and the object fields
                            // still point at the receipt.
                            if (iRemainQTY.abs().compareTo(iCanSettleQty.abs()) == -1
                                    || iRemainQTY.abs().compareTo(iCanSettleQty.abs()) == 0) {
                                remaining.remove(cdt);
                                remaining.removeAll(usedRows);
                                break;
                            }
                            usedRows.add(cdt);
                        }
                    } else {
                        // There are no receipt lines at all for the partly used row's free part.
                        throw new BusinessException("结算第 " + used.get("iNumber") + " 行，物品【"
                                + used.get("cMatName") + "】没有足够的受托代销进货数量可供结算，请修改或者删除该行！");
                    }
                }
            }

            // Receipt lines that were fully used, and positive rows already handled through
            // needRemove, are dropped before the remaining positive rows are matched.
            remaining.removeAll(usedRows);
            thanRst.removeAll(needRemove);

            // 剩余的正数行用进货单行结算
            if (thanRst != null && thanRst.size() != 0) {
                // Each remaining positive row first takes the free part of the receipt matched
                // last, then further receipt lines in order.
                for (int k = 0; k < thanRst.size(); k++) {
                    Map thanMap = (Map) thanRst.get(k);
                    iChangeRate = MathUtil.getBigDecimal(thanMap.get("iChangeRate"));
                    iPrecision = Integer.parseInt(thanMap.get("iPrecision").toString());
                    Object cThanGUID = thanMap.get("cGUID");
                    BigDecimal iThanQTY = MathUtil.getBigDecimal(thanMap.get("iUnitQTY"));
                    // After the loop above, a non-zero canSettleQTY is the unused part of the
                    // receipt matched last. The write reuses that receipt's object fields, store
                    // and iSOUnitPrice.
                    if (canSettleQTY.compareTo(new BigDecimal(0)) != 0) {
                        // Free 3 with row 4 writes 3, and canNotMatch = 4 - 3 = 1 goes on to the
                        // next receipt. Free 3 with row 2 writes 2 and leaves canSettleQTY at 1
                        // for the next positive row.
                        if (iThanQTY.abs().compareTo(canSettleQTY.abs()) != -1
                                && iThanQTY.abs().compareTo(canSettleQTY.abs()) != 0) {
                            BigDecimal iSettleQTYCh = canSettleQTY;
                            canNotMatch = iThanQTY.subtract(canSettleQTY);
                            BigDecimal iMoney = iSettleQTYCh.divide(iChangeRate, iPrecision, RoundingMode.HALF_UP);
                            BigDecimal iUnitPrice = iMoney.multiply(MathUtil.getBigDecimal(thanMap.get("iUnitPrice")));
                            BigDecimal iTaxPrice = iMoney.multiply(MathUtil.getBigDecimal(thanMap.get("iTaxPrice")));
                            iReciveAmount = iSettleQTYCh.multiply(iSOUnitPrice);
                            insertSettleEso.add(insertSettleAssistFromOut(iNum, settleBillGuid, cThanGUID, iSettleSort,
                                    cMatGUID, iSettleQTYCh, iUnitPrice, iTaxPrice, cSettleObjectType,
                                    cSettleObjectGUID, cSettleObjectLineGUID, iReciveAmount, cStoreGUID));
                            iNum++;
                            canSettleQTY = new BigDecimal(0);
                        } else {
                            BigDecimal iSettleQTYCh = iThanQTY;
                            canSettleQTY = canSettleQTY.subtract(iThanQTY);
                            BigDecimal iMoney = iSettleQTYCh.divide(iChangeRate, iPrecision, RoundingMode.HALF_UP);
                            BigDecimal iUnitPrice = iMoney.multiply(MathUtil.getBigDecimal(thanMap.get("iUnitPrice")));
                            BigDecimal iTaxPrice = iMoney.multiply(MathUtil.getBigDecimal(thanMap.get("iTaxPrice")));
                            iReciveAmount = iSettleQTYCh.multiply(iSOUnitPrice);
                            insertSettleEso.add(insertSettleAssistFromOut(iNum, settleBillGuid, cThanGUID, iSettleSort,
                                    cMatGUID, iSettleQTYCh, iUnitPrice, iTaxPrice, cSettleObjectType,
                                    cSettleObjectGUID, cSettleObjectLineGUID, iReciveAmount, cStoreGUID));
                            iNum++;
                            if (canSettleQTY.compareTo(new BigDecimal(0)) == 0) {
                                continue;
                            }
                        }
                    }
                    // Once the free part is used up, the row, or its canNotMatch remainder, is
                    // matched across the receipt lines in order.
                    if (canSettleQTY.compareTo(new BigDecimal(0)) == 0) {
                        if (remaining != null && remaining.size() != 0) {
                            for (int m = 0; m < remaining.size(); m++) {
                                if (canNotMatch.compareTo(new BigDecimal(0)) != 0) {
                                    iThanQTY = canNotMatch;
                                }
                                Map cdt = (Map) remaining.get(m);
                                BigDecimal iCanSettleQty = MathUtil.getBigDecimal(cdt.get("iNSettleQTY"));
                                BigDecimal iSettleQTYCh;
                                if (iThanQTY.abs().compareTo(iCanSettleQty.abs()) != -1
                                        && iThanQTY.abs().compareTo(iCanSettleQty.abs()) != 0) {
                                    iSettleQTYCh = iCanSettleQty;
                                    canNotMatch = iThanQTY.subtract(iCanSettleQty);
                                    canSettleQTY = new BigDecimal(0);
                                } else {
                                    iSettleQTYCh = iThanQTY;
                                    canSettleQTY = iCanSettleQty.subtract(iThanQTY);
                                    canNotMatch = new BigDecimal(0);
                                }
                                iSOUnitPrice = MathUtil.getBigDecimal(cdt.get("iMUnitPrice"));
                                BigDecimal iMoney = iSettleQTYCh.divide(iChangeRate, iPrecision, RoundingMode.HALF_UP);
                                BigDecimal iUnitPrice = iMoney.multiply(MathUtil.getBigDecimal(thanMap.get("iUnitPrice")));
                                BigDecimal iTaxPrice = iMoney.multiply(MathUtil.getBigDecimal(thanMap.get("iTaxPrice")));
                                iReciveAmount = iSettleQTYCh.multiply(iSOUnitPrice);
                                iSettleSort = 1;
                                cSettleObjectGUID = cdt.get("cSettleObjectGUID");
                                cSettleObjectLineGUID = cdt.get("cSettleObjectLineGUID");
                                cSettleObjectType = "2";
                                cStoreGUID = cdt.get("cStoreGUID");
                                insertSettleEso.add(insertSettleAssistFromOut(iNum, settleBillGuid, cThanGUID,
                                        iSettleSort, cMatGUID, iSettleQTYCh, iUnitPrice, iTaxPrice, cSettleObjectType,
                                        cSettleObjectGUID, cSettleObjectLineGUID, iReciveAmount, cStoreGUID));
                                iNum++;
                                // A receipt that covers the row leaves the list. Its surplus in
                                // canSettleQTY is used by the next positive row.
                                if (iThanQTY.abs().compareTo(iCanSettleQty.abs()) == -1
                                        || iThanQTY.abs().compareTo(iCanSettleQty.abs()) == 0) {
                                    remaining.remove(cdt);
                                    remaining.removeAll(usedRows);
                                    break;
                                }
                                usedRows.add(cdt);
                            }
                            // The receipt lines ran out before this positive row was covered.
                            if (canNotMatch.compareTo(new BigDecimal(0)) != 0) {
                                throw new BusinessException("结算第 " + thanMap.get("iNumber") + " 行，物品【"
                                        + thanMap.get("cMatName") + "】没有足够的受托代销进货数量可供结算，请修改或者删除该行！");
                            }
                            continue;
                        }
                        // No receipt line is left for this positive row.
                        throw new BusinessException("结算第 " + thanMap.get("iNumber") + " 行，物品【"
                                + thanMap.get("cMatName") + "】没有足够的受托代销进货数量可供结算，请修改或者删除该行！");
                    }
                }
            }
        }

        // All queued inserts run together, and only after every material has matched without an
        // exception.
        db.executeAllEso(insertSettleEso);
        // 校验结算数量
        checkSettleAssistFromOut(abstractForm, msgBus);

    }

    /**
     * 检查数量结算
     */
    private void checkSettleAssistFromOut(AbstractForm abstractForm, DataMsgBus msgBus) {
        // For each bill row returned by the named query, iUnitQTY is compared with the sum of
        // iSettleQTY over assist lines whose cLineID is that row's cGUID. These are the lines
        // inserted just before.
        List<Map> settleIdQty = (List<Map>) (List) db.queryForList("business_a3scm_CSESettle.searchIdAndSettleQTY", msgBus);
        for (Map idSettleQty : settleIdQty) {
            String idQty = db.getStringResult("select sum(iSettleQTY) from ST_CSESettleBillAssistLine where cLineID = ?",
                    new Object[]{idSettleQty.get("cGUID")});
            BigDecimal unitQty = MathUtil.getBigDecimal(idSettleQty.get("iUnitQTY"));
            // compareTo ignores scale, so 2.0 and 2.00 are equal. A negative row's pairs sum to
            // its quantity, for example -3 + -2 = -5. Any difference throws BusinessException
            // naming the row and material.
            if (unitQty.compareTo(MathUtil.getBigDecimal(idQty)) != 0) {
                throw new BusinessException("结算第 " + idSettleQty.get("iNumber") + " 行，物品【"
                        + idSettleQty.get("cMatName") + "】没有足够的受托代销进货或退货数量可供结算，请修改或者删除该行！");
            }
        }
    }

}
