/*
 * Keeps one IABClient and its discovered server list for each app id, shared by the receivers and
 * adapters that look it up. getInstance creates the holder on the first call that passes a
 * context. Calls with a null context only look it up and may return null.
 */
package com.obtazo.airborne.client.util;

import android.content.Context;

import com.obtazo.airborne.client.ABClientFactory;
import com.obtazo.airborne.client.ABServerInfo;
import com.obtazo.airborne.client.IABClient;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClientHolder
{
	private static ConcurrentHashMap<Integer, ClientHolder> instances = new ConcurrentHashMap<Integer, ClientHolder>();
	private IABClient mClient;
	/**
	 * Copy-on-write, so receivers can change the list while an adapter iterates over it or copies
	 * it.
	 */
	private CopyOnWriteArrayList<ABServerInfo> mServerList;
	
	public static ClientHolder getInstance(int appId, Context context)
	{
		if(context != null && !instances.containsKey(appId))
		{
			// The lock plus a second check makes the client factory run at most once per app id
			// when threads race.
			synchronized(ClientHolder.class)
			{
				if(!instances.containsKey(appId))
				{
					instances.putIfAbsent(
							appId, 
							new ClientHolder(appId, context));
				}
			}
		}
		
		return instances.get(appId);
	}
	
	private ClientHolder(int appId, Context context)
	{
		mServerList = new CopyOnWriteArrayList<ABServerInfo>();
		mClient = ABClientFactory.CreateClient(appId, context);
	}
	
	public IABClient getClient()
	{
		return mClient;
	}
	
	public CopyOnWriteArrayList<ABServerInfo> getServerList()
	{
		return mServerList;
	}
	
	public ABServerInfo getServer(int id)
	{
		for(ABServerInfo s: mServerList)
		{
			if(s.getId() == id)
				return s;
		}
		
		return null;
	}
	
	/**
	 * Every server with a matching id is marked connected and all others disconnected. For
	 * example, ids 3, 5 and 7 with id 5 leave only 5 connected, and an unknown id leaves none
	 * connected.
	 */
	public void setServerConnected(int id)
	{
		for(ABServerInfo s: mServerList)
		{
			if(s.getId() == id)
				s.setIsConnected(true);
			else
				s.setIsConnected(false);
		}
	}
}
