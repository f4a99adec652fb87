/*
 * Searches for audio link settings that let the controller exchange data with a device. A daemon
 * worker thread walks every audio source, receive baud rate and voltage. For each combination it
 * opens the controller at the first sample frequency that works, probes the device with a
 * parameter request, then exchanges random test data at three frame lengths and scores each run by
 * its success rate. After each request the worker blocks on mWaitLock until a controller callback,
 * release or a timeout wakes it. Progress, information and the result go as messages to a Handler
 * on its own HandlerThread, which forwards them to the listener; register a listener before
 * startAdapt, and call stopAdapt to end a run.
 */
package com.landicorp.robert.comm.adapter;

import android.content.Context;
import android.media.MediaRecorder.AudioSource;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.landicorp.robert.comm.control.CCommController;
import com.landicorp.robert.comm.control.CCommControllerEx;
import com.landicorp.robert.comm.control.Logger;
import com.landicorp.robert.comm.setting.AudioCommParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

/**
 * 音频设备适配器
 * */
public class AudioCommAdapter extends CommAdapter<AudioCommParam> implements CCommController.ICommControllerListener {
	
	/**
	 * 测试交换参数
	 * */
	private class TestParam implements Cloneable{
		/**
		 * Counts for one frame-length test: attempts, successes and their ratio, which becomes the
		 * key of the clone stored in mTestParamMap.
		 */
		public int mTestSuccessCount;
		public int mTestTotalCount;
		public double mTestSuccessRate;
		/**
		 * During a test this points at the shared mCommParam, which later combinations overwrite,
		 * so only clones are ever stored.
		 */
		public AudioCommParam mAudioCommParam;
		
		public TestParam() {
			mTestSuccessCount = 0;
			mTestTotalCount = 0;
			mTestSuccessRate = 0;
			mAudioCommParam = new AudioCommParam();
		}
		
		public String toString() {
			String st = super.toString();
			st += " { successCount = " + mTestSuccessCount 
				+ " totalCount = " + mTestTotalCount
				+ " successRate = " + mTestSuccessRate;
			if (mAudioCommParam != null) {
				st += mAudioCommParam.toString();
			}
			st += " } ";
			return st;
		}
		
		/**
		 * Copies the counts and deep-copies the audio parameters, so a stored result keeps the
		 * settings it was tested with after the shared object changes; if cloning throws, it logs
		 * and returns null.
		 */
		public TestParam clone() {
			TestParam tp = null;
			try {
				tp = (TestParam) super.clone();
				if (mAudioCommParam != null) {
					tp.mAudioCommParam = mAudioCommParam.clone();
				} else {
					tp.mAudioCommParam = null;
				}
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				Logger.shareInstance().writeLog(LOG_FILENAME, "TestParam clone throw CloneNotSupportedException : " + e.getMessage());
			}
			return tp;
		}
		
		/**
		 * Limits for tryExchangeDataTest: judging starts after 10 attempts, at most 50 attempts
		 * count, and 3 attempts with no success end the test.
		 */
		public static final int TEST_TOTAL_MIN_COUNT = 10;
		public static final int TEST_TOTAL_MAX_COUNT = 50;
		public static final int TEST_FAILURE_CONTINUOUS_COUNT = 3;
		/**
		 * A float literal widened to double, so the threshold sits just below 0.9 and 45/50 = 0.9
		 * passes.
		 */
		public static final double TEST_SUCCESS_RATE = 0.9f;
	}
	
	/**
	 * 串口通讯控制器
	 * */
	protected CCommController mController = null;
	
	/**
	 * 上下文
	 * */
	protected Context mContext = null;
	
	/**
	 * 适配回调监听器
	 * */
	protected ICommAdapterListener<AudioCommParam> mCommAdapterListener = null;
	
	/**
	 * 适配线程
	 * */
	protected CommAdaptThread mCommAdaptThread = null;
	
	/**
	 * 适配回调Handler
	 * */
	protected CommAdaptListenHandler mCommAdaptListenHandler = null;
	// The handler of the run that stopAdapt ended; what it still holds is not reported.
	protected CommAdaptListenHandler mStoppedHandler = null;
	/**
	 * Runs the looper of mCommAdaptListenHandler; each initialize makes a new one and release
	 * quits it.
	 */
	protected HandlerThread mCommAdaptListenHandlerThread = null;
	
	/**
	 * 测试任务锁
	 * */
	protected Object mTestTaskLock = new Object();
	
	/**
	 * 中止标识，当mInterrupted为true时任何适配过程都将中止
	 * */
	protected boolean mInterrupted;
	
	/**
	 * 记录测试期间最后出现的错误
	 * */
	protected int mLastError = 0;
	
	/**
	 * 当前音频参数
	 * */
	protected AudioCommParam mCommParam;

	/**
	 * 测试结果的音频参数表，以测试成功率排序
	 * */
	protected TreeMap<Double, TestParam> mTestParamMap;
	
	/**
	 * 交换数据
	 * */
	protected static final short TEST_EXCHANGE_SIZE_MAX = 512;
	protected static final short TEST_BAUDRATE_STANDARD = 3675;
	/**
	 * Frame lengths 512, 256 and 128, tried in that order; every exchange passes the whole
	 * 512-byte mTestExchangeData array to SendData while the frame length is set in the
	 * parameters.
	 */
	protected List<Integer> mTestExchangeSizeList;
	protected byte[] mTestExchangeData;
	
	/**
	 * 音频输出频率表
	 * */
	protected List<Integer> mSampleFrequencyList;
	
	/**
	 * 接收波特率表
	 * */
	protected List<Integer> mRecvBaudRateList;
	
	/**
	 * 电压表
	 * */
	protected List<Integer> mVoltageList;
	
	/**
	 * 波形表
	 * */
	protected List<Integer> mWaveList;
	
	/**
	 * 音源表
	 * */
	protected List<Integer> mAudioSourceList;
	
	/**
	 * 测试进度
	 * */
	protected int mCurrentTestProgress;
	/**
	 * Denominator for progress reports; mCurrentTestProgress grows by one per frame length tested.
	 */
	protected int mTotalTestProgress;
	
	/**
	 * 适配监听回调Handler，处理适配过程回调信息
	 * */
	protected class CommAdaptListenHandler extends Handler {
		//消息类型
		public static final int HANDLER_WHAT_PROGRESS = 0;
		/**
		 * PROGRESS carries current and total in arg1 and arg2, INFO a two-item list of text and
		 * parameters, COMPLETE the result code in arg1 and the parameters in obj.
		 */
		public static final int HANDLER_WHAT_INFO = 1;
		public static final int HANDLER_WHAT_COMPLETE = 2;
		public CommAdaptListenHandler(Looper loop) {
			super(loop);
		}
		public void SendMessageForProgress(int currProgress, int totalProgress) {
			Message msg = obtainMessage(HANDLER_WHAT_PROGRESS, currProgress, totalProgress);
			msg.sendToTarget();
		}
		public void SendMessageForInfo(String info, AudioCommParam cp) {
			//执行从硬件反馈的信息，向外提供硬件信息
			List<Object> array = new ArrayList<Object>(2);
			array.add(info);
			array.add(cp);
			Message msg = obtainMessage(HANDLER_WHAT_INFO, array);
			msg.sendToTarget();
		}
		public void SendMessageForComplete(int result, AudioCommParam cp) {
			//执行完成回调
			Message msg = obtainMessage(HANDLER_WHAT_COMPLETE, result, 0, cp);
			msg.sendToTarget();
		}
		
		/**
		 * Runs on the HandlerThread under the adapter's monitor, so it sees a listener change or a
		 * stopAdapt; messages are dropped when no listener is set or when this handler belongs to
		 * a stopped run.
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			synchronized (AudioCommAdapter.this) {
				if (mCommAdapterListener == null || this == mStoppedHandler) {
					return;
				}
				switch (msg.what) {
				case HANDLER_WHAT_PROGRESS: {
					// Example: 3 of 109 gives about 0.028; a ratio above 1 is logged and clamped
					// to 1.
					double rate = (double) msg.arg1 / (double) msg.arg2;
					if (rate > 1.0) {
						Logger.shareInstance().writeLog(LOG_FILENAME, "CommAdaptListenHandler : HANDLER_WHAT_PROGRESS rate error = " + rate);
						rate = 1.0f;
					}
					mCommAdapterListener.onProgress(rate);
				} break;
				case HANDLER_WHAT_INFO: {
					try {
						// Index 0 is the text and index 1 the parameter snapshot; a bad cast or
						// index is only logged.
						List<Object> array = (List<Object>) msg.obj;
						if (array != null) {
							String info = (String) array.get(0);
							AudioCommParam param = (AudioCommParam) array.get(1);
							mCommAdapterListener.onInformation(info, param);
						}
					} catch (Exception e) {
						Logger.shareInstance().writeLog(LOG_FILENAME, "CommAdaptListenHandler : HANDLER_WHAT_INFO Exception = " + e.getMessage());
					}
					} break;
				case HANDLER_WHAT_COMPLETE:
					try {
						AudioCommParam param = (AudioCommParam) msg.obj;
						mCommAdapterListener.onComplete(msg.arg1, param);
					} catch (Exception e) {
						Logger.shareInstance().writeLog(LOG_FILENAME, "CommAdaptListenHandler : HANDLER_WHAT_COMPLETE Exception = " + e.getMessage());
					}
					break;
				}
			}
		}
	}
	
	/**
	 * 串口适配线程
	 * */
	protected class CommAdaptThread extends Thread {
		/**
		 * Holding mTestTaskLock for the whole search keeps two workers from overlapping when a new
		 * run starts while an old worker is still finishing.
		 */
		public void run() {
			super.run();
			synchronized (mTestTaskLock) {
				int iRet = overallTestTask();
				switch (iRet) {
					case  0:{
							// The ascending TreeMap is keyed by success rate, so lastKey is the
							// best rate. A return of 0 always follows a put, and passing entries
							// score at least 45/50 = 0.9 while failing ones score at most 44/50 =
							// 0.88, so the best entry is a passing one.
							TestParam tp = mTestParamMap.get(mTestParamMap.lastKey());
							mCommAdaptListenHandler.SendMessageForProgress(mTotalTestProgress, mTotalTestProgress);
							mCommAdaptListenHandler.SendMessageForComplete(0, tp.mAudioCommParam);
						}break;
					case -1:{
							// A failure (-1) or interruption (-2) reports fresh default parameters
							// rather than any tested ones.
							mCommAdaptListenHandler.SendMessageForComplete(-1, new AudioCommParam());
						}break;
					case -2: {
							mCommAdaptListenHandler.SendMessageForComplete(-2, new AudioCommParam());
						}break;
					default:{
							Logger.shareInstance().writeLog(LOG_FILENAME, "CommAdaptThread : overallTestTask return unknow code : "
									+ iRet);
						}break;
				} //end switch()
				// A stopAdapt gives up this lock while it waits in release for the notice below, and
				// cleans up itself.
				synchronized (AudioCommAdapter.this) {
					// A run that ends by itself cleans up here; after stopAdapt, mInterrupted is
					// already true and the stopping thread does the release.
					if (!mInterrupted) {
						release();
					}
					AudioCommAdapter.this.notifyAll();
				}
			} //end sync()
		} //end run()
	}
	
	/**
	 * 构造函数
	 * */
	public AudioCommAdapter(CCommController controller, Context context) {
		// Builds empty tables that initTestEnvironment fills; a null context is rejected with
		// IllegalArgumentException, and a null controller is replaced by a CCommControllerEx.
		mCommParam = new AudioCommParam();
		mTestParamMap = new TreeMap<Double, AudioCommAdapter.TestParam>();
		mTestExchangeData = new byte[TEST_EXCHANGE_SIZE_MAX];
		mTestExchangeSizeList = new ArrayList<Integer>();
		mSampleFrequencyList = new ArrayList<Integer>();
		mRecvBaudRateList = new ArrayList<Integer>();
		mVoltageList = new ArrayList<Integer>();
		mWaveList = new ArrayList<Integer>();
		mAudioSourceList = new ArrayList<Integer>();
		mCommParam = new AudioCommParam();
		mCurrentTestProgress = 0;
		mTotalTestProgress = 0;
		mInterrupted = false;
		mLastError = 0;
		mController = controller;
		mContext = context;
		if (mContext == null) {
			throw new IllegalArgumentException("AudioCommAdapter : constructor arguments are invalid ; context = " + context);
		}
		if (mController == null) {
			mController = new CCommControllerEx();
		}
		//参数表初始化
		initTestEnvironment();
	}
	
	/**
	 * 初始化测试环境，设置测试用参数范围
	 * */
	protected void initTestEnvironment() {
		//生成测试交换数据
		Random random = new Random(System.currentTimeMillis());
		// Seeded from the current time, so each adapter gets a different payload.
		random.nextBytes(mTestExchangeData);
		//交换数据大小
		mTestExchangeSizeList.clear();
		mTestExchangeSizeList.add((int)TEST_EXCHANGE_SIZE_MAX);
		mTestExchangeSizeList.add((int)TEST_EXCHANGE_SIZE_MAX/2);
		mTestExchangeSizeList.add((int)TEST_EXCHANGE_SIZE_MAX/4);
		//采样频率
		mSampleFrequencyList.add(44100);
		mSampleFrequencyList.add(48000);
		mSampleFrequencyList.add(22050);
		mSampleFrequencyList.add(96000);
		mSampleFrequencyList.add(11025);
		mSampleFrequencyList.add(192000);
		mSampleFrequencyList.add(8000);
		mSampleFrequencyList.add(50000);
		mSampleFrequencyList.add(32000);
		mSampleFrequencyList.add(47250);
		mSampleFrequencyList.add(50400);
		mSampleFrequencyList.add(2822400);
		//波特率
		mRecvBaudRateList.add((int)TEST_BAUDRATE_STANDARD);
		mRecvBaudRateList.add((int)TEST_BAUDRATE_STANDARD/2);
		mRecvBaudRateList.add((int)TEST_BAUDRATE_STANDARD/4);
		//电压
		mVoltageList.add(1500);
		mVoltageList.add(3300);
		mVoltageList.add(500);
		mVoltageList.add(150);
		mVoltageList.add(50);
		mVoltageList.add(15);
		//音源
		mAudioSourceList.add(AudioSource.MIC);
		mAudioSourceList.add(AudioSource.VOICE_RECOGNITION);
		//进度
		mCurrentTestProgress = 0;
		// 3 frame lengths × 3 baud rates × 6 voltages × 2 sources + 1 = 109. At most 108 steps are
		// reported during the search, so the ratio stays below 1 until the worker posts 109 of 109
		// on success; the sample frequencies tried in tryOpen add no steps.
		mTotalTestProgress = mTestExchangeSizeList.size() 
				* mRecvBaudRateList.size()
				* mVoltageList.size()
				* mAudioSourceList.size() 
				+ 1 ;
	}
	
	/**
	 * 注册适配回调监听器
	 * */
	@Override
	public synchronized boolean registerAdapterListener(
			ICommAdapterListener<AudioCommParam> lsn) {
		// The listener cannot be replaced while a worker is alive.
		if (mCommAdaptThread != null && mCommAdaptThread.isAlive()) {
			return false;
		}
		mCommAdapterListener = lsn;
		return true;
	}
	
	/**
	 * 开始适配，通过串口回调信息
	 * */
	@Override
	public synchronized boolean startAdapt() {
		// Fails without a listener, while a worker is alive, or without a controller and context;
		// otherwise initialize starts the threads and this returns at once.
		if (mCommAdapterListener == null) {
			return false;
		}
		if (mCommAdaptThread != null && mCommAdaptThread.isAlive()) {
			return false;
		}
		if (mController == null || mContext == null) {
			return false;
		}
		initialize();
		return true;
	}

	/**
	 * 立即停止所有适配过程
	 * */
	@Override
	public synchronized void stopAdapt() {
		// Marks this run's handler so its queued messages, including a pending complete, are not
		// delivered; release then interrupts the worker and waits for it.
		mStoppedHandler = mCommAdaptListenHandler;
		release();
	}

	/**
	 * 初始化适配运行环境
	 * */
	protected synchronized void initialize() {
		// Clears the interrupt flag, old results and progress before any thread starts.
		mInterrupted = false;
		mTestParamMap.clear();
		mCurrentTestProgress = 0;
		// The handler thread starts first, because getLooper blocks until its looper exists and
		// the worker posts through mCommAdaptListenHandler from its first step.
		mCommAdaptListenHandlerThread = new HandlerThread("Robert.AudioCommAdapter.CommAdaptListenHandlerThread");
		mCommAdaptListenHandlerThread.setDaemon(true);
		mCommAdaptListenHandlerThread.start();
		mCommAdaptListenHandler = new CommAdaptListenHandler(mCommAdaptListenHandlerThread.getLooper());
		mCommAdaptThread = new CommAdaptThread();
		mCommAdaptThread.setDaemon(true);
		mCommAdaptThread.start();
	}
	
	/**
	 * 释放资源
	 * */
	protected synchronized void release() {
		// Setting mInterrupted makes the test loops return -2 at their next check; signalfor wakes
		// a worker blocked in waitfor so it reaches that check without waiting out the timeout.
		mInterrupted = true;
		signalfor();
		if (mCommAdaptListenHandlerThread != null) {
			// quitSafely lets messages already due be handled, then stops the looper; later posts
			// are not delivered.
			mCommAdaptListenHandlerThread.getLooper().quitSafely();
			mCommAdaptListenHandlerThread = null;
		}
		if (mCommAdaptThread != null) {
			// run() calls release() on the adapt thread itself, and a thread cannot wait for itself,
			// so the wait is skipped there. From other threads it waits at most 20 s for run() to
			// notify, giving up this lock meanwhile.
			if (Thread.currentThread().getId() != mCommAdaptThread.getId()
					&& mCommAdaptThread.isAlive()) {
				try {
					wait(20000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			mCommAdaptThread = null;
		}
		// The worker reads its best entry before it calls release, so clearing here does not lose
		// a result it reports.
		if (mTestParamMap != null) {
			mTestParamMap.clear();
		}
	}
	
	/**
	 * 尝试唤醒根据当前设定参数音频是否可用
	 * */
	protected int tryOpen(AudioCommParam acp) {
		// Tries each of the 12 sample frequencies in list order for both playback and recording.
		// It returns 0 at the first one Open accepts, -1 when none does, or -2 if interrupted
		// between tries; messages carry clones because acp keeps changing.
		int iRet = 0;
		mController.EnableRetry(true);
		for (Integer sf : mSampleFrequencyList) {
			if (mInterrupted) {
				return -2;
			}
			acp.XCP_setPlaySampleFrequency(sf);
			acp.XCP_setRecordSampleFrequency(sf);
			mCommAdaptListenHandler.SendMessageForInfo("Try open controller.", acp.clone());
			iRet = mController.Open(acp, mContext, this);
			if (iRet == 0) {
				mCommAdaptListenHandler.SendMessageForInfo("Open controller success.", acp.clone());
				return 0;
			}
		}
		//尝试打开控制器失败
		mCommAdaptListenHandler.SendMessageForInfo("Open controller failure.", acp.clone());
		return -1;
	}

	private static final String LOG_FILENAME = "I-AudioCommAdapter.txt";
	
	/**
	 * mWaitFlag is true while the worker waits in waitfor; callbacks set mParamFlag or mDataFlag
	 * only while it is true, and signalfor clears it to end the wait. All of these fields are
	 * guarded by mWaitLock.
	 */
	private boolean mWaitFlag = false;
	private Object mWaitLock = new Object();
	private boolean mParamFlag = false;
	private boolean mDataFlag = false;
	private static final int WAIT_TIMEOUT = 10000;
	/**
	 * Returns true when signalfor clears mWaitFlag, or clears the flag and returns false once
	 * timeout ms have passed since the start. Callers already hold mWaitLock; wait releases it
	 * fully, so callbacks can get in.
	 */
	protected boolean waitfor(long timeout) {
		long begin = 0, end = 0;
		synchronized (mWaitLock) {
			mWaitFlag = true;
			begin = System.currentTimeMillis();
			end = begin;
			do {
				try {
					mWaitLock.wait(timeout);
					end = System.currentTimeMillis();
					// A wake before the deadline with the flag still set waits again for a full
					// timeout: with 10000 ms, a wake at 3000 ms leads to a second wait that ends
					// no later than 13000 ms and then returns false.
					if (end - begin < timeout) {
						continue;
					}
					mWaitFlag = false;
					return false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (mWaitFlag == true);
			return true;
		}
	}
	
	/**
	 * Called by the callbacks and by release; notify wakes the one worker that may be waiting.
	 */
	protected void signalfor() {
		synchronized (mWaitLock) {
			mWaitFlag = false;
			mWaitLock.notify();
		}
	}
	
	/**
	 * Clears reply flags and the last error before each request, so a reply or error left from an
	 * earlier request is not counted.
	 */
	private void resetTryParam() {
		mParamFlag = false;
		mDataFlag = false;
		mLastError = 0;
	}
	
	/**
	 * 尝试检测设备接入
	 * */
	protected int tryOpenDevice(AudioCommParam acp) {
		// The lock is held from before SendParameter until waitfor, so an early reply blocks in
		// onParameter until mWaitFlag is set and the lock is released, and is not lost.
		synchronized (mWaitLock) {
			mCommAdaptListenHandler.SendMessageForInfo("Try open device.", acp.clone());
			if (!mController.isOpened()) {
				Logger.shareInstance().writeLog(LOG_FILENAME, "tryOpenDevice is not opened...");
				return -1;
			}
			if (mInterrupted) {
				return -2;
			}
			resetTryParam();
			int iRet = mController.SendParameter();
			if (iRet != 0) {
				// No device detected is logged and stops the task like an interrupt.
				if (iRet == CCommController.ERROR_CTRL_NODEVICEDETECTED) {
					Logger.shareInstance().writeLog(LOG_FILENAME, "tryOpenDevice SendParameter fail, because of NODEVICEDETECTED.");
					return -2;
				} else {
					Logger.shareInstance().writeLog(LOG_FILENAME, "tryOpenDevice SendParameter fail...");
					return -1;
				}
			}
			// A timeout is only logged; mParamFlag is still false then, as it is after an onError
			// wake, so the result is -1.
			if (waitfor(WAIT_TIMEOUT) == false) {
				Logger.shareInstance().writeLog(LOG_FILENAME, "tryOpenDevice waitfor timeout...");
			}
			if (mParamFlag) {
				mCommAdaptListenHandler.SendMessageForInfo("Open device success.", acp.clone());
				return 0;
			}
			//尝试打开设备失败
			mCommAdaptListenHandler.SendMessageForInfo("Open device failure.", acp.clone());
			return -1;
		}
	}
	
	/**
	 * 尝试使用参数交换数据
	 * */
	protected int tryExchangeData(byte[] data) {
		// Returns 0 when onData answered, the error code from SendData or onError, or
		// ERROR_CTRL_UNKNOWE on timeout, interruption, or a wake with neither reply nor error, as
		// after release.
		synchronized (mWaitLock) {
			if (!mController.isOpened()) {
				return CCommController.ERROR_CTRL_UNOPEN;
			}
			if (mInterrupted) {
				return CCommController.ERROR_CTRL_UNKNOWE;
			}
			resetTryParam();
			int iRet = mController.SendData(data);
			if (iRet != 0) {
				return iRet;
			}
			if (waitfor(WAIT_TIMEOUT) == false) {
				Logger.shareInstance().writeLog(LOG_FILENAME, "tryOpenDevice waitfor timeout...");
				return CCommController.ERROR_CTRL_UNKNOWE;
			}
			if (mDataFlag) {
				return 0;
			}
			if (mLastError != 0) {
				return mLastError;
			}
			return CCommController.ERROR_CTRL_UNKNOWE;
		}
	}
	
	/**
	 * 尝试使用参数交换数据，不应答正确性
	 * */
	protected int tryExchangeDataTest(byte[] data, TestParam tp) {
		// Repeats the exchange and judges the running counts after each attempt: -1 when 3
		// attempts bring no success or 0.9 can no longer be reached, 0 once 0.9 is secured, -2 on
		// interruption, lost audio focus or no device.
		mController.EnableRetry(false);
		int iRet = 0;
		while (true) {
			iRet = tryExchangeData(data);
			// Checked after every exchange, because release ends a waiting exchange with an error
			// code that would otherwise count as a failure.
			if (mInterrupted) {
				return -2;
			}
			switch (iRet) {
				case 0: {
					tp.mTestSuccessCount++;
				} break;
				// A lost audio focus or no device from the exchange ends the whole adaptation as an
				// interruption, the same as mInterrupted.
				case CCommController.ERROR_CTRL_LOSSAUDIOFOCUS: {
					//中止
					return -2;
				}
				case CCommController.ERROR_CTRL_NODEVICEDETECTED: {
					return -2;
				}
				// Any other error counts as a failed attempt.
				default: {
					//测试出错
				} break;
			}
			tp.mTestTotalCount++;
			tp.mTestSuccessRate = (double) tp.mTestSuccessCount / (double) tp.mTestTotalCount;
			// maxSuccessRate assumes every remaining attempt up to 50 succeeds; minSuccessRate
			// assumes they all fail. Example: after 10 attempts with 6 failures, max = (50 - 10 +
			// 4) / 50 = 0.88, below 0.9, so the test fails early; with 5 failures max is 0.9 and
			// testing continues.
			double maxSuccessRate = (double) (TestParam.TEST_TOTAL_MAX_COUNT
					- tp.mTestTotalCount + tp.mTestSuccessCount) / (double)TestParam.TEST_TOTAL_MAX_COUNT;
			double minSuccessRate = (double) tp.mTestSuccessCount / (double)TestParam.TEST_TOTAL_MAX_COUNT;
			//测试持续失败
			if (tp.mTestSuccessCount == 0 
					&& tp.mTestTotalCount >= TestParam.TEST_FAILURE_CONTINUOUS_COUNT) {
				Logger.shareInstance().writeLog(LOG_FILENAME, "tryExchangeDataTest : test continue failure");
				return -1;
			}
			//测试进行合理次数
			if (tp.mTestTotalCount >= TestParam.TEST_TOTAL_MIN_COUNT) {
				//已经可以提前通过
				if (minSuccessRate >= TestParam.TEST_SUCCESS_RATE) {
					Logger.shareInstance().writeLog(LOG_FILENAME, "tryExchangeDataTest : test success early and new param = " + tp.toString());
					mTestParamMap.put(tp.mTestSuccessRate, tp.clone());
					if (!mTestParamMap.containsKey(tp.mTestSuccessRate)) {
						mTestParamMap.put(tp.mTestSuccessRate, tp.clone());
					}
					return 0;
				}
				//提前失败
				if (maxSuccessRate < TestParam.TEST_SUCCESS_RATE) {
					TestParam storedTP = mTestParamMap.get(tp.mTestSuccessRate);
					if (storedTP != null) {
						// A stored entry with the same rate is replaced only when its test took at
						// least 30% more attempts than this one, measured against this test's
						// count.
						if (storedTP.mTestTotalCount > tp.mTestTotalCount) {
							int remainCount = storedTP.mTestTotalCount - tp.mTestTotalCount;
							double rate = (double) remainCount / tp.mTestTotalCount;
							if (rate >= 0.3) {
								//两次测试成功率一样，但当前测试用参数卡的更高些，则保存
								mTestParamMap.put(tp.mTestSuccessRate, tp.clone());
								Logger.shareInstance().writeLog(LOG_FILENAME, "tryExchangeDataTest : fail but higher rate param = " + tp.toString());
							}
						}
					} else {
						mTestParamMap.put(tp.mTestSuccessRate, tp.clone());
						Logger.shareInstance().writeLog(LOG_FILENAME, "tryExchangeDataTest : fail but first rate param  = " + tp.toString());
					}
					Logger.shareInstance().writeLog(LOG_FILENAME, "tryExchangeDataTest : test fail and new param = " + tp.toString());
					return -1;
				}
			}
			//测试次数达到最大
			if (tp.mTestTotalCount >= TestParam.TEST_TOTAL_MAX_COUNT) {
				Logger.shareInstance().writeLog(LOG_FILENAME, "tryExchangeDataTest : test success and new param = " + tp.toString());
				mTestParamMap.put(tp.mTestSuccessRate, tp.clone());
				return 0;
			}
		}
	}
	
	/**
	 *  尝试使用总参数交换数据
	 * */
	protected int tryExchangeDataOverallTest(AudioCommParam param) {
		// Tests frame lengths 512, 256 and 128 in order on the shared param and stops at the first
		// pass (0) or an interruption (-2); when all three fail, it returns the last result, -1.
		int iRet = 0;
		for (Integer exchangeSize : mTestExchangeSizeList) {
			// Each exchange size starts its own counts.
			TestParam tp = new TestParam();
			param.XCP_setFrameLength(exchangeSize.shortValue());
			// tp shares param rather than a copy; messages and stored results use clones.
			tp.mAudioCommParam= param;
			mCurrentTestProgress++;
			mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress, mTotalTestProgress);
			mCommAdaptListenHandler.SendMessageForInfo("Try test exchange data.", param.clone());
			iRet = tryExchangeDataTest(mTestExchangeData, tp);
			switch (iRet) {
				case -2: {
					mCommAdaptListenHandler.SendMessageForInfo("Test exchange data interrupted,"
							+ tp.toString(), tp.mAudioCommParam.clone());
					return iRet;
				}
				case -1: {
					mCommAdaptListenHandler.SendMessageForInfo("Test exchange data fail,"
							+ tp.toString(), tp.mAudioCommParam.clone());
				} break;
				case 0: {
					mCommAdaptListenHandler.SendMessageForInfo("Test exchange data success,"
							+ tp.toString(), tp.mAudioCommParam.clone());
					return iRet;
				}
				default: {
					Logger.shareInstance().writeLog(LOG_FILENAME, "tryExchangeDataOverallTest : tryExchangeDataTest return value error : "
							+ iRet);
				} break;
			}
		}
		return iRet;
	}
	
	/**
	 * 执行适配总任务
	 * */
	protected int overallTestTask() {
		// Walks 2 sources × 3 baud rates × 6 voltages = 36 combinations, with voltage changing
		// fastest, all written into the one mCommParam. The first combination whose exchange test
		// passes ends the search with 0; otherwise the last result, normally -1, is returned.
		int iRet = -1;
		for (Integer audioResource : mAudioSourceList) {
			for (Integer recvBaudRate : mRecvBaudRateList) {
				for (Integer voltage : mVoltageList) {
					mCommParam.XCP_setAudioSource(audioResource);
					mCommParam.XCP_setRecvBaud(recvBaudRate.shortValue());
					mCommParam.XCP_setVoltage(voltage.shortValue());
					//存在合理收发频率
					iRet = tryOpen(mCommParam);
					if (iRet == 0) {
						//能够检测到设备接入
						iRet = tryOpenDevice(mCommParam);
						if (iRet == 0) {
							//基本环境已准备好，开始测试交换
							iRet = tryExchangeDataOverallTest(mCommParam);
							if (iRet == 0) {
								//测试交换成功，结束任务
								return iRet;
							}
						}
					}
					// Only -2 stops the loops; a -1 from opening, probing or the exchange tests
					// moves on to the next combination.
					if (-2 == iRet) {
						//被中止，中止任务
						return iRet;
					}
				} //voltage
			} //recvBaudRate
		} //audioResource
		return iRet;
	}
	
	
	//------------------------ ICommControllerListener's method ---------------------//
	//------------------------ Don't call these method --------------------------------------//
	@Override
	public void onParameter(byte[] parameter) {
		// Any parameter reply counts as a device being present, and its content is not checked; a
		// reply with no worker waiting is ignored.
		synchronized (mWaitLock) {
			if (mWaitFlag) {
				mParamFlag = true;
				signalfor();
			}
		}
	}

	@Override
	public void onData(byte[] data) {
		// Any data reply counts as a successful exchange; the returned bytes are not compared with
		// what was sent.
		synchronized (mWaitLock) {
			if (mWaitFlag) {
				mDataFlag = true;
				signalfor();
			}
		}
	}

	/**
	 * The send, cancel, shutdown, message and plug callbacks are ignored; adaptation relies only
	 * on parameter, data and error callbacks.
	 */
	@Override
	public void onSend(byte type) {
		
	}

	@Override
	public void onCancel(byte[] parameter) {
		
	}

	@Override
	public void onShutdown(byte[] parameter) {
		
	}

	@Override
	public void onMessage(byte[] parameter) {
		
	}

	@Override
	public void onError(int errorID, String errorInfo) {
		// Records the code and wakes the worker whether or not it is waiting, since every code
		// takes the default branch; tryExchangeData then returns the code, while tryOpenDevice
		// treats the wake as a failed probe.
		synchronized (mWaitLock) {
			mLastError = errorID;
			switch (errorID) {
			default:
				signalfor();
				break;
			}
		}
	}

	@Override
	public void onDevicePlugged() {
		
	}

	@Override
	public void onDeviceUnplugged() {
		
	}
	//-------------------------------------------------------------------------
}
