package com.obtazo.airborne.client.network.message;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * The receiver's answer to a TransferRequestMessage: whether it takes the object, and the offset
 * to send from (the object's size when it already has all of it).
 */
public class TransferAckMessage extends Message
{
	private int mCookie;
	private boolean mAcknowledged;
	private long mOffset;

	TransferAckMessage(int cookie, boolean acknowledged, long offset)
	{
		super(MessageType.TRANSFER_ACK, MessagePriority.HIGH);
		mCookie = cookie;
		mAcknowledged = acknowledged;
		mOffset = offset;
	}

	/**
	 * Body is cookie (4), acknowledged flag (4, any nonzero reads true), offset (8): 16 bytes.
	 */
	TransferAckMessage(MessageHeader header, ByteBuffer buffer) throws BufferUnderflowException
	{
		super(header.getType(), MessagePriority.HIGH);
		mCookie = buffer.getInt();
		mAcknowledged = buffer.getInt() != 0;
		mOffset = buffer.getLong();
	}

	public int getCookie()
	{
		return mCookie;
	}

	public boolean isAcknowledged()
	{
		return mAcknowledged;
	}

	public long getOffset()
	{
		return mOffset;
	}

	protected void write(ByteBuffer buffer)
	{
		buffer.putInt(mCookie);
		buffer.putInt(mAcknowledged ? 1 : 0);
		buffer.putLong(mOffset);
	}
}
