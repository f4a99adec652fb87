/*
 * Events for one exchange: send done, progress bytes, full reply, error code, or timeout.
 */
package com.landicorp.robert.comm.api;

/**
 * 通讯请求回调接口
 */
public interface CommunicationCallBack {
	
	public void onSendOK();
	
	public void onProgress(byte[] message);
	
	public void onReceive(byte[] data);
	
	public void onError(int code, String msg);
	
	public void onTimeout();
}
