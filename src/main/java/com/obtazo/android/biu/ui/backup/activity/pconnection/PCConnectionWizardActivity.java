/*
 * Walks the user through three pager slides: checking Wi-Fi, scanning a QR code, and showing the
 * connection result. A timer started in onCreate posts a message every five seconds that advances
 * the pager. Any touch, click, indicator tap or pause stops that timer, and nothing restarts it.
 * Scanning opens a QR activity whose result is parsed into PCServerInfo and stored in the PC
 * storage from StorageService. The outcome is kept in mIsScanedPC and mIsConnectToPCSuccess, which
 * updateUI reads to pick the panel shown on the last slide. Wi-Fi changes reported by WifiReceiver
 * refresh the first slide and jump back to it when Wi-Fi is lost.
 */
package com.obtazo.android.biu.ui.backup.activity.pconnection;

import android.app.Activity;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.PCServerInfo;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.PCStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.common.LongObject;
import com.obtazo.android.biu.common.exception.ErrorStrings;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationType;
import com.obtazo.android.biu.core.backupcore.receiver.WifiReceiver;
import com.obtazo.android.biu.core.networkmonitor.NetworkMonitor;
import com.obtazo.android.biu.ui.backup.activity.ActivityWithTitleBar;
import com.obtazo.android.biu.ui.backup.fragment.BackupFragment;
import com.obtazo.android.biu.ui.backup.view.PageIndicator;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PCConnectionWizardActivity extends ActivityWithTitleBar implements View.OnTouchListener,
		ViewPager.OnPageChangeListener, WifiReceiver.WifiStateListener {

	/**
	 * Serves the views held in mSlideViews; it is created with the activity but attached to the
	 * pager only in InitView, once that list exists.
	 */
	private final SlidePageAdapter mSlidePageAdapter = new SlidePageAdapter();

	private ViewPager mSlidePager;
	private ArrayList<View> mSlideViews;
	/**
	 * Index of the selected page, kept by onPageSelected; the timer and the scan button both
	 * advance from it.
	 */
	private int mCurrIndex = 0;
	/**
	 * Operation index from the launching intent's "operation" extra; it picks the label and the
	 * action of the button on the success panel.
	 */
	private int mOp;
	private PageIndicator mPageIndicator;
	/**
	 * Registered in onResume and unregistered in onPause, so Wi-Fi changes are only handled while
	 * the wizard is in the foreground.
	 */
	private WifiReceiver mReceiver = new WifiReceiver(this);
	private Button mSendLink;
	private Button mBtnSetWifi;
	private Button mScanNow;
	private Button mScanAgain;
	private Button mBackUpButton;
	/**
	 * Set when a scan is launched and cleared when it is cancelled; while false, updateUI shows
	 * the no-operation text instead of the success or fail panel.
	 */
	private boolean mIsScanedPC = false;
	/**
	 * Outcome of the last scan result; updateUI reads it only when mIsScanedPC is true.
	 */
	private boolean mIsConnectToPCSuccess = false;
	private TextView mUserTextNoOperation;
	private ImageView mSignal;
	private TextView mWifiStatus;
	private TextView mPCName;
	private String mStrFail;
	private LinearLayout mSuccessLayout;
	private LinearLayout mFailLayout;
	private TextView mFailText;
	private LinearLayout mWaitLayout;
	/**
	 * Lets onActivityResult tell the QR scan result apart from other results.
	 */
	private static final int REQUEST_CODE_QRCODE_SCAN = 3331;

	private final ResultReceiver indicatorClickReceiver = new ResultReceiver(null) {
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
			stopTimer();
			if (resultData != null) {
				// Bundle.getInt returns 0 for a missing key, so a bundle without "indicator" moves
				// to the first slide.
				int page = resultData.getInt("indicator");
				mSlidePager.setCurrentItem(page);
			}

		}
	};

	@Override
	protected int getContentView() {
		return R.layout.wizard;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIsScanedPC = false;
		Intent intent = getIntent();
		// With no extras the operation stays unknown, which hides the action button on the success
		// panel.
		mOp = OperationType.OPERATION_UNKNOWN.getIndex();
		if (intent != null && intent.getExtras() != null) {
			mOp = intent.getExtras().getInt("operation");
		}

		// Views must exist before the timer starts, because the handler reads mSlideViews and
		// mSlidePager.
		InitView();
		startTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mReceiver.register(this);
		updateUI();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mReceiver.unregister(this);
		// The timer is not restarted in onResume, so auto-advance ends after the first pause.
		stopTimer();
	}

	@Override
	public void onClick(View view) {
		// Every click ends auto-advance, including clicks on the slides and the wizard layout,
		// which fall through to the default case.
		stopTimer();
		int id = view.getId();
		switch (id) {
		case R.id.btnSetWifi:
			startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
			break;
		case R.id.guide_scan_now:
		case R.id.guide_scan_again:
			// Set before launching so that updateUI treats whatever comes back as a scan attempt.
			mIsScanedPC = true;
			startActivityForResult(mApplication.getQRIntent(this), REQUEST_CODE_QRCODE_SCAN);
			// Moves from the scan slide to the result slide while the scanner is open; the guard
			// skips the move when already on the last slide, as with the scan-again button.
			if ((mCurrIndex + 1) < mSlideViews.size()) {
				mSlidePager.setCurrentItem((mCurrIndex + 1));
			}
			break;
		case R.id.guide_backup_now:
			// Backup starts at once through BackupFragment; restore and delete only close the
			// wizard, and an unknown operation does nothing because its button is hidden.
			if (mOp == OperationType.OPERATION_BACKUP.getIndex()) {
				BackupFragment.startBackupImmediately(this);
			} else if (mOp == OperationType.OPERATION_RESTORE.getIndex()) {
				finish();
			} else if (mOp == OperationType.OPERATION_DELETE.getIndex()) {
				finish();
			}
			break;
		case R.id.sendLink:
			PCGuideLineActivity.sendLinkEmail(this);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An OK scan with data is parsed; success stores the server in PC storage and returns
		// RESULT_OK to the caller, and failure turns the reason code from outReason into a
		// message. Either way the pager jumps to the last slide.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_QRCODE_SCAN: {
				if (data != null) {
					LongObject outReason = new LongObject();
					PCServerInfo serverInfo = PCServerInfo.getServerInfo(this, data.getExtras(), outReason);

					if (serverInfo != null) {
						getPCStorage().setServerInfo(serverInfo);
						mIsConnectToPCSuccess = true;
						updateUI();
						setResult(Activity.RESULT_OK);
					} else {
						int bizCode = (int) outReason.getValue();
						mIsConnectToPCSuccess = false;
						mStrFail = ErrorStrings.getErrorString(this, bizCode);
						updateUI();
					}
				}
				mSlidePager.setCurrentItem(mSlideViews.size() - 1);
			}
				break;
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// A cancelled scan clears the flag so the result slide shows the no-operation text
			// again, and returns to the scan slide (size - 2, index 1 of three).
			if (requestCode == REQUEST_CODE_QRCODE_SCAN) {
				mIsScanedPC = false;
				updateUI();
				mSlidePager.setCurrentItem(mSlideViews.size() - 2);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void initTitle() {
		super.initTitle();
		if (mActionBar != null) {
			mActionBar.setTitle(R.string.wifi_wizard);
		}
	}

	public void InitView() {
		LinearLayout mSlidePagerLayout = (LinearLayout) findViewById(R.id.wizardLayout);
		mSlidePagerLayout.setOnClickListener(this);
		mSlidePager = (ViewPager) findViewById(R.id.viewpager);
		mSlidePager.setOnTouchListener(this);
		mSlideViews = InitSlideViews();
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.page_indicator_layout);
		// The indicator is sized to the slide count and reports taps through
		// indicatorClickReceiver.
		mPageIndicator = new PageIndicator(this, mSlideViews.size(), layout, indicatorClickReceiver);
		mSlidePager.setAdapter(mSlidePageAdapter);
		mSlidePager.setOnPageChangeListener(this);
	}

	/**
	 * Slides are inflated in a fixed order: Wi-Fi check at 0, scan at 1, result at 2. The jumps to
	 * 0 on Wi-Fi loss, size - 2 on cancel and size - 1 on a result depend on this order. Their
	 * child views are cached in fields for updateUI.
	 */
	private ArrayList<View> InitSlideViews() {
		LayoutInflater slideLayoutInflater = getLayoutInflater();
		slideLayoutInflater = LayoutInflater.from(this);
		ArrayList<View> slideViews = new ArrayList<View>();

		View slideView1 = slideLayoutInflater.inflate(R.layout.guide_check_wifi, null);
		mSignal = (ImageView) slideView1.findViewById(R.id.signal);
		mWifiStatus = (TextView) slideView1.findViewById(R.id.guide_wifi_status);
		mBtnSetWifi = (Button) slideView1.findViewById(R.id.btnSetWifi);
		mBtnSetWifi.setOnClickListener(this);
		slideView1.setOnClickListener(this);

		slideViews.add(slideView1);

		View slideView2 = slideLayoutInflater.inflate(R.layout.guide_scan, null);
		mScanNow = (Button) slideView2.findViewById(R.id.guide_scan_now);
		mScanNow.setOnClickListener(this);
		slideView2.setOnClickListener(this);
		slideViews.add(slideView2);

		View slideView3 = slideLayoutInflater.inflate(R.layout.guideline_result_wifi, null);
		mWaitLayout = (LinearLayout) slideView3.findViewById(R.id.guideline_wait);

		mSuccessLayout = (LinearLayout) slideView3.findViewById(R.id.successlayout);
		mPCName = (TextView) mSuccessLayout.findViewById(R.id.who);
		// The success and fail panels start hidden and the no-operation text starts visible, which
		// is the state before any scan.
		mSuccessLayout.setVisibility(View.GONE);

		mUserTextNoOperation = (TextView) slideView3.findViewById(R.id.guide_user_no_operation);
		mUserTextNoOperation.setVisibility(View.VISIBLE);

		mFailLayout = (LinearLayout) slideView3.findViewById(R.id.faillayout);
		mFailText = (TextView) slideView3.findViewById(R.id.failText);
		mScanAgain = (Button) mFailLayout.findViewById(R.id.guide_scan_again);
		mScanAgain.setOnClickListener(this);
		mFailLayout.setVisibility(View.GONE);

		mBackUpButton = (Button) mSuccessLayout.findViewById(R.id.guide_backup_now);
		mBackUpButton.setOnClickListener(this);
		// mOp is already set because onCreate reads the intent before calling InitView.
		if (mOp == OperationType.OPERATION_BACKUP.getIndex()) {
			mBackUpButton.setVisibility(View.VISIBLE);
			mBackUpButton.setText(R.string.backup_now);
		} else if (mOp == OperationType.OPERATION_RESTORE.getIndex()) {
			mBackUpButton.setVisibility(View.VISIBLE);
			mBackUpButton.setText(R.string.restore_now);
		} else if (mOp == OperationType.OPERATION_DELETE.getIndex()) {
			mBackUpButton.setVisibility(View.VISIBLE);
			mBackUpButton.setText(R.string.delete_now);
		} else {
			mBackUpButton.setVisibility(View.GONE);
		}

		slideView3.setOnClickListener(this);

		slideViews.add(slideView3);

		return slideViews;
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	public void onPageSelected(int position) {
		mCurrIndex = position;
		mPageIndicator.changeIndicator(position);
		// Because getItemPosition returns POSITION_NONE, this makes the pager treat every page as
		// changed and instantiate them again.
		mSlidePageAdapter.notifyDataSetChanged();
	}

	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onWifiStateChanged(NetworkInfo.State state) {
		updateWifiStatus();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		stopTimer();
		// Returning false lets the pager still handle the swipe.
		return false;
	}

	private void updateWifiStatus() {
		// Without Wi-Fi it shows the unavailable icon and the settings button, forces the first
		// slide and hides the wait panel; with Wi-Fi it shows the network name and hides the
		// button.
		if (!NetworkMonitor.isWifiConnected(this)) {
			mSignal.setBackgroundResource(R.drawable.wifi_unavail);
			mWifiStatus.setText(R.string.wifi_unavailable);
			mBtnSetWifi.setVisibility(View.VISIBLE);
			mSlidePager.setCurrentItem(0);
			mWaitLayout.setVisibility(View.GONE);
		} else {
			mSignal.setBackgroundResource(R.drawable.wifi_blue);
			mWifiStatus.setText(NetworkMonitor.getWifiName(this));
			mBtnSetWifi.setVisibility(View.GONE);
		}
	}

	private void updateUI() {
		updateWifiStatus();

		// Three states: no scan shows the no-operation text with the app name formatted in, a
		// successful scan shows the server name from PC storage, and a failed scan shows mStrFail.
		// The wait panel is hidden in every state.
		if (!mIsScanedPC) {
			mWaitLayout.setVisibility(View.GONE);
			mFailLayout.setVisibility(View.GONE);
			mSuccessLayout.setVisibility(View.GONE);
			mUserTextNoOperation.setVisibility(View.VISIBLE);

			String str = String.format(getResources().getString(R.string.guide_last_nodosome),
					getResources().getString(R.string.app_name));
			mUserTextNoOperation.setText(str);
		} else {
			if (mIsConnectToPCSuccess) {
				mSuccessLayout.setVisibility(View.VISIBLE);
				mFailLayout.setVisibility(View.GONE);
				mUserTextNoOperation.setVisibility(View.GONE);

				mPCName.setVisibility(View.VISIBLE);
				if (mPCName != null) {
					mPCName.setText(getPCStorage().getServerName());
				}

				mWaitLayout.setVisibility(View.GONE);
			} else {
				mSuccessLayout.setVisibility(View.GONE);
				mFailLayout.setVisibility(View.VISIBLE);
				mFailText.setText(mStrFail);
				mUserTextNoOperation.setVisibility(View.GONE);
				mWaitLayout.setVisibility(View.GONE);
			}
		}
	}

	// Advances the pager to the next slide on each timer tick, wrapping around at the end
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Example with three slides on index 2: mSetCount becomes 3, which is more than 2, and
			// 3 % 3 gives 0.
			mSetCount = mCurrIndex + 1;
			switch (msg.what) {
			// Only message 2 is handled, which is the value the timer task sends.
			case 2:
				if (mSetCount > (mSlideViews.size() - 1)) {
					mSetCount = mSetCount % mSlideViews.size();
				}
				mSlidePager.setCurrentItem(mSetCount);
			}

		}
	};

	private int mSetCount;
	private Timer mTimer;

	private void startTimer() {
		if (mTimer == null) {
			mTimer = new Timer();
		}

		// First tick after 3 s, then every 5 s. The task runs on the Timer thread, so it posts to
		// the handler instead of touching views.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(2);
			}

		}, 3000, 5000);

	}

	public void stopTimer() {
		if (mTimer != null) {
			mTimer.purge();
			// A cancelled Timer cannot schedule again, so the field is cleared and startTimer
			// would create a new one.
			mTimer.cancel();
			mTimer = null;
		}
	}

	private PCStorage getPCStorage() {
		StorageService service = StorageService.getInstance();
		// The cast relies on the PC storage type returning a PCStorage.
		return (PCStorage) service.getStorage(StorageType.PC);
	}

	/**
	 * Pages are the views inflated in advance, added to and removed from the container rather than
	 * created here. Each view is its own key object, so isViewFromObject compares by identity.
	 */
	class SlidePageAdapter extends PagerAdapter {

		public int getCount() {
			return mSlideViews.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mSlideViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mSlideViews.get(position));
			return mSlideViews.get(position);
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
