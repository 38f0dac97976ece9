/*
 * Runs a watchdog thread that waits under a lock in cycles of up to 2 seconds and counts the
 * cycles that pass without notifyAlive. Once the count exceeds the maximum, it reports the server
 * id through the parent's onHeartBeatTimeout and stops. notifyAlive sets the count to -1 and
 * signals, and the loop turns that back into zero.
 */
package com.obtazo.airborne.client.network;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HeartBeatMgr extends Thread {

	private ABConnection mParent;
	private int mServerId;

	private boolean mTerminated;
	private int mHeartBeatTime;
	private int mMaxHeartBeatTime = 0;

	final Lock mLock = new ReentrantLock();
	final Condition mStateChanged = mLock.newCondition();
	
	public HeartBeatMgr(ABConnection parent){
		super("Heart Beat Mgr");
		mParent = null;
		mTerminated = true;
		mHeartBeatTime = 0;
		mMaxHeartBeatTime = 0;
		mParent = parent;
	}
	
	public void notifyAlive(){
		try{
			mLock.lock();
			mHeartBeatTime = -1;
			mStateChanged.signal();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			mLock.unlock();
		}
	}
	
	// number of 2-second wait cycles without a sign of life before timing out
	public void setHeartBeat(int maxHeartBeatTime){
		mMaxHeartBeatTime = maxHeartBeatTime;
		mHeartBeatTime = 0;
	}

	public void setServerId(int serverId){
		mServerId = serverId;
	}
	
	public void terminate(){
		mTerminated = true;
	}
	
	@Override
	public void run(){
		mTerminated = false;
		while(!mTerminated){
			try{
				mLock.lock();
				
				// A -1 already set skips the wait, so a sign of life that arrived while the loop
				// was not waiting still resets the count.
				if(mHeartBeatTime != -1){
					try {
						mStateChanged.await(2000, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				if(mHeartBeatTime == -1) mHeartBeatTime = 0;
				else {
					mHeartBeatTime += 1;
					// With a maximum of 3, four silent cycles in a row (about 8 seconds) raise the
					// timeout; a maximum of 0 times out after the first silent cycle.
					if(mHeartBeatTime > mMaxHeartBeatTime){
						mHeartBeatTime = 0;
						mParent.onHeartBeatTimeout(mServerId);
						mTerminated = true;
					}
				}
			}catch (Exception e)
			{
				e.printStackTrace();
			}finally{
				mLock.unlock();
			}
		}
	}
}
