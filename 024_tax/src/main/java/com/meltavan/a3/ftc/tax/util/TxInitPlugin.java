/*
 * Rebuilds the output VAT invoice header table and its line table with new column types, and
 * carries the existing rows over. doUpdate first picks a read path from whether EncryptUtil.init
 * throws. When the unique index on (cCode, cInvoiceCode) is absent, it removes duplicate headers
 * and orphan lines. It then loads every header and line into memory and groups each line under its
 * header by cHeadGUID. It drops and recreates both tables and the index, then hands the grouped
 * headers to EncryptUtil.betchSave; the load must finish before the drops, since the drops discard
 * the stored rows.
 */
package com.meltavan.a3.ftc.tax.util;

import com.meltavan.platform.a3.util.EncryptUtil;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.system.accounts.update.util.UpdateBusData;
import com.meltavan.platform.util.NoCaseProxyMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 销项发票表结构升级 UpdateBusData实现类
 *
 */
public class TxInitPlugin implements UpdateBusData {

    /**
     * Runs the whole upgrade in one call and returns null at its only return. Exceptions raised
     * after the init check by the queries, the grouping or the DDL are not caught and reach the
     * caller.
     */
    @Override
    public String doUpdate(DbSvr dbSvr) {
        // Set to true only when EncryptUtil.init throws. In that case the old columns are read
        // through DecryptByKey and the orphan-line delete goes through EncryptUtil.execute;
        // otherwise plain queries are used.
        boolean isEnableCert = false;
        try {
            EncryptUtil.init(dbSvr);
        } catch (Exception e) {
            // The exception is swallowed; its only effect is to select the decrypting paths below.
            isEnableCert = true;
        }
        //加索引前先删掉重复的数据
        Number x = dbSvr.getNumberResult("select 1 from sys.indexes where name = 'IDX_U_TX_OutputVATInvoice_cCode_cInvoiceCode' and object_name(object_id) = 'TX_OutputVATInvoice'");
        // The lookup gives 1 only when the unique index already exists. A null result (no row) or
        // any other value means the old table may still hold duplicate pairs, which the header
        // rebuild below must not carry over.
        if (x == null || x.intValue() != 1) {
            // Keeps one header per (cCode, cInvoiceCode) pair, the one with the smallest cGUID;
            // for example, rows A1 and B2 that share both codes leave only A1. GROUP BY puts NULLs
            // into one group, so headers with both keys NULL are also reduced to one.
            dbSvr.update("Delete From TX_OutputVATInvoice " +
                    "Where cGUID Not In " +
                    "(Select Min(cGUID) From TX_OutputVATInvoice Group By cCode,cInvoiceCode)");
            String sql = "";
            // Deletes lines whose header was just removed or never existed, so each remaining line
            // has a header to attach to when rows are grouped below.
            if(!isEnableCert)
                dbSvr.update("delete from TX_OutputVATInvoiceLine where cHeadGUID not in (select cGUID from TX_OutputVATInvoice)");
            else {
                // In this path cHeadGUID is stored encrypted, so it is decrypted and cast to
                // varchar before it is compared with header cGUID values, which are read as
                // stored.
                EncryptUtil.execute(dbSvr, new Eso("delete from TX_OutputVATInvoiceLine where cast(DecryptByKey(cHeadGUID) AS varchar) not in (select cGUID from TX_OutputVATInvoice)", null));
            }
        }
        //加索引前先删掉重复的数据 end

        //版本更新 修改数据类型 start
        StringBuffer masterSql = new StringBuffer();
        StringBuffer detailSql = new StringBuffer();
        // Each list receives one row map per table row; the grouping below treats the elements
        // only as Map.
        List masterList = new ArrayList<Map>();
        List detailList = new ArrayList<Map>();
        // The decrypting select names each column, so every encrypted column comes back as
        // decrypted text under its own name. cGUID, dInvoiceDate, cCode, cInvoiceCode and
        // cCustGUID are read as stored.
        if(isEnableCert){
            masterSql.append("select cGUID, ");
            masterSql.append("dInvoiceDate, ");
            masterSql.append("cast(DecryptByKey(iYear) AS varchar(max)) iYear, ");
            masterSql.append("cast(DecryptByKey(iMonth) AS varchar(max)) iMonth, ");
            masterSql.append("cCode, ");
            masterSql.append("cInvoiceCode, ");
            masterSql.append("cCustGUID, ");
            masterSql.append("cast(DecryptByKey(cCustTaxNo) AS varchar(max)) cCustTaxNo, ");
            masterSql.append("cast(DecryptByKey(iNTaxAmount) AS varchar(max)) iNTaxAmount, ");
            masterSql.append("cast(DecryptByKey(iTaxRate) AS varchar(max)) iTaxRate, ");
            masterSql.append("cast(DecryptByKey(iTaxAmount) AS varchar(max)) iTaxAmount, ");
            masterSql.append("cast(DecryptByKey(iTaxInvoCat) AS varchar(max)) iTaxInvoCat, ");
            masterSql.append("cast(DecryptByKey(iRedInvo) AS varchar(max)) iRedInvo, ");
            masterSql.append("cast(DecryptByKey(cSumOutVATID) AS varchar(max)) cSumOutVATID, ");
            masterSql.append("cast(DecryptByKey(iStatus) AS varchar(max)) iStatus, ");
            masterSql.append("cast(DecryptByKey(cBillCode) AS varchar(max)) cBillCode, ");
            masterSql.append("cast(DecryptByKey(iDataSource) AS varchar(max)) iDataSource, ");
            masterSql.append("cast(DecryptByKey(iMachineNo) AS varchar(max)) iMachineNo, ");
            masterSql.append("cast(DecryptByKey(iTaxMonth) AS varchar(max)) iTaxMonth, ");
            masterSql.append("cast(DecryptByKey(cCustName) AS varchar(max)) cCustName, ");
            masterSql.append("cast(DecryptByKey(cAddTel) AS varchar(max)) cAddTel, ");
            masterSql.append("cast(DecryptByKey(cAccount) AS varchar(max)) cAccount, ");
            masterSql.append("cast(DecryptByKey(cCreator) AS varchar(max)) cCreator, ");
            masterSql.append("cast(DecryptByKey(cChecker) AS varchar(max)) cChecker, ");
            masterSql.append("cast(DecryptByKey(cPayee) AS varchar(max)) cPayee, ");
            masterSql.append("cast(DecryptByKey(cSaBillCode) AS varchar(max)) cSaBillCode, ");
            masterSql.append("cast(DecryptByKey(iList) AS varchar(max)) iList, ");
            masterSql.append("cast(DecryptByKey(iRepair) AS varchar(max)) iRepair, ");
            masterSql.append("cast(DecryptByKey(iPrint) AS varchar(max)) iPrint, ");
            masterSql.append("cast(DecryptByKey(cRemark) AS varchar(max)) cRemark, ");
            masterSql.append("cast(DecryptByKey(cTimeStamp) AS varchar(max)) cTimeStamp ");
            masterSql.append("from TX_OutputVATInvoice");

            // For lines only cGUID is read as stored; cHeadGUID is decrypted so it can be matched
            // against header cGUID values when grouping.
            detailSql.append("select cGUID, ");
            detailSql.append("cast(DecryptByKey(cHeadGUID) AS varchar(max)) cHeadGUID, ");
            detailSql.append("cast(DecryptByKey(iNumber) AS varchar(max)) iNumber, ");
            detailSql.append("cast(DecryptByKey(iLineType) AS varchar(max)) iLineType, ");
            detailSql.append("cast(DecryptByKey(iAMT) AS varchar(max)) iAMT, ");
            detailSql.append("cast(DecryptByKey(iAMT_discount) AS varchar(max)) iAMT_discount, ");
            detailSql.append("cast(DecryptByKey(iTaxRate) AS varchar(max)) iTaxRate, ");
            detailSql.append("cast(DecryptByKey(iTax) AS varchar(max)) iTax, ");
            detailSql.append("cast(DecryptByKey(iTax_discount) AS varchar(max)) iTax_discount, ");
            detailSql.append("cast(DecryptByKey(iTotal) AS varchar(max)) iTotal, ");
            detailSql.append("cast(DecryptByKey(iTotal_discount) AS varchar(max)) iTotal_discount, ");
            detailSql.append("cast(DecryptByKey(cMatGUID) AS varchar(max)) cMatGUID, ");
            detailSql.append("cast(DecryptByKey(cMatCode) AS varchar(max)) cMatCode, ");
            detailSql.append("cast(DecryptByKey(cMatName) AS varchar(max)) cMatName, ");
            detailSql.append("cast(DecryptByKey(cSpec) AS varchar(max)) cSpec, ");
            detailSql.append("cast(DecryptByKey(cUnitName) AS varchar(max)) cUnitName, ");
            detailSql.append("cast(DecryptByKey(iQTY) AS varchar(max)) iQTY, ");
            detailSql.append("cast(DecryptByKey(iPrice) AS varchar(max)) iPrice, ");
            detailSql.append("cast(DecryptByKey(iTaxPrice) AS varchar(max)) iTaxPrice, ");
            detailSql.append("cast(DecryptByKey(iTaxFlag) AS varchar(max)) iTaxFlag, ");
            detailSql.append("cast(DecryptByKey(iDisGUID) AS varchar(max)) iDisGUID, ");
            detailSql.append("cast(DecryptByKey(iDataSource) AS varchar(max)) iDataSource, ");
            detailSql.append("cast(DecryptByKey(iQTYPrcs) AS varchar(max)) iQTYPrcs, ");
            detailSql.append("cast(DecryptByKey(iPricePrcs) AS varchar(max)) iPricePrcs, ");
            detailSql.append("cast(DecryptByKey(iTaxPricePrcs) AS varchar(max)) iTaxPricePrcs, ");
            detailSql.append("cast(DecryptByKey(cTimeStamp) AS varchar(max)) cTimeStamp ");
            detailSql.append("from TX_OutputVATInvoiceLine");

            // Every header and every line is loaded with no filter or paging, so memory use grows
            // with table size. These lists are the only copy of the rows carried across the drops
            // below.
            masterList = EncryptUtil.queryByObj(dbSvr, masterSql.toString(), new Object[0]);
            detailList = EncryptUtil.queryByObj(dbSvr, detailSql.toString(), new Object[0]);
        }
        else{
            // Without decryption every column is read as stored, under the names the old tables
            // use.
            masterSql.append("select * from TX_OutputVATInvoice");
            detailSql.append("select * from TX_OutputVATInvoiceLine");
            masterList = dbSvr.getListResult(masterSql.toString(), new Object[0]);
            detailList = dbSvr.getListResult(detailSql.toString(), new Object[0]);
        }

        // Keyed by the header cGUID string. Lookups use lower-case keys such as cguid and
        // cheadguid against columns declared as cGUID and cHeadGUID, and rely on the wrapper to
        // match them.
        Map<String, NoCaseProxyMap> map = new HashMap<String, NoCaseProxyMap>();
        for (Map m : (List<Map>) masterList) {
            NoCaseProxyMap master = new NoCaseProxyMap(m);
            // Each header gets an empty list before any line is read, so a header with no lines
            // still carries an empty list into betchSave.
            master.put("list", new ArrayList<NoCaseProxyMap>());
            // A null cguid makes toString throw here.
            map.put(master.get("cguid").toString(), master);
        }
        // Each line is appended to the list of the header whose cGUID equals its cHeadGUID. A null
        // cheadguid, or one with no loaded header, makes this lookup chain throw; orphan lines are
        // removed above only when the index was missing.
        for (Map m : (List<Map>) detailList) {
            NoCaseProxyMap detail = new NoCaseProxyMap(m);
            ((List) map.get(detail.get("cheadguid").toString()).get("list")).add(detail);
        }

        // Dropping discards the old header rows and their column types; from here until betchSave
        // the data exists only in map.
        dbSvr.update(new StringBuffer("DROP TABLE [dbo].[TX_OutputVATInvoice] ").toString());

        // The new header table stores cCustTaxNo, iNTaxAmount, iTaxRate, iTaxAmount and cCustName
        // as varbinary(max) and gives the other columns plain types such as smallint and varchar.
        // cGUID and cCustGUID are NOT NULL, so the table cannot hold a header with either one
        // null.
        StringBuffer masterTable = new StringBuffer();
        masterTable.append("CREATE TABLE [dbo].[TX_OutputVATInvoice] ( ");
        masterTable.append(" [cGUID] varchar(18) COLLATE Chinese_PRC_CI_AS NOT NULL, ");
        masterTable.append(" [dInvoiceDate] datetime NULL, ");
        masterTable.append(" [iYear] smallint NULL, ");
        masterTable.append(" [iMonth] smallint NULL, ");
        masterTable.append(" [cCode] varchar(100) COLLATE Chinese_PRC_CI_AS NULL, ");
        masterTable.append(" [cInvoiceCode] varchar(100) COLLATE Chinese_PRC_CI_AS NULL, ");
        masterTable.append(" [cCustGUID] varchar(18) COLLATE Chinese_PRC_CI_AS NOT NULL, ");
        masterTable.append(" [cCustTaxNo] varbinary(max) NULL, ");
        masterTable.append(" [iNTaxAmount] varbinary(max) NULL, ");
        masterTable.append(" [iTaxRate] varbinary(max) NULL, ");
        masterTable.append(" [iTaxAmount] varbinary(max) NULL, ");
        masterTable.append(" [iTaxInvoCat] smallint NULL, ");
        masterTable.append(" [iRedInvo] smallint NULL, ");
        masterTable.append(" [cSumOutVATID] varchar(18) COLLATE Chinese_PRC_CI_AS NULL, ");
        masterTable.append(" [iStatus] smallint NULL, ");
        masterTable.append(" [cBillCode] varchar(50) COLLATE Chinese_PRC_CI_AS NULL, ");
        masterTable.append(" [iDataSource] smallint NULL, ");
        masterTable.append(" [iMachineNo] smallint NULL, ");
        masterTable.append(" [iTaxMonth] smallint NULL, ");
        masterTable.append(" [cCustName] varbinary(max) NULL, ");
        masterTable.append(" [cAddTel] varchar(300) COLLATE Chinese_PRC_CI_AS NULL, ");
        masterTable.append(" [cAccount] varchar(200) COLLATE Chinese_PRC_CI_AS NULL, ");
        masterTable.append(" [cCreator] varchar(50) COLLATE Chinese_PRC_CI_AS NULL, ");
        masterTable.append(" [cChecker] varchar(50) COLLATE Chinese_PRC_CI_AS NULL, ");
        masterTable.append(" [cPayee] varchar(50) COLLATE Chinese_PRC_CI_AS NULL, ");
        masterTable.append(" [cSaBillCode] varchar(50) COLLATE Chinese_PRC_CI_AS NULL, ");
        masterTable.append(" [iList] smallint NULL, ");
        masterTable.append(" [iRepair] smallint NULL, ");
        masterTable.append(" [iPrint] smallint NULL, ");
        masterTable.append(" [cRemark] varchar(255) COLLATE Chinese_PRC_CI_AS NULL, ");
        masterTable.append(" [cTimeStamp] varchar(18) COLLATE Chinese_PRC_CI_AS NULL, ");
        // cGUID is the clustered primary key; the map keyed on cGUID already holds at most one
        // header per value.
        masterTable.append(" CONSTRAINT [PK_TX_OutputVATInvoice] PRIMARY KEY CLUSTERED ([cGUID])) ");
        dbSvr.update(masterTable.toString());

        // Unique on (cCode, cInvoiceCode) with IGNORE_DUP_KEY off, so an insert that repeats a
        // pair is rejected with an error rather than skipped. The duplicate removal above is there
        // so the carried-over rows fit this rule, and this index is what the sys.indexes check
        // finds on a later run.
        String index = "CREATE UNIQUE NONCLUSTERED INDEX [IDX_U_TX_OutputVATInvoice_cCode_cInvoiceCode] ON [dbo].[TX_OutputVATInvoice] ([cCode], [cInvoiceCode]) WITH ( PAD_INDEX = OFF, IGNORE_DUP_KEY = OFF, DROP_EXISTING = OFF, STATISTICS_NORECOMPUTE = OFF, SORT_IN_TEMPDB = OFF, ONLINE = OFF, ALLOW_ROW_LOCKS = ON, ALLOW_PAGE_LOCKS = ON) ON [PRIMARY]";
        dbSvr.update(index);

        // The line table is dropped only after the header table and its index exist again; its
        // rows are already held in the header lists.
        StringBuffer deletDetail = new StringBuffer();
        deletDetail.append(" DROP TABLE [dbo].[TX_OutputVATInvoiceLine] ");
        dbSvr.update(deletDetail.toString());

        // Line amounts, tax rate, quantities, prices and the material code, name and spec become
        // varbinary(max). cHeadGUID is NOT NULL and stays varchar(18), the same type as the header
        // cGUID.
        StringBuffer detailTable = new StringBuffer();
        detailTable.append(" CREATE TABLE [dbo].[TX_OutputVATInvoiceLine] ( ");
        detailTable.append(" [cGUID] varchar(18) COLLATE Chinese_PRC_CI_AS NOT NULL, ");
        detailTable.append(" [cHeadGUID] varchar(18) COLLATE Chinese_PRC_CI_AS NOT NULL, ");
        detailTable.append(" [iNumber] smallint NULL, ");
        detailTable.append(" [iLineType] smallint NULL, ");
        detailTable.append(" [iAMT] varbinary(max) NULL, ");
        detailTable.append(" [iAMT_discount] varbinary(max) NULL, ");
        detailTable.append(" [iTaxRate] varbinary(max) NULL, ");
        detailTable.append(" [iTax] varbinary(max) NULL, ");
        detailTable.append(" [iTax_discount] varbinary(max) NULL, ");
        detailTable.append(" [iTotal] varbinary(max) NULL, ");
        detailTable.append(" [iTotal_discount] varbinary(max) NULL, ");
        detailTable.append(" [cMatGUID] varchar(18) COLLATE Chinese_PRC_CI_AS NULL, ");
        detailTable.append(" [cMatCode] varbinary(max) NULL, ");
        detailTable.append(" [cMatName] varbinary(max) NULL, ");
        detailTable.append(" [cSpec] varbinary(max) NULL, ");
        detailTable.append(" [cUnitName] varchar(100) COLLATE Chinese_PRC_CI_AS NULL, ");
        detailTable.append(" [iQTY] varbinary(max) NULL, ");
        detailTable.append(" [iPrice] varbinary(max) NULL, ");
        detailTable.append(" [iTaxPrice] varbinary(max) NULL, ");
        detailTable.append(" [iTaxFlag] smallint NULL, ");
        detailTable.append(" [iDisGUID] varchar(18) COLLATE Chinese_PRC_CI_AS NULL, ");
        detailTable.append(" [iDataSource] smallint NULL, ");
        detailTable.append(" [iQTYPrcs] smallint NULL, ");
        detailTable.append(" [iPricePrcs] smallint NULL, ");
        detailTable.append(" [iTaxPricePrcs] smallint NULL, ");
        detailTable.append(" [cTimeStamp] varchar(18) COLLATE Chinese_PRC_CI_AS NULL, ");
        // Unlike in the header table, the line primary key on cGUID is nonclustered.
        detailTable.append(" CONSTRAINT [PK_TX_OutputVATInvoiceLine] PRIMARY KEY NONCLUSTERED ([cGUID]))");
        dbSvr.update(detailTable.toString());

        // Copies the header maps out of the HashMap, so the save order follows HashMap iteration,
        // not the order in which rows were read.
        List vatInvoiceList = new ArrayList();
        for (String key : map.keySet()) {
            vatInvoiceList.add(map.get(key));
        }
        // Only the header list is passed; lines reach betchSave only through each header's list
        // entry, together with the two table names.
        EncryptUtil.betchSave(dbSvr, vatInvoiceList, "TX_OutputVATInvoice", "TX_OutputVATInvoiceLine");

        // 版本更新 修改数据类型 end
        return null;
    }
}
