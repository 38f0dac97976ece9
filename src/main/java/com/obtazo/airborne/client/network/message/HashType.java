package com.obtazo.airborne.client.network.message;

/**
 * Hash sent with a transfer request. The index values are the wire codes.
 */
public enum HashType
{
	NONE(0),
	MD5(1),
	SHA1(2),
	;

	private final int index;

	private HashType(int index)
	{
		this.index = index;
	}

	public int index()
	{
		return index;
	}

	public static HashType fromInt(int value)
	{
		switch (value)
		{
			case 0:
				return NONE;

			case 1:
				return MD5;

			case 2:
				return SHA1;

			default:
				return null;
		}
	}
}
