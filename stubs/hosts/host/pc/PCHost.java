package host.pc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the PC companion program that the phone backs up to. It answers, over HTTP on this
 * machine only, every call that PCClient makes, and keeps what it is sent under a root folder: each
 * top-level folder there is one device (a phone's backup set), and paths in requests are relative
 * to that device folder.
 * <p>
 * Calls (parameters come from the query string and, for a JSON body, from its fields):
 * <ul>
 * <li>GET /files/get_service_info: {host_name, service_post_supported, max_chunk_size, max_message_size}</li>
 * <li>GET /files/get_devices: [{"Name": folder}, ...] for every top-level folder</li>
 * <li>POST /files/create_device {device_name}: creates the folder, replies {"Name": device_name}</li>
 * <li>POST /files/delete_device {device_name}: deletes the folder and all it holds</li>
 * <li>POST /files/set_connection_state {device_name, device_model, device_state}: remembers the state</li>
 * <li>GET /files/metadata?device_name=&amp;path=[&amp;list=true], POST /metadata {device_name, path[, list]}:
 * {path, is_dir, bytes, modified "yyyy-MM-dd'T'HH:mm:ss" (local time)[, contents: [{path, is_dir, bytes,
 * modified}]]}, every path starting with "/" and relative to the device folder; a missing entry
 * answers 200 with the JSON literal null, which the client reads as "no such file"</li>
 * <li>GET /files/file?device_name=&amp;path=, POST /download {device_name, path}: the file's bytes</li>
 * <li>POST /files/file?device_name=&amp;path=, POST /files/fileops/create_file {device_name, path}: an
 * empty file unless one is there; replies its metadata</li>
 * <li>POST /files/fileops/create_folder {device_name, path}: the folder and its parents; metadata</li>
 * <li>POST /files/fileops/delete {device_name, path}: metadata of what was deleted, or null if nothing was there</li>
 * <li>POST /files/fileops/move {device_name, from_path, to_path}: metadata of the moved entry</li>
 * <li>POST /files/chunked_upload without upload_id: a new upload, {upload_id, offset}; POST
 * /files/chunked_upload?upload_id=&amp;offset= with octet-stream body: appends at offset, {upload_id, offset}</li>
 * <li>POST /files/commit_chunked_upload {device_name, path, upload_id}: the upload becomes the file</li>
 * </ul>
 * Errors answer 4xx/5xx with {"error": text}; a chunk that does not fit the free space answers 413,
 * which the client reports as "PC out of space".
 * <p>
 * Its QR code would carry the connection string: {HostName, Addresses[], ServicePort} as JSON,
 * encrypted with AES/CBC/PKCS#7 under the key of com.obtazo.android.biu.encryption.AES, a random
 * 16-byte IV in front, Base64-encoded.
 * <p>
 * Command line: {@code java host.pc.PCHost <folder> [port [address]]}.
 */
public class PCHost {
	public static final int MAX_CHUNK_SIZE = 4 * 1024 * 1024;
	public static final int MAX_MESSAGE_SIZE = 1024 * 1024;

	private static final String UPLOAD_FOLDER = ".chunked_uploads";
	// the key the phone's AES class decrypts the connection string with
	private static final String AES_KEY = "REPLACE_WITH_AES_KEY_24B";
	private static final DateTimeFormatter MODIFIED_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

	private final Path mRoot;
	private final Path mUploadFolder;
	private final int mRequestedPort;
	private final InetAddress mAddress;
	private final String mHostName;
	private final Map<String, Path> mUploads = new ConcurrentHashMap<>();
	private final Map<String, Integer> mConnectionStates = new ConcurrentHashMap<>();
	private final SecureRandom mRandom = new SecureRandom();

	private HttpServer mServer;
	private ExecutorService mExecutor;
	private String mConnectionString;
	private volatile boolean mVerbose = false;
	private volatile boolean mServicePostSupported = true;
	private volatile long mSpaceLimit = -1;

	/**
	 * Serves root on 127.0.0.1; port 0 picks any free port.
	 */
	public PCHost(File root, int port) throws IOException {
		this(root, port, "127.0.0.1");
	}

	/**
	 * Serves root on address, which must belong to this machine, and puts that address in the
	 * connection string.
	 */
	public PCHost(File root, int port, String address) throws IOException {
		mRoot = root.getAbsoluteFile().toPath().normalize();
		mUploadFolder = mRoot.resolve(UPLOAD_FOLDER);
		mRequestedPort = port;
		mAddress = InetAddress.getByName(address);
		if (!mAddress.isLoopbackAddress() && NetworkInterface.getByInetAddress(mAddress) == null) {
			throw new IllegalArgumentException(address + " is not an address of this machine");
		}
		String hostName;
		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			hostName = "localhost";
		}
		mHostName = hostName;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1 || args.length > 3) {
			System.err.println("usage: java host.pc.PCHost <folder> [port [address]]");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		PCHost host = args.length > 2 ? new PCHost(new File(args[0]), port, args[2]) : new PCHost(new File(args[0]), port);
		host.setVerbose(true);
		host.start();
		System.out.println("PC companion stand-in serving " + host.getRoot() + " at http://"
				+ host.mAddress.getHostAddress() + ":" + host.getPort());
		System.out.println("connection string: " + host.getConnectionString());
		System.out.flush();
	}

	public synchronized void start() throws IOException {
		Files.createDirectories(mRoot);
		mServer = HttpServer.create(new InetSocketAddress(mAddress, mRequestedPort), 0);
		mServer.createContext("/", this::handle);
		mExecutor = Executors.newCachedThreadPool();
		mServer.setExecutor(mExecutor);
		mServer.start();
		mConnectionString = encrypt(connectionJSON().toString());
	}

	public synchronized void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mExecutor.shutdownNow();
			mServer = null;
		}
		mUploads.clear();
		try {
			deleteTree(mUploadFolder);
		} catch (IOException e) {
			// unfinished uploads stay behind
		}
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public File getRoot() {
		return mRoot.toFile();
	}

	/**
	 * The text the PC program's QR code would show; valid once started.
	 */
	public String getConnectionString() {
		if (mConnectionString == null) {
			throw new IllegalStateException("not started");
		}
		return mConnectionString;
	}

	/**
	 * The last device_state set for the device, or null.
	 */
	public Integer getConnectionState(String deviceName) {
		return mConnectionStates.get(deviceName);
	}

	/**
	 * Prints one line per request (method, path, status) to stdout.
	 */
	public void setVerbose(boolean verbose) {
		mVerbose = verbose;
	}

	/**
	 * What get_service_info reports as service_post_supported (default true).
	 */
	public void setServicePostSupported(boolean supported) {
		mServicePostSupported = supported;
	}

	/**
	 * Caps the bytes kept under the root folder, below the disk's own free space; negative for no cap.
	 */
	public void setSpaceLimit(long bytes) {
		mSpaceLimit = bytes;
	}

	private JsonObject connectionJSON() {
		JsonObject info = new JsonObject();
		info.addProperty("HostName", mHostName);
		JsonArray addresses = new JsonArray();
		addresses.add(mAddress.getHostAddress());
		info.add("Addresses", addresses);
		info.addProperty("ServicePort", getPort());
		return info;
	}

	private String encrypt(String text) {
		try {
			byte[] iv = new byte[16];
			mRandom.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
					new IvParameterSpec(iv));
			byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			byte[] out = new byte[16 + sealed.length];
			System.arraycopy(iv, 0, out, 0, 16);
			System.arraycopy(sealed, 0, out, 16, sealed.length);
			return Base64.getEncoder().encodeToString(out);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A failed request: its status and the JSON body that says why.
	 */
	private static class Failure extends Exception {
		private static final long serialVersionUID = 1L;

		final int mStatus;
		final JsonObject mBody;

		Failure(int status, String message) {
			this(status, new JsonObject());
			mBody.addProperty("error", message);
		}

		Failure(int status, JsonObject body) {
			super(body.toString());
			mStatus = status;
			mBody = body;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		int status;
		try {
			status = dispatch(exchange, method, path);
		} catch (Failure f) {
			status = f.mStatus;
			sendError(exchange, status, f.mBody);
		} catch (Exception e) {
			JsonObject error = new JsonObject();
			error.addProperty("error", e.toString());
			status = 500;
			sendError(exchange, status, error);
		} finally {
			exchange.close();
		}
		if (mVerbose) {
			System.out.println(method + " " + path + " " + status);
		}
	}

	private int dispatch(HttpExchange exchange, String method, String path) throws Exception {
		if (!method.equals("GET") && !method.equals("POST")) {
			throw new Failure(405, "method " + method + " not allowed");
		}
		if (path.equals("/files/chunked_upload")) {
			return sendJSON(exchange, 200, chunkedUpload(query(exchange), readBody(exchange, MAX_CHUNK_SIZE)));
		}
		Map<String, String> params = params(exchange);
		switch (path) {
			case "/files/get_service_info":
				return sendJSON(exchange, 200, serviceInfo());
			case "/files/get_devices":
				return sendJSON(exchange, 200, devices());
			case "/files/create_device":
				return sendJSON(exchange, 200, createDevice(params));
			case "/files/delete_device":
				return sendJSON(exchange, 200, deleteDevice(params));
			case "/files/set_connection_state":
				return sendJSON(exchange, 200, setConnectionState(params));
			case "/files/metadata":
			case "/metadata":
				return sendJSON(exchange, 200, metadata(params));
			case "/files/file":
				if (method.equals("GET")) {
					return sendFile(exchange, params);
				}
				return sendJSON(exchange, 200, createFile(params));
			case "/download":
				return sendFile(exchange, params);
			case "/files/fileops/create_file":
				return sendJSON(exchange, 200, createFile(params));
			case "/files/fileops/create_folder":
				return sendJSON(exchange, 200, createFolder(params));
			case "/files/fileops/delete":
				return sendJSON(exchange, 200, delete(params));
			case "/files/fileops/move":
				return sendJSON(exchange, 200, move(params));
			case "/files/commit_chunked_upload":
				return sendJSON(exchange, 200, commit(params));
			default:
				throw new Failure(404, "no such call: " + path);
		}
	}

	private JsonObject serviceInfo() {
		JsonObject info = new JsonObject();
		info.addProperty("host_name", mHostName);
		info.addProperty("service_post_supported", mServicePostSupported);
		info.addProperty("max_chunk_size", MAX_CHUNK_SIZE);
		info.addProperty("max_message_size", MAX_MESSAGE_SIZE);
		return info;
	}

	private JsonArray devices() throws IOException {
		JsonArray devices = new JsonArray();
		for (Path folder : children(mRoot)) {
			if (Files.isDirectory(folder) && !folder.equals(mUploadFolder)) {
				JsonObject device = new JsonObject();
				device.addProperty("Name", folder.getFileName().toString());
				devices.add(device);
			}
		}
		return devices;
	}

	private JsonObject createDevice(Map<String, String> params) throws Exception {
		String name = required(params, "device_name");
		Files.createDirectories(deviceFolder(name));
		JsonObject device = new JsonObject();
		device.addProperty("Name", name);
		return device;
	}

	private JsonObject deleteDevice(Map<String, String> params) throws Exception {
		String name = required(params, "device_name");
		Path folder = deviceFolder(name);
		if (!Files.isDirectory(folder)) {
			throw new Failure(404, "no such device: " + name);
		}
		deleteTree(folder);
		JsonObject device = new JsonObject();
		device.addProperty("Name", name);
		return device;
	}

	private JsonObject setConnectionState(Map<String, String> params) throws Exception {
		String name = required(params, "device_name");
		int state;
		try {
			state = Integer.parseInt(required(params, "device_state").trim());
		} catch (NumberFormatException e) {
			throw new Failure(400, "device_state is not a number");
		}
		mConnectionStates.put(name, state);
		JsonObject reply = new JsonObject();
		reply.addProperty("device_name", name);
		reply.addProperty("device_state", state);
		return reply;
	}

	private JsonElement metadata(Map<String, String> params) throws Exception {
		Path base = base(params);
		Path target = resolve(base, params.get("path"));
		if (!Files.exists(target)) {
			return JsonNull.INSTANCE;
		}
		JsonObject info = describe(base, target);
		if (Files.isDirectory(target) && "true".equalsIgnoreCase(params.get("list"))) {
			JsonArray contents = new JsonArray();
			for (Path child : children(target)) {
				if (!child.equals(mUploadFolder)) {
					contents.add(describe(base, child));
				}
			}
			info.add("contents", contents);
		}
		return info;
	}

	private int sendFile(HttpExchange exchange, Map<String, String> params) throws Exception {
		Path base = base(params);
		Path target = entry(base, params, "path");
		if (!Files.isRegularFile(target)) {
			throw new Failure(404, "no such file: " + params.get("path"));
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, Files.size(target) == 0 ? -1 : Files.size(target));
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(target, out);
		}
		return 200;
	}

	private JsonObject createFile(Map<String, String> params) throws Exception {
		Path base = base(params);
		Path target = entry(base, params, "path");
		if (Files.isDirectory(target)) {
			throw new Failure(409, "a folder is there: " + params.get("path"));
		}
		if (!Files.exists(target)) {
			Files.createDirectories(target.getParent());
			Files.createFile(target);
		}
		return describe(base, target);
	}

	private JsonObject createFolder(Map<String, String> params) throws Exception {
		Path base = base(params);
		Path target = entry(base, params, "path");
		if (Files.exists(target) && !Files.isDirectory(target)) {
			throw new Failure(409, "a file is there: " + params.get("path"));
		}
		Files.createDirectories(target);
		return describe(base, target);
	}

	private JsonElement delete(Map<String, String> params) throws Exception {
		Path base = base(params);
		Path target = entry(base, params, "path");
		if (!Files.exists(target)) {
			return JsonNull.INSTANCE;
		}
		JsonObject info = describe(base, target);
		deleteTree(target);
		info.addProperty("is_deleted", true);
		return info;
	}

	private JsonObject move(Map<String, String> params) throws Exception {
		Path base = base(params);
		Path from = entry(base, params, "from_path");
		Path to = entry(base, params, "to_path");
		if (!Files.exists(from)) {
			throw new Failure(404, "no such file: " + params.get("from_path"));
		}
		Files.createDirectories(to.getParent());
		Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
		return describe(base, to);
	}

	private JsonObject chunkedUpload(Map<String, String> query, byte[] body) throws Exception {
		String id = query.get("upload_id");
		long offset;
		try {
			offset = query.containsKey("offset") ? Long.parseLong(query.get("offset")) : 0;
		} catch (NumberFormatException e) {
			throw new Failure(400, "offset is not a number");
		}
		Path part;
		if (id == null || id.isEmpty()) {
			if (offset != 0) {
				throw new Failure(400, "a new upload starts at offset 0");
			}
			byte[] idBytes = new byte[16];
			mRandom.nextBytes(idBytes);
			StringBuilder sb = new StringBuilder();
			for (byte b : idBytes) {
				sb.append(String.format("%02x", b));
			}
			id = sb.toString();
			Files.createDirectories(mUploadFolder);
			part = Files.createFile(mUploadFolder.resolve(id));
			mUploads.put(id, part);
		} else {
			part = mUploads.get(id);
			if (part == null) {
				throw new Failure(404, "no such upload: " + id);
			}
		}
		long size = Files.size(part);
		JsonObject reply = new JsonObject();
		reply.addProperty("upload_id", id);
		if (offset != size) {
			reply.addProperty("offset", size);
			reply.addProperty("error", "offset " + offset + " does not match " + size);
			throw new Failure(400, reply);
		}
		if (body.length > 0) {
			if (body.length > freeSpace()) {
				throw new Failure(413, "out of space");
			}
			Files.write(part, body, StandardOpenOption.APPEND);
		}
		reply.addProperty("offset", size + body.length);
		return reply;
	}

	private JsonObject commit(Map<String, String> params) throws Exception {
		Path base = base(params);
		String id = required(params, "upload_id");
		Path target = entry(base, params, "path");
		Path part = mUploads.get(id);
		if (part == null) {
			throw new Failure(404, "no such upload: " + id);
		}
		if (Files.isDirectory(target)) {
			throw new Failure(409, "a folder is there: " + params.get("path"));
		}
		Files.createDirectories(target.getParent());
		Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
		mUploads.remove(id);
		return describe(base, target);
	}

	private long freeSpace() throws IOException {
		long free = Files.getFileStore(mRoot).getUsableSpace();
		long limit = mSpaceLimit;
		if (limit >= 0) {
			long used;
			try (Stream<Path> all = Files.walk(mRoot)) {
				used = all.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
			}
			free = Math.min(free, limit - used);
		}
		return free;
	}

	/**
	 * The device folder named by device_name, or the root folder when there is none.
	 */
	private Path base(Map<String, String> params) throws Failure {
		String name = params.get("device_name");
		if (name == null || name.isEmpty()) {
			return mRoot;
		}
		return deviceFolder(name);
	}

	private Path deviceFolder(String name) throws Failure {
		if (name.contains("/") || name.contains("\\") || name.equals(".") || name.equals("..")
				|| name.equals(UPLOAD_FOLDER)) {
			throw new Failure(400, "bad device name: " + name);
		}
		return mRoot.resolve(name);
	}

	/**
	 * A path inside base; "/" or "\" separate, a leading one is ignored, and the path may not leave base.
	 */
	private Path resolve(Path base, String path) throws Failure {
		String relative = path == null ? "" : path.replace('\\', '/');
		while (relative.startsWith("/")) {
			relative = relative.substring(1);
		}
		Path target = base.resolve(relative).normalize();
		if (!target.startsWith(base) || target.startsWith(mUploadFolder)) {
			throw new Failure(400, "bad path: " + path);
		}
		return target;
	}

	/**
	 * Like resolve, for a required path that names an entry inside base, not base itself.
	 */
	private Path entry(Path base, Map<String, String> params, String key) throws Failure {
		Path target = resolve(base, required(params, key));
		if (target.equals(base)) {
			throw new Failure(400, key + " names no entry: " + params.get(key));
		}
		return target;
	}

	private JsonObject describe(Path base, Path target) throws IOException {
		BasicFileAttributes attributes = Files.readAttributes(target, BasicFileAttributes.class);
		JsonObject info = new JsonObject();
		StringBuilder path = new StringBuilder();
		for (Path part : base.relativize(target)) {
			if (!part.toString().isEmpty()) {
				path.append('/').append(part);
			}
		}
		info.addProperty("path", path.length() == 0 ? "/" : path.toString());
		info.addProperty("is_dir", attributes.isDirectory());
		info.addProperty("bytes", attributes.isDirectory() ? 0 : attributes.size());
		Instant modified = attributes.lastModifiedTime().toInstant();
		info.addProperty("modified", LocalDateTime.ofInstant(modified, ZoneId.systemDefault()).format(MODIFIED_FORMAT));
		return info;
	}

	private static List<Path> children(Path folder) throws IOException {
		List<Path> children = new ArrayList<>();
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
			for (Path child : stream) {
				children.add(child);
			}
		}
		Collections.sort(children, Comparator.comparing(p -> p.getFileName().toString()));
		return children;
	}

	private static void deleteTree(Path target) throws IOException {
		if (!Files.exists(target)) {
			return;
		}
		try (Stream<Path> all = Files.walk(target)) {
			List<Path> paths = new ArrayList<>();
			all.forEach(paths::add);
			Collections.reverse(paths);
			for (Path p : paths) {
				Files.delete(p);
			}
		}
	}

	private static String required(Map<String, String> params, String key) throws Failure {
		String value = params.get(key);
		if (value == null || value.isEmpty()) {
			throw new Failure(400, key + " is missing");
		}
		return value;
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> params = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw == null) {
			return params;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}

	/**
	 * Query parameters, then the fields of a JSON object body over them.
	 */
	private static Map<String, String> params(HttpExchange exchange) throws IOException, Failure {
		Map<String, String> params = query(exchange);
		String body = new String(readBody(exchange, MAX_MESSAGE_SIZE), StandardCharsets.UTF_8).trim();
		if (!body.isEmpty()) {
			JsonElement json;
			try {
				json = JsonParser.parseString(body);
			} catch (JsonParseException e) {
				throw new Failure(400, "body is not JSON");
			}
			if (!json.isJsonObject()) {
				throw new Failure(400, "body is not a JSON object");
			}
			for (Map.Entry<String, JsonElement> field : json.getAsJsonObject().entrySet()) {
				if (field.getValue().isJsonPrimitive()) {
					params.put(field.getKey(), field.getValue().getAsString());
				}
			}
		}
		return params;
	}

	private static byte[] readBody(HttpExchange exchange, int limit) throws IOException, Failure {
		try (InputStream in = exchange.getRequestBody()) {
			byte[] body = in.readNBytes(limit + 1);
			if (body.length > limit) {
				throw new Failure(413, "request body larger than " + limit + " bytes");
			}
			return body;
		}
	}

	private static void sendError(HttpExchange exchange, int status, JsonObject error) {
		try {
			sendJSON(exchange, status, error);
		} catch (IOException e) {
			// the reply had begun or the client has gone; closing the exchange ends it
		}
	}

	private static int sendJSON(HttpExchange exchange, int status, JsonElement json) throws IOException {
		byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
		return status;
	}
}
