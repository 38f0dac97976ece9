/*
 * Turns local connection-state broadcasts into calls on an IABConnectNotify listener and keeps the
 * shared ClientHolder server list in step with them. register subscribes through
 * LocalBroadcastManager to the connection filter, and unregister stops delivery. Each intent is
 * dispatched by its action and reads the server id from the "id" extra. For connect and disconnect
 * events, the ClientHolder for this receiver's app id is updated before the listener is told.
 */
package com.obtazo.airborne.client.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtazo.airborne.client.ABServerInfo;
import com.obtazo.airborne.client.IABClient;

import java.lang.ref.WeakReference;

public final class ABConnectReceiver extends BroadcastReceiver
{
	private int mAppId;
	/**
	 * Held weakly so the receiver does not keep the listener alive; once the listener is
	 * collected, onReceive drops every broadcast.
	 */
	private WeakReference<IABConnectNotify> mNotify;
	
	public ABConnectReceiver(int appId, IABConnectNotify notify)
	{
		if(notify == null)
			throw new NullPointerException();
		this.mAppId = appId;
		mNotify = new WeakReference<IABConnectNotify>(notify);
	}

	@Override
    public void onReceive(Context context, Intent intent) 
	{
		IABConnectNotify notify = mNotify.get();
		if(notify == null)
			return;
		
		String action = intent.getAction();

		if (action == "com.obtazo.airborne.client.notify.ON_CONNECT")
		{
			final int serverId = intent.getIntExtra("id", -1);
			// A missing id reads as -1 and is ignored. The holder marks this server connected and
			// every other listed server disconnected before the listener hears of it.
			if(serverId != -1)
			{
				ClientHolder.getInstance(mAppId, context).setServerConnected(serverId);
				notify.onConnect(serverId);
			}
		}
		else if (action == "com.obtazo.airborne.client.notify.ON_DISCONNECT")
		{
			final int serverId = intent.getIntExtra("id", -1);
			if(serverId != -1)
			{	
				ABServerInfo si = ClientHolder.getInstance(mAppId, context).getServer(serverId);
				// The server may not be in the list, so the flag is cleared only when it is found,
				// but the listener is told either way.
				if (si != null)
				{
					si.setIsConnected(false);
				}

				notify.onDisconnect(serverId);
			}
		}
		else if (action == "com.obtazo.airborne.client.notify.ON_CONNECT_ERROR")
		{
			// Error, authentication and heartbeat events pass the id through unchecked, so the
			// listener can receive -1.
			final int serverId = intent.getIntExtra("id", -1);
			notify.onConnectError(serverId);
		}
		else if (action == "com.obtazo.airborne.client.notify.ON_AUTH_NEEDED")
		{
			final int serverId = intent.getIntExtra("id", -1);
			notify.onAuthenticationNeeded(serverId);
		}
		else if (action == "com.obtazo.airborne.client.notify.ON_HEARTBEAT_TIMEOUT")
		{
			final int serverId = intent.getIntExtra("id", -1);
			notify.onHeartBeatTimeout(serverId);
		}
    }
	
	public void register(Context context)
	{
		LocalBroadcastManager.getInstance(context).registerReceiver(this, IABClient.CONNECTION_FILTER);
	}
	
	public void unregister(Context context)
	{
		LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
	}
}
