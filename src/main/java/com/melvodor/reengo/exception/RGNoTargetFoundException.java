/*
 * Checked exception with only pass-through constructors to Exception, so it carries an optional
 * message and an optional cause and must be declared or caught.
 */
package com.melvodor.reengo.exception;

public class RGNoTargetFoundException extends Exception {

	private static final long serialVersionUID = 7212821161470582628L;

	public RGNoTargetFoundException() {
		super();
	}

	public RGNoTargetFoundException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public RGNoTargetFoundException(String detailMessage) {
		super(detailMessage);
	}

	public RGNoTargetFoundException(Throwable throwable) {
		super(throwable);
	}

}
