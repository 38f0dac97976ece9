package com.obtazo.airborne.client.network.message;

/**
 * Send priority. A lower index goes out first.
 */
public enum MessagePriority
{
	HIGH(0),
	NORMAL(1),
	;

	private final int index;

	private MessagePriority(int index)
	{
		this.index = index;
	}

	public int index()
	{
		return index;
	}
}
