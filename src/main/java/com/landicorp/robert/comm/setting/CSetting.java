/*
 * Holds the values the communication controller runs with. The play baud rate, buffer rate and
 * volume are the same for every setup. Sample rates, receive baud, audio source and output voltage
 * are copied from an AudioCommParam, and a matching encoder and decoder are attached.
 * CSettingFactory.create is the only shown code that fills the protected fields, so a CSetting
 * built any other way keeps them at zero or null. The routine Handler is the only field meant to
 * be set after creation.
 */
package com.landicorp.robert.comm.setting;

import android.media.AudioTrack;
import android.os.Handler;

import com.landicorp.robert.comm.decode.Decode;
import com.landicorp.robert.comm.encode.Encode;

/**
 * 通讯控制器运行时的设置，由CSettingFactory按音频通讯参数生成
 */
public class CSetting {
	
	// Fixed for every parameter; the rest come from the AudioCommParam.
	protected int mPlayBaudRate		= 3750;
	protected int mPlayBufRate			= 2;
	protected float mPlayVolume		= AudioTrack.getMaxVolume();
	
	protected int mPlaySampleRate;
	protected int mRecordSampleRate;
	protected int mRecordBaudRate;
	protected int mAudioSource;
	protected AudioCommParam mParam;	///<the frame length is read from it on each send, as calibration changes it
	protected int mDeviceOuputVoltage;
	protected Encode mEncode			= null;
	protected Decode mDecode			= null;
	protected Handler mRoutineHandler	= null;
	
	public int getPlaySampleRate() {
		return mPlaySampleRate;
	}
	
	public int getPlayBaudRate() {
		return mPlayBaudRate;
	}
	
	public int getPlayBufRate() {
		return mPlayBufRate;
	}
	
	public float getPlayVolume() {
		return mPlayVolume;
	}
	
	public int getRecordSampleRate() {
		return mRecordSampleRate;
	}
	
	public int getRecordBaudRate() {
		return mRecordBaudRate;
	}
	
	public int getAudioSource() {
		return mAudioSource;
	}
	
	/**
	 * Reads through to the kept parameter on every call instead of returning a cached copy, and
	 * throws NullPointerException when mParam was never set.
	 */
	public int getFrameMaxLength() {
		return mParam.XCP_getFrameLength();
	}
	
	public int getDeviceOuputVoltage() {
		return mDeviceOuputVoltage;
	}
	
	public Encode getEncode() {
		return mEncode;
	}
	
	public Decode getDecode() {
		return mDecode;
	}
	
	public void setRoutineHandler(Handler handler) {
		mRoutineHandler = handler;
	}
	
	public Handler getRoutineHandler() {
		return mRoutineHandler;
	}
}
