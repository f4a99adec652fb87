/*
 * Wraps the capability bytes without copying, so getCapability returns the very array the
 * constructor received.
 */
package com.landicorp.mpos.reader.model;

/** The device's capability bytes (FF2F), as the device sent them. */
public class MPosCapability {
	private final byte[] mCapability;

	public MPosCapability(byte[] capability) {
		mCapability = capability;
	}

	public byte[] getCapability() {
		return mCapability;
	}
}
