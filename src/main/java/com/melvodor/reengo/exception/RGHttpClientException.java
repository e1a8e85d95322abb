/*
 * Checked exception whose four constructors pass straight to Exception, letting a thrower attach a
 * detail message, an underlying cause, both, or nothing.
 */
package com.melvodor.reengo.exception;

public class RGHttpClientException extends Exception {

	private static final long serialVersionUID = 1375789656657258889L;

	public RGHttpClientException() {
		super();
	}

	public RGHttpClientException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public RGHttpClientException(String detailMessage) {
		super(detailMessage);
	}

	public RGHttpClientException(Throwable throwable) {
		super(throwable);
	}

}
