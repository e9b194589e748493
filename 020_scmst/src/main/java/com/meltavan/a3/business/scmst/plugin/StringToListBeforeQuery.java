/*
 * Before a query runs, links pairs of bus parameters configured through setValue("checkbox", ...).
 * In each pair, the map key is a list parameter and the map value is its companion string
 * parameter. For each pair, whichever side is filled is used to fill the other, and the SqlInfo
 * passes through unchanged.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.query.IBeforeQuery;
import com.meltavan.platform.util.CsUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.DataMsgBus;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**查询前参数转换
 *
 * 在查询前将配置的字段在逗号分隔字符串和列表两种形式之间互相转换
 *
 */
public class StringToListBeforeQuery extends SqlPlugin implements IBeforeQuery {
    /**
     * Null until a checkbox attribute is set; while null or empty, doBeforeQuery changes nothing.
     */
    private Map<String, String> map;

    /**doBeforeQuery事件
     *
     * 字符串参数有值时拆分为列表放入列表参数;<br>
     * 否则将列表参数用逗号合并后放入字符串参数（列表为空时为 null）<br>
     *
     */
    public SqlInfo doBeforeQuery(SqlInfo sqlInfo, DataMsgBus dmb) {
        if (map == null || map.isEmpty() || map.size() == 0) {
            return sqlInfo;
        } else {
            for (String key : map.keySet()) {
                String value = map.get(key);
                String dataSql = null;
                // A non-empty string parameter wins and overwrites the list parameter, even if a
                // list was also sent.
                if (dmb.getString(value) != null && !dmb.getString(value).equals("")) {
                    dmb.send(key, StringUtil.getList(dmb.getString(value)));
                } else {

                    List list = dmb.getList(key);
                    if (list != null && !list.isEmpty()) {
                        // A list of "a" and "b" becomes "a,b"; an absent or empty list sends null
                        // under the string name.
                        dataSql = StringUtils.join(list.toArray(), ',');
                    }
                    dmb.send(value, dataSql);
                }
            }
        }
        return sqlInfo;
    }
    /**方法重写
     * @param key attribute Name
     * @param value attribute value
     */
    public void setValue(String key, String value) {
        // The key is matched case-insensitively, each call replaces the whole map, and other keys
        // are ignored.
        if (key.equalsIgnoreCase("checkbox")) {
            // 有多选字段
            map = CsUtil.buildAttributeMap(value);
        }

    }

}
