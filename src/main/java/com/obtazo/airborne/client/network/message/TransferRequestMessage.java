package com.obtazo.airborne.client.network.message;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Announces an object to be sent. The cookie names the transfer in the answer
 * (TransferAckMessage) and in the data messages that follow.
 */
public class TransferRequestMessage extends Message
{
	private String mObject;
	private String mMimeType;
	private long mSize;
	private HashType mHashType;
	private byte[] mHash;
	private int mCookie;

	public TransferRequestMessage(String object, String mimeType, long size, HashType hashType, byte[] hash, int cookie)
	{
		super(MessageType.TRANSFER_REQ, MessagePriority.NORMAL);
		mObject = object;
		mMimeType = mimeType;
		mSize = size;
		mHashType = hashType;
		mHash = hash;
		mCookie = cookie;
	}

	/**
	 * Body is cookie (4), size (8), hash type index (4), hash length (4) and bytes, then the
	 * object name and the mime type, each as a UTF-8 byte count (4) and bytes. A hash of length
	 * 0 reads as null.
	 */
	TransferRequestMessage(MessageHeader header, ByteBuffer buffer) throws BufferUnderflowException
	{
		super(header.getType(), MessagePriority.NORMAL);
		mCookie = buffer.getInt();
		mSize = buffer.getLong();
		mHashType = HashType.fromInt(buffer.getInt());

		byte[] hash = readBytes(buffer);
		mHash = hash.length == 0 ? null : hash;
		mObject = new String(readBytes(buffer), StandardCharsets.UTF_8);
		mMimeType = new String(readBytes(buffer), StandardCharsets.UTF_8);
	}

	private static byte[] readBytes(ByteBuffer buffer) throws BufferUnderflowException
	{
		int length = buffer.getInt();

		if (length < 0 || length > buffer.remaining())
		{
			throw new BufferUnderflowException();
		}

		byte[] bytes = new byte[length];
		buffer.get(bytes);
		return bytes;
	}

	private static void writeBytes(ByteBuffer buffer, byte[] bytes)
	{
		buffer.putInt(bytes.length);
		buffer.put(bytes);
	}

	public String getObject()
	{
		return mObject;
	}

	public String getMimeType()
	{
		return mMimeType;
	}

	public long getSize()
	{
		return mSize;
	}

	public HashType getHashType()
	{
		return mHashType;
	}

	public byte[] getHash()
	{
		return mHash;
	}

	public int getCookie()
	{
		return mCookie;
	}

	protected void write(ByteBuffer buffer)
	{
		buffer.putInt(mCookie);
		buffer.putLong(mSize);
		buffer.putInt((mHashType == null ? HashType.NONE : mHashType).index());
		writeBytes(buffer, mHash == null ? new byte[0] : mHash);
		writeBytes(buffer, (mObject == null ? "" : mObject).getBytes(StandardCharsets.UTF_8));
		writeBytes(buffer, (mMimeType == null ? "" : mMimeType).getBytes(StandardCharsets.UTF_8));
	}
}
