/*
 * Runs a dedicated thread that encodes queued payloads into 16-bit mono PCM with Encode and writes
 * them to a streaming AudioTrack. Callers enqueue with Play or PlayMuteStream. run() takes one
 * item per pass and writes it in chunks of at most m_playBufRate × playBufSize samples; when the
 * queue is empty it writes the mute buffer, so the track keeps getting data. The thread starts
 * suspended, so ResumePlay must follow start() before anything is heard. SuspendPlay, ResumePlay
 * and Stop coordinate with run() through the thread's own monitor, which run() holds except while
 * parked in wait(). Results go to mRoutineHandler: what 0 after a payload is fully written, -1
 * after a failed write, and -4 when resuming cannot start the track.
 */
package com.landicorp.robert.comm.link;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.landicorp.robert.comm.control.Logger;
import com.landicorp.robert.comm.encode.Encode;
import com.landicorp.robert.comm.setting.CSetting;

public class PlayThread extends Thread {

    public static final int TAG_NONE    = -1;
    /**
     * Tag for the idle filler written when the queue is empty; writes with this tag are never
     * reported to the handler.
     */
    public static final int TAG_MUTE    = -2;   //一段空数据
    /**
     * Seconds of silence put in front of each encoded payload; at 44100 Hz that is 4410 samples.
     */
    private static final float MUTE_TIME = 0.1f;
    /**
     * Queue entry: the encoded samples plus two caller tags, which come back in the handler
     * message as arg1 and arg2.
     */
    public class PlayData {
    	public PlayData(short[] data){
    		this.data = data;
    	}
    	public int tag1 = TAG_NONE;//默认
    	public int tag2 = TAG_NONE;//默认
    	public short[] data = null;
    }
    
    protected int m_sampleRate		= 44100;
    /**
     * Both the track's buffer and the write chunk are this multiple of the platform minimum buffer
     * size.
     */
    protected int m_playBufRate		= 2;        // 放大倍数
    protected int m_playBaudRate   	= 3750;		// 默认发送3750的波特率
    
    protected AudioTrack audioTrack = null;
    protected int playBufSize 	    = 0;   
    /**
     * Set by Stop. run() leaves its loop when it sees this flag right after the suspend check.
     */
    protected boolean bExit			= false;	// 用于刷新/退出
    
    protected SyncQueue<PlayData> playQueue = new SyncQueue<PlayData>();
    
    protected float m_leftVolumn	= AudioTrack.getMaxVolume();
    protected float m_rightVolumn	= AudioTrack.getMaxVolume();
    protected float m_minVolumn 	= AudioTrack.getMinVolume();	// 静音音量
    protected float m_maxVolumn 	= AudioTrack.getMaxVolume();	// 正常音量
    protected Encode encode			= null;
    
    protected Handler mRoutineHandler = null;
    /**
     * Silence one write chunk long, built in init() and written whenever the queue is empty.
     */
    protected short[] mMuteData = null;
    /**
     * Starts true. While it is true, run() stops the track and waits on the thread's monitor.
     */
    protected boolean bSuspend = true;
    /**
     * Serialises SuspendPlay, ResumePlay and SetSoftVolumn against each other. Code that takes
     * both locks takes this one before the thread monitor.
     */
    protected Object lockObject = new Object();
    
    public PlayThread(CSetting setting) {
    	
    	m_sampleRate 	= setting.getPlaySampleRate();
    	m_playBaudRate	= setting.getPlayBaudRate();
    	m_playBufRate	= setting.getPlayBufRate();
    	m_leftVolumn	= setting.getPlayVolume();
    	m_rightVolumn	= setting.getPlayVolume();
    	m_maxVolumn		= setting.getPlayVolume();
    	encode			= setting.getEncode();
    	
    	mRoutineHandler	= setting.getRoutineHandler();
    	
    	// The result is ignored here; a track that could not be set up shows up later as a failed
    	// start.
    	initForAudioTrack();
    }
    protected void finalize() throws Throwable
    {
    	super.finalize();
    }
    
    protected void init() {
    	//高优先级 - 保持不休眠
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
		
		// The mute buffer matches the write chunk size, so one idle pass fills one chunk. The
		// first copy is queued so the track starts on silence.
		int muteSize = m_playBufRate * playBufSize;
		if (0 == muteSize)
		{
			// This is caught in run(), which then releases the track and ends the thread.
			throw new IllegalArgumentException("Arguments Error: " + "PlayThread init() EncodeMuteData throw Exception");
		}
		// 播放静音
		mMuteData = EncodeMuteData(muteSize);
		Play(mMuteData);
    }
    protected boolean tryForStartAudioTrack()
    {
    	// Rebuilds the track once if starting fails, and returns the result of that second
    	// attempt.
    	if (false == startForAudioTrack())
    	{
    		releaseAudioTrack();
    		// 启动失败后尝试连接启动，但是不能确保启动
    		initForAudioTrack();
    		return startForAudioTrack();
    	}
    	
    	return true;
    }
    
    protected boolean initForAudioTrack() {
    	try {
    		// getMinBufferSize gives a size in bytes; the track's buffer is m_playBufRate times
    		// that.
    		playBufSize = AudioTrack.getMinBufferSize(m_sampleRate, 
					AudioFormat.CHANNEL_OUT_MONO, 
					AudioFormat.ENCODING_PCM_16BIT); 
    		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, m_sampleRate, 
					AudioFormat.CHANNEL_OUT_MONO, 
					AudioFormat.ENCODING_PCM_16BIT, 
					m_playBufRate * playBufSize, 
					AudioTrack.MODE_STREAM);
			// A track the platform could not set up reports a state other than STATE_INITIALIZED
			// rather than throwing.
			if (AudioTrack.STATE_INITIALIZED != audioTrack.getState()) {
				return false;
			}
			return true;
		} catch (Exception e) {
			Log.e("PlayThread", "PlayThread : initForAudioTrack exception...");
			e.printStackTrace();
		}

    	return false;
    }
    protected boolean startForAudioTrack()
    {
    	try {
			if (audioTrack == null || AudioTrack.STATE_INITIALIZED != audioTrack.getState()) {
				return false;
			}
			
			audioTrack.play();
			// play() can return without the track actually playing, so the play state is checked.
			if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
				return false;
			}
			// The level from SetSoftVolumn is set again on every start, as a rebuilt track has lost it.
			if (audioTrack.setStereoVolume(m_leftVolumn, m_rightVolumn) != AudioTrack.SUCCESS) {
				Log.e("AudioTrack", "setStereoVolume fail...");
			}
			
			return true;
		}
		catch (IllegalStateException e) {
			Log.e("PlayThread", "audioTrack play() fail...throw exception(1)");
			e.printStackTrace();
		}

    	return false;
    }
    protected void stopAudioTrack()
    {
    	try {
			if (audioTrack != null) {
				// Stopping is skipped when the track is already stopped. Errors are only printed,
				// so suspending goes ahead regardless.
				if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
					try {
						audioTrack.stop();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    protected void releaseAudioTrack()
    {
    	try {
			// audioTrack is set to null after release, so later calls see no track at all rather
			// than a released one.
			if (audioTrack != null) {
				if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
					audioTrack.stop();
				}
				audioTrack.release();
				audioTrack = null;
			}
		} catch (Exception e) {
			Log.e("PlayThread", "PlayThread : releaseAudioTrack exception...");
			e.printStackTrace();
		}
    }
    /**
     * Called from run()'s finally block; it discards queued items along with the track.
     */
    protected void release()
    {
    	releaseAudioTrack();
    	if (playQueue != null) {
    		playQueue.clear();
    	}
    }
    
    public boolean SuspendPlay()
    {
    	synchronized (lockObject) {
			// The flag only asks run() to park. The empty block below can enter only once run() is
			// inside wait(), which it reaches after stopAudioTrack. So once the loop is running,
			// this call returns with playback stopped.
			if (false == bSuspend) {
				bSuspend = true;
			}
			// 等待播放循环释放线程锁
			synchronized (this) {
			}
		}
 
    	return true;
    }
    public boolean ResumePlay()
    {
    	synchronized (lockObject) {
	    	if (true == bSuspend) {
	    		// This monitor is free only while run() waits, so the track is started and run()
	    		// is notified while the loop is parked. On waking, run() calls startForAudioTrack
	    		// again. If starting fails, bSuspend stays true and the handler gets what -4.
	    		synchronized (this) {
	    			if (tryForStartAudioTrack()){
	    				bSuspend = false;
	    				notify();
	    			}
	    			else{
	    				if (mRoutineHandler != null){
	    		    		final Message msg = mRoutineHandler.obtainMessage(-4, 0, 0, null);
	    		 			msg.sendToTarget();
	    		    	}
	    			}
	    		}
	    	}
    	}
    	return true;
    }
   
    protected void SetSoftVolumn(float leftVolumn, float rightVolumn)
    {
    	synchronized (lockObject) {  	
			try {
				// The levels are stored even when there is no track, so startForAudioTrack can
				// apply them later.
				m_leftVolumn   	= leftVolumn;
				m_rightVolumn 	= rightVolumn;
				if (audioTrack != null) {
					// 控制左右声道音量大小
					audioTrack.setStereoVolume(leftVolumn, rightVolumn);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
    	}
    }
     
    /**
     * Switches to the platform minimum volume; SetSoftPower switches back to the configured play
     * volume.
     */
    public void SetSoftMute()
    {
    	SetSoftVolumn(m_minVolumn, m_minVolumn);
    }
    public void SetSoftPower()
    {
    	SetSoftVolumn(m_maxVolumn, m_maxVolumn);   	
    }
    
    public  void Play(byte[] playData) {	
    	// Encoding runs on the calling thread; only the finished samples are queued.
    	short[] encodeData = EncodeData(playData);
    	playQueue.increase(new PlayData(encodeData));
    }
    public  void Play(short[] encodeData) {	
    	playQueue.increase(new PlayData(encodeData));
    }
    public  void Play(byte[] playData, int playTag1, int playTag2) throws IllegalArgumentException {
    	// Tags must be 0 or more, so they cannot be confused with TAG_NONE or TAG_MUTE.
    	if(playTag1 < 0 || playTag2 < 0){
    		throw new IllegalArgumentException("the argument playTag value must be > 0.");
    	}
    	short[] encodeData = EncodeData(playData);
    	PlayData pd = new PlayData(encodeData);
    	pd.tag1 = playTag1;
		pd.tag2 = playTag2;
		playQueue.increase(pd);
    }
    public  void Play(short[] encodeData, int playTag1, int playTag2) throws IllegalArgumentException {
    	if(playTag1 < 0 || playTag2 < 0){
    		throw new IllegalArgumentException("the argument playTag value must be > 0.");
    	}
    	PlayData pd = new PlayData(encodeData);
    	pd.tag1 = playTag1;
		pd.tag2 = playTag2;
		playQueue.increase(pd);
    }
    
    /**
     * Queues length samples of silence as an untagged item; the handler is told about it with tags
     * TAG_NONE.
     */
    public void PlayMuteStream(int length)
    {
    	short[] encodeData = EncodeMuteData(length); 	
    	playQueue.increase(new PlayData(encodeData));
    	    	
    	return;
    }
    
    public  void Stop() {
    	// Suspends first so that run() parks in wait(). The interrupt then wakes it with bExit
    	// already true, so it breaks out and releases the track. run() swallows
    	// InterruptedException, which leaves bExit as the only thing that ends the loop.
    	SuspendPlay();
    	
 		bExit = true;   	//使用中断，可能无法快速退出线程
 		interrupt();
 		// 等待播放线程释放线程锁
 		synchronized (this) {
		}
 	 }
    
    public void Reset() {
    	// Drops only the items not yet taken; a payload that run() is already writing is
    	// unaffected.
    	if (playQueue != null) {
     		playQueue.clear();
     	}
     }
     
    // EncodeMuteStream +  EncodeData  
    public short[] EncodeData(byte[] sendData) {
    	short[] encodeData;
    	
    	int encodeLength = encode.LengthOfEncodeData(sendData);
    	// Mute 为0.1秒
    	int muteLength = (int)(m_sampleRate * MUTE_TIME);
    	// The array holds the lead-in silence followed by the encoded data. Each Encode call
    	// returns the position where the next write starts.
    	encodeData = new short[encodeLength + muteLength];
    	
    	int iPos = 0;
    	
    	// 添加空气流
    	iPos = encode.EncodeMuteStream(encodeData, iPos, muteLength);
    	// 添加数据
    	iPos = encode.EncodeData(encodeData, iPos, sendData, sendData.length);
    			
		Logger.shareInstance().writeLog("playQueue.pcm", encodeData);
			
		return encodeData;
    }
    protected short[] EncodeMuteData(int length)
    {
    	int muteLength = length;
    	short[] encodeData = new short[muteLength];
    	int iPos = 0;
    	
    	iPos = encode.EncodeMuteStream(encodeData, iPos, muteLength);
    	
    	return encodeData;
    }

    @Override  
    public synchronized void start()    
    {    
    	// bSuspend is set so the new thread parks at once; audio flows only after ResumePlay.
    	bExit = false;
    	bSuspend = true;	//初始不播放
    	super.start();
    }  
    @Override
    public void run() {
    	// The thread holds its own monitor for its whole run and releases it only inside wait();
    	// SuspendPlay, ResumePlay and Stop rely on this.
    	synchronized (this) {
    	
    	super.run();
    	try {
    		init();
    		
    		int retVal 	= 0;
    		int tag1 	= TAG_NONE;
    		int tag2 	= TAG_NONE;
			int iPos	= 0;
			int iSendSize = 0;
    		int iAmountSize = 0;
    		int iAudioBufSize	= m_playBufRate * playBufSize; // 每次写入的最大长度
    		
    		PlayData pdData = null;
    		short[] playData = null;
    		
    		while (true) {	
    			// wait() releases the monitor. A notify from ResumePlay or an interrupt from Stop
    			// wakes it, and the track is started again before bExit is checked.
    			if (bSuspend) {
    				stopAudioTrack();
    				try {
    					wait();
    				} catch (InterruptedException e) { }
    				// 被notify或interrupt后
    				startForAudioTrack();
    			}
    			if (bExit) {
    				break;
    			}
    			
    			// When the queue is empty the mute buffer is written instead, which keeps the
    			// stream continuous.
    			if (playQueue.getCurrentCount() > 0) {
    				pdData = playQueue.decrease(1);
    			}
    			else {
    				pdData = null;
    			}
    			if (pdData != null) {
    				playData = pdData.data;
    				tag1 = pdData.tag1;
    				tag2 = pdData.tag2;
    			}
    			else {
    				playData = mMuteData;
    				tag1 = TAG_MUTE;
    				tag2 = TAG_MUTE;
    			}
    			if (playData != null && playData.length > 0) {
    				iAmountSize = playData.length;
    				iPos = 0;	// 每次大于buf的数据从0开始
    				iSendSize = 0;
    				retVal = 0;
    				// For example, 10000 samples with a chunk size of 8192 go out as 8192 and then
    				// 1808. A write returning 0 or a negative error code ends the loop with
    				// samples left over.
    				do {
    					iSendSize = (iAmountSize > iAudioBufSize) ? iAudioBufSize : iAmountSize;
    					if ((retVal = audioTrack.write(playData, iPos, iSendSize)) <= 0) {
    						break;
    					}
    					iAmountSize -= retVal;
    					iPos += retVal;		// 已发送完成的buf
    				} while(iAmountSize > 0);
    				
    				// 判断外部播放是否要用
    				if (iAmountSize <= 0) {
    		    		// Every fully written item except idle silence is reported with what 0,
    		    		// including untagged items, whose tags are TAG_NONE.
    		    		if (mRoutineHandler != null && tag1 != TAG_MUTE && tag2 != TAG_MUTE) {  
    		    			mRoutineHandler.obtainMessage(0, tag1, tag2, playData).sendToTarget();
    		    		}
    				}
    				else {
    					// 写入失败时重建播放资源
    					releaseAudioTrack();
    					// A short write rebuilds the track from scratch and reports the item with
    					// what -1; the item is not retried.
    					tryForStartAudioTrack();
    					
		    			if (mRoutineHandler != null) {  
		    				mRoutineHandler.obtainMessage(-1, tag1, tag2, playData).sendToTarget();
		    			}
    				}
    			}
    		}
		} 
    	catch (Exception e) {
    		Log.e("PlayThread", "PlayThread-Exception...");
			e.printStackTrace();
		}
    	finally {
    		// Any exception, including the one from init(), ends the loop and comes here, where
    		// the track and queue are released.
    		release();
    	}

    	}
    }
}
