/*
 * Works out unit costs for stock lines held in row maps. Each public method reads the line's
 * material, store and flag fields and returns a new map with some of iInUnitPrice, iSelfPriceFlag,
 * PriceAttr, iInQTY and iInAMT, and never writes to the input map. When a line carries no price,
 * the cost comes from named queries on the shared DbSvr, using the per-store variant when
 * IaTmpKeeParameter reports store-separate accounting. Outbound methods may average quantity and
 * amount totals and then fall back to getUnitPrice with the configured ZeroCost rule. Looked-up
 * prices are formatted with OutputFormatPlugin.getFmBdPrice before return.
 */
package com.meltavan.a3.business.scmia.tmpcommon;

import com.meltavan.a3.business.scmia.util.OutputFormatPlugin;
import com.meltavan.platform.db.DbSvr;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

public class IaTmpKeeCost {

	/**
	 * Database service behind every cost query here, also handed to each IaTmpKeeParameter the
	 * methods create.
	 */
	private DbSvr dbsvr = null;

	public IaTmpKeeCost(final DbSvr dbSvr) {
		this.dbsvr = dbSvr;
	}

	@SuppressWarnings({ "rawtypes" })
	public Map<String, Object> getInUnitPrice(final Map entry, final String matchKey) {
		Map<String, Object> map = new HashMap<String, Object>();
		String cMatGUID = entry.get("cMatGUID") == null ? "" : entry.get("cMatGUID").toString();
		Object iInUnitPrice = entry.get("iInUnitPrice");
		Number iAuto = entry.get("iAuto") == null ? 0 : (Number) entry.get("iAuto");
		Number iAdjust = (Number) entry.get("iAdjust");
		if (iInUnitPrice != null) {
			map.put("iInUnitPrice", iInUnitPrice);
			map.put("iSelfPriceFlag", 1);
		} else {
			// The line must carry iAdjust, which has no default, unlike iAuto. iAdjust 1 with
			// iAuto 0 gives flag 1, and with iAuto 1 gives flag 0. Any other iAdjust sets no flag
			// here, though a later query hit still sets flag 0.
			if ((iAdjust.intValue() == 1) && (iAuto.intValue() == 0)) {
				map.put("iSelfPriceFlag", 1);
			} else {
				if ((iAdjust.intValue() == 1) && (iAuto.intValue() == 1)) {
					map.put("iSelfPriceFlag", 0);
				}
			}
			// The store-separate setting decides whether cost queries take the store GUID as well
			// as the material GUID. ReferCost is looked up by material alone either way.
			IaTmpKeeParameter iaTmpKeeParameter = new IaTmpKeeParameter(dbsvr);
			Boolean isApartStore = iaTmpKeeParameter.isApartStoreAcct();
			String cStoreGUID = entry.get("cStoreGUID") == null ? "" : entry.get("cStoreGUID").toString();
			Number dNumber = null;
			if ("LastOutCost".equalsIgnoreCase(matchKey)) {
				if (isApartStore) {
					dNumber = (Number) dbsvr.queryForNumber("business_a3scm_ia_iaTmpKeeAcc_in.getApartStLastOutCost",
							new Object[]{cStoreGUID, cMatGUID});
				} else {
					dNumber = (Number) dbsvr.queryForNumber("business_a3scm_ia_iaTmpKeeAcc_in.getLastOutCost",
							new Object[]{cMatGUID});

				}
				// A found cost of zero is accepted and replaces any flag set above with 0. A null
				// or negative result leaves the map unchanged.
				if ((dNumber != null) && (dNumber.doubleValue() >= 0)) {
					map.put("iInUnitPrice", dNumber);
					map.put("iSelfPriceFlag", 0);
				}
			} else {
				if ("ReferCost".equalsIgnoreCase(matchKey)) {
					dNumber = (Number) dbsvr.queryForNumber("business_a3scm_ia_iaTmpKeeAcc_in.getReferCost",
							new Object[]{cMatGUID});
					if ((dNumber != null) && (dNumber.doubleValue() >= 0)) {
						map.put("iInUnitPrice", dNumber);
						map.put("iSelfPriceFlag", 0);
					}
				} else {
					if ("OnHandCost".equalsIgnoreCase(matchKey)) {
						if (isApartStore) {
							dNumber = (Number) dbsvr.queryForNumber("business_a3scm_ia_iaTmpKeeAcc_in.getApartStOnHandCost",
									new Object[]{cStoreGUID, cMatGUID});
						} else {
							dNumber = (Number) dbsvr.queryForNumber("business_a3scm_ia_iaTmpKeeAcc_in.getOnHandCost",
									new Object[]{cMatGUID});
						}
						// On-hand cost must be strictly positive, so a zero on-hand cost counts as
						// not found.
						if ((dNumber != null) && (dNumber.doubleValue() > 0)) {
							map.put("iInUnitPrice", dNumber);
							map.put("iSelfPriceFlag", 0);
						}
					} else {
						if ("LastInCost".equalsIgnoreCase(matchKey)) {
							if (isApartStore) {
								dNumber = (Number) dbsvr.queryForNumber("business_a3scm_ia_iaTmpKeeAcc_in.getApartStLastInCost",
										new Object[]{cStoreGUID, cMatGUID});
							} else {
								dNumber = (Number) dbsvr.queryForNumber("business_a3scm_ia_iaTmpKeeAcc_in.getLastInCost",
										new Object[]{cMatGUID});
							}
							if ((dNumber != null) && (dNumber.doubleValue() >= 0)) {
								map.put("iInUnitPrice", dNumber);
								map.put("iSelfPriceFlag", 0);
							}
						}
					}
				}
			}
		}
		// Formatting runs once at the end, so a caller-supplied price and a queried one come back
		// in the same price format.
		if (map.containsKey("iInUnitPrice")) {
			map.put("iInUnitPrice", OutputFormatPlugin.getFmBdPrice(map.get("iInUnitPrice")));
		}
		return map;
	}

	@SuppressWarnings({ "rawtypes" })
	public Map<String, Object> getRedOutStkCost(final Map entry, final Map costConf) {
		Map<String, Object> map = new HashMap<String, Object>();
		String cMatGUID = entry.get("cMatGUID") == null ? "" : entry.get("cMatGUID").toString();
		String cStoreGUID = entry.get("cStoreGUID") == null ? "" : entry.get("cStoreGUID").toString();
		Object iInUnitPrice = entry.get("iInUnitPrice");
		Number iAuto = entry.get("iAuto") == null ? 0 : (Number) entry.get("iAuto");
		Number iAdjust = (Number) entry.get("iAdjust");
		Number dNumber = null;
		Number iCalWay = entry.get("iCalWay") == null ? 0 : (Number) entry.get("iCalWay");
		String cut = (String) costConf.get("RedOutStkCost");
		if (iInUnitPrice != null) {
			map.put("iInUnitPrice", iInUnitPrice);
			map.put("iSelfPriceFlag", 1);
		} else {
			if ((iAdjust.intValue() == 1) && (iAuto.intValue() == 0)) {
				map.put("iSelfPriceFlag", 1);
			} else {
				if ((iAdjust.intValue() == 1) && (iAuto.intValue() == 1)) {
					map.put("iSelfPriceFlag", 0);
				}
			}
			IaTmpKeeParameter iaTmpKeeParameter = new IaTmpKeeParameter(dbsvr);
			Boolean isApartAcct = iaTmpKeeParameter.isApartStoreAcct();
			// Way 2 takes the unit price as the amount total over the quantity total, divided
			// HALF_UP at the amount's scale. For example, a quantity of 10 and an amount of 25
			// give 2.5.
			if ((iCalWay != null) && (iCalWay.intValue() == 2)) {
				BigDecimal price = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
				BigDecimal iQTY = null;
				BigDecimal iAMT = null;
				Number nbr1 = null;
				Number nbr2 = null;
				if (isApartAcct) {
					nbr1 = (Number) dbsvr.queryForNumber("business_a3scm_ia_iaTmpKeeAcc_out.getApartStSumGenQTY",
							new Object[]{cStoreGUID, cMatGUID});
					nbr2 = (Number) dbsvr.queryForNumber("business_a3scm_ia_iaTmpKeeAcc_out.getApartStSumGenAMT",
							new Object[]{cStoreGUID, cMatGUID});
				} else {
					nbr1 = (Number) dbsvr.queryForNumber("business_a3scm_ia_iaTmpKeeAcc_out.getSumGenQTY", new Object[]{cMatGUID});
					nbr2 = (Number) dbsvr.queryForNumber("business_a3scm_ia_iaTmpKeeAcc_out.getSumGenAMT", new Object[]{cMatGUID});
				}

				// If either total is null, or the quantity compares as zero, price stays zero and
				// the ZeroCost fallback below runs, so no division by zero happens.
				if ((nbr1 != null) && (nbr2 != null)) {
					iQTY = new BigDecimal(nbr1.doubleValue()).setScale(
							OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
					iAMT = new BigDecimal(nbr2.doubleValue()).setScale(
							OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
					int res = OutputFormatPlugin.compare(nbr1.doubleValue(), 0, "qty");
					if (res != 0) {
						price = iAMT.divide(iQTY, RoundingMode.HALF_UP);
					}
				}
				// An average comparing at zero or below is not used, and getUnitPrice with the
				// ZeroCost key is tried instead. If that finds nothing, neither price nor
				// PriceAttr is set.
				int res = OutputFormatPlugin.compare(price, 0, "price");
				if (res <= 0) {
					dNumber = getUnitPrice(cStoreGUID, cMatGUID, (String) costConf.get("ZeroCost"), isApartAcct);
					if (dNumber != null) {
						map.put("iInUnitPrice", dNumber);
						map.put("PriceAttr", "CalcuPrice");
					}
				} else {
					map.put("iInUnitPrice", price);
					map.put("PriceAttr", "RemainPrice");
				}
			} else {
				// Way 3 repeats getInUnitPrice's lookup with the key from RedOutStkCost, including
				// the positive-only rule for OnHandCost, and sets flag 0 on a hit. This path sets
				// no PriceAttr.
				if ((iCalWay != null) && (iCalWay.intValue() == 3)) {
					if ("LastOutCost".equalsIgnoreCase(cut)) {
						if (isApartAcct) {
							dNumber = (Number) dbsvr.queryForNumber("business_a3scm_ia_iaTmpKeeAcc_in.getApartStLastOutCost",
									new Object[]{cStoreGUID, cMatGUID});
						} else {
							dNumber = (Number) dbsvr.queryForNumber("business_a3scm_ia_iaTmpKeeAcc_in.getLastOutCost",
									new Object[]{cMatGUID});
						}
						if ((dNumber != null) && (dNumber.doubleValue() >= 0)) {
							map.put("iInUnitPrice", dNumber);
							map.put("iSelfPriceFlag", 0);
						}
					} else {
						if ("ReferCost".equalsIgnoreCase(cut)) {
							dNumber = (Number) dbsvr.queryForNumber("business_a3scm_ia_iaTmpKeeAcc_in.getReferCost",
									new Object[]{cMatGUID});
							if ((dNumber != null) && (dNumber.doubleValue() >= 0)) {
								map.put("iInUnitPrice", dNumber);
								map.put("iSelfPriceFlag", 0);
							}
						} else {
							if ("OnHandCost".equalsIgnoreCase(cut)) {
								if (isApartAcct) {
									dNumber = (Number) dbsvr.queryForNumber("business_a3scm_ia_iaTmpKeeAcc_in.getApartStOnHandCost",
											new Object[]{cStoreGUID, cMatGUID});
								} else {
									dNumber = (Number) dbsvr.queryForNumber("business_a3scm_ia_iaTmpKeeAcc_in.getOnHandCost",
											new Object[]{cMatGUID});
								}
								if ((dNumber != null) && (dNumber.doubleValue() > 0)) {
									map.put("iInUnitPrice", dNumber);
									map.put("iSelfPriceFlag", 0);
								}
							} else {
								if ("LastInCost".equalsIgnoreCase(cut)) {
									if (isApartAcct) {
										dNumber = (Number) dbsvr.queryForNumber("business_a3scm_ia_iaTmpKeeAcc_in.getApartStLastInCost",
												new Object[]{cStoreGUID, cMatGUID});
									} else {
										dNumber = (Number) dbsvr.queryForNumber("business_a3scm_ia_iaTmpKeeAcc_in.getLastInCost",
												new Object[]{cMatGUID});

									}
									if ((dNumber != null) && (dNumber.doubleValue() >= 0)) {
										map.put("iInUnitPrice", dNumber);
										map.put("iSelfPriceFlag", 0);
									}
								}
							}
						}
					}
				}
			}
			if (map.containsKey("iInUnitPrice")) {
				map.put("iInUnitPrice", OutputFormatPlugin.getFmBdPrice(map.get("iInUnitPrice")));
			}
		}
		return map;
	}

	@SuppressWarnings({ "rawtypes" })
	public Map<String, Object> getOutStkCost(final Map record, final Map costParams) {
		Map<String, Object> map = new HashMap<String, Object>();
		String cMatGUID = record.get("cMatGUID") == null ? "" : record.get("cMatGUID").toString();
		// The store GUID is passed on as it stands, so a missing store reaches the queries as null
		// rather than the empty string the other methods use.
		Object cStoreGUID = record.get("cStoreGUID");
		Object iInUnitPrice = record.get("iInUnitPrice");
		Number iAuto = record.get("iAuto") == null ? 0 : (Number) record.get("iAuto");
		Number iAdjust = (Number) record.get("iAdjust");
		// A missing iRSFlag defaults to 1 and a missing iRedFlag to 0, so a line lacking iRSFlag
		// never takes the way-3 zero-price path.
		Number iRSFlag = record.get("iRSFlag") == null ? 1 : (Number) record.get("iRSFlag");
		Number iRedFlag = record.get("iRedFlag") == null ? 0 : (Number) record.get("iRedFlag");
		Number iCalWay = record.get("iCalWay") == null ? 0 : (Number) record.get("iCalWay");
		if (iInUnitPrice != null) {
			String isStyle = "n";
			if ("n".equalsIgnoreCase(isStyle)) {
				map.put("iSelfPriceFlag", 1);
				map.put("iInUnitPrice", iInUnitPrice);
				map.put("PriceAttr", "OutPrice");
				return map;
			}
			map.put("iSelfPriceFlag", 2);
		} else {
			if ((iAdjust.intValue() == 1) && (iAuto.intValue() == 0)) {
				map.put("iSelfPriceFlag", 1);
			} else {
				if ((iAdjust.intValue() == 1) && (iAuto.intValue() == 1)) {
					map.put("iSelfPriceFlag", 0);
				} else {
					map.put("iSelfPriceFlag", 0);
				}
			}
		}
		IaTmpKeeParameter iaTmpKeeParameter = new IaTmpKeeParameter(dbsvr);
		Boolean isApartAcct = iaTmpKeeParameter.isApartStoreAcct();
		Number dNumber = null;
		// Way 2 works as in getRedOutStkCost: the amount total over the quantity total, with the
		// ZeroCost fallback when the average is not positive.
		if ((iCalWay != null) && (iCalWay.intValue() == 2)) {
			BigDecimal price = new BigDecimal(0).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
			BigDecimal iQTY = null;
			BigDecimal iAMT = null;
			Number nbr1 = null;
			Number nbr2 = null;
			if (isApartAcct) {
				nbr1 = (Number) dbsvr.queryForNumber("business_a3scm_ia_iaTmpKeeAcc_out.getApartStSumGenQTY",
						new Object[]{cStoreGUID, cMatGUID});
				nbr2 = (Number) dbsvr.queryForNumber("business_a3scm_ia_iaTmpKeeAcc_out.getApartStSumGenAMT",
						new Object[]{cStoreGUID, cMatGUID});
			} else {
				nbr1 = (Number) dbsvr.queryForNumber("business_a3scm_ia_iaTmpKeeAcc_out.getSumGenQTY", new Object[]{cMatGUID});
				nbr2 = (Number) dbsvr.queryForNumber("business_a3scm_ia_iaTmpKeeAcc_out.getSumGenAMT", new Object[]{cMatGUID});
			}
			if ((nbr1 != null) && (nbr2 != null)) {
				iQTY = new BigDecimal(nbr1.doubleValue()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
				iAMT = new BigDecimal(nbr2.doubleValue()).setScale(OutputFormatPlugin.BIGDECIMAL_SCALE, RoundingMode.HALF_UP);
				int res = OutputFormatPlugin.compare(nbr1.doubleValue(), 0, "qty");
				if (res != 0) {
					price = iAMT.divide(iQTY, RoundingMode.HALF_UP);
				}
			}
			int res = OutputFormatPlugin.compare(price, 0, "price");
			if (res <= 0) {
				dNumber = getUnitPrice(cStoreGUID, cMatGUID, (String) costParams.get("ZeroCost"), isApartAcct);
				if (dNumber != null) {
					map.put("iInUnitPrice", dNumber);
					map.put("PriceAttr", "CalcuPrice");
				}
			} else {
				map.put("iInUnitPrice", price);
				map.put("PriceAttr", "RemainPrice");
			}
		} else {
			// Way 3 applies only when iRSFlag and iRedFlag are both 0. The remaining inbound
			// quantity is compared with the line's iInQTY. For example, 10 remaining against 4
			// gives price 0 tagged ZeroPrice, while 3 against 4 falls back to the ZeroCost lookup
			// tagged CalcuPrice.
			if ((iCalWay != null) && (iCalWay.intValue() == 3)
					&& (iRSFlag.intValue() == 0) && (iRedFlag.intValue() == 0)) {
				Number rIn = null;
				if (isApartAcct) {
					rIn = (Number) dbsvr.queryForNumber("business_a3scm_ia_iaTmpKeeAcc_out.getApartStRemainIn",
							new Object[]{cStoreGUID, cMatGUID});
				} else {
					rIn = (Number) dbsvr.queryForNumber("business_a3scm_ia_iaTmpKeeAcc_out.getRemainIn", new Object[]{cMatGUID});
				}
				int res = OutputFormatPlugin.compare(rIn, record.get("iInQTY"), "qty");
				if (res >= 0) {
					map.put("iInUnitPrice", 0);
					map.put("PriceAttr", "ZeroPrice");
				} else {
					dNumber = getUnitPrice(cStoreGUID, cMatGUID, (String) costParams.get("ZeroCost"), isApartAcct);
					if (dNumber != null) {
						map.put("iInUnitPrice", dNumber);
						map.put("PriceAttr", "CalcuPrice");
					}
				}
			}
		}
		if (map.containsKey("iInUnitPrice")) {
			map.put("iInUnitPrice", OutputFormatPlugin.getFmBdPrice(map.get("iInUnitPrice")));
		}
		return map;
	}

	@SuppressWarnings({ "rawtypes" })
	public Map<String, Object> getBlueQRPrice(final Map entry) {
		Map<String, Object> result = new HashMap<String, Object>();
		Number iRedFlag = entry.get("iRedFlag") == null ? Integer.valueOf(0) : (Number) entry.get("iRedFlag");
		String busType = entry.get("cBusType") == null ? "" : entry.get("cBusType").toString();
		if ((entry.get("iInUnitPrice") == null) && (iRedFlag.intValue() == 0)
				&& ("04003".equalsIgnoreCase(busType))) {
			String cSrcInGUID = entry.get("cGUID").toString();
			// The line number defaults to 0 when the query finds none. It is then passed with
			// material, quantity and cGUID to the price query.
			Number dNumber = (Number) dbsvr.queryForNumber("business_a3scm_ia_iaTmpStkTransAcc.getStkLineNumber", new Object[]{cSrcInGUID});
			if (dNumber == null) {
				dNumber = Integer.valueOf(0);
			}
			Map<String, Object> map = dbsvr.queryFirstRow("business_a3scm_ia_iaTmpStkTransAcc.getStkOutPriceByInId", 
					new Object[]{entry.get("cMatGUID"), entry.get("iInQTY"), dNumber, cSrcInGUID});
			if ((map != null) && (map.get("iInUnitPrice") != null)) {
				BigDecimal iQTY = OutputFormatPlugin.getFmBdQTY(map.get("iInQTY"));
				BigDecimal iAMT = OutputFormatPlugin.getFmBdAMT(map.get("iInAMT"));
				result.put("iInUnitPrice", OutputFormatPlugin.getFmBdPrice(map.get("iInUnitPrice")));
				result.put("iSelfPriceFlag", 0);
				result.put("iInQTY", iQTY);
				result.put("iInAMT", iAMT);
			}
		} else {
			if ((entry.get("iInUnitPrice") == null) && (iRedFlag.intValue() == 0)
					&& ("04004".equalsIgnoreCase(busType))) {
				String cSrcInGUID = entry.get("cGUID").toString();
				Map<String, Object> map = dbsvr.queryFirstRow("business_a3scm_ia_iaTmpStkAssembAcc.getStkOutPriceByInId", 
						new Object[]{cSrcInGUID, cSrcInGUID});
				// The amount comes from the query row but the quantity from the entry. For
				// example, an entry iInQTY of 5 and a row iInAMT of 20 give a price of 4. A zero
				// quantity puts nothing in the result.
				if ((map != null) && (map.get("iInAMT") != null)) {
					BigDecimal iInQTY = OutputFormatPlugin.getFmBdQTY(entry.get("iInQTY"));
					BigDecimal iInAMT = OutputFormatPlugin.getFmBdAMT(map.get("iInAMT"));
					BigDecimal iQTY = null;
					BigDecimal iAMT = null;
					iQTY = iInQTY;
					iAMT = iInAMT;
					int res = OutputFormatPlugin.compare(iQTY, Integer.valueOf(0), "qty");
					if (res != 0) {
						result.put("iInUnitPrice", OutputFormatPlugin.getFmBdPrice(iAMT.divide(iQTY, RoundingMode.HALF_UP)));
						result.put("iSelfPriceFlag", 0);
						result.put("iInQTY", iQTY);
						result.put("iInAMT", iAMT);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Looks up a cost by matchKey for the ZeroCost fallbacks, using the per-store query when
	 * isApartAcct is true. Returns null for an unknown key, a missing result, a negative cost, or
	 * a zero OnHandCost, so callers treat null as not found.
	 */
	public Number getUnitPrice(final Object cStoreGUID, final Object cMatGUID, final String matchKey, final Boolean isApartAcct) {
		Number dNumber = null;
		if ("LastOutCost".equalsIgnoreCase(matchKey)) {
			if (isApartAcct) {
				dNumber = (Number) dbsvr.queryForNumber("business_a3scm_ia_iaTmpKeeAcc_in.getApartStLastOutCost",
						new Object[]{cStoreGUID, cMatGUID});
			} else {
				dNumber = (Number) dbsvr.queryForNumber("business_a3scm_ia_iaTmpKeeAcc_in.getLastOutCost",
						new Object[]{cMatGUID});

			}
			if ((dNumber == null) || (dNumber.doubleValue() < 0)) {
				dNumber = null;
			}
		} else {
			if ("ReferCost".equalsIgnoreCase(matchKey)) {
				dNumber = (Number) dbsvr.queryForNumber("business_a3scm_ia_iaTmpKeeAcc_in.getReferCost",
						new Object[]{cMatGUID});
				if ((dNumber == null) || (dNumber.doubleValue() < 0)) {
					dNumber = null;
				}
			} else {
				if ("OnHandCost".equalsIgnoreCase(matchKey)) {
					if (isApartAcct) {
						dNumber = (Number) dbsvr.queryForNumber("business_a3scm_ia_iaTmpKeeAcc_in.getApartStOnHandCost",
								new Object[]{cStoreGUID, cMatGUID});
					} else {
						dNumber = (Number) dbsvr.queryForNumber("business_a3scm_ia_iaTmpKeeAcc_in.getOnHandCost",
								new Object[]{cMatGUID});
					}
					if ((dNumber == null) || (dNumber.doubleValue() <= 0)) {
						dNumber = null;
					}
				} else {
					if ("LastInCost".equalsIgnoreCase(matchKey)) {
						if (isApartAcct) {
							dNumber = (Number) dbsvr.queryForNumber("business_a3scm_ia_iaTmpKeeAcc_in.getApartStLastInCost",
									new Object[]{cStoreGUID, cMatGUID});
						} else {
							dNumber = (Number) dbsvr.queryForNumber("business_a3scm_ia_iaTmpKeeAcc_in.getLastInCost",
									new Object[]{cMatGUID});
						}
						if ((dNumber == null) || (dNumber.doubleValue() < 0)) {
							dNumber = null;
						}
					}
				}
			}
		}
		return dNumber;
	}
}
