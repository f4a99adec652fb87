/*
 * Adds headset-jack and audio-focus handling on top of CCommController's audio link. After the
 * base init succeeds, a broadcast receiver is registered on its own HandlerThread. Plugging the
 * jack resumes the play and decode threads, unplugging suspends them, and events go to
 * mListenHandler only while a device is open. Send takes audio focus before each transmission, and
 * losing focus later suspends the link the same way an unplug does. The receiver, the focus
 * listener and Send all lock the controller instance, so these changes never interleave with a
 * Send.
 */
package com.landicorp.robert.comm.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.landicorp.robert.comm.setting.AudioCommParam;

@SuppressWarnings("deprecation")
public class CCommControllerEx extends CCommController 
{
	/**
	 * Runs on mHeadsetThread because it is registered with that thread's Handler, which keeps
	 * broadcast handling off the main thread.
	 */
	protected class HeadsetPlugReceiver extends BroadcastReceiver 
	{
		@Override  
        public void onReceive(Context context, Intent intent) 
		{
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))
			{
	            // A plug intent missing any of the three extras is ignored entirely, so neither
	            // resume nor suspend runs.
	            if (intent.hasExtra("state") && 
	            	intent.hasExtra("name") &&
	            	intent.hasExtra("microphone"))
	            {
	            	synchronized (CCommControllerEx.this) 
	            	{
	            		// A state of 1 means plugged, and any other value is treated as unplugged.
	            		if (intent.getIntExtra("state", 0) == 1)	// Plugged 
	        			{
	        				// Listeners hear about the plug only while a device is open, but the
	        				// threads are resumed either way.
	        				if (mListenHandler != null && mHaveOpened)
	        				{	
	        					// 发送设备插入事件
        	        			Message msg = mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_DEVICEPLUGGED);
        	        			msg.sendToTarget();
        					}
	        					

	            			// Reawaken communication.
	        				ResumeCommunication();
	        				
	    					Logger.shareInstance().writeLog(LOG_FILENAME, "device plugged.");
	            		}
	            		else	// Unplugged.
	            		{
	            			if (mListenHandler != null && mHaveOpened)
	            			{	
	            				// 异步发送通信断开的通知
	            				HandoutNotify notify = new HandoutNotify(HandoutNotify.REQ_EXIT, HandoutNotify.PARAM_INVALID, HandoutNotify.PARAM_INVALID, null);
	            				mHandoutNotifyQueue.increase(notify);
	            				
	            				// 设备拔出事件
	            				Message msg = null;	
	            				msg = mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONERROR, ERROR_CTRL_NODEVICEDETECTED, 0, "No device detected.");
	            				msg.sendToTarget();
	            				msg = mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_DEVICEUNPLUGGED);
	            				msg.sendToTarget();
	            			}
	            			// Suspend communication.
	    					SuspendCommunication();
	    					
	    					Logger.shareInstance().writeLog(LOG_FILENAME, "device unplugged.");
	            		}
					}
	            }
			}
			else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON))
			{
				// Prevent system default action for media key.
				abortBroadcast();
			}
        }   
    }
	
	private HeadsetPlugReceiver mHeadsetReceiver = null;
	private Handler mHeadsetHandler = null;
	private HandlerThread mHeadsetThread = null;
	
	protected int mPlatformSdkVer = android.os.Build.VERSION.SDK_INT;
	private Object mAudioFocus = null;
	private static final String LOG_FILENAME = "I-CCommControllerEx.txt";

	/**
	 * Below API level 8 there is no audio focus API, so this reports focus as held. Otherwise each
	 * call drops the previous listener before registering a fresh one, so at most one is held, and
	 * a grant also resumes the play and decode threads.
	 */
	private boolean requestAudioFocus()
	{
		if (mPlatformSdkVer < 8) 
			return true;
		
		if (mAudioFocus != null)
			mAudioManager.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener)mAudioFocus);
		
		mAudioFocus = new AudioManager.OnAudioFocusChangeListener() 
		{
			public void onAudioFocusChange(int focusChange) 
			{
				switch (focusChange) 
				{
				// All three loss kinds, even transient or duckable ones, are handled as a full
				// loss: report ERROR_CTRL_LOSSAUDIOFOCUS if open, suspend, and drop focus. The
				// next Send requests focus again.
				case AudioManager.AUDIOFOCUS_LOSS:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					synchronized (CCommControllerEx.this) 
					{
						Logger.shareInstance().writeLog(LOG_FILENAME, "AudioFocus Loss.");
						
						if (mListenHandler != null && mHaveOpened)
	            		{	
							Message msg = mListenHandler.obtainMessage(
									ListenHandler.LISTEN_CALLBACK_ONERROR, ERROR_CTRL_LOSSAUDIOFOCUS,0, "Can't keep holding the AudioFocus.");
							msg.sendToTarget();
	        					}
	                            
						// Suspend communication.
						SuspendCommunication();
						/* Switch to default AudioFocus.*/
						if (mAudioManager != null)
							mAudioManager.abandonAudioFocus(this);
					}
					break;
				case AudioManager.AUDIOFOCUS_GAIN:
				default:
					break;
				}
			}
		};
		
		int iResult = mAudioManager.requestAudioFocus((AudioManager.OnAudioFocusChangeListener)mAudioFocus,
							 AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == iResult) 
		{
			ResumeCommunication();
			return true;
		}

		return false;
	}
	
	private void abandonAudioFocus()
	{
		if (mPlatformSdkVer < 8) 
			return;
	
		if (mAudioFocus != null)
		{
			mAudioManager.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener)mAudioFocus);
			mAudioFocus = null;
		}
	}
	
	private HeadsetPlugReceiver registerHeadsetPlugReceiver(Context ctx, Handler scheduler)
	{
		try 
		{
			HeadsetPlugReceiver headsetPlugReceiver = new HeadsetPlugReceiver();
	        
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_HEADSET_PLUG); // 3.5mm jack
			intentFilter.addAction(Intent.ACTION_MEDIA_BUTTON); // disable media key
			// The highest priority lets this receiver see ordered broadcasts such as the media
			// button before lower-priority receivers, which abortBroadcast in onReceive then
			// stops.
			intentFilter.setPriority(Integer.MAX_VALUE); // try to get higher priority to get broadcast.
			
			ctx.registerReceiver(headsetPlugReceiver, intentFilter, null, scheduler);
			return headsetPlugReceiver;
	    } 
		catch (Exception e) 
		{
	        e.printStackTrace();
	        return null;
	    }
	}
	
	private void unresisterHeadsetPlugReceiver(Context ctx, HeadsetPlugReceiver headsetPlugReceiver)
	{
        try 
		{
        	ctx.unregisterReceiver(headsetPlugReceiver);
        } 
		catch (Exception e) 
		{
            e.printStackTrace();
        }
    }
	
	/**
	 * Mutes and pauses playback and pauses decoding, then resets both threads. Either thread may
	 * be null and is then skipped.
	 */
	private void SuspendCommunication()
	{
		if (mPlayThread != null)
		{
			mPlayThread.SetSoftMute();
			mPlayThread.SuspendPlay();
			mPlayThread.Reset();
		}
			
		if (mDecodeThread != null)
		{
			mDecodeThread.SuspendDecode();
			mDecodeThread.Reset();
		}
	}
	
	/**
	 * Resets nothing. It only restores playback power and resumes both threads.
	 */
	private void ResumeCommunication()
	{
		if (mPlayThread != null)
		{
			mPlayThread.SetSoftPower();
			mPlayThread.ResumePlay();
		}
			
		if (mDecodeThread != null)
		{
			mDecodeThread.ResumeDecode();
		}
	}
	
	@Override
	protected int init(AudioCommParam param,Context cx,ICommControllerListener listener) 
	{
		int iRet = super.init(param,cx,listener);
		
		if (iRet == ERROR_SUCCESS) 
		{
			mHeadsetThread = new HandlerThread("Robert.CCommControllerEx.HeadsetThread");
			mHeadsetThread.start();
			mHeadsetHandler = new Handler(mHeadsetThread.getLooper());
			mHeadsetReceiver = registerHeadsetPlugReceiver(cx, mHeadsetHandler);
		}
		
		return iRet;
	}
	
	@Override
	protected void release()
	{
		if (mHeadsetThread != null) 
		{
			// The receiver is unregistered before the looper quits, so no broadcast is posted to a
			// stopped thread.
			if (mHeadsetReceiver != null)
			{
				unresisterHeadsetPlugReceiver(mContext, mHeadsetReceiver);
			}
			mHeadsetThread.getLooper().quit();
			try {
				// Waits at most SLEEP_TIME_JOIN_THREADEXIT. An interrupt is printed and cleanup
				// continues.
				mHeadsetThread.join(SLEEP_TIME_JOIN_THREADEXIT);
            } 
			catch (InterruptedException e) 
			{
            	e.printStackTrace();
            }
			
			mHeadsetHandler = null;
			mHeadsetThread = null;
			mHeadsetReceiver = null;
		}
		
		abandonAudioFocus();
		super.release();
	}
	
	@Override
	protected synchronized int Send(byte packType, byte[] data)
	{
		if (!mHaveOpened) 
			return ERROR_CTRL_UNOPEN;	// Did not open a device using this controller.

		// Focus is requested on every send, not only the first, and a refused request means the
		// base Send is never called.
		if (!requestAudioFocus())
			return ERROR_CTRL_LOSSAUDIOFOCUS;	// Can't keep holding the AudioFocus.
		
		return super.Send(packType, data);
	}
}
