/*
 * A process-wide singleton whose debug level decides what the writeLog overloads pass on to
 * LogFile. Text goes out when the LOG_TEXT bit is set, and byte or sample dumps go out when any
 * LOG_AUDIO bit is set. For example, level 2 skips text but writes audio dumps.
 */
package com.landicorp.robert.comm.control;

import com.landicorp.robert.comm.util.LogFile;
import com.landicorp.robert.comm.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger implements ICommDebug {
	
	private static final Logger sInstance = new Logger();
	
	/**
	 * volatile, so a level set on one thread takes effect at the next writeLog call on any other
	 * thread.
	 */
	private volatile int mDebugLevel = LOG_NONE;
	
	private Logger()
	{
	}
	
	public static Logger shareInstance()
	{
		return sInstance;
	}
	
	@Override
	public void setDebugLevel(int level)
	{
		mDebugLevel = level;
	}
	
	@Override
	public int getCurrentDebugLevel()
	{
		return mDebugLevel;
	}
	
	public void writeLog(String file, String text)
	{
		if ((mDebugLevel & LOG_TEXT) != 0)
		{
			// A new SimpleDateFormat on every call, because that class isn't thread-safe and the
			// logger is shared between threads.
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
			LogFile.writeLog(file, (time + " " + text + "\n").getBytes());
		}
	}
	
	public void writeLog(String file, byte[] data)
	{
		if ((mDebugLevel & LOG_AUDIO) != 0)
		{
			LogFile.writeLog(file, data);
		}
	}
	
	public void writeLog(String file, short[] data)
	{
		if ((mDebugLevel & LOG_AUDIO) != 0)
		{
			// Samples are converted to bytes only when they will actually be written.
			LogFile.writeLog(file, StringUtil.shortArrayToByteArray(data));
		}
	}
}
