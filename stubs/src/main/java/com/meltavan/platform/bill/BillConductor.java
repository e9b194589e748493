// Stand-in for the host platform: a plug-in the host calls around a bill action, only what the plug-ins call.
package com.meltavan.platform.bill;

import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

public interface BillConductor {

	/** The host hands over the bill the action works on. */
	void setBillObject(Bill bill);

	/** Before the host runs the bill action (save, check, delete, ...). */
	void doBeforeBillSubmit(AbstractForm form, DataMsgBus bus);

	/** After the host ran the bill action, before the transaction ends. */
	void doAfterBillSubmit(AbstractForm form, DataMsgBus bus);

	/** The action failed with e; returns the exception the host reports. */
	CodeException onCodeException(AbstractForm form, DataMsgBus bus, CodeException e);
}
