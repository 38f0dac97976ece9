package com.obtazo.airborne.client;

/**
 * Thrown by IABClient when a request cannot be carried out, e.g. an unknown server or no
 * connection.
 */
public class ABClientException extends Exception
{
	private static final long serialVersionUID = 3920174652870311402L;

	public ABClientException(String message)
	{
		super(message);
	}

	public ABClientException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
