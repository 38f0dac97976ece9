/*
 * Shows a centered dialog that cannot be cancelled, lists permission groups, asks for every
 * permission in them in one combined request, and reports on close whether all were granted. The
 * groups travel as a JSON string in the fragment arguments and are parsed back in onCreate, so
 * they come back when the fragment is recreated. After each request result, and after a return
 * from the app settings screen, refreshUI reads the real grant state from the system into the
 * permission items. updateUI then recomputes the result flag, redraws the list and switches the
 * buttons between Allow and Continue. The listener receives the result only when the close handler
 * runs.
 */
package com.obtazo.android.biu.ui.backup.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obtazo.android.biu.R;
import com.obtazo.android.biu.ui.backup.dialog.placeholder.PermissionGroupItemViewHolder;
import com.obtazo.android.biu.ui.backup.model.PermissionGroupItem;
import com.obtazo.android.biu.ui.backup.model.PermissionItem;
import com.obtazo.android.biu.ui.backup.view.Dialog;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.ArrayList;
import java.util.List;

/**
 * Ask required permissions from the user
 */
public class PermissionsDialog extends DialogFragment {
    /**
     * Bundle key under which newInstance stores the JSON of the groups and onCreate reads it back.
     */
    private static String KEY_PERMISSIONS = "key_permissions";

    // Being filled after ending up the dialog
    public class PermissionsDialogResult {
        /**
         * Starts false and is overwritten on every updateUI pass, so the listener sees the state
         * from the latest refresh.
         */
        public boolean IsAllGranted = false;
    }

    /**
     * Implemented by the host to learn the outcome; onCloseDialogClick calls it after the dialog
     * is dismissed.
     */
    public interface OnPermissionsDialogListener {
        void onPermissionsDialogClosed(PermissionsDialogResult result);
    }
    private OnPermissionsDialogListener mCallback;


    private Button mBtnPositiveView;
    private Button mBtnNegativeView;
    private ListView mLstPermissionView;
    /**
     * Parsed from the arguments in onCreate; initUI and all the permission loops read it, so it
     * must be set before the view is created.
     */
    private ArrayList<PermissionGroupItem> mPermissionGroupsToRequire;

    private PermissionGroupsAdapter mPermissionGroupsAdapter;
    private PermissionsDialogResult mPermissionsDialogResult = new PermissionsDialogResult();

    /**
     * Flat list of every group's items, built once by getPermissionItems; refreshUI writes fresh
     * grant flags onto these items.
     */
    private ArrayList<PermissionItem> mPermissionItems;

    public PermissionsDialog() {

    }

    // Get the permission items of all groups, collected once
    private ArrayList<PermissionItem> getPermissionItems() {
        // Built on the first call only, walking the groups in order, and reused on later calls.
        if (mPermissionItems == null) {
            mPermissionItems = new ArrayList<>();

            for(PermissionGroupItem 	item : mPermissionGroupsToRequire) {
                for(PermissionItem permissionItem : item.getPermissionItems()) {
                    mPermissionItems.add(permissionItem);
                }
            }
        }
        return mPermissionItems;
    }


    /**
     * Serializes the groups with Gson into the arguments Bundle so the system can restore them
     * when it recreates the fragment. Cancelable is false, so back presses and outside touches do
     * nothing and the dialog's own buttons are the way out.
     */
    public static PermissionsDialog newInstance(ArrayList<PermissionGroupItem> permissionGroupsToRequire) {
        Bundle args = new Bundle();

        String permissionGroups = new Gson().toJson(permissionGroupsToRequire);
        args.putString(KEY_PERMISSIONS, permissionGroups);

        PermissionsDialog dialog = new PermissionsDialog();
        dialog.setArguments(args);
        dialog.setCancelable(false);
        return dialog;
    }

    public void setOnPermissionsDialogListener(OnPermissionsDialogListener callback) {
        mCallback = callback;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        String permissionGroups = args.getString(KEY_PERMISSIONS);

        Gson libGson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // PermissionGroupItem objects instead of generic maps. Without arguments args would be
        // null here, so the dialog has to be created through newInstance.
        mPermissionGroupsToRequire =  libGson.fromJson(permissionGroups, new TypeToken <ArrayList<PermissionGroupItem>>(){}.getType());
    }


    @Override
    public void onStart() {
        super.onStart();
        // center it with a transparent background
        Window window = getDialog().getWindow();
        // The dialog window exists only once the dialog is started, which is why gravity and size
        // are set in onStart.
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.gravity = Gravity.CENTER;
        window.setAttributes(windowParams);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // resize it
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Sizes the window to 80% of the screen on each axis; a 1080x1920 display gives 864x1536
        // pixels after the int cast.
        getDialog().getWindow().setLayout((int) (displaymetrics.widthPixels * 0.8),  (int) (displaymetrics.heightPixels * 0.8));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // disable title bar
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title feature has to be requested before any content is set, which is why it
        // comes before inflation.
        View view = inflater.inflate(R.layout.dialog_permissions, container, false);
        initUI(view);
        return view;

    }

    private void initUI(View rootView) {
        mLstPermissionView = (ListView)rootView.findViewById(R.id.lstPermissions);
        mBtnPositiveView = rootView.findViewById(R.id.btnPositive);
        mBtnNegativeView = rootView.findViewById(R.id.btnNegative);

        // The adapter is given the same group list that updateUI walks, so notifyDataSetChanged
        // redraws the updated states.
        mPermissionGroupsAdapter = new PermissionGroupsAdapter(getActivity(), R.layout.permission_item, mPermissionGroupsToRequire);
        mLstPermissionView.setAdapter(mPermissionGroupsAdapter);

        // attach the buttons click events
        mBtnPositiveView.setOnClickListener(onRequirePermissionsClick);
        // The positive button starts on the request handler; updateUI may rewire it to the close
        // handler.
        mBtnNegativeView.setOnClickListener(onCloseDialogClick);

        // Runs once at creation so permissions granted before the dialog opened show as done and
        // the buttons start in the matching state.
        refreshUI();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        final FragmentActivity activity = getActivity();
        // Forwards the dismissal to the host activity when it implements OnDismissListener, in
        // addition to the result callback.
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    /**
     * Kept as fields so updateUI can switch the positive button between these two handlers.
     */
    private View.OnClickListener onRequirePermissionsClick = view -> requirePermissions();
    /**
     * Dismisses first, then reports the result object as the last updateUI left it.
     */
    private View.OnClickListener onCloseDialogClick = view -> {
        getDialog().dismiss();
        if(mCallback != null)
            mCallback.onPermissionsDialogClosed(mPermissionsDialogResult);
    };

    private synchronized void requirePermissions() {
        RxPermissions rxPermissions = new RxPermissions(this);

        // Request all the permissions of all groups at once
        ArrayList<String>   permissionsList = new ArrayList<>();
        for(PermissionGroupItem item : mPermissionGroupsToRequire) {
            for(PermissionItem permissionItem : item.getPermissionItems()) {
                 permissionsList.add(permissionItem.getName());
            }
        }
        // requestEachCombined emits one Permission that sums up the whole set. Each emission is
        // handled, and then the UI is rebuilt from the system's actual state instead of from this
        // summary.
        rxPermissions.requestEachCombined(permissionsList.toArray(new String[permissionsList.size()]))
             .subscribe(permission->{
                 handleCombinedPermissionResult(permission);
                 refreshUI();
             });
    }

    private synchronized void handleCombinedPermissionResult(Permission permission) {
        // Only a denial that the system will no longer prompt for opens the settings prompt; a
        // plain denial leaves the Allow button for another try.
        if(!permission.granted) {
            // at least one permission is not granted
            // Check if it can no longer be asked for
            if(!permission.shouldShowRequestPermissionRationale){
                // go to the settings to allow permission
                final Dialog dlg = new Dialog(getContext());
                dlg.setMessage(getString(R.string.permission_go_to_settings_explain));
                dlg.setOkButton(getString(R.string.ok), view ->{
                            dlg.dismiss();
                            // Opens this app's details page in system settings; onActivityResult
                            // matches request code 1003 and refreshes when the user comes back.
                            startActivityForResult(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.fromParts("package", getActivity().getPackageName(), null)), 1003);
                        }
                );
                dlg.setCancelButton(getString(R.string.cancel) ,view ->{
                    dlg.dismiss();
                });
                dlg.show();
            }
        }
    }

    private synchronized void handleSinglePermissionResult(Permission permission){
        // track the status of the permission
        for(PermissionGroupItem item : mPermissionGroupsToRequire) {
            for(PermissionItem permissionItem : item.getPermissionItems()) {
                if(permissionItem.getName().compareToIgnoreCase(permission.name) == 0) {
                    permissionItem.setGranted(permission.granted);
                    permissionItem.setShouldShowRequestPermissionRationale(permission.shouldShowRequestPermissionRationale);
                    break;
                }
            }
        }
    }


    private synchronized void refreshUI() {
        ArrayList<PermissionItem> permissionItems = getPermissionItems();

        // Reads grant state from the system for every item, so changes made in settings or outside
        // this dialog are picked up.
        PermissionsDialog.checkPatchPermissionItems(getActivity(), permissionItems);

        // update UI
        updateUI();
    }

    private synchronized void updateUI() {
        // Every permission in every group must be granted; an empty group list leaves this true.
        boolean isAllGranted = true;
        for(PermissionGroupItem item : mPermissionGroupsToRequire) {
            for(PermissionItem permissionItem : item.getPermissionItems()) {
                if(!permissionItem.getGrantedBoolValue()) {
                    isAllGranted = false;
                }
            }
        }

        mPermissionsDialogResult.IsAllGranted =  isAllGranted;

        // update the list view
        mPermissionGroupsAdapter.notifyDataSetChanged();



        // When all are granted, the Close button is hidden and the positive button becomes
        // Continue, wired to the close handler; otherwise it says Allow and requests again.
        if( isAllGranted ) {
            mBtnNegativeView.setVisibility(View.GONE);
            mBtnPositiveView.setText(getString(R.string.continue_capital));
            mBtnPositiveView.setOnClickListener(onCloseDialogClick);
        } else  {
            mBtnNegativeView.setVisibility(View.VISIBLE);
            mBtnPositiveView.setText(getString(R.string.allow_capital));
            mBtnPositiveView.setOnClickListener(onRequirePermissionsClick);
        }
    }


    /**
     * Writes each item's granted flag and rationale flag from the system state and returns true
     * only when every item is granted. An empty list returns true.
     */
    public static boolean checkPatchPermissionItems(Activity activity, ArrayList<PermissionItem> permissionItems) {
        boolean result = true;
        for(PermissionItem permissionItem : permissionItems) {
            // check if it is really granted
            int checkCode = activity.checkSelfPermission(permissionItem.getName());
            if(checkCode != PackageManager.PERMISSION_GRANTED) {
                permissionItem.setGranted(false);
                result = false;
            } else {
                permissionItem.setGranted(true);
            }

            // A denied permission without rationale is treated as "denied without shown again"
            if(checkCode == PackageManager.PERMISSION_DENIED && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionItem.getName())) {
                permissionItem.setShouldShowRequestPermissionRationale(false);
            } else {
                permissionItem.setShouldShowRequestPermissionRationale(true);
            }
        }

        return result;
    }



    ///  List View Adapter
    private class PermissionGroupsAdapter extends ArrayAdapter<PermissionGroupItem> {
        /**
         * Row layout id passed in by initUI, inflated for each new row.
         */
        private final int   RESOURCE_ID;

        public PermissionGroupsAdapter(Context context, int resource, List<PermissionGroupItem> permissionGroups) {
            super(context, resource, permissionGroups);
            this.RESOURCE_ID = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PermissionGroupItem permissionGroupItem = getItem(position);

            PermissionGroupItemViewHolder viewHolder;
            // Inflates and caches the child views only for a new row; recycled rows reuse the
            // holder stored in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(this.RESOURCE_ID, parent, false);
                viewHolder = new PermissionGroupItemViewHolder();
                viewHolder.TxtSummary = (TextView)convertView.findViewById(R.id.txtTitle);
                viewHolder.TxtDescription = (TextView)convertView.findViewById(R.id.txtDescription);
                viewHolder.ImgStatus = (ImageView)convertView.findViewById(R.id.imgStatus);
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (PermissionGroupItemViewHolder)convertView.getTag();
            }

            // fill the data
            viewHolder.TxtSummary.setText(permissionGroupItem.getTitle());
            viewHolder.TxtDescription.setText(permissionGroupItem.getDescription());
            // The status icon shows when the group reports its permissions allowed; INVISIBLE
            // keeps its space, so row text does not shift.
            viewHolder.ImgStatus.setVisibility(permissionGroupItem.getPermissionAllowed() ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the settings round trip started with 1003 triggers a refresh; other request codes
        // are ignored.
        switch (requestCode) {
            case 1003:
                refreshUI();
                break;
        }
    }
}
