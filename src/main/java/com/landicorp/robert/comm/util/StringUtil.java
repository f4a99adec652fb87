/*
 * Converts between byte forms: a List of Byte to a byte array, 16-bit samples to little-endian
 * bytes, and bytes to uppercase hex text.
 */
package com.landicorp.robert.comm.util;

import java.util.List;

public class StringUtil {
	
	public static byte[] ByteList2byteArray(List<Byte> list)
	{
		// A null list gives null, whereas byte2HexStr turns null into an empty string.
		if (list == null)
		{
			return null;
		}
		byte[] result = new byte[list.size()];
		for (int i = 0; i < result.length; i++)
		{
			// Unboxing throws NullPointerException if the list holds a null element.
			result[i] = list.get(i);
		}
		return result;
	}
	
	// 16位PCM，低字节在前
	public static byte[] shortArrayToByteArray(short[] data)
	{
		byte[] result = new byte[data.length * 2];
		for (int i = 0; i < data.length; i++)
		{
			result[2 * i] = (byte) (data[i] & 0xFF);
			// The shift keeps the sign, but the mask keeps only the high byte, so -2 (0xFFFE)
			// becomes FE then FF.
			result[2 * i + 1] = (byte) ((data[i] >> 8) & 0xFF);
		}
		return result;
	}
	
	// withSpace: 每个字节后加空格，如 "02 44 "
	public static String byte2HexStr(byte[] data, boolean withSpace)
	{
		if (data == null)
		{
			return "";
		}
		StringBuilder sb = new StringBuilder(data.length * 3);
		for (byte b : data)
		{
			// The mask turns a negative byte into 0..255 first, so -1 becomes 255 and prints as
			// FF.
			sb.append(String.format("%02X", b & 0xFF));
			if (withSpace)
			{
				sb.append(' ');
			}
		}
		return sb.toString();
	}
}
