/*
 * Checked exception that adds no fields or behaviour; its four constructors forward a detail
 * message and/or a wrapped cause unchanged to Exception, which callers must handle.
 */
package com.melvodor.reengo.exception;

public class RGInvalidCertificateException extends Exception {

	private static final long serialVersionUID = 6963121876988829979L;

	public RGInvalidCertificateException() {
		super();
	}

	public RGInvalidCertificateException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public RGInvalidCertificateException(String detailMessage) {
		super(detailMessage);
	}

	public RGInvalidCertificateException(Throwable throwable) {
		super(throwable);
	}

}
