/*
 * Copies prices onto the lines of a stock transfer document and records, in CO_RelationDetail,
 * which warehouse receipt or issue document supplied them. An instance is bound to one warehouse
 * document cGUID and one DbSvr. On write, transfer lines and price rows are each fetched by
 * configured SQL ids and matched on a shared "flag" value. Each matched line is updated and gets
 * one relation insert. On undo, two configured statements clear the prices and delete the relation
 * rows.
 */
package com.meltavan.a3.business.scmst.util;

import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.view.DataMsgBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 仓库单据（价格回写结算通用方法）
 */
public class WriteBacKUtil {

	/**
	 * 仓库单据的cGUID
	 */
	private String cGUID;
	private DbSvr db;
	/**
	 * These values go into cCreateType of each relation row and tell receipt-sourced links from
	 * issue-sourced ones.
	 */
	private static final String cCreateTypeForRkToStras = "RkToStrans";// 入库单
	private static final String cCreateTypeForCkToStras = "CkToStrans";// 出库单
	public WriteBacKUtil(String cGUID, DbSvr db) {
		this.cGUID = cGUID;
		this.db = db;
	}

	/**
	 * 1．入库单或者生成实际成本的时候调用<br>
	 * 2．反审核入库单或者取消生成实际成本的时候调用<br>
	 * 参数 write：true:入库单调用或生成实际成本调用；false:反审核入库单或取消生成实际成本调用<br>
	 */
	public void writeRkToStans(boolean write) {
		// true writes prices from a receipt; false runs the clear-and-delete path for receipts.
		if (write) {// 写回价格
			writeStrans("st_writeback.qtrkForStrans",
					"st_writeback.transForRk", cCreateTypeForRkToStras);
		} else {// 反审核时，清空价格和删除关系表数据
			clearAndDeleteData("st_writeback.clearPriceForRk",
					"st_writeback.clearRelationForRk");
		}
	}

	/**
	 * 说明： 清空Strans中的成本并删除关系表数据
	 * 
	 * @param undoPriceSqlId
	 * @param deleteRelationSqlId
	 */
	private void clearAndDeleteData(String undoPriceSqlId,
			String deleteRelationSqlId) {
		// Both statements get the same bus, with the document cGUID as their only parameter, and
		// run one after the other.
		DataMsgBus bus = new DataMsgBus();
		bus.send("cGUID", cGUID);

		// 1.清空Strans中的成本
		db.execute(undoPriceSqlId, bus);

		// 2.清除关系表中的值
		db.execute(deleteRelationSqlId, bus);
	}

	/**
	 * 参数 write：true：出库单写回价格；false：反审核时清空价格和关系数据 <br>
	 */
	public void writeCkToStans(boolean write) {
		// true writes prices from an issue document; false runs the clear-and-delete path for
		// issues.
		if (write) {// 写回价格
			writeStrans("st_writeback.qtckForStans",
					"st_writeback.transForCk", cCreateTypeForCkToStras);
		} else {// 反审核时，清空价格和删除关系表数据
			clearAndDeleteData("st_writeback.clearPriceForCk",
					"st_writeback.clearRelationForCk");
		}
	}

	@SuppressWarnings("unchecked")
	private void writeStrans(String getPriceSqlId, String queryTranslineId,
			String cCreateType) {
		DataMsgBus bus = new DataMsgBus();
		bus.send("cGUID", cGUID);

		// Transfer lines are fetched first, and when there are none the method returns before the
		// price query runs.
		List<Map> trans = db.queryForList(queryTranslineId, bus);

		if (StUtil.isNaN(trans)) {
			return;
		}

		List<Map> prices = db.queryForList(getPriceSqlId, bus);
		// Prices are indexed by their "flag" value. When two price rows share a flag, only the
		// last one is used.
		Map<String, Map> transMap = StUtil.convertListToMap(prices, "flag");

		// 批量更新
		List<Eso> updates = new ArrayList<Eso>();
		List<Eso> inserts = new ArrayList<Eso>();
		for (Map tran : trans) {

			String flag = CollectionUtil.getStringFromMap(tran, "flag");

			String cTransLGUID = CollectionUtil.getStringFromMap(tran, "cGUID");

			// 修改该条记录的物料实际成本
			if (transMap.containsKey(flag)) {
				// The price row is copied before "flag" is removed, so the indexed row stays
				// intact and the flag is not written as a column.
				Map price = new HashMap(transMap.get(flag));

				price.remove("flag");

				// Only lines whose flag has a price row are updated, and each update sets every
				// remaining price column on the line with that cGUID.
				updates.add(getUpdateTable("ST_StkTransLine", price,
						new String[] { "cGUID" }, new Object[] { cTransLGUID }));

				// 维护一条CO_RelationDetail数据
				inserts.add(getRelationEso(cTransLGUID, cCreateType));
			}
		}

		// All updates run as one batch, and then all relation inserts as a second batch.
		if (!StUtil.isNaN(updates)) {
			db.batchExecute(updates);
		}
		if (!StUtil.isNaN(inserts)) {
			db.batchExecute(inserts);
		}

	}

	/**
	 * 获取修改sql
	 * 
	 */
	private Eso getUpdateTable(String tableName, Map data, String[] filed,
			Object[] value) {
		Crud cru = new Crud(tableName);
		cru.defineValue(data);
		cru.defineCondition(filed, value);
		return cru.getUpdateEso();
	}

	private Eso getRelationEso(String cDLineID, String cCreateType) {
		Crud detailCru = new Crud("CO_RelationDetail");

		Map need = new HashMap();
		// Each relation row gets a new key and links this document (cSMainID) to the updated
		// transfer line (cDLineID).
		need.put("cGUID", SimpleKey.getInstance().genKey());
		need.put("cSMainID", cGUID);
		need.put("cCreateType", cCreateType);
		need.put("cDLineID", cDLineID);

		detailCru.defineValue(need);

		return detailCru.getInsertEso();
	}
}
