/*
 * Flips an AM/PM value with either of two buttons and shows the matching label in a read-only text
 * field. A click toggles the flag, refreshes the label and tells the registered listener. setAmPm
 * refreshes the label without telling the listener, so the owner can set the value in code
 * quietly.
 */
package com.obtazo.android.biu.ui.backup.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obtazo.android.biu.R;

public class AmPmPicker extends LinearLayout implements View.OnClickListener{

	public interface AmPmListener {
		void OnAmPmChanged(boolean bIsAm);
	}

	private NumberPickerButton mIncrementButton;
	private NumberPickerButton mDecrementButton;
	private final EditText mText;

	private String mAmText;
	private String mPmText;
	private boolean isAm=false;
	
	private AmPmListener mListener;

	public AmPmPicker(Context context) {
		this(context, null);
	}

	public AmPmPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.ampm_picker, this, true);

		mIncrementButton = (NumberPickerButton) findViewById(R.id.increment);
		mIncrementButton.setOnClickListener(this);
		mDecrementButton = (NumberPickerButton) findViewById(R.id.decrement);
		mDecrementButton.setOnClickListener(this);

		mText = (EditText) findViewById(R.id.timepicker_input);
		// The text field only displays the label; the buttons are the only way to change the
		// value.
		mText.setEnabled(false);

		if (!isEnabled()) {
			setEnabled(false);
		}

		onAmpmChanged();
	}
	
	/**
	 * Only stores the labels, so the field shows them after the next setAmPm call or click.
	 */
	void setAmPmText(String am,String pm) {
		mAmText=am;
		mPmText=pm;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		mIncrementButton.setEnabled(enabled);
		mDecrementButton.setEnabled(enabled);
		mText.setEnabled(enabled);
	}

	/**
	 * Shows the AM label when isAm is true, otherwise the PM label, which is the initial state.
	 */
	void onAmpmChanged() {
		mText.setText(isAm ? mAmText : mPmText);
		isEnabled();
	}
	
	void fireAmpmChanged() {
		onAmpmChanged();
		if (null != mListener) {
			mListener.OnAmPmChanged(isAm);
		}
	}

	public void setOnAmPmListener(AmPmListener listener) {
		mListener=listener;
	}

	public void setAmPm(boolean isAm) {
		this.isAm=isAm;
		onAmpmChanged();
	}

	@Override
	public void onClick(View c) {
		switch (c.getId()) {
		case R.id.increment:
			setAmPm(!isAm);
			fireAmpmChanged();
			break;
		case R.id.decrement:
			setAmPm(!isAm);
			fireAmpmChanged();
			break;
		}
	}
}
