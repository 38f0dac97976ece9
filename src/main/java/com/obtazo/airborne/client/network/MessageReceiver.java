/*
 * Runs a thread that reads bytes from a SocketChannel, cuts them into Message objects and hands
 * each one to the listeners registered for its MessageType. Listeners are held through
 * WeakReference under an int cookie that registration returns and that unregistering needs. Bytes
 * of an incomplete message carry over in mRemainBuffer to the next read. Read failures other than
 * an asynchronous close go to the parent's ServerNoResponse, and the channel must be set before
 * the thread starts.
 */
package com.obtazo.airborne.client.network;

import android.util.Pair;

import com.obtazo.airborne.client.network.message.Message;
import com.obtazo.airborne.client.network.message.MessageType;
import com.obtazo.airborne.client.network.message.ProgressMessage;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MessageReceiver extends Thread {
	private final static String MSG_RECV_TAG = "MSG";
	/**
	 * Each of the two direct buffers holds 65535 bytes, which bounds how much unparsed data one
	 * pass can hold.
	 */
	private static final int BUFFER_SIZE = 0xFFFF;

	final Lock mLock = new ReentrantLock();
    final Condition mStateChanged = mLock.newCondition();

	private SocketChannel mChannel;
	private ByteBuffer mReceiveBuffer;
	private ByteBuffer mRemainBuffer;
    private int mServerId;
    private ABConnection mParent = null;
    
    volatile boolean mTerminated;
    /**
     * Only the nine types put in the constructor have lists, so using any other type here throws
     * NullPointerException. The lists are synchronized so other threads can add and remove entries
     * while the receiver copies them.
     */
    private Map<MessageType, 
    	List<Pair<Integer, WeakReference<MessageReceived>> > > mNotificators;
    /**
     * This field is static, so cookies are unique across all receivers in the process and start at
     * 1.
     */
    private static AtomicInteger CurrentCookie = new AtomicInteger();
    
	public MessageReceiver(ABConnection parent) {
		super("msg receiver");
		mParent = parent;
		mChannel = null;
		mTerminated = false;
		mReceiveBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
		mRemainBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
		mServerId = -1;
		
		mNotificators = new EnumMap<MessageType, List<Pair<Integer, WeakReference<MessageReceived>> > >(MessageType.class);
		mNotificators.put(MessageType.TRANSFER_ACK, 
				Collections.synchronizedList(new LinkedList<Pair<Integer, WeakReference<MessageReceived> > >()));
		mNotificators.put(MessageType.TRANSFER_CANCEL, 
				Collections.synchronizedList(new LinkedList<Pair<Integer, WeakReference<MessageReceived> > >()));
		mNotificators.put(MessageType.TEXT, 
				Collections.synchronizedList(new LinkedList<Pair<Integer, WeakReference<MessageReceived> > >()));
		mNotificators.put(MessageType.HELLO, 
				Collections.synchronizedList(new LinkedList<Pair<Integer, WeakReference<MessageReceived> > >()));
		mNotificators.put(MessageType.PROGRESS, 
				Collections.synchronizedList(new LinkedList<Pair<Integer, WeakReference<MessageReceived> > >()));
		mNotificators.put(MessageType.CHECKAPP_ACK, 
				Collections.synchronizedList(new LinkedList<Pair<Integer, WeakReference<MessageReceived> > >()));
		mNotificators.put(MessageType.STARTAPP_ACK, 
				Collections.synchronizedList(new LinkedList<Pair<Integer, WeakReference<MessageReceived> > >()));
		mNotificators.put(MessageType.TRANSFER_REQ, 
				Collections.synchronizedList(new LinkedList<Pair<Integer, WeakReference<MessageReceived> > >()));
		mNotificators.put(MessageType.TRANSFER_DATA, 
				Collections.synchronizedList(new LinkedList<Pair<Integer, WeakReference<MessageReceived> > >()));
	}
	
	public void setServerId(int serverId){
		mServerId = serverId;
	}

	public void setChannel(SocketChannel channel) {
		// The call is ignored once the thread is running, so the channel cannot change under an
		// active read.
		if(!isAlive()) mChannel = channel;
	}

	//return cookie used to unregister.
	public int registerNotify(MessageType msgType, MessageReceived receiver){
		int cookie = CurrentCookie.incrementAndGet();
		mNotificators.get(msgType).add(new Pair<Integer, WeakReference<MessageReceived>>(cookie, new WeakReference<MessageReceived>(receiver)));
		return cookie;
	}
	
	//return cookie used to unregister.
	public int registerNotify(MessageType msgType, WeakReference<MessageReceived> receiver){
		int cookie = CurrentCookie.incrementAndGet();
		mNotificators.get(msgType).add(new Pair<Integer, WeakReference<MessageReceived>>(cookie, receiver));
		return cookie;
	}
	
	/**
	 * Adds the same cookie to every type's list, so one call to unregisterNotify(cookie) removes
	 * the receiver from all of them.
	 */
	public int registerNotify(WeakReference<MessageReceived> receiver){
		int cookie = CurrentCookie.incrementAndGet();
		for (List<Pair<Integer, WeakReference<MessageReceived>>> it : mNotificators.values()) {
			it.add(new Pair<Integer, WeakReference<MessageReceived>>(cookie, receiver));
		}
		return cookie;
	}
	
	/**
	 * Removes only the first entry with this cookie; an unknown cookie leaves the list unchanged.
	 */
	public void unregisterNotify(MessageType msgType, int cookie){
		Iterator<Pair<Integer, WeakReference<MessageReceived> > > it = mNotificators.get(msgType).iterator();
		while(it.hasNext()){
			if(it.next().first == cookie){
				it.remove();
				break;
			}
		}
	}
	
	public void unregisterNotify(int cookie){
		for (List<Pair<Integer, WeakReference<MessageReceived> > > list : mNotificators.values()) {
			Iterator<Pair<Integer, WeakReference<MessageReceived> > > it = list.iterator();
			while(it.hasNext()){
				if(it.next().first == cookie){
					it.remove();
					break;
				}
			}			
		}
	}
	
	/**
	 * The leftover buffer starts empty, because clear then flip leaves limit 0. Each pass packs
	 * leftover bytes at the front of the receive buffer, appends what the channel reads, parses
	 * every whole message it can and saves the rest for the next pass.
	 */
	@Override
	public void run() {
		((Buffer) mRemainBuffer).clear();
		((Buffer) mRemainBuffer).flip();
		mTerminated = false;
		try {
			while(!mTerminated) {
				((Buffer) mReceiveBuffer).clear();
				if (mRemainBuffer.remaining() > 0){
					mReceiveBuffer.put(mRemainBuffer);
					((Buffer) mRemainBuffer).clear();
					((Buffer) mRemainBuffer).flip();
				}
				int r = mChannel.read(mReceiveBuffer);
				// A result of -1 means the peer closed the stream; it becomes an IOException so
				// the parent hears ServerNoResponse. A read of 0 just loops.
				if (r < 0) {
					throw new IOException("channel reach end of stream or some error occours!!!");
				}
				if (r > 0) {		
					((Buffer) mReceiveBuffer).flip();
					while(true){
						// Fewer than 52 bytes are not handed to the parser; they wait for more
						// data.
						if (mReceiveBuffer.remaining() < 52) break;
						((Buffer) mReceiveBuffer).mark();
						// The mark records where this message starts; a null result means the
						// message is incomplete, and the reset rewinds so its bytes are kept as
						// leftover.
						Message msg = Message.readBuffer(mReceiveBuffer);
						if (null == msg) {
							((Buffer) mReceiveBuffer).reset();
							break; // not enough data, pass to next loop
						}
						MessageType msgType = msg.getType();
 						// The loop iterates over a copy, so a listener may register or unregister
 						// during its callback. Entries whose referent was collected are skipped
 						// but stay in the list.
 						for (Pair<Integer, WeakReference<MessageReceived> > i : new LinkedList<Pair<Integer, WeakReference<MessageReceived> > >(mNotificators.get(msgType))) {
							MessageReceived target = i.second.get();
							if (target != null) {
								target.onMessageReceived(mServerId, msgType, msg);
							}
						}
					}
					// Copies the unparsed bytes out and flips, so the next pass reads them from
					// position 0.
					if (mReceiveBuffer.remaining() > 0){
						((Buffer) mRemainBuffer).clear();
						mRemainBuffer.put(mReceiveBuffer);
						((Buffer) mRemainBuffer).flip();
					}
				}
			}
		} catch (AsynchronousCloseException e) {
			// terminate()'s interrupt ends a blocked read with ClosedByInterruptException, which
			// is an AsynchronousCloseException, so a deliberate stop lands here and is not
			// reported. This catch must stay before the IOException one.
			e.printStackTrace();
		} catch (IOException e){
			e.printStackTrace();
			mParent.ServerNoResponse();
		} catch (Exception e) {
			e.printStackTrace();
			mParent.ServerNoResponse();
		}
	}

	/**
	 * Delivers a progress message produced outside the socket to the PROGRESS listeners on the
	 * caller's thread; null is ignored.
	 */
	public void notifyProgress(ProgressMessage progressMsg) {
		if(progressMsg != null){
			for (Pair<Integer, WeakReference<MessageReceived> > i : new LinkedList<Pair<Integer, WeakReference<MessageReceived> > >(mNotificators.get(MessageType.PROGRESS))) {
				MessageReceived target = i.second.get();
				if (target != null) {
					target.onMessageReceived(mServerId, MessageType.PROGRESS, progressMsg);
				}
			}
		}
	}
	
	/**
	 * The interrupt closes the channel if the thread is blocked in read, which ends the loop at
	 * once instead of at the next pass.
	 */
	public void terminate(){
		mTerminated = true;
		interrupt();
	}

	public boolean isTerminated() {
		return mTerminated;
	}

}
