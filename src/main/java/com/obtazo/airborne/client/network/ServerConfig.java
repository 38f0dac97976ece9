/*
 * Holds one server entry: a numeric id, instance name, host, port and device name, all fixed at
 * construction and read through getters; it is Serializable, so it can be stored or passed whole.
 */
package com.obtazo.airborne.client.network;

import java.io.Serializable;

public class ServerConfig implements Serializable 
{
	private static final long serialVersionUID = -8291221201223702258L;
	
	private int m_id;
	private String m_instanceName;
	private String m_host;
	private int m_port;
	private String mDeviceName;

	public ServerConfig(final int id, final String sInstanceName, final String host, final int port, final String deviceName)
	{
		m_id = id;
		m_instanceName = sInstanceName;
		m_port = port;
		m_host = host;
		mDeviceName = deviceName;
	}

	public final int getId()
	{
		return m_id;
	}

	public final String getInstanceName()
	{
		return m_instanceName;
	}

	public final int getPort()
	{
		return m_port;
	}

	public final String getHost()
	{
		return m_host;
	}

	public final String getDeviceName()
	{
		return mDeviceName;
	}

	@Override
	public String toString()
	{
		// No separator goes between the hex id and "H=", so id 26, host h, port 80 and name x give
		// "ID=0x1aH=h:80 I=x".
		return "ID=0x" + Integer.toString(m_id, 16) + "H=" + m_host + ":"
				+ Integer.toString(m_port) + " I=" + m_instanceName;
	}
}
