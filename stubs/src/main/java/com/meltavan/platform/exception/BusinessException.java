// Stand-in for the host platform: an error carrying a message text, only what the plug-ins call.
package com.meltavan.platform.exception;

public class BusinessException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BusinessException(String message) {
		super(message);
	}
}
