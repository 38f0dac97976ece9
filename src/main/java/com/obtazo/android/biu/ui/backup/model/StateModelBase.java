/*
 * Calls must come in order. The constructor starts the queue thread and blocks until its handler
 * exists. onResume attaches the listener and registers mReceiver with BackupCore, and onPause
 * detaches both. onDestory stops the thread. Subclasses assign mOperationItem, the object each
 * update is applied to. Local events from updateUIState enter the same receiver as core results,
 * so both kinds are applied one at a time in arrival order.
 */
package com.obtazo.android.biu.ui.backup.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.ResultReceiver;

import com.obtazo.android.biu.common.CommonDefinitions;
import com.obtazo.android.biu.core.backupcore.BackupCore;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationState;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationType;
import com.obtazo.android.biu.core.backupcore.listeners.HandlerStateInfo;
import com.obtazo.android.biu.core.backupcore.service.BackupService;
import com.obtazo.android.biu.ui.backup.listeners.OnViewModelUpdatedListener;

/*
 * Holds the UI state of an operation and keeps it in sync with the backup core.
 *
 * Results from the backup core (and UI-triggered updates via updateUIState) arrive at mReceiver,
 * which only enqueues them into ModelQueueThread. There doInHandlerQueue(bundle) updates
 * mOperationItem and notifies the registered OnViewModelUpdatedListener with a copy of it.
 */

public abstract class StateModelBase {
	
	private ModelQueueThread mModelQueueThread;
	
	protected OnViewModelUpdatedListener mViewModelUpdatedListener;
	
	/**
	 * Written on the queue thread by doInHandlerQueue and read by updateUIState and outside
	 * callers.
	 */
	private boolean mIsRunning = false;
	/**
	 * Mirrors the last state applied to mOperationItem; it starts as STATUS_BACKUPNOW.
	 */
	private OperationState mState = OperationState.STATUS_BACKUPNOW;
	
	protected StateItemBase mOperationItem;
	
	protected Context mContext;
	
	protected BackupCore mBackupCore;	
	
	protected StateModelBase(Context context){
		mContext = context;
		mBackupCore = BackupCore.getInstance();
		
		// waitUntilReady must finish before any result arrives, because onReceiveResult posts to
		// the handler without a null check.
		if (mModelQueueThread == null || !mModelQueueThread.isAlive()) {
			mModelQueueThread = new ModelQueueThread();
			mModelQueueThread.start();
			mModelQueueThread.waitUntilReady();
		}
	}

	/**
	 * From here on, core results reach mReceiver and, through the queue, this listener.
	 */
	public void onResume(OnViewModelUpdatedListener listener){    	    	
    	
    	mViewModelUpdatedListener = listener;
    	mBackupCore.setResultReceiver(mReceiver);
    }
    
    /**
     * Messages already queued still update the state but notify no one, because the listener is
     * null.
     */
    public void onPause(){
    	
    	mViewModelUpdatedListener = null;
    	mBackupCore.setResultReceiver(null);
    }
    
    public void onDestory(){
    	mModelQueueThread.quit();
    }
    
    /**
     * A STOP request while nothing is running is dropped. Otherwise this builds a HandlerStateInfo
     * tagged FromUI and sends it through mReceiver, so it is queued behind any core results
     * already waiting. The result code 0 is ignored on receipt.
     */
    public void updateUIState(OperationState opstate, int errorCode, OperationType optype){
		if (opstate == OperationState.STATUS_STOP && !isRunning()) {
			// we don't update the state for stop, when there is no running action.
			return;
		}
		
		Bundle bundle = new Bundle();		
		HandlerStateInfo info = new HandlerStateInfo();
		
		info.mAction = optype;
		info.mState = opstate;

		info.mErrorCode = errorCode;
		info.mInfoFrom = BackupService.StatusCallbackType.FromUI.ordinal(); 
		
		bundle.putInt(CommonDefinitions.KEY_STATUS_CALLBACK_TYPE, BackupService.StatusCallbackType.FromUI.ordinal());		
		bundle.putSerializable(CommonDefinitions.KEY_STATUS, info);
		mReceiver.send(0, bundle);
	}
    
    public boolean isRunning(){
		return mIsRunning;
	}
	
	public OperationState getState() {
		return mState;
	}

    /**
     * The model's state is always updated in this custom handler-thread,
     * so incoming messages are processed in order.
     */
    private class ModelQueueThread extends HandlerThread {
    	/**
    	 * Volatile so the thread delivering results sees the handler that waitUntilReady assigned
    	 * on the constructing thread.
    	 */
    	public volatile Handler handler;

    	public ModelQueueThread() {
    		super("model");
    	}

    	/**
    	 * getLooper blocks until the thread has prepared its looper, so the handler is bound to
    	 * this thread and every message runs doInHandlerQueue here.
    	 */
    	public synchronized void waitUntilReady() {
    		handler = new Handler(getLooper(), new Handler.Callback() {
    			@Override
    			public boolean handleMessage(Message msg) {
    				doInHandlerQueue(msg.getData());
    				return true;
    			}
    		});
    	}
    }  	
  
    /**
     * Enqueues results in the custom handler-queue to keep incoming messages in order.
     */
    protected ResultReceiver mReceiver = new ResultReceiver(null) {
    	@Override
    	protected void onReceiveResult(int resultCode, Bundle result) {    		
    		// The receiver was built with a null Handler, so this runs on whichever thread
    		// delivers the result. It only copies the bundle into a message and posts it to the
    		// queue.
    		Message msg = new Message(); 
    		msg.setData(result);
    		mModelQueueThread.handler.sendMessage(msg);
    	}  
    };    
    
	/**
	 * Recomputes mIsRunning before the update is applied, then sets mInfoFrom from the bundle's
	 * callback type; an unrecognized type leaves the value already in info. The listener receives
	 * a clone, so later updates do not change the fields it holds.
	 */
	private void doInHandlerQueue(Bundle bundle){
		if (bundle != null) {
			HandlerStateInfo info = (HandlerStateInfo) bundle.getSerializable(CommonDefinitions.KEY_STATUS);
			if (info != null) {
				mIsRunning = getIsRunning(info);

				int infoFrom = bundle.getInt(CommonDefinitions.KEY_STATUS_CALLBACK_TYPE);

				if (infoFrom == BackupService.StatusCallbackType.FromQuery.ordinal()) {
					info.mInfoFrom = BackupService.StatusCallbackType.FromQuery.ordinal();
				} else if (infoFrom == BackupService.StatusCallbackType.FromUI.ordinal()) {
					info.mInfoFrom = BackupService.StatusCallbackType.FromUI.ordinal();
				} else if (infoFrom == BackupService.StatusCallbackType.FromStatusChange.ordinal()) {
					info.mInfoFrom = BackupService.StatusCallbackType.FromStatusChange.ordinal();
				}
				
				if (mOperationItem != null) {					
					mOperationItem.setState(info);
					
					mState = info.mState;
				}
				
				if (mViewModelUpdatedListener != null){	
					mViewModelUpdatedListener.OnViewModelUpdated(mOperationItem.clone(), info);
					
				}
			}
		}
	}
  
	/**
	 * With no operation item, nothing is reported as running.
	 */
	private boolean getIsRunning(HandlerStateInfo info) {
		if (mOperationItem == null) {
			return false;
		} else {
			return mOperationItem.isRunning(info);
		}
	}

}
