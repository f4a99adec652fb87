/*
 * Decodes recorded audio into bytes in two stages. The native Wave2Cmd turns each sample block
 * into a bit sequence in the shared mCmdBuffer, and Bit2Frame groups those bits into 11-bit
 * characters. InitDecoder must run first so mSamplePerBit is set and mFirst marks the next block
 * as the first. Each DecodeDataStream call leaves its outcome in mDecodeState, and the public
 * entry points are synchronized on the instance.
 */
package com.landicorp.robert.comm.decode;

import android.util.Log;

import com.landicorp.robert.comm.setting.CSetting;

import java.util.ArrayList;
import java.util.List;

public class SquareDecode extends Decode {

	/**
	 * 1 only for the first Wave2Cmd call after InitDecoder; DecodeDataStream drops it to 0 after
	 * every call.
	 */
	protected int mFirst = 1;
	
	protected int mSamplePerBit = 0;
	
	protected native_WaveData mNativeWaveData = null;
	
	protected int[] mCmdBuffer = new int[10240];
	
	protected native_Command mNativeCommand = new native_Command(mCmdBuffer, mCmdBuffer.length);
	
	protected Algorithm mAlgorithm = null;
	
	protected List<Byte> frame = new ArrayList<Byte>();
		
	protected Decode.DecodeState mDecodeState = Decode.DecodeState.DECODE_IDLE;
	protected Decode.DecodeError mDecodeError = Decode.DecodeError.DECODE_ERROR_NONE;
	
	static {
        // If the library fails to load, the error is only printed, and the first call to the
        // native Wave2Cmd then throws UnsatisfiedLinkError.
        try {  
            System.loadLibrary("landimposaudio");
        } catch (UnsatisfiedLinkError e) {  
            e.printStackTrace();  
        }
    }
	
	
	@Override
	public synchronized void InitDecoder(CSetting setting) {
		mFirst = 1;
		// Integer division: a 44100 Hz record rate at 1000 baud gives 44 samples per bit, with the
		// remainder dropped; a baud rate of zero throws ArithmeticException.
		mSamplePerBit = setting.getRecordSampleRate() / setting.getRecordBaudRate();
	}

	@Override
	public synchronized byte[] DecodeDataStream(short[] wave) {
		byte[] byteStream = null;
		
		native_WaveData waveData = new native_WaveData(wave, wave.length);
		int parseResult = Wave2Cmd(waveData, mFirst, mNativeCommand, mAlgorithm, mSamplePerBit);
		mFirst = 0;
		
		// Results other than TRANS_ERROR_NOT_OVER and TRANS_SUCCESS leave mDecodeState as it was
		// and return null.
		switch(parseResult) {
		case TRANS_ERROR_NOT_OVER:
			mDecodeState = Decode.DecodeState.DECODE_DECODING;
			byteStream = null;
			break;
		case TRANS_SUCCESS:
			// Frames the first mCmdLength bits of the shared buffer, which Wave2Cmd has just
			// filled; only a fully successful frame is copied out as a byte array.
			int result;
			//Bit2Frame
			result = Bit2Frame(mNativeCommand.mCommand, mNativeCommand.mCmdLength, frame);
			// On failure Bit2Frame may already have appended some bytes, so the frame.clear()
			// below runs in both branches to keep them out of the next frame.
			if (result == SUCCESS)
			{
				byteStream = new byte[frame.size()];
				int i=0;
				for (Byte b : frame) {  
					byteStream[i++] = b.byteValue();
				}
				
				mDecodeState = Decode.DecodeState.DECODE_COMPLETE;
			}
			else
			{
				mDecodeState = Decode.DecodeState.DECODE_ERROR;
			}
			
			//Clear Frame for Cache Data
			frame.clear();
			break;
		}
		
		return byteStream;
	}
        	
	@Override
	public synchronized Decode.DecodeState GetCurrentDecodeState() {
		return mDecodeState;
	}
	
	@Override
	public synchronized Decode.DecodeError GetLastDecodeError() {
		return mDecodeError;
	}

	/**
	 * Each 11-bit group must be a 0 start bit, eight data bits least significant first, a parity
	 * bit and a 1 stop bit; each good group appends one byte to frameData. Example: data bits
	 * 1,0,1,0,0,0,0,0 give 0x05 with two ones, so the parity bit must be 1.
	 */
	public static int Bit2Frame(int[] data, int length, List<Byte> frameData) {
		byte tmpbyte = 0;
		int bitCount = 0;
		int retval = SUCCESS;
		int i = 0, len = 0;
		int[] oneByte = new int[11];
		
		//shoul :1*oneByte(1s + 8bit + 1odd check + 1stop) 
		len = length - length % 11;
		
		// Bits beyond the last whole character are ignored, so 25 bits give len 22, which is two
		// characters. Fewer than 11 bits return BIT_LENGTH_ERROR straight away.
		if (len == 0 || len % 11 != 0)
		{
			return BIT_LENGTH_ERROR;
		}
		else
		{
			i = 0;
			while(i < len) 
			{
				System.arraycopy(data, i, oneByte, 0, 11);
				for (int j = 0; j < oneByte.length; j++)
				{
					if (j == 0)
					{
						if (oneByte[j] == 0)
							continue;
						retval = BIT_STX_ERROR;
					}
					else if (j == 9)
					{
						// odd parity: the data bits and the parity bit hold an odd number of ones
						if ((bitCount % 2 != 0 && oneByte[j] == 0) || (bitCount % 2 != 1 && oneByte[j] == 1))
							continue;
						retval = BIT_LRC_ERROR;
					}
					else if (j == 10)
					{
						if (oneByte[j] == 1)
							continue;
						retval = BIT_ETX_ERROR;
					}
					else
					{
						if (oneByte[j] == 1)
						{
							bitCount++;
							tmpbyte |= (1 << (j - 1));
						}
						continue;
					}
					
					break;
				}
				
				// On the first bad bit the loop stops, leaving earlier bytes in frameData and i at
				// the start of the failing group.
				if (retval == SUCCESS) {
					frameData.add(tmpbyte);
					bitCount = 0;
					tmpbyte = 0;
					i += 11;
					
				} else {
					break;
				}
			}
			if (retval != SUCCESS)
				Log.e("FRAMEUTIL", "BIT2FRAME FAILED:" + retval + " " + i);
		}
		// i counts only the bits of good characters, so a failure within the first five characters
		// (i at most 44) is reported as BIT_INVALID_DATA instead of the specific error.
		if (retval != SUCCESS && i < 50)
		{
			retval = BIT_INVALID_DATA;
		}
		return retval;
	}
	
	public class native_WaveData{
		public short[] mWaveData;
		public int mDataLength;
		public native_WaveData(short[] waveData, int dataLength) {
			mWaveData = waveData;
			mDataLength = dataLength;
		}
	}
	
	public class native_Command{
		public int[] mCommand;
		public int mCmdLength;
		public native_Command(int[] cmdData, int cmdLength) {
			mCommand = cmdData;
			mCmdLength  = 0;
		}
	}
	
	public class Algorithm{
		
		/**算法名称*/
		private String algorithmName;
		/** 算法ID */
		private int algorithmId;
		
		/**
		 * @return the algorithmName
		 */
		public String getAlgorithmName() {
			return algorithmName;
		}
		/**
		 * @param algorithmName the algorithmName to set
		 */
		public void setAlgorithmName(String algorithmName) {
			this.algorithmName = algorithmName;
		}
		/**
		 * @return the algorithmId
		 */
		public int getAlgorithmId() {
			return algorithmId;
		}
		/**
		 * @param algorithmId the algorithmId to set
		 */
		public void setAlgorithmId(int algorithmId) {
			this.algorithmId = algorithmId;
		}
		
	}
	
	public static final int BIT_LENGTH_ERROR			= -6;	
	public static final int BIT_INVAILEDCHAR_ERROR	= -7;
	public static final int BIT_STX_ERROR				= -8;
	public static final int BIT_LRC_ERROR				= -9;
	public static final int BIT_ETX_ERROR				= -10;
	public static final int BIT_INVALID_DATA			= -11;

	protected static final int TRANS_ERROR_NOT_OVER		= 1;
	protected static final int TRANS_SUCCESS				= 0;
	
	public static final int SUCCESS						= 0;
	
	private native int Wave2Cmd(native_WaveData waveData, int first, native_Command command, Algorithm algorithm, int samplePerBit);

}
