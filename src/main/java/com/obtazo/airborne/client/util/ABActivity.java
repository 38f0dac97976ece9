package com.obtazo.airborne.client.util;

import android.app.Activity;
import android.os.Bundle;

/**
 * An activity that works with the client of its application id. It creates that client's
 * ClientHolder, which ABServerListAdapter looks up.
 */
public abstract class ABActivity extends Activity
{
	public abstract int getAppId();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ClientHolder.getInstance(getAppId(), getApplicationContext());
	}
}
