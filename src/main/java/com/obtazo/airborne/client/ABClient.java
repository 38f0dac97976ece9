package com.obtazo.airborne.client;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtazo.airborne.client.network.ABConnection;
import com.obtazo.airborne.client.network.SecurityProvider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The client engine. Discovery sends a UDP probe every 2 seconds to the discovery address and
 * port, and every server answers it with its name and TCP port; a server that leaves three probes
 * in a row unanswered is lost. The address is the system property airborne.discovery.address
 * (default the LAN broadcast address 255.255.255.255) and the port airborne.discovery.port
 * (default 41800), both read when discovery starts.
 * <p>
 * Probe, UTF-8 lines: {@code AIRBORNE DISCOVER 1}, {@code client=<client id>},
 * {@code app=<app id>}, {@code name=<device model>}. Answer, sent back to the probe's source:
 * {@code AIRBORNE SERVER 1}, {@code port=<tcp port>}, {@code name=<instance name>}, and optionally
 * {@code device=<device name>} and {@code auth=1} when the port is an authentication port.
 * <p>
 * One connection at a time (ABConnection); its outcome and messages are local broadcasts.
 */
final class ABClient implements IABClient
{
	private static final String TAG = "ABClient";

	static final String DISCOVERY_ADDRESS_PROPERTY	= "airborne.discovery.address";
	static final String DISCOVERY_PORT_PROPERTY		= "airborne.discovery.port";
	private static final String DEFAULT_DISCOVERY_ADDRESS	= "255.255.255.255";
	private static final int DEFAULT_DISCOVERY_PORT		= 41800;

	static final String PROBE_HEADER	= "AIRBORNE DISCOVER 1";
	static final String ANSWER_HEADER	= "AIRBORNE SERVER 1";

	private static final int PROBE_INTERVAL		= 2000;
	private static final int LOST_AFTER_PROBES	= 3;
	private static final int DEFAULT_HEARTBEAT	= 5;

	private final int mAppId;
	private final Context mContext;
	private final SecurityProvider mSecurity;
	/**
	 * Servers that answer discovery, by id. The same objects go out with ON_SERVER.
	 */
	private final ConcurrentHashMap<Integer, ABServerInfo> mServers = new ConcurrentHashMap<Integer, ABServerInfo>();

	private DiscoveryThread mDiscovery;
	private ABConnection mConnection;
	private volatile int mHeartBeat = DEFAULT_HEARTBEAT;

	ABClient(int appId, Context context)
	{
		mAppId = appId;
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mSecurity = new SecurityProvider(mContext);
	}

	@Override
	public synchronized void StartDiscovery()
	{
		if (mDiscovery != null && mDiscovery.isAlive())
		{
			return;
		}

		String address = System.getProperty(DISCOVERY_ADDRESS_PROPERTY, DEFAULT_DISCOVERY_ADDRESS);
		int port = DEFAULT_DISCOVERY_PORT;
		try
		{
			port = Integer.parseInt(System.getProperty(DISCOVERY_PORT_PROPERTY, Integer.toString(DEFAULT_DISCOVERY_PORT)));
		}
		catch (NumberFormatException e)
		{
			Log.w(TAG, "Bad " + DISCOVERY_PORT_PROPERTY + ", using " + port);
		}

		mDiscovery = new DiscoveryThread(address, port);
		mDiscovery.start();
	}

	@Override
	public synchronized void StopDiscovery()
	{
		if (mDiscovery != null)
		{
			mDiscovery.terminate();
			mDiscovery = null;
		}
	}

	@Override
	public synchronized void SetHeartBeat(int heartBeat)
	{
		mHeartBeat = heartBeat;
		if (mConnection != null)
		{
			mConnection.setHeartBeat(heartBeat);
		}
	}

	@Override
	public synchronized void Connect(int serverId) throws ABClientException
	{
		ABServerInfo server = mServers.get(serverId);
		if (server == null)
		{
			throw new ABClientException("Unknown server: " + serverId);
		}
		if (mConnection != null && mConnection.isActive())
		{
			throw new ABClientException("Already connected to server " + mConnection.getServerId());
		}

		mConnection = new ABConnection(mContext, mSecurity, server, server.isAuthRequired(), mAppId, mHeartBeat);
		mConnection.open();
	}

	@Override
	public synchronized void Disconnect() throws ABClientException
	{
		if (mConnection == null || !mConnection.isActive())
		{
			throw new ABClientException("Not connected");
		}
		mConnection.close();
		mConnection = null;
	}

	@Override
	public void SendText(int id, String text) throws ABClientException
	{
		ABConnection connection;
		synchronized (this)
		{
			connection = mConnection;
		}
		if (connection == null || !connection.sendText(id, text))
		{
			throw new ABClientException("Not connected");
		}
	}

	private void broadcast(Intent intent)
	{
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	/**
	 * Server ids are stable for a host and port, positive and never 0.
	 */
	static int serverId(String host, int port)
	{
		int id = (host + ":" + port).hashCode() & 0x7FFFFFFF;
		return id == 0 ? 1 : id;
	}

	/**
	 * Parses a discovery answer; null if it is not one.
	 */
	static ABServerInfo parseAnswer(String host, byte[] data, int length)
	{
		String[] lines = new String(data, 0, length, StandardCharsets.UTF_8).split("\r?\n");
		if (lines.length == 0 || !ANSWER_HEADER.equals(lines[0].trim()))
		{
			return null;
		}

		Map<String, String> fields = new HashMap<String, String>();
		for (int i = 1; i < lines.length; i++)
		{
			int split = lines[i].indexOf('=');
			if (split > 0)
			{
				fields.put(lines[i].substring(0, split).trim(), lines[i].substring(split + 1).trim());
			}
		}

		int port;
		try
		{
			port = Integer.parseInt(fields.get("port"));
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		if (port <= 0 || port > 0xFFFF)
		{
			return null;
		}

		String name = fields.containsKey("name") ? fields.get("name") : host;
		String device = fields.containsKey("device") ? fields.get("device") : "";
		boolean auth = "1".equals(fields.get("auth"));
		return new ABServerInfo(serverId(host, port), name, host, port, device, auth);
	}

	/**
	 * Probes every PROBE_INTERVAL and collects the answers that come back in between.
	 */
	private class DiscoveryThread extends Thread
	{
		private final String mAddress;
		private final int mPort;
		private volatile boolean mTerminated = false;
		private volatile DatagramSocket mSocket;
		/**
		 * Probes in a row each known server has left unanswered.
		 */
		private final Map<Integer, Integer> mMissed = new HashMap<Integer, Integer>();

		DiscoveryThread(String address, int port)
		{
			super("AB discovery");
			mAddress = address;
			mPort = port;
			setDaemon(true);
		}

		void terminate()
		{
			mTerminated = true;
			DatagramSocket socket = mSocket;
			if (socket != null)
			{
				socket.close();
			}
		}

		@Override
		public void run()
		{
			DatagramSocket socket = null;
			try
			{
				InetAddress target = InetAddress.getByName(mAddress);
				socket = new DatagramSocket();
				socket.setBroadcast(true);
				mSocket = socket;
				if (mTerminated)
				{
					return;
				}

				byte[] probe = (PROBE_HEADER + "\nclient=" + mSecurity.getClientId() + "\napp=" + mAppId
						+ "\nname=" + Build.MODEL + "\n").getBytes(StandardCharsets.UTF_8);
				byte[] buffer = new byte[2048];

				while (!mTerminated)
				{
					Set<Integer> answered = new HashSet<Integer>();
					try
					{
						socket.send(new DatagramPacket(probe, probe.length, target, mPort));
					}
					catch (IOException e)
					{
						if (mTerminated)
							break;
						// e.g. no network: the round counts as unanswered
						Log.w(TAG, "Discovery probe failed: " + e);
					}

					long roundEnd = System.currentTimeMillis() + PROBE_INTERVAL;
					long left;
					while (!mTerminated && (left = roundEnd - System.currentTimeMillis()) > 0)
					{
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						socket.setSoTimeout((int) left);
						try
						{
							socket.receive(packet);
						}
						catch (SocketTimeoutException e)
						{
							break;
						}

						ABServerInfo server = parseAnswer(packet.getAddress().getHostAddress(), packet.getData(), packet.getLength());
						if (server != null)
						{
							answered.add(server.getId());
							onAnswer(server);
						}
					}

					if (!mTerminated)
					{
						checkLost(answered);
					}
				}
			}
			catch (SocketException e)
			{
				if (!mTerminated)
				{
					Log.w(TAG, "Discovery stopped", e);
				}
			}
			catch (IOException e)
			{
				Log.w(TAG, "Discovery stopped", e);
			}
			finally
			{
				if (socket != null)
				{
					socket.close();
				}
			}
		}

		private void onAnswer(ABServerInfo server)
		{
			mMissed.put(server.getId(), 0);
			if (mServers.putIfAbsent(server.getId(), server) == null)
			{
				Log.i(TAG, "Server found: " + server);
				broadcast(new Intent(ON_SERVER).putExtra(EXTRA_SERVER_INFO, server));
			}
		}

		private void checkLost(Set<Integer> answered)
		{
			for (Integer id : mServers.keySet())
			{
				if (answered.contains(id))
				{
					continue;
				}
				Integer missed = mMissed.get(id);
				int count = (missed == null ? 0 : missed) + 1;
				if (count >= LOST_AFTER_PROBES)
				{
					mMissed.remove(id);
					ABServerInfo server = mServers.remove(id);
					Log.i(TAG, "Server lost: " + server);
					broadcast(new Intent(ON_SERVER_LOST).putExtra(EXTRA_ID, id.intValue()));
				}
				else
				{
					mMissed.put(id, count);
				}
			}
		}
	}
}
