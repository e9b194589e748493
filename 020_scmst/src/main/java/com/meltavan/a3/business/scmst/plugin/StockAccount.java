/*
 * Posts the lines of a stock record bill into the current-stock table ST_CurAccount. doAccount
 * loads the header from ST_StkRecord and its lines from ST_StkRecordLine. For each line it signs
 * the quantity and amount, checks batch data, and then either adds to the matching stock row or
 * inserts a new one. The store's negative-stock setting (canNegative) and the bill's
 * iRedFlag/iRsFlag are stored in fields by doAccount before updateMaterialAccount and
 * checkNegativeAmount read them, so those helpers rely on being called from inside doAccount.
 * After all lines, the bill's iCurAccountFlag is set and a completion message is queued.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.Urud;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.u3Common.busutil.Material;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.dao.DataIntegrityViolationException;

/**
 * 物料账记账信息.
 */
public class StockAccount extends SqlPlugin {
    /**
     * The header table is loaded by its cGuid column, and the line table is queried by cHeadGuid,
     * which holds that same header GUID.
     */
    public static final String Bill_Main_Table = "ST_StkRecord";
    public static final String Bill_Line_Table = "ST_StkRecordLine";

    // 为 0 时不允许负库存
    private int canNegative = 1;
    /**
     * This is the service passed to the constructor. It loads the bill, reads the stock row and
     * executes each built statement, while the store and material lookups go through
     * getDbService() or DbSvr.getDbService(null).
     */
    private DbSvr svr = null;
    /**
     * Gains one entry for each successful forward posting, and nothing in this class clears it, so
     * it accumulates over repeated doAccount calls on one instance.
     */
    private List<String> msg = new ArrayList<String>();
    /**
     * Created for the first line and then repointed with setMaterial for each later line, so the
     * batch flags, overdue flags, name and main unit always describe the line being posted.
     */
    private Material tempMaterial = null;
    /**
     * Copied from the bill header by doAccount, and combined with isReverse in checkNegativeAmount
     * to decide which negative-stock error, if any, applies.
     */
    private int iRsFlag;
    private int iRedFlag;

    public StockAccount(DbSvr svr) {
        this.svr = svr;
        this.initPreference();
    }

    private void initPreference() {
    }

    private Map getBillInfo(String billGuid) {
        return svr.load(Bill_Main_Table, "cGuid", billGuid);
    }

    @SuppressWarnings("unchecked")
    private List<Map> getBillLineInfo(String headGuid) {
        StringBuffer sbSql = new StringBuffer("select * from ")
        .append(Bill_Line_Table).append(" where ")
        .append("cHeadGuid").append("= ? ");
        // Returns every line whose cHeadGuid equals the header GUID; doAccount treats a null or
        // empty result as nothing to post.
        return (List<Map>) svr.getListResult(sbSql.toString(), new Object[] { headGuid });
    }

    /**
     * 根据票据行更新现存量并修改票据记账状态.
     * @param billGuid 票据GUID
     * @param isReverse 是否反记账
     * @param perLineStore 仓库是否取自票据行
     * @return 是否已记账
     */
    public boolean doAccount(String billGuid, boolean isReverse, boolean perLineStore) {
        // A null GUID returns false without any database access.
        if (billGuid == null) {
            return false;
        }
        try {
            // 取票据头和行信息
            Map billInfo = this.getBillInfo(billGuid);
            List billLineInfo = this.getBillLineInfo(billGuid);
            // A missing header or a bill with no lines returns false, and the bill's status is
            // left untouched.
            if (billInfo == null || billLineInfo == null || billLineInfo.isEmpty()) {
                return false;
            }
            String billType = CollectionUtil.getStringFromMap(billInfo, "cBillType");
            String storeGuid = null;
            // When the store comes from the header, the iCtrlStoreQTY lookup runs once per bill: a
            // stored 1 allows negative balances, and any other value, including a null column read
            // as 0, forbids them.
            if (!perLineStore) {
                storeGuid = CollectionUtil.getStringFromMap(billInfo, "cStoreGUID");
                int iCtrlStoreQTY = getDbService().getNumberResult("select isnull(CM_Storehouse.iCtrlStoreQTY,0) as iCtrlStoreQTY from CM_Storehouse where CM_Storehouse.cGUID=?", new Object[]{storeGuid}).intValue();
                if(iCtrlStoreQTY==1){
                    canNegative = 1;
                }else{
                    canNegative = 0;
                }
            }
            this.iRedFlag = CollectionUtil.getBigDecimal(billInfo, "iRedFlag").intValue();
            this.iRsFlag = CollectionUtil.getBigDecimal(billInfo, "iRsFlag").intValue();
            // 记账标识
            boolean isInbound = CollectionUtil.getBoolean(billInfo, "iRSFlag", true);
            for (Iterator it = billLineInfo.iterator(); it.hasNext();) {
                // 逐行处理
                Map line = (Map) it.next();
                String matGuid = (String) line.get("cMatGUID");
                // 记影响账目
                if (tempMaterial == null) {
                    tempMaterial = new Material(matGuid);
                } else {
                    tempMaterial.setMaterial(matGuid);
                }
                // With per-line stores the lookup repeats for every line, so canNegative always
                // reflects the store of the line currently being posted.
                if (perLineStore) {
                    storeGuid = CollectionUtil.getStringFromMap(line, "cStoreGUID");
                    int iCtrlStoreQTY = getDbService().getNumberResult("select isnull(CM_Storehouse.iCtrlStoreQTY,0) as iCtrlStoreQTY from CM_Storehouse where CM_Storehouse.cGUID=?", new Object[]{storeGuid}).intValue();
                    if(iCtrlStoreQTY==1){
                        canNegative = 1;
                    }else{
                        canNegative = 0;
                    }
                }
                // 数量
                BigDecimal unitQty = CollectionUtil.getBigDecimal(line, "iUnitQTY");
                // 金额
                BigDecimal amount;
                //多出和缺入单据金额等于成本
                if ("020".equals(billType) || "022".equals(billType) || "025".equals(billType) || "026".equals(billType) || "050".equals(billType) || "023".equals(billType) || "024".equals(billType)) {
                	amount = CollectionUtil.getBigDecimal(line, "iCost");
                }
                // 其他单据金额等于实收金额
                else {
                	amount = CollectionUtil.getBigDecimal(line, "iAMT");
                }

                // 出库
                if (!isInbound) {
                    unitQty = unitQty.multiply(new BigDecimal(-1d));
                    amount = amount.multiply(new BigDecimal(-1d));
                }
                // 如果反记账标识，改变符号
                if (isReverse) {
                    // The two negations compose: an outbound line of 5 units worth 50 posts -5 and
                    // -50, and reversing that bill posts +5 and +50, which undoes the original
                    // change.
                    unitQty = unitQty.multiply(new BigDecimal(-1d));
                    amount = amount.multiply(new BigDecimal(-1d));
                }

                // 如果物料有批次管理
                if (tempMaterial.isBatchMgr()) {
                    // Batch-managed lines pass their batch GUID and dates so the stock row is
                    // matched per batch; other lines pass nulls and match on store and material
                    // only.
                    String batchGuid = (String) line.get("cBatchGUID");
                    Date overDate = CollectionUtil.getDate(line, "dOverDate");
                    Date proDate = CollectionUtil.getDate(line, "dProduction");
                    String guaranteeDays = CollectionUtil.getStringFromMap(line, "iGuaranteeDays");
                    // Throws before this line's statement is built when the batch GUID is blank
                    // or, for overdue-managed materials, the expiry date is null.
                    checkBatchAndOverday(isInbound, batchGuid, overDate);
                    // 更新现存量
                    Eso esoUpdateMaterialAccount = updateMaterialAccount(storeGuid, matGuid, batchGuid, overDate, proDate, guaranteeDays, unitQty, amount, isReverse);
                    // Each line's statement is executed before the next line's stock row is looked
                    // up.
                    svr.execute(esoUpdateMaterialAccount);
                }
                // 没有批次管理
                else {
                    Eso esoUpdateMaterialAccount = updateMaterialAccount(storeGuid, matGuid, null, null, null, null, unitQty, amount, isReverse);
                    svr.execute(esoUpdateMaterialAccount);
                }
            }
            // 更新票据状态
            this.updateStkStatus(billGuid, isReverse);
            // Only forward posting adds a message, and the text depends on the inbound flag.
            if (!isReverse) {
                msg.add(isInbound ? "入库库存更新完成!" : "出库库存更新完成!");
            }
            return true;
        } catch (DataIntegrityViolationException e) {
            // The root cause is cast to SQLException and printed before its vendor error code is
            // inspected.
            SQLException rootCause = (SQLException) e.getRootCause();
            rootCause.printStackTrace();

            // Error code 8115 is reported as the bill-amount-exceeds-maximum code; any other
            // integrity violation is rethrown unchanged.
            if (rootCause.getErrorCode() == 8115) {
                throw new CodeException("ST.BILL.AMOUNT.EXCEED.MAX", new String[0]);
            }
            throw e;
        }
    }

    /**
     * A blank GUID is a no-op; otherwise the flag becomes 0 after reverse posting and 1 after
     * forward posting.
     */
    private void updateStkStatus(String billGuid, boolean isReverse) {
        if (StringUtils.isBlank(billGuid)) {
            return;
        }
        DbSvr dbService = DbSvr.getDbService(null);
        if (isReverse) {
            dbService.update("update ST_StkRecord set iCurAccountFlag=0 where cGUID= ?", new Object[] { billGuid });
        } else {
            dbService.update("update ST_StkRecord set iCurAccountFlag=1 where cGUID= ?", new Object[] { billGuid });
        }
    }

    /**
     * Builds, but does not execute, either an update of the existing stock row or an insert of a
     * new one; doAccount runs the returned Eso.
     */
    private Eso updateMaterialAccount(String storeGuid, String matGuid,
            String batchGuid, Date overDate, Date proDate,
            String guaranteeDays, BigDecimal qty, BigDecimal amount, boolean isReverse) {
        // A blank material GUID or null quantity is rejected before any lookup.
        if (StringUtils.isBlank(matGuid) || qty == null) {
            throw new IllegalArgumentException("错误: 物品GUID 和 数量都不能为空.");
        }
        // Name and code are fetched only to fill the error arguments of checkNegativeAmount.
        String cMatName = DbSvr.getDbService(null).getStringResult("select cMatName from CM_Material where cGUID=?", new Object[]{matGuid});
        String cMatCode = DbSvr.getDbService(null).getStringResult("select cMatCode from CM_Material where cGUID=?", new Object[]{matGuid});
        String sql = null;
        Object obj[] = null;
        // With a batch GUID the stock row must also match cBatchGUID; without one, any row for the
        // store and material matches.
        if (batchGuid != null) {
            obj = new Object[] { storeGuid, matGuid, batchGuid };
            sql = getDbService().addLock("select * from ST_CurAccount t where t.cStoreGUID= ? and t.cMatID= ? and t.cBatchGUID= ?");
        } else {
            obj = new Object[] { storeGuid, matGuid };
            sql = getDbService().addLock("select * from ST_CurAccount t where t.cStoreGUID= ? and t.cMatID= ? ");
        }
        Map record = svr.getOneRecorder(sql, obj);
        if (record != null && !record.isEmpty()) {
            // The negative check uses the balance after this line, e.g. 3 on hand plus a qty of -5
            // gives -2, which throws when canNegative is 0 and the flags call for it.
            String curAccGuid = (String) record.get("cGUID");
            // 判断是否更新之后数量大于0,检查是否允许负库存操作
            checkNegativeAmount(CollectionUtil.getNumber(record, "iCurQuan") + qty.doubleValue(), isReverse,cMatName,cMatCode);
            // Quantity and cost are added in place and unit cost is recomputed from the new
            // totals, or set to 0 when the new quantity is 0, e.g. 10 units costing 100 minus 4
            // units costing 40 leaves 6, 60 and a unit cost of 10. The dates and guarantee period
            // are overwritten with this line's values.
            Urud urud = new Urud(
                    "update ST_CurAccount set iCurQuan=iCurQuan+{iCurQuan},dProDate={dProDate},iGuaranteePeriod={iGuaranteePeriod},dOverDate={dOverDate},"
                            +
                            "iCost=iCost+{iCost},iUnitCost =(case when (iCurQuan+{iCurQuan}=0) then 0 else (iCost+{iCost})/(iCurQuan+{iCurQuan}) end) "
                            + "where cGUID={cGUID}");
            // Values follow the placeholder order in the SQL text, with qty and amount repeated
            // for the case expression, so editing the SQL requires reordering this array to match.
            urud.defineWithSqlDefinition(new Object[] { qty, proDate,
                    guaranteeDays, overDate, amount, qty, amount, qty,
                    curAccGuid });
            return urud.getUpdateEso();
        } else {
            // No matching row exists, so a new stock row is inserted with this line's signed
            // quantity and amount as its opening values.
            Crud crud = new Crud("ST_CurAccount");

            Map values = new HashMap();
            values.put("cGUID", SimpleKey.getInstance().genKey());
            values.put("cStoreGUID", storeGuid);
            values.put("cMatID", matGuid);
            values.put("cBatchGUID", batchGuid);
            // The main unit comes from tempMaterial, which doAccount has already pointed at this
            // line's material.
            values.put("cMUnitGUID", tempMaterial.getMainUnitGuid());
            values.put("iCurQuan", qty);
            // iUnitCost below divides this amount by qty with HALF_UP at the amount's scale, e.g.
            // 10.00 over 3 gives 3.33.
            values.put("iCost", amount);
            // 数量为 0 时单位成本取 0
            values.put("iUnitCost", qty.signum() == 0 ? BigDecimal.ZERO : amount.divide(qty, RoundingMode.HALF_UP));
            values.put("dOverDate", overDate);
            values.put("dProDate", proDate);
            values.put("iGuaranteePeriod", guaranteeDays);
            crud.defineValue(values);
            //反记账时，期初数不更新则应该报错
            if(!isReverse){
                // On reverse posting that has to insert a new row, no negative check is made, so
                // the insert proceeds even with a negative quantity.
                checkNegativeAmount(qty.doubleValue(), isReverse,cMatName,cMatCode);
            }
            return crud.getInsertEso();
        }
    }

    /**
     * Acts only when negative stock is forbidden and the resulting balance is below zero.
     */
    private void checkNegativeAmount(double quantity, boolean isReverse,String cMatName,String cMatCode) {
        if (canNegative == 0 && quantity < 0) {
            // Reverse posting fails when exactly one of the red and receive/send flags is 1;
            // forward posting fails when both are equal, e.g. forward with both flags 0 and a
            // balance of -2 raises the not-allowed error. Other combinations pass silently.
            if (isReverse && (this.iRedFlag==0&&this.iRsFlag==1||this.iRedFlag==1&&this.iRsFlag==0)) {
                throw new CodeException("ST.NO.STOCK.AMOUNT.TO.REVERSE",new String[]{cMatCode,cMatName});
            } else if(!isReverse&&(this.iRedFlag==0&&this.iRsFlag==0||this.iRedFlag==1&&this.iRsFlag==1)){
                throw new CodeException("ST.NOT.ALLOW_NEGATIVE_STOCK_AMOUNT",new String[]{cMatCode,cMatName});
            }
        }
    }

    /**
     * Reads the batch and overdue settings from tempMaterial, so it must run after tempMaterial
     * has been set to the current line's material; the error argument is that material's name.
     */
    private void checkBatchAndOverday(Boolean isInbound, String batchGuid,
            Date overDate) {
        if (tempMaterial.isBatchMgr() && StringUtils.isBlank(batchGuid)) {
            throw new CodeException("ST.BATCH.MGR.NEED.BATCHID", new String[]{tempMaterial.getMaterialName()});
        }
        if (tempMaterial.isOverDayMgr() && overDate == null) {
            throw new CodeException("ST.OVERDAY.MGR.NEED.OVERDAY", new String[]{tempMaterial.getMaterialName()});
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getMsg() {
        return msg;
    }

    @Override
    public void setValue(String key, String value) {
    }
}
