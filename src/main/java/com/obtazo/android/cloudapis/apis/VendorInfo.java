/*
 * Searches a fixed list of directories for a vendor jar, loads it with DexClassLoader, and copies
 * three public static fields of its VendorInfo class into a new instance of this class. It returns
 * null when no context is given or no jar is found, and throws BackendException when the class or
 * a field cannot be read.
 */
package com.obtazo.android.cloudapis.apis;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.obtazo.android.cloudapis.exception.BackendErrorCode;
import com.obtazo.android.cloudapis.exception.BackendErrorType;
import com.obtazo.android.cloudapis.exception.BackendException;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Field;

public class VendorInfo {
    public String mPath = null;
    public String mVendorName = null;
    public String mAffiliateID = null;
    /**
     * Unlike the other fields, this defaults to 0 and not null, but is replaced by the field read
     * from the jar.
     */
    public Integer mAffiliateTTL = 0;

    private static final String biuPackageName = "com.obtazo.android.biu";
    private static final String completeClassName = "com.obtazo.android.biu.vendor.VendorInfo";
    private static final String dexFile = "/com.obtazo.android.biu.vendor.jar";
    private static final String TAG = "VendorInfo";

    // Field names used for retrieving values from VendorInfo class in BIU
    private static final String KEY_VENDOR_NAME = "VENDOR_NAME";
    private static final String KEY_AFFILIATE_ID = "AFFILIATE_ID";
    private static final String KEY_AFFILIATE_TTL = "AFFILIATE_TTL";

    public static VendorInfo loadVendorInfo(Context appContext) throws BackendException {
        if (appContext == null) {
            return null;
        }

        File jarFile = null;
        String path = "";

        // The order sets the priority, since the first existing jar wins; app paths are made by
        // swapping this app's package name for the BIU one, e.g. "/data/data/com.example.app"
        // becomes "/data/data/com.obtazo.android.biu".
        String[] sDirectories = new String[]{
                // Load from /system on ROM
                "/system/framework",
                // Load from /data/data/com.obtazo.android.biu
                appContext.getApplicationInfo().dataDir.replace(appContext.getPackageName(), biuPackageName),
                // Load from native lib dir
                appContext.getApplicationInfo().dataDir.replace(appContext.getPackageName(), biuPackageName) + "/lib",
                // Load from /data/data/com.obtazo.android.biu/files
                appContext.getFilesDir().getAbsolutePath().replace(appContext.getPackageName(), biuPackageName),
                // External SD: listed, but code is only loaded from system or app storage
                Environment.getExternalStorageDirectory().getAbsolutePath(),
        };

        for (int i = 0; i < sDirectories.length; i++) {
            path = sDirectories[i] + dexFile;
            File candidate = new File(path);
            // A path under external storage never counts as found, even if the file exists.
            boolean exists = candidate.exists()
                    && !path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
            Log.v("", "Checking for " + candidate.getAbsolutePath() + " - " + (exists ? "found" : "not found"));
            if (exists) {
                jarFile = candidate;
                break;
            }
        }

        if(jarFile == null){
            return null;
        }

        // getDir with mode 0 returns a private app directory, which DexClassLoader needs for its
        // optimized dex output.
        File dexPath = appContext.getDir("outdex", 0);

        // The app's own class loader is the parent, so classes not in the jar are resolved through
        // the app.
        DexClassLoader classLoader = new DexClassLoader(jarFile.getAbsolutePath(),
                dexPath.getAbsolutePath(), null, appContext.getClassLoader());

        try {
            Class<?> clazz = classLoader.loadClass(completeClassName);
            VendorInfo vInfo = new VendorInfo();
            // The casts assume each field's type; a mismatch throws ClassCastException, which is
            // not mapped to BackendException. A primitive int TTL field is boxed to Integer by
            // Field.get, so the cast works.
            vInfo.mVendorName = (String) readVendorInfoField(clazz, KEY_VENDOR_NAME);
            vInfo.mAffiliateID = (String) readVendorInfoField(clazz, KEY_AFFILIATE_ID);
            vInfo.mAffiliateTTL = (Integer) readVendorInfoField(clazz, KEY_AFFILIATE_TTL);
            vInfo.mPath = jarFile.getAbsolutePath();
            return vInfo;
        } catch (ClassNotFoundException e) {
            throw new BackendException(BackendErrorType.Unexpected, BackendErrorCode.VendorInfo_Class_Not_Found, "", e);
        }
    }

    static Object readVendorInfoField(Class<?> clazz, String fieldName) throws BackendException {
        Object result = null;
        Field field = null;
        try {
            // getField only finds public fields, and get(null) only works for static ones, so the
            // BIU class must declare all three as public static.
            field = clazz.getField(fieldName);
            result = field.get(null);
        } catch (NoSuchFieldException e) {
            throw new BackendException(BackendErrorType.Unexpected, BackendErrorCode.VendorInfo_No_Such_Field, "", e);
        } catch (IllegalAccessException e) {
            throw new BackendException(BackendErrorType.Unexpected, BackendErrorCode.VendorInfo_Illegal_Access, "", e);
        } catch (IllegalArgumentException e) {
            throw new BackendException(BackendErrorType.Unexpected, BackendErrorCode.VendorInfo_Illegal_Argument, "", e);
        }
        return result;
    }
}
