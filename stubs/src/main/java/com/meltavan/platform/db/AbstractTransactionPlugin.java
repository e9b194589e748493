// Stand-in for the host platform: AbstractTransactionPlugin, a submit plug-in run as one unit of work, only what the plug-ins call.
package com.meltavan.platform.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * A submit listener whose work (doSubmitInTransaction) is all or nothing: when it throws, what
 * it wrote is rolled back to where it started and the exception goes on to the host.
 */
public abstract class AbstractTransactionPlugin extends SqlPlugin implements SubmitListener {

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		Connection c = DbSvr.getConnection();
		Savepoint start;
		try {
			start = c.setSavepoint();
		} catch (SQLException e) {
			throw new IllegalStateException("cannot start the unit of work: " + e.getMessage(), e);
		}
		try {
			doSubmitInTransaction(form, bus);
		} catch (RuntimeException | Error e) {
			try {
				c.rollback(start);
			} catch (SQLException ignored) {
				// the host rolls the whole call back anyway
			}
			throw e;
		}
	}

	public abstract void doSubmitInTransaction(AbstractForm form, DataMsgBus bus);
}
