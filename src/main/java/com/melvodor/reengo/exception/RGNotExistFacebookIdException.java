/*
 * Checked exception adding nothing beyond Exception: each of its four constructors forwards a
 * message, a cause, both or neither, and throwing methods must declare it.
 */
package com.melvodor.reengo.exception;

public class RGNotExistFacebookIdException extends Exception {

	private static final long serialVersionUID = -7826716261680050084L;

	public RGNotExistFacebookIdException() {
		super();
	}

	public RGNotExistFacebookIdException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public RGNotExistFacebookIdException(String detailMessage) {
		super(detailMessage);
	}

	public RGNotExistFacebookIdException(Throwable throwable) {
		super(throwable);
	}

}
