package com.obtazo.airborne.client.network.message;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A text with an id that tells the receiver what the text is about.
 */
public class TextMessage extends Message
{
	private int mId;
	private String mText;

	public TextMessage(int id, String text)
	{
		super(MessageType.TEXT, MessagePriority.NORMAL);
		mId = id;
		mText = text;
	}

	/**
	 * Body is the id (4), then the text's UTF-8 byte count (4) and bytes.
	 */
	TextMessage(MessageHeader header, ByteBuffer buffer) throws BufferUnderflowException
	{
		super(header.getType(), MessagePriority.NORMAL);
		mId = buffer.getInt();

		int length = buffer.getInt();

		if (length < 0 || length > buffer.remaining())
		{
			throw new BufferUnderflowException();
		}

		byte[] textBytes = new byte[length];
		buffer.get(textBytes);
		mText = new String(textBytes, StandardCharsets.UTF_8);
	}

	public int getId()
	{
		return mId;
	}

	public String getText()
	{
		return mText;
	}

	protected void write(ByteBuffer buffer)
	{
		buffer.putInt(mId);
		byte[] textBytes = (mText == null ? "" : mText).getBytes(StandardCharsets.UTF_8);
		buffer.putInt(textBytes.length);
		buffer.put(textBytes);
	}
}
