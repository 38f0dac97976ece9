/*
 * Represents one entry on a PC backup server, either a whole device or a file or folder inside a
 * device, and turns each operation into a synchronous PCClient call. Every instance carries the
 * client, server info, device name and a path inside that device, and passes them unchanged to the
 * children it creates in addFolder, addFile, list and getChild, so a whole tree shares one
 * connection and one POST-support answer. Type, size and modification time come only from the
 * server JSON read at construction by updateByJSON. Device entries are built by listDevices with
 * an empty path, and their type is set afterwards. A child's path is the parent path plus "/" plus
 * the name, except under a device, where the name is used alone.
 */
package com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagefile;

import android.content.Context;

import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.PCServerInfo;
import com.obtazo.android.biu.backendapi.pcapiwrapper.PCClient;
import com.obtazo.android.biu.common.PathUtils;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.backupcore.listeners.OnProgressListener;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PCStorageFile implements IStorageFile {

    private Context mContext;
    // M: PC client related
    private PCClient mPCClient = null;
    private PCServerInfo mServerInfo = null;
    /**
     * Tri-state: null means the server has not been asked yet; isSupportPostMethod fills it on
     * first use and reuses the answer after that.
     */
    private Boolean mSupportPostMethod;
    // M: file related.
    private String mDeviceName;
    private String mSubPath;
    /**
     * Epoch milliseconds parsed from the server's "modified" field; stays 0 when the record has
     * none.
     */
    private long mLastModifiedTime = 0;
    private String mName = null;
    private String mAbsoluteName = null;
    /**
     * Set from "is_dir" in updateByJSON or by setType; left null when neither ran, and the path
     * rules then treat the entry as not a device.
     */
    private StorageFileType mType = null;
    private long mSize;


    /**
     * Copies the connection and location, then fills type, size and time from the record; a
     * malformed flag, size or timestamp makes the constructor throw BIUException, while a null
     * record leaves them at their defaults.
     */
    public PCStorageFile(PCClient pcClient, PCServerInfo serverInfo, Boolean supportPost, String deviceName, String subPath, JSONObject jsonObject, Context context) throws BIUException {

        mSupportPostMethod = supportPost;
        mPCClient = pcClient;
        this.mServerInfo = serverInfo;

        mDeviceName = deviceName;
        mSubPath = subPath;

        mContext = context;
        updateByJSON(jsonObject);

    }

    /**
     * Builds an entry with no server record, so the type stays null and size and time stay 0 until
     * a caller sets them; listDevices uses it for device entries.
     */
    public PCStorageFile(PCClient pcClient, PCServerInfo serverInfo, Boolean supportPost, String deviceName, String subPath, Context context) {
        mSupportPostMethod = supportPost;
        mPCClient = pcClient;
        this.mServerInfo = serverInfo;

        mDeviceName = deviceName;
        mSubPath = subPath;

        mContext = context;

    }


    /**
     * With no cached answer, asks the server through isServicePostSupport and stores the result;
     * later calls, and every child created from this entry, reuse the stored value.
     */
    private boolean isSupportPostMethod() {
        if (mSupportPostMethod != null)
            return mSupportPostMethod;
        else {
            mSupportPostMethod = mPCClient.isServicePostSupport(mServerInfo);
            return mSupportPostMethod;
        }
    }

    @Override
    public long getLastModifiedTime() {
        return mLastModifiedTime;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getPathInDevice() {
        return mSubPath;
    }

    @Override
    public String getParentPath() {
        return PathUtils.getParent(mSubPath);
    }

    /**
     * Get the file Name.
     */
    @Override
    public String getName() {
        // Recomputed on each call, so a name given to setName is replaced here: a device's name is
        // its device name, and any other entry's name is the last path component.
        if (mType == StorageFileType.Device) {
            mName = mDeviceName;
        } else {
            mName = PathUtils.getLastComponent(mSubPath);
        }

        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;

    }

    @Override
    public String getAbsoluteName() {
        // Also recomputed on each call: a device reports its device name and other entries report
        // their path inside the device, overriding setAbsoluteName.
        if (mType == StorageFileType.Device) {
            mAbsoluteName = mDeviceName;
        } else {
            mAbsoluteName = mSubPath;
        }
        return mAbsoluteName;
    }

    @Override
    public void setAbsoluteName(String absoluteName) {
        mAbsoluteName = absoluteName;
    }

    /**
     * Get the file type.
     */
    @Override
    public StorageFileType getType() {
        return mType;
    }

    public void setType(StorageFileType type) {
        mType = type;

    }

    @Override
    public boolean exists() throws BIUException {
        // A device exists when its name appears in the server's device list; any other entry
        // exists when the server returns file info for its path.
        if (mType == StorageFileType.Device) {
            return isDeviceExists(mDeviceName);
        } else {
            JSONObject info = mPCClient.getFileInfoSync(mServerInfo, mDeviceName, mSubPath, isSupportPostMethod());
            if (info != null && info instanceof JSONObject) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public long getSize() {
        return mSize;
    }

    @Override
    public boolean rename(String newName) throws BIUException {

        return renameFileInternal(mDeviceName, mSubPath, newName);
    }

    @Override
    public boolean copyContentFromLocal(File local, OnProgressListener onProgressListener) throws BIUException {
        return mPCClient.uploadFileSync(mServerInfo, local, mDeviceName, mSubPath);
    }

    @Override
    public boolean copyContentToLocal(File local, OnProgressListener onProgressListener) throws BIUException {
        // Downloads pass the POST-support setting to the client; uploads do not take it.
        return mPCClient.downloadFileSync(mServerInfo, mDeviceName, mSubPath, local, isSupportPostMethod());
    }

    /**
     * M: Create a folder under current folder.
     */
    @Override
    public IStorageFile addFolder(String subDir) throws BIUException {

        // Example: with mSubPath "backup/photos" and subDir "new", the folder is
        // "backup/photos/new"; under a device entry it is just "new", at the device root.
        String folderPath = subDir;
        if (mType != StorageFileType.Device) {
            folderPath = mSubPath + "/" + subDir;
        }

        IStorageFile result = null;
        JSONObject folderInfo = mPCClient.createFolderSync(mServerInfo, mDeviceName, folderPath);
        // A null reply from the server means creation failed and ends in a BIUException; otherwise
        // the reply becomes the new child's record.
        if (folderInfo != null) {
            result = new PCStorageFile(mPCClient, mServerInfo, isSupportPostMethod(), mDeviceName, folderPath, folderInfo, mContext);
        }
        if (result == null) {
            throw new BIUException(302, 15035);
        } else {
            return result;
        }

    }

    /**
     * M: Create a file under current folder.
     */
    @Override
    public IStorageFile addFile(String subFile, long size) throws BIUException {

        // Same path rule as addFolder; the server's record for the new file supplies the child's
        // type, size and time.
        String filePath = subFile;
        if (mType != StorageFileType.Device) {
            filePath = mSubPath + "/" + subFile;
        }
        IStorageFile result = null;
        JSONObject fileInfo = mPCClient.createNewFileSync(mServerInfo, mDeviceName, filePath, isSupportPostMethod());
        if (fileInfo != null) {
            result = new PCStorageFile(mPCClient, mServerInfo, isSupportPostMethod(), mDeviceName, filePath, fileInfo, mContext);

        }

        if (result == null) {
            throw new BIUException(302, 15035);
        } else {
            return result;
        }
    }


    @Override
    public boolean delete(String target, StorageFileType type) throws BIUException {


        // target goes to the server as given, not joined to this entry's path; success means the
        // server replied with a record.
        return deleteFile(mDeviceName, target);
    }

    @Override
    public ArrayList<IStorageFile> list(boolean tree, StorageFileFilter filter) throws BIUException {
        ArrayList<IStorageFile> list = new ArrayList<>();
        // A null reply, a missing "contents" key or an empty array all produce an empty list
        // rather than an error.
        JSONObject result = mPCClient.listFilesSync(mServerInfo, mDeviceName, mSubPath, true, isSupportPostMethod());
        if (result != null) {
            JSONArray itemArray = null;

            try {
                if (result.has("contents")) {
                    itemArray = result.getJSONArray("contents");
                    if (itemArray != null) {
                        int lenght = itemArray.length();
                        final int BASE_LEN = lenght;
                        if (lenght > 0) {
                            for (int index = 0; index < BASE_LEN; index++) {
                                JSONObject item = itemArray.getJSONObject(index);
                                // Items without a "path" key are skipped.
                                if (item != null && item.has("path")) {
                                    String path = item.getString("path");
                                    // Keep only the part after the last backslash
                                    int subIndex = path.lastIndexOf(92);
                                    // Example: item path "pics\cat.jpg" under entry "backup"
                                    // becomes "cat.jpg", then "backup/cat.jpg"; a backslash at
                                    // index 0 is not stripped, because subIndex must be above 0.
                                    if (subIndex > 0) {
                                        path = path.substring(subIndex + 1);
                                    }
                                    // Children keep this device; a bare name is joined by the same path rule as addFolder.
                                    if (mType != StorageFileType.Device && path.indexOf('/') < 0) {
                                        path = mSubPath + "/" + path;
                                    }
                                    // Each child is built from its own item JSON, so its type,
                                    // size and time come from the listing without extra server
                                    // calls.
                                    list.add(new PCStorageFile(mPCClient, mServerInfo, isSupportPostMethod(), mDeviceName, path, item, mContext));
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // One malformed item aborts the whole listing, and the children built so far are
                // discarded.
                throw new BIUException(e);
            }

        }
        if (filter == null) {
            return list;
        } else {
            return filter.filter(list);
        }
    }

    @Override
    public IStorageFile getChild(String name) throws BIUException {

        String filePath = name;
        if (mType != StorageFileType.Device) {
            filePath = mSubPath + "/" + name;
        }
        // Returns null rather than throwing when the server has no record for the path.
        JSONObject fileInfo = mPCClient.getFileInfoSync(mServerInfo, mDeviceName, filePath, isSupportPostMethod());
        if (fileInfo != null) {
            return new PCStorageFile(mPCClient, mServerInfo, isSupportPostMethod(), mDeviceName, filePath, fileInfo, mContext);
        } else return null;
    }

    private void updateByJSON(JSONObject info) throws BIUException {
        if (info == null || !(info instanceof JSONObject)) {
            return;
        }

        try {

            // Absent keys leave the matching field unchanged, so a record without "is_dir" keeps
            // the type null.
            if (info.has("is_dir")) {
                if (info.getBoolean("is_dir")) {
                    mType = StorageFileType.Directory;
                } else {
                    mType = StorageFileType.Normal;
                }
            }


            if (info.has("bytes")) {
                mSize = info.getLong("bytes");
            }

            // Timestamp in the form yyyy-MM-dd'T'HH:mm:ss
            if (info.has("modified")) {
                String str = info.getString("modified");
                // No time zone is set, so the text is read in the default zone; a string that does
                // not match the pattern throws BIUException with its own code, not a
                // JSONException.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                Date date = null;
                try {
                    date = format.parse(str);
                    mLastModifiedTime = date.getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                    throw new BIUException(302, 20400, e.toString());
                }
            }
        } catch (JSONException e) {
            // dump exception
            e.printStackTrace();
            throw new BIUException(e);
        }
    }

    private boolean deleteFile(String device, String filePath) throws BIUException {
        JSONObject info = mPCClient.deleteFileSync(mServerInfo, device, filePath);
        // Any non-null server reply counts as a successful delete.
        return info != null;
    }

    private boolean renameFileInternal(String device, String oldPath, String newFilePath) throws BIUException {

        return mPCClient.moveFileSync(mServerInfo, device, oldPath, newFilePath);
    }

    /**
     * Builds one device entry, with an empty path and type Device, for each item that has a "Name"
     * key; a null or empty reply gives an empty list. Entries are added only when isAddToList is
     * false, which is the value isDeviceExists passes.
     */
    private ArrayList<IStorageFile> listDevices(boolean isAddToList) throws BIUException {
        ArrayList<IStorageFile> pcStorageFiles = new ArrayList<>();
        JSONArray deviceInfo = mPCClient.listDevicesSync(mServerInfo);
        if (deviceInfo == null || deviceInfo.length() == 0) {
            return pcStorageFiles;
        }

        final int BASE_LEN = deviceInfo.length();

        for (int index = 0; index < BASE_LEN; index++) {
            JSONObject item = null;
            try {
                item = deviceInfo.getJSONObject(index);
                if (item != null && item.has("Name")) {
                    String name = item.getString("Name");
                    PCStorageFile file = new PCStorageFile(mPCClient, mServerInfo, isSupportPostMethod(), name, "", mContext);

                    file.setType(StorageFileType.Device);

                    if (!isAddToList)
                        pcStorageFiles.add(file);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                throw new BIUException(e);
            }
        }
        return pcStorageFiles;

    }


    /**
     * Fetches the full device list on every call and compares names with equals, so the match is
     * exact and case-sensitive.
     */
    private boolean isDeviceExists(String device) throws BIUException {
        ArrayList<IStorageFile> deviceList = listDevices(false);
        if (deviceList == null || deviceList.size() == 0)
            return false;
        Iterator<IStorageFile> it = deviceList.iterator();
        while (it.hasNext()) {
            PCStorageFile file = (PCStorageFile) it.next();
            if (file.getDeviceName().equals(device))
                return true;
        }

        return false;
    }
}
