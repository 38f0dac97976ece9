package com.obtazo.android.biu.ui.backup.activity.RestoreDialogActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.ui.backup.activity.UiUtils;
import com.obtazo.android.biu.ui.backup.view.Dialog;

/**
 * Activity used to show a dialog message after a restore and to hand the default SMS app role
 * back from BIU to the previous default SMS app.
 */
public abstract class DialogMessageActivity extends Activity {	
	private Dialog mDialog = null;
	private Dialog mConfirmDialog = null;
	/**
	 * This field is empty or null when no previous app was passed.
	 * startReturnToDefaultSmsAppActivityForResult then just finishes.
	 */
	String mDefaultSmsAppName = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must be requested before any content is added to the window.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		if(intent != null && intent.getExtras() != null){
			Bundle bundle = intent.getExtras();
			if(bundle != null){
		    	mDefaultSmsAppName = bundle.getString(UiUtils.KEY_DEFAULT_SMS_APP_NAME);	    	
		    }
		}
		showDialog();
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    String currentSmsAppName = getPackageName();
	    // This can be null. equals on the package name then returns false, and the activity
	    // finishes.
	    String defaultSmsAppName = Telephony.Sms.getDefaultSmsPackage(getApplicationContext());
	    switch (requestCode){
	    case UiUtils.REQUEST_CODE_RESTORE_DEFAULT_SMS:
	    	// The actual default app is checked instead of resultCode. If this app still holds the
	    	// role because the user declined, the confirm dialog offers another try.
	    	if(currentSmsAppName.equals(defaultSmsAppName)){
	    		showConfirmDialog();
	    	}else{
    	    	finish();    	    		
	    	}
	    	break;
	    default:
	    	break;
	    }
    }
	
	private void showDialog() {
		// The dialog is built and filled only once. Later calls reuse it.
		if(mDialog == null){
			mDialog = new Dialog(this);
			setDialogContent(mDialog);
		}
        mDialog.show();
	}

	
	/**
	 * set Dialog content and logic for OK button
	 * @param dialog {@link com.obtazo.android.biu.ui.backup.view.Dialog}
	 */
	protected abstract void setDialogContent(Dialog dialog);
	
	/**
	 * Asks the system to make the previous app the default SMS app again while BIU holds that role.
	 */
	protected void startReturnToDefaultSmsAppActivityForResult(){
		// Without a previous app name there is nothing to hand back, so the activity finishes
		// without asking the system.
		if(TextUtils.isEmpty(mDefaultSmsAppName)){
			finish();
			return;
		}
	    String currentSmsAppName = getPackageName();
	    String defaultSmsAppName = Telephony.Sms.getDefaultSmsPackage(getApplicationContext()); 
	    // The change is requested only while this app holds the role. Otherwise nothing needs
	    // handing back.
	    if (currentSmsAppName.equals(defaultSmsAppName)) {
	    	Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, mDefaultSmsAppName);
	    	// The answer arrives in onActivityResult under REQUEST_CODE_RESTORE_DEFAULT_SMS. That
	    	// can loop back to the confirm dialog until the role moves.
	    	startActivityForResult(intent, UiUtils.REQUEST_CODE_RESTORE_DEFAULT_SMS); 
	    	return;
	    }
		finish();
	}
	
	/**
	 * A tip dialog shown when BIU is still the default SMS app, offering to switch back again.
	 */
	protected void showConfirmDialog() {
		// The dialog is built once and cannot be cancelled, so OK, which retries the switch, is
		// the only way out.
		if(mConfirmDialog == null){
			mConfirmDialog = new Dialog(this);
			mConfirmDialog.setCancelable(false);
			View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_sms, null);
			((TextView)dialogView.findViewById(R.id.title)).setText(R.string.warning_title);
			((TextView)dialogView.findViewById(R.id.msg)).setText(R.string.switch_to_default_alert);
			mConfirmDialog.setView(dialogView);
			mConfirmDialog.setOkButton(this.getString(R.string.ok), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mConfirmDialog.dismiss();
					startReturnToDefaultSmsAppActivityForResult();
					
				}
			});
			
		}
		mConfirmDialog.show();

	}
}
