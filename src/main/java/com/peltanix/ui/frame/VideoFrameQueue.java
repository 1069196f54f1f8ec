/*
 * A FIFO of VideoFrame objects that keeps a count beside the list. Every method is synchronized.
 * removeHead returns null when the count is zero, and removeAll resets the count.
 */
package com.peltanix.ui.frame;

import java.util.LinkedList;

public class VideoFrameQueue {
	/** Video Frame Buffer*/
	public volatile LinkedList<VideoFrame> listData  = new LinkedList<VideoFrame>();
	private volatile int frameCount = 0;
	
	private volatile int capacity = 40;
	
	public synchronized int  getCount(){
		return frameCount;
	}
	
	
	public synchronized  void  addLast(VideoFrame frame){
		listData.addLast(frame);
		frameCount++;
	}

	public synchronized  VideoFrame removeHead(){

		if(frameCount==0){
			return null;
		}
		VideoFrame fra = listData.removeFirst(); 
		frameCount--;
		return  fra;
	}
	
	
	public synchronized  void removeAll(){

		if(!listData.isEmpty()){
			listData.clear();
		}
		frameCount = 0;
	}

}
