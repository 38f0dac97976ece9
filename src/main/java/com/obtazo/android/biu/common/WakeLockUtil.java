/*
 * Holds one CPU wake lock and one Wi-Fi lock, both created once in the constructor and reused for
 * every job. Callers pair powerLock with powerUnlock and wifiLock with wifiUnlock around the work.
 * Each method is synchronized on the instance, so the held check and the acquire or release happen
 * as one step.
 */
package com.obtazo.android.biu.common;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

/**
 * Keeps the CPU (partial wake lock) and the Wi-Fi radio awake while a job runs. Each lock is held
 * at most once; unlocking a lock that is not held does nothing.
 */
public class WakeLockUtil {
    private static final String TAG = "BIU:WakeLockUtil";

    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;

    public WakeLockUtil(Context context) {
        // System services are taken from the application context when there is one, else from the
        // given context.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        // Either lock stays null when its service is missing, and every method then does nothing
        // for that lock.
        if (powerManager != null) {
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            // Not reference counted, so one release frees the lock however many acquires came
            // before it.
            mWakeLock.setReferenceCounted(false);
        }
        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            // High-performance mode keeps the Wi-Fi radio at full power rather than letting it
            // enter power save during the job.
            mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
            mWifiLock.setReferenceCounted(false);
        }
    }

    public synchronized void powerLock() {
        if (mWakeLock != null && !mWakeLock.isHeld()) {
            // Acquired with no timeout, so it stays held until powerUnlock is called.
            mWakeLock.acquire();
        }
    }

    public synchronized void powerUnlock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    public synchronized void wifiLock() {
        if (mWifiLock != null && !mWifiLock.isHeld()) {
            mWifiLock.acquire();
        }
    }

    public synchronized void wifiUnlock() {
        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }
}
