/*
 * Supplies the dialog for DialogMessageActivity after a failed restore: a warning title and
 * message with one OK button, which dismisses the dialog and asks to hand the default SMS role
 * back to the previous app.
 */
package com.obtazo.android.biu.ui.backup.activity.RestoreDialogActivity;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.ui.backup.view.Dialog;

public class BIUToDefaultSMSAppWhenFailedActivity extends DialogMessageActivity {

	@Override
	public void setDialogContent(final Dialog dialog) {
		if(dialog == null){
			return;
		}
		// Not cancelable, so OK is the only way out.
		dialog.setCancelable(false);
		View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_sms, null);
		
		((TextView)dialogView.findViewById(R.id.title)).setText(R.string.warning_title);
		((TextView)dialogView.findViewById(R.id.msg)).setText(R.string.switch_to_default_when_failed_alert);
		
		dialog.setView(dialogView);
		dialog.setOkButton(this.getString(R.string.ok), new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				startReturnToDefaultSmsAppActivityForResult();
				
			}
		});
	}

}
