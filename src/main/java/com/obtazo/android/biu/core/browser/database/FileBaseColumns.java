/*
 * Column names shared by both tables: _ID from BaseColumns, plus CloudId.
 */
package com.obtazo.android.biu.core.browser.database;

import android.provider.BaseColumns;

public abstract class FileBaseColumns implements BaseColumns {
    
    public static final String CLOUD_ID = "CloudId";
}
