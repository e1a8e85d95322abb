/*
 * Checked exception with the four standard Exception constructors, so it can carry a message, a
 * cause, both or neither, and callers must catch or declare it.
 */
package com.melvodor.reengo.exception;

public class RGFacebookException extends Exception {

	private static final long serialVersionUID = -7826716261680050084L;

	public RGFacebookException() {
		super();
	}

	public RGFacebookException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public RGFacebookException(String detailMessage) {
		super(detailMessage);
	}

	public RGFacebookException(Throwable throwable) {
		super(throwable);
	}

}
