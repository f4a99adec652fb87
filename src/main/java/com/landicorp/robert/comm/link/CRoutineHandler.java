/*
 * A Handler bound to a given Looper that adds nothing to android.os.Handler.
 */
package com.landicorp.robert.comm.link;

import android.os.Handler;
import android.os.Looper;

// 处理播放、录音线程上报的例程事件
public class CRoutineHandler extends Handler {
	
	public CRoutineHandler(Looper loop)
	{
		super(loop);
	}
}
