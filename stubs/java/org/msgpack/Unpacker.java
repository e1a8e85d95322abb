/*
 * Stand-in for the msgpack 0.4 API (org.msgpack.Unpacker), which no registry serves: iterates the
 * objects of a stream, read by msgpack-core. Malformed or cut data throws IllegalStateException.
 * Made with no stream, it iterates the whole objects of the bytes fed to it so far, and keeps an
 * object cut short until the rest is fed.
 */
package org.msgpack;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.msgpack.core.MessageInsufficientBufferException;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;

public class Unpacker implements Iterable<MessagePackObject> {
	private final MessageUnpacker _unpacker;

	private byte[] _fed = new byte[0];

	public Unpacker(InputStream in) {
		_unpacker = MessagePack.newDefaultUnpacker(in);
	}

	public Unpacker() {
		_unpacker = null;
	}

	public void feed(byte[] buffer, int offset, int length) {
		byte[] fed = Arrays.copyOf(_fed, _fed.length + length);
		System.arraycopy(buffer, offset, fed, _fed.length, length);
		_fed = fed;
	}

	/** The next whole object of the fed bytes, or null while there is none. */
	private MessagePackObject __nextFed() {
		MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(_fed);
		try {
			if (!unpacker.hasNext()) {
				return null;
			}
			Value value = unpacker.unpackValue();
			_fed = Arrays.copyOfRange(_fed, (int) unpacker.getTotalReadBytes(), _fed.length);
			return new MessagePackObject(value);
		} catch (MessageInsufficientBufferException e) {
			return null;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Iterator<MessagePackObject> iterator() {
		if (_unpacker == null) {
			return new Iterator<MessagePackObject>() {
				private MessagePackObject _next;

				@Override
				public boolean hasNext() {
					if (_next == null) {
						_next = __nextFed();
					}
					return _next != null;
				}

				@Override
				public MessagePackObject next() {
					if (!hasNext()) {
						throw new NoSuchElementException();
					}
					MessagePackObject next = _next;
					_next = null;
					return next;
				}
			};
		}
		return new Iterator<MessagePackObject>() {
			@Override
			public boolean hasNext() {
				try {
					return _unpacker.hasNext();
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}

			@Override
			public MessagePackObject next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				try {
					return new MessagePackObject(_unpacker.unpackValue());
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		};
	}
}
