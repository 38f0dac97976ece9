package com.obtazo.airborne.client.network;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtazo.airborne.client.IABClient;
import com.obtazo.airborne.client.network.message.CheckApplicationAckMessage;
import com.obtazo.airborne.client.network.message.HelloMessage;
import com.obtazo.airborne.client.network.message.Message;
import com.obtazo.airborne.client.network.message.MessageType;
import com.obtazo.airborne.client.network.message.ProgressMessage;
import com.obtazo.airborne.client.network.message.StartApplicationAckMessage;
import com.obtazo.airborne.client.network.message.TextMessage;
import com.obtazo.airborne.client.network.message.TransferDataMessage;
import com.obtazo.airborne.client.network.message.TransferRequestMessage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The TCP connection to one server. open() connects in the background. When the server asks for
 * authentication, the SRP exchange of SecurityProvider runs first on the server's port (unframed
 * Auth* objects), and its answer names the port of the message channel; otherwise the server's
 * port is the message channel. There the client sends a HELLO, and the server's HELLO completes
 * the connection. While connected, a HELLO goes out every second, the server answers each, and
 * HeartBeatMgr watches that something arrives. Every outcome and every message is a local
 * broadcast with IABClient's actions.
 */
public class ABConnection implements MessageReceived
{
	private static final String TAG = "ABConnection";

	private static final int CONNECT_TIMEOUT	= 10000;
	private static final int AUTH_TIMEOUT		= 15000;
	private static final int HELLO_TIMEOUT		= 10;
	private static final int PING_INTERVAL		= 1000;

	private static final int STATE_ANY			= -1;
	private static final int STATE_CONNECTING	= 0;
	private static final int STATE_CONNECTED	= 1;
	private static final int STATE_CLOSED		= 2;

	private final Context mContext;
	private final SecurityProvider mSecurity;
	private final ServerConfig mServer;
	private final boolean mAuthRequired;
	private final int mAppId;
	private final String mDeviceName;
	private final CountDownLatch mHelloReceived = new CountDownLatch(1);

	// guarded by this
	private int mState = STATE_CONNECTING;
	private int mHeartBeat;
	private Socket mAuthSocket;
	private SocketChannel mChannel;
	private MessageSender mMessageSender;
	private MessageReceiver mMessageReceiver;
	private Timer mPingTimer;
	private TransferService mTransferService;
	private boolean mTransferBound = false;

	// read without the lock: HeartBeatMgr calls back with its own lock held
	private volatile HeartBeatMgr mHeartBeatMgr;

	private final ServiceConnection mTransferConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			synchronized (ABConnection.this)
			{
				if (mState == STATE_CONNECTED && binder instanceof TransferService.TransferBinder)
				{
					mTransferService = ((TransferService.TransferBinder) binder).getService();
					mTransferService.registerConnection(getServerId(), mMessageReceiver, mMessageSender);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			synchronized (ABConnection.this)
			{
				mTransferService = null;
			}
		}
	};

	/**
	 * @param heartBeat	quiet 2-second periods tolerated, as HeartBeatMgr.setHeartBeat takes.
	 */
	public ABConnection(Context context, SecurityProvider security, ServerConfig server, boolean authRequired,
			int appId, int heartBeat)
	{
		mContext = context;
		mSecurity = security;
		mServer = server;
		mAuthRequired = authRequired;
		mAppId = appId;
		mHeartBeat = heartBeat;
		mDeviceName = Build.MODEL;
	}

	public final int getServerId()
	{
		return mServer.getId();
	}

	/**
	 * True from open() until the connection has failed or ended.
	 */
	public synchronized boolean isActive()
	{
		return mState != STATE_CLOSED;
	}

	public synchronized boolean isConnected()
	{
		return mState == STATE_CONNECTED;
	}

	public synchronized void setHeartBeat(int heartBeat)
	{
		mHeartBeat = heartBeat;
		if (mHeartBeatMgr != null)
		{
			mHeartBeatMgr.setHeartBeat(heartBeat);
		}
	}

	public void open()
	{
		Thread connectThread = new Thread("AB connect")
		{
			@Override
			public void run()
			{
				connect();
			}
		};
		connectThread.setDaemon(true);
		connectThread.start();
	}

	/**
	 * Ends the connection, or the attempt to make it, and broadcasts ON_DISCONNECT.
	 */
	public void close()
	{
		finish(STATE_ANY, IABClient.ON_DISCONNECT);
	}

	/**
	 * Queues a text message. Returns false when not connected.
	 */
	public boolean sendText(int id, String text)
	{
		MessageSender sender;
		synchronized (this)
		{
			if (mState != STATE_CONNECTED)
			{
				return false;
			}
			sender = mMessageSender;
		}
		sender.send(new TextMessage(id, text));
		return true;
	}

	private void connect()
	{
		try
		{
			int port = mServer.getPort();
			if (mAuthRequired)
			{
				port = authenticate();
				if (port <= 0)
				{
					return;
				}
			}

			SocketChannel channel = SocketChannel.open();
			synchronized (this)
			{
				if (mState == STATE_CLOSED)
				{
					channel.close();
					return;
				}
				mChannel = channel;
			}

			channel.socket().connect(new InetSocketAddress(mServer.getHost(), port), CONNECT_TIMEOUT);
			channel.socket().setTcpNoDelay(true);

			synchronized (this)
			{
				if (mState == STATE_CLOSED)
				{
					return;
				}
				mMessageReceiver = new MessageReceiver(this);
				mMessageReceiver.setServerId(getServerId());
				mMessageReceiver.setChannel(channel);
				mMessageReceiver.registerNotify(new WeakReference<MessageReceived>(this));
				mMessageReceiver.setDaemon(true);

				mMessageSender = new MessageSender(this);
				mMessageSender.setClientId(mSecurity.getClientId());
				mMessageSender.setChannel(channel);
				mMessageSender.setDaemon(true);

				mMessageReceiver.start();
				mMessageSender.start();
				mMessageSender.send(new HelloMessage(mAppId, mDeviceName));
			}

			if (!mHelloReceived.await(HELLO_TIMEOUT, TimeUnit.SECONDS))
			{
				Log.w(TAG, "No HELLO from " + mServer);
				finish(STATE_CONNECTING, IABClient.ON_CONNECT_ERROR);
			}
		}
		catch (IOException e)
		{
			Log.w(TAG, "Cannot connect to " + mServer, e);
			finish(STATE_CONNECTING, IABClient.ON_CONNECT_ERROR);
		}
		catch (InterruptedException e)
		{
			finish(STATE_CONNECTING, IABClient.ON_CONNECT_ERROR);
		}
	}

	/**
	 * Runs the SRP exchange on the server's port and returns the message port it names. Returns
	 * -1 after broadcasting the outcome when there is no passcode or the server refuses it
	 * (ON_AUTH_NEEDED), or when the exchange fails (ON_CONNECT_ERROR).
	 */
	private int authenticate() throws IOException
	{
		String passcode = loadPasscode();
		mSecurity.setPasscode(getServerId(), passcode);
		if (passcode == null)
		{
			finish(STATE_CONNECTING, IABClient.ON_AUTH_NEEDED);
			return -1;
		}

		Socket socket = new Socket();
		synchronized (this)
		{
			if (mState == STATE_CLOSED)
			{
				return -1;
			}
			mAuthSocket = socket;
		}

		try
		{
			socket.connect(new InetSocketAddress(mServer.getHost(), mServer.getPort()), CONNECT_TIMEOUT);
			socket.setSoTimeout(AUTH_TIMEOUT);
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));

			AuthRequest request = mSecurity.CreateAuthRequest();
			request.writeObject(out);
			out.flush();

			AuthResponse response = AuthResponse.readObject(in);
			if (response.getR() != AuthResponse.AUTH_OK)
			{
				finish(STATE_CONNECTING, IABClient.ON_CONNECT_ERROR);
				return -1;
			}

			AuthVerify verify = mSecurity.CreateAuthVerify(getServerId(), response);
			if (verify == null)
			{
				finish(STATE_CONNECTING, IABClient.ON_CONNECT_ERROR);
				return -1;
			}
			verify.writeObject(out);
			out.flush();

			// The server closes the connection instead of answering a wrong proof.
			AuthVerifyResponse verifyResponse = AuthVerifyResponse.readObject(in);
			if (verifyResponse == null)
			{
				finish(STATE_CONNECTING, IABClient.ON_AUTH_NEEDED);
				return -1;
			}

			if (!mSecurity.VerifyAuth(verify, verifyResponse) || verifyResponse.getPort() <= 0)
			{
				Log.w(TAG, "Server proof rejected: " + mServer);
				finish(STATE_CONNECTING, IABClient.ON_CONNECT_ERROR);
				return -1;
			}

			return verifyResponse.getPort();
		}
		finally
		{
			closeQuietly(socket);
			synchronized (this)
			{
				mAuthSocket = null;
			}
		}
	}

	/**
	 * Reads the passcode kept for this server: the first line of the file
	 * SecurityProvider.savePasscode writes. Null when there is none.
	 */
	private String loadPasscode()
	{
		String fileName = "auth-" + Integer.toHexString(getServerId()) + ".log";
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(mContext.openFileInput(fileName))))
		{
			return reader.readLine();
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * The server's first HELLO completes the connection: the heartbeat starts, the transfer
	 * service is bound and ON_CONNECT goes out, before any later message is handed on.
	 */
	private synchronized void onHello()
	{
		if (mState != STATE_CONNECTING)
		{
			return;
		}
		mState = STATE_CONNECTED;

		HeartBeatMgr heartBeatMgr = new HeartBeatMgr(this);
		heartBeatMgr.setServerId(getServerId());
		heartBeatMgr.setHeartBeat(mHeartBeat);
		heartBeatMgr.setDaemon(true);
		heartBeatMgr.start();
		mHeartBeatMgr = heartBeatMgr;

		final MessageSender sender = mMessageSender;
		mPingTimer = new Timer("AB ping", true);
		mPingTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				if (isConnected())
				{
					sender.send(new HelloMessage(mAppId, mDeviceName));
				}
			}
		}, PING_INTERVAL, PING_INTERVAL);

		mTransferBound = mContext.bindService(new Intent(mContext, TransferService.class), mTransferConnection,
				Context.BIND_AUTO_CREATE);

		broadcast(new Intent(IABClient.ON_CONNECT).putExtra(IABClient.EXTRA_ID, getServerId()));
		mHelloReceived.countDown();
	}

	@Override
	public void onMessageReceived(int sourceId, MessageType type, Message msg)
	{
		if (msg == null)
			return;

		// PROGRESS comes from this side (TransferService), not from the server.
		HeartBeatMgr heartBeatMgr = mHeartBeatMgr;
		if (heartBeatMgr != null && type != MessageType.PROGRESS)
		{
			heartBeatMgr.notifyAlive();
		}

		switch (type)
		{
			case HELLO:
				onHello();
				break;

			case TEXT:
			{
				TextMessage tm = (TextMessage) msg;
				broadcast(new Intent(IABClient.ON_MSG_TEXT)
						.putExtra(IABClient.EXTRA_SERVER, sourceId)
						.putExtra(IABClient.EXTRA_ID, tm.getId())
						.putExtra(IABClient.EXTRA_TEXT, tm.getText()));
			}
			break;

			case PROGRESS:
			{
				ProgressMessage pm = (ProgressMessage) msg;
				broadcast(new Intent(IABClient.ON_MSG_PROGRESS)
						.putExtra(IABClient.EXTRA_SERVER, sourceId)
						.putExtra(IABClient.EXTRA_ID, pm.getId())
						.putExtra(IABClient.EXTRA_MIN, pm.getMin())
						.putExtra(IABClient.EXTRA_MAX, pm.getMax())
						.putExtra(IABClient.EXTRA_PROGRESS, pm.getProgress()));
			}
			break;

			case CHECKAPP_ACK:
			{
				CheckApplicationAckMessage cam = (CheckApplicationAckMessage) msg;
				broadcast(new Intent(IABClient.ON_MSG_CHECKAPP)
						.putExtra(IABClient.EXTRA_SERVER, sourceId)
						.putExtra(IABClient.EXTRA_NERO_ID, cam.getNeroAppId())
						.putExtra(IABClient.EXTRA_RESULT, cam.isSuccess()));
			}
			break;

			case STARTAPP_ACK:
			{
				StartApplicationAckMessage sam = (StartApplicationAckMessage) msg;
				broadcast(new Intent(IABClient.ON_MSG_STARTAPP)
						.putExtra(IABClient.EXTRA_SERVER, sourceId)
						.putExtra(IABClient.EXTRA_NERO_ID, sam.getNeroAppId())
						.putExtra(IABClient.EXTRA_STARTED, sam.isStarted())
						.putExtra(IABClient.EXTRA_RESULT, sam.getResultCode()));
			}
			break;

			case TRANSFER_REQ:
			{
				TransferRequestMessage trm = (TransferRequestMessage) msg;
				broadcast(new Intent(IABClient.ON_MSG_TRANS_REQ)
						.putExtra(IABClient.EXTRA_SERVER, sourceId)
						.putExtra(IABClient.EXTRA_ID, trm.getCookie())
						.putExtra(IABClient.EXTRA_NAME, trm.getObject())
						.putExtra(IABClient.EXTRA_MIME_TYPE, trm.getMimeType())
						.putExtra(IABClient.EXTRA_SIZE, trm.getSize()));
			}
			break;

			case TRANSFER_DATA:
			{
				TransferDataMessage tdm = (TransferDataMessage) msg;
				broadcast(new Intent(IABClient.ON_MSG_TRANS_DATA)
						.putExtra(IABClient.EXTRA_SERVER, sourceId)
						.putExtra(IABClient.EXTRA_ID, tdm.getCookie())
						.putExtra(IABClient.EXTRA_OFFSET, tdm.getOffset())
						.putExtra(IABClient.EXTRA_SIZE, tdm.getSize())
						.putExtra(IABClient.EXTRA_DATA, tdm.getData()));
			}
			break;

			default:
				// TRANSFER_ACK and TRANSFER_CANCEL are TransferService's.
				break;
		}
	}

	/**
	 * Called by HeartBeatMgr when the server has been quiet too long.
	 */
	public void onHeartBeatTimeout(int serverId)
	{
		Log.w(TAG, "Heartbeat timeout: " + mServer);
		finish(STATE_CONNECTED, IABClient.ON_HEARTBEAT_TIMEOUT, IABClient.ON_DISCONNECT);
	}

	/**
	 * Called by MessageReceiver and MessageSender when the channel fails or the server closes
	 * it.
	 */
	public synchronized void ServerNoResponse()
	{
		if (mState == STATE_CONNECTING)
		{
			finish(STATE_CONNECTING, IABClient.ON_CONNECT_ERROR);
		}
		else
		{
			finish(STATE_CONNECTED, IABClient.ON_DISCONNECT);
		}
	}

	/**
	 * Closes everything if the state is from (any open state for STATE_ANY) and broadcasts the
	 * actions, each with the server id. Later calls do nothing.
	 */
	private synchronized void finish(int from, String... actions)
	{
		if (mState == STATE_CLOSED || (from != STATE_ANY && mState != from))
		{
			return;
		}
		mState = STATE_CLOSED;

		if (mPingTimer != null)
		{
			mPingTimer.cancel();
		}
		if (mHeartBeatMgr != null)
		{
			mHeartBeatMgr.terminate();
		}
		if (mMessageReceiver != null)
		{
			mMessageReceiver.terminate();
		}
		if (mMessageSender != null)
		{
			mMessageSender.terminate();
		}
		closeQuietly(mAuthSocket);
		closeQuietly(mChannel);

		if (mTransferService != null)
		{
			mTransferService.unregisterConnection(getServerId());
			mTransferService = null;
		}
		if (mTransferBound)
		{
			mContext.unbindService(mTransferConnection);
			mTransferBound = false;
		}

		mHelloReceived.countDown();

		for (String action : actions)
		{
			broadcast(new Intent(action).putExtra(IABClient.EXTRA_ID, getServerId()));
		}
	}

	private void broadcast(Intent intent)
	{
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	private static void closeQuietly(Closeable closeable)
	{
		if (closeable != null)
		{
			try
			{
				closeable.close();
			}
			catch (IOException e)
			{
				// already closed
			}
		}
	}
}
