/*
 * Database variant of BIUException whose constructors mirror the base ones and add one taking an
 * Android SQLException. That constructor always uses error code 304 and picks the detailed code by
 * testing the exception's class against the SQLite exception family. The exception's text becomes
 * the description.
 */
package com.obtazo.android.biu.common.exception;

import android.database.SQLException;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteAccessPermException;
import android.database.sqlite.SQLiteBindOrColumnIndexOutOfRangeException;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteDatatypeMismatchException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteMisuseException;
import android.database.sqlite.SQLiteOutOfMemoryException;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;
import android.database.sqlite.SQLiteTableLockedException;

import org.json.JSONException;

public class DatabaseException extends BIUException {

	private static final long serialVersionUID = -5938017502581740624L;

	public DatabaseException() {
		super();
	}

	public DatabaseException(int errorCode, int detailedErrorCode) {
		super(errorCode, detailedErrorCode);
	}

	public DatabaseException(int errorCode, int detailedErrorCode, String description) {
		super(errorCode, detailedErrorCode, description);
	}

	public DatabaseException(int errorCode) {
		super(errorCode);
	}

	public DatabaseException(JSONException error) {
		super(error);
	}

	public DatabaseException(SQLException e) {
		// For example, a SQLiteDiskIOException becomes error 304 with detailed code 30010.
		super(304, getDetailErrorCodeFromSQLiteException(e), e.toString());
	}
	
	// Subclasses are checked before their base classes
	protected static int getDetailErrorCodeFromSQLiteException(SQLException e) {
		// Each test returns at its first match; since the specific classes extend SQLiteException,
		// moving the SQLiteException test above them would give all of them 30000.
		if(e instanceof SQLiteAbortException) {
			return 30001;
		} else if(e instanceof SQLiteAccessPermException) {
			return 30002;
		} else if(e instanceof SQLiteBindOrColumnIndexOutOfRangeException) {
			return 30003;
		} else if(e instanceof SQLiteBlobTooBigException) {
			return 30004;
		} else if(e instanceof SQLiteCantOpenDatabaseException) {
			return 30005;
		} else if(e instanceof SQLiteConstraintException) {
			return 30006;
		} else if(e instanceof SQLiteDatabaseCorruptException) {
			return 30007;
		} else if(e instanceof SQLiteDatabaseLockedException) {
			return 30008;
		} else if(e instanceof SQLiteDatatypeMismatchException) {
			return 30009;
		} else if(e instanceof SQLiteDiskIOException) {
			return 30010;
		} else if(e instanceof SQLiteDoneException) {
			return 30011;
		} else if(e instanceof SQLiteFullException) {
			return 30012;
		} else if(e instanceof SQLiteMisuseException) {
			return 30013;
		} else if(e instanceof SQLiteOutOfMemoryException) {
			return 30014;
		} else if(e instanceof SQLiteReadOnlyDatabaseException) {
			return 30015;
		} else if(e instanceof SQLiteTableLockedException) {
			return 30016;
		} else if(e instanceof SQLiteException) {
			// A plain SQLiteException, and any SQLiteException subclass without a test of its own,
			// lands here.
			return 30000;			
		} else if(e instanceof SQLException) {
			// Reached by a SQLException outside the SQLite family, which works because
			// SQLiteException extends SQLException and was tested first.
			return 30099;
		}
		// Only a null argument gets here, since instanceof is false for null and any non-null
		// SQLException matches the previous test.
		return 30000;
	}
}
