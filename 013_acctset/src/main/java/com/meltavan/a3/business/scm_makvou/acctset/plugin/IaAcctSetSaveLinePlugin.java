/*
 * Saves the rows of the material-to-account grid into IA_MaterialAccount. doSubmitAction resets
 * the per-submit state, requires at least one row, saves row by row and then sends the grid the
 * new keys and timestamps as one JavaScript command. saveData first rejects duplicate key
 * combinations across all rows. For each non-empty row it then aligns the material class with the
 * stored one, requires an account and looks up an existing mapping with the same four ids. From
 * that it chooses insert, update, or a duplicate or stale-timestamp error. Shared fields carry the
 * current row map and the JavaScript buffer between methods, so calls on one instance must not
 * overlap.
 */
package com.meltavan.a3.business.scm_makvou.acctset.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * 保存逻辑<br>
 * 1. 如果cGUID为空，则新增保存 2. 判断TimeStamp是否一致，不一致则提示错误，一致则更新数据
 * 
 */
public class IaAcctSetSaveLinePlugin extends SqlPlugin implements
		SubmitListener {
	/**
	 * Grid name, used both as the bus key for the submitted rows and as the selector in the
	 * generated JavaScript.
	 */
	private String grid = "grid";

	/**
	 * Row currently being handled; saveData and verifyDuplicateDataOfList point it at each row in
	 * turn, and updateMatAcct reads its cGUID for the update condition.
	 */
	private Map<Object, Object> map = null;
	private JsCommand jc = null;
	private StringBuffer jsBuff = null;

	public void setValue(String pname, String pvalue) {
		if (StringUtil.isBlank(pvalue)) {
			return;
		}
		if ("grid".equalsIgnoreCase(pname)) {
			this.grid = pvalue.trim();
		}
	}

	private void init() {
		this.map = new HashMap<Object, Object>();
		this.jc = new JsCommand();
		this.jsBuff = new StringBuffer();
	}

	public void doSubmitAction(AbstractForm abstractform, DataMsgBus dmb) {
		// init must run first; if the instance is reused, fresh objects keep earlier JavaScript
		// and row state out of this submit.
		init();
		List<Map> lst = dmb.getList(grid);
		verifyList(lst);
		saveData(lst, dmb);
		sendJsCommondToForm(abstractform);
	}

	private void verifyList(List<Map> lst) {
		if (lst == null || lst.isEmpty()) {
			throw new CodeException(
					"business_a3scm_makVou_acctSet.hasNoData",
					new String[] { "物品科目" });
		}
	}

	private void sendJsCommondToForm(AbstractForm abstractform) {
		// Nothing is sent when no cell changed. Because this runs after saveData, an exception on
		// any row means no grid update is sent, even for rows already written.
		if (this.jsBuff != null && this.jsBuff.length() > 0) {
			this.jc.addCommandSentence(this.jsBuff.toString());
			abstractform.sendCommand(this.jc);
		}
	}

	/**
	 * 校验列表中的数据逻辑错误
	 * 
	 * @param lst
	 */
	@SuppressWarnings("unchecked")
	private void verifyDuplicateDataOfList(List<Map> lst) {

		String iBusGUID = "";
		String mcGUID = "";
		String storeGUID = "";
		String tm = "";
		String x = "";
		String m = "";
		Set<String> uniqueKeys = new HashSet<String>();
		Map<String, String> duplicateMap = new HashMap<String, String>();
		String uniKey = "";
		int len = lst.size();
		// Rows with a material are keyed on material, store and business type; rows without one
		// use the material class instead. For example, two rows with material M1, store S1 and
		// type B1 both give M1S1B1, and the second raises dupAcctData with its GRID_COLUMNNUM. A
		// row with all four ids empty gives an empty key and never counts as a duplicate.
		for (int i = 0; i < len; i++) {
			this.map = lst.get(i);
			mcGUID = getStringValueFromMap(this.map, "cMatGUID");
			x = getStringValueFromMap(this.map, "cMatClassGUID");
			iBusGUID = getStringValueFromMap(this.map, "cBusTypeGUID");
			storeGUID = getStringValueFromMap(this.map, "cStoreGUID");
			tm = getStringValueFromMap(this.map, "cTimeStamp");
			m = getStringValueFromMap(this.map, "GRID_COLUMNNUM");
			if (mcGUID == null || "".equals(mcGUID)) {
				uniKey = mcGUID + x + storeGUID + iBusGUID;
			} else {
				uniKey = mcGUID + storeGUID + iBusGUID;
			}
			if (!"".equalsIgnoreCase(uniKey) && !uniqueKeys.add(uniKey)) {
				throw new CodeException("business_a3scm_makVou_acctSet.dupAcctData",new String[]{m});
			}
			duplicateMap.put(m, tm);
		}

	}

	/**
	 * 校验物品与物品品类是否一致
	 * 
	 * @param matGUID
	 * @param matClassGUID
	 * @param map
	 */
	private void verifyMatAndMatClassIsMatched(String matGUID,
			String matClassGUID, Map map) {
		// Runs only when both ids are present. A material with no stored class raises noMatClass
		// with the row number and name. A differing stored class replaces cMatClassGUID in the row
		// map, and that value is what gets saved and queried.
		if (!"".equalsIgnoreCase(matGUID) && !"".equalsIgnoreCase(matClassGUID)) {
			String tempClassGUID = this.getDbService().queryForString(
					"business_a3scm_makVou_acctSet.getMatClassWithMat",
					new Object[] { matGUID });
			if (tempClassGUID == null) {
				//这里做一个空值的处理
				String cMatName = map.get("cMatName")==null?
						"":map.get("cMatName").toString();
				throw new CodeException(
						"business_a3scm_makVou_acctSet.noMatClass",
						new String[] { map.get("GRID_COLUMNNUM").toString(),cMatName });
			} else if (!matClassGUID.equalsIgnoreCase(tempClassGUID)) {
				// TODO 如何提示界面进行修改品类
				String cMatClassName = tempClassGUID;
				map.put("cMatClassGUID", tempClassGUID);
			}
		}
	}

	/**
	 * 校验科目是否为空
	 * 
	 * @param cMatAccountGUID
	 * @param mNumString
	 */
	private void verifyAccountIsNull(String cMatAccountGUID, String mNumString) {
		// getStringValueFromMap turns null into an empty string, so an empty string here means no
		// account was entered.
		if ("".equalsIgnoreCase(cMatAccountGUID)) {
			throw new CodeException(
					"business_a3scm_makVou_acctSet.nullAcctID",new String[]{mNumString});
		}
	}

	/**
	 * Maps a missing or null value to an empty string, so callers test only for empty.
	 */
	private String getStringValueFromMap(Map map, String key) {
		return map.get(key) == null ? "" : map.get(key).toString();
	}

	/**
	 * 组织查询条件
	 * 
	 * @param oriAcctSqlInfo
	 * @param matGUID
	 * @param matClassGUID
	 * @param iBusGUID
	 * @param storeGUID
	 * @return
	 */
	private SqlInfo makeSearchSqlInfo(SqlInfo oriAcctSqlInfo, String matGUID,
			String matClassGUID, String iBusGUID, String storeGUID) {
		// Each of the four ids adds one condition to a clone of the base query. A non-empty id is
		// matched exactly with single quotes doubled, so O'K becomes cMatGUID='O''K'. An empty id
		// matches rows where the column is empty or null.
		StringBuffer sBfSql = new StringBuffer();
		SqlInfo sqlInfo = oriAcctSqlInfo.clone();

		// 组织查询条件的where子句（单引号转义）
		if (!"".equalsIgnoreCase(matGUID)) {
			sBfSql.append(" and cMatGUID='");
			sBfSql.append(matGUID.replace("'", "''"));
			sBfSql.append("' ");
		} else {
			sBfSql.append(" and (cMatGUID='' or cMatGUID is null) ");
		}

		if (!"".equalsIgnoreCase(matClassGUID)) {
			sBfSql.append(" and cMatClassGUID='");
			sBfSql.append(matClassGUID.replace("'", "''"));
			sBfSql.append("' ");
		} else {
			sBfSql
					.append(" and (cMatClassGUID='' or cMatClassGUID is null) ");
		}

		if (!"".equalsIgnoreCase(iBusGUID)) {
			sBfSql.append(" and cBusTypeGUID='");
			sBfSql.append(iBusGUID.replace("'", "''"));
			sBfSql.append("' ");
		} else {
			sBfSql.append(" and (cBusTypeGUID='' or cBusTypeGUID is null) ");
		}

		if (!"".equalsIgnoreCase(storeGUID)) {
			sBfSql.append(" and cStoreGUID='");
			sBfSql.append(storeGUID.replace("'", "''"));
			sBfSql.append("' ");
		} else {
			sBfSql.append(" and (cStoreGUID='' or cStoreGUID is null) ");
		}

		// 添加查询条件
		sqlInfo.addClause(sBfSql.toString());
		return sqlInfo;
	}

	/**
	 * 逐行保存列表数据
	 * 
	 * @param lst
	 */
	@SuppressWarnings("unchecked")
	private void saveData(List<Map> lst, DataMsgBus dmb) {
		String matGUID = "";
		String matClassGUID = "";
		String iBusGUID = "";
		String storeGUID = "";
		String cMatAccountGUID = "";
		String tm = "";
		String iGUID = "";
		String mNumString = "";
		String cRowIDString = "";

		Set<String> uniqueKeys = new HashSet<String>();
		Map<String, String> duplicateMap = new HashMap<String, String>();
		// The base query is fetched once and extended per row through makeSearchSqlInfo.
		SqlInfo oriAcctSqlInfo = createSqlWithId("business_a3scm_makVou_acctSet.getOriAcctData");
		// 循环校验列表中的数据是有重复数据的错误
		verifyDuplicateDataOfList(lst);
		// 进行逐行更新
		int len = lst.size();
		for (int i = 0; i < len; i++) {
			this.map = lst.get(i);
			matGUID = getStringValueFromMap(this.map, "cMatGUID");
			matClassGUID = getStringValueFromMap(this.map, "cMatClassGUID");
			iBusGUID = getStringValueFromMap(this.map, "cBusTypeGUID");
			storeGUID = getStringValueFromMap(this.map, "cStoreGUID");
			cMatAccountGUID = getStringValueFromMap(this.map, "cMatAccountGUID");
			tm = getStringValueFromMap(this.map, "cTimeStamp");
			iGUID = getStringValueFromMap(this.map, "cGUID");
			mNumString = getStringValueFromMap(this.map, "GRID_COLUMNNUM");
			cRowIDString = getStringValueFromMap(this.map, "GRID_ROWID");

			// 如果所有对照都是空，则放弃更新或者插入，避免重复创建或者更新
			boolean emptyMapping = ("".equalsIgnoreCase(matGUID)
					&& "".equalsIgnoreCase(matClassGUID)
					&& "".equalsIgnoreCase(storeGUID)
					&& "".equalsIgnoreCase(iBusGUID) && "".equalsIgnoreCase(cMatAccountGUID));
			if (emptyMapping) {
				continue;
			}
			// The class check may overwrite cMatClassGUID in the row map; the lookup below uses it too.
			verifyMatAndMatClassIsMatched(matGUID, matClassGUID, this.map);
			matClassGUID = getStringValueFromMap(this.map, "cMatClassGUID");
			//校验会计科目是否为空
			verifyAccountIsNull(cMatAccountGUID, mNumString);

			// 组织SQLINFO对象
			SqlInfo sqlInfo = makeSearchSqlInfo(oriAcctSqlInfo, matGUID,
					matClassGUID, iBusGUID, storeGUID);
			// 获取唯一主键
			String matAcctGUID = this.getDbService().getStringResult(
					sqlInfo.getRawSql(), new Object[] {});

			// A mapping already stored for the same material, class, business type and store
			// decides the branch. If its key equals the row's cGUID, the row edits that record;
			// otherwise it collides with a different record.
			if (matAcctGUID != null && !"".equalsIgnoreCase(matAcctGUID)) {
				// 对照关系有重复的行数据, 此时新增肯定是错误的
				if (matAcctGUID.equalsIgnoreCase(iGUID)) {
					// 如果iGUID和查询主键相同，表明是编辑的操作
					if (!StringUtil.isBlank(tm)) {
						// 判断时间戳是否相同
						String timeStamp = this.getDbService().queryForString(
								"business_a3scm_makVou_acctSet.checkTimeStamp",
								new Object[] { iGUID });
						// A null stored timestamp, or one that differs ignoring case, means the
						// record changed after the grid loaded it.
						if (timeStamp == null
								|| !timeStamp.equalsIgnoreCase(tm)) {
							// 数据时间戳不同，数据已被修改
							throw new CodeException(
									"business_a3scm_makVou_acctSet.delTimeStamp");
						}
					}
					// A fresh System.nanoTime value is stored on the row, written with the update
					// and sent back to the grid, so the next save compares against it.
					String currentTimeStamp = String.valueOf(System
							.nanoTime());
					this.map.put("cTimeStamp", currentTimeStamp);
					// 更新
					this.updateMatAcct(this.map);
					// 生成更新grid的js命令
					appendJs(cRowIDString, "cTimeStamp", currentTimeStamp);
				} else {
					// 已存在相同对照但主键不同：新行或带时间戳的行视为重复，否则按当前主键更新
					if ("".equalsIgnoreCase(iGUID)
							|| (!StringUtil.isBlank(tm) && !duplicateMap
									.containsValue(tm))) {
						// A blank cGUID, or a non-blank timestamp not held in duplicateMap, raises
						// dupAcctData with the row number. Only the remaining case updates the
						// record under the row's own cGUID.
						throw new CodeException(
								"business_a3scm_makVou_acctSet.dupAcctData",new String[]{mNumString});
					} else {
						String currentTimeStamp = String.valueOf(System.nanoTime());
						this.map.put("cTimeStamp", currentTimeStamp);
						this.updateMatAcct(this.map);
						appendJs(cRowIDString, "cTimeStamp", currentTimeStamp);
					}
				}
			} else {
				// With no stored mapping, a row without a cGUID gets a new SimpleKey key and is
				// inserted, and both key and timestamp go back to the grid. A row with a cGUID
				// instead updates that record to the new combination.
				if ("".equalsIgnoreCase(iGUID)) {
					String currentGUID = SimpleKey.getInstance().genKey();
					String currentTimeStamp = String
							.valueOf(System.nanoTime());
					this.map.put("cGUID", currentGUID);
					this.map.put("cTimeStamp", currentTimeStamp);
					this.insertMatAcct(this.map);
					// 生成更新grid的js命令
					appendJs(cRowIDString, "cGUID", currentGUID);
					appendJs(cRowIDString, "cTimeStamp", currentTimeStamp);
				} else {
					String currentTimeStamp = String
							.valueOf(System.nanoTime());
					(this.map).put("cTimeStamp", currentTimeStamp);
					this.updateMatAcct(this.map);
					appendJs(cRowIDString, "cTimeStamp", currentTimeStamp);
				}
			}

		}
	}

	private void insertMatAcct(Map map) {
		// The value order must match the semicolon-separated column list passed to define.
		Object[] values = new Object[] { map.get("cGUID"),
				map.get("cMatGUID"), map.get("cMatClassGUID"),
				map.get("cBusTypeGUID"), map.get("cStoreGUID"),
				map.get("cMatAccountGUID"), map.get("cTimeStamp") };

		Crud crud = new Crud("IA_MaterialAccount");
		crud.define(
				"cGUID;cMatGUID;cMatClassGUID;cBusTypeGUID;cStoreGUID;cMatAccountGUID;cTimeStamp",
				values);
		Eso eso = crud.getInsertEso();
		this.getDbService().execute(eso);
	}

	private void updateMatAcct(Map map) {
		Object[] values = new Object[] { map.get("cMatGUID"),
				map.get("cMatClassGUID"), map.get("cBusTypeGUID"),
				map.get("cStoreGUID"), map.get("cMatAccountGUID"),
				map.get("cTimeStamp") };
		// The condition reads cGUID from the shared current row, which saveData has set to the
		// same map passed in.
		Object[] conditionValues = new Object[] { this.map.get("cGUID") };
		Crud crud = new Crud("IA_MaterialAccount");
		crud
				.define(
						"cMatGUID;cMatClassGUID;cBusTypeGUID;cStoreGUID;cMatAccountGUID;cTimeStamp",
						values);
		crud.defineCondition("cGUID", conditionValues);
		Eso eso = crud.getUpdateEso();
		this.getDbService().execute(eso);
	}

	/**
	 * Appends one call per cell. For example, row id 3, cell cTimeStamp and value 42 give "
	 * $('grid').setCellValue(3,'cTimeStamp','42');", with the row id written unquoted.
	 */
	private void appendJs(String rowID, String cCellName, String cValue) {
		this.jsBuff.append(" $('"); // 拼装js语句
		this.jsBuff.append(this.grid);
		this.jsBuff.append("').setCellValue(");
		this.jsBuff.append(rowID);
		this.jsBuff.append(",'");
		this.jsBuff.append(cCellName);
		this.jsBuff.append("','");
		this.jsBuff.append(cValue);
		this.jsBuff.append("');");
	}
}
