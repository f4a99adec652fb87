/*
 * Runs a worker that takes sample blocks from a RecordThread it creates and owns and passes each
 * block to the Decode from CSetting. Every completed byte stream goes on decodeQueue for
 * GetDataFromDecodeQueue callers. start launches the recorder before this thread, and Stop raises
 * bExit and interrupts it. On its way out, run stops the recorder and clears the queue.
 */
package com.landicorp.robert.comm.link;

import com.landicorp.robert.comm.control.Logger;
import com.landicorp.robert.comm.decode.Decode;
import com.landicorp.robert.comm.setting.CSetting;
import com.landicorp.robert.comm.util.LogFile;
import com.landicorp.robert.comm.util.StringUtil;

import java.util.LinkedList;
import java.util.Queue;

public class DecodeThread extends Thread {

	private RecordThread recordThread = null;
	
	private boolean bExit = false;
	/**解码队列(传输数据流的队列)*/
	private SyncQueue<byte[]> decodeQueue = new SyncQueue<byte[]>();
	
	private CSetting setting;
	
	private Decode decode = null;
	
	private Decode.DecodeState decodeState;
	
	private Queue<short[]> debugQueue = new LinkedList<short[]>();
	
	private static final String LOG_FILENAME = "I-DecodeThread.txt";
	
	public DecodeThread(CSetting setting)
	{
		this.setting = setting;
		decode = setting.getDecode();
	}
	
	
	public byte[] GetDataFromDecodeQueue()
	{
	    return decodeQueue.decrease();
	}
	
	public byte[] GetDataFromDecodeQueue(Long waitForMilliSecond)
	{
		return decodeQueue.decrease(waitForMilliSecond);
	}
	
	@Override
	public void run() {
		// run holds this thread's monitor for its whole life. Reset, Stop and the suspend methods
		// are not synchronized, so other threads can still call them while it runs.
		synchronized(this){
			super.run();
			
			try {
				init();
	
				while (!bExit) {
					//get wave data from record queue
					short[] wave = recordThread.GetDataFromRecordQueue();
					// A null block produces nothing, and the loop goes back to check bExit.
					if (null == wave) {
						continue;
					}else{
						Logger.shareInstance().writeLog("DecodeThread_RecordFile.pcm", StringUtil.shortArrayToByteArray(wave));
					}
					
					// Decode data to byte stream
					byte[] byteStream = decode.DecodeDataStream(wave);
					decodeState = decode.GetCurrentDecodeState();
					// Only DECODE_COMPLETE is acted on; partial and failed decodes are dropped
					// here.
					switch (decodeState) {
					case DECODE_COMPLETE:
						decodeQueue.increase(byteStream);
						Logger.shareInstance().writeLog(LOG_FILENAME, "Decode complete,length:"+byteStream.length);
						Logger.shareInstance().writeLog(LOG_FILENAME, "Decode Stream:"+StringUtil.byte2HexStr(byteStream,true));
						//Write Decoding Wave File
						writeDebugRecordFile(debugQueue,"SUCCESS");
						break;

					default:
						break;
					}
	
				}
	
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				release();
			}
		}

	}
	
	/**
	 * Reinitialising the decoder makes the next block count as a first block again (mFirst = 1 for
	 * SquareDecode).
	 */
	public void Reset() {
		if (null != recordThread) {
			recordThread.reset();
		}
		if (null != decodeQueue) {
			decodeQueue.clear();
		}
		if (null != decode) {
			decode.InitDecoder(setting);
		}
	}
	
	public boolean SuspendDecode() {
		boolean ret = false;
		if (null != recordThread) {
			ret = recordThread.SuspendRecord();
		}
		// The queue and decoder are reset only when the recorder reports that it was suspended.
		// Before start there is no recorder, and false is returned.
		if (true == ret) {
			Reset();
		}
		return ret;
	}
	
	public boolean ResumeDecode() {
		boolean ret = false;
		if (null != recordThread) {
			ret = recordThread.ResumeRecord();
		}
		return ret;
	}
	
	public void Stop() {
		if (null != recordThread) {
			recordThread.Stop();
		}
		bExit = true;
		// The interrupt lets a wait inside run end so the loop can see bExit.
		DecodeThread.this.interrupt();
	}

	private void init() {
		Reset();
	}
	
	
	private void release() {
		if (null != recordThread) {
			recordThread.Stop();
		}
		if (null != decodeQueue) {
			decodeQueue.clear();
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	@Override
	public synchronized void start() {
		bExit = false;
		// The recorder is created once and made a daemon so that it does not keep the process
		// alive.
		if (null == recordThread) {
			recordThread = new RecordThread(setting);
			recordThread.setDaemon(true);
		}
		recordThread.start();
		super.start();
	}

	
	protected void  cacheDebugRecordData(short[] recordData){
		if( (Logger.shareInstance().getCurrentDebugLevel() & Logger.LOG_AUDIO) != 0){
			debugQueue.offer(recordData);
		}else{
			debugQueue.clear();
		}
		
	}
	
	protected void writeDebugRecordFile(Queue<short[]> recordQueue, String tag){
		// When audio logging is on, drains the queued blocks into one file named with the tag and
		// the current time; otherwise the cached blocks are discarded.
		if( (Logger.shareInstance().getCurrentDebugLevel() & Logger.LOG_AUDIO) != 0){
			//write record data to file
			String fileName = "DecodeThread_RecordFile_"+tag+"_"+System.currentTimeMillis()+".pcm";
			while(recordQueue.size()>0){
				LogFile.writeLog(fileName,StringUtil.shortArrayToByteArray(recordQueue.poll()));
			}
		}else{
			debugQueue.clear();
		}
	}
	
}
