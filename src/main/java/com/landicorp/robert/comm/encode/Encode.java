/*
 * Abstract audio encoder: a caller sizes a sample buffer with LengthOfEncodeData, then fills it
 * with mute and data runs, chaining each returned position into the next call.
 */
package com.landicorp.robert.comm.encode;

public abstract class Encode {
	
	/** Samples that EncodeData writes for these bytes. */
	public abstract int LengthOfEncodeData(byte[] data);
	
	/** Each returns the position after what it wrote. */
	public abstract int EncodeMuteStream(short[] buf, int pos, int len);
	
	public abstract int EncodeData(short[] buf, int pos, byte[] data, int len);
}
