/*
 * Holds the fields of one Bluetooth frame and serializes them in wire order in toBytes. The
 * setters store values as given, so the length and LRC are whatever the packer set; neither is
 * checked against the data here.
 */
package com.landicorp.liu.comm.api;

import java.util.List;

/**
 * 通讯帧：STX、类型、帧号、长度、数据、LRC、ETX及扩展信息
 */
public class CommFrame {
	private byte mSTX;
	private byte mFrameType;
	private int mFrameNumber;
	private short mFrameLength;
	private List<Byte> mFrameData;
	private byte mFrameLRC;
	private byte mETX;
	private List<Byte> mFrameExtension;

	public void setSTX(byte stx) {
		mSTX = stx;
	}

	public byte getFrameType() {
		return mFrameType;
	}

	public void setFrameType(byte type) {
		mFrameType = type;
	}

	public int getFrameNumber() {
		return mFrameNumber;
	}

	public void setFrameNumber(int number) {
		mFrameNumber = number;
	}

	public short getFrameLength() {
		return mFrameLength;
	}

	public void setFrameLength(short length) {
		mFrameLength = length;
	}

	public List<Byte> getFrameData() {
		return mFrameData;
	}

	public void setFrameData(List<Byte> data) {
		mFrameData = data;
	}

	public byte getFrameLRC() {
		return mFrameLRC;
	}

	public void setFrameLRC(byte lrc) {
		mFrameLRC = lrc;
	}

	public void setETX(byte etx) {
		mETX = etx;
	}

	public void setFrameExtension(List<Byte> extension) {
		mFrameExtension = extension;
	}

	/**
	 * 按发送顺序输出帧字节：STX、类型、帧号高/低、长度高/低、数据、LRC、ETX（不含扩展信息）
	 */
	public byte[] toBytes() {
		// Null data counts as no data bytes, giving an 8-byte frame; with 3 data bytes the frame
		// is 11 bytes, with the LRC at index 9 and the ETX at index 10.
		int dataLength = (null != mFrameData) ? mFrameData.size() : 0;
		byte[] bytes = new byte[dataLength + 8];
		bytes[0] = mSTX;
		bytes[1] = mFrameType;
		// Only the low 16 bits of the frame number are sent, high byte first.
		bytes[2] = (byte)((mFrameNumber >> 8) & 0xFF);
		bytes[3] = (byte)(mFrameNumber & 0xFF);
		// The stored length is written as set; it is not recomputed from the data size.
		bytes[4] = (byte)((mFrameLength >> 8) & 0xFF);
		bytes[5] = (byte)(mFrameLength & 0xFF);
		for (int i = 0; i < dataLength; i++) {
			bytes[6 + i] = mFrameData.get(i);
		}
		bytes[6 + dataLength] = mFrameLRC;
		bytes[7 + dataLength] = mETX;
		return bytes;
	}
}
