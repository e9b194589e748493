// Stand-in for the host platform: SubmitListener, a server action a page submits, only what the plug-ins call.
package com.meltavan.platform.view.listener;

import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

/** Called when the page submits an action (bus.getCurrentAction()). */
public interface SubmitListener {

	void doSubmitAction(AbstractForm form, DataMsgBus bus);
}
