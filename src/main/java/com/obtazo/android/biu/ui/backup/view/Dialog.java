/*
 * Shows a dialog with its own layout: an optional body view and up to two buttons, configured by
 * setters before the dialog is shown. onCreate reads the stored values once, so setters called
 * after creation do not change what is on screen. A button whose text is null is hidden, and the
 * divider is hidden with it.
 */
package com.obtazo.android.biu.ui.backup.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtazo.android.biu.R;

public class Dialog extends android.app.Dialog  {
	private View.OnClickListener mOkClick;
	private String mOkText;
	private View.OnClickListener mCancelClick;
	private String mCancelText;
	private View mView;

	public Dialog(Context context) {
		this(context,R.style.DialogStyle);
	}

	public Dialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog);
		// Touching outside does not dismiss the dialog, so it closes only through its buttons or
		// back.
		setCanceledOnTouchOutside(false);

		LinearLayout layout_widget=(LinearLayout) findViewById(R.id.layout_widget);
		if(null!=mView){
			layout_widget.addView(mView);
		}

		Button btn;
		TextView tv=(TextView) findViewById(R.id.devide_line);
		btn=(Button) findViewById(R.id.ok);
		if(null!=mOkText){
			btn.setText(mOkText);
		}else{
			// The shared divider goes whenever either button is missing, so it shows only when
			// both buttons have text.
			btn.setVisibility(View.GONE);
			tv.setVisibility(View.GONE);
		}

		if(null!=mOkClick){
			btn.setOnClickListener(mOkClick);
		}

		btn=(Button) findViewById(R.id.cancel);
		if(null!=mCancelText){
			btn.setText(mCancelText);
		}else{
			btn.setVisibility(View.GONE);
			tv.setVisibility(View.GONE);
		}

		if(null!=mCancelClick){
			btn.setOnClickListener(mCancelClick);
		}
	}

	public void setView(View view) {
		mView = view;
	}

	/**
	 * Both setMessage overloads inflate the standard message layout and make it the body view,
	 * replacing any view set earlier.
	 */
	public void setMessage(int mid) {
		View view = getLayoutInflater().inflate(R.layout.dialog_message, null);
		TextView message =(TextView) view.findViewById(R.id.message);
		message.setText(getContext().getText(mid));
		setView(view);
	}

	public void setMessage(String msg) {
		View view = getLayoutInflater().inflate(R.layout.dialog_message, null);
		TextView message=(TextView) view.findViewById(R.id.message);
		message.setText(msg);
		setView(view);
	}

	public void setOkButton(String text, View.OnClickListener click) {
		mOkText = text;
		mOkClick = click;
	}

	public void setCancelButton(String text, View.OnClickListener click) {
		mCancelText = text;
		mCancelClick = click;
	}
}
