/*
 * Drives an audio-jack link through a CCommControllerEx as a process-wide singleton. Its
 * asynchronous callbacks form a state machine kept in mCommState and guarded by mWaitLock. Opening
 * and closing block: they send a handshake or shutdown, then waitfor until onParameter, onShutdown
 * or onError calls signalfor, or 15000 ms pass. Exchange and cancel return at once. Replies reach
 * the CommunicationCallBack through onSend, onData, onMessage and onCancel, while a one-shot Timer
 * reports timeouts. An exchange needs a successful open and the IDLE state. Calibration runs in
 * AudioCommAdapter, and its progress is relayed to a CalibrateParamCallback.
 */
package com.landicorp.robert.comm.api;

import android.content.Context;
import android.media.AudioManager;

import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.robert.comm.adapter.AudioCommAdapter;
import com.landicorp.robert.comm.adapter.CommAdapter;
import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.robert.comm.control.CCommController;
import com.landicorp.robert.comm.control.CCommControllerEx;
import com.landicorp.robert.comm.control.ICommDebug;
import com.landicorp.robert.comm.control.Logger;
import com.landicorp.robert.comm.link.CommPackage;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.robert.comm.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

///实现CCommController类定义的ICommControllerListener接口以处理接收到的数据、事件
///封装CCommController类，并对外提供高级操作接口，该接口适用于所有通道操作。
public class AudioJackManager extends CommunicationManagerBase implements CCommController.ICommControllerListener,CommAdapter.ICommAdapterListener<AudioCommParam>{
	private static final String libVersion = "v2.2.2.1218";
	private static final int WAIT_TIMEOUT 		= 15000;	///<等待控制器返回状态的超时时间
	private static final long CANCEL_TIMEOUT	= 8000;		///<等待取消交换的超时时间
	
	/*以下状态为类输入、控制器返回*/
	private enum CommunicationState{
		/**
		 * openDevcie moves CLOSED to OPENING and the handshake reply moves it to IDLE.
		 * exchangeData moves IDLE to SENDING, onSend moves it to RECVING, and a reply, error or
		 * timeout returns it to IDLE. cancelExchange enters CANCELING, closeDevice waits in
		 * CLOSING, and closeResource returns to CLOSED.
		 */
		STATE_CLOSED,
		STATE_OPENING,
		STATE_IDLE,
		STATE_SENDING,
		STATE_RECVING,
		STATE_CANCELING,
		STATE_CLOSING,
	}
	
	/**
	 * Set by the first getInstance call that has a non-null context; contexts passed later are
	 * ignored.
	 */
	private static AudioJackManager mManagerInstance	= null;	///<当前管理器类实例
	private Context mContext							= null;	///<当前管理器类运行上下文	
	private CCommController mCommController				= null;	///<控制器实例
	private CommunicationCallBack mCallBack				= null;	///<请求回调接口类
	/**
	 * True only while a waitfor call is pending; onParameter and onShutdown act only when it is
	 * set, and signalfor or an expired wait clears it.
	 */
	private boolean	mWaitFlag							= false;///<等待动作标示，under mWaitLock
	private Object mWaitLock							= new Object();///<等待对象锁，all is mWaitLock
	/**
	 * Set only by onParameter during OPENING. openDevcie clears it before the handshake and
	 * closeResource clears it on close. exchangeData, cancelExchange and closeDevice refuse to run
	 * while it is false.
	 */
	private boolean mOpenFlag							= false;///<打开成功标示
	/**
	 * Holds at most one pending timeout, because each launch cancels the previous Timer before
	 * creating a new one.
	 */
	private Timer mExchangeTimer						= null;///<交换定时器
	private AudioCommAdapter mAudioCommAdapter			= null;
	private CalibrateParamCallback mCalibrateCallback	= null;
	
	/**
	 * Filled by onMessage and onData while a send is still in progress, then emptied by onSend.
	 * mDataList holds only the latest reply because onData clears it before adding.
	 */
	private List<byte[]>	mMessageList	= new ArrayList<byte[]>();///<消息集合
	private List<byte[]> 	mDataList		= new ArrayList<byte[]>();///<数据集合
	
	private CommunicationMode mCommMode = CommunicationMode.MODE_DUPLEX;///<通讯模式
	private CommunicationState mCommState = CommunicationState.STATE_CLOSED;///<状态标示
	
	///错误代码定义一级
	public static final int ERROR_AUDIOJACK_SUCCESS	 			= 0 ;
	/**
	 * The three levels reuse values, for example -1 for an init failure, an unfinished exchange
	 * and a cancel that is not needed, so a code's meaning depends on which method returned it.
	 */
	public static final int ERROR_AUDIOJACK_INIT_AUDIOTRACK_FAIL= -1;///<无法初始化音频流
	public static final int ERROR_AUDIOJACK_INIT_AUDIORECORD_FAIL= -2 ;///<无法初始化音频流
	public static final int ERROR_AUDIOJACK_SHAKE_FAIL 			= -3 ;///<握手通道失败
	
	///错误代码定义二级
	public static final int ERROR_AUDIOJACK_EXCHANGE_NOT_COMPLETE	= -1;///<交换尚未完成
	public static final int ERROR_AUDIOJACK_DEVICE_NOT_OPEN			= -2;///<设备尚未打开
	public static final int ERROR_AUDIOJACK_NO_DEVICE_DETECTED		=-4;
	public static final int ERROR_AUDIOJACK_CANCEL_NOT_NEED			= -1;///<不需要取消交换
	public static final int ERROR_AUDIOJACK_BE_CANCELING			= -3;///<正在取消交换
	///错误代码定义三级
	public static final int ERROR_AUDIOJACK_DECODE_WAVE_FAIL		= 3 ;///<解码数据错误
	public static final int ERROR_AUDIOJACK_MEMORY_NOT_ENOUGH		= 4 ;///<媒体资源申请失败
	public static final int ERROR_AUDIOJACK_TIMEOUT					= 5 ;///<等待超时
	public static final int ERROR_AUDIOJACK_BYTE_FORMAT_ERROR		= 6 ;///<字节数组格式错误
	public static final int ERROR_AUDIOJACK_FRAME_FORMAT_ERROR		= 7 ;///<帧格式错误
	public static final int ERROR_AUDIOJACK_UNKNOW_ERROR			= 8 ;///<未知错误
	public static final int ERROR_AUDIOJACK_WRITE_DATA_ERROR		= 9 ;///<发送数据错误
	public static final int ERROR_AUDIOJACK_READ_DATA_ERROR			= 10;///<读取数据过程中没有数据读出
	public static final int ERROR_AUDIOJACK_EXCHANGE_STATE_ERROR	= 11;///<交换状态错误
	public static final int ERROR_AUDIOJACK_CANCEL_SUCCESS			= 12;///<取消交换成功
	public static final int ERROR_AUDIOJACK_CANCEL_FAIL				= 13;///<取消交换失败
	public static final int ERROR_AUDIOJACK_NODEVICEDETECT			= 14;///<此过程中没有检测到音频设备
	public static final int ERROR_AUDIOJACK_AUDIOFOCUSLOSS			= 15;///<此过程中音频焦点被抢占
	///错误提示详解
	public static final String STR_CANCEL_SUCCESS	= "Cancel exchange success.";///<取消交换成功提示
	public static final String STR_CANCEL_FAILURE	= "Cancel exchange failure.";///<取消交换失败提示
	
	private static final String LOG_FILENAME = "I-AudioJackManger.txt";///<日志文件名
	
	
	/**
	 * <br>Get current audio techonology version.
	 * @return
	 */
	public static String getLibVersion(){
		return libVersion;
	}
	
	/**
	 * 内部私有构造函数,实现CCommControllerEx正确实例化，并实例化音频通讯适配器
	 * @param context
	 */
	private AudioJackManager(Context context)
	{
		mContext = context;
		mCommController = new CCommControllerEx();
		mAudioCommAdapter = new AudioCommAdapter(mCommController,mContext);
		mAudioCommAdapter.registerAdapterListener(this);
	}
	/**
	 * 公共静态成员，返回AudioJackManager实例；尚未实例化且context为空时返回null
	 * @param context
	 * @return
	 */
	public static synchronized AudioJackManager getInstance(Context context) {
		if(null != mManagerInstance){
			
			return mManagerInstance;
		}else{
			if (null != context)
			{
				mManagerInstance = new AudioJackManager(context);
				return mManagerInstance;
			}
		}
		
		return null;
	}
	
	/**
	 * 重写的SDK单例模式静态方法，不需要定义context上下文，仅在客户确保已经实例化的情况下使用
	 * @return
	 */
	public static synchronized AudioJackManager getInstance() {
		if(null != mManagerInstance){
			return mManagerInstance;
		}else{
			return null;
		}
	}

	@Override
	public void onDevicePlugged() {

	}

	@Override
	public void onDeviceUnplugged() {
		
	}

	@Override
	public void onSend(byte type) {
		// Example in master/slave mode: exchangeData sets SENDING, and a reply that arrives early
		// is buffered by onData. Here the state becomes RECVING and onSendOK fires. Queued
		// messages are replayed in order, the buffered reply is delivered, and the state returns
		// to IDLE. Duplex mode also accepts IDLE.
		synchronized (mWaitLock){
			if(CommPackage.COMMPACKTYPE_DATA != type)///<只处理数据发送完成的通知
				return;
			
			if((CommunicationState.STATE_SENDING == mCommState) 
					|| ((CommunicationState.STATE_IDLE == mCommState) && (CommunicationMode.MODE_DUPLEX == mCommMode))){
				mCommState = CommunicationState.STATE_RECVING;///<修改当前状态为返回数据状态
				// With no callback the state stays RECVING and the buffers stay filled until the
				// next exchangeData clears them.
				if(null != mCallBack){
					
					Logger.shareInstance().writeLog(LOG_FILENAME, "onSend : onSendOK");
					mCallBack.onSendOK();///<通知已经完成发送
					
					if(mMessageList.size() > 0){///<向管理器层输出状态消息
						Logger.shareInstance().writeLog(LOG_FILENAME, "onSend : onProgress = " + mMessageList.size());
						for (int i = 0; i < mMessageList.size(); i++) {
							mCallBack.onProgress(mMessageList.get(i));
						}
						mMessageList.clear();
					}
					
					if(mDataList.size() > 0){///<向管理器层输出返回数据
						Logger.shareInstance().writeLog(LOG_FILENAME, "onSend : onReceive = " + mDataList.size());
						mCallBack.onReceive(mDataList.get(mDataList.size()-1));
						mDataList.clear();
						
						mCommState = CommunicationState.STATE_IDLE;///<修改当前状态为空闲状态
					}
				}///<if(null != mCallBack){
			}
		}
	}

	@Override
	public void onParameter(byte[] data) {
		synchronized (mWaitLock){
			// openDevcie holds mWaitLock from SendParameter until wait releases it, so this runs
			// only once the state is OPENING and the wait flag is set. A reply outside that window
			// is ignored.
			if(mWaitFlag && (CommunicationState.STATE_OPENING == mCommState)){	///<由于openDevcie这个方法是阻塞方法，所以需要使用事件信号技术
				
				cancelExchangeTimer();
				mOpenFlag = true;
				Logger.shareInstance().writeLog(LOG_FILENAME, "onParameter : open success");
				
				signalfor();///<发送信号
			}
		}
	}

	@Override
	public void onData(byte[] data) {
		synchronized (mWaitLock){
			// Cancelling the timer stops the timeout task from also reporting this exchange. In
			// duplex mode frames that arrive while IDLE are delivered as well.
			if((CommunicationState.STATE_RECVING == mCommState) 
					|| ((CommunicationState.STATE_IDLE == mCommState) && (CommunicationMode.MODE_DUPLEX == mCommMode))){
				
				cancelExchangeTimer();
				
				mCommState = CommunicationState.STATE_IDLE;///<修改当前状态为空闲状态
				if(null != mCallBack){
					Logger.shareInstance().writeLog(LOG_FILENAME, "onData : onReceive = " + data.length);
					
					mCallBack.onReceive(data);
				}
			}else if(CommunicationState.STATE_SENDING == mCommState){ ///<发送尚未完成时已收到数据，先缓存，待发送完成后输出
				mDataList.clear();
				mDataList.add(data);
				Logger.shareInstance().writeLog(LOG_FILENAME, "onData : sending but recv data,then add to dataList");
			}
		}
	}
	
	@Override
	public void onMessage(byte[] data) 
	{
		synchronized (mWaitLock){
			// Progress messages neither cancel the exchange timer nor change the state; they are
			// relayed, or queued for onSend while a send is pending.
			if((CommunicationState.STATE_RECVING == mCommState) 
					|| ((CommunicationState.STATE_IDLE == mCommState) && (CommunicationMode.MODE_DUPLEX == mCommMode))){
				if(null != mCallBack){
					mCallBack.onProgress(data);
				}
			}else if(CommunicationState.STATE_SENDING == mCommState){
				mMessageList.add(data);
				Logger.shareInstance().writeLog(LOG_FILENAME, "onData : sending but recv message,then add to messageList = " + mMessageList.size());
			}
		}
	}

	@Override
	public void onCancel(byte[] data) {
		synchronized (mWaitLock){
			// A cancel reply in any other state is dropped. Success is reported through onError
			// with ERROR_AUDIOJACK_CANCEL_SUCCESS.
			if(CommunicationState.STATE_CANCELING == mCommState){
				cancelExchangeTimer();
				
				mCommState = CommunicationState.STATE_IDLE;///<修改当前状态为空闲状态
				if(null != mCallBack){
					Logger.shareInstance().writeLog(LOG_FILENAME, "onCancel : onError cancel success.");
					mCallBack.onError(ERROR_AUDIOJACK_CANCEL_SUCCESS,STR_CANCEL_SUCCESS);
				}
			}
		}		
	}

	@Override
	public void onShutdown(byte[] data) {
		synchronized (mWaitLock){
			if(mWaitFlag && (CommunicationState.STATE_CLOSING == mCommState)){
				
				cancelExchangeTimer();
				mCommState = CommunicationState.STATE_CLOSED;///<修改当前状态为关闭状态
				Logger.shareInstance().writeLog(LOG_FILENAME, "onShutdown : close success");
				
				signalfor();///<发送信号
			}
		}
		
	}

	@Override
	public void onError(int code, String details) {
		synchronized (mWaitLock){
			// Without a callback no mapping happens, so even ERROR_CTRL_UNPACK falls through to
			// signalfor.
			int errCode = ERROR_AUDIOJACK_UNKNOW_ERROR;
			
			if(null != mCallBack){
				// Codes are mapped only when a callback is set, and unlisted codes stay
				// UNKNOW_ERROR. ERROR_CTRL_UNPACK returns before signalfor, so it neither changes state nor
				// wakes a waiter.
				switch(code){
				case CCommController.ERROR_CTRL_SEND_DATA_FAIL:///<发送数据失败
					errCode = ERROR_AUDIOJACK_WRITE_DATA_ERROR;
					break;
				case CCommController.ERROR_CTRL_SEND_DATA_TIMEOUT:///<等待超时
					errCode = ERROR_AUDIOJACK_TIMEOUT;
					break;
				case CCommController.ERROR_CTRL_AUDIOTRACK_WRITE:
					errCode = ERROR_AUDIOJACK_WRITE_DATA_ERROR;
					break;
				case CCommController.ERROR_CTRL_AUDIORECORD_READ:///<读数据时没有读到数据
					errCode = ERROR_AUDIOJACK_READ_DATA_ERROR;
					break;
				case CCommController.ERROR_CTRL_AUDIORECORD_INIT:
					errCode = ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
					break;
				case CCommController.ERROR_CTRL_AUDIOTRACK_INIT:
					errCode = ERROR_AUDIOJACK_EXCHANGE_NOT_COMPLETE;
					break;
				case CCommController.ERROR_CTRL_LOSSAUDIOFOCUS:///<焦点被抢占
					errCode = ERROR_AUDIOJACK_AUDIOFOCUSLOSS;
					break;
				case CCommController.ERROR_CTRL_NODEVICEDETECTED://<没有检测到音频设备
					errCode = ERROR_AUDIOJACK_NODEVICEDETECT;
					break;
				case CCommController.ERROR_CTRL_UNPACK://<忽略该错误码
					return;
				}
			}
			
			// The reset to IDLE and the report happen only after a successful open. In duplex mode
			// they happen in any state, and in master/slave mode only while sending, receiving or
			// cancelling. Otherwise the error only wakes a waiter.
			if(mOpenFlag 
					&&( (CommunicationState.STATE_RECVING == mCommState)
							|| (CommunicationState.STATE_SENDING == mCommState)
							|| ((CommunicationState.STATE_CANCELING == mCommState) && (CommunicationMode.MODE_MASTERSLAVE == mCommMode))
							|| (CommunicationMode.MODE_DUPLEX == mCommMode))){
				
				cancelExchangeTimer();
				
				mCommState = CommunicationState.STATE_IDLE;///<修改当前状态为空闲状态
				if(null != mCallBack){
					mCallBack.onError(errCode,details);
				}
			}
			
			// Waking here lets a blocked openDevcie or closeDevice return early. For openDevcie
			// mOpenFlag is still false, so it returns ERROR_AUDIOJACK_SHAKE_FAIL.
			signalfor();///<发送信号
		}
	}
	
	/**
	 * 封装的循环超时等待方法
	 * @param timeout 超时时间
	 * @return 是否超时:true->未超时;false->已超时;
	 */
	protected boolean waitfor(long timeout)
	{
		synchronized (mWaitLock) {
			
			mWaitFlag = true;
			
			// Elapsed time is measured from this first timestamp, while each later wait call again
			// asks for the full timeout, and false is returned once the elapsed time reaches
			// timeout.
			long begin = System.currentTimeMillis();
			long end = begin;
			
			do {
				
				try {
					// wait releases mWaitLock so controller callbacks can enter and call
					// signalfor; the instance monitor held by the synchronized callers stays held.
					mWaitLock.wait(timeout);
					
					end = System.currentTimeMillis();
					
					if(end-begin < timeout)	///<防止虚假唤醒
					{
						if(mWaitFlag){	///<说明没有响应，继续等待
							continue;
						}else{			///<说明已收到信号
							break;
						}
					}else{
						mWaitFlag = false;
						return false;
					}
				} catch (InterruptedException e) {
					
					// After an interrupt is logged, the loop keeps waiting while the flag is still
					// set.
					e.printStackTrace();
				}
			} while (mWaitFlag);
			
			return true;
		}
	}
	
	/**
	 * 封装的唤醒等待锁的方法
	 */
	protected void signalfor(){
	
		synchronized (mWaitLock) {
			mWaitFlag = false;
			// notify wakes one thread; the blocking public callers are synchronized on the
			// instance, so at most one of them waits at a time.
			mWaitLock.notify();
		}
	}
	
	/**
	 * 开启交换定时器，对交换操作做超时监控。
	 * @param task 超时监控到TimerTask
	 * @param timeout 超时时间
	 */
	protected void launchExchangeTimer(TimerTask task, long timeout){
		
		synchronized (mWaitLock) {
			// A null task or a timeout of zero or less schedules nothing. Callers cancel the old
			// timer first, so that exchange then runs without a timeout.
			if((null != task) && (timeout > 0)){
				
				if(null != mExchangeTimer){
					mExchangeTimer.cancel();
				}
				
				// The true argument makes the Timer thread a daemon, so a pending timeout does not
				// keep the process running.
				mExchangeTimer = new Timer("Robert.AudioJackManager.Exchange.Timer", true);
				mExchangeTimer.schedule(task, timeout);
			}
		}
	}
	
	/**
	 * 取消超时监控
	 */
	protected void cancelExchangeTimer(){
		
		synchronized (mWaitLock) {
			if(null != mExchangeTimer){
				mExchangeTimer.cancel();
				mExchangeTimer = null;
			}
		}
	}
	
	/**
	 * 实现阻塞打开通讯设备
	 * @param identifier
	 * 通讯地址
	 * @param param
	 * 通讯参数
	 * @param cb
	 * 回调函数
	 * @param mode
	 * 通讯模式：双工、Client/Server
	 * @return 打开错误标示
	 */
	public synchronized int openDevcie(String identifier, CommParameter param, CommunicationCallBack cb, CommunicationMode mode){
		
		// Returns before touching the controller when AudioManager reports no wired headset.
		if(!isConnected()){///<添加无设备插入的判断
			return ERROR_AUDIOJACK_NO_DEVICE_DETECTED;
		}
		
		AudioCommParam acp = null;
		if(null != param){
			acp = param.getAudioCommParam();
		}
		
		int iRet = 0;
		
		// A null param passes a null AudioCommParam to Open. AUDIOTRACK_INIT maps to -1, and any
		// other nonzero code maps to -2.
		if ((iRet = mCommController.Open(acp, mContext, this)) != 0)
		{
			switch(iRet){
			case CCommController.ERROR_CTRL_AUDIORECORD_INIT:
				return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
			case CCommController.ERROR_CTRL_AUDIOTRACK_INIT:
				return ERROR_AUDIOJACK_EXCHANGE_NOT_COMPLETE;
			}
			return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;

		}
		
		synchronized (mWaitLock){
			mCallBack = cb;
			
			mCommMode = mode;
			
			cancelExchangeTimer();
			
			mOpenFlag = false;
			// The handshake is sent while mWaitLock is held, so its reply cannot be handled before
			// the state and wait flag are in place.
			if(mCommController.SendParameter() != 0)
			{	
				closeResource();
				return ERROR_AUDIOJACK_SHAKE_FAIL;
			}
			mCommState = CommunicationState.STATE_OPENING;///<修改当前状态为等待打开状态
			
			// Blocks for up to WAIT_TIMEOUT (15000 ms) while holding this instance's monitor.
			if(!waitfor(WAIT_TIMEOUT))
			{
				Logger.shareInstance().writeLog(LOG_FILENAME, "openDevice waitfor timeout...");
			}
			// mOpenFlag decides the result, not waitfor's return value, so a reply signalled just
			// as the timeout expires still counts as success.
			if(mOpenFlag)//以完成工作
			{
				///<修改当前状态为空闲状态
				mCommState = CommunicationState.STATE_IDLE;
				return ERROR_AUDIOJACK_SUCCESS;
			}
			else
			{
				closeResource();
				return ERROR_AUDIOJACK_SHAKE_FAIL;
			}
		}
	}
	
	@Override
	public synchronized int exchangeData(List<Byte> data, long timeout,
			CommunicationCallBack cb) {
		
		synchronized (mWaitLock){
			// Checks run in order: device not open, no headset, then any state other than IDLE,
			// which means an exchange or cancel is still running.
			if(!mCommController.isOpened() || !mOpenFlag){
				return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
			}
			
			if(!isConnected()){///<添加无设备插入的判断(Send_Data)
				return ERROR_AUDIOJACK_NO_DEVICE_DETECTED;
			}
			
			if(CommunicationState.STATE_IDLE != mCommState){
				return ERROR_AUDIOJACK_EXCHANGE_NOT_COMPLETE;
			}
			
			mCallBack = cb;
			
			cancelExchangeTimer();
			
			// Messages and replies buffered by an earlier exchange are dropped before this send.
			mDataList.clear();
			mMessageList.clear();

			
		
				if (mCommController.SendData(StringUtil.ByteList2byteArray(data)) == 0)
				{
					mCommState = CommunicationState.STATE_SENDING;///<修改当前状态为数据交换状态
					
					// Reports only in master/slave mode and only if no reply has moved the state
					// back to IDLE; in duplex mode expiry does nothing. Example: with timeout 5000
					// and no reply, after 5000 ms it flushes the sender, sets IDLE and calls
					// onTimeout.
					launchExchangeTimer(new TimerTask() {
						@Override
						public void run() {
							synchronized (mWaitLock) {
								if(((CommunicationState.STATE_RECVING == mCommState)
										|| (CommunicationState.STATE_SENDING == mCommState))
												&& (CommunicationMode.MODE_MASTERSLAVE == mCommMode)){
									
									mCommController.flushSending();
									
									mCommState = CommunicationState.STATE_IDLE;///<修改当前状态为空闲状态
									if(null != mCallBack){
										mCallBack.onTimeout();
									}
								}
							}
						}
					}, timeout);
					
					return ERROR_AUDIOJACK_SUCCESS;
				}
				else
				{
					///<请求端需要处理的错误
					Logger.shareInstance().writeLog(LOG_FILENAME, "SendData Fail...");
					return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
				}
			
			
		}
	}

	@Override
	public synchronized int cancelExchange() {
		
		synchronized (mWaitLock){
			if(!mCommController.isOpened() || !mOpenFlag){
				return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
			}
			
			if(!isConnected()){///<添加无设备插入的判断
				return ERROR_AUDIOJACK_NO_DEVICE_DETECTED;
			}
			
			// Any other state, IDLE included, goes on to send a cancel, and the exchange timer is
			// replaced by the cancel timer.
			if(CommunicationState.STATE_CANCELING == mCommState){
				return ERROR_AUDIOJACK_BE_CANCELING;
			}
			
			cancelExchangeTimer();
			
			if(mCommController.SendCancel() == 0)
			{
				mCommState = CommunicationState.STATE_CANCELING;///<修改当前状态为取消中状态
				
				// If no cancel reply arrives within CANCEL_TIMEOUT (8000 ms), the sender is
				// flushed, the state returns to IDLE and onError reports
				// ERROR_AUDIOJACK_CANCEL_FAIL.
				launchExchangeTimer(new TimerTask() {
					@Override
					public void run() {
						synchronized (mWaitLock) {
							if(CommunicationState.STATE_CANCELING == mCommState){
								
								mCommController.flushSending();
								
								mCommState = CommunicationState.STATE_IDLE;///<修改当前状态为空闲状态
								
								if(null != mCallBack){
									mCallBack.onError(ERROR_AUDIOJACK_CANCEL_FAIL,STR_CANCEL_FAILURE);
								}
							}
						}
					}
				}, CANCEL_TIMEOUT);
				
				return ERROR_AUDIOJACK_SUCCESS;
			}
			else
			{
				///<请求端需要处理的错误
				Logger.shareInstance().writeLog(LOG_FILENAME, "SendCancel Fail...");
				return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
			}
		}
	}

	@Override
	public synchronized void closeDevice() {
		synchronized (mWaitLock){
			// The shutdown result is not checked. The wait ends on onShutdown, onError or the
			// 15000 ms timeout, and resources are released afterwards in every case.
			if(mCommController.isOpened() && mOpenFlag)
			{
				cancelExchangeTimer();
				mCommController.SendShutDown();
				mCommState = CommunicationState.STATE_CLOSING;///<修改当前状态为等待关闭状态

				if(!waitfor(WAIT_TIMEOUT))
				{
					Logger.shareInstance().writeLog(LOG_FILENAME, "closeDevice waitfor timeout...");
				}
			}
			
			closeResource();
		}
	}
	
	@Override
	public synchronized void closeResource() {
		// Can be called in any state, even before an open, and leaves the manager CLOSED with
		// mOpenFlag false.
		mCommController.Close();
		cancelExchangeTimer();
		
		synchronized (mWaitLock) {
			mOpenFlag = false;
			mCommState = CommunicationState.STATE_CLOSED;///<修改当前状态为关闭状态
		}
	}
	
	public synchronized void closeAudioResource(){
		closeResource();
	}
	
	public synchronized ICommDebug getDebugCtrl(){
		return Logger.shareInstance();
	}
	
	@Override
	public synchronized boolean calibrateCommParameter(String identifiers, CalibrateParamCallback cpcb) {
		
		if(null == cpcb){
			return false;
		}
		
		// mCalibrateCallback is not cleared here or in stopCalibrate, so it keeps receiving
		// whatever the adapter reports.
		mCalibrateCallback = cpcb;///<外部传入指定Callback
		
		return mAudioCommAdapter.startAdapt();
	}
	@Override
	public synchronized void stopCalibrate() {
		mAudioCommAdapter.stopAdapt();
	}


	@Override
	public synchronized int openDevice(String identifiers) {
		
		// Resolves to the two-argument openDevcie, so the device opens in master/slave mode with
		// no callback.
		return openDevcie(identifiers, null);
	}
	

	//以下为自学习回调函数
	// Not synchronized: the adapter calls them holding its own lock, which stopCalibrate and
	// calibrateCommParameter take while holding this instance's.
	@Override
	public void onProgress(double rate) {
		if(null != mCalibrateCallback){
			mCalibrateCallback.onProgress(rate);
		}
	}

	@Override
	public void onInformation(String info, AudioCommParam acp) {
		if(null != mCalibrateCallback){
			mCalibrateCallback.onInformation(info);
		}
	}

	@Override
	public void onComplete(int flag, AudioCommParam acp) {
		
		if(null != mCalibrateCallback){
			// The CommParameter constructor clones acp, so the callback receives its own copy of
			// the calibrated parameters.
			mCalibrateCallback.onComplete(flag,new CommParameter(acp, CommParameter.CommParamType.TYPE_AUDIOJACK));
		}
	}

	@Override
	public int openDeviceWithSetpin(String identifier, String pinCode,
			CommunicationCallBack cb) {
		return 0;
	}

	@Override
	public int openDeviceWithSetpin(String identifiers, String pinCode,
			CommunicationCallBack cb, CommunicationMode mode) {
		return 0;
	}

	@Override
	public int openDevcie(String identifier, CommParameter param) {
		return openDevcie(identifier, param, null, CommunicationMode.MODE_MASTERSLAVE);
	}

	@Override
	public int openDevice(String identifier, CommunicationCallBack cb) {
		return openDevcie(identifier, null, cb, CommunicationMode.MODE_DUPLEX);
	}

	@Override
	public synchronized int openDevice(String identifiers, CommunicationCallBack cb,
			CommunicationMode mode) {
		return openDevcie(identifiers, null, cb, mode);
	}

	@Override
	public void downLoad(String path, DownloadCallback dlCB) {

	}

	@Override
	public synchronized int exchangeData(List<Byte> data, long timeout) {
		// Reuses the callback stored by the last open or exchange.
		return exchangeData(data, timeout, mCallBack);
	}

	@Override
	public boolean isConnected() {
		// Without a context this returns false; otherwise the system AudioManager's wired-headset
		// state is the result.
		if (mContext != null){
			AudioManager mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);	
		    return mAudioManager.isWiredHeadsetOn();
		}
		return false;
	}

	
}
