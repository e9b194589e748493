// Stand-in for the host platform: FormCreateListener, called when a form opens, only what the plug-ins call.
package com.meltavan.platform.view.listener;

import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

/** Called when a form opens. */
public interface FormCreateListener {

	void onFormCreate(AbstractForm form, DataMsgBus bus);
}
