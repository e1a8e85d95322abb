/*
 * Stateless singleton that decides whether a dotted IPv4 string lies in one of the three private
 * ranges.
 */
package com.melvodor.reengo.network.ip;

/**
 * IPアドレスを判定するUtilクラス。
 */
public class RGIpUtil {
	private static final RGIpUtil _instance = new RGIpUtil();

	private RGIpUtil() {
	}

	public static RGIpUtil getInstance() {
		return _instance;
	}

	/**
	 * True for the RFC 1918 ranges 10.0.0.0/8, 172.16.0.0/12 and 192.168.0.0/16.
	 */
	public boolean isPrivateIpAddress(String ipAddress) {
		// The dot is escaped because split takes a regex. Anything other than four parts is not
		// private; for example, "10.1.2" gives three parts and returns false.
		String[] octets = ipAddress.split("\\.");
		if (octets.length != 4) {
			return false;
		}
		try {
			int first = Integer.parseInt(octets[0]);
			int second = Integer.parseInt(octets[1]);
			return first == 10 || (first == 172 && second >= 16 && second <= 31) || (first == 192 && second == 168);
		} catch (NumberFormatException e) {
			// A part that is not a number, as in "a.b.c.d", makes parseInt throw and the address
			// counts as not private.
			return false;
		}
	}
}
