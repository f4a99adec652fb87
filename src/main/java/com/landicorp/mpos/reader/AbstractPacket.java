/*
 * Wraps the bytes of one request; getBytes returns the very array given, so later changes to it
 * show through.
 */
package com.landicorp.mpos.reader;

/** A request as it goes to the reader: the command id's four bytes, then its body. */
public class AbstractPacket {
	private final byte[] mBytes;

	public AbstractPacket(byte[] bytes) {
		mBytes = bytes;
	}

	public byte[] getBytes() {
		return mBytes;
	}
}
