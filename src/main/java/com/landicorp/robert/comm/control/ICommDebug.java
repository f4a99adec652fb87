/*
 * Levels combine with OR: LOG_TEXT | LOG_AUDIO is 7, which turns on both text and audio logs.
 */
package com.landicorp.robert.comm.control;

/**
 * 日志控制接口。调试级别按位：LOG_TEXT 写文本日志，LOG_AUDIO 中任一位写音频数据。
 */
public interface ICommDebug {
	
	public static final int LOG_NONE = 0;
	public static final int LOG_TEXT = 1;
	/**
	 * 6 is binary 110, so a level with bit value 2 or 4 set enables audio logs.
	 */
	public static final int LOG_AUDIO = 6;
	
	public void setDebugLevel(int level);
	
	public int getCurrentDebugLevel();
}
