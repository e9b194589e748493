/*
 * Drives batch printing and print preview of bills over a sequence of submit requests, chosen in
 * doSubmitAction by which pt_control entries the bus carries. A preparing request loads the print
 * configuration into instance fields. It then builds a session map holding the bill list from the
 * listSqlid query (shaped by mounted IBeforeQuery and IDoResult hooks), the print parameters, the
 * PrintModel and per-bill page ranges, and returns a generated session key. Later requests send
 * that key back. They load one bill's head and detail through the subclass's orgData, store the
 * detail in the session or a temporary table, and render a chosen page to workbook XML through
 * buildXml. The removing request drops the session entry and any temporary table.
 */
package com.meltavan.a3.business.scm.print.plugin;

import com.meltavan.platform.core.ExtendPoint;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.print.util.DetailTable;
import com.meltavan.platform.print.util.PrintModel;
import com.meltavan.platform.print.util.PrintUtil;
import com.meltavan.platform.query.IBeforeQuery;
import com.meltavan.platform.query.IDoResult;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 单据批量打印处理。
 */
@SuppressWarnings("unchecked")
public abstract class AbstractBillBatchPrintPlugin extends
                                                  AbstractBillPrintUtilPlugin implements ExtendPoint {

	//保存打印格式编码
	private String cAccountGUID;
	//保存打印格式对应的科目编码
	private String cPatternGUID;

	/**
	 * Main and detail SQL text, read from the first row of the print info query in
	 * printViewPrepare and printPrepare. The GUIDs above are loaded in the same step and then
	 * passed to PrintUtil.getModelAndLines.
	 */
	protected String mainsql;
	protected String detailsql;

	//打印类型如果一个sql有多个打印，可以自定义定义以区分打印人科目和包件
	private String printtype = "account";
	//会话中的数据对应的KEY
	private final String SessData = "account";
	//会话中的参数对应的KEY
	protected final String SessParam = "param";
	
	/**
	 * Bill list query, set only through setValue with the name listSqlid. orgAcctList clones it on
	 * every call, so the hooks work on a copy.
	 */
	private SqlInfo listSqlid;
	/**
	 * Result and before-query hooks filled by mountPlugin; each list stays null until the first
	 * hook of that kind is mounted.
	 */
	private List<IDoResult> idoResult;
	private List<IBeforeQuery> ibefore;

	@Override
	public abstract Map<String, Object> orgData(AbstractForm form, DataMsgBus bus);

	/**
	 * 提交数据的处理方法。
	 * 
	 * @param form
	 *            AbstractForm
	 * @param bus
	 *            DataMsgBus
	 */
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		// The order of the checks matters. The three preview branches are chosen whenever their
		// flag is present. Removal and paging are reached only when a session key is also present;
		// without a key the request is treated as a fresh print preparation.
		if (bus.getControlInfo("pt_control_printview") != null) {
			//1、打印预览前数据准备
			printViewPrepare(form, bus);
		} else if (bus.getControlInfo("pt_control_printviewAfter") != null) {
			//2、预览、打印后点击下一页时，缓存中重新获取最新数据进行预览
			printViewAfter(form, bus);
		} else if (bus.getControlInfo("pt_control_printviewChangeSubject") != null) {
			//预览加载数据发生单据的变化(科目)
			printViewChangeSubject(form, bus);
		} else if (bus.getControlInfo("pt_control_printsess") == null) {
			//3、会话中不存在具体打印数据
			printPrepare(form, bus);
		} else if (bus.getControlInfo("pt_control_printremove") != null) {
			//4、清理会话数据
			printRemove(form, bus);
		} else if (bus.getControlInfo("pt_control_printpages") == null) {
			//5、获取总页数和当前明细数据
			printFirst(form, bus);
		} else {
			//6、获取明细数据
			printAfter(form, bus);
		}
	}

	/**
	 * 打印预览取数，并将打印数据存入会话。
	 * @param form    AbstractForm
	 * @param bus     DataMsgBus
	 */
	private void printViewPrepare(AbstractForm form, DataMsgBus bus) {
		// Only the first row of the print info query is used. With no rows, the GUIDs and SQL keep
		// whatever values an earlier request on this instance left.
		String method = "common_billBatchPrint_sql.getPrintInfo";
		List result = this.getDbService().queryForList(method, bus);
		if (result.size() != 0) {
			cAccountGUID = CollectionUtil.getStringFromMap((Map) result.get(0),
			                                               "cAccountGUID");
			cPatternGUID = CollectionUtil.getStringFromMap((Map) result.get(0),
			                                               "cPatternGUID");
			mainsql = CollectionUtil.getStringFromMap((Map) result.get(0),
			                                          "cMainSql");
			detailsql = CollectionUtil.getStringFromMap((Map) result.get(0),
			                                            "cDetailSql");
		}
		//1、获取当前需要打印的数据
		int iLines = 1;
		// Builds the session map, with the bill list under SessData and the print parameters under
		// SessParam.
		Map dataMap = prepareSessValue(bus);
		List<Map> subjectList = (List<Map>) dataMap.get(SessData);
		// With no bills to print, the client gets only the preview flag and nothing is stored in
		// the session.
		if (subjectList == null || subjectList.isEmpty()) {
			Map mapret = new HashMap();
			mapret.put("printview", "true");
			form.setReturn(mapret);
			return;
		}
		Map param = (Map) dataMap.get(SessParam);
		Map Dataxml = null;
		int errorNum = 0;
		//找到第一张有表头和明细数据的单据
		for (int n = 0; n < subjectList.size(); n++) {
			// Each candidate bill's GUID is written into the shared parameter map and sent to the
			// bus before orgData runs, so orgData reads the bill from the bus. errorNum counts
			// bills skipped for a missing head or empty detail.
			param.put("cGUID",
			          (String) ((Map<String, Object>) subjectList.get(n)).get("cGUID"));
			prepareSearchParam(bus, param);
			Dataxml = orgData(form, bus);
			if (Dataxml != null && Dataxml.get("HEAD") != null && Dataxml.get("DETAIL") != null
					&& !((List) Dataxml.get("DETAIL")).isEmpty()) {
				break;
			}
			errorNum++;
		}
		//所有单据均无可打印的数据
		if (errorNum == subjectList.size()) {
			Map mapret = new HashMap();
			mapret.put("printview", "true");
			form.setReturn(mapret);
			return;
		}
		List<Map> detailList = (List<Map>) Dataxml.get("DETAIL");
		dataMap.put("HEAD", (Map) Dataxml.get("HEAD"));
		// Keeps the detail either in the session map or, from the threshold upward, in a temporary
		// table whose name is recorded in the map.
		storeTempData(detailList, dataMap);
		//2、获取打印格式
		//格式编码、科目编码
		PrintModel pso = (PrintModel) PrintUtil.getModelAndLines(null,
		                                                         cAccountGUID,
		                                                         cPatternGUID,
		                                                         bus
				                                                         .getString("print_tplcode"),
		                                                         this.tplcode);
		String bodyfields = pso.getCPath();
		iLines = pso.getILines();
		int cautoAlign = pso.getINestedFlag();

		//3、格式编码、科目编码设置完成，计算除了科目页码信息
		Map pageMap = orgAcctPageList(subjectList, iLines);
		subjectList = (List<Map>) pageMap.get("acctList");
		int pagesAllSubject = Integer.parseInt(pageMap.get("pagesAllSubject")
				                                       .toString());

		//4、预览默认记录数进行打印前数据准备
		dataMap.put(SessData, subjectList);

		Map mapret = new HashMap();
		mapret.put("data", "data");
		mapret.put("printview", "true");
		mapret.put("printnested", cautoAlign);
		mapret.put("celltemplate", bodyfields);
		mapret.put("printsize", iLines);//每页明细展示行数
		mapret.put("printpages", pagesAllSubject);//总页数
		mapret.put("printtype", printtype);//打印类型
		mapret.put("cAccountGUID", this.cAccountGUID);
		mapret.put("cPatternGUID", this.cPatternGUID);
		mapret.put("print_tplcode", bus.getString("print_tplcode"));
		//5、将打印数据存入会话
		String psess = SimpleKey.getInstance().genKey();
		dataMap.put("printsize", iLines);
		// The preview opens on the first bill, reported as page range 1 to 1 whatever its computed
		// range is.
		mapret.put("acctStartPage", 1);
		mapret.put("acctEndPage", 1);
		// The PrintModel is kept in the session so page requests can render without reloading the
		// format.
		dataMap.put(SessConfig, pso);
		SessUtil.setAttribute(psess, dataMap);
		mapret.put("printsess", psess);
		//6、返回
		form.setReturn(mapret);
	}

	/**
	 * 点击预览页面的下一页时刷新缓存中的xml数据;不刷新科目。
	 * @param form    AbstractForm
	 * @param bus     DataMsgBus
	 */
	private void printViewAfter(AbstractForm form, DataMsgBus bus) {
		//1、从会话中提取打印格式需要的参数帐号和子项参数
		String psess = bus.getString("pt_control_printsess");
		// A missing key or a missing session entry ends the request without setting a return
		// value.
		if (psess == null) {
			return;
		}
		Map dataMap = (Map) SessUtil.getAttribute(psess);
		if (dataMap == null) {
			return;
		}
		PrintModel pso = (PrintModel) dataMap.get(SessConfig);
		Map settlementmsg = (Map) dataMap.get("HEAD");
		// Lines per page come from the session, while the total and current page come from the
		// client.
		int iLines = Integer.parseInt(dataMap.get("printsize").toString());//获取每页明细展示行数
		int allPages = Integer.parseInt(bus.getControlInfo("pt_control_printpages")
				                                .toString());
		int curPage = Integer.parseInt(bus.getControlInfo("pt_control_printcurpage")
				                               .toString());

		// Maps the global page to the owning bill and its page inside that bill. For example, with
		// ranges 1-1 and 2-3, page 3 gives the second bill's cGUID, curPageAcct 2 and pagesAcct 2.
		Map subMap = getSubjectInfo(curPage, (List<Map>) dataMap
				.get(SessData));//获取科目信息
		int curPageAcct = Integer.parseInt(subMap.get("curPageAcct")
				                                   .toString());//获取科目内前端当前页码

		// Stamps the page label into the session's head map itself before rendering.
		settlementmsg = getHead(settlementmsg,curPage,allPages);



		// Reads the detail of the bill last loaded into the session. This branch does not reload
		// the bill; printViewChangeSubject does.
		List<Map> data = getDetailPreview(dataMap, curPageAcct, iLines,
		                                  Integer.parseInt(subMap.get("pagesAcct")
				                                                   .toString()));
		Map retdata = buildXml(settlementmsg, data, curPageAcct, pso);
		Map mapret = new HashMap();
		mapret.put("data", retdata.get("data"));
		mapret.put("detailinsertrows", retdata.get("detailinsertrows"));
		mapret.put("cGUID", subMap.get("cGUID"));
		form.setReturn(mapret);
	}

	/**
	 * 构建xml数据
	 * @param settlementmsg    Map
	 * @param data             List<Map>
	 * @param curPage          int
	 * @param pso              PrintModel
	 * @return Map<String,String>
	 */
	private Map<String, String> buildXml(Map<String, Object> settlementmsg,
	                                     List<Map> data, int curPage, PrintModel pso) {
		// Workbook document opened here and closed after the head is appended.
		StringBuffer buffer = new StringBuffer(
				"<Workbook><DocumentProperties><Created></Created><Version>03.1015</Version></DocumentProperties><Worksheet Name=''><Table>"); // 模板格式
		String printInsertRows = "";
		// Only the first detail table of the model receives data. Its end value and the number of
		// inserted rows are passed to the main table's buildXml.
		DetailTable detail = (DetailTable) pso.getDetails().get(0);
		int detailBind = detail.getEnd();
		detail.setData(data);
		// The full detail list goes to the model together with the page inside the bill, the lines
		// per page and the model's page count. The rows it returns are the ones rendered.
		List<Map> detaillist = pso.getDetail(data, curPage, pso.getILines(),
		                                     pso.getPages());
		// The insert-row count and text depend on how many rows the page holds; the text is
		// returned to the client as detailinsertrows.
		int iInsertRows = detail.getInsertRowCount(detaillist.size());
		printInsertRows += detail.getInsertRow(detaillist.size());
		// Detail XML is appended before the main table XML.
		buffer.append(detail.buildXml(detaillist, 0));
		buffer.append(pso.getMaintable().buildXml(settlementmsg, detailBind,
		                                          iInsertRows));
		buffer.append("</Table></Worksheet></Workbook>");
		Map<String, String> retdata = new HashMap<String, String>();
		retdata.put("data", buffer.toString());
		retdata.put("detailinsertrows", printInsertRows);
		return retdata;
	}

	/**
	 * 组织打印格式所必须的科目页码信息开始页、结束页以及总页数
	 * @param subjectsList    List<Map>
	 * @param pagesize        int
	 */
	private Map orgAcctPageList(List<Map> subjectsList, int pagesize) {
		// Mutates each bill map in place, adding acctStartPage and acctEndPage, and numbers pages
		// consecutively from 1.
		Map retMap = new HashMap();
		int startPage = 1;
		//替换科目、包件信息
		for (int i = 0; i < subjectsList.size(); i++) {
			Map acctInfo = subjectsList.get(i);
			// acctDetailSize must be an Integer in each bill row, or the cast fails. With 30 lines
			// per page, sizes 10 and 45 give getPages 1 and 2, so ranges 1-1 and 2-3 and
			// pagesAllSubject 3; an empty list gives 0.
			int acctSize = (Integer) acctInfo.get("acctDetailSize");
			int acctPages = getPages(acctSize, pagesize);
			acctInfo.put("acctStartPage", startPage);
			acctInfo.put("acctEndPage", startPage + acctPages - 1);
			startPage += acctPages;
		}
		retMap.put("acctList", subjectsList);
		retMap.put("pagesAllSubject", startPage - 1);
		return retMap;
	}

	/**
	 * 根据科目页码信息获取当前操作科目的相对页码。
	 * @param filePage        int
	 * @param subjectsList    List<Map>
	 * @return Map
	 */
	private Map getSubjectInfo(int filePage, List<Map> subjectsList) {
		// Returns the first bill whose inclusive range contains the page, or an empty map when
		// none does.
		Map retMap = new HashMap();
		for (int i = 0; i < subjectsList.size(); i++) {
			Map acctInfo = subjectsList.get(i);
			String sAcct = acctInfo.get("cGUID").toString();//获取帐号编码
			int startPage = Integer.parseInt(acctInfo.get("acctStartPage")
					                                 .toString());
			int endPage = Integer.parseInt(acctInfo.get("acctEndPage")
					                               .toString());
			if (filePage >= startPage && filePage <= endPage) {
				retMap.put("cGUID", sAcct);
				retMap.put("curPageAcct", filePage - startPage + 1);
				retMap.put("pagesAcct", endPage - startPage + 1);
				retMap.put("acctStartPage", startPage);
				retMap.put("acctEndPage", endPage);
				break;
			}
		}
		return retMap;
	}

	/**
	 * 打印预览时科目变化。
	 * @param form    AbstractForm
	 * @param bus     DataMsgBus
	 */
	private void printViewChangeSubject(AbstractForm form, DataMsgBus bus) {
		String psess = bus.getString("pt_control_printsess");
		Map dataMap = (Map) SessUtil.getAttribute(psess);
		Map param = (Map) dataMap.get(SessParam);
		Map Dataxml = null;

		// Finds the bill owning the client's current global page, then reloads that bill through
		// orgData with its GUID in the parameters.
		Map subMap = getSubjectInfo(Integer.parseInt(bus
				                                             .getControlInfo("pt_control_printcurpage")
				                                             .toString()), (List<Map>) dataMap
				                            .get(SessData));
		String accountCode = subMap.get("cGUID").toString();
		String acctStartPage = subMap.get("acctStartPage").toString();
		String acctEndPage = subMap.get("acctEndPage").toString();
		param.put("cGUID", accountCode);
		prepareSearchParam(bus, param);
		Dataxml = orgData(form, bus);
		// By operator precedence this rejects a null result, or a result that lacks a head and has
		// empty or missing detail. A head with no detail is still stored.
		if (Dataxml == null
				|| Dataxml.get("HEAD") == null
				&& (Dataxml.get("DETAIL") == null || ((List) Dataxml.get("DETAIL"))
				                                             .isEmpty())) {
			form.setReturn(null);
			return;
		}
		List<Map> detailData = (List<Map>) Dataxml.get("DETAIL");
		dataMap.put("HEAD", (Map) Dataxml.get("HEAD"));//头部
		storeTempData(detailData, dataMap);
		//8、重新存入session
		SessUtil.setAttribute(psess, dataMap);
		//9、返回
		Map mapret = new HashMap();
		// Returns the bill's GUID and its global page range so the client can keep paging within
		// it.
		mapret.put("subjectCode", accountCode);
		mapret.put("acctStartPage", acctStartPage);
		mapret.put("acctEndPage", acctEndPage);
		form.setReturn(mapret);
	}

	/**
	 * 打印预览前其他数据准备和明细缓存准备。
	 * @param form    AbstractForm
	 * @param bus     DataMsgBus
	 */
	private void printPrepare(AbstractForm form, DataMsgBus bus) {
		// Unlike printViewPrepare, this path loads no bill data. It only sets up the format, the
		// page ranges and the session entry; printFirst loads the bill data later.
		String method = "common_billBatchPrint_sql.getPrintInfo";
		List result = this.getDbService().queryForList(method, bus);
		if (result.size() != 0) {
			cAccountGUID = CollectionUtil.getStringFromMap((Map) result.get(0),
			                                               "cAccountGUID");
			cPatternGUID = CollectionUtil.getStringFromMap((Map) result.get(0),
			                                               "cPatternGUID");
			mainsql = CollectionUtil.getStringFromMap((Map) result.get(0),
			                                          "cMainSql");
			detailsql = CollectionUtil.getStringFromMap((Map) result.get(0),
			                                            "cDetailSql");
		}

		//1、获取打印格式
		//格式编码、科目编码
		PrintModel pso = (PrintModel) PrintUtil.getModelAndLines(null,
		                                                         cAccountGUID,
		                                                         cPatternGUID,
		                                                         bus
				                                                         .getString("print_tplcode"),
		                                                         this.tplcode);

		String bodyfields = pso.getCPath();
		int iLines = pso.getILines();
		int cautoAlign = pso.getINestedFlag();
		//通过唯一id将数据封装在session中
		String psess = SimpleKey.getInstance().genKey();
		//2、提取打印数据----把查询区域中的数据也作为打印时的参数
		Map dataMap = prepareSessValue(bus);
		dataMap.put("printsize", iLines);//每页明细展示行数
		dataMap.put(SessConfig, pso);

		//3、格式编码、科目编码设置完成，计算科目页码信息
		List<Map> subjectList = (List<Map>) dataMap.get(SessData);
		// A null list from orgAcctList is replaced by an empty list, giving zero pages and
		// printaccountnum 0.
		if (subjectList == null) {
			subjectList = new ArrayList<Map>();
		}
		Map pageMap = orgAcctPageList(subjectList, iLines);
		subjectList = (List<Map>) pageMap.get("acctList");
		int pagesAllSubject = Integer.parseInt(pageMap.get("pagesAllSubject")
				                                       .toString());

		//4、预览默认记录数进行打印前数据准备
		dataMap.put(SessData, subjectList);
		dataMap.put("pagesAllSubject", pagesAllSubject);//总页数

		SessUtil.setAttribute(psess, dataMap);

		Map mapret = new HashMap();
		mapret.put("printnested", cautoAlign);
		mapret.put("celltemplate", bodyfields);
		mapret.put("printsess", psess);
		mapret.put("printtype", printtype);
		// The bill count lets the client pick bills by index for printFirst.
		mapret.put("printaccountnum", ((List<Map>) dataMap.get(SessData)).size());//科目的数量
		form.setReturn(mapret);
	}

	/**
	 * 首次检索获取页码和当前明细数据。
	 * @param form    AbstractForm
	 * @param bus     DataMsgBus
	 */
	private void printFirst(AbstractForm form, DataMsgBus bus) {
		//默认打印第1页
		int curpage = 1;
		int pages = 0;
		//获取会话键
		String psess = bus.getString("pt_control_printsess");
		// Index into the session bill list chosen by the client; it must lie within the list.
		int acctIndex = bus.getInteger("pt_control_acctIndex");
		//提取打印参数和格式、科目编码
		Map dataMap = (Map) SessUtil.getAttribute(psess);
		List<Map> subjectList = (List<Map>) dataMap.get(SessData);
		Map param = (Map) dataMap.get(SessParam);
		String accountCode = (String) subjectList.get(acctIndex).get("cGUID");

		//刷新参数中的科目编码信息
		param.put("cGUID", accountCode);
		prepareSearchParam(bus, param);
		Map result = orgData(form, bus);
		List dbtmpList = null;
		int allSize = 0;
		// Same precedence as in printViewChangeSubject. Nothing is stored and pages stay 0 only
		// when the result is null, or lacks a head and has empty detail.
		if (result == null
				|| result.get("HEAD") == null
				&& (result.get("DETAIL") == null || ((List) result.get("DETAIL"))
				                                            .isEmpty())) {
			pages = 0;
		} else {
			dataMap.put("HEAD", (Map) result.get("HEAD"));
			if (result.get("DETAIL") != null
					&& !((List) result.get("DETAIL")).isEmpty()) {
				dbtmpList = (List) result.get("DETAIL");
				allSize = dbtmpList.size();
				// For example, 45 detail rows at 30 lines per page give getPages 2. A head with no
				// detail reports one total row and 0 pages, and storeTempData then gets null.
				int size = Integer.parseInt(dataMap.get("printsize").toString());//获取每页明细展示行数
				pages = getPages(dbtmpList.size(), size);
			} else {
				allSize = 1;
			}
			storeTempData(dbtmpList, dataMap);
		}

		Map retMap = new HashMap();
		retMap.put("printsess", psess);
		retMap.put("printtype", printtype);
		// Paging always starts at page 1 of the loaded bill.
		retMap.put("printcurpage", String.valueOf(curpage));
		retMap.put("printtotalrows", allSize);
		retMap.put("printpages", String.valueOf(pages));
		retMap.put("cGUID", accountCode);
		form.setReturn(retMap);
	}

	/**
	 * 用户点击翻页、填写页码等，获取指定页数据。
	 * @param form    AbstractForm
	 * @param bus     DataMsgBus
	 */
	private void printAfter(AbstractForm form, DataMsgBus bus) {
		int curpage = 1;
		//1、从会话中提取打印格式需要的参数帐号和子项参数
		String psess = bus.getString("pt_control_printsess");
		if (psess == null) {
			return;
		}
		Map dataMap = (Map) SessUtil.getAttribute(psess);
		if (dataMap == null) {
			return;
		}
		PrintModel pso = (PrintModel) dataMap.get(SessConfig);
		Map settlementmsg = (Map) dataMap.get("HEAD");
        // The client's current page is matched against the global ranges stored by printPrepare,
        // then rendered from the bill last loaded by printFirst.
        int iLines = Integer.parseInt(dataMap.get("printsize").toString());//获取每页明细展示行数
		String accountCode = ((Map<String, String>) dataMap.get("param")).get("cGUID");
		int allPages = Integer.parseInt(bus.getControlInfo("pt_control_printpages").
		                                              toString());//获取总页数
		int curPage = Integer.parseInt(bus.getControlInfo("pt_control_printcurpage").
		                                             toString());
		//根据当前页码信息获取科目信息

        Map subMap = getSubjectInfo(curPage,(List<Map>) dataMap.get(SessData));
		int curPageAcct =Integer.parseInt(subMap.get("curPageAcct").toString());
		// For example, a total of 3 and a current page of 2 give the label 3-2 in the head.
		settlementmsg = getHead(settlementmsg,curPage,allPages);
		List<Map> data = getDetailPreview(dataMap, curPageAcct, iLines,
                 Integer.parseInt(subMap.get("pagesAcct").toString()));
		Map retdata = buildXml(settlementmsg, data, curPageAcct, pso);
		form.setReturn(retdata);
	}

	/**
	 * 初始化属性值(listSqlid 及父类属性)；
	 * @param name     String
	 * @param value    String
	 */
	public void setValue(String name, String value) {
		// Blank values are ignored for every name, including those the superclass handles.
		if (StringUtils.isBlank(value)) {
			return;
		}
		value = value.trim();
		super.setValue(name, value);
		if ("listSqlid".equalsIgnoreCase(name)) {
			// Builds the bill list query from the configured id; orgAcctList relies on this being
			// set.
			listSqlid = SqlInfo.createWithId(value);
		}
	}

	/**
	 * 获取并重新组织会话需要的参数，包括帐号信息、参数信息等。
	 * @param bus                 DataMsgBus
	 * @return Map
	 */
	private Map prepareSessValue(DataMsgBus bus) {
		//1、提取需要打印的单据列表
		Map retMap = new HashMap();
		// Null when the list query has no SQL. printViewPrepare treats that as no bills, and
		// printPrepare replaces it with an empty list.
		List<Map> accountArray = orgAcctList(bus);
		retMap.put(SessData, accountArray);

		//打印参数：公司信息、打印日期及页面带入的参数
		Map iparam = new HashMap();
		// Company info comes from a configured query and defaults to an empty string when blank.
		// The print date uses the default locale's date format.
		String getPrintCompanyInfo = "print_cs_config.companyinfo";
		Eso e = createSqlWithId(getPrintCompanyInfo).getEso(bus);
		String companyInfo = getDbService().exeEsoForString(e);
		iparam.put(Print_Company, StringUtils.isBlank(companyInfo) ? "" : companyInfo);
		iparam.put(Print_Date,
		                     SimpleDateFormat.getDateInstance().format(Calendar
		                                                               .getInstance()
		                                                               .getTime()));

		//2、将参数一次性存入会话中
		iparam.putAll(bus.getParamValues());
		retMap.put(SessParam, iparam);
		return retMap;
	}

	/**
	 * 根据提交信息准备打印需要的帐号信息。
	 * @param bus    DataMsgBus
	 * @return List
	 */
	private List<Map> orgAcctList(DataMsgBus bus) {
		// Each before-query hook receives the previous hook's result and may replace the query.
		// Returning null skips the query, and this method then returns null.
		SqlInfo sqlInfo = listSqlid.clone();
		if(ibefore != null){
			for(IBeforeQuery b : ibefore){
				sqlInfo = b.doBeforeQuery(sqlInfo, bus);
			}
		}
		if(sqlInfo!=null && !StringUtils.isBlank(sqlInfo.getRawSql())){
			// The preference is reloaded on every call before it is read.
			Prefer.reLoad("A3_SC_Print_ControlRepeat");
			String RepeatFlag = Prefer.get("A3_SC_Print_ControlRepeat");
			String sql = sqlInfo.getSql();
			String sqlChild = sql;
			String notRepeatGUIDs = bus.getString("notRepeatGUIDs");
			String passInfo = bus.getString("passInfo");
			// With the flag "y", a non-empty notRepeatGUIDs (other than the text "null") limits the
			// list to those GUIDs. A null, empty or "null" value throws unless passInfo is "yes" or
			// "notSelected".
			if ("y".equals(RepeatFlag)) {
				if (notRepeatGUIDs != null
						&& !"".equals(notRepeatGUIDs)
						&& !"null".equals(notRepeatGUIDs)) {
					// The base query becomes a derived table filtered by the sanitized GUID list.
					// For example, notRepeatGUIDs a1,b2 yields where k.cGUID in ('a1','b2').
					sqlChild = "select k.* from (" + sql + ") as k where k.cGUID in (" + quoteGuids(notRepeatGUIDs) + ")";
				} else if ("".equals(notRepeatGUIDs)
						|| notRepeatGUIDs == null
						|| "null".equals(notRepeatGUIDs)) {
					if (!"yes".equals(passInfo)
							&& !"notSelected".equals(passInfo)) {
						throw new BusinessException("查询结果集为空。");
					}
				}
			}
			// The query is rebuilt from the plain SQL text, then bound to bus values through
			// getEso before it runs.
			SqlInfo sqlInfo1 = new SqlInfo(sqlChild);
			Eso mm = sqlInfo1.getEso(bus);
			List rst = this.getDbService().getListResult(mm.getSql(),
					mm.getParams());
			// Result hooks run in mount order, each receiving the previous hook's list.
			if(idoResult != null){
				for(IDoResult i : idoResult){
					rst = i.doResult(bus, sqlInfo1, rst);
				}
			}
			return rst;
		}
		return null;
	}

	/**
	 * 将逗号分隔的单据GUID整理为带引号的列表，只保留字母、数字、下划线和连字符。
	 */
	private String quoteGuids(String guids) {
		// For example, "ab, c d,,%" becomes 'ab','cd'. Spaces and other characters are stripped,
		// and pieces left empty are dropped.
		StringBuilder builder = new StringBuilder();
		for (String guid : guids.split(",")) {
			String value = guid.replaceAll("[^A-Za-z0-9_\\-]", "");
			if (value.length() == 0) {
				continue;
			}
			if (builder.length() > 0) {
				builder.append(",");
			}
			builder.append("'").append(value).append("'");
		}
		// With no usable piece the result is a single empty literal, so the IN list is never
		// empty.
		return builder.length() == 0 ? "''" : builder.toString();
	}
	
	/**
	 * An object implementing both interfaces is added to both lists. Nothing is removed, so
	 * mounting the same object twice runs it twice.
	 */
	public void mountPlugin(Object targetObject) {
		if(targetObject instanceof IDoResult){
			if(idoResult == null){
				idoResult = new ArrayList<IDoResult>();
			}
			idoResult.add((IDoResult) targetObject);
		}
		if(targetObject instanceof IBeforeQuery){
			if(ibefore == null){
				ibefore = new ArrayList<IBeforeQuery>();
			}
			ibefore.add((IBeforeQuery) targetObject);
		}
		
	}
}
