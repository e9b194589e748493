/*
 * Fills one purchase-in grid row after a material is picked from a reference. It gives up and
 * returns null when any submitted code has a nonzero iEntrust flag, or when the configured lookup
 * finds nothing. Otherwise it copies the looked-up material fields into the row's cells and then
 * resets the quantity, price, tax and batch cells. Next it prices the row from the supplier price
 * list and fills the batch and stock figures. It returns the generated client script. setValue
 * must supply "sqlid" before any lookup, and "querysql" before getAcSql.
 */
package com.meltavan.a3.business.pu.plugin;

import com.meltavan.a3.business.retail.fetcher.ColBatchGetFetcher;
import com.meltavan.a3.business.retail.fetcher.ColKCSLGetFetcher;
import com.meltavan.a3.business.sa.util.fetcher.SaMaterialFetcher;
import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.metadata.service.MetaGridReferUtil;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.u3Common.plugin.MultipleGridReferGetter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Description:<br>
 * 采购模块的物料参照类
 * </p>
 * 
 * @see com.meltavan.platform.view.basicWidget.fetcher.GridReferGetter
 */
public class PuInMaterialGridRefer extends MultipleGridReferGetter
{

	/**
	 * Named query run with only the picked code; its first row becomes the material map.
	 */
	private String	sqlid;

	/**
	 * Set by the "querysql" key and read by getAcSql.
	 */
	private SqlInfo	querysql;

	/**
	 * Built from raw SQL text given under the "unitSql" key.
	 */
	private SqlInfo	unitSql;

	@Override
	public String getSingleReferContent(GridCommand command, DataMsgBus bus, String rowIndex, String c)
	{
		DbSvr db = (DbSvr) Context.getBean("dbsvr");
		String iUnitQTY = bus.getValue("iUnitQTY") == null ? "0" : bus.getValue("iUnitQTY").toString();
		DataMsgBus busparm = new DataMsgBus();
		busparm.send("code", c);

		String code = "";
		String min = bus.getString("code");
		// The bus "code" value may hold several codes separated by ";". Each one is checked before
		// anything is written to the grid.
		String[] arr = min.split(";");
		// 存在受托代销标志不为0的物料时不带出
		for (int i = 0; i < arr.length; i++)
		{
			// isnull maps a null iEntrust to 2, so a material with no flag also aborts the fill.
			// Only an explicit 0 lets the row through.
			if (db.getNumberResult("select isnull(iEntrust, 2) from CM_Material where cMatCode=?", new Object[]{arr[i]}).intValue() != 0)
			{
				return null;
			}

		}
		List list = db.queryForList(sqlid, busparm);
		if (list == null || list.isEmpty())
		{
			return null;
		}
		else
		{
			@SuppressWarnings("unchecked")
			Map m = (Map) list.get(0);
			// 补充物料信息
			m.putAll(this.getDbService().queryFirstRow("business_a3scm_sautil.getMaterialInfo", new DataMsgBus().send("cGUID", m.get("cMatGUID"))));
			String currentMatGUID = bus.getValue("cMatGUID") == null ? "" : bus.getValue("cMatGUID").toString();

			if (m.get("iTaxRate") == null)
			{
				// Covers both a missing key and a key mapped to null; the preference value is
				// stored as a string.
				m.remove("iTaxRate");
				m.put("iTaxRate", Prefer.get("U3_ST_TaxPrecision").toString());
			}
			MetaGridReferUtil util = new MetaGridReferUtil(command, bus, "grid", true);
			util.setReferedMeta(rowIndex, m);
			String iTaxRate = m.get("iTaxRate").toString();

			String iNoteType = bus.getString("iNoteType");

			Iterator iter = m.keySet().iterator();
			while (iter.hasNext())
			{
				Object id = iter.next();
				// iPrecision sets the decimal accuracy of the four quantity-type cells of this
				// row.
				if ("iPrecision".equals(id))
				{
					command.setCellAccuracy(rowIndex, "iQTY", m.get(id) == null ? "0" : m.get(id).toString());
					command.setCellAccuracy(rowIndex, "iUnitQTY", m.get(id) == null ? "0" : m.get(id).toString());
					command.setCellAccuracy(rowIndex, "iReturnTotal", m.get(id) == null ? "0" : m.get(id).toString());
					command.setCellAccuracy(rowIndex, "kucunshuliang", m.get(id) == null ? "0" : m.get(id).toString());
				}
				else if ("iGuaranteeFlag".equals(id))
				{
					// An iGuaranteeFlag of "0" locks the three shelf-life cells; any other value
					// unlocks them.
					if ("0".equalsIgnoreCase(m.get(id).toString()))
					{
						command.setCellEditable(rowIndex, "dOverDate", false);
						command.setCellEditable(rowIndex, "dProduction", false);
						command.setCellEditable(rowIndex, "iGuaranteeDays", false);
					}
					else
					{
						command.setCellEditable(rowIndex, "dOverDate", true);
						command.setCellEditable(rowIndex, "dProduction", true);
						command.setCellEditable(rowIndex, "iGuaranteeDays", true);
					}
				}

				command.setCellValue(rowIndex, id.toString(), m.get(id) == null ? "" : m.get(id).toString());

			}
			// These resets run after the copy loop so they overwrite any same-named values that
			// came from the map.
			command.setCellValue(rowIndex, "iQTY", "0");// 数量
			command.setCellValue(rowIndex, "iQuotedPrice", "0");// 报价
			command.setCellValue(rowIndex, "iQuotedAMT", "0");// 报价金额
			command.setCellValue(rowIndex, "iDisRate", "100");
			command.setCellValue(rowIndex, "iDisAMT", "0");

			command.setCellValue(rowIndex, "iUnitQTY", "0");
			command.setCellValue(rowIndex, "iUnitPrice", "0");// 单价
			command.setCellValue(rowIndex, "iAMT", "0");
			command.setCellValue(rowIndex, "iTaxPrice", "0");// 含税单价
			// 扣税类别为0或1时税率为零，否则取物料的税率
			if (iNoteType != null && ("0".equals(iNoteType) || "1".equals(iNoteType)))
			{
				command.setCellValue(rowIndex, "iTaxRate", "0");
			}
			else
			{
				command.setCellValue(rowIndex, "iTaxRate", iTaxRate);// 物料的税率
			}
			command.setCellValue(rowIndex, "iTax", "0");
			command.setCellValue(rowIndex, "iTotal", "0");
			command.setCellValue(rowIndex, "iReturnTotal", "0");
			command.setCellValue(rowIndex, "cBatchGUID", "");
			command.setCellValue(rowIndex, "dProduction", "");
			command.setCellValue(rowIndex, "dOverDate", "");

			boolean iBatchFlag = CollectionUtil.getBoolean(m, "iBatchFlag", false);

			String cSupGUID = bus.getValue("cSupGUID") == null ? "" : bus.getValue("cSupGUID").toString();
			String cBillType = bus.getString("cBillType");
			String cMatGUID = m.get("cMatGUID") == null ? "" : m.get("cMatGUID").toString();
			// iChangeRate defaults to 1 when absent and is passed to the price lookup together
			// with the price list.
			BigDecimal decUnitQty = new BigDecimal(m.get("iChangeRate") == null ? "1" : m.get("iChangeRate").toString());
			UpdatePricePlugin plugin = new UpdatePricePlugin();
			// The price list is fetched for this material and supplier at quantity zero for the
			// bill type. An empty string marks that no price was found.
			String testPrice = plugin.getBPrice(plugin.getPriceList(db, cMatGUID, cSupGUID, BigDecimal.ZERO, cBillType), decUnitQty);
			/** 引入单价规则对单价的计算规则 */
			String aA3SC_PriceRule_puIn = Prefer.get("A3_SC_PriceRule_puIn");
			// 单价规则为1时取出的价格为含税单价，据此计算无税单价；否则为无税单价，据此计算含税单价
			String strTaxRate = iNoteType != null && ("0".equals(iNoteType) || "1".equals(iNoteType)) ? "0" : iTaxRate;
			// 保留小数位数
			String precisionAMT = OutputFormatPlugin.getPreferValue("U3_ST_PricePrecision");
			// The price precision preference must parse as an integer, or this throws
			// NumberFormatException.
			int precision = Integer.valueOf(precisionAMT);
			if (!"".equals(testPrice))
			{
				testPrice = OutputFormatPlugin.getFmStringWithScale(testPrice, precision);
				BigDecimal bd = new BigDecimal(testPrice);
				// 设置报价
				command.setCellValue(rowIndex, "iQuotedPrice", testPrice);
				if ("1".equalsIgnoreCase(aA3SC_PriceRule_puIn))
				{
					// 根据含税单价，计算无税单价
					command.setCellValue(rowIndex, "iTaxPrice", testPrice);
					// Rule "1" treats the found price as tax-inclusive. For example, 113.00 at
					// rate 13 is divided by 1.13 to give 100.00. divide keeps the scale of the
					// formatted price and rounds half-up.
					testPrice = bd.divide(new BigDecimal(strTaxRate).multiply(new BigDecimal("0.01")).add(BigDecimal.ONE),
							java.math.RoundingMode.HALF_UP).toString();
					command.setCellValue(rowIndex, "iUnitPrice", testPrice);
				}
				else
				{
					// 根据无税单价
					// 设置单价字段数
					command.setCellValue(rowIndex, "iUnitPrice", testPrice);
					// Otherwise the price is tax-exclusive. For example, 100.00 times 1.13 gives
					// 113.0000. The product is not reformatted, so its scale is the sum of both
					// scales.
					testPrice = bd.multiply(new BigDecimal(strTaxRate).multiply(new BigDecimal("0.01")).add(BigDecimal.ONE)).toString();
					// 设置含税单价字段数
					command.setCellValue(rowIndex, "iTaxPrice", testPrice);
				}
			}
			else
			{
				// With no price found, the quoted, tax-inclusive and unit price cells all show
				// zero at price precision.
				testPrice = "0";
				testPrice = OutputFormatPlugin.getFmStringWithScale(testPrice, precision);
				command.setCellValue(rowIndex, "iQuotedPrice", testPrice);
				command.setCellValue(rowIndex, "iTaxPrice", testPrice);
				command.setCellValue(rowIndex, "iUnitPrice", testPrice);
			}

			if(iBatchFlag)
			{
				List list2=new ColBatchGetFetcher(this.getDbService(), bus.getString("inflag"), bus.getString("cStoreGUID"), m.get("cMatGUID")).getBatchInfo();
				if(list2!=null)
				{
					// Batch fields are read by position from the first row's values, in order:
					// batch GUID, production date, guarantee days and expiry date.
					Object[] values=((Map)list2.get(0)).values().toArray();
					command.setCellValue(rowIndex, "cBatchGUID", values[0]==null ? "":values[0].toString());
					// Each batch value is also written back into the map so the stock fetcher
					// below sees the chosen batch.
					m.put("cBatchGUID", values[0]==null ? "":values[0].toString());
					command.setCellValue(rowIndex, "dProduction", values[1]==null ? "":values[1].toString());
					m.put("dProduction", values[1]==null ? "":values[1].toString());
					command.setCellValue(rowIndex, "iGuaranteeDays", values[2]==null ? "":values[2].toString());
					m.put("iGuaranteeDays", values[2]==null ? "":values[2].toString());
					command.setCellValue(rowIndex, "dOverDate", values[3]==null ? "":values[3].toString());
					m.put("dOverDate", values[3]==null ? "":values[3].toString());
					// For bill type "010", a row that received a batch has its production and
					// expiry dates locked.
					if(!m.get("cBatchGUID").equals("") && "010".equals(cBillType))
					{
						command.setCellEditable(rowIndex, "dProduction", false);
						command.setCellEditable(rowIndex, "dOverDate", false);
					}
				}
			}
			String kcslStr="";
			kcslStr=new ColKCSLGetFetcher(this.getDbService(), bus.getString("cStoreGUID"), m.get("cMatGUID"), m.get("cBatchGUID"), m.get("dOverDate"),m.get("iChangeRate"),m.get("iPrecision")).getKCSLInfo();
			// The stock string is split on "$". The first part is the on-hand quantity and the
			// second, when present, is the available quantity.
			String[] kcsl=kcslStr.split("\\$");
			if(kcsl!=null&&kcsl.length!=0)
			{
				command.setCellValue(rowIndex, "kucunshuliang", kcsl[0]);
				command.setCellValue(rowIndex, "keyongshuliang", kcsl.length > 1 ? kcsl[1] : "");
			}
			
			SaMaterialFetcher.setFreeEditAble((String)m.get("cMatGUID"), command, rowIndex);
			
			//重新设置新物料时的可编辑属性
			command.setOtherScript("setDiabledCols("+rowIndex+");setMatcStoreInfo("+rowIndex+");");
			command.getScriptContent();
			return command.getScriptContent();
		}
	}

	public void setValue(String key, String value)
	{
		// Keys are matched case-insensitively; an unknown key is ignored.
		if ("sqlid".equalsIgnoreCase(key))
		{
			sqlid = value;
		}
		else if ("unitSql".equalsIgnoreCase(key))
		{
			unitSql = new SqlInfo(value);
		}
		else if ("querysql".equalsIgnoreCase(key))
		{
			querysql = SqlInfo.createWithId(value);
		}
	}
	public String getAcSql(DataMsgBus bus)
	{
		// Throws NullPointerException unless "querysql" was set first.
		return querysql.getSql();
	}
}
