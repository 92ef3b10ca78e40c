/*
 * Checked exception thrown by PosReader when a diagram definition can't be read or parsed. The
 * message-and-cause form keeps the underlying error.
 */
package com.evvalio.apps.processon.posreader.exception;

public class PosParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public PosParseException() {
	}

	public PosParseException(String message, Throwable cause) {
		super(message, cause);
	}

	public PosParseException(String message) {
		super(message);
	}

	public PosParseException(Throwable cause) {
		super(cause);
	}

}
