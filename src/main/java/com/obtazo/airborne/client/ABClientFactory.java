package com.obtazo.airborne.client;

import android.content.Context;

/**
 * Creates the client engine for an application id.
 */
public final class ABClientFactory
{
	private ABClientFactory()
	{
	}

	public static IABClient CreateClient(int appId, Context context)
	{
		return new ABClient(appId, context);
	}
}
