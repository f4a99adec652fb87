/*
 * Runs a two-way packet link to a device over the audio jack: Open builds the settings and starts
 * a play thread, a decode thread, a receive thread and two Handler threads (send and listen), and
 * Close stops them again. Each public Send call drops queued sends and posts one packet type to
 * SendHandler, which packs the payload into frames, plays each frame and blocks on
 * mHandoutNotifyQueue for the reply, retrying up to a limit. RecvThread reassembles decoded
 * frames, pushes replies into that same queue to wake the sender, and answers DATA frames with ACK
 * or NAK. Every listener callback is posted to ListenHandler and runs on its thread.
 */
package com.landicorp.robert.comm.control;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.landicorp.robert.comm.link.CRoutineHandler;
import com.landicorp.robert.comm.link.CommPackage;
import com.landicorp.robert.comm.link.DecodeThread;
import com.landicorp.robert.comm.link.IToolPack;
import com.landicorp.robert.comm.link.IToolPackContext;
import com.landicorp.robert.comm.link.IToolUnPack;
import com.landicorp.robert.comm.link.PackageTool;
import com.landicorp.robert.comm.link.PlayThread;
import com.landicorp.robert.comm.link.SyncQueue;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.robert.comm.setting.CSetting;
import com.landicorp.robert.comm.setting.CSettingFactory;

/**
 * One instance owns one link. Open must succeed before any Send call; Close, or a failed Open,
 * stops every thread that init started.
 */
public class CCommController 
{

	// 等待线程退出的最长时间（毫秒）
	protected static final int SLEEP_TIME_JOIN_THREADEXIT = 10000;
	
	
	
	/**
	 * Result codes returned by Open and the Send methods and handed to onError; 0 is success and
	 * each failure code is negative.
	 */
	public static final int ERROR_SUCCESS = 0;
	public static final int ERROR_CTRL_SEND_DATA_FAIL = -1;
	public static final int ERROR_CTRL_SEND_DATA_TIMEOUT = -2;
	public static final int ERROR_CTRL_AUDIOTRACK_WRITE = -3;
	public static final int ERROR_CTRL_AUDIORECORD_READ = -4;
	public static final int ERROR_CTRL_AUDIORECORD_INIT = -5;
	public static final int ERROR_CTRL_AUDIOTRACK_INIT = -6;
	public static final int ERROR_CTRL_UNOPEN = -7;
	public static final int ERROR_CTRL_ILLEGALARGUMENTS = -8;
	public static final int ERROR_CTRL_LOSSAUDIOFOCUS = -9;
	public static final int ERROR_CTRL_NODEVICEDETECTED = -10;
	public static final int ERROR_CTRL_UNPACK=-11;
	public static final int ERROR_CTRL_UNKNOWE= -3000;
	
	
	
	// for error messages 
	protected static final String STR_ERROR_AUDIOTRACK_INIT="Initial or start AudioTrack occur error.";
	/**
	 * Each text rides as msg.obj beside its code in a LISTEN_CALLBACK_ONERROR message.
	 */
	protected static final String STR_ERROR_AUDIORECORD_INIT="Initial or start AudioRecord occur error.";
	protected static final String STR_ERROR_AUDIORECORD_READ="AudioRecord record data fail.";
	protected static final String STR_ERROR_AUDIOTRACK_WRITE="AudioTrack write data fail.";
	protected static final String STR_ERROR_SEND_WAIT_ACK_TIIMEOUT="Wait ack of sended sub data timeout.";
	protected static final String STR_ERROR_SEND_DEAL_ACK_ERROR="Deal with ACK of sended sub data wrong.";
	protected static final String STR_ERROR_NODEVICEDETECTED="No device detected.";
	protected static final String STR_ERROR_LOSSAUDIOFOCUS="Can't keep holding the AudioFocus.";
	protected static final String STR_ERROR_UNPACK="Unpack data failure.";
	protected static final String STR_ERROR_UNKNOW ="Unknow error.";
		
	
	
	
	/**
	 * Every method is called on the listen thread, never on the caller's thread, and only while
	 * the controller is open.
	 */
	public static interface ICommControllerListener 
	{
		//callback method on send command with result
		public void onSend(byte bPackType);	
		
		//callback method on receive data of parameter command
		public void onParameter(byte[] data);
		
		//callback method on receive data of data command
		public void onData(byte[] data);
		
		//callback method on receive data of cancel command
		public void onCancel(byte[] data);
		
		//callback method on receive data of shutdown command
		public void onShutdown(byte[] data);
		
		/**
		 * Receives each fully reassembled MESSAGE payload from RecvThread.
		 */
		public void onMessage(byte[] data);
				
		/**
		 * errorCode is one of the ERROR_CTRL_ values and msg the matching STR_ERROR_ text, or
		 * STR_ERROR_UNKNOW when none was attached.
		 */
		public void onError(int errorCode,String msg);
		
		public void onDevicePlugged();
		
		public void onDeviceUnplugged();
	}
	
	/**
	 * Value of GetCurrentState: CLOSE when not opened, SENDING while a send message is still
	 * queued, IDLE otherwise.
	 */
	public static enum CTRL_STATE
	{
		STATE_SENDING,STATE_IDLE,STATE_CLOSE
	}
	

	private static final String LOG_FILENAME = "I-CCommController.txt";
		
	/**
	 * Written only under mListenerProtectLock and read there by ListenHandler.
	 */
	protected ICommControllerListener mListener=null;
	
	protected Context mContext = null;
	protected AudioManager mAudioManager=null;
	
	protected Handler mListenHandler=null;
	protected HandlerThread mListenThread=null;
	
	protected PlayThread mPlayThread=null;
	protected DecodeThread mDecodeThread=null;
	protected CSetting mSetting=null;
	
	/**
	 * Built on the main looper and attached to mSetting, so play and record events arrive on the
	 * main thread.
	 */
	protected Handler mRoutiHandler=null;
	
	/**
	 * Set only after init succeeds and cleared by Close. Public send methods return
	 * ERROR_CTRL_UNOPEN while it is false, and ListenHandler drops callbacks.
	 */
	protected boolean mHaveOpened=false;
	
	protected HandlerThread mSendThread=null;
	protected SendHandler mSendHandler=null;
	
	protected RecvThread mRecvThread=null;
	
	
	/**
	 * Turns audio start failures into onError calls, and play write failures into REQ_WRITE_FAIL
	 * notifications for the sender waiting on mHandoutNotifyQueue.
	 */
	protected class CCtrlRoutineHandler extends CRoutineHandler
	{
		public CCtrlRoutineHandler(Looper loop)
		{
			super(loop);
		}
		
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			switch(msg.what)
			{
			// The case this handler logs as EVENT_PLAY_INIT_FAIL; it is reported through the
			// listen thread as ERROR_CTRL_AUDIOTRACK_INIT.
			case -4:
				Logger.shareInstance().writeLog(LOG_FILENAME,"CCtrlRoutineHandler - EVENT_PLAY_INIT_FAIL:"+STR_ERROR_AUDIOTRACK_INIT);
				Message lsn = mListenHandler.obtainMessage(
						ListenHandler.LISTEN_CALLBACK_ONERROR,ERROR_CTRL_AUDIOTRACK_INIT,0,STR_ERROR_AUDIOTRACK_INIT);
				lsn.sendToTarget();
				break;
			case -2:
				Logger.shareInstance().writeLog(LOG_FILENAME,"CCtrlRoutineHandler - EVENT_RECORD_INIT_FAIL:"+STR_ERROR_AUDIORECORD_INIT);
				Message ls = mListenHandler.obtainMessage(
						ListenHandler.LISTEN_CALLBACK_ONERROR,ERROR_CTRL_AUDIORECORD_INIT,0,STR_ERROR_AUDIORECORD_INIT);
				ls.sendToTarget();
				break;
			// A finished write is only logged. A send counts as done only when the reply arrives
			// through the notify queue.
			case 0:
				Logger.shareInstance().writeLog(LOG_FILENAME,"CCtrlRoutineHandler - EVENT_PLAY_WRITE_COMPLETE");
				if(msg.arg1 != PlayThread.TAG_NONE && msg.arg1!=CommPackage.COMMPACKTYPE_ACK && msg.arg1!=CommPackage.COMMPACKTYPE_NAK)
				{
					Logger.shareInstance().writeLog(LOG_FILENAME,"EVENT_PLAY_WRITE_COMPLETE - write ok but no send to listenHandler!");
				}
				break;
			case -1:
				Logger.shareInstance().writeLog(LOG_FILENAME,"CCtrlRoutineHandler - EVENT_PLAY_WRITE_FAIL");
				// arg1 carries the packet type given to Play and arg2 the frame number; untagged
				// plays carry TAG_NONE and are ignored.
				if(msg.arg1 != PlayThread.TAG_NONE)
				{
					int iPackType = msg.arg1;
					int iPackNumber = msg.arg2;
					// Nothing waits for an ACK or NAK, so their write failures are dropped. For
					// other types, the sender's wait returns this notification and reports
					// ERROR_CTRL_AUDIOTRACK_WRITE.
					switch(iPackType)
					{
					case CommPackage.COMMPACKTYPE_ACK:
					case CommPackage.COMMPACKTYPE_NAK:
						break;
					default:
						mHandoutNotifyQueue.increase(new HandoutNotify(HandoutNotify.REQ_WRITE_FAIL,iPackType,iPackNumber,(byte[])msg.obj));
						break;
					}			
				}
				break;
				
			default:
				break;
			}
		}
	}
	
	//和交互对象进行交互，启用单独的线程
	protected class ListenHandler extends Handler
	{
		/**
		 * Values of msg.what. For ONSEND, arg1 is the packet type; for ONERROR, arg1 is the code
		 * and obj the text; for the data callbacks, obj is the payload.
		 */
		public static final int LISTEN_CALLBACK_ONSEND = 0;
		public static final int LISTEN_CALLBACK_ONPARAMETER = 1;
		public static final int LISTEN_CALLBACK_ONDATA = 2;
		public static final int LISTEN_CALLBACK_ONCANCEL = 3;
		public static final int LISTEN_CALLBACK_ONSHUTDOWN = 4;
		public static final int LISTEN_CALLBACK_ONMESSAGE = 5;
		public static final int LISTEN_CALLBACK_ONERROR = 6;
		public static final int LISTEN_CALLBACK_DEVICEPLUGGED= 7;
		public static final int LISTEN_CALLBACK_DEVICEUNPLUGGED= 8;
		
		public ListenHandler(Looper loop)
		{
			super(loop);
		}
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			ICommControllerListener listener=null;
			
			//1.当关闭通讯实体时，立即跳出回调方法
			//2.避免结果争用共享变量，造成时间间隙
			synchronized(mListenerProtectLock)
			{
				// Messages posted before Close, but handled after release cleared mListener, end
				// here without a callback.
				if(mListener == null || !mHaveOpened)
				{
					return;
				}
				listener = mListener;
			}
			
			if(listener == null)
			{
				return;
			}
							
			switch(msg.what)
			{			
			case LISTEN_CALLBACK_ONSEND:
				Logger.shareInstance().writeLog(LOG_FILENAME,"ListenCallback - onSend - ");
				listener.onSend((byte)msg.arg1);
				break;
			case LISTEN_CALLBACK_ONPARAMETER:
			{
				// A null payload becomes an empty array, so these callbacks never receive null.
				// The log prints the array reference, not its bytes.
				byte[] data = msg.obj==null?new byte[0]:(byte[])msg.obj;
				Logger.shareInstance().writeLog(LOG_FILENAME,"ListenCallback - onParameter - "+data.length+" "+data);
				listener.onParameter(data);
				break;
			}
			case LISTEN_CALLBACK_ONDATA:
			{
				byte[] data = msg.obj==null?new byte[0]:(byte[])msg.obj;
				Logger.shareInstance().writeLog(LOG_FILENAME,"ListenCallback - onData - "+data.length+" "+data);
				listener.onData(data);
				break;
			}
			case LISTEN_CALLBACK_ONCANCEL:
			{
				byte[] data = msg.obj==null?new byte[0]:(byte[])msg.obj;
				Logger.shareInstance().writeLog(LOG_FILENAME,"ListenCallback - onCancel - "+data.length+" "+data);
				listener.onCancel(data);
				break;
			}
			case LISTEN_CALLBACK_ONSHUTDOWN:
			{
				byte[] data = msg.obj==null?new byte[0]:(byte[])msg.obj;
				Logger.shareInstance().writeLog(LOG_FILENAME,"ListenCallback - onShutDown - "+data.length+" "+data);
				listener.onShutdown(data);
				break;
			}
			case LISTEN_CALLBACK_ONMESSAGE:
			{
				byte[] data = msg.obj==null?new byte[0]:(byte[])msg.obj;
				Logger.shareInstance().writeLog(LOG_FILENAME,"ListenCallback - onMessage - "+data.length+" "+data);
				listener.onMessage(data);
				break;
			}
			case LISTEN_CALLBACK_ONERROR:
				String msgCode = msg.obj==null?new String(STR_ERROR_UNKNOW):(String)msg.obj;
				Logger.shareInstance().writeLog(LOG_FILENAME,"ListenCallback - onError - "+msgCode);
				listener.onError(msg.arg1,msgCode);
				break;
			case LISTEN_CALLBACK_DEVICEPLUGGED:
				Logger.shareInstance().writeLog(LOG_FILENAME,"ListenCallback - devicePlugged");
				listener.onDevicePlugged();
				break;
			case LISTEN_CALLBACK_DEVICEUNPLUGGED:
				Logger.shareInstance().writeLog(LOG_FILENAME,"ListenCallback - deviceUnplugged");
				listener.onDeviceUnplugged();
				break;
			default:
				break;
			}
		}
	}
	/**
	 * The one channel into the waiting SendHandler. RecvThread, the routine handler, flushSending
	 * and Exit add to it; the sender clears it before each play and then blocks on it.
	 */
	protected SyncQueue<HandoutNotify> mHandoutNotifyQueue = new SyncQueue<HandoutNotify>();
	
	/**
	 * One event for the waiting sender. The request says what happened; the pack type, number and
	 * data describe the reply, or hold PARAM_INVALID and null for an exit.
	 */
	protected class HandoutNotify
	{
		//Handout request destination
		public static final int REQ_SUCC = 0;
		public static final int REQ_WRITE_FAIL = 1;
		public static final int REQ_READ_FAIL = 2;
		public static final int REQ_EXIT = 3;
		
		//Invalid parameter 
		public static final int PARAM_INVALID = -1;
		
		private int mPackNum=0;
		private int mPackType = 0;
		private int mRequest = REQ_EXIT;
		private byte[] mData = null;
		public HandoutNotify(int request,int iPackType,int iPackNum,byte[] data)
		{
			mRequest = request;
			mPackType = iPackType;
			mPackNum = iPackNum;
			mData = data;
		}
		public int GetPackNum()
		{
			return mPackNum;
		}
		public byte[] GetPackData()
		{
			return mData;
		}
		public int GetRequest()
		{
			return mRequest;
		}
		public int GetPackType()
		{
			return mPackType;
		}
	}
	
	/**
	 * Kept apart from the controller's own monitor, so reading the listener never waits behind
	 * Close, which holds that monitor while it joins threads.
	 */
	protected Object mListenerProtectLock = new Object();
		
	public synchronized boolean isOpened()
	{
		return mHaveOpened;
	}
	
	/**
	 * A null listener or context throws IllegalArgumentException, while param goes straight to
	 * CSettingFactory. Opening again closes first. On failure, release stops whatever init had
	 * started and mHaveOpened stays false.
	 */
	public synchronized int Open(AudioCommParam param,Context cx,ICommControllerListener listener)
	{	
		if(listener == null || cx==null)
		{
			throw new IllegalArgumentException("CCommController : Open arguments are invalid ; "+"listener="+listener+" cx="+cx);
		}
		if(mHaveOpened)
		{
			Close();
		}
		int iRet = ERROR_SUCCESS;
				
		iRet = init(param,cx,listener);
		if(iRet == ERROR_SUCCESS)
		{
			mHaveOpened=true;
		}
		else
		{
			release();
		}
		return iRet;
	}
	
	/**
	 * Read in init and written back in release. Sending raises the volume to maximum before every
	 * play.
	 */
	protected int mPreSysMediaVolume=0;
	
	/**
	 * Sets STREAM_MUSIC to its maximum with no flags, so no volume UI is shown.
	 */
	protected void initSysMediaVolumn()
	{
		if(mAudioManager==null)
		{
			return;
		}
		int iMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, iMaxVolume, 0);
	}
	protected void saveCurrentSysMediaVolumn()
	{
		if(mAudioManager==null)
		{
			return;
		}
		mPreSysMediaVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
	protected void restoreSysMediaVolumn()
	{
		if(mAudioManager==null)
		{
			return;
		}
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mPreSysMediaVolume, 0);
	}
	
	/**
	 * Order matters. The listener is stored before any thread can post callbacks, and the routine
	 * handler is attached before PlayThread and DecodeThread are built from the same setting. The
	 * Handler threads exist before RecvThread starts posting to them.
	 */
	protected int init(AudioCommParam param,Context cx,ICommControllerListener listener)
	{
		int iRet = ERROR_SUCCESS;
		
		mContext = cx;
		
		
		mAudioManager=(AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);

		saveCurrentSysMediaVolumn();		
		
		synchronized(mListenerProtectLock)
		{
			mListener = listener;
		}
		
		
		// CSettingFactory picks the setting from param; the frame size and baud rates used by
		// SendParameter and by packing come from it.
		mSetting =  CSettingFactory.create(param);
		mRoutiHandler = new CCtrlRoutineHandler(Looper.getMainLooper());
		mSetting.setRoutineHandler(mRoutiHandler);
				
		mPlayThread = new PlayThread(mSetting);
		mDecodeThread = new DecodeThread(mSetting);
		
		mPlayThread.setDaemon(true);
		mDecodeThread.setDaemon(true);
		
		mListenThread = new HandlerThread("Robert.CCommController.ListenThread");
		mListenThread.setDaemon(true);
		mListenThread.start();
		// HandlerThread.getLooper blocks until the new thread has created its looper, so the
		// handler is never built on a null looper.
		mListenHandler = new ListenHandler(mListenThread.getLooper());
		
		
		mSendThread = new HandlerThread("Robert.CCommController.SendThread");
		mSendThread.setDaemon(true);
		mSendThread.start();
		mSendHandler = new SendHandler(mSendThread.getLooper());
		
		// Raises the send thread's priority by its thread id.
		Process.setThreadPriority(mSendThread.getThreadId(), Process.THREAD_PRIORITY_MORE_FAVORABLE);
		
		// RecvThread starts before the decode thread, and its run first calls mDecodeThread.Reset.
		mRecvThread = new RecvThread();
		mRecvThread.setDaemon(true);
		mRecvThread.start();
		
		mPlayThread.start();
		mDecodeThread.start();
		
		
		// An early return here leaves every started thread running; Open then calls release to
		// stop them.
		if(!mPlayThread.ResumePlay())
		{
			return ERROR_CTRL_AUDIOTRACK_INIT;
		}
		
		if(!mDecodeThread.ResumeDecode())
		{
			return ERROR_CTRL_AUDIORECORD_INIT;
		}
		
		
		return iRet;
	}
	/**
	 * Stops the audio threads first, then the sender, then the receiver, then the listen looper.
	 * Each join waits at most SLEEP_TIME_JOIN_THREADEXIT ms, so a stuck thread delays Close by up
	 * to 10 s per thread.
	 */
	protected void release()
	{
		if(mPlayThread!=null)
		{
			mPlayThread.Stop();
			try {
				mPlayThread.join(SLEEP_TIME_JOIN_THREADEXIT);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(mDecodeThread!=null)
		{
			mDecodeThread.Stop();
			try {
				mDecodeThread.join(SLEEP_TIME_JOIN_THREADEXIT);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(mSendThread!=null)
		{
			// Quitting the looper drops queued sends. Exit adds REQ_EXIT, so a handleMessage
			// blocked waiting for a reply wakes at once and returns.
			mSendHandler.getLooper().quit();
			mSendHandler.Exit();
			try {
				mSendThread.join(SLEEP_TIME_JOIN_THREADEXIT);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(mRecvThread!=null)
		{
			// Exit sets the flag and interrupts the thread; run checks the flag after each
			// decode-queue read.
			mRecvThread.Exit();
			try {
				mRecvThread.join(SLEEP_TIME_JOIN_THREADEXIT);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(mListenThread!=null)
		{
			// The listen looper is quit without a join, and callbacks still queued on it are
			// dropped.
			mListenThread.getLooper().quit();
		}
		
		mPlayThread = null;
		mDecodeThread =null;
		mSendHandler = null;
		mSendThread = null;
		mRecvThread = null;
		
		restoreSysMediaVolumn();
		
		mContext = null;
		
		
		// The listener is cleared last, after every thread that posts callbacks has been stopped
		// or waited for.
		synchronized(mListenerProtectLock)
		{
			mListener=null;
		}
	}
	public synchronized void Close()
	{
	
		// Closing a controller that is not open does nothing.
		if(!mHaveOpened)
		{
			return;
		}
			
		
		release();
		
		
			
		mHaveOpened = false;
		
	}
	
	/**
	 * Builds 10 header bytes plus the model name: byte 0 is 0, then play baud, record baud and
	 * output voltage as big-endian 16-bit values, then a 1, then frame max length. For example, a
	 * play baud of 4800 (0x12C0) yields bytes 0x12, 0xC0.
	 */
	public synchronized int SendParameter()
	{
		if(!mHaveOpened)
		{
			return ERROR_CTRL_UNOPEN;
		}
		// String.getBytes uses the platform default charset.
		byte[] model_name = Build.MODEL.getBytes();
		byte[] sendData = new byte[10+model_name.length];
		int packlength = 0;
		sendData[packlength++] = 0;
		sendData[packlength++] = (byte) (mSetting.getPlayBaudRate() >> 8 & 0xFF);
		sendData[packlength++] = (byte) (mSetting.getPlayBaudRate() & 0xFF);
		sendData[packlength++] = (byte) (mSetting.getRecordBaudRate() >> 8 & 0xFF);
		sendData[packlength++] = (byte) (mSetting.getRecordBaudRate() & 0xFF);
		sendData[packlength++] = (byte) (mSetting.getDeviceOuputVoltage() >> 8 & 0xFF);
		sendData[packlength++] = (byte) (mSetting.getDeviceOuputVoltage() & 0xFF);
		sendData[packlength++] = 1;
		sendData[packlength++] = (byte) (mSetting.getFrameMaxLength() >> 8 & 0xFF);
		sendData[packlength++] = (byte) (mSetting.getFrameMaxLength() & 0xFF);
		System.arraycopy(model_name, 0, sendData, packlength, model_name.length);
		return SendNow(CommPackage.COMMPACKTYPE_PARAMETER,sendData);
	}
	
	/**
	 * Send clones the array, so the caller may reuse it once this returns.
	 */
	public synchronized int SendData(byte[] data)
	{
		return SendNow(CommPackage.COMMPACKTYPE_DATA,data);
	}
	
	/**
	 * Cancel and shutdown carry no payload; the reply's payload reaches onCancel or onShutdown.
	 */
	public synchronized int SendCancel()
	{
		return SendNow(CommPackage.COMMPACKTYPE_CANCEL,null);
	}
	
	public synchronized int SendShutDown()
	{
		return SendNow(CommPackage.COMMPACKTYPE_SHUTDOWN,null);
	}
	
	/**
	 * With retry off, mSendRetryTimes is 0 and each frame is played once. With it on, a frame is
	 * played up to 4 times: sendTimes reaches 4 > 3 after the fourth failed wait.
	 */
	public synchronized boolean EnableRetry(boolean enable)
	{
		if(mHaveOpened && mSendHandler!=null)
		{
			mSendHandler.enableRetry(enable);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * hasMessages counts only pending messages. The send being handled has already left the queue,
	 * so while it waits for its ACK with nothing queued behind it, this returns IDLE.
	 */
	public synchronized CTRL_STATE GetCurrentState()
	{
		
		if(!mHaveOpened)
		{
			return CTRL_STATE.STATE_CLOSE;
		}
		
		// Each packet type is its own message code on the send handler, so checking every type
		// except ACK and NAK covers all queued sends.
		for(byte pkTyp:CommPackage.COMMPACKTYPE)
		{
			switch(pkTyp)
			{
			case CommPackage.COMMPACKTYPE_ACK:
			case CommPackage.COMMPACKTYPE_NAK:
				break;
			default:
				if(mSendHandler.hasMessages(pkTyp))
				{
					return CTRL_STATE.STATE_SENDING;
				}
				break;
			}
		}

		return CTRL_STATE.STATE_IDLE;
	}
	
	/**
	 * Removes every queued send, then wakes the send in progress so it returns without reporting
	 * onSend.
	 */
	public synchronized void flushSending() 
	{
		if(!mHaveOpened)
		{
			return;
		}
		for(byte pkTyp:CommPackage.COMMPACKTYPE)
		{
			switch(pkTyp)
			{
			case CommPackage.COMMPACKTYPE_ACK:
			case CommPackage.COMMPACKTYPE_NAK:
				break;
			default:
				if(mSendHandler!=null)
				{
					mSendHandler.removeMessages(pkTyp);
				}
				break;
				
			}
		}
		
		//直接给一个退出通知，逼使正在发送的一方退出
		mHandoutNotifyQueue.increase(new HandoutNotify(HandoutNotify.REQ_EXIT,HandoutNotify.PARAM_INVALID,HandoutNotify.PARAM_INVALID,null));
	}	
	
		
	public boolean isDevicePresent()
	{
		// This returns false while no AudioManager has been obtained. It takes no lock: the send
		// thread asks it while Close holds the lock and waits for that thread.
		return mAudioManager!=null?mAudioManager.isWiredHeadsetOn():false;
	}
	
	/**
	 * Checks run in order: opened, device present, then a type listed in COMMPACKTYPE other than
	 * ACK or NAK. An unlisted type leaves canSend false and returns ERROR_CTRL_ILLEGALARGUMENTS.
	 */
	protected synchronized int Send(byte bPacketType,byte[] data)
	{
		
		if(!mHaveOpened)
		{
			return ERROR_CTRL_UNOPEN;
		}
		
		if(isDevicePresent() == false)
		{
			return ERROR_CTRL_NODEVICEDETECTED;
		}
		
		boolean canSend = false;
		for(byte pkTyp:CommPackage.COMMPACKTYPE)
		{
			if(pkTyp==bPacketType)
			{
				switch(pkTyp)
				{
				case CommPackage.COMMPACKTYPE_ACK:
				case CommPackage.COMMPACKTYPE_NAK:
					canSend=false;
					break;
				default:
					canSend = true;
					break;				
				}
				break;
			}
		}
		if(!canSend)
		{
			return ERROR_CTRL_ILLEGALARGUMENTS;			
		}
		
		byte[] cloneData = null;
		if(data!=null)
		{
			cloneData = data.clone();
		}
		
		// msg.what is the packet type itself, which GetCurrentState and flushSending rely on.
		Message msg = mSendHandler.obtainMessage(bPacketType,cloneData);		
		msg.sendToTarget();
		
		return ERROR_SUCCESS;
	}
	
	/**
	 * Every public send goes through here, so a new send cancels whatever was queued or in flight.
	 */
	protected synchronized int SendNow(byte bPacketType,byte[] data)
	{
		flushSending();
		return Send(bPacketType,data);
	}
	
	
	/**
	 * Runs on the send thread. Each message is one packet that is packed into frames, played frame
	 * by frame, and confirmed by replies through mHandoutNotifyQueue.
	 */
	protected class SendHandler extends Handler
	{
		/**
		 * The wait for a reply after each play; a null result counts as a timeout.
		 */
		private static final int ACK_WAIT_TIME=2000; //milisecond
		private static final int SEND_RETRY_TIMES=3;
		/**
		 * After packing, mPackNum becomes the context's number plus 8; if the context reports 5,
		 * the next packet starts at 13. The short cast wraps, so 32765 becomes -32763.
		 */
		private static final short PACK_NUM_ADD=8;
		
		
		private boolean mExit = false;
		private short mPackNum = 0; 
		private int mSendRetryTimes = SEND_RETRY_TIMES;
		private PackageTool mPackTool = new PackageTool();
		private IToolPack mToolPack = mPackTool;
		private IToolPackContext mToolContext = mPackTool;
		
		public void enableRetry(boolean bEnable)
		{
			if(bEnable)
			{
				mSendRetryTimes = SEND_RETRY_TIMES;
			}
			else
			{
				mSendRetryTimes = 0;
			}
		}
		
		public SendHandler(Looper loop)
		{
			super(loop);
		}
		public void Exit()
		{
			mExit = true;
			mHandoutNotifyQueue.increase(new HandoutNotify(HandoutNotify.REQ_EXIT,HandoutNotify.PARAM_INVALID,HandoutNotify.PARAM_INVALID,null));
		}
		
		/**
		 * Only the four sendable types go on; any other what returns at once.
		 */
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			byte[] data = (byte[])msg.obj;
			
			byte[] resData=null;
			byte bPacketType=0;
			int frames=0;
			int sendTimes=0;
			
			switch(msg.what)
			{
			case CommPackage.COMMPACKTYPE_CANCEL:
			case CommPackage.COMMPACKTYPE_DATA:
			case CommPackage.COMMPACKTYPE_PARAMETER:
			case CommPackage.COMMPACKTYPE_SHUTDOWN:
				break;	
			default:
				return;
			}
			

			bPacketType = (byte)msg.what;

			// Each packet resets the tool and sets the frame size and start number before packing.
			mToolContext.ResetContext();
			mToolContext.SetPackSize(mSetting.getFrameMaxLength());
			mToolContext.SetPackNum(mPackNum);
			
			frames = mToolPack.PackData(bPacketType,data);
			
			mPackNum = (short)(mToolContext.GetPackNum()+PACK_NUM_ADD);
			
			// The number has already advanced, so a packet dropped here still uses up its numbers.
			if(!isDevicePresent())
			{
				Logger.shareInstance().writeLog(LOG_FILENAME,"SendHandler - Ready send but isDevicePresent = false,return");
				return;
			}
			
		 	for(int i=0;i<frames;)
			{	
				sendTimes=0;
				// Each frame is encoded once and the same samples are replayed on every retry.
				short[] encodeData = mPlayThread.EncodeData(mToolPack.GetPackByIndex(i).getPackData());
				while(true)
				{
					// Clearing before each play means a reply left over from an earlier try or
					// packet cannot be taken as the answer to this one.
					mHandoutNotifyQueue.clear();
					//每次开始和重发时，都将媒体通道音量调到最大
					initSysMediaVolumn();
					//每次发送前都检查设备是否存在
					if(!isDevicePresent())
					{
						Logger.shareInstance().writeLog(LOG_FILENAME,"SendHandler - Sending but isDevicePresent = false,return");
						return;
					}
			
					mPlayThread.Play(encodeData,bPacketType,mToolPack.GetPackByIndex(i).getFrameNumber());
					
					if(bPacketType == CommPackage.COMMPACKTYPE_ACK  || bPacketType == CommPackage.COMMPACKTYPE_NAK)
					{
						break;
					}
					// mExit is checked after the wait, so Exit returns even when the queued
					// REQ_EXIT was consumed by flush logic.
					HandoutNotify hrd = mHandoutNotifyQueue.decrease(ACK_WAIT_TIME);
					if(mExit)
					{
						Logger.shareInstance().writeLog(LOG_FILENAME,"SendHandler - mExit is true,return");
						return;
					}
				
					if(hrd!=null)
					{
						if(hrd.GetRequest()==HandoutNotify.REQ_EXIT)
						{
							Logger.shareInstance().writeLog(LOG_FILENAME,"SendHandler - HanoutNotify.REQ_EXIT");
							return;
						}
						else if(hrd.GetRequest()==HandoutNotify.REQ_SUCC)
						{
							//发送数据时收到对应帧号的ACK,该帧发送成功
							if(bPacketType == CommPackage.COMMPACKTYPE_DATA && hrd.GetPackType()==CommPackage.COMMPACKTYPE_ACK && hrd.GetPackNum()==(short)(mToolPack.GetPackByIndex(i).getFrameNumber()+1))
							{
								// The device confirms frame n with ACK number n+1, as RecvThread
								// does in turn; frame 7 is confirmed by ACK 8.
								Logger.shareInstance().writeLog(LOG_FILENAME,"SendHandler - HanoutNotify.REQ_SUCC recv ACK");
								++i;
								break;
							}
							else if(bPacketType != CommPackage.COMMPACKTYPE_DATA && bPacketType == hrd.GetPackType())
							{
								// For PARAMETER, CANCEL and SHUTDOWN, a reply of the same type
								// confirms the frame, and its payload becomes the data for the
								// matching callback.
								resData = hrd.GetPackData();
								Logger.shareInstance().writeLog(LOG_FILENAME,"SendHandler - HanoutNotify.REQ_SUCC recv "+bPacketType);
								++i;
								break;
							}
							//最后一帧数据收到D/M回应时也视为发送成功
							else if(bPacketType == CommPackage.COMMPACKTYPE_DATA && (hrd.GetPackType()==CommPackage.COMMPACKTYPE_DATA || hrd.GetPackType()==CommPackage.COMMPACKTYPE_MESSAGE) && frames-i<=1) 
							{
								Logger.shareInstance().writeLog(LOG_FILENAME,"SendHandler - HanoutNotify.REQ_SUCC recv D/M "+hrd.GetPackType());
								++i;
								break;								
							}
						}
						else if(hrd.GetRequest()==HandoutNotify.REQ_WRITE_FAIL)
						{
							// A write failure reports ERROR_CTRL_AUDIOTRACK_WRITE and abandons the
							// packet without onSend.
							Message lsn = mListenHandler.obtainMessage(
									ListenHandler.LISTEN_CALLBACK_ONERROR,
									ERROR_CTRL_AUDIOTRACK_WRITE,0,STR_ERROR_AUDIOTRACK_WRITE);
							lsn.sendToTarget();
							Logger.shareInstance().writeLog(LOG_FILENAME,"SendHandler - HanoutNotify.REQ_WRITE_FAIL");
							return;
						}
						else
						{
							// REQ_READ_FAIL, or a reply that matches none of the cases above,
							// counts as one failed try.
							Logger.shareInstance().writeLog(LOG_FILENAME,"SendHandler - HanoutNotify.FAIL");
						}
					}
					else
					{
						Logger.shareInstance().writeLog(LOG_FILENAME,"SendHandler - mHandoutNotifyQueue.decrease null");
					}
						
					++sendTimes;
					// When the tries are used up, a null last wait reports a timeout, while a
					// reply that arrived but did not match reports ERROR_CTRL_SEND_DATA_FAIL.
					if(sendTimes>mSendRetryTimes)
					{
						if(hrd==null)
						{
							Logger.shareInstance().writeLog(LOG_FILENAME,"SendHandler - resend max times - timeout");
							Message lhm = mListenHandler.obtainMessage(
									ListenHandler.LISTEN_CALLBACK_ONERROR,
									ERROR_CTRL_SEND_DATA_TIMEOUT,0,STR_ERROR_SEND_WAIT_ACK_TIIMEOUT);
							lhm.sendToTarget();							
						}
						else
						{
							Logger.shareInstance().writeLog(LOG_FILENAME,"SendHandler - resend max times - ACK ERROR");
							Message lhm = mListenHandler.obtainMessage(
									ListenHandler.LISTEN_CALLBACK_ONERROR,
									ERROR_CTRL_SEND_DATA_FAIL,0,STR_ERROR_SEND_DEAL_ACK_ERROR);
							lhm.sendToTarget();							
						}
						return;
					}
					Logger.shareInstance().writeLog(LOG_FILENAME,"SendHandler - resend - "+sendTimes);
				}
			}
		 	
		 	// Reached only when every frame was confirmed; arg1 is the packet type.
		 	Message lhmos = mListenHandler.obtainMessage(
		 			ListenHandler.LISTEN_CALLBACK_ONSEND,(int)bPacketType,0);
		 	lhmos.sendToTarget();
		 	
		 	
		 	int lisnWhat;
		 	// DATA returns here, because its answer reaches the listener through RecvThread's
		 	// onData.
		 	switch(bPacketType)
		 	{
		 	case CommPackage.COMMPACKTYPE_CANCEL:
		 		lisnWhat = ListenHandler.LISTEN_CALLBACK_ONCANCEL;
		 		break;
		 	case CommPackage.COMMPACKTYPE_SHUTDOWN:
		 		lisnWhat = ListenHandler.LISTEN_CALLBACK_ONSHUTDOWN;
		 		break;
		 	case CommPackage.COMMPACKTYPE_PARAMETER:
		 		lisnWhat = ListenHandler.LISTEN_CALLBACK_ONPARAMETER;
		 		break;
		 	default:
		 		return;
		 	}
		 	Message lhm = mListenHandler.obtainMessage(lisnWhat,resData);
		 	lhm.sendToTarget();
		 	
		 	Logger.shareInstance().writeLog(LOG_FILENAME,"SendHandler - send to ListenHandler - "+lisnWhat);
		}
	}
	
	/**
	 * Reads decoded frames until Exit, reassembles them, wakes the sender, answers DATA frames,
	 * and forwards complete DATA and MESSAGE payloads.
	 */
	protected class RecvThread extends Thread
	{
		protected boolean mExit=false;
		
		//Setting for unpack data
		protected static final long PACK_WAIT_ALWAYSE = 0;
		/**
		 * Uses separate tools for unpacking and for packing replies, so packing an ACK or NAK
		 * never resets reassembly in progress.
		 */
		protected PackageTool mUnPackageTool = new PackageTool();
		protected PackageTool mPackageTool = new PackageTool();
		protected IToolUnPack mToolUnPack = mUnPackageTool;
		protected IToolPackContext mToolUnPackContext = mUnPackageTool;
		protected IToolPack mToolPack = mPackageTool;
		protected IToolPackContext mToolPackContext = mPackageTool;
		public void Exit()
		{
			mExit=true;
			interrupt();
		}
		
		/**
		 * Packs and plays untagged with no wait and no retry; it is used here only for ACK and NAK
		 * with no payload.
		 */
		private void SendDataWithoutACK(byte bType,short packNumber,byte[] data)
		{
			Logger.shareInstance().writeLog(LOG_FILENAME,"RecvThread SendDataWithoutACK ["+bType+"]"+"["+packNumber+"]");
			mToolPackContext.ResetContext();
			mToolPackContext.SetPackSize(mSetting.getFrameMaxLength());
			mToolPackContext.SetPackNum(packNumber);

			int packCount = mToolPack.PackData(bType,data);
			int j = 0;
		 	for(j=0;j<packCount;j++)
			{
				mPlayThread.Play(mToolPack.GetPackByIndex(j).getPackData());
			}				
		}
		
		public void run()
		{
			super.run();
			
			//Buffer for receive data
			int addResult=0;
			byte bType=0;
			short packNumber=0;
			int packLength=0;
			byte[] packData=null;
			
			byte[] resultData =null;
			CommPackage pack=null;
			
			mDecodeThread.Reset();
			do
			{
				// A null read skips to the mExit check.
				byte[]data = mDecodeThread.GetDataFromDecodeQueue(PACK_WAIT_ALWAYSE);
				if(data !=null)
				{
					pack = new CommPackage(data);
					addResult = mToolUnPack.AddPack(pack);
					bType = pack.getFrameType();
					packNumber = pack.getFrameNumber();
					packData = pack.getFrameData();
					packLength = pack.getFrameLength();
							
					// 0: 整包接收完成; -10/-11: 包未收完或重复包; 其它: 解包失败
					if(addResult == CommPackage.FRAME_SUCCESS)
					{
						resultData = mToolUnPack.UnPackData();
						Logger.shareInstance().writeLog(LOG_FILENAME,"RecvThread - FRAME_SUCCESS - "+bType);
						// The sender is woken before the listener is told, so a waiting DATA send
						// can finish its last frame on the D or M reply.
						mHandoutNotifyQueue.increase(new HandoutNotify(HandoutNotify.REQ_SUCC,bType,packNumber,resultData));
						Message lhm=null;
						if(bType == CommPackage.COMMPACKTYPE_MESSAGE)
						{
							lhm = mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONMESSAGE,resultData);
							lhm.sendToTarget();
						}
						else if(bType == CommPackage.COMMPACKTYPE_DATA)
						{
							lhm = mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONDATA,resultData);
							lhm.sendToTarget();
						}
						else
						{
							// Other complete types, such as a PARAMETER reply, reach the sender
							// only through the queue.
							Logger.shareInstance().writeLog(LOG_FILENAME,"RecvThread - FRAME_SUCCESS - ??? "+bType);
						}
					}
					else if(CommPackage.FRAME_NOT_OVER != addResult && CommPackage.FRAME_REPEAT != addResult)
					{
						// An unpack failure reports ERROR_CTRL_UNPACK and, for a DATA frame only,
						// plays a NAK numbered one past the frame.
						Logger.shareInstance().writeLog(LOG_FILENAME,"RecvThread - FRAME_FAIL "+addResult+" and SEND NAK "+(packNumber+1));
						Message lsn = mListenHandler.obtainMessage(
								ListenHandler.LISTEN_CALLBACK_ONERROR,
								ERROR_CTRL_UNPACK,0,STR_ERROR_UNPACK);
						lsn.sendToTarget();
						if(pack.getFrameType() == CommPackage.COMMPACKTYPE_DATA)
						{
							SendDataWithoutACK(CommPackage.COMMPACKTYPE_NAK,(short)(packNumber+1),null);
						}
					}
					else
					{
						Logger.shareInstance().writeLog(LOG_FILENAME,"RecvThread - FRAME_NOT_OVER or REPEAT "+addResult);
						// This REQ_SUCC can wake a waiting sender even though the message is not
						// complete. resultData holds whatever the last complete unpack left. A part
						// of a PARAMETER, CANCEL or SHUTDOWN reply wakes no one: its sender waits
						// for the whole reply.
						if(CommPackage.FRAME_REPEAT == addResult || bType == CommPackage.COMMPACKTYPE_DATA || bType == CommPackage.COMMPACKTYPE_MESSAGE)
						{
							mHandoutNotifyQueue.increase(new HandoutNotify(HandoutNotify.REQ_SUCC,bType,packNumber,resultData));
						}
						// Each DATA frame that is incomplete or repeated is ACKed with its number
						// plus one. A frame that completes a message takes the FRAME_SUCCESS
						// branch and gets no ACK.
						if(pack.getFrameType() == CommPackage.COMMPACKTYPE_DATA)
						{
							SendDataWithoutACK(CommPackage.COMMPACKTYPE_ACK,(short)(packNumber+1),null);
						}						
					}
				}
			}while(!mExit);
			// After the loop ends, REQ_EXIT wakes any sender still waiting for a reply.
			mHandoutNotifyQueue.increase(new HandoutNotify(HandoutNotify.REQ_EXIT,HandoutNotify.PARAM_INVALID,HandoutNotify.PARAM_INVALID,null));
		}
	}
		
}
