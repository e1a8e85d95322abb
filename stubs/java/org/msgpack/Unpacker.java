/*
 * Stand-in for the msgpack 0.4 API (org.msgpack.Unpacker), which no registry serves: iterates the
 * objects of a stream, read by msgpack-core. Malformed or cut data throws IllegalStateException.
 */
package org.msgpack;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;

public class Unpacker implements Iterable<MessagePackObject> {
	private final MessageUnpacker _unpacker;

	public Unpacker(InputStream in) {
		_unpacker = MessagePack.newDefaultUnpacker(in);
	}

	@Override
	public Iterator<MessagePackObject> iterator() {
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
