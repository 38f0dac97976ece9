/*
 * Forwards message broadcasts from servers to an IABMessageNotify listener, with one callback per
 * action. The actions cover text, progress, application check and start results, transfer requests
 * and transfer data chunks. Each intent must carry the sending server's id in the "server" extra,
 * and everything else is unpacked from named extras and passed through as is. Unlike the connect
 * and discovery receivers, it keeps no app id and never touches ClientHolder.
 */
package com.obtazo.airborne.client.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtazo.airborne.client.IABClient;

import java.lang.ref.WeakReference;

public final class ABMessageReceiver extends BroadcastReceiver
{
	/**
	 * Held weakly so a discarded listener is not kept alive; broadcasts arriving after it is
	 * collected are dropped.
	 */
	private WeakReference<IABMessageNotify> mNotify;
	
	public ABMessageReceiver(IABMessageNotify notify)
	{
		if(notify == null)
			throw new NullPointerException();
		mNotify = new WeakReference<IABMessageNotify>(notify);
	}

	@Override
    public void onReceive(Context context, Intent intent)
	{
		IABMessageNotify notify = mNotify.get();
		if(notify == null)
			return;
		
		String action = intent.getAction();

		//dispatch connected server info
		final int serverID = intent.getIntExtra("server", -1);
		
		// Without a server id, every action is ignored, even a known one.
		if(serverID != -1)
		{
			if (action == "com.obtazo.airborne.client.notify.ON_MSG_TEXT")
			{
				// Missing extras fall back to defaults (-1 for ids, 0 for sizes and progress, null
				// for strings), so the listener must accept those values.
				notify.onTextMessage(serverID,
									 intent.getIntExtra("id", -1),
									 intent.getStringExtra("text"));
			}
			else if (action == "com.obtazo.airborne.client.notify.ON_MSG_PROGRESS")
			{
				notify.onProgressMessage(serverID,
										 intent.getIntExtra("id", -1),
										 intent.getLongExtra("min", 0),
										 intent.getLongExtra("max", 0),
										 intent.getLongExtra("progress", 0));
			}
			else if (action == "com.obtazo.airborne.client.notify.ON_MSG_CHECKAPP")
			{
				// Application messages identify the app by the "neroid" extra instead of "id".
				notify.onApplicationChecked(serverID,
											intent.getIntExtra("neroid", -1),
											intent.getBooleanExtra("result", false));
			}
			else if (action == "com.obtazo.airborne.client.notify.ON_MSG_STARTAPP")
			{
				notify.onApplicationStarted(serverID,
											intent.getIntExtra("neroid", -1),
											intent.getBooleanExtra("started", false),
											intent.getIntExtra("result", -1));
			}
			else if (action == "com.obtazo.airborne.client.notify.ON_MSG_TRANS_REQ")
			{
				notify.onTransferRequest(serverID,
									 	 intent.getIntExtra("id", -1),
									 	 intent.getStringExtra("name"),
									 	 intent.getStringExtra("mimetype"),
									 	 intent.getLongExtra("size", 0));
			}
			else if (action == "com.obtazo.airborne.client.notify.ON_MSG_TRANS_DATA")
			{
				// Transfer data carries a long offset into the transfer and an int byte count
				// given separately from the data array.
				notify.onTransferData(serverID,
									  intent.getIntExtra("id", -1),
									  intent.getLongExtra("offset", 0),
									  intent.getIntExtra("size", 0),
									  intent.getByteArrayExtra("data"));
			}
		}
    }
	
	public void register(Context context)
	{
		LocalBroadcastManager.getInstance(context).registerReceiver(this, IABClient.MESSAGE_FILTER);
	}
	
	public void unregister(Context context)
	{
		LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
	}
}
