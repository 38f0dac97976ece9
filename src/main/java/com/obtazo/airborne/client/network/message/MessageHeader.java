/*
 * Parses the fixed header that Message.writeHeader emits: a 40-byte client id followed by the type
 * code, version and total size as ints.
 */
package com.obtazo.airborne.client.network.message;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class MessageHeader
{
	/**
	 * 40 + 3 * 4 = 52 bytes.
	 */
	public static final int Size = (40 + Integer.SIZE / 8 * 3);

	private byte[]		mId;
	private MessageType	mType;
	private int			mVersion;
	private int 		mSize;

	private MessageHeader()
	{

	}

	public byte[] getId() { return mId; }

	public MessageType getType()
	{
		return mType;
	}

	public int getVersion()
	{
		return mVersion;
	}

	public int getSize() { return mSize; }

	public static MessageHeader read(ByteBuffer buffer) throws BufferUnderflowException
	{
		MessageHeader header = new MessageHeader();
		header.mId = new byte[40];

		buffer.get(header.mId);
		// An unknown code gives a null type, which Message.readBuffer rejects.
		header.mType = MessageType.fromInt(buffer.getInt());
		header.mVersion = buffer.getInt();
		header.mSize = buffer.getInt();

		return header;
	}
}
