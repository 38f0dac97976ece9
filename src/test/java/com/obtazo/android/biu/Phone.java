package com.obtazo.android.biu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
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
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtazo.utm4j.telemetry.http.RetrofitManager;

import host.phone.PhoneData;
import host.telemetry.TelemetryHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowWifiInfo;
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
 * gives the phone its Wi-Fi and identity, lets time pass, and reads and taps what the screen shows.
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
    private final List<Intent> mExternal = new ArrayList<>();
    private int mStartId;

    public Phone() {
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1c0a7e3b9d2c48");
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // the app starts in a new process: no screen of an earlier start still listens for local broadcasts
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        analytics();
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

    /** Drops every network. */
    public void disconnect() {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Application.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        announce(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
    }

    /** Tells the app's receivers that the Wi-Fi state changed, as the system does. */
    @SuppressWarnings("deprecation")
    private void announce(NetworkInfo wifi) {
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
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
        boolean busy = !main.isIdle();
        main.idleFor(Duration.ofMillis(50));
        Intent next;
        while ((next = mShadowApp.getNextStartedActivity()) != null) {
            busy = true;
            start(next);
            main.idle();
        }
        while ((next = mShadowApp.getNextStartedService()) != null) {
            busy = true;
            startService(next);
            main.idle();
        }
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

    private void stopService(String className) {
        for (Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it = mServices.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Class<?>, ServiceController<? extends Service>> entry = it.next();
            if (entry.getKey().getName().equals(className)) {
                it.remove();
                entry.getValue().destroy();
            }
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
                controller = Robolectric.buildService(cls, intent).create();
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
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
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

    /** The dialog in front, if one is showing. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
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
        View view = root().findViewById(id(idName));
        if (view == null && dialog() != null) {
            view = current().getWindow().getDecorView().findViewById(id(idName));
        }
        if (view == null) {
            throw new AssertionError("no view " + idName + " on the screen\n" + describe());
        }
        return view;
    }

    /** Taps the view with that id name; a disabled view takes no tap, as on the touch screen. */
    public void tap(String idName) {
        View view = view(idName);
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
        AdapterView<?> list = (AdapterView<?>) view(idName);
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
                describe(group.getChildAt(i), out, indent);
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
            CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
            CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            texts.add(title + (text == null ? "" : ": " + text));
        }
        return texts;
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
        return this;
    }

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
}
