/*
 * Keeps backup bookkeeping in one database file. A backup table holds one row per backup run with
 * device details, a shared counters table holds per-handler counts, and each source type gets its
 * own files_ and handler_ table. The constructor creates any missing tables, so every later read
 * or write can assume they exist. The store methods turn the nested record classes into
 * ContentValues and pass them to replace. The readers return the newest successful row, every
 * indexed file keyed by path, or row and size totals. Apart from the backup table, each table's
 * _id column holds the record's backupID value rather than a generated key.
 */
package com.obtazo.android.biu.core.backupcore.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.Settings;

import com.obtazo.android.biu.common.HardwareUtils;
import com.obtazo.android.biu.common.exception.DatabaseException;
import com.obtazo.android.biu.core.backupcore.jobrunner.CountInfo;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationState;
import com.obtazo.android.biu.encryption.BIUEncryptionService;
import com.obtazo.android.biu.ui.backup.model.SourceType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * 封装了备份信息数据库的操作
 *
 * 该数据库分为两个部分：作为文件信息索引的files表，和作为备份状态信息存储的其他所有表
 *
 * 1. 作为索引的files表，实现了对files表的新增与获取方法，用于对备份文件的索引
 * 2. 作为备份状态信息存储的其他所有表，实现了对其创建、新增、更新和获取的方法
 *
 */
public class BackupInfoDB extends AbstractBaseDB {

	/**
	 * One row of a files_ table. backupID is written to and read from the _id column. The table's
	 * key is targetID plus filePath, so backupID does not make a row unique.
	 */
	public static class FileInfo {
		 /*
		  * 本备份文件属SOURCE_TYPE的哪次备份
		  */
		public long backupID;
		
		/*
		 * 本备份文件在SOURCE_TYPE中的代表意义
		 */
		public long targetID;
		
		/*
		 * 本备份文件在BS中的路径
		 */
		public String filePath;
		
		/*
		 * 本备份文件的备份时间
		 */
		public long backupDate;
		
		/*
		 * 本备份文件的修改时间
		 */
		public long fileDate;
				
		/*
		 * 本备份文件在BS中的大小
		 */
		public long fileLength;
							
		/*
		 * 本备份文件在BS中的checksum
		 */
		public String fileCS;   // checksum
	}
	
	/**
	 * Column names for the files_ tables. The _ID name inherited from BaseColumns is the column
	 * that carries FileInfo.backupID.
	 */
	private static class FileColumns implements BaseColumns {
		static final String COLUMN_BACKUP_DATE = "backupDate";
		static final String COLUMN_TARGET_ID = "targetID";
		static final String COLUMN_FILE_PATH = "filePath";
		static final String COLUMN_FILE_DATE = "fileDate";
		static final String COLUMN_FILE_LENGTH = "fileLength";
		static final String COLUMN_FILE_CHECKSUM = "fileCS";
	}
	
	/**
	 * One row of the backup table. backupID mirrors the autoincrement _id, and the remaining
	 * fields describe the run and the device that produced it.
	 */
	public static class BackupInfo {
		public long backupID;
		public String backupTargetURI;
		public long backupDate;
		public String backupStatus;
		
		public String title;
		public String manufacturer;
		public String board;
		public String device;
		public String model;
		public String product;
		public int SDKversion;
		public String androidID;
		public String user;
		public long userSerial;
		public int enc;
		
		/**
		 * Reads the mode from the shared encryption service instance, so it reflects whatever mode
		 * that service holds at call time.
		 */
		public static  int getEncryptionMethod(Context context) {
			return BIUEncryptionService.getInstance().getEncryptionMode();
		}
		
        /**
         * Builds the starting record for a new run. Device fields come from Build, the id from
         * system settings, plus the user serial and the current encryption mode. title, user,
         * backupTargetURI and backupDate keep Java defaults (null or 0) until the caller fills
         * them in.
         */
        public static BackupInfo getDefaultInfo(Context context) {
        	BackupInfo backupInfo = new BackupInfo();
        	// -1 fails the backupID > 0 test in storeBackupStatus, so no _id is sent and the
        	// table's autoincrement assigns one.
        	backupInfo.backupID = -1;
        	backupInfo.backupStatus = OperationState.STATUS_START.getDescription();
        	backupInfo.manufacturer = Build.MANUFACTURER;
        	backupInfo.board = Build.BOARD;
        	backupInfo.device = Build.DEVICE;
        	backupInfo.model = Build.MODEL;
        	backupInfo.product = Build.PRODUCT;
        	backupInfo.SDKversion = Build.VERSION.SDK_INT;
        	backupInfo.androidID = Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);
        	backupInfo.userSerial = HardwareUtils.getUserSerial(context);
        	backupInfo.enc = getEncryptionMethod(context);
			return backupInfo;
        }
	}
	
	/**
	 * Column names for the backup table. The SDK level is stored under the column name SDK, not
	 * SDKversion.
	 */
	private static class BackupColumns implements BaseColumns {
		final static String COLUMN_URI = "backupTargetURI";
		final static String COLUMN_BACKUP_DATE = "backupDate";
		final static String COLUMN_STATUS = "backupStatus";
		final static String COLUMN_TITLE = "title";
		final static String COLUMN_MANUFACTURER = "manufacturer";
		final static String COLUMN_BOARD = "board";
		final static String COLUMN_DEVICE = "device";
		final static String COLUMN_MODEL = "model";
		final static String COLUMN_PRODUCT = "product";
		final static String COLUMN_SDK_VERSION = "SDK";
		final static String COLUMN_ANDROID_ID = "ANDROID_ID";
		final static String COLUMN_USER = "user";
		final static String COLUMN_USER_SERIAL = "userSerial";
		final static String COLUMN_ENCRYPTION = "enc";
	}
		
	private static final String TABLE_BACKUP = "backup";
	
	/**
	 * One row of a handler_ table. Its key is _id plus backupHandlerID, so each backup id holds
	 * one row per handler.
	 */
	public static class HandlerInfo {
		public long backupID;
		public String backupHandlerID;
		public String backupStatus;
		public String relativePath;
		public long backupDate;
	}
	
	private static class HandlerColumns implements BaseColumns {
		final static String COLUMN_HANDLERID = "backupHandlerID";
		final static String COLUMN_STATUS = "backupStatus";
		final static String COLUMN_RELATIVE_PATH = "relativePath";
		final static String COLUMN_BACKUP_DATE = "backupDate";
	}
	
	private static final String TABLE_HANDLER = "handler";
	
	/**
	 * One row of the shared counters table, keyed by backupID (stored as _id), backupHandlerID and
	 * type together.
	 */
	public static class CounterInfo {
		public long backupID;
		public String backupHandlerID;
		public String type;
		public long counter;
		public long fileSize;
	}
    
	private static class CountersColumns implements BaseColumns {
		static final String COLUMN_HANDLERID = "backupHandlerID";
		static final String COLUMN_TYPE = "type";
		static final String COLUMN_COUNTER = "counter";
		static final String COLUMN_FILESIZE = "fileSize";		
	}
	
	private static final String TABLE_COUNTERS = "counters";
    
	private static final String TABLE_FILES = "files";
	
	/**
	 * Creates the backup and counters tables first, then a files_ and a handler_ table for each of
	 * the seven source types listed. Only these seven types get tables here.
	 */
	public BackupInfoDB(File databaseFile) throws DatabaseException {
		super(databaseFile);
		ensureBackupTableExists();
		ensureCountersTableExists();
		
		ensureFilesTableExists(SourceType.Contact);
		ensureFilesTableExists(SourceType.CallLog);
		ensureFilesTableExists(SourceType.Message);
		ensureFilesTableExists(SourceType.SystemSetting);
		ensureFilesTableExists(SourceType.Photo);
		ensureFilesTableExists(SourceType.Music);
		ensureFilesTableExists(SourceType.Video);
		
		ensureHandlerTableExists(SourceType.Contact);
		ensureHandlerTableExists(SourceType.CallLog);
		ensureHandlerTableExists(SourceType.Message);
		ensureHandlerTableExists(SourceType.SystemSetting);
		ensureHandlerTableExists(SourceType.Photo);
		ensureHandlerTableExists(SourceType.Music);
		ensureHandlerTableExists(SourceType.Video);		
	}
	
	/**
	 * Reads every row of the type's files_ table into a map keyed by filePath. A null type returns
	 * an empty map without querying. Because the table key also includes targetID, two rows can
	 * share a path. When that happens, the row read later overwrites the earlier one in the map.
	 */
	public Map<String, BackupInfoDB.FileInfo> getBackupedFileInfos(SourceType type) throws DatabaseException {
		Map<String, BackupInfoDB.FileInfo> fileMap = new HashMap<String, BackupInfoDB.FileInfo>();
		if (type != null) {
			Cursor cursor = null;
			try {
				cursor = query(getFilesTableName(type), null, null, null, null, null, null);
				
				// The do-while reads the first row before testing moveToNext, so an empty cursor
				// has to be ruled out beforehand.
				if ((cursor != null) && (cursor.getCount() > 0)) {
					cursor.moveToFirst();
					
					do {
						BackupInfoDB.FileInfo fileInfo = new BackupInfoDB.FileInfo();
						
						fileInfo.targetID = cursor.getLong(cursor.getColumnIndex(FileColumns.COLUMN_TARGET_ID));
						// The _id column holds the backup id that the row was stored with.
						fileInfo.backupID = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
						fileInfo.filePath = cursor.getString(cursor.getColumnIndex(FileColumns.COLUMN_FILE_PATH));
						fileInfo.backupDate = cursor.getLong(cursor.getColumnIndex(FileColumns.COLUMN_BACKUP_DATE));
						fileInfo.fileDate = cursor.getLong(cursor.getColumnIndex(FileColumns.COLUMN_FILE_DATE));
						fileInfo.fileLength = cursor.getLong(cursor.getColumnIndex(FileColumns.COLUMN_FILE_LENGTH));
						fileInfo.fileCS = cursor.getString(cursor.getColumnIndex(FileColumns.COLUMN_FILE_CHECKSUM));
						fileMap.put(fileInfo.filePath, fileInfo);
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return fileMap;
	}
		
	/**
	 * Picks among rows whose status equals the success description, ordered by _id descending. The
	 * highest id therefore wins, not the latest backupDate. Returns null when no run has
	 * succeeded.
	 */
	public BackupInfoDB.BackupInfo getLastSuccessfulBackupInfo() throws DatabaseException {		
		BackupInfoDB.BackupInfo backupInfo = null;
		Cursor cursor = null;
		try {
			cursor = query(TABLE_BACKUP, 
						   null,
						   BackupColumns.COLUMN_STATUS + "=?", 
						   new String[] { OperationState.STATUS_SUCCESS.getDescription() }, 
						   null, null, BaseColumns._ID + " DESC");
						
			if ((cursor != null) && (cursor.moveToFirst())) {
				backupInfo = new BackupInfoDB.BackupInfo();
			
				backupInfo.backupID = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
				backupInfo.backupTargetURI = cursor.getString(cursor.getColumnIndex(BackupColumns.COLUMN_URI));
				backupInfo.backupDate = cursor.getLong(cursor.getColumnIndex(BackupColumns.COLUMN_BACKUP_DATE));
				backupInfo.backupStatus = cursor.getString(cursor.getColumnIndex(BackupColumns.COLUMN_STATUS));
				backupInfo.title = cursor.getString(cursor.getColumnIndex(BackupColumns.COLUMN_TITLE));
				backupInfo.manufacturer = cursor.getString(cursor.getColumnIndex(BackupColumns.COLUMN_MANUFACTURER));
				backupInfo.board = cursor.getString(cursor.getColumnIndex(BackupColumns.COLUMN_BOARD));
				backupInfo.device = cursor.getString(cursor.getColumnIndex(BackupColumns.COLUMN_DEVICE));
				backupInfo.model = cursor.getString(cursor.getColumnIndex(BackupColumns.COLUMN_MODEL));
				backupInfo.product = cursor.getString(cursor.getColumnIndex(BackupColumns.COLUMN_PRODUCT));
				backupInfo.SDKversion = cursor.getInt(cursor.getColumnIndex(BackupColumns.COLUMN_SDK_VERSION));
				backupInfo.androidID = cursor.getString(cursor.getColumnIndex(BackupColumns.COLUMN_ANDROID_ID));	
				// 旧的备份数据中可能没有user字段
				if (-1 != cursor.getColumnIndex(BackupColumns.COLUMN_USER)) {
					backupInfo.user = cursor.getString(cursor.getColumnIndex(BackupColumns.COLUMN_USER));	
				}
				backupInfo.userSerial= cursor.getLong(cursor.getColumnIndex(BackupColumns.COLUMN_USER_SERIAL));
				backupInfo.enc = cursor.getInt(cursor.getColumnIndex(BackupColumns.COLUMN_ENCRYPTION)); 
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return backupInfo;
	}
	
	/**
	 * Same selection as getLastSuccessfulBackupInfo, applied to the handler_ table of the given
	 * type. The returned backupID is read from that row's _id column.
	 */
	public BackupInfoDB.HandlerInfo getLastSuccessfulHandlerInfo(SourceType type) throws DatabaseException {
		HandlerInfo handlerInfo = null;
		Cursor cursor = null;
		try {
			cursor = query(getHandlerTableName(type), 
					   null,
					   HandlerColumns.COLUMN_STATUS + "=?", 
					   new String[] { OperationState.STATUS_SUCCESS.getDescription() }, 
					   null, null, BaseColumns._ID + " DESC");
		
			if ((cursor != null) && (cursor.moveToFirst())) {
				handlerInfo = new HandlerInfo();

				handlerInfo.backupID = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
				handlerInfo.backupHandlerID = cursor.getString(cursor.getColumnIndex(HandlerColumns.COLUMN_HANDLERID));
				handlerInfo.backupStatus = cursor.getString(cursor.getColumnIndex(HandlerColumns.COLUMN_STATUS));				
				handlerInfo.relativePath = cursor.getString(cursor.getColumnIndex(HandlerColumns.COLUMN_RELATIVE_PATH));
				handlerInfo.backupDate = cursor.getLong(cursor.getColumnIndex(HandlerColumns.COLUMN_BACKUP_DATE));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return handlerInfo;
	}
	
	/**
	 * Creates the backup table if absent. AUTOINCREMENT makes SQLite hand out ids that grow with
	 * each row, so ordering by _id descending reads the most recently inserted run first.
	 */
	private void ensureBackupTableExists() throws DatabaseException {
		if (isExistingTable(TABLE_BACKUP) == false) {
			execSQL("CREATE TABLE " + TABLE_BACKUP + " (" +
					BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
					BackupColumns.COLUMN_URI + " STRING, " +
					BackupColumns.COLUMN_BACKUP_DATE + " INTEGER, " + 
					BackupColumns.COLUMN_STATUS + " STRING, " + 
					BackupColumns.COLUMN_TITLE + " STRING, " + 
					BackupColumns.COLUMN_MANUFACTURER + " STRING, " + 
					BackupColumns.COLUMN_BOARD + " STRING, " + 
					BackupColumns.COLUMN_DEVICE + " STRING, " + 
					BackupColumns.COLUMN_MODEL + " STRING, " + 
					BackupColumns.COLUMN_PRODUCT + " STRING, " + 
					BackupColumns.COLUMN_SDK_VERSION + " STRING, " +
					BackupColumns.COLUMN_ANDROID_ID + " STRING, " +
					BackupColumns.COLUMN_USER + " STRING, " +
					BackupColumns.COLUMN_USER_SERIAL + " STRING, " +
					BackupColumns.COLUMN_ENCRYPTION + " INTEGER" +
					");");
		}
	}
	
	/**
	 * Creates the counters table. It has no autoincrement, so every row needs an _id supplied by
	 * the caller, and the three-column key allows one row per backup, handler and type.
	 */
	private void ensureCountersTableExists() throws DatabaseException {
		if (isExistingTable(TABLE_COUNTERS) == false) {
			execSQL("CREATE TABLE " + TABLE_COUNTERS + " (" +
					BaseColumns._ID + " INTEGER NOT NULL," +
					CountersColumns.COLUMN_HANDLERID + " STRING NOT NULL," +
					CountersColumns.COLUMN_TYPE + " STRING NOT NULL," +
					CountersColumns.COLUMN_COUNTER + " INTEGER," +
					CountersColumns.COLUMN_FILESIZE + " INTEGER, " +
					" PRIMARY KEY (" + BaseColumns._ID + ", " +
									   CountersColumns.COLUMN_HANDLERID + " ," +
									   CountersColumns.COLUMN_TYPE + "));");
		}		
	}
	
	/**
	 * Checks first because CREATE TABLE on a name that already exists would fail. The same
	 * reasoning applies to the handler variant below.
	 */
	private void ensureFilesTableExists(SourceType type) throws DatabaseException {
		if (isExistingTable(getFilesTableName(type)) == false) {
			createFilesTable(getFilesTableName(type));
		}
	}
	
	private void ensureHandlerTableExists(SourceType type) throws DatabaseException {
		if (isExistingTable(getHandlerTableName(type)) == false) {
			createHandlerTable(getHandlerTableName(type));
		}
	}
	
	/**
	 * The key is targetID plus filePath, so the table holds at most one row per pair, whatever
	 * backup id each row carries.
	 */
	private void createFilesTable(String tableName) throws DatabaseException {
		execSQL("CREATE TABLE " + tableName + " (" +
				FileColumns.COLUMN_TARGET_ID + " INTEGER NOT NULL, " +
				BaseColumns._ID + " INTEGER NOT NULL, " +
				FileColumns.COLUMN_FILE_PATH + " STRING NOT NULL, " +
				FileColumns.COLUMN_BACKUP_DATE + " INTEGER, " + 
				FileColumns.COLUMN_FILE_DATE + " INTEGER, " + 
				FileColumns.COLUMN_FILE_LENGTH + " INTEGER, " +
				FileColumns.COLUMN_FILE_CHECKSUM + " STRING, " + 
				" PRIMARY KEY ( " + FileColumns.COLUMN_TARGET_ID + ", " +
									FileColumns.COLUMN_FILE_PATH + ")" +
				");");
	}
	
	/**
	 * The key is _id plus backupHandlerID, so the same handler id can recur under different backup
	 * ids.
	 */
	private void createHandlerTable(String tableName) throws DatabaseException {
		execSQL("CREATE TABLE " + tableName + " (" +
				BaseColumns._ID + " INTEGER NOT NULL," +
				HandlerColumns.COLUMN_HANDLERID + " STRING NOT NULL," +
				HandlerColumns.COLUMN_STATUS + " STRING," +
				HandlerColumns.COLUMN_RELATIVE_PATH + " STRING," +
				HandlerColumns.COLUMN_BACKUP_DATE + " INTEGER," +
				" PRIMARY KEY ( " +
					 BaseColumns._ID + ", " +
					 HandlerColumns.COLUMN_HANDLERID +  
				"));");
		 
	}
	
	/**
	 * The name is the prefix joined to the type's description by an underscore. A type described
	 * as X maps to files_X, and a null type yields null.
	 */
	private String getFilesTableName(SourceType type) {
		if (type != null) {
			return TABLE_FILES + "_" + type.getDescription();
		}
		return null;
	}
	
	private String getHandlerTableName(SourceType type) {
		if (type != null) {
			return TABLE_HANDLER + "_" + type.getDescription();
		}
		return null;
	}
	
	/**
	 * Writes every field of the run. _id is included only when backupID is positive: -1 from
	 * getDefaultInfo leaves it out so a new id is generated, while a positive id names an existing
	 * row. A null argument writes nothing and returns -1.
	 */
	public long storeBackupStatus(BackupInfoDB.BackupInfo backupInfo) throws DatabaseException {
		if (backupInfo != null) {			
			ContentValues values = new ContentValues();			
			if (backupInfo.backupID > 0) {
				values.put(BackupColumns._ID, backupInfo.backupID);
			}
			values.put(BackupColumns.COLUMN_URI, backupInfo.backupTargetURI);
			values.put(BackupColumns.COLUMN_BACKUP_DATE, backupInfo.backupDate);
			values.put(BackupColumns.COLUMN_STATUS, backupInfo.backupStatus);
			values.put(BackupColumns.COLUMN_TITLE, backupInfo.title);
			values.put(BackupColumns.COLUMN_MANUFACTURER, backupInfo.manufacturer);
			values.put(BackupColumns.COLUMN_BOARD, backupInfo.board);
			values.put(BackupColumns.COLUMN_DEVICE, backupInfo.device);
			values.put(BackupColumns.COLUMN_MODEL, backupInfo.model);
			values.put(BackupColumns.COLUMN_PRODUCT, backupInfo.product);
			values.put(BackupColumns.COLUMN_SDK_VERSION, backupInfo.SDKversion);
			values.put(BackupColumns.COLUMN_ANDROID_ID, backupInfo.androidID);
			
			values.put(BackupColumns.COLUMN_USER, backupInfo.user);
			values.put(BackupColumns.COLUMN_USER_SERIAL, backupInfo.userSerial);
			values.put(BackupColumns.COLUMN_ENCRYPTION, backupInfo.enc);
			
			// Stores replace's result back into the record as well as returning it, so calling
			// again with the same object sends that id as _id.
			return backupInfo.backupID = replace(TABLE_BACKUP, null, values);
		}
		return -1L;
	}
	
	/**
	 * Writes one handler row, using backupID as _id. If either argument is null, nothing is
	 * written and no error is raised.
	 */
	public void storeHandlerStatus(BackupInfoDB.HandlerInfo handlerInfo, SourceType type) throws DatabaseException {
		if ((handlerInfo != null) && (type != null)) {
			ContentValues values = new ContentValues();			
			values.put(HandlerColumns._ID, handlerInfo.backupID);
			values.put(HandlerColumns.COLUMN_HANDLERID, handlerInfo.backupHandlerID);
			values.put(HandlerColumns.COLUMN_STATUS, handlerInfo.backupStatus);
			values.put(HandlerColumns.COLUMN_RELATIVE_PATH, handlerInfo.relativePath);
			values.put(HandlerColumns.COLUMN_BACKUP_DATE, handlerInfo.backupDate);
	
			replace(getHandlerTableName(type), null, values);
		}	
	}
	
	/**
	 * Converts each FileInfo into its own ContentValues and hands the whole list to a single
	 * replace call. A null type or a null or empty list writes nothing. A null element throws
	 * NullPointerException before replace is reached.
	 */
	public void storeFilesStatus(List<BackupInfoDB.FileInfo> fileInfos, SourceType type) throws DatabaseException {		
		if ((type != null) && (fileInfos != null) && (!fileInfos.isEmpty())) {
			
			List<ContentValues> bulkValues = new ArrayList<ContentValues>();
			
			ContentValues values;
			Iterator<BackupInfoDB.FileInfo> infoIter = fileInfos.iterator();
			while (infoIter.hasNext()) {
				BackupInfoDB.FileInfo fileInfo = infoIter.next();
				values = new ContentValues();
				values.put(FileColumns.COLUMN_TARGET_ID, fileInfo.targetID);
				values.put(BaseColumns._ID, fileInfo.backupID);
				values.put(FileColumns.COLUMN_FILE_PATH, fileInfo.filePath);
				values.put(FileColumns.COLUMN_BACKUP_DATE, fileInfo.backupDate);
				values.put(FileColumns.COLUMN_FILE_DATE, fileInfo.fileDate);
				values.put(FileColumns.COLUMN_FILE_LENGTH, fileInfo.fileLength);
				values.put(FileColumns.COLUMN_FILE_CHECKSUM, fileInfo.fileCS);
				bulkValues.add(values);
			}
			
			replace(getFilesTableName(type), null, bulkValues);
		}
	}
	
	/**
	 * Writes one counters row keyed by backupID, handler id and type. A null argument is ignored.
	 */
	public void storeCounterStatus(BackupInfoDB.CounterInfo counters) throws DatabaseException {
		if (counters != null) {
			ContentValues values = new ContentValues();					 
			values.put(CountersColumns._ID, counters.backupID);

			values.put(CountersColumns.COLUMN_HANDLERID, counters.backupHandlerID);
			values.put(CountersColumns.COLUMN_TYPE, counters.type);
			values.put(CountersColumns.COLUMN_COUNTER, counters.counter);	
			values.put(CountersColumns.COLUMN_FILESIZE, counters.fileSize);	

			replace(TABLE_COUNTERS, null, values);
		}
	}
	
	/**
	 * Matches the handler-id column against the type's description and returns the row with the
	 * highest _id, or null if none matches. A null type throws NullPointerException at
	 * getDescription.
	 */
	@Deprecated
    public BackupInfoDB.CounterInfo getCounterInfo(SourceType type) throws DatabaseException {
    	BackupInfoDB.CounterInfo counterInfo  = null;
    	Cursor cursor = null;
        try {
	        cursor = query(TABLE_COUNTERS, 
	        					 null,
	        					 CountersColumns.COLUMN_HANDLERID + "=?", 
	        					 new String[] { type.getDescription() }, 
	        					 null, null, BaseColumns._ID + " DESC");	        
	        	
	    	if ((cursor != null) && (cursor.getCount() > 0)) {
					
				counterInfo = new CounterInfo();
				
				cursor.moveToFirst();

				counterInfo.backupID = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
				counterInfo.backupHandlerID = cursor.getString(cursor.getColumnIndex(CountersColumns.COLUMN_HANDLERID));
				counterInfo.type = cursor.getString(cursor.getColumnIndex(CountersColumns.COLUMN_TYPE));
				counterInfo.counter = cursor.getLong(cursor.getColumnIndex(CountersColumns.COLUMN_COUNTER));
				counterInfo.fileSize = cursor.getLong(cursor.getColumnIndex(CountersColumns.COLUMN_FILESIZE));				
			}
        } finally {
			if (cursor != null) {
				cursor.close();
			}
		}
        
		return counterInfo;	        
	}
	
	/**
	 * Counts the rows of the type's files_ table, then sums fileLength only when the count is
	 * positive. An empty table therefore leaves the size at CountInfo's default. Example: three
	 * rows of length 10, 20 and 5 give a count of 3 and a size of 35.
	 */
	public CountInfo countFiles(SourceType type) throws DatabaseException {
		CountInfo countInfo = new CountInfo();
		Cursor cursor = null;
		try {
			cursor = rawQuery("SELECT count(*) FROM " + getFilesTableName(type), null);
			
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					countInfo.mTotalFileCount = cursor.getInt(0);
					// Closes the first cursor here because the variable is reused for the sum
					// query; the finally block then closes whichever cursor it holds last.
					cursor.close();
				}
			}
			
			if (countInfo.mTotalFileCount > 0) {
				cursor = rawQuery("SELECT sum(fileLength) FROM " + getFilesTableName(type), null);
				if (cursor != null && cursor.moveToFirst()) {
					countInfo.mTotalFileSize = cursor.getLong(0);
				}
			}
			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return countInfo;
	}
}
