/*
 * Lets the user set an SD card usage value in steps of 100 of the unit getMB returns, and shows
 * the free and total space of the working SD card volume. updateUsageDefault sizes the seek bar
 * range from the card's total space. When that size differs from the one stored in settings, it
 * resets the saved value to 30 percent of the range. The value is saved when a drag ends, and the
 * label shows progress times 100.
 */
package com.obtazo.android.biu.ui.backup.activity.setting;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.SDCardStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageSpace;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.common.SpaceFormatUtil;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.ui.backup.activity.ActivityWithTitleBar;

public class SettingLocalStorageActivity extends ActivityWithTitleBar {
	
	private TextView tvDays;
	private SeekBar seekBar;
	@Override
	protected int getContentView() {
		return R.layout.local_storage_reach;
	}
	
	@Override
	public void onClick(View view) {
		
	}
	
	@Override
	protected void initContent() {
		tvDays = (TextView) findViewById(R.id.textDays);
		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		// Must run first: it sets allSizeSeekBar and may reset the stored usage that is read
		// below.
		updateUsageDefault();
		mSpaceSummary = (TextView) findViewById(R.id.space_summary);

		updateSdcardSpaceFreeSummary();
		// The stored value counts steps, so it is multiplied by 100 for display.
		tvDays.setText(String.format(getString(R.string.sdcard_usage_reach_summary), mApplication.getSettings().getSdcardUsage()*100));
		
		// Sizes from 0 to 5 get a maximum of 5; for example, 320 gives a maximum of 320.
		if(allSizeSeekBar < 0 || allSizeSeekBar > 5){
			seekBar.setMax(allSizeSeekBar);}
		else
			seekBar.setMax(5);
		seekBar.setProgress(mApplication.getSettings().getSdcardUsage());
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				tvDays.setText(String.format(getString(R.string.sdcard_usage_reach_summary), progress*100));
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				// Saved only when the drag ends.
				mApplication.getSettings().setSdcardUsage(bar.getProgress());
			}
			
		});

	}
	
	@Override
	protected void initTitle() {
		super.initTitle();
		
		if(mActionBar != null){
	        mActionBar.setTitle(R.string.local_storage_reach);
	    }
	}

	/**
	 * get reach sd card usage based on external storage space.
	 * For reduce empty SDCARD usage update action, we save sdcard size here.
	 * */
	private int allSizeSeekBar;
	/**
	 * Thirty percent of allSizeSeekBar, kept only when the card size changes.
	 */
	private int defaultValue;
	
	private void updateUsageDefault() {
		StorageSpace space = null;
		try {
			// Any BIUException leaves space null, and then nothing is changed.
			space = StorageService.getInstance().getStorage(StorageType.SDCARD).getSpace();
		} catch (BIUException e) {
		}
		
		// A zero total is skipped, which leaves allSizeSeekBar at 0 and the stored values
		// untouched.
		if(space != null && space.mTotalSpace != 0){
			// For example, a getMB result of 32000 gives 320 steps, and a default of 96.
			allSizeSeekBar = (int) ((SpaceFormatUtil.getMB(space.mTotalSpace))/100f);
			// The stored size tells one card from another: an unchanged size keeps the user's
			// earlier choice.
			if(allSizeSeekBar != mApplication.getSettings().getAllSizeSeekBar()){
				defaultValue = (int) (allSizeSeekBar*0.3);
				mApplication.getSettings().setSdcardUsage(defaultValue);
				mApplication.getSettings().setAllSizeSeekBar(allSizeSeekBar);
			}
		}
	}
	

	/**
	 * for the TextView shows free space for the path
	 */
	private TextView mSpaceSummary;
	
	/**
	 * refresh the TextView shows free space for the path
	 */
	void updateSdcardSpaceFreeSummary() {
		StorageSpace space = null;
		try {
			space = StorageService.getInstance().getStorage(StorageType.SDCARD).getSpace();
		} catch (BIUException e) {
		}
		
		// Without space information, the summary keeps its layout text.
		if(space == null || space.mTotalSpace == 0){
			return;
		}
		long freeSpace = space.mTotalSpace - space.mUsedSpace;
		long totalSpace = space.mTotalSpace;
		// A non-positive free or total amount means the volume is treated as unavailable, and its
		// description is shown if there is one.
		if(freeSpace <= 0 || totalSpace <= 0){
			// storage unavailable, unmounted or removed
			String desc = ((SDCardStorage)(StorageService.getInstance().getStorage(StorageType.SDCARD))).getWorkingVolumeDescription();
			if(desc != null){
				desc = String.format(getString(R.string.sdcard_space_unavaiable_summary), desc);
				mSpaceSummary.setText(desc);
			}
		}else{
			// Free and total are formatted in base 1024, unlike the base 1000 used on the account
			// screen.
			mSpaceSummary.setText(String.format(getString(R.string.sdcard_space_avaiable_summary),SpaceFormatUtil.toString(freeSpace,SpaceFormatUtil.UNIT_1024),SpaceFormatUtil.toString(totalSpace,SpaceFormatUtil.UNIT_1024)));
		}
	}
}
