package host.cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Stand-in for one account's storage on the cloud service: the account's files and folders kept as
 * a real tree under a folder, with the file ids the storage calls name them by, and the account's
 * collections and shares. Ids, collections and shares are kept in a JSON file beside the tree, so
 * they survive a restart; the root folder has id "0", and files put into the tree by hand get ids
 * when first seen. Every method is synchronized on the drive.
 */
class CloudDrive {
	static final String ROOT_ID = "0";

	/**
	 * One file or folder of the drive, as read from the tree.
	 */
	static class Entry {
		final String mId;
		final String mParentId;
		final String mPath;
		final String mName;
		final boolean mIsDir;
		final long mSize;
		final long mModified;
		/** The storage type code: 0 file, 1 folder, or the code of a view (see MediaLibrary). */
		final int mType;
		/** The media tags the service read from the file (MediaTags), empty for other files. */
		final Map<String, String> mTags;
		/** Id of the file whose thumbnail stands for a view, or null. */
		final String mCover;

		Entry(String id, String parentId, String path, String name, boolean isDir, long size, long modified) {
			this(id, parentId, path, name, isDir, size, modified, isDir ? 1 : 0, Map.of(), null);
		}

		Entry(String id, String parentId, String path, String name, boolean isDir, long size, long modified, int type,
				Map<String, String> tags, String cover) {
			mId = id;
			mParentId = parentId;
			mPath = path;
			mName = name;
			mIsDir = isDir;
			mSize = size;
			mModified = modified;
			mType = type;
			mTags = tags;
			mCover = cover;
		}

		String mimeType() {
			if (mIsDir) {
				return "application/x-directory";
			}
			String type = URLConnection.guessContentTypeFromName(mName);
			if (type == null) {
				String lower = mName.toLowerCase(Locale.ROOT);
				if (lower.endsWith(".mp3")) {
					type = "audio/mpeg";
				} else if (lower.endsWith(".mp4") || lower.endsWith(".m4v")) {
					type = "video/mp4";
				} else if (lower.endsWith(".txt")) {
					type = "text/plain";
				} else if (lower.endsWith(".pdf")) {
					type = "application/pdf";
				} else if (lower.endsWith(".m3u") || lower.endsWith(".m3u8")) {
					type = "application/x-mpegurl";
				} else {
					type = "application/octet-stream";
				}
			}
			return type;
		}

		/** "image", "audio", "video", "text" or "application"; "normal" for a folder. */
		String mediaType() {
			if (mIsDir) {
				return "normal";
			}
			String type = mimeType();
			return type.substring(0, type.indexOf('/'));
		}
	}

	/** A named set of files. */
	static class Collection {
		String collectionid;
		String name;
		String description;
		List<String> files = new ArrayList<>();
	}

	/** Files and collections handed out under one link. */
	static class Share {
		String shareid;
		long created;
		List<String> files = new ArrayList<>();
		List<String> collections = new ArrayList<>();
	}

	/** What the state file holds. */
	private static class State {
		long nextId = 1;
		Map<String, String> ids = new LinkedHashMap<>();
		List<Collection> collections = new ArrayList<>();
		List<Share> shares = new ArrayList<>();
	}

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private final Path mRoot;
	private final Path mStateFile;
	private final State mState;
	private final Map<String, String> mIdsByPath = new HashMap<>();
	/** The tags read from a song, with the size and time of the file they were read from. */
	private static class Tags {
		final long mSize;
		final long mModified;
		final Map<String, String> mTags;

		Tags(long size, long modified, Map<String, String> tags) {
			mSize = size;
			mModified = modified;
			mTags = tags;
		}
	}

	/** The tags read so far, by path. */
	private final Map<String, Tags> mTags = new HashMap<>();

	/**
	 * The drive whose tree is the folder root and whose ids are kept in stateFile.
	 */
	CloudDrive(Path root, Path stateFile) throws IOException {
		mRoot = root;
		mStateFile = stateFile;
		Files.createDirectories(mRoot);
		State state = null;
		if (Files.exists(mStateFile)) {
			try (Reader in = Files.newBufferedReader(mStateFile, StandardCharsets.UTF_8)) {
				state = GSON.fromJson(in, State.class);
			}
		}
		mState = state == null ? new State() : state;
		mState.ids.put(ROOT_ID, "");
		for (Map.Entry<String, String> id : mState.ids.entrySet()) {
			mIdsByPath.put(id.getValue(), id.getKey());
		}
	}

	/** Bytes held by all files of the drive. */
	synchronized long used() throws IOException {
		try (Stream<Path> files = Files.walk(mRoot)) {
			return files.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
		}
	}

	/** The entry with that id; 404 when there is none (any more). */
	synchronized Entry entry(String id) throws CloudHost.Failure, IOException {
		String path = id == null ? null : mState.ids.get(id);
		if (path == null) {
			throw new CloudHost.Failure(404, "Not Found", null, null);
		}
		Path file = file(path);
		if (!Files.exists(file)) {
			forget(path);
			save();
			throw new CloudHost.Failure(404, "Not Found", null, null);
		}
		return read(path);
	}

	/** The file on disk that holds the entry's content. */
	synchronized Path content(Entry entry) {
		return file(entry.mPath);
	}

	/** The entries in the folder with that id, the folder's own entry excluded. */
	synchronized List<Entry> children(String folderId, boolean hidden) throws CloudHost.Failure, IOException {
		Entry folder = entry(folderId);
		if (!folder.mIsDir) {
			throw new CloudHost.Failure(400, "Not a folder", null, null);
		}
		List<Entry> children = new ArrayList<>();
		boolean changed = false;
		try (DirectoryStream<Path> list = Files.newDirectoryStream(file(folder.mPath))) {
			for (Path child : list) {
				String name = child.getFileName().toString();
				if (!hidden && name.startsWith(".")) {
					continue;
				}
				String path = join(folder.mPath, name);
				changed |= !mIdsByPath.containsKey(path);
				children.add(read(path));
			}
		}
		if (changed) {
			save();
		}
		return children;
	}

	/** Every entry of the drive below the root. */
	synchronized List<Entry> all(boolean hidden) throws CloudHost.Failure, IOException {
		List<Entry> all = new ArrayList<>();
		List<String> folders = new ArrayList<>();
		folders.add(ROOT_ID);
		while (!folders.isEmpty()) {
			for (Entry child : children(folders.remove(0), hidden)) {
				all.add(child);
				if (child.mIsDir) {
					folders.add(child.mId);
				}
			}
		}
		return all;
	}

	/**
	 * Creates a folder, or an empty file whose content an upload fills in later. An existing entry
	 * of that name answers 409 with pogoplug:808, unless both are files and overwrite is set, when
	 * the existing file is handed back.
	 */
	synchronized Entry create(String parentId, boolean isDir, String name, boolean overwrite) throws CloudHost.Failure, IOException {
		Entry parent = entry(parentId);
		if (!parent.mIsDir) {
			throw new CloudHost.Failure(400, "Parent is not a folder", null, null);
		}
		checkName(name);
		String path = join(parent.mPath, name);
		Path file = file(path);
		if (Files.exists(file)) {
			if (!isDir && overwrite && Files.isRegularFile(file)) {
				Entry existing = read(path);
				save();
				return existing;
			}
			throw new CloudHost.Failure(409, "File exists", "pogoplug:808", null);
		}
		if (isDir) {
			Files.createDirectory(file);
		} else {
			Files.createFile(file);
		}
		Entry created = read(path);
		save();
		return created;
	}

	/** Replaces the file's content with length bytes from in. */
	synchronized Entry write(Entry entry, InputStream in) throws CloudHost.Failure, IOException {
		if (entry.mIsDir) {
			throw new CloudHost.Failure(400, "A folder has no content", null, null);
		}
		Path file = file(entry.mPath);
		Path part = file.resolveSibling(".upload-" + entry.mId);
		try {
			Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
			Files.move(part, file, StandardCopyOption.REPLACE_EXISTING);
		} finally {
			Files.deleteIfExists(part);
		}
		return read(entry.mPath);
	}

	/**
	 * Moves the entry into the folder newParentId (unchanged when empty) under newName (unchanged
	 * when empty). An entry of that name in the target answers 409 with pogoplug:808.
	 */
	synchronized Entry move(String id, String newParentId, String newName) throws CloudHost.Failure, IOException {
		Entry entry = entry(id);
		if (ROOT_ID.equals(entry.mId)) {
			throw new CloudHost.Failure(400, "The root cannot be moved", null, null);
		}
		Entry parent = entry(isEmpty(newParentId) ? entry.mParentId : newParentId);
		if (!parent.mIsDir) {
			throw new CloudHost.Failure(400, "Target is not a folder", null, null);
		}
		String name = isEmpty(newName) ? entry.mName : newName;
		checkName(name);
		if (entry.mIsDir && (parent.mPath.equals(entry.mPath) || parent.mPath.startsWith(entry.mPath + "/"))) {
			throw new CloudHost.Failure(400, "A folder cannot move into itself", null, null);
		}
		String path = join(parent.mPath, name);
		if (path.equals(entry.mPath)) {
			return entry;
		}
		if (Files.exists(file(path))) {
			throw new CloudHost.Failure(409, "File exists", "pogoplug:808", null);
		}
		Files.move(file(entry.mPath), file(path));
		Map<String, String> renamed = new LinkedHashMap<>();
		for (Iterator<Map.Entry<String, String>> it = mState.ids.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, String> known = it.next();
			String old = known.getValue();
			if (old.equals(entry.mPath) || old.startsWith(entry.mPath + "/")) {
				renamed.put(known.getKey(), path + old.substring(entry.mPath.length()));
				mIdsByPath.remove(old);
			}
		}
		mState.ids.putAll(renamed);
		for (Map.Entry<String, String> known : renamed.entrySet()) {
			mIdsByPath.put(known.getValue(), known.getKey());
		}
		save();
		return read(path);
	}

	/** Deletes the entry, a folder with all it holds, and drops it from collections and shares. */
	synchronized void delete(String id) throws CloudHost.Failure, IOException {
		Entry entry = entry(id);
		if (ROOT_ID.equals(entry.mId)) {
			throw new CloudHost.Failure(400, "The root cannot be deleted", null, null);
		}
		Path file = file(entry.mPath);
		if (entry.mIsDir) {
			try (Stream<Path> tree = Files.walk(file)) {
				for (Path p : (Iterable<Path>) tree.sorted(Comparator.reverseOrder())::iterator) {
					Files.delete(p);
				}
			}
		} else {
			Files.delete(file);
		}
		forget(entry.mPath);
		save();
	}

	synchronized List<Collection> collections() {
		return new ArrayList<>(mState.collections);
	}

	synchronized Collection collection(String id) throws CloudHost.Failure {
		for (Collection collection : mState.collections) {
			if (collection.collectionid.equals(id)) {
				return collection;
			}
		}
		throw new CloudHost.Failure(404, "Not Found", null, null);
	}

	synchronized Collection createCollection(String name, String description, List<String> files) throws CloudHost.Failure, IOException {
		if (isEmpty(name)) {
			throw new CloudHost.Failure(400, "name is missing", null, null);
		}
		for (String file : files) {
			entry(file);
		}
		Collection collection = new Collection();
		collection.collectionid = "c" + mState.nextId++;
		collection.name = name;
		collection.description = description;
		collection.files.addAll(files);
		mState.collections.add(collection);
		save();
		return collection;
	}

	synchronized void deleteCollection(String id) throws CloudHost.Failure, IOException {
		mState.collections.remove(collection(id));
		for (Share share : mState.shares) {
			share.collections.remove(id);
		}
		save();
	}

	synchronized List<Share> shares() {
		return new ArrayList<>(mState.shares);
	}

	synchronized Share share(String id) throws CloudHost.Failure {
		for (Share share : mState.shares) {
			if (share.shareid.equals(id)) {
				return share;
			}
		}
		throw new CloudHost.Failure(404, "Not Found", null, null);
	}

	synchronized Share createShare(String shareId, List<String> files, List<String> collections) throws CloudHost.Failure, IOException {
		if (files.isEmpty() && collections.isEmpty()) {
			throw new CloudHost.Failure(400, "Nothing to share", null, null);
		}
		List<String> sharedFiles = new ArrayList<>(files);
		List<String> sharedCollections = new ArrayList<>();
		for (String collection : collections) {
			// either list may name the files to share
			if (mState.ids.containsKey(collection)) {
				sharedFiles.add(collection);
			} else {
				collection(collection);
				sharedCollections.add(collection);
			}
		}
		for (String file : sharedFiles) {
			entry(file);
		}
		Share share = new Share();
		share.shareid = shareId;
		share.created = System.currentTimeMillis();
		share.files.addAll(sharedFiles);
		share.collections.addAll(sharedCollections);
		mState.shares.add(share);
		save();
		return share;
	}

	synchronized void deleteShare(String id) throws CloudHost.Failure, IOException {
		mState.shares.remove(share(id));
		save();
	}

	/** Adds and removes files of a share; the entries touched, each with "add" or "delete". */
	synchronized List<Object[]> updateShare(String id, List<String> add, List<String> remove) throws CloudHost.Failure, IOException {
		Share share = share(id);
		List<Object[]> done = new ArrayList<>();
		for (String file : add) {
			Entry entry = entry(file);
			if (!share.files.contains(file)) {
				share.files.add(file);
			}
			done.add(new Object[] {"add", entry});
		}
		for (String file : remove) {
			Entry entry = entry(file);
			share.files.remove(file);
			done.add(new Object[] {"delete", entry});
		}
		save();
		return done;
	}

	/** The files a share hands out: its own files and those of its collections that still exist. */
	synchronized List<Entry> sharedFiles(Share share) throws IOException {
		List<String> ids = new ArrayList<>(share.files);
		for (String collection : share.collections) {
			try {
				ids.addAll(collection(collection).files);
			} catch (CloudHost.Failure gone) {
				// a deleted collection shares nothing
			}
		}
		return existing(ids);
	}

	/** The entries of those ids that still exist, in order, each once. */
	synchronized List<Entry> existing(List<String> ids) throws IOException {
		List<Entry> entries = new ArrayList<>();
		List<String> seen = new ArrayList<>();
		for (String id : ids) {
			if (seen.contains(id)) {
				continue;
			}
			seen.add(id);
			try {
				entries.add(entry(id));
			} catch (CloudHost.Failure gone) {
				// deleted since it was added
			}
		}
		return entries;
	}

	private Entry read(String path) throws IOException {
		String id = mIdsByPath.get(path);
		if (id == null) {
			// ids are opaque: a letter first, so that none reads as a number
			id = "f" + mState.nextId++;
			mState.ids.put(id, path);
			mIdsByPath.put(path, id);
		}
		Path file = file(path);
		boolean isDir = Files.isDirectory(file);
		FileTime modified = Files.getLastModifiedTime(file);
		int slash = path.lastIndexOf('/');
		String parentId = path.isEmpty() ? null : mIdsByPath.get(slash < 0 ? "" : path.substring(0, slash));
		String name = path.isEmpty() ? "" : path.substring(slash + 1);
		long size = isDir ? 0 : Files.size(file);
		Entry entry = new Entry(id, parentId, path, name, isDir, size, modified.toMillis());
		if (!isDir && entry.mediaType().equals("audio")) {
			Tags known = mTags.get(path);
			if (known == null || known.mSize != size || known.mModified != entry.mModified) {
				known = new Tags(size, entry.mModified, MediaTags.read(file));
				mTags.put(path, known);
			}
			entry = new Entry(id, parentId, path, name, false, size, entry.mModified, 0, known.mTags, null);
		}
		return entry;
	}

	private void forget(String path) {
		for (Iterator<Map.Entry<String, String>> it = mState.ids.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, String> known = it.next();
			if (!known.getKey().equals(ROOT_ID) && (known.getValue().equals(path) || known.getValue().startsWith(path + "/"))) {
				mIdsByPath.remove(known.getValue());
				it.remove();
				for (Collection collection : mState.collections) {
					collection.files.remove(known.getKey());
				}
				for (Share share : mState.shares) {
					share.files.remove(known.getKey());
				}
			}
		}
	}

	private void save() throws IOException {
		Path part = mStateFile.resolveSibling(mStateFile.getFileName() + ".part");
		try (Writer out = Files.newBufferedWriter(part, StandardCharsets.UTF_8)) {
			GSON.toJson(mState, out);
		}
		Files.move(part, mStateFile, StandardCopyOption.REPLACE_EXISTING);
	}

	private Path file(String path) {
		return path.isEmpty() ? mRoot : mRoot.resolve(path);
	}

	private static String join(String folder, String name) {
		return folder.isEmpty() ? name : folder + "/" + name;
	}

	private static void checkName(String name) throws CloudHost.Failure {
		if (isEmpty(name) || name.equals(".") || name.equals("..") || name.contains("/") || name.contains("\\")
				|| name.indexOf('\0') >= 0) {
			throw new CloudHost.Failure(400, "Invalid name", null, null);
		}
	}

	static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/** The attributes that criteria and sorting name. */
	static final List<String> ATTRIBUTES = List.of("fileid", "parentid", "name", "title", "mimetype", "mediatype", "type",
			"is_dir", "size", "mtime", "origtime");

	/**
	 * The value of an entry's attribute as criteria and sorting see it: fileid, parentid, name,
	 * title (a song's title tag, else the name without its extension), mimetype, mediatype, type
	 * ("1" folder, "0" file, a view's code),
	 * is_dir, size, mtime or origtime (epoch milliseconds); null for an unknown attribute.
	 */
	static String attribute(Entry entry, String name) {
		switch (name) {
			case "fileid":
				return entry.mId;
			case "parentid":
				return entry.mParentId;
			case "name":
				return entry.mName;
			case "title":
				if (entry.mTags.containsKey(MediaTags.TITLE)) {
					return entry.mTags.get(MediaTags.TITLE);
				}
				int dot = entry.mName.lastIndexOf('.');
				return dot > 0 && !entry.mIsDir ? entry.mName.substring(0, dot) : entry.mName;
			case "mimetype":
				return entry.mimeType();
			case "mediatype":
				return entry.mediaType();
			case "type":
				return String.valueOf(entry.mType);
			case "is_dir":
				return String.valueOf(entry.mIsDir);
			case "size":
				return String.valueOf(entry.mSize);
			case "mtime":
			case "origtime":
				return String.valueOf(entry.mModified);
			default:
				return null;
		}
	}

	private static boolean startsWithLetterOrDigit(String text) {
		return !text.isEmpty() && Character.isLetterOrDigit(text.charAt(0));
	}

	/**
	 * Sorts by a sort criterion such as "+name", "-size", "+mtime", "-mimetype" or
	 * "+nameIgnoreCaseSpecialFirst": "+" ascending, "-" descending; ties and an empty criterion go
	 * by name.
	 */
	static void sort(List<Entry> entries, String criterion) throws CloudHost.Failure {
		Comparator<Entry> byName = Comparator.comparing(e -> e.mName);
		Comparator<Entry> order = byName;
		if (!isEmpty(criterion)) {
			boolean descending = criterion.startsWith("-");
			String key = criterion.startsWith("-") || criterion.startsWith("+") ? criterion.substring(1) : criterion;
			Comparator<Entry> byKey;
			if (key.startsWith("nameIgnoreCase") || key.startsWith("titleIgnoreCase")) {
				String attribute = key.startsWith("name") ? "name" : "title";
				byKey = Comparator.comparingInt((Entry e) -> startsWithLetterOrDigit(attribute(e, attribute)) ? 1 : 0)
						.thenComparing(e -> attribute(e, attribute).toLowerCase(Locale.ROOT));
			} else if (key.equals("size") || key.equals("mtime") || key.equals("origtime")) {
				byKey = Comparator.comparingLong(e -> Long.parseLong(attribute(e, key)));
			} else if (ATTRIBUTES.contains(key)) {
				byKey = Comparator.comparing(e -> String.valueOf(attribute(e, key)));
			} else {
				throw new CloudHost.Failure(400, "Unknown sort criterion " + criterion, null, null);
			}
			order = (descending ? byKey.reversed() : byKey).thenComparing(byName);
		}
		entries.sort(order);
	}

	/** A field of a JSON body as text; null when it is missing or null. */
	static String string(JsonObject body, String key) {
		return body != null && body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : null;
	}
}
