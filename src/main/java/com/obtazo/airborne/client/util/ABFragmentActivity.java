package com.obtazo.airborne.client.util;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * A FragmentActivity that works with the client of its application id. It creates that client's
 * ClientHolder, which ABServerListAdapter looks up.
 */
public abstract class ABFragmentActivity extends FragmentActivity
{
	public abstract int getAppId();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ClientHolder.getInstance(getAppId(), getApplicationContext());
	}
}
