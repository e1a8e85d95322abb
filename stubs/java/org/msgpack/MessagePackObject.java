/*
 * Stand-in for the msgpack 0.4 API (org.msgpack.MessagePackObject), which no registry serves: one
 * unpacked value of msgpack-core. str and bin are both raw.
 */
package org.msgpack;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.msgpack.value.Value;

public class MessagePackObject {
	private final Value _value;

	public MessagePackObject(Value value) {
		_value = value;
	}

	public boolean isNil() {
		return _value.isNilValue();
	}

	public boolean isBooleanType() {
		return _value.isBooleanValue();
	}

	public boolean isIntegerType() {
		return _value.isIntegerValue();
	}

	public boolean isFloatType() {
		return _value.isFloatValue();
	}

	public boolean isRawType() {
		return _value.isRawValue();
	}

	public boolean isArrayType() {
		return _value.isArrayValue();
	}

	public boolean isMapType() {
		return _value.isMapValue();
	}

	public boolean asBoolean() {
		return _value.asBooleanValue().getBoolean();
	}

	public long asLong() {
		return _value.asIntegerValue().toLong();
	}

	public float asFloat() {
		return _value.asFloatValue().toFloat();
	}

	public byte[] asByteArray() {
		return _value.asRawValue().asByteArray();
	}

	public String asString() {
		// For a value that is not raw, this stub returns the value's text form, whereas msgpack
		// 0.4's MessagePackObject throws on asString of a non-raw type.
		return _value.isRawValue() ? _value.asRawValue().asString() : _value.toString();
	}

	public MessagePackObject[] asArray() {
		List<Value> list = _value.asArrayValue().list();
		MessagePackObject[] result = new MessagePackObject[list.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = new MessagePackObject(list.get(i));
		}
		return result;
	}

	public Map<MessagePackObject, MessagePackObject> asMap() {
		Map<MessagePackObject, MessagePackObject> result = new LinkedHashMap<MessagePackObject, MessagePackObject>();
		for (Map.Entry<Value, Value> e : _value.asMapValue().map().entrySet()) {
			result.put(new MessagePackObject(e.getKey()), new MessagePackObject(e.getValue()));
		}
		return result;
	}
}
