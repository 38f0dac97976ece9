package com.obtazo.airborne.client;

import android.content.IntentFilter;

/**
 * A LAN client of the airborne protocol: finds servers, keeps one connection and exchanges
 * messages with it. Results come back as local broadcasts whose actions are the ON_* constants
 * below; receivers compare them by reference, so every sender uses these constants.
 */
public interface IABClient
{
	String ON_CONNECT				= "com.obtazo.airborne.client.notify.ON_CONNECT";
	String ON_DISCONNECT			= "com.obtazo.airborne.client.notify.ON_DISCONNECT";
	String ON_CONNECT_ERROR			= "com.obtazo.airborne.client.notify.ON_CONNECT_ERROR";
	String ON_AUTH_NEEDED			= "com.obtazo.airborne.client.notify.ON_AUTH_NEEDED";
	String ON_HEARTBEAT_TIMEOUT		= "com.obtazo.airborne.client.notify.ON_HEARTBEAT_TIMEOUT";

	String ON_SERVER				= "com.obtazo.airborne.client.notify.ON_SERVER";
	String ON_SERVER_LOST			= "com.obtazo.airborne.client.notify.ON_SERVER_LOST";

	String ON_MSG_TEXT				= "com.obtazo.airborne.client.notify.ON_MSG_TEXT";
	String ON_MSG_PROGRESS			= "com.obtazo.airborne.client.notify.ON_MSG_PROGRESS";
	String ON_MSG_CHECKAPP			= "com.obtazo.airborne.client.notify.ON_MSG_CHECKAPP";
	String ON_MSG_STARTAPP			= "com.obtazo.airborne.client.notify.ON_MSG_STARTAPP";
	String ON_MSG_TRANS_REQ			= "com.obtazo.airborne.client.notify.ON_MSG_TRANS_REQ";
	String ON_MSG_TRANS_DATA		= "com.obtazo.airborne.client.notify.ON_MSG_TRANS_DATA";

	/**
	 * Extras of the broadcasts. ON_SERVER carries the ABServerInfo as a Serializable under
	 * EXTRA_SERVER_INFO; the connection actions and ON_SERVER_LOST carry the server id under
	 * EXTRA_ID; the message actions carry the server id under EXTRA_SERVER and the message's own
	 * fields under the other names.
	 */
	String EXTRA_SERVER_INFO		= "com.obtazo.airborne.client.server";
	String EXTRA_ID					= "id";
	String EXTRA_SERVER				= "server";
	String EXTRA_TEXT				= "text";
	String EXTRA_MIN				= "min";
	String EXTRA_MAX				= "max";
	String EXTRA_PROGRESS			= "progress";
	String EXTRA_NERO_ID			= "neroid";
	String EXTRA_RESULT				= "result";
	String EXTRA_STARTED			= "started";
	String EXTRA_NAME				= "name";
	String EXTRA_MIME_TYPE			= "mimetype";
	String EXTRA_SIZE				= "size";
	String EXTRA_OFFSET				= "offset";
	String EXTRA_DATA				= "data";

	IntentFilter CONNECTION_FILTER	= createFilter(ON_CONNECT, ON_DISCONNECT, ON_CONNECT_ERROR,
			ON_AUTH_NEEDED, ON_HEARTBEAT_TIMEOUT);
	IntentFilter SERVER_FILTER		= createFilter(ON_SERVER, ON_SERVER_LOST);
	IntentFilter MESSAGE_FILTER		= createFilter(ON_MSG_TEXT, ON_MSG_PROGRESS, ON_MSG_CHECKAPP,
			ON_MSG_STARTAPP, ON_MSG_TRANS_REQ, ON_MSG_TRANS_DATA);

	/**
	 * Starts probing the LAN for servers. Each new server is announced with ON_SERVER, and one
	 * that stops answering with ON_SERVER_LOST.
	 */
	void StartDiscovery();

	void StopDiscovery();

	/**
	 * Number of quiet 2-second periods the connection tolerates before ON_HEARTBEAT_TIMEOUT.
	 */
	void SetHeartBeat(int heartBeat);

	/**
	 * Opens the connection to a discovered server in the background. The outcome is broadcast:
	 * ON_CONNECT, ON_CONNECT_ERROR or ON_AUTH_NEEDED.
	 */
	void Connect(int serverId) throws ABClientException;

	/**
	 * Closes the current connection; ON_DISCONNECT follows.
	 */
	void Disconnect() throws ABClientException;

	/**
	 * Sends a text message over the current connection. The id travels with the text, and the
	 * server's answer carries it back (ON_MSG_TEXT "id").
	 */
	void SendText(int id, String text) throws ABClientException;

	private static IntentFilter createFilter(String... actions)
	{
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
		{
			filter.addAction(action);
		}
		return filter;
	}
}
