/*
 * Base list adapter over the ClientHolder server list for an activity's app id; subclasses supply
 * the views. getCount and notifyDataSetChanged copy the live list into a snapshot, and getItem
 * reads from that snapshot. This keeps positions consistent while the shared list changes between
 * calls.
 */
package com.obtazo.airborne.client.util;

import android.widget.BaseAdapter;

import com.obtazo.airborne.client.ABServerInfo;

import java.util.ArrayList;

public abstract class ABServerListAdapter extends BaseAdapter
{
	private ClientHolder mClientHolder;
	private ArrayList<ABServerInfo> mLastSnapshot;
	
	public ABServerListAdapter(ABActivity activity)
	{
		// A null context only looks up a holder. If none exists yet for this app id, the field
		// stays null and the list shows as empty.
		mClientHolder = ClientHolder.getInstance(activity.getAppId(), null);
		mLastSnapshot = new ArrayList<ABServerInfo>();
	}
	
	public ABServerListAdapter(ABFragmentActivity activity)
	{
		mClientHolder = ClientHolder.getInstance(activity.getAppId(), null);
		mLastSnapshot = new ArrayList<ABServerInfo>();
	}

	@Override
	public final int getCount()
	{
		if(mClientHolder != null)
		{
			mLastSnapshot.clear();
			mLastSnapshot.addAll(mClientHolder.getServerList());
			return mLastSnapshot.size();
		}
		else
		{
			return 0;
		}
	}

	@Override
	public final Object getItem(int position)
	{
		// A position past the snapshot, such as 3 after it shrank to two entries, returns null
		// instead of throwing.
		if(position < mLastSnapshot.size()) 
		{
			return mLastSnapshot.get(position);
		}
		
		return null;
	}

	@Override
	public final long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public void notifyDataSetChanged()
	{
		if(mClientHolder != null)
		{
			mLastSnapshot.clear();
			mLastSnapshot.addAll(mClientHolder.getServerList());
		}
		super.notifyDataSetChanged();
	}

	@Override
	public final boolean hasStableIds()
	{
		// Ids are just positions, which shift whenever a server is added or lost.
		return false;
	}

}
