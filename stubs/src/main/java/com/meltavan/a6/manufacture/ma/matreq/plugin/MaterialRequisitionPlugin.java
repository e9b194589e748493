// Stand-in for the host platform: MaterialRequisitionPlugin, the materials a bill of materials needs, only what the plug-ins call.
package com.meltavan.a6.manufacture.ma.matreq.plugin;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.util.NoCaseProxyMap;

/**
 * The components a quantity of a material needs, from its bill of materials: MA_BOM (cGUID,
 * cMatGUID, iQTY = the quantity the BOM makes, 1 when not set) and its lines MA_BOMLINE
 * (cHeadGUID, cCMatGUID = the component, iQTY = the component quantity per BOM, cStoreGUID).
 * Each result row: CMATGUID, ISTDQTY (the quantity needed), CSTOREGUID, ILEVEL (1 = direct).
 */
public class MaterialRequisitionPlugin {

	/**
	 * The components of the material's BOM for the quantity; with allLevels, each component that
	 * has a BOM of its own is followed by its components (ILEVEL 2, ...). No BOM: an empty list.
	 */
	public List<Map> getMatOrdinary(String materialId, BigDecimal qty, boolean allLevels) {
		List<Map> result = new ArrayList<Map>();
		expand(materialId, qty, 1, allLevels, false, new HashSet<String>(), result);
		return result;
	}

	/**
	 * The materials without a BOM (leaves) the quantity needs, the BOM expanded through all its
	 * levels; a leaf needed in several places is one row with the sum. No BOM: an empty list.
	 */
	public List<Map> getMatToLeaf(String materialId, BigDecimal qty) {
		List<Map> leaves = new ArrayList<Map>();
		expand(materialId, qty, 1, true, true, new HashSet<String>(), leaves);
		Map<String, Map> byMaterial = new LinkedHashMap<String, Map>();
		for (Map row : leaves) {
			String id = String.valueOf(row.get("CMATGUID"));
			Map seen = byMaterial.get(id);
			if (seen == null) {
				byMaterial.put(id, row);
			} else {
				seen.put("ISTDQTY", MathUtil.getBigDecimal(seen.get("ISTDQTY")).add(MathUtil.getBigDecimal(row.get("ISTDQTY"))));
			}
		}
		return new ArrayList<Map>(byMaterial.values());
	}

	// adds the components of materialId's BOM (for qty) to out; returns false when it has no BOM
	private boolean expand(String materialId, BigDecimal qty, int level, boolean deep, boolean leavesOnly, Set<String> path,
			List<Map> out) {
		DbSvr db = DbSvr.getDbService(null);
		List boms = db.getListResult("select * from MA_BOM where cMatGUID = ?", new Object[] { materialId });
		if (boms == null || boms.isEmpty()) {
			return false;
		}
		if (!path.add(materialId)) {
			throw new IllegalStateException("the bill of materials of " + materialId + " contains itself");
		}
		Map bom = (Map) boms.get(0);
		BigDecimal made = MathUtil.getBigDecimal(bom.get("iQTY"));
		BigDecimal factor = made.signum() == 0 ? MathUtil.getBigDecimal(qty) : MathUtil.getBigDecimal(qty).divide(made, MathContext.DECIMAL64);
		List lines = db.getListResult("select * from MA_BOMLINE where cHeadGUID = ?", new Object[] { bom.get("cGUID") });
		if (lines != null) {
			for (Object o : lines) {
				Map line = (Map) o;
				String component = line.get("cCMatGUID") == null ? null : line.get("cCMatGUID").toString();
				BigDecimal need = MathUtil.getBigDecimal(line.get("iQTY")).multiply(factor);
				Map row = new NoCaseProxyMap();
				row.put("CMATGUID", component);
				row.put("ISTDQTY", need);
				row.put("CSTOREGUID", line.get("cStoreGUID"));
				row.put("ILEVEL", level);
				if (leavesOnly) {
					if (!expand(component, need, level + 1, true, true, path, out)) {
						out.add(row);
					}
				} else {
					out.add(row);
					if (deep) {
						expand(component, need, level + 1, true, false, path, out);
					}
				}
			}
		}
		path.remove(materialId);
		return true;
	}
}
