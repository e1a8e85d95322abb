/*
 * Checked exception whose constructors simply hand a detail message and/or a wrapped cause to
 * Exception, making callers catch it or declare it.
 */
package com.melvodor.reengo.exception;

public class RGSocketClientException extends Exception {

	private static final long serialVersionUID = 1375789656657258889L;

	public RGSocketClientException() {
		super();
	}

	public RGSocketClientException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public RGSocketClientException(String detailMessage) {
		super(detailMessage);
	}

	public RGSocketClientException(Throwable throwable) {
		super(throwable);
	}

}
