/*
 * Maps each message kind to the int code carried in the header. index() gives the code for
 * writing, and fromInt turns a received code back into a constant.
 */
package com.obtazo.airborne.client.network.message;

public enum MessageType
{
	HELLO(0),
	CONTROL_KEY(1),
	TEXT(2),
	DATA_BLOCK(3),
	CUSTOM(4),

	PROGRESS(0x00000200),

	STARTAPP_REQ(0x00000301),
	STARTAPP_ACK(0x00000302),
	CHECKAPP_REQ(0x00000303),
	CHECKAPP_ACK(0x00000304),

	TRANSFER_REQ(0x00001000),
	TRANSFER_ACK(0x00001001),
	TRANSFER_CANCEL(0x00001002),
	TRANSFER_DATA(0x00001003),
	;

	private final int index;

	private MessageType(int index)
	{
		this.index = index;
	}

	public int index()
	{
		return index;
	}

	/**
	 * Returns null for any code not listed. A new constant needs a matching case here, or it will
	 * never be decoded.
	 */
	public static MessageType fromInt(int value)
	{
		switch (value)
		{
			case 0:
				return HELLO;

			case 1:
				return CONTROL_KEY;

			case 2:
				return TEXT;

			case 3:
				return DATA_BLOCK;

			case 4:
				return CUSTOM;

			case 0x0200:
				return PROGRESS;

			case 0x0301:
				return STARTAPP_REQ;

			case 0x0302:
				return STARTAPP_ACK;

			case 0x0303:
				return CHECKAPP_REQ;

			case 0x0304:
				return CHECKAPP_ACK;

			case 0x1000:
				return TRANSFER_REQ;

			case 0x1001:
				return TRANSFER_ACK;

			case 0x1002:
				return TRANSFER_CANCEL;

			case 0x1003:
				return TRANSFER_DATA;

			default:
				return null;
		}
	}
}
