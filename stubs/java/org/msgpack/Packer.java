/*
 * Stand-in for the msgpack 0.4 API (org.msgpack.Packer), which no registry serves. It hands on to
 * msgpack-core: strings pack as str, byte[] and ByteBuffer as bin. Every call flushes, so the
 * stream holds all that was packed.
 */
package org.msgpack;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;

public class Packer {
	private final MessagePacker _packer;

	public Packer(OutputStream out) {
		_packer = MessagePack.newDefaultPacker(out);
	}

	public Packer packMap(int size) throws IOException {
		_packer.packMapHeader(size);
		_packer.flush();
		return this;
	}

	public Packer packArray(int size) throws IOException {
		_packer.packArrayHeader(size);
		_packer.flush();
		return this;
	}

	public Packer pack(Object obj) throws IOException {
		if (obj == null) {
			_packer.packNil();
		} else if (obj instanceof Boolean) {
			_packer.packBoolean((Boolean) obj);
		} else if (obj instanceof BigInteger) {
			_packer.packBigInteger((BigInteger) obj);
		} else if (obj instanceof Float) {
			_packer.packFloat((Float) obj);
		} else if (obj instanceof Double) {
			_packer.packDouble((Double) obj);
		} else if (obj instanceof Number) {
			_packer.packLong(((Number) obj).longValue());
		} else if (obj instanceof String) {
			_packer.packString((String) obj);
		} else if (obj instanceof byte[]) {
			byte[] bytes = (byte[]) obj;
			_packer.packBinaryHeader(bytes.length);
			_packer.writePayload(bytes);
		} else if (obj instanceof ByteBuffer) {
			ByteBuffer buffer = ((ByteBuffer) obj).duplicate();
			byte[] bytes = new byte[buffer.remaining()];
			buffer.get(bytes);
			return pack(bytes);
		} else if (obj instanceof List<?>) {
			List<?> list = (List<?>) obj;
			packArray(list.size());
			for (Object o : list) {
				pack(o);
			}
		} else if (obj instanceof Map<?, ?>) {
			Map<?, ?> map = (Map<?, ?>) obj;
			packMap(map.size());
			for (Map.Entry<?, ?> e : map.entrySet()) {
				pack(e.getKey());
				pack(e.getValue());
			}
		} else if (obj instanceof MessagePackable) {
			((MessagePackable) obj).messagePack(this);
		} else {
			// A value of none of the listed types ends in IllegalArgumentException here, where
			// msgpack 0.4's Packer throws its MessageTypeException.
			throw new IllegalArgumentException("cannot pack " + obj.getClass().getName());
		}
		_packer.flush();
		return this;
	}
}
