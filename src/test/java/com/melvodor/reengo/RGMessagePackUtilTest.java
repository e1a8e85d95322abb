/*
 * Round-trips values through RGMessagePackUtil.pack and unpack. Strings come back as byte arrays,
 * so the checks wrap them in new String. Maps keep all their entries, and nulls, booleans and
 * longs keep their type and position. The overload that takes a shared Unpacker is tested with a
 * message cut across two reads.
 */
package com.melvodor.reengo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvodor.reengo.messagepack.RGMessagePackUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.msgpack.Unpacker;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The msgpack framing of the socket and the API, through the msgpack 0.4 replacement. */
@RunWith(RobolectricTestRunner.class)
public class RGMessagePackUtilTest {
	private final RGMessagePackUtil _util = RGMessagePackUtil.getInstance();

	@Test
	public void arraysRoundTripWithRawStringsAndNestedMaps() throws Exception {
		Map<Object, Object> argument = new LinkedHashMap<Object, Object>();
		argument.put("call_id", "call1");
		// A byte array sits beside the strings to show it comes back byte for byte.
		argument.put("target_device_id", new byte[] { 1, 2, 3 });
		argument.put("status", Boolean.TRUE);
		argument.put("count", 7L);
		argument.put("ids", Arrays.asList("100002", "100004"));
		List<Object> message = new ArrayList<Object>(Arrays.asList("calling", argument));

		// two messages read at once come back as two
		ByteArrayOutputStream both = new ByteArrayOutputStream();
		// Two packed messages are joined in one buffer, and unpack must return one list per
		// message, in order.
		both.write(_util.pack(message));
		both.write(_util.pack(Arrays.asList("ok")));
		List<List<Object>> unpacked = _util.unpack(both.toByteArray());

		assertEquals(2, unpacked.size());
		// Packed strings come back as raw byte arrays rather than Strings.
		assertEquals("calling", new String((byte[]) unpacked.get(0).get(0)));
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) unpacked.get(0).get(1);
		assertEquals("call1", new String((byte[]) map.get("call_id")));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) map.get("target_device_id"));
		assertEquals(Boolean.TRUE, map.get("status"));
		assertEquals(Long.valueOf(7), map.get("count"));
		assertEquals("100004", new String((byte[]) ((List<?>) map.get("ids")).get(1)));
		assertEquals("ok", new String((byte[]) unpacked.get(1).get(0)));
	}

	@Test
	public void nullsAndLargeIntegersKeepTheirPlace() throws Exception {
		Map<Object, Object> argument = new LinkedHashMap<Object, Object>();
		argument.put("address", null);
		// A value above the int range must come back as a Long with no truncation.
		argument.put("timestamp", 1324200000000L);
		// Both a null map value and a null list element must keep their place, so the list still
		// has four elements.
		List<List<Object>> unpacked = _util.unpack(_util.pack(Arrays.asList("update", argument, null, "end")));
		assertEquals(4, unpacked.get(0).size());
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) unpacked.get(0).get(1);
		assertTrue(map.containsKey("address"));
		assertEquals(null, map.get("address"));
		assertEquals(Long.valueOf(1324200000000L), map.get("timestamp"));
		assertEquals(null, unpacked.get(0).get(2));
		assertEquals("end", new String((byte[]) unpacked.get(0).get(3)));
	}

	@Test
	public void socketReadsGiveWholeMessagesOnly() throws Exception {
		// a message of over 1024 bytes, cut over two reads, and the next message behind it
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// 1500 'x' characters make the first message longer than the 1024-byte first chunk.
		stream.write(_util.pack(Arrays.asList("me", new String(new char[1500]).replace('\0', 'x'))));
		stream.write(_util.pack(Arrays.asList("ok")));
		byte[] bytes = stream.toByteArray();
		// The same Unpacker goes to both calls, so it keeps the bytes of the cut message between
		// them.
		Unpacker unpacker = new Unpacker();
		// The first chunk holds only part of the first message, so nothing is returned yet. The
		// second chunk completes it and also carries the whole "ok" message.
		assertTrue(_util.unpack(unpacker, Arrays.copyOfRange(bytes, 0, 1024)).isEmpty());
		List<List<Object>> read = _util.unpack(unpacker, Arrays.copyOfRange(bytes, 1024, bytes.length));
		assertEquals(2, read.size());
		assertEquals(1500, ((byte[]) read.get(0).get(1)).length);
		assertEquals("ok", new String((byte[]) read.get(1).get(0)));
	}

	@Test
	public void mapsPackAsOneMapWithEveryEntry() throws Exception {
		Map<Object, Object> params = new LinkedHashMap<Object, Object>();
		params.put("fb_user_id", "100001");
		params.put("device_id", new byte[] { 9 });
		// a map read back inside an array keeps its entries
		List<List<Object>> unpacked = _util.unpack(_util.pack(Arrays.asList(params)));
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) unpacked.get(0).get(0);
		assertEquals(2, map.size());
		assertEquals("100001", new String((byte[]) map.get("fb_user_id")));
		assertArrayEquals(new byte[] { 9 }, (byte[]) map.get("device_id"));
	}
}
