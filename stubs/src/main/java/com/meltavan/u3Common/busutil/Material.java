// Stand-in for the host platform: Material, one material's settings, only what the plug-ins call.
package com.meltavan.u3Common.busutil;

import java.util.Map;

import com.meltavan.platform.util.CollectionUtil;

/** One material (a CM_Material row) and the settings the stock bills ask of it. */
public class Material {

	private Map row;

	public Material(String materialId) {
		setMaterial(materialId);
	}

	/** Points at another material (reads its row; an unknown id gives no settings). */
	public void setMaterial(String materialId) {
		row = ApUtil.loadMain("CM_Material", "cGUID", materialId);
	}

	/** Whether stock of the material is kept by batch (iBatchFlag). */
	public boolean isBatchMgr() {
		return CollectionUtil.getBoolean(row, "iBatchFlag", false);
	}

	/** Whether the material has a shelf life, so stock needs an expiry date (iGuaranteeFlag). */
	public boolean isOverDayMgr() {
		return CollectionUtil.getBoolean(row, "iGuaranteeFlag", false);
	}

	/** The material's name (cName, or cMatName). */
	public String getMaterialName() {
		String name = CollectionUtil.getStringFromMap(row, "cName");
		return name != null ? name : CollectionUtil.getStringFromMap(row, "cMatName");
	}

	/** The id of the material's main unit (cUnitGUID). */
	public String getMainUnitGuid() {
		return CollectionUtil.getStringFromMap(row, "cUnitGUID");
	}
}
