/*
 * Copies the users of an external business system into a configurable table when a form is
 * submitted. setValue stores the target table name. doSubmitAction loads the Co_ExSys record whose
 * cGUID comes from the bus and stops when its iSync is "0". It then splits the bus's "result" text
 * into user maps and passes them to dataToDB. dataToDB matches each map against existing users
 * from getcCodeTocGUID, then batch-inserts new users and batch-updates the code and name of known
 * ones through DbUtil. The private helpers open ODBC connections under the bus's "fp" path and
 * read code/name rows from two tables, closing the connection they are given.
 */
package com.meltavan.a3.ftc.tax.convertxml.plugin;

import com.meltavan.a3.ftc.tax.convertxml.util.DbUtil;
import com.meltavan.a3.ftc.tax.convertxml.util.JdbcUtil;
import com.meltavan.a3.ftc.tax.convertxml.util.UserUtil;
import com.meltavan.a3.ftc.tax.convertxml.util.XmlUtil;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.busutil.ApUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能描述：同步用户配置参数
 * 
 */
public class SynUserPlugin extends SqlPlugin  implements SubmitListener{

    /**
     * Target table for DbUtil's batch writes. It stays null until setValue gets a non-blank
     * "tableName", and DbUtil's batch methods return without writing while it is null.
     */
    private String tableName = null;

    @Override
    public void setValue(String name,String value) {
        // A blank value is ignored, so it never overwrites a table name set earlier.
        if (StringUtil.isBlank(value)) {
            return;
        }
        // Only ASCII spaces are removed, so " T_USER " is stored as "T_USER"; tabs would remain.
        value = value.replaceAll(" ", "");
        // The setting name is matched ignoring case; every other setting name is ignored.
        if("tableName".equalsIgnoreCase(name)){
            tableName = value;
        }
    }

    /**
     * 根据选择的系统，同步相应的用户到配置表
     */
    @Override
    public void doSubmitAction(AbstractForm form, DataMsgBus dataMsgBus) {

        DbSvr dbSvr = getDbService();
        // The main Co_ExSys record selected by the submitted cGUID supplies iSync, cCode and cName
        // for the rest of the submit.
        Map sysConfig = ApUtil.loadMain("Co_ExSys", "cGUID", dataMsgBus.getString("cGUID"));
        //获取系统配置项
        String iSync = CollectionUtil.getStringFromMap(sysConfig, "iSync");
        String sysCode = CollectionUtil.getStringFromMap(sysConfig, "cCode");
        String cName = CollectionUtil.getStringFromMap(sysConfig, "cName");
        // Only the exact value "0" blocks the sync; a blank or any other value lets it run. cName
        // is passed as the message parameter.
        if(StringUtil.isNotBlank(iSync) && "0".equals(iSync)){
            throw new CodeException("a3tax_taxuser.iSync",new String[] { cName});
        }

        //从界面获取到同步出来到原始数据
        String sourceData = dataMsgBus.getString("result");
        // The submitted "result" text is split on "#" into one map per user; dataToDB reads cCode
        // from each map and later writes cCode and cName.
        List<Map> sourceList = UserUtil.dissemStr(sourceData, "#");
        // An empty parse result aborts before anything is written.
        if (XmlUtil.isNaN(sourceList)) {
            throw new BusinessException("同步数据查询结果集为空");
        }
        //将原始数据同步到用户表
        dataToDB(form, dbSvr, sourceList, sysConfig, dataMsgBus);
    }

    /**
     * 原始比对数据同步到税务用户表
     * <pre>
     *      数据库中不存在的用户，插入用户表
     *      数据库中已存在的用户，更新代码和名称
     * </pre>
     * @param form
     * @param dbSvr
     * @param sourceList
     * @param sysConfig
     * @param dataMsgBus
     */
    private void dataToDB(AbstractForm form, DbSvr dbSvr,
            List<Map> sourceList, Map sysConfig, DataMsgBus dataMsgBus) {
        //获取业务系统配置项
        String cGUID = CollectionUtil.getStringFromMap(sysConfig,"cGUID");
        // The system code is put in front of every user code to build lookup keys, so it must
        // match the key form returned by getcCodeTocGUID.
        String cCode = CollectionUtil.getStringFromMap(sysConfig,"cCode");
        Map<String,String> alreadyHasData = getcCodeTocGUID(dbSvr,sysConfig);//数据库中已存在的记录

        //保存需要进行插入和更新操作的数据纪录
        List<Map> insertList = new ArrayList<Map>();
        List<Map> updateList = new ArrayList<Map>();

        String codeOfsource = null; //比对程序中的用户代码,
        Map item = null;    //比对程序中的比对记录
        // Example: system code "S1" and user code "u01" give the key "S1u01". If that key exists,
        // the map goes to the update list with the stored cGUID; otherwise it gets a new cGUID and
        // goes to the insert list.
        for (int i = 0; i < sourceList.size(); i++) {
            item = sourceList.get(i);
            codeOfsource = CollectionUtil.getStringFromMap(item, "cCode");
            String code = cCode + codeOfsource;
            /**        ###################插入新记录操作############################*/
            if (!alreadyHasData.containsKey(code)) {
                // The source maps are changed in place, so the caller's list entries also receive
                // cGUID, iStatus and cExSysGUID.
                item.put("cGUID", SimpleKey.getInstance().genKey());//重新生成新的用户主键
                item.put("iStatus", "1");    //用户状态 修改为启用状态
                item.put("cExSysGUID", cGUID);    //所属业务系统
                insertList.add(item);
                continue;
            }

            /**        ###################修改旧记录操作############################*/
            item.put("cGUID", alreadyHasData.get(code)); //获取原有到数据库中guid
            updateList.add(item);
        }

        if (!XmlUtil.isNaN(insertList)) {
            DbUtil.batchInsert(dbSvr, tableName, insertList, "");
        }
        if (!XmlUtil.isNaN(updateList)) {
            // This runs "update <tableName> set cCode=?,cName=? where cGUID=?" as one batch with
            // one execution per map.
            DbUtil.batchUpdate(dbSvr, tableName, updateList, new Object[] { "cCode", "cName" }, new Object[] { "cGUID" }, "");
        }

        //同步标记为1时，不再提示同步结果
        String flag = dataMsgBus.getString("flag");
        // A flag of exactly "1" suppresses the result message; the data is already written at this
        // point.
        if(StringUtil.isNotBlank(flag) && "1".equals(flag)){
            return;
        }
        // The count is every processed map, not the rows the database changed. For example, 3 new
        // and 2 existing users report 5.
        int successCount = insertList.size() + updateList.size();
        form.sendMessage("成功同步" + CollectionUtil.getStringFromMap(sysConfig, "cName") +  successCount + "条记录");
    }

    /**
     * 从数据库中获取相应业务系统 用户代码和名称与主键的映射，以供网报平台和业务系统比对
     * @param dbSvr
     * @param sysConfig
     * @return   Map <key-webSysCode-userCode-value-GUID>
     */
    public Map<String,String> getcCodeTocGUID(DbSvr dbSvr,Map sysConfig){
        DataMsgBus bus = new DataMsgBus();
        bus.send("cExSysGUID", CollectionUtil.getStringFromMap(sysConfig, "cGUID"));
        List<Map> list= dbSvr.queryForList("a3tax_weblistuser_util.userInfo",bus);
        // Rows are keyed by webSysCode and userCode, with usercGUID as the value; dataToDB looks
        // them up as system code followed by user code.
        return XmlUtil.listToMap2(list, new String []{"webSysCode","userCode"}, new String[]{"usercGUID"});
    }

    private Connection getConnForAccess(DataMsgBus dataMsgBus) {
        // "fp" is joined to the file name with no separator, so it must already end in one.
        final String URL = dataMsgBus.getString("fp") + "RzNSR9x.mdb";
        Connection conn = JdbcUtil
				.getConn("jdbc:odbc:driver={Microsoft Access Driver (*.mdb)};DBQ=" + URL, "admin", "<ACCESS_DB_PASSWORD>");
        return conn;
    }

    private Connection getConnForParadox(DataMsgBus dataMsgBus) {
        final String SY = "\\DATABASE\\DEFAULT\\";
        final String FILE = dataMsgBus.getString("fp") + SY;
        // DefaultDir and Dbq both point at the WORK folder under fp + "\DATABASE\DEFAULT\".
        final String URL = "jdbc:odbc:driver={Microsoft Paradox Driver (*.db )};" + "DriverID=538;Fil=Paradox 5.x;"
                + "DefaultDir=" + FILE + "WORK;" + "Dbq=" + FILE + "WORK;" + "CollatingSequence=ASCII";
        Connection conn = JdbcUtil.getConn(URL, "admin", "<PARADOX_DB_PASSWORD>");
        return conn;
    }

    /**
     * Each row becomes a map with cCode from YHDM and cName from YHXM. A SQLException is printed
     * and whatever was read so far is returned. The finally block closes the passed connection, so
     * it cannot be reused.
     */
    private List<Map> getUserForAcccess(Connection conn) {
        final String sql = "select * from " + "RZ_CZY_XX";
        Statement st = null;
        ResultSet rs = null;
        List<Map> list = new ArrayList<Map>();
        try {
            st = conn.createStatement();
            rs = st.executeQuery(sql);

            while (rs.next()) {
                Map tem = new HashMap();
                tem.put("cCode", rs.getString("YHDM")); //用户代码
                tem.put("cName", rs.getString("YHXM")); //用户名称
                list.add(tem);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            JdbcUtil.close(rs);
            JdbcUtil.close(st);
            JdbcUtil.close(conn);
        }
        return list;
    }

    private List<Map> getUserForParadox(Connection conn) {
        // Works like getUserForAcccess against this table. The two mapped columns become cCode and
        // cName, and the passed connection is closed afterwards.
        final String sql = "select * from " + "操作员" + " ";
        Statement st = null;
        ResultSet rs = null;
        List<Map> list = new ArrayList<Map>();
        try {
            st = conn.createStatement();
            rs = st.executeQuery(sql);

            while (rs.next()) {
                Map tem = new HashMap();
                tem.put("cCode", rs.getString("身份")); //用户代码
                tem.put("cName", rs.getString("名称")); //用户名称
                list.add(tem);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            JdbcUtil.close(rs);
            JdbcUtil.close(st);
            JdbcUtil.close(conn);
        }
        return list;
    }
}
