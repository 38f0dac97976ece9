/*
 * Builds the whole picker in its constructor and keeps the shown hour in step with a 24-hour value
 * through setCurrentHour and getCurrentHour. In 12-hour mode the half of the day lives in mIsAm,
 * which three paths update: setCurrentHour, the AM/PM picker's listener and the hour picker's step
 * between 11 and 12. The AM/PM picker must exist before the first setCurrentHour call, since that
 * call also updates it. setEnabled passes the state on to all three pickers.
 */
package com.obtazo.android.biu.ui.backup.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * Time of day picker made of an hour and a minute NumberPicker and an AmPmPicker. Hours are set
 * and read in 24-hour form (0..23); the hour picker shows 1..12 with the AM/PM picker beside it,
 * or 0..23 without it when the device uses the 24-hour clock.
 */
public class TimePicker extends LinearLayout {

	/**
	 * Pads to two digits in the default locale, e.g. 5 becomes "05".
	 */
	private static final NumberPicker.Formatter TWO_DIGITS = new NumberPicker.Formatter() {
		@Override
		public String format(int value) {
			return String.format(Locale.getDefault(), "%02d", value);
		}
	};

	private final boolean mIs24Hour;
	private final NumberPicker mHourPicker;
	private final NumberPicker mMinutePicker;
	private final AmPmPicker mAmPmPicker;
	/**
	 * True for hours 0..11; only read in 12-hour mode, where getCurrentHour adds 12 when it is
	 * false.
	 */
	private boolean mIsAm;

	public TimePicker(Context context) {
		this(context, null);
	}

	public TimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);
		mIs24Hour = DateFormat.is24HourFormat(context);

		mHourPicker = new NumberPicker(context);
		mHourPicker.setMinValue(mIs24Hour ? 0 : 1);
		mHourPicker.setMaxValue(mIs24Hour ? 23 : 12);
		if (mIs24Hour) {
			mHourPicker.setFormatter(TWO_DIGITS);
		}
		mHourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Stepping between 11 and 12 passes noon or midnight.
				if (!mIs24Hour && ((oldVal == 11 && newVal == 12) || (oldVal == 12 && newVal == 11))) {
					// Flipping the half keeps the result continuous: from 11 AM (hour 11) a step
					// up shows 12 with mIsAm false, which getCurrentHour reads as 12 % 12 + 12 =
					// 12, noon.
					mIsAm = !mIsAm;
					mAmPmPicker.setAmPm(mIsAm);
				}
			}
		});
		addView(mHourPicker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		TextView separator = new TextView(context);
		separator.setText(":");
		addView(separator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mMinutePicker = new NumberPicker(context);
		mMinutePicker.setMinValue(0);
		mMinutePicker.setMaxValue(59);
		mMinutePicker.setFormatter(TWO_DIGITS);
		addView(mMinutePicker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mAmPmPicker = new AmPmPicker(context);
		// Index 0 holds the locale's AM text and index 1 the PM text.
		String[] amPm = new DateFormatSymbols().getAmPmStrings();
		mAmPmPicker.setAmPmText(amPm[0], amPm[1]);
		mAmPmPicker.setOnAmPmListener(new AmPmPicker.AmPmListener() {
			@Override
			public void OnAmPmChanged(boolean bIsAm) {
				// A tap on the AM/PM picker changes only the half, not the shown hour.
				mIsAm = bIsAm;
			}
		});
		if (mIs24Hour) {
			// Hidden but still added, so mAmPmPicker is never left without a parent.
			mAmPmPicker.setVisibility(GONE);
		}
		addView(mAmPmPicker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// Runs last because setCurrentHour needs the hour and AM/PM pickers already built.
		Calendar now = Calendar.getInstance();
		setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
		setCurrentMinute(now.get(Calendar.MINUTE));
	}

	/**
	 * @param hour the hour of the day, 0..23
	 */
	public void setCurrentHour(int hour) {
		if (mIs24Hour) {
			mHourPicker.setValue(hour);
			return;
		}
		// Hour 0 shows 12 AM, hour 12 shows 12 PM and hour 13 shows 1 PM.
		mIsAm = hour < 12;
		mAmPmPicker.setAmPm(mIsAm);
		mHourPicker.setValue(hour % 12 == 0 ? 12 : hour % 12);
	}

	/**
	 * @return the hour of the day, 0..23
	 */
	public Integer getCurrentHour() {
		int hour = mHourPicker.getValue();
		if (mIs24Hour) {
			return hour;
		}
		// Shown 12 maps to 0 before the half is added: 12 AM gives 0, 12 PM gives 12, 7 PM gives
		// 19.
		return hour % 12 + (mIsAm ? 0 : 12);
	}

	public void setCurrentMinute(int minute) {
		mMinutePicker.setValue(minute);
	}

	public Integer getCurrentMinute() {
		return mMinutePicker.getValue();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		mHourPicker.setEnabled(enabled);
		mMinutePicker.setEnabled(enabled);
		mAmPmPicker.setEnabled(enabled);
	}
}
