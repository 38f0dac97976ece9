/*
 * Keeps the meta database that tracks backups of contact data, with one meta table per
 * ContactsDataDB table, built from the same table names and column descriptions. The constructor
 * ensures all seven meta tables, and getSuccessfulBackupIDList queries across all seven. Each
 * last-row getter returns, for one table, a map from a vector of string pairs to a Meta, always
 * using the matching ContactsDataDB description. count counts raw contacts in this meta database.
 */
package com.obtazo.android.biu.core.backupcore.database;

import android.util.Pair;

import com.obtazo.android.biu.common.exception.DatabaseException;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class ContactsMetaDB extends AbstractMetaDB {

    /* One instance of ContactsMetaDB handle one instance of database at instancing */
    public ContactsMetaDB(File file) throws DatabaseException {
        // Each meta table is ensured from the same description object its data table uses, so the
        // two cannot be declared with different column sets.
        super(file);

        ensureMetaTableExists(ContactsDataDB.TBL_ACCOUNTS, ContactsDataDB.accountsColumnsDescription);
        ensureMetaTableExists(ContactsDataDB.TBL_GROUPS, ContactsDataDB.groupsColumnsDescription);
        ensureMetaTableExists(ContactsDataDB.TBL_PROFILE, ContactsDataDB.profileColumnsDescription);
        ensureMetaTableExists(ContactsDataDB.TBL_PROFILE_RAW_CONTACT, ContactsDataDB.profileRawContactColumnsDescription);
        ensureMetaTableExists(ContactsDataDB.TBL_RAW_CONTACTS, ContactsDataDB.rawContactMetaInfoColumnsDescription);
        ensureMetaTableExists(ContactsDataDB.TBL_RAW_CONTACTS_DATA, ContactsDataDB.rawContactDataDefaultColumnsDescription);
        ensureMetaTableExists(ContactsDataDB.TBL_SETTINGS, ContactsDataDB.settingsColumnsDescription);
    }

    @Override
    public List<Long> getSuccessfulBackupIDList() throws DatabaseException {
        // All seven tables are passed, so the result depends on every contacts table, not only raw
        // contacts; a table added to ContactsDataDB also has to be listed here.
        return super.getSuccessfulBackupIDList(new String[]{ContactsDataDB.TBL_ACCOUNTS, ContactsDataDB.TBL_GROUPS, ContactsDataDB.TBL_PROFILE,
                ContactsDataDB.TBL_PROFILE_RAW_CONTACT, ContactsDataDB.TBL_RAW_CONTACTS,
                ContactsDataDB.TBL_RAW_CONTACTS_DATA, ContactsDataDB.TBL_SETTINGS});
    }

    /**
     * Each getter pairs a table name with that table's own description; the pairs must stay
     * matched, because the description is what getLastRowMapping is given for that table.
     */
    public HashMap<Vector<Pair<String, String>>, Meta> getAccountsLastRowMapping() throws DatabaseException {
        return getLastRowMapping(ContactsDataDB.TBL_ACCOUNTS, ContactsDataDB.accountsColumnsDescription);
    }

    public HashMap<Vector<Pair<String, String>>, Meta> getGroupsLastRowMapping() throws DatabaseException {
        return getLastRowMapping(ContactsDataDB.TBL_GROUPS, ContactsDataDB.groupsColumnsDescription);
    }

    public HashMap<Vector<Pair<String, String>>, Meta> getProfileLastRowMapping() throws DatabaseException {
        return getLastRowMapping(ContactsDataDB.TBL_PROFILE, ContactsDataDB.profileColumnsDescription);
    }

    public HashMap<Vector<Pair<String, String>>, Meta> getProfileRawContactLastRowMapping() throws DatabaseException {
        return getLastRowMapping(ContactsDataDB.TBL_PROFILE_RAW_CONTACT, ContactsDataDB.profileRawContactColumnsDescription);
    }

    public HashMap<Vector<Pair<String, String>>, Meta> getRawContactsLastRowMapping() throws DatabaseException {
        return getLastRowMapping(ContactsDataDB.TBL_RAW_CONTACTS, ContactsDataDB.rawContactMetaInfoColumnsDescription);
    }

    public HashMap<Vector<Pair<String, String>>, Meta> getRawContactsDataLastRowMapping() throws DatabaseException {
        return getLastRowMapping(ContactsDataDB.TBL_RAW_CONTACTS_DATA, ContactsDataDB.rawContactDataDefaultColumnsDescription);
    }

    public HashMap<Vector<Pair<String, String>>, Meta> getSettingsLastRowMapping() throws DatabaseException {
        return getLastRowMapping(ContactsDataDB.TBL_SETTINGS, ContactsDataDB.settingsColumnsDescription);
    }

    @Override
    public int count() throws DatabaseException {
        // Counts every raw contact row here with no account-type filter, so the result can differ
        // from ContactsDataDB.count, which skips types that do not need sync.
        return countTable(ContactsDataDB.TBL_RAW_CONTACTS);
    }
}
