/*
 * Signals a malformed frame; the error type stays 0 unless setErrorType is called, since the
 * constructor takes only a message.
 */
package com.landicorp.liu.comm.api;

/**
 * 帧解析错误，错误类型为FrameUtil的FRAME_*错误码
 */
public class FrameParseException extends Exception {
	private int mErrorType;

	public FrameParseException(String message) {
		super(message);
	}

	public int getErrorType() {
		return mErrorType;
	}

	public void setErrorType(int errorType) {
		mErrorType = errorType;
	}
}
