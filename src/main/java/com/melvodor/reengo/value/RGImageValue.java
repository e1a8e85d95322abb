/*
 * Pairs an image URL with its raw bytes; the array is stored and returned by reference.
 */
package com.melvodor.reengo.value;

public class RGImageValue {
	private String _url;
	private byte[] _image;

	private RGImageValue() {
	}

	public RGImageValue(String url, byte[] image) {
		_url = url;
		_image = image;
	}

	public String getUrl() {
		return _url;
	}

	public byte[] getImageData() {
		return _image;
	}
}
