/*
 * Bundle of six audio link settings with getters and setters. clone gives an independent copy
 * because every field is a primitive. Serializable with a fixed serialVersionUID lets a chosen set
 * be stored and read back.
 */
package com.landicorp.robert.comm.setting;

import android.media.MediaRecorder.AudioSource;

import java.io.Serializable;

///音频通讯参数，默认值为适配时最先尝试的参数
public class AudioCommParam implements Cloneable, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private int mPlaySampleFrequency	= 44100;
	private int mRecordSampleFrequency	= 44100;
	private short mFrameLength			= 256;
	private int mAudioSource			= AudioSource.MIC;
	/**
	 * Held as a short, so a baud rate above 32767 cannot be stored.
	 */
	private short mRecvBaud				= 3675;
	private short mVoltage				= 1500;
	
	public void XCP_setPlaySampleFrequency(int frequency) {
		mPlaySampleFrequency = frequency;
	}
	
	public int XCP_getPlaySampleFrequency() {
		return mPlaySampleFrequency;
	}
	
	public void XCP_setRecordSampleFrequency(int frequency) {
		mRecordSampleFrequency = frequency;
	}
	
	public int XCP_getRecordSampleFrequency() {
		return mRecordSampleFrequency;
	}
	
	public void XCP_setFrameLength(short length) {
		mFrameLength = length;
	}
	
	public short XCP_getFrameLength() {
		return mFrameLength;
	}
	
	public void XCP_setAudioSource(int source) {
		mAudioSource = source;
	}
	
	public int XCP_getAudioSource() {
		return mAudioSource;
	}
	
	public void XCP_setRecvBaud(short baud) {
		mRecvBaud = baud;
	}
	
	public short XCP_getRecvBaud() {
		return mRecvBaud;
	}
	
	public void XCP_setVoltage(short voltage) {
		mVoltage = voltage;
	}
	
	public short XCP_getVoltage() {
		return mVoltage;
	}
	
	@Override
	public AudioCommParam clone() {
		// super.clone copies all six fields. The class implements Cloneable, so
		// CloneNotSupportedException cannot occur, hence the AssertionError.
		try {
			return (AudioCommParam) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
	
	@Override
	public String toString() {
		// Prints all six fields on one line; with the defaults it reads playSampleFrequency =
		// 44100 through voltage = 1500.
		return " AudioCommParam { playSampleFrequency = " + mPlaySampleFrequency
			+ " recordSampleFrequency = " + mRecordSampleFrequency
			+ " frameLength = " + mFrameLength
			+ " audioSource = " + mAudioSource
			+ " recvBaud = " + mRecvBaud
			+ " voltage = " + mVoltage + " } ";
	}
}
