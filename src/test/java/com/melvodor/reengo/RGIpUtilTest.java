/*
 * Checks isPrivateIpAddress inside and just outside the edges of each private range, plus one
 * public address and a string that is not an address.
 */
package com.melvodor.reengo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvodor.reengo.network.ip.RGIpUtil;

import org.junit.Test;

/** The private ranges that decide the RTMP fallback. */
public class RGIpUtilTest {
	private final RGIpUtil _util = RGIpUtil.getInstance();

	@Test
	public void privateRangesAreRfc1918() {
		assertTrue(_util.isPrivateIpAddress("10.1.2.3"));
		// 172.16 and 172.31 are the inclusive ends of the second-octet test; 172.15 and 172.32
		// below fall just outside it.
		assertTrue(_util.isPrivateIpAddress("172.16.0.1"));
		assertTrue(_util.isPrivateIpAddress("172.31.255.255"));
		assertTrue(_util.isPrivateIpAddress("192.168.1.20"));
		assertFalse(_util.isPrivateIpAddress("172.15.0.1"));
		assertFalse(_util.isPrivateIpAddress("172.32.0.1"));
		assertFalse(_util.isPrivateIpAddress("192.169.0.1"));
		assertFalse(_util.isPrivateIpAddress("11.0.0.1"));
		assertFalse(_util.isPrivateIpAddress("203.0.113.5"));
		// A string with no dots splits into one part, so the length check rejects it before any
		// parsing.
		assertFalse(_util.isPrivateIpAddress("not an address"));
	}
}
