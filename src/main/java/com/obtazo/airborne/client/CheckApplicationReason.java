package com.obtazo.airborne.client;

/**
 * Why an application is checked on the server. The index values are the wire codes, the same as
 * CheckApplicationReqMessage's CHECKREASON_ constants.
 */
public enum CheckApplicationReason
{
	RUNNING(0),
	INSTALLED(1),
	;

	private final int index;

	private CheckApplicationReason(int index)
	{
		this.index = index;
	}

	public int index()
	{
		return index;
	}

	public static CheckApplicationReason fromInt(int value)
	{
		switch (value)
		{
			case 0:
				return RUNNING;

			case 1:
				return INSTALLED;

			default:
				return null;
		}
	}
}
