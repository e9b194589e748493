// Stand-in for the host platform: FormListener, called when a form opens and on its submits, only what the plug-ins call.
package com.meltavan.platform.view.listener;

import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

/** Called when a form opens and when the page submits an action. */
public interface FormListener {

	void onFormCreate(AbstractForm form, DataMsgBus bus);

	void doSubmitAction(AbstractForm form, DataMsgBus bus);
}
