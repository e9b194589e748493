/*
 * Opens and selects the tree node of a material, supplier or customer record in a client-side tree
 * widget. doSubmitAction picks two named SQL statements and a widget expression from "type" and
 * "curTab". It looks up the record's node code and builds the slash path of its ancestors with the
 * recursive getPath. It then sends script calling expandNode with the path and selectNode with the
 * code. Every value placed in that script passes through escapeJsString.
 */
package com.meltavan.a3.business.commonquery.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;
import java.util.Map;

public class ReturnTreePathPlugin extends SqlPlugin implements SubmitListener {
	private String getFullPath(String nodeID, String sqlID) {
		// getPath yields "/01/0102" for a node 0102 under 01, so the result here is
		// "000000/01/0102", with no slash before the root code.
		return "000000" + getPath(nodeID, sqlID);
	}
	
    /**
     * Runs sqlID with nodeID and reads columns p and code from the first row. It recurses on p
     * until p equals "000000", ignoring case, so ancestors come first: node 0102 with p 01, and 01
     * with p 000000, gives "/01/0102". No row yields an empty string.
     */
    public static String getPath(String nodeID, String sqlID) {
        DbSvr db = DbSvr.getDbService(null);
        StringBuffer path = new StringBuffer();

        List childrenList = db.queryForList(sqlID, new Object[] { nodeID });
        if ((childrenList != null) && (!childrenList.isEmpty())) {
            Map curNodeMap = (Map) childrenList.get(0);
            if (!"000000".equalsIgnoreCase(curNodeMap.get("p").toString())) {
                path.append(getPath(curNodeMap.get("p").toString(), sqlID));
            }
            path.append("/" + curNodeMap.get("code").toString());
        }
        return path.toString();
    }


	@Override
	public void setValue(String name, String value) {
	}


	@Override
	public void doSubmitAction(AbstractForm view, DataMsgBus msgBus) {
		String cGUID = msgBus.getString("cguid");
		String type = msgBus.getString("type");
		// curTab must be present in the bus, because its value is converted with toString.
		String curTab = msgBus.getValue("curTab").toString();
		String sql_ = "";
		String sql__ = "";
		String tree = "";
		// Any type other than mat or sup, including null, falls through to the customer
		// statements; tab Table1 targets tree index 1, any other tab index 0.
		if(type!=null&&type.equalsIgnoreCase("mat")){
			sql_ = "business_a3scm_commonquery_util.getMatGUID";
			sql__ = "business_a3scm_commonquery_util.getMatTree";
			if("Table1".equals(curTab)){
				tree = "PT.wid('matTree1')";
			}else{
				tree = "PT.wid('matTree0')";
			}
		}else if (type!=null&&type.equalsIgnoreCase("sup")) {
			sql_ = "business_a3scm_commonquery_util.getSupGUID";
			sql__ = "business_a3scm_commonquery_util.getSupTree";
			if("Table1".equals(curTab)){
				tree = "PT.wid('supTree1')";
			}else{
				tree = "PT.wid('supTree0')";
			}
		}else{
			sql_ = "business_a3scm_commonquery_util.getCusGUID";
			sql__ = "business_a3scm_commonquery_util.getCusTree";
			if("Table1".equals(curTab)){
				tree = "PT.wid('cusTree1')";
			}else{
				tree = "PT.wid('cusTree0')";
			}
		}
		
        // Only with a cguid does the view get the "show" update and the script; expandNode runs
        // before selectNode in the same script string.
        if (cGUID != null) {
            String code = getDbService().queryForString(sql_, new Object[] { cGUID });
            String strcode = getFullPath(code, sql__);
            String js = tree + ".expandNode('" + escapeJsString(strcode) + "');";
            String js2 = tree + ".selectNode('" + escapeJsString(code) + "');";
            view.updateWidgetValue("show", "close");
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
