/*
 * Keeps the shared ClientHolder server list in step with discovery broadcasts and reports changes
 * to an IABDiscoveryNotify listener. A found server arrives as a serialized ABServerInfo and is
 * added only if the list holds no equal entry. A lost server arrives as an id, and the first
 * listed entry with that id is removed. The listener is called only when the list actually
 * changed, so repeated or unknown broadcasts stay silent.
 */
package com.obtazo.airborne.client.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtazo.airborne.client.ABServerInfo;
import com.obtazo.airborne.client.IABClient;

import java.lang.ref.WeakReference;

public final class ABDiscoveryReceiver extends BroadcastReceiver
{
	private int mAppId;
	private WeakReference<IABDiscoveryNotify> mNotify;

	public ABDiscoveryReceiver(int appId, IABDiscoveryNotify notify)
	{
		if(notify == null)
			throw new NullPointerException();
		this.mAppId = appId;
		mNotify = new WeakReference<IABDiscoveryNotify>(notify);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		IABDiscoveryNotify notify = mNotify.get();
		if(notify == null)
			return;
		
		String action = intent.getAction();

		if (action == "com.obtazo.airborne.client.notify.ON_SERVER")
		{
			ABServerInfo server = (ABServerInfo) intent.getSerializableExtra("com.obtazo.airborne.client.server");
			
			if (server != null)
			{
				// addIfAbsent compares with equals, so a server announced twice is added and
				// reported once.
				if (ClientHolder.getInstance(mAppId, context).getServerList().addIfAbsent(server)) // IMPORTANT! check duplicate
					notify.onServer(server);
			}
			
		}
		else if (action == "com.obtazo.airborne.client.notify.ON_SERVER_LOST")
		{
			
			// A missing id reads as 0, which then matches only a listed server whose id is 0.
			int serverId = intent.getIntExtra("id", 0);

			for (int i = 0; i < ClientHolder.getInstance(mAppId, context).getServerList().size(); i++)
			{
				ABServerInfo si = ClientHolder.getInstance(mAppId, context).getServerList().get(i);

				if (si != null)
				{
					if (si.getId() == serverId)
					{
						// Removing by index and then breaking stops the loop before it walks the
						// shifted list; only the first matching entry is removed.
						ClientHolder.getInstance(mAppId, context).getServerList().remove(i);

						notify.onServerLost(serverId);

						break;
					}
				}
			}
		}
	}

	public void register(Context context)
	{
		LocalBroadcastManager.getInstance(context).registerReceiver(this, IABClient.SERVER_FILTER);
	}
	
	public void unregister(Context context)
	{
		LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
	}
}
