// Stand-in for the host platform: JsCommand, a script a plug-in sends to the page, only what the plug-ins call.
package com.meltavan.platform.view.command;

/** A script built from pieces (appended as they are) and sentences (each ended with ";"). */
public class JsCommand {

	private final StringBuilder script = new StringBuilder();

	/** Appends text as it is. */
	public void addCommandPiece(String piece) {
		if (piece != null) {
			script.append(piece);
		}
	}

	/** Appends a whole statement, adding the ";" it lacks. */
	public void addCommandSentence(String sentence) {
		if (sentence == null) {
			return;
		}
		String s = sentence.trim();
		if (s.length() == 0) {
			return;
		}
		script.append(s);
		if (!s.endsWith(";") && !s.endsWith("}")) {
			script.append(';');
		}
	}

	@Override
	public String toString() {
		return "js: " + script.toString().replace('\n', ' ').replace('\r', ' ');
	}
}
