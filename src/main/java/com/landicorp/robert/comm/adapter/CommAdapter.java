/*
 * Base for a parameter search that reports to a registered listener: progress as a rate, text with
 * a parameter, and a final result code with a parameter.
 */
package com.landicorp.robert.comm.adapter;

/**
 * 通讯适配器，T为适配的参数类型
 * */
public abstract class CommAdapter<T> {
	
	public static interface ICommAdapterListener<T> {
		
		public void onProgress(double rate);
		
		public void onInformation(String info, T param);
		
		public void onComplete(int result, T param);
	}
	
	public abstract boolean registerAdapterListener(ICommAdapterListener<T> lsn);
	
	public abstract boolean startAdapt();
	
	public abstract void stopAdapt();
}
