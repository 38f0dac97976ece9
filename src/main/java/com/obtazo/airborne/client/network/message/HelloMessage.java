package com.obtazo.airborne.client.network.message;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Opens a connection and keeps it alive: the client sends one after connecting and then
 * periodically, and the server answers each with its own.
 */
public class HelloMessage extends Message
{
	private int mAppId;
	private String mName;

	public HelloMessage(int appId, String name)
	{
		super(MessageType.HELLO, MessagePriority.HIGH);
		mAppId = appId;
		mName = name;
	}

	/**
	 * Body is the app id (4), then the name's UTF-8 byte count (4) and bytes.
	 */
	HelloMessage(MessageHeader header, ByteBuffer buffer) throws BufferUnderflowException
	{
		super(header.getType(), MessagePriority.HIGH);
		mAppId = buffer.getInt();

		int length = buffer.getInt();

		if (length < 0 || length > buffer.remaining())
		{
			throw new BufferUnderflowException();
		}

		byte[] nameBytes = new byte[length];
		buffer.get(nameBytes);
		mName = new String(nameBytes, StandardCharsets.UTF_8);
	}

	public int getAppId()
	{
		return mAppId;
	}

	public String getName()
	{
		return mName;
	}

	protected void write(ByteBuffer buffer)
	{
		buffer.putInt(mAppId);
		byte[] nameBytes = (mName == null ? "" : mName).getBytes(StandardCharsets.UTF_8);
		buffer.putInt(nameBytes.length);
		buffer.put(nameBytes);
	}
}
