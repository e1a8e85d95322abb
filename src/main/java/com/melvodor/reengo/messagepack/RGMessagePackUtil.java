/*
 * Stateless singleton that turns Java maps and lists into MessagePack bytes and reads MessagePack
 * back into plain Java values. Both pack methods write a container header with the element count
 * and then send each element through __packByType, which picks a Packer overload by runtime type.
 * The unpack methods walk each top-level object, expect it to be an array, and convert it
 * recursively with __unpackByType; one takes a whole byte array, the other feeds a long-lived
 * Unpacker for stream reads.
 */
package com.melvodor.reengo.messagepack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.msgpack.MessagePackObject;
import org.msgpack.MessagePackable;
import org.msgpack.Packer;
import org.msgpack.Unpacker;

/**
 * メッセージパックをハンドルするクマ
 *
 */
public class RGMessagePackUtil {
	private static final RGMessagePackUtil _instance = new RGMessagePackUtil();

	private RGMessagePackUtil() {
	}

	public static RGMessagePackUtil getInstance() {
		return _instance;
	}

	/**
	 * Writes a map header with the entry count, then key and value alternately in the map's
	 * iteration order; for {"a": 1} that is header 1, string "a", integer 1. The catch blocks
	 * rethrow unchanged.
	 */
	public byte[] pack(Map<?, ?> source) throws IOException {
		Assert.assertNotNull(source);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final Packer packer = new Packer(out);
		try {
			packer.packMap(source.size());
			for (final Map.Entry<?, ?> e : source.entrySet()) {
				__packByType(packer, e.getKey());
				__packByType(packer, e.getValue());
			}
			out.flush();
			final byte[] bytes = out.toByteArray();
			out.close();
			return bytes;
		}
		catch (final UnsupportedEncodingException e) {
			throw e;
		}
		catch (final IOException e) {
			throw e;
		}
	}

	/**
	 * Writes an array header with the list size, then each element in list order, so [1, "x"]
	 * packs as header 2, integer 1, string "x".
	 */
	public byte[] pack(List<?> source) throws IOException {
		Assert.assertNotNull(source);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final Packer packer = new Packer(out);
		try {
			packer.packArray(source.size());
			for (final Object obj : source) {
				__packByType(packer, obj);
			}
			out.flush();
			final byte[] bytes = out.toByteArray();
			out.close();
			return bytes;
		}
		catch (final UnsupportedEncodingException e) {
			throw e;
		}
		catch (final IOException e) {
			throw e;
		}
	}

	/**
	 * Reads top-level objects one after another until the bytes run out, so an empty array gives
	 * an empty list; each object is taken to be an array and cast to List.
	 */
	public List<List<Object>> unpack(final byte[] bytes) {
		Assert.assertNotNull(bytes);
		final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		final Unpacker unpacker = new Unpacker(in);
		final List<List<Object>> result = new ArrayList<List<Object>>();
		for (final MessagePackObject obj : unpacker) {
			result.add((List<Object>) __unpackByType(obj));
		}
		return result;
	}

	/**
	 * Feeds the bytes of one read of a stream to the stream's unpacker and returns the arrays that
	 * are now whole; a message cut between reads stays in the unpacker until its rest is fed.
	 */
	public List<List<Object>> unpack(final Unpacker unpacker, final byte[] bytes) {
		Assert.assertNotNull(bytes);
		unpacker.feed(bytes, 0, bytes.length);
		final List<List<Object>> result = new ArrayList<List<Object>>();
		for (final MessagePackObject obj : unpacker) {
			result.add((List<Object>) __unpackByType(obj));
		}
		return result;
	}

	/**
	 * Integers come back as Long. Floats are narrowed to float. Raw values come back as byte[], not
	 * String.
	 */
	private Object __unpackByType(final MessagePackObject obj) {
		Object result = null;

		if (obj.isBooleanType()) {
			result = Boolean.valueOf(obj.asBoolean());
		}
		else if (obj.isFloatType()) {
			result = Float.valueOf(obj.asFloat());
		}
		else if (obj.isIntegerType()) {
			result = Long.valueOf(obj.asLong());
		}
		else if (obj.isNil()) {
			result = null;
		}
		else if (obj.isRawType()) {
			result = obj.asByteArray();
		}
		else if (obj.isArrayType()) {
			final List<Object> lst = new ArrayList<Object>();
			for (final MessagePackObject o : obj.asArray()) {
				lst.add(__unpackByType(o));
			}
			result = lst;
		}
		else if (obj.isMapType()) {
			final Map<Object, Object> map = new HashMap<Object, Object>();
			for (final Map.Entry<MessagePackObject, MessagePackObject> e : obj.asMap().entrySet()) {
				// Keys are converted with asString, so every key comes back as String, while
				// values follow the same rules as everything else, where raw data stays byte[].
				map.put(e.getKey().asString(), __unpackByType(e.getValue()));
			}
			result = map;
		}
		else {
			// Any type not handled above fails with an AssertionFailedError instead of returning
			// null.
			Assert.fail();
		}

		return result;
	}

	/**
	 * The checks run in order, so a value matching several types uses the first branch that fits.
	 * Null falls through to the last branch and packs as nil.
	 */
	private void __packByType(final Packer packer, final Object obj) throws IOException {
		try {
			if (obj instanceof BigInteger) {
				packer.pack((BigInteger) obj);
			}
			else if (obj instanceof Boolean) {
				packer.pack((Boolean) obj);
			}
			else if (obj instanceof Byte) {
				packer.pack((Byte) obj);
			}
			else if (obj instanceof byte[]) {
				packer.pack((byte[]) obj);
			}
			else if (obj instanceof ByteBuffer) {
				packer.pack((ByteBuffer) obj);
			}
			else if (obj instanceof Double) {
				packer.pack((Double) obj);
			}
			else if (obj instanceof Float) {
				packer.pack((Float) obj);
			}
			else if (obj instanceof Integer) {
				packer.pack((Integer) obj);
			}
			else if (obj instanceof List<?>) {
				packer.pack((List<?>) obj);
			}
			else if (obj instanceof Long) {
				packer.pack((Long) obj);
			}
			else if (obj instanceof Map<?, ?>) {
				packer.pack((Map<?, ?>) obj);
			}
			else if (obj instanceof MessagePackable) {
				packer.pack((MessagePackable) obj);
			}
			else if (obj instanceof Short) {
				packer.pack((Short) obj);
			}
			else if (obj instanceof String) {
				packer.pack((String) obj);
			}
			else {
				// Falls back to the general pack overload, which handles null and any type without
				// a dedicated branch above.
				packer.pack(obj);
			}
		}
		catch (final UnsupportedEncodingException e) {
			throw e;
		}
		catch (final IOException e) {
			throw e;
		}
	}
}
