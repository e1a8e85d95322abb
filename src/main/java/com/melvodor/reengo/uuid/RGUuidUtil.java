/*
 * Produces a random version 4 UUID as a 16-byte array, with the most significant 64 bits first and
 * each half written big-endian by DataOutputStream.
 */
package com.melvodor.reengo.uuid;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * UUIDを生成するUtilクラス。
 *
 */
public class RGUuidUtil {
	private static final RGUuidUtil _instance = new RGUuidUtil();

	private RGUuidUtil() {
	}

	public static RGUuidUtil getInstance() {
		return _instance;
	}

	/**
	 * UUID取得メソッド
	 */
	public byte[] getByteUuid() {
		UUID
				uuid = UUID.randomUUID();
		ByteArrayOutputStream
				bos = new ByteArrayOutputStream();
		DataOutputStream
				dos = new DataOutputStream(bos);

		byte[]
				result = null;

		// Returns null on an IOException, since result is assigned only after both writes and the
		// close succeed.
		try {
			dos.writeLong(uuid.getMostSignificantBits());
			dos.writeLong(uuid.getLeastSignificantBits());
			dos.flush();
			dos.close();

			result = bos.toByteArray();
		} catch (IOException ioE) {
			// メモリに書き込んでいるのでこのExceptionは返ってこないはず
		}

		return result;
	}
}
