/*
 * Android service that sends queued Transfers over registered connections on one worker thread.
 * Callers register a connection under a cookie, then call startTransfer. The worker sends a
 * request for each WAITING transfer and parks it as WAIT_FOR_ACK. The receiver thread calls
 * onMessageReceived, which pulls the transfer out of the queue, sets TRANSFERRING, FINISHED or
 * ABORTED, and queues it again. The worker then streams chunks and reports progress. mLock guards
 * the queue, and mStateChanged wakes the worker whenever something is queued.
 */
package com.obtazo.airborne.client.network;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.obtazo.airborne.client.network.message.HashType;
import com.obtazo.airborne.client.network.message.Message;
import com.obtazo.airborne.client.network.message.MessageType;
import com.obtazo.airborne.client.network.message.ProgressMessage;
import com.obtazo.airborne.client.network.message.TransferAckMessage;
import com.obtazo.airborne.client.network.message.TransferCancelMessage;
import com.obtazo.airborne.client.network.message.TransferDataMessage;
import com.obtazo.airborne.client.network.message.TransferRequestMessage;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TransferService extends Service implements MessageReceived
{
	private static final String TRANSFER_SVC_TAG = "TransferService";

	private final IBinder mBinder = new TransferBinder();
	
	/**
	 * Pairs the sender and receiver of one registered connection; the worker sends through the
	 * sender and reports progress through the receiver.
	 */
	private class ConnectionInfo
	{
		public MessageSender mMessageSender;
		public MessageReceiver mMessageReceiver;
	}
	
	public class TransferBinder extends Binder 
	{
		TransferService getService() 
		{
		    return TransferService.this;
		}
	}
	
	// shared thread data
	private SparseArray<ConnectionInfo> mConnectionReg = new SparseArray<ConnectionInfo>();
	/**
	 * Holds every transfer not currently in the worker's hands; this is what lets
	 * getRemoveTransferFromQueue find a transfer by id.
	 */
	private Queue<Pair<Integer, Transfer>> mTransferQueue;
	private TransferProgress mProgress = new TransferProgress();
	final Lock mLock = new ReentrantLock();
	final Condition mStateChanged = mLock.newCondition();

	// atomically accessed
	volatile boolean mCancelTransfer = false;
	
	// main thread data
	private Thread mTransferThread;
	/**
	 * Only the handles from the latest registration are kept, and unregisterConnection uses these
	 * whatever cookie it gets.
	 */
	private int mAckCookie = 0;
	private int mCancelCookie = 0;

	// shared thread data
	volatile boolean mTerminated = true;

	@Override
	public void onCreate()
	{
		mTerminated = false;
		mTransferQueue = new LinkedBlockingQueue<Pair<Integer, Transfer>>();
		mTransferThread =  new TransferThread("Transfer", Thread.MAX_PRIORITY);
		mTransferThread.start();
	}

	/**
	 * Sets mTerminated and signals under the lock so a waiting worker wakes and sees it. The join
	 * happens after the unlock, because the worker must take the lock again to leave await.
	 */
	@Override
	public void onDestroy()
	{
		try
		{
			mLock.lock();
			mTerminated = true;
			mTransferThread.interrupt();
			mStateChanged.signal();
		}
		finally
		{
			mLock.unlock();
		}
		
		try
		{
			mTransferThread.join();
		}
		catch (InterruptedException e)
		{
		}
		
		mTransferThread = null;
		mTransferQueue.clear();
		mConnectionReg.clear();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		return mBinder;
	}

	/**
	 * Subscribes this service to TRANSFER_ACK and TRANSFER_CANCEL on the receiver. A cookie that
	 * is already registered is only logged, and nothing is subscribed again.
	 */
	public void registerConnection(int cookie, MessageReceiver messageReceiver, MessageSender messageSender)
	{
		if ( mConnectionReg.get(cookie) == null )
		{
			mAckCookie = messageReceiver.registerNotify(MessageType.TRANSFER_ACK, this);
			mCancelCookie = messageReceiver.registerNotify(MessageType.TRANSFER_CANCEL, this);
			ConnectionInfo info = new ConnectionInfo();
			info.mMessageReceiver = messageReceiver;
			info.mMessageSender = messageSender;
			synchronized (mConnectionReg)
			{
				mConnectionReg.put(cookie, info);
			}
		}
		else
		{
			Log.w(TRANSFER_SVC_TAG, "Connection already registered.");
		}
	}

	/**
	 * Looks up the cookie with get() and then dereferences the result, so the cookie must be
	 * registered while either handle is nonzero.
	 */
	public void unregisterConnection(int cookie)
	{
		// TODO: multiple clients won't work
		if ( mAckCookie != 0 )
		{
			MessageReceiver mr = mConnectionReg.get(cookie).mMessageReceiver;
			mr.unregisterNotify(MessageType.TRANSFER_ACK, mAckCookie);
			mAckCookie = 0;
		}
		
		if ( mCancelCookie != 0 )
		{
			MessageReceiver mr = mConnectionReg.get(cookie).mMessageReceiver;
			mr.unregisterNotify(MessageType.TRANSFER_CANCEL, mCancelCookie);
			mCancelCookie = 0;
		}
		
		synchronized (mConnectionReg)
		{
			mConnectionReg.remove(cookie);
		}
	}

	/**
	 * Resets the running count; ProgressMessages then carry total and progress as they are.
	 */
	public void setTransferSize(long total)
	{
		mProgress.total = total;
		mProgress.progress = 0;
	}

	/**
	 * Returns false for an unknown source without queueing. Otherwise it clears any earlier global
	 * cancel, so the new transfer is not aborted at once.
	 */
	public boolean startTransfer(int mSourceId, Transfer transfer)
	{
		ConnectionInfo info = mConnectionReg.get(mSourceId);
		if ( info == null )
		{
			return false;
		}

		mCancelTransfer = false;

		addTransferToQueue(new Pair<Integer, Transfer>(mSourceId, transfer ));
		return true;
	}

	/**
	 * Only sets the flag. From then on, every transfer that passes through addTransferToQueue is
	 * closed and marked ABORTED, and the worker drops it on its next turn.
	 */
	public void cancelTransfer()
	{
		mCancelTransfer = true;
	}
	
	/**
	 * Finds the transfer only while it sits in the queue, not while the worker holds it. The
	 * stream is closed and the transfer is not queued again, but its state is left unchanged.
	 */
	public void cancelTransfer(int transferId)
	{
		Pair<Integer, Transfer> work = getRemoveTransferFromQueue(transferId);
		if ( work != null )
		{
			work.second.close();
		}
	}

	/**
	 * Every insertion signals the worker, so a queued item is picked up before the one-second wait
	 * runs out.
	 */
	private void addTransferToQueue(Pair<Integer, Transfer> t)
	{
		try
		{
			mLock.lock();
			
			// if canceled, terminate work locked
			if ( mCancelTransfer && t != null)
			{
				// close handles
				t.second.close();
				t.second.setState(TransferState.ABORTED);
			}
			
			mTransferQueue.add(t);
			mStateChanged.signal();
		}
		finally
		{
			mLock.unlock();
		}
	}

	/**
	 * Linear search by transfer id under the lock; returns null if no queued transfer has that id.
	 */
	private Pair<Integer, Transfer> getRemoveTransferFromQueue(int transferId)
	{
		Pair<Integer, Transfer> work = null;
		try
		{
			mLock.lock();
			
			Iterator<Pair<Integer, Transfer>> it = mTransferQueue.iterator();
			while ( it.hasNext() )
			{
				Pair<Integer, Transfer> candidate = it.next();
				if ( candidate.second.getId() == transferId )
				{
					work = candidate;
					it.remove();
					break;
				}
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			mLock.unlock();
		}
		
		return work;
	}

	/**
	 * Runs on the receiver's thread. Messages from sources that are not registered are ignored.
	 */
	@Override
	public void onMessageReceived(int sourceId, MessageType type, Message msg)
	{
		if ( msg == null )
			return;

		ConnectionInfo info;
		synchronized (mConnectionReg)
		{
			info = mConnectionReg.get(sourceId);
		}
		if ( info == null )
		{
			return;
		}
		
		switch (type)
		{
			case TRANSFER_ACK:
			{
				TransferAckMessage tam = (TransferAckMessage) msg;
				// The ack's cookie is the transfer id that was sent in the request.
				Pair<Integer, Transfer> work = getRemoveTransferFromQueue(tam.getCookie());
				if ( work != null )
				{
					if ( tam.isAcknowledged() ) 
					{
						// The acknowledged offset is where the peer wants data to resume. For size
						// 1000 and offset 400, the stream skips 400 bytes, progress grows by the
						// bytes really skipped, and chunks start at 400; an offset of 1000 or more
						// finishes the transfer at once.
						long offset = tam.getOffset(); 
						
						// done with this transfer
						if ( offset >= work.second.getSize() )
						{
							work.second.setState( TransferState.FINISHED );
							synchronized (mProgress)
							{
								mProgress.progress += work.second.getSize();
							}
						}
						else
						{	// still work to do..
							if ( work.second.open() )
							{
								work.second.setState(TransferState.TRANSFERRING);
								if ( offset != 0 )
								{
									long tellg = work.second.SetOffset(offset);
									synchronized (mProgress)
									{
										mProgress.progress += tellg;
									}
								}
							}
							else
							{
								// handle error
								work.second.setState(TransferState.ABORTED);
							}
						}
					}
					else
					{	// not acknowledged
						work.second.setState( TransferState.ABORTED );
					}
					// Queued again in every case, so the worker sees the new state and either
					// streams it or drops it.
					addTransferToQueue(work);
				}
			}
			break;
			
			case TRANSFER_CANCEL:
			{
				TransferCancelMessage tcm = (TransferCancelMessage)msg;
				int cookie = tcm.getCookie();
				Pair<Integer, Transfer> work = getRemoveTransferFromQueue(cookie);
				if ( work != null )
				{
					work.second.close();
					work.second.setState( TransferState.ABORTED );
					addTransferToQueue(work);
				}
			}
			break;
			
			default:
				Log.w(TRANSFER_SVC_TAG, "Unhandled Message: " + type.toString());
				break;
		}
	}
	
	/**
	 * The only consumer of the queue; it owns a transfer from poll until it queues that transfer
	 * again.
	 */
	private class TransferThread extends Thread
	{
	    /**
	     * Reused for every chunk, which is why ProcessNextChunk copies out just the bytes it read.
	     */
	    private byte[] mBuffer = new byte[ 63*1024 - 1 ];
		
		public TransferThread(String name, int priority) 
		{
			super(name);
			
			setPriority(priority);
		}

		/**
		 * The offset is taken before the read, so each data message carries the chunk's starting
		 * position. Returns null when the read gives 0 or -1.
		 */
		private TransferDataMessage ProcessNextChunk(Transfer t, TransferProgress p)
		{
			final long offset = t.getOffset();
			int actual = t.readChunk(mBuffer);
			if (actual > 0)
			{
				synchronized (p)
				{
					p.progress += actual;
				}
                final byte[] toWrite = Arrays.copyOf(mBuffer, actual);
				TransferDataMessage tdm = new TransferDataMessage(t.getId(), offset, toWrite);
				return tdm;
			}
			return null;
		}
		
		@Override
		public void run()
		{
			Pair<Integer, Transfer> work;
			ConnectionInfo info;
			MessageSender ms;
			Transfer transfer = null;

			while ( !mTerminated ) 
			{
				work = null;
				try
				{
					mLock.lock();
					
					// wait for new work or resume
					if ( mTransferQueue.isEmpty() || mTransferQueue.peek().second.getState() == TransferState.WAIT_FOR_ACK )
					{
						mStateChanged.await(1000, TimeUnit.MILLISECONDS);
					}
					
					// A transfer that is still waiting for its ack goes to the back of the queue,
					// so other transfers can move ahead of it.
					work = mTransferQueue.poll();
					if ( work != null && work.second.getState() == TransferState.WAIT_FOR_ACK )
					{
						// keep it queued so an acknowledgement can always find it
						mTransferQueue.add(work);
						work = null;
					}
					
				}
				catch (final InterruptedException e) 
				{
					e.printStackTrace();
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
				finally 
				{
			    	mLock.unlock();
				}

				if ( work == null )
				{
					continue;
				}
				// we own this work
				
				transfer = work.second;
				synchronized (mConnectionReg)
				{
					info = mConnectionReg.get(work.first);
				}
				// If the connection was removed, the transfer is not queued again and is simply
				// dropped.
				if ( info == null )
				{
					continue;
				}

				ms = info.mMessageSender;
				
				switch ( transfer.getState() )
				{
					case WAITING:
						// new file -> get offset
						TransferRequestMessage trm;
						
						// Parked and queued before the request goes out, so an ack that arrives at
						// once still finds the transfer in the queue.
						transfer.setState(TransferState.WAIT_FOR_ACK);
						addTransferToQueue(work);
						trm = new TransferRequestMessage(transfer.getObject(), transfer.getMimeType(), transfer.getSize(), HashType.NONE, 
                                null, transfer.getId());
						Log.d("MSG","-> REQ :" + transfer.getId());
						
						ms.send(trm);
						break;
				
					case TRANSFERRING:
						// read new chunk
						TransferDataMessage tdm = ProcessNextChunk(transfer, mProgress);
						
						addTransferToQueue(work);
						
						if ( tdm != null )
						{
							// Progress is reported only when the send succeeds.
							if ( ms.trySendBlocking(tdm, 60) )
							{
								info.mMessageReceiver.notifyProgress(new ProgressMessage(0, 0, mProgress.total, mProgress.progress));
							}
						}
						break;
		
					// Finished and aborted transfers are not queued again, so this turn removes
					// them from the service.
					case FINISHED:
						Log.d(TRANSFER_SVC_TAG, "Transfer finished: 0x" + Integer.toHexString(transfer.getId()) );
						// report final progress
						info.mMessageReceiver.notifyProgress(new ProgressMessage(0, 0, mProgress.total, mProgress.progress));
						break;
		
					case ABORTED:
						Log.d(TRANSFER_SVC_TAG, "Transfer aborted: 0x" + Integer.toHexString(transfer.getId()) );
						break;

					// Any other state is put back unchanged.
					default:
						addTransferToQueue(work);
						break;
				}
			}
		}
	}
}
