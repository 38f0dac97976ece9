/*
 * On each resume, copies the system brightness setting into this window's brightness override,
 * then finishes itself one second later. Automatic mode clears the override; manual mode maps the
 * 0–255 setting to 0.0–1.0.
 */
package com.obtazo.android.biu.ui.backup.activity;

import android.app.Activity;
import android.os.Handler;
import android.provider.Settings;
import android.view.WindowManager;

public class UpdateDisplaySettingsActivity extends Activity {
	@Override
	public void onResume() {
		super.onResume();

		int currentBrightness = Settings.System.getInt(getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, 127);
		int currentMode = Settings.System.getInt(getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		if (currentMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
			
			lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		} else {

			// A setting of 127 gives about 0.498, and 255 gives 1.0.
			lp.screenBrightness = currentBrightness / 255.0f;
		}

		getWindow().setAttributes(lp);

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				UpdateDisplaySettingsActivity.this.finish();
			}
			
		}, 1000);
	}

}
