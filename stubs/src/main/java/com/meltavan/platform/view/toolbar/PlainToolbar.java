// Stand-in for the host platform: PlainToolbar, a row of buttons, only what the plug-ins call.
package com.meltavan.platform.view.toolbar;

import java.util.ArrayList;
import java.util.List;

import com.meltavan.platform.view.basicWidget.FlatButton;

/** Buttons in the order of their positions. */
public class PlainToolbar {

	private final List<FlatButton> buttons = new ArrayList<FlatButton>();

	/** Puts a button at a position (past the end: appended). */
	public void addToolbarButton(FlatButton button, int position) {
		buttons.add(Math.max(0, Math.min(position, buttons.size())), button);
	}

	@Override
	public String toString() {
		return "toolbar " + buttons;
	}
}
