/*
 * Builds a stock ledger for one material when the form is submitted. Ledger rows are queried and
 * grouped by period, and after each period a total row and a row from stqry.getiMonths (1 January
 * of the year up to the period's last date) are inserted. An opening-balance row is put first, and
 * running closing quantity, amount and unit price are computed row by row. The rows are then
 * written in one JDBC batch into ST_StoreMatCountTMP under a newly generated cTimeStamp key, and
 * the material's header fields and date range are shown. The qtyCol property must be set before
 * submit, because the period sums read it.
 */
package com.meltavan.a3.business.scmst.plugin;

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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;

public class ReturnMatInfoPlugin extends SqlPlugin implements SubmitListener{

	/**
	 * Columns summed into each period-total row. The field stays null until setValue receives
	 * qtyCol, and putSumToResult uses it without a null check.
	 */
	private String[] qtyCol;  //必填
	
	@Override
	public void setValue(String property, String value) {
		if ("qtyCol".equalsIgnoreCase(property)) {
			// Both ';' and ',' act as separators, but only the whole value is trimmed: "iInQTY;
			// iOutQTY" becomes ["iInQTY", " iOutQTY"].
			qtyCol = value.trim().replaceAll(";", ",").split(",");
		}
	}
	/*
	 * 按名称封装合计结果
	 * */
	private List<Map> getSumResult(AbstractForm form, DataMsgBus bus) {
		List<Map> result = new ArrayList<Map>();
		String sqlId = "";
		String iChangeRate= bus.getString("iChangeRate");
		// Only the exact value "st" selects the bill-based line query; a blank or any other value
		// selects the regular one.
		if(StringUtil.isNotBlank(iChangeRate)&&"st".equals(iChangeRate)){
			sqlId = "stqry.recordTaizhangLineForBill";
		}else{
			sqlId = "stqry.recordTaizhangLine";
		}
		List<Map> records = getDbService().queryForList(sqlId, bus);
		// When there are no records, an empty list is returned and no total rows are built.
		if (records != null && !records.isEmpty()) {
			DataMsgBus bus2 =new DataMsgBus();
			bus2.copy(bus);
			// The copy passed on to the getiMonths queries carries "1" instead of "st" under the
			// lowercase key, and the caller's bus is left unchanged.
			if("st".equals(bus2.get("ichangerate"))){
				bus2.put("ichangerate", "1");
			}
			result = putSumToResult(records, qtyCol, bus2);
		}
		return result;
	}

	/*
	 * 封装到结果里面
	 * */
	private List<Map> putSumToResult(List<Map> records, String[] qtyCol, DataMsgBus bus) {
		List<Map> returnResult = new ArrayList<Map>();
		// Records must be non-empty and already ordered by period, and record 0 seeds the current
		// period, date and year. Example: periods P1, P1, P2 give P1, P1, total, months row, P2,
		// total, months row.
		String currPeriod = records.get(0).get("period").toString();
		String currDdate = records.get(0).get("dDate").toString();
		BigDecimal[] results = new BigDecimal[qtyCol.length];
		String currYear = records.get(0).get("iYear").toString();
		for (int i = 0; i < qtyCol.length; i++) {
			// Sums start at zero with scale 6, so each total keeps at least six decimals.
			results[i] = new BigDecimal(0).setScale(6, RoundingMode.HALF_UP);
		}
		for (int ptr = 0; ptr < records.size(); ptr++) {
			Map rec = records.get(ptr);

			// A period change closes the previous group; ptr is at least 1 here because record 0
			// always matches currPeriod. The months query uses the previous record's dDate and
			// currYear, which still holds that record's year because currYear is updated only
			// further down.
			if (!currPeriod.equals(rec.get("period").toString())) {
				/*
				 * 本期合计前边是上一条数据的时间
				 * */
				String nextDdate = records.get(ptr - 1).get("dDate").toString();

				Map sumResult = new HashMap();
				sumResult.put("period", "本期合计");
				for (int j = 0; j < qtyCol.length; j++) {
					sumResult.put(qtyCol[j], results[j]);
				}
				returnResult.add(sumResult);
				DataMsgBus bus2 = new DataMsgBus();
				bus2.copy(bus);
				bus2.put("dDateLower", currYear.trim() + "-01-01");
				bus2.put("dDateUpper", nextDdate);
				Map lastMap = getDbService().queryFirstRow("stqry.getiMonths", bus2);
				returnResult.add(lastMap);

				for (int j = 0; j < qtyCol.length; j++) {
					// Sums are reset so the next period's total starts from zero.
					results[j] = new BigDecimal(0).setScale(6, RoundingMode.HALF_UP);
				}
				currPeriod = rec.get("period").toString();
			}
			currDdate = rec.get("dDate").toString();
			// The year is updated after the boundary check, so a period that closes uses the year
			// of its own last record.
			if(!currYear.equals(rec.get("iYear").toString())){
				currYear= rec.get("iYear").toString();
			}

			for (int j = 0; j < qtyCol.length; j++) {
				/*
				 * 计算本期合计值
				 * */
				if (rec.get(qtyCol[j]) != null) {
					// Each value is parsed from its string form, and null cells are skipped, which
					// counts them as zero.
					BigDecimal bigDecimal = new BigDecimal(rec.get(qtyCol[j]).toString());
					results[j] = results[j].add(bigDecimal);
				}
			}
			returnResult.add(rec);
		}
		// The last period has no following change, so it is closed here, using the date of the
		// last record.
		Map sumResult = new HashMap();
		sumResult.put("period", "本期合计");
		for (int i = 0; i < qtyCol.length; i++) {
			sumResult.put(qtyCol[i], results[i]);
		}
		returnResult.add(sumResult);
		DataMsgBus bus1 = new DataMsgBus();
		bus1.copy(bus);
		bus1.put("dDateLower", currYear.trim() + "-01-01");
		bus1.put("dDateUpper", currDdate);
		Map lastMap = getDbService().queryFirstRow("stqry.getiMonths", bus1);
		returnResult.add(lastMap);
				
		return returnResult;
	}
	
	/*
	 * 结果1：合计结果加数据库数据的累计结果
	 * 1.获得数据库的累计数据
	 * 2.与合计数据进行拼接
	 * */
	private List<Map> getSumFromDBResult(AbstractForm form, DataMsgBus bus, List<Map> sumResult) {
		// Puts the period and year data rows in front of each sum row whose period or iYear
		// differs from the head of the matching list, removing each head once it is used, and then
		// appends the current heads. While sumResult has rows, both lists must be non-empty or
		// get(0) throws IndexOutOfBoundsException, and every row needs iYear and period.
		List<Map> getiYeardatas = getDbService().queryForList("stqry.getiYearData", bus);
		List<Map> getPeriodDatas = getDbService().queryForList("stqry.getPeriodData", bus);
		List<Map> result=new ArrayList<Map>();//只存在本期合计，本年累计，其他
		/*
		 * 合并
		 * 1.判断本期是否有累计
		 * 2.判断本年是否有累计
		 * */
		if(sumResult!=null&&!sumResult.isEmpty()){
			for (int i = 0; i < sumResult.size(); i++) {
				Map map_data = sumResult.get(i);
				String currYear = map_data.get("iYear").toString();
				String currPeriod =map_data.get("period").toString();
				if (!currPeriod.equals(getPeriodDatas.get(0).get("number").toString())) {
					result.add(getPeriodDatas.get(0));
					getPeriodDatas.remove(0);
				}
				if (!currYear.equals(getiYeardatas.get(0).get("number").toString())) {
					result.add(getiYeardatas.get(0));
					getiYeardatas.remove(0);
				}
				result.add(map_data);
			}
			result.add(getPeriodDatas.get(0));
			result.add(getiYeardatas.get(0));
		}
		
		return result;
	}
	
	/*
	 * 计算生成每条累计数据
	 * */
	private List<Map> getComputeResult(AbstractForm form, DataMsgBus bus) {
		// This list is never null, because getSumResult returns an empty list when there are no
		// records.
		List<Map> sumFromDBResult = getSumResult(form, bus);
		List<Map> returnResult = new ArrayList<Map>();
		// 1.获取期初结存数据，并插入最顶层
		// 2.遍历< 如果不为本期合计，计算累计，封装到结果里面
		String sqlId = "";
		String iChangeRate= bus.getString("iChangeRate");
		if(StringUtil.isNotBlank(iChangeRate)&&"st".equals(iChangeRate)){
			sqlId = "stqry.getInitRecordForBill";
		}else{
			sqlId = "stqry.getInitRecord";
		}
		
		Map initMatInfo = getDbService().queryFirstRow(sqlId, bus);
		
		
		// With an opening row and no ledger rows, only the opening row is returned. With both, the
		// opening row is put first. With no opening row, the ledger rows are used as they are, and
		// with neither the result is an empty list.
		if (null != initMatInfo && !initMatInfo.isEmpty()) {
			if (sumFromDBResult == null || sumFromDBResult.isEmpty()) {
				returnResult.add(initMatInfo);
				return returnResult;
			} else {
				sumFromDBResult.add(0, initMatInfo);
			}
		}

		Map preMap = null;
		int size = sumFromDBResult.size();
		for (int i = 0; i < size; i++) {

			Map resultMap = sumFromDBResult.get(i);
			// Missing fields become "" or "0", so the comparisons and BigDecimal parsing below
			// never get null.
			String cBusName = resultMap.get("cBusName") == null ? "" : resultMap.get("cBusName").toString();
			String period = resultMap.get("period") == null ? "" : resultMap.get("period").toString();
			String iyear = resultMap.get("iYear") == null ? "" : resultMap.get("iYear").toString();
			BigDecimal currInQty = new BigDecimal(
					(resultMap.get("iInQTY") == null ? "0" : resultMap.get("iInQTY").toString()));
			// 期末数量 ＝ 本期入库 －本期出库 ＋上期期末
			BigDecimal currOutQty = new BigDecimal(
					(resultMap.get("iOutQTY") == null ? "0" : resultMap.get("iOutQTY").toString()));
			// 期末金额 ＝ 本期入库 －本期出库 ＋上期期末
			BigDecimal currInAmt = new BigDecimal(
					(resultMap.get("iInAMT") == null ? "0" : resultMap.get("iInAMT").toString()));
			BigDecimal currOutAmt = new BigDecimal(
					(resultMap.get("iOutAMT") == null ? "0" : resultMap.get("iOutAMT").toString()));
			BigDecimal currStkinQty = new BigDecimal(
					(resultMap.get("iStkInQTY") == null ? "0" : resultMap.get("iStkInQTY").toString()));
			BigDecimal currStkoutQty = new BigDecimal(
					(resultMap.get("iStkOutQTY") == null ? "0" : resultMap.get("iStkOutQTY").toString()));

			// The first row sets the base balance. An opening-balance (期初结存) row is kept as
			// queried, and any other first row takes its own in minus out as closing values.
			// Either way preMap is set, so it is non-null for every later row.
			if (i == 0) {
				if (cBusName.equals("期初结存")) {
					preMap = resultMap;
				} else {
					BigDecimal currEndAmt = currInAmt.subtract(currOutAmt);// 期初金额＝期末合计
					BigDecimal currEndQty = currInQty.subtract(currOutQty);// 期初数量＝期末合计
					BigDecimal currStkEndQty = currStkinQty.subtract(currStkoutQty);// 期初辅件件数＝期末合计辅件件数
					resultMap.put("iEndQTY", currEndQty);
					resultMap.put("iEndAMT", currEndAmt);
					resultMap.put("iStkEndQTY", currStkEndQty);
					// Price is null when quantity is zero. divide keeps the amount's scale, so
					// 100.00 / 3 gives 33.33 with HALF_UP.
					resultMap.put("iEndPrice",
							ApUtil.getBigDecimal(currEndQty).compareTo(BigDecimal.ZERO) == 0 ? null
									: (currEndAmt.divide(currEndQty, RoundingMode.HALF_UP)));// 单价
																								// ＝
																								// 期末金额/期末数量
					resultMap.put("iStkEndPrice",
							ApUtil.getBigDecimal(currStkEndQty).compareTo(BigDecimal.ZERO) == 0 ? null
									: (currEndAmt.divide(currStkEndQty, RoundingMode.HALF_UP)));// 辅助单价
																								// =
																								// 期末金额/期末辅助数量
					preMap = resultMap;
				}
			} else {
				// 本期合计特殊处理
				if (period.equals("本期合计") || iyear.equals("本年累计")) {
					// 本期合计不统计
					BigDecimal currEndQty = new BigDecimal(
							(preMap.get("iEndQTY") == null ? "0" : preMap.get("iEndQTY").toString()));
					BigDecimal currEndAmt = new BigDecimal(
							(preMap.get("iEndAMT") == null ? "0" : preMap.get("iEndAMT").toString()));
					BigDecimal currStkEndQty = new BigDecimal(
							(preMap.get("iStkEndQTY") == null ? "0" : preMap.get("iStkEndQTY").toString()));
					// Total rows (本期合计 or 本年累计) do not change the balance: they repeat the
					// previous row's closing values and iPrecision, and get no price.
					resultMap.put("iEndQTY", currEndQty);
					resultMap.put("iEndAMT", currEndAmt);
					resultMap.put("iStkEndQTY", currStkEndQty);
					resultMap.put("iPrecision",preMap.get("iPrecision"));
				} else {
					// iEndQTY： 期末数量
					BigDecimal currEndQty = currInQty.subtract(currOutQty).add(new BigDecimal(
							(preMap.get("iEndQTY") == null ? "0" : preMap.get("iEndQTY").toString())));
					BigDecimal currStkEndQty = currStkinQty.subtract(currStkoutQty).add(new BigDecimal(
							(preMap.get("iStkEndQTY") == null ? "0" : preMap.get("iStkEndQTY").toString())));
					BigDecimal currEndAmt = currInAmt.subtract(currOutAmt).add(
							new BigDecimal((preMap.get("iEndAMT") == null ? "0" : preMap.get("iEndAMT").toString())));
					// Running balance: closing = in − out + previous closing. For example,
					// previous 10, in 5 and out 3 give 12; amount and auxiliary quantity follow
					// the same rule.
					resultMap.put("iEndQTY", currEndQty);
					resultMap.put("iEndAMT", currEndAmt);
					resultMap.put("iStkEndQTY", currStkEndQty);
					resultMap.put("iEndPrice",
							ApUtil.getBigDecimal(currEndQty).compareTo(BigDecimal.ZERO) == 0 ? null
									: (currEndAmt.divide(currEndQty, RoundingMode.HALF_UP)));// 单价
																								// ＝
																								// 期末金额/期末数量
					resultMap.put("iStkEndPrice",
							ApUtil.getBigDecimal(currStkEndQty).compareTo(BigDecimal.ZERO) == 0 ? null
									: (currEndAmt.divide(currStkEndQty, RoundingMode.HALF_UP)));// 辅助单价
																								// =
																								// 期末金额/期末辅助数量
				}
				// Every row, total rows included, becomes the base for the next one.
				preMap = resultMap;
			}
			returnResult.add(resultMap);
		}

		return returnResult;
	}

	/*
	 * 插入计算结果到临时表里面
	 * */
	public void insertDataToTable(AbstractForm form, DataMsgBus bus) {
		List<Map> computeResult = getComputeResult(form, bus);
		// One key tags all rows of this run as cTimeStamp. It is sent on the bus and set on the
		// form even when nothing is inserted.
		String matID = SimpleKey.getInstance().genKey();
		bus.send("cTimeStamp", matID);
		if (computeResult != null && !computeResult.isEmpty()) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date preDay = DateUtil.preDay(new Date());
			String format = sdf.format(preDay);
			String sql = "delete from ST_StoreMatCountTMP where insertDate <=?";
			// Rows whose insertDate is yesterday or earlier (yyyy-MM-dd) are deleted before
			// today's rows are added.
			getDbService().update(sql, new Object[] { format });
			format = sdf.format(new Date());
			// 遍历每个数据，插入到表中
			String[] matCounColumes = { "iYear", "period", "dDate", "cBillCode", "cDefine2", "cDefine3", "custsup",
					"cMatGUID", "cBusName", "cStoreName", "iInQTY", "iInUnitPrice", "iInAMT", "iOutQTY",
					"iOutUnitPrice", "iOutAMT", "iEndQTY", "iEndPrice", "iEndAMT", "iStkInQTY", "iStkInUnitPrice",
					"iStkOutQTY", "iStkOutUnitPrice", "iStkEndQTY", "iStkEndPrice", "iPrecision", "cDefine1" };
			List<Map> queryForList = new ArrayList<Map>();
			for (Map map : computeResult) {
				// The LinkedHashMap keeps insertion order (cGUID, the 27 columns, insertDate,
				// cTimeStamp), which matches matCounColumes2. This matters because PsSetter binds
				// parameters in key order.
				Map<String, Object> map2 = new LinkedHashMap<String, Object>();
				map2.put("cGUID", SimpleKey.getInstance().genKey());
				// A missing cMatGUID is filled from the bus and also written back into the
				// computed row.
				if (map.get("cMatGUID") == null) {
					map.put("cMatGUID", bus.getString("cMatGUID"));
				}
				for (String key : matCounColumes) {
					if (map.get(key) != null) {
						map2.put(key, map.get(key));

					} else {
						// Absent columns are still added as null, so every row has all 30 entries
						// and each placeholder gets a value.
						map2.put(key, null);
					}
				}
				map2.put("insertDate", format);
				map2.put("cTimeStamp", matID);
				queryForList.add(map2);

			}

			// 插入语句构建
			String[] matCounColumes2 = { "cGUID", "iYear", "period", "dDate", "cBillCode", "cDefine2", "cDefine3",
					"custsup", "cMatGUID", "cBusName", "cStoreName", "iInQTY", "iInUnitPrice", "iInAMT", "iOutQTY",
					"iOutUnitPrice", "iOutAMT", "iEndQTY", "iEndPrice", "iEndAMT", "iStkInQTY", "iStkInUnitPrice",
					"iStkOutQTY", "iStkOutUnitPrice", "iStkEndQTY", "iStkEndPrice", "iPrecision", "cDefine1",
					"insertDate", "cTimeStamp" };
			StringBuffer matCountSql = new StringBuffer();
			StringBuffer VaColumeQuestion = new StringBuffer();
			// Builds "insert into ST_StoreMatCountTMP (cGUID,...,cTimeStamp)values(?,...,?)" with
			// one placeholder per column.
			for (int i = 0; i < matCounColumes2.length; i++) {
				if (matCountSql.length() == 0) {
					matCountSql.append("insert into ST_StoreMatCountTMP (" + matCounColumes2[i]);
					VaColumeQuestion.append("(?");
				} else {
					matCountSql.append("," + matCounColumes2[i]);
					VaColumeQuestion.append(",?");
				}
			}
			matCountSql.append(")").append("values").append(VaColumeQuestion.toString()).append(")");
			String sql2 = matCountSql.toString();
			getDbService().getJdbcTemplate().batchUpdate(sql2, new PsSetter(queryForList));
		}
		form.updateWidgetValue("cTimeStamp", matID);

	}

	private void showMatInfo(AbstractForm form, DataMsgBus bus) {
		String sql = "select unit.cName as cMUnitName,CM_Material.cMatName,CM_Material.cSpec,CM_Material.cMatCode from CM_Material inner join CM_Unit unit on CM_Material.cUnitGUID=unit.cGUID where CM_Material.cGUID=?";
		String parameters = bus.getString("cMatGUID");
		// Reads the name, code, spec and unit name of the material identified by the bus's
		// cMatGUID.
		Map oneRecorder = getDbService().getOneRecorder(sql,
				new Object[] { parameters });
		if (oneRecorder != null && !oneRecorder.isEmpty()) {
			form.updateWidgetValue("cMUnitName",
					(oneRecorder.get("cMUnitName") == null ? "" : oneRecorder.get("cMUnitName").toString()));
			String matName = CollectionUtil.getStringFromMap(oneRecorder, "cMatName");
			String matCode = CollectionUtil.getStringFromMap(oneRecorder, "cMatCode");
			// The name is shown with its code in brackets, for example "[M01]Steel".
			form.updateWidgetValue("cMatName", "[" + matCode + "]" + matName);
		}
		// 起始时间
		String matDate = ((Date) ApUtil.getInitPeriodDate("SC").get("begin")).toString().substring(0, 10);
		String dDateLower = bus.getString("dDateLower");
		// A lower date given on the bus takes priority over the default; the upper date is always
		// copied from the bus as it is.
		if (dDateLower != null && !"".equals(dDateLower)) {
			form.updateWidgetValue("dDateLower", dDateLower);
		} else {
			form.updateWidgetValue("dDateLower", matDate);
		}
		String cSpec = CollectionUtil.getStringFromMap(oneRecorder, "cSpec");
		if (cSpec != null) {
			form.updateWidgetValue("cSpec", cSpec);
		} else {
			form.updateWidgetValue("cSpec", null);
		}
		// 结束时间
		String updateTo = bus.getString("dDateUpper");
		form.updateWidgetValue("dDateUpper", updateTo);
	}

	// 语句设置器
	static class PsSetter implements BatchPreparedStatementSetter {
		/**
		 * Rows are LinkedHashMaps built by insertDataToTable, one per batch entry.
		 */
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
			Map map = (Map) list.get(i);
			int index = 1;
			// Parameters are bound from index 1 in the map's key order, so the key order must
			// match the insert statement's columns.
			for (Object key : map.keySet()) {
				// Time is checked before Date because java.sql.Time is a subclass of
				// java.util.Date and would otherwise go to date2Str.
				if (map.get(key) instanceof Time) {
					Time currTime = (Time) map.get(key);
					ps.setObject(index, DateUtil.time2Str(currTime));
				} else if (map.get(key) instanceof Date) {
					Date currDate = (Date) map.get(key);
					ps.setObject(index, DateUtil.date2Str(currDate));
				} else {
					ps.setObject(index, map.get(key));
				}
				index++;
			}

		}
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        // Runs only when the bus carries no pt_control_currentpage control info. The temporary
        // table is filled first, and then the header fields are shown.
        if (bus.getControlInfo("pt_control_currentpage") == null) {
    		insertDataToTable(form, bus);
    		showMatInfo(form, bus);
        }
	}
}
