/*
 * Turns bytes into square-wave PCM samples. LengthOfEncodeData and EncodeData share bitStart, so
 * the size reported for n bytes equals how far EncodeData advances for those n bytes.
 */
package com.landicorp.robert.comm.encode;

import java.util.Arrays;

/**
 * A byte goes out as 11 bits: start 0, the 8 data bits lowest first, odd parity, stop 1.
 * A bit is a level held for sampleRate/baudRate samples (fractions spread over the bits):
 * 1 is +LEVEL, 0 is -LEVEL, mute is 0.
 */
public class SquareEncode extends Encode {

	/**
	 * 32767 * 0.8 truncates to 26213.
	 */
	protected static final short LEVEL = (short)(Short.MAX_VALUE * 0.8f);
	protected static final int BITS_PER_BYTE = 11;
	
	protected int mSampleRate;
	protected int mBaudRate;
	
	public SquareEncode(int sampleRate, int baudRate) {
		mSampleRate = sampleRate;
		mBaudRate = baudRate;
	}
	
	@Override
	public int LengthOfEncodeData(byte[] data) {
		return bitStart(data.length * BITS_PER_BYTE);
	}
	
	@Override
	public int EncodeMuteStream(short[] buf, int pos, int len) {
		Arrays.fill(buf, pos, pos + len, (short)0);
		return pos + len;
	}
	
	@Override
	public int EncodeData(short[] buf, int pos, byte[] data, int len) {
		int bit = 0;
		for (int i = 0; i < len; i++) {
			int b = data[i] & 0xFF;
			// Parity is 1 when the data holds an even number of ones, so the nine bits together
			// always have an odd count; 0x01 has one set bit and gets parity 0.
			int parity = (Integer.bitCount(b) & 1) ^ 1;
			// Example: 0x01 gives word 0x402, with bit 0 as the start bit, bit 1 as the data's low
			// bit, and bit 10 as the stop bit.
			int word = (b << 1) | (parity << 9) | (1 << 10);
			for (int j = 0; j < BITS_PER_BYTE; j++, bit++) {
				short level = ((word >> j) & 1) != 0 ? LEVEL : (short)-LEVEL;
				// Bit edges come from bitStart of the running bit count, so rounding never
				// accumulates. At 44100 Hz and 4000 baud, bits take 11 or 12 samples, and 40 bits
				// end exactly at sample 441.
				Arrays.fill(buf, pos + bitStart(bit), pos + bitStart(bit + 1), level);
			}
		}
		return pos + bitStart(bit);
	}
	
	protected int bitStart(int bit) {
		// The long keeps bit * sampleRate from overflowing int beyond about 48,700 bits at 44100
		// Hz.
		return (int)((long)bit * mSampleRate / mBaudRate);
	}
}
