// Stand-in for the host platform: the states of a bill form, only what the plug-ins call.
package com.meltavan.platform.bill;

public class BillForm {

	/** A new bill being edited. */
	public static final String STATE_EDIT_NEW_BILL = "editnewbill";

	/** A saved bill being edited. */
	public static final String STATE_EDIT_OLD_BILL = "editoldbill";

	/** A saved, unchecked bill being browsed. */
	public static final String STATE_BROWSE_UNCH = "browseUnchecked";
}
