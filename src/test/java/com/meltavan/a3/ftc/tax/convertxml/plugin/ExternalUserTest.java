/*
 * Tests the plug-ins that manage users of external systems: syncing from a delimited string,
 * editing one user whose password is stored encrypted, importing from a workbook and locating the
 * import template. DATA sets the password key setting, system s1 (KP) with sync on, system s2 (RZ)
 * with sync off, and one user of s1. users() reads the users back for comparison.
 */
package com.meltavan.a3.ftc.tax.convertxml.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.meltavan.a3.HostRun;
import com.meltavan.a3.ftc.tax.TaxFiles;
import com.meltavan.a3.ftc.tax.convertxml.util.PasswordUtil;
import com.meltavan.platform.example.ExampleHost;
import com.meltavan.platform.example.ExampleHost.Result;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExternalUserTest {
	static final String DATA = "insert into PT_Csgl (code, realvalue) values ('A3_FTC_Tax_PwdKey', 'k1');"
			+ "insert into Co_ExSys (cGUID, cCode, cName, iSync) values ('s1','KP','Invoicing',1), ('s2','RZ','Certification',0);"
			+ "insert into Co_ExUser (cGUID, cExSysGUID, cCode, cName, iStatus) values ('u1','s1','001','Tom',1);";

	private static String users() {
		// Joins each user to its system code and sorts by system code, then user code, so the
		// string form is stable.
		return HostRun.rows("select u.cCode, u.cName, u.iStatus, s.cCode as sys from Co_ExUser u join Co_ExSys s on s.cGUID = u.cExSysGUID order by s.cCode, u.cCode").toString();
	}

	// one call on the open database
	private static Result edit(String action, String... keyValues) throws Exception {
		// Each argument is split at its first '=', so a value may itself hold '='. An argument
		// with no '=' makes indexOf return -1, and substring then throws.
		DataMsgBus bus = new DataMsgBus();
		for (String kv : keyValues) {
			bus.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		}
		// The action picks the branch of EditUserPlugin; these tests use save, load, update,
		// delete and check.
		bus.setNewAction(action);
		// No data is passed here, so the call works on whatever the test loaded or wrote before
		// it.
		return ExampleHost.invoke(EditUserPlugin.class.getName(), null, Map.of("mainTable", "Co_ExUser", "mainKeyFields", "cGUID"), new AbstractForm("t"), bus);
	}

	@Test
	void syncAddsNewUsersAndRenamesKnownOnes() throws Exception {
		// Records are split by '#', fields by ';' and name from value by ','. Code 001 already
		// exists under s1 and is renamed, 002 is added with status 1, and the message counts both.
		Result r = new HostRun(DATA).prop("tableName", "Co_ExUser").put("cGUID", "s1").put("result", "cCode,001;cName,Tom Lee#cCode,002;cName,Ann").call(SynUserPlugin.class, null);
		assertEquals("[message: 成功同步Invoicing2条记录]", r.form.getLog().toString());
		assertEquals("[{cCode=001, cName=Tom Lee, iStatus=1, sys=KP}, {cCode=002, cName=Ann, iStatus=1, sys=KP}]", users());
	}

	@Test
	void syncNeedsAnOpenSystemAndData() throws Exception {
		// System s2 has iSync 0, so the sync stops with an error code whose argument is the
		// system's name.
		CodeException e = (CodeException) new HostRun(DATA).prop("tableName", "Co_ExUser").put("cGUID", "s2").put("result", "cCode,9").call(SynUserPlugin.class, null).error;
		assertEquals("a3tax_taxuser.iSync Certification", e.getErrorCode() + " " + String.join(",", e.getArgs()));
		// An empty result string is refused with the empty-result-set message.
		assertEquals("同步数据查询结果集为空", new HostRun(DATA).prop("tableName", "Co_ExUser").put("cGUID", "s1").put("result", "").call(SynUserPlugin.class, null).error.getMessage());
		// With flag 1 the sync still adds 002 but logs no message, as the row count of two shows.
		Result quiet = new HostRun(DATA).prop("tableName", "Co_ExUser").put("cGUID", "s1").put("flag", "1").put("result", "cCode,002;cName,Ann").call(SynUserPlugin.class, null);
		assertEquals("[]", quiet.form.getLog().toString());
		assertEquals(2, HostRun.rows("select * from Co_ExUser").size());
	}

	@Test
	void editUserKeepsThePasswordEncrypted() throws Exception {
		new HostRun(DATA);
		// The plug-in assigns the new key and leaves it on the bus.
		Result saved = edit("save", "cExSysGUID=s2", "cCode=004", "cName=Zoe", "cPWD=pw1", "iStatus=1");
		String id = saved.bus.getString("cGUID");
		Object stored = HostRun.rows("select cPWD from Co_ExUser where cGUID = ?", id).get(0).get("cPWD");
		// The stored value differs from the input but decrypts back to it.
		assertNotEquals("pw1", stored);
		assertEquals("pw1", PasswordUtil.decrypt((String) stored));
		// Load sets every column widget, with cPWD first holding the stored cipher text, then sets
		// cPWD and repeat to the decrypted password.
		assertEquals("[widget cGUID = " + id + ", widget cExSysGUID = s2, widget cCode = 004, widget cName = Zoe, widget cPWD = " + stored
				+ ", widget iStatus = 1, widget cPWD = pw1, widget repeat = pw1]", edit("load", "cGUID=" + id).form.getLog().toString());
		// Update encrypts the new password again, as the decrypt below shows.
		assertEquals("[message: 修改成功]", edit("update", "cGUID=u1", "cExSysGUID=s1", "cCode=001", "cName=Tim", "cPWD=pw2").form.getLog().toString());
		assertEquals("pw2", PasswordUtil.decrypt((String) HostRun.rows("select cPWD from Co_ExUser where cGUID = 'u1'").get(0).get("cPWD")));
		assertEquals("[message: 删除成功]", edit("delete", "cGUID=" + id).form.getLog().toString());
		assertEquals("[{cCode=001, cName=Tim, iStatus=1, sys=KP}]", users());
	}

	@Test
	void editUserRefusesTakenCodesAndGoneUsers() throws Exception {
		// The second user u2 of s1 (code 002) lets a taken code be tried both on save and on
		// update.
		new HostRun(DATA).sql("insert into Co_ExUser (cGUID, cExSysGUID, cCode) values ('u2','s1','002')");
		assertEquals("当前用户账号在所属系统中已经存在，请重新录入", edit("save", "cExSysGUID=s1", "cCode=001", "cPWD=x").error.getMessage());
		// Moving u2 to code 001 fails because u1 holds that code in the same system.
		assertEquals("当前用户账号在所属系统中已经存在，请重新录入", edit("update", "cGUID=u2", "cExSysGUID=s1", "cCode=001").error.getMessage());
		assertNull(edit("check", "cGUID=u2").error);
		assertEquals("当前外部系统用户已经不存在了，无法进行相关操作", edit("check", "cGUID=gone").error.getMessage());
		// This run holds no password key setting, so only s1 is inserted, and saving a password
		// then fails with the missing-setting message.
		new HostRun().sql("insert into Co_ExSys (cGUID, cCode) values ('s1','KP')");
		assertEquals("Setting A3_FTC_Tax_PwdKey (secret for external-user passwords) is not set", edit("save", "cExSysGUID=s1", "cCode=1", "cPWD=x").error.getMessage());
	}

	@Test
	void importUsersFromExcel(@TempDir File dir) throws Exception {
		// The rows are a good KP row, a good RZ row, a row with the unknown system XX and a row
		// with no code. Four rows therefore give two successes and two failures.
		File f = TaxFiles.xls(new File(dir, "外部系统用户导入模板.xls"), "序号|系统|代码|名称|密码", "n:1|KP|001|Tom Z|pw1", "n:2|RZ|101|Rita|pw2", "n:3|XX|102|Nobody|pw3", "n:4|KP||NoCode|pw4");
		Result r = new HostRun(DATA).put("f1", Map.of(f.getName(), f)).call(ImportUserPlugin.class, null);
		assertEquals("[message: 共导入4条记录，成功2条，失败2条]", r.form.getLog().toString());
		assertEquals("[{cCode=001, cName=Tom Z, iStatus=1, sys=KP}, {cCode=101, cName=Rita, iStatus=1, sys=RZ}]", users());
		assertEquals("pw2", PasswordUtil.decrypt((String) HostRun.rows("select cPWD from Co_ExUser where cCode = '101'").get(0).get("cPWD")));
		// A workbook with another name and one heading cell is refused with the wrongExcel code.
		File other = TaxFiles.xls(new File(dir, "users.xls"), "x");
		assertEquals("a3tax_taxuser.wrongExcel", ((CodeException) new HostRun(DATA).put("f1", Map.of(other.getName(), other)).call(ImportUserPlugin.class, null).error).getErrorCode());
		// a file that is no workbook fails the import, with no count of rows
		Result bad = new HostRun(DATA).put("f1", Map.of(f.getName(), Files.writeString(new File(dir, "x.xls").toPath(), "no workbook").toFile())).call(ImportUserPlugin.class, null);
		// The failure carries the workbook library's parse exception as its cause and logs
		// nothing.
		assertEquals("[] jxl.read.biff.BiffException", bad.form.getLog() + " " + bad.error.getCause().getClass().getName());
	}

	@Test
	void templateComesFromTheWebRoot(@TempDir File dir) throws Exception {
		// The template path is resolved under the app folder of the given web root.
		assertEquals(new File(dir, "app/templates/u.xls"), TaxFiles.downloadInWebApp(TemplateDownloadPlugin.class, dir, "/templates/u.xls"));
	}
}
