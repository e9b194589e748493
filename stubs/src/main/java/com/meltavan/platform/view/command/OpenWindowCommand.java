// Stand-in for the host platform: OpenWindowCommand, a window the page opens, only what the plug-ins call.
package com.meltavan.platform.view.command;

/** Tells the page to open a window at url. */
public class OpenWindowCommand {

	private final String url;

	public OpenWindowCommand(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		return "open window: " + url;
	}
}
