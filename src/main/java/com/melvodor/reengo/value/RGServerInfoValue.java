package com.melvodor.reengo.value;

/**
 * Host and port of the signalling server, as the connect API answers "host:port".
 */
public class RGServerInfoValue {
	private String _host;
	private int _port;

	public RGServerInfoValue(String host, int port) {
		_host = host;
		_port = port;
	}

	public String getHost() {
		return _host;
	}

	public int getPort() {
		return _port;
	}
}
