// Stand-in for the host platform: ValidatePlugin, runs the checks mounted on an action, only what the plug-ins call.
package com.meltavan.u3Common.plugin;

import java.util.ArrayList;
import java.util.List;

import com.meltavan.platform.bill.IBeforeAction;
import com.meltavan.platform.core.ExtendPoint;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.busutil.MsgException;

/**
 * Runs the checks mounted on it (IBeforeAction plug-ins) when the page submits. A check that
 * fails puts its message on the bus as "msg"; the action then stops with a MsgException of it.
 * Subclasses run these checks first (super.doSubmitAction) and then do their work.
 */
public class ValidatePlugin implements ValueInf, SubmitListener, ExtendPoint {

	private final List<IBeforeAction> checks = new ArrayList<IBeforeAction>();

	/** Takes no properties of its own. */
	public void setValue(String name, String value) {
	}

	/** Mounts a check (an IBeforeAction); other plug-ins are not checks and are ignored. */
	public void mountPlugin(Object plugin) {
		if (plugin instanceof IBeforeAction) {
			checks.add((IBeforeAction) plugin);
		}
	}

	/** Runs the checks in the order mounted; the first that fails stops the action. */
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		for (IBeforeAction check : checks) {
			if (!check.doBeforeAction(bus)) {
				String msg = bus.getString("msg");
				throw new MsgException(msg != null ? msg : "check failed: " + check.getClass().getName());
			}
		}
	}
}
