/*
 * Checked exception that forwards its four constructor forms to Exception, carrying an optional
 * detail message and optional wrapped cause; callers must catch or declare it.
 */
package com.melvodor.reengo.exception;

public class RGNotExistDeviceIdException extends Exception {

	private static final long serialVersionUID = -7826716261680050084L;

	public RGNotExistDeviceIdException() {
		super();
	}

	public RGNotExistDeviceIdException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public RGNotExistDeviceIdException(String detailMessage) {
		super(detailMessage);
	}

	public RGNotExistDeviceIdException(Throwable throwable) {
		super(throwable);
	}

}
