/*
 * Checks links between local users and users of external systems: saving the chosen links,
 * removing all of one user's links, filling user details, and building a grid with a column per
 * system. links reads Co_UserRela back, ordered by local user, then external user.
 */
package com.meltavan.a3.common.exuser.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltavan.a3.HostRun;
import com.meltavan.platform.example.ExampleHost.Result;
import java.util.List;
import org.junit.jupiter.api.Test;

class ExUserLinkTest {
	/**
	 * admin starts linked to u9, which has no Co_ExUser row, and other to u1.
	 */
	static final String DATA = "insert into Co_ExSys (cGUID, cCode, cName) values ('s1','KP','Invoicing'), ('s2','RZ','Certification');"
			+ "insert into Co_ExUser (cGUID, cExSysGUID, cCode, cName, iStatus) values ('u1','s1','001','Tom',1), ('u2','s2','101','Rita',0);"
			+ "insert into Co_UserRela (cGUID, cUserGUID, cExUserGUID) values ('r1','admin','u9'), ('r2','other','u1');";

	private static String links() {
		return HostRun.rows("select cUserGUID, cExUserGUID, iStatus from Co_UserRela order by cUserGUID, cExUserGUID").toString();
	}

	@Test
	void linkingReplacesTheUsersLinks() throws Exception {
		// Each selection is a system id and an external user id joined by $. Saving for admin
		// drops its u9 link, adds u1 and u2 with iStatus 1, and leaves other's link as it was; the
		// widget lists each link as system$[code]name followed by !.
		Result r = new HostRun(DATA).put("localUser", "admin").put("hasSelectedUsers", List.of("s1$u1", "s2$u2")).action(SaveExUserPlugin.class, "save");
		assertEquals("[widget exUsersInfo = s1$[001]Tom!s2$[101]Rita!]", r.form.getLog().toString());
		assertEquals("[{cUserGUID=admin, cExUserGUID=u1, iStatus=1}, {cUserGUID=admin, cExUserGUID=u2, iStatus=1}, {cUserGUID=other, cExUserGUID=u1, iStatus=null}]", links());
		// unallrelated removes each of admin's links and leaves other's.
		new HostRun(DATA).put("localUser", "admin").action(SaveExUserPlugin.class, "unallrelated");
		assertEquals("[{cUserGUID=other, cExUserGUID=u1, iStatus=null}]", links());
	}

	@Test
	void userDetailsFillTheWidgets() throws Exception {
		Result r = new HostRun(DATA).prop("usersqlid", "a3tax_taxuser_form.getUserInfo").put("cGUID", "u2").action(UserInfoPlugin.class, "getUserInfo");
		assertEquals("[widget cCode = 101, widget cName = Rita, widget cExSysName = Certification, widget iStatus = 0]", r.form.getLog().toString());
		// An unknown cGUID sets no widget.
		assertEquals("[]", new HostRun(DATA).prop("usersqlid", "a3tax_taxuser_form.getUserInfo").put("cGUID", "no").action(UserInfoPlugin.class, "getUserInfo").form.getLog().toString());
	}

	@Test
	void gridGetsAColumnPerSystem() throws Exception {
		// Each column id is rs plus the system's cGUID; the first header is 外部关联 and the later
		// ones begin with #cspan.
		Result r = new HostRun(DATA).call(ExUserGirdCreatePlugin.class, "onFormCreate");
		assertEquals("[widget rColInfo = $rs1$rs2, widget grid replaced: grid grid header[rs1(外部关联,Invoicing sort=str type=ro width=120px), rs2(#cspan,Certification sort=str type=ro width=120px)]]",
				r.form.getLog().toString());
		// its rows: each user with the linked external user of each system
		HostRun run = new HostRun(DATA, "insert into pl_user (cPKID, cDESCP) values ('admin','Admin'), ('other','Other')");
		// admin shows null in both columns, as u9 is not an external user, and a 合计 row closes the
		// grid.
		assertEquals("[{cUserGUID=admin, cUserName=Admin, rs1=null, rs2=null}, {cUserGUID=other, cUserName=Other, rs1=[001]Tom, rs2=null}, {GRID_COLUMNNUM=合计}]",
				run.call(ExUserGirdCreatePlugin.class, "doSubmitAction").form.getWidgetValues().get("grid").toString());
	}
}
