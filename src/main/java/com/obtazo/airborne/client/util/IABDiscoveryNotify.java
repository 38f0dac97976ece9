package com.obtazo.airborne.client.util;

import com.obtazo.airborne.client.ABServerInfo;

/**
 * Told of servers found and lost by ABDiscoveryReceiver.
 */
public interface IABDiscoveryNotify
{
	void onServer(ABServerInfo serverInfo);

	void onServerLost(int serverID);
}
