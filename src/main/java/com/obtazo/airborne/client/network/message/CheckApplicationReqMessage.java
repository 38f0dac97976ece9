/*
 * Asks the peer about an application by sending its id and a CheckApplicationReason as two ints
 * after the header. Writing stores the reason's index() and reading maps it back through
 * CheckApplicationReason.fromInt, so the two must round-trip.
 */
package com.obtazo.airborne.client.network.message;

import com.obtazo.airborne.client.CheckApplicationReason;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class CheckApplicationReqMessage extends Message
{
	private int mNeroAppId;
	private CheckApplicationReason mReason;

	public CheckApplicationReqMessage(int neroAppId, CheckApplicationReason reason)
	{
		super(MessageType.CHECKAPP_REQ, MessagePriority.NORMAL);
		mNeroAppId = neroAppId;
		mReason = reason;
	}

	CheckApplicationReqMessage(MessageHeader header, ByteBuffer buffer) throws BufferUnderflowException
	{
		super(header.getType(), MessagePriority.NORMAL);
		mNeroAppId = buffer.getInt();

		mReason = CheckApplicationReason.fromInt(buffer.getInt());
	}

	public static final int CHECKREASON_RUNNING		= 0;
	public static final int CHECKREASON_INSTALLED	= 1;

	public int getNeroAppId()
	{
		return mNeroAppId;
	}

	public CheckApplicationReason getReason()
	{
		return mReason;
	}

	/**
	 * mReason must be non-null here, and the body is always 8 bytes.
	 */
	protected void write(ByteBuffer buffer)
	{
		buffer.putInt(mNeroAppId);
		buffer.putInt(mReason.index());
	}
}
