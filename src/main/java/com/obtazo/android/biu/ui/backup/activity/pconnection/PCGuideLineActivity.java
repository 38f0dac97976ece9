/*
 * Shows a guide screen whose text includes the app name and whose button opens the QR scanner. A
 * scan that returns OK with data closes this screen and passes the data on to its caller.
 * sendLinkEmail is static so the wizard can reuse it.
 */
package com.obtazo.android.biu.ui.backup.activity.pconnection;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.ui.backup.activity.ActivityWithTitleBar;

public class PCGuideLineActivity  extends ActivityWithTitleBar {
	private TextView mScanDocument;
	private View mScan_Code_Now;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	public static void sendLinkEmail(Activity activity) {
		Resources res = activity.getResources();
		String toMailAddress = "";
		// An empty mailto recipient leaves the address to the user, and ACTION_SENDTO with a
		// mailto URI offers only apps that handle email; the chooser lets the user pick one.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", toMailAddress, null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT,
				String.format(res.getString(R.string.email_subject), res.getString(R.string.app_name)));
		emailIntent.putExtra(Intent.EXTRA_TEXT, res.getString(R.string.nero_url));
		activity.startActivity(Intent.createChooser(emailIntent, res.getString(R.string.select_email)));
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sendLink:
			sendLinkEmail(this);
			break;
		case R.id.scan_code_now:
			// Request code 0 is the one matched in onActivityResult.
			startActivityForResult(mApplication.getQRIntent(this), 0);
			break;
		default:
			break;
		}
	}
	@Override
	protected void initContent() {
		mScanDocument = (TextView) findViewById(R.id.scan_docu);
		// Formats the app name into the scan instructions before wiring the scan button to
		// onClick.
		mScanDocument.setText(String.format(getString(R.string.scan_document), getString(R.string.app_name)));
		mScan_Code_Now = findViewById(R.id.scan_code_now);
		mScan_Code_Now.setOnClickListener(this);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The scanner data is forwarded only for RESULT_OK with non-null data on request 0; a
		// cancel or missing data leaves the screen open.
		switch (resultCode) {
		case Activity.RESULT_OK:
			switch (requestCode) {
				case 0: {
					if (data != null) {
						setResult(Activity.RESULT_OK, data);
						this.finish();
					}
				}
				break;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_pc_guideline;
	}
}
