/*
 * Stand-in for the msgpack 0.4 API (org.msgpack.MessagePackable), which no registry serves: a type
 * that writes itself through a Packer.
 */
package org.msgpack;

import java.io.IOException;

public interface MessagePackable {

	void messagePack(Packer packer) throws IOException;
}
