/*
 * Rebuilds the payment record of retail documents after an import finishes. Distinct header keys
 * are first gathered from the imported line keys. Then, for each header, the old payment lines are
 * deleted, the line totals are summed and stored on the header, and a single payment line carrying
 * that sum is inserted. Deleting before inserting leaves exactly one payment line per header, even
 * on a rerun.
 */
package com.meltavan.a3.business.retail.util;

import com.meltavan.importer.abstracts.DataPostProcessable;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.util.CollectionUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs as an import post-processing hook through DataPostProcessable.
 */
public class ImportForRetailPay implements DataPostProcessable {
    /**
     * Each element of list is taken as a line key via toString, so an empty list does nothing.
     */
    @Override
    public void afterFinish(List<String> list) {
        //获取数据库服务
        DbSvr dbService = DbSvr.getDbService(null);
        //缓存零售单据头表主键集合用，避免重复处理
        Set<String> set = new HashSet<String>();
        //循环处理所有零售单据
        for (Object lineGUID : list) {
            //获取零售单据明细行主键
            String mkeyLine = lineGUID.toString();
            //获取零售单据单据头表主键
            String headGUID = (String) dbService.getStringResult("select cHeadGUID from ST_StkRecordLine where cGUID = ?", new Object[]{mkeyLine});
            // The set collapses lines that share a header, so each header is rebuilt once; its
            // iteration order is unspecified.
            set.add(headGUID);
        }
        //处理所有零售单据
        for (Object headGUID : set) {
            //获取零售单据单据头表主键
            String mkeyHead = headGUID.toString();
            //创建删除当前零售单据对应的所有的付款信息对象
            Crud crud = new Crud("ST_StkRecordPayLine");
            // Matching on cHeadGUID removes every existing payment line of this header.
            crud.defineCondition("cHeadGUID", new Object[]{mkeyHead});
            Eso e = crud.getDeleteEso();
            //删除当前零售单据对应的所有的付款信息对象
            DbSvr.getDbService(null).execute(e);

            //获取零售单据表中cPaySettleTypeGUID，cPayBankActNub，cPayNoteNub的值
            List<Map<String, Object>> lsResult = null;
            // Only the first row is read, so the header row for mkeyHead must exist.
            lsResult = (List<Map<String, Object>>) dbService.getListResult("select cPaySettleTypeGUID,cPayBankActNub,cPayNoteNub from ST_StkRecord where cGUID = ?", new Object[]{mkeyHead});
            //cPaySettleTypeGUID为空时取空字符串，当NVL使用
            String cPaySettleTypeGUID = CollectionUtil.getStringFromMap(lsResult.get(0), "cPaySettleTypeGUID") == null ? "" : CollectionUtil.getStringFromMap(lsResult.get(0), "cPaySettleTypeGUID");
            //cPayBankActNub为空时取空字符串，当NVL使用
            String cPayBankActNub = CollectionUtil.getStringFromMap(lsResult.get(0), "cPayBankActNub") == null ? "" : CollectionUtil.getStringFromMap(lsResult.get(0), "cPayBankActNub");
            //cPayNoteNub为空时取空字符串，当NVL使用
            String cPayNoteNub = CollectionUtil.getStringFromMap(lsResult.get(0), "cPayNoteNub") == null ? "" : CollectionUtil.getStringFromMap(lsResult.get(0), "cPayNoteNub");
            //计算应付金额总额
            String iPaymentTotal_F = (String) dbService.getStringResult("select sum(sl.iTotal) from ST_StkRecord s left join ST_StkRecordLine sl on s.cGUID = sl.cHeadGUID where s.cGUID = ?", new Object[]{mkeyHead});
            //使用SQL计算总额时，当金额为0元（金额是Decimal类型，带有小数点），得到一个特殊值的数字0.000000000
            if ("0E-9".equals(iPaymentTotal_F)) {
                //把0.000000000当作0
                iPaymentTotal_F = "0";
            }
            //更新ST_StkRecord中iPaymentTotal_F值
            dbService.update("update ST_StkRecord set iPaymentTotal_F = ? where cGUID = ?", new Object[]{iPaymentTotal_F, mkeyHead});
            //创建零售单据付款信息的对象
            Crud crud1 = new Crud("ST_StkRecordPayLine");
            //设置零售单据付款信息的属性值
            crud1.define("cGUID;cHeadGUID;iNumber;cSettleTypeGUID;iAMT;cPayBankActNub;cPayNoteNub;cTimeStamp", new Object[]{SimpleKey.getInstance().genKey(null),
                    mkeyHead,
                    "1",
                    cPaySettleTypeGUID,
                    iPaymentTotal_F,
                    cPayBankActNub,
                    cPayNoteNub,
                    SimpleKey.getInstance().genKey(null)});
            // With lines of 30 and 20, the header gets 50 and one payment line numbered 1 with
            // iAMT 50; cGUID and cTimeStamp each get a fresh key.
            Eso e1 = crud1.getInsertEso();
            //执行Insert操作
            DbSvr.getDbService(null).execute(e1);
        }

    }
}
