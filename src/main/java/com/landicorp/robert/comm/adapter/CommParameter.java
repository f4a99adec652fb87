/*
 * Wraps an AudioCommParam for the audio-jack channel. An instance is built empty, from another
 * instance, or from a raw parameter object. It is copied with clone, and load and save read and
 * write it through a CommParamLoader created with the "audio" name. The AudioCommParam is the only
 * state that clone copies deeply, and load replaces it.
 */
package com.landicorp.robert.comm.adapter;

import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.robert.comm.setting.CommParamLoader;

///通讯参数
public class CommParameter implements Cloneable {
	
	private static final String STR_COMM_AUDIOJACK_NAME		= "audio";
	
	
	public enum CommParamType{
		TYPE_AUDIOJACK,
		TYPE_BLUETOOTH,
		};
	
	private AudioCommParam mAudioCommParam			= new AudioCommParam();
	private CommParamLoader<AudioCommParam> mCommParamLoader	= new CommParamLoader<AudioCommParam>(STR_COMM_AUDIOJACK_NAME);
	public AudioCommParam getAudioCommParam(){
		return mAudioCommParam;
	}
	
	private CommParamType mCommParamType;
	
	
	public CommParameter(){
		
	}
	
	/**
	 * Shares cp's AudioCommParam object instead of cloning it, and does not copy the type, so
	 * mCommParamType stays unset and this instance keeps its own fresh loader.
	 */
	public CommParameter(CommParameter cp){
		if(null != cp.mAudioCommParam)
			this.mAudioCommParam = cp.mAudioCommParam;
		else
			this.mAudioCommParam = null;
	}
	
	public CommParameter(Object acp,CommParamType cptype){
		this.mCommParamType = cptype;
		// For TYPE_BLUETOOTH no case matches, so the default empty AudioCommParam created with the
		// field is kept.
		switch(this.mCommParamType){
		case TYPE_AUDIOJACK:
			this.mAudioCommParam = ((AudioCommParam)acp).clone();
			break;
		}
	}
	
	@Override
	public synchronized String toString() {
		String str = "";
		
		if(null != mAudioCommParam)
			str += mAudioCommParam.toString();
		
		return str;
	}
	
	@Override
	public synchronized CommParameter clone() {
		try {
			CommParameter cp = (CommParameter)super.clone();
			if(null != mAudioCommParam)
				cp.mAudioCommParam = this.mAudioCommParam.clone();
			else
				cp.mAudioCommParam = null;
			
			return cp;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public synchronized boolean load(String url){
		// A failed load stores null in the field, so every later save returns false until a load
		// succeeds.
		mAudioCommParam = mCommParamLoader.LoadFromFileSystem(url);
		if(null == mAudioCommParam)
			return false;
		else
			return true;
	}
	
	public synchronized boolean save(String url){
		if(null == mAudioCommParam)
			return false;
		
		return mCommParamLoader.SaveToFileSystem(url, mAudioCommParam);
	}
}
