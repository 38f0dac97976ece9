package com.obtazo.android.biu;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.time.LocalDate;
import java.time.ZoneOffset;

import javax.imageio.ImageIO;

/**
 * Files as a phone's backup leaves them in a cloud account (the stand-in's folder of the account):
 * photos and videos of a given day, songs with their tags, documents.
 */
public final class CloudMedia {

    private CloudMedia() {
    }

    /** A small JPEG photo of one colour taken on the day ("2024-05-10"). */
    public static File photo(File folder, String name, String day, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 24; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return write(folder, name, jpeg.toByteArray(), day);
    }

    /** A video recorded on the day. */
    public static File video(File folder, String name, String day) throws IOException {
        byte[] bytes = new byte[4096];
        bytes[4] = 'f';
        bytes[5] = 't';
        bytes[6] = 'y';
        bytes[7] = 'p';
        return write(folder, name, bytes, day);
    }

    /**
     * An MP3 song of the given length: ID3v2.3 tags (title, artist, album, genre; null leaves one
     * out), then silent MPEG-2 layer III frames at 8 kbit/s and 16 kHz (36 bytes per 36 ms).
     */
    public static File song(File folder, String name, String title, String artist, String album, String genre,
            int seconds) throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        String[][] tags = {{"TIT2", title}, {"TPE1", artist}, {"TALB", album}, {"TCON", genre}};
        for (String[] tag : tags) {
            if (tag[1] != null) {
                byte[] text = tag[1].getBytes(StandardCharsets.UTF_8);
                frames.write(tag[0].getBytes(StandardCharsets.ISO_8859_1));
                int size = text.length + 1;
                frames.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 3});
                frames.write(text);
            }
        }
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        int size = frames.size();
        mp3.write(new byte[] {'I', 'D', '3', 3, 0, 0,
                (byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)});
        frames.writeTo(mp3);
        byte[] frame = new byte[36];
        frame[0] = (byte) 0xff;
        frame[1] = (byte) 0xf3;
        frame[2] = (byte) 0x18;
        frame[3] = (byte) 0xc4;
        for (int i = 0; i < seconds * 1000 / 36; i++) {
            mp3.write(frame);
        }
        return write(folder, name, mp3.toByteArray(), null);
    }

    /** A file with that text. */
    public static File text(File folder, String name, String text) throws IOException {
        return write(folder, name, text.getBytes(StandardCharsets.UTF_8), null);
    }

    private static File write(File folder, String name, byte[] bytes, String day) throws IOException {
        File file = new File(folder, name);
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(file.toPath(), bytes);
        if (day != null) {
            Files.setLastModifiedTime(file.toPath(),
                    FileTime.from(LocalDate.parse(day).atTime(12, 0).toInstant(ZoneOffset.UTC)));
        }
        return file;
    }
}
