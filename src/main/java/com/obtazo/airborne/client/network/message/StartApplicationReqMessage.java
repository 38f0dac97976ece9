/*
 * Asks the peer to start an application, sending its id, a use-existing flag and a parameter
 * string. The string travels as an int byte count followed by its bytes, in the platform default
 * charset for both encoding and decoding.
 */
package com.obtazo.airborne.client.network.message;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class StartApplicationReqMessage extends Message
{
	private int mNeroAppId;
	private boolean mUseExisting;
	private String mParameters;

	public StartApplicationReqMessage(int neroAppId, boolean useExisting, String parameters)
	{
		super(MessageType.STARTAPP_REQ, MessagePriority.NORMAL);
		mNeroAppId = neroAppId;
		mUseExisting = useExisting;
		mParameters = parameters;
	}

	StartApplicationReqMessage(MessageHeader header, ByteBuffer buffer) throws BufferUnderflowException
	{
		super(header.getType(), MessagePriority.NORMAL);
		mNeroAppId = buffer.getInt();
		mUseExisting = buffer.getInt() != 0;

		int length = buffer.getInt();

		// A negative or oversized count is rejected before allocating, so a corrupt length cannot
		// ask for more bytes than the buffer holds.
		if (length < 0 || length > buffer.remaining())
		{
			throw new BufferUnderflowException();
		}

		byte[] textBuffer = new byte[length];
		buffer.get(textBuffer);

		mParameters = new String(textBuffer);
	}

	public int getNeroAppId()
	{
		return mNeroAppId;
	}

	public boolean getUseExisting()
	{
		return mUseExisting;
	}

	public String getParameters()
	{
		return mParameters;
	}

	/**
	 * mParameters must be non-null. For example, "ab" gives a 14-byte body (4 + 4 + 4 + 2).
	 */
	protected void write(ByteBuffer buffer)
	{
		buffer.putInt(mNeroAppId);
		buffer.putInt(mUseExisting ? 1 : 0);
		// Length prefix is the encoded byte count, matching the reader
		byte[] parameterBytes = mParameters.getBytes();
		buffer.putInt(parameterBytes.length);
		buffer.put(parameterBytes);
	}
}
