/*
 * Builds a CSetting from an AudioCommParam and keeps the parameter itself alongside the copied
 * values. The encoder is a SquareEncode made from the play sample rate and the fixed play baud
 * rate of 3750, and the decoder is a SquareDecode.
 */
package com.landicorp.robert.comm.setting;

import com.landicorp.robert.comm.decode.SquareDecode;
import com.landicorp.robert.comm.encode.SquareEncode;

public class CSettingFactory {
	
	// A null param gives AudioCommParam's defaults.
	public static CSetting create(AudioCommParam param) {
		if (param == null) {
			param = new AudioCommParam();
		}
		CSetting setting = new CSetting();
		setting.mPlaySampleRate		= param.XCP_getPlaySampleFrequency();
		setting.mRecordSampleRate		= param.XCP_getRecordSampleFrequency();
		setting.mRecordBaudRate		= param.XCP_getRecvBaud();
		setting.mAudioSource			= param.XCP_getAudioSource();
		setting.mParam				= param;
		setting.mDeviceOuputVoltage	= param.XCP_getVoltage();
		setting.mEncode = new SquareEncode(setting.getPlaySampleRate(), setting.getPlayBaudRate());
		setting.mDecode = new SquareDecode();
		return setting;
	}
}
