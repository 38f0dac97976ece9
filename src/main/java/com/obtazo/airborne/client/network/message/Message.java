/*
 * Base of the wire messages. writeBuffer writes a 52-byte header (40-byte client id, type code,
 * version, size), lets the subclass append its body through write, then fills in the size.
 * readBuffer parses a header and hands the rest of the buffer to the matching subclass's reading
 * constructor. Each instance takes the next value from a shared atomic counter as its sequence
 * number, so messages of equal priority compare in creation order. setClientId must be called
 * before writeBuffer.
 */
package com.obtazo.airborne.client.network.message;

import android.util.Log;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Message implements Comparable<Message>
{
	private static final int VERSION = 1;
	private static AtomicInteger SequenceNumber = new AtomicInteger();

	private MessageType		mType;
	private byte[]			mClientId;
	private final int		mSeqNo = SequenceNumber.incrementAndGet();
	private MessagePriority	mPriority;
	private boolean			mRestricted;

	Message(MessageType type, MessagePriority priority)
	{
		mType = type;
		mPriority = priority;
		mRestricted = false;
	}

	public final MessageType getType()
	{
		return mType;
	}

	public final int getSequenceNo()
	{
		return mSeqNo;
	}

	public final boolean isRestricted()
	{
		return mRestricted;
	}

	@Override
	public int compareTo(Message other)
	{
		// Order by priority first, then by sequence number
		if ( mPriority != other.mPriority )
		{
			// The smaller priority index() sorts first.
			return (mPriority.index() - other.mPriority.index());
		}
		else
		{
			return (mSeqNo - other.mSeqNo);
		}
	}

	public void setClientId(String clientId)
	{
		// Truncates or zero-pads the default-charset bytes to exactly 40, the width that
		// writeHeader copies.
		mClientId = Arrays.copyOf(clientId.getBytes(), 40);
	}

	public void setRestricted(boolean restricted)
	{
		mRestricted = restricted;
	}

	public final int writeBuffer(ByteBuffer buffer)
	{
		writeHeader(buffer);
		write(buffer);
		return finishMessage(buffer);
	}

	protected abstract void write(ByteBuffer buffer);

	/**
	 * Returns null for another version, an unknown type code, a declared size larger than the
	 * bytes left, or a type not handled below. The header bytes stay consumed in each of those
	 * cases, and a subclass constructor can still throw on a short body.
	 */
	public static Message readBuffer(ByteBuffer buffer) throws BufferUnderflowException
	{
		Message message = null;

		if ( buffer.remaining() <  MessageHeader.Size)
		{
			throw new BufferUnderflowException();
		}

		MessageHeader header = MessageHeader.read(buffer);

		if (header.getVersion() == 1 && header.getType() != null && header.getSize() - MessageHeader.Size <= buffer.remaining() )
		{
			switch (header.getType())
			{
				case HELLO:
					message = new HelloMessage(header, buffer);
					break;

				case TEXT:
					message = new TextMessage(header, buffer);
					break;

				case CHECKAPP_ACK:
					message = new CheckApplicationAckMessage(header, buffer);
					break;

				case STARTAPP_ACK:
					message = new StartApplicationAckMessage(header, buffer);
					break;

				case TRANSFER_ACK:
					message = new TransferAckMessage(header, buffer);
					TransferAckMessage ack = (TransferAckMessage)message;
					Log.d("MSG", "<- ACK :" + ack.getCookie());
					break;

				case TRANSFER_REQ:
					message = new TransferRequestMessage(header, buffer);
					break;

				case TRANSFER_DATA:
					message = new TransferDataMessage(header, buffer);
					break;
			}
		}

		return message;
	}

	private final void writeHeader(ByteBuffer buffer)
	{
		buffer.put(mClientId, 0, 40);
		buffer.putInt(mType.index());
		buffer.putInt(VERSION);
		// Marks the size slot so that finishMessage can come back to it.
		buffer.mark();
		buffer.putInt(0);	/* Will fill in the size when completed */
	}

	private final int finishMessage(ByteBuffer buffer)
	{
		// The absolute position becomes the size, so writing must start at position 0. For
		// example, a CheckApplicationAckMessage ends at 52 + 8 = 60.
		int length = buffer.position();
		buffer.reset();
		buffer.putInt(length);
		buffer.position(length);
		return length;
	}

}
