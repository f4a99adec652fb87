/*
 * One TLV as a tag string plus its value array, which is stored without copying. getBytes writes
 * it in the same form that TlvUtils.parseTLV reads back.
 */
package com.landicorp.mpos.util;

import java.io.ByteArrayOutputStream;

/**
 * One BER-TLV data object: a tag (upper-case hex, e.g. "FF4E"), its length and its value.
 */
public class BERTLV {
	private final String mTag;
	private final byte[] mValue;

	public BERTLV(String tag, byte[] value) {
		// Upper case, so tags compare equal to the hex keys that parseTLV builds.
		mTag = tag.toUpperCase();
		mValue = value;
	}

	public String getTag() {
		return mTag;
	}

	public int getLength() {
		return mValue.length;
	}

	public byte[] getValueBytes() {
		return mValue;
	}

	/**
	 * Tag, length and value as they go on the wire. A length above 127 takes the long form:
	 * 0x81 or 0x82 followed by one or two length bytes.
	 */
	public byte[] getBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] tag = StringUtil.hexStringToBytes(mTag);
		out.write(tag, 0, tag.length);
		int len = mValue.length;
		// Example: 300 bytes is 0x012C, written 82 01 2C; 200 is 81 C8; 100 is the single byte 64.
		// ByteArrayOutputStream.write(int) keeps only the low eight bits, so len >> 8 and len give
		// the two length bytes.
		if (len > 0xFF) {
			out.write(0x82);
			out.write(len >> 8);
		}
		else if (len > 0x7F) {
			out.write(0x81);
		}
		out.write(len);
		out.write(mValue, 0, len);
		return out.toByteArray();
	}
}
