package com.obtazo.android.biu.ui.backup.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obtazo.android.biu.BIUApplication;

/**
 * Base of the app's titled screens: an AppCompatActivity that keeps the application object in
 * mApplication for its subclasses (settings, QR intent, state models).
 */
public abstract class ActivityBase extends AppCompatActivity {
	protected BIUApplication mApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so fragments restored there can already reach it.
		mApplication = (BIUApplication) getApplication();
		super.onCreate(savedInstanceState);
	}
}
