/*
 * Hex conversions used for TLV tags: one formats bytes as digit pairs, the other parses digit
 * pairs back into bytes.
 */
package com.landicorp.mpos.util;

public class StringUtil {
	/** The first len bytes as upper-case hex, two digits each. */
	public static String bytesToHexString(byte[] data, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}

	public static byte[] hexStringToBytes(String hex) {
		// An odd trailing digit is dropped: "F0A" gives one byte, 0xF0. Both upper-case and
		// lower-case digits parse.
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			// The cast keeps the low eight bits, so "FF" parses to 255 and is stored as -1.
			out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return out;
	}
}
