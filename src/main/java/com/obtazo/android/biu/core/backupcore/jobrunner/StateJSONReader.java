/*
 * Reads a JSON array from a file in the cache directory and turns each object in it into a
 * HandlerStateInfo holding a list of SourceStateInfo entries. loadFromJSONFile reads the whole
 * file into a string and parses it as a JSONArray. It passes the array to loadFromJsonArray, which
 * calls loadFromJSON for each element. loadFromJSON fills its fields through small readers: each
 * returns a default when its key is absent and wraps a JSONException in BIUException. Any failure
 * while reading or parsing is printed and becomes a null result, so callers cannot tell a missing
 * file from an empty or broken one.
 */
package com.obtazo.android.biu.core.backupcore.jobrunner;

import android.content.Context;

import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.common.PathUtils;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.backupcore.listeners.HandlerStateInfo;
import com.obtazo.android.biu.core.backupcore.listeners.SourceStateInfo;
import com.obtazo.android.biu.ui.backup.model.SourceType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StateJSONReader {

    /**
     * Name of the state file, resolved under the directory returned by PathUtils.getCacheDir(true,
     * context).
     */
    private static final String PLANS_JSON_FILE_NAME = "plans.json";

    /**
     * Only builds the path; the file may not exist, which loadFromJSONFile reports as null.
     */
    public static File getJsonFile(Context context) {
        return new File(PathUtils.getCacheDir(true, context), PLANS_JSON_FILE_NAME);
    }

    public static ArrayList<HandlerStateInfo> loadFromJSONFile(File file) {
        FileInputStream fis = null;
        // Returns before the try block, so the finally clause never sees an open stream on this
        // path.
        if (file == null || !file.exists()) {
            return null;
        }

        try {
            fis = new FileInputStream(file);

            StringBuffer contentBuffer = new StringBuffer();

            byte[] buffer = new byte[4096];

            int len = 0;
            while ((len = fis.read(buffer)) != -1) {
                // Each chunk is decoded with the platform default charset and appended before the
                // whole text is parsed at once.
                contentBuffer.append(new String(buffer, 0, len));
            }

            JSONArray jsonArray = new JSONArray(contentBuffer.toString());

            return loadFromJsonArray(jsonArray);

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;

        } finally {
            // Runs on every exit from the try, including the successful return, so the stream is
            // closed after parsing.
            if (fis != null) {

                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static ArrayList<HandlerStateInfo> loadFromJsonArray(JSONArray jsonArray) throws BIUException {
        // An empty array gives null rather than an empty list, so callers must handle null for
        // both cases.
        if (jsonArray == null || jsonArray.length() == 0) {
            return null;
        }

        ArrayList<HandlerStateInfo> infoList = new ArrayList<HandlerStateInfo>();
        int count = jsonArray.length();
        for (int i = 0; i < count; i++) {
            // optJSONObject yields null for an element that is not an object, and loadFromJSON
            // then returns null, so such elements are skipped. The list can end up shorter than
            // the array, or empty but non-null.
            HandlerStateInfo info = loadFromJSON(jsonArray.optJSONObject(i));
            if (info != null) {
                infoList.add(info);
            }
        }

        return infoList;
    }

    private static HandlerStateInfo loadFromJSON(JSONObject jsonHandlerInfo) throws BIUException {
        if (jsonHandlerInfo == null) {
            return null;
        }
        HandlerStateInfo handlerInfo = new HandlerStateInfo();

        // getHandlerDate parses "Status" itself to pick its date key, so that field is read twice.
        handlerInfo.mDate = getHandlerDate(jsonHandlerInfo);
        handlerInfo.mStorageType = getHandlerStorageType(jsonHandlerInfo);
        handlerInfo.mState = getHandlerState(jsonHandlerInfo);
        // The error code is read as an int and widened to long, then narrowed back here; the
        // default is 99.
        handlerInfo.mErrorCode = (int) getHandlerErrorCode(jsonHandlerInfo);
        // Cleared so that the loop below can fill it from the first source entry. Later entries'
        // "action" values are read only while the result is still null.
        handlerInfo.mAction = null;

        if (jsonHandlerInfo.has("HandlersStatus")) {
            try {
                ArrayList<SourceStateInfo> sourceInfos = new ArrayList<SourceStateInfo>();

                JSONArray sourceInfoArray = jsonHandlerInfo.getJSONArray("HandlersStatus");

                int count = sourceInfoArray.length();

                // With an empty "HandlersStatus" array, mSourceInfos is not assigned and keeps
                // whatever HandlerStateInfo sets by default.
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        SourceStateInfo sourceStateInfo = new SourceStateInfo();
                        // Unlike optJSONObject above, getJSONObject throws for a non-object
                        // element. That exception becomes a BIUException, and loadFromJSONFile
                        // then returns null for the whole file.
                        JSONObject jsonSourceStateInfo = sourceInfoArray.getJSONObject(i);
                        if (handlerInfo.mAction == null) {
                            handlerInfo.mAction = getSourceOperationType(jsonSourceStateInfo);
                        }
                        sourceStateInfo.mTotalNum = getSourceTotalNum(jsonSourceStateInfo);
                        sourceStateInfo.mTotalSize = getSourceTotalSize(jsonSourceStateInfo);
                        sourceStateInfo.mType = getSourceType(jsonSourceStateInfo);
                        sourceStateInfo.mState = getItemstate(jsonSourceStateInfo);
                        sourceInfos.add(sourceStateInfo);
                    }

                    handlerInfo.mSourceInfos = sourceInfos;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                throw new BIUException(e);
            }
        }

        return handlerInfo;
    }

    /**
     * Maps "TargetType" 1 to CLOUD_POGO, 2 to PC and 3 to SDCARD. A missing key or any other
     * number (for example 7) leaves CLOUD_POGO, and a non-numeric value throws BIUException.
     */
    private static StorageType getHandlerStorageType(JSONObject jsonHandlerInfo) throws BIUException {
        StorageType handlerType = StorageType.CLOUD_POGO;
        if (jsonHandlerInfo.has("TargetType")) {
            try {
                int type = jsonHandlerInfo.getInt("TargetType");
                if (type == 1) {
                    handlerType = StorageType.CLOUD_POGO;
                } else if (type == 2) {
                    handlerType = StorageType.PC;
                } else if (type == 3) {
                    handlerType = StorageType.SDCARD;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                throw new BIUException(e);
            }
        }

        return handlerType;
    }

    /**
     * The handler-level key is "Status" with a capital S; when it is absent the result is
     * STATUS_UNKNOWN.
     */
    private static OperationState getHandlerState(JSONObject jsonHandlerInfo) throws BIUException {
        OperationState status = OperationState.STATUS_UNKNOWN;
        if (jsonHandlerInfo.has("Status")) {
            try {
                status = OperationState.getOperationStatus(jsonHandlerInfo.getString("Status"));
            } catch (JSONException e) {
                e.printStackTrace();
                throw new BIUException(e);
            }
        }

        return status;
    }

    /**
     * Starts from the current time, so an entry without the expected date key is stamped with the
     * moment it was parsed.
     */
    private static long getHandlerDate(JSONObject jsonHandlerInfo) throws BIUException {
        long handlerDate = Calendar.getInstance().getTimeInMillis();

        OperationState handlerState = getHandlerState(jsonHandlerInfo);


        // Only STATUS_SUCCESS reads "SuccessDate". Every other state, including STATUS_UNKNOWN,
        // reads "FailedDate". For example, a success entry that has only "FailedDate" gets the
        // current time.
        if (OperationState.STATUS_SUCCESS == handlerState) {
            if (jsonHandlerInfo.has("SuccessDate")) {
                try {
                    handlerDate = jsonHandlerInfo.getLong("SuccessDate");
                } catch (JSONException e) {
                    e.printStackTrace();
                    throw new BIUException(e);
                }
            }

        } else {
            if (jsonHandlerInfo.has("FailedDate")) {
                try {
                    handlerDate = jsonHandlerInfo.getLong("FailedDate");
                } catch (JSONException e) {
                    e.printStackTrace();
                    throw new BIUException(e);
                }
            }
        }

        return handlerDate;
    }

    /**
     * Returns 99 when "ErrorStringId" is absent.
     */
    private static long getHandlerErrorCode(JSONObject jsonHandlerInfo) throws BIUException {
        long errorCode = 99;

        if (jsonHandlerInfo.has("ErrorStringId")) {
            try {
                errorCode = jsonHandlerInfo.getInt("ErrorStringId");
            } catch (JSONException e) {
                e.printStackTrace();
                throw new BIUException(e);
            }

        }

        return errorCode;
    }

    /**
     * Reads the lowercase "action" key of one source entry and returns OPERATION_UNKNOWN when it
     * is missing.
     */
    private static OperationType getSourceOperationType(JSONObject jsonSourceStateInfo) throws BIUException {
        OperationType backupAction = OperationType.OPERATION_UNKNOWN;
        if (jsonSourceStateInfo.has("action")) {
            try {
                backupAction = OperationType.getOperationType(jsonSourceStateInfo.getString("action"));
            } catch (JSONException e) {
                e.printStackTrace();
                throw new BIUException(e);
            }
        }

        return backupAction;
    }

    /**
     * The "handler_name" string is mapped through SourceType.getContentType; a missing key gives
     * SourceType.Unknown.
     */
    private static SourceType getSourceType(JSONObject jsonSourceStateInfo) throws BIUException {
        SourceType sourceType = SourceType.Unknown;
        if (jsonSourceStateInfo.has("handler_name")) {
            try {
                sourceType = SourceType.getContentType(jsonSourceStateInfo.getString("handler_name"));
            } catch (JSONException e) {
                e.printStackTrace();
                throw new BIUException(e);
            }
        }

        return sourceType;
    }

    /**
     * Item count from "allCounters", read as an int; it is 0 when absent.
     */
    private static long getSourceTotalNum(JSONObject jsonSourceStateInfo) throws BIUException {
        long sourceTotalNum = 0;
        if (jsonSourceStateInfo.has("allCounters")) {
            try {
                sourceTotalNum = jsonSourceStateInfo.getInt("allCounters");
            } catch (JSONException e) {
                e.printStackTrace();
                throw new BIUException(e);
            }
        }

        return sourceTotalNum;
    }

    /**
     * Byte total from "allSize", read as a long so that large sizes fit; it is 0 when absent.
     */
    private static long getSourceTotalSize(JSONObject jsonSourceStateInfo) throws BIUException {

        long sourceTotalSize = 0;
        if (jsonSourceStateInfo.has("allSize")) {
            try {
                sourceTotalSize = jsonSourceStateInfo.getLong("allSize");
            } catch (JSONException e) {
                e.printStackTrace();
                throw new BIUException(e);
            }
        }

        return sourceTotalSize;
    }

    /**
     * Source entries use the lowercase "status" key, unlike the handler's "Status", but map
     * through the same OperationState lookup.
     */
    private static OperationState getItemstate(JSONObject jsonSourceStateInfo) throws BIUException {
        OperationState itemState = OperationState.STATUS_UNKNOWN;
        if (jsonSourceStateInfo.has("status")) {
            try {
                itemState = OperationState.getOperationStatus(jsonSourceStateInfo.getString("status"));
            } catch (JSONException e) {
                e.printStackTrace();
                throw new BIUException(e);
            }
        }

        return itemState;
    }

}
