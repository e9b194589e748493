/*
 * Gathers invoice data that the client sends over several submits and, once the last piece
 * arrives, writes header fields and line items to the output VAT invoice tables. doSubmitAction
 * appends each piece to a buffer held in the user's session, splits the joined text into a header
 * section and a detail section, and turns each record into a map. Headers go to saveMainData,
 * which updates existing header rows. Lines go to saveDetailData, which deletes old lines for
 * reissued invoices, inserts the new ones and then runs updateDiscountInfo. The kpMainInfo field
 * decides which invoices take part, by keys formed from the category code joined to the 8-digit
 * invoice number.
 */
package com.meltavan.a3.ftc.tax.plugin;

import com.meltavan.platform.a3.util.EncryptUtil;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 销项发票：开票详细数据保存插件
 */
public class SaveKPDetailPlugin extends SqlPlugin implements SubmitListener {

	/**
	 * Every property is ignored, so this plugin takes no configuration.
	 */
	public void setValue(String property, String value) {
	}

    /**
     * Called once per submitted piece; nothing is parsed or saved until a piece arrives with
     * endFlag "1".
     */
    public void doSubmitAction(AbstractForm form, DataMsgBus dataMsgBus) {
    	// the chunks sent so far are kept in the user's session, so two users' uploads do not mix
    	StringBuffer allDatas = (StringBuffer) SessUtil.getAttribute("SaveKPDetailPlugin.allDatas");
    	// Only the first piece of an upload creates the buffer; later pieces append to the same
    	// object already held in the session, so it is not stored again.
    	if (allDatas == null) {
    		allDatas = new StringBuffer();
    		SessUtil.setAttribute("SaveKPDetailPlugin.allDatas", allDatas);
    	}
    	//本次传回的数据
        allDatas.append(dataMsgBus.getString("allDatas"));
        // A missing endFlag or any value other than "1" means more pieces follow, so the method
        // returns with the text kept in the session.
        if (!"1".equals(dataMsgBus.getString("endFlag"))) {
        	//当前数据传回来之后,如果不是最后一块数据
            return;
        }
        //如果最后一块数据,以#aisinoa3#分割主副表数据,以&aisinoa3&分割各条记录,以!aisinoa3!分割各个数据项,以:aisinoa3:分割键和值
        String allDatas_NeedSave = allDatas.toString();
        // After this split, index 0 holds the header records and index 1 the detail records, which
        // are read further down.
        String[] mainplusdetail = allDatas_NeedSave.split("#aisinoa3#");
        // The buffer is removed before any parsing, so the next upload starts empty even if this
        // one fails part way.
        SessUtil.removeAttribute("SaveKPDetailPlugin.allDatas");
        List<String> iListKeys = new ArrayList<String>();
        List<String> iRepairKeys = new ArrayList<String>();
        // kpMainInfo has the form "listKeys&repairKeys", each side a ';'-separated list of
        // code-plus-number keys; for example "A00000123;A00000124&B00000777" gives two list keys
        // and one repair key.
        String kpMainInfo = dataMsgBus.getString("kpMainInfo");
        String[] tmpStrs = kpMainInfo.split("\\&");
        // String.split drops trailing empty parts, so a kpMainInfo of just "&" yields no parts and
        // nothing is saved, even though the buffered text was already removed.
        if (tmpStrs.length == 0) {
        	return;
        }
        // A leading '&' means there are no list keys; for "&K1" the first part is the empty string
        // and is skipped here.
        if (!(kpMainInfo.indexOf("&") == 0)) {
            String[] tmpStrs2 = tmpStrs[0].split(";");
            for (int i = 0; i < tmpStrs2.length; i++) {
            	iListKeys.add(tmpStrs2[i]);
            }
        }
        // A trailing '&' means there are no repair keys; for "K1&" the split gives only one part,
        // so index 1 is never read.
        if (!(kpMainInfo.lastIndexOf("&") == kpMainInfo.length() - 1)) {
            String[] tempStrs2 = tmpStrs[1].split(";");
            for (int i = 0; i < tempStrs2.length; i++) {
            	iRepairKeys.add(tempStrs2[i]);
            }
        }
        
            List<Map<String, Object>> blackRedMainMapList  = new ArrayList<Map<String, Object>>(); // 主表记录集合
        	// Each field is expected to hold a key, the key/value separator and a value, since the
        	// value at index 1 is read without a length check.
        	String[] mains_data = mainplusdetail[0].split("\\&aisinoa3\\&");
            for (String mains : mains_data) {
            	//遍历某一行的数据项
                String[] fields = mains.split("!aisinoa3!");
                Map<String, Object> keyValues = new HashMap<String, Object>();
                for (int i = 0; i < fields.length; i++) {
                	//每一个数据项拆分后得到键和值
                	String[] keyVal = fields[i].split(":aisinoa3:");
                	//对发票代码做处理
                	if ("cInvoiceCode".equals(keyVal[0])){
                		// Left-pads with zeros and keeps the last 8 characters: "123" becomes
                		// "00000123", while "123456789" keeps only "23456789".
                		keyValues.put(keyVal[0], right("00000000" + keyVal[1], 8));
                	}else{
                		// Values are stored as raw strings, including the literal text "null",
                		// which saveMainData turns into empty strings or Java null.
                		keyValues.put(keyVal[0], keyVal[1]);                		
                	}
                }
                // Every header record is collected here; filtering by the key lists happens in
                // saveMainData.
                blackRedMainMapList.add(keyValues);
            }
            // 保存主表数据
            saveMainData(blackRedMainMapList, iListKeys, iRepairKeys);
            
        	List<Map<String, Object>> blackRedDetailMapList = new ArrayList<Map<String, Object>>(); // 明细记录集合
            // Remembers the previous record's line type so that a type 4 line is kept only when it
            // directly follows a type 3 line.
            int last_iLineType = 0;
            // Running line number within the current invoice; compareTag holds the code plus
            // number of the last kept line, and stays empty until the first line is kept.
            int i_Hh_Xz = 1; // 明细序号计数
            String compareTag = "";
            String[] details_data = mainplusdetail[1].split("\\&aisinoa3\\&");
            for (String details : details_data) {
                String[] fields = details.split("!aisinoa3!");
                boolean is_tax = false;
                String iLineType = ""; // 发票行性质
                BigDecimal iTaxRate = new BigDecimal(0); // 税率
                String cCode = ""; // 类别代码
                String cInvoiceCode = ""; // 发票号码
                String cIType = ""; // 发票种类
                // First pass reads only the values the mapping pass needs up front, so their
                // position within the record does not matter.
                for (String field : fields) {
                    String[] values = field.split(":aisinoa3:");
                    String key = values[0];
                    String value = values[1];
                    if ("含税价标志".equals(key)) {
                        if ("true".equals(value)) {
                            is_tax = true;
                        } else {
                        	is_tax = false;
                        }
                    } else if ("发票行性质".equals(key)) {
                        iLineType = value;
                    } else if ("税率".equals(key)) {
                        // The rate is kept as a fraction here for the price conversions below;
                        // only the stored iTaxRate column is scaled by 100.
                        iTaxRate = MathUtil.getBigDecimal(value);
                    } else if ("类别代码".equals(key)) {
                        cCode = value;
                    } else if ("发票号码".equals(key)) {
                        // Padded the same way as the header number so the compareTag check and the
                        // header lookup match.
                        cInvoiceCode = right("00000000" + value, 8);
                    } else if ("发票种类".equals(key)) {
                        cIType = value;
                    }
                }
                /* iNumber赋值 -- start */
                if (!"".equals(compareTag)) {
                    // When the invoice changes, numbering restarts: two lines of invoice 00000001
                    // get 1 and 2, and the first line of 00000002 gets 1 again.
                    if (!(cCode + cInvoiceCode).equals(compareTag)) {
                        i_Hh_Xz = 1;
                    }
                }
                /* iNumber赋值 -- end */
                Map<String, Object> keyValues = new HashMap<String, Object>();
                // Any other record leaves keyValues empty and is skipped below, but it still
                // updates last_iLineType.
                if ("0".equals(iLineType) || "3".equals(iLineType) || ("4".equals(iLineType) && last_iLineType == 3)) {
                    for (String field : fields) {
                        String[] vals = field.split(":aisinoa3:");
                        String key = vals[0];
                        String value = vals[1];
                        String codeFlag = ""; // 列标识
                        // The client's sequence value is replaced by the counter; the first kept
                        // line of the whole upload always gets "1", and the counter advances after
                        // every use.
                        if ("发票明细序号".equals(key) || "序号".equals(key)) {
                            codeFlag = "iNumber";
                            if ("".equals(compareTag)) {
                                value = "1";
                            } else {
                            	value = String.valueOf(i_Hh_Xz);
                            }
                            i_Hh_Xz++;
                        } else if ("发票行性质".equals(key)) {
                        	codeFlag = "iLineType";
                        } else if ("金额".equals(key)) {
                            codeFlag = "iAMT";
                        } else if ("税率".equals(key)) {
                            codeFlag = "iTaxRate";
                            // Stored as a percentage, so a rate of 0.13 is saved as 13 times one.
                            value = (MathUtil.getBigDecimal(value)).multiply(new BigDecimal(100)).toString(); // *100
                        } else if ("税额".equals(key)) {
                            codeFlag = "iTax";
                        } else if ("商品编号".equals(key)) {
                            codeFlag = "cMatCode";
                            // The literal text "null" means no material code; the empty string
                            // then sends the lookup further down to search by name and spec.
                            if ("null".equals(value)){
                            	value = "";
                            }
                        } else if ("商品名称".equals(key)) {
                            codeFlag = "cMatName";
                        } else if ("规格型号".equals(key)) {
                            codeFlag = "cSpec";
                            if ("null".equals(value)){
                            	value = "";
                            }
                        } else if ("计量单位".equals(key)) {
                            codeFlag = "cUnitName";
                            if ("null".equals(value)){
                            	value = "";
                            }
                        } else if ("数量".equals(key)) {
                            // Precision is the number of digits after the decimal point, capped at
                            // 9: "2.500" gives 3 and "10" gives 0; a "null" quantity is stored as
                            // Java null with precision 0.
                            codeFlag = "iQTY";
                            if (!"null".equals(value)) {
                                int prcs = 0;
                                if (value.indexOf(".") != -1) {
                                	prcs = value.length() - value.indexOf(".") - 1;
                                }
                                if (prcs > 9) {
                                	prcs = 9;
                                }
                                keyValues.put("iQTYPrcs", prcs);
                            } else {
                            	value = null;
                                keyValues.put("iQTYPrcs", 0);
                            }
                        } else if ("单价".equals(key) && (!is_tax)) {
                            codeFlag = "iPrice"; // 单价
                            if (!"null".equals(value)) {
                                int prcs = 0;
                                if (value.indexOf(".") != -1) {
                                	prcs = value.length() - value.indexOf(".") - 1;
                                }
                                if (prcs > 9) {
                                	prcs = 9;
                                }
                                keyValues.put("iPricePrcs", prcs);
                                
                                // Type 4 discount lines do not get a derived tax-inclusive price.
                                if (!"4".equals(iLineType)) {
                                    BigDecimal iTaxPrice = (MathUtil.getBigDecimal(value))
                                        .multiply((new BigDecimal(1)).add(iTaxRate));
                                    keyValues.put("iTaxPrice", iTaxPrice.toString()); // 含税单价
                                    
                                    // Trailing zeros are stripped before counting, so 11.3000
                                    // gives precision 1; for a result like 11.0, which trims to
                                    // "11", prcs keeps the unit price's own precision.
                                    String iTotal_bxs = trim(iTaxPrice.toString());
                                    if (iTotal_bxs.indexOf(".") != -1) {
                                    	prcs = iTotal_bxs.length() - iTotal_bxs.indexOf(".") - 1;
                                    }
                                    if (prcs > 9) {
                                    	prcs = 9;
                                    }
                                    keyValues.put("iTaxPricePrcs", prcs);
                                }
                            } else {
                            	value = null;
                                keyValues.put("iPricePrcs", 0);
                                if (!"4".equals(iLineType)) {
                                    keyValues.put("iTaxPrice", null);
                                    keyValues.put("iTaxPricePrcs", 0);
                                }
                            }
                        } else if ("单价".equals(key) && is_tax) {
                            codeFlag = "iTaxPrice";
                            if (!"null".equals(value)) {
                                int prcs = 0;
                                if (value.indexOf(".") != -1) {
                                	prcs = value.length() - value.indexOf(".") - 1;
                                }
                                if (prcs > 9) {
                                	prcs = 9;
                                }
                                keyValues.put("iTaxPricePrcs", prcs);
                                
                                if (!"4".equals(iLineType)) {
                                    BigDecimal iTotal = new BigDecimal(0);
                                    // compareTo ignores scale, so "0.050" also matches; for this
                                    // rate with type "s", the net price is price times (1 - rate),
                                    // so 105 becomes 99.75.
                                    if (iTaxRate.compareTo(new BigDecimal("0.05")) == 0 && "s".equals(cIType)) {
                                    	iTotal = (MathUtil.getBigDecimal(value)).multiply((new BigDecimal(1)).subtract(iTaxRate));
                                    } else {
                                    	// The price is divided by (1 + rate) to 9 places, rounding
                                    	// half up, and the scale is then set to the larger of the
                                    	// input precision and the significant decimals; 11.30 at
                                    	// 0.13 gives 10.000000000, which trims to scale 0, so the
                                    	// result is 10.00.
                                    	iTotal = (MathUtil.getBigDecimal(value)).divide((new BigDecimal(1))
                                            .add(iTaxRate), 9, RoundingMode.HALF_UP);
                                    	// Lowering the scale here drops only trailing zeros, so
                                    	// setScale never needs a rounding mode.
                                    	iTotal = iTotal.setScale(Math.max(prcs, new BigDecimal(trim(iTotal.toPlainString())).scale()));
                                    }
                                    keyValues.put("iPrice", iTotal.toString());
                                    // The precision is counted on the derived price, for example
                                    // 99.75 gives 2; if that price has no point, prcs keeps the
                                    // tax-inclusive price's precision.
                                    if (iTotal.toString().indexOf(".") != -1){
                                    	prcs = iTotal.toString().length() - iTotal.toString().indexOf(".") - 1;
                                    }
                                    if (prcs > 9) {
                                    	prcs = 9;
                                    }
                                    keyValues.put("iPricePrcs", prcs); // 单价小数位数
                                }
                            } else {
                            	value = null;
                            	keyValues.put("iTaxPricePrcs", 0);
                                if (!"4".equals(iLineType)) {
                                    keyValues.put("iPrice", null);
                                    keyValues.put("iPricePrcs", 0);
                                }
                            }
                        } else if ("含税价标志".equals(key)) {
                        	// Written as "1" or "0" from the flag read in the first pass, whatever
                        	// the field's raw text was.
                        	codeFlag = "iTaxFlag";
                            value = is_tax ? "1" : "0";
                        } else if ("类别代码".equals(key)) {
                            codeFlag = "cCode";
                            // Uses the value from the first pass; for the invoice number this is
                            // the padded form.
                            value = cCode;
                        } else if ("发票号码".equals(key)) {
                            codeFlag = "cInvoiceCode";
                            value = cInvoiceCode;
                        }
                        // Keys with no mapped column are dropped, so only the column names set
                        // above reach the insert.
                        if ("".equals(codeFlag)) {
                            continue;
                        }
                        keyValues.put(codeFlag, value);
                    }
                    // For ordinary lines, the discounted amounts equal the plain ones and the
                    // totals are amount plus tax, so amount 100 and tax 13 give 113; lines of
                    // types 3 and 4 get their totals from updateDiscountInfo.
                    if ("0".equals(iLineType)){
                    	//税额、金额、总计、折扣税额、折扣金额、折扣合计
                        BigDecimal t_amt = MathUtil.getBigDecimal(keyValues.get("iAMT"));
                        BigDecimal t_tax = MathUtil.getBigDecimal(keyValues.get("iTax"));
                        keyValues.put("iAMT_discount", keyValues.get("iAMT"));
                        keyValues.put("iTax_discount", keyValues.get("iTax"));
                        keyValues.put("iTotal", t_amt.add(t_tax));
                        keyValues.put("iTotal_discount", t_amt.add(t_tax));
                    }

                    // With a material code, only the GUID is looked up; without one, both GUID and
                    // code are filled from the first match on name and spec, and are left unset
                    // when nothing matches.
                    if (!"".equals(keyValues.get("cMatCode"))) {
                        // 根据商品编号获取商品编码的GUID
                        keyValues.put("cMatGUID", getDbService().getStringResult("select top 1 cGUID cMatGUID from CM_Material where cMatCode = ?", new Object[] {keyValues.get("cMatCode")}));
                    } else {
                        List<Map<String, Object>> mappings = new ArrayList<Map<String, Object>>();
                        // An empty spec came from "null", so it matches material rows whose spec
                        // is NULL.
                        if ("".equals(keyValues.get("cSpec"))) { // 规格为空
                            mappings = getDbService().getListResult("select top 1 cGUID cMatGUID, cMatCode from CM_Material where cMatName = ? and cSpec is null",
                                new Object[] {keyValues.get("cMatName")});
                        } else {
                            mappings = getDbService().getListResult("select top 1 cGUID cMatGUID, cMatCode from CM_Material where cMatName = ? and cSpec = ?",
                                new Object[] {keyValues.get("cMatName"), keyValues.get("cSpec")});
                        }
                        if (mappings.size() == 1) {
                            keyValues.put("cMatGUID", CollectionUtil.getStringFromMap(mappings.get(0), "cMatGUID"));
                            keyValues.put("cMatCode", CollectionUtil.getStringFromMap(mappings.get(0), "cMatCode"));
                        }
                    }
                    // The header row must already exist, since saveMainData only updates; lines
                    // whose header is not found are dropped further down.
                    String cHeadGUID = getDbService().getStringResult("select cGUID from TX_OutputVATInvoice where cCode = ? and cInvoiceCode = ?",
                    		new Object[] {cCode, cInvoiceCode});
                    // Every line gets a freshly generated key, so re-sending the same line creates
                    // a new row unless the invoice is in the repair list and its old lines are
                    // deleted first.
                    keyValues.put("cGUID", SimpleKey.getInstance().genKey(null));
                    keyValues.put("cHeadGUID", cHeadGUID);
                    keyValues.put("iDataSource", "1"); // 数据来源
                    // Tracks the current invoice so the next line either continues its numbering
                    // or restarts it.
                    if ("".equals(compareTag) || !(cCode + cInvoiceCode).equals(compareTag)) {
                        compareTag = cCode + cInvoiceCode;
                    }
                }
                // Every detail record must carry a numeric line type, because it is parsed even
                // for records that were not kept.
                last_iLineType = Integer.parseInt(iLineType);
                if (keyValues.size() == 0) {
                	continue;
                }
                // Lines without a matching header row in TX_OutputVATInvoice are not saved.
                if (keyValues.get("cHeadGUID") == null || "".equals(keyValues.get("cHeadGUID"))) {
                	continue;
                }
                // 将此次添加的数据放入明细集合
                blackRedDetailMapList.add(keyValues);
            }
            
            // 保存明细数据
            saveDetailData(blackRedDetailMapList, iListKeys, iRepairKeys);
    }
    
    /**
     * 保存主表数据
     */
    private void saveMainData(List<Map<String, Object>> mappings, List<String> iListKeys, List<String> iRepairKeys) {
        // Only invoices whose key is in either list are updated; for each one, the boolean texts
        // become 1 or 0, "null" texts are cleared, and the three person names are resolved to user
        // GUIDs before one update per invoice is built and all of them run together.
        List<Eso> esos = new ArrayList<Eso>();
        for (Map<String, Object> mapping : mappings) {
        	if (!iListKeys.contains(mapping.get("cCode").toString() + mapping.get("cInvoiceCode").toString())
        			// 不在任一集合中，不处理
        			&& !iRepairKeys.contains(mapping.get("cCode").toString() + mapping.get("cInvoiceCode").toString())) {
        		continue;
        	}

        	// Any value other than "true" in any letter case becomes 0.
        	if ("true".equalsIgnoreCase(mapping.get("iList").toString())) {
        		mapping.put("iList", 1);
        	} else {
        		mapping.put("iList", 0);
        	}
        	
        	if ("true".equalsIgnoreCase(mapping.get("iRepair").toString())) {
        		mapping.put("iRepair", 1);
        	} else {
        		mapping.put("iRepair", 0);
        	}
        	
        	if ("true".equalsIgnoreCase(mapping.get("iPrint").toString())) {
        		mapping.put("iPrint", 1);
        	} else {
        		mapping.put("iPrint", 0);
        	}

        	// The literal text "null" sent by the client is stored as an empty string.
        	if ("null".equals(mapping.get("cRemark"))) {
        		mapping.put("cRemark", "");
        	}
        	if ("null".equals(mapping.get("cSaBillCode"))) {
        		mapping.put("cSaBillCode", "");
        	}
        	//制单人、复核人、收款人
        	String cCreator = "null".equals(mapping.get("cCreator")) ? null : mapping.get("cCreator").toString();
        	// Names sent as "null" become Java null before the lookup; each name is matched
        	// against Co_ExUser.cName, and the first GUID found is stored in place of the name.
        	String cChecker = "null".equals(mapping.get("cChecker")) ? null : mapping.get("cChecker").toString();
        	String cPayee = "null".equals(mapping.get("cPayee")) ? null : mapping.get("cPayee").toString();
        	//制单人  
        	String cCreator1 = getDbService().getStringResult("select top 1 cGUID from Co_ExUser where cName = ?", new Object[] {cCreator});
        	//用户名为admin且在用户列表中查不到时,制单人设为admin
        	if("admin".equals(cCreator) && (cCreator1 == null || "".equals(cCreator1))){
        		mapping.put("cCreator","admin");
        	//否则取查到的用户GUID
        	}else{
        		mapping.put("cCreator",cCreator1);        		
        	}
        	
        	//复核人
        	String cChecker1 = getDbService().getStringResult("select top 1 cGUID from Co_ExUser where cName = ?", new Object[] {cChecker});
        	//用户名为admin且在用户列表中查不到时,复核人设为admin
        	if("admin".equals(cChecker) && (cChecker1 == null || "".equals(cChecker1))){
        		mapping.put("cChecker","admin");
            //否则取查到的用户GUID
        	}else{
        		mapping.put("cChecker",cChecker1);      		
        	}
        	
        	//收款人
        	String cPayee1 = getDbService().getStringResult("select top 1 cGUID from Co_ExUser where cName = ?", new Object[] {cPayee});
        	//用户名为admin且在用户列表中查不到时,收款人设为admin
        	if("admin".equals(cPayee) && (cPayee1 == null || "".equals(cPayee1))){
	        	mapping.put("cPayee","admin"); 	
	        //否则取查到的用户GUID
        	}else{
	        	mapping.put("cPayee",cPayee1); 	
        	}
        	
        	//生成一条update的sql语句
        	esos.add(EncryptUtil.getUpdateEso(getDbService(), "TX_OutputVATInvoice", mapping, 
        			"cCode = '" + mapping.get("cCode").toString().replace("'", "''") + "' and cInvoiceCode = '" + mapping.get("cInvoiceCode").toString().replace("'", "''") + "'"));
        }
        //执行更新
        EncryptUtil.execute(getDbService(), esos);
    }
    
    /**
     * 保存详细数据
     * @param mappings 数据集合
     * @param iListKeys 需保存明细的发票键集合
     * @param iRepairKeys 需重新开票的发票键集合
     */
    private void saveDetailData(List<Map<String, Object>> mappings, List<String> iListKeys, List<String> iRepairKeys) {
        // Deletions run first and are executed one at a time, so a reissued invoice's old lines
        // are gone before the batch insert; a reissued invoice with several lines repeats the same
        // delete once per line.
        List<Eso> esos = new ArrayList<Eso>();
        // 重新开票数据处理：先删除原有明细行
        for (Map<String, Object> mapping : mappings) {
        	if (!iRepairKeys.contains(mapping.get("cCode").toString() + mapping.get("cInvoiceCode").toString())){
        		continue;
        	}
        	StringBuffer sb = new StringBuffer();
        	sb.append("delete from TX_OutputVATInvoiceLine where cHeadGUID = '").append(quote(mapping.get("cHeadGUID"))).append("'");
        	Eso eso = new Eso(sb.toString(),null);
        	EncryptUtil.execute(getDbService(), eso);
        }       
        
        // 添加数据
        for (Map<String, Object> mapping : mappings) {
        	// Same filter as the headers: a line is inserted only when its invoice key is in the
        	// list keys or the repair keys.
        	if (!iListKeys.contains(mapping.get("cCode").toString() + mapping.get("cInvoiceCode").toString())
        		// 不在任一集合中，不处理
        		&& !iRepairKeys.contains(mapping.get("cCode").toString() + mapping.get("cInvoiceCode").toString())) {
        		continue;
        	}
        	esos.add(EncryptUtil.getInsertEso(getDbService(), "TX_OutputVATInvoiceLine", mapping));
        }
        
        EncryptUtil.execute(getDbService(), esos);
        // Runs over every discount line in the table, not only those inserted by this upload.
        updateDiscountInfo();
    }
    
    /**
     * Returns the last intCount characters by reversing, taking the first intCount, and reversing
     * back; right("00000000123", 8) gives "00000123". The source must be at least intCount long,
     * which the callers ensure by adding eight zeros in front.
     */
    private String right(String strSource, int intCount) {
        StringBuffer sb = new StringBuffer(strSource).reverse();
        String strLeftResult = sb.substring(0, intCount);
        StringBuffer sbTmp = (new StringBuffer(strLeftResult).reverse());
        return (new String(sbTmp));
    }
    
    /**
     * Doubles single quotes for use inside a SQL string literal; a null value becomes the text
     * "null".
     */
    private String quote(Object value) {
        return String.valueOf(value).replace("'", "''");
    }
    
    /**
     * 1.1100  ===>  1.11
     * 1.0     ===>  1
     * 1.      ===>  1
     */
    private String trim(String trims) {
    	//表明是小数
        if (trims.indexOf(".") != -1) {
            // Removes one trailing zero per recursive call while a decimal point is present, then
            // drops a dangling point: "100.0" becomes "100." and then "100". A value with no
            // point, such as "100", is returned unchanged.
            if (trims.charAt(trims.length() - 1) == '0') {
                //收尾为0
            	return trim(trims.substring(0, trims.length() - 1));
            } else {
                //收尾不为0
            	if (trims.charAt(trims.length() - 1) == '.') {
                    return trims.substring(0, trims.length() - 1);
                } else {
                    return trims;
                }
            }
        } else {
        	//表明是整数
            return trims;
        }
    }
    
    /**
     * 更新折扣信息
     */
    private void updateDiscountInfo() {
        // Reads all discount lines (type 4) with the name and amounts decrypted in SQL; each one
        // gets iTotal set to amount plus tax and is then spread onto the lines it discounts.
        List<Map<String, Object>> discount_lines = EncryptUtil.query(getDbService(),
                "select t.* from (select cGUID, cHeadGUID, iNumber, cast(DecryptByKey(cMatName) AS varchar) cMatName, cast(DecryptByKey(iAMT) AS varchar) iAMT, cast(DecryptByKey(iTax) AS varchar) iTax, iLineType from TX_OutputVATInvoiceLine) t where t.iLineType = 4",
                null);
        for (Map<String, Object> discount_line : discount_lines) {
            BigDecimal iTotal = (MathUtil.getBigDecimal(discount_line.get("iAMT"))).add(
                    MathUtil.getBigDecimal(discount_line.get("iTax")));
            // For example, amount 10 and tax 1.3 give an iTotal of 11.3 for the discount line
            // itself.
            Map<String, Object> values_0 = new HashMap<String, Object>();
            values_0.put("iTotal", iTotal);
            String[] names_0 = { "iTotal" };
            EncryptUtil.update(getDbService(), "TX_OutputVATInvoiceLine", names_0, new String[0], values_0,
                    "cGUID = '" + quote(discount_line.get("cGUID")) + "'");
            String cHeadGUID = discount_line.get("cHeadGUID").toString();
            // 处理折扣行次
            if (discount_line.get("cMatName").toString().indexOf("折扣行数") == -1) {
                // Without the multi-line marker in its name, the discount applies only to the line
                // numbered one below it in the same invoice.
                int iNumber = Integer.parseInt(discount_line.get("iNumber").toString()) - 1; // 被折扣的行
                //走这里的折扣行只折扣前一行
                StringBuffer sql = new StringBuffer();
                sql.append("select cGUID, cHeadGUID, iNumber, cast(DecryptByKey(cMatName) AS varchar(max)) cMatName, cast(DecryptByKey(iAMT) AS varchar(max)) iAMT, cast(DecryptByKey(iTax) AS varchar(max)) iTax ")
                    .append("from TX_OutputVATInvoiceLine where cHeadGUID = '").append(quote(cHeadGUID)).append("' ")
                    .append("and iNumber = '").append(iNumber).append("'");
                List<Map<String, Object>> discounted_lines = EncryptUtil.query(getDbService(), sql.toString(), null);
                for (Map<String, Object> discounted_line : discounted_lines) {
                    // The discounted line's amount and tax each get the discount line's value
                    // added, so 100 and 13 with a discount of -10 and -1.3 give 90 and 11.7, with
                    // iTotal 113 and iTotal_discount 101.7.
                    BigDecimal iAMT_discount = MathUtil.getBigDecimal(discounted_line.get("iAMT")).add(
                            MathUtil.getBigDecimal(discount_line.get("iAMT")));
                    BigDecimal iTax_discount = MathUtil.getBigDecimal(discounted_line.get("iTax")).add(
                            MathUtil.getBigDecimal(discount_line.get("iTax")));
                    BigDecimal a_iTotal = MathUtil.getBigDecimal(discounted_line.get("iAMT")).add(
                            MathUtil.getBigDecimal(discounted_line.get("iTax")));
                    BigDecimal a_iTotal_discount = iAMT_discount.add(iTax_discount);
                    Map<String, Object> values = new HashMap<String, Object>();
                    values.put("iAMT_discount", iAMT_discount);
                    values.put("iTax_discount", iTax_discount);
                    values.put("iTotal", a_iTotal);
                    values.put("iTotal_discount", a_iTotal_discount);
                    // iDisGUID links each discounted line back to the discount line that changed
                    // it.
                    values.put("iDisGUID", discount_line.get("cGUID"));
                    String[] names = { "iAMT_discount", "iTax_discount", "iTotal", "iTotal_discount", "iDisGUID" };
                    EncryptUtil.update(getDbService(), "TX_OutputVATInvoiceLine", names, new String[0], values,
                            "cGUID = '" + quote(discounted_line.get("cGUID")) + "'");
                }
            } else {
            	//走这里的折扣行折扣多行,由名称中获取折扣行数和折扣率
                String cMatName = discount_line.get("cMatName").toString();
                int a_iNumber = 0; // 折扣行数
                BigDecimal iTaxRate = new BigDecimal(1); // 折扣率
                BigDecimal iTAMT = new BigDecimal(0); // 折扣额
                BigDecimal iTTAX = new BigDecimal(0); // 折扣税额
                // 获取折扣行数、折扣率
                iTaxRate = MathUtil.getBigDecimal(cMatName.substring(cMatName.indexOf("(") + 1, cMatName.indexOf("%"))).divide(new BigDecimal(100));
                a_iNumber = Integer.parseInt(cMatName.substring("折扣行数".length(), cMatName.indexOf("(")));
                // 折扣行的序号
                int b_iNumber = Integer.parseInt(discount_line.get("iNumber").toString()); 
                StringBuffer sql = new StringBuffer();
                sql.append("select cGUID, cHeadGUID, iNumber, cast(DecryptByKey(cMatName) AS varchar(max)) cMatName, cast(DecryptByKey(iAMT) AS varchar(max)) iAMT, cast(DecryptByKey(iTax) AS varchar(max)) iTax ")
                    .append("from TX_OutputVATInvoiceLine where cHeadGUID = '").append(quote(cHeadGUID)).append("' ")
                    .append("and (iNumber between '").append(b_iNumber - a_iNumber).append("' and '").append(b_iNumber - 1).append("') ")
                    .append("order by iNumber");
                List<Map<String, Object>> discounted_lines = EncryptUtil.query(getDbService(), sql.toString(), null);
                // 依次更新
                for (int i = 0; i < discounted_lines.size(); i++) {
                	Map<String, Object> discounted_line = discounted_lines.get(i);
                	iTotal = new BigDecimal(0);
            		BigDecimal iAMT_discount = new BigDecimal(0);
            		BigDecimal iTax_discount = new BigDecimal(0);
            		BigDecimal iTotal_discount = new BigDecimal(0);
                	//遍历解密之后的所有记录行,如果遍历到不是最后一行
                    if (i != discounted_lines.size() - 1) {
                    	//金额=金额*(1-折扣率)
                        BigDecimal b_iAMT = MathUtil.getBigDecimal(discounted_line.get("iAMT"));
                        iAMT_discount = b_iAMT.multiply((new BigDecimal(1) ).subtract(iTaxRate));
                        //折扣金额=折扣金额+金额*折扣率
                        iTAMT = iTAMT.add(b_iAMT.multiply(iTaxRate));
                        //税额=税额*(1-折扣率)
                        BigDecimal b_iTax = MathUtil.getBigDecimal(discounted_line.get("iTax"));
                        iTax_discount = b_iTax.multiply((new BigDecimal(1)).subtract(iTaxRate));
                        //折扣税额=折扣税额+税额*折扣率
                        iTTAX = iTTAX.add(b_iTax.multiply(iTaxRate));

                        iTotal = b_iAMT.add(b_iTax);
                        iTotal_discount = iAMT_discount.add(iTax_discount);
                    } else {
                    	//如果遍历到最后一行
                        BigDecimal t_iAMT = MathUtil.getBigDecimal(discount_line.get("iAMT")); // 折扣行金额
                        BigDecimal t_iTax = MathUtil.getBigDecimal(discount_line.get("iTax")); // 折扣行税额
                        
                        BigDecimal b_iAMT = MathUtil.getBigDecimal(discounted_line.get("iAMT"));
                        iAMT_discount = b_iAMT.add(t_iAMT).add(iTAMT);
                        BigDecimal b_iTax = MathUtil.getBigDecimal(discounted_line.get("iTax"));
                        iTax_discount = b_iTax.add(t_iTax).add(iTTAX);
                        iTotal = b_iAMT.add(b_iTax);
                        iTotal_discount = iAMT_discount.add(iTax_discount);
                    }
                    
                    // iTotal keeps the undiscounted amount plus tax, while iTotal_discount holds
                    // the reduced sum.
                    Map<String, Object> values = new HashMap<String, Object>();
                    values.put("iAMT_discount", iAMT_discount);
                    values.put("iTax_discount", iTax_discount);
                    values.put("iTotal", iTotal);
                    values.put("iTotal_discount", iTotal_discount);
                    values.put("iDisGUID", discount_line.get("cGUID"));
                    String[] names = { "iAMT_discount", "iTax_discount", "iTotal", "iTotal_discount", "iDisGUID" };
                    EncryptUtil.update(getDbService(), "TX_OutputVATInvoiceLine", names, new String[0], values,
                            "cGUID = '" + quote(discounted_line.get("cGUID")) + "'");
                }
            }
        }
    }

}
