package com.obtazo.airborne.client.network;

import com.obtazo.airborne.client.network.message.Message;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Writes messages to mChannel on its own thread, in the messages' natural order (priority, then
 * creation). send queues and returns at once; trySendBlocking waits until the message has been
 * written, which paces a sender to the speed of the connection.
 */
public class MessageSender extends Thread {
	private static final int BUFFER_SIZE = 0x10000;

	private final PriorityBlockingQueue<Entry> mQueue = new PriorityBlockingQueue<Entry>();
	private SocketChannel mChannel;
	private String mClientId;
	private ABConnection mParent;
	private ByteBuffer mSendBuffer;

	volatile boolean mTerminated;

	/**
	 * A queued message. mDone is set only for trySendBlocking, which waits on it.
	 */
	private static class Entry implements Comparable<Entry> {
		final Message mMessage;
		final CountDownLatch mDone;
		volatile boolean mSent;

		Entry(Message message, CountDownLatch done) {
			mMessage = message;
			mDone = done;
			mSent = false;
		}

		@Override
		public int compareTo(Entry other) {
			return mMessage.compareTo(other.mMessage);
		}
	}

	public MessageSender(ABConnection parent) {
		super("msg sender");
		mParent = parent;
		mChannel = null;
		mTerminated = false;
	}

	/**
	 * The channel can only be set before the thread starts. Later calls are ignored.
	 */
	public void setChannel(SocketChannel channel) {
		if(!isAlive()) mChannel = channel;
	}

	/**
	 * The id written into every message header: the 40-character SHA-1 hex id from
	 * SecurityProvider.
	 */
	public void setClientId(String clientId) {
		mClientId = clientId;
	}

	public void send(Message msg) {
		if (!mTerminated) {
			mQueue.add(new Entry(msg, null));
		}
	}

	/**
	 * Returns true once the message is written, false if the connection ends first or it is not
	 * taken for writing within timeoutSec. A message already being written when the time is up
	 * is waited for once more.
	 */
	public boolean trySendBlocking(Message msg, int timeoutSec) {
		if (mTerminated) {
			return false;
		}

		Entry entry = new Entry(msg, new CountDownLatch(1));
		mQueue.add(entry);
		try {
			if (entry.mDone.await(timeoutSec, TimeUnit.SECONDS)) {
				return entry.mSent;
			}
			if (!mQueue.remove(entry)) {
				entry.mDone.await(timeoutSec, TimeUnit.SECONDS);
				return entry.mSent;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return false;
	}

	@Override
	public void run() {
		mSendBuffer = ByteBuffer.allocate(BUFFER_SIZE);
		try {
			while (!mTerminated) {
				Entry entry = mQueue.take();
				try {
					write(entry.mMessage);
					entry.mSent = true;
				} finally {
					if (entry.mDone != null) {
						entry.mDone.countDown();
					}
				}
			}
		} catch (InterruptedException e) {
			// terminate() interrupts the wait for the next message
		} catch (AsynchronousCloseException e) {
			// the channel was closed or the thread interrupted while writing: a quiet stop
		} catch (IOException e) {
			e.printStackTrace();
			if (mParent != null) {
				mParent.ServerNoResponse();
			}
		} finally {
			mTerminated = true;
			// Releases anyone still waiting in trySendBlocking.
			Entry entry;
			while ((entry = mQueue.poll()) != null) {
				if (entry.mDone != null) {
					entry.mDone.countDown();
				}
			}
		}
	}

	private void write(Message msg) throws IOException {
		msg.setClientId(mClientId);
		while (true) {
			((Buffer) mSendBuffer).clear();
			try {
				msg.writeBuffer(mSendBuffer);
				break;
			} catch (BufferOverflowException e) {
				mSendBuffer = ByteBuffer.allocate(mSendBuffer.capacity() * 2);
			}
		}
		((Buffer) mSendBuffer).flip();
		while (mSendBuffer.hasRemaining()) {
			mChannel.write(mSendBuffer);
		}
	}

	public void terminate() {
		mTerminated = true;
		interrupt();
	}

	public boolean isTerminated() {
		return mTerminated;
	}
}
