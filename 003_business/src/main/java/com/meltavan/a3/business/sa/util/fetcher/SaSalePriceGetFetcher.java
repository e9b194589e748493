/*
 * Works out a sale price for one material and customer as a map holding iOrigPrice, iDisRate and
 * iPrice. getPrice tries a promotion price first, which applies only to bill type "020" and
 * prefers a customer-specific promotion. It then falls back to the price rules chosen by the
 * system parameter A3_SC_PriceWay_salePrice. Discounts combine a customer-class rate with a
 * material rate, both in percent, and in the rule branch iPrice is iOrigPrice times iDisRate
 * divided by 100.
 */
package com.meltavan.a3.business.sa.util.fetcher;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.MathUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class SaSalePriceGetFetcher {
	private DbSvr db;
	private Object cCustGUID;
	private Object cMateGUID;
	private Object cBillType;
	private Object iQTY;
	private Object date;

	/**
	 * Without a date argument, the promotion queries bind null for the date.
	 */
	public SaSalePriceGetFetcher(DbSvr db, Object cCustGUID, Object cMateGUID,
			Object cBillType, Object iQTY) {
		this.db = db;
		// Null is stored as "", so the customer is never null after construction and the
		// customer-specific queries run with "" when no customer is given.
		this.cCustGUID = (cCustGUID == null ? "" : cCustGUID);
		this.cMateGUID = cMateGUID;
		this.cBillType = cBillType;
		this.iQTY = iQTY;
	}

	public SaSalePriceGetFetcher(DbSvr db, Object cCustGUID, Object cMateGUID,
			Object cBillType, Object date, Object iQTY) {
		this.db = db;
		this.cCustGUID = (cCustGUID == null ? "" : cCustGUID);
		this.cMateGUID = cMateGUID;
		this.cBillType = cBillType;
		this.date = date;
		this.iQTY = iQTY;
	}

	/**
	 * A null promotion result, which every bill type other than "020" gives, hands over to the
	 * rule price.
	 */
	public Map<String, String> getPrice() {
		Map result = getSAPromRulePrice();
		if (result == null) {
			result = getSAPriceRulePrice();
		}
		return result;
	}

	private Map<String, String> getSAPromRulePrice() {
		Map result = null;
		if ("020".equalsIgnoreCase(this.cBillType.toString())) {
			if (this.cCustGUID != "") {
				// The customer-specific promotion is tried first, and the general one only if it
				// finds nothing.
				result = db.queryFirstRow(
						"business_a3scm_sautil.getPromRulePriceWithCust",
						new Object[] { date, date, this.cMateGUID,
								this.cCustGUID });
				if (result == null) {
					result = db.queryFirstRow(
							"business_a3scm_sautil.getPromRulePrice",
							new Object[] { date, date, this.cMateGUID });
				}
			} else {
				result = db.queryFirstRow(
						"business_a3scm_sautil.getPromRulePrice", new Object[] {
								date, date, this.cMateGUID });
			}
		}
		return result;
	}

	private Map<String, String> getSAPriceRulePrice() {
		// The price-way parameter picks the method: "4" uses the last sale price; any other value,
		// or none, uses the price rule.
		String saleway = db
				.getStringResult(
						"select realvalue from pt_csgl where code = ?",
						new Object[] { "A3_SC_PriceWay_salePrice" });
		Map result = null;
		if (!"4".equals(saleway)) {
			// Material, customer and bill type are bound twice, then material once more, as seven
			// parameters in that order.
			result = db.queryFirstRow(
					"business_a3scm_sautil.getSAPriceRulePrice", new Object[] {
							this.cMateGUID, this.cCustGUID, this.cBillType,
							this.cMateGUID, this.cCustGUID, this.cBillType,
							this.cMateGUID });
			// The discount comes from getSaiDisRate, defaulting to "100"; iPrice = iOrigPrice ×
			// iDisRate / 100, so 50 at 90 gives 45.
			result.put("iDisRate", getSaiDisRate() == null ? "100"
					: getSaiDisRate());
			result.put("iPrice",		
					MathUtil.toBigDecimal(result.get("iOrigPrice"))
							.multiply(
									MathUtil.getBigDecimal(result
											.get("iDisRate"))).divide(
							MathUtil.getBigDecimal("100")).toString());
		} else {
			// The customer's last price is tried first, then the last price for the material and
			// bill type alone.
			if (this.cCustGUID == null || "".equals(this.cCustGUID)) {
				result = db.queryFirstRow(
						"business_a3scm_sautil.getSALastPriceWithDisRate2",
						new Object[] { this.cMateGUID, this.cBillType });
			} else {
				result = db.queryFirstRow(
						"business_a3scm_sautil.getSALastPriceWithDisRate1",
						new Object[] { this.cCustGUID, this.cMateGUID,
								this.cBillType });
				if (result == null) {
					result = db.queryFirstRow(
							"business_a3scm_sautil.getSALastPriceWithDisRate2",
							new Object[] { this.cMateGUID, this.cBillType });
				}
			}
			if (result != null) {
				result.put(
						"iPrice",
						MathUtil.toBigDecimal(result.get("iOrigPrice"))
								.multiply(
										MathUtil.getBigDecimal(result
												.get("iDisRate"))).divide(
										MathUtil.getBigDecimal("100"))
								.toString());
			} else {
				// With no price history, the map gives no discount, price 0 and a null iOrigPrice.
				result = new HashMap();
				((Map) result).put("iOrigPrice", null);
				((Map) result).put("iDisRate", "100");
				((Map) result).put("iPrice", "0");
			}
		}
		return result;
	}

	/**
	 * Multiplies a customer-class discount by a material discount, each in percent and 100 when
	 * missing: 95 and 90 give 95 × 90 / 100 = 85.5.
	 */
	public String getSaiDisRate() {
		BigDecimal iDisCount = MathUtil.toBigDecimal("100");
		BigDecimal iDisCountMat = MathUtil.toBigDecimal("100");
		String iDisCountcuscat = null;
		if (this.cCustGUID != null) {
			String cCustomerClassGUID = this.db
					.queryForString(
							"business_a3scm_sautil.getSAiDisRate",
							new Object[] { this.cCustGUID });
			if (cCustomerClassGUID != null) {
				iDisCount = MathUtil.toBigDecimal(cCustomerClassGUID);
			}
			// The customer-and-material rate is tried first, with the quantity bound three times;
			// a null result falls back to the material-only rate below.
			iDisCountcuscat = this.db.queryForString(
					"business_a3scm_sautil.getSACustMatDisrate", new Object[] {
							this.cCustGUID, this.cMateGUID, this.iQTY,
							this.iQTY, this.iQTY });
		}
		if (iDisCountcuscat == null) {
			iDisCountcuscat = this.db
					.queryForString(
							"business_a3scm_sautil.getSAMatDisrate",
							new Object[] { this.cMateGUID, this.iQTY,
									this.iQTY, this.iQTY });
		}
		if (iDisCountcuscat != null) {
			iDisCountMat = MathUtil.toBigDecimal(iDisCountcuscat);
		}
		return iDisCount.multiply(iDisCountMat).divide(
				MathUtil.getBigDecimal("100")).toString();
	}
}
