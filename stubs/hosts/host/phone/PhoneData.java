package host.phone;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Stand-in for the phone's own data that a backup reads: registers the contacts provider and the
 * media store stand-ins with the phone's content resolver, and fills them as the phone's apps
 * would, with contacts (name, number, e-mail) and with media files written under the external
 * storage folder (DCIM/Camera, Movies, Music, ...) and listed in the media store; it deletes them
 * as those apps would, and lists the contacts.
 */
public class PhoneData {
    private final ContentResolver mResolver;

    private PhoneData(Context context) {
        mResolver = context.getContentResolver();
    }

    /**
     * Registers the contacts provider (com.android.contacts) and the media store (media), both
     * empty.
     */
    public static PhoneData install(Context context) {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        return new PhoneData(context);
    }

    /**
     * A few contacts, two photos and a video from the camera, and a song.
     */
    public PhoneData addSamples() {
        addContact("Ada Lovelace", "+44 20 7946 0018", "ada@example.com");
        addContact("Alan Turing", "+44 161 496 0754", "alan@example.com");
        addContact("Grace Hopper", "+1 202 555 0147", null);
        addImage("DCIM/Camera/IMG_0001.jpg", 48 * 1024);
        addImage("DCIM/Camera/IMG_0002.jpg", 20 * 1024 + 17);
        addVideo("DCIM/Camera/VID_0001.mp4", 96 * 1024);
        addMusic("Music/Album/Track 01.mp3", 64 * 1024);
        return this;
    }

    /**
     * Adds a phone-local contact as the contacts app would: a raw contact with no account, its
     * structured name, and a mobile number and a home e-mail where given. Returns the raw
     * contact's URI.
     */
    public Uri addContact(String name, String phone, String email) {
        Uri rawContact = mResolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        long id = ContentUris.parseId(rawContact);
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        int space = name.lastIndexOf(' ');
        values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, space < 0 ? name : name.substring(0, space));
        if (space >= 0) {
            values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, name.substring(space + 1));
        }
        mResolver.insert(ContactsContract.Data.CONTENT_URI, values);
        if (phone != null) {
            values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
            values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            mResolver.insert(ContactsContract.Data.CONTENT_URI, values);
        }
        if (email != null) {
            values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Email.ADDRESS, email);
            values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
            mResolver.insert(ContactsContract.Data.CONTENT_URI, values);
        }
        return rawContact;
    }

    /** Writes a photo of the given size under external storage and lists it in the media store. */
    public File addImage(String relativePath, int size) {
        return addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, relativePath, size, "image/jpeg");
    }

    /** Writes a video of the given size under external storage and lists it in the media store. */
    public File addVideo(String relativePath, int size) {
        return addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, relativePath, size, "video/mp4");
    }

    /** Writes a song of the given size under external storage and lists it in the media store as music. */
    public File addMusic(String relativePath, int size) {
        return addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, relativePath, size, "audio/mpeg");
    }

    /**
     * Deletes the contact of that display name as the contacts app would (the contact, its raw
     * contacts and their data); returns how many contacts were deleted.
     */
    public int deleteContact(String name) {
        return mResolver.delete(ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts.DISPLAY_NAME + "=?",
                new String[]{name});
    }

    /** The display names of the phone's contacts, in the order they were added. */
    public List<String> contactNames() {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = mResolver.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, ContactsContract.Contacts._ID)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }

    /**
     * Deletes a media file under external storage as the gallery would: the file and its row in
     * the media store. Returns whether the file was there.
     */
    public boolean deleteFile(String relativePath) {
        File file = new File(Environment.getExternalStorageDirectory(), relativePath);
        try {
            file = file.getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalStateException("cannot resolve " + file, e);
        }
        for (Uri table : new Uri[]{MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI}) {
            mResolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getPath()});
        }
        return file.delete();
    }

    private File addMedia(Uri table, String relativePath, int size, String mimeType) {
        File file = new File(Environment.getExternalStorageDirectory(), relativePath);
        byte[] content = new byte[size];
        new Random(relativePath.hashCode()).nextBytes(content);
        try {
            file = file.getCanonicalFile();
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(content);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, new File(relativePath).getParent() + "/");
        mResolver.insert(table, values);
        return file;
    }
}
