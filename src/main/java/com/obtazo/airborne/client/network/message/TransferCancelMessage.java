/*
 * Cancels the transfer named by an int cookie, which is the whole 4-byte body; both constructors
 * use HIGH priority.
 */
package com.obtazo.airborne.client.network.message;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class TransferCancelMessage extends Message
{
	private int mCookie;

	/**
	 * This constructor is package-private, so only this package creates cancels for sending.
	 */
	TransferCancelMessage(int cookie)
	{
		super(MessageType.TRANSFER_CANCEL, MessagePriority.HIGH);
		mCookie = cookie;
	}

	TransferCancelMessage(MessageHeader header, ByteBuffer buffer) throws BufferUnderflowException
	{
		super(header.getType(), MessagePriority.HIGH);

		mCookie = buffer.getInt();
	}

	public int getCookie()
	{
		return mCookie;
	}

	protected void write(ByteBuffer buffer)
	{
		buffer.putInt(mCookie);
	}
}
