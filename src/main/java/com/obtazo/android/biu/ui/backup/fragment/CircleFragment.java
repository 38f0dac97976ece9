/*
 * Base screen for a backup or restore status circle. It sizes a circular view and an inner button
 * from the screen width, then repaints labels, backgrounds, a rotating animation and a row of
 * per-source icons whenever a state model reports a change. The lifecycle sets the order: onCreate
 * gets shared services and lets the subclass build the animation, initContent (reached from
 * FragmentCommon.onCreateView) finds views and inflates one layout per source item, and onResume
 * rebuilds the table row, refreshes it and hands this listener to mStateModel. Updates arrive
 * through OnViewModelUpdated, are posted to the UI thread, and flow into showContent, the source
 * table and the subclass hook showExtraStateUI. mSourceItems and mSourceItemLayouts are paired by
 * index throughout.
 */
package com.obtazo.android.biu.ui.backup.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.core.backupcore.BackupCore;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationState;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationType;
import com.obtazo.android.biu.core.backupcore.listeners.HandlerStateInfo;
import com.obtazo.android.biu.ui.backup.listeners.OnViewModelUpdatedListener;
import com.obtazo.android.biu.ui.backup.model.SourceItem;
import com.obtazo.android.biu.ui.backup.model.StateItemBase;
import com.obtazo.android.biu.ui.backup.model.StateModelBase;

import java.util.ArrayList;
import java.util.List;

public abstract class CircleFragment extends FragmentCommon implements
        View.OnClickListener, OnViewModelUpdatedListener {

    // Number of Milliseconds per day
    public static final long MS_IN_DAY = 60 * 60 * 24 * 1000;
    public static final String KEY_START_INTENT_NAME = "StartIntent";

    protected BackupCore mBackupCore; // singleton
    protected View mViewCicle;
    protected View mBtnBackup;
    protected TextView mTextBackup;
    protected TextView mTextBackupInfo;
    protected TextView mPendingText;
    protected TextView mTextLastInfo;
    protected TextView mTextLastFinishDate;
    protected TextView mTextErrStatus;
    protected Button mConnect_Now;
    protected int mOp;
    /**
     * True while mRotateAnimation has been started by showContent and not yet cancelled, so start
     * and cancel fire only when model.mIsAnimating changes, not on every update.
     */
    protected boolean mIsAnimationStart = false;

    protected LayoutInflater mInflater;
    /**
     * Source entries shown as icons in the table. initContent inflates one layout per entry, so
     * this list must be filled before the view is created and keep the same size afterwards,
     * because refreshSourceList finds each item's layout by its position.
     */
    protected List<SourceItem> mSourceItems;
    /**
     * Inflated source-item layouts, one per entry of mSourceItems at the same index; created in
     * initContent and re-added to mSourceTableRow on each resume.
     */
    protected List<RelativeLayout> mSourceItemLayouts;
    protected TableLayout mSourceTableLayout;
    protected TableRow mSourceTableRow;
    /**
     * Created by the subclass in initAnimation; showContent only starts and cancels it, so it must
     * exist before a model with mIsAnimating set arrives.
     */
    protected RotateAnimation mRotateAnimation;
    /**
     * Last visibility applied to the source table; OnViewModelUpdated reads it back to decide
     * whether source items need merging and repainting.
     */
    protected boolean mIsSourceTableVisible;
    /**
     * When not null, it gets this fragment as its listener in onResume.
     */
    protected StateModelBase mStateModel;
    protected Resources mResource;
    protected TextView mRestoreTargetText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across configuration changes, so fields such as
        // mSourceItems and mSourceItemLayouts survive activity recreation.
        setRetainInstance(true);
        this.mBackupCore = BackupCore.getInstance();
        mResource = getResources();
        // mParentActivity is set in FragmentCommon.onAttach, which runs before onCreate, so it is
        // available here.
        mInflater = LayoutInflater.from(mParentActivity);

        // Runs before onCreateView, so the subclass animation exists before any state update can
        // reach showContent.
        initAnimation();
    }

    /**
     * Called from FragmentCommon.onCreateView after mContentView is inflated, so findViewById
     * works here. Sizes the circle and button from the screen width, styles the text views and
     * creates the source layouts, which are not attached to the table until onResume.
     */
    @Override
    protected void initContent() {
        DisplayMetrics dm = new DisplayMetrics();
        mParentActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        FrameLayout.LayoutParams params;
        int radius;

        // Two thirds of the screen width, applied below as both the width and the height of the
        // circle; for a screen 1080 pixels wide this is 720.
        radius = dm.widthPixels * 2 / 3;

        double circles_margin = mParentActivity.getResources().getDimension(
                R.dimen.main_margin_circles_size);

        // Adding 0.5 before the int cast rounds the positive dimension to the nearest pixel: 24.4
        // gives 24 and 24.6 gives 25. With the 720 example and a 24-pixel margin, btnRadius is
        // 696.
        int circlemargin = (int) (circles_margin + 0.5);
        // the button sits inside the circle, smaller by the margin
        int btnRadius = radius - circlemargin;

        mViewCicle = findViewById(R.id.circle);
        params = (FrameLayout.LayoutParams) mViewCicle.getLayoutParams();
        params.width = radius;
        params.height = radius;
        mViewCicle.setLayoutParams(params);
        mViewCicle.setOnClickListener(this);

        mBtnBackup = findViewById(R.id.btnBackup);
        params = (FrameLayout.LayoutParams) mBtnBackup.getLayoutParams();
        params.width = btnRadius;
        params.height = btnRadius;
        mBtnBackup.setLayoutParams(params);

        // The label overlay gets exactly the same square size as the button.
        View backupBtn = findViewById(R.id.textBackupBtn);
        params = (FrameLayout.LayoutParams) backupBtn.getLayoutParams();
        params.width = btnRadius;
        params.height = btnRadius;
        backupBtn.setLayoutParams(params);

        mTextBackup = (TextView) findViewById(R.id.textBackup);
        mTextBackup.setTypeface(mApplication.getRobotoBold());
        mPendingText = (TextView) findViewById(R.id.pending);
        mPendingText.setTypeface(mApplication.getRobotoBold());
        mTextBackupInfo = (TextView) findViewById(R.id.textBackupInfo);
        mTextLastInfo = (TextView) findViewById(R.id.finish);
        mTextLastInfo.setTypeface(mApplication.getRobotoLight());
        mTextLastFinishDate = (TextView) findViewById(R.id.finish_date);
        mTextLastFinishDate.setTypeface(mApplication.getRobotoLight());
        mTextErrStatus = (TextView) findViewById(R.id.statusText);
        mTextErrStatus.setTypeface(mApplication.getRobotoLight());
        mConnect_Now = (Button) findViewById(R.id.connect_now);
        mConnect_Now.setTypeface(mApplication.getRobotoLight());
        mConnect_Now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        mRestoreTargetText = (TextView) findViewById(R.id.opration_target);
        mRestoreTargetText.setTypeface(mApplication.getRobotoLight());

        mSourceTableLayout = (TableLayout) findViewById(R.id.sourceLayout);
        mSourceTableLayout.setStretchAllColumns(true);

        // The row is created once here; initSourceList fills it again on each resume.
        mSourceTableRow = new TableRow(mParentActivity);
        mSourceItemLayouts = new ArrayList<RelativeLayout>();
        // One layout per source item. With a null or empty list no layouts are made, and
        // initSourceList later returns early.
        if (mSourceItems != null && mSourceItems.size() > 0) {
            for (int j = 0; j < mSourceItems.size(); j++) {
                RelativeLayout layout = getSourceItemLayout();
                mSourceItemLayouts.add(layout);
            }
        }
    }

    /**
     * Sets the visibility and text of each label from the model's strings according to
     * info.mState, then syncs the animation and the two background drawables. Returns without
     * change if either argument is null. A state with no matching case leaves the labels untouched
     * but still updates the animation and the backgrounds.
     */
    protected void showContent(StateItemBase model, HandlerStateInfo info) {
        if (model == null || info == null)
            return;

        switch (info.mState) {
            case STATUS_STOP:
                mTextBackup.setVisibility(View.VISIBLE);
                mTextBackup.setText(model.mStrBackup);
                mTextBackupInfo.setVisibility(View.VISIBLE);
                mTextBackupInfo.setText(model.mStrBackupInfo);
                mPendingText.setVisibility(View.GONE);
                mTextLastInfo.setVisibility(View.GONE);
                mTextLastFinishDate.setVisibility(View.GONE);
                mTextErrStatus.setVisibility(View.VISIBLE);
                mTextErrStatus.setText(model.mStrErrorInfo);
                mConnect_Now.setVisibility(View.GONE);
                break;
            case STATUS_ABORTED:
                mTextBackup.setVisibility(TextView.VISIBLE);
                mTextBackup.setText(model.mStrBackup);
                mPendingText.setVisibility(View.GONE);
                mTextBackupInfo.setVisibility(View.VISIBLE);
                mTextBackupInfo.setText(model.mStrBackupInfo);
                // With a last finish date, the previous result is shown in place of the error
                // text; without one, the error text is shown instead.
                if (!TextUtils.isEmpty(model.mStrLastFinishDate)) {
                    mTextLastInfo
                            .setVisibility(TextView.VISIBLE);
                    mTextLastInfo.setText(model.mStrLastInfo);
                    mTextLastFinishDate
                            .setVisibility(TextView.VISIBLE);
                    mTextLastFinishDate.setText(model.mStrLastFinishDate);
                    mTextErrStatus.setVisibility(TextView.GONE);
                } else {
                    mTextLastInfo.setVisibility(TextView.GONE);
                    mTextLastFinishDate.setVisibility(TextView.GONE);
                    mTextErrStatus.setVisibility(TextView.VISIBLE);
                    mTextErrStatus.setText(model.mStrErrorInfo);
                }
                mConnect_Now.setVisibility(View.GONE);
                break;
            case STATUS_START:
                mTextBackup.setVisibility(View.VISIBLE);
                mTextBackup.setText(model.mStrBackup);
                mPendingText.setVisibility(View.GONE);
                mTextBackupInfo.setVisibility(View.GONE);
                mTextLastInfo.setVisibility(View.GONE);
                mTextLastFinishDate.setVisibility(View.GONE);
                mTextErrStatus.setVisibility(View.GONE);
                mConnect_Now.setVisibility(View.GONE);
                break;
            case STATUS_PREPARING:
                mTextBackup.setVisibility(View.VISIBLE);
                mTextBackup.setText(model.mStrBackup);
                mPendingText.setVisibility(View.GONE);
                mTextBackupInfo.setVisibility(View.GONE);
                mTextLastInfo.setVisibility(View.GONE);
                mTextLastFinishDate.setVisibility(View.GONE);
                mTextErrStatus.setVisibility(View.GONE);
                mConnect_Now.setVisibility(View.GONE);
                break;
            case STATUS_PENDING:
                // Backup shows the pending label and hides the info line; restore shows the info
                // line instead and does not change mPendingText.
                if (info.mAction == OperationType.OPERATION_BACKUP) {
                    mTextBackup.setVisibility(View.VISIBLE);
                    mTextBackup.setText(model.mStrBackup);
                    mTextBackupInfo.setVisibility(View.GONE);
                    mPendingText.setVisibility(View.VISIBLE);
                    mPendingText.setText(model.mStrPending);
                    mTextLastInfo.setVisibility(View.GONE);
                    mTextLastFinishDate.setVisibility(View.GONE);
                    mTextErrStatus.setVisibility(View.VISIBLE);
                    mTextErrStatus.setText(model.mStrErrorInfo);
                    mConnect_Now.setVisibility(View.GONE);
                } else if (info.mAction == OperationType.OPERATION_RESTORE) {
                    mTextBackup.setVisibility(View.VISIBLE);
                    mTextBackup.setText(model.mStrBackup);
                    mTextBackupInfo.setVisibility(View.VISIBLE);
                    mTextBackupInfo.setText(model.mStrBackupInfo);
                    mTextLastInfo.setVisibility(View.GONE);
                    mTextLastFinishDate.setVisibility(View.GONE);
                    mTextErrStatus.setVisibility(View.VISIBLE);
                    mTextErrStatus.setText(model.mStrErrorInfo);
                    mConnect_Now.setVisibility(View.GONE);
                }
                break;
            case STATUS_RUNNING:
                mTextBackup.setVisibility(View.VISIBLE);
                mTextBackup.setText(model.mStrBackup);
                mTextBackupInfo.setVisibility(View.VISIBLE);
                mTextBackupInfo.setText(model.mStrBackupInfo);
                mPendingText.setVisibility(View.GONE);
                mTextLastInfo.setVisibility(View.GONE);
                mTextLastFinishDate.setVisibility(View.GONE);
                mTextErrStatus.setVisibility(View.GONE);
                mConnect_Now.setVisibility(View.GONE);
                break;
            case STATUS_SUCCESS:
                mTextBackup.setVisibility(TextView.VISIBLE);
                mTextBackup.setText(model.mStrBackup);
                mPendingText.setVisibility(View.GONE);
                mTextBackupInfo.setVisibility(TextView.VISIBLE);
                mTextBackupInfo.setText(model.mStrBackupInfo);
                // Last finish details appear only when a date string is present; the error line is
                // hidden either way.
                if (!TextUtils.isEmpty(model.mStrLastFinishDate)) {
                    mTextLastInfo
                            .setVisibility(TextView.VISIBLE);
                    mTextLastInfo.setText(model.mStrLastInfo);
                    mTextLastFinishDate
                            .setVisibility(TextView.VISIBLE);
                    mTextLastFinishDate.setText(model.mStrLastFinishDate);
                } else {
                    mTextLastInfo.setVisibility(TextView.GONE);
                    mTextLastFinishDate.setVisibility(TextView.GONE);
                }
                mTextErrStatus.setVisibility(View.GONE);
                mConnect_Now.setVisibility(View.GONE);
                break;
            case STATUS_BACKUPNOW:
                mTextBackup.setVisibility(View.VISIBLE);
                mTextBackup.setText(model.mStrBackup);
                mTextBackupInfo.setVisibility(View.VISIBLE);
                mTextBackupInfo.setText(model.mStrBackupInfo);
                mPendingText.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(model.mStrLastFinishDate)) {
                    mTextLastInfo
                            .setVisibility(TextView.VISIBLE);
                    mTextLastInfo.setText(model.mStrLastInfo);
                    mTextLastFinishDate
                            .setVisibility(TextView.VISIBLE);
                    mTextLastFinishDate.setText(model.mStrLastFinishDate);
                } else {
                    mTextLastInfo.setVisibility(TextView.GONE);
                    mTextLastFinishDate.setVisibility(TextView.GONE);
                }
                mTextErrStatus.setVisibility(View.GONE);
                mConnect_Now.setVisibility(View.GONE);
                break;
            default:
                break;

        }

        // The flag turns these checks into edges: start only when the model begins animating and
        // cancel only when it stops, so repeated updates with the same value do nothing.
        if (model.mIsAnimating && !mIsAnimationStart) {
            mRotateAnimation.startNow();
            mIsAnimationStart = true;
        }
        if (!model.mIsAnimating && mIsAnimationStart) {
            mRotateAnimation.cancel();
            mIsAnimationStart = false;
        }

        // Backgrounds are applied after the switch, so they follow the model even for states with
        // no matching case.
        mBtnBackup.setBackgroundResource(model.mRoundBtnDrawableID);
        mViewCicle.setBackgroundResource(model.mCircleDrawableID);
    }

    /**
     * Must create mRotateAnimation; called from onCreate.
     */
    protected abstract void initAnimation();

    /**
     * Hook for subclass-specific UI. OnViewModelUpdated calls it only while the fragment is added,
     * and info may be null.
     */
    protected abstract void showExtraStateUI(HandlerStateInfo info);

    /**
     * Called on each resume, after the source table is refreshed and before the state model gets
     * this listener.
     */
    protected abstract void refreshStorageItem();

    @Override
    public void onResume() {
        super.onResume();
        // Order matters: layouts are attached to the row first, then filled from mSourceItems, and
        // only then is this fragment registered, so any later update lands on a table that is
        // already populated.
        initSourceList(mSourceItemLayouts);
        refreshSourceList(mSourceItems);
        refreshStorageItem();
        if (mStateModel != null) {
            mStateModel.onResume(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Posts its work with runOnUiThread because it touches views. A null model is ignored. A null
     * info skips showContent and updateSourceItmes but still sets table visibility and calls
     * showExtraStateUI.
     */
    @Override
    public void OnViewModelUpdated(final StateItemBase model,
                                   final HandlerStateInfo info) {
        if (model == null) {
            return;
        }
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showContent(model, info);

                setSourceTableVisibility(model.mIsSourceTableVisible);

                // Source items are merged and repainted only while the table is visible.
                if (getSourceTableVisibility()) {
                    updateSourceItmes(model, info);
                    refreshSourceList(mSourceItems);
                }

                // The runnable runs later on the UI thread, when the fragment may already be
                // detached; showExtraStateUI is skipped in that case.
                if (CircleFragment.this.isAdded()) {
                    showExtraStateUI(info);
                }
            }
        });
    }

    /**
     * Stores the flag and applies it to the table and the target text at once.
     */
    protected void setSourceTableVisibility(boolean isSourceTableVisible) {
        mIsSourceTableVisible = isSourceTableVisible;
        showTableSourceList(mIsSourceTableVisible);
    }

    protected boolean getSourceTableVisibility() {
        return mIsSourceTableVisible;
    }

    protected void showTableSourceList(boolean isVisible) {
        if (isVisible) {
            mSourceTableLayout.setVisibility(View.VISIBLE);
            mRestoreTargetText.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the table's space reserved in the layout.
            mSourceTableLayout.setVisibility(View.INVISIBLE);
            mRestoreTargetText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Re-attaches every layout in mSourceItemLayouts to the single row. Both the row and the table
     * are emptied first, because this runs on every resume and adding a view that still has a
     * parent throws IllegalStateException.
     */
    private void initSourceList(List<RelativeLayout> items) {
        if (items == null)
            return;

        int size = items.size();
        if (size == 0)
            return;

        mSourceTableRow.removeAllViews();
        mSourceTableLayout.removeAllViews();

        for (int i = 0; i < size; ++i) {
            RelativeLayout layout = mSourceItemLayouts.get(i);
            mSourceTableRow.addView(layout);
        }
        mSourceTableLayout.addView(mSourceTableRow);

    }

    /**
     * Copies per-source states from the model into mSourceItems. On STATUS_START or
     * STATUS_PREPARING every item is reset to STATUS_BACKUPNOW and the model is not read.
     * Otherwise each new item updates the first existing item of the same type. New items with no
     * match are dropped, and unmatched old items keep their state. For example, new items of types
     * A and C against old items A and B update A only.
     */
    private void updateSourceItmes(StateItemBase model, HandlerStateInfo info) {
        if (info == null)
            return;

        //reset items state when begin backup
        if (info.mState == OperationState.STATUS_START || info.mState == OperationState.STATUS_PREPARING) {
            for (SourceItem it : mSourceItems) {
                it.setState(OperationState.STATUS_BACKUPNOW);
            }
            return;
        }

        if (model != null) {
            // The cast requires model.mSourceItems to be an ArrayList; any other List type throws
            // ClassCastException.
            ArrayList<SourceItem> newItems = (ArrayList<SourceItem>) model.mSourceItems;

            if (null == newItems || newItems.size() == 0 || null == mSourceItems
                    || mSourceItems.size() == 0) {
                return;
            }
            for (SourceItem newItem : newItems) {
                for (SourceItem oldItem : mSourceItems) {
                    if (newItem.getType() == oldItem.getType()) {
                        oldItem.setState(newItem.getState());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Repaints each item into the layout at the same index, so mSourceItemLayouts must hold at
     * least as many entries as there are items.
     */
    private void refreshSourceList(List<SourceItem> items) {

        if (items == null || items.size() == 0)
            return;

        int count = items.size();
        for (int i = 0; i < count; ++i) {
            updateSourceUI(i, items.get(i));
        }
    }

    /**
     * Resets the tick and progress views and hides the divider after the last item. It then picks
     * the selected or unselected icon, shows the progress view only for STATUS_RUNNING and shows
     * the tick only for STATUS_SUCCESS. In a list of three, index 2 gets no divider.
     */
    private void updateSourceUI(int index, SourceItem item) {
        if (mSourceItemLayouts != null) {
            RelativeLayout layout = mSourceItemLayouts.get(index);
            if (layout != null) {
                ImageView img = (ImageView) layout.findViewById(R.id.sourceimg);
                View success = layout.findViewById(R.id.source_success);
                success.setVisibility(View.INVISIBLE);
                View progess = layout.findViewById(R.id.source_progress);
                progess.setVisibility(View.INVISIBLE);
                TextView divide = (TextView) layout.findViewById(R.id.divide);
                if (index == mSourceItems.size() - 1) {
                    divide.setVisibility(View.GONE);
                }
                success.setVisibility(View.GONE);
                progess.setVisibility(View.GONE);

                // image
                if (item.getSelected()) {
                    img.setBackgroundResource(item.getImageSelectedID());
                } else {
                    img.setBackgroundResource(item.getImageUnSelectedID());
                }
                // status
                OperationState state = item.getState();
                // STATUS_BACKUPNOW and STATUS_PENDING leave both indicators hidden, as does any
                // state without a case, through the reset above.
                switch (state) {
                    case STATUS_BACKUPNOW:
                        progess.setVisibility(View.GONE);
                        success.setVisibility(View.GONE);
                        break;
                    case STATUS_RUNNING:
                        progess.setVisibility(View.VISIBLE);
                        success.setVisibility(View.GONE);
                        break;
                    case STATUS_PENDING:
                        progess.setVisibility(View.GONE);
                        success.setVisibility(View.GONE);
                        break;
                    case STATUS_SUCCESS:
                        progess.setVisibility(View.GONE);
                        success.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }

            }
        }
    }

    /**
     * Inflating with a null parent means the layout params of the root in R.layout.source are not
     * applied; the TableRow assigns its own when the view is added.
     */
    private RelativeLayout getSourceItemLayout() {
        return (RelativeLayout) mInflater.inflate(R.layout.source, null);
    }
}
