/*
 * Builds a material batch ledger for the form and saves it to ST_StoreMatCountTMP when the form is
 * submitted. Movement lines are queried and summed with StUtil.putSumToResult, an opening-balance
 * row is put in front, and one pass carries running closing quantity, amount and unit prices from
 * row to row. All rows of one save share a generated timestamp key, which is inserted in a JDBC
 * batch and also written to the message bus and to the form. PsSetter binds each record's values
 * in map insertion order, so record keys and the insert column list must stay in the same order.
 */
package com.meltavan.a3.business.scmst.plugin;

import com.meltavan.a3.business.scmst.util.StUtil;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.busutil.ApUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;

/**
 * 功能描述	反查检控表,数据传到表保存时的执行
 */
public class ReturnBatchInfoPlugin extends SqlPlugin implements SubmitListener {

	/**
	 * Column names passed to StUtil.putSumToResult; stays null until setValue receives the key
	 * "qtyCol".
	 */
	private String[] qtyCol;

	public void setValue(String key, String value) {
		if ("qtyCol".equalsIgnoreCase(key)) {
			// Semicolons and commas both separate names; "a;b, c" becomes ["a","b"," c"], because
			// trim only strips the ends of the whole string.
			this.qtyCol = value.trim().replaceAll(";", ",").split(",");
		}
	}

	/**
	 * 按物料和日期统计列表信息
	 */
	private List<Map> getSumResult(AbstractForm form, DataMsgBus msgbus) {

		List<Map> result = new ArrayList<Map>();
		String qname = "";
		// An "iChangeRate" value of "st" selects the ForBill query; getComputeResult makes the
		// same test, so the movement query and the opening query always come from the same
		// variant.
		String fromBill = msgbus.getString("iChangeRate");
		if (StringUtil.isNotBlank(fromBill)
				&& "st".equals(fromBill)) {
			qname = "stqry.recordTaizhangcBatchLineForBill";
		} else {
			qname = "stqry.recordTaizhangcBatchLine";
		}
		List<Map> detail = getDbService().queryForList(qname, msgbus);
		if (detail != null && !detail.isEmpty()) {
			// A null or empty query result leaves the list empty and skips summing.
			result = StUtil.putSumToResult(detail, qtyCol);
		}
		return result;

	}

	/**
	 * 加上期初和期末的列表信息，并计算
	 */
	private List<Map> getComputeResult(AbstractForm form, DataMsgBus msgbus) {
		List<Map> sumResult = getSumResult(form, msgbus);
		List<Map> result = new ArrayList<Map>();
		String qname = "";
		String fromBill = msgbus.getString("iChangeRate");
		if (StringUtil.isNotBlank(fromBill)
				&& "st".equals(fromBill)) {
			qname = "stqry.getInitBatchRecordForBill";
		} else {
			qname = "stqry.getInitBatchRecord";
		}
		Map initData = getDbService().queryFirstRow(qname,msgbus);
		// The opening row goes in at index 0 so the loop seeds the running balance from it; with
		// no movement rows, the opening row is returned as it is, without any computed fields.
		if (initData != null && !initData.isEmpty()) {
			if (sumResult == null || sumResult.isEmpty()) {
				result.add(initData);

				return result;
			}
			sumResult.add(0, initData);
		}

		// Holds the last row processed, whose end fields feed the next row's running totals.
		Map previous = null;
		int i = 0;
		Iterator<Map> iterator = sumResult.iterator();

		while (iterator.hasNext()) {
			Map current = iterator.next();

			String cBusName = current.get("cBusName") == null ? "" : current
					.get("cBusName") + "";
			String period = current.get("period") == null ? "" : current
					.get("period") + "";
			String iYear = current.get("iYear") == null ? "" : current
					.get("iYear") + "";
			// Missing values count as zero; a value whose string form is not numeric makes the
			// BigDecimal constructor throw NumberFormatException.
			BigDecimal iInQTY = new BigDecimal(current.get("iInQTY") == null ? "0"
					: current.get("iInQTY") + "");
			BigDecimal iOutQTY = new BigDecimal(current.get("iOutQTY") == null ? "0"
					: current.get("iOutQTY") + "");
			BigDecimal iInAMT = new BigDecimal(current.get("iInAMT") == null ? "0"
					: current.get("iInAMT") + "");
			BigDecimal iOutAMT = new BigDecimal(current.get("iOutAMT") == null ? "0"
					: current.get("iOutAMT") + "");
			BigDecimal iStkInQTY = new BigDecimal(current.get("iStkInQTY") == null ? "0"
					: current.get("iStkInQTY") + "");
			BigDecimal iStkOutQTY = new BigDecimal(current.get("iStkOutQTY") == null ? "0"
					: current.get("iStkOutQTY") + "");

			if (i == 0) {
				// 第一行数据
				if (cBusName.equals("期初结存")) {
					previous = current;
				} else {
					BigDecimal iEndAMT = iInAMT.subtract(iOutAMT);
					BigDecimal iEndQTY = iInQTY.subtract(iOutQTY);
					BigDecimal iStkEndQTY = iStkInQTY.subtract(iStkOutQTY);
					current.put("iEndQTY", iEndQTY);
					current.put("iEndAMT", iEndAMT);
					current.put("iStkEndQTY", iStkEndQTY);
					// Prices are null when the quantity is zero, which avoids ArithmeticException;
					// divide keeps the scale of iEndAMT, so 30.00/6 gives 5.00 but 10/3 gives 3.
					current
							.put(
									"iEndPrice",
									ApUtil.getBigDecimal(iEndQTY).compareTo(BigDecimal.ZERO) == 0 ? null
											: iEndAMT.divide(iEndQTY,
													RoundingMode.HALF_UP));
					// The stock price divides the same ledger amount iEndAMT by the stock
					// quantity.
					current
							.put(
									"iStkEndPrice",
									ApUtil.getBigDecimal(iStkEndQTY).compareTo(
											BigDecimal.ZERO) == 0 ? null : iEndAMT
											.divide(iStkEndQTY,
													RoundingMode.HALF_UP));
					previous = current;
				}
			} else {
				// 从第二行开始
				if (period.equals("本期合计") || iYear.equals("本年累计")) {
					// 本期合计或本年累计 另作处理
					BigDecimal iEndQTY = new BigDecimal(previous.get("iEndQTY") == null ? "0"
							: previous.get("iEndQTY") + "");
					BigDecimal iEndAMT = new BigDecimal(previous.get("iEndAMT") == null ? "0"
							: previous.get("iEndAMT") + "");
					BigDecimal iStkEndQTY = new BigDecimal(previous.get("iStkEndQTY") == null ? "0"
							: previous.get("iStkEndQTY") + "");
					// Period-total and year-total rows copy the previous balance and do not add
					// their own in and out figures, so totals are not counted twice; they get no
					// prices, and iPrecision is copied from the previous row.
					current.put("iEndQTY", iEndQTY);
					current.put("iEndAMT", iEndAMT);
					current.put("iStkEndQTY", iStkEndQTY);
					current.put("iPrecision", previous.get("iPrecision"));
				} else {
					// The running balance is the previous end plus this row's in minus out, e.g.
					// previous 6 and 30, then in 5, out 1, amounts 25 and 5 give 10 and 50, price
					// 5.
					BigDecimal iEndQTY = iInQTY.subtract(iOutQTY).add(
							new BigDecimal(previous.get("iEndQTY") == null ? "0"
									: previous.get("iEndQTY") + ""));
					BigDecimal iStkEndQTY = iStkInQTY.subtract(iStkOutQTY).add(
							new BigDecimal(previous.get("iStkEndQTY") == null ? "0"
									: previous.get("iStkEndQTY") + ""));
					BigDecimal iEndAMT = iInAMT.subtract(iOutAMT).add(
							new BigDecimal(previous.get("iEndAMT") == null ? "0"
									: previous.get("iEndAMT") + ""));
					current.put("iEndQTY", iEndQTY);
					current.put("iEndAMT", iEndAMT);
					current.put("iStkEndQTY", iStkEndQTY);
					current
							.put(
									"iEndPrice",
									ApUtil.getBigDecimal(iEndQTY).compareTo(BigDecimal.ZERO) == 0 ? null
											: iEndAMT.divide(iEndQTY,
													RoundingMode.HALF_UP));
					current
							.put(
									"iStkEndPrice",
									ApUtil.getBigDecimal(iStkEndQTY).compareTo(
											BigDecimal.ZERO) == 0 ? null : iEndAMT
											.divide(iStkEndQTY,
													RoundingMode.HALF_UP));
				}
				// Summary rows also become previous; they carry an unchanged balance, so the next
				// row continues from the same totals.
				previous = current;
			}
			i++;
			result.add(current);
		}
		return result;

	}

	/**
	 * 点保存按钮时将生成的数据保存到反查临时表中
	 */
	private void insertDataToTable(AbstractForm form, DataMsgBus msgbus) {
		List<Map> computeResult = getComputeResult(form, msgbus);
		// One key for the whole save, sent to the bus and later to the widget, so every row of
		// this batch can be selected by cTimeStamp.
		String key = SimpleKey.getInstance().genKey();
		msgbus.send("cTimeStamp", key);
		if (computeResult != null && !computeResult.isEmpty()) {

			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
			DateUtil d = new DateUtil();
			String preDay = sf.format(d.preDay(new Date()));
			// Removes rows whose insertDate is on or before the day DateUtil.preDay returns,
			// before this batch is added.
			getDbService().update(
					"delete from ST_StoreMatCountTMP where insertDate <=?",
					new Object[] { preDay });
			String today = sf.format(new Date());
			String[] fields = { "iYear", "period", "dDate", "cBillCode",
					"cBusName", "cStoreName", "iInQTY", "iInUnitPrice",
					"iInAMT", "iOutQTY", "iOutUnitPrice", "iOutAMT",
					"iEndQTY", "iEndPrice", "iEndAMT", "iStkInQTY",
					"iStkInUnitPrice", "iStkOutQTY", "iStkOutUnitPrice",
					"iStkEndQTY", "iStkEndPrice", "iPrecision", "cDefine1" };
			List<Map> list = new ArrayList<Map>();
			for (Map single : computeResult) {
				// LinkedHashMap keeps insertion order: cGUID, then the fields, then insertDate and
				// cTimeStamp; absent fields are stored as explicit nulls so every record has the
				// same 26 keys in the same order.
				Map record = new LinkedHashMap();
				record.put("cGUID", SimpleKey.getInstance().genKey());

				for (String col : fields) {
					if (single.get(col) != null) {
						record.put(col, single.get(col));
					} else {
						record.put(col, null);
					}

				}

				record.put("insertDate", today);
				record.put("cTimeStamp", key);
				list.add(record);
			}

			String sql = "";
			// Must list cGUID, the fields array, insertDate and cTimeStamp in exactly this order,
			// because PsSetter binds by map order, not by name.
			String[] fields2 = { "cGUID", "iYear", "period", "dDate",
					"cBillCode", "cBusName", "cStoreName", "iInQTY",
					"iInUnitPrice", "iInAMT", "iOutQTY", "iOutUnitPrice",
					"iOutAMT", "iEndQTY", "iEndPrice", "iEndAMT", "iStkInQTY",
					"iStkInUnitPrice", "iStkOutQTY", "iStkOutUnitPrice",
					"iStkEndQTY", "iStkEndPrice", "iPrecision", "cDefine1",
					"insertDate", "cTimeStamp" };
			StringBuffer fsql = new StringBuffer();
			StringBuffer ssql = new StringBuffer();

			// Produces "insert into ST_StoreMatCountTMP (cGUID,...,cTimeStamp)values(?,...,?)"
			// with one placeholder for each of the 26 columns.
			for (int j = 0; j < fields2.length; j++) {

				String field = fields2[j];

				if (fsql.length() == 0) {
					fsql.append("insert into ST_StoreMatCountTMP ("
							+ field);

					ssql.append("(?");
				} else {
					fsql.append("," + field);
					ssql.append(",?");

				}
			}
			fsql.append(")").append("values").append(ssql.toString()).append(
					")");
			sql = fsql.toString();
			getDbService().getJdbcTemplate().batchUpdate(sql,
					new PsSetter(list));

		}

		// Runs even when nothing was computed, so the form always holds the new key.
		form.updateWidgetValue("cTimeStamp", key);

	}

	/**
	 * 显示物料的相关默认信息
	 */
	private void showMatInfo(AbstractForm form, DataMsgBus msgbus) {
		//搜索单位、物料名称、物料代码
		Map matRecord = getDbService()
				.getOneRecorder("select unit.cName as cMUnitName,CM_Material.cMatName,CM_Material.cMatCode from CM_Material inner join CM_Unit unit on CM_Material.cUnitGUID=unit.cGUID where CM_Material.cGUID=?",new Object[]{msgbus.getString("cMatGUID")});
		if (matRecord != null && !matRecord.isEmpty()) {
			form.updateWidgetValue("cMUnitName", matRecord.get("cMUnitName") == null ? "" : matRecord.get("cMUnitName") + "");
			String cMatName = CollectionUtil.getStringFromMap(matRecord, "cMatName");
			String cMatCode = CollectionUtil.getStringFromMap(matRecord, "cMatCode");
			// The code is shown in brackets before the name, e.g. "[M01]Bolt".
			form.updateWidgetValue("cMatCode", "["
					+ cMatCode + "]" + cMatName);
		}
		
		Map initMap = ApUtil.getInitPeriodDate("SC");
		// The first ten characters of the string form of the "SC" period start date are the
		// default lower date.
		String initdate = ((Date) initMap.get("begin")).toString()
		.substring(0, 10);
		String dDateLower = msgbus.getString("dDateLower");
		// A non-empty lower date from the bus overrides the period start.
		if(dDateLower!=null && !"".equals(dDateLower)){
			form.updateWidgetValue("dDateLower", dDateLower);
		}
		else{
			form.updateWidgetValue("dDateLower", initdate);
		}
		form.updateWidgetValue("dDateUpper", msgbus.getString("dDateUpper"));
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus msgbus) {
		// 保存
		if (msgbus.getControlInfo("pt_control_currentpage") == null) {
			insertDataToTable(form, msgbus);
			showMatInfo(form, msgbus);
		}

	}

	/**
	 * Feeds one prepared-statement row for each record in the list, so the batch size equals the
	 * number of records.
	 */
	static class PsSetter implements BatchPreparedStatementSetter {
		private List list;

		PsSetter(List list) {
			this.list = list;
		}

		@Override
		public int getBatchSize() {
			return list.size();
		}

		@Override
		public void setValues(PreparedStatement ps, int i) throws SQLException {
			int j = 1;
			Map rec = (Map) list.get(i);
			// Parameters are 1-based in key order; Time is tested before Date because
			// java.sql.Time extends java.util.Date, and each is bound as a string from DateUtil.
			for (Object key : rec.keySet()) {
				if (rec.get(key) instanceof Time) {
					ps.setObject(j, DateUtil.time2Str((Time) rec.get(key)));
				} else if (rec.get(key) instanceof java.util.Date) {
					ps.setObject(j, DateUtil.date2Str((Date) rec.get(key)));
				} else {
					ps.setObject(j, rec.get(key));
				}
				j++;
			}

		}

	}

}
