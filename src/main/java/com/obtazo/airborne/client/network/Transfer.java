/*
 * Wraps one outgoing object: its name, MIME type, declared size, and either a file opened on
 * demand or an in-memory buffer. The caller opens the source, may skip to an offset, then reads
 * chunks. Each read advances mOffset, and the transfer moves to FINISHED when mOffset equals mSize
 * or to ABORTED when the stream ends early or fails. State is also set from outside through
 * setState.
 */
package com.obtazo.airborne.client.network;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

final class Transfer implements Serializable
{
	private static final long serialVersionUID = 4285340666876112765L;
	
	private InputStream mInputStream;

	public Transfer(File file, String object, String mimeType, long size)
	{
		mObject = object;
		mMimeType = mimeType;
		mSize = size;
		mFile = file;
		mState = TransferState.WAITING;
		mOffset = 0;
	}

    /**
     * mFile stays null here; open() then keeps the buffered stream already made, so it never
     * touches the file.
     */
    public Transfer(byte[] buffer, String object, String mimeType, long size)
    {
        mObject = object;
        mMimeType = mimeType;
        mSize = size;
        mState = TransferState.WAITING;
        mOffset = 0;
        mInputStream = new BufferedInputStream(new ByteArrayInputStream(buffer));
    }
	
	/**
	 * Field initializers run before either constructor body, so each instance takes the next value
	 * of the shared counter, starting at 0.
	 */
	final private int mId = CurrentTransferId.getAndIncrement();
	
	public int getId()
	{
		return mId;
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
	File getFile()
	{
		return mFile;
	}
	TransferState getState()
	{
		return mState;
	}
	void setState(TransferState s)
	{
		mState = s;
	}
	long getOffset()
	{
		return mOffset;
	}
	
	private String mObject;
	private long mSize;
	private TransferState mState;
	private String mMimeType;
	private File mFile;
	private long mOffset;
	
	private static AtomicInteger CurrentTransferId = new AtomicInteger();
			
	public boolean open()
	{
		try
		{
			if ( mInputStream == null )			
				mInputStream = new BufferedInputStream(new FileInputStream(mFile));
		} 
		catch (FileNotFoundException e) 
		{
			return false;
		}
		
		return true;
	}
	
	public void close()
	{
		if ( mInputStream != null )
		{
			try
			{
				mInputStream.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			mInputStream = null;
		}
	}
	
	/**
	 * mOffset is replaced by the count skip() really moved, which may be less than asked; with no
	 * open stream it is returned unchanged.
	 */
	public long SetOffset(long offset)
	{
		if ( mInputStream != null )
		{
			try
			{
				mOffset = mInputStream.skip(offset);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		
		return mOffset;
	}
	
	/**
	 * Returns -1 when no stream is open; otherwise returns read()'s count and adds positive counts
	 * to mOffset.
	 */
	public int readChunk(byte[] data)
	{
		int result = -1;
		
		if ( mInputStream != null )
		{
			try
			{
				result = mInputStream.read(data);
				if ( result > 0 )
					mOffset += result;
				else if ( result < 0 )
				{
					close();
					mState = TransferState.ABORTED;
				}
			} 
			catch (IOException e) 
			{
				close();
				mState = TransferState.ABORTED;
			}
			
			// Checked after every read. For size 100 and reads of 63 then 37, the second read
			// brings mOffset to 100, so the stream closes and the state becomes FINISHED.
			if ( mOffset == mSize )
			{
				close();
				mState = TransferState.FINISHED;
			}
		}
		
		return result;
	}
}
