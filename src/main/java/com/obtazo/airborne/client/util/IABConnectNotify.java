package com.obtazo.airborne.client.util;

/**
 * Told of the connection broadcasts by ABConnectReceiver. Each method gets the server id.
 */
public interface IABConnectNotify
{
	void onConnect(int serverID);

	void onDisconnect(int serverID);

	void onConnectError(int serverID);

	void onAuthenticationNeeded(int serverID);

	void onHeartBeatTimeout(int serverID);
}
