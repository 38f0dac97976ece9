package com.obtazo.android.biu.core.backupcore.restorer;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import com.obtazo.android.biu.core.backupcore.indexer.IndexerControl;
import com.obtazo.android.biu.ui.backup.model.SourceType;

import host.phone.PhoneData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Restoring a contact that is already on the phone: a phone contact with the same name that shares
 * a number or an e-mail address is the same person and gets back only what it lacks; one that
 * shares the name alone is someone else, and the backed-up contact is added beside it.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsRestorerTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void aContactOnThePhoneGetsBackWhatItLacksAndIsNotDoubled() throws Exception {
        PhoneData data = new com.obtazo.android.biu.Phone().data();
        Uri ada = data.addContact("Ada Lovelace", "+44 20 7946 0018", "ada@example.com");
        data.addContact("Alan Turing", "+44 161 496 0754", null);
        File backup = mFolder.newFile("data.sqlite");
        IndexerControl.getInstance().indexDataFile(SourceType.Contact, new File(mFolder.getRoot(), "none"), backup, false);
        // since the backup: Ada's e-mail address was deleted, and Alan was replaced by a namesake with another number
        mResolver.delete(Data.CONTENT_URI, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[]{String.valueOf(ContentUris.parseId(ada)), Email.CONTENT_ITEM_TYPE});
        data.deleteContact("Alan Turing");
        Uri namesake = data.addContact("Alan Turing", "+1 555 0100", null);

        RestorerControl.getInstance().restore(SourceType.Contact, Collections.singletonList(backup), false, false);

        assertEquals(Arrays.asList("Ada Lovelace", "Alan Turing", "Alan Turing"), sorted(data.contactNames()));
        assertEquals(Arrays.asList("+44 20 7946 0018", "Ada Lovelace", "ada@example.com"), rows(ada));
        assertEquals(Arrays.asList("+1 555 0100", "Alan Turing"), rows(namesake));
    }

    /** The name, numbers and e-mail addresses of a raw contact, sorted. */
    private List<String> rows(Uri rawContact) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = mResolver.query(Data.CONTENT_URI, new String[]{Data.DATA1},
                Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + " IN (?,?,?)",
                new String[]{String.valueOf(ContentUris.parseId(rawContact)), StructuredName.CONTENT_ITEM_TYPE,
                        Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE}, null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0));
            }
        }
        return sorted(rows);
    }

    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        Collections.sort(copy);
        return copy;
    }
}
