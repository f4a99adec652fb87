/*
 * Carries one frame's type and payload between BluetoothManager and FrameUtil; the frame number
 * and the end-of-message flag can be set, but this class gives no getter for them.
 */
package com.landicorp.liu.comm.api;

import java.util.List;

/**
 * 帧解包/打包的数据：类型、数据、帧号及是否已收完整个消息
 */
public class CommData {
	private byte mType;
	private List<Byte> mData;
	private int mFrameNum;
	private boolean mFrameOver;

	public CommData() {
	}

	/**
	 * data may be null, as for the CANCEL frame that cancelExchange sends.
	 */
	public CommData(byte type, List<Byte> data) {
		mType = type;
		mData = data;
	}

	public byte getType() {
		return mType;
	}

	public void setType(byte type) {
		mType = type;
	}

	public List<Byte> getData() {
		return mData;
	}

	public void setData(List<Byte> data) {
		mData = data;
	}

	public void setFrameNum(int frameNum) {
		mFrameNum = frameNum;
	}

	public void setFrameOver(boolean frameOver) {
		mFrameOver = frameOver;
	}
}
