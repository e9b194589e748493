/*
 * Bill lifecycle hooks for SA_PromRule. New and modify stamp cCreatorGUID with the session user.
 * Before save, the grid list is cleaned, checked for duplicate materials and renumbered. When the
 * rule is saved as enabled, each line is checked against other rules using customer-aware SQL.
 * getSqlForCustomer and appendCustomer must be used together so that the placeholders and
 * parameters match. Delete and modify first check that the record still exists and, under the
 * A3_SC_AltSelf_promRule preference, that the user is its creator.
 */
package com.meltavan.a3.business.promrule.plugin;

import com.meltavan.platform.bill.BillActionBeforeAfterConductor;
import com.meltavan.platform.bill.BillForm;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.BusinessKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PromRulePlugin extends BillActionBeforeAfterConductor implements
		FormCreateListener {

	@Override
	public Map<String, String> initPreference(AbstractForm fm, DataMsgBus bus) {
		return null;
	}

	public void setValue(String name, String value) {
		
	}

	public void onFormCreate(AbstractForm fm, DataMsgBus bus) {
		
	}
	
	public void doBeforeNew(AbstractForm fm, DataMsgBus bus) {
		//在添加政策时，给cCreatorGUID默认值为当前用户
		fm.updateWidgetValue("cCreatorGUID", bus.getInSession("id"));
	}

	public void doAfterNew(AbstractForm fm, DataMsgBus bus) {
	}
	
	public void doAfterPreparemodify(AbstractForm fm, DataMsgBus bus) {
		fm.updateWidgetValue("cCreatorGUID", bus.getInSession("id"));
	}

	//进行校验
	@SuppressWarnings("rawtypes")
	public void doBeforeSave(AbstractForm fm, DataMsgBus bus) {
		//explist 将要被删除的数据  规范这个grid_List
		List explist = bus.getList("list");
		// Rows are collected first and removed afterwards, because removing from explist while its
		// iterator is open would throw ConcurrentModificationException.
		List delList = new ArrayList();
		if(explist!=null&&!explist.isEmpty()){
			for (Iterator iterator = explist.iterator(); iterator.hasNext();) {
				Map exp = (Map) iterator.next();
				if(exp.get("cMatGUID")==null||"".equals(exp.get("cMatGUID"))){
					delList.add(exp);
				}
			}
			
			//删除list
			for (Iterator iterator = delList.iterator(); iterator.hasNext();) {
				Map ll = (Map) iterator.next();
				explist.remove(ll);
			}
		}
		//没有单号后，在回写grid列表的行id号。
		if(explist!=null&&!explist.isEmpty()){
			// Pairwise comparison of every two rows. Two rows with the same cMatGUID raise sameMat
			// with both rows' GRID_COLUMNNUM values.
			for(int a=0;a<explist.size()-1;a++){
				for(int b=a+1;b<explist.size();b++){
					if(((Map)explist.get(a)).get("cMatGUID").equals(((Map)explist.get(b)).get("cMatGUID"))){
						throw new CodeException("sa_PromRule.sameMat",new String[]{((Map)explist.get(a)).get("GRID_COLUMNNUM").toString(),((Map)explist.get(b)).get("GRID_COLUMNNUM").toString()});
					}
				}
			}
			
			// Renumbers the remaining rows in list order; three rows left after cleanup get
			// iNumber 1, 2 and 3.
			int h = 1;
			for (Iterator iterator = explist.iterator(); iterator.hasNext();) {
				Map m = (Map) iterator.next();
				m.put("iNumber", h);
				h++;
			}
			
		}
		
		//首先判断是否归档
		if (bus.getValue("cGUID") != null && !bus.getValue("cGUID").toString().trim().equals("")){
			// Only bills with a non-blank cGUID are checked; an unsaved new bill skips this.
			Map last = getDbService().getOneRecorder("select * from SA_PromRule where cGUID=?",bus.getValue("cGUID"));
			//已经归档了
			if(last == null || last.isEmpty()){
				throw new CodeException("sa_PromRule.overdateRecord");
			} 
		}
	
		//新建状态下
		if(BillForm.STATE_EDIT_NEW_BILL.equalsIgnoreCase(bus.getCurrentFormState())){
			//当启用状态为启用时，查找启用中的单据中有没有明细的商品和赠品数量非0的单据
			if("1".equals(bus.getString("iEnableStatus"))){
				//循环保存状态的明细
				for (Iterator iterator = explist.iterator(); iterator.hasNext();) {
					Map pm = (Map) iterator.next();
					// Blank-material rows were already removed above, so this else branch is
					// reached only if such a row remains.
					if(pm.get("cMatGUID")!=null&&!pm.get("cMatGUID").equals("")){
						//查询是否有未归档的单据
						SqlInfo info = SqlInfo.createWithId("saPeomRule.cNewBillRe");
						String realSql = getSqlForCustomer(info, bus);
						// For a new bill no cGUID is bound, so the parameters are material, the
						// date pair twice and iUseTo twice, plus the customer when set.
						Map rint = getDbService().getOneRecorder(realSql, appendCustomer(new Object[]{pm.get("cMatGUID"),bus.getString("dStartDate"),bus.getString("dEndDate"),bus.getString("dStartDate"),bus.getString("dEndDate"),bus.getString("iUseTo"),bus.getString("iUseTo")}, bus));
						if(rint!=null&&!rint.isEmpty()){
							throw new CodeException("sa_PromRule.RecBill",new String[]{pm.get("cMatName").toString()});
						}
					}else{
						throw new CodeException("sa_PromRule.cMatGUID");
					}
				}
			}
			
			// The bus iNumber header value is replaced by a key generated from ST_CKD_INUMBER only
			// for new bills.
			bus.send("iNumber", BusinessKey.initAsNamedKey("ST_CKD_INUMBER", 8).genKey(null));			
		} else if(BillForm.STATE_EDIT_OLD_BILL.equalsIgnoreCase(bus.getCurrentFormState())){
			//当启用状态为启用时，查找启用中的单据中有没有明细的商品和赠品数量非0的单据
			if("1".equals(bus.getString("iEnableStatus"))){
				//循环保存状态的明细
				for (Iterator iterator = explist.iterator(); iterator.hasNext();) {
					Map pm = (Map) iterator.next();
					if(pm.get("cMatGUID")!=null&&!pm.get("cMatGUID").equals("")){
						//查询是否有未归档的单据
						SqlInfo info = SqlInfo.createWithId("saPeomRule.cBillRe");
						String realSql = getSqlForCustomer(info, bus);
						// Unlike the new-bill case, this binds the bill's own cGUID as the sixth
						// parameter.
						Map rint = getDbService().getOneRecorder(realSql, appendCustomer(new Object[]{pm.get("cMatGUID"),bus.getString("dStartDate"),bus.getString("dEndDate"),bus.getString("dStartDate"),bus.getString("dEndDate"),bus.getString("cGUID"),bus.getString("iUseTo"),bus.getString("iUseTo")}, bus));
						if(rint!=null&&!rint.isEmpty()){
							throw new CodeException("sa_PromRule.RecBill",new String[]{pm.get("cMatName").toString()});
						}
					}else{
						throw new CodeException("sa_PromRule.cMatGUID");
					}
				}
			}
		}
	}

	/**
	 * 修改sql，适应更多的客户情况
	 */
	public static String getSqlForCustomer(SqlInfo info, DataMsgBus bus){
		// The customer is read from the bus passed in, which decides whether a "?" is appended.
		String cCustGUID = bus.getString("cCustGUID");
		String sql = info.getPureSql();
		String realSql = "";
		if(StringUtil.isBlank(cCustGUID)){
			// The clause is appended with no leading space, so the stored SQL must end with
			// whitespace for "and" to join correctly.
			realSql = sql + "and pr.cCustGUID is null";
		}else{
			// 客户作为最后一个绑定参数传入
			realSql = sql + "and pr.cCustGUID = ? and pr.cCustGUID is not null";
		}
		return realSql;
		
	}

	/**
	 * Uses the same blank test as getSqlForCustomer. For example, seven parameters with a customer
	 * become eight, with the customer last to match the appended "= ?".
	 */
	private static Object[] appendCustomer(Object[] params, DataMsgBus bus){
		String cCustGUID = bus.getString("cCustGUID");
		if(StringUtil.isBlank(cCustGUID)){
			return params;
		}
		Object[] all = new Object[params.length + 1];
		System.arraycopy(params, 0, all, 0, params.length);
		all[params.length] = cCustGUID;
		return all;
	}
	
	public void doAfterSave(AbstractForm fm, DataMsgBus bus) {
		//新建单据后下一状态
		if(bus.isAction("save")){
			// With preference "y", the current form state is kept as billBeginState; any other
			// value stores an empty string.
			if("y".equals(Prefer.get("A3_SC_AutoNew_promRule"))){
				fm.storeIntoPageBus("billBeginState", fm.getCurrentState(bus));
			}else{
				fm.storeIntoPageBus("billBeginState", "");
			}
		}
	}
	
	public void doBeforeDelete(AbstractForm fm, DataMsgBus bus) {
		//判断删除的单据是否存在
		Map last = getDbService().getOneRecorder("select * from sa_PromRule where cGUID=?",bus.getValue("cGUID"));
		if(last == null || last.isEmpty()){
			throw new CodeException("sa_PromRule.overdateRecord");
		} else {//校验是否可以修改自定义类型表单
			/*
			 * 参数设置允许修改自定义单据，此处首先判断当前表单中的单据如果进行了修改
			 * 那么使用者是否具有修改人的权限
			 */
			String enabled = Prefer.get("A3_SC_AltSelf_promRule");// 参数配置可以修改自己单据
			// Deletion is refused only when the preference is "n", a creator is recorded, and it
			// differs from the current user.
			String uid = SecurityService.getId();//获取当前操作人
			Map creator = getDbService().getOneRecorder("select cCreatorGUID from SA_PromRule where cGUID=?", new Object[]{bus.getValue("cGUID")});
			if(creator.get("cCreatorGUID") != null && enabled.equals("n") && !uid.equals(creator.get("cCreatorGUID").toString())){
				throw new CodeException("sa_PromRule.notAllowToUpdateAssembly");
			}
		}
	}
	
	public void doBeforePreparemodify(AbstractForm fm, DataMsgBus bus) {
		//校验在修改是否归档了
		Map last = getDbService().getOneRecorder("select * from SA_PromRule where cGUID=?", bus.getValue("cGUID"));
		if(last == null || last.isEmpty()){
			throw new CodeException("sa_PromRule.overdateRecord");
		} else {//校验是否可以修改自定义类型表单
			/*
			 * 参数设置允许修改自定义单据，此处首先判断当前表单中的单据如果进行了修改
			 * 那么使用者是否具有修改人的权限
			 */
			String enabled = Prefer.get("A3_SC_AltSelf_promRule");// 参数配置可以修改自己单据
			String uid = SecurityService.getId();//获取当前操作人
			Map creator = getDbService().getOneRecorder("select cCreatorGUID from SA_PromRule where cGUID=?", new Object[]{bus.getValue("cGUID")});
			// The same creator rule as delete, applied before a bill enters modify mode.
			if(creator.get("cCreatorGUID") != null && enabled.equals("n") && !uid.equals(creator.get("cCreatorGUID").toString())){
				throw new CodeException("sa_PromRule.notAllowToUpdateAssembly");
			}
		}
	}

}
