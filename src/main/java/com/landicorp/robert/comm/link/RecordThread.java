/*
 * Background capture loop. The thread starts suspended; ResumeRecord starts the AudioRecord and
 * wakes it, and it then reads fixed-size chunks into a SyncQueue that GetDataFromRecordQueue
 * drains. run holds the thread's own monitor for its whole life except inside wait(). So
 * SuspendRecord and Stop, by taking that monitor, return only once run is parked, finished or not
 * yet running. lockObject keeps suspend and resume from interleaving. A failed read rebuilds the
 * AudioRecord in place, and leaving run releases it and empties the queue.
 */
package com.landicorp.robert.comm.link;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;

import com.landicorp.robert.comm.control.Logger;
import com.landicorp.robert.comm.setting.CSetting;

import java.util.Arrays;

public class RecordThread extends Thread {

	// 每次读取 1/50 秒的录音数据
	private static final int CHUNKS_PER_SECOND = 50;
	private static final String LOG_FILENAME = "I-RecordThread.txt";
	
	protected int m_sampleRate		= 44100;
	protected int m_audioSource		= 0;
	protected int m_chunkSize		= 0;
	
	protected AudioRecord audioRecord = null;
	protected int recordBufSize		= 0;
	protected boolean bExit			= false;	// 用于刷新/退出
	
	protected SyncQueue<short[]> recordQueue = new SyncQueue<short[]>();
	
	protected Handler mRoutineHandler = null;
	protected boolean bSuspend = true;
	protected Object lockObject = new Object();
	
	public RecordThread(CSetting setting) {
		m_sampleRate	= setting.getRecordSampleRate();
		m_audioSource	= setting.getAudioSource();
		// At 44100 Hz this is 882 samples per read.
		m_chunkSize		= m_sampleRate / CHUNKS_PER_SECOND;
		mRoutineHandler	= setting.getRoutineHandler();
		
		initForAudioRecord();
	}
	
	protected boolean initForAudioRecord() {
		try {
			recordBufSize = AudioRecord.getMinBufferSize(m_sampleRate,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			audioRecord = new AudioRecord(m_audioSource, m_sampleRate,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					2 * recordBufSize);
			// Returns false, leaving audioRecord non-null, when the device refuses;
			// startForAudioRecord checks the state again before starting.
			return AudioRecord.STATE_INITIALIZED == audioRecord.getState();
		} catch (Exception e) {
			Logger.shareInstance().writeLog(LOG_FILENAME, "initForAudioRecord exception: " + e);
		}
		return false;
	}
	protected boolean startForAudioRecord() {
		try {
			if (audioRecord == null || AudioRecord.STATE_INITIALIZED != audioRecord.getState()) {
				return false;
			}
			audioRecord.startRecording();
			return audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
		} catch (IllegalStateException e) {
			Logger.shareInstance().writeLog(LOG_FILENAME, "startRecording exception: " + e);
		}
		return false;
	}
	protected boolean tryForStartAudioRecord() {
		// One retry: on failure the recorder is released and rebuilt, and the second start
		// attempt's result is returned.
		if (false == startForAudioRecord()) {
			releaseAudioRecord();
			initForAudioRecord();
			return startForAudioRecord();
		}
		return true;
	}
	protected void stopAudioRecord() {
		try {
			// Skips stop when already stopped. AudioRecord.stop on an uninitialized recorder
			// throws IllegalStateException, which is only logged here.
			if (audioRecord != null && audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
				audioRecord.stop();
			}
		} catch (IllegalStateException e) {
			Logger.shareInstance().writeLog(LOG_FILENAME, "stop exception: " + e);
		}
	}
	protected void releaseAudioRecord() {
		if (audioRecord != null) {
			stopAudioRecord();
			audioRecord.release();
			audioRecord = null;
		}
	}
	protected void release() {
		releaseAudioRecord();
		recordQueue.clear();
	}
	
	/** The next recorded chunk, waiting for it; null once interrupted. */
	public short[] GetDataFromRecordQueue() {
		return recordQueue.decrease();
	}
	
	public void reset() {
		// Drops queued chunks not yet taken; the loop keeps adding new ones.
		recordQueue.clear();
	}
	
	public boolean SuspendRecord() {
		// Same lock order as PlayThread: lockObject, then this, which run lets go of only in wait().
		synchronized (lockObject) {
			bSuspend = true;
			// Entering this empty block means run is not in the middle of a read.
			synchronized (this) {
			}
		}
		return true;
	}
	public boolean ResumeRecord() {
		synchronized (lockObject) {
			// Resuming a recorder that is already running does nothing and reports true.
			if (true == bSuspend) {
				synchronized (this) {
					// Runs while holding this, so the recorder starts only while run is parked in
					// wait() or not running.
					if (false == tryForStartAudioRecord()) {
						if (mRoutineHandler != null) {
							// Posted with what -2 and no payload when the recorder could not
							// start; bSuspend stays true.
							mRoutineHandler.obtainMessage(-2, 0, 0, null).sendToTarget();
						}
						return false;
					}
					bSuspend = false;
					// Wakes run from wait(); it sees bSuspend false and starts reading.
					notify();
				}
			}
		}
		return true;
	}
	
	public void Stop() {
		SuspendRecord();
		bExit = true;
		// The interrupt breaks run out of wait(); the catch swallows it, and the loop then sees
		// bExit and ends.
		interrupt();
		// 等待录音线程释放线程锁
		synchronized (this) {
		}
	}
	
	@Override
	public synchronized void start() {
		bExit = false;
		bSuspend = true;	//初始不录音
		super.start();
	}
	@Override
	public void run() {
		synchronized (this) {
			try {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
				while (true) {
					if (bSuspend) {
						stopAudioRecord();
						// Loops to absorb spurious wakeups; only a resume or bExit lets it
						// through.
						while (bSuspend && !bExit) {
							try {
								wait();
							} catch (InterruptedException e) { }
						}
					}
					if (bExit) {
						break;
					}
					short[] chunk = new short[m_chunkSize];
					int read = audioRecord.read(chunk, 0, chunk.length);
					if (read > 0) {
						// A short read is trimmed with copyOf, so consumers see only real samples;
						// for example 500 of 882.
						recordQueue.increase(read == chunk.length ? chunk : Arrays.copyOf(chunk, read));
					}
					else if (read < 0) {
						// 读取失败时重建录音资源
						Logger.shareInstance().writeLog(LOG_FILENAME, "AudioRecord read fail: " + read);
						releaseAudioRecord();
						tryForStartAudioRecord();
					}
				}
			} catch (Exception e) {
				Logger.shareInstance().writeLog(LOG_FILENAME, "RecordThread exception: " + e);
			} finally {
				// Runs even after an exception: the recorder is released and unread chunks are
				// dropped, while run still holds this.
				release();
			}
		}
	}
}
