/*
 * Finds a vendor jar in a fixed list of locations, loads a class from it with DexClassLoader and
 * copies its public static vendor name, affiliate ID and affiliate TTL fields into a new
 * VendorInfo. loadVendorInfo searches, loads and reads in that order and hands each field read to
 * readVendorInfoField. That method turns reflection failures into BIUException with distinct
 * codes. A missing jar yields null rather than an exception.
 */
package com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.obtazo.android.biu.common.exception.BIUException;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Field;

public class VendorInfo {
    private static final String TAG = VendorInfo.class.getSimpleName();

    /**
     * Used both to build the jar and class names and to rewrite this app's own data paths into
     * that package's paths.
     */
    private static final String biuPackageName = "com.obtazo.android.biu";

    private static final String dexFile = "/" + biuPackageName + ".vendor.jar";
    private static final String completeClassName = biuPackageName + ".vendor.VendorInfo";

    private static final String KEY_VENDOR_NAME = "VENDOR_NAME";
    private static final String KEY_AFFILIATE_ID = "AFFILIATE_ID";
    private static final String KEY_AFFILIATE_TTL = "AFFILIATE_TTL";

    public String mPath = null;
    public String mVendorName = null;
    public String mAffiliateID = null;
    public int mAffiliateTTL = 0;

    /**
     * Paths 1 to 3 replace this app's package name with the BIU package inside its own data
     * directories, and the first path whose jar exists wins. When this app is the BIU package
     * itself, the replace leaves those paths unchanged. Returns null when no jar is found and
     * throws BIUException 40001 when the jar lacks the expected class.
     */
    public static VendorInfo loadVendorInfo(Context context) throws BIUException {
        String packageName = context.getPackageName();

        String[] possiblePaths = new String[5];
        possiblePaths[0] = "/system/framework";
        possiblePaths[1] = context.getApplicationInfo().dataDir.replace(packageName, biuPackageName);
        possiblePaths[2] = context.getApplicationInfo().dataDir.replace(packageName, biuPackageName) + "/lib";
        possiblePaths[3] = context.getFilesDir().getAbsolutePath().replace(packageName, biuPackageName);
        possiblePaths[4] = Environment.getExternalStorageDirectory().getAbsolutePath();

        File vendorFile = null;
        for (String path : possiblePaths) {
            // The check compares string values, so any candidate equal to the external storage
            // path is skipped, not only the last entry.
            if (path.equals(possiblePaths[4])) {
                // Code is only loaded from system or app-private locations, not shared storage.
                continue;
            }
            File jarFile = new File(path + dexFile);
            boolean found = jarFile.exists();
            Log.v("", "Checking for " + jarFile.getAbsolutePath() + " - "
                    + (found ? "found" : "not found"));

            if (found) {
                vendorFile = jarFile;
                break;
            }
        }

        if (vendorFile != null) {
            // Optimized dex output goes to the private "outdex" directory, and this app's class
            // loader is the parent, so classes it can already load resolve there first.
            File dexDir = context.getDir("outdex", Context.MODE_PRIVATE);
            DexClassLoader cl = new DexClassLoader(vendorFile.getAbsolutePath(),
                    dexDir.getAbsolutePath(), null, context.getClassLoader());

            try {
                Class<?> loadedClass = cl.loadClass(completeClassName);

                VendorInfo info = new VendorInfo();
                info.mVendorName = (String) readVendorInfoField(loadedClass, KEY_VENDOR_NAME);
                info.mAffiliateID = (String) readVendorInfoField(loadedClass, KEY_AFFILIATE_ID);
                // The TTL field must hold an Integer, which is unboxed into the int field.
                info.mAffiliateTTL = (Integer) readVendorInfoField(loadedClass, KEY_AFFILIATE_TTL);
                info.mPath = vendorFile.getAbsolutePath();
                return info;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                throw new BIUException(500, 40001);
            }
        }

        return null;
    }

    /**
     * Reads a public static field by name, passing null as the receiver because the field is
     * static. A missing field gives code 40002, an inaccessible one 40003 and an illegal argument
     * 40004, each logged before the throw.
     */
    static Object readVendorInfoField(Class<?> loadedClass, String key)
            throws BIUException {
        try {
            Field field = loadedClass.getField(key);
            return field.get(null);
        } catch (NoSuchFieldException e) {
            Log.w(TAG, "Field " + key + " not set in vendor file.");
            throw new BIUException(500, 40002);
        } catch (IllegalAccessException e) {
            Log.w(TAG, "Failed to read " + key + " from vendor file: Field not accessible", e);
            throw new BIUException(500, 40003);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Failed to read " + key + " from vendor file: Illegal argument",
                    e);
            throw new BIUException(500, 40004);
        }
    }
}
