// Stand-in for the host platform: a bill plug-in with a hook before and after each bill action, only what the plug-ins call.
package com.meltavan.platform.bill;

import java.util.Map;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.BusinessKey;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

/**
 * The host calls doBeforeBillSubmit and doAfterBillSubmit around a bill action; they call the hook
 * of the bus's current action (action "save": doBeforeSave, then doAfterSave). The hooks do
 * nothing unless a bill plug-in overrides them.
 */
public abstract class BillActionBeforeAfterConductor extends SqlPlugin implements BillConductor {

	/** The bill the action works on. */
	protected Bill bill;

	protected BillActionBeforeAfterConductor() {
		this.bill = new Bill();
		this.bill.conductor = this;
	}

	/** The bill's preferences by the names its hooks read them (bill.getPreference). */
	public abstract Map<String, String> initPreference(AbstractForm form, DataMsgBus bus);

	/** The code generator for a new bill; null leaves numbering to the host. */
	public BusinessKey getBillCodeGen(AbstractForm form, DataMsgBus bus) {
		return null;
	}

	/** The cGUID of the bill on the bus. */
	public String getCguidInBus(DataMsgBus bus) {
		return bus.getString("cGUID");
	}

	public void setBillObject(Bill bill) {
		this.bill = bill;
		bill.conductor = this;
	}

	public void doBeforeBillSubmit(AbstractForm form, DataMsgBus bus) {
		bill.open(form);
		callHook(true, form, bus);
	}

	public void doAfterBillSubmit(AbstractForm form, DataMsgBus bus) {
		bill.open(form);
		callHook(false, form, bus);
	}

	public CodeException onCodeException(AbstractForm form, DataMsgBus bus, CodeException e) {
		return e;
	}

	// Calls the before or after hook of the current action; other actions have none.
	private void callHook(boolean before, AbstractForm form, DataMsgBus bus) {
		String action = bus.getCurrentAction();
		if (action == null) {
			return;
		}
		switch (action.trim().toLowerCase()) {
		case "new":
			if (before) doBeforeNew(form, bus); else doAfterNew(form, bus);
			break;
		case "load":
			if (!before) doAfterLoad(form, bus);
			break;
		case "save":
			if (before) doBeforeSave(form, bus); else doAfterSave(form, bus);
			break;
		case "preparemodify":
			if (before) doBeforePreparemodify(form, bus); else doAfterPreparemodify(form, bus);
			break;
		case "delete":
			if (before) doBeforeDelete(form, bus); else doAfterDelete(form, bus);
			break;
		case "check":
			if (before) doBeforeCheck(form, bus); else doAfterCheck(form, bus);
			break;
		case "uncheck":
			if (before) doBeforeUncheck(form, bus); else doAfterUncheck(form, bus);
			break;
		case "change":
			if (before) doBeforeChange(form, bus); else doAfterChange(form, bus);
			break;
		case "checkchange":
			if (before) doBeforeCheckchange(form, bus); else doAfterCheckchange(form, bus);
			break;
		case "close":
			if (before) doBeforeClose(form, bus); else doAfterClose(form, bus);
			break;
		case "unclose":
			if (before) doBeforeUnclose(form, bus); else doAfterUnclose(form, bus);
			break;
		case "dopay":
			if (before) doBeforeDopay(form, bus);
			break;
		case "browsepay":
			if (before) doBeforeBrowsepay(form, bus);
			break;
		default:
			break;
		}
	}

	public void doBeforeNew(AbstractForm form, DataMsgBus bus) {
	}

	public void doAfterNew(AbstractForm form, DataMsgBus bus) {
	}

	public void doAfterLoad(AbstractForm form, DataMsgBus bus) {
	}

	public void doBeforeSave(AbstractForm form, DataMsgBus bus) {
	}

	public void doAfterSave(AbstractForm form, DataMsgBus bus) {
	}

	public void doBeforePreparemodify(AbstractForm form, DataMsgBus bus) {
	}

	public void doAfterPreparemodify(AbstractForm form, DataMsgBus bus) {
	}

	public void doBeforeDelete(AbstractForm form, DataMsgBus bus) {
	}

	public void doAfterDelete(AbstractForm form, DataMsgBus bus) {
	}

	public void doBeforeCheck(AbstractForm form, DataMsgBus bus) {
	}

	public void doAfterCheck(AbstractForm form, DataMsgBus bus) {
	}

	public void doBeforeUncheck(AbstractForm form, DataMsgBus bus) {
	}

	public void doAfterUncheck(AbstractForm form, DataMsgBus bus) {
	}

	public void doBeforeChange(AbstractForm form, DataMsgBus bus) {
	}

	public void doAfterChange(AbstractForm form, DataMsgBus bus) {
	}

	public void doBeforeCheckchange(AbstractForm form, DataMsgBus bus) {
	}

	public void doAfterCheckchange(AbstractForm form, DataMsgBus bus) {
	}

	public void doBeforeClose(AbstractForm form, DataMsgBus bus) {
	}

	public void doAfterClose(AbstractForm form, DataMsgBus bus) {
	}

	public void doBeforeUnclose(AbstractForm form, DataMsgBus bus) {
	}

	public void doAfterUnclose(AbstractForm form, DataMsgBus bus) {
	}

	public void doBeforeDopay(AbstractForm form, DataMsgBus bus) {
	}

	public void doBeforeBrowsepay(AbstractForm form, DataMsgBus bus) {
	}
}
