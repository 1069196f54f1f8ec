/*
 * A bounded hand-off of byte arrays from producers to DecoderThread's loop, in which neither side
 * waits: Offer discards data when the queue is full, and Poll returns null when it is empty.
 */
package com.peltanix.ui.frame;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class VideoBlockQueue {
	
	private static int capacity = 40;
	private BlockingQueue<byte[]> queue = null;
	private ReadWriteLock lock = null;
	
	public VideoBlockQueue()
	{
		lock = new ReentrantReadWriteLock();
		// Holds capacity*2 entries, so up to 80 arrays wait at once.
		queue = new ArrayBlockingQueue<byte[]>(capacity*2);
	}
	
	public void Clear()
	{
		if (null != queue) {
			queue.clear();
		}
	}
	
	public void Offer(byte[]e)
	{
		if(null != queue){
			lock.writeLock().lock();
			if(null != queue)
			{
				try{
					// With a zero timeout, an array offered while 80 are waiting is discarded.
					queue.offer(e, 0, TimeUnit.MICROSECONDS);
				}
				catch(InterruptedException ex){
					Thread.currentThread().interrupt();
				}
			}
		    lock.writeLock().unlock();
		}
		
	}
	
	public byte[] Poll()
	{
		byte[] data = null;
		if(null != queue){
			lock.readLock().lock();
			try{
				data = queue.poll(0, TimeUnit.MICROSECONDS);
			}catch(InterruptedException ex){
				Thread.currentThread().interrupt();
			}
			lock.readLock().unlock();
		}
		return data;
	}
	
	public int Size()
	{
		return queue== null?0:queue.size();
	}
	
}
