package com.obtazo.android.biu.ui.backup.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view that shows text with web links; its owner sets the linked text and a link movement
 * method.
 */
public class UrlTextView extends TextView {

	public UrlTextView(Context context) {
		super(context);
	}

	public UrlTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
