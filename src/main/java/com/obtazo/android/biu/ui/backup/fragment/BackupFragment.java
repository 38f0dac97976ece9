/*
 * Runs the backup screen: it starts backups from a launch intent, a new intent, a tap on the
 * circle button or the static startBackupImmediately, and offers a cancel dialog while one is
 * running. startBackup walks a chain of checks and sends the user to choose sources, choose
 * storage, connect a PC or sign in, until a source and an accessible storage exist; only then does
 * it set the UI state to started and start the core. The state model, backup core, parent
 * activity, rotate animation and button are inherited fields, and onCreate must set mStateModel
 * before onBackPressed, onClick or onNewIntent read it. showExtraStateUI offers a one-time
 * feedback dialog after a successful backup, with its outcome kept in PreferenceFirstLaunch.
 */
package com.obtazo.android.biu.ui.backup.fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import androidx.appcompat.app.ActionBar;

import com.obtazo.android.biu.BIUApplication;
import com.obtazo.android.biu.R;
import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.IStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.common.ToastEx;
import com.obtazo.android.biu.core.backupcore.BackupCore;
import com.obtazo.android.biu.core.backupcore.PreferenceFirstLaunch;
import com.obtazo.android.biu.core.backupcore.PreferenceFirstLaunch.FirstFeedbackStatus;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationState;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationType;
import com.obtazo.android.biu.core.backupcore.listeners.HandlerStateInfo;
import com.obtazo.android.biu.ui.backup.activity.BackupSelectSourceActivity;
import com.obtazo.android.biu.ui.backup.activity.MainActivityWithoutSlide;
import com.obtazo.android.biu.ui.backup.activity.SelectStorageActivity;
import com.obtazo.android.biu.ui.backup.activity.account.SignInActivity;
import com.obtazo.android.biu.ui.backup.activity.pconnection.PCConnectionActivity;
import com.obtazo.android.biu.ui.backup.activity.setting.SettingsActivity;
import com.obtazo.android.biu.ui.backup.model.BackupSourceModel;
import com.obtazo.android.biu.ui.backup.model.StorageItem;
import com.obtazo.android.biu.ui.backup.model.StorageModel;
import com.obtazo.android.biu.ui.backup.view.Dialog;

public class BackupFragment extends CircleFragment implements OnClickListener {

	/**
	 * The layout id and title go into the arguments Bundle, which the framework keeps with the
	 * fragment, so a recreated instance gets the same values.
	 */
	public static BackupFragment newInstance(String title) {
		BackupFragment frag = new BackupFragment();
		Bundle b = new Bundle(2);
		b.putInt("layout", R.layout.activity_main);
		b.putString("title", title);
		frag.setArguments(b);
		return frag;
	}

	public static final int mCancelBackup = 1;
	public static final int mCancelOther = -1;
	private Dialog mCancelBackupDialog;
	private Dialog mFirstFeedbackDialog;
	/**
	 * 24 * 3600 * 1000 = 86,400,000, which still fits in an int, so the product does not overflow
	 * before it is widened to long.
	 */
	public static final long MS_IN_DAY = 24 * 3600 * 1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance survives configuration changes, so onCreate does not run again then
		// and fields such as the dialogs stay with the instance.
		setRetainInstance(true);
		// When the launch intent carries both flags, the fragment finishes and returns at once, so
		// mStateModel and the rest of the setup are skipped for this instance.
		if ((mParentActivity.getIntent().getFlags()
				& Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0
				&& (mParentActivity.getIntent().getFlags()
						& Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) != 0) {
			finish();
			return;
		}

		mStateModel = mApplication.getBackupStateModel();
		mSourceItems = BackupSourceModel.getInstance().getItems();

		DisplayMetrics dm = new DisplayMetrics();
		mParentActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// A fragment restored from saved state gets the launch intent again and leaves its requests.
		Intent intent = mParentActivity.getIntent();
		if (savedInstanceState == null && intent != null && intent.getExtras() != null) {
			Bundle bd = intent.getExtras();
			if (bd != null) {
				// Unlike startBackup, this path does not check sources or storage; the UI state is
				// set to STATUS_START with progress 0 before the core is asked to start.
				if (bd.getBoolean(KEY_START_BACKUP)) {
					Context context = BIUApplication.getInstance()
							.getAppContext();
					if (PreferenceFirstLaunch.isFirstGuide(context)) {
						PreferenceFirstLaunch.cleanFirstGuide(context);
					}
					mStateModel.updateUIState(OperationState.STATUS_START, 0,
							OperationType.OPERATION_BACKUP);
					mBackupCore.startBackup();
				}

				// start the activity whose class name was passed in the extras
				String intentName = bd.getString(KEY_START_INTENT_NAME);
				if (intentName != null && intentName.length() > 0) {
					// Overwriting the extra makes the length check fail on any later read of this
					// same intent, so the named activity is started once.
					intent.putExtra(KEY_START_INTENT_NAME, "");
					Intent componentIntent = null;
					try {
						componentIntent = new Intent(mParentActivity,
								Class.forName(intentName));
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
					startActivity(componentIntent);
				}
			}
		}

		// The backup screen is a top-level screen, so no up arrow is shown.
		ActionBar actionBar = mParentActivity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
		}
	}

	// mCancelBackup: a running backup asks to be cancelled, mCancelOther: otherwise
	public int onBackPressed() {
		// The caller gets mCancelBackup whenever the dialog was shown; this method does nothing
		// else about the back press.
		if (mStateModel.isRunning()) {
			showCancelBackupDialog();
			return mCancelBackup;
		} else {
			return mCancelOther;
		}
	}

	@Override
	protected void initAnimation() {

		// One turn of 0 to 359 degrees about the view's centre takes 3000 ms and restarts forever;
		// cancel() leaves it stopped once it is built, and initContent attaches it to mBtnBackup.
		mRotateAnimation = new RotateAnimation(0f, 359f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateAnimation.setRepeatMode(Animation.RESTART);
		mRotateAnimation.setDuration(3000);
		mRotateAnimation.setRepeatCount(Animation.INFINITE);
		if (mInterpolator == null)
			mInterpolator = new LinearInterpolator();
		mRotateAnimation.setInterpolator(mInterpolator);
		mRotateAnimation.cancel();
	}

	/**
	 * Created lazily in initAnimation and reused on later calls.
	 */
	private Interpolator mInterpolator;

	@Override
	protected void showExtraStateUI(HandlerStateInfo info) {
		// Only SUCCESS ever shows the dialog: a zero backup count marks the status Showed for
		// good, ABORTED returns without changing it, and PENDING builds a dialog that is then
		// dropped.
		if (info != null) {
			FirstFeedbackStatus status = PreferenceFirstLaunch
					.getFirstFeedbackStatus(getActivity());
			if (FirstFeedbackStatus.NotShow == status) {
				if (OperationState.STATUS_SUCCESS == info.mState
						|| OperationState.STATUS_PENDING == info.mState
						|| OperationState.STATUS_ABORTED == info.mState) {

					// PreCondition
					if (0 == PreferenceFirstLaunch
							.getBackupCount(getActivity())) {
						PreferenceFirstLaunch.setFirstFeedbackStatus(
								getActivity(), FirstFeedbackStatus.Showed);
						return;
					}

					if (OperationState.STATUS_ABORTED == info.mState) {
						return;
					}

					// Any earlier feedback dialog is closed first; errors from dismiss are printed
					// and ignored, and the field is cleared either way.
					try {
						if (mFirstFeedbackDialog != null
								&& mFirstFeedbackDialog.isShowing()) {
							mFirstFeedbackDialog.dismiss();
						}
					} catch (IllegalArgumentException ex) {
						ex.printStackTrace();
					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						mFirstFeedbackDialog = null;
					}

					mFirstFeedbackDialog = new Dialog(getActivity());
					mFirstFeedbackDialog.setCanceledOnTouchOutside(false);

					// Not now and cancel both store Rejected, so the NotShow check blocks the
					// dialog from then on.
					mFirstFeedbackDialog.setCancelButton(
							getStringSafely(R.string.not_now),
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									PreferenceFirstLaunch
											.setFirstFeedbackStatus(
													getActivity(),
													FirstFeedbackStatus.Rejected);
									if (mFirstFeedbackDialog != null) {
										mFirstFeedbackDialog.dismiss();
										mFirstFeedbackDialog = null;
									}
								}
							});

					mFirstFeedbackDialog
							.setOnCancelListener(new OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									PreferenceFirstLaunch
											.setFirstFeedbackStatus(
													getActivity(),
													FirstFeedbackStatus.Rejected);
									if (mFirstFeedbackDialog != null) {
										mFirstFeedbackDialog.dismiss();
										mFirstFeedbackDialog = null;
									}
								}
							});

					if (OperationState.STATUS_SUCCESS == info.mState) {
						mFirstFeedbackDialog
								.setMessage(R.string.first_backup_successful_dialog);
						mFirstFeedbackDialog
								.setOkButton(getStringSafely(R.string.yes),
										new OnClickListener() {
											@Override
											public void onClick(View v) {
												final String appPackageName = getActivity()
														.getPackageName();
												try {
													// The market: URI is tried first; if no activity
													// handles it, the web URL is tried, and if that
													// fails too nothing opens, but Showed is still
													// stored.
													startActivity(new Intent(
															Intent.ACTION_VIEW,
															Uri.parse("market://details?id="
																	+ appPackageName)));
												} catch (android.content.ActivityNotFoundException anfe) {
													try {
														startActivity(new Intent(
																Intent.ACTION_VIEW,
																Uri.parse("http://play.google.com/store/apps/details?id="
																		+ appPackageName)));
													} catch (android.content.ActivityNotFoundException anfe2) {
													}
												}

												PreferenceFirstLaunch
														.setFirstFeedbackStatus(
																getActivity(),
																FirstFeedbackStatus.Showed);
												if (mFirstFeedbackDialog != null) {
													mFirstFeedbackDialog
															.dismiss();
													mFirstFeedbackDialog = null;
												}
											}
										});
					} else {
						// For PENDING the dialog built above is discarded, so the show below is
						// skipped.
						if (mFirstFeedbackDialog != null
								&& mFirstFeedbackDialog.isShowing()) {
							mFirstFeedbackDialog.dismiss();
						}
						mFirstFeedbackDialog = null;
					}

					if (mFirstFeedbackDialog != null) {
						mFirstFeedbackDialog.show();
					}
				}
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is inflated through the parent activity's inflater, not the one passed in.
		MenuInflater mi = mParentActivity.getMenuInflater();
		mi.inflate(R.menu.backup_settings, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.setting) {
			Intent intent = new Intent(mParentActivity, SettingsActivity.class);
			startActivity(intent);
		}
		// Opening settings does not consume the event; the superclass result is still returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void initContent() {
		super.initContent();
		mBtnBackup.setDrawingCacheEnabled(true);
		// mRotateAnimation must already be built by initAnimation, or null is attached.
		mBtnBackup.setAnimation(mRotateAnimation);
	}

	public void onRestart() {
	}

	/**
	 * Unlike onCreate, this path goes through the checks in startBackup and does not look at
	 * KEY_START_INTENT_NAME; the state model is resumed with this fragment before the backup
	 * starts.
	 */
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			Bundle bd = intent.getExtras();
			if (bd != null && bd.getBoolean(KEY_START_BACKUP)) {
				Context context = BIUApplication.getInstance().getAppContext();
				if (PreferenceFirstLaunch.isFirstGuide(context)) {
					PreferenceFirstLaunch.cleanFirstGuide(context);
				}
				mStateModel.onResume(this);
				startBackup();
			}
		}
	}

	@Override
	public void onPause() {
		// The state model is paused before the superclass pause runs.
		mStateModel.onPause();
		super.onPause();
	}

	@Override
	public void onDetach() {
		// Clearing the field makes the next showCancelBackupDialog build a new dialog on the
		// current mParentActivity instead of reusing one made for the activity being detached.
		if (mCancelBackupDialog != null) {
			mCancelBackupDialog.dismiss();
			mCancelBackupDialog = null;
		}
		super.onDetach();
	}

	@Override
	public void onResume() {

		NotificationManager mgr = (NotificationManager) mParentActivity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the notification posted with id 4 whenever the screen resumes.
		mgr.cancel(4);

		// mOp is set before super.onResume runs; the host must be a MainActivityWithoutSlide, or
		// this cast throws ClassCastException.
		mOp = OperationType.OPERATION_BACKUP.getIndex();
		((MainActivityWithoutSlide) mParentActivity)
				.setDrawerIndicatorEnabled(true);
		super.onResume();

		// Asks the core for the current status once the superclass has resumed.
		mBackupCore.queryBackupStatus();
	}

	@Override
	public void onClick(View v) {
		// Not running starts a backup; running shows the cancel dialog; running with STATUS_STOP,
		// as set by the dialog's OK button, ignores the tap.
		if (v.getId() == R.id.circle) {
			if (!mStateModel.isRunning()) {
				startBackup();
			} else if (mStateModel.getState() != OperationState.STATUS_STOP) {
				showCancelBackupDialog();
			}
		}
	}

	/**
	 * Extra keys read by onCreate and onNewIntent.
	 */
	public static final String KEY_START_BACKUP = "StartBackup";
	public static final String KEY_START_INTENT_NAME = "StartIntent";

	/**
	 * The first matching branch wins: with 3 sources selected and the first-source flag cleared
	 * but the first-storage flag still set, SelectStorageActivity opens and no backup starts. The
	 * code 6023 is only passed as an extra to plain startActivity calls.
	 */
	private void startBackup() {
		Context context = BIUApplication.getInstance().getAppContext();
		boolean isFirstSelectSource = PreferenceFirstLaunch
				.isFirstSelectSource(context);
		if (getSourceCount() == 0 || isFirstSelectSource) {
			Intent intent = new Intent(mParentActivity,
					BackupSelectSourceActivity.class);
			intent.putExtra("activity_request_code", 6023);
			startActivity(intent);
		} else if (PreferenceFirstLaunch.isFirstSelectStorage(context)) {
			Intent intent = new Intent(mParentActivity,
					SelectStorageActivity.class);
			intent.putExtra("activity_request_code", 6023);
			startActivity(intent);
		} else if (!getCurrentStorage().isAccessible()) {
			StorageType type = StorageModel.getInstance().getSelectedStorage()
					.getType();
			if (type == StorageType.PC) {
				Intent intent = new Intent(context,
						PCConnectionActivity.class);
				intent.putExtra("operation",
						OperationType.OPERATION_BACKUP.getIndex());
				intent.putExtra("activity_request_code", 6023);
				startActivity(intent);
			} else if (type == StorageType.CLOUD_POGO) {
				Intent intent = new Intent(context, SignInActivity.class);
				intent.putExtra("activity_request_code", 6023);
				startActivity(intent);
			} else if (type == StorageType.SDCARD) {
				ToastEx.showErrorMessage(context, 102);
			}

		} else {
			BIUApplication
					.getInstance()
					.getBackupStateModel()
					.updateUIState(OperationState.STATUS_START, 0,
							OperationType.OPERATION_BACKUP);
			BackupCore.getInstance().startBackup();
		}
	}

	/**
	 * The dialog is built once and reused until onDetach clears it; OK sets STATUS_STOP with
	 * progress 0 before asking the core to cancel.
	 */
	private void showCancelBackupDialog() {
		if (mCancelBackupDialog == null) {
			mCancelBackupDialog = new Dialog(mParentActivity);
			mCancelBackupDialog.setCanceledOnTouchOutside(false);
			mCancelBackupDialog.setMessage(getStringSafely(R.string.cancel_backup));
			mCancelBackupDialog.setOkButton(
					getStringSafely(R.string.yes), new OnClickListener() {
						@Override
						public void onClick(View v) {
							mStateModel.updateUIState(
									OperationState.STATUS_STOP, 0,
									OperationType.OPERATION_BACKUP);
							mBackupCore.cancelBackup();
							mCancelBackupDialog.dismiss();
						}
					});

			mCancelBackupDialog.setCancelButton(
					getStringSafely(R.string.no), new OnClickListener() {
						@Override
						public void onClick(View v) {
							mCancelBackupDialog.dismiss();
						}
					});
		}
		mCancelBackupDialog.show();
	}

	@Override
	protected void refreshStorageItem() {
		// If no target item matches, the text keeps its earlier value.
		if (mRestoreTargetText != null) {
			StorageItem target = getCurrentTargetItem();
			if (target != null)
				mRestoreTargetText.setText(String.format(
						getStringSafely(R.string.backup_to_target), target.getName()));
		}
	}

	private StorageItem getCurrentTargetItem() {
		// The target is looked up by the type of StorageService's current storage, not by
		// StorageModel's selected storage, which startBackup checks.
		StorageType activeBiu = StorageService.getInstance().getCurrentStorage()
				.getType();
		return StorageModel.getInstance().getTarget(activeBiu);
	}

	private int getSourceCount() {
		return BackupSourceModel.getInstance().getSelectedItemCount();
	}

	private IStorage getCurrentStorage() {
		return StorageModel.getInstance().getSelectedStorage();
	}

	/**
	 * Brings MainActivityWithoutSlide forward with CLEAR_TOP, then sets STATUS_START and starts
	 * the core directly, skipping every check in startBackup; no KEY_START_BACKUP extra is set, so
	 * the activity does not start a second backup from its intent.
	 */
	public static void startBackupImmediately(Context context) {
		Intent intent = new Intent(context, MainActivityWithoutSlide.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);

		BIUApplication
				.getInstance()
				.getBackupStateModel()
				.updateUIState(OperationState.STATUS_START, 0,
						OperationType.OPERATION_BACKUP);
		BackupCore.getInstance().startBackup();
	}
}
