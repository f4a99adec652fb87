/*
 * Holds one reader reply unchanged: the data array is stored and returned as given, not copied, so
 * later changes to it show through.
 */
package com.landicorp.mpos.reader.model;

/** A reply from the reader: its data, then the status word SW1 SW2. */
public class BasicResponsePacket {
	private final byte[] mData;
	private final byte mSw1;
	private final byte mSw2;

	public BasicResponsePacket(byte[] data, byte sw1, byte sw2) {
		mData = data;
		mSw1 = sw1;
		mSw2 = sw2;
	}

	public byte[] getData() {
		return mData;
	}

	public byte getSw1() {
		return mSw1;
	}

	public byte getSw2() {
		return mSw2;
	}
}
