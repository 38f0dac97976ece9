package com.obtazo.android.biu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.PCStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.core.backupcore.BackupCore;
import com.obtazo.android.biu.ui.backup.model.RestoreSourceModel;
import com.obtazo.utm4j.telemetry.http.RetrofitManager;

import host.phone.PhoneData;
import host.telemetry.TelemetryHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The phone's part under Robolectric, for the launcher and the job tests: it starts the activities
 * and services the app asks for (as the system's activity manager would), hands results back,
 * gives the phone its Wi-Fi and identity, lets time pass (to the app's alarms as well), restarts,
 * and reads and taps what the screen and the status bar show.
 */
public class Phone {

    /** An activity the app started, with the intent that started it. */
    private static final class Screen {
        final ActivityController<? extends Activity> mController;
        final Intent mIntent;

        Screen(ActivityController<? extends Activity> controller, Intent intent) {
            mController = controller;
            mIntent = intent;
        }
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ShadowApplication mShadowApp = shadowOf(mApp);
    private final Deque<Screen> mScreens = new ArrayDeque<>();
    private final Map<Class<?>, ServiceController<? extends Service>> mServices = new HashMap<>();
    /** Bindable services of the app that no one has started or bound yet, ready for their first use. */
    private final Map<Class<?>, ServiceController<? extends Service>> mPrepared = new HashMap<>();
    private final List<Intent> mExternal = new ArrayList<>();
    private int mStartId;

    public Phone() {
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1c0a7e3b9d2c48");
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // the app starts in a new process: no screen of an earlier start still listens for local broadcasts
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        analytics();
        prepareBoundServices();
        if (mApp.getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.N) {
            // as the system does for an app that targets Android 7 or later: a file:// URI handed
            // to another app ends the app with FileUriExposedException
            ReflectionHelpers.callStaticMethod(android.os.StrictMode.class, "enableDeathOnFileUriExposure");
        }
        ShadowMediaPlayer.setMediaInfoProvider(Phone::decode);
        if (System.getProperty("airborne.discovery.address") == null) {
            // the phone's LAN is this machine: the LAN discovery probes go to 127.0.0.1
            System.setProperty("airborne.discovery.address", "127.0.0.1");
        }
    }

    /**
     * Makes this another phone: its model (Build.MODEL, which names its backup set) and its
     * Android ID (which identifies it to the app). Call before launch.
     */
    public Phone identity(String model, String androidId) {
        org.robolectric.shadows.ShadowBuild.setModel(model);
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        return this;
    }

    /** Joins the phone to a Wi-Fi network with the given IPv4 address and prefix length. */
    public Phone connectWifi(String ssid, String ip, int prefix) {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Application.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        WifiManager wm = (WifiManager) mApp.getSystemService(Application.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        ShadowWifiInfo shadowInfo = shadowOf(info);
        shadowInfo.setSSID(ssid);
        int address = littleEndian(ip);
        shadowInfo.setInetAddress(toInet(ip));
        shadowOf(wm).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = address;
        dhcp.netmask = prefix == 0 ? 0 : Integer.reverseBytes(-1 << (32 - prefix));
        shadowOf(wm).setDhcpInfo(dhcp);
        wm.setWifiEnabled(true);
        announce(wifi);
        return this;
    }

    /** Drops every network: the phone leaves its Wi-Fi network and reports no SSID. */
    public void disconnect() {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Application.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf((WifiManager) mApp.getSystemService(Application.WIFI_SERVICE)).setConnectionInfo(ShadowWifiInfo.newInstance());
        announce(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
    }

    /** Tells the app's receivers that the Wi-Fi state changed, as the system does. */
    @SuppressWarnings("deprecation")
    private void announce(NetworkInfo wifi) {
        mApp.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !wifi.isConnected()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static java.net.InetAddress toInet(String ip) {
        try {
            return java.net.InetAddress.getByName(ip);
        } catch (java.net.UnknownHostException e) {
            throw new IllegalArgumentException(ip, e);
        }
    }

    private static int littleEndian(String ip) {
        String[] parts = ip.split("\\.");
        int value = 0;
        for (int i = 3; i >= 0; i--) {
            value = (value << 8) | Integer.parseInt(parts[i]);
        }
        return value;
    }

    /** Taps the app's icon: starts the activity that the manifest marks as the launcher. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(mApp.getPackageName());
        ResolveInfo info = mApp.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(intent);
        settle();
        return current();
    }

    public Activity current() {
        return mScreens.isEmpty() ? null : mScreens.peek().mController.get();
    }

    /** Intents that no activity of the app handles (browser, mail, system settings), in order. */
    public List<Intent> external() {
        return mExternal;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = mServices.get(cls);
        return controller == null ? null : (T) controller.get();
    }

    /** Runs the main looper and lets time pass until nothing is left to do for a while. */
    public void settle() {
        long end = System.currentTimeMillis() + 3000;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            quiet = step() ? 0 : quiet + 1;
        }
    }

    /** Lets the phone run for the given real time. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /** Lets the phone run until the condition holds; fails after the timeout. */
    public void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "\n" + describe());
            }
            step();
        }
        settle();
    }

    /** Waits until the screen shows the text. */
    public void waitForText(String text, long millis) {
        waitFor("\"" + text + "\"", millis, () -> shows(text));
    }

    private boolean step() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // a service bound from another thread is created before its connection is told
        boolean busy = startPendingServices();
        busy |= !main.isIdle();
        main.idleFor(Duration.ofMillis(50));
        if (current() != null) {
            computeScroll(current().getWindow().getDecorView());
        }
        Intent next;
        while ((next = mShadowApp.getNextStartedActivity()) != null) {
            busy = true;
            start(next);
            main.idle();
        }
        busy |= startPendingServices();
        while ((next = mShadowApp.getNextStoppedService()) != null) {
            busy = true;
            stopService(next.getComponent() == null ? null : next.getComponent().getClassName());
        }
        for (Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it = mServices.entrySet().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> controller = it.next().getValue();
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                busy = true;
                it.remove();
                controller.destroy();
                prepare(controller.get().getClass());
            }
        }
        busy |= popFinished();
        if (!busy) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return busy;
    }

    /** Starts the services the app asked for (a bind asks for one too); whether there were any. */
    private boolean startPendingServices() {
        boolean started = false;
        Intent next;
        while ((next = mShadowApp.getNextStartedService()) != null) {
            started = true;
            startService(next);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return started;
    }

    private void stopService(String className) {
        for (Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it = mServices.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Class<?>, ServiceController<? extends Service>> entry = it.next();
            if (entry.getKey().getName().equals(className)) {
                it.remove();
                entry.getValue().destroy();
                prepare(entry.getKey());
            }
        }
    }

    /**
     * Makes the app's services bindable as the system does: a bind is answered with the binder the
     * service itself hands out. Robolectric answers a bind with the binder registered for the
     * intent when the bind is made, so each service of the manifest is built (not yet created)
     * beforehand and its binder registered; the phone creates it when it is first started or
     * bound, before the connection hears of it, and builds the next one when it is destroyed.
     */
    private void prepareBoundServices() {
        try {
            android.content.pm.PackageInfo info = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(),
                    PackageManager.GET_SERVICES);
            if (info.services != null) {
                for (android.content.pm.ServiceInfo service : info.services) {
                    prepare(Class.forName(service.name));
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void prepare(Class<?> cls) {
        Intent intent = new Intent(mApp, cls);
        ServiceController<? extends Service> controller = Robolectric.buildService((Class<? extends Service>) cls, intent);
        android.os.IBinder binder = controller.get().onBind(intent);
        if (binder != null) {
            mShadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
            mPrepared.put(cls, controller);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = mApp.getPackageManager().resolveService(intent, 0);
            if (info == null) {
                return;
            }
            component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
            ServiceController<? extends Service> controller = mServices.get(cls);
            if (controller == null) {
                controller = mPrepared.containsKey(cls) ? mPrepared.remove(cls) : Robolectric.buildService(cls, intent);
                controller.create();
                mServices.put(cls, controller);
            }
            controller.withIntent(intent).startCommand(0, ++mStartId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        ActivityInfo info = resolve(intent);
        if (info == null) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                mExternal.add(intent);
            }
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(info.name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if ((intent.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK))
                == (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)) {
            // the task is cleared: every screen of the app closes before the new one starts
            while (!mScreens.isEmpty()) {
                Screen screen = mScreens.pop();
                screen.mController.get().finish();
                screen.mController.pause().stop().destroy();
            }
        }
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        Screen existing = null;
        for (Screen screen : mScreens) {
            if (screen.mController.get().getClass() == cls) {
                existing = screen;
                break;
            }
        }
        boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if (existing != null && (clearTop || (singleTop && existing == mScreens.peek()))) {
            while (mScreens.peek() != existing) {
                Screen top = mScreens.pop();
                top.mController.get().finish();
                top.mController.pause().stop().destroy();
            }
            if (clearTop && !singleTop) {
                mScreens.pop().mController.pause().stop().destroy();
            } else {
                existing.mController.pause().newIntent(intent).resume();
                return;
            }
        }
        Screen top = mScreens.peek();
        if (top != null && !top.mController.get().isFinishing()) {
            top.mController.pause();
        }
        intent.setComponent(new ComponentName(info.packageName, info.name));
        // as setup(), with the services the new screen starts or binds running before its
        // connections hear of them
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create().start()
                .postCreate(null).resume();
        startPendingServices();
        controller.visible().topActivityResumed(true);
        if (top != null && !top.mController.get().isFinishing()) {
            top.mController.stop();
        }
        mScreens.push(new Screen(controller, intent));
    }

    private ActivityInfo resolve(Intent intent) {
        PackageManager pm = mApp.getPackageManager();
        if (intent.getComponent() != null) {
            try {
                return pm.getActivityInfo(intent.getComponent(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
        List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo match : matches) {
            if (mApp.getPackageName().equals(match.activityInfo.packageName)) {
                return match.activityInfo;
            }
        }
        return null;
    }

    private boolean popFinished() {
        boolean popped = false;
        for (Iterator<Screen> it = mScreens.iterator(); it.hasNext(); ) {
            Screen screen = it.next();
            Activity activity = screen.mController.get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                continue;
            }
            boolean wasTop = screen == mScreens.peek();
            it.remove();
            popped = true;
            int resultCode = shadowOf(activity).getResultCode();
            Intent resultData = shadowOf(activity).getResultIntent();
            if (!activity.isDestroyed()) {
                screen.mController.pause().stop().destroy();
            }
            Screen top = mScreens.peek();
            if (top != null) {
                Integer requestCode = requestCode(screen.mIntent);
                if (requestCode != null && requestCode >= 0) {
                    shadowOf(top.mController.get()).receiveResult(screen.mIntent, resultCode, resultData);
                }
                if (wasTop) {
                    top.mController.restart().resume();
                }
            }
            break;
        }
        return popped;
    }

    /**
     * The request code an activity was started with, or null when the app did not start it: as on
     * a phone, only a code of 0 or more (startActivityForResult) gets a result back, while
     * startActivity starts with -1.
     */
    private static Integer requestCode(Intent intent) {
        Object instrumentation = ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getActivityThread(), "getInstrumentation");
        try {
            Object target = ReflectionHelpers.callInstanceMethod(org.robolectric.shadow.api.Shadow.extract(instrumentation),
                    "getTargetAndRequestCodeForIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            return ReflectionHelpers.getField(target, "requestCode");
        } catch (RuntimeException notStartedByTheApp) {
            return null;
        }
    }

    /**
     * Answers the app's last permission request as the user would in the system's dialog: grants
     * every permission asked for, or denies them all.
     */
    public void answerPermissions(boolean grant) {
        Activity activity = current();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            throw new AssertionError("no permission request\n" + describe());
        }
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            mShadowApp.grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    /** Points the camera of the QR scanner in front at a code that holds the given text. */
    public void scan(String text) {
        ((com.obtazo.android.biu.ui.backup.activity.QR.ScannerActivity) current())
                .handleResult(new com.google.zxing.Result(text, null, null, com.google.zxing.BarcodeFormat.QR_CODE));
        settle();
    }

    /** Presses Back on the screen in front. */
    public void back() {
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            current().onBackPressed();
        }
        settle();
    }

    /**
     * The dialog in front, if one is showing: a dialog of an activity shows only over that
     * activity, so one left open by a screen further back stays hidden.
     */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Activity owner = ownerOf(shown.get(i));
            if (shown.get(i).isShowing() && (owner == null || owner == current())) {
                return shown.get(i);
            }
        }
        return null;
    }

    private static Activity ownerOf(Dialog dialog) {
        android.content.Context context = dialog.getContext();
        while (context instanceof android.content.ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private View root() {
        Dialog dialog = dialog();
        if (dialog != null) {
            return dialog.getWindow().getDecorView();
        }
        return current().getWindow().getDecorView();
    }

    private int id(String name) {
        String pkg = mApp.getPackageName();
        String entry = name;
        if (name.startsWith("android:")) {
            pkg = "android";
            entry = name.substring("android:".length());
        }
        int id = mApp.getResources().getIdentifier(entry, "id", pkg);
        if (id == 0) {
            throw new IllegalArgumentException("no id " + name);
        }
        return id;
    }

    /** The view with that id name on the screen in front (a dialog first, then the activity). */
    public View view(String idName) {
        View view = shown(root(), id(idName));
        if (view == null) {
            view = root().findViewById(id(idName));
        }
        if (view == null && dialog() != null) {
            view = current().getWindow().getDecorView().findViewById(id(idName));
        }
        if (view == null) {
            throw new AssertionError("no view " + idName + " on the screen\n" + describe());
        }
        return view;
    }

    /**
     * The view with that id name, which the screen must show to be touched: a view that is gone or
     * invisible, or lies inside one, or on a page the pager does not show, stops the step.
     */
    private View touchable(String idName) {
        View view = view(idName);
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getVisibility() != View.VISIBLE || !onPage((ViewGroup) child.getParent(), child)) {
                throw new AssertionError("the view " + idName + " is not shown on the screen\n" + describe());
            }
        }
        return view;
    }

    /** Taps the view with that id name; a disabled view takes no tap, as on the touch screen. */
    public void tap(String idName) {
        View view = touchable(idName);
        if (!view.isEnabled()) {
            settle();
            return;
        }
        if (!view.performClick()) {
            ((View) view.getParent()).performClick();
        }
        settle();
    }

    public void type(String idName, String text) {
        ((EditText) view(idName)).setText(text);
        settle();
    }

    /** Taps the row at the position of the list with that id name. */
    public void tapItem(String idName, int position) {
        AdapterView<?> list = (AdapterView<?>) touchable(idName);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null) {
            row = ((ListAdapter) list.getAdapter()).getView(position, null, (ViewGroup) list);
        }
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        settle();
    }

    /** Picks an item of the options menu (or the action bar's home with "android:home"). */
    public void menu(String idName) {
        shadowOf(current()).clickMenuItem(id(idName));
        settle();
    }

    /** Taps the row of a preference screen that holds the preference with that key. */
    public void tapPreference(String key) {
        android.widget.ListView list = ((PreferenceActivity) current()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no preference " + key + "\n" + describe());
    }

    /** Whether a visible text on the screen in front contains the given text. */
    public boolean shows(String text) {
        return describe().contains(text);
    }

    /** What the screen in front shows: the activity, any dialog, and each visible text and id. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        Activity activity = current();
        out.append("screen: ").append(activity == null ? "(none)" : activity.getClass().getSimpleName());
        if (activity != null && activity.getTitle() != null) {
            out.append(" \"").append(activity.getTitle()).append('"');
        }
        out.append('\n');
        if (activity != null) {
            describe(activity.getWindow().getDecorView(), out, "  ");
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("dialog: ").append(dialog.getClass().getSimpleName()).append('\n');
            describe(dialog.getWindow().getDecorView(), out, "  ");
        }
        return out.toString();
    }

    /** The first view with that id that the screen shows (visible, and on the page a pager shows). */
    private static View shown(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (onPage(group, group.getChildAt(i))) {
                    View found = shown(group.getChildAt(i), id);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    /** Whether the child is on the page its pager shows (always, when the parent is no pager). */
    private static boolean onPage(ViewGroup parent, View child) {
        if (!(parent instanceof androidx.viewpager.widget.ViewPager) || parent.getWidth() == 0) {
            return true;
        }
        return child.getRight() > parent.getScrollX() && child.getLeft() < parent.getScrollX() + parent.getWidth();
    }

    /** Lets the views scroll on as drawing the screen would (a pager moving to its page). */
    private static void computeScroll(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                computeScroll(group.getChildAt(i));
            }
        }
    }

    private void describe(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = null;
        if (view.getId() > 0) {
            try {
                name = view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                name = null;
            }
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if ((text != null && text.length() > 0) || (name != null && !(view instanceof ViewGroup))) {
            out.append(indent);
            if (name != null) {
                out.append('[').append(name).append("] ");
            }
            out.append(view.getClass().getSimpleName());
            if (text != null && text.length() > 0) {
                out.append(" \"").append(text.toString().replace('\n', ' ')).append('"');
            }
            if (view instanceof android.widget.CompoundButton && ((android.widget.CompoundButton) view).isChecked()) {
                out.append(" (checked)");
            }
            if (!view.isEnabled()) {
                out.append(" (disabled)");
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (onPage(group, group.getChildAt(i))) {
                    describe(group.getChildAt(i), out, indent);
                }
            }
        }
    }

    private PhoneData mData;

    /**
     * The phone's own data that a backup reads: the contacts provider and the media store, empty
     * until filled (installed on the first call).
     */
    public PhoneData data() {
        if (mData == null) {
            mData = PhoneData.install(mApp);
        }
        return mData;
    }

    /**
     * The texts of the notifications the status bar shows. A service's foreground notification
     * shows only while it is that service's current one, as the system cancels it when the service
     * replaces or stops it.
     */
    public List<String> notifications() {
        List<String> texts = new ArrayList<>();
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Application.NOTIFICATION_SERVICE);
        for (StatusBarNotification shown : nm.getActiveNotifications()) {
            Notification notification = shown.getNotification();
            if ((notification.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0 && !isForeground(shown.getId())) {
                continue;
            }
            List<String> shownTexts = texts(notification);
            texts.add(shownTexts.get(0) + (shownTexts.size() < 2 ? "" : ": " + String.join(", ", shownTexts.subList(1, shownTexts.size()))));
        }
        return texts;
    }

    /**
     * What a notification shows, title first: its title and text, or, for one drawn from the app's
     * own layout, the texts that layout shows.
     */
    private List<String> texts(Notification notification) {
        List<String> texts = new ArrayList<>();
        CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        if (title == null && notification.contentView != null) {
            collectTexts(notification.contentView.apply(mApp, new android.widget.FrameLayout(mApp)), texts);
            if (!texts.isEmpty()) {
                return texts;
            }
        }
        texts.add(String.valueOf(title));
        CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        if (text != null) {
            texts.add(text.toString());
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private boolean isForeground(int notificationId) {
        for (ServiceController<? extends Service> controller : mServices.values()) {
            ShadowService service = shadowOf(controller.get());
            if (!service.isForegroundStopped() && service.getLastForegroundNotificationId() == notificationId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the battery the phone reports (the sticky ACTION_BATTERY_CHANGED broadcast): its level
     * in percent and whether it is charging.
     */
    public Phone battery(int level, boolean charging) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        intent.putExtra(BatteryManager.EXTRA_STATUS, charging
                ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, charging ? BatteryManager.BATTERY_PLUGGED_AC : 0);
        mApp.sendStickyBroadcast(intent);
        if (charging != mCharging) {
            // plugging the charger in or pulling it out is announced as well
            mCharging = charging;
            mApp.sendBroadcast(new Intent(charging ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
        }
        return this;
    }

    private boolean mCharging;

    /** Presses Home: the screen in front stops and the app's process goes to the background. */
    public void home() {
        mScreens.peek().mController.pause().stop();
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        settle();
    }

    /** Brings the app back from the background to the screen it showed. */
    public void returnToApp() {
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        mScreens.peek().mController.restart().resume();
        settle();
    }

    private void setImportance(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                mApp.getPackageName(), android.os.Process.myPid(), new String[]{mApp.getPackageName()});
        process.importance = importance;
        shadowOf((ActivityManager) mApp.getSystemService(Application.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /**
     * The stand-in for utm4j's telemetry collector and online settings (host.telemetry), on this
     * machine; the phone's analytics go there instead of to the hosts the code names.
     */
    public static TelemetryHost analytics() {
        TelemetryHost telemetry = TelemetryHost.getInstance();
        System.setProperty(RetrofitManager.BASE_URL_PROPERTY, telemetry.baseUrl());
        System.setProperty("utm4j.settings.url", telemetry.settingsUrl());
        return telemetry;
    }

    /** The text of the latest toast the app showed, or null when none was shown. */
    public String toast() {
        return org.robolectric.shadows.ShadowToast.shownToastCount() == 0 ? null
                : org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** How many toasts the app has shown. */
    public int toastCount() {
        return org.robolectric.shadows.ShadowToast.shownToastCount();
    }

    /**
     * Starts an activity of the app with the intent, as the system would for another app or a
     * notification, and lets the phone settle; the activity in front afterwards.
     */
    public Activity open(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(intent);
        settle();
        return current();
    }

    /**
     * The phone's media decoder for MediaPlayer: reads the data source (an http(s) URL or a file)
     * and, for MPEG audio layer III, gives its duration from the first frame's bit rate and the
     * length of the audio; a source it cannot read or decode fails while playing, as a stream the
     * player cannot open does.
     */
    private static ShadowMediaPlayer.MediaInfo decode(DataSource source) {
        String location = ReflectionHelpers.getField(source, "dataSource");
        byte[] bytes = null;
        try {
            if (location.startsWith("http://") || location.startsWith("https://")) {
                java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(location).openConnection();
                if (connection.getResponseCode() == 200) {
                    try (java.io.InputStream in = connection.getInputStream()) {
                        bytes = in.readAllBytes();
                    }
                }
                connection.disconnect();
            } else {
                java.io.File file = new java.io.File(location.startsWith("file://") ? location.substring(7) : location);
                if (file.isFile()) {
                    bytes = java.nio.file.Files.readAllBytes(file.toPath());
                }
            }
        } catch (java.io.IOException unreadable) {
            bytes = null;
        }
        int duration = bytes == null ? -1 : mpegDuration(bytes);
        if (duration < 0) {
            ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(0, 0);
            broken.scheduleErrorAtOffset(0, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, android.media.MediaPlayer.MEDIA_ERROR_IO);
            return broken;
        }
        return new ShadowMediaPlayer.MediaInfo(duration, 0);
    }

    /** Milliseconds of MPEG layer III audio after any ID3v2 tag; -1 when there is no frame. */
    private static int mpegDuration(byte[] bytes) {
        int at = 0;
        if (bytes.length >= 10 && bytes[0] == 'I' && bytes[1] == 'D' && bytes[2] == '3') {
            at = 10 + ((bytes[6] & 0x7f) << 21 | (bytes[7] & 0x7f) << 14 | (bytes[8] & 0x7f) << 7 | (bytes[9] & 0x7f));
        }
        int[] mpeg1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] mpeg2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        for (int i = at; i + 4 <= bytes.length && i < at + 65536; i++) {
            int header = (bytes[i] & 0xff) << 24 | (bytes[i + 1] & 0xff) << 16 | (bytes[i + 2] & 0xff) << 8 | (bytes[i + 3] & 0xff);
            int version = header >> 19 & 3;
            int layer = header >> 17 & 3;
            int rate = header >> 12 & 15;
            if ((header & 0xffe00000) == 0xffe00000 && version != 1 && layer == 1 && rate != 0 && rate != 15
                    && (header >> 10 & 3) != 3) {
                int kbps = version == 3 ? mpeg1[rate] : mpeg2[rate];
                int end = bytes.length;
                if (end - 128 >= i && bytes[end - 128] == 'T' && bytes[end - 127] == 'A' && bytes[end - 126] == 'G') {
                    end -= 128;
                }
                return (int) ((end - i) * 8L / kbps);
            }
        }
        return -1;
    }

    /** Taps the visible view that shows exactly this text (a tab, a button, a row). */
    public void tapText(String text) {
        View view = find(root(), text);
        if (view == null && dialog() != null) {
            view = find(current().getWindow().getDecorView(), text);
        }
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on the screen\n" + describe());
        }
        while (view.getParent() instanceof View) {
            View parent = (View) view.getParent();
            if (parent instanceof AdapterView) {
                // a row of a list or grid: the list takes the tap as an item click
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                break;
            }
            if (view.performClick()) {
                break;
            }
            view = parent;
        }
        settle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = onPage(group, group.getChildAt(i)) ? find(group.getChildAt(i), text) : null;
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) mApp.getSystemService(Application.ALARM_SERVICE);
    }

    /**
     * The alarms the app has set, soonest first: the component each one wakes, its time and how
     * often it repeats.
     */
    public List<String> alarms() {
        List<String> texts = new ArrayList<>();
        List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>(shadowOf(alarmManager()).getScheduledAlarms());
        Collections.sort(alarms);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            String target = intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction();
            boolean wall = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            String at = wall ? new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US).format(new java.util.Date(alarm.triggerAtTime))
                    : "in " + Duration.ofMillis(alarm.triggerAtTime - SystemClock.elapsedRealtime());
            texts.add(target + " at " + at + (alarm.interval > 0 ? ", every " + Duration.ofMillis(alarm.interval) : ""));
        }
        return texts;
    }

    /**
     * Lets time pass to the app's next alarm and fires it, as the system's alarm manager does: the
     * phone's own clock (SystemClock and the loopers' time) moves on by the wait, the alarm's
     * PendingIntent is sent, a repeating alarm is set again one interval later, and the phone
     * settles. The wall clock that the app reads (System.currentTimeMillis and java.util.Date) is
     * the machine's and does not move. Returns the time the alarm was set for.
     */
    public long fireNextAlarm() {
        ShadowAlarmManager shadow = shadowOf(alarmManager());
        ShadowAlarmManager.ScheduledAlarm alarm = shadow.peekNextScheduledAlarm();
        if (alarm == null) {
            throw new AssertionError("no alarm is set\n" + describe());
        }
        boolean wall = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
        long wait = alarm.triggerAtTime - (wall ? System.currentTimeMillis() : SystemClock.elapsedRealtime());
        if (wait > 0) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(wait));
        }
        shadow.fireAlarm(alarm);
        settle();
        return alarm.triggerAtTime;
    }

    /**
     * Taps the notification in the status bar whose title or text contains the given text: the
     * system sends its content intent (an activity starts in a new task, brought to the front) and
     * takes an auto-cancel notification away.
     */
    public void tapNotification(String text) {
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Application.NOTIFICATION_SERVICE);
        for (StatusBarNotification shown : nm.getActiveNotifications()) {
            Notification notification = shown.getNotification();
            if (!String.join("\n", texts(notification)).contains(text)) {
                continue;
            }
            if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                nm.cancel(shown.getTag(), shown.getId());
            }
            PendingIntent content = notification.contentIntent;
            if (shadowOf(content).isActivity()) {
                setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
                open(new Intent(shadowOf(content).getSavedIntent()));
            } else {
                try {
                    content.send();
                } catch (PendingIntent.CanceledException e) {
                    throw new AssertionError(e);
                }
                settle();
            }
            return;
        }
        throw new AssertionError("no notification shows " + text + " in " + notifications());
    }

    /**
     * Drags the seek bar with that id name to the value and lets go, as the user's finger does: the
     * bar's listener hears the touch start, the progress and the touch end.
     */
    public void slide(String idName, int value) {
        SeekBar bar = (SeekBar) view(idName);
        ReflectionHelpers.callInstanceMethod(bar, "onStartTrackingTouch");
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal",
                ReflectionHelpers.ClassParameter.from(int.class, value),
                ReflectionHelpers.ClassParameter.from(boolean.class, true),
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
        ReflectionHelpers.callInstanceMethod(bar, "onStopTrackingTouch");
        settle();
    }

    /** Turns the wheels of the app's time picker with that id name to the hour (0..23) and minute. */
    public void setTime(String idName, int hour, int minute) {
        com.obtazo.android.biu.ui.backup.view.TimePicker picker = (com.obtazo.android.biu.ui.backup.view.TimePicker) view(idName);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        settle();
    }

    /** Taps the first on/off switch the screen in front shows (a dialog first, then the activity). */
    public void flipSwitch() {
        CompoundButton found = findSwitch(root());
        if (found == null) {
            throw new AssertionError("no switch on the screen\n" + describe());
        }
        found.performClick();
        settle();
    }

    /** Taps the on/off switch in the row of a preference screen that holds the preference with that key. */
    public void flipSwitch(String key) {
        android.widget.ListView list = ((PreferenceActivity) current()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) {
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                CompoundButton found = findSwitch(row != null ? row : list.getAdapter().getView(i, null, list));
                if (found == null) {
                    throw new AssertionError("no switch in the row of " + key + "\n" + describe());
                }
                found.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no preference " + key + "\n" + describe());
    }

    private static CompoundButton findSwitch(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof android.widget.Switch || view instanceof androidx.appcompat.widget.SwitchCompat) {
            return (CompoundButton) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                CompoundButton found = findSwitch(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view with that id name inside the row at the position of the list with that id name. */
    public void tapInItem(String listIdName, int position, String idName) {
        AdapterView<?> list = (AdapterView<?>) touchable(listIdName);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        View view = row == null ? null : shown(row, id(idName));
        if (view == null) {
            throw new AssertionError("no " + idName + " shown in row " + position + " of " + listIdName + "\n" + describe());
        }
        view.performClick();
        settle();
    }

    /**
     * Taps the view with that id name on the app's notification with that id, as shown by the
     * system from its layout (the big one when it has one).
     */
    public void tapNotification(int notificationId, String idName) {
        android.app.NotificationManager manager = (android.app.NotificationManager) mApp.getSystemService(Application.NOTIFICATION_SERVICE);
        android.app.Notification notification = shadowOf(manager).getNotification(notificationId);
        if (notification == null) {
            throw new AssertionError("no notification " + notificationId);
        }
        android.widget.RemoteViews views = notification.bigContentView != null ? notification.bigContentView : notification.contentView;
        View shown = views.apply(mApp, new android.widget.FrameLayout(mApp));
        shown.findViewById(id(idName)).performClick();
        settle();
    }

    /**
     * Restarts the phone: the app's screens and services end, the system drops every alarm and
     * notification, and when the phone is up again it announces ACTION_BOOT_COMPLETED to the
     * receivers that ask for it. The app's process is not started anew: what it keeps in memory
     * stays as it was.
     */
    public void reboot() {
        while (!mScreens.isEmpty()) {
            Screen screen = mScreens.pop();
            screen.mController.get().finish();
            screen.mController.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> controller : mServices.values()) {
            controller.destroy();
        }
        mServices.clear();
        alarmManager().cancelAll();
        ((NotificationManager) mApp.getSystemService(Application.NOTIFICATION_SERVICE)).cancelAll();
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
    }

    /**
     * A phone on which the app is a new install. The app's objects that outlive a test in
     * Robolectric's sandbox start afresh before the phone starts: the PC storage knows no PC and
     * keeps no backup cache, nothing is chosen to restore, and BackupCore is made anew, of this
     * phone's application.
     */
    public static Phone withFreshInstall() {
        PCStorage storage = (PCStorage) StorageService.getInstance().getStorage(StorageType.PC);
        ReflectionHelpers.setField(storage, "mServerInfo", null);
        ReflectionHelpers.setField(storage, "mLocalBackupCache", null);
        RestoreSourceModel.getInstance().clearRestoreItems();
        ReflectionHelpers.setStaticField(BackupCore.class, "mInstance", null);
        return new Phone();
    }

    /**
     * Goes through the app's first start as a new user, after launch: agrees to the privacy terms,
     * asks for the permissions from the permissions dialog, grants them all in the system's dialog
     * and closes the permissions dialog.
     */
    public void acceptTermsAndGrantPermissions() {
        tap("bt_agree");
        tap("btnPositive");
        answerPermissions(true);
        tap("btnPositive");
    }
}
