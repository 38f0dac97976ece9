package com.obtazo.airborne.client;

import com.obtazo.airborne.client.network.ServerConfig;

/**
 * A server found by discovery: its address and names, whether it asks for authentication, and
 * whether the client is connected to it. Two infos are equal when their ids are, so a server
 * announced again is recognised.
 */
public class ABServerInfo extends ServerConfig
{
	private static final long serialVersionUID = 6420853177460125523L;

	private boolean mAuthRequired;
	private boolean mIsConnected;

	public ABServerInfo(int id, String instanceName, String host, int port, String deviceName, boolean authRequired)
	{
		super(id, instanceName, host, port, deviceName);
		mAuthRequired = authRequired;
		mIsConnected = false;
	}

	/**
	 * When true, getPort is the server's authentication port, and the message port comes from
	 * the authentication's answer.
	 */
	public boolean isAuthRequired()
	{
		return mAuthRequired;
	}

	public boolean isConnected()
	{
		return mIsConnected;
	}

	public void setIsConnected(boolean isConnected)
	{
		mIsConnected = isConnected;
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
			return true;
		if (!(other instanceof ABServerInfo))
			return false;
		return getId() == ((ABServerInfo) other).getId();
	}

	@Override
	public int hashCode()
	{
		return getId();
	}
}
