/*
 * Shared helpers for bill print plugins: configuration through setValue, forwarding parameters to
 * the bus, page counting, and keeping detail rows in a session map or, above a size threshold, in
 * a temporary table. storeTempData writes the DETAIL, DETAILSIZE and DETAIL_TempDB entries that
 * getDetailPreview and getTempData read back and printRemove cleans up.
 */
package com.meltavan.a3.business.scm.print.plugin;

import com.meltavan.platform.core.ProductInfo;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.print.util.TempDBTableUtil;
import com.meltavan.platform.util.CsUtil;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 单据打印工具类。
 */
@SuppressWarnings("unchecked")
public abstract class AbstractBillPrintUtilPlugin extends SqlPlugin
                                                  implements SubmitListener {

	/**
	 * 打印模板编码，传给格式引擎获取打印模板。
	 */
	protected String tplcode = "";

	//明细数据存储Key
	protected final String DETAIL = "DETAIL";
	//明细临时表名存储Key
	protected final String DETAIL_TempDB = "DETAIL_TempDB";
	//明细行数存储Key
	protected final String DETAILSIZE = "DETAILSIZE";
	//高于该值则采用临时表的方式存储明细（缺省300）
	protected final int print_tempdb_threshold = 300;
	//头部会话数据key
	protected final String HEAD = "HEAD";
	//表身锁定列
	protected String detailsign;
	//会话中的配置对应的KEY
	protected final String SessConfig = "config";
	//每页现实的明细行数
	protected final int PAGESIZE = 30;

	protected Map<String, String> accuracy;//精度配置
	protected Map<String, String> format;//格式配置
	protected Map<String, String> param;//参数配置

	protected final String SUM = "sum";
	//打印时默认设置的属性字段

	public final String Print_Date = "Print_Date";

	public final String Print_Company = "Print_Company";
	public final String Print_User = "Print_User";
	public final String Print_AcctCode = "Print_AcctCode";
	public final String Print_AcctName = "Print_AcctName";

	public abstract Map<String, Object> orgData(AbstractForm form,
	                                            DataMsgBus bus);

	/**
	 * 提交数据的处理方法。
	 *
	 * @param form AbstractForm
	 * @param bus  DataMsgBus
	 */
	public abstract void doSubmitAction(AbstractForm form, DataMsgBus bus);

	/**
	 * Writes the label into the given map itself, as total pages, a hyphen and the current page;
	 * for example, 5 and 2 give 5-2.
	 */
	protected Map<String,Object> getHead(Map head,int cur,int pages){
		head.put("PrintPageInfo", pages+"-"+cur);
		return head;
	}
	/**
	 * 明细数据获取，考虑到打印内容大，组织数据方便
	 *
	 * @param dataMap
	 */
	protected List<Map> getDetailPreview(Map<String, Object> dataMap,
	                                     int startpage, int pageSize, int alldata) {
		ArrayList<Map> detailList = new ArrayList<Map>();
		// A stored size of 0 returns an empty list without touching storage, and DETAILSIZE must
		// be present for the parse. The page arguments go to getTempData, which returns the whole
		// detail list.
		if (0 == Integer.parseInt(dataMap.get(DETAILSIZE).toString())) {
			return detailList;
		}
		Map map = null;
		map = getTempData(dataMap, startpage, alldata, pageSize);
		return (List<Map>) map.get("detailList");
	}

	/**
	 * 将参数逐项发送到bus中。
	 *
	 * @param bus
	 */
	protected void prepareSearchParam(DataMsgBus bus, Map<String, Object> param) {
		// Each parameter is sent to the bus under its own key, so orgData implementations can read
		// it there. A null or empty map sends nothing.
		if (param == null || param.isEmpty()) {
			return;
		}
		Iterator<String> paramKeys = param.keySet().iterator();
		String key;
		while (paramKeys.hasNext()) {
			key = paramKeys.next();
			bus.send(key, param.get(key));
		}
	}

	/**
	 * Copies the company, date and user values from the bus into the given map under the same
	 * keys, and returns that map.
	 */
	protected Map addHeadItem(Map objectMap, DataMsgBus bus) {
		objectMap.put("Print_Company", bus.getValue(Print_Company));
		objectMap.put("Print_Date", bus.getValue(Print_Date));
		objectMap.put("Print_User", bus.getValue(Print_User));
		return objectMap;
	}

	protected int getPages(int size, int pagesize) {
		// Counts size + 1 rows. For example, 30 rows at 30 per page give 31 / 30 = 1 plus one for
		// the remainder, so 2 pages; 29 rows give exactly 1, and 0 rows give 1. A pagesize of 0
		// throws ArithmeticException.
		int pages = (size + 1) / pagesize;//获取分页总页数
		if ((size + 1) % pagesize != 0) {
			pages += 1;
		}
		return pages;
	}

	/**
	 * 清除会话中的数据
	 *
	 * @param form
	 * @param bus
	 */
	protected void printRemove(AbstractForm form, DataMsgBus bus) {
		String psess = bus.getString("pt_control_printsess");
		if (psess != null) {
			Map dataMap = (Map) SessUtil.getAttribute(psess);
			// A temporary table is dropped only if the session still records one; the session
			// entry is removed either way.
			final String deName = dataMap == null ? null : (String)dataMap.get(DETAIL_TempDB);
			if(null != deName){
				TempDBTableUtil tempDbUtil = new TempDBTableUtil();
				tempDbUtil.clearTempTable(deName);
			}
			SessUtil.removeAttribute(psess);
		}
	}

	/**
	 * 数据置于会话中，当数量达到阈值时，采用临时表的方式进行存储缺省300；
	 *
	 * @param list
	 * @param map
	 */
	protected void storeTempData(List<Map> list, Map map) {
		// The threshold comes from the print_tempdb_threshold product setting; a missing or
		// unparsable value leaves 300.
		int threshold = 300;
		try {
			threshold = ProductInfo.getString("print_tempdb_threshold") == null ?
					300 :
					Integer.parseInt(ProductInfo.getString("print_tempdb_threshold"));
		} catch (Exception e) {
		}
		// A null list stores null detail and sets no DETAILSIZE.
		if (null == list) {
			map.put(DETAIL, list);
		} else if (list.size() < threshold) {
			map.put(DETAIL, list);
			map.put(DETAILSIZE, list.size());
		} else {
			// At or above the threshold, any table from an earlier bill in this session is cleared
			// first. The rows then go into a new table named by a generated key, and DETAIL is set
			// to null so getTempData reads from that table.
			TempDBTableUtil tempDbUtil = new TempDBTableUtil();
			TempDBTableUtil tmpUtil = null;
			//持久化
			String tableName = (String)map.get(DETAIL_TempDB);
			if(null != tableName){
				tmpUtil = new TempDBTableUtil();
				tmpUtil.clearTempTable(tableName);
			}
			map.put(DETAIL, null);
			tableName = SimpleKey.getInstance().genKey();
			tempDbUtil.persistRsdata(list,null,tableName,true);
				map.put(DETAIL_TempDB,tableName);
				map.put(DETAILSIZE, list.size());
		}
	}

	/**
	 * 获取临时表中的数据。
	 *
	 * @param map
	 * @param startpage
	 * @param pageCount
	 * @param pageSize
	 * @return
	 */
	protected Map getTempData(Map map, int startpage, int pageCount,
	                          int pageSize) {
		Map retMap = new HashMap();
		List rsList = null;
		// Null DETAIL means the rows are in the temporary table, and all DETAILSIZE rows are read
		// from offset 0. startpage, pageCount and pageSize are not used here.
		if (null == map.get(DETAIL)) {
			final String table = (String) map.get(DETAIL_TempDB);
			TempDBTableUtil tempDBUtil = new TempDBTableUtil();
			rsList = tempDBUtil.queryTempData(table, null, 0, Integer.parseInt(map.get(DETAILSIZE).toString()));
		} else {
			rsList = (List) map.get(DETAIL);
		}
		retMap.put("detailList", rsList);
		return retMap;
	}

	/**
	 * 初始化属性值(accuracy，format，tplcode，param)；
	 *
	 * @param name  String
	 * @param value String
	 */
	public void setValue(String name, String value) {
		// Blank values are ignored. accuracy, format and param are parsed into attribute maps,
		// tplcode is kept as text, and other names are ignored here.
		if (StringUtils.isBlank(value)) {
			return;
		}
		value = value.trim();
		if ("accuracy".equalsIgnoreCase(name)) {
			this.accuracy = CsUtil.buildAttributeMap(value);
		} else if ("format".equalsIgnoreCase(name)) {
			this.format = CsUtil.buildAttributeMap(value);
		} else if ("tplcode".equalsIgnoreCase(name)) {
			this.tplcode = value;
		} else if ("param".equalsIgnoreCase(name)) {
			this.param = CsUtil.buildAttributeMap(value);
		}
	}
}
