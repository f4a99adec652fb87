/*
 * Reports download progress as a fraction from 0 to 1, and then a single final result code.
 */
package com.landicorp.liu.comm.api;

/**
 * 下载文件回调接口
 */
public interface DownloadCallback {
	
	public void onProgress(double rate);
	
	public void onComplete(int result);
}
