/*
 * Saves a batch of issued VAT invoice headers passed under "datas". Each row's Buyer text is
 * decoded with the hardware ID, tag values are parsed out of it into TX_OutputVATInvoice columns,
 * and the row is inserted. A unique index on cCode plus cInvoiceCode makes a repeated invoice
 * fail, and the A3_FTC_Tax_OutCover preference decides whether that row is skipped or overwritten.
 * The inserted and overwritten keys then go to SaveKPDetailFetcher for the detail lines.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.a3.ftc.tax.fetcher.SaveKPDetailFetcher;
import com.meltavan.a3.ftc.tax.service.Util;
import com.meltavan.platform.a3.util.EncryptUtil;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 开票数据保存的插件
 */
public class KPInvSavePlugin extends SqlPlugin  implements SubmitListener {
	private DbSvr db;
	/**
	 * Holds the saved keys as "inserted;...&overwritten;...", where each key is cCode followed
	 * directly by cInvoiceCode. It is rebuilt on every saveData call.
	 */
	private String rlists;
	@SuppressWarnings("rawtypes")
	public void doSubmitAction(AbstractForm source, DataMsgBus paramDataMsgBus) {
		db = getDbService();
		// The index has to exist before saving, because saveData's duplicate handling relies on
		// the insert failing.
		checkIndex(db);
		List<Map> list = (List<Map>)paramDataMsgBus.get("datas");
		List<List<String>> lResult = saveData(dealData(list));
		String tResult=new SaveKPDetailFetcher(db,paramDataMsgBus.getString("rms"),(String)paramDataMsgBus.get("dbpath"),lResult).dealDetailInfo();
		// The summary of saved keys goes back to the form only when the fetcher reports
		// errorFromJava.
		if("errorFromJava".equalsIgnoreCase(tResult)){
			source.setReturn(rlists);
		}
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private List<List<String>> saveData(List<Map> list) {
		// The preference is reloaded so that a changed setting applies. "n" skips a duplicate and
		// "y" overwrites it. Any other value leaves the duplicate unsaved and unlisted.
		Prefer.reLoad("A3_FTC_Tax_OutCover");
		String coverType=Prefer.get("A3_FTC_Tax_OutCover");
		
		List<String> lr=new ArrayList<String>();
		List<String> lu=new ArrayList<String>();
		List<List<String>> lResult=new ArrayList<List<String>>();
		this.rlists=new String();
		String i="";
		String u="";
		for(Map map:list){
			Eso eso=EncryptUtil.getInsertEso(db, "TX_OutputVATInvoice", map);
			try{
				EncryptUtil.execute(db, eso);
				lr.add(map.get("cCode").toString()+map.get("cInvoiceCode"));
				i+=map.get("cCode")+""+map.get("cInvoiceCode")+";";
			}catch(Exception e){
				String msg = e.getMessage();
				// A failure counts as a duplicate only when its message contains both phrases of
				// the Chinese duplicate-key error. Any other failure aborts the batch.
				if(msg == null || msg.indexOf("不能在具有唯一索引") == -1 || msg.indexOf("插入重复键") == -1){
					throw new RuntimeException(e);
				}
				if(msg.indexOf("不能在具有唯一索引")!= -1 && msg.indexOf("插入重复键")!= -1){
					if(coverType.equalsIgnoreCase("n")) {
						continue;
					}else if(coverType.equalsIgnoreCase("y")) {
						Eso uEso=EncryptUtil.getUpdateEso(db, "TX_OutputVATInvoice", map, "cCode = "+quoteLiteral(map.get("cCode"))+" and cInvoiceCode = "+quoteLiteral(map.get("cInvoiceCode")));
						EncryptUtil.execute(db, uEso);
						lu.add(map.get("cCode").toString()+map.get("cInvoiceCode"));
						u+=map.get("cCode")+""+map.get("cInvoiceCode")+";";
					}
				} 	
			}
			this.rlists=i+"&"+u;
		}
		lResult.add(lr);
		lResult.add(lu);
		return lResult;
	}

	/**
	 * Rewrites each row in place into header columns and returns the same list. Buyer is removed
	 * at the end so it is not written as a column.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private List<Map> dealData(List<Map> list) {
		for(Map map:list){
			String xml=extend(map.get("Buyer").toString());
			map.put("cGUID", SimpleKey.getInstance().genKey());
			map.put("iTaxInvoCat", map.get("iTaxInvoCat"));
			map.put("cCode", getData("FPDM",xml));
			// Prefixing eight zeros and then dropping as many characters as the number has always
			// leaves the last eight. For example, 123 gives 00000000123, which becomes 00000123.
			map.put("cInvoiceCode", ("00000000" + getData("FPHM",xml)).substring(getData("FPHM",xml).length()));// 8 digits, as SaveKPDetailFetcher and SaveKPDetailPlugin key it
			String cRegCode = getData("GFSBH",xml);
			map.put("cCustTaxNo",cRegCode); 
			map.put("cCustGUID", getCustID(cRegCode));
			//取得开票日期
			String day = getData("KPRQ",xml);
			// KPRQ must be in yyyyMMdd form, which is rearranged to yyyy-MM-dd; a shorter value
			// throws here.
			String d=day.substring(0,4)+"-"+day.substring(4,6)+"-"+day.substring(6,8);
			Date dInv = DateUtil.str2Date(d);
			map.put("dInvoiceDate", dInv);
			map.put("iNTaxAmount", new BigDecimal(getData("JE",xml)));
			map.put("iTaxRate", new BigDecimal(getData("SL",xml)));
			map.put("iTaxAmount", new BigDecimal(getData("SE",xml)));
			if("0".equals(getData("ZFBZ",xml))){
				map.put("iStatus", "1");
			}else{
				map.put("iStatus", "2");
			}
			map.putAll(Util.getTimeMap(db, d));
			BigDecimal money = (BigDecimal) map.get("iNTaxAmount");
			// A negative net amount marks a red invoice (1); zero or a positive amount gives 0.
			if(money.compareTo(BigDecimal.ZERO) >= 0){
				map.put("iRedInvo", 0);
			}else{
				map.put("iRedInvo", 1);
			}
			map.put("cCustName", getData("GFMC",xml));
			map.put("cAddTel", getData("GFDZDH",xml));
			map.put("cAccount", getData("GFYHZH",xml));
			map.put("iDataSource", "1");
			map.remove("Buyer");
		}
		return list;
	}

	/**
	 * Doubles any embedded quotes, so O'Neil becomes 'O''Neil'.
	 */
	private static String quoteLiteral(Object value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	private String getCustID(String cRegCode) {
		return db.getStringResult("select top 1 cGUID from CM_Customer "
				+ "where cRegCode = ?",new Object[]{cRegCode});
	}

	/**
	 * The hardware ID is first padded with zeros or cut to exactly ten bytes. Then each pair of
	 * characters becomes one byte, with each character minus 'B' (0x42) giving a nibble, so "CD"
	 * gives 0x12. That byte is XORed with the ID byte at position i mod 10. The result lands in a
	 * 4000-byte buffer, so unused positions stay zero characters.
	 */
	private String extend(String s) {
		byte bBuf[] = SecurityService.getDogID().getBytes();	// HID
		int len = bBuf.length;
		if (len != 10) {
			byte[] tempBuf = new byte[10];
			int i = 0;
			if (len < 10) {
				int n = 10 - len;
				for (i = 0; i < len; i++) {
					tempBuf[i] = bBuf[i];
				}
				for (i = 0; i < n; i++) {
					tempBuf[len + i] = 0;
				}
			} else { // 长度>10
				for (i = 0; i < 10; i++) tempBuf[i] = bBuf[i];
			}
			bBuf = tempBuf;
		}
		byte b1[] = new byte[1];
		byte password[] = new byte[4000];
		for (int i = 0; i < s.length() / 2 - 1; i++) {
			char[] cBuf = s.substring(i * 2, i * 2 + 1).toCharArray();
			char[] cBuf2 = s.substring(i * 2 + 1, i * 2 + 2).toCharArray();
			b1[0] = (byte) ((cBuf[0] - 0x42) * 16 + (cBuf2[0] - 0x42));
			password[i] = (byte) (b1[0] ^ bBuf[i % 10]);
		}
		return (new String(password));
	}

	/**
	 * Takes the text between the first opening and closing tag of that name. If the closing tag is
	 * absent, the substring fails and an empty string is returned.
	 */
	private String getData(String tag, String xml){
		int i = xml.indexOf("<SB_FWSKKP_FPXX_" + tag + ">") + ("<SB_FWSKKP_FPXX_" + tag + ">").length();
		int j = xml.indexOf("</SB_FWSKKP_FPXX_" + tag + ">");
		String str = "";
		try {
			str = xml.substring(i, j);
		} catch (Exception e) {
			System.out.println();
		}
		return str;
	}
	
	/**
	 * 检查索引,没有就创建
	 * @param db
	 */
	private void checkIndex(DbSvr db) {
		final Number result = db.getNumberResult("select 1 from sys.indexes where name = 'IDX_U_TX_OutputVATInvoice_cCode_cInvoiceCode' and object_name(object_id) = 'TX_OutputVATInvoice'", new Object[0]);
		if (result == null || result.intValue() != 1) {
			// Duplicates must be removed first or the unique index cannot be created. For each
			// code and number, only the row with the largest cGUID is kept.
			db.update("Delete From TX_OutputVATInvoice Where cGUID Not In (Select Max(cGUID) From TX_OutputVATInvoice Group By cCode,cInvoiceCode)", new Object[0]);
			// Removes lines whose header was just deleted.
			EncryptUtil.execute(db, new Eso("delete from TX_OutputVATInvoiceLine where cHeadGUID not in (select cGUID from TX_OutputVATInvoice)", null));
			db.update("CREATE UNIQUE NONCLUSTERED INDEX [IDX_U_TX_OutputVATInvoice_cCode_cInvoiceCode] ON [dbo].[TX_OutputVATInvoice] ([cCode], [cInvoiceCode]) WITH ( PAD_INDEX = OFF, IGNORE_DUP_KEY = OFF, DROP_EXISTING = OFF, STATISTICS_NORECOMPUTE = OFF, SORT_IN_TEMPDB = OFF, ONLINE = OFF, ALLOW_ROW_LOCKS = ON, ALLOW_PAGE_LOCKS = ON) ON [PRIMARY]", new Object[0]);
		}
	}

	@Override
	public void setValue(String key, String value) {}
}
