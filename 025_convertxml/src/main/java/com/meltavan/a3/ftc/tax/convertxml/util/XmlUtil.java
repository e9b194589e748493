/*
 * Builds the A3 exchange text, writes it to temporary files, and creates proxies for the remote
 * invoice and statement web services. getResult reads a "table:sql;" spec through getInfo, runs
 * each query (optionally limited to the cGUIDs on the bus) and returns a table-to-rows map.
 * parseXml or parseOrderXml turns that map into an Info document whose entries are "key:value;"
 * text. importXmlFile and compressZip save such text under the temp prefix and zip it, while
 * getWebServiceURL joins the base URL from preferences with a method name for the XFire proxies.
 * The remaining helpers reshape lists of row maps, check whether a row exists, and push values
 * into a form and its message bus.
 */
package com.meltavan.a3.ftc.tax.convertxml.util;

import com.meltavan.a3.ftc.tax.convertxml.plugin.IImportInvoiceFromA3WS;
import com.meltavan.a3.ftc.tax.convertxml.plugin.IImportStatementFromA3WS;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.codehaus.xfire.XFireFactory;
import org.codehaus.xfire.client.XFireProxyFactory;
import org.codehaus.xfire.service.Service;
import org.codehaus.xfire.service.binding.ObjectServiceFactory;

public class XmlUtil {

	public static final String URL = "https://203.0.113.10:8088/acc_v5.0sp03/txInvoiceService.ws";

	private static final String TMP_FILE_NAME_PREFIX = File.separatorChar == '\\' ? "C:/" : System.getProperty("java.io.tmpdir") + "/";// 临时文件夹路径; off Windows, the system temp folder

	public static final String deal = "https://";

	public static final String uploadError = "上传失败原因可能如下\n1、代账网址设置错误。\n2、代账服务器未启用。\n3、网络未连接上。\n请检查";

	private static String enter = "\n";
	private static String tab = "\t";

	/**
	 * Builds n tab characters by repeated concatenation, so tab(3) is three tabs; zero or a
	 * negative n gives an empty string.
	 */
	private static String tab(int n) {
		String space = "";
		for (int i = 0; i < n; i++) {
			space = space + tab;
		}
		return space;
	}

	/**
	 * xml转换
	 * 
	 * @param tableList
	 * @return
	 */
	public static String parseXml(final Map<String, List<Map>> tableList) {
		final StringBuffer sb = new StringBuffer();
		final StringBuffer entries = new StringBuffer();
		sb.append("");
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		sb.append("<Info product_num='A3'>");

		// Tables are written in the key order of the passed map, so a LinkedHashMap such as the
		// one getResult returns keeps query order.
		for (final String tableName : tableList.keySet()) {
			final List<Map> list = tableList.get(tableName);
			entries.append(getEntries(list, tableName));
		}
		sb.append(entries);
		sb.append("</Info>");
		// Removes every "null" and "NULL" substring from the whole document, including occurrences
		// inside real values.
		return sb.toString().replaceAll("null", "").replaceAll("NULL", "");
	}

	/**
	 * 获取元素
	 * 
	 * @param tableList
	 * @param table
	 * @return
	 */
	public static String getEntries(final List<Map> tableList,
			final String table) {
		final StringBuffer sb = new StringBuffer();
		final StringBuffer entryBuffer = new StringBuffer();
		sb.append("<table name='" + table + "'>");
		sb.append("<entries>");
		// Each row map becomes one entry whose body is flat text rather than child elements: a row
		// {code=01, name=A} yields <entry>code:01;name:A</entry>, with pairs in the map's
		// iteration order.
		for (final Map entry : tableList) {
			sb.append("<entry>");
			// The buffer is reused across rows, so it is cleared before each one to keep pairs
			// from the previous row out.
			entryBuffer.setLength(0);
			for (final Object key : entry.keySet()) {
				final String value = CollectionUtil.getStringFromMap(entry,
						key.toString());
				// A key whose value is blank is left out of the entry entirely.
				if (StringUtil.isNotBlank(value)) {
					entryBuffer.append(key).append(":").append(value)
							.append(";");
				}
			}
			// Cuts the trailing ';' left after the last pair.
			sb.append(entryBuffer.substring(0, entryBuffer.length() - 1));
			sb.append("</entry>");
		}
		sb.append("</entries>");
		sb.append("</table>");
		return sb.toString();
	}

	// xml转换
	public static String parseOrderXml(final Map<String, List<Map>> tableList) {
		final StringBuffer sb = new StringBuffer();
		final StringBuffer entries = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + enter);
		sb.append("<Info product_num='A3'>" + enter);

		for (final String tableName : tableList.keySet()) {
			final List<Map> list = tableList.get(tableName);
			entries.append(getOrderEntries(list, tableName));
		}
		sb.append(entries);
		sb.append("</Info>");
		return sb.toString().replaceAll("null", "").replaceAll("NULL", "");
	}

	// 获取元素
	public static String getOrderEntries(final List<Map> tableList,
			final String table) {
		final StringBuffer sb = new StringBuffer();
		final StringBuffer entryBuffer = new StringBuffer();
		// Indentation grows by one tab per level: table 1, entries 2, entry 3, and the entry text
		// 4.
		sb.append(tab(1) + "<table name='" + table + "'>" + enter);
		sb.append(tab(2) + "<entries>" + enter);
		for (final Map entry : tableList) {
			sb.append(tab(3) + "<entry>" + enter);
			entryBuffer.setLength(0);
			for (final Object key : entry.keySet()) {
				final String value = CollectionUtil.getStringFromMap(entry,
						key.toString());
				if (StringUtil.isNotBlank(value)) {
					entryBuffer.append(key).append(":").append(value)
							.append(";");
				}
			}
			// As in getEntries, the last character, the trailing ';', is cut before the text is
			// indented.
			sb.append(tab(4) + entryBuffer.substring(0, entryBuffer.length() - 1) + enter);
			sb.append(tab(3) +"</entry>"+ enter);
		}
		sb.append(tab(2) +"</entries>"+ enter);
		sb.append(tab(1) +"</table>"+ enter);
		return sb.toString();
	}

	/**
	 * 创建文件并写入文件
	 * @throws IOException
	 */
	public static void importXmlFile(final String fileName,final String msg)
			throws IOException {
		final File file = new File(fileName);
		if (!file.exists()) {
			file.createNewFile();
		}
		// FileOutputStream truncates an existing file, so any previous content is replaced.
		final DataOutputStream out = new DataOutputStream(new FileOutputStream(
				file));
		// writeUTF writes a two-byte length prefix followed by modified UTF-8, so the file must be
		// read back with DataInputStream.readUTF; a string over 65535 encoded bytes raises
		// UTFDataFormatException.
		out.writeUTF(msg);
		out.close();
	}
	
	/**
	 * 创建文件并写入数据
	 * @param fileName
	 * @param msg
	 * @throws IOException
	 */
	public static void createFile(String fileName,String msg) throws IOException {
		java.lang.String fn=fileName.toString();
		File file = new File(fn);
		if (!file.exists())
			file.createNewFile();
		// FileWriter uses the platform default charset and overwrites the file; println then adds
		// a line separator after msg.
		FileWriter fw = new FileWriter(file);
		PrintWriter pw=new PrintWriter(fw);
		pw.println(msg);
		pw.close();
		fw.close();
	}
	
	/**
	 * 创建文件并写入数据
	 * @param fileName 文件名
	 * @param msg 文件的内容
	 * @param encode 编码
	 * @throws IOException
	 */
	public static void createFile(String fileName,String msg,String encode) throws IOException {
		java.lang.String fn=fileName.toString();
		File file = new File(fn);
		if (!file.exists())
			file.createNewFile();
		// This PrintWriter constructor encodes with the named charset and throws
		// UnsupportedEncodingException for an unknown name.
		PrintWriter pw=new PrintWriter(file,encode);
		pw.println(msg);
		pw.close();
	}

	/**
	 * 将报文写入临时文件并返回文件路径
	 * 
	 * @return
	 * @throws IOException
	 */
	public static String importXmlFile(final String invoiceType, final String content, java.lang.String msg) throws IOException {
		// The second argument becomes the file extension: invoiceType "inv" with content "xml"
		// gives C:/inv.xml on Windows or <tmpdir>/inv.xml elsewhere, and a later call with the
		// same pair overwrites that file.
		final String  absolutePath= TMP_FILE_NAME_PREFIX + invoiceType+"."+content;
		createFile(absolutePath, msg,"UTF-8");
		return absolutePath;
	}
	
	public static String compressZip(final String fileName,final String invoiceType, final String suffix, java.lang.String msg) throws IOException{
		// The message is first written as a UTF-8 temp file, then zipped to a name built from
		// fileName; for example, "batch" gives <prefix>batch.zip, and that path is returned.
		final String fileNameStr = importXmlFile(invoiceType, suffix, msg);
		final String fileZipNameStr = TMP_FILE_NAME_PREFIX + fileName + ".zip";
		CompressFile.getInstance().zip(fileNameStr, fileZipNameStr);
		return fileZipNameStr;
	}

	/**
	 * GZIP压缩字符串，结果按ISO-8859-1编码返回
	 * 
	 * @param str
	 * @return
	 * @throws IOException
	 */
	public static String compress(String str) throws IOException {
		// Null or empty input is returned unchanged, so compress("") and uncompress("") both give
		// "".
		if (str == null || str.length() == 0) {
			return str;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(str.getBytes());
		// close finishes the gzip trailer and must run before the buffer is read, or the data
		// would be incomplete.
		gzip.close();
		// ISO-8859-1 maps each byte to exactly one char, so the binary gzip data survives inside a
		// String and turns back into the same bytes.
		return out.toString("ISO-8859-1");
	}

	/**
	 * 解压由compress生成的字符串
	 * 
	 * @param str
	 * @return
	 * @throws IOException
	 */
	public static String uncompress(String str) throws IOException {
		if (str == null || str.length() == 0) {
			return str;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayInputStream in = new ByteArrayInputStream(str
				.getBytes("ISO-8859-1"));
		GZIPInputStream gunzip = new GZIPInputStream(in);
		byte[] buffer = new byte[256];
		int n;
		// read returns -1 at the end of the stream; each pass copies only the n bytes actually
		// read.
		while ((n = gunzip.read(buffer)) >= 0) {
			out.write(buffer, 0, n);
		}
		// Decodes with the platform default charset, which matches the getBytes() in compress only
		// when both run under the same default.
		return out.toString();
	}

	/**
	 * 得到导入发票远程接口
	 * 
	 * @return
	 * @throws MalformedURLException
	 */
	public static IImportInvoiceFromA3WS getInvoiceInterface(
			final String methodName) throws MalformedURLException {
		// XFire builds a service model from the interface, then a dynamic proxy whose calls go to
		// the preference URL plus "/" plus methodName; a blank preference throws CodeException
		// before any proxy exists.
		final Service serviceModel = new ObjectServiceFactory()
				.create(IImportInvoiceFromA3WS.class);
		final IImportInvoiceFromA3WS a3ServiceImpl = (IImportInvoiceFromA3WS) new XFireProxyFactory(
				XFireFactory.newInstance().getXFire()).create(serviceModel,
				getWebServiceURL(methodName));
		return a3ServiceImpl;
	}

	/**
	 * 得到会计流水远程接口
	 * 
	 * @return
	 * @throws MalformedURLException
	 */
	public static IImportStatementFromA3WS getCashInterface(
			final String methodName) throws MalformedURLException {
		// Built the same way as getInvoiceInterface, but against the statement interface.
		final Service serviceModel = new ObjectServiceFactory()
				.create(IImportStatementFromA3WS.class);
		final IImportStatementFromA3WS a3ServiceImpl = (IImportStatementFromA3WS) new XFireProxyFactory(
				XFireFactory.newInstance().getXFire()).create(serviceModel,
				getWebServiceURL(methodName));
		return a3ServiceImpl;
	}

	/**
	 * True for null or empty lists; getResult uses it to skip tables that returned no rows.
	 */
	public static boolean isNaN(final List list) {
		return list == null || list.isEmpty();
	}

	public static String getURL() {
		return Prefer.get("A3_FTC_Tax_A6URL");
	}

	public static String getWebServiceURL(final String methodName) {
		// This local URL shadows the class constant, so the address comes only from the
		// A3_FTC_Tax_A6URL preference.
		final String URL = XmlUtil.getURL();
		if (StringUtil.isBlank(URL)) {
			throw new CodeException("a3tax_upload.url", new String[0]);
		}
		// Base B with method m gives B/m.
		return URL + "/" + methodName;
	}

	public static String getAccountInfo() {
		final DbSvr dbSvr = getDbSvr();
		// Uses the default database service from getDbSvr, with the code bound as a query
		// parameter.
		final String infoText = dbSvr
				.getStringResult(
						"select t.notelabel from pt_Csgl t where t.code = ?",
						new Object[] { "A3_FTC_Tax_UserInfo" });
		return infoText;
	}

	public static DbSvr getDbSvr() {
		return DbSvr.getDbService(null);
	}

	public static Map<String, String> getInfo(final String infoText) {
		final Map<String, String> infoMap = new LinkedHashMap<String, String>();
		// Splits "name:value" pairs on ';' and keeps them in order; a piece without exactly one
		// colon is dropped, so "a:1;b;c:2:3" yields only a→1. A repeated name overwrites the
		// earlier value but keeps its first position.
		final String[] infoArr = infoText.split(";");
		for (final String info : infoArr) {
			final String[] valueArr = info.split(":");
			if (valueArr.length == 2) {
				infoMap.put(valueArr[0], valueArr[1]);
			}
		}
		return infoMap;
	}

	public static List<String> extract(final List<Map> list, final String key) {
		final List<String> result = new ArrayList<String>();
		// Rows lacking the key are skipped, so the result can be shorter than the list; it keeps
		// list order.
		for (final Map item : list) {
			final boolean isKey = item.containsKey(key);
			if (isKey) {
				result.add(item.get(key).toString());
			}
		}
		return result;
	}

	public static List<Map> getAllTableInfo(final DbSvr dbSvr, final String tableName) {
		// Passes null parameters because the query has no placeholders.
		return dbSvr.getListResult("select * from " + tableName, null);
	}

	/**
	 * 转换列表为Map
	 * <p>keyStr包含有两个字段，第一个字段是key对应的字段,第二个字段是value对应字段
	 * @param list
	 * @param keyStr
	 * @return 
	 */
	
	public static Map<String, String> listToMap1(final List<Map> list, final String keyStr) {
		if (list == null || list.isEmpty()) {
			return new HashMap<String, String>();
		}
		if (StringUtil.isBlank(keyStr)) {
			return new HashMap<String, String>();
		}
		// Commas and semicolons both separate fields, so "code,name" or "code;name" maps each
		// row's code to its name. Any field count other than two returns an empty map.
		final String[] keyArr = keyStr.replace(",", ";").split(";");
		if (keyArr.length != 2) {
			return new HashMap<String, String>();
		}
		// Declared raw so row values of any type go in unconverted; a later row with the same key
		// replaces the earlier value.
		final Map result = new HashMap();
		for (Map item : list) {
			final Object key = item.get(keyArr[0]);//key
			final Object value = item.get(keyArr[1]);//value
			result.put(key, value);
		}
		return result;
	}

	/**
	 * 将列表转化为Map
	 * 
	 * @param list
	 * @param keyArr
	 * @param valueArr
	 * @return
	 */
	public static Map<String, String> listToMap2(final List<Map> list, final String[] keyArr,
			final String[] valueArr) {
		if (list == null || list.isEmpty()) {
			return new HashMap<String, String>();
		}
		final Map<String, String> result = new HashMap<String, String>();
		for (final Map item : list) {
			// The key and the value are the non-blank column strings joined with no separator:
			// keyArr {a,b} with a=01 and b=X gives key "01X". Rows producing the same key
			// overwrite earlier ones, and a row with only blanks maps under "".
			String key = "";
			String value = "";
			for (final String keyName : keyArr) {
				final String keyStr = CollectionUtil.getStringFromMap(item, keyName);
				if (StringUtil.isNotBlank(keyStr)) {
					key += keyStr;
				}
			}
			for (final String valueName : valueArr) {
				final String valueStr = CollectionUtil.getStringFromMap(
						item, valueName);
				if (StringUtil.isNotBlank(valueStr)) {
					value += valueStr;
				}
			}
			result.put(key, value);
		}
		return result;
	}

	/**
	 * 提取项目列表中的值
	 * 
	 * @param list
	 * @param keyArr
	 * @return
	 */
	public static Set<String> extract(final List<Map> list, final String[] keyArr) {
		// Uses the same concatenation as listToMap2, so equal keys collapse in the set, and a row
		// with only blank columns adds "".
		Set<String> result = new HashSet<String>();
		for (final Map item : list) {
			String key = "";
			for (final String keyStr : keyArr) {
				final String value = CollectionUtil.getStringFromMap(item, keyStr);
				if (StringUtil.isNotBlank(value)) {
					key += value;
				}
			}
			result.add(key);
		}
		return result;
	}

	/**
	 * 按指定列对列表分组
	 * 
	 * @param list
	 * @param column
	 * @param type 1表示保持插入顺序
	 * @return Map<String, List>
	 */
	public static Map<String, List<Map>> getMapFromList(final List<Map> list,
			final String column, final int type) {
		Map<String, List<Map>> map = null;
		// Type 1 gives a LinkedHashMap, so groups come out in order of first appearance; any other
		// value gives a HashMap with no defined order.
		if (type == 1) { // 按插入顺序
			map = new LinkedHashMap<String, List<Map>>();
		} else { // 不保证顺序
			map = new HashMap<String, List<Map>>();
		}
		for (Map item : list) {
			Object object = item.get(column);
			// Every row must hold a non-null value in column, or toString throws.
			String key = object.toString();
			List tempList = map.get(key);
			// A new list is created the first time a key is seen; later rows with that key are
			// appended, keeping list order within each group.
			if (map.get(key) == null) {
				tempList = new ArrayList<Map>();
				map.put(key, tempList);
			}
			tempList.add(item);
		}
		return map;
	}

	public static void updateKeyToBusAndForm(final AbstractForm form,
			final DataMsgBus bus, final String name, final String value) {
		// Both the bus and the widget receive the same name and value.
		bus.send(name, value);
		form.updateWidgetValue(name, value);
	}

	public static void updateKeyToForm(final AbstractForm form, final DataMsgBus bus,
			final String name, final String value) {
		// Updates only the widget; the bus argument is not touched here.
		form.updateWidgetValue(name, value);
	}

	/**
	 * 更新表单中的值
	 * 
	 * @param para
	 */
	public static void updateForm(final AbstractForm form, final Map para) {
		if (para == null || para.isEmpty()) {
			return;
		}
		for (final Object key : para.keySet()) {
			// Null values are skipped, so those widgets keep their current contents.
			if (para.get(key) != null) {
				form.updateWidgetValue(key.toString(), para.get(key));
			}
		}
	}

	/**
	 * 判断是否存在
	 * 
	 * @param dbSvr
	 * @param tableName
	 * @param columns
	 * @param values
	 */
	public static boolean isExist(final DbSvr dbSvr, final String tableName,
			final String[] columns, final Object[] values) {
		// Adds one placeholder per column joined with "and", e.g. columns {code, name} give
		// roughly "select 1 from T where code=? and name=?"; values must match columns in count
		// and order.
		final StringBuffer sb = new StringBuffer("select 1 from " + tableName
				+ " where");
		int count = 0;
		for (final String column : columns) {
			if (count == 0) {
				sb.append(" ").append(column).append("=?");
			} else {
				sb.append(" ").append(" and ").append(column).append("=?");
			}
			count++;
		}
		return dbSvr.isHasResult(sb.toString(), values);
	}

	/**
	 * 获得查询结果
	 * @return <String, List<Map>> Map<表名, 信息列表>
	 */
	public static Map<String, List<Map>> getResult(final DataMsgBus bus, final DbSvr dbSvr,
			final String infoText, final String[] allInfoArr) {
		final Map<String, String> infoMap = XmlUtil.getInfo(infoText);
		final Map<String, List<Map>> tableList = new LinkedHashMap<String, List<Map>>();
		List<Map> list = null;
		String infoIdStr = "";
		// When bus key "all" equals "yes", every query runs in full; otherwise "info", a
		// ';'-separated id list, limits the tables named in allInfoArr.
		final String all = bus.getString("all");
		final String info = bus.getString("info");
		List<String> infoIdArr = new ArrayList<String>();
		if (StringUtil.isNotBlank(info)) {
			infoIdArr = Arrays.asList(info.split(";"));
		}
		for (final String tableName : infoMap.keySet()) {
			final String sql = infoMap.get(tableName);
			if (StringUtil.isNotBlank(all) && "yes".equals(all)) { // 全部导出,直接执行表中所有数据
				list = dbSvr.queryForList(sql,bus);
			} else { // 只导出本次导出数据
				// Only tables listed in allInfoArr are filtered by id; all others still run their
				// full query.
				if (Arrays.asList(allInfoArr).contains(tableName)) { // 只处理需要分割的
					final SqlInfo info1 = SqlInfo.createWithId(sql);
					// 转义单引号，防止拼接SQL时被注入
					final List<String> safeIdArr = new ArrayList<String>();
					for (final String id : infoIdArr) {
						safeIdArr.add(id.replace("'", "''"));
					}
					// Each id is quoted and the ids are comma-joined, so ids a;b become 'a','b'.
					infoIdStr = join(safeIdArr, ",", "'", "'");
					// Wraps the stored query as derived table t and keeps only rows whose cGUID is
					// in the quoted list.
					final StringBuffer newSql = new StringBuffer("select top 999999999 * from (" + info1.getSql()
							+ ")t where cGUID in (" + infoIdStr + ")");
					final SqlInfo info2 = new SqlInfo(newSql.toString());
					list = dbSvr.executeQuery(info2.getEso(bus));
				} else {
					list = dbSvr.queryForList(sql,bus);
				}
			}
			// Tables whose query returns no rows are left out, so they produce no table element
			// later.
			if (!XmlUtil.isNaN(list)) {
				tableList.put(tableName, list);
			}
		}
		return tableList;
	}

	public static String join(final List<String> info, final String split,
			final String pref, final String suff) {
		final StringBuffer sb = new StringBuffer();
		for (final String item : info) {
			// Each item is written as pref+item+suff+split, then the final character is cut, which
			// removes a one-character split: ["a","b"] with "," and "'" gives 'a','b'.
			sb.append(pref).append(item).append(suff).append(split);
		}
		return sb.substring(0, sb.length() - 1);
	}

}
