// Stand-in for the host platform: an error with a message code and its arguments, only what the plug-ins call.
package com.meltavan.platform.exception;

import java.util.Arrays;

public class CodeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String errorCode;
	private final String[] args;

	public CodeException(String code, String[] args) {
		super(describe(code, args));
		this.errorCode = code;
		this.args = args == null ? new String[0] : args.clone();
	}

	public CodeException(String code) {
		this(code, new String[0]);
	}

	/** The message code, e.g. "a3scm_puin_bill.isHasChecked". */
	public String getErrorCode() {
		return errorCode;
	}

	/** The arguments of the message (never null). */
	public String[] getArgs() {
		return args.clone();
	}

	// The message is the code, followed by the arguments when there are any.
	private static String describe(String code, String[] args) {
		if (args == null || args.length == 0) {
			return code;
		}
		return code + " " + Arrays.toString(args);
	}
}
