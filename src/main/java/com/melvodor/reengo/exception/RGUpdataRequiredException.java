/*
 * Checked exception with four constructors that forward an optional message and optional cause to
 * Exception; throwing it obliges callers to catch or declare it.
 */
package com.melvodor.reengo.exception;

public class RGUpdataRequiredException extends Exception {

	private static final long serialVersionUID = -7826716261680050084L;

	public RGUpdataRequiredException() {
		super();
	}

	public RGUpdataRequiredException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public RGUpdataRequiredException(String detailMessage) {
		super(detailMessage);
	}

	public RGUpdataRequiredException(Throwable throwable) {
		super(throwable);
	}

}
