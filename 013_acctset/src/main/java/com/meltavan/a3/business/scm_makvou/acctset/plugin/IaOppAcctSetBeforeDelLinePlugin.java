/*
 * Guards deleting a row by comparing the row's cTimeStamp with the one stored for its cGUID
 * through the oppAcctSet check query. It rejects the delete with delTimeStamp on mismatch or when
 * nothing is stored, and rows without a timestamp pass unchecked.
 */
package com.meltavan.a3.business.scm_makvou.acctset.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import org.apache.commons.lang.StringUtils;

/**
 * @Description：删除过滤的提交插件 
 */
public class IaOppAcctSetBeforeDelLinePlugin extends SqlPlugin implements
		SubmitListener {

	@Override
	public void setValue(String pname, String pvalue) {
	}

	/**
	 * 过滤：有时间戳和无时间戳的问题
	 */
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus dmb) {
		// 如果当前行没有时间戳，那么无法比较是否存盘太老旧的数据，所以不控制
		if (dmb.getValue("cTimeStamp") == null
				|| StringUtils.isBlank(dmb.getString("cTimeStamp"))) {
			return;
		}
		// 有时间戳存在的情况下，判断时间戳是否相同，不相同的情况抛出异常
		DbSvr db = this.getDbService();
		String sql = db.queryForString(
				"business_a3scm_makVou_oppAcctSet.checkTimeStamp",
				new Object[] { dmb.getString("cGUID") });
		// The comparison ignores case. A null result, as when no stored row matches the cGUID,
		// counts as a mismatch.
		if (sql == null || !sql.equalsIgnoreCase(dmb.getString("cTimeStamp"))) {
			// 数据时间戳不同，数据已被修改
			throw new CodeException(
					"business_a3scm_makVou_acctSet.delTimeStamp");
		}
	}

}
