// Stand-in for the host platform: MsgException, an error shown to the user as it is, only what the plug-ins call.
package com.meltavan.u3Common.busutil;

/** An error whose message is shown to the user as it is. */
public class MsgException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MsgException(String message) {
		super(message);
	}
}
