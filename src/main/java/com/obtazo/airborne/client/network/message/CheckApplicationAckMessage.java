/*
 * Carries the answer to an application check: an application id and a success flag, written as two
 * ints after the common header and read back by the header-driven constructor that
 * Message.readBuffer calls.
 */
package com.obtazo.airborne.client.network.message;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class CheckApplicationAckMessage extends Message
{
	private int mNeroAppId;
	private boolean mResult;

	CheckApplicationAckMessage(int neroAppId, boolean result)
	{
		super(MessageType.CHECKAPP_ACK, MessagePriority.HIGH);
		mNeroAppId = neroAppId;
		mResult = result;
	}

	CheckApplicationAckMessage(MessageHeader header, ByteBuffer buffer) throws BufferUnderflowException
	{
		super(header.getType(), MessagePriority.HIGH);
		mNeroAppId = buffer.getInt();
		// Any non-zero int counts as success, while write emits exactly 1 or 0.
		mResult = buffer.getInt() != 0;
	}

	public boolean isSuccess()
	{
		return mResult;
	}

	public int getNeroAppId()
	{
		return mNeroAppId;
	}

	protected void write(ByteBuffer buffer)
	{
		buffer.putInt(mNeroAppId);
		buffer.putInt(mResult ? 1 : 0);
	}
}
