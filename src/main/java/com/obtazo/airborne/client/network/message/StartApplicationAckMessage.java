/*
 * Answers a start request with the application id, whether it started, and a result code, written
 * as three ints (12 bytes) after the header.
 */
package com.obtazo.airborne.client.network.message;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class StartApplicationAckMessage extends Message
{
	private int mNeroAppId;
	private boolean misStarted;
	private int mResultCode;

	/**
	 * This constructor is package-private, so only code in this package builds these for sending.
	 */
	StartApplicationAckMessage(int neroAppId, boolean result, int resultCode)
	{
		super(MessageType.STARTAPP_ACK, MessagePriority.HIGH);
		mNeroAppId = neroAppId;
		misStarted = result;
		mResultCode = resultCode;
	}

	StartApplicationAckMessage(MessageHeader header, ByteBuffer buffer) throws BufferUnderflowException
	{
		super(header.getType(), MessagePriority.HIGH);
		mNeroAppId = buffer.getInt();
		// Any non-zero value means started, while write sends only 1 or 0.
		misStarted = buffer.getInt() != 0;
		mResultCode = buffer.getInt();

	}

	public boolean isStarted()
	{
		return misStarted;
	}

	public int getNeroAppId()
	{
		return mNeroAppId;
	}

	public int getResultCode()
	{
		return mResultCode;
	}

	protected void write(ByteBuffer buffer)
	{
		buffer.putInt(mNeroAppId);
		buffer.putInt(misStarted ? 1 : 0);
		buffer.putInt(mResultCode);
	}
}
