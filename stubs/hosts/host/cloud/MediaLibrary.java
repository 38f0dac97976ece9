package host.cloud;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the cloud service's media library: the views it derives from an account's files
 * and offers beside the folder tree, each a folder that searches find by its type and that lists
 * its files like a folder:
 * <ul>
 * <li>20 photo time line and 30 video time line: one folder per month ("yyyy-MM", UTC) of the
 * images and videos, by the date of the file;</li>
 * <li>21 photo album: one folder per folder of the tree that holds images or videos, with those;</li>
 * <li>10 music album, 11 music artist, 12 music genre: one folder per album, artist or genre tag of
 * the songs ("Unknown album", "Unknown artist", "Unknown genre" for songs without the tag);</li>
 * <li>13 music playlist: one folder per playlist file (.m3u, .m3u8) with the songs it names, in its
 * order (a path from the playlist's folder, or from the top with a leading "/").</li>
 * </ul>
 * A view's id is "v", its type and a digest of its name, so it stays the same while its files
 * change; its date is that of its newest file, and photo and video views take the newest image as
 * their thumbnail.
 */
final class MediaLibrary {
	static final int MUSIC_ALBUM = 10;
	static final int MUSIC_ARTIST = 11;
	static final int MUSIC_GENRE = 12;
	static final int MUSIC_PLAYLIST = 13;
	static final int PHOTO_TIMELINE = 20;
	static final int PHOTO_ALBUM = 21;
	static final int VIDEO_TIMELINE = 30;

	private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("yyyy-MM").withZone(ZoneOffset.UTC);

	private MediaLibrary() {
	}

	/** Whether the id names a view rather than a file of the tree. */
	static boolean isView(String id) {
		return id != null && id.startsWith("v");
	}

	/** Every view of the drive. */
	static List<CloudDrive.Entry> views(CloudDrive drive) throws CloudHost.Failure, IOException {
		List<CloudDrive.Entry> views = new ArrayList<>();
		for (Map.Entry<String, List<CloudDrive.Entry>> view : build(drive).entrySet()) {
			views.add(view(view.getKey(), view.getValue()));
		}
		return views;
	}

	/** The view with that id; 404 when the files that made it are gone. */
	static CloudDrive.Entry view(CloudDrive drive, String id) throws CloudHost.Failure, IOException {
		for (Map.Entry<String, List<CloudDrive.Entry>> view : build(drive).entrySet()) {
			if (id(view.getKey()).equals(id)) {
				return view(view.getKey(), view.getValue());
			}
		}
		throw new CloudHost.Failure(404, "Not Found", null, null);
	}

	/** The files of the view with that id; 404 when there is no such view. */
	static List<CloudDrive.Entry> files(CloudDrive drive, String id) throws CloudHost.Failure, IOException {
		for (Map.Entry<String, List<CloudDrive.Entry>> view : build(drive).entrySet()) {
			if (id(view.getKey()).equals(id)) {
				return view.getValue();
			}
		}
		throw new CloudHost.Failure(404, "Not Found", null, null);
	}

	/** The views by key (type, a tab, the name), each with its files. */
	private static Map<String, List<CloudDrive.Entry>> build(CloudDrive drive) throws CloudHost.Failure, IOException {
		Map<String, List<CloudDrive.Entry>> views = new LinkedHashMap<>();
		Map<String, String> pathsToIds = new HashMap<>();
		List<CloudDrive.Entry> all = drive.all(false);
		for (CloudDrive.Entry entry : all) {
			pathsToIds.put(entry.mPath, entry.mId);
		}
		Map<String, CloudDrive.Entry> byId = new HashMap<>();
		for (CloudDrive.Entry entry : all) {
			byId.put(entry.mId, entry);
		}
		for (CloudDrive.Entry entry : all) {
			if (entry.mIsDir) {
				continue;
			}
			String media = entry.mediaType();
			String folder = entry.mParentId == null || CloudDrive.ROOT_ID.equals(entry.mParentId) ? null : byId.get(entry.mParentId).mName;
			if (media.equals("image") || media.equals("video")) {
				add(views, media.equals("image") ? PHOTO_TIMELINE : VIDEO_TIMELINE, MONTH.format(Instant.ofEpochMilli(entry.mModified)), entry);
				if (folder != null) {
					add(views, PHOTO_ALBUM, entry.mParentId + "\t" + folder, entry);
				}
			} else if (media.equals("audio")) {
				add(views, MUSIC_ALBUM, entry.mTags.getOrDefault(MediaTags.ALBUM, "Unknown album"), entry);
				add(views, MUSIC_ARTIST, entry.mTags.getOrDefault(MediaTags.ARTIST, "Unknown artist"), entry);
				add(views, MUSIC_GENRE, entry.mTags.getOrDefault(MediaTags.GENRE, "Unknown genre"), entry);
			} else if (entry.mimeType().equals("application/x-mpegurl")) {
				List<CloudDrive.Entry> songs = views.computeIfAbsent(key(MUSIC_PLAYLIST, entry.mId + "\t" + title(entry.mName)),
						k -> new ArrayList<>());
				String base = entry.mPath.contains("/") ? entry.mPath.substring(0, entry.mPath.lastIndexOf('/') + 1) : "";
				for (String line : Files.readAllLines(drive.content(entry), StandardCharsets.UTF_8)) {
					String name = line.trim().replace('\\', '/');
					if (name.isEmpty() || name.startsWith("#")) {
						continue;
					}
					String id = pathsToIds.get(normalize(name.startsWith("/") ? name.substring(1) : base + name));
					if (id != null && byId.get(id).mediaType().equals("audio")) {
						songs.add(byId.get(id));
					}
				}
			}
		}
		return views;
	}

	private static void add(Map<String, List<CloudDrive.Entry>> views, int type, String name, CloudDrive.Entry entry) {
		views.computeIfAbsent(key(type, name), k -> new ArrayList<>()).add(entry);
	}

	private static String key(int type, String name) {
		return type + "\t" + name;
	}

	private static CloudDrive.Entry view(String key, List<CloudDrive.Entry> files) {
		int type = Integer.parseInt(key.substring(0, key.indexOf('\t')));
		String name = key.substring(key.lastIndexOf('\t') + 1);
		long newest = 0;
		String cover = null;
		long newestImage = -1;
		for (CloudDrive.Entry file : files) {
			newest = Math.max(newest, file.mModified);
			if (file.mediaType().equals("image") && file.mModified > newestImage) {
				newestImage = file.mModified;
				cover = file.mId;
			}
		}
		return new CloudDrive.Entry(id(key), null, null, name, true, files.size(), newest, type, Map.of(), cover);
	}

	private static String id(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			StringBuilder id = new StringBuilder("v").append(key, 0, key.indexOf('\t')).append('-');
			for (int i = 0; i < 8; i++) {
				id.append(String.format("%02x", digest[i]));
			}
			return id.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String title(String name) {
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/** "a/./b/../c" gives "a/c"; a path that leaves the top gives null. */
	private static String normalize(String path) {
		List<String> parts = new ArrayList<>();
		for (String part : path.split("/")) {
			if (part.isEmpty() || part.equals(".")) {
				continue;
			}
			if (part.equals("..")) {
				if (parts.isEmpty()) {
					return null;
				}
				parts.remove(parts.size() - 1);
			} else {
				parts.add(part);
			}
		}
		return String.join("/", parts);
	}
}
