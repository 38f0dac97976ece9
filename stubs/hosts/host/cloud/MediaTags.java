package host.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the cloud service's media indexer: reads the tags of a song file as the service
 * shows them in a file's metadata (title, artist, album, genre). It reads ID3v2.2/2.3/2.4 text
 * frames at the start of the file and, for what those leave out, an ID3v1 tag at its end.
 */
final class MediaTags {
	static final String TITLE = "title";
	static final String ARTIST = "artist";
	static final String ALBUM = "album";
	static final String GENRE = "genre";

	private static final Map<String, String> FRAMES = Map.of(
			"TIT2", TITLE, "TPE1", ARTIST, "TALB", ALBUM, "TCON", GENRE,
			"TT2", TITLE, "TP1", ARTIST, "TAL", ALBUM, "TCO", GENRE);

	private MediaTags() {
	}

	/** The tags found in the file, by name; empty when it has none. */
	static Map<String, String> read(Path file) throws IOException {
		Map<String, String> tags = new LinkedHashMap<>();
		try (InputStream in = Files.newInputStream(file)) {
			readId3v2(in, tags);
		}
		readId3v1(file, tags);
		return tags;
	}

	private static void readId3v2(InputStream in, Map<String, String> tags) throws IOException {
		byte[] header = in.readNBytes(10);
		if (header.length < 10 || header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
			return;
		}
		int version = header[3];
		byte[] body = in.readNBytes(syncsafe(header, 6));
		int idLength = version == 2 ? 3 : 4;
		int headerLength = version == 2 ? 6 : 10;
		int at = 0;
		if (version >= 3 && (header[5] & 0x40) != 0 && body.length >= 4) {
			// an extended header comes first
			at = version == 4 ? syncsafe(body, 0) : 4 + bigEndian(body, 0, 4);
		}
		while (at + headerLength <= body.length && body[at] != 0) {
			String id = new String(body, at, idLength, StandardCharsets.ISO_8859_1);
			int size = version == 2 ? bigEndian(body, at + 3, 3) : version == 4 ? syncsafe(body, at + 4) : bigEndian(body, at + 4, 4);
			int start = at + headerLength;
			if (size <= 0 || start + size > body.length) {
				break;
			}
			String name = FRAMES.get(id);
			if (name != null && !tags.containsKey(name)) {
				String text = text(body, start, size);
				if (!text.isEmpty()) {
					tags.put(name, name.equals(GENRE) ? genre(text) : text);
				}
			}
			at = start + size;
		}
	}

	private static void readId3v1(Path file, Map<String, String> tags) throws IOException {
		try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r")) {
			if (raf.length() < 128) {
				return;
			}
			byte[] tag = new byte[128];
			raf.seek(raf.length() - 128);
			raf.readFully(tag);
			if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
				return;
			}
			putIfAbsent(tags, TITLE, latin(tag, 3, 30));
			putIfAbsent(tags, ARTIST, latin(tag, 33, 30));
			putIfAbsent(tags, ALBUM, latin(tag, 63, 30));
		}
	}

	private static void putIfAbsent(Map<String, String> tags, String name, String value) {
		if (!value.isEmpty() && !tags.containsKey(name)) {
			tags.put(name, value);
		}
	}

	/** A text frame's content: its encoding byte, then the text, up to the first terminator. */
	private static String text(byte[] body, int start, int size) {
		int encoding = body[start];
		Charset charset;
		switch (encoding) {
			case 1:
				charset = StandardCharsets.UTF_16;
				break;
			case 2:
				charset = StandardCharsets.UTF_16BE;
				break;
			case 3:
				charset = StandardCharsets.UTF_8;
				break;
			default:
				charset = StandardCharsets.ISO_8859_1;
				break;
		}
		String text = new String(body, start + 1, size - 1, charset);
		int end = text.indexOf('\0');
		return (end < 0 ? text : text.substring(0, end)).trim();
	}

	/** "(13)Pop" and "Pop" give "Pop"; a bare "(13)" stays as it is. */
	private static String genre(String text) {
		String plain = text.replaceAll("^(\\(\\d+\\))+", "").trim();
		return plain.isEmpty() ? text : plain;
	}

	private static String latin(byte[] bytes, int start, int length) {
		String text = new String(bytes, start, length, StandardCharsets.ISO_8859_1);
		int end = text.indexOf('\0');
		return (end < 0 ? text : text.substring(0, end)).trim();
	}

	private static int syncsafe(byte[] bytes, int at) {
		return (bytes[at] & 0x7f) << 21 | (bytes[at + 1] & 0x7f) << 14 | (bytes[at + 2] & 0x7f) << 7 | (bytes[at + 3] & 0x7f);
	}

	private static int bigEndian(byte[] bytes, int at, int length) {
		int value = 0;
		for (int i = 0; i < length; i++) {
			value = value << 8 | (bytes[at + i] & 0xff);
		}
		return value;
	}
}
