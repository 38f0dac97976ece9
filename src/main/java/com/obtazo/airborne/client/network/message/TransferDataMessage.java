/*
 * Carries one chunk of a transfer: the cookie, the chunk's offset as a long, then a
 * length-prefixed byte array, for a body of 16 + n bytes.
 */
package com.obtazo.airborne.client.network.message;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class TransferDataMessage extends Message
{
	private int mCookie;
	private long mOffset;
	private byte[] mData;

	public TransferDataMessage(int cookie, long offset, byte[] data)
	{
		super(MessageType.TRANSFER_DATA, MessagePriority.HIGH);
		mCookie = cookie;
		mOffset = offset;
		// The array is kept by reference, so the caller must not change it before it is written.
		mData = data;
	}

	TransferDataMessage(MessageHeader header, ByteBuffer buffer) throws BufferUnderflowException
	{
		super(header.getType(), MessagePriority.HIGH);

		mCookie = buffer.getInt();
		mOffset = buffer.getLong();

		int dataSize = buffer.getInt();

		// Rejects a negative or too-large length before allocating. For example, a 100-byte chunk
		// has a 116-byte body and a total size of 168.
		if (dataSize < 0 || dataSize > buffer.remaining())
		{
			throw new BufferUnderflowException();
		}

		mData = new byte[dataSize];
		buffer.get(mData);
	}

	public int getCookie()
	{
		return mCookie;
	}

	public long getOffset()
	{
		return mOffset;
	}

	public int getSize()
	{
		return mData.length;
	}

	public byte[] getData()
	{
		return mData;
	}

	protected void write(ByteBuffer buffer)
	{
		buffer.putInt(mCookie);
		buffer.putLong(mOffset);
		buffer.putInt(mData.length);
		buffer.put(mData);
	}
}
