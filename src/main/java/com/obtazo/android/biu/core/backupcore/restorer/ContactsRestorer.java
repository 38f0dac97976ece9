/*
 * Restores contacts from one or more backup database files into the device's contacts provider.
 * restore runs four steps in a fixed order: it reads the backup accounts table, copies provider
 * settings, matches or inserts groups while recording a map from backup group ids to phone group
 * ids, and then merges each raw contact's data rows across all backup files. Merged contacts go in
 * chunks to handleRawContactsDataInfos. It looks for an existing phone contact with an equal name
 * and a shared phone or email row, then either updates that contact or inserts a new raw contact,
 * and finally writes the data rows in batches. Matching and diffing rely on per-MIME-type compare
 * column sets and on an account type white list, which limits which groups and contacts are
 * restored.
 */
package com.obtazo.android.biu.core.backupcore.restorer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.common.exception.DatabaseException;
import com.obtazo.android.biu.core.backupcore.database.AbstractDataDB;
import com.obtazo.android.biu.core.backupcore.database.ColumnsDescription;
import com.obtazo.android.biu.core.backupcore.database.ContactsDataDB;
import com.obtazo.android.biu.core.backupcore.indexer.ContactsIndexer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

public class ContactsRestorer extends AbsDataRestorer {
	
	/**
	 * Data URI with the sync-adapter flag, so the contacts provider handles these calls as coming
	 * from a sync adapter; getMatchingContactsInPhone uses it for its lookups.
	 */
	private static final Uri sRawContactsDataUri = 
			Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
	/**
	 * Raw contacts URI with the same sync-adapter flag; used for the raw contact update and insert
	 * batch, for account type lookups of candidate contacts and for getPhoneContactId.
	 */
	private static final Uri sRawContactsUri = 
			RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

	/**
	 * Columns that must all be equal for a backup group to count as already present on the phone;
	 * restoreGroups builds its query from them.
	 */
	private static final String[] sGroupsCompareColumns = new String[]{Groups.TITLE, Groups.SYSTEM_ID, Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE};

	/**
	 * Fallback compare set for MIME types without their own entry: the MIME type plus all fifteen
	 * generic data columns, so two rows are equal only when every one of these columns agrees.
	 */
	private static final String[] sRawContactsDataCompareColumns = 
	{
		ContactsContract.Data.MIMETYPE
		, ContactsContract.Data.DATA1
		, ContactsContract.Data.DATA2
		, ContactsContract.Data.DATA3
		, ContactsContract.Data.DATA4
		, ContactsContract.Data.DATA5
		, ContactsContract.Data.DATA6
		, ContactsContract.Data.DATA7
		, ContactsContract.Data.DATA8
		, ContactsContract.Data.DATA9
		, ContactsContract.Data.DATA10
		, ContactsContract.Data.DATA11
		, ContactsContract.Data.DATA12
		, ContactsContract.Data.DATA13
		, ContactsContract.Data.DATA14 
		, ContactsContract.Data.DATA15 
	};
	/**
	 * Name compare set of MIME type and DATA1 to DATA9. Besides diffing,
	 * getMatchingContactsInPhone turns it into the query that finds phone raw contacts with
	 * exactly the same structured name.
	 */
	private static final String[] sStructuredNameCompareColumns = new String[]{
			StructuredName.MIMETYPE
			, StructuredName.DATA1
			, StructuredName.DATA2
			, StructuredName.DATA3
			, StructuredName.DATA4
			, StructuredName.DATA5
			, StructuredName.DATA6
			, StructuredName.DATA7
			, StructuredName.DATA8
			, StructuredName.DATA9
	};
	/**
	 * Phone rows are equal when MIME type, number, type and label (DATA1 to DATA3) agree; phone
	 * and email rows are also what decides whether a backup contact matches a phone contact.
	 */
	private static final String[] sPhoneCompareColumns = new String[]{
		CommonDataKinds.Phone.MIMETYPE
		, CommonDataKinds.Phone.DATA1
		, CommonDataKinds.Phone.DATA2
		, CommonDataKinds.Phone.DATA3
	};
	private static final String[] sEmailCompareColumns = new String[]{
		CommonDataKinds.Email.MIMETYPE
		, CommonDataKinds.Email.DATA1
		, CommonDataKinds.Email.DATA2
		, CommonDataKinds.Email.DATA3
	};
	private static final String[] sEventCompareColumns = new String[]{
		CommonDataKinds.Event.MIMETYPE
		, CommonDataKinds.Event.DATA1
		, CommonDataKinds.Event.DATA2
		, CommonDataKinds.Event.DATA3
	};
	/**
	 * Membership rows compare only the group row id, which restoreRawContactsAndData has already
	 * rewritten to the phone's group id when that group was mapped.
	 */
	private static final String[] sGroupMemberShipCompareColumns = new String[]{
		CommonDataKinds.GroupMembership.MIMETYPE
		, CommonDataKinds.GroupMembership.DATA1
	};
	private static final String[] sIdentityCompareColumns = new String[]{
		CommonDataKinds.Identity.MIMETYPE
		, CommonDataKinds.Identity.DATA1
		, CommonDataKinds.Identity.DATA2		
	};
	private static final String[] sImCompareColumns = new String[]{
		CommonDataKinds.Im.MIMETYPE
		, CommonDataKinds.Im.DATA1
		, CommonDataKinds.Im.DATA2
		, CommonDataKinds.Im.DATA3
		, CommonDataKinds.Im.DATA5
		, CommonDataKinds.Im.DATA6
	};
	private static final String[] sNickNameCompareColumns = new String[]{
		CommonDataKinds.Nickname.MIMETYPE
		, CommonDataKinds.Nickname.DATA1
		, CommonDataKinds.Nickname.DATA2
		, CommonDataKinds.Nickname.DATA3
	};
	private static final String[] sNoteCompareColumns = new String[]{
		CommonDataKinds.Note.MIMETYPE
		, CommonDataKinds.Note.DATA1
	};
	private static final String[] sOrganizationCompareColumns = new String[]{
		CommonDataKinds.Organization.MIMETYPE
		, CommonDataKinds.Organization.DATA1
		, CommonDataKinds.Organization.DATA2
		, CommonDataKinds.Organization.DATA3
		, CommonDataKinds.Organization.DATA4
		, CommonDataKinds.Organization.DATA5
		, CommonDataKinds.Organization.DATA6
		, CommonDataKinds.Organization.DATA7
		, CommonDataKinds.Organization.DATA8
		, CommonDataKinds.Organization.DATA9
		, CommonDataKinds.Organization.DATA10
	};
	/**
	 * Photo rows compare the raw photo bytes; compareContentValues handles them through its byte
	 * array branch.
	 */
	private static final String[] sPhotoCompareColumns = new String[]{
		CommonDataKinds.Photo.MIMETYPE
		, CommonDataKinds.Photo.PHOTO
	};
	private static final String[] sRelationCompareColumns = new String[]{
		CommonDataKinds.Relation.MIMETYPE
		, CommonDataKinds.Relation.DATA1
		, CommonDataKinds.Relation.DATA2
		, CommonDataKinds.Relation.DATA3
	};
	private static final String[] sSipAddressCompareColumns = new String[]{
		CommonDataKinds.SipAddress.MIMETYPE
		, CommonDataKinds.SipAddress.DATA1
		, CommonDataKinds.SipAddress.DATA2
		, CommonDataKinds.SipAddress.DATA3
	};
	private static final String[] sStructuredPostalCompareColumns = new String[]{
		CommonDataKinds.StructuredPostal.MIMETYPE
		, CommonDataKinds.StructuredPostal.DATA1
		, CommonDataKinds.StructuredPostal.DATA2
		, CommonDataKinds.StructuredPostal.DATA3
		, CommonDataKinds.StructuredPostal.DATA4
		, CommonDataKinds.StructuredPostal.DATA5
		, CommonDataKinds.StructuredPostal.DATA6
		, CommonDataKinds.StructuredPostal.DATA7
		, CommonDataKinds.StructuredPostal.DATA8
		, CommonDataKinds.StructuredPostal.DATA9
		, CommonDataKinds.StructuredPostal.DATA10
	};
	private static final String[] sWebsiteCompareColumns = new String[]{
		CommonDataKinds.Website.MIMETYPE
		, CommonDataKinds.Website.DATA1
		, CommonDataKinds.Website.DATA2
		, CommonDataKinds.Website.DATA3
	};
	
	/**
	 * Built once when the class loads; isAccountTypeNeedSync only checks the keys, and the values
	 * are not read anywhere in this class.
	 */
	private static final HashMap<String, String> sAccountTypeWhiteList = initAccountTypeWhiteList();

	/**
	 * Opens one ContactsDataDB per backup file, in list order; that order decides which file first
	 * delivers a raw contact's rows during merging.
	 */
	public ContactsRestorer(List<File> backups, Context context) throws DatabaseException {
		super(backups, context);
		mDataDBList = new ArrayList<AbstractDataDB>();
		for (File file : backups) {
			AbstractDataDB db = new ContactsDataDB(file);
			mDataDBList.add(db);
		}
	}
    /**
     * Single-file variant; with one file the cross-file merge in restoreRawContactsAndData never
     * runs.
     */
    public ContactsRestorer(File dbPath, Context context) throws DatabaseException {
        super(dbPath, context);
        
        mDataDBList = new ArrayList<AbstractDataDB>();
        AbstractDataDB db = new ContactsDataDB(dbPath);
		mDataDBList.add(db);
    }

	/**
	 * Groups must be restored before raw contacts because restoreGroups fills groupIdMap, which
	 * the raw-contact step reads to rewrite membership rows. overwrite is passed to the settings
	 * and group steps, while appendContacts is used only by the raw-contact step.
	 */
	@Override
	public void restore(boolean overwrite, boolean appendContacts)
			throws BIUException, SQLiteException {
		
		// 0. restore accounts
		restoreAccounts();
		// 1. restore settings
		restoreContactsSettings(overwrite);
		
		// 2. restore groups, and collect the map of the groups Id from .db and phone.db
		HashMap<Long, Long> groupIdMap = new HashMap<Long, Long>();
		// Keys are backup group ids and values are phone group ids; an empty map makes the
		// raw-contact step leave membership rows unchanged.
		restoreGroups(overwrite, groupIdMap);
		
		// 3. restore rawContactsData
		restoreRawContactsAndData(appendContacts, groupIdMap);
	}
	
	/**
	 * Reads the backup accounts table through restoreFromContentValues; nothing is written to the
	 * phone in this step.
	 */
	private void restoreAccounts() throws BIUException {
		// Just check account in the .db file is valid, don't need to insert them.
		restoreFromContentValues("accounts", ContactsDataDB.accountsColumnsDescription, new ContentValuesRestorer() {
			
			@Override
			public void restoreContentValues(List<ContentValues> list) throws BIUException {
				if (list != null && list.size() > 0) {
					for (ContentValues values : list) {
						String accountName = values.getAsString(RawContacts.ACCOUNT_NAME);
						String accountType = values.getAsString(RawContacts.ACCOUNT_TYPE);
						if (TextUtils.isEmpty(accountName) || TextUtils.isEmpty(accountType)) {
							
						}
					}
				}
			}
		});
	}
	
	/**
	 * For each backup settings row, needInsert decides whether to write it. Rows with no equal row
	 * on the phone are inserted, and equal rows are replaced only when overWrite is true.
	 */
	private void restoreContactsSettings(final boolean overWrite) throws BIUException {
		// insert settings
		restoreFromContentValues("settings", ContactsDataDB.settingsColumnsDescription,
				new ContentValuesRestorer() {
			
			@Override
			public void restoreContentValues(List<ContentValues> list) throws BIUException {
				if (list != null) {
					final Uri settingsUri = ContactsContract.Settings.CONTENT_URI.buildUpon().appendQueryParameter(
							ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
					ContentResolver resolver = mContext.getContentResolver();
					for (ContentValues values : list) {
						if (needInsert(resolver, settingsUri, ContactsDataDB.settingsColumnsDescription, values, overWrite)) {
							// The three keys are removed only after needInsert has run, so the
							// comparison sees the backup row unchanged and the insert then sends
							// the row without them.
							values.remove(ContactsContract.Settings.ANY_UNSYNCED);
							values.remove("summ_count");
							values.remove("summ_phones");
							resolver.insert(settingsUri, values);
						}
					}
				}
			}
		});
	}
	
	/**
	 * Maps every restorable backup group to a phone group, reusing an equal existing group or
	 * inserting a new one. The map is later used to point membership rows at phone group ids.
	 */
	private void restoreGroups(final Boolean overWrite, final HashMap<Long, Long> groupIdMap) throws BIUException {
		restoreFromContentValues("groups", ContactsDataDB.groupsColumnsDescription,
				new ContentValuesRestorer() {
			
			@Override
			public void restoreContentValues(List<ContentValues> list) throws BIUException {
				if (list != null) {
					final Uri groupsUri = ContactsContract.Groups.CONTENT_URI.buildUpon().appendQueryParameter(
            				ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
					ContentResolver resolver = mContext.getContentResolver();
					for (ContentValues values : list) {
						// Just restore the group of which account type in the white list
						String accountType = values.getAsString(Groups.ACCOUNT_TYPE);
						// Groups with a null or empty account type pass as well, since
						// isAccountTypeNeedSync accepts them.
						if (!isAccountTypeNeedSync(accountType)) {
							continue;
						}
						
						// The query matches on title, system id, account name and account type.
						// When several phone groups are equal, the first row the provider returns
						// supplies the mapped id.
						String where = getWhereString(sGroupsCompareColumns, values);
						String[] whereArgs = getColumnsWhereArgs(sGroupsCompareColumns, values);
						Cursor groupCursor = null;
						try {
							groupCursor = resolver.query(groupsUri, new String[]{Groups._ID}, where, whereArgs, null);
							if (groupCursor != null && groupCursor.moveToFirst()) {
								Long phoneId = groupCursor.getLong(0);
								Long backupId = values.getAsLong(Groups._ID);
								groupIdMap.put(backupId, phoneId);
							} else {
								// don't have the same group instance in phone, needs to insert the group into phone.
								Long backupId = values.getAsLong(Groups._ID);
								// The backup _ID is removed so the provider assigns a new one, and
								// the old id is kept in backupId for the map. For example, backup
								// group 3 inserted as phone group 41 gives the entry 3 -> 41.
								values.remove(Groups._ID);
								Uri newGroupUri = resolver.insert(groupsUri, values);
								Long phoneId = ContentUris.parseId(newGroupUri);
								groupIdMap.put(backupId, phoneId);
							}
						} finally {
							if (groupCursor != null) {
								groupCursor.close();
							}
						}
					}
				}
			}
		});
	}
	
	/**
	 * Streams each backup file's rawContactsData table sorted by raw contact id and groups
	 * consecutive rows into one RawContactsDataInfo per raw contact, together with its rawContacts
	 * meta row. Rows for the same id are pulled in from the other files, so a contact's data from
	 * all files ends up in one object. rawContactIdHashSet holds the finished ids so that their
	 * rows in a later file are skipped. Example: files A and B both hold rows of raw contact 7.
	 * When A's cursor moves past 7, B's rows for 7 are appended and 7 is marked, so B's own rows
	 * for 7 are ignored later.
	 */
	private void restoreRawContactsAndData(boolean appendContacts, HashMap<Long, Long> groupIdMap) throws BIUException {
		if (mDataDBList == null || mDataDBList.isEmpty()) {
			return;
		}
		
		// Merge all the rawContact-Data of a same rawContact Id (from every .db file) into one RawContactsDataInfo,
		// and hand them over in chunks to insert or update them in the phone.
					
		ArrayList<RawContactsDataInfo> rawContactsDataInfos = new ArrayList<RawContactsDataInfo>();
		HashSet<Long> rawContactIdHashSet = new HashSet<Long>();
		
		String sortOrder = ContactsContract.Data.RAW_CONTACT_ID;
		// Counts data rows gathered since the last flush. The limit is only checked when a new raw
		// contact starts, so one contact's rows are never split across chunks. Example: after 48
		// rows, a contact with 10 rows brings the count to 58, and the flush happens when the next
		// contact begins.
		int saveDataCount = 0;			// to limit memory footprint
		// -1 matches no stored id, so the first row read always starts a new raw contact.
		long lastRawContactId = -1;
		RawContactsDataInfo newRawContactsDataInfo = null;
		
		// merge all rawContact and data into RawContactsDataInfo in each DB file.
		// an RawContactsDataInfo object corresponds to a contact in the address book.
		for (AbstractDataDB dataDb : mDataDBList) {
			Cursor cursor = null;
			try {
				cursor = dataDb.query("rawContactsData", null, null, null, null, null, sortOrder);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						ContentValues values = getContentValuesFromCurrentRow(cursor, ContactsDataDB.rawContactDataDefaultColumnsDescription);
						
						// store a rawContact and its all data in an RawContactsDataInfo.
						Long rawContactId = values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
						if (rawContactIdHashSet.contains(rawContactId)) {
							// the RawContactsDataInfo with same rawContactId has arrived(within other DB file), ignore it
							continue;
						}
						
						// to change to new rawContact
						if (lastRawContactId != rawContactId) {
							// save last rawContactDataInfo
							if (newRawContactsDataInfo != null) {
								// Only with several files are the other files searched for the
								// finished id. With a single file this block is skipped and the
								// finished info simply stays in the list, already holding all of
								// its rows.
								if (mDataDBList.size() > 1) {
									// get the rawContactsData associate to the rawContactId in the last rawContacts from all other DB files
									List<AbstractDataDB> dataDbList = new ArrayList<AbstractDataDB>(mDataDBList);
									// Leaving out the current file keeps its own rows for this id
									// from being added a second time.
									dataDbList.remove(dataDb);	// remove current db file
									String dataWhere = ContactsContract.Data.RAW_CONTACT_ID + "=" + lastRawContactId;
									List<ContentValues> otherDataValuesList 
										= getSpecificContentValuesFromAllDB("rawContactsData", 
												dataWhere, ContactsDataDB.rawContactDataDefaultColumnsDescription, dataDbList, false);
									
									// keep the rawContactsData in the lastRawContactDataInfo
									newRawContactsDataInfo.addContentValues(otherDataValuesList);
									saveDataCount += otherDataValuesList.size();
									rawContactIdHashSet.add(lastRawContactId);
									newRawContactsDataInfo = null;
								}
								
							}
							
							// to limit memory footprint
							if (saveDataCount >= 50) {
								// The previous info is already in rawContactsDataInfos, so this
								// flush includes it before the new contact's info is created.
								handleRawContactsDataInfos(appendContacts, rawContactsDataInfos);
								
								rawContactsDataInfos.clear();
								saveDataCount = 0;
							}
							
							// get the meta info of a new contacts
							Long metaInfoId = values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
							String metaInfoWhere = BaseColumns._ID + "=" + metaInfoId;
							List<ContentValues> metaInfoList = 
									getSpecificContentValuesFromAllDB("rawContacts", metaInfoWhere,
											ContactsDataDB.rawContactMetaInfoColumnsDescription, mDataDBList, true);
							// The id is marked, so its remaining rows in this file and in later
							// files are dropped at the hash set check.
							if (metaInfoList.isEmpty()) {
								// without meta info the rawContact and its data are skipped
								rawContactIdHashSet.add(rawContactId);
								lastRawContactId = metaInfoId;
								newRawContactsDataInfo = null;
								continue;
							}
							
							// save meta rawContactValues to rawContactDataInfo
							newRawContactsDataInfo = new RawContactsDataInfo(metaInfoId);
							newRawContactsDataInfo.setRawContactValues(metaInfoList.get(0));
							rawContactsDataInfos.add(newRawContactsDataInfo);
						}
						
						// Only membership rows whose group is in the map get a new GROUP_ROW_ID,
						// and an unmapped id stays as in the backup. Example: with the map {3 ->
						// 41}, a row with group row id 3 is written back as 41.
						if (GroupMembership.CONTENT_ITEM_TYPE.equals(values.getAsString(Data.MIMETYPE)) && 
								groupIdMap != null && !groupIdMap.isEmpty()) {
							// correct the groupId
							Long backupGroupId = values.getAsLong(GroupMembership.GROUP_ROW_ID);
							Long phoneGroupId = groupIdMap.get(backupGroupId);
							if (phoneGroupId != null) {
								values.put(GroupMembership.GROUP_ROW_ID, phoneGroupId.toString());
							}
						}
						
						newRawContactsDataInfo.addContentValues(values);
						saveDataCount ++;
						lastRawContactId = rawContactId;
					}
					
					// the same transaction as above for the last rawContact of this DB file
					if (newRawContactsDataInfo != null) {
						if (mDataDBList.size() > 1) {
							// get the rawContactsData associate to the rawContactId in the last rawContacts from all other DB files
							List<AbstractDataDB> dataDbList = new ArrayList<AbstractDataDB>(mDataDBList);
							dataDbList.remove(dataDb);	// remove current db file
							String dataWhere = ContactsContract.Data.RAW_CONTACT_ID + "=" + lastRawContactId;
							List<ContentValues> otherDataValuesList 
							= getSpecificContentValuesFromAllDB("rawContactsData", 
									dataWhere, ContactsDataDB.rawContactDataDefaultColumnsDescription, dataDbList, false);
							
							// keep the rawContactsData in the lastRawContactDataInfo
							newRawContactsDataInfo.addContentValues(otherDataValuesList);
							saveDataCount += otherDataValuesList.size();
							rawContactIdHashSet.add(lastRawContactId);
							newRawContactsDataInfo = null;
						}
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		// Writes what is left after the last file, which can be fewer than 50 rows.
		if (!rawContactsDataInfos.isEmpty()) {
			handleRawContactsDataInfos(appendContacts, rawContactsDataInfos);
		}
	}
	
	/**
	 * Writes one chunk to the provider in three batches that run in order: raw contact updates and
	 * inserts first, then ringtone updates on matched contacts, then data row updates and inserts.
	 * The data batch depends on the first one, because rows of newly inserted raw contacts can
	 * only get a RAW_CONTACT_ID once applyBatch has returned the new ids.
	 */
	private void handleRawContactsDataInfos(boolean appendContacts, List<RawContactsDataInfo> rawContactsDataInfos) throws BIUException {
		if (rawContactsDataInfos == null) {
			return;
		}
		HashMap<Long, Long> rawContactIdMap = new HashMap<Long, Long>();	// { <backup rawContactId>, <new rawContactId> }
		ArrayList<ContentValues> dataInsertValuesList	= new ArrayList<ContentValues>();
		ArrayList<ContentValues> dataUpdateValuesList	= new ArrayList<ContentValues>();
		ArrayList<ContentValues> rawInsertValuesList	= new ArrayList<ContentValues>();
		ArrayList<ContentValues> rawUpdateValuesList	= new ArrayList<ContentValues>();
		// Infos that get a new raw contact; their data rows are queued only after the first batch
		// has resolved their ids.
		ArrayList<RawContactsDataInfo> needCorrectInfos = new ArrayList<RawContactsDataInfo>();
		HashMap<Long, String> ringtoneMap = new HashMap<Long, String>(); 	// { <contactsId>, ringtoneUri }
		// Kept parallel to rawInsertValuesList: entry i is the backup id of the i-th insert, which
		// is how the returned uris are paired with backup ids.
		List<Long> insertRawContactIds = new ArrayList<Long>();	// backup rawContact IDs in the order of the inserts
		
		// rawContacts will be inserted into this account
		AccountManager mAccountManager = (AccountManager) mContext.getSystemService(Context.ACCOUNT_SERVICE);		
		String insertAccountName;
        String insertAccountType;
		// The first device account whose type passes isAccountTypeNeedSync becomes the target
		// account for new contacts, in the order AccountManager returns the accounts.
		Account[] allAccounts = mAccountManager.getAccounts();
		Account needSyncAccount = null;
		if (allAccounts != null && allAccounts.length > 0) {
			for(Account account : allAccounts) {
				if (isAccountTypeNeedSync(account.type)) {
					needSyncAccount = account;
					break;
				}
			}
		}
		// With no such account, a fixed local phone account name and type are used instead.
		if (needSyncAccount != null) {
			insertAccountName = needSyncAccount.name;
			insertAccountType = needSyncAccount.type;
		} else {
		    //Phone contacts
			insertAccountName = "vnd.sec.contact.phone";
			insertAccountType = "vnd.sec.contact.phone";
		}
		
		for (RawContactsDataInfo rawContactsDataInfo : rawContactsDataInfos) {
			
			// Contacts whose backup account type is outside the white list are left out of this
			// chunk; null or empty types pass.
			if (!isAccountTypeNeedSync(rawContactsDataInfo.getAccountType())) {
				continue;
			}
			
			ContentValues rawContentValues = rawContactsDataInfo.getRawContentValues();
			// The backup's aggregate contact id and version are not sent to the provider.
			rawContentValues.remove(RawContacts.CONTACT_ID);
			rawContentValues.remove(RawContacts.VERSION);
			
			// remove the keys with null values (Here incapable of using iterator)
			List<String> nullKeyList = new ArrayList<String>();
			for (Entry<String, Object> entry : rawContentValues.valueSet()) {
				if (entry.getValue() == null) {
					nullKeyList.add(entry.getKey());
				}
			}
			for (String key : nullKeyList) {
				rawContentValues.remove(key);
			}
			
			// Read after null keys are dropped, so a missing account type gives null here, and
			// isContactsFromSIM returns false for null.
			String rawContactAccountType = rawContentValues.getAsString(RawContacts.ACCOUNT_TYPE);
			
			// pick the existed same contacts in phone according to phone & email 
			RawContactsDataInfo matchingRawContactsDataInfo = getMatchingContactsInPhone(rawContactsDataInfo, 
					new String[]{Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE});
			
			// The result is null for any backup contact without a phone or email row, so such a
			// contact is always restored as a new raw contact.
			if (matchingRawContactsDataInfo != null) {
				// setRawContactId also rewrites RAW_CONTACT_ID in every backup data row and _ID in
				// rawContentValues, so the diff and the raw contact update below target the
				// phone's raw contact.
				rawContactsDataInfo.setRawContactId(matchingRawContactsDataInfo.getRawContactId());
				
				// Just restore the data which don't exist, update the data which exist but different.
				getInsertAndUpdateContentValuesList(rawContactsDataInfo, matchingRawContactsDataInfo, dataInsertValuesList, dataUpdateValuesList);
				
				// keep the account of the existing contact when appending, or when the backup one is from SIM card.
				if (appendContacts || isContactsFromSIM(rawContactAccountType)) {
					// Inside this branch the phone raw contact keeps its own account; outside it,
					// the update also carries the backup's account name and type.
					rawContentValues.remove(RawContacts.ACCOUNT_NAME);
					rawContentValues.remove(RawContacts.ACCOUNT_TYPE);
				}
				
				// compare and update the existed contacts and move to sequential process below.
				rawUpdateValuesList.add(rawContentValues);
				// remember the contact for updating ring-tone
				String backupCustomRingtone = rawContentValues.getAsString(RawContacts.CUSTOM_RINGTONE);
				// The ringtone is written to the Contacts table under the contact id of the
				// matched raw contact. A raw contact without a contact id gets no ringtone update,
				// and two matches in the same contact keep the ringtone stored last.
				if (backupCustomRingtone != null && backupCustomRingtone.length() > 0) {
					Long phoneContactId = getPhoneContactId(mContext.getContentResolver(), matchingRawContactsDataInfo.getRawContactId());
					if (phoneContactId != null) {
						ringtoneMap.put(phoneContactId, backupCustomRingtone);
					}
				}
			} else {
				// fill with specific and valid account info
				needCorrectInfos.add(rawContactsDataInfo);
				// New contacts go to the chosen target account when appending or when the backup
				// came from a SIM account; otherwise they keep the backup's account, if one is
				// present.
				if (appendContacts || isContactsFromSIM(rawContactAccountType)) {
					rawContentValues.put(RawContacts.ACCOUNT_NAME, insertAccountName);
					rawContentValues.put(RawContacts.ACCOUNT_TYPE, insertAccountType);
				}
				// remember the backup rawContact ID, the new one is only known after applyBatch()
				insertRawContactIds.add(rawContentValues.getAsLong(ContactsContract.RawContacts._ID));
				// the new rawContact gets a new _id, so remove it from the contentValues
				rawContentValues.remove(ContactsContract.RawContacts._ID);
				rawInsertValuesList.add(rawContentValues);
			}
		}
		
		// Separate the process to improve performance
		// apply the batch insert and update operations
		ContentResolver resolver = mContext.getContentResolver();
		// Updates are queued before inserts, and the result loop below depends on this order.
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		// update old contacts
		for (ContentValues values : rawUpdateValuesList) {
			operationList.add(ContentProviderOperation.newUpdate(sRawContactsUri)
					.withValues(values).withSelection(BaseColumns._ID + "=" + values.getAsLong(BaseColumns._ID), null).build());
		}
		
		// insert new contacts,
		for (ContentValues values : rawInsertValuesList) {
			values.remove(BaseColumns._ID);	// remove rawContact ID, or it will used the old rawContact ID and failed querying
			operationList.add(ContentProviderOperation.newInsert(sRawContactsUri)
					.withValues(values).build());
		}
		// apply operation of update, insert
		if (!operationList.isEmpty()) {
			try {
				// applyBatch returns one result per operation, in the order the operations were
				// queued.
				ContentProviderResult[] resultValues = resolver.applyBatch(ContactsContract.AUTHORITY, operationList);
				if (resultValues != null) {
					// Updates return a count with a null uri and inserts return a uri, so i
					// advances only on inserts and pairs each new id with insertRawContactIds in
					// the same order. Example: 2 updates and then 3 inserts give results 0 and 1
					// with a null uri, and results 2 to 4 are mapped to insert ids 0 to 2.
					int i = 0;
					for (ContentProviderResult result : resultValues) {
						// only the inserts return an uri
						if (result.uri != null) {
							rawContactIdMap.put(insertRawContactIds.get(i), ContentUris.parseId(result.uri));
							i ++;
						}
					}
				}
			} catch (RemoteException e) {
				// Remote failures and operation failures become BIUException with different codes;
				// any other exception in this batch uses the operation-failure code.
				throw new BIUException(304, 20205);
			} catch (OperationApplicationException e) {
				throw new BIUException(304, 20217);
			} catch (Exception e) {
				throw new BIUException(304, 20217);
			}
		}
		// update ring tone (according to the contact ID)
		if (!ringtoneMap.isEmpty()) {
			final Uri contactsUri = Contacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
			// The list is cleared and reused; each ringtone operation selects one contact by _ID
			// and sets CUSTOM_RINGTONE.
			operationList.clear();
			Iterator<Long> idsIter = ringtoneMap.keySet().iterator();
			while (idsIter.hasNext()) {
				Long oldContactId = idsIter.next();
				operationList.add(ContentProviderOperation.newUpdate(contactsUri)
						.withValue(Contacts._ID, oldContactId)
						.withValue(Contacts.CUSTOM_RINGTONE, ringtoneMap.get(oldContactId))
						.withSelection(ContactsContract.Contacts._ID + "=" + oldContactId, null).build());
			}
			
			// Unlike the first batch, only RemoteException and OperationApplicationException are
			// mapped here.
			try {
				// apply update contact ringtone value
				resolver.applyBatch(ContactsContract.AUTHORITY, operationList);
			} catch (RemoteException e) {
				throw new BIUException(304, 20205);
			} catch (OperationApplicationException e) {
				throw new BIUException(304, 20217);
			}
		}
		
		// A new raw contact whose id is missing from rawContactIdMap has no phone row to attach
		// data to, so its data is skipped. Example: backup id 7 inserted as 120 gives 7 -> 120,
		// and all of 7's data rows get RAW_CONTACT_ID 120 and join the insert list.
		if (!needCorrectInfos.isEmpty()) {
			for (RawContactsDataInfo info : needCorrectInfos) {
				Long newRawId = rawContactIdMap.get(info.getRawContactId());
				if (newRawId == null) {
					// below operations cannot be executed, and continue to move to next contacts.
					continue;
				}
				info.setRawContactId(newRawId);
	        	dataInsertValuesList.addAll(info.getAllContentValues());
			}
		}
		
		// update old rawContactsData which exist.
		final Uri rawContactsDataUri = Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		// The list is reused once more, with data updates queued before data inserts in a single
		// batch.
		operationList.clear();
		for (ContentValues values : dataUpdateValuesList) {
			// Update rows carry the _ID of the phone data row, put there by
			// getInsertAndUpdateContentValuesList, and the selection uses that id.
			operationList.add(ContentProviderOperation.newUpdate(rawContactsDataUri)
					.withValues(values).withSelection(Data._ID + "=" + values.getAsLong(Data._ID), null).build());
        }
		
		// insert new rawContactsData which not exist.
		for (ContentValues values : dataInsertValuesList) {
        	// Insert rows drop any _ID so the provider assigns a new one.
        	values.remove(Data._ID);
        	operationList.add(ContentProviderOperation.newInsert(rawContactsDataUri)
        			.withValues(values).build());
        }
		
        try {
        	// apply insert rawContactsData values and update old rawContactsData
        	if (!operationList.isEmpty()) {
        		// Skipped when the chunk produced no data changes, for example when every backup
        		// row already exists on the matched phone contacts.
        		resolver.applyBatch(ContactsContract.AUTHORITY, operationList);
        	}
		} catch (RemoteException e) {
			throw new BIUException(304, 20205);
		} catch (OperationApplicationException e) {
			throw new BIUException(304, 20217);
		}
	}
	
	/**
	 * Runs the same where clause on each given file in list order and converts every row with
	 * columnsDescription. With onlyRestoreOne, the first row of the first file that has one is
	 * returned at once; otherwise the rows of all files are concatenated. A null table, a null
	 * description or an empty file list yields an empty list, never null.
	 */
	private List<ContentValues> getSpecificContentValuesFromAllDB(String tableName, String where, ColumnsDescription columnsDescription,
			List<AbstractDataDB> dataDbList, boolean onlyRestoreOne) throws BIUException {
		List<ContentValues> valuesList = new ArrayList<ContentValues>();
		if (tableName == null || columnsDescription == null || dataDbList == null || dataDbList.isEmpty()) {
			return valuesList;
		}
		
		String sortOrder = null;
		for (AbstractDataDB dataDb : dataDbList) {
			Cursor cursor = null;
			try{
				cursor = dataDb.query(tableName, null, where, null, null, null, sortOrder);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						// Insert every matching info list.
						valuesList.add(getContentValuesFromCurrentRow(cursor, columnsDescription));
						// Returning inside the try still runs the finally block, so the cursor is
						// closed on this path too.
						if (onlyRestoreOne) {
							// the first row found in any DB file is enough, return directly
							return valuesList;
						}
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return valuesList;
	}
	
	/**
	 * Diffs the backup data rows against a matched phone contact. A row that equals any phone row
	 * of the same type, under that type's compare columns, is dropped. Other rows are inserted,
	 * except for the single-value kinds from isUpdateForMimeType: these update the one phone row
	 * of that kind, are inserted when the phone has none, and raise BIUException when the phone
	 * has more than one. Example: a backup note that differs from the phone's only note becomes an
	 * update carrying that note's _ID.
	 */
	private void getInsertAndUpdateContentValuesList(RawContactsDataInfo newInfo, RawContactsDataInfo existedInfo,
			List<ContentValues> insertList, List<ContentValues> updateList) throws BIUException {
		if (newInfo == null || existedInfo == null || insertList == null || updateList == null) {
			return;
		}
		
		String mimeType;		
		boolean isexisted;
		for (ContentValues dataValues : newInfo.getAllContentValues()) {
			// compare every key in contentValues, and find out the insert and update.
			mimeType = dataValues.getAsString(Data.MIMETYPE);
			
			isexisted = false;
			// For a non-empty MIME type this is an empty list, not null, when the phone contact
			// has no row of that type.
			List<ContentValues> existedDataValuesList = existedInfo.getContentValuesByMimeType(mimeType);
			if (existedDataValuesList != null) {
				for (ContentValues existedDataValues : existedDataValuesList) {
					if (compareContentValues(dataValues, existedDataValues, getCompareColumnsByMimeType(mimeType))) {
						isexisted = true;
						break;
					}
				}
			}
			
			if (!isexisted) {
				if (isUpdateForMimeType(mimeType)) {
					// update the existed data of the same mimeType, fail if there are several of them
					if (existedDataValuesList == null || existedDataValuesList.isEmpty()) {
						dataValues.remove(ContactsContract.Data._ID);
						insertList.add(dataValues);
					} else {
						if (existedDataValuesList.size() > 1) {
							throw new BIUException(304, 20210);
						} else {
							dataValues.put(Data._ID, existedDataValuesList.get(0).getAsLong(Data._ID));
							updateList.add(dataValues);
						}
					}
				} else {
					dataValues.remove(ContactsContract.Data._ID);
					insertList.add(dataValues);
				}
			}
		}
	}
	
	/**
	 * Finds a phone raw contact that is the same person as the backup contact, or returns null,
	 * and the backup must have at least one row of the given MIME types. With a structured name,
	 * the candidates are phone raw contacts with an equal name row, and one is accepted only if
	 * checkAnyRowMatched finds a shared row of the given types. Without a name, phone rows equal
	 * to any backup row of those types are searched directly, and the first acceptable raw contact
	 * is returned.
	 */
	private RawContactsDataInfo getMatchingContactsInPhone(RawContactsDataInfo backupRawContactsDataInfo, String[] mimeTypes) {
		if (backupRawContactsDataInfo == null || mimeTypes == null || mimeTypes.length <= 0) {
			return null;
		}
		
		// the backup contact needs data of at least one of the mime types
		List<ContentValues> phoneContentValuesList = null;
		// Stops at the first MIME type that has rows; if none of them has any, the method returns
		// null.
		for (String mimeType : mimeTypes) {
			phoneContentValuesList = backupRawContactsDataInfo.getContentValuesByMimeType(mimeType);
			if (phoneContentValuesList != null && !phoneContentValuesList.isEmpty()) {
				break;
			}
		}
		
		if (phoneContentValuesList != null && !phoneContentValuesList.isEmpty()) {
			ContentResolver resolver = mContext.getContentResolver();
			
			// Query the name, and get the RawContactsDataInfo
			List<ContentValues> nameValuesList = 
					backupRawContactsDataInfo.getContentValuesByMimeType(StructuredName.CONTENT_ITEM_TYPE);
			// Only the first name row of the backup is used for the query.
			if (nameValuesList != null && nameValuesList.size() > 0) {
				ContentValues nameValues = nameValuesList.get(0);
				String[] compareColumns = sStructuredNameCompareColumns;
				String where = getWhereString(compareColumns, nameValues);
				String[] whereArgs = getColumnsWhereArgs(compareColumns, nameValues);
				Cursor dataCursor = null;
				try {
					dataCursor = resolver.query(sRawContactsDataUri, 
							new String[]{Data.RAW_CONTACT_ID}, where, whereArgs, null);
					if (dataCursor != null) {
						while (dataCursor.moveToNext()) {
							int rawContactIdColumnIdx = dataCursor.getColumnIndex(Data.RAW_CONTACT_ID);
							long anotherRawContactId = dataCursor.getLong(rawContactIdColumnIdx);
							// check RawContacts account
							Cursor rawContactCursor = null;
							RawContactsDataInfo anotherRawInfo = null;
							try {
								rawContactCursor = resolver.query(sRawContactsUri,
										new String[] { RawContacts.ACCOUNT_TYPE }, RawContacts._ID + "=" + anotherRawContactId,
										null, null);
								if (rawContactCursor != null && rawContactCursor.moveToFirst()) {
									// A phone candidate on a SIM account is taken only when the
									// backup contact also comes from a SIM account, while a
									// non-SIM candidate is always taken. Example: a backup from a
									// SIM and a SIM candidate are accepted, but a backup from a
									// local account and a SIM candidate are skipped.
									String accountType = rawContactCursor.getString(0);
									// a SIM contact in the phone only matches a backup contact from SIM.
									if (isContactsFromSIM(backupRawContactsDataInfo.getAccountType()) || !isContactsFromSIM(accountType)) {
										Cursor anotherRawContactCursor = null;
										try {
											// common method: get the cursor of another rawContactsData
											anotherRawContactCursor = resolver.query(sRawContactsDataUri, 
													ContactsIndexer.projectionRawContactData, 
													Data.RAW_CONTACT_ID + "=" + anotherRawContactId, null, null);
											// get the rawContactsDataInfo with the rawContactId
											anotherRawInfo = getRawContactsDataInfoFromCursor(anotherRawContactCursor);
											if (anotherRawInfo != null) {
												// An equal name alone is not enough; at least one
												// phone or email row must also be equal.
												if (checkAnyRowMatched(backupRawContactsDataInfo, anotherRawInfo, mimeTypes)) {
													return anotherRawInfo;
												}
											}
										} finally {
											if (anotherRawContactCursor != null) {
												anotherRawContactCursor.close();
											}
										}
									}
								}
							} finally {
								if (rawContactCursor != null) {
									rawContactCursor.close();
								}
							}
						}
					}
				} finally {
					if (dataCursor != null) {
						dataCursor.close();
					}
				}
				// Reached when no name candidate qualifies; the name-less path below is never
				// tried for contacts that have a name.
				return null;
			}
			
			// without a name, query the data of the given mime types
			StringBuilder whereBuilder = new StringBuilder();
			List<String> whereArgsList = new ArrayList<String>();
			List<ContentValues> phoneValuesList;
			for (String mimeType : mimeTypes) {
				phoneValuesList = backupRawContactsDataInfo.getContentValuesByMimeType(mimeType);
				if (phoneValuesList != null && phoneValuesList.size() > 0) {
					for (ContentValues phoneValues : phoneValuesList) {
						String where = getWhereString(getCompareColumnsByMimeType(mimeType), phoneValues);
						String[] whereArgs = getColumnsWhereArgs(getCompareColumnsByMimeType(mimeType), phoneValues);
						if (where != null && where.length() > 0) {
							if (whereBuilder.length() > 0) {
								whereBuilder.append(" OR ");
							}
							whereBuilder.append("(").append(where).append(")");
						}
						if (whereArgs != null && whereArgs.length > 0) {
							for (String arg : whereArgs) {
								whereArgsList.add(arg);
							}
						}
					}
				}
			}
			
			// Querying needs both a condition and at least one argument.
			if (whereBuilder.length() > 0 && whereArgsList.size() > 0) {
				Cursor dataCursor = null;
				try {
					dataCursor = resolver.query(sRawContactsDataUri, 
							new String[]{Data.RAW_CONTACT_ID}, whereBuilder.toString(), whereArgsList.toArray(new String[0]), 
							null);
					if (dataCursor != null) {
						long oldRawContactId = -1;
						while (dataCursor.moveToNext()) {
							long rawContactId = dataCursor.getLong(0);
							// A raw contact can match through several rows, so a row repeating the
							// id just handled is skipped.
							if (oldRawContactId == rawContactId) {
								continue;
							}
							oldRawContactId = rawContactId;
							
							Cursor rawContactCursor = null;
							try {
								rawContactCursor = resolver.query(sRawContactsUri, new String[]{RawContacts.ACCOUNT_TYPE}, 
										RawContacts._ID + "=" + rawContactId, null, null);
								if (rawContactCursor != null && rawContactCursor.moveToFirst()) {
									String accountType = rawContactCursor.getString(0);
									// Same SIM rule as in the name path. No further row comparison
									// is made, because the query itself already matched one of the
									// backup's rows.
									if (isContactsFromSIM(backupRawContactsDataInfo.getAccountType()) || !isContactsFromSIM(accountType)) {
										Cursor anotherDataCursor = null;
										try {
											// common method: get the cursor of another rawContactsData
											anotherDataCursor = resolver.query(sRawContactsDataUri, 
													ContactsIndexer.projectionRawContactData, Data.RAW_CONTACT_ID + "=" + rawContactId, null, null);
											// the first suitable rawContact is taken as the matching one
											return getRawContactsDataInfoFromCursor(anotherDataCursor);
										} finally {
											if (anotherDataCursor != null) {
												anotherDataCursor.close();
											}
										}
									}
								}
							} finally {
								if (rawContactCursor != null) {
									rawContactCursor.close();
								}
							}
						}
					}
				} finally {
					if (dataCursor != null) {
						dataCursor.close();
					}
				}
			}
		}
		
		return null;
	}
	
	
	
	/**
	 * Returns true as soon as any backup row of one of the MIME types equals any row of the same
	 * type in the other contact, under that type's compare columns; types missing on either side
	 * are skipped. Example: a backup with one phone and one email, against a phone contact holding
	 * only the same email, skips the phones, matches the emails and returns true.
	 */
	private boolean checkAnyRowMatched(RawContactsDataInfo backupRawContactsDataInfo,
			RawContactsDataInfo anotherRawContactsDataInfo, String[] mimeTypes) {
		if (backupRawContactsDataInfo == null || anotherRawContactsDataInfo == null || mimeTypes == null || mimeTypes.length <= 0) {
			return false;
		}
		List<ContentValues> backupList;
		List<ContentValues> anotherList;
		String[] compareColumns = null;
		
		for (String mimeType : mimeTypes) {
			backupList = backupRawContactsDataInfo.getContentValuesByMimeType(mimeType);
			anotherList = anotherRawContactsDataInfo.getContentValuesByMimeType(mimeType);
			compareColumns = getCompareColumnsByMimeType(mimeType);
			
			if (backupList != null && backupList.size() > 0) {
				if (anotherList != null && anotherList.size() > 0) {
					for (ContentValues values : backupList) {
						for (ContentValues anotherValues : anotherList) {
							if (compareContentValues(values, anotherValues, compareColumns)) {
								return true;
							}
						}
					}	
				} else {
					continue;
				}
			} else {
				continue;
			}
		}
		
		return false;
	}
	
	/**
	 * Compares only the listed columns. A column that is null on both sides counts as equal, a
	 * null on one side makes the rows differ, two arrays are compared byte by byte, and anything
	 * else is compared by its string form, so a Long 5 and the string "5" are equal. An empty
	 * column list makes any two non-null rows equal.
	 */
	private boolean compareContentValues(ContentValues backupContentValues, ContentValues anotherContentValues, String[] compareColumns) {
		if (backupContentValues == null || anotherContentValues == null || compareColumns == null) {
			return false;
		}
		Object backupValue;
		Object anotherValue;
		for (String column : compareColumns) {
			backupValue = backupContentValues.get(column);
			anotherValue = anotherContentValues.get(column);
			
			if (backupValue != null || anotherValue != null) {
				if (backupValue == null || anotherValue == null) {
					return false;
				} else {
					if (backupValue.getClass().isArray() && anotherValue.getClass().isArray()) {
						// Both arrays are treated as byte arrays, matching how blob columns are
						// read with getBlob in getRawContactsDataInfoFromCursor.
						if (!Arrays.equals((byte[])backupValue, (byte[])anotherValue)) {
							return false;
						}
					} else {
						if (!backupValue.toString().equals(anotherValue.toString())) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Builds one RawContactsDataInfo from all rows of a phone data cursor and takes the raw
	 * contact id from the first row; callers query by a single RAW_CONTACT_ID, so all rows share
	 * it. Columns that the backup description marks as text are read as strings, and all others as
	 * blobs. Returns null for a null or empty cursor; the cursor is left past its last row and is
	 * closed by the caller.
	 */
	private RawContactsDataInfo getRawContactsDataInfoFromCursor(Cursor dataCursor) {
		if (dataCursor == null || dataCursor.getCount() <= 0) {
			return null;
		}
		dataCursor.moveToFirst();
		int rawContactIdColumnIdx = dataCursor.getColumnIndex(Data.RAW_CONTACT_ID);
		long rawContactId = dataCursor.getLong(rawContactIdColumnIdx);
		
		RawContactsDataInfo info = new RawContactsDataInfo(rawContactId);
		do {
			ContentValues values = new ContentValues();
			int count = dataCursor.getColumnCount();
			for (int i=0; i<count; i++) {
				String key = dataCursor.getColumnName(i);
				if (ContactsDataDB.rawContactDataDefaultColumnsDescription.isTextbasedType(key)) {
					values.put(key, dataCursor.getString(i));
				} else {
					byte[] value = dataCursor.getBlob(i);
					values.put(key, value);
				}
			}
			info.addContentValues(values);
		} while (dataCursor.moveToNext());
		return info;
	}
	
	/**
	 * Picks the compare column set for a MIME type. Null, empty or unknown types get the generic
	 * set of the MIME type plus DATA1 to DATA15.
	 */
	private String[] getCompareColumnsByMimeType(String mimeType) {
		String[] columns = sRawContactsDataCompareColumns;
		if (mimeType != null && mimeType.length() > 0) {
			if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
				columns = sPhoneCompareColumns;
			} else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
				columns = sEmailCompareColumns;
			} else if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
				columns = sStructuredNameCompareColumns;
			} else if (CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mimeType)) {
				columns = sEventCompareColumns;
			} else if (CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE.equals(mimeType)) {
				columns = sGroupMemberShipCompareColumns;
			} else if (CommonDataKinds.Identity.CONTENT_ITEM_TYPE.equals(mimeType)) {
				columns = sIdentityCompareColumns;
			} else if (CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(mimeType)) {
				columns = sImCompareColumns;
			} else if (CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(mimeType)) {
				columns = sNickNameCompareColumns;
			} else if (CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
				columns = sNoteCompareColumns;
			} else if (CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
				columns = sOrganizationCompareColumns;
			} else if (CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
				columns = sPhotoCompareColumns;
			} else if (CommonDataKinds.Relation.CONTENT_ITEM_TYPE.equals(mimeType)) {
				columns = sRelationCompareColumns;
			} else if (CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE.equals(mimeType)) {
				columns = sSipAddressCompareColumns;
			} else if (CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
				columns = sStructuredPostalCompareColumns;
			} else if (CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
				columns = sWebsiteCompareColumns;
			}
		}
		return columns;
	}
	
	/**
	 * True for the kinds diffed as a single row to update: structured name, identity, nickname,
	 * note, organization and photo. Every other known kind, and any null, empty or unknown type,
	 * returns false, so differing rows of those kinds are always inserted.
	 */
	private boolean isUpdateForMimeType(String mimeType) {
		boolean result = false;
		if (mimeType != null && mimeType.length() > 0) {
			if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
				result = false;
			} else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
				result = false;
			} else if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
				result = true;
			} else if (CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mimeType)) {
				result = false;
			} else if (CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE.equals(mimeType)) {
				result = false;
			} else if (CommonDataKinds.Identity.CONTENT_ITEM_TYPE.equals(mimeType)) {
				result = true;
			} else if (CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(mimeType)) {
				result = false;
			} else if (CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(mimeType)) {
				result = true;
			} else if (CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
				result = true;
			} else if (CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
				result = true;
			} else if (CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
				result = true;
			} else if (CommonDataKinds.Relation.CONTENT_ITEM_TYPE.equals(mimeType)) {
				result = false;
			} else if (CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE.equals(mimeType)) {
				result = false;
			} else if (CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
				result = false;
			} else if (CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Returns the contact id of the given phone rawContact, or null when it is not found.
	 */
	private Long getPhoneContactId(ContentResolver resolver, long rawContactId) {
		Cursor cursor = null;
		try {
			cursor = resolver.query(sRawContactsUri, new String[]{RawContacts.CONTACT_ID},
					RawContacts._ID + "=?", new String[]{String.valueOf(rawContactId)}, null);
			// A raw contact whose CONTACT_ID column is null also yields null.
			if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
				return cursor.getLong(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * Callers pass account types here. A type matches when it ends in ".sim", contains ".sim." or
	 * starts with "sim."; for example "x.sim" and "sim.x" match, "simx" does not, and null gives
	 * false.
	 */
	public boolean isContactsFromSIM(String accountName) {
		return accountName != null && (accountName.endsWith(".sim") || accountName.contains(".sim.") || accountName.startsWith("sim."));
	}
	
	/**
	 * Queries compareUri for rows that equal backupValues on the description's compare columns,
	 * and returns true when there is no match. On a match it returns false, unless overWrite is
	 * set; in that case every matching row is deleted and true is returned, so the caller's insert
	 * replaces them.
	 */
	private boolean needInsert(ContentResolver resolver, Uri compareUri, ColumnsDescription columnsDescription, 
			ContentValues backupValues, boolean overWrite) {
		String where = getWhereString(columnsDescription.getCompareColumns(), backupValues);
		String[] args = getColumnsWhereArgs(columnsDescription.getCompareColumns(), backupValues);
		Cursor cursor = null;
		try {
			cursor = resolver.query(compareUri, columnsDescription.getCompareColumns(), where, args, null);
			// existed the same thing.
			if (cursor != null && cursor.getCount() > 0) {
				// keep the existing data unless over-writing
				if (!overWrite) {
					return false;
				} else {
					// just need delete those old existed data when overWrite choosen
					resolver.delete(compareUri, where, args);
					return true;
				}
			} else {
				return true;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Null and empty account types count as restorable, so contacts and groups without an account
	 * are not filtered out; any other type must be a key of the white list, compared by exact
	 * string equality.
	 */
	public static boolean isAccountTypeNeedSync(String accountType) {
		return TextUtils.isEmpty(accountType) || sAccountTypeWhiteList.containsKey(accountType); 
	}
	
	/**
	 * Account types whose contacts and groups are restored.
	 */
	private static HashMap<String, String> initAccountTypeWhiteList() {
		// Twelve entries; only the keys take part in matching.
		HashMap<String, String> accountTypeWhiteList = new HashMap<String, String>();
		accountTypeWhiteList.put("com.sonyericsson.localcontacts", "Phone contacts");
		accountTypeWhiteList.put("vnd.sec.contact.phone", "vnd.sec.contact.phone");
		accountTypeWhiteList.put("vnd.sec.contact.sim", "primary.sim.account_name");
		accountTypeWhiteList.put("Local Phone Account", "Phone");
		accountTypeWhiteList.put("com.htc.android.pcsc", "pcsc");
		accountTypeWhiteList.put("com.android.huawei.phone", "Phone");
		accountTypeWhiteList.put("com.android.huawei.sim", "SIM");
		accountTypeWhiteList.put("com.motorola.contacts.preloaded", "Verizon Wireless");
		accountTypeWhiteList.put("com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_TYPE", "Motorola");
		accountTypeWhiteList.put("com.motorola.android.buacontactadapter", "Phone");
		accountTypeWhiteList.put("com.lge.sync", "Phone");
		accountTypeWhiteList.put("com.android.contacts.sim", "SIM");
		return accountTypeWhiteList;
	}
	
	/**
	 * It aims at save all the info of a same rawContact at one time.
	 */
	private class RawContactsDataInfo {
		private long mRawContactId;	// can be modified, use setRawContactId() to update the data list as well.
		/**
		 * The backup rawContacts meta row; while it is null, getAccountType returns null.
		 */
		private ContentValues mRawContactContentValues;
		/**
		 * Data rows of this raw contact. getAllContentValues and getContentValuesByMimeType hand
		 * out the same ContentValues objects, so changes made through them change the stored rows.
		 */
		private List<ContentValues> mDataContentValuesList;
		
		/**
		 * put all the data keeping the same rawContactId into this instance.
		 * @param rawContactId
		 */
		public RawContactsDataInfo(long rawContactId) {
			mRawContactId = rawContactId;
			mDataContentValuesList = new ArrayList<ContentValues>();
		}
		/**
		 * set the new rawContactId to transfer info from source to target
		 * @param rawContactId
		 */
		public void setRawContactId(long rawContactId) {
			// Non-positive ids are ignored, leaving the id and the rows unchanged. Otherwise the
			// id is written into every data row and, if present, into the meta row's _ID, keeping
			// all three in step.
			if (rawContactId > 0) {
				mRawContactId = rawContactId;
				Iterator<ContentValues> iter = mDataContentValuesList.iterator();
				while (iter.hasNext()) {
					iter.next().put(ContactsContract.Data.RAW_CONTACT_ID, Long.valueOf(rawContactId));
				}
				if (mRawContactContentValues != null) {
					mRawContactContentValues.put(ContactsContract.RawContacts._ID, Long.valueOf(rawContactId));
				}
			}
		}
		public long getRawContactId() {
			return mRawContactId;
		}
		public String getAccountType() {
			return mRawContactContentValues == null ? null : mRawContactContentValues.getAsString(ContactsContract.RawContacts.ACCOUNT_TYPE);
		}
		public void setRawContactValues(ContentValues values) {
			mRawContactContentValues = values;
		}
		public ContentValues getRawContentValues() {
			return mRawContactContentValues;
		}
		public void addContentValues(ContentValues values) {
			if (values != null) {
				mDataContentValuesList.add(values);
			}
		}
		/**
		 * Appends the list's objects themselves, so later changes to them show up here too.
		 */
		public void addContentValues(List<ContentValues> valuesList) {
			if (valuesList != null && !valuesList.isEmpty()) {
				Iterator<ContentValues> iter = valuesList.iterator();
				while (iter.hasNext()) {
					mDataContentValuesList.add(iter.next());
				}
			}
		}
		/**
		 * Returns a new list holding the stored objects of that type, or null when the requested
		 * type is null or empty.
		 */
		public List<ContentValues> getContentValuesByMimeType(String mimetype) {
			if (mimetype != null && mimetype.length() > 0) {
				List<ContentValues> resultList = new ArrayList<ContentValues>();
				Iterator<ContentValues> iter = mDataContentValuesList.iterator();
				while (iter.hasNext()) {
					ContentValues values = iter.next();
					if (values.getAsString(Data.MIMETYPE).equals(mimetype)) {
						resultList.add(values);
					}
				}
				return resultList;
			}
			return null;
		}
		public List<ContentValues> getAllContentValues() {
			return mDataContentValuesList;
		}
	}

}
