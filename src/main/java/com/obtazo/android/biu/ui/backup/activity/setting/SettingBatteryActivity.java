/*
 * Edits two battery rules for backups: the level, from 0 to 100, below which backup stops, and
 * whether backup runs while charging. The seek bar's label follows every move, but the value is
 * saved only when the drag ends. The checkbox saves on every change, and the layout around it
 * toggles it, so the whole row responds to taps.
 */
package com.obtazo.android.biu.ui.backup.activity.setting;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.ui.backup.activity.ActivityWithTitleBar;

public class SettingBatteryActivity extends ActivityWithTitleBar {

	private TextView tvDays;
	private SeekBar seekBar;
	private CheckBox chkAlwaysBackup;
	private LinearLayout chkLayout;
	@Override
	protected int getContentView() {
		return R.layout.backup_stop;
	}

	@Override
	public void onClick(View view) {
	}

	@Override
	protected void initContent() {
		tvDays = (TextView) findViewById(R.id.textDays);
		tvDays.setText(String.format(
				getString(R.string.settings_stop_backup_at), mApplication
						.getSettings().getStopBackupWhenBatteryBelow()));
		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		seekBar.setMax(100);
		seekBar.setProgress(mApplication.getSettings()
				.getStopBackupWhenBatteryBelow());
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				// Saved once, on release, rather than on every step of the drag.
				mApplication.getSettings().setStopBackupWhenBatteryBelow(
						bar.getProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {

			}

			@Override
			public void onProgressChanged(SeekBar bar, int progress,
					boolean fromUser) {
				tvDays.setText(String.format(
						getString(R.string.settings_stop_backup_at), progress));
			}
		});

		chkAlwaysBackup = (CheckBox) findViewById(R.id.chkAlwaysBackup);
		chkAlwaysBackup.setChecked(mApplication.getSettings()
				.isBackupWhenCharging());
		chkAlwaysBackup
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton button,
							boolean isChecked) {
						// Reads the state from the checkbox, which equals isChecked here.
						mApplication.getSettings().setBackupWhenCharging(
								chkAlwaysBackup.isChecked());
					}
				});
		
		chkLayout = (LinearLayout) findViewById(R.id.chkLayout);
		chkLayout.setClickable(true);
		chkLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				// Flipping the checkbox fires its own listener, which already saves the value; the
				// next line then writes the same value again.
				chkAlwaysBackup.setChecked(!chkAlwaysBackup.isChecked());
				mApplication.getSettings().setBackupWhenCharging(
						chkAlwaysBackup.isChecked());
			}
			
			
		});
	}

	@Override
	protected void initTitle() {
		super.initTitle();

		if (mActionBar != null) {
			mActionBar.setTitle(R.string.settings_backup_and_battery);
		}
	}
}
