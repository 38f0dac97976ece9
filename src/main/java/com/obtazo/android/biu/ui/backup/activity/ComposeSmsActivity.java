/*
 * An empty activity with no behaviour beyond the platform Activity.
 */
package com.obtazo.android.biu.ui.backup.activity;

import android.app.Activity;

public class ComposeSmsActivity extends Activity {
}
