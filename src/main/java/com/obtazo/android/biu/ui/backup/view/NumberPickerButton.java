package com.obtazo.android.biu.ui.backup.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Arrow button of a picker (the increment and decrement buttons of AmPmPicker), declared in its
 * layout.
 */
public class NumberPickerButton extends ImageButton {

	public NumberPickerButton(Context context) {
		super(context);
	}

	public NumberPickerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
