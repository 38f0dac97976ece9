/*
 * Edits the automatic backup schedule: an on/off switch in the action bar, a time of day, and a
 * day count from 1 to 30. initTitle builds the switch, and initContent loads the time picker and
 * seek bar from the application settings; the switch enables or disables both controls. Nothing is
 * saved while editing. onPause writes back each value that differs from the settings, and restarts
 * the backup schedule once if anything changed.
 */
package com.obtazo.android.biu.ui.backup.activity.setting;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.core.backupcore.BackupCore;
import com.obtazo.android.biu.ui.backup.activity.ActivityWithTitleBar;
import android.widget.Switch;
import com.obtazo.android.biu.ui.backup.view.TimePicker;

public class SettingBackupScheduleActivity extends ActivityWithTitleBar implements View.OnClickListener{
	
	private TimePicker timePicker;
	private SeekBar seekBar1;
	private TextView tvDays;
	private Switch mSwitch;
	@Override
	protected int getContentView() {
		return R.layout.backup_shedule;
	}
	
	@Override
	public void onClick(View view) {
		
	}
	
	@Override
	protected void initContent() {
		timePicker  = (TimePicker) findViewById(R.id.timePicker1);
		// The schedule is stored as minutes after midnight; for example, 150 gives hour 2 and
		// minute 30.
		timePicker .setCurrentMinute(mApplication.getSettings().getBackupSchedule()%60);
		timePicker .setCurrentHour(mApplication.getSettings().getBackupSchedule()/60);
		tvDays = (TextView) findViewById(R.id.textDays);
		// The singular word is used for a count of 1 or less.
		String day = mApplication.getSettings().getBackupDays() <=1 ? getString(R.string.day) : getString(R.string.days);
		tvDays.setText(String.format(getString(R.string.settings_backup_days), mApplication.getSettings().getBackupDays(), day));
		seekBar1 = (SeekBar) findViewById(R.id.seekBar1);
		// Progress 0 to 29 maps to days 1 to 30, which is why the code adds 1 when reading and
		// subtracts 1 when writing.
		seekBar1.setMax(29);
		seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				int days = progress + 1;
				
				String day = days <= 1 ? getString(R.string.day) : getString(R.string.days);
				tvDays.setText(String.format(getString(R.string.settings_backup_days), days, day));
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
			
		});
		// Set after the listener is attached, so a change updates the label through
		// onProgressChanged; the label was already set above in case the progress does not change.
		seekBar1.setProgress(mApplication.getSettings().getBackupDays()-1);
		
		// This takes effect only when initTitle has already created the switch; with auto backup
		// off, both controls are disabled.
		if(mSwitch != null && !mSwitch.isChecked()){
			timePicker.setEnabled(false);
			seekBar1.setEnabled(false);
		}
	}
	
	@Override
	protected void initTitle() {
		super.initTitle();
		
		if(mActionBar != null){
	        mActionBar.setTitle(R.string.settings_backup_schedule);
	    }
		mSwitch = new Switch(this);
        // Right padding keeps the switch off the action bar's edge.
        mSwitch.setPadding(0, 0, (int)getResources().getDimension(R.dimen.activity_horizontal_margin_2), 0);
        mCustomViewLayoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mCustomViewLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        mActionBar.setCustomView(mSwitch, mCustomViewLayoutParams);
        
        int options = mActionBar.getDisplayOptions();
        // XOR flips only the show-custom bit, and passing it as the mask limits setDisplayOptions
        // to changing that bit.
        options ^= ActionBar.DISPLAY_SHOW_CUSTOM;
    	mActionBar.setDisplayOptions(options, ActionBar.DISPLAY_SHOW_CUSTOM);
    	
    	// The listener is attached before setChecked, so applying the stored state can enable or
    	// disable the controls.
    	mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// Null checks are needed because initContent may not have created the controls
				// yet.
				if(timePicker != null){
					timePicker.setEnabled(isChecked);
				}
				if(seekBar1 != null){
					seekBar1.setEnabled(isChecked);
				}
			}
    	});
    	mSwitch.setChecked(mApplication.getSettings().isEnableAutoBackup());
    	mSwitch.setFocusable(true);
    	mSwitch.setClickable(true);
	}
	
	private ActionBar.LayoutParams mCustomViewLayoutParams;

	@Override
	protected void onPause() {
		super.onPause();
		boolean bNeedReschedule = false;
		if(mApplication.getSettings().isEnableAutoBackup() != mSwitch.isChecked()){
			mApplication.getSettings().setEnableAutoBackup(mSwitch.isChecked());
			bNeedReschedule = true;
		}
			
		// The picker's time is turned back into minutes after midnight; for example, 2:30 becomes
		// 150.
		if(mApplication.getSettings().getBackupSchedule() != (timePicker.getCurrentHour()*60 + timePicker.getCurrentMinute())){
			mApplication.getSettings().setBackupSchedule((timePicker.getCurrentHour()*60 + timePicker.getCurrentMinute()));
			bNeedReschedule = true;
		}
		
		if(mApplication.getSettings().getBackupDays() != (seekBar1.getProgress() + 1)){
			mApplication.getSettings().setBackupDays((seekBar1.getProgress() + 1));
			bNeedReschedule = true;
		}
		
		// A single restart covers any mix of the three changes.
		if(bNeedReschedule){
			BackupCore.getInstance().startSchedule();
		}
	}
}
