package host.cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the cloud account service: the sign-in side that BackupClient / CloudApi /
 * NcsAuthApi call at the auth URL (the app's setting cloud.auth.url points them here), and the
 * storage side that StorageApi calls at the api_host a subscription hands out. It listens on this
 * machine only and keeps what it is given under a folder: accounts.json (the accounts, passwords
 * salted and hashed), storage/&lt;userid&gt;/ (each account's files as a real tree),
 * storage/&lt;userid&gt;.json (their ids, collections and shares) and mail/ (the mails it would send).
 * <p>
 * Every reply is JSON. Success: {@code {code: 200, message: "OK", details, data}}. Failure: the HTTP
 * status and {@code {code: status, message, details: {code}}} or {@code {..., details:
 * {exception_details: [{code, message}]}}} with the codes the app's failure classes read.
 * <p>
 * Sign-in side (POST, JSON bodies as the app's request classes write them):
 * <ul>
 * <li>/api/v1/auth/ncs/register {email, password, country, affiliate_id, affiliate_ttl}: keeps the
 * account, data {userid, email}. Refuses a missing or malformed email (register:3), a missing
 * password (register:6), a password shorter than 6 (password:invalid), an email already kept
 * (409, invalid:email:String:1202).</li>
 * <li>/api/v1/auth/ncs/authorize {email, password, language, grant_type, client_id, client_secret}:
 * data {token_type: "Bearer", access_token}. Refuses missing fields (grant_type:missing,
 * grant_type:invalid unless "password", client_id:missing, client_secret:missing, email:missing,
 * password:missing), an unknown email (exception detail login:7), a wrong password (login:4).</li>
 * <li>/api/v1/auth/ncs/passwordrenew {email}: mails a link to /reset/&lt;token&gt;, which sets and shows
 * a new password when opened. Refuses a missing email (invalid:email:String:1), an unknown one
 * (user:passwordrenew:1), a second request within a minute (user:passwordrenew:2).</li>
 * <li>/api/v1/auth/ncs/passwordchange, header Authorization "Bearer &lt;token&gt;", {email, passwordold,
 * passwordnew}: refuses a missing old or new password (invalid:passwordold:String:1,
 * invalid:passwordnew:String:1), a wrong old one (password:4), a new one shorter than 6
 * (password:3).</li>
 * <li>/api/v1/auth/ncs/revoke, header Authorization: the token and the storage tokens handed out
 * with it stop working.</li>
 * <li>/api/v1/subscriptions/storage/auth, header Authorization: data {api_host, token_type,
 * access_token, subscriptions: [{id, provider, type, provider_id, creationdate, state,
 * modificationdate, plan: {name}, space: {capacity, used}}]}; api_host is this host's /storage.</li>
 * </ul>
 * A missing or unknown token answers 401 {code: 401, message: "Unauthorized"}.
 * <p>
 * Storage side, under /storage with header Authorization "Bearer &lt;storage token&gt;" (paths, queries
 * and bodies as IStorageService declares them); files are described as FileInfo {fileid, parentid,
 * name, mimetype, is_dir, size, modificationdate "yyyy-MM-dd'T'HH:mm:ss'Z'", type, mediatype, urls
 * {download, upload, view, stream, file, and for images thumbnail and preview}, metadata {title of
 * songs and videos, artist, album, genre as MediaTags reads them}}; the root folder's id is "0",
 * other ids are opaque. The media library's views (see MediaLibrary: time lines, albums, artists,
 * genres, playlists) are folders with their own type codes beside the tree:
 * <ul>
 * <li>GET /files/list ?parentid (root when missing; a view lists its files) &amp;offset &amp;num
 * &amp;showhidden &amp;sortcrit &amp;filtercrit: details {total}, data [FileInfo] (404 for an unknown
 * folder).</li>
 * <li>GET /files/search ?searchcrit &amp;offset &amp;num &amp;showhidden &amp;sortcrit: the whole drive and
 * the views filtered by the criteria (see Criteria; e.g. type = "20" gives the photo time line's
 * months), details {total}, data [FileInfo].</li>
 * <li>GET /files/get ?fileid: data FileInfo of a file, folder or view (404 when gone).</li>
 * <li>POST /files/create {parentid, is_dir, name, size, overwrite, ...}: a folder, or a file to
 * upload to urls.upload; an existing name answers 409 pogoplug:808 (a file with overwrite set is
 * handed back), a size above the free space 412 pogoplug:817.</li>
 * <li>POST /files/move {fileid, from, to}: moves into the folder "from" (unchanged when empty)
 * under the name "to" (unchanged when empty).</li>
 * <li>POST /files/delete {fileid}: a folder with all it holds.</li>
 * <li>PUT / GET /transfer/&lt;userid&gt;/&lt;fileid&gt;/&lt;signature&gt;[/] (the signed urls): the file's content;
 * an upload that does not fit the capacity answers 412 pogoplug:817.</li>
 * <li>GET /collections/list, POST /collections/create {name, description, files: [{fileid}]}
 * (data {collectionid, name, description}), POST /collections/delete {collectionid}, GET
 * /collections/get ?collectionid (404 when unknown).</li>
 * <li>GET /shares/list, POST /shares/create {files, collections} (either list may name files to
 * share; data {share: FileInfo whose urls.view is the link to hand out}), POST /shares/delete {shareid}, POST /shares/update {shareid,
 * to_add, to_delete} (a list of {code, message, details {action}, data FileInfo}), GET /shares/get
 * ?shareid.</li>
 * </ul>
 * Pages for a browser: /r/webclient (the web client: sign in, then the account's files with
 * download links; the app's setting cloud.web.url points its web-client link here), /s/&lt;shareid&gt;
 * (what a share hands out), /reset/&lt;token&gt; (the link in a reset mail).
 * <p>
 * Command line: {@code java host.cloud.CloudHost <folder> [port]}; it prints the folder that keeps
 * each account's files, where files put by hand show up in the account.
 */
public class CloudHost {
	/** Capacity of a new account in bytes (1000-based, as the app shows it). */
	public static final long DEFAULT_CAPACITY = 5_000_000_000L;
	public static final String PLAN_FREE = "Free";
	public static final String PLAN_UNLIMITED = "Unlimited PRO";
	static final int MIN_PASSWORD_LENGTH = 6;
	static final long RENEW_INTERVAL_MILLIS = 60_000;

	private static final String STORAGE = "/storage";
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	/** One account as accounts.json keeps it. */
	private static class Account {
		String email;
		String userid;
		String salt;
		String password;
		Long capacity;
		String plan;
		String creationdate;
		String modificationdate;
		transient long lastRenew;
	}

	/**
	 * A refused request: the HTTP status, the message, and either a detail code (details.code) or an
	 * exception detail code (details.exception_details[0].code).
	 */
	static class Failure extends Exception {
		private static final long serialVersionUID = 1L;

		final int mStatus;
		final String mDetailCode;
		final String mExceptionCode;

		Failure(int status, String message, String detailCode, String exceptionCode) {
			super(message);
			mStatus = status;
			mDetailCode = detailCode;
			mExceptionCode = exceptionCode;
		}

		JsonObject body() {
			JsonObject body = new JsonObject();
			body.addProperty("code", mStatus);
			body.addProperty("message", getMessage());
			if (mDetailCode != null || mExceptionCode != null) {
				JsonObject details = new JsonObject();
				if (mDetailCode != null) {
					details.addProperty("code", mDetailCode);
				}
				if (mExceptionCode != null) {
					JsonObject detail = new JsonObject();
					detail.addProperty("code", mExceptionCode);
					detail.addProperty("message", getMessage());
					JsonArray list = new JsonArray();
					list.add(detail);
					details.add("exception_details", list);
				}
				body.add("details", details);
			}
			return body;
		}
	}

	private final Path mFolder;
	private final int mRequestedPort;
	private final SecureRandom mRandom = new SecureRandom();
	private final Map<String, Account> mAccounts = new LinkedHashMap<>();
	private final Map<String, CloudDrive> mDrives = new HashMap<>();
	private final Map<String, String> mAuthTokens = new ConcurrentHashMap<>();
	private final Map<String, String> mStorageTokens = new ConcurrentHashMap<>();
	/** Storage token: the sign-in token it was handed out with. */
	private final Map<String, String> mStorageTokenGrants = new ConcurrentHashMap<>();
	private final Map<String, String> mResetTokens = new ConcurrentHashMap<>();
	private final List<String[]> mMails = Collections.synchronizedList(new ArrayList<>());
	private final AtomicInteger mRequests = new AtomicInteger();
	private final List<String> mRequestLines = Collections.synchronizedList(new ArrayList<>());
	private byte[] mSecret;

	private HttpServer mServer;
	private ExecutorService mExecutor;
	private volatile boolean mVerbose = false;

	/**
	 * Keeps its data under folder and serves on 127.0.0.1; port 0 picks any free port.
	 */
	public CloudHost(File folder, int port) {
		mFolder = folder.getAbsoluteFile().toPath().normalize();
		mRequestedPort = port;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1 || args.length > 2) {
			System.err.println("usage: java host.cloud.CloudHost <folder> [port]");
			System.exit(2);
		}
		CloudHost host = new CloudHost(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		host.setVerbose(true);
		host.start();
		System.out.println("cloud service stand-in keeping " + host.mFolder + " at " + host.getUrl());
		System.out.println("point the app at it with: -Dcloud.auth.url=" + host.getUrl()
				+ " -Dcloud.web.url=" + host.getWebClientUrl());
		synchronized (host.mAccounts) {
			for (Account account : host.mAccounts.values()) {
				System.out.println("account " + account.email + " keeps its files in " + host.getFolder(account.email));
			}
		}
		System.out.flush();
	}

	public synchronized void start() throws IOException {
		Files.createDirectories(mFolder.resolve("storage"));
		loadAccounts();
		Path secret = mFolder.resolve("secret");
		if (!Files.exists(secret)) {
			byte[] bytes = new byte[32];
			mRandom.nextBytes(bytes);
			Files.write(secret, bytes);
		}
		mSecret = Files.readAllBytes(secret);
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), mRequestedPort), 0);
		mServer.createContext("/", this::handle);
		mExecutor = Executors.newCachedThreadPool();
		mServer.setExecutor(mExecutor);
		mServer.start();
	}

	public synchronized void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mExecutor.shutdownNow();
			mServer = null;
		}
		mAuthTokens.clear();
		mStorageTokens.clear();
		mStorageTokenGrants.clear();
		mResetTokens.clear();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** The URL the app's cloud.auth.url setting takes, e.g. http://127.0.0.1:8732. */
	public String getUrl() {
		return "http://" + mServer.getAddress().getAddress().getHostAddress() + ":" + getPort();
	}

	/** The URL the app's cloud.web.url setting takes. */
	public String getWebClientUrl() {
		return getUrl() + "/r/webclient";
	}

	/** Prints one line per request (method, path, status) and every mail to stdout. */
	public void setVerbose(boolean verbose) {
		mVerbose = verbose;
	}

	/** How many requests have come in since the start. */
	public int getRequestCount() {
		return mRequests.get();
	}

	/** The requests that have come in since the start, oldest first, as "GET /path?query". */
	public List<String> getRequests() {
		synchronized (mRequestLines) {
			return new ArrayList<>(mRequestLines);
		}
	}

	/** Keeps an account as a registration would. */
	public void addAccount(String email, String password) throws IOException {
		try {
			register(email, password);
		} catch (Failure f) {
			throw new IllegalArgumentException(f.getMessage());
		}
	}

	/** Whether an account with that email is kept. */
	public boolean hasAccount(String email) {
		synchronized (mAccounts) {
			return mAccounts.containsKey(key(email));
		}
	}

	/** Sets an account's capacity in bytes; null makes it unlimited (plan "Unlimited PRO"). */
	public void setCapacity(String email, Long capacity) throws IOException {
		synchronized (mAccounts) {
			Account account = mAccounts.get(key(email));
			account.capacity = capacity;
			account.plan = capacity == null ? PLAN_UNLIMITED : PLAN_FREE;
			saveAccounts();
		}
	}

	/** The folder that holds an account's files. */
	public File getFolder(String email) {
		synchronized (mAccounts) {
			return mFolder.resolve("storage").resolve(mAccounts.get(key(email)).userid).toFile();
		}
	}

	/** The mails sent to that address, oldest first. */
	public List<String> getMails(String email) {
		synchronized (mMails) {
			return mMails.stream().filter(m -> m[0].equalsIgnoreCase(email)).map(m -> m[1]).collect(Collectors.toList());
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		mRequests.incrementAndGet();
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		mRequestLines.add(method + " " + path + (query == null ? "" : "?" + query));
		int status;
		try {
			status = dispatch(exchange, method, path);
		} catch (Failure f) {
			status = f.mStatus;
			send(exchange, status, f.body());
		} catch (Exception e) {
			status = 500;
			send(exchange, status, new Failure(500, e.toString(), null, null).body());
		} finally {
			exchange.close();
		}
		if (mVerbose) {
			System.out.println(method + " " + path + " " + status);
		}
	}

	private int dispatch(HttpExchange exchange, String method, String path) throws Exception {
		if (path.startsWith(STORAGE + "/transfer/")) {
			return transfer(exchange, method, path.substring((STORAGE + "/transfer/").length()));
		}
		if (path.equals("/r/webclient")) {
			return webClient(exchange, method);
		}
		if (path.startsWith("/s/")) {
			return sharePage(exchange, path.substring(3));
		}
		if (path.startsWith("/reset/")) {
			return resetPage(exchange, path.substring(7));
		}
		if (path.startsWith(STORAGE + "/")) {
			return storage(exchange, method, path.substring(STORAGE.length()));
		}
		if (!method.equals("POST")) {
			throw new Failure(405, "Method Not Allowed", null, null);
		}
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		switch (path) {
			case "/api/v1/auth/ncs/register":
				return ok(exchange, null, register(body(exchange)));
			case "/api/v1/auth/ncs/authorize":
				return ok(exchange, null, authorize(body(exchange)));
			case "/api/v1/auth/ncs/passwordrenew":
				renew(body(exchange));
				return ok(exchange, null, null);
			case "/api/v1/auth/ncs/passwordchange":
				changePassword(authorization, body(exchange));
				return ok(exchange, null, null);
			case "/api/v1/auth/ncs/revoke":
				revoke(authorization);
				return ok(exchange, null, null);
			case "/api/v1/subscriptions/storage/auth":
				return ok(exchange, null, subscribe(authorization));
			default:
				throw new Failure(404, "Not Found", null, null);
		}
	}

	// ---- sign-in side ----

	private JsonObject register(JsonObject body) throws Failure, IOException {
		return register(CloudDrive.string(body, "email"), CloudDrive.string(body, "password"));
	}

	private JsonObject register(String email, String password) throws Failure, IOException {
		if (CloudDrive.isEmpty(email) || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw new Failure(400, "A valid email is required", "register:3", null);
		}
		if (CloudDrive.isEmpty(password)) {
			throw new Failure(400, "A password is required", "register:6", null);
		}
		if (password.length() < MIN_PASSWORD_LENGTH) {
			throw new Failure(400, "The password is too short", "password:invalid", null);
		}
		Account account;
		synchronized (mAccounts) {
			if (mAccounts.containsKey(key(email))) {
				throw new Failure(409, "The email is already registered", "invalid:email:String:1202", null);
			}
			account = new Account();
			account.email = email;
			account.userid = token().substring(0, 16);
			setPassword(account, password);
			account.capacity = DEFAULT_CAPACITY;
			account.plan = PLAN_FREE;
			account.creationdate = now();
			account.modificationdate = account.creationdate;
			mAccounts.put(key(email), account);
			saveAccounts();
		}
		if (mVerbose) {
			System.out.println("account " + email + " keeps its files in " + getFolder(email));
		}
		JsonObject data = new JsonObject();
		data.addProperty("userid", account.userid);
		data.addProperty("email", account.email);
		return data;
	}

	private JsonObject authorize(JsonObject body) throws Failure {
		String grantType = CloudDrive.string(body, "grant_type");
		if (CloudDrive.isEmpty(grantType)) {
			throw new Failure(400, "grant_type is missing", "grant_type:missing", null);
		}
		if (!grantType.equals("password")) {
			throw new Failure(400, "grant_type is invalid", "grant_type:invalid", null);
		}
		if (CloudDrive.isEmpty(CloudDrive.string(body, "client_id"))) {
			throw new Failure(400, "client_id is missing", "client_id:missing", null);
		}
		if (CloudDrive.isEmpty(CloudDrive.string(body, "client_secret"))) {
			throw new Failure(400, "client_secret is missing", "client_secret:missing", null);
		}
		String email = CloudDrive.string(body, "email");
		String password = CloudDrive.string(body, "password");
		if (CloudDrive.isEmpty(email)) {
			throw new Failure(400, "email is missing", "email:missing", null);
		}
		if (CloudDrive.isEmpty(password)) {
			throw new Failure(400, "password is missing", "password:missing", null);
		}
		Account account;
		synchronized (mAccounts) {
			account = mAccounts.get(key(email));
			if (account == null) {
				throw new Failure(400, "No account uses this email", null, "login:7");
			}
			if (!hash(account.salt, password).equals(account.password)) {
				throw new Failure(400, "The email and the password do not match", null, "login:4");
			}
		}
		String token = token();
		mAuthTokens.put(token, key(account.email));
		JsonObject data = new JsonObject();
		data.addProperty("token_type", "Bearer");
		data.addProperty("access_token", token);
		return data;
	}

	private void renew(JsonObject body) throws Failure, IOException {
		String email = CloudDrive.string(body, "email");
		if (CloudDrive.isEmpty(email)) {
			throw new Failure(400, "email is missing", null, "invalid:email:String:1");
		}
		String link;
		synchronized (mAccounts) {
			Account account = mAccounts.get(key(email));
			if (account == null) {
				throw new Failure(400, "No account uses this email", null, "user:passwordrenew:1");
			}
			long now = System.currentTimeMillis();
			if (now - account.lastRenew < RENEW_INTERVAL_MILLIS) {
				throw new Failure(400, "A reset mail was sent a moment ago", null, "user:passwordrenew:2");
			}
			account.lastRenew = now;
			String token = token();
			mResetTokens.put(token, key(email));
			link = getUrl() + "/reset/" + token;
		}
		mail(email, "Open this link to get a new password for your cloud account:\n" + link + "\n");
	}

	private void changePassword(String authorization, JsonObject body) throws Failure, IOException {
		String owner = owner(mAuthTokens, authorization);
		String oldPassword = CloudDrive.string(body, "passwordold");
		String newPassword = CloudDrive.string(body, "passwordnew");
		if (CloudDrive.isEmpty(oldPassword)) {
			throw new Failure(400, "passwordold is missing", null, "invalid:passwordold:String:1");
		}
		if (CloudDrive.isEmpty(newPassword)) {
			throw new Failure(400, "passwordnew is missing", null, "invalid:passwordnew:String:1");
		}
		synchronized (mAccounts) {
			Account account = mAccounts.get(owner);
			if (!hash(account.salt, oldPassword).equals(account.password)) {
				throw new Failure(400, "The old password is wrong", null, "password:4");
			}
			if (newPassword.length() < MIN_PASSWORD_LENGTH) {
				throw new Failure(400, "The new password is too short", null, "password:3");
			}
			setPassword(account, newPassword);
			saveAccounts();
		}
	}

	private void revoke(String authorization) throws Failure {
		owner(mAuthTokens, authorization);
		String token = authorization.substring("Bearer ".length());
		mAuthTokens.remove(token);
		mStorageTokenGrants.entrySet().removeIf(e -> {
			if (e.getValue().equals(token)) {
				mStorageTokens.remove(e.getKey());
				return true;
			}
			return false;
		});
	}

	private JsonObject subscribe(String authorization) throws Failure, IOException {
		String owner = owner(mAuthTokens, authorization);
		Account account;
		synchronized (mAccounts) {
			account = mAccounts.get(owner);
		}
		String storageToken = token();
		mStorageTokens.put(storageToken, owner);
		mStorageTokenGrants.put(storageToken, authorization.substring("Bearer ".length()));

		JsonObject plan = new JsonObject();
		plan.addProperty("name", account.plan);
		JsonObject space = new JsonObject();
		if (account.capacity != null) {
			space.addProperty("capacity", account.capacity);
		}
		space.addProperty("used", drive(owner).used());
		JsonObject subscription = new JsonObject();
		subscription.addProperty("id", 1);
		subscription.addProperty("provider", "cloud");
		subscription.addProperty("type", "storage");
		subscription.addProperty("provider_id", account.userid);
		subscription.addProperty("creationdate", account.creationdate);
		subscription.add("expirationdate", JsonNull.INSTANCE);
		subscription.addProperty("state", "active");
		subscription.addProperty("modificationdate", account.modificationdate);
		subscription.add("plan", plan);
		subscription.add("space", space);
		JsonArray subscriptions = new JsonArray();
		subscriptions.add(subscription);

		JsonObject data = new JsonObject();
		data.addProperty("api_host", getUrl() + STORAGE);
		data.addProperty("token_type", "Bearer");
		data.addProperty("access_token", storageToken);
		data.add("subscriptions", subscriptions);
		return data;
	}

	// ---- storage side ----

	private int storage(HttpExchange exchange, String method, String path) throws Exception {
		String owner = owner(mStorageTokens, exchange.getRequestHeaders().getFirst("Authorization"));
		CloudDrive drive = drive(owner);
		Map<String, String> query = query(exchange);
		boolean get = method.equals("GET");
		if (!get && !method.equals("POST")) {
			throw new Failure(405, "Method Not Allowed", null, null);
		}
		switch ((get ? "GET " : "POST ") + path) {
			case "GET /files/list": {
				String parent = CloudDrive.isEmpty(query.get("parentid")) ? CloudDrive.ROOT_ID : query.get("parentid");
				List<CloudDrive.Entry> entries = MediaLibrary.isView(parent) ? MediaLibrary.files(drive, parent)
						: drive.children(parent, "true".equals(query.get("showhidden")));
				return page(exchange, owner, entries, Criteria.parse(query.get("filtercrit")), query);
			}
			case "GET /files/search": {
				List<CloudDrive.Entry> entries = drive.all("true".equals(query.get("showhidden")));
				entries.addAll(MediaLibrary.views(drive));
				return page(exchange, owner, entries, Criteria.parse(query.get("searchcrit")), query);
			}
			case "GET /files/get": {
				String id = query.get("fileid");
				return ok(exchange, null, fileInfo(owner, MediaLibrary.isView(id) ? MediaLibrary.view(drive, id) : drive.entry(id)));
			}
			case "POST /files/create":
				return ok(exchange, null, fileInfo(owner, create(owner, drive, body(exchange))));
			case "POST /files/move": {
				JsonObject body = body(exchange);
				return ok(exchange, null, fileInfo(owner, drive.move(CloudDrive.string(body, "fileid"), CloudDrive.string(body, "from"),
						CloudDrive.string(body, "to"))));
			}
			case "POST /files/delete":
				drive.delete(CloudDrive.string(body(exchange), "fileid"));
				return ok(exchange, null, null);
			case "GET /collections/list": {
				List<JsonObject> items = new ArrayList<>();
				for (CloudDrive.Collection collection : drive.collections()) {
					items.add(collectionInfo(collection));
				}
				return pageOf(exchange, items, query);
			}
			case "POST /collections/create":
				return ok(exchange, null, collection(drive, body(exchange)));
			case "POST /collections/delete":
				drive.deleteCollection(CloudDrive.string(body(exchange), "collectionid"));
				return ok(exchange, null, null);
			case "GET /collections/get": {
				CloudDrive.Collection collection = drive.collection(query.get("collectionid"));
				return page(exchange, owner, drive.existing(collection.files), Criteria.parse(query.get("filtercrit")), query);
			}
			case "GET /shares/list": {
				List<JsonObject> items = new ArrayList<>();
				for (CloudDrive.Share share : drive.shares()) {
					items.add(shareInfo(share));
				}
				return pageOf(exchange, items, query);
			}
			case "POST /shares/create":
				return ok(exchange, null, share(drive, body(exchange)));
			case "POST /shares/delete":
				drive.deleteShare(CloudDrive.string(body(exchange), "shareid"));
				return ok(exchange, null, null);
			case "POST /shares/update":
				return send(exchange, 200, updateShare(owner, drive, body(exchange)));
			case "GET /shares/get": {
				CloudDrive.Share share = drive.share(query.get("shareid"));
				List<CloudDrive.Entry> entries = drive.sharedFiles(share);
				CloudDrive.sort(entries, query.get("sortcrit"));
				JsonArray data = new JsonArray();
				for (CloudDrive.Entry entry : slice(entries, query)) {
					data.add(fileInfo(owner, entry));
				}
				return ok(exchange, null, data);
			}
			default:
				throw new Failure(404, "Not Found", null, null);
		}
	}

	private CloudDrive.Entry create(String owner, CloudDrive drive, JsonObject body) throws Exception {
		boolean isDir = body.has("is_dir") && body.get("is_dir").getAsBoolean();
		boolean overwrite = body.has("overwrite") && body.get("overwrite").getAsBoolean();
		long size = body.has("size") && !body.get("size").isJsonNull() ? body.get("size").getAsLong() : 0;
		String parent = CloudDrive.string(body, "parentid");
		if (!isDir) {
			Long free = free(owner);
			if (free != null && size > free) {
				throw new Failure(412, "Not enough space", "pogoplug:817", null);
			}
		}
		return drive.create(CloudDrive.isEmpty(parent) ? CloudDrive.ROOT_ID : parent, isDir, CloudDrive.string(body, "name"), overwrite);
	}

	private JsonObject collection(CloudDrive drive, JsonObject body) throws Exception {
		List<String> files = new ArrayList<>();
		if (body.has("files") && body.get("files").isJsonArray()) {
			for (JsonElement file : body.getAsJsonArray("files")) {
				files.add(file.isJsonObject() ? CloudDrive.string(file.getAsJsonObject(), "fileid") : file.getAsString());
			}
		}
		CloudDrive.Collection collection = drive.createCollection(CloudDrive.string(body, "name"), CloudDrive.string(body, "description"), files);
		JsonObject data = new JsonObject();
		data.addProperty("collectionid", collection.collectionid);
		data.addProperty("name", collection.name);
		data.addProperty("description", collection.description);
		return data;
	}

	private JsonObject share(CloudDrive drive, JsonObject body) throws Exception {
		CloudDrive.Share share = drive.createShare(token().substring(0, 20), strings(body, "files"), strings(body, "collections"));
		JsonObject data = new JsonObject();
		data.add("share", shareInfo(share));
		return data;
	}

	private JsonArray updateShare(String owner, CloudDrive drive, JsonObject body) throws Exception {
		JsonArray replies = new JsonArray();
		for (Object[] done : drive.updateShare(CloudDrive.string(body, "shareid"), strings(body, "to_add"), strings(body, "to_delete"))) {
			JsonObject details = new JsonObject();
			details.addProperty("action", (String) done[0]);
			JsonObject reply = new JsonObject();
			reply.addProperty("code", 200);
			reply.addProperty("message", "OK");
			reply.add("details", details);
			reply.add("data", fileInfo(owner, (CloudDrive.Entry) done[1]));
			replies.add(reply);
		}
		return replies;
	}

	private int transfer(HttpExchange exchange, String method, String rest) throws Exception {
		String[] parts = rest.split("/");
		if (parts.length != 3 || !sign(parts[0] + "/" + parts[1]).equals(parts[2])) {
			throw new Failure(403, "Forbidden", null, null);
		}
		String owner = null;
		synchronized (mAccounts) {
			for (Account account : mAccounts.values()) {
				if (account.userid.equals(parts[0])) {
					owner = key(account.email);
				}
			}
		}
		if (owner == null) {
			throw new Failure(404, "Not Found", null, null);
		}
		CloudDrive drive = drive(owner);
		CloudDrive.Entry entry = drive.entry(parts[1]);
		if (method.equals("PUT")) {
			long length = Long.parseLong(exchange.getRequestHeaders().getFirst("Content-Length") == null ? "0"
					: exchange.getRequestHeaders().getFirst("Content-Length"));
			Long free = free(owner);
			if (free != null && length - entry.mSize > free) {
				throw new Failure(412, "Not enough space", "pogoplug:817", null);
			}
			try (InputStream in = exchange.getRequestBody()) {
				drive.write(entry, in);
			}
			return ok(exchange, null, null);
		}
		if (!method.equals("GET") || entry.mIsDir) {
			throw new Failure(405, "Method Not Allowed", null, null);
		}
		Path content = drive.content(entry);
		exchange.getResponseHeaders().set("Content-Type", entry.mimeType());
		exchange.sendResponseHeaders(200, Files.size(content));
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(content, out);
		}
		return 200;
	}

	/** Free bytes of the account, or null when it has no cap. */
	private Long free(String owner) throws IOException {
		Long capacity;
		synchronized (mAccounts) {
			capacity = mAccounts.get(owner).capacity;
		}
		return capacity == null ? null : capacity - drive(owner).used();
	}

	private int page(HttpExchange exchange, String owner, List<CloudDrive.Entry> entries, Predicate<CloudDrive.Entry> filter,
			Map<String, String> query) throws Exception {
		List<CloudDrive.Entry> matches = entries.stream().filter(filter).collect(Collectors.toList());
		CloudDrive.sort(matches, query.get("sortcrit"));
		List<JsonObject> items = new ArrayList<>();
		for (CloudDrive.Entry entry : matches) {
			items.add(fileInfo(owner, entry));
		}
		return pageOf(exchange, items, query);
	}

	private int pageOf(HttpExchange exchange, List<JsonObject> items, Map<String, String> query) throws IOException {
		JsonObject details = new JsonObject();
		details.addProperty("total", items.size());
		JsonArray data = new JsonArray();
		for (JsonObject item : slice(items, query)) {
			data.add(item);
		}
		return ok(exchange, details, data);
	}

	/** The page that offset and num ask for; offset "null" or missing is 0, num missing is all. */
	private static <T> List<T> slice(List<T> items, Map<String, String> query) {
		int offset = number(query.get("offset"), 0);
		int num = number(query.get("num"), Integer.MAX_VALUE);
		int from = Math.min(Math.max(offset, 0), items.size());
		int to = (int) Math.min((long) from + Math.max(num, 0), items.size());
		return items.subList(from, to);
	}

	private static int number(String value, int otherwise) {
		try {
			return value == null ? otherwise : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private JsonObject fileInfo(String owner, CloudDrive.Entry entry) {
		JsonObject info = new JsonObject();
		info.addProperty("fileid", entry.mId);
		info.addProperty("parentid", entry.mParentId);
		info.addProperty("name", entry.mName);
		info.addProperty("mimetype", entry.mimeType());
		info.addProperty("is_dir", entry.mIsDir);
		info.addProperty("size", entry.mSize);
		info.addProperty("modificationdate", DATE.format(Instant.ofEpochMilli(entry.mModified)));
		info.addProperty("type", entry.mType);
		info.addProperty("mediatype", entry.mediaType());
		JsonObject urls = new JsonObject();
		if (!entry.mIsDir) {
			String link = transferUrl(owner, entry.mId);
			urls.addProperty("download", link);
			urls.addProperty("upload", link);
			urls.addProperty("view", link);
			urls.addProperty("stream", link);
			urls.addProperty("file", link);
			if (entry.mediaType().equals("image")) {
				urls.addProperty("thumbnail", link);
				urls.addProperty("preview", link);
			}
		} else if (entry.mCover != null) {
			String cover = transferUrl(owner, entry.mCover);
			urls.addProperty("thumbnail", cover);
			urls.addProperty("preview", cover);
		}
		info.add("urls", urls);
		JsonObject metadata = new JsonObject();
		if (entry.mediaType().equals("audio") || entry.mediaType().equals("video")) {
			metadata.addProperty("title", CloudDrive.attribute(entry, "title"));
		}
		for (String tag : new String[] {MediaTags.ARTIST, MediaTags.ALBUM, MediaTags.GENRE}) {
			if (entry.mTags.containsKey(tag)) {
				metadata.addProperty(tag, entry.mTags.get(tag));
			}
		}
		info.add("metadata", metadata);
		return info;
	}

	private JsonObject collectionInfo(CloudDrive.Collection collection) {
		JsonObject info = new JsonObject();
		info.addProperty("fileid", collection.collectionid);
		info.addProperty("name", collection.name);
		info.addProperty("is_dir", true);
		info.addProperty("size", collection.files.size());
		info.addProperty("type", 101);
		return info;
	}

	private JsonObject shareInfo(CloudDrive.Share share) {
		JsonObject urls = new JsonObject();
		urls.addProperty("view", getUrl() + "/s/" + share.shareid);
		JsonObject info = new JsonObject();
		info.addProperty("fileid", share.shareid);
		info.addProperty("name", "share " + share.shareid);
		info.addProperty("is_dir", true);
		info.addProperty("size", share.files.size() + share.collections.size());
		info.addProperty("modificationdate", DATE.format(Instant.ofEpochMilli(share.created)));
		info.add("urls", urls);
		return info;
	}

	/**
	 * The signed url of a file: the owner's user id, the file id and their signature as path
	 * segments, so the "/" StorageApi appends for a transfer stays harmless.
	 */
	private String transferUrl(String owner, String fileId) {
		String userid;
		synchronized (mAccounts) {
			userid = mAccounts.get(owner).userid;
		}
		return getUrl() + STORAGE + "/transfer/" + userid + "/" + fileId + "/" + sign(userid + "/" + fileId);
	}

	private String sign(String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(mSecret, "HmacSHA256"));
			return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8))).substring(0, 32);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- pages ----

	private int webClient(HttpExchange exchange, String method) throws Exception {
		StringBuilder page = new StringBuilder("<html><body><h1>Cloud account</h1>");
		if (method.equals("POST")) {
			Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String owner = null;
			synchronized (mAccounts) {
				Account account = mAccounts.get(key(String.valueOf(form.get("email"))));
				if (account != null && hash(account.salt, String.valueOf(form.get("password"))).equals(account.password)) {
					owner = key(account.email);
				}
			}
			if (owner != null) {
				page.append("<p>").append(escape(form.get("email"))).append("</p><ul>");
				for (CloudDrive.Entry entry : drive(owner).all(false)) {
					page.append("<li>").append(escape(entry.mPath));
					if (!entry.mIsDir) {
						page.append(" <a href=\"").append(transferUrl(owner, entry.mId)).append("\">").append(entry.mSize).append(" bytes</a>");
					}
					page.append("</li>");
				}
				return html(exchange, 200, page.append("</ul></body></html>").toString());
			}
			page.append("<p>The email address or the password is wrong.</p>");
		}
		page.append("<form method=\"post\">Email <input name=\"email\"> Password <input name=\"password\" type=\"password\">"
				+ " <input type=\"submit\" value=\"Sign in\"></form></body></html>");
		return html(exchange, 200, page.toString());
	}

	private int sharePage(HttpExchange exchange, String shareId) throws Exception {
		List<String> owners;
		synchronized (mAccounts) {
			owners = new ArrayList<>(mAccounts.keySet());
		}
		for (String owner : owners) {
			CloudDrive drive = drive(owner);
			for (CloudDrive.Share share : drive.shares()) {
				if (share.shareid.equals(shareId)) {
					StringBuilder page = new StringBuilder("<html><body><h1>Shared files</h1><ul>");
					for (CloudDrive.Entry entry : drive.sharedFiles(share)) {
						page.append("<li><a href=\"").append(entry.mIsDir ? "#" : transferUrl(owner, entry.mId)).append("\">")
								.append(escape(entry.mName)).append("</a></li>");
					}
					return html(exchange, 200, page.append("</ul></body></html>").toString());
				}
			}
		}
		return html(exchange, 404, "<html><body>This share does not exist.</body></html>");
	}

	private int resetPage(HttpExchange exchange, String token) throws Exception {
		String owner = mResetTokens.remove(token);
		if (owner == null) {
			return html(exchange, 404, "<html><body>This link has expired.</body></html>");
		}
		String password = token().substring(0, 10);
		synchronized (mAccounts) {
			setPassword(mAccounts.get(owner), password);
			saveAccounts();
		}
		return html(exchange, 200, "<html><body>The new password of " + escape(owner) + " is " + password + "</body></html>");
	}

	// ---- accounts, tokens, mails ----

	private String owner(Map<String, String> tokens, String authorization) throws Failure {
		String owner = null;
		if (authorization != null && authorization.startsWith("Bearer ")) {
			owner = tokens.get(authorization.substring("Bearer ".length()));
		}
		if (owner == null) {
			throw new Failure(401, "Unauthorized", null, null);
		}
		return owner;
	}

	private CloudDrive drive(String owner) throws IOException {
		synchronized (mDrives) {
			CloudDrive drive = mDrives.get(owner);
			if (drive == null) {
				String userid;
				synchronized (mAccounts) {
					userid = mAccounts.get(owner).userid;
				}
				Path storage = mFolder.resolve("storage");
				drive = new CloudDrive(storage.resolve(userid), storage.resolve(userid + ".json"));
				mDrives.put(owner, drive);
			}
			return drive;
		}
	}

	private void setPassword(Account account, String password) {
		account.salt = token().substring(0, 16);
		account.password = hash(account.salt, password);
		account.modificationdate = now();
	}

	private void mail(String to, String text) throws IOException {
		mMails.add(new String[] {to, text});
		Path folder = Files.createDirectories(mFolder.resolve("mail"));
		Files.write(folder.resolve(System.currentTimeMillis() + "-" + to.replaceAll("[^A-Za-z0-9@._-]", "_") + ".txt"),
				("To: " + to + "\n\n" + text).getBytes(StandardCharsets.UTF_8));
		if (mVerbose) {
			System.out.println("mail to " + to + ": " + text.trim());
		}
	}

	private void loadAccounts() throws IOException {
		Path file = mFolder.resolve("accounts.json");
		synchronized (mAccounts) {
			mAccounts.clear();
			if (Files.exists(file)) {
				try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
					List<Account> accounts = GSON.fromJson(in, new TypeToken<List<Account>>() { }.getType());
					for (Account account : accounts) {
						mAccounts.put(key(account.email), account);
					}
				}
			}
		}
	}

	private void saveAccounts() throws IOException {
		Path file = mFolder.resolve("accounts.json");
		Path part = mFolder.resolve("accounts.json.part");
		try (Writer out = Files.newBufferedWriter(part, StandardCharsets.UTF_8)) {
			GSON.toJson(new ArrayList<>(mAccounts.values()), out);
		}
		Files.move(part, file, StandardCopyOption.REPLACE_EXISTING);
	}

	private static String key(String email) {
		return email.trim().toLowerCase(Locale.ROOT);
	}

	private String token() {
		byte[] bytes = new byte[20];
		mRandom.nextBytes(bytes);
		return hex(bytes);
	}

	private static String hash(String salt, String password) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return hex(digest.digest((salt + password).getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder out = new StringBuilder();
		for (byte b : bytes) {
			out.append(String.format("%02x", b));
		}
		return out.toString();
	}

	private static String now() {
		return DATE.format(Instant.now());
	}

	// ---- HTTP ----

	private static JsonObject body(HttpExchange exchange) throws IOException, Failure {
		String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (text.trim().isEmpty()) {
			return new JsonObject();
		}
		try {
			JsonElement json = JsonParser.parseString(text);
			if (!json.isJsonObject()) {
				throw new Failure(400, "A JSON object is expected", null, null);
			}
			return json.getAsJsonObject();
		} catch (JsonParseException e) {
			throw new Failure(400, "A JSON object is expected", null, null);
		}
	}

	private static List<String> strings(JsonObject body, String key) {
		List<String> values = new ArrayList<>();
		if (body.has(key) && body.get(key).isJsonArray()) {
			for (JsonElement value : body.getAsJsonArray(key)) {
				values.add(value.getAsString());
			}
		}
		return values;
	}

	private static Map<String, String> query(HttpExchange exchange) {
		String raw = exchange.getRequestURI().getRawQuery();
		return raw == null ? new HashMap<>() : form(raw);
	}

	private static Map<String, String> form(String raw) {
		Map<String, String> values = new HashMap<>();
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return values;
	}

	private static int ok(HttpExchange exchange, JsonElement details, JsonElement data) throws IOException {
		JsonObject reply = new JsonObject();
		reply.addProperty("code", 200);
		reply.addProperty("message", "OK");
		if (details != null) {
			reply.add("details", details);
		}
		if (data != null) {
			reply.add("data", data);
		}
		return send(exchange, 200, reply);
	}

	private static int send(HttpExchange exchange, int status, JsonElement json) throws IOException {
		byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
		return status;
	}

	private static int html(HttpExchange exchange, int status, String page) throws IOException {
		byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
		return status;
	}

	private static String escape(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
