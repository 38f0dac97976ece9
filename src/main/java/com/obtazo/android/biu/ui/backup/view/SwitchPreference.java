package com.obtazo.android.biu.ui.backup.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * On/off row of the settings list. A row with a click listener opens its detail screen when
 * tapped, and its switch alone turns the setting on or off (through the change listener); a row
 * without one turns the setting on or off when tapped anywhere.
 */
public class SwitchPreference extends android.preference.SwitchPreference {

	public SwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onClick() {
		if (getOnPreferenceClickListener() == null) {
			super.onClick();
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		View frame = view.findViewById(android.R.id.widget_frame);
		if (getOnPreferenceClickListener() != null && frame instanceof ViewGroup && ((ViewGroup) frame).getChildCount() > 0) {
			((ViewGroup) frame).getChildAt(0).setClickable(true);
		}
	}
}
