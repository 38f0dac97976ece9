package host.pc;

import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the LAN side of the PC companion program (the airborne server), on this machine
 * only (127.0.0.1). It pairs with a PCHost, whose connection string it hands to the phone.
 * <p>
 * Discovery: a UDP socket on the discovery port answers each probe whose first line is
 * {@code AIRBORNE DISCOVER 1} with {@code AIRBORNE SERVER 1}, {@code port=<tcp port>},
 * {@code name=<name>} and, when a password is set, {@code auth=1} (the port is then the
 * authentication port).
 * <p>
 * Authentication (only with a password): on the authentication port, unframed, the SRP exchange
 * the phone's SecurityProvider runs (N and g=7 as there, SHA-1, x = H(s, password)): it reads
 * {I, A}, sends {s, B}, reads {I, M}; a wrong proof closes the socket unanswered, a right one is
 * answered with {AMK, message port}, and from then on that client id may use the message port.
 * <p>
 * Messages, on the message port: frames of a 52-byte header (40-byte client id, type, version 1,
 * total size; big-endian ints) and a body. A HELLO (type 0) is answered with a HELLO, and the
 * first one also with TEXT 65537 (the device-info request, whose answer it keeps). TEXT (type 2,
 * body: id, byte count, UTF-8 text) 131088 is answered with TEXT 131088
 * {@code {"connectionStr": <the PCHost's connection string>}}. Other frames are read and left
 * unanswered.
 * <p>
 * Command line: {@code java host.pc.AirborneHost <folder> [http port [discovery port]]} starts a
 * PCHost on the folder and this stand-in beside it (discovery port 41800 by default).
 */
public class AirborneHost {
	public static final int DEFAULT_DISCOVERY_PORT = 41800;

	static final int TYPE_HELLO = 0;
	static final int TYPE_TEXT = 2;
	static final int CMD_DEVICE_BASE = 65537;
	static final int CMD_GET_SERVER_INFO = 131088;

	private static final int HEADER_SIZE = 52;
	private static final int MAX_FRAME = 16 * 1024 * 1024;
	private static final String PROBE_HEADER = "AIRBORNE DISCOVER 1";
	private static final String ANSWER_HEADER = "AIRBORNE SERVER 1";

	private static final BigInteger N = new BigInteger("30817315993488094950063876611235224995197015486777838966039582184466989601737137785061150319729619861304023701874943954720410365155449212378509728297079378161875051028799177659132903881263214197958240731547326531423454481362477841674050050915185206506619708099215010108502376591014173871205694210918500927079807342355799375661000520374063019571782387361197808323622083769298736910284318017757455603510572185239046633686272701011272606841336216587476945751457343136023480297100196085405628980635988198354477091187313063439790470202359125187362725727097509333399354569332837280881731107660517239937731269477580686853163");
	private static final BigInteger G = BigInteger.valueOf(7);

	private final PCHost mPCHost;
	private final String mName;
	private final int mRequestedDiscoveryPort;
	private final InetAddress mAddress = InetAddress.getLoopbackAddress();
	private final byte[] mServerId;
	private final SecureRandom mRandom = new SecureRandom();
	private final Set<String> mAuthenticated = Collections.synchronizedSet(new HashSet<String>());
	private final CopyOnWriteArrayList<Closeable> mOpen = new CopyOnWriteArrayList<>();

	private DatagramSocket mDiscovery;
	private ServerSocket mMessageServer;
	private ServerSocket mAuthServer;
	private volatile String mPassword;
	private volatile boolean mSilent = false;
	private volatile boolean mVerbose = false;
	private volatile String mDeviceInfo;

	/**
	 * Answers discovery on 127.0.0.1 at discoveryPort (0 picks any free port) under the given name,
	 * and hands out the connection string of pcHost, which must be started.
	 */
	public AirborneHost(PCHost pcHost, int discoveryPort, String name) {
		mPCHost = pcHost;
		mRequestedDiscoveryPort = discoveryPort;
		mName = name;
		mServerId = Arrays.copyOf(sha1Hex(name.getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.US_ASCII), 40);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1 || args.length > 3) {
			System.err.println("usage: java host.pc.AirborneHost <folder> [http port [discovery port]]");
			System.exit(2);
		}
		PCHost pcHost = new PCHost(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		pcHost.setVerbose(true);
		pcHost.start();
		String name;
		try {
			name = InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			name = "localhost";
		}
		AirborneHost host = new AirborneHost(pcHost, args.length > 2 ? Integer.parseInt(args[2]) : DEFAULT_DISCOVERY_PORT, name);
		host.setVerbose(true);
		host.start();
		System.out.println("PC companion stand-in serving " + pcHost.getRoot() + " at http://127.0.0.1:" + pcHost.getPort());
		System.out.println("LAN discovery as \"" + name + "\" on udp 127.0.0.1:" + host.getDiscoveryPort()
				+ ", messages on tcp 127.0.0.1:" + host.getMessagePort());
		System.out.println("connection string: " + pcHost.getConnectionString());
		System.out.flush();
	}

	/**
	 * Asks for authentication with this password; set before start. Null for none.
	 */
	public void setPassword(String password) {
		mPassword = password;
	}

	/**
	 * While silent, frames are read but nothing is answered, HELLOs included.
	 */
	public void setSilent(boolean silent) {
		mSilent = silent;
	}

	/**
	 * Prints one line per discovery probe, connection and message to stdout.
	 */
	public void setVerbose(boolean verbose) {
		mVerbose = verbose;
	}

	/**
	 * The phone's last answer to the device-info request (its JSON text), or null.
	 */
	public String getDeviceInfo() {
		return mDeviceInfo;
	}

	public synchronized void start() throws IOException {
		mMessageServer = new ServerSocket(0, 50, mAddress);
		accept(mMessageServer, false);
		if (mPassword != null) {
			mAuthServer = new ServerSocket(0, 50, mAddress);
			accept(mAuthServer, true);
		}
		mDiscovery = new DatagramSocket(new InetSocketAddress(mAddress, mRequestedDiscoveryPort));
		Thread discovery = new Thread(this::answerProbes, "airborne discovery");
		discovery.setDaemon(true);
		discovery.start();
	}

	/**
	 * Stops answering discovery and closes every socket, the phone's connections included.
	 */
	public synchronized void stop() {
		closeQuietly(mDiscovery);
		closeQuietly(mMessageServer);
		closeQuietly(mAuthServer);
		for (Closeable open : mOpen) {
			closeQuietly(open);
		}
		mOpen.clear();
	}

	public int getDiscoveryPort() {
		return mDiscovery.getLocalPort();
	}

	public int getMessagePort() {
		return mMessageServer.getLocalPort();
	}

	private void log(String line) {
		if (mVerbose) {
			System.out.println("airborne: " + line);
		}
	}

	private void answerProbes() {
		byte[] buffer = new byte[2048];
		DatagramSocket socket = mDiscovery;
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
				String probe = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				if (!probe.split("\r?\n", 2)[0].trim().equals(PROBE_HEADER)) {
					continue;
				}
				ServerSocket port = mPassword != null ? mAuthServer : mMessageServer;
				byte[] answer = (ANSWER_HEADER + "\nport=" + port.getLocalPort() + "\nname=" + mName + "\n"
						+ (mPassword != null ? "auth=1\n" : "")).getBytes(StandardCharsets.UTF_8);
				socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
			} catch (IOException e) {
				if (!socket.isClosed()) {
					log("discovery: " + e);
				}
			}
		}
	}

	private void accept(ServerSocket server, boolean auth) {
		Thread thread = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					mOpen.add(socket);
					Thread client = new Thread(() -> {
						try {
							if (auth) {
								authenticate(socket);
							} else {
								serve(socket);
							}
						} catch (IOException e) {
							// the phone left or the stand-in stopped
						} finally {
							closeQuietly(socket);
							mOpen.remove(socket);
						}
					}, auth ? "airborne auth" : "airborne client");
					client.setDaemon(true);
					client.start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, auth ? "airborne auth port" : "airborne message port");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * The server side of the SRP exchange; see the class comment.
	 */
	private void authenticate(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		String clientId = new String(readBlock(in), StandardCharsets.ISO_8859_1);
		byte[] aBytes = readBlock(in);
		BigInteger a = new BigInteger(1, aBytes);
		if (a.mod(N).signum() == 0) {
			return;
		}

		byte[] salt = new byte[16];
		mRandom.nextBytes(salt);
		BigInteger x = new BigInteger(1, sha1(salt, mPassword.getBytes()));
		BigInteger v = G.modPow(x, N);
		BigInteger k = new BigInteger(1, sha1(unsigned(N), unsigned(G)));
		BigInteger b = new BigInteger(1024, mRandom);
		byte[] bBytes = unsigned(k.multiply(v).add(G.modPow(b, N)).mod(N));
		writeBlock(out, salt);
		writeBlock(out, bBytes);
		out.flush();

		String proofId = new String(readBlock(in), StandardCharsets.ISO_8859_1);
		byte[] proof = readBlock(in);

		BigInteger u = new BigInteger(1, sha1(aBytes, bBytes));
		BigInteger s = a.multiply(v.modPow(u, N)).mod(N).modPow(b, N);
		byte[] key = sha1(unsigned(s));
		byte[] hn = sha1(unsigned(N));
		byte[] hg = sha1(unsigned(G));
		for (int i = 0; i < hn.length; i++) {
			hn[i] ^= hg[i];
		}
		byte[] expected = sha1(hn, sha1(clientId.getBytes(StandardCharsets.ISO_8859_1)), salt, aBytes, bBytes, key);
		if (!proofId.equals(clientId) || !MessageDigest.isEqual(expected, proof)) {
			log("refused " + clientId + ": wrong password");
			return;
		}

		mAuthenticated.add(clientId);
		writeBlock(out, sha1(aBytes, proof, key));
		out.writeInt(mMessageServer.getLocalPort());
		out.flush();
		log("authenticated " + clientId);
	}

	/**
	 * Reads frames until the phone leaves, answering as the class comment says.
	 */
	private void serve(Socket socket) throws IOException {
		socket.setTcpNoDelay(true);
		DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		boolean greeted = false;
		while (true) {
			byte[] id = new byte[40];
			try {
				in.readFully(id);
			} catch (EOFException e) {
				log("connection closed");
				return;
			}
			int type = in.readInt();
			int version = in.readInt();
			int size = in.readInt();
			if (version != 1 || size < HEADER_SIZE || size > MAX_FRAME) {
				log("bad frame header, closing");
				return;
			}
			byte[] body = new byte[size - HEADER_SIZE];
			in.readFully(body);
			String clientId = new String(id, StandardCharsets.ISO_8859_1).replace("\0", "");
			if (mPassword != null && !mAuthenticated.contains(clientId)) {
				log("not authenticated: " + clientId);
				return;
			}
			if (mSilent) {
				continue;
			}

			ByteBuffer buffer = ByteBuffer.wrap(body);
			if (type == TYPE_HELLO) {
				int appId = buffer.getInt();
				if (!greeted) {
					log("HELLO from " + clientId + " (app " + appId + ", " + text(buffer) + ")");
				}
				write(out, TYPE_HELLO, helloBody(appId));
				if (!greeted) {
					write(out, TYPE_TEXT, textBody(CMD_DEVICE_BASE, ""));
					greeted = true;
				}
			} else if (type == TYPE_TEXT) {
				int command = buffer.getInt();
				String text = text(buffer);
				log("TEXT " + command + " " + text);
				if (command == CMD_GET_SERVER_INFO) {
					JsonObject info = new JsonObject();
					info.addProperty("connectionStr", mPCHost.getConnectionString());
					write(out, TYPE_TEXT, textBody(CMD_GET_SERVER_INFO, info.toString()));
				} else if (command == CMD_DEVICE_BASE) {
					mDeviceInfo = text;
				}
			} else {
				log("frame of type " + type + " left unanswered");
			}
		}
	}

	private byte[] helloBody(int appId) {
		byte[] name = mName.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(8 + name.length).putInt(appId).putInt(name.length).put(name).array();
	}

	private static byte[] textBody(int id, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(8 + bytes.length).putInt(id).putInt(bytes.length).put(bytes).array();
	}

	private static String text(ByteBuffer buffer) {
		byte[] bytes = new byte[buffer.getInt()];
		buffer.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private void write(DataOutputStream out, int type, byte[] body) throws IOException {
		synchronized (out) {
			out.write(mServerId);
			out.writeInt(type);
			out.writeInt(1);
			out.writeInt(HEADER_SIZE + body.length);
			out.write(body);
			out.flush();
		}
	}

	private static byte[] readBlock(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0 || length > 4096) {
			throw new IOException("bad length " + length);
		}
		byte[] block = new byte[length];
		in.readFully(block);
		return block;
	}

	private static void writeBlock(DataOutputStream out, byte[] block) throws IOException {
		out.writeInt(block.length);
		out.write(block);
	}

	/**
	 * The magnitude without the sign byte that toByteArray adds.
	 */
	private static byte[] unsigned(BigInteger value) {
		byte[] bytes = value.toByteArray();
		return bytes[0] == 0 && bytes.length > 1 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
	}

	private static byte[] sha1(byte[]... parts) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			for (byte[] part : parts) {
				digest.update(part);
			}
			return digest.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String sha1Hex(byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : sha1(data)) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
