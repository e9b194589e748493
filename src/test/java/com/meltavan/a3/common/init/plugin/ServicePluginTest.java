/*
 * Checks when ServicePlugin reports initialisation as finished, by loading the statements given to
 * finished and reading the plug-in's return value.
 */
package com.meltavan.a3.common.init.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltavan.a3.HostRun;
import org.junit.jupiter.api.Test;

class ServicePluginTest {
	/**
	 * GL, CA, SC and IA are at init state 1, with one bank book row and one stock record row.
	 */
	static final String ALL = "insert into CO_SysInit (cGUID, cSubSysCode, iInitState) values ('1','GL','1'), ('2','CA','1'), ('3','SC','1'), ('4','IA','1');"
			+ "insert into CA_InitBankBookPara (cGUID) values ('b1'); insert into ST_StkRecord (cGUID) values ('s1');";

	private Object finished(String... sql) throws Exception {
		return new HostRun(sql).call(ServicePlugin.class, null).returned;
	}

	@Test
	void finishedWhenEverySubsystemIsInitialised() throws Exception {
		assertEquals(true, finished(ALL));
	}

	@Test
	void notFinishedWithoutRowsOrWithAPartMissing() throws Exception {
		// An empty database gives false, as do GL or IA at state 0 and a missing bank book or
		// stock record row; with no IA row at all the result is true.
		assertEquals(false, finished());
		assertEquals(false, finished(ALL, "update CO_SysInit set iInitState = '0' where cSubSysCode = 'GL'"));
		assertEquals(false, finished(ALL, "delete from CA_InitBankBookPara"));
		assertEquals(false, finished(ALL, "delete from ST_StkRecord"));
		assertEquals(false, finished(ALL, "update CO_SysInit set iInitState = '0' where cSubSysCode = 'IA'"));
		assertEquals(true, finished(ALL, "delete from CO_SysInit where cSubSysCode = 'IA'"));
	}
}
