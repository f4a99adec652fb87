/*
 * Every method locks the queue's own monitor. increase wakes all waiters, and each waiter rechecks
 * emptiness before it takes an item.
 */
package com.landicorp.robert.comm.link;

import java.util.LinkedList;

/**
 * 线程间同步队列：increase放入，decrease取出（队列空时等待）
 */
public class SyncQueue<T> {
	
	private LinkedList<T> mQueue = new LinkedList<T>();
	
	public synchronized void increase(T item)
	{
		mQueue.addLast(item);
		notifyAll();
	}
	
	public synchronized T decrease()
	{
		return decrease(0);
	}
	
	/**
	 * Returns null when ms have passed with the queue empty, or when the waiting thread is
	 * interrupted. 0 waits without end.
	 */
	public synchronized T decrease(long ms)
	{
		// The deadline is fixed once, so wakeups don't extend it: with ms 100, a wakeup at 40 ms
		// waits only 60 more. A non-empty queue returns at once whatever ms is, and a negative ms
		// on an empty queue returns null at once.
		long end = System.currentTimeMillis() + ms;
		while (mQueue.isEmpty())
		{
			try {
				if (ms == 0)
				{
					wait();
				}
				else
				{
					long left = end - System.currentTimeMillis();
					if (left <= 0)
					{
						return null;
					}
					wait(left);
				}
			} catch (InterruptedException e) {
				// The thrown InterruptedException has already cleared the thread's interrupt
				// status, so the caller sees only the null.
				return null;
			}
		}
		return mQueue.removeFirst();
	}
	
	public synchronized void clear()
	{
		mQueue.clear();
	}
	
	public synchronized int getCurrentCount()
	{
		return mQueue.size();
	}
}
