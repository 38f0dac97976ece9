/*
 * Reports progress for an id as a range and a current value. The body is an int id followed by
 * min, max and progress as longs, 4 + 3 * 8 = 28 bytes.
 */
package com.obtazo.airborne.client.network.message;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class ProgressMessage extends Message
{
	private int mId;
	private long mMin;
	private long mMax;
	private long mProgress;

	public ProgressMessage(int id, long min, long max, long progress)
	{
		super(MessageType.PROGRESS, MessagePriority.NORMAL);
		mId = id;
		mMin = min;
		mMax = max;
		mProgress = progress;
	}

	ProgressMessage(MessageHeader header, ByteBuffer buffer) throws BufferUnderflowException
	{
		super(header.getType(), MessagePriority.NORMAL);

		mId = buffer.getInt();
		// Fields are read in the same order that write emits them; reordering either side breaks
		// the other.
		mMin = buffer.getLong();
		mMax = buffer.getLong();
		mProgress = buffer.getLong();
	}

	public int getId()
	{
		return mId;
	}

	public long getProgress()
	{
		return mProgress;
	}

	public long getMin()
	{
		return mMin;
	}

	public long getMax()
	{
		return mMax;
	}

	protected void write(ByteBuffer buffer)
	{
		buffer.putInt(mId);
		buffer.putLong(mMin);
		buffer.putLong(mMax);
		buffer.putLong(mProgress);
	}
}
