/*
 * Turns a run of BER-TLV bytes into BERTLV entries keyed by tag, so that a caller can look up a
 * tag such as "9F06" directly.
 */
package com.landicorp.mpos.util;

import java.util.Arrays;
import java.util.Hashtable;

public class TlvUtils {
	/**
	 * Parses a sequence of BER-TLV objects into a table keyed by the upper-case hex tag. A tag
	 * whose first byte has its low five bits set goes on while bit 8 of the next byte is set; a
	 * length byte above 0x7F gives the count of length bytes that follow. Parsing stops at an
	 * object that runs past the end of the data.
	 */
	public static Hashtable<String, BERTLV> parseTLV(byte[] data) {
		Hashtable<String, BERTLV> table = new Hashtable<String, BERTLV>();
		int i = 0;
		while (i < data.length) {
			int tagStart = i;
			// Example: for 9F 06, 0x9F has its low five bits all set, and 0x06 has bit 8 clear, so
			// the tag is 9F06 and i lands on the length byte.
			if ((data[i++] & 0x1F) == 0x1F) {
				while (i < data.length && (data[i++] & 0x80) != 0) {
				}
			}
			String tag = StringUtil.bytesToHexString(Arrays.copyOfRange(data, tagStart, i), i - tagStart);
			if (i >= data.length) {
				break;
			}
			int len = data[i++] & 0xFF;
			// Example: 81 C8 gives count 1 and len 200, and 82 01 2C gives count 2 and len 300.
			if (len > 0x7F) {
				int count = len & 0x7F;
				len = 0;
				for (int k = 0; k < count && i < data.length; k++) {
					len = (len << 8) | (data[i++] & 0xFF);
				}
			}
			if (i + len > data.length) {
				break;
			}
			// A repeated tag overwrites the earlier entry, so the last one wins.
			table.put(tag, new BERTLV(tag, Arrays.copyOfRange(data, i, i + len)));
			i += len;
		}
		return table;
	}
}
