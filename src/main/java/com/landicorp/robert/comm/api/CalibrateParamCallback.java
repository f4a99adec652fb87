/*
 * Reports calibration progress, text messages, and a final result code with a CommParameter.
 */
package com.landicorp.robert.comm.api;

import com.landicorp.robert.comm.adapter.CommParameter;

/**
 * 通讯参数校准回调接口
 */
public interface CalibrateParamCallback {
	
	public void onProgress(double rate);
	
	public void onInformation(String info);
	
	public void onComplete(int result, CommParameter param);
}
