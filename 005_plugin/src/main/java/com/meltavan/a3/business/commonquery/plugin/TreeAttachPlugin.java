/*
 * Opens and selects a customer class node in the tree held by window.tree1_tree. The bus value
 * "cguid" is used directly as the node ID. getPath builds the node's ancestor path from
 * CM_CustomerClass parent links, and the script calls expandNode on that path and selectNode on
 * the ID, both escaped.
 */
package com.meltavan.a3.business.commonquery.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;
import java.util.Map;

/**
 * 客户档案查询界面定位树结点
 */
public class TreeAttachPlugin extends SqlPlugin implements SubmitListener {
	/**
	 * 获取完整的树结点路径 结点编码以“/”形式存在
	 * 
	 * @param code
	 */
	private String getFullPath(String code) {
		// For a class B whose parent A sits under root 000000, getPath gives "/A/B" and this
		// returns "/000000/A/B".
		return "/000000" + getPath(code);
	}
	
	/**
	 * 根据结点编码获取路径
	 * 
	 * @param cGUID
	 *            结点编码
	 */
    public static String getPath(String cGUID) {
        DbSvr db = DbSvr.getDbService(null);
        StringBuffer path = new StringBuffer();

        List childrenList = db.getListResult("select * from CM_CustomerClass where cGUID = ?", new Object[] { cGUID });
        if ((childrenList != null) && (!childrenList.isEmpty())) {
            Map curNodeMap = (Map) childrenList.get(0);
            // Recursion stops at a parent ID of "000000", ignoring case; each level appends its
            // own cGUID after its ancestors.
            if (!"000000".equalsIgnoreCase(curNodeMap.get("cParentID").toString())) {
                path.append(getPath(curNodeMap.get("cParentID").toString()));
            }
            path.append("/" + curNodeMap.get("cGUID").toString());
        }
        return path.toString();
    }


	@Override
	public void setValue(String name, String value) {
	}


	@Override
	public void doSubmitAction(AbstractForm view, DataMsgBus msgBus) {
		String cGUID = msgBus.getString("cguid");
        if (cGUID != null) {
            // The incoming ID serves directly as the node code, with no lookup.
            String code = cGUID;
            String strcode = getFullPath(code);
            String tree="window.tree1_tree";
            String js = tree + ".expandNode('" + escapeJsString(strcode) + "');";
            String js2 = tree + ".selectNode('" + escapeJsString(code) + "');";
            view.executeJs(js+js2);
        }
	
    }

	private static String escapeJsString(String s) {
		if (s == null) {
			return String.valueOf(s);
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
					|| c < 0x20 || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
