/*
 * Handles the save, update, delete, load and check actions for external-system user records in the
 * table configured as mainTable, keyed by the fields in mainKeyFields. Passwords are encrypted
 * with PasswordUtil before they are inserted or updated, and decrypted when they are loaded into
 * the form. Save and update both reject a user code that another record already holds in the same
 * external system, by throwing BusinessException.
 */
package com.meltavan.a3.ftc.tax.convertxml.plugin;

import com.meltavan.a3.ftc.tax.convertxml.util.DbUtil;
import com.meltavan.a3.ftc.tax.convertxml.util.PasswordUtil;
import com.meltavan.a3.ftc.tax.convertxml.util.XmlUtil;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.util.CollectionUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.busutil.ApUtil;

import java.util.Map;

/**
 * 对用户表进行增删改查的插件,供Co_ExUser这个实体使用
 */
public class EditUserPlugin extends SqlPlugin implements SubmitListener {
	// 主表名
	private String mainTable = null;
	// 主表主键字段
	private String mainKeyFields = null;

	/**
	 *对实体的操作
	 */
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		DbSvr dbservice = this.getDbService();
		String action = bus.getCurrentAction();
		// Any action name not listed here is ignored.
		if ("save".equals(action)) {
			save(form, bus, dbservice);
		} else if ("update".equals(action)) {
			update(form, bus, dbservice);
		} else if ("delete".equals(action)) {
			delete(form, bus, dbservice);
		} else if ("load".equals(action)) {
			load(form, bus);
		} else if ("check".equals(action)) {
			check(form, bus, dbservice);
		}
	}

	public void setValue(String name, String value) {
		// A blank value is ignored, so the field keeps its earlier value.
		if (StringUtil.isBlank(value)) {
			return;
		}
		// 去除配置值中的空格
		String key = value.replaceAll(" ", "");
		if ("mainTable".equalsIgnoreCase(name)) {
			this.mainTable = key;
		}
		if ("mainKeyFields".equalsIgnoreCase(name)) {
			this.mainKeyFields = key;
		}


	}

	/**
	 *查询当前用户id对应的数据是否还存在，若不存在，
	 * 则表明当前将对用户进行修改的用户已经被移除。
	 *
	 */
	public void check(AbstractForm form, DataMsgBus bus, DbSvr dbservice) {
		String id = bus.getString("cGUID");

		// Only the cGUID is checked, so the record must still exist, whatever its contents.
		if (!XmlUtil.isExist(dbservice, this.mainTable,
				new String[] { "cGUID" }, new Object[] { id })) {
			throw new BusinessException("当前外部系统用户已经不存在了，无法进行相关操作");
		}
	}

	/**
     *根据cGUID加载用户记录并更新到界面上
     */
	public void load(AbstractForm form, DataMsgBus bus) {
		String id = bus.getString("cGUID");
		// A blank cGUID loads nothing and leaves the form as it is.
		if (StringUtil.isNotBlank(id)) {
			Map data = ApUtil.loadMain(this.mainTable, "cGUID", id);
			XmlUtil.updateForm(form, data);
			//将数据库中已经加密的密码解密之后放到界面上
			String pwd = CollectionUtil.getStringFromMap(data,"cPWD");
			// A blank stored password is not decrypted, so cPWD keeps whatever updateForm put
			// there.
			if(StringUtil.isNotBlank(pwd)){
				String originpwd = PasswordUtil.decrypt(pwd);
				XmlUtil.updateKeyToForm(form, bus, "cPWD", originpwd) ;
				// The decrypted password also fills the repeat field, so the confirmation field
				// matches on load.
				XmlUtil.updateKeyToForm(form, bus, "repeat", originpwd) ;
			}

		}
	}

	/**
	 *根据所传入的id和主表名称删除所对应的用户信息
	 */
	public void delete(AbstractForm form, DataMsgBus bus, DbSvr dbservice) {
		DbUtil.delete(dbservice, this.mainTable, bus,
				this.mainKeyFields, "");
		form.sendMessage("删除成功");
	}

	/**
     *更新外部系统用户信息，如果更新过程中发现待修改的用户名在当前系
     *统的编号的外部系统中已经存在了，就抛出异常提示当前用户账号在所
     *属系统中已经存在
     */
	public void update(AbstractForm form, DataMsgBus bus, DbSvr dbservice) {
		// The record being edited is excluded by its cGUID, so keeping its own code does not count
		// as a duplicate.
		boolean isSame = dbservice.isHasResult("select 1 from "+mainTable
				+" where cExSysGUID = ? and cCode = ? and cGUID != ?",
				new Object[] {bus.getString("cExSysGUID"),
				bus.getString("cCode"),bus.getString("cGUID")});
		if(isSame){
			throw new BusinessException("当前用户账号在所属系统中已经存在，请重新录入");
		}

		// 密码加密后再保存
		String originpwd = bus.getString("cPWD");
		PasswordUtil.getInstance();
		String encrypt = PasswordUtil.encrypt(originpwd);
		// The plain text in the bus is replaced before DbUtil.update reads it, so this step must
		// come before the update.
		bus.send("cPWD", encrypt);

		DbUtil.update(dbservice, this.mainTable, bus, null, this.mainKeyFields, "");

		form.sendMessage("修改成功");

	}

	/**
	 *保存用户信息
     */
	public void save(AbstractForm form, DataMsgBus bus, DbSvr dbservice) {
		// 生成新的cGUID;
		String id = SimpleKey.getInstance().genKey();
		// The new key is put in the bus before the insert, so DbUtil.insert writes it as the
		// record's cGUID.
		bus.send("cGUID", id);

	    //保存之前先验证要保存的用户记录是否在当前系统中已经存在，如果已经存在则抛出相应的异常
		checkUserCode(form, bus, dbservice);

		// 密码加密后再保存
		String originpwd = bus.getString("cPWD");
		PasswordUtil.getInstance();
		String password = PasswordUtil.encrypt(originpwd);
		bus.send("cPWD", password);


		// 插入主表数据
		DbUtil.insert(dbservice, this.mainTable, bus,"");
		// The new key is sent back to the form so that later update, delete or check actions can
		// find this record.
		XmlUtil.updateKeyToForm(form, bus, "cGUID", id);
	}

	/**
	 * 检测用户信息保存时用户是否已经存在，即将出现的用户是不是和界面中所
	 * 填写的用户在同一个外部系统中
	 */
	public void checkUserCode(AbstractForm form, DataMsgBus bus, DbSvr dbservice) {
		String cCode = bus.getString("cCode");
		String cExSysGUID = bus.getString("cExSysGUID");

		// No cGUID is excluded here, because the new record is not yet in the table.
		boolean isSame = XmlUtil.isExist(dbservice, this.mainTable,
				new String[] { "cExSysGUID", "cCode" },
				new Object[] {cExSysGUID, cCode });
		if (isSame) {
			throw new BusinessException("当前用户账号在所属系统中已经存在，请重新录入");
		}
	}

}
