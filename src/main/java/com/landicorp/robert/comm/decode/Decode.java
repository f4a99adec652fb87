/*
 * Abstract contract for turning recorded 16-bit audio sample blocks into bytes. InitDecoder
 * configures the decoder from CSetting, DecodeDataStream is fed successive blocks, and the two
 * getters report what the latest call left behind.
 */
package com.landicorp.robert.comm.decode;

import com.landicorp.robert.comm.setting.CSetting;

public abstract class  Decode {
	
	public static enum DecodeState {
		DECODE_IDLE,
		DECODE_DETECT,
		DECODE_DECODING,
		DECODE_COMPLETE,
		DECODE_ERROR,
		DECODE_MAX
	}
	
	public static enum DecodeError {
		DECODE_ERROR_NONE,
		DECODE_ERROR_WAVE,
		DECODE_ERROR_BITSTREAM,
		DECODE_ERROR_BYTESTREAM
	}
	
	protected DecodeState m_decodeState;
	
	public abstract void InitDecoder(CSetting setting);
		
	public abstract byte[] DecodeDataStream(short[] wave);
	
	public abstract DecodeState GetCurrentDecodeState();
	
	public abstract DecodeError GetLastDecodeError();
}
